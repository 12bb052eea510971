// Small working replacement for the floating bubbles library's bubble view: a tap tells its click
// listener; a drag moves its window and shows the trash; a drop on the trash removes it, and a drop
// elsewhere sticks it to the nearest side wall when asked to.
package com.txusballesteros.bubbles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
  public interface OnBubbleClickListener {
    void onBubbleClick(BubbleLayout bubble);
  }

  public interface OnBubbleRemoveListener {
    void onBubbleRemoved(BubbleLayout bubble);
  }

  private OnBubbleClickListener clickListener;
  private OnBubbleRemoveListener removeListener;
  private boolean shouldStickToWall;
  private BubblesManager bubblesManager;
  private float downRawX;
  private float downRawY;
  private int downX;
  private int downY;
  private boolean dragging;

  public BubbleLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnBubbleClickListener(OnBubbleClickListener listener) {
    clickListener = listener;
  }

  public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
    removeListener = listener;
  }

  public void setShouldStickToWall(boolean shouldStick) {
    shouldStickToWall = shouldStick;
  }

  void setBubblesManager(BubblesManager manager) {
    bubblesManager = manager;
  }

  void notifyBubbleRemoved() {
    if (removeListener != null) {
      removeListener.onBubbleRemoved(this);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (bubblesManager == null) {
      return super.onTouchEvent(event);
    }
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
    int x = downX + Math.round(event.getRawX() - downRawX);
    int y = downY + Math.round(event.getRawY() - downRawY);
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        downX = params.x;
        downY = params.y;
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (!dragging && Math.hypot(x - downX, y - downY) > slop) {
          dragging = true;
          bubblesManager.showTrash(true);
        }
        if (dragging) {
          bubblesManager.moveBubble(this, x, y);
        }
        break;
      case MotionEvent.ACTION_UP:
        if (!dragging) {
          if (clickListener != null) {
            clickListener.onBubbleClick(this);
          }
          break;
        }
        dragging = false;
        bubblesManager.showTrash(false);
        if (bubblesManager.isOverTrash(x + getWidth() / 2, y + getHeight() / 2)) {
          bubblesManager.removeBubble(this);
        } else if (shouldStickToWall) {
          int screenWidth = bubblesManager.getScreenWidth();
          boolean left = x + getWidth() / 2 < screenWidth / 2;
          // The bubble jumps to the wall in one step here, while the library's layout animates the
          // move to the side.
          bubblesManager.moveBubble(this, left ? 0 : screenWidth - getWidth(), y);
        }
        break;
      default:
        break;
    }
    return true;
  }
}
