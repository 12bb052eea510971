package com.mibedex.stage

import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWindowManagerImpl

/** A JS caller's promise. Like React Native's, it keeps the first outcome only. */
class JsPromise : Promise {
  /**
   * Volatile: a module may settle it from another thread.
   */
  @Volatile var outcome: String? = null

  override fun resolve(value: Any?) = settle("resolved $value")

  override fun reject(code: String, message: String) = settle("rejected $message")

  @Deprecated("") override fun reject(message: String) = settle("rejected $message")

  private fun settle(text: String) {
    // Later resolves or rejects are ignored.
    if (outcome == null) outcome = text
  }
}

/** The events that the host handed to the JS side, as "name params", oldest first. */
fun jsEvents(): List<String> = ShadowLog.getLogsForTag("ReactNativeJS").map { it.msg }

/**
 * setup runs create, start and resume, so modules see a resumed host.
 */
fun startApp(): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java).setup()

/** The native module that the host created under this name, as JS finds it. */
fun ActivityController<MainActivity>.module(name: String): NativeModule? =
  get().reactActivityDelegate.reactContext.getNativeModule(name)

/**
 * Runs the main-thread tasks that are due now.
 */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** The windows on screen, the activity's and the overlays, once the main looper has run. */
fun windows(): List<View> {
  // Pending window adds and removes are applied before the list is read.
  idleMainLooper()
  val windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
  return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views
}
