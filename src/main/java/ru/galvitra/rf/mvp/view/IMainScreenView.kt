/*
 * Declares what a main screen view must provide: request state, dialog updates, voice playback,
 * suggestions and analytics events.
 */
package ru.galvitra.rf.mvp.view

import android.os.Bundle
import ru.galvitra.rf.mvp.model.AnalyticsEvents
import ru.galvitra.rf.mvp.model.Suggestion
import java.io.IOException
import java.lang.reflect.InvocationTargetException

interface IMainScreenView {

    fun isRequesting(isRequesting: Boolean)

    fun updateDialog(size: Int)

    fun messageSended()

    fun showDialog()

    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun playSyntesizeVoice(wav: ByteArray)

    fun updateItemSpeaker()

    fun updateSuggestionList(suggestionList: Suggestion)

    /**
     * The bundle defaults to null, so callers can send an event without extra parameters.
     */
    fun sendEvent(event: AnalyticsEvents, bundle: Bundle? = null)

}
