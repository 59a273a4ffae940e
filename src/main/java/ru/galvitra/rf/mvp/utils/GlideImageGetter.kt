/*
 * Html.fromHtml gets a drawable for each <img> at once, and the picture is put into it later.
 * getDrawable returns an empty LevelListDrawable, which the ImageSpan keeps, and Glide starts
 * loading the source. When the load finishes, onResourceReady adds the picture at level 1, sizes
 * the holder and sets the TextView's text again, so the span that was already built now shows the
 * picture.
 */
package ru.galvitra.rf.mvp.utils

import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.net.Uri
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads the <img> pictures of an HTML text through Glide into the TextView that shows it. scaleToFit widens a
 * picture to the view's width; tappable opens a tapped picture's address.
 */
class GlideImageGetter(
    private val textView: TextView,
    private val tappable: Boolean = false,
    private val scaleToFit: Boolean = false
) : Html.ImageGetter {

    /**
     * This returns before the picture has loaded. Until then the holder has no levels and no
     * bounds are set here, so the span takes no visible room.
     */
    override fun getDrawable(source: String): Drawable {
        val holder = LevelListDrawable()
        Glide.with(textView).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // For example, with scaleToFit and a view 1080 px wide, a 400×300 picture gets
                // width 1080 and height 300*1080/400 = 810. Before layout the view's width is 0,
                // so the picture's own width is used instead.
                val width = if (scaleToFit && textView.width > 0) textView.width else resource.intrinsicWidth
                // coerceAtLeast(1) stops a division by zero when the drawable reports 0 or -1 as
                // its intrinsic width.
                val height = resource.intrinsicHeight * width / resource.intrinsicWidth.coerceAtLeast(1)
                holder.addLevel(1, 1, resource)
                // The span measures the holder's bounds, so these bounds decide how much room the
                // picture takes in the text.
                holder.setBounds(0, 0, width, height)
                holder.level = 1
                // This is a copy of the current text, so spans can be added to it. It already
                // holds the ImageSpans made for every <img>.
                val text = SpannableString(textView.text)
                if (tappable) {
                    // Every ImageSpan with this same address gets a ClickableSpan over its range,
                    // so repeated copies of one picture all become tappable.
                    text.getSpans(0, text.length, ImageSpan::class.java).filter { it.source == source }.forEach {
                        text.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source)))
                            }
                        }, text.getSpanStart(it), text.getSpanEnd(it), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // Taps only reach a ClickableSpan under LinkMovementMethod. It is set
                        // inside the loop, so only when at least one span matched.
                        textView.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
                // Setting the text again lays it out with the loaded picture's size.
                textView.text = text
            }

            // Nothing is cleared here, and the holder keeps the picture it already got.
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        return holder
    }
}
