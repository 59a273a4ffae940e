package ru.galvitra.rf.mvp.adapter

import ru.galvitra.rf.mvp.model.Message

var tappedPosition: Int = -1

/**
 * Null htmlContent yields plain text; otherwise headline, body and buttonsDescription form one
 * HTML string.
 */
fun Message.getMessageText() = if (htmlContent == null) text
else
    StringBuilder().apply {
        if (headline.isNullOrEmpty().not()) {
            append("<p><b>$headline</b></p>")
        }
        append(if (htmlContent.isNullOrEmpty()) "" else "<br>")
        append(htmlContent)
        append(if (htmlContent.isNullOrEmpty()) "" else "<br>")
        append(buttonsDescription)
    }.toString()
