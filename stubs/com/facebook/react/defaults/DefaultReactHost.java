// Stand-in for React Native's DefaultReactHost. The new architecture's host can't run here, so
// the ReactHost it gives is a plain one that nothing calls.
package com.facebook.react.defaults;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;

public class DefaultReactHost {
  private static ReactHost reactHost;

  public static synchronized ReactHost getDefaultReactHost(
      Context context, ReactNativeHost reactNativeHost) {
    if (reactHost == null) {
      reactHost = new ReactHost() {};
    }
    return reactHost;
  }
}
