/*
 * These tests check the long-press overlay, the share icon and the push notification. A long press
 * shows three overlay views with the message's time stamp and plain text. Copy, a tap on the
 * background and share each hide them again. Shared text is read from the chooser intent and ends
 * with the app link. Analytics events are read from ShadowLog under the tag sendEvent.
 */
package ru.galvitra.rf

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.galvitra.rf.mvp.service.PushNotificationService
import ru.galvitra.rf.mvp.view.MainActivity

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * The stamp is hours:minutes, then day.month.year with a four-digit year, inside square
     * brackets.
     */
    private val stamp = Regex("""\[\d\d:\d\d, \d\d\.\d\d\.\d{4}]""")
    /**
     * This is the line that TextConverter.appendAppLinks adds, built from the app name and package
     * name.
     */
    private val link = "Галвитра: https://play.google.com/store/apps/details?id=ru.galvitra.rf"

    private fun MainActivity.row(text: String): View {
        val chat = findViewById<RecyclerView>(R.id.rv_chat)
        // This waits until a matching row is laid out. last picks the lowest of several matching
        // rows.
        await { (0 until chat.childCount).any { chat.getChildAt(it).body().contains(text) } }
        return (0 until chat.childCount).map { chat.getChildAt(it) }.last { it.body().contains(text) }
    }

    private fun View.body() = findViewById<TextView>(R.id.tv_message_body).text.toString()

    private fun events() = ShadowLog.getLogsForTag("sendEvent").map { it.msg }

    private fun MainActivity.sharedText(): String {
        // Sharing goes through ACTION_CHOOSER, and the text sits in the wrapped intent.
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun longPressOpensOverlayToCopyShareOrClose() {
        val app = launchApp()
        app.ask("Как узнать свой ИНН?")
        val answer = app.row("Узнай ИНН")
        // The overlay is three views that show and hide together.
        val overlay = listOf(R.id.bv_sharing, R.id.iv_touch, R.id.ll_sharing).map { app.findViewById<View>(it) }

        answer.findViewById<View>(R.id.tv_message_body).performLongClick()
        assertTrue(overlay.all { it.isVisible })
        val text = app.findViewById<TextView>(R.id.tv_sharing_text).text.toString()
        // The text starts with the stamp and quotes the answer's link text.
        assertTrue(text, text.startsWith(stamp.find(text)!!.value) && text.contains("«Узнай ИНН»"))
        // The overlay text has no HTML tags, and it leaves out the rating question that comes with
        // answer buttons.
        assertFalse(text, text.contains("<") || text.contains("Удовлетворены"))
        assertEquals("context_menu_opened", events().last())

        // Copy puts the same text on the clipboard, shows a toast and closes the overlay.
        app.findViewById<View>(R.id.ll_copy).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(text, clip.getItemAt(0).text.toString())
        assertEquals("Сообщение скопировано в буфер обмена", ShadowToast.getTextOfLatestToast())
        assertTrue(overlay.none { it.isVisible })
        assertEquals("answer_copy", events().last())

        // A long press on the whole row opens the overlay too, not only a press on its body.
        answer.performLongClick()
        assertTrue(overlay.all { it.isVisible })
        app.findViewById<View>(R.id.iv_touch).performClick()
        assertTrue(overlay.none { it.isVisible })

        answer.performLongClick()
        app.findViewById<View>(R.id.ll_share).performClick()
        // Share adds a blank line and the app link after the overlay text.
        assertEquals("$text\n\n$link", app.sharedText())
        assertTrue(overlay.none { it.isVisible })
    }

    @Test
    fun shareIconSendsStampTextAndAppLink() {
        val app = launchApp()
        // The greeting row has its own share icon, so no long press is needed.
        app.row("Добрый день").findViewById<View>(R.id.cl_share).performClick()
        val text = app.sharedText()
        // \Q and \E make the link match literally, since it holds dots and a question mark.
        assertTrue(text, Regex("${stamp.pattern}\nДобрый день, задавайте вопрос!\n\n\\Q$link\\E").matches(text))
        assertEquals("answer_share", events().last())
    }

    @Test
    fun pushPostsNotificationThatOpensMainActivity() {
        val service = Robolectric.buildService(PushNotificationService::class.java).create().get()
        // The message carries only a notification body.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.notification.body", "Срок уплаты налога") }))
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Срок уплаты налога", shadowOf(notification).contentText)
        // A channel must exist for the notification's channel id.
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        // Sending the content intent starts MainActivity.
        notification.contentIntent.send()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }
}
