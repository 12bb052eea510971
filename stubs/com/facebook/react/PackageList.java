// Stand-in for the PackageList that React Native's autolinking generates. No autolinked package is
// present here, so it holds none.
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    // Empty; React Native's also includes MainReactPackage.
    return new ArrayList<>();
  }
}
