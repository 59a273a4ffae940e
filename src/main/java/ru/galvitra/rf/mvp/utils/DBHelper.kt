/*
 * Opens the "GalvitraDB" SQLite database at schema version 2 with two tables: messageTable for
 * messages and buttonsTable for buttons carrying a MESSAGE_ID integer column. SQLiteOpenHelper
 * calls onCreate when no database exists yet, and onUpgrade when a stored database has an older
 * version.
 */
package ru.galvitra.rf.mvp.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import ru.galvitra.rf.mvp.model.ButtonKeys
import ru.galvitra.rf.mvp.model.MessageKeys

class DBHelper(context: Context) :
    SQLiteOpenHelper(context, "GalvitraDB", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        // Column names come from the MessageKeys and ButtonKeys enums, so queries must use the
        // same keys. Each table also gets its own autoincrement id.
        db.execSQL(
            "create table messageTable (" + "id integer primary key autoincrement," +
                    "${MessageKeys.DIALOG_ID.key} integer," +
                    "${MessageKeys.TEXT.key} text," +
                    "${MessageKeys.CREATED_AT.key} long," +
                    "${MessageKeys.BUTTONS_DESCRIPTION.key} text," +
                    "${MessageKeys.HTML_CONTENT.key} text," +
                    "${MessageKeys.HEADLINE.key} text," +
                    "${MessageKeys.TYPE.key} integer" +
                    ");"
        )

        db.execSQL(
            "create table buttonsTable (" +
                    "id integer primary key autoincrement," +
                    "${ButtonKeys.NAME.key} text," +
                    "${ButtonKeys.TYPE.key} integer," +
                    "${ButtonKeys.CONTENT.key} text," +
                    "${ButtonKeys.DESCRIPTION.key} text," +
                    "${ButtonKeys.MESSAGE_ID.key} integer" +
                    ");"
        )
    }

    /**
     * Only a move to version 2 is handled: it adds the HTML_CONTENT and HEADLINE columns, so
     * messageTable ends up with the same columns that onCreate creates.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if(newVersion == 2) {
            // Both ALTERs are committed only if setTransactionSuccessful runs before
            // endTransaction.
            db.beginTransaction()
            db.execSQL("alter table messageTable add ${MessageKeys.HTML_CONTENT.key} text;")
            db.execSQL("alter table messageTable add ${MessageKeys.HEADLINE.key} text;")
            db.setTransactionSuccessful()
            db.endTransaction()
        }
    }


}
