/*
 * Sliding panel that intercepts touches inside the drag view, and also outside it only when
 * allowTouchEvents permits. It also lets multi-touch gestures reach interception even after a
 * child has disallowed it.
 */
package com.rensazo.camu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
* Implementation of the sliding layout that avoids problems with drag handle
* and sub-views
*/

public class CustomSlidingUpPanelLayout extends SlidingUpPanel{

  private View mDragView = null;
  private boolean mIsDisallowIntercept = false;
  /**
   * Reused buffer for screen coordinates, avoiding an allocation per touch event.
   */
  private int[] mTmpLoc = new int[2];
  private boolean mAllowTouchEvents = true;

  public CustomSlidingUpPanelLayout(Context context) {
    super(context);
  }

  public CustomSlidingUpPanelLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomSlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setDragView(View view) {
    // Stored only here, without calling the superclass setter; hit-testing against this view
    // happens in onInterceptTouchEvent.
    mDragView = view;
  }

  public void allowTouchEvents(boolean set) {
    mAllowTouchEvents = set;
  }

  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    // Remembered because ViewGroup gives no way to read this flag back.
    mIsDisallowIntercept = disallowIntercept;
    super.requestDisallowInterceptTouchEvent(disallowIntercept);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean ret;
    if (ev.getPointerCount() > 1 && mIsDisallowIntercept)
    {
      // For multi-pointer events, interception is re-enabled for this dispatch only, then the
      // child's request is restored. These calls go through the override and so also update the
      // flag.
      this.requestDisallowInterceptTouchEvent(false);
      ret = super.dispatchTouchEvent(ev);
      requestDisallowInterceptTouchEvent(true);
    }
    else
      ret = super.dispatchTouchEvent(ev);

    return ret;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean ret = false;
    if (mDragView != null)
    {
      //Determine whether the point is inside the handle
      float x = ev.getRawX();
      float y = ev.getRawY();
      mDragView.getLocationOnScreen(mTmpLoc);

      // Raw screen coordinates are compared with the handle's on-screen bounds, edges included.
      if (x >= mTmpLoc[0] && x <= (mTmpLoc[0]+mDragView.getWidth()) &&
          y >= mTmpLoc[1] && y <= (mTmpLoc[1]+mDragView.getHeight()))
      {
        try {
          return super.onInterceptTouchEvent(ev);
        } catch (Exception ignored) {
          return ret;
        }
      }
    }

    //Forward events outside of the handle only when allowed
    if (mAllowTouchEvents)
      ret = super.onInterceptTouchEvent(ev);

    return ret;
  }
}
