/*
 * Keeps one SignalR hub connection for chat traffic, turns its incoming "Receive" payloads into
 * Message objects, and sends outgoing messages through the hub's "Send" method. init must be
 * called first: it reads the two config strings, registers the receive handler and starts the
 * connection. A failed start shows a dialog that cannot be cancelled, and pressing its retry
 * button emits on retryRelay, which starts the connection again. sendMessage reconnects if needed
 * before invoking, and builds a small key=value header string for each call.
 */
package ru.galvitra.rf.mvp.service

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.jakewharton.rxrelay2.PublishRelay
import com.microsoft.signalr.HubConnectionState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.util.UUID
import ru.galvitra.rf.R
import ru.galvitra.rf.mvp.model.Message
import ru.galvitra.rf.mvp.model.SocketMessage
import ru.galvitra.rf.mvp.model.SocketMessage.Companion.toMessage

class SocketServiceRepo {
    companion object {
        private val TAG = SocketServiceRepo::class.java.name
    }

    private val gson = Gson()
    private val socketConnection = GatewayBuilder.buildHubConnection()
    private val messagesSubject = PublishRelay.create<Message>()
    /**
     * Both config strings are lateinit and set only in init, so calling sendMessage before init
     * throws on first access.
     */
    private lateinit var system_config : String

    private  lateinit var source_config : String

    /**
     * A weak reference keeps this repo from holding an Activity alive; if it has been collected,
     * no error dialog is shown.
     */
    private var weakContext: WeakReference<Context?> = WeakReference(null)
    private var dialog: AlertDialog? = null
    /**
     * Only an emission made while a failed start is waiting in retryWhen triggers a retry;
     * emissions with no pending failure are dropped by the PublishSubject.
     */
    internal val retryRelay = PublishSubject.create<Unit>()
    fun init(context: Context) {
        system_config = context.getString(R.string.system_config)
        source_config = context.getString(R.string.source_config)
        weakContext = WeakReference(context)
        socketConnection.on(
            "Receive",
            {
                // Each payload arrives as a JSON string, is parsed to SocketMessage, then
                // converted before being published.
                val msgSocket = gson.fromJson(it, SocketMessage::class.java)
                val message =
                    msgSocket.toMessage()
                Log.e(TAG, message.toString())
                // The relay does not buffer, so subscribers only see messages received after they
                // subscribe.
                messagesSubject.accept(message)
            }, String::class.java
        )
        openConnection().subscribe(Action { }, Consumer(Throwable::printStackTrace))
    }

    private fun openConnection(): Completable {
        return Single.fromCallable {
            // blockingAwait makes the start synchronous inside the callable, so a start failure
            // becomes the Single's error and reaches doOnError and retryWhen.
            socketConnection.start().blockingAwait()
        }
            // the blocking start runs off the main thread, for init and for each retry
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            // in case of error display popup with buttons
            .doOnError { buildErrorDialog() }
            .observeOn(Schedulers.io())
            // in case of error retry only after button pressed
            .retryWhen { errorObservable ->
                errorObservable.flatMapSingle { retryRelay.firstOrError() }
            }
            .ignoreElement()
    }

    private fun buildErrorDialog() {
        // With no live context there is no dialog and no retry button, so the pending retry waits
        // for retryRelay to be fed elsewhere.
        val context = weakContext.get() ?: return
        // A previous dialog is dismissed first, so repeated failures leave only one on screen.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle(R.string.dialog_no_connection_title)
            .setMessage(R.string.dialog_no_connection_message)
            .setPositiveButton(R.string.dialog_no_connection_retry) { dialogInterface, _ ->
                dialogInterface.dismiss()
                retryRelay.onNext(Unit)
            }.setNegativeButton(
                R.string.dialog_no_connection_exit,
                object : DialogInterface.OnClickListener {
                    // Exit finishes the host only when the context is an Activity; the waiting
                    // retry is not cancelled here.
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        (context as? Activity)?.finish()
                        dialogInterface.dismiss()
                    }
                })
            .show()
    }

    fun messagesObservable(): Observable<Message> = messagesSubject

    fun sendMessage(message: Message): Single<Message> {
        // The state is read once, when sendMessage is called. DISCONNECTED triggers a reconnect,
        // which may wait for the user's retry; CONNECTING waits for the start in progress.
        return Observable.just(socketConnection.connectionState)
            .flatMapCompletable {
                when (it) {
                    HubConnectionState.DISCONNECTED, HubConnectionState.CONNECTING -> {
                        openConnection()
                    }
                    else -> {
                        // A connected hub, and any other state, goes straight to the invoke.
                        Completable.complete()
                    }
                }
            }
            .doOnError { e -> e.printStackTrace() }
            .andThen(Single.defer {
                // Single.defer delays the invoke until the connection step completes, rather than
                // running it when sendMessage builds the chain. Only the first button's content
                // and type are sent.
                socketConnection.invoke<Message>(
                    Message::class.java, "Send",
                    message.text,
                    getHeadersString((message.dialogId?.toString()) ?: "0", message.buttons?.first()?.content ?: "", message.buttons?.first()?.type?.toString() ?: ""),
                    system_config,
                    source_config,
                    ""
                )
            })

    }

    /**
     * Example: dialogid "0", buttoncontent "yes", buttontype "" gives "sourcetype=3&dialogid=<new
     * UUID>&buttoncontent=yes". mutableMapOf keeps insertion order, so sourcetype always comes
     * first, and empty button fields are left out.
     */
    private fun getHeadersString(dialogid: String, buttoncontent: String? = null, buttontype: String? = null) =
        mutableMapOf(
            "sourcetype" to "3",
            "dialogid" to if (dialogid.isNullOrEmpty() || dialogid == "0") {
                // A fresh UUID is made on every call, so two sends without a dialogId get
                // different ids.
                UUID.randomUUID().toString()
            } else {
                dialogid
            },
        ).apply {
            if (!buttoncontent.isNullOrEmpty()) {
                this["buttoncontent"] = buttoncontent
            }
            if (!buttontype.isNullOrEmpty()) {
                this["buttontype"] = buttontype
            }
        }.map { "${it.key}=${it.value}" }
            .joinToString("&")

}
