package com.mibedex.stage

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.txusballesteros.bubbles.BubbleLayout
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings

/**
 * The app's start, in Robolectric as its Android host; not part of the test run. It starts the
 * app, then plays the JS side from the calls file named by -Dcalls (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  private var eventsPrinted = 0
  private var windowsPrinted = ""

  @Test
  fun start() {
    ShadowAudioRecord.setSourceProvider { steadyTone() }
    val app = RuntimeEnvironment.getApplication()
    println("started ${app.javaClass.simpleName}")
    val activity = startApp()
    val delegate = activity.get().reactActivityDelegate
    println("resumed MainActivity, main component ${delegate.mainComponentName}")
    for (module in delegate.reactContext.nativeModules) {
      println("native module ${module.name}, constants ${(module as ReactContextBaseJavaModule).constants}")
    }
    // Without -Dcalls, File(null) throws before any call.
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val words = line.split(Regex("\\s+"))
      // "grant overlay" allows overlays; any other name is an android.permission.
      when (words[0]) {
        "grant" ->
          if (words[1] == "overlay") ShadowSettings.setCanDrawOverlays(true)
          else shadowOf(app).grantPermissions("android.permission.${words[1]}")
        "wait" -> {
          // Real time for the recorder's threads, then the same span on the main looper's clock.
          Thread.sleep(words[1].toLong())
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(words[1].toLong()))
        }
        else -> call(delegate.reactContext, words)
      }
      printChanges()
    }
    activity.pause().stop().destroy()
    println("destroyed MainActivity")
    printChanges()
  }

  private fun call(context: ReactContext, words: List<String>) {
    // Names must be Module.method; a word without a dot throws.
    val (moduleName, methodName) = words[0].split(".")
    val module = context.getNativeModule(moduleName) ?: return println("  no module $moduleName")
    // Throws if the module has no such @ReactMethod.
    val method = module.javaClass.methods.first {
      it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
    }
    val args = words.drop(1).iterator()
    val promise = JsPromise()
    // Words fill the non-promise parameters in order; too few throws, extra ones are ignored.
    val values = method.parameterTypes.map {
      when (it) {
        Promise::class.java -> promise
        Int::class.java -> args.next().toInt()
        Double::class.java -> args.next().toDouble()
        Boolean::class.java -> args.next().toBoolean()
        else -> args.next()
      }
    }
    try {
      method.invoke(module, *values.toTypedArray())
    } catch (e: InvocationTargetException) {
      // The module's own exception, and the run goes on.
      println("  threw ${e.targetException}")
    }
    idleMainLooper()
    // Shows pending when the method has not settled it by now.
    if (Promise::class.java in method.parameterTypes) println("  promise ${promise.outcome ?: "pending"}")
  }

  private fun printChanges() {
    val windows = windows().filterIsInstance<BubbleLayout>().joinToString { describe(it) }
    val events = jsEvents()
    events.drop(eventsPrinted).forEach { println("  event $it") }
    eventsPrinted = events.size
    // Printed only when the bubbles changed.
    if (windows != windowsPrinted) println("  bubble windows: ${windows.ifEmpty { "none" }}")
    windowsPrinted = windows
  }

  private fun describe(bubble: BubbleLayout): String {
    val params = bubble.layoutParams as WindowManager.LayoutParams
    val shown = listOf(R.id.imageView, R.id.gifImageView, R.id.chronometer)
      .map { bubble.findViewById<View>(it)!! }.filter { it.visibility == View.VISIBLE }
      .joinToString(" ") { if (it is Chronometer) "chronometer ${it.text}" else it.javaClass.simpleName }
    return "at ${params.x},${params.y} showing $shown"
  }

  /** The microphone: a steady 440 Hz tone, delivered at real-time pace. */
  private fun steadyTone() = object : ShadowAudioRecord.AudioRecordSource {
    private var sample = 0L

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
      // Sleeps as long as the samples last: 4410 samples take 100 ms.
      Thread.sleep(size * 1000L / 44100)
      // The counter runs across reads, so the tone has no jumps; amplitude 1000.
      for (i in 0 until size) data[offset + i] = (1000 * sin(2 * PI * 440 * sample++ / 44100)).toInt().toShort()
      return size
    }
  }
}
