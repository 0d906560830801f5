/*
 * Lays out exactly one child, centred, at an exact size. The panel takes its width from the parent
 * and its height from realHeight, ignoring the height the parent offers, and the child gets those
 * dimensions cut down to maxChildWidth and maxChildHeight. draw swallows exceptions thrown while
 * drawing and logs when the background bitmap has been recycled.
 */
package com.ralrorel.ralrorel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralrorel.ralrorel.helpers.Log;

import java.security.InvalidParameterException;

public class StretchPanel extends ViewGroup
{

    /**
     * Panel height in pixels, used by onMeasure in place of the parent's height spec.
     */
    private int realHeight = 700;
    /**
     * The caps default to Integer.MAX_VALUE, so the child fills the panel until a cap is set.
     */
    private int maxChildWidth = Integer.MAX_VALUE;
    private int maxChildHeight = Integer.MAX_VALUE;

    public StretchPanel(final Context context)
    {
        this(context, null);
    }

    public StretchPanel(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Zero children and several children both throw, so a child must be added before the first
        // measure.
        if (getChildCount() != 1) throw new InvalidParameterException("Container cannot contains more that one child");

        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = this.getRealHeight();

        int specChildWidth = specWidth;
        int specChildHeight = specHeight;

        if (specChildHeight > this.maxChildHeight) specChildHeight = this.maxChildHeight;
        if (specChildWidth > this.maxChildWidth) specChildWidth = this.maxChildWidth;

        View view = getChildAt(0);
        // EXACTLY forces the child to the capped size, whatever its own layout params ask for.
        int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(specChildWidth, View.MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(specChildHeight, View.MeasureSpec.EXACTLY);

        view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        // Example: width 1080, realHeight 700 and maxChildWidth 600 give a 600 x 700 child in a
        // 1080 x 700 panel.
        setMeasuredDimension(specWidth, specHeight);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        View view = getChildAt(0);
        int childHeight = view.getMeasuredHeight();
        int childWidth = view.getMeasuredWidth();

        // The child's position is relative to the panel, so it is centred in the panel's own size.
        int dx = (r - l - childWidth) / 2;
        // In the example above, dx = (1080 - 600) / 2 = 240 and dy = 0; an odd gap rounds down
        // through integer division.
        int dy = (b - t - childHeight) / 2;

        view.layout(dx, dy, dx + childWidth, dy + childHeight);

    }


    public void setRealHeight(int realHeight)
    {
        this.realHeight = realHeight;
        // requestLayout makes the new height take effect on the next layout pass.
        this.requestLayout();
    }

    public int getRealHeight()
    {
        return this.realHeight;
    }


    public void setMaxChildHeight(int maxChildHeight)
    {
        // Unlike setRealHeight, no layout is requested, so the new cap applies only at the next
        // measure.
        this.maxChildHeight = maxChildHeight;
    }

    public int getMaxChildHeight()
    {
        return maxChildHeight;
    }

    public void setMaxChildWidth(int maxChildWidth)
    {
        // Likewise, no layout is requested, so this cap also applies only at the next measure.
        this.maxChildWidth = maxChildWidth;
    }

    public int getMaxChildWidth()
    {
        return maxChildWidth;
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        // Any exception from drawing is printed and dropped here instead of propagating, so the
        // frame may be drawn incompletely.
        try
        {
            super.draw(canvas);
        }catch(Exception ex)
        {
            ex.printStackTrace();
            Drawable dr = getBackground();
            // Logs when the background is a BitmapDrawable whose bitmap has been recycled.
            if (dr!=null && dr instanceof BitmapDrawable && ((BitmapDrawable)dr).getBitmap().isRecycled()){
                Log.v("StretchPanel", "bitmap recycled " + ((BitmapDrawable)dr).getBitmap());
            }
        }
    }
}
