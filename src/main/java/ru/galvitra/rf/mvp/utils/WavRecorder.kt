/*
 * startRecording opens an AudioRecord and starts a thread that reads samples into an in-memory
 * buffer while isRecording is true. stopRecording clears the flag and waits for that thread, which
 * writes the header and all samples to filePath. Only then does it stop and release the recorder.
 * The whole recording stays in memory until stop.
 */
package ru.galvitra.rf.mvp.utils

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Records the microphone through AudioRecord between startRecording and stopRecording and writes it to
 * filePath as a WAV file (PCM, 16 kHz, mono, 16 bit).
 */
class WavRecorder(private val filePath: String, context: Context) {
    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * This field is Volatile so the reader thread sees the false set by stopRecording and leaves
     * its loop.
     */
    @Volatile
    private var isRecording = false

    fun startRecording() {
        // The buffer is at least 4096 bytes. A negative error code from getMinBufferSize also
        // becomes 4096.
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING).coerceAtLeast(4096)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        audioRecord = record
        record.startRecording()
        // The flag is set before the thread starts, so its loop runs at once.
        isRecording = true
        thread = Thread {
            val pcm = ByteArrayOutputStream()
            val buffer = ByteArray(bufferSize)
            while (isRecording) {
                val read = record.read(buffer, 0, buffer.size)
                // Reads that return zero or a negative code add nothing.
                if (read > 0) pcm.write(buffer, 0, read)
            }
            // This runs once the loop ends. The data size is the byte count, which is 32000 bytes
            // per second at 16 kHz, mono, 16 bit.
            File(filePath).writeBytes(wavHeader(pcm.size()) + pcm.toByteArray())
        }.apply { start() }
    }

    /**
     * Returns once the WAV file is written.
     */
    fun stopRecording() {
        val record = audioRecord ?: return
        isRecording = false
        // The thread is joined before stop, so the file is complete when this returns and read no
        // longer runs on a stopped recorder.
        thread?.join()
        record.stop()
        record.release()
        audioRecord = null
    }

    /**
     * The header is 44 bytes, little-endian. The RIFF size is 36 plus the data size. A 16-byte fmt
     * block holds format 1, one channel, the rate, byte rate 32000, block align 2 and 16 bits. The
     * data size comes last.
     */
    private fun wavHeader(dataSize: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE)
        putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(dataSize)
    }.array()

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
