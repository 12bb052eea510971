package com.mibedex.stage

import android.graphics.Color
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun appStartsWithThemeBarsMainComponentAndBothModules() {
    val activity = startApp().get()
    assertTrue(activity.application is MainApplication)
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
    assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
    val delegate = activity.reactActivityDelegate
    assertEquals("Mibedex", delegate.mainComponentName)
    // One React context, owned by the application's host.
    assertSame((activity.application as MainApplication).reactNativeHost.reactContext, delegate.reactContext)
    // Modules keep the order their packages were listed in.
    assertEquals(
      listOf(FloatingBubbleModule.NAME, "AudioRecorderModule"),
      delegate.reactContext.nativeModules.map { it.name })
  }

  @Test
  fun backMovesTaskToBackUpToAndroid11AndFinishesFrom12() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // R is Android 11. Restored in finally so the next start runs at the configured SDK.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val old = startApp().get()
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // Passes only if the test SDK is Android 12 or later.
    val new = startApp().get()
    new.onBackPressed()
    assertFalse(shadowOf(new).isTaskMovedToBack)
    assertTrue(new.isFinishing)
  }
}
