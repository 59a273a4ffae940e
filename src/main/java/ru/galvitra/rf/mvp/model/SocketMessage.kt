/*
 * Holds a message received over a socket, with Gson filling each nullable field from its
 * capitalized JSON key, and converts it into the app's Message model.
 */
package ru.galvitra.rf.mvp.model

import com.google.gson.annotations.SerializedName

import ru.galvitra.rf.mvp.adapter.MessageTypes

data class SocketMessage(@SerializedName("DialogId") val dialogId: Int?,
										@SerializedName("Headline") val headline: String?,
										@SerializedName("Text") val text: String?,
										@SerializedName("HtmlContent") val htmlContent: String?,
										@SerializedName("ButtonsDescription") val buttonsDescription: String?,
										@SerializedName("Buttons") val buttons: List<SocketButton>?) {
	companion object {
		/**
		 * Declared in the companion object, so outside callers must import
		 * SocketMessage.Companion.toMessage; null buttons stay null, and the result is always
		 * tagged as a received message.
		 */
		fun SocketMessage.toMessage(): Message {
			return Message(dialogId, text, buttonsDescription = buttonsDescription,
					buttons = buttons?.map { Button(it.name, it.type, it.content, it.description) },
					htmlContent = htmlContent, headline = headline, type = MessageTypes.RECEIVED_MESSAGE_TYPE)
		}
	}
}
