// Stand-in for React Native's WritableMap: the parameters of an event sent to JS.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/**
 * Only two put methods exist in this stub; React Native's WritableMap also has putNull,
 * putBoolean, putDouble, putArray and putMap.
 */
public interface WritableMap {
  void putString(String key, @Nullable String value);

  void putInt(String key, int value);
}
