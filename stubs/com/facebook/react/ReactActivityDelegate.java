// Stand-in for React Native's ReactActivityDelegate: joins the activity to the app's React host.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {
  private final Activity activity;
  @Nullable private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  @Nullable
  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public ReactContext getReactContext() {
    return getReactNativeHost().getReactContext();
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    getReactContext();
  }

  public void onResume() {
    getReactContext().onHostResume(activity);
  }

  public void onPause() {
    getReactContext().onHostPause();
  }

  public void onDestroy() {
    getReactContext().onHostDestroy();
  }

  /** Whether JS handled back. There is no JS back handler here. */
  public boolean onBackPressed() {
    // React Native's returns true whenever a React instance exists.
    return false;
  }
}
