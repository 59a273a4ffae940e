package ru.galvitra.rf

import android.content.Intent
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import chatbotstub.ChatbotServer
import com.stfalcon.chatkit.messages.MessageInput
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.galvitra.rf.mvp.view.MainActivity
import java.time.Duration

/** The chat-bot server stand-in, started once: GatewayBuilder reads chatbot.url once. */
object ChatServer {
    var server: ChatbotServer = ChatbotServer.start(0).also { System.setProperty("chatbot.url", it.url()) }
}

/** Starts the app as the launcher does: its launch intent, resolved through the manifest. */
fun launchApp(): MainActivity {
    ChatServer.server
    val context = RuntimeEnvironment.getApplication()
    val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val activityClass = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/** Starts the app and waits for its chat and its hub connection (the handshake and a moment for its answer). */
fun openChat(): MainActivity {
    ChatServer.server.log.clear()
    val activity = launchApp()
    await { activity.shownMessages().isNotEmpty() && ChatServer.server.log.any { it.startsWith("POST /chatbotfnsapi/chat?id") } }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    Thread.sleep(300)
    return activity
}

/** Runs the main looper until the condition holds. */
fun await(seconds: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met in $seconds s")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Types the question and taps send. */
fun MainActivity.ask(text: String) {
    findViewById<MessageInput>(R.id.mi_view).inputEditText.setText(text)
    findViewById<ImageButton>(R.id.ib_send).performClick()
}

/** The texts the chat list shows now. */
fun MainActivity.shownMessages(): List<String> {
    val chat = findViewById<RecyclerView>(R.id.rv_chat)
    return (0 until chat.childCount).map { chat.getChildAt(it).findViewById<TextView>(R.id.tv_message_body).text.toString() }
}
