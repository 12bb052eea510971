package com.mibedex.stage

import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import com.txusballesteros.bubbles.BubbleLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FloatingBubbleModuleTest {
  private lateinit var app: ActivityController<MainActivity>
  private lateinit var bubble: FloatingBubbleModule

  @Before
  fun startAppWithBubbleModule() {
    app = startApp()
    bubble = app.module(FloatingBubbleModule.NAME) as FloatingBubbleModule
  }

  @Test
  fun checkPermissionTellsTheStateAndRequestPermissionOpensTheOverlaySettings() {
    assertEquals("resolved false", call(bubble::checkPermission))
    call(bubble::requestPermission)
    val intent = shadowOf(app.get()).nextStartedActivityForResult.intent
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
    // The settings screen opens on this app's own entry.
    assertEquals(Uri.parse("package:com.mibedex.stage"), intent.data)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals("resolved true", call(bubble::checkPermission))
  }

  @Test
  fun initializeShowsABubbleAt50x50OnlyWithPermission() {
    call(bubble::initialize)
    assertEquals(listOf<String>(), bubbles().map(::position))
    ShadowSettings.setCanDrawOverlays(true)
    call(bubble::initialize)
    assertEquals(listOf("50,50"), bubbles().map(::position))
  }

  @Test
  fun showFloatingBubbleReplacesTheBubbleAndRejectsBeforeInitialize() {
    ShadowSettings.setCanDrawOverlays(true)
    // Rejected, with an empty message, until initialize has run.
    assertEquals("rejected ", call { bubble.showFloatingBubble(10, 20, it) })
    call(bubble::initialize)
    assertEquals("resolved ", call { bubble.showFloatingBubble(200, 300, it) })
    assertEquals(listOf("200,300"), bubbles().map(::position))
  }

  @Test
  fun tapHideAndDropOnTrashEmitEventsAndDropElsewhereSticksToTheWall() {
    ShadowSettings.setCanDrawOverlays(true)
    call(bubble::initialize)
    touch(bubbles().single(), MotionEvent.ACTION_DOWN, 0, 0)
    // Down and up at one point is a tap: a press event and MainActivity brought up.
    touch(bubbles().single(), MotionEvent.ACTION_UP, 0, 0)
    assertEquals(listOf("floating-bubble-press {}"), jsEvents())
    val launched = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launched.component!!.className)

    assertEquals("resolved ", call(bubble::hideFloatingBubble))
    assertEquals(listOf<BubbleLayout>(), bubbles())
    assertEquals("floating-bubble-remove {}", jsEvents().last())

    call { bubble.showFloatingBubble(200, 100, it) }
    val dragged = bubbles().single()
    touch(dragged, MotionEvent.ACTION_DOWN, 0, 0)
    touch(dragged, MotionEvent.ACTION_MOVE, -40, 30)
    // The trash shows only while dragging.
    assertEquals(View.VISIBLE, trash().visibility)
    touch(dragged, MotionEvent.ACTION_UP, -40, 30)
    assertEquals(View.GONE, trash().visibility)
    // y follows the drag, 100 + 30; x sticks to a wall instead of 160.
    assertEquals(listOf("256,130"), bubbles().map(::position))
    drag(dragged, -200, 30)
    // Dragged left, x sticks to 0; y is 130 + 30.
    assertEquals(listOf("0,160"), bubbles().map(::position))

    val onTrash = trash().layoutParams as WindowManager.LayoutParams
    // Lands the bubble 4 px inside the trash window's corner: x goes from 0, y from 160.
    drag(dragged, onTrash.x + 4, onTrash.y - 160 + 4)
    assertEquals(listOf<BubbleLayout>(), bubbles())
    // One from hide, one from the drop on the trash.
    assertEquals(2, jsEvents().count { it == "floating-bubble-remove {}" })
  }

  @Test
  fun recordingShowsTheChronometerAndGifAndHidingContentHidesAll() {
    ShadowSettings.setCanDrawOverlays(true)
    call(bubble::initialize)
    val views = bubbles().single().let { b -> listOf(R.id.imageView, R.id.gifImageView, R.id.chronometer).map { b.findViewById<View>(it)!! } }
    val before = SystemClock.elapsedRealtime()
    call { bubble.startRecording(90, it) }
    // startRecording(90) sets the base 90 s back, so the chronometer reads 1:30 at once; the clock
    // is read before and after.
    assertTrue((views[2] as Chronometer).base in before - 90_000..SystemClock.elapsedRealtime() - 90_000)
    assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), views.map { it.visibility })
    call(bubble::stopRecording)
    assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), views.map { it.visibility })
    assertEquals("resolved Ok", call(bubble::hideFloatingContent))
    assertEquals(listOf(View.GONE, View.GONE, View.GONE), views.map { it.visibility })
  }

  @Test
  fun destroyingTheHostRemovesTheBubble() {
    ShadowSettings.setCanDrawOverlays(true)
    call(bubble::initialize)
    assertEquals(1, bubbles().size)
    // The host's destroy reaches the module, which removes its window.
    app.pause().stop().destroy()
    assertEquals(listOf<BubbleLayout>(), bubbles())
  }

  /**
   * Runs what the call posted to the main thread before reading the outcome.
   */
  private fun call(method: (JsPromise) -> Unit) = JsPromise().also(method).also { idleMainLooper() }.outcome

  private fun bubbles() = windows().filterIsInstance<BubbleLayout>()

  /**
   * The trash is the one overlay window that is not a bubble.
   */
  private fun trash() = windows().single {
    it !is BubbleLayout && (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
  }

  private fun position(view: View) = (view.layoutParams as WindowManager.LayoutParams).let { "${it.x},${it.y}" }

  private fun drag(view: View, dx: Int, dy: Int) {
    touch(view, MotionEvent.ACTION_DOWN, 0, 0)
    touch(view, MotionEvent.ACTION_MOVE, dx, dy)
    touch(view, MotionEvent.ACTION_UP, dx, dy)
  }

  private fun touch(view: View, action: Int, dx: Int, dy: Int) {
    // Every touch is at 100,100 plus the offset from the down event.
    val event = MotionEvent.obtain(0, 0, action, 100f + dx, 100f + dy, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
  }
}
