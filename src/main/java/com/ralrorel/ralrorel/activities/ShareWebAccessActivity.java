/*
 * Lets the user build a list of email contacts for web access to a filesystem item, then share or
 * stop sharing it through the model's share controller. onCreate gets the singleton model, or
 * relogins if there is none, then wires views and listeners, registers this activity with the
 * share controller and calls its FileProperties. onResume rebinds the list to the emails and
 * selected item, taken from the controller's file browser controller when one is set and otherwise
 * from the model. Emails are added from the text field on Enter or Done, after duplicate and
 * validity checks, and are removed through a confirmation dialog opened by a tap or long press.
 * Share and stop sharing each call the controller and then finish the activity.
 */
package com.ralrorel.ralrorel.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.EmailSelectorController;
import com.ralrorel.ralrorel.controller.EmailSelectorListAdapter.Contact;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.StateListener;
import com.lanlenex.AOSFilesystemObject;

import java.util.ArrayList;
import java.util.List;

public class ShareWebAccessActivity extends AppActivity implements StateListener {
    private static final String TAG = "ShareWebAccessActivity";
    /**
     * Set from AOSModel.getInstance() in onCreate; every handler reaches the share and email
     * selector controllers through it.
     */
    private AOSModel model = null;
    /**
     * Rebuilt on each onResume over the current emails list; ArrayAdapter keeps the list it is
     * given, so add and remove through the adapter change that list in place.
     */
    private ContactsAdapter listAdapter = null;
    /*
     * widgets
     */
    private TextView captionText = null;
    private EditText addEmailText = null;
    private ImageButton showEmailsButton = null;
    private ListView list = null;
    private Button shareButton = null;
    private Button stopSharingButton = null;

    /**
     * Holds the ProgressDialog that changeProgressBarVisibility shows, so that a later call can
     * dismiss it.
     */
    ProgressDialog dialog;
    /**
     * Position of the last tapped or long-pressed row, stored because the delete dialog's Yes
     * handler has no other way to know which row to remove.
     */
    public int selectedPosition;
    public boolean isStopSharingButtonVisible;
    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DELETE_CONFIRMATION = 0;
    private static final int STOP_SHARING_CONFIRMATION = 1;

    /**
     * The same list object returned by the model or the file browser controller, so additions and
     * removals made here are visible to whoever owns it.
     */
    private ArrayList<Contact> emails;
    public static final String EMAIL_PICKER = "email_picker";
    public static final int PICK_EMAIL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, String.format("onCreate %s", this.toString()));

        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharewebaccess);
        model = AOSModel.getInstance();

        // Without a model none of the views are set up; the app is sent back to login instead.
        if (model == null) {
            AppHelper.reloginApp(this);
        } else {
            findViews();
            setListeners();
            // Shows the loading dialog when the controller's flag is set, which onPause leaves
            // true.
            changeProgressBarVisibility();
            Log.i(TAG, "onCreate");
            // Both buttons start hidden; onResume shows Share again if the list is non-empty, and
            // Stop sharing stays hidden until showStopSharing is called.
            hideStopSharing();
            hideSharing();
            // The activity is registered before FileProperties runs, so the controller already
            // holds it during that call.
            model.getShareWebAccessController().setShareWebAccessActivity(this);
            model.getShareWebAccessController().FileProperties();
        }
    }

    /**
     * After 200 ms on the main thread, focuses the email field and sends it a synthetic down and
     * up touch at (0,0), so the field reacts as if tapped and brings up the soft keyboard.
     */
    public void showVirtualKeyboard() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addEmailText.requestFocus();
                addEmailText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                addEmailText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // The same null test picks the source for both the emails and the selected item below, so
        // the list and the caption come from one owner.
        if (model.getShareWebAccessController().getFileBrowserController() == null) {
            emails = model.getEmails();

        } else {
            emails = model.getShareWebAccessController().getFileBrowserController()
                    .getEmails();
        }
        // A fresh adapter each time picks up a list that was replaced while another activity, such
        // as the email selector, was on top.
        listAdapter = new ContactsAdapter(this, emails);

        list.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        AOSFilesystemObject item;

        if (model.getShareWebAccessController().getFileBrowserController() == null) {
            item = model.getSelectedItem();

        } else {
            item = model.getShareWebAccessController().getFileBrowserController()
                    .getSelectedItem();
        }
        // With no selected item the caption is generic; otherwise the item's name is formatted
        // into the share_web_access_to string.
        if (item == null) {
            captionText.setText(R.string.share_web_access);
        } else {
            captionText.setText(String.format(getString(R.string.share_web_access_to),
                    item.getName()));
        }

        // The Share button is visible only when the restored list has at least one entry.
        if (listAdapter.getCount() > 0) {
            showSharing();
        } else {
            hideSharing();
        }
        showVirtualKeyboard();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The controller state is reset after the activity begins finishing: the file browser link
        // is dropped and clear() runs, so the next share starts fresh.
        model.getShareWebAccessController().setFileBrowserController(null);
        model.getShareWebAccessController().clear();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only for configuration changes the activity handles itself; the keyboard is
        // requested again after, for example, a rotation.
        showVirtualKeyboard();
        Log.i(TAG, "onConfigChanged");
    }

    public void onPause() {
        super.onPause();
        // Leaving the screen sets the flag, so the next changeProgressBarVisibility call shows the
        // loading dialog.
        model.getShareWebAccessController().isProgressBarVisible = true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.i(TAG, "onCreateDialog");
        Dialog dialog;
        switch (id) {
            case DELETE_CONFIRMATION:
                dialog = createDeleteItemConfirmation();
                break;
            case STOP_SHARING_CONFIRMATION:
                dialog = stopSharingConfirmation();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    private void findViews() {
        captionText = (TextView) findViewById(R.id.captionText);
        addEmailText = (EditText) findViewById(R.id.addEmailText);
        showEmailsButton = (ImageButton) findViewById(R.id.showEmailsButton);
        list = (ListView) findViewById(R.id.emailListView);
        shareButton = (Button) findViewById(R.id.shareButton);
        stopSharingButton = (Button) findViewById(R.id.stopSharingButton);
    }

    private void setListeners() {
        /*
         * connect events
         */
        addEmailText.setOnKeyListener(new AddEmailTextOnKeyListener());
        addEmailText.setOnEditorActionListener(new NextOnEditorActionListener());
        showEmailsButton.setOnClickListener(new ShowEmailsButtonOnClickListener());
        shareButton.setOnClickListener(new ShareButtonOnClickListener());
        stopSharingButton.setOnClickListener(new StopSharingButtonOnClickListener());
        // One listener instance serves both gestures, so a long press also opens the delete
        // confirmation; returning true consumes the long press so no click follows it.
        final EmailListOnItemClickListener clicklistener = new EmailListOnItemClickListener();
        list.setOnItemClickListener(clicklistener);
        list.setLongClickable(true);
        list.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                clicklistener.onItemClick(parent, view, position, id);
                return true;
            }
        });

    }

    @Override
    public void OnStateChanged() {

    }

    private Dialog createDeleteItemConfirmation() {
        // Uses the parent activity as the dialog context when this activity is embedded in
        // another, and itself otherwise.
        Context context = getParent();
        context = context == null ? this : context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.confirmation_delete_email))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.confiramtion_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Removing through the adapter also removes the contact from
                                // emails; the Share button is then hidden if the list became
                                // empty.
                                listAdapter.remove(listAdapter
                                        .getItem(selectedPosition));
                                if (listAdapter.getCount() > 0) {
                                    showSharing();
                                } else {
                                    hideSharing();
                                }
                            }
                        })

                .setNegativeButton(getString(R.string.confiramtion_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // setCancelable(false) blocks Back and outside taps, so No is the
                                // only way to close without deleting.
                                dialog
                                        .cancel();
                            }
                        });
        return builder.create();
    }

    private Dialog stopSharingConfirmation() {
        Context context = getParent();
        context = context == null ? this : context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.confirmation_stop_sharing))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.confiramtion_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // The controller unshares and the activity closes at once, with no
                                // wait for a result.
                                model.getShareWebAccessController().UnShare();
                                finish();
                            }
                        })
                .setNegativeButton(getString(R.string.confiramtion_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog
                                        .cancel();
                            }
                        });
        return builder.create();
    }

    private class ShowEmailsButtonOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The selector opens only when at least one contact exists, with its state reset to
            // CREATED first; otherwise a no-contacts message is shown.
            if(model.getEmailSelectorController().isAnyEmailExist(ShareWebAccessActivity.this)) {
                model.getEmailSelectorController().setState(
                        EmailSelectorController.EmailSelectorStates.CREATED );
                Intent intent = new Intent(ShareWebAccessActivity.this, EmailSelectorActivity.class);
                ShareWebAccessActivity.this.startActivity(intent);
            } else {
                AppHelper.showMessage(ShareWebAccessActivity.this,
                        ShareWebAccessActivity.this.getString(R.string.no_contacts));
            }
        }
    }

    private class AddEmailTextOnKeyListener implements View.OnKeyListener {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // on the enter button, the key down adds the email and the key up is consumed
            boolean success = false;
            Log.d("keyb", addEmailText.getText().toString());
            // Keys other than Enter return false, so the field handles them normally.
            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                int ev = event.getAction();
                // Enter's key up, or any action other than down, is consumed; the down hides the
                // keyboard, adds the email and returns false.
                if(ev != KeyEvent.ACTION_DOWN) {
                    success = true;
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(addEmailText.getApplicationWindowToken(), 0);
                    addEmailToList();
                }
            }
            return success;
        }
    }

    private class NextOnEditorActionListener implements TextView.OnEditorActionListener {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action adds the email and hides the keyboard; any other action returns
            // false so the default handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                addEmailToList();
                return true;
            }
            return false;
        }
    }


    private boolean addEmailToList() {
        String email = addEmailText.getText().toString().trim();
        if (!email.equals("")) {
            boolean alreadyInList = false;
            for (Contact contact : emails) {
                if (email.equals(contact.Email)) {
                    alreadyInList = true;
                    break;
                }
            }
            if (!alreadyInList) {
                if (AppHelper.isValidEmail(email)) {

                    // Manually typed addresses get the name "-" and id -1; the name appears in the
                    // row's name field.
                    listAdapter.add(new Contact("-", email, -1l));

                    // Clearing the field readies it for the next address, and Share becomes
                    // visible since the list now has an entry.
                    addEmailText.setText("");
                    showSharing();
                    return true;
                } else {
                    AppHelper.showMessage(ShareWebAccessActivity.this, getString(R.string.email_not_valid));
                }
            } else {
                AppHelper.showMessage(ShareWebAccessActivity.this, getString(R.string.email_already_in_list));
            }
        }
        return false;
    }

    /**
     * Resource id 0 is passed because getView inflates its own row layout instead of using
     * ArrayAdapter's default text view.
     */
    private class ContactsAdapter extends ArrayAdapter<Contact> {
        public ContactsAdapter(Context context, List<Contact> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //check to see if we have been given a view to work with
            if (convertView == null) {
                //inflate the layout for this row
                LayoutInflater inflater = (LayoutInflater)
                        ShareWebAccessActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled convertView skips inflation; only its two text fields are rebound
                // below.
                convertView = inflater.inflate(R.layout.webaccess_contact_item, null);
            }

            Contact contact = getItem(position);

            //get the text views
            TextView emailTextView = (TextView) convertView.findViewById(R.id.emailTextView);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);

            emailTextView.setText(contact.Email);
            nameTextView.setText(contact.Name);

            //return the view
            return convertView;
        }
    }


    private class EmailListOnItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Saved here for the delete dialog's Yes handler, which runs after this method
            // returns.
            selectedPosition = position;
            showDialog(DELETE_CONFIRMATION);
        }
    }

    private class ShareButtonOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // A null list is ignored without a message; an empty list prompts the user to select
            // an email instead of sharing.
            if (emails != null) {
                if (emails.size() > 0) {
                    model.getShareWebAccessController().Share();
                    finish();
                } else {
                    AppHelper.showMessage(ShareWebAccessActivity.this,
                            getString(R.string.select_email));
                }
            }
        }
    }


    public void showStopSharing() {
        stopSharingButton.setVisibility(View.VISIBLE);
    }

    public void hideStopSharing() {
        stopSharingButton.setVisibility(View.GONE);
    }

    public void showSharing() {
        shareButton.setVisibility(View.VISIBLE);
    }

    public void hideSharing() {
        shareButton.setVisibility(View.GONE);
    }

    private class StopSharingButtonOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            showDialog(STOP_SHARING_CONFIRMATION);
        }
    }

    /**
     * When the controller's flag is true, a new ProgressDialog is shown and stored in dialog; when
     * false, the dialog stored by an earlier call that showed it is dismissed.
     */
    public void changeProgressBarVisibility() {
        if (model.getShareWebAccessController().isProgressBarVisible) {
            dialog = ProgressDialog.show(ShareWebAccessActivity.this,
                    getString(R.string.share_web_access),
                    getString(R.string.loading));
        } else {
            dialog.dismiss();
        }
    }
}
