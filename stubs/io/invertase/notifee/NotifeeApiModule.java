// Stand-in for Notifee's NotifeeApiModule. No notification here asks to open another component,
// so the main component is the default.
package io.invertase.notifee;

public class NotifeeApiModule {
  public static String getMainComponent(String defaultComponent) {
    return defaultComponent;
  }
}
