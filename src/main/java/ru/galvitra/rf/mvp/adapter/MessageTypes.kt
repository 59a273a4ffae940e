/*
 * Maps each chat message kind to an integer view-type code.
 */
package ru.galvitra.rf.mvp.adapter

enum class MessageTypes(val type: Int) {
    RECEIVED_MESSAGE_TYPE(1),
    SENDED_MESSAGE_TYPE(2),
    ANSWER_BUTTONS_MESSAGE_TYPE(3)
}
