package com.mibedex.stage

import android.Manifest
import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioRecorderModuleTest {
  /**
   * One chunk is 66150 16-bit mono samples: 1.5 s at 44100 Hz, 132300 data bytes.
   */
  private val chunk = 66150
  private val microphone = Microphone()
  private lateinit var recorder: AudioRecorderModule

  @Before
  fun startAppWithMicrophone() {
    // Keeps the record so reads can see its release.
    ShadowAudioRecord.setSourceProvider { microphone.apply { record = it } }
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    recorder = startApp().module("AudioRecorderModule") as AudioRecorderModule
  }

  /**
   * Ends any recording so its thread does not outlive the test.
   */
  @After
  fun stop() = recorder.stopRecording(JsPromise())

  @Test
  fun eachChunkIsAWavFileInTheCacheDirAndItsPathIsEmitted() {
    val fed = listOf(samples { it % 4000 - 2000 }, samples { it * 7 })
    assertEquals("resolved recording", call(recorder::startRecording))
    fed.forEach(microphone::feed)
    val uris = awaitEvents("onNewChunk", 2).map { it.substringAfter("{uri=").removeSuffix("}") }
    // Paths of the process's open descriptors; a chunk file here was never closed.
    val openFiles = File("/proc/self/fd").listFiles()!!.map { it.canonicalPath }
    assertTrue("a chunk file is left open", uris.none { File(it).canonicalPath in openFiles })
    for ((uri, samples) in uris.zip(fed)) {
      val file = File(uri)
      assertEquals(RuntimeEnvironment.getApplication().cacheDir, file.parentFile)
      assertTrue(file.name.matches(Regex("chunk\\d+\\.wav")))
      val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
      assertEquals("RIFF", text(wav, 0))
      // 36 header bytes after this field plus 132300 data bytes.
      assertEquals(36 + 132300, wav.getInt(4))
      assertEquals("WAVEfmt ", text(wav, 8) + text(wav, 12))
      assertEquals(listOf(16, 1, 1), listOf(wav.getInt(16), wav.getShort(20).toInt(), wav.getShort(22).toInt()))
      // Byte rate 44100 × 2 = 88200.
      assertEquals(listOf(44100, 88200), listOf(wav.getInt(24), wav.getInt(28)))
      assertEquals(listOf(2, 16), listOf(wav.getShort(32).toInt(), wav.getShort(34).toInt()))
      assertEquals("data", text(wav, 36))
      assertEquals(132300, wav.getInt(40))
      val body = ShortArray(chunk).also { wav.position(44); wav.asShortBuffer().get(it) }
      assertArrayEquals(samples, body)
    }
  }

  @Test
  fun meteringIsTheMeanAbsoluteAmplitudeOfTheLast100msEvery100ms() {
    call(recorder::startRecording)
    // Only the last 4410 samples are ±1000; the rest are louder.
    microphone.feed(samples { if (it < chunk - 4410) 3000 else if (it % 2 == 0) 1000 else -1000 })
    awaitEvents("onNewChunk", 1)
    val start = jsEvents().count { it.startsWith("onMetering") }
    Thread.sleep(1000)
    val metering = jsEvents().filter { it.startsWith("onMetering") }.drop(start)
    // About 10 a second, with slack for timing.
    assertTrue("${metering.size} in 1 s", metering.size in 7..13)
    // 4410 samples are 100 ms at 44100 Hz, all ±1000; the earlier 3000s must not count.
    assertEquals(setOf("onMetering {value=1000}"), metering.toSet())
  }

  @Test
  fun stopResolvesAndNoChunkOrMeteringFollows() {
    call(recorder::startRecording)
    microphone.feed(samples { 500 })
    awaitEvents("onNewChunk", 1)
    assertEquals("resolved stopped", call(recorder::stopRecording))
    // The microphone still delivers what it had read when recording stopped.
    microphone.feed(samples { 500 })
    Thread.sleep(150)
    val events = jsEvents().size
    // Any event after this would be a chunk or metering after stop.
    Thread.sleep(500)
    assertEquals(1, jsEvents().count { it.startsWith("onNewChunk") })
    assertEquals(events, jsEvents().size)
  }

  @Test
  fun stopReleasesTheMicrophoneOnlyOnceTheReadInProgressEnds() {
    call(recorder::startRecording)
    // Lets a read start; it waits up to 200 ms for a feed.
    Thread.sleep(50)
    assertEquals("resolved stopped", call(recorder::stopRecording))
    // Longer than the 200 ms wait, so that read has ended.
    Thread.sleep(300)
    assertFalse("a read ended on a released microphone", microphone.readWhileReleased)
  }

  @Test
  fun rejectsStartWithoutPermissionOrWhenStillRecordingAndStopWhenNotRecording() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("rejected no-permission", call(recorder::startRecording))
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("rejected not-recording", call(recorder::stopRecording))
    call(recorder::startRecording)
    assertEquals("rejected still-recording", call(recorder::startRecording))
  }

  @Test
  @Config(shadows = [RefusingMicrophone::class])
  fun rejectsStartWhenTheMicrophoneCannotStart() {
    assertEquals("rejected microphone-unavailable", call(recorder::startRecording))
    assertEquals("rejected not-recording", call(recorder::stopRecording))
  }

  @Test
  fun constantsNameTheEvents() {
    assertEquals(
      mapOf("onNewChunk" to "onNewChunk", "onMetering" to "onMetering", "onLastChunk" to "onLastChunk"),
      recorder.constants)
  }

  /**
   * The method must settle the promise before returning; a pending one reads as null.
   */
  private fun call(method: (JsPromise) -> Unit) = JsPromise().also(method).outcome

  private fun samples(sample: (Int) -> Int) = ShortArray(chunk) { sample(it).toShort() }

  private fun text(wav: ByteBuffer, at: Int) = String(ByteArray(4) { wav.get(at + it) })

  private fun awaitEvents(name: String, count: Int): List<String> {
    val deadline = System.currentTimeMillis() + 10_000
    // Up to 10 s; then the count must be exact.
    while (jsEvents().count { it.startsWith("$name ") } < count && System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
    }
    return jsEvents().filter { it.startsWith("$name ") }.also { assertEquals(count, it.size) }
  }

  /** The microphone: gives each chunk that the test feeds it, and nothing in between. */
  class Microphone : ShadowAudioRecord.AudioRecordSource {
    private val chunks = LinkedBlockingQueue<ShortArray>()
    var record: AudioRecord? = null
    /**
     * Set on the reading thread, read on the test thread.
     */
    @Volatile var readWhileReleased = false

    fun feed(samples: ShortArray) = chunks.put(samples)

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
      // Without a feed a read returns 0 after 200 ms.
      val samples = chunks.poll(200, TimeUnit.MILLISECONDS)
      // Checked after the wait, so a release during the read is caught.
      readWhileReleased = readWhileReleased || record?.state == AudioRecord.STATE_UNINITIALIZED
      if (samples == null) return 0
      samples.copyInto(data, offset)
      return samples.size
    }
  }

  /** A microphone that another app holds: recording can't start. */
  @Implements(AudioRecord::class)
  class RefusingMicrophone {
    @Implementation
    protected fun native_start(syncEvent: Int, sessionId: Int): Int = AudioRecord.ERROR

    companion object {
      @JvmStatic
      @Implementation
      protected fun native_get_min_buff_size(sampleRate: Int, channels: Int, format: Int): Int = 3528
    }
  }
}
