/*
 * These tests check the first start, a later start and the database upgrade. The first start asks
 * for permissions with code 200 and shows and stores the greeting. A message saved straight into
 * StorageRepo then appears after a new launch, with its link as a URLSpan and its first button
 * shown. The upgrade test builds a version-1 database by hand, without the htmlContent and
 * headline columns, and checks that StorageRepo then stores and reads them.
 */
package ru.galvitra.rf

import android.database.sqlite.SQLiteDatabase
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.galvitra.rf.mvp.adapter.MessageTypes
import ru.galvitra.rf.mvp.model.Button as ChatButton
import ru.galvitra.rf.mvp.model.Message
import ru.galvitra.rf.mvp.service.StorageRepo

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * This is the only message a fresh install shows.
     */
    private val greeting = "Добрый день, задавайте вопрос!"

    @Test
    fun firstRunShowsAndStoresGreetingNextStartRestoresChatWithButtons() {
        val activity = launchApp()
        // Code 200 is the permission request made at start. The microphone later asks with 201.
        assertEquals(200, shadowOf(activity).lastRequestedPermission.requestCode)
        await { activity.shownMessages() == listOf(greeting) }
        assertEquals("Онлайн", activity.findViewById<TextView>(R.id.tv_bot_action).text.toString())
        val storage = StorageRepo(activity)
        assertEquals(listOf(greeting), storage.getMessageList().map { it.text })

        // The answer has HTML with one link and one button, and it is saved as a received message.
        storage.saveMessage(Message(7, "Ответ", buttonsDescription = "Оцените ответ", htmlContent = "Ответ: <a href=\"https://service.nalog.ru/inn.do\">Узнай ИНН</a>",
            buttons = listOf(ChatButton("Да", 1, "yes", "Ответ помог")), type = MessageTypes.RECEIVED_MESSAGE_TYPE))
        // A second launch reads the stored chat back.
        val next = launchApp()
        await { next.shownMessages().size == 2 }
        assertEquals(greeting, next.shownMessages()[0])
        val answer = next.findViewById<RecyclerView>(R.id.rv_chat).getChildAt(1)
        val body = answer.findViewById<TextView>(R.id.tv_message_body).text as Spanned
        // The HTML link becomes a URLSpan, and the body is tappable only under LinkMovementMethod.
        assertEquals(listOf("https://service.nalog.ru/inn.do"), body.getSpans(0, body.length, URLSpan::class.java).map { it.url })
        assertTrue(answer.findViewById<TextView>(R.id.tv_message_body).movementMethod is LinkMovementMethod)
        val button = answer.findViewById<Button>(R.id.b_one)
        assertTrue(button.isVisible)
        assertEquals("Да", button.text.toString())
    }

    @Test
    fun upgradeFromVersionOneStoresHtmlContentAndHeadline() {
        val context = RuntimeEnvironment.getApplication()
        // This is the file name StorageRepo opens. Creating the file first makes StorageRepo
        // upgrade it rather than create it.
        val file = context.getDatabasePath("GalvitraDB")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).run {
            execSQL("create table messageTable (id integer primary key autoincrement, dialogId integer, text text, createdAt long, buttonsDescription text, type integer);")
            execSQL("create table buttonsTable (id integer primary key autoincrement, name text, type integer, content text, description text, messageId integer);")
            // Version 1 makes the next open run the upgrade.
            version = 1
            close()
        }
        val storage = StorageRepo(context)
        storage.saveMessage(Message(3, "Текст", htmlContent = "<b>Ответ</b>", headline = "Заголовок", type = MessageTypes.RECEIVED_MESSAGE_TYPE))
        val stored = storage.getMessageList().single()
        // Both columns added by the upgrade keep their values.
        assertEquals("<b>Ответ</b>", stored.htmlContent)
        assertEquals("Заголовок", stored.headline)
    }
}
