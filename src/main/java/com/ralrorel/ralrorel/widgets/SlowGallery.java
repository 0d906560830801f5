/*
 * Gallery whose horizontal fling speed is multiplied by a settable factor; a zero factor turns
 * each fling into a one-item step. slideTo moves one item by feeding the Gallery a left or right
 * D-pad key code, and slideToItem jumps to a position with animation.
 */
package com.ralrorel.ralrorel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlowGallery extends Gallery {
  /**
   * A factor of 1 leaves flings unchanged, 0.5 halves their speed, and 0 switches to stepping.
   */
  private float flingVelocityXMultiplier = 1.0f;

  public SlowGallery(Context context) {
    super(context);
  }

  public SlowGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SlowGallery(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // a zero multiplier turns a fling into a single-item slide
    if (flingVelocityXMultiplier == 0.0f) {
      // A negative velocityX (finger moving left) steps to the next item with DIRECT, and a
      // positive one steps to the previous item with REVERS; the return value reports the fling as
      // not handled.
      slideTo(velocityX < 0 ? SlideDirection.DIRECT : SlideDirection.REVERS);
      return false;
    } else {
      return super.onFling(e1, e2, velocityX * flingVelocityXMultiplier, velocityY);
    }
  }

  public void setFlingVelocityXMultiplier(float flingVelocityXMultiplier) {
    this.flingVelocityXMultiplier = flingVelocityXMultiplier;
  }

  public float getFlingVelocityXMultiplier() {
    return flingVelocityXMultiplier;
  }

  public void slideToItem(int position)
  {
    setSelection(position, true);
  }
  
    /**
     * REVERS maps to the left D-pad key and DIRECT to the right one; the event argument is null,
     * so this depends on the Gallery handling those key codes without reading the event.
     */
    public void slideTo(SlideDirection direction) {
        switch (direction) {
            case REVERS:
                onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                break;
                
            case DIRECT:
                onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                break;
        }
    }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
      return super.onTouchEvent(event);
  }

  public enum SlideDirection {
    REVERS,
    DIRECT,
  }

}
