/*
 * Shows a chat as a RecyclerView list of received and sent messages. It renders HTML message
 * bodies, up to fifteen reply buttons, a speaker control and share and copy actions. The adapter
 * picks a holder by the message's type, and for the two known types each bind passes the holder
 * the message and the Listener host. Received holders keep a reference to the adapter's own
 * message list. Together with the file-level tappedPosition, they write speaker states into that
 * list from the speech callback, so later binds redraw the right icon. getMessageText builds the
 * HTML source that display, copy, share and speech all read.
 */
package ru.galvitra.rf.mvp.adapter

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.util.LinkifyCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import org.sufficientlysecure.htmltextview.HtmlFormatter
import org.sufficientlysecure.htmltextview.HtmlFormatterBuilder
import ru.galvitra.rf.R
import ru.galvitra.rf.mvp.model.Message
import ru.galvitra.rf.mvp.model.SpeakerState
import ru.galvitra.rf.mvp.utils.GlideImageGetter
import ru.galvitra.rf.mvp.utils.TextConverter

class MessageAdapter(
    val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Binds read this list by position. Only addMessage and addMessages change it, and neither
     * notifies RecyclerView, so the host must call the notify methods itself after changing it.
     */
    var messages: MutableList<Message> = ArrayList()
        private set

    /**
     * Adds new message to messages list.
     */
    fun addMessage(message: Message) {
        messages.add(message)
    }

    /**
     * Set up messages list.
     */
    fun addMessages(messageList: MutableList<Message>) {
        // Keeps the caller's list object itself, so later changes the caller makes show up here,
        // and speaker states written by received holders land in the caller's messages too.
        messages = messageList
    }

    /**
     * A message with no type gets view type 0, which onCreateViewHolder handles like any other
     * unknown type.
     */
    override fun getItemViewType(position: Int): Int = messages[position].type?.type ?: 0

    /**
     * Create corresponding view holders(received/sended message) for items.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            MessageTypes.RECEIVED_MESSAGE_TYPE.type -> {
                ReceivedMessageViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.received_message_item, parent, false)
                )
            }
            MessageTypes.SENDED_MESSAGE_TYPE.type -> {
                SendedMessageViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.sended_message_item, parent, false)
                )
            }
            else -> {
                // Unknown view types, including 0 from a missing type, still get the sent-message
                // layout so RecyclerView always receives a holder; onBindViewHolder then leaves
                // that holder unbound.
                SendedMessageViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.sended_message_item, parent, false)
                )
            }
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * Set up message in view fellow [position],
     * configure view holder and listener for them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]
        // Dispatch goes by the message type rather than the holder's view type, and the as? casts
        // make a holder of the other class skip binding instead of throwing.
        when (message.type) {
            // Received holders also get the whole list so their speaker callback can change the
            // state of other messages.
            MessageTypes.RECEIVED_MESSAGE_TYPE -> (holder as? ReceivedMessageViewHolder)?.configure(message, messages, listener)
            MessageTypes.SENDED_MESSAGE_TYPE -> (holder as? SendedMessageViewHolder)?.configure(message, listener)
            else -> { }
        }
    }

    /**
     * Interaction interface between adapter and its host.
     */
    interface Listener {
        /**
         * Called when user long-clicks a message.
         */
        fun onCopyTextItem(text: String)

        /**
         * Called when user taps on the speaker icon.
         */
        fun onTapSpeaker(speechtext: String, messageId: Int, completion: (tappable: Boolean, state: SpeakerState, position: Int) -> Unit)

        /**
         * Called when user tap on button.
         */
        fun onTapButton(buttonContent: String, buttonType: Int)

        /**
         * Called when user click on `share` icon.
         */
        fun onTapShare(text: String)
    }

    abstract class AbstractMessageViewHolder(forView: View) : RecyclerView.ViewHolder(forView) {
        /**
         * Both item layouts must contain tv_message_body; the !! makes holder creation throw
         * otherwise.
         */
        var messageText: TextView = forView.findViewById<TextView>(R.id.tv_message_body)!!
    }

    class SendedMessageViewHolder(val view: View) : AbstractMessageViewHolder(view) {

        /**
         * Configure holder's views.
         */
        fun configure(message: Message, listener: Listener) {
            setClickListenerForShareMenu(message, listener)
        }

        /**
         * Set long click listener to open menu for tap on message.
         */
        private fun setClickListenerForShareMenu(message: Message, listener: Listener) {
            // Sent bubbles show the raw htmlContent or text string without HTML formatting, while
            // the long-click copy formats getMessageText, so markup is stripped only in the copied
            // text.
            messageText.text = message.htmlContent ?: message.text ?: ""
            view.setOnLongClickListener {
                listener.onCopyTextItem(HtmlFormatter.formatHtml(HtmlFormatterBuilder().setHtml(message.getMessageText())
                    .setImageGetter(GlideImageGetter(messageText, tappable = true, scaleToFit = true))).toString())
                true
            }
        }
    }

    class ReceivedMessageViewHolder(val view: View) : AbstractMessageViewHolder(view) {
        /**
         * A fixed pool of fifteen button views, where slot i shows the i-th entry of
         * message.buttons, so a message must carry at most fifteen buttons.
         */
        var buttons = ArrayList<Button>()
        val speakerTapZone = view.findViewById<View>(R.id.v_speaker_area)
        val speakerProgress = view.findViewById<ProgressBar>(R.id.pb_speaker_progress)
        val speaker = view.findViewById<ImageButton>(R.id.ib_speaker)
        val share = view.findViewById<ConstraintLayout>(R.id.cl_share)
        var buttonsListView: LinearLayout? = view.findViewById(R.id.ll_buttons)
        /**
         * Replaced on every configure with the adapter's list, so the speaker callback writes
         * states that a later bind of any row reads back.
         */
        var messageList: List<Message> = ArrayList()

        init {
            buttons = arrayListOf(
                view.findViewById(R.id.b_one), view.findViewById(R.id.b_two),
                view.findViewById(R.id.b_three), view.findViewById(R.id.b_fourth),
                view.findViewById(R.id.b_fifth), view.findViewById(R.id.b_sex),
                view.findViewById(R.id.b_seven), view.findViewById(R.id.b_eight),
                view.findViewById(R.id.b_nine), view.findViewById(R.id.b_ten),
                view.findViewById(R.id.b_eleven), view.findViewById(R.id.b_twelve),
                view.findViewById(R.id.b_thirdteen), view.findViewById(R.id.b_fourteen),
                view.findViewById(R.id.b_fifteen))
            // All buttons start hidden; setupButtons makes only the used slots visible.
            for (button in buttons) {
                button.visibility = View.GONE
            }
        }

        /**
         * Configure holder's views.
         */
        fun configure(message: Message, messageList: List<Message>, listener: Listener) {
            this.messageList = messageList
            // Copy of the message whose plain text has had its link-like words wrapped in anchor
            // tags by setupLinks. It only matters when htmlContent is null, and only display uses
            // it; the speaker, share and copy listeners get the original message.
            val enrichedMessage = Message(message.dialogId, message.text?.let { setupLinks(it) }, message.createdAt,
                message.voice, message.buttonsDescription, message.buttons, message.htmlContent,
                message.headline, message.type, message.speakerState)
            setupMessageText(enrichedMessage)
            setupButtons(enrichedMessage, listener)
            // Runs after setupButtons has set the final text, so links are added to what is
            // actually shown. Linkify drops the links already there, so the HTML links are set again.
            val htmlLinks = SpannableString(messageText.text).let { text -> text.getSpans(0, text.length, URLSpan::class.java).map { Triple(it, text.getSpanStart(it), text.getSpanEnd(it)) } }
            LinkifyCompat.addLinks(messageText, Linkify.ALL)
            if (htmlLinks.isNotEmpty()) {
                messageText.text = SpannableString(messageText.text).apply { htmlLinks.forEach { (span, start, end) -> setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) } }
                // LinkMovementMethod makes the restored anchors respond to taps.
                messageText.movementMethod = LinkMovementMethod.getInstance()
            }
            // Redraws the speaker from the stored state so a recycled holder does not keep the
            // previous row's icon, and a null state counts as STOPPED. REQUEST hides the icon and
            // shows the progress bar, PLAYED shows the pressed icon and PAUSED shows the play
            // icon.
            when (message.speakerState ?: SpeakerState.STOPPED) {
                SpeakerState.STOPPED -> {
                    speakerProgress.alpha = 0f
                    speaker.alpha = 1f
                    speaker.setImageResource(R.drawable.ic_speaker_24_normal)
                }
                SpeakerState.REQUEST -> {
                    speakerProgress.alpha = 1f
                    speaker.alpha = 0f
                    speaker.setImageResource(R.drawable.ic_speaker_24_normal)
                }
                SpeakerState.PLAYED -> {
                    speakerProgress.alpha = 0f
                    speaker.alpha = 1f
                    speaker.setImageResource(R.drawable.ic_speaker_24_pressed)
                }
                SpeakerState.PAUSED -> {
                    speakerProgress.alpha = 0f
                    speaker.alpha = 1f
                    speaker.setImageResource(R.drawable.ic_play_button)
                }
                else -> { }
            }
            // Listeners are set again on every bind, replacing those of the message the holder
            // showed before.
            setClickListenerForSpeaker(message, listener)
            setClickListenerForShare(message, listener)
            setClickListenerForShareMenu(message, listener)
        }

        /**
         * Set up message text with links.
         */
        private fun setupMessageText(message: Message) {
            // \r\n is replaced before \n so a Windows line break becomes one <br> rather than a
            // leftover \r plus <br>.
            messageText.text = HtmlFormatter.formatHtml(HtmlFormatterBuilder()
                .setHtml((message.getMessageText() ?: "")
                    .replace("\r\n", "<br>").replace("\n", "<br>"))
                .setImageGetter(GlideImageGetter(messageText, tappable = true, scaleToFit = true))
                .apply { setRemoveTrailingWhiteSpace(false) })
        }

        /**
         * Set buttons text, set onClick listeners
         * and set up links(if necessary).
         */
        private fun setupButtons(message: Message, listener: Listener) {
            // Detaches every button before re-adding only as many as the message has, so a holder
            // reused from a row with more buttons shows none of the extras.
            buttonsListView?.removeAllViews()
            buttonsListView?.isVisible = !message.buttons.isNullOrEmpty()
            if (!message.buttons.isNullOrEmpty()) {
                val appendix = StringBuilder()
                message.buttons?.forEachIndexed { index, button ->
                    buttonsListView?.addView(buttons[index])
                    buttons[index].text = button.name
                    buttons[index].visibility = View.VISIBLE
                    buttons[index].setOnClickListener {
                        // A button with no type ignores taps, and a null content is sent as an
                        // empty string.
                        button.type?.let {
                            listener.onTapButton(button.content ?: "", it)
                        }
                    }
                    button.description?.let {
                        appendix.append("<br>" + button.description)
                        appendix.append('\n')
                    }
                }
                // With neither text nor HTML content, the body becomes the bold buttonsDescription
                // followed by each button description. For example, descriptions a and b give
                // appendix "<br>a\n<br>b\n", which after the newline replacement reads
                // "<b>D</b><br><br>a<br><br>b<br><br>" for buttonsDescription D.
                messageText.text = HtmlFormatter.formatHtml(HtmlFormatterBuilder()
                    .setHtml((message.getMessageText() ?: ("<b>" +
                            message.buttonsDescription + "</b><br>" + appendix + "<br>"))
                        .replace("\r\n", "<br>").replace("\n", "<br>"))
                    .setImageGetter(GlideImageGetter(messageText, tappable = true, scaleToFit = true)))
            } else {
                // For messages without buttons, this call sets the text the user sees, replacing
                // what setupMessageText wrote earlier in configure.
                messageText.text = HtmlFormatter.formatHtml(HtmlFormatterBuilder()
                    .setHtml((message.getMessageText() ?: "")
                        .replace("\r\n", "<br>").replace("\n", "<br>"))
                    .setImageGetter(GlideImageGetter(messageText, tappable = true, scaleToFit = true)))
            }
        }

        /**
         * Set click listener to tap on `speaker` icon.
         */
        private fun setClickListenerForSpeaker(message: Message, listener: Listener) {
            // The whole tap area, not only the icon, starts speech, and the icon turns pressed at
            // once, before the host replies.
            speakerTapZone.setOnClickListener {
                speaker.setImageResource(R.drawable.ic_speaker_24_pressed)
                val appendix = StringBuilder()
                if (!message.buttons.isNullOrEmpty()) {
                    message.buttons?.forEach {
                        it.description?.let { it1 ->
                            appendix.append("<br>" + it.description)
                            appendix.append('\n')
                        }
                    }
                }

                // Speech gets the plain text of the same source setupButtons shows, built the same
                // way when there is no text. layoutPosition is passed as the message id, and the
                // callback's position is the index it writes into messageList.
                listener.onTapSpeaker(TextConverter.fromHtmlToString(message.getMessageText()
                    ?: ("<b>" + message.buttonsDescription + "</b><br>" + appendix + "<br>")),
                    layoutPosition) { tappable, state, position ->
                    Log.d("MessageAdapter", "postion listener$layoutPosition")
                    // Tappable means this tap starts playback on position. An earlier tapped
                    // message is reset to STOPPED, and a different position resets every message.
                    // Position then gets the new state and becomes tappedPosition. Example: with
                    // tappedPosition 2, a reply for row 5 stops all messages, stores the state on
                    // message 5 and sets tappedPosition to 5.
                    if (tappable) {
                        speaker.setImageResource(R.drawable.ic_speaker_24_pressed)
                        speaker.alpha = 1f
                        if (tappedPosition != position && tappedPosition >= 0) {
                            messageList.forEach { message -> message.speakerState = SpeakerState.STOPPED }
                            messageList[tappedPosition].speakerState = SpeakerState.STOPPED
                        } else if (tappedPosition == position && tappedPosition >= 0) {
                            messageList[tappedPosition].speakerState = SpeakerState.STOPPED
                        }
                        messageList[position].speakerState = state
                        tappedPosition = position
                        // Only this holder's views are redrawn here; other rows pick up their
                        // STOPPED state on their next bind.
                        when(state) {
                            SpeakerState.STOPPED -> {
                                speakerProgress.alpha = 0f
                                speaker.alpha = 1f
                                speaker.setImageResource(R.drawable.ic_speaker_24_normal)
                            }
                            SpeakerState.REQUEST -> {
                                speakerProgress.alpha = 1f
                                speaker.alpha = 0f
                                speaker.setImageResource(R.drawable.ic_speaker_24_normal)
                            }
                            SpeakerState.PLAYED -> {
                                speakerProgress.alpha = 0f
                                speaker.alpha = 1f
                                speaker.setImageResource(R.drawable.ic_speaker_24_pressed)
                            }
                            SpeakerState.PAUSED -> {
                                speakerProgress.alpha = 0f
                                speaker.alpha = 1f
                                speaker.setImageResource(R.drawable.ic_play_button)
                            }
                            else -> { }
                        }
                    } else {
                        // A state update that does not start playback is stored only once some
                        // message has been tapped, that is, when tappedPosition is no longer -1.
                        if (tappedPosition >= 0) messageList[position].speakerState = state
                        when(state) {
                            SpeakerState.STOPPED -> {
                                speakerProgress.alpha = 0f
                                speaker.alpha = 1f
                                speaker.setImageResource(R.drawable.ic_speaker_24_normal)
                            }
                            SpeakerState.REQUEST -> {
                                speakerProgress.alpha = 1f
                                speaker.alpha = 0f
                                speaker.setImageResource(R.drawable.ic_speaker_24_normal)
                            }
                            SpeakerState.PLAYED -> {
                                speakerProgress.alpha = 0f
                                speaker.alpha = 1f
                                speaker.setImageResource(R.drawable.ic_speaker_24_pressed)
                            }
                            SpeakerState.PAUSED -> {
                                speakerProgress.alpha = 0f
                                speaker.alpha = 1f
                                speaker.setImageResource(R.drawable.ic_play_button)
                            }
                            else -> { }
                        }
                    }
                }
            }
        }

        /**
         * Set click listener to tap on `share` icon.
         */
        private fun setClickListenerForShare(message: Message, listener: Listener) {
            share.setOnClickListener {
                var shareMessage = ""
                // Without a creation time nothing is built, and the host receives an empty string.
                if (message.createdAt != null) {
                    // The pattern puts time then day.month.year in brackets, using the device's
                    // default locale and time zone; the Date() fallback is never reached after the
                    // null check.
                    shareMessage += SimpleDateFormat("[HH:mm, dd.MM.yyyy]")
                        .format(message.createdAt ?: Date()) + "\n"
                    val appendix = StringBuilder()
                    message.buttons?.forEach {
                        it.description?.let { it1 ->
                            appendix.append("<br>" + it.description)
                            appendix.append('\n')
                        }
                    }
                    // formatHtml followed by toString turns the HTML into plain text, so the
                    // shared message carries no tags.
                    shareMessage += HtmlFormatter.formatHtml(HtmlFormatterBuilder()
                        .setHtml(message.getMessageText()
                            ?: ("<b>" + message.buttonsDescription + "</b><br>" + appendix + "<br>"))
                        .setImageGetter(GlideImageGetter(messageText, tappable = true, scaleToFit = true))).toString()
                }
                listener.onTapShare(shareMessage)
            }
        }

        /**
         * Set long click listener to call share menu.
         */
        private fun setClickListenerForShareMenu(message: Message, listener: Listener) {
            // The text and the rest of the bubble both copy the same text on a long press, so the
            // action works wherever the user presses; the time prefix is added only when createdAt
            // is present.
            messageText.setOnLongClickListener {
                var shareMessage = ""
                if (message.createdAt != null) {
                    shareMessage += SimpleDateFormat("[HH:mm, dd.MM.yyyy]")
                        .format(message.createdAt ?: Date()) + "\n"
                }
                // With no text or HTML content, the text currently displayed is used instead. One
                // fixed sentence is removed before formatting so it never appears in the copy.
                shareMessage += HtmlFormatter.formatHtml(HtmlFormatterBuilder()
                    .setHtml((message.getMessageText()?: (messageText.text))
                        .toString().replace("\r\n", "<br>").replace("\n", "<br>")
                        .replace("Удовлетворены ли вы нашим ответом на Ваш вопрос?", "")))
                listener.onCopyTextItem(shareMessage)
                Log.d("share_message", shareMessage)
                true
            }
            // The same text as above is built for a press outside the text view.
            view.setOnLongClickListener {
                var shareMessage = ""
                if (message.createdAt != null) {
                    shareMessage += SimpleDateFormat("[HH:mm, dd.MM.yyyy]")
                        .format(message.createdAt ?: Date()) + "\n"
                }
                shareMessage += HtmlFormatter.formatHtml(HtmlFormatterBuilder()
                    .setHtml((message.getMessageText()?: (messageText.text))
                        .toString().replace("\r\n", "<br>").replace("\n", "<br>")
                        .replace("Удовлетворены ли вы нашим ответом на Ваш вопрос?", "")))
                listener.onCopyTextItem(shareMessage)
                Log.d("share_message for menu", shareMessage)
                true
            }
        }

        /**
         * Wrap links found in the text into `a href` tags.
         */
        private fun setupLinks(text: String): String {
            // Splits on spaces and newlines and treats any word containing a scheme name or one of
            // the listed domain endings as a link. For example, "see site.ru." yields the word
            // "site.ru.", which becomes <a href="site.ru">site.ru.</a>: the href drops one
            // trailing dot or semicolon, while the visible text keeps it.
            val messageLines = text.split(" ", "\n")
            var anchor = text
            val formats = arrayOf("(http|https|ftp|ftps|\\.ru|\\.рф|\\.com|\\.org|\\.rf|\\.info|\\.net|\\.moscow)")
            val linksIndexes = messageLines.filter { it.contains(formats[0].toRegex()) }
            val startTagLinks = messageLines.filter { it.contains(formats[0].toRegex()) }
                .map { "<a href=\"" + it.replace("(\\.|;)$".toRegex(), "") + "\">" + it + "</a>" }
            // Each link word is replaced everywhere in the text by its anchor, pairing the two
            // lists by index.
            for (i in linksIndexes.indices) anchor = anchor.replace(linksIndexes[i], startTagLinks[i])
            return anchor
        }
    }
}

/**
 * Index of the message whose speaker was last started, shared by every holder in the process; -1
 * means none has been tapped yet.
 */
var tappedPosition: Int = -1

/**
 * Without htmlContent this returns the plain text, which is null if that is null too. Otherwise it
 * returns the bold headline paragraph if there is one, then htmlContent framed by <br> when
 * non-empty, then buttonsDescription. For example, headline H, htmlContent x and
 * buttonsDescription y give "<p><b>H</b></p><br>x<br>y".
 */
fun Message.getMessageText() = if (htmlContent == null) text
else
    StringBuilder().apply {
        if (headline.isNullOrEmpty().not()) {
            append("<p><b>$headline</b></p>")
        }
        // An empty htmlContent adds no <br> on either side, leaving only the headline and
        // buttonsDescription.
        append(if (htmlContent.isNullOrEmpty()) "" else "<br>")
        append(htmlContent)
        append(if (htmlContent.isNullOrEmpty()) "" else "<br>")
        append(buttonsDescription)
    }.toString()
