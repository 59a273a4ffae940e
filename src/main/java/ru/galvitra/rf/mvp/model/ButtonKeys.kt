/*
 * String keys matching the property names of Button.
 */
package ru.galvitra.rf.mvp.model

enum class ButtonKeys(val key: String) {
    NAME("name"),
    TYPE("type"),
    CONTENT("content"),
    DESCRIPTION("description"),
    MESSAGE_ID("messageId")

}
