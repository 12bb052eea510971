// Stand-in for React Native's ReactNativeHost. It creates one ReactApplicationContext and the
// native modules of getPackages(); there is no JS engine or bundle here.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  /**
   * React Native's host has no such method; ReactInstanceManager holds the context.
   */
  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      List<NativeModule> modules = new ArrayList<>();
      for (ReactPackage reactPackage : getPackages()) {
        modules.addAll(reactPackage.createNativeModules(reactContext));
      }
      reactContext.initializeWithModules(modules);
    }
    return reactContext;
  }

  public abstract boolean getUseDeveloperSupport();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  protected abstract List<ReactPackage> getPackages();
}
