/*
 * A chat screen for talking to a bot. Messages and suggestions appear in two RecyclerViews whose
 * adapters are shared with MainScreenPresenter, and typed text, tapped buttons, chosen suggestions
 * and recorded voice questions all go to that presenter. Spoken answers follow speakerState, while
 * oldMessageItemId and oldCompletion tell the tapped message item how to redraw its speaker icon.
 * Voice questions move through inputViewState INPUT, RECORDING, RECORDED and back to INPUT:
 * WavRecorder writes the file, a Handler runnable times the recording and a CountDownTimer times
 * its playback. A blurred overlay offers copy and share for a message, and most user actions are
 * logged to Firebase Analytics.
 */
package ru.galvitra.rf.mvp.view

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.stfalcon.chatkit.messages.MessageInput

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import java.io.File
import java.io.IOException
import java.util.Date

import kotlinx.android.synthetic.main.activity_main.*

import ru.galvitra.rf.R
import ru.galvitra.rf.mvp.adapter.MessageAdapter
import ru.galvitra.rf.mvp.adapter.MessageTypes
import ru.galvitra.rf.mvp.adapter.SelectListener
import ru.galvitra.rf.mvp.adapter.SuggestionAdapter
import ru.galvitra.rf.mvp.model.AnalyticsEvents
import ru.galvitra.rf.mvp.model.BlinkAnimation
import ru.galvitra.rf.mvp.model.Button
import ru.galvitra.rf.mvp.model.InputViewState
import ru.galvitra.rf.mvp.model.Message
import ru.galvitra.rf.mvp.model.PlayingState
import ru.galvitra.rf.mvp.model.RecTimer
import ru.galvitra.rf.mvp.model.SpeakerState
import ru.galvitra.rf.mvp.model.Suggestion
import ru.galvitra.rf.mvp.model.SuggestionElement
import ru.galvitra.rf.mvp.presenter.MainScreenPresenter
import ru.galvitra.rf.mvp.utils.SpeedyLinearLayoutManager
import ru.galvitra.rf.mvp.utils.TextConverter
import ru.galvitra.rf.mvp.utils.WavRecorder
import ru.galvitra.rf.mvp.utils.copyToClipboard
import ru.galvitra.rf.mvp.utils.hideKeyboard
import ru.galvitra.rf.mvp.utils.showDialog

private const val REQUEST_PERMISSION: Int = 200

private const val REQUEST_VOICE_PERMISSION: Int = 201

/**
 * Serves as the presenter's view and as listener for the message adapter, the chatkit MessageInput
 * and the suggestion adapter, so their callbacks all arrive here and are routed to the presenter
 * or to local playback state.
 */
class MainActivity : AppCompatActivity(), IMainScreenView, MessageAdapter.Listener, MessageInput.InputListener, MessageInput.AttachmentsListener, MessageInput.TypingListener,
    SelectListener {

    private val LOG_TAG = "MainActivity"
    /**
     * Synthesized bot speech: playSyntesizeVoice overwrites this file and startPlaying plays it.
     * Both paths stay empty strings until onCreate places them in the app's external files
     * directory.
     */
    private var inputVoiceFileName = ""
    /**
     * The user's recorded question: WavRecorder writes it, playVoice plays it, sendRecord hands
     * the path to the presenter and deleteVoiceRec removes it.
     */
    private var outputVoiceFileName = ""
    private val messageAdapter = MessageAdapter(this)
    private var suggestionAdapter: SuggestionAdapter = SuggestionAdapter(this)
    /**
     * The presenter is constructed with these same adapter instances, so data it changes is what
     * notifyDataSetChanged in updateDialog and updateSuggestionList redraws.
     */
    private val presenter = MainScreenPresenter(this, messageAdapter, suggestionAdapter)
    private val messageLayoutManager = SpeedyLinearLayoutManager(this)
    private val suggestionLayoutManager = LinearLayoutManager(this)

    /**
     * One MediaPlayer field shared by bot speech (startPlaying) and recorded question playback
     * (playVoice). Each of them assigns a new player here, and onStop releases it and sets it to
     * null.
     */
    private var player: MediaPlayer? = null
    private var wavRecorder: WavRecorder? = null

    /**
     * Id of the message whose speaker was last activated, -1 before the first tap.
     * changeSpeakerState compares the tapped id against it to tell a toggle on the same item from
     * a switch to another item.
     */
    private var oldMessageItemId = -1
    private var inputViewState = InputViewState.INPUT
    private var countDownTimer: CountDownTimer? = null
    /**
     * Length in ms of the latest recording, rewritten by the runnable on every pass.
     * startCountDown subtracts the player position from it.
     */
    private var countDownMilliseconds: Long = 0L
    private var playingState = PlayingState.STOPPED
    private var speakerState = SpeakerState.STOPPED
    private var recTimer = RecTimer()
    private var handler: Handler = Handler()
    private var blinkAnimation = BlinkAnimation()
    private var isBlurred = false
    private var textForSharing = ""
    /**
     * Speaker callbacks handed in by a message item, called with a flag, the SpeakerState to show
     * and the item id. Every branch of changeSpeakerState that starts a request sets both fields
     * to the same new callback. onStop calls newCompletion, while startPlaying and its completion
     * listener report through oldCompletion.
     */
    private var newCompletion: ((Boolean, SpeakerState, Int) -> Unit)? = null
    private var oldCompletion: ((Boolean, SpeakerState, Int) -> Unit)? = null
    /**
     * Both flags start false and are set only in onRequestPermissionsResult. microfoneButtonAction
     * refuses to record until both are true.
     */
    private var permissionToRecordAccepted: Boolean = false
    private var permissionToReadWriteAccepted: Boolean = false
    /**
     * The order matters: onRequestPermissionsResult reads index 0 and 1 as storage and index 2 as
     * audio recording.
     */
    private var permissions: Array<String> = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO
    )
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * REQUEST_PERMISSION comes from onCreate and REQUEST_VOICE_PERMISSION from the microphone
     * button; only the latter can lead to the settings dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Keyed by permission name. Only the keys are used, to check for a permanent denial.
        val deniedPermissions = HashMap<String, Int>()
        grantResults.forEachIndexed { index, grantResult ->
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                deniedPermissions[permissions[index]] = grantResult
            }
        }
        // Recording and storage count as allowed from either request code.
        val ownRequest = requestCode == REQUEST_PERMISSION || requestCode == REQUEST_VOICE_PERMISSION
        // getOrNull turns a short or empty result array (a request that was interrupted) into
        // false instead of throwing.
        permissionToRecordAccepted = ownRequest && grantResults.getOrNull(2) == PackageManager.PERMISSION_GRANTED
        permissionToReadWriteAccepted = ownRequest && grantResults.getOrNull(0) == PermissionChecker.PERMISSION_GRANTED && grantResults.getOrNull(1) == PermissionChecker.PERMISSION_GRANTED
        if (requestCode == REQUEST_VOICE_PERMISSION && deniedPermissions.isNotEmpty()) {
            // One dialog is shown for each permanently denied permission, so denying all three
            // with "don't ask again" shows three dialogs.
            for ((key, _) in deniedPermissions) {
                // Permanently denied: offer to open the app settings
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, key)) {
                    showDialog(
                        "",
                        getString(R.string.permission_request_settings),
                        getString(R.string.settings),
                        { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            // Opens this app's details page in Settings, then the activity
                            // finishes itself.
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            finish()
                        },
                        null,
                        null,
                        true
                    )
                }
            }
        }
    }

    /**
     * Called by the presenter with the synthesized audio. onPlay runs even after a write failure,
     * and startPlaying's catch then reports STOPPED if the file cannot be prepared.
     */
    override fun playSyntesizeVoice(wav: ByteArray) {
        try {
            val file = File(inputVoiceFileName)
            file.writeBytes(wav)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "write file error")
        }
        onPlay()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)


        // The first request uses REQUEST_PERMISSION; the result sets both permission flags.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION)
        // Both lists fill from the bottom, so the newest entries sit next to the input field.
        messageLayoutManager.stackFromEnd = true
        suggestionLayoutManager.stackFromEnd = true
        inputVoiceFileName = "${this.getExternalFilesDir(null)}/inputVoice.wav"
        outputVoiceFileName = "${this.getExternalFilesDir(null)}/outputVoice.wav"
        // Created after the paths are set, because the recorder is given the output path when it
        // is constructed.
        wavRecorder = WavRecorder(outputVoiceFileName, this)
        setupRvChat()
        setupRvSuggestion()
        setInputViewListeners()
        setupRecoringViewListeners()
        setupPopupListeners()
        val sharingTextView = findViewById<TextView>(R.id.tv_sharing_text)
        sharingTextView.movementMethod = ScrollingMovementMethod()
        // Runs after the lists and listeners are in place, so any data the presenter loads can be
        // shown.
        presenter.onCreate(this)
        presenter.updateDialog()

        val rootView = window.decorView
        // Passed to the blur as its frame clear drawable, so the blurred copy of cl_root starts
        // from the window background.
        val windowBackground = rootView.background

        val blurView = findViewById<BlurView>(R.id.bv_sharing)
        blurView.setupWith(findViewById(R.id.cl_root))
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(5f)
            .setOverlayColor(ContextCompat.getColor(this, R.color.sharing_overlay_color))
            .setHasFixedTransformationMatrix(true)
    }

    /**
     * Also called directly from many methods as the "stop bot speech" step. It releases the
     * player, forces speakerState to STOPPED, reports that through newCompletion for
     * oldMessageItemId, and cancels a pending synthesis.
     */
    override fun onStop() {
        super.onStop()
        player?.release()
        player = null
        speakerState = SpeakerState.STOPPED
        newCompletion?.invoke(false, speakerState, oldMessageItemId)
        presenter.onCancelGetSyntesize()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recording still running is stopped, with its timer.
        wavRecorder?.stopRecording()
        // Stops the recording clock runnable, which would otherwise keep reposting itself.
        handler.removeCallbacks(runnable)
        presenter.onStop()
    }

    /**
     * Called after the presenter changes the message list: redraws it and scrolls toward the end.
     */
    override fun updateDialog(size: Int) {
        messageAdapter.notifyDataSetChanged()
        rv_chat.smoothScrollToPosition(size)
        // A new message ends any speech being requested or played. onStop already notifies through
        // newCompletion; oldCompletion, normally the same callback, then repeats the STOPPED state
        // for that item.
        if (speakerState == SpeakerState.PLAYED || speakerState == SpeakerState.REQUEST) {
            onStop()
            presenter.onCancelGetSyntesize()
            oldCompletion?.invoke(false, speakerState, oldMessageItemId)
        }
    }

    override fun showDialog() {

    }

    override fun updateItemSpeaker() {
    }

    override fun onTapButton(buttonContent: String, buttonType: Int) {
        // An answer to the bot's buttons is sent as a message carrying a single Button, and the
        // chosen content is logged first.
        val message = Message(
            buttons = listOf(Button(null, buttonType, buttonContent)),
            type = MessageTypes.ANSWER_BUTTONS_MESSAGE_TYPE
        )

        val bundle = Bundle()
        bundle.putString(AnalyticsEvents.SELECTED_ANSWER_NUMBER.key, buttonContent)
        sendEvent(AnalyticsEvents.BUTTON_ANSWER_SELECTED, bundle)
        presenter.sendQuestion(message)
    }

    /**
     * Called from the message adapter when a message's speaker icon is tapped.
     */
    override fun onTapSpeaker(speechtext: String, messageId: Int, completion: (Boolean, SpeakerState, Int) -> Unit) {
        firebaseAnalytics.logEvent("speaker_tapped", null)
        changeSpeakerState(speechtext, messageId, completion)
    }

    /**
     * State machine over speakerState. From STOPPED it requests synthesis for the tapped item. On
     * the same item, REQUEST cancels, PLAYED pauses and PAUSED resumes. On a different item, each
     * state stops the old one, tells it STOPPED and requests the new one. Example: item 5 is
     * playing and item 7 is tapped, so onStop releases the player, state becomes REQUEST, item 5
     * is told STOPPED, synthesis for 7 is requested and oldMessageItemId becomes 7.
     */
    private fun changeSpeakerState(speechtext: String, messageId: Int, completion: ((Boolean, SpeakerState, Int) -> Unit)?) {
        when (speakerState) {
            SpeakerState.STOPPED -> {
                // Discards any recorded question and returns the input bar to INPUT
                // (deleteVoiceRec also calls onStop and logs a delete event).
                deleteVoiceRec()
                speakerState = SpeakerState.REQUEST
                presenter.getSynthesize(speechtext)
                // The callback and id are stored because playback reports later through
                // oldCompletion and oldMessageItemId, which must point at this item when
                // playSyntesizeVoice arrives.
                newCompletion = completion
                completion?.invoke(true, speakerState, messageId)
                oldMessageItemId = messageId
                oldCompletion = newCompletion
            }
            SpeakerState.REQUEST -> {
                if (oldMessageItemId != messageId) {
                    speakerState = SpeakerState.REQUEST
                    presenter.onCancelGetSyntesize()
                    // The old item is shown as STOPPED while speakerState stays REQUEST for the
                    // new item.
                    oldCompletion?.invoke(true, SpeakerState.STOPPED, oldMessageItemId)
                    presenter.getSynthesize(speechtext)
                    newCompletion = completion
                    completion?.invoke(true, speakerState, messageId)
                    oldCompletion = newCompletion
                    oldMessageItemId = messageId
                } else {
                    speakerState = SpeakerState.STOPPED
                    presenter.onCancelGetSyntesize()
                    oldMessageItemId = messageId
                    oldCompletion?.invoke(true, speakerState, oldMessageItemId)
                    firebaseAnalytics.logEvent("speaker_stopped", null)
                }
            }
            SpeakerState.PLAYED -> {
                if (oldMessageItemId != messageId) {
                    // onStop reports STOPPED for the old item through newCompletion, which still
                    // holds the old callback, before state is set to REQUEST.
                    onStop()
                    speakerState = SpeakerState.REQUEST
                    oldCompletion?.invoke(false, SpeakerState.STOPPED, oldMessageItemId)
                    presenter.getSynthesize(speechtext)
                    newCompletion = completion
                    completion?.invoke(true, speakerState, messageId)
                    oldCompletion = newCompletion
                    oldMessageItemId = messageId
                } else {
                    // onPauseMediaPlayer turns PLAYED into PAUSED, and the callback then shows
                    // PAUSED.
                    onPauseMediaPlayer()
                    oldCompletion?.invoke(false, speakerState, oldMessageItemId)
                }
            }
            SpeakerState.PAUSED -> {
                if (oldMessageItemId == messageId) {
                    // Resuming sets PLAYED inside onPauseMediaPlayer; no callback is called in
                    // this branch.
                    onPauseMediaPlayer()
                } else {
                    onStop()
                    speakerState = SpeakerState.REQUEST
                    oldCompletion?.invoke(true, SpeakerState.STOPPED, oldMessageItemId)
                    presenter.getSynthesize(speechtext)
                    newCompletion = completion
                    completion?.invoke(true, speakerState, messageId)
                    oldCompletion = newCompletion
                    oldMessageItemId = messageId
                }
            }
        }
    }


    override fun isRequesting(isRequesting: Boolean) {
        // Shows a typing label while the presenter has a request in flight and the online label
        // otherwise.
        tv_bot_action.text = when (isRequesting) {
            false -> "Онлайн"
            true -> "Печатает..."
        }
    }

    override fun onStartTyping() {
        // Suggestions become visible as soon as the input holds any text.
        rv_suggestion.isVisible = mi_view.inputEditText.text.isNullOrEmpty().not()
        changeInputViewState()
    }

    override fun onStopTyping() {
        if (mi_view.inputEditText.text.isNullOrEmpty()) rv_suggestion.isVisible = false
        // The search runs even for empty text. The result arrives in updateSuggestionList, which
        // hides the list again when the input is empty.
        presenter.searchSuggestion(mi_view.inputEditText.text.toString())
        changeInputViewState()
    }

    /**
     * A chosen suggestion is sent as if the user typed it, and then the input is cleared.
     */
    override fun onSelect(suggestion: SuggestionElement) {
        val message = Message(
            text = suggestion.text,
            createdAt = Date(),
            type = MessageTypes.SENDED_MESSAGE_TYPE
        )
        presenter.sendQuestion(message)
        rv_suggestion.isVisible = false
        mi_view.inputEditText.text.clear()
        changeInputViewState()
    }

    override fun updateSuggestionList(suggestionList: Suggestion) {
        // Visible only when the input has text and the presenter found at least one suggestion.
        // Example: input "ab" with 0 suggestions stays hidden.
        rv_suggestion.isVisible =
            (mi_view.inputEditText.text.isNullOrEmpty() || suggestionList.suggestions.isEmpty()).not()
        suggestionAdapter.notifyDataSetChanged()
    }

    override fun messageSended() {
        hideKeyboard()
    }

    override fun onAddAttachments() {
    }

    /**
     * Opens the copy/share overlay for a message. The HTML is converted to plain text first, and
     * the overlay is filled only when it is not already open; hideShareView is the way back.
     */
    override fun onCopyTextItem(text: String) {
        textForSharing = TextConverter.fromHtmlToString(text)
        if (isBlurred.not()) {
            isBlurred = !isBlurred
            findViewById<LinearLayout>(R.id.ll_sharing).isVisible = true
            findViewById<ConstraintLayout>(R.id.iv_touch).isVisible = true
            findViewById<BlurView>(R.id.bv_sharing).isVisible = true
            findViewById<TextView>(R.id.tv_sharing_text).text = textForSharing
            // Resets the scroll left over from the previous text before links are added.
            findViewById<TextView>(R.id.tv_sharing_text).scrollY = 0
            Linkify.addLinks(findViewById<TextView>(R.id.tv_sharing_text), Linkify.ALL)
            val bundle = Bundle()
            bundle.putString(AnalyticsEvents.CONTEXT_MENU_OPENED.key, AnalyticsEvents.CONTEXT_MENU_OPENED.key)
            sendEvent(AnalyticsEvents.CONTEXT_MENU_OPENED, bundle)
        }
    }

    override fun onTapShare(text: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // TextConverter.appendAppLinks adds the app's links to the shared text. The chooser gets a
        // null title.
        sendIntent.putExtra(Intent.EXTRA_TEXT, TextConverter.appendAppLinks(text, this))
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, null))
        val bundle = Bundle()
        bundle.putString(AnalyticsEvents.ANSWER_SHARE.key, AnalyticsEvents.ANSWER_SHARE.key)
        sendEvent(AnalyticsEvents.ANSWER_SHARE, bundle)
    }

    override fun sendEvent(event: AnalyticsEvents, bundle: Bundle?) {
        firebaseAnalytics.logEvent(event.key, bundle)
        Log.d("sendEvent", event.key)
    }

    private fun setupRvChat() {
        rv_chat.layoutManager = messageLayoutManager
        rv_chat.setHasFixedSize(true)
        rv_chat.adapter = messageAdapter
        // When the list shrinks (e.g. the keyboard opens), keep the last message in view
        rv_chat.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                rv_chat.postDelayed({
                    rv_chat.scrollToPosition(presenter.getMessagesCount() - 1)
                }, 100)
            }
        }
    }

    private fun setInputViewListeners() {
        mi_view.setInputListener(this)
        mi_view.setTypingListener(this)
        mi_view.setAttachmentsListener(this)
        mi_view.inputEditText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT
        // The message is built before the check, but empty text is not sent. The button style is
        // refreshed in both cases.
        ib_send.setOnClickListener {
            val message = Message(
                text = mi_view.inputEditText.text.toString(),
                createdAt = Date(),
                type = MessageTypes.SENDED_MESSAGE_TYPE
            )
            if (mi_view.inputEditText.text.isNotEmpty()) {
                presenter.sendQuestion(message)
                rv_suggestion.isVisible = false
                mi_view.inputEditText.text.clear()
            }
            changeInputViewState()
        }
    }

    private fun setupPopupListeners() {
        // Tapping the dimmed area outside the overlay closes it.
        iv_touch.setOnClickListener {
            hideShareView()
        }
        ll_share.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, TextConverter.appendAppLinks(textForSharing, this))
            sendIntent.type = "text/plain"
            // The overlay is closed before the chooser opens.
            hideShareView()
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }
        ll_copy.setOnClickListener {
            // Copies the plain text kept by onCopyTextItem and confirms it with a toast.
            copyToClipboard(text = textForSharing)
            Toast.makeText(this, "Сообщение скопировано в буфер обмена", Toast.LENGTH_SHORT).show()
            hideShareView()
            val bundle = Bundle()
            bundle.putString(AnalyticsEvents.ANSWER_COPY.key, AnalyticsEvents.ANSWER_COPY.key)
            sendEvent(AnalyticsEvents.ANSWER_COPY, bundle)
        }
    }

    /**
     * Does nothing when the overlay is not open, so it can be called more than once.
     */
    private fun hideShareView() {
        if (isBlurred) {
            isBlurred = !isBlurred
            findViewById<LinearLayout>(R.id.ll_sharing).isVisible = false
            findViewById<ConstraintLayout>(R.id.iv_touch).isVisible = false
            findViewById<BlurView>(R.id.bv_sharing).isVisible = false
        }
    }

    private fun setupRvSuggestion() {
        rv_suggestion.layoutManager = suggestionLayoutManager
        rv_suggestion.adapter = suggestionAdapter
        rv_suggestion.addItemDecoration(
            DividerItemDecoration(
                rv_suggestion.context,
                suggestionLayoutManager.orientation
            )
        )
    }

    private fun setMicrofonButtonClickListeners() {
        ib_mic.setOnClickListener {
            microfoneButtonAction()
        }
    }

    /**
     * ib_mic's action depends on inputViewState: it starts recording, stops it, or sends the
     * finished recording.
     */
    private fun microfoneButtonAction() {
        rv_suggestion.visibility = View.GONE
        when (inputViewState) {
            InputViewState.INPUT -> {
                // Both recording and storage must be granted; otherwise they are asked for with
                // REQUEST_VOICE_PERMISSION, which can offer the settings page.
                if (permissionToRecordAccepted.not() || !permissionToReadWriteAccepted) {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_VOICE_PERMISSION)
                    return
                }
                // Bot speech is stopped and the speaking item is told STOPPED before the
                // microphone starts.
                onStop()
                presenter.onCancelGetSyntesize()
                speakerState = SpeakerState.STOPPED
                oldCompletion?.invoke(false, speakerState, oldMessageItemId)
                startRecording()
            }
            InputViewState.RECORDING -> {
                stopRecording()
            }
            InputViewState.RECORDED -> {
                // sendVoice gets the path first; then the countdown is reset and deleteVoiceRec
                // removes the file and returns to INPUT.
                sendRecord()
                resetCountDownTimer()
                deleteVoiceRec()
            }
            else -> {
            }
        }
    }

    /**
     * Unlike the overload that takes a state, this one only restyles the input field and send
     * button by whether there is text. It leaves inputViewState unchanged.
     */
    private fun changeInputViewState() {
        if (mi_view.inputEditText.text.isNotEmpty()) {
            mi_view.setBackgroundResource(R.drawable.input_background_active)
            ib_send.setBackgroundResource(R.drawable.ic_send_button_active)
        } else {
            mi_view.setBackgroundResource(R.drawable.input_background)
            ib_send.setBackgroundResource(R.drawable.ic_send_button)
        }
    }

    private fun onPlay() {
        startPlaying()
    }

    /**
     * Toggles by speakerState rather than by asking the player: anything but PAUSED pauses, PAUSED
     * resumes.
     */
    private fun onPauseMediaPlayer() {
        if (speakerState != SpeakerState.PAUSED) {
            player?.pause()
            speakerState = SpeakerState.PAUSED
        } else {
            player?.start()
            speakerState = SpeakerState.PLAYED
        }
    }

    /**
     * Builds a new player for the synthesized file. prepare is synchronous, so any IOException is
     * caught here and reported as STOPPED. The completion listener reports STOPPED when the speech
     * ends.
     */
    private fun startPlaying() {
        player = MediaPlayer().apply {
            try {
                setDataSource(inputVoiceFileName)
                prepare()
                start()
                speakerState = SpeakerState.PLAYED
                val bundle = Bundle()
                bundle.putString(AnalyticsEvents.VOICE_ANSWER_PLAYED.key, AnalyticsEvents.VOICE_ANSWER_PLAYED.key)
                sendEvent(AnalyticsEvents.VOICE_ANSWER_PLAYED, bundle)
                oldCompletion?.invoke(true, speakerState, oldMessageItemId)
            } catch (e: IOException) {
                speakerState = SpeakerState.STOPPED
                oldCompletion?.invoke(true, speakerState, oldMessageItemId)
            }
            setOnCompletionListener {
                speakerState = SpeakerState.STOPPED
                oldCompletion?.invoke(true, speakerState, oldMessageItemId)
            }
        }
    }

    private fun startRecording() {
        wavRecorder?.startRecording()
        changeInputViewState(InputViewState.RECORDING)
        // isRunning keeps a second start from posting the timer runnable twice.
        if (recTimer.isRunning.not()) {
            // The runnable measures elapsed time from this start moment.
            recTimer.startTime = SystemClock.uptimeMillis()
            handler.postDelayed(runnable, 0)
            recTimer.isRunning = true
        }
    }

    private fun sendRecord() {
        // Hands the recording path to the presenter and returns the bar to INPUT.
        presenter.sendVoice(outputVoiceFileName)
        changeInputViewState(InputViewState.INPUT)
    }

    private fun pauseVoicePlaying() {
        player?.pause()
    }

    /**
     * Plays the user's own recording. Bot speech is cancelled and onStop releases the shared
     * player before the new one is assigned. The click handler sets the pause icon and starts the
     * countdown.
     */
    private fun playVoice() {
        playingState = PlayingState.PLAYED
        presenter.onCancelGetSyntesize()
        onStop()
        player = MediaPlayer().apply {
            try {
                setDataSource(outputVoiceFileName)
                prepare()
                start()
                val bundle = Bundle()
                bundle.putString(AnalyticsEvents.VOICE_QUESTION_PLAYED.key, AnalyticsEvents.VOICE_QUESTION_PLAYED.key)
                sendEvent(AnalyticsEvents.VOICE_QUESTION_PLAYED, bundle)
            } catch (e: IOException) {
                Toast.makeText(this@MainActivity, "Ошибка воспроизведения", Toast.LENGTH_SHORT).show()
            }
            // When playback ends, the play icon and STOPPED state are restored so the next tap
            // starts over.
            setOnCompletionListener {
                ic_play_button.setImageResource(R.drawable.ic_play_button)
                playingState = PlayingState.STOPPED
            }
        }
    }

    /**
     * Leaves tv_recorded_width at the last value the runnable wrote, so the RECORDED layout shows
     * the recording's length. Only the live timer text is reset.
     */
    private fun stopRecording() {
        wavRecorder?.stopRecording()
        changeInputViewState(InputViewState.RECORDED)
        if (recTimer.isRunning) {
            handler.removeCallbacks(runnable)
            recTimer.isRunning = false
            tv_recording_timer.text = "0:00,0"
        }
        val bundle = Bundle()
        bundle.putString(AnalyticsEvents.VOICE_QUESTION_RECORDED.key, AnalyticsEvents.VOICE_QUESTION_RECORDED.key)
        sendEvent(AnalyticsEvents.VOICE_QUESTION_RECORDED, bundle)
    }

    /**
     * Stops whichever player is running, clears the countdown and timer, deletes the recording
     * file, and shows INPUT again.
     */
    private fun deleteVoiceRec() {
        onStop()
        playingState = PlayingState.STOPPED
        resetCountDownTimer()
        File(outputVoiceFileName).delete()
        changeInputViewState(InputViewState.INPUT)
        val bundle = Bundle()
        bundle.putString(AnalyticsEvents.VOICE_QUESTION_DELETED.key, AnalyticsEvents.VOICE_QUESTION_DELETED.key)
        sendEvent(AnalyticsEvents.VOICE_QUESTION_DELETED, bundle)
    }

    /**
     * Stops the microphone first and then discards the file, so both a recorded and a deleted
     * event are logged.
     */
    private fun cancelVoiceRec() {
        stopRecording()
        deleteVoiceRec()
        changeInputViewState(InputViewState.INPUT)
    }

    private fun setupRecoringViewListeners() {
        tv_cancel_recoding.setOnClickListener {
            cancelVoiceRec()
        }
        ib_delete.setOnClickListener {
            deleteVoiceRec()
        }
        // Cycles STOPPED to PLAYED to PAUSED to PLAYED. playVoice's completion listener returns it
        // to STOPPED.
        ic_play_button.setOnClickListener {
            when (playingState) {
                PlayingState.STOPPED -> {
                    playVoice()
                    ic_play_button.setImageResource(R.drawable.ic_pause_button)
                    playingState = PlayingState.PLAYED
                    startCountDown()
                }
                PlayingState.PLAYED -> {
                    pauseVoicePlaying()
                    countDownTimer?.cancel()
                    playingState = PlayingState.PAUSED
                    ic_play_button.setImageResource(R.drawable.ic_play_button)
                }
                PlayingState.PAUSED -> {
                    // Resumes where the player paused. startCountDown recomputes the remaining
                    // time from currentPosition, so pausing at 30 s of 75 s gives a new 45 s
                    // timer.
                    player?.start()
                    ic_play_button.setImageResource(R.drawable.ic_pause_button)
                    playingState = PlayingState.PLAYED
                    startCountDown()
                }
            }
        }
        setMicrofonButtonClickListeners()
    }

    /**
     * Counts down what is left of the recorded length (all of it when playback starts) in 1 s
     * ticks. Example: 75,250 ms gives a first tick of about 75 s, shown as "1:15".
     */
    private fun startCountDown() {
        countDownTimer =
            object : CountDownTimer(countDownMilliseconds - (player?.currentPosition ?: 0), 1000) {
                override fun onFinish() {
                    tv_recorded_width.text = "0:00"
                    // Stays in the RECORDED layout, so the recording can be played again or sent.
                    changeInputViewState(InputViewState.RECORDED)
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Converts the remaining ms into minutes and seconds. Example: 9,800 ms gives
                    // 9 s, shown as "0:09".
                    recTimer.seconds = (millisUntilFinished / 1000).toInt()
                    recTimer.minutes = recTimer.seconds / 60
                    recTimer.seconds %= 60

                    val s =
                        if (recTimer.seconds.toString().length < 2) {
                            "0" + recTimer.seconds
                        } else recTimer.seconds.toString()

                    val text = "${recTimer.minutes}:$s"
                    tv_recorded_width.text = text
                }
            }.start()
    }

    /**
     * The only place that assigns inputViewState. It shows exactly one of the text input, the
     * recording bar or the playback bar, and sets ib_mic's icon to match.
     */
    private fun changeInputViewState(state: InputViewState) {
        inputViewState = state
        when (state) {
            InputViewState.INPUT -> {
                mi_view.isVisible = true
                ll_playing.isVisible = false
                ll_recording.isVisible = false
                ib_delete.isVisible = false
                ib_mic.setBackgroundResource(R.drawable.ic_record_voice_button)
                ic_play_button.setImageResource(R.drawable.ic_play_button)
                tv_recorded_width.text = "0:00"
                iv_rec_indicator.clearAnimation()
            }
            InputViewState.RECORDING -> {
                mi_view.isVisible = false
                ll_playing.isVisible = false
                ll_recording.isVisible = true
                ib_delete.isVisible = false
                ib_mic.setBackgroundResource(R.drawable.ic_stop_voice_button)
                tv_recorded_width.text = "0:00"
                iv_rec_indicator.startAnimation(blinkAnimation)
            }
            InputViewState.RECORDED -> {
                mi_view.isVisible = false
                ll_playing.isVisible = true
                ll_recording.isVisible = false
                ib_delete.isVisible = true
                ib_mic.setBackgroundResource(R.drawable.ic_send_button_active)
                iv_rec_indicator.clearAnimation()
            }
        }
    }

    /**
     * Cancels any playback countdown, drops it, and calls recTimer.reset.
     */
    private fun resetCountDownTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
        recTimer.reset()
    }

    /**
     * The recording clock. Elapsed ms (since startTime plus timeBuff) are split into parts.
     * Example: 83,450 ms gives minutes 1, seconds 23 and milliSeconds 450, shown as "01:23,450"
     * and "1:23". Milliseconds are not zero-padded, so 45 ms shows as ",45".
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {
            recTimer.millisecondTime = SystemClock.uptimeMillis() - recTimer.startTime

            recTimer.updateTime = recTimer.timeBuff + recTimer.millisecondTime
            recTimer.seconds = (recTimer.updateTime / 1000).toInt()
            recTimer.minutes = recTimer.seconds / 60
            recTimer.seconds %= 60
            recTimer.milliSeconds = (recTimer.updateTime % 1000).toInt()

            // Unlike updateTime this leaves out timeBuff. It becomes the total length that
            // startCountDown counts down.
            countDownMilliseconds = SystemClock.uptimeMillis() - recTimer.startTime

            val min =
                if (recTimer.minutes.toString().length < 2) "0" + recTimer.minutes
                else recTimer.minutes.toString()
            val sec =
                if (recTimer.seconds.toString().length < 2) "0" + recTimer.seconds
                else recTimer.seconds.toString()
            val mSec = recTimer.milliSeconds.toString()
            val text = "$min:$sec,$mSec"
            val text2 = "${recTimer.minutes}:$sec"

            findViewById<TextView>(R.id.tv_recording_timer).text = text
            findViewById<TextView>(R.id.tv_recorded_width).text = text2
            // Reposts itself with no delay, so it runs again on each pass of the message queue
            // until stopRecording or onDestroy removes it.
            handler.postDelayed(this, 0)
        }
    }
}
