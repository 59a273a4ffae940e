/*
 * Runs the main chat screen: it loads stored history, sends questions over a socket, and shows
 * replies that arrive on the socket stream. Voice recordings are sent by REST and come back as
 * text that is posted like a typed question. Typed input asks for suggestions, and text can be
 * turned into Base64 speech and played. onCreate must run first, because it creates the storage,
 * REST and socket repositories and opens the socket subscription. The dialogId and inRequst fields
 * are shared by all these flows.
 */
package ru.galvitra.rf.mvp.presenter

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Date

import ru.galvitra.rf.mvp.adapter.MessageAdapter
import ru.galvitra.rf.mvp.adapter.MessageTypes
import ru.galvitra.rf.mvp.adapter.SuggestionAdapter
import ru.galvitra.rf.mvp.model.AnalyticsEvents
import ru.galvitra.rf.mvp.model.Message
import ru.galvitra.rf.mvp.model.Suggestion
import ru.galvitra.rf.mvp.service.RestRepo
import ru.galvitra.rf.mvp.service.SocketServiceRepo
import ru.galvitra.rf.mvp.service.StorageRepo
import ru.galvitra.rf.mvp.view.IMainScreenView

/**
 * Messages are shown through messageAdapter, suggestions through suggestionAdapter, and every
 * visible state change is passed on to view.
 */
class MainScreenPresenter(val view: IMainScreenView, val messageAdapter: MessageAdapter, val suggestionAdapter: SuggestionAdapter) : IMainScreenPresenter {
    val LOG_TAG = "MainScreenPresenter"

    private var restRepo = RestRepo()
    /**
     * Set true when a question is sent and cleared when a socket reply or an error arrives;
     * suggestion results are dropped while it is true.
     */
    private var inRequst = false
    private var storageRepo: StorageRepo? = null
    /**
     * Stays null until it is restored from storage or taken from the first socket message; REST
     * calls send 0 in its place.
     */
    private var dialogId: Int? = null
    /**
     * onStop calls clear, not dispose, so later subscriptions can still be added to the same
     * container.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept outside disposables so onCancelGetSyntesize can cancel only the speech request, which
     * onStop leaves running.
     */
    private var syntesize: Disposable? = null
    private val socketRepo = SocketServiceRepo()
    private var synthesizeVoice: String? = null

    override fun onStop() {
        disposables.clear()
    }

    override fun onCreate(context: Context) {
        storageRepo = StorageRepo(context)
        restRepo.initialize(context)
        socketRepo.init(context)
        val messageList = storageRepo!!.getMessageList()

        // With stored history, the dialog is resumed; an empty store instead gets a greeting,
        // which is saved so the next launch finds history.
        if (messageList.size != 0) {
            // restore the dialog id from the first stored message that has a non-zero one
            dialogId = messageList.firstOrNull { it.dialogId != null && it.dialogId != 0 }?.dialogId
        } else {
            messageList.add(Message(text = "Добрый день, задавайте вопрос!", createdAt = Date(), type = MessageTypes.RECEIVED_MESSAGE_TYPE))
            storageRepo!!.saveMessage(messageList.first())
        }

        messageAdapter.addMessages(messageList)

        // Server replies come only through this stream, so sendQuestion's own subscription has
        // nothing to do on success.
        disposables.add(socketRepo.messagesObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                       // Only the first reply's id is adopted; a known id is never overwritten by
                       // a later reply.
                       if (dialogId == null) {
                           dialogId = it.dialogId
                       }

                       // Every incoming message is shown as received, whatever type the server
                       // set.
                       it.type = MessageTypes.RECEIVED_MESSAGE_TYPE
                       if (it.createdAt == null) {
                           it.createdAt = Date()
                       }

                       messageAdapter.addMessage(it)
                       updateDialog()
                       // A reply ends the request state started in sendQuestion.
                       view.isRequesting(false)
                       Log.d(LOG_TAG, "Request chat result: $it")
                       inRequst = false
                storageRepo?.saveMessage(it)
                storageRepo?.getMessageList()
            }, {
                        // An error ends this subscription, so no more socket messages are shown
                        // until onCreate subscribes again.
                        Log.d(LOG_TAG, "Request chat error: $it")
                        it.printStackTrace()
                        view.isRequesting(false)
                        inRequst = false
            }))

    }

    override fun loadDialog() {
        view.showDialog()
    }

    override fun getMessagesCount(): Int {
        return messageAdapter.messages.size
    }

    override fun updateDialog() {
        view.updateDialog(messageAdapter.messages.size)
    }

    override fun updateItemSpeaker(itemId: Int) {
        messageAdapter.notifyItemChanged(itemId)
    }

    /**
     * Answer-button messages are sent without being echoed, stored or counted in analytics; all
     * other types appear in the list first.
     */
    override fun sendQuestion(message: Message) {
        view.messageSended()
        inRequst = true

        if (message.type != MessageTypes.ANSWER_BUTTONS_MESSAGE_TYPE) {
            Log.d(LOG_TAG, "type: ${message.type}",)
            messageAdapter.addMessage(message)
            updateDialog()

            storageRepo?.saveMessage(message)

            val bundle = Bundle()
            bundle.putString(AnalyticsEvents.TEXT_QUESTION.key, AnalyticsEvents.TEXT_QUESTION.key)
            view.sendEvent(AnalyticsEvents.TEXT_QUESTION, bundle)
        }

        // last() needs at least one message, which onCreate provides. For example, if the last
        // message has dialogId 7, the question takes 7; if it has none, the stored dialogId fills
        // the gap.
        message.dialogId = messageAdapter.messages.last().dialogId

        if (message.dialogId == null) {
            dialogId?.let {
                message.dialogId = it
            }
        }

        view.isRequesting(true)

        message.buttons?.forEach {
            Log.d(LOG_TAG, "button type: ${it.type}", )
            Log.d(LOG_TAG, "content type: ${it.content}", )
            Log.d(LOG_TAG, "content type: ${it.messageId}", )

        }

        // The copy that is sent carries the presenter's dialogId field.
        disposables.add(socketRepo.sendMessage(message.copy(dialogId = dialogId))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
            }, {
               it.printStackTrace()
               view.isRequesting(false)
               inRequst = false
            })
        )
    }

    /**
     * The response is a Base64 string that is decoded into audio bytes and passed to the view for
     * playback.
     */
    override fun getSynthesize(speechText: String) {
        syntesize = restRepo.getSynthesize(speechText)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ message ->
                synthesizeVoice = message
                val data = Base64.decode(synthesizeVoice, Base64.DEFAULT)
                view.playSyntesizeVoice(data)
                view.isRequesting(false)
                Log.d(LOG_TAG, "Request chat result: $message")
                inRequst = false

                val bundle = Bundle()
                bundle.putString(AnalyticsEvents.VIEW_SUGGESTION.key, AnalyticsEvents.VIEW_SUGGESTION.key)
                view.sendEvent(AnalyticsEvents.VIEW_SUGGESTION, bundle)
            }, { ex ->
                Log.d(LOG_TAG, "Request chat error: $ex")
                ex.printStackTrace()
                view.isRequesting(false)
                inRequst = false
            })
    }

    override fun onCancelGetSyntesize() {
        syntesize?.dispose()
    }

    /**
     * The whole recording is read into memory and encoded with NO_WRAP, so the payload is a single
     * line with no line breaks.
     */
    override fun sendVoice(fileName: String) {
        val voiceFile = File(fileName)
        val base64String = Base64.encodeToString(voiceFile.readBytes(), Base64.NO_WRAP)
        Log.d(LOG_TAG, "data for query base64String: $base64String")
        view.isRequesting(true)

        // The returned text goes through sendQuestion as a sent message, so it is shown, stored
        // and forwarded over the socket like typed input.
        disposables.add(restRepo.sendVoice(dialogId ?: 0, base64String)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ message ->

                sendQuestion(Message(type = MessageTypes.SENDED_MESSAGE_TYPE,
                    text = message,
                    dialogId = dialogId))

                updateDialog()
                view.isRequesting(false)
                Log.d(LOG_TAG, "Request chat result: $message")
                inRequst = false

                val bundle = Bundle()
                bundle.putString(AnalyticsEvents.VOICE_QUESTION_SENDED.key, AnalyticsEvents.VOICE_QUESTION_SENDED.key)
                view.sendEvent(AnalyticsEvents.VOICE_QUESTION_SENDED, bundle)
            }, { ex ->
                Log.d(LOG_TAG, "Request chat error: $ex")
                ex.printStackTrace()
                view.isRequesting(false)
                inRequst = false
            }))
    }

    /**
     * Results that arrive while a question is pending are discarded, so suggestions do not replace
     * the conversation mid-request.
     */
    override fun searchSuggestion(input: String) {
        disposables.add( restRepo.getSuggestion(dialogId ?: 0, input)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ suggestion ->
                    if(!inRequst) {
                        Log.d(LOG_TAG, "Request suggestion result: $suggestion")
                        suggestionAdapter.setSuggestion(suggestion)
                        view.updateSuggestionList(suggestion)
                    }

                }, { ex ->
                    if(!inRequst) {
                        Log.d(LOG_TAG, "Request suggestion error: $ex")
                        // On failure the view gets an empty suggestion list rather than stale
                        // results.
                        view.updateSuggestionList(Suggestion(arrayListOf()))
                        ex.printStackTrace()
                    }
            })
        )
    }
}
