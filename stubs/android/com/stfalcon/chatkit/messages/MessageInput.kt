/*
 * Typing callbacks work as ChatKit's do, but unlike ChatKit's MessageInput the input and
 * attachment listeners are dropped, so nothing is ever submitted or attached, and no send button
 * exists.
 */
package com.stfalcon.chatkit.messages

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout

/**
 * Stand-in for ChatKit's MessageInput, which no registry serves: a text field whose TypingListener hears
 * onStartTyping as text is typed and onStopTyping once typing has paused.
 */
class MessageInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val inputEditText: EditText = EditText(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
    private var typingListener: TypingListener? = null
    private var isTyping = false
    private val handler = Handler(Looper.getMainLooper())
    private val typingTimeout = Runnable {
        isTyping = false
        typingListener?.onStopTyping()
    }

    init {
        inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!isTyping) {
                    isTyping = true
                    typingListener?.onStartTyping()
                }
                handler.removeCallbacks(typingTimeout)
                handler.postDelayed(typingTimeout, TYPING_PAUSE_MS)
            }
        })
    }

    fun setInputListener(listener: InputListener) {}

    fun setAttachmentsListener(listener: AttachmentsListener) {}

    fun setTypingListener(listener: TypingListener) {
        typingListener = listener
    }

    interface InputListener

    interface AttachmentsListener {
        fun onAddAttachments()
    }

    interface TypingListener {
        fun onStartTyping()
        fun onStopTyping()
    }

    companion object {
        const val TYPING_PAUSE_MS = 1500L
    }
}
