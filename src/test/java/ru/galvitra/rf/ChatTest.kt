/*
 * These tests drive the chat screen through Robolectric against the local chat-bot server and
 * check what the server's log records. One test sends a question over the hub, one stops the
 * server to get the error dialogs, and one calls the REST API directly. The server is shared
 * through ChatServer, so a test that stops it starts a new one on the same port before it ends,
 * because the app reads its URL only once.
 */
package ru.galvitra.rf

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import chatbotstub.ChatbotServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.galvitra.rf.mvp.service.GatewayBuilder
import ru.galvitra.rf.mvp.service.StorageRepo
import ru.galvitra.rf.mvp.view.MainActivity
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * This is a getter, not a stored value, because tests replace ChatServer.server.
     */
    private val server get() = ChatServer.server

    private fun MainActivity.status() = findViewById<TextView>(R.id.tv_bot_action).text.toString()

    @Test
    fun typedQuestionIsSentOverTheHubAndItsAnswerShownAndStored() {
        val activity = openChat()
        // An empty question sends nothing: the greeting stays the only row and the log records no
        // hub Send.
        activity.ask("")
        assertEquals(1, activity.shownMessages().size)
        assertTrue(server.log.none { it.startsWith("Send") })

        activity.ask("Когда платить транспортный налог?")
        // The status changes at once, before any answer arrives.
        assertEquals("Печатает...", activity.status())
        await { activity.shownMessages().size == 3 }
        assertEquals("Когда платить транспортный налог?", activity.shownMessages()[1])
        assertTrue(activity.shownMessages()[2].contains("Транспортный налог физические лица платят"))
        assertEquals("Онлайн", activity.status())
        val send = server.log.single { it.startsWith("Send") }
        // The hub call carries the question, then a query string with the source type and a dialog
        // id, then the system and source.
        assertTrue(send, send.matches(Regex("""Send \["Когда платить транспортный налог\?","sourcetype=3&dialogid=[-0-9a-f]+","android","mobile",""]""")))
        // Row 0 is the greeting, so the question and its answer are stored at 1 and 2.
        val stored = StorageRepo(activity).getMessageList()
        assertEquals("Когда платить транспортный налог?", stored[1].text)
        assertTrue(stored[2].headline!!.contains("транспортный налог"))
    }

    @Test
    fun withoutServerDialogOffersRetryThatConnectsAndExitThatCloses() {
        // The port is kept so a new server can listen where the app's URL, read only once, still
        // points.
        val port = server.port()
        server.stop()
        // a server that takes the connection and answers nothing: the screen stays free and a question waits
        val silent = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        val activity = launchApp()
        assertNull(ShadowDialog.getLatestDialog())
        activity.ask("Как узнать свой ИНН?")
        assertEquals("Печатает...", activity.status())
        silent.close()
        await { ShadowDialog.getShownDialogs().size == 2 } // one for the start, one for the question
        Thread.sleep(300)
        // The retry button must find a server, so the server is started before the tap.
        ChatServer.server = ChatbotServer.start(port)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Retrying sends the waiting question again, and its answer appears.
        await { activity.shownMessages().any { it.contains("Узнай ИНН") } }
        assertEquals("Онлайн", activity.status())

        server.stop()
        val offline = launchApp()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(offline.isFinishing)
        // The server is started again so later tests have one.
        ChatServer.server = ChatbotServer.start(port)
    }

    @Test
    fun restCallsReachTheServerWithSystemAndSource() {
        // The API is built without an activity, so these are plain calls whose results are read
        // with blockingFirst.
        val api = GatewayBuilder.buildApi(RuntimeEnvironment.getApplication())
        server.log.clear()
        val first = api.request(userQuestion = "Как получить налоговый вычет?").blockingFirst()
        assertEquals("Как получить налоговый вычет?", first.headline)
        val inDialog = api.request(dialogId = 42, userQuestion = "Как узнать свой ИНН?").blockingFirst()
        assertEquals(42, inDialog.dialogId)
        assertEquals(2, inDialog.buttons!!.size)
        val rating = api.buttonAnswer(dialogId = 42, buttonContent = "yes", buttonType = 1).blockingFirst()
        assertTrue(rating.text!!.contains("Спасибо"))
        // All three calls reach the same endpoint, and each one carries the system and source.
        assertEquals(3, server.log.count { it.startsWith("GET /chatbotfnsapi/api/ChatbotV2?") && it.contains("system=android&source=mobile") })
        // The log's last line shows that the button answer's dialog id, content and type reach the
        // server.
        assertTrue(server.log.last().endsWith("dialogid=42 buttoncontent=yes buttontype=1"))
    }
}
