/*
 * Draws one bitmap, fitted to the view on layout, that can be zoomed by pinch or double tap and
 * dragged while zoomed. The state is a scale plus the view position (currentX, currentY) of the
 * scaled bitmap's top-left corner, and onDraw applies them as a translate followed by a scale.
 * Every scale change goes through setCurrentScale, which clamps the scale and keeps the focus
 * point fixed. setDeltaPosition then corrects the offset, so a smaller image stays inside the view
 * and a larger one covers it.
 */
package com.ralrorel.ralrorel.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ScaledImageView extends View
{
    protected static final String TAG = "TouchImageView";

    /**
     * Largest zoom, as a multiple of the bitmap's natural pixel size.
     */
    private static final float MAX_SCALE = 2.5f;

    private ScaleAndDragGestureDetector scaleAndDragGestureDetector;
    private GestureDetector simpleGestureDetector;

    private Bitmap bitmap;
    private Context context;

    /**
     * Natural bitmap size in pixels, set by calculateDefaultScale.
     */
    private float height;
    private float width;

    private float currentScale = 1.0f;
    /**
     * Scale at which the whole bitmap fits the view, never above 1; it is also the lower bound on
     * zoom.
     */
    private float fitToScreenScale = 1.0f;

    /**
     * Zoom focus in view coordinates, set from a pinch focus or a double-tap point before
     * setCurrentScale reads it.
     */
    private float scaleX;
    private float scaleY;

    private float currentX = 0;
    private float currentY = 0;

    private RectF viewRect;

    public ScaledImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        scaleAndDragGestureDetector = new ScaleAndDragGestureDetector(context, new ScaleAndDragListener());
        simpleGestureDetector = new GestureDetector(simpleGestureListener);
    }

    public ScaledImageView(Context context)
    {
        this(context, null, 0);
    }

    public ScaledImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed only when the size changes, since the fit scale depends on the view size;
        // this also repairs a fit computed when setBitmap ran before the view had a size.
        if (changed)
        {
            calculateDefaultScale();
            setCurrentScale(fitToScreenScale);
            centrateImageInView();

        }
    }

    private void centrateImageInView()
    {
        float currentHeight = height * currentScale;
        float currentWidth = width * currentScale;

        // Centres on both axes, e.g. 500 px of image in a 1000 px wide view gives currentX 250;
        // refresh then clamps the result.
        currentX = ((viewRect.width() - currentWidth) / 2);
        currentY = (viewRect.height() - currentHeight) / 2;

        refresh();

    }

    public void setBitmap(Bitmap bmp)
    {
        // A null bitmap keeps the old scale and offset, and onDraw and onTouchEvent then do
        // nothing.
        this.bitmap = bmp;

        if (bitmap != null)
        {
            calculateDefaultScale();
            setCurrentScale(fitToScreenScale);
            centrateImageInView();
        }

    }

    private void calculateDefaultScale()
    {
        viewRect = new RectF(0, 0, this.getWidth(), this.getHeight());

        if (bitmap != null)
        {
            // Example: a 2000x1000 bitmap in a 1000x800 view gives min(0.5, 0.8) = 0.5; a 400x300
            // bitmap gives 2.5, which is capped to 1.
            height = bitmap.getHeight();
            width = bitmap.getWidth();
            // never enlarge a bitmap beyond its natural size when fitting
            fitToScreenScale = Math.min((float) this.getWidth() / width, (float) this.getHeight() / height);
            if (fitToScreenScale > 1.0f) fitToScreenScale = 1.0f;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {

        // Returning false without a bitmap leaves the events unconsumed.
        if (bitmap == null)
            return false;

        // Taps go to the simple detector first; the pinch and drag detector sees an event only
        // when the simple detector does not consume it.
        if (simpleGestureDetector.onTouchEvent(ev))
        {
            return true;
        }

        return scaleAndDragGestureDetector.onTouchEvent(ev);
    }

    private GestureDetector.SimpleOnGestureListener simpleGestureListener = new GestureDetector.SimpleOnGestureListener()
    {

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {

            // The fit scale is recomputed first, so the comparison below uses the current view and
            // bitmap size.
            calculateDefaultScale();

            if (isScaled())
            {
                Log.d(TAG, "onDoubleTap, zoom out");

                setCurrentScale(fitToScreenScale);
                centrateImageInView();
            }
            else
            {
                // The tap point becomes the focus before zooming, so that spot stays under the
                // finger at MAX_SCALE.
                scaleX = e.getX();
                scaleY = e.getY();
                setCurrentScale(MAX_SCALE);
                Log.d(TAG, "onDoubleTap, zoom in");
            }
            return true;
        }
    };

    private boolean isScaled()
    {
        // Exact float comparison works because checkScale assigns fitToScreenScale itself at the
        // lower bound.
        return currentScale != fitToScreenScale;
    }


    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (bitmap != null)
        {
            // save and restore keep the translate and scale from affecting later drawing; bitmap
            // pixel (px, py) lands at (currentX + px * currentScale, currentY + py *
            // currentScale).
            canvas.save();
            canvas.translate(currentX, currentY);

            canvas.scale(currentScale, currentScale);

            if (!bitmap.isRecycled())
            {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
            else
            {
                Log.w(TAG, "Bitmap is recycled");
            }
            canvas.restore();
        }
    }

    private void setDeltaPosition(float x, float y)
    {

        // The scale is clamped first, so the scaled size computed below is within bounds.
        checkScale();

        float currentHeight = height * currentScale;
        float currentWidth = width * currentScale;

        float newX = currentX + x;
        float newY = currentY + y;

        RectF drawingRect = new RectF(newX, newY, newX + currentWidth, newY + currentHeight);

        // correct the move so the image does not leave empty gaps inside the view
        float dUp = Math.min(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
        float dDown = Math.max(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
        float dLeft = Math.min(viewRect.left - drawingRect.left, viewRect.right - drawingRect.right);
        float dRight = Math.max(viewRect.left - drawingRect.left, viewRect.right - drawingRect.right);

        // Trace: view 0..1000, scaled width 2500, currentX -100, x = 300 gives gaps -200 and
        // -1700, so dRight = -200 and x becomes 100, putting the left edge at 0; a 500-wide image
        // at newX -10 gets dLeft = 10 and moves to 0.
        if (dUp > 0) y = y + dUp;
        if (dDown < 0) y = y + dDown;
        if (dLeft > 0) x = x + dLeft;
        if (dRight < 0) x = x + dRight;

        currentX += x;
        currentY += y;

    }

    private void refresh()
    {
        // A zero move still applies the edge correction, so the current offset is re-clamped
        // before redrawing.
        setDeltaPosition(0, 0);
        this.invalidate();
    }

    private void checkScale()
    {
        // Clamps to the range from fitToScreenScale to MAX_SCALE, e.g. 3.0 becomes 2.5.
        currentScale = Math.max(fitToScreenScale, Math.min(currentScale, MAX_SCALE));
    }

    private void setCurrentScale(float scale)
    {

        // keep the point under the scale focus fixed while zooming
        float x = (scaleX - currentX) / currentScale;
        // x and y are bitmap coordinates under the focus, computed with the old scale, so they
        // must be read before currentScale changes; e.g. focus 500, currentX 0 and scale 1 give x
        // = 500, and at scale 2 currentX becomes 500 - 2 * 500 = -500.
        float y = (scaleY - currentY) / currentScale;

        this.currentScale = scale;
        checkScale();

        if (isScaled())
        {
            currentX = scaleX - currentScale * x;
            currentY = scaleY - currentScale * y;
            setDeltaPosition(0, 0);
            invalidate();
        }
        else
        {
            // Reaching the fit scale recentres the image instead of keeping the focus fixed.
            centrateImageInView();
        }


    }

    /**
     * The drag callbacks act only while zoomed, so at the fit scale the bitmap cannot be moved.
     */
    private class ScaleAndDragListener extends ScaleAndDragGestureDetector.SimpleOnScaleGestureListener
    {

        @Override
        public boolean onBeginDrag(float deltaX, float deltaY)
        {
            return isScaled();
        }

        @Override
        public boolean onEndDrag(float deltaX, float deltaY)
        {
            return isScaled();
        }

        @Override
        public boolean onDrag(float deltaX, float deltaY)
        {
            if (isScaled())
            {
                setDeltaPosition(deltaX, deltaY);
                invalidate();
                return true;
            }

            return false;
        }

        @Override
        public boolean onScale(ScaleAndDragGestureDetector detector)
        {
            scaleX = detector.getFocusX();
            scaleY = detector.getFocusY();

            // The factor multiplies the current scale, e.g. 1.0 × 1.1 = 1.1, and setCurrentScale
            // clamps the result.
            setCurrentScale(currentScale * detector.getScaleFactor());
            return true;
        }
    }


}
