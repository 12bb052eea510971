/*
 * React Native native module that records 16-bit mono PCM from the microphone at 44100 Hz and
 * hands it to JavaScript as a series of WAV files in the app cache directory. startRecording
 * checks permission, creates the AudioRecord if needed, probes the microphone with a separate test
 * recorder, then starts a reader thread and a metering timer. The reader thread writes one WAV
 * file per full read buffer, announces each file with an "onNewChunk" event, and copies the
 * samples into a ring buffer. The timer reads that ring buffer every 100 ms and emits its average
 * absolute amplitude as "onMetering". stopRecording clears the volatile flag shared with the
 * reader thread, waits for the thread to end, then releases the recorder and cancels the timer.
 */
package com.mibedex.stage

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class AudioRecorderModule @SuppressLint("MissingPermission") constructor(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val SAMPLE_RATE: Int = 44100
        private const val CHANNEL_CONFIG: Int = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT: Int = AudioFormat.ENCODING_PCM_16BIT
        private const val BITS_PER_SAMPLE: Int = 16
        private const val NUM_CHANNELS: Int = 1
        /**
         * Samples per read and per WAV file: 66150 / 44100 = 1.5 seconds of audio, so each file
         * holds 132300 data bytes plus its 44-byte header.
         */
        private const val CHUNK_SIZE: Int = 66150

        /**
         * getMinBufferSize returns a size in bytes; it is computed once for the whole class and
         * used as the recorder's internal buffer size.
         */
        private val BUFFER_SIZE: Int = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)

        private const val recordingChunkEventName = "onNewChunk";
        private const val audioIntensityEventName = "onMetering";
        private const val stopRecordingEventName = "onLastChunk";

        /**
         * Kept in the companion object, so the counter is shared by every module instance and is
         * not reset by stopRecording; file names keep increasing across recordings.
         */
        private var chunkIndex = 0
    }

    /**
     * Returns null when RECORD_AUDIO has not been granted; startRecording turns that null into the
     * "no-permission" rejection.
     */
    private fun getNewRecorder(): AudioRecord? {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        return AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            BUFFER_SIZE
        )
    }

    private val context: ReactContext = reactContext
    private var recorder: AudioRecord? = null
    @Volatile private var isRecording: Boolean = false;
    private var readerThread: Thread? = null

    private var meteringTimer: Timer? = null

    /* Global buffer used to calculate intensity/metering */
    private var meteringBuffer: ShortArray? = null
    /**
     * Set by the reader thread when it first allocates the ring buffer; until then the metering
     * timer emits nothing.
     */
    private var meteringBufferSize: Int = 0
    private var meteringBufferWriteIndex = 0

    override fun getName(): String {
        return "AudioRecorderModule"
    }

    /**
     * Each event name maps to itself so JavaScript can read the exact strings used by emit.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return hashMapOf(
            recordingChunkEventName to recordingChunkEventName,
            audioIntensityEventName to audioIntensityEventName,
            stopRecordingEventName to stopRecordingEventName,
        )
    }

    /**
     * Little-endian two-byte form as WAV headers require, e.g. 16 becomes bytes 0x10, 0x00.
     */
    private fun shortToByteArray(value: Short): ByteArray {
        return byteArrayOf((value.toInt() and 0xFF).toByte(), (value.toInt() shr 8 and 0xFF).toByte())
    }

    /**
     * Little-endian four-byte form, e.g. 44100 (0xAC44) becomes 0x44, 0xAC, 0x00, 0x00.
     */
    private fun intToByteArray(value: Int): ByteArray {
        return byteArrayOf(
            (value and 0xFF).toByte(),
            (value shr 8 and 0xFF).toByte(),
            (value shr 16 and 0xFF).toByte(),
            (value shr 24 and 0xFF).toByte()
        )
    }

    /**
     * Each sample becomes two bytes, low byte first, so the output is twice the input length.
     */
    private fun shortArrayToByteArray(shortArray: ShortArray): ByteArray {
        val byteArray = ByteArray(shortArray.size * 2)
        for (i in shortArray.indices) {
            val shortValue = shortArray[i]
            val index = i * 2
            byteArray[index] = (shortValue.toInt() and 0xFF).toByte()
            byteArray[index + 1] = (shortValue.toInt() shr 8 and 0xFF).toByte()
        }
        return byteArray
    }

    /**
     * Writes the standard 44-byte RIFF/WAVE header for uncompressed PCM; the caller must write
     * exactly pcmDataLength bytes of samples after it.
     */
    private fun writeWavHeader(
        outputStream: FileOutputStream,
        numChannels: Int,
        sampleRate: Int,
        bitsPerSample: Int,
        pcmDataLength: Int
    ) {
        val subChunk2Size = pcmDataLength
        // With 44100 Hz, one channel and 16 bits: 44100 * 1 * 16 / 8 = 88200 bytes per second and
        // a block align of 2.
        val byteRate = sampleRate * numChannels * bitsPerSample / 8
        val blockAlign = numChannels * bitsPerSample / 8
        // RIFF size counts everything after its own field: 4 bytes "WAVE", 24 bytes of fmt chunk
        // and 8 bytes of data header, i.e. 36, plus the samples.
        val chunkSize = subChunk2Size + 36

        outputStream.write(byteArrayOf('R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte()))
        outputStream.write(intToByteArray(chunkSize), 0, 4)
        outputStream.write(byteArrayOf('W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte()))
        outputStream.write(byteArrayOf('f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte()))
        // Size 16 is the fmt chunk body for plain PCM, and the following 1 is the PCM format code.
        outputStream.write(intToByteArray(16), 0, 4)
        outputStream.write(shortToByteArray(1.toShort()), 0, 2)
        outputStream.write(shortToByteArray(numChannels.toShort()), 0, 2)
        outputStream.write(intToByteArray(sampleRate), 0, 4)
        outputStream.write(intToByteArray(byteRate), 0, 4)
        outputStream.write(shortToByteArray(blockAlign.toShort()), 0, 2)
        outputStream.write(shortToByteArray(bitsPerSample.toShort()), 0, 2)
        outputStream.write(byteArrayOf('d'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte()))
        outputStream.write(intToByteArray(subChunk2Size), 0, 4)
    }

    private fun sendEvent(
        reactContext: ReactContext,
        eventName: String,
        params: WritableMap
    ) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Serialises samples little-endian through a ShortBuffer view over the byte buffer, then
     * Base64-encodes the whole array passed in; below API 26, where java.util.Base64 is
     * unavailable, the string stays as initialised.
     */
    fun pcmToBase64(pcmData: ShortArray): String {
        val byteBuffer = ByteBuffer.allocate(pcmData.size * 2)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val shortBuffer = byteBuffer.asShortBuffer()
        shortBuffer.put(pcmData)
        val pcmBytes = byteBuffer.array()

        var base64Encoded = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            base64Encoded = Base64.getEncoder().encodeToString(pcmBytes);
        }

        return base64Encoded
    }

    /**
     * Decodes the Base64 text back to raw bytes and writes a WAV header sized to those bytes
     * followed by the bytes themselves; below API 26 no bytes are decoded, so the header declares
     * zero data.
     */
    @Throws(IOException::class)
    fun base64ToWav(base64PCM: String?, out: FileOutputStream) {
        val decodedBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.getDecoder().decode(base64PCM)
        } else {
            ByteArray(0)
        }

        writeWavHeader(out, NUM_CHANNELS, SAMPLE_RATE, BITS_PER_SAMPLE, decodedBytes.size)
        out.write(decodedBytes)
    }

    /**
     * Opens a second, short-lived recorder, starts it and checks it really entered the recording
     * state; the finally block releases it even if a call throws, while any exception from the
     * constructor reaches the caller.
     */
    private fun validateMicAvailability(): Boolean {
        var available = true
        // Create a separate test recorder
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_DEFAULT,
            SAMPLE_RATE
        )

        try {
            // A fresh recorder is expected to report the stopped state
            available = recorder.recordingState == AudioRecord.RECORDSTATE_STOPPED
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                // recording is not in progress, microphone is unavailable
                recorder.stop()
                available = false
            }
            recorder.stop()
        } finally {
            recorder.release() // Release recorder resources
        }

        return available
    }

    @ReactMethod
    fun startRecording(promise: Promise) {
        if (isRecording) {
            promise.reject("Error: ", "still-recording")
            return
        }

        // The recorder is reused between calls until stopRecording releases it and sets it to
        // null.
        if (recorder == null) {
            recorder = getNewRecorder();
        }

        if (recorder == null) {
            promise.reject("Error: ", "no-permission")
            return
        }

        if (!validateMicAvailability()) {
            promise.reject("Error: ", "microphone-unavailable")
            return
        }

        if (!isRecording) {
            // The promise is resolved before the recorder is started, so JavaScript hears
            // "recording" before the first read begins.
            promise.resolve("recording")

            recorder!!.startRecording();
            isRecording = true;


//         Start a new thread to continuously read audio data from the microphone
            readerThread = Thread {

                val buffer = ShortArray(CHUNK_SIZE)

                while (isRecording) {
                    // Blocks until the buffer is filled or the recorder is stopped; the flag is
                    // checked again afterwards so a read cut short by stopRecording does not
                    // produce a chunk.
                    val samplesRead = recorder!!.read(buffer, 0, CHUNK_SIZE)

                    if (samplesRead > 0 && isRecording) {
                        if (meteringBuffer == null) {
                            // We calculate metering based on a 100ms size buffer
                            meteringBufferSize = CHUNK_SIZE * 10 / 150
                            meteringBuffer = ShortArray(meteringBufferSize)
                            meteringBufferWriteIndex = 0
                        }
                        // Store read data into the global buffer
                        for (i in 0 until samplesRead) {
                            // The ring buffer keeps only the newest 4410 samples; a full chunk of
                            // 66150 wraps it exactly 15 times, leaving the write index back at 0.
                            meteringBuffer!![meteringBufferWriteIndex] = buffer[i]
                            meteringBufferWriteIndex =
                                (meteringBufferWriteIndex + 1) % meteringBufferSize
                        }


                        try {
                            val outputFile =
                                File(reactApplicationContext.cacheDir, "chunk" + chunkIndex + ".wav")
                            val outputStream = FileOutputStream(outputFile)
                            val base64Content = pcmToBase64(buffer)

                            outputStream.use { base64ToWav(base64Content, it) }

                            val params = Arguments.createMap().apply {
                                putString("uri", outputFile.absolutePath)
                            }
                            Log.println(Log.INFO, "sending new chunk", "")
                            sendEvent(
                                reactApplicationContext,
                                recordingChunkEventName,
                                params
                            )
                            // Incremented only after a successful write and event, so a failed
                            // chunk's name is reused by the next one.
                            chunkIndex++

                        } catch (e: IOException) {
                            // An I/O failure drops only this chunk; the loop keeps reading.
                            e.printStackTrace()
                        }
                    }
                }
            }.apply { start() }

            meteringTimer = Timer()
            // Runs on the Timer's own thread every 100 ms from time 0; the ring buffer is not
            // cleared on stop, so a later recording reports the previous samples until new ones
            // arrive.
            meteringTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (meteringBuffer != null) {
                        var sum = 0;
                        for (i in 0 until meteringBufferSize) {
                            // At most 4410 * 32768 = 144,506,880, which fits in an Int, so the
                            // average ranges from 0 to 32768.
                            sum += abs(meteringBuffer!![i].toInt());

                        }
                        val avg = sum / meteringBufferSize

                        val params = Arguments.createMap().apply {
                            putInt("value", avg)
                        }

                        sendEvent(reactApplicationContext, audioIntensityEventName, params)
                    }
                }
            }, 0, 100)

        } else {
            promise.reject("Error: ", "still-recording")
        }
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        if (!isRecording) {
            promise.reject("Error: ", "not-recording")
            return;
        }

        // Clearing the flag first makes the reader loop exit after its current read.
        isRecording = false;

        // Stopping the recorder unblocks a pending read so the join below can return.
        recorder!!.stop();
        // The reader thread ends its last read before the recorder is released and cleared.
        readerThread!!.join()
        recorder!!.release();
        // Clearing the field makes the next startRecording build a fresh recorder.
        recorder = null;
        // cancel stops future metering runs and purge drops the cancelled task from the timer's
        // queue.
        meteringTimer!!.cancel()
        meteringTimer!!.purge()
        promise.resolve("stopped")
    }
}
