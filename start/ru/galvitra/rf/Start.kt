package ru.galvitra.rf

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine: runs the chat-bot server stand-in, launches the launcher activity under
 * Robolectric against it, asks the questions given in -Dask (separated by "|") and prints what the chat shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        println("chat-bot server stand-in: " + ChatServer.server.url())
        val activity = launchApp()
        await { activity.shownMessages().isNotEmpty() }
        for (question in System.getProperty("ask", "").split("|").filter { it.isNotBlank() }) {
            val chat = activity.findViewById<RecyclerView>(R.id.rv_chat).adapter!!
            val count = chat.itemCount
            activity.ask(question)
            await { chat.itemCount >= count + 2 }
        }
        println("status: " + activity.findViewById<TextView>(R.id.tv_bot_action).text)
        val rows = activity.findViewById<RecyclerView>(R.id.rv_chat)
        for (i in 0 until rows.childCount) {
            val buttons = rows.getChildAt(i).findViewById<LinearLayout>(R.id.ll_buttons)
            val names = (0 until (buttons?.childCount ?: 0)).joinToString(" ") { "[" + (buttons.getChildAt(it) as Button).text + "]" }
            println("--- " + rows.getChildAt(i).findViewById<TextView>(R.id.tv_message_body).text + (if (names.isEmpty()) "" else "\n    $names"))
        }
    }
}
