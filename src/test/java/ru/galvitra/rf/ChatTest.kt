package ru.galvitra.rf

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import chatbotstub.ChatbotServer
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server get() = ChatServer.server

    private fun MainActivity.status() = findViewById<TextView>(R.id.tv_bot_action).text.toString()

    @Test
    fun typedQuestionIsSentOverTheHubAndItsAnswerShownAndStored() {
        val activity = openChat()
        activity.ask("")
        assertEquals(1, activity.shownMessages().size)
        assertTrue(server.log.none { it.startsWith("Send") })

        activity.ask("Когда платить транспортный налог?")
        assertEquals("Печатает...", activity.status())
        await { activity.shownMessages().size == 3 }
        assertEquals("Когда платить транспортный налог?", activity.shownMessages()[1])
        assertTrue(activity.shownMessages()[2].contains("Транспортный налог физические лица платят"))
        assertEquals("Онлайн", activity.status())
        val send = server.log.single { it.startsWith("Send") }
        assertTrue(send, send.matches(Regex("""Send \["Когда платить транспортный налог\?","sourcetype=3&dialogid=[-0-9a-f]+","android","mobile",""]""")))
        val stored = StorageRepo(activity).getMessageList()
        assertEquals("Когда платить транспортный налог?", stored[1].text)
        assertTrue(stored[2].headline!!.contains("транспортный налог"))
    }

    @Test
    fun withoutServerDialogOffersRetryThatConnectsAndExitThatCloses() {
        val port = server.port()
        server.stop()
        val activity = launchApp()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        ChatServer.server = ChatbotServer.start(port)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { server.log.any { it.startsWith("POST /chatbotfnsapi/chat?id") } }
        Thread.sleep(500)
        activity.ask("Как узнать свой ИНН?")
        await { activity.shownMessages().any { it.contains("Узнай ИНН") } }

        server.stop()
        val offline = launchApp()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(offline.isFinishing)
        ChatServer.server = ChatbotServer.start(port)
    }

    @Test
    fun restCallsReachTheServerWithSystemAndSource() {
        val api = GatewayBuilder.buildApi(RuntimeEnvironment.getApplication())
        server.log.clear()
        val first = api.request(userQuestion = "Как получить налоговый вычет?").blockingFirst()
        assertEquals("Как получить налоговый вычет?", first.headline)
        val inDialog = api.request(dialogId = 42, userQuestion = "Как узнать свой ИНН?").blockingFirst()
        assertEquals(42, inDialog.dialogId)
        assertEquals(2, inDialog.buttons!!.size)
        val rating = api.buttonAnswer(dialogId = 42, buttonContent = "yes", buttonType = 1).blockingFirst()
        assertTrue(rating.text!!.contains("Спасибо"))
        assertEquals(3, server.log.count { it.startsWith("GET /chatbotfnsapi/api/ChatbotV2?") && it.contains("system=android&source=mobile") })
        assertTrue(server.log.last().endsWith("dialogid=42 buttoncontent=yes buttontype=1"))
    }
}
