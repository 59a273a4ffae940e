/*
 * Stores chat messages in SQLite through DBHelper and reads them back. Saving writes one
 * messageTable row, then one buttonsTable row per button, each carrying the message row id
 * returned by the first insert. Reading loads every message row and, for each one, queries buttons
 * whose message id equals the cursor position plus one. Buttons therefore attach to the right
 * message only while row ids match the 1-based order of the query results.
 */
package ru.galvitra.rf.mvp.service

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log
import java.util.Date
import ru.galvitra.rf.mvp.adapter.MessageTypes
import ru.galvitra.rf.mvp.model.Button
import ru.galvitra.rf.mvp.model.ButtonKeys
import ru.galvitra.rf.mvp.model.Message
import ru.galvitra.rf.mvp.model.MessageKeys
import ru.galvitra.rf.mvp.utils.DBHelper

class StorageRepo(val context : Context) {
    val LOG_TAG = "MainScreenPresenter"
    /**
     * The database opens on first save or read, not in the constructor, and that one handle is
     * reused afterwards.
     */
    private val db by lazy { DBHelper(context).writableDatabase }
    fun saveMessage(message: Message) {
        val cv = ContentValues()
        cv.put(MessageKeys.DIALOG_ID.key, message.dialogId)
        cv.put(MessageKeys.TEXT.key, message.text)
        // The date is stored as epoch milliseconds; a null date stores null.
        cv.put(MessageKeys.CREATED_AT.key, message.createdAt?.time)
        cv.put(MessageKeys.BUTTONS_DESCRIPTION.key, message.buttonsDescription)
        cv.put(MessageKeys.TYPE.key, message.type?.type)
        cv.put(MessageKeys.HEADLINE.key, message.headline)
        cv.put(MessageKeys.HTML_CONTENT.key, message.htmlContent)
        // insert returns the new row id, or -1 on failure, and that value becomes each button's
        // message id.
        val rowID = db.insert("messageTable", null, cv)
        // The same ContentValues is reused, so clearing it keeps message columns out of the button
        // inserts.
        cv.clear()
        Log.d("SAVE MESSAGE", message.dialogId.toString())
            if (message.buttons != null) {
                for (button in message.buttons) {
                    cv.put(ButtonKeys.NAME.key, button.name)
                    cv.put(ButtonKeys.TYPE.key, button.type)
                    cv.put(ButtonKeys.CONTENT.key, button.content)
                    cv.put(ButtonKeys.DESCRIPTION.key, button.description)
                    cv.put(ButtonKeys.MESSAGE_ID.key, rowID)
                    db.insert("buttonsTable", null, cv)
                    cv.clear()
                }
            }

        Log.d(LOG_TAG, "row inserted, ID = $rowID")
    }

    fun getMessageList(): MutableList<Message> {

        // Every column and every row is read, with no filter and no ordering clause.
        val c: Cursor? = db.query("messageTable", null, null, null, null, null, null)

        val messages = mutableListOf<Message>()
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c != null && c.moveToFirst()) {

            // определяем номера столбцов по имени в выборке
            val dialogid = c.getColumnIndex(MessageKeys.DIALOG_ID.key)
            val text = c.getColumnIndex(MessageKeys.TEXT.key)
            val createdAt = c.getColumnIndex(MessageKeys.CREATED_AT.key)
            val buttonsDescription = c.getColumnIndex(MessageKeys.BUTTONS_DESCRIPTION.key)
            val type = c.getColumnIndex(MessageKeys.TYPE.key)
            val htmlContent = c.getColumnIndex(MessageKeys.HTML_CONTENT.key)
            val headline = c.getColumnIndex(MessageKeys.HEADLINE.key)
            do {
                // c.position starts at 0, so the first message row looks up buttons with message
                // id "1", the second with "2", and so on.
                val c2: Cursor? = db.query("buttonsTable", null, ButtonKeys.MESSAGE_ID.key + " = ?", arrayOf(((c.position+1).toString())), null, null,null)
                val buttons = mutableListOf<Button>()
                if (c2 != null && c2.moveToFirst()) {
                    val buttonName = c2.getColumnIndex(ButtonKeys.NAME.key)
                    val buttonType = c2.getColumnIndex(ButtonKeys.TYPE.key)
                    val buttonContent = c2.getColumnIndex(ButtonKeys.CONTENT.key)
                    val buttonDescription = c2.getColumnIndex(ButtonKeys.DESCRIPTION.key)
                    val buttonMessageId = c2.getColumnIndex(ButtonKeys.MESSAGE_ID.key)
                    // This logs the column index of the message id, not its value.
                    Log.d(LOG_TAG, "POSITION:" + (c.position+1) + " MESSAGE_ID: " + c2.getColumnIndex(ButtonKeys.MESSAGE_ID.key))
                    do {
                        buttons.add(
                            Button(
                                c2.getString(buttonName),
                                c2.getInt(buttonType),
                                c2.getString(buttonContent),
                                c2.getString(buttonDescription),
                                c2.getInt(buttonMessageId)
                        ))
                    } while (c2.moveToNext())

                }

                // Stored type codes 1, 2 and 3 map to received, sent and answer-buttons; any other
                // code falls back to received.
                val messageType = when (c.getInt(type)) {
                    1 -> MessageTypes.RECEIVED_MESSAGE_TYPE
                    2 -> MessageTypes.SENDED_MESSAGE_TYPE
                    3 -> MessageTypes.ANSWER_BUTTONS_MESSAGE_TYPE
                    else -> {  MessageTypes.RECEIVED_MESSAGE_TYPE }
                }
                val message = Message(
                    c.getInt(dialogid),
                    c.getString(text),
                    Date(c.getLong(createdAt)),
                    buttonsDescription = c.getString(buttonsDescription),
                    buttons = buttons,
                    htmlContent = c.getString(htmlContent),
                    headline = c.getString(headline),
                    type = messageType
                )

                Log.d("SAVE MESSAGE message", c.getInt(dialogid).toString())
                Log.d("SAVE MESSAGE message r", message.dialogId.toString())
                messages.add(message)
                // Each button cursor is closed once its message has been built, so at most one is
                // open at a time.
                c2?.close()
                // переход на следующую строку
                // а если следующей нет (текущая - последняя), то false - выходим из цикла
            } while (c.moveToNext())
        }
        // With an empty table moveToFirst is false and an empty list is returned.
        c?.close()
        return messages
    }

}
