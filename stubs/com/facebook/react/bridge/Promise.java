// Stand-in for React Native's Promise: how a native method settles a JS promise.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {
  void resolve(@Nullable Object value);

  void reject(String code, String message);

  @Deprecated
  void reject(String message);
}
