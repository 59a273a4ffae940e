/*
 * These tests check the speaker on received answers and the voice question, using Robolectric
 * shadows for MediaPlayer and AudioRecord. start stores two answers, gives the player a fixed
 * duration for one file and feeds AudioRecord at real-time speed, counting the bytes in delivered.
 * The speaker state is read from the progress bar's alpha and the icon's resource. Permission
 * answers go through the shadow as the system would send them, with code 200 at start and 201 from
 * the microphone.
 */
package ru.galvitra.rf

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource
import ru.galvitra.rf.mvp.adapter.MessageTypes
import ru.galvitra.rf.mvp.model.Message
import ru.galvitra.rf.mvp.service.StorageRepo
import ru.galvitra.rf.mvp.view.MainActivity
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    /**
     * The order matches the results passed to answer, so the third result is the microphone's.
     */
    private val perms = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO")
    /**
     * This counts the bytes handed to the recorder, which are later compared with the WAV file's
     * size.
     */
    private var delivered = 0

    /** Opens the app with two stored answers; [file] ("inputVoice" or "outputVoice") plays for [ms]. */
    private fun start(file: String, ms: Int = 1500): MainActivity {
        StorageRepo(RuntimeEnvironment.getApplication()).run {
            saveMessage(Message(text = "Первый ответ", type = MessageTypes.RECEIVED_MESSAGE_TYPE))
            saveMessage(Message(text = "Второй ответ", type = MessageTypes.RECEIVED_MESSAGE_TYPE))
        }
        val a = launchApp()
        await { a.shownMessages().size == 2 }
        // The player gets this duration for the path and does not read the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(a, file)), MediaInfo(ms, 0))
        // the microphone gives 16 kHz 16 bit mono in real time
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeping size/32 ms keeps real time, since 16 kHz at 2 bytes per sample is 32
                // bytes per ms. For example, 4096 bytes take 128 ms.
                Thread.sleep(size / 32L); delivered += size; return size
            }
        })
        return a
    }

    /** Answers the pending permission request as the system does. */
    private fun MainActivity.answer(code: Int, vararg results: Int) = shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", code, -1,
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))

    /**
     * Both audio files live in the app's external files directory.
     */
    private fun path(a: MainActivity, file: String) = "${a.getExternalFilesDir(null)}/$file.wav"
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).isVisible
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * createdFromResId tells which drawable resource an ImageView shows.
     */
    private fun MainActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    private fun MainActivity.row(i: Int) = findViewById<RecyclerView>(R.id.rv_chat).getChildAt(i)
    private fun MainActivity.tapSpeaker(i: Int) = row(i).findViewById<View>(R.id.v_speaker_area).performClick()

    /** The speaker state each received row shows. */
    private fun MainActivity.speakers() = (0..1).map {
        val row = row(it)
        // The progress bar at full alpha means the audio is still being requested, whatever the
        // icon shows.
        if (row.findViewById<View>(R.id.pb_speaker_progress).alpha == 1f) "REQUEST"
        else when (shadowOf(row.findViewById<ImageView>(R.id.ib_speaker).drawable).createdFromResId) {
            R.drawable.ic_speaker_24_pressed -> "PLAYED"
            R.drawable.ic_play_button -> "PAUSED"
            else -> "STOPPED"
        }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * This counts the synthesize calls in the server's log.
     */
    private fun synthesized() = ChatServer.server.log.count { it.contains("Speech/synthesize/wav") }

    @Test
    fun speakerPlaysTheSynthesizedAnswerPausesResumesAndStopsAtTheEnd() {
        val a = start("inputVoice")
        val asked = synthesized()
        // The first tap requests synthesis. The row shows REQUEST until the file arrives, then it
        // plays.
        a.tapSpeaker(1)
        assertEquals(listOf("STOPPED", "REQUEST"), a.speakers())
        await { a.speakers()[1] == "PLAYED" }
        assertEquals(asked + 1, synthesized())
        // The synthesized answer is saved as a WAV file, so it starts with RIFF.
        assertEquals("RIFF", String(File(path(a, "inputVoice")).readBytes().copyOf(4)))
        // A tap while playing pauses, and three seconds of idle time leave it paused.
        a.tapSpeaker(1)
        assertEquals("PAUSED", a.speakers()[1])
        idle(3000)
        assertEquals("PAUSED", a.speakers()[1])
        a.tapSpeaker(1)
        assertEquals("PLAYED", a.speakers()[1])
        // The rest of the 1500 ms plays out within 1600 ms, and the row goes back to stopped.
        idle(1600)
        assertEquals(listOf("STOPPED", "STOPPED"), a.speakers())

        // the answer's audio can't be written, so it can't be played: the speaker stops
        File(path(a, "inputVoice")).run { delete(); mkdir() }
        // The player throws for this path, so playback fails and the speaker goes back to stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path(a, "inputVoice")), IOException("Is a directory"))
        a.tapSpeaker(0)
        await { a.speakers() == listOf("STOPPED", "STOPPED") }
    }

    @Test
    fun anotherSpeakerSwitchesWhileRequestingOrPlayingAndNewMessageOrRecordingStops() {
        // A duration of 60 s keeps playback running for the whole test.
        val a = start("inputVoice", 60000)
        a.tapSpeaker(0)
        // A second tap while the request runs cancels it.
        a.tapSpeaker(0)
        assertEquals(listOf("STOPPED", "STOPPED"), a.speakers())
        a.tapSpeaker(0)
        // A tap on another row moves the request there.
        a.tapSpeaker(1)
        assertEquals(listOf("STOPPED", "REQUEST"), a.speakers())
        await { a.speakers() == listOf("STOPPED", "PLAYED") }
        // A tap on the other row while playing stops this one and requests the other.
        a.tapSpeaker(0)
        assertEquals(listOf("REQUEST", "STOPPED"), a.speakers())
        await { a.speakers() == listOf("PLAYED", "STOPPED") }
        a.answer(200, -1, -1, -1) // denied at the start, granted from the mic
        // The permissions were denied, so this tap only asks again and playback goes on.
        a.tap(R.id.ib_mic)
        assertEquals(listOf("PLAYED", "STOPPED"), a.speakers())
        // Once granted, a mic tap starts recording, which stops playback.
        a.answer(201, 0, 0, 0)
        a.tap(R.id.ib_mic)
        assertEquals(listOf("STOPPED", "STOPPED"), a.speakers())
        // Cancel ends the recording, brings the input back and leaves no file.
        a.tap(R.id.tv_cancel_recoding)
        assertTrue(a.shows(R.id.mi_view) && !a.shows(R.id.ll_recording))
        assertFalse(File(path(a, "outputVoice")).exists())
        a.tapSpeaker(1)
        await { a.speakers()[1] == "PLAYED" }
        // Sending a question stops playback.
        a.ask("Как получить налоговый вычет?")
        assertEquals(listOf("STOPPED", "STOPPED"), a.speakers())
    }

    @Test
    fun voiceQuestionIsRecordedPlayedWithItsCountdownAndSentAsRecognizedText() {
        // 2500 ms is the player's duration for the recorded file.
        val a = start("outputVoice", 2500)
        a.answer(200, 0, 0, 0)
        a.tap(R.id.ib_mic)
        a.tap(R.id.ib_mic)
        // Delete throws the recording away and brings the input back.
        a.tap(R.id.ib_delete)
        assertTrue(a.shows(R.id.mi_view) && !a.shows(R.id.ll_playing))
        assertFalse(File(path(a, "outputVoice")).exists())
        // The count restarts here, so the file size is compared with this recording alone.
        delivered = 0
        a.tap(R.id.ib_mic)
        assertTrue(a.shows(R.id.ll_recording))
        // This lets the reader thread take real audio for 500 ms.
        Thread.sleep(500)
        // The timer follows the shadow clock, and advancing it by 2.5 s makes the timer show
        // 00:02.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        // This runs posted tasks until the timer first updates.
        while (a.text(R.id.tv_recording_timer) == "0:00,0") shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(a.text(R.id.tv_recording_timer).startsWith("00:02,"))
        a.tap(R.id.ib_mic)
        assertTrue(a.shows(R.id.ll_playing) && a.shows(R.id.ib_delete) && !a.shows(R.id.ll_recording))
        // The shown length comes from the player's 2500 ms, written as 0:02.
        assertEquals("0:02", a.text(R.id.tv_recorded_width))
        // The file is the 44-byte header plus every byte delivered.
        assertEquals(44 + delivered, File(path(a, "outputVoice")).length().toInt())

        // play 1.2 s, pause (the countdown waits), resume with what is left, play to the end
        a.tap(R.id.ic_play_button)
        assertEquals(R.drawable.ic_pause_button, a.icon(R.id.ic_play_button))
        idle(1200)
        a.tap(R.id.ic_play_button)
        assertEquals(R.drawable.ic_play_button, a.icon(R.id.ic_play_button))
        idle(3000)
        // Paused at 1.2 s, the countdown stays at 0:01 through three seconds of idle.
        assertEquals("0:01", a.text(R.id.tv_recorded_width))
        a.tap(R.id.ic_play_button)
        idle(0)
        assertEquals("0:01", a.text(R.id.tv_recorded_width))
        // Another 1.3 s reaches the 2.5 s end, and the button turns back to play.
        idle(1300)
        assertEquals("0:00", a.text(R.id.tv_recorded_width))
        assertEquals(R.drawable.ic_play_button, a.icon(R.id.ic_play_button))

        a.tap(R.id.ib_mic)
        // The question states its length in seconds as bytes / 32000 with a Russian decimal comma.
        // For example, 48000 bytes give 1,5.
        val question = String.format(Locale.forLanguageTag("ru"), "Голосовой вопрос длиной %.1f с", delivered / 32000.0)
        await { a.shownMessages().dropLast(1).lastOrNull() == question } // and its answer under it
        assertTrue(a.shows(R.id.mi_view) && !a.shows(R.id.ll_playing))
        assertFalse(File(path(a, "outputVoice")).exists())

        // the screen closes while recording: the recording is kept and its timer stops
        a.tap(R.id.ib_mic)
        val shown = a.text(R.id.tv_recording_timer)
        // Destroying the screen while recording keeps the file.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a)
        assertTrue(File(path(a, "outputVoice")).exists())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // After a second of clock time, twenty tasks leave the timer unchanged.
        repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals(shown, a.text(R.id.tv_recording_timer))
    }

    @Test
    fun micAsksWith201UntilGrantedAndPermanentDenialOffersSettings() {
        val a = start("outputVoice")
        a.answer(200, -1, -1, -1)
        // A denial at start shows no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        a.tap(R.id.ib_mic)
        // The mic asks again with code 201.
        assertEquals(201, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 201, 0, null) // interrupted: no results
        // While a rationale may still be shown, a denial only asks again at the next tap.
        perms.forEach { shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        a.answer(201, -1, -1, -1)
        assertNull(ShadowDialog.getLatestDialog())
        a.tap(R.id.ib_mic)
        assertEquals(201, shadowOf(a).lastRequestedPermission.requestCode)
        assertFalse(a.shows(R.id.ll_recording))
        // With no rationale left for the microphone, the denial is final, so a dialog offers the
        // settings.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(perms[2], false)
        a.answer(201, 0, 0, -1)
        shadowOf(a).clearNextStartedActivities()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        val settings = shadowOf(a).nextStartedActivity
        // The positive button opens this app's details settings and closes the activity.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", a.packageName, null), settings.data)
        assertTrue(a.isFinishing)
    }
}
