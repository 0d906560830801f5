package com.ralrorel.ralrorel.widgets;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Turns touch events into drags and pinch zooms. One pointer drags: onBeginDrag on down, onDrag
 * for every move with the change since the previous event, onEndDrag on up or cancel. A second
 * pointer switches to scaling around the midpoint of two pointers: onScale is called on every
 * move, and getScaleFactor() is the span between the pointers divided by the span at the previous
 * onScale call. When a pointer lifts and only one is left, dragging goes on from that pointer's
 * current position, so the image does not jump. onTouchEvent returns the listener's answer.
 * Uses only MotionEvent calls available since API 8.
 */
public class ScaleAndDragGestureDetector
{
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_SCALE = 2;

    private final SimpleOnScaleGestureListener listener;

    private int mode = MODE_NONE;
    /**
     * -1 means no pointer is tracked, and dragIndex then falls back to index 0.
     */
    private int activePointerId = -1;

    private float lastX;
    private float lastY;

    private float focusX;
    private float focusY;
    private float previousSpan;
    private float scaleFactor = 1.0f;

    public ScaleAndDragGestureDetector(Context context, SimpleOnScaleGestureListener listener)
    {
        this.listener = listener;
    }

    public float getFocusX()
    {
        return focusX;
    }

    public float getFocusY()
    {
        return focusY;
    }

    /** Span between the two pointers divided by the span at the previous onScale call. */
    public float getScaleFactor()
    {
        return scaleFactor;
    }

    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                startDrag(ev, 0);
                // Both deltas are 0 because lastX/lastY were just set from this same event.
                return listener.onBeginDrag(0, 0);

            case MotionEvent.ACTION_POINTER_DOWN:
                mode = MODE_SCALE;
                // Sets a new baseline: the first move after the second pointer lands yields a
                // factor relative to this span.
                previousSpan = measure(ev, -1);
                scaleFactor = 1.0f;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_SCALE && ev.getPointerCount() >= 2)
                {
                    float span = measure(ev, -1);
                    // A zero span (pointers at one spot, or fewer than two found) gives 1.0
                    // instead of dividing by zero or collapsing to 0. With spans of 200 then 250
                    // the factor is 1.25; a further move at 250 gives 1.0.
                    scaleFactor = (previousSpan > 0 && span > 0) ? span / previousSpan : 1.0f;
                    boolean handled = listener.onScale(this);
                    // The baseline is replaced only after the listener has read the factor, so
                    // every factor is incremental.
                    previousSpan = span;
                    return handled;
                }
                if (mode == MODE_DRAG)
                {
                    int index = dragIndex(ev);
                    float dx = ev.getX(index) - lastX;
                    float dy = ev.getY(index) - lastY;
                    lastX = ev.getX(index);
                    lastY = ev.getY(index);
                    return listener.onDrag(dx, dy);
                }
                return false;

            case MotionEvent.ACTION_POINTER_UP:
            {
                int lifted = ev.getActionIndex();
                // During ACTION_POINTER_UP the lifted pointer is still counted, so one less is the
                // number that stays down.
                if (ev.getPointerCount() - 1 >= 2)
                {
                    // still two pointers left: keep scaling, measured from the remaining ones
                    previousSpan = measure(ev, lifted);
                    scaleFactor = 1.0f;
                }
                else
                {
                    // resume dragging from where the remaining pointer is now
                    mode = MODE_DRAG;
                    // With two pointers before the lift, the remaining one is the other of indices
                    // 0 and 1.
                    startDrag(ev, lifted == 0 ? 1 : 0);
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            {
                // The last delta since the previous move is reported; lastX/lastY are not updated
                // because the gesture ends.
                int index = dragIndex(ev);
                float dx = ev.getX(index) - lastX;
                float dy = ev.getY(index) - lastY;
                mode = MODE_NONE;
                activePointerId = -1;
                return listener.onEndDrag(dx, dy);
            }

            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                activePointerId = -1;
                return listener.onEndDrag(0, 0);

            default:
                return false;
        }
    }

    private void startDrag(MotionEvent ev, int index)
    {
        activePointerId = ev.getPointerId(index);
        lastX = ev.getX(index);
        lastY = ev.getY(index);
    }

    private int dragIndex(MotionEvent ev)
    {
        int index = ev.findPointerIndex(activePointerId);
        return index < 0 ? 0 : index;
    }

    /**
     * Takes the first two pointers other than skipIndex, stores their midpoint as the focus and
     * returns the distance between them.
     */
    private float measure(MotionEvent ev, int skipIndex)
    {
        int first = -1;
        int second = -1;
        // The loop stops once two pointers are found. A skipIndex of -1 skips none.
        for (int i = 0; i < ev.getPointerCount() && second < 0; i++)
        {
            if (i == skipIndex) continue;
            if (first < 0) first = i;
            else second = i;
        }
        // With fewer than two pointers the span is 0 and the focus keeps its old value.
        if (second < 0) return 0;

        float x0 = ev.getX(first);
        float y0 = ev.getY(first);
        float x1 = ev.getX(second);
        float y1 = ev.getY(second);
        focusX = (x0 + x1) / 2;
        focusY = (y0 + y1) / 2;
        return (float) Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
    }

    /**
     * Listener with empty defaults: every method returns false, so nothing is handled unless
     * overridden.
     */
    public static class SimpleOnScaleGestureListener
    {
        public boolean onBeginDrag(float deltaX, float deltaY)
        {
            return false;
        }

        public boolean onDrag(float deltaX, float deltaY)
        {
            return false;
        }

        public boolean onEndDrag(float deltaX, float deltaY)
        {
            return false;
        }

        public boolean onScale(ScaleAndDragGestureDetector detector)
        {
            return false;
        }
    }
}
