// Stand-in for React Native's Arguments. The real maps are native; this one is a plain map whose
// text is what the stand-in event emitter logs.
package com.facebook.react.bridge;

import java.util.TreeMap;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaMap();
  }

  private static class JavaMap extends TreeMap<String, Object> implements WritableMap {
    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
      put(key, value);
    }
  }
}
