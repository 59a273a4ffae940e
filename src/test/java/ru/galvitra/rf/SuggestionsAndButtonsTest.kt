/*
 * These tests check the suggestion list under the input and the answer buttons. Typing calls the
 * server's Suggest endpoint and fills rv_suggestion. Tapping a row asks that row as a question,
 * and both clearing the input and a failed call hide the list. Suggestions that arrive after a
 * question was sent are dropped. A button tap goes over the hub with the button's content and
 * type; the reply is shown and stored, but the button row is not stored.
 */
package ru.galvitra.rf

import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import chatbotstub.ChatbotServer
import com.stfalcon.chatkit.messages.MessageInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.galvitra.rf.mvp.adapter.MessageTypes
import ru.galvitra.rf.mvp.service.StorageRepo
import ru.galvitra.rf.mvp.view.MainActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SuggestionsAndButtonsTest {
    /**
     * This is a getter because the tests replace the server.
     */
    private val server get() = ChatServer.server
    private val MainActivity.input get() = findViewById<MessageInput>(R.id.mi_view).inputEditText
    private val MainActivity.suggestions get() = findViewById<RecyclerView>(R.id.rv_suggestion)
    /**
     * Each suggestion row is a TextView itself.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    @Test
    fun typingShowsSuggestionsTappedOneIsAskedClearedInputOrFailedCallHidesThem() {
        val activity = openChat()
        activity.input.setText("нал")
        await { activity.suggestions.rows().isNotEmpty() }
        assertTrue(activity.suggestions.isVisible)
        // The typed text reaches the server as the search parameter.
        assertTrue(server.log.any { it.startsWith("POST /chatbotfnsapi/api/Suggest/suggest?search=нал") })
        val rows = activity.suggestions.rows()
        assertTrue(rows.toString(), rows.contains("Как получить налоговый вычет?"))
        activity.suggestions.getChildAt(rows.indexOf("Как получить налоговый вычет?")).performClick()
        // A tap hides the list at once and asks the row's text as a question.
        assertFalse(activity.suggestions.isVisible)
        await { activity.shownMessages().size == 3 }
        assertEquals("Как получить налоговый вычет?", activity.shownMessages()[1])
        assertTrue(activity.shownMessages()[2].contains("подайте декларацию 3-НДФЛ"))

        activity.input.setText("тра")
        await { activity.suggestions.rows() == listOf("Когда нужно платить транспортный налог?") }
        // Clearing the input hides the list at once. A search with empty text is still sent, and
        // the test waits for it.
        activity.input.setText("")
        assertFalse(activity.suggestions.isVisible)
        await { server.log.any { it.contains("suggest?search=&") } }
        // This lets the answer to the empty search arrive before the server stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val port = server.port()
        server.stop()
        activity.input.setText("пат")
        // The list stays visible while the call runs and hides once it fails.
        assertTrue(activity.suggestions.isVisible)
        await { !activity.suggestions.isVisible }
        // The server is started again on the same port for later tests.
        ChatServer.server = ChatbotServer.start(port)
    }

    @Test
    fun suggestionsArrivingWhileAQuestionIsPendingAreDropped() {
        val activity = openChat()
        activity.input.setText("нал")
        // This is called directly, so the search is sent without waiting.
        activity.onStopTyping()
        // The main looper stays still, so the result waits in its queue until the question is pending.
        while (server.log.none { it.contains("Suggest/suggest") }) Thread.sleep(20)
        // This gives the answer time to be posted to the main looper's queue, where it waits
        // without running.
        Thread.sleep(500)
        activity.findViewById<ImageButton>(R.id.ib_send).performClick()
        // The send ran first, so the queued suggestions find a question pending and are dropped.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, activity.suggestions.adapter!!.itemCount)
    }

    @Test
    fun answerButtonsShowAndATapIsSentOverTheHubNeitherShownNorStoredAndAnswered() {
        val activity = openChat()
        activity.ask("Как узнать свой ИНН?")
        await { activity.shownMessages().size == 3 }
        val answer = activity.findViewById<RecyclerView>(R.id.rv_chat).getChildAt(2)
        assertTrue(activity.shownMessages()[2].contains("Удовлетворены ли вы нашим ответом на Ваш вопрос?"))
        val yes = answer.findViewById<Button>(R.id.b_one)
        assertEquals(listOf("Да", "Нет"), listOf(yes, answer.findViewById<Button>(R.id.b_two)).map { it.text.toString() })
        // The row holds exactly two buttons.
        assertEquals(2, answer.findViewById<LinearLayout>(R.id.ll_buttons).childCount)

        yes.performClick()
        await { activity.shownMessages().size == 4 }
        assertTrue(activity.shownMessages()[3].contains("Спасибо за оценку"))
        val press = server.log.last { it.startsWith("Send") }
        // The hub call has a null question, and the button's content and type go in the query
        // string.
        assertTrue(press, press.matches(Regex("""Send \[null,"sourcetype=3&dialogid=\d+&buttoncontent=yes&buttontype=1","android","mobile",""]""")))
        val stored = StorageRepo(activity).getMessageList()
        // Four messages are stored: the greeting, the question, the answer and the rating reply.
        // The button row is not among them.
        assertEquals(4, stored.size)
        assertTrue(stored.none { it.type == MessageTypes.ANSWER_BUTTONS_MESSAGE_TYPE })
    }
}
