package com.mibedex.stage

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import io.invertase.notifee.NotifeeApiModule
import startup.AppInitializer

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  protected override fun getMainComponentName(): String =
    NotifeeApiModule.getMainComponent("Mibedex")

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  /**
   * On Android 11 and lower, moves the task to the back instead of finishing the root activity.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) only works for the task root; it returns false otherwise, and the
      // activity then finishes normally.
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // Use the default back button implementation on Android S and above.
    super.invokeDefaultOnBackPressed()
  }

  private fun applyTransparentBars(activity: MainActivity) {
  @Suppress("DEPRECATION")
  activity.window.decorView.systemUiVisibility =
    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

  window.statusBarColor = Color.TRANSPARENT
  window.navigationBarColor = Color.TRANSPARENT

  // Layout flags let content draw behind the transparent status and navigation bars while the
  // layout stays stable when the bars change.
  @Suppress("DEPRECATION")
  window.decorView.systemUiVisibility =
    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
}

 override fun onCreate(savedInstanceState:Bundle?) {
    // Runs app startup work before the theme is set and before React starts.
    AppInitializer.init(this)

    this.setTheme(R.style.AppTheme);
    applyTransparentBars(this)
    // Passing null drops any saved state, so the React activity always starts fresh after being
    // recreated.
    super.onCreate(null)
  }
 
}
