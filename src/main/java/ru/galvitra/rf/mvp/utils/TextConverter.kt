package ru.galvitra.rf.mvp.utils

import android.content.Context

import androidx.core.text.HtmlCompat

import ru.galvitra.rf.R

object TextConverter {
    /**
     * The text that the HTML shows, without its tags.
     */
    fun fromHtmlToString(html: String): String =
        HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

    /**
     * The text followed by a link to this app, built from its package name.
     */
    fun appendAppLinks(text: String, context: Context): String =
        "$text\n\n${context.getString(R.string.app_name)}: https://play.google.com/store/apps/details?id=${context.packageName}"
}
