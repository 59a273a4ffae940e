/*
 * Declares the chatbot's HTTP endpoints as a Retrofit interface; GatewayBuilder turns it into a
 * client whose Rx adapter makes each method return an Observable and whose interceptor adds the
 * system and source query parameters. Chat turns, button presses and suggestions carry the dialog
 * in a dialogid header, and every method sends a sourcetype header that defaults to 2. Speech
 * synthesis and recognition post a string body and get a string back.
 */
package ru.galvitra.rf.mvp.service

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import ru.galvitra.rf.mvp.model.Message
import ru.galvitra.rf.mvp.model.Suggestion

interface ChatApiService {
    @GET("ChatbotV2")
    fun request(
        @Header("sourcetype") sourceType: Int = 2,
        @Query("userQuestion") userQuestion: String
    ): Observable<Message>

    /**
     * Same endpoint as the first request, differing only in that it also sends the dialogid
     * header.
     */
    @GET("ChatbotV2")
    fun  request(
        @Header("dialogid")  dialogId: Int,
        @Header("sourcetype") sourceType: Int = 2,
        @Query("userQuestion") userQuestion: String
    ): Observable<Message>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a button press can be sent
     * without userQuestion.
     */
    @GET("ChatbotV2")
    fun buttonAnswer(
        @Query("userQuestion") userQuestion: String? = null,
        @Header("sourcetype") sourceType: Int = 2,
        @Header("dialogid") dialogId: Int,
        @Header("buttoncontent") buttonContent: String,
        @Header("buttontype") buttonType: Int
    ): Observable<Message>

    /**
     * With encoded = true, the percent-escaped parameter name is sent as written instead of being
     * escaped again. The count defaults to 5 results.
     */
    @POST("Suggest/suggest")
    fun suggestion(
        @Header("dialogid") dialogId: Int,
        @Header("sourcetype") sourceType: Int = 2,
        @Query("search") search: String,
        @Query("%24top", encoded = true) count: Int = 5,
        @Query("suggesterName") suggesterName: String = "sg",
        @Query("api-version") apiVersion: String = "2019-05-06"
    ): Observable<Suggestion>

    /**
     * Отправляет текст на сервер для синтеза речи
     */
    @POST("Speech/synthesize/wav")
    fun getSynthesize(
        @Header("sourcetype") sourceType: Int = 2,
        @Header("Content-Type") contentType: String = "application/json-patch+json",
        @Header("accept") accept: String = "application/json",
        @Body speechText: String
    ): Observable<String>

    /**
     * Отправляет голосовую запись на сервер для распознавания, получает текст
     */
    @POST("Speech/recognize/wav")
    fun sendVoice(
        @Header("sourcetype") sourceType: Int = 2,
        @Header("dialogid") dialogId: Int? = null,
        @Header("Content-Type") contentType: String = "application/json-patch+json",
        @Header("accept") accept: String = "application/json",
        @Body voice: String
    ): Observable<String>
}
