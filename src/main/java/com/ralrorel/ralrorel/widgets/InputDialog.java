/*
 * Shows a titled dialog with a message and one text field, using the password layout when
 * requested, and sizes its window to the screen width. Callers attach handlers to the layout's OK
 * and Cancel buttons and read the typed text with getResult. The buttons only run those handlers,
 * so closing the dialog is up to them.
 */
package com.ralrorel.ralrorel.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.helpers.DeviceInfoHelper;

public class InputDialog extends Dialog
{
    private String result = null;
    private Context context = null;
    private EditText keyEdit = null;
    private TextView textMessage = null;

    /**
     * Upper bound in pixels on the dialog window width.
     */
    private final static int MAXIMUM_DIALOG_WIDTH = 650;

    public InputDialog(Context _context, String _title, String _message, boolean isPassword)
    {
        super(_context);

        context = _context;

        // Both layouts must define inputText, inputEditText, okButton and cancelButton, because
        // the lookups below and in the setters assume they exist.
        if (isPassword)
        {
            setContentView(R.layout.input_dialog_password);
        } else
        {
            setContentView(R.layout.input_dialog);
        }
        setTitle(_title);

        textMessage = (TextView) findViewById(R.id.inputText);
        keyEdit = (EditText) findViewById(R.id.inputEditText);

        textMessage.setText(_message);

        adjustSize();
    }

    private void adjustSize()
    {
        DeviceInfoHelper.reviewScreenProperties(this.context);

        // The width is 92% of the screen width, capped: a 1080-wide screen gives 993, which is
        // clamped to 650; a 600-wide screen gives 552.
        int width = (int) (DeviceInfoHelper.getScreenWidth() * 0.92);
        if (width > MAXIMUM_DIALOG_WIDTH)
            width = MAXIMUM_DIALOG_WIDTH;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Copying the current window attributes first leaves everything except width and height as
        // it was.
        lp.copyFrom(this.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(lp);
    }
    
    @Override
    public void onBackPressed()
    {
        // Back press goes through cancel, so any cancel listener set on the dialog runs.
        this.cancel();
    }
    
    public InputDialog setOkListener(View.OnClickListener _onOk)
    {
        View okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(_onOk);
        return this;
    }

    public InputDialog setCancelListener(View.OnClickListener _onCancel)
    {
        View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(_onCancel);
        return this;
    }

    /**
     * Reads the field's text at the time of the call, so it reflects every edit made up to then.
     */
    public String getResult()
    {
        return keyEdit.getText().toString();
    }

    public EditText getKeyEdit()
    {
        return keyEdit;
    }
}
