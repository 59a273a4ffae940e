/*
 * Unlike the library's formatter, which passes its own tag handler, this stub passes none, so tags
 * that android.text.Html lacks get no handling.
 */
package org.sufficientlysecure.htmltextview

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * Stand-in for html-textview's formatter, which no registry serves: hands the HTML on to android.text.Html.
 */
object HtmlFormatter {
    fun formatHtml(builder: HtmlFormatterBuilder): Spanned {
        val spanned = SpannableStringBuilder(HtmlCompat.fromHtml(builder.source, HtmlCompat.FROM_HTML_MODE_LEGACY, builder.getter, null))
        if (builder.trimTrailingWhiteSpace) {
            while (spanned.isNotEmpty() && spanned.last().isWhitespace()) spanned.delete(spanned.length - 1, spanned.length)
        }
        return spanned
    }
}

class HtmlFormatterBuilder {
    internal var source = ""
    internal var getter: Html.ImageGetter? = null
    internal var trimTrailingWhiteSpace = true

    fun setHtml(html: String?) = apply { source = html ?: "" }
    fun setImageGetter(imageGetter: Html.ImageGetter) = apply { getter = imageGetter }
    fun setRemoveTrailingWhiteSpace(removeTrailingWhiteSpace: Boolean) = apply { trimTrailingWhiteSpace = removeTrailingWhiteSpace }
}
