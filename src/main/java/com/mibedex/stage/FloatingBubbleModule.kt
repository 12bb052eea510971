/*
 * Exposes an Android floating overlay bubble to JavaScript as the native module
 * FloatingBubbleModule. JavaScript must call initialize once overlay permission is held, and the
 * BubblesManager it builds then adds a first bubble. showFloatingBubble replaces that bubble at a
 * given position. Each added bubble's chronometer, image and animated image views are kept in
 * fields, which startRecording, stopRecording and hideFloatingContent toggle on the main thread.
 * Tapping a bubble or dragging it to the trash reopens the app and emits an event to JavaScript.
 */
package com.mibedex.stage

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Chronometer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.material.imageview.ShapeableImageView
import com.txusballesteros.bubbles.BubbleLayout
import com.txusballesteros.bubbles.BubblesManager
import pl.droidsonroids.gif.GifImageView

class FloatingBubbleModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
  LifecycleEventListener {
  /**
   * Stays null until initialize runs with permission held. addNewBubble dereferences it, so
   * showing a bubble before that throws and the caller's promise is rejected.
   */
  private var bubblesManager: BubblesManager? = null
  /**
   * Holds the last inflated bubble. removeBubble never clears it, so repeated removals target the
   * same view.
   */
  private var bubbleView: BubbleLayout? = null
  private var imageView: ShapeableImageView? = null
  /**
   * These three child views are looked up together after each bubble is added, and they stay null
   * until then.
   */
  private var chronometer: Chronometer? = null
  private var gifImageView: GifImageView? = null

  init {
    // Registers for host lifecycle callbacks so that onHostDestroy can take the bubble off the
    // screen.
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun requestPermission(promise: Promise) {
    try {
      requestPermissionAction(promise)
    } catch (e: Exception) {
      promise.reject("")
    }
  }

  /**
   * Opens the system overlay settings screen only when permission is missing. It then checks again
   * at once and resolves with an empty string only if permission holds at that moment.
   */
  fun requestPermissionAction(promise: Promise) {
    if (!hasPermission()) {
      val intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${reactContext.packageName}"))
      val options = Bundle()
      reactContext.startActivityForResult(intent, 0, options)
    }
    if (hasPermission()) {
      promise.resolve("")
    } else {
      promise.reject("")
    }
  }

  @ReactMethod
  fun checkPermission(promise: Promise) {
    try {
      promise.resolve(hasPermission())
    } catch (e: Exception) {
      promise.reject("")
    }
  }

  @ReactMethod
  fun initialize(promise: Promise) {
    try {
      initializeBubblesManager()
      promise.resolve("")
    } catch (e: Exception) {
      promise.reject("")
    }
  }

  @ReactMethod
  fun showFloatingBubble(x: Int, y: Int, promise: Promise) {
    try {
      // Without overlay permission nothing is added, yet the promise still resolves.
      if (hasPermission()) {
        addNewBubble(x, y)
      }
      promise.resolve("")
    } catch (e: Exception) {
      promise.reject("")
    }
  }

  @ReactMethod
  fun hideFloatingBubble(promise: Promise) {
    try {
      println("hiding bubbles")
      removeBubble()
      promise.resolve("")
    } catch (e: Exception) {
      promise.reject("")
    }
  }

  @ReactMethod
  fun startRecording(sinceTime: Int, promise: Promise) {
    // View changes must run on the main thread. The promise below resolves before the posted block
    // has run.
    val mainHandler = Handler(Looper.getMainLooper())
    mainHandler.post {
      // Does nothing if no bubble has been added yet.
      if (chronometer !== null && imageView !== null && gifImageView !== null) {
        // Backdates the base so the display starts from the elapsed seconds passed in; for
        // example, sinceTime 90 makes it show 01:30 right away.
        chronometer!!.base = SystemClock.elapsedRealtime() - sinceTime * 1000
        chronometer!!.start()
        imageView!!.visibility = View.GONE
        chronometer!!.visibility = View.VISIBLE
        gifImageView!!.visibility = View.VISIBLE
      }
    }
    promise.resolve("Ok")
  }

  @ReactMethod
  fun stopRecording(promise: Promise) {
    Handler(Looper.getMainLooper()).post {
      if (chronometer !== null && imageView !== null && gifImageView !== null) {
        chronometer!!.stop()
        imageView!!.visibility = View.VISIBLE
        gifImageView!!.visibility = View.GONE
        chronometer!!.visibility = View.GONE
      }
    }
    promise.resolve("Ok")
  }

  @ReactMethod
  fun hideFloatingContent(promise: Promise?) {
    Handler(Looper.getMainLooper()).post {
      if (chronometer !== null) {
        chronometer!!.stop()
        chronometer!!.visibility = View.GONE
        // These are only set together with chronometer, so a non-null chronometer means these are
        // non-null too.
        imageView!!.visibility = View.GONE
        gifImageView!!.visibility = View.GONE
      }
    }
    promise?.resolve("Ok")
  }

  private fun hasPermission(): Boolean {
    return Settings.canDrawOverlays(reactContext)
  }

  private fun addNewBubble(x: Int, y: Int) {
    // Removes any previous bubble first so that the fields refer to a single bubble.
    removeBubble()
    bubbleView = LayoutInflater.from(reactContext).inflate(R.layout.bubble_layout, null) as BubbleLayout
    bubbleView!!.setOnBubbleRemoveListener {
      sendEvent("floating-bubble-remove")
    }
    bubbleView!!.setOnBubbleClickListener {
      sendEvent("floating-bubble-press")
    }
    bubbleView!!.setShouldStickToWall(true)
    bubblesManager!!.addBubble(bubbleView, x, y)
    // The views are looked up only after the bubble is handed to the manager, so the recording
    // methods can reach them only from here on.
    chronometer = bubbleView!!.findViewById<Chronometer>(R.id.chronometer)
    imageView = bubbleView!!.findViewById<ShapeableImageView>(R.id.imageView)
    gifImageView = bubbleView!!.findViewById<GifImageView>(R.id.gifImageView)
  }

  private fun initializeBubblesManager() {
    if (hasPermission()) {
      val manager = BubblesManager.Builder(reactContext)
        .setTrashLayout(R.layout.trash_layout)
        .setInitializedCallback {
          // Runs once the manager is ready and places a first bubble at 50, 50.
          addNewBubble(50, 50)
        }
        .build()
      manager.initialize()
      bubblesManager = manager
    }
  }

  @ReactMethod
  fun reopenApp() {

    val intent = reactContext.packageManager.getLaunchIntentForPackage(reactContext.packageName)
    if (intent != null) {
      reactContext.startActivity(intent)
    }
  }

  private fun removeBubble() {
    val v = this.bubbleView
    if (v != null) {
      try {
        // Failures while removing are swallowed so that hiding and teardown carry on.
        this.bubblesManager!!.removeBubble(v)
      } catch (e: Exception) {
        // Ignore
      }
    }
  }

  override fun onHostResume() {
  }

  override fun onHostPause() {
  }

  override fun onHostDestroy() {
    removeBubble()
  }

  private fun sendEvent(eventName: String) {
    // Brings the app's launch activity forward before notifying JavaScript, so a tap or a removal
    // lands the user in the app.
    reopenApp()
    // Emits on the device event emitter with an empty map, so listeners receive only the event
    // name.
    this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, Arguments.createMap())
  }

  companion object {
    const val NAME = "FloatingBubbleModule"
  }
}
