/*
 * Wraps ChatApiService for the app, logging each call and leaving the remaining request values to
 * the interface's defaults. initialize must be called with a Context before any other method, or
 * accessing the lateinit service throws.
 */
package ru.galvitra.rf.mvp.service

import android.content.Context
import android.util.Log
import io.reactivex.Observable
import ru.galvitra.rf.mvp.model.Suggestion

class RestRepo {
    val LOG_TAG = RestRepo::class.java.simpleName
    private lateinit var chatApiService: ChatApiService

    fun initialize(context: Context) {
        chatApiService = GatewayBuilder.buildApi(context)
    }

    /**
     * Получение вариантов текста сообщения
     */
    fun getSuggestion(dialogID:Int, text: String): Observable<Suggestion> {
        Log.d(LOG_TAG, "dialogId: $dialogID")
        // Only dialogid and search are passed, so the request asks for 5 results from the
        // suggester named sg.
        return chatApiService.suggestion(dialogID, search = text)
    }

    /**
     * Синтез текста в голосовое сообщение
     */
    fun getSynthesize(speechText: String): Observable<String> {
        Log.d(LOG_TAG, "getSynthesize")
        return chatApiService.getSynthesize(speechText = speechText)
    }

    /**
     * Отправка записанного голосового сообщения
     */
    fun sendVoice(diaologId: Int, voice: String): Observable<String> {
        Log.d(LOG_TAG, "sendVoice")
        Log.d(LOG_TAG, "sendVoice = $voice")
        return chatApiService.sendVoice(dialogId = diaologId, voice = voice)
    }
}
