package com.ralrorel.ralrorel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScaleAndDragGestureDetectorTest {
    private final List<String> calls = new ArrayList<String>();
    private boolean answer = true;
    private final ScaleAndDragGestureDetector detector = new ScaleAndDragGestureDetector(null,
            new ScaleAndDragGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onDrag(float dx, float dy) {
                    calls.add("drag " + dx + "," + dy);
                    return answer;
                }

                @Override
                public boolean onScale(ScaleAndDragGestureDetector d) {
                    calls.add("scale " + d.getScaleFactor() + " at " + d.getFocusX() + "," + d.getFocusY());
                    return true;
                }
            });

    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void oneFingerDragsByIncrements() {
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 15, 12)));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 25, 12));
        assertEquals("drag 5.0,2.0", calls.get(0));
        assertEquals("drag 10.0,0.0", calls.get(1));

        answer = false;
        assertFalse("an unzoomed image lets the move pass", detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 12)));
    }

    @Test
    public void twoFingersScaleAroundTheirMidpointThenDragResumesWithoutJump() {
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        assertEquals("scale 2.0 at 150.0,100.0", calls.get(calls.size() - 1));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 100, 300, 100));
        assertEquals("span change since the last onScale", "scale 1.5 at 150.0,100.0", calls.get(calls.size() - 1));

        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 300, 100));
        calls.clear();
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 4, 103));
        assertEquals("drag 4.0,3.0", calls.get(0));
    }
}
