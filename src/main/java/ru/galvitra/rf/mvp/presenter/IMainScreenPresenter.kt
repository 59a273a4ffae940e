/*
 * Declares the main-screen presenter contract: lifecycle hooks, loading and updating the dialog,
 * sending questions or voice files, speech synthesis with cancellation, and suggestion search.
 */
package ru.galvitra.rf.mvp.presenter

import android.content.Context

import ru.galvitra.rf.mvp.model.Message

interface IMainScreenPresenter {
	fun updateDialog()
	fun sendQuestion(message: Message)
	fun updateItemSpeaker(itemId: Int)
	fun getSynthesize(speechText: String)
	fun onStop()
	fun onCreate(context: Context)
	fun loadDialog()
	fun onCancelGetSyntesize()
	fun getMessagesCount(): Int
	fun searchSuggestion(input: String)
	fun sendVoice(fileName: String)
}
