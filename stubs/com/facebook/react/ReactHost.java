// Stand-in for React Native's ReactHost, the new architecture's host. The app runs on the old
// architecture (ReactNativeHost), so nothing here calls it.
package com.facebook.react;

public interface ReactHost {}
