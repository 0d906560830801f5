/*
 * Lets a FrameLayout act as a Checkable row by forwarding check state to the first Checkable view
 * found inside it. The search runs once, in onFinishInflate. Until then, or when nothing Checkable
 * is found, setChecked, toggle and setCheckBoxVisible do nothing and isChecked reports false.
 */
package com.ralrorel.ralrorel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class FrameLayoutCheckable extends FrameLayout implements Checkable 
{
    private Checkable checkableControl = null;
    
    public FrameLayoutCheckable(Context context) 
    {
        super(context, null);
    }

    public FrameLayoutCheckable(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public FrameLayoutCheckable(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) 
    {
        if (checkableControl != null)
            checkableControl.setChecked(checked);
    }

    @Override
    protected void onFinishInflate() 
    {
        super.onFinishInflate();
        checkableControl = getCheckableChildren(this);
    }
    
    /**
     * Depth-first, pre-order search: it returns v itself if v is Checkable, otherwise the first
     * match among its children in child order. The panel itself is skipped even though it
     * implements Checkable, so the search never returns this and calls are never forwarded back to
     * the panel in an endless loop.
     */
    private Checkable getCheckableChildren(View v)
    {
        Checkable res = null;
        if (v instanceof Checkable)
        {
            if (v != this) res = (Checkable) v;
        }
        if (res == null && v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) v;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                res = getCheckableChildren(vg.getChildAt(i));
                if (res != null) break;
            }
        }
        return res;
    }

    @Override
    public boolean isChecked() 
    {
        return checkableControl!=null ? checkableControl.isChecked() : false;
    }

    @Override
    public void toggle() 
    {
        if (checkableControl!=null) checkableControl.toggle();
    }
    
    public void setCheckBoxVisible(boolean _visible)
    {
        // GONE rather than INVISIBLE, so the hidden control also gives up its layout space.
        if (checkableControl != null && checkableControl instanceof View)
            ((View)checkableControl).setVisibility(_visible ? View.VISIBLE : View.GONE);
    }
    
}
