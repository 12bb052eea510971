// Small working replacement for the floating bubbles library, which no registry serves. Bubbles are
// overlay windows added through WindowManager; a trash window shows while a bubble is dragged.
package com.txusballesteros.bubbles;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.List;

public class BubblesManager {
  public interface OnInitializedCallback {
    void onInitialized();
  }

  private final Context context;
  private final WindowManager windowManager;
  private final int trashLayoutResourceId;
  private final OnInitializedCallback initializedCallback;
  private final List<BubbleLayout> bubbles = new ArrayList<>();
  private View trash;

  private BubblesManager(Builder builder) {
    context = builder.context;
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    trashLayoutResourceId = builder.trashLayoutResourceId;
    initializedCallback = builder.initializedCallback;
  }

  /** Adds the hidden trash window, then calls the initialized callback from the main looper. */
  public void initialize() {
    if (trashLayoutResourceId != 0) {
      trash = LayoutInflater.from(context).inflate(trashLayoutResourceId, null);
      trash.setVisibility(View.GONE);
      trash.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      DisplayMetrics screen = context.getResources().getDisplayMetrics();
      windowManager.addView(
          trash,
          overlayParams(
              (screen.widthPixels - trash.getMeasuredWidth()) / 2,
              screen.heightPixels - trash.getMeasuredHeight()));
    }
    if (initializedCallback != null) {
      // The callback is posted to the main looper straight away here, while the library's manager
      // calls it only once its bubbles service is bound.
      new Handler(Looper.getMainLooper()).post(initializedCallback::onInitialized);
    }
  }

  public void addBubble(BubbleLayout bubble, int x, int y) {
    bubble.setBubblesManager(this);
    windowManager.addView(bubble, overlayParams(x, y));
    bubbles.add(bubble);
  }

  public void removeBubble(BubbleLayout bubble) {
    if (bubbles.remove(bubble)) {
      windowManager.removeView(bubble);
      bubble.notifyBubbleRemoved();
    }
  }

  void showTrash(boolean show) {
    if (trash != null) {
      trash.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /** Whether the point (x, y) on screen lies on the trash. */
  boolean isOverTrash(int x, int y) {
    if (trash == null) {
      return false;
    }
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) trash.getLayoutParams();
    return x >= params.x
        && x < params.x + trash.getMeasuredWidth()
        && y >= params.y
        && y < params.y + trash.getMeasuredHeight();
  }

  void moveBubble(BubbleLayout bubble, int x, int y) {
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
    params.x = x;
    params.y = y;
    windowManager.updateViewLayout(bubble, params);
  }

  int getScreenWidth() {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  private static WindowManager.LayoutParams overlayParams(int x, int y) {
    WindowManager.LayoutParams params =
        new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.START;
    params.x = x;
    params.y = y;
    return params;
  }

  public static class Builder {
    private final Context context;
    private int trashLayoutResourceId;
    private OnInitializedCallback initializedCallback;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setTrashLayout(int trashLayoutResourceId) {
      this.trashLayoutResourceId = trashLayoutResourceId;
      return this;
    }

    public Builder setInitializedCallback(OnInitializedCallback callback) {
      initializedCallback = callback;
      return this;
    }

    public BubblesManager build() {
      return new BubblesManager(this);
    }
  }
}
