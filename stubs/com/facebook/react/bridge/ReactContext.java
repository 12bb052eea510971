// Stand-in for React Native's ReactContext. It holds the native modules that the host created,
// tells its lifecycle listeners of the host activity, and hands events to the JS side. There is
// no JS engine here, so a JS module call is written to the log under the tag ReactNativeJS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import androidx.annotation.Nullable;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final Collection<LifecycleEventListener> lifecycleEventListeners =
      new CopyOnWriteArraySet<>();
  @Nullable private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      nativeModules.put(module.getName(), module);
    }
  }

  @Nullable
  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T)
        Proxy.newProxyInstance(
            jsInterface.getClassLoader(),
            new Class<?>[] {jsInterface},
            (proxy, method, args) -> {
              StringBuilder text = new StringBuilder();
              for (Object arg : args) {
                text.append(text.length() == 0 ? "" : " ").append(arg);
              }
              Log.i("ReactNativeJS", text.toString());
              return null;
            });
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    // Only adds; React Native's also calls onHostResume at once when the host is already resumed.
    lifecycleEventListeners.add(listener);
  }

  @Nullable
  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      throw new IllegalStateException("No current activity");
    }
    activity.startActivityForResult(intent, code, bundle);
    return true;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }
}
