/*
 * One chat entry that holds text, voice, buttons, HTML and its row type; type has no default, and
 * createdAt defaults to construction time.
 */
package ru.galvitra.rf.mvp.model

import java.util.Date

import ru.galvitra.rf.mvp.adapter.MessageTypes

data class Message(
    var dialogId: Int? = null,
    val text: String? = null,
    var createdAt: Date? = Date(),
    val voice: Voice? = null,
    val buttonsDescription: String? = null,
    val buttons: List<Button>? = null,
    val htmlContent: String? = null,
    val headline: String? = null,
    var type: MessageTypes?,
    var speakerState : SpeakerState? = SpeakerState.STOPPED
)
