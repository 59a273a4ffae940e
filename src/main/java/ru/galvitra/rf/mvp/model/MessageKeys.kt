/*
 * String keys matching Message property names; speakerState has no key here.
 */
package ru.galvitra.rf.mvp.model

enum class MessageKeys(val key: String) {
    DIALOG_ID("dialogId"),
    TEXT("text"),
    CREATED_AT("createdAt"),
    VOICE("voice"),
    BUTTONS_DESCRIPTION("buttonsDescription"),
    BUTTONS("buttons"),
    TYPE("type"),
    HTML_CONTENT("htmlContent"),
    HEADLINE("headline")

}
