/*
 * Extension helpers on AppCompatActivity that hide the soft keyboard, put plain text on the
 * clipboard, and build and show an AlertDialog. Each one gets its system service or dialog builder
 * from the calling activity.
 */
package ru.galvitra.rf.mvp.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Hides the keyboard from the focused view's window, if any view has focus. It then sets the
 * window's soft input mode to hidden so the keyboard stays closed.
 */
fun AppCompatActivity.hideKeyboard() {
    if (currentFocus != null) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
}

fun AppCompatActivity.copyToClipboard(label: String = "text", text: String){
    // The cast is nullable, so a missing clipboard service makes the copy do nothing.
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    val clip = ClipData.newPlainText(label, text)
    clipboard?.setPrimaryClip(clip)
}

fun AppCompatActivity.showDialog(
    title: String,
    msg: String,
    positiveLabel: String,
    positiveOnClick: DialogInterface.OnClickListener,
    negativeLabel: String?,
    negativeOnClick: DialogInterface.OnClickListener?,
    isCancelable: Boolean
): AlertDialog
{
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    builder.setMessage(msg)
    builder.setPositiveButton(positiveLabel, positiveOnClick)
    // The negative button is added only when both its label and its listener are non-null.
    if (negativeLabel != null && negativeOnClick != null) {
        builder.setNegativeButton(negativeLabel, negativeOnClick)
    }
    builder.setCancelable(isCancelable)
    var dialog = builder.create()
    // The dialog is shown before it is returned, so the caller gets a live dialog it can later
    // dismiss.
    dialog.show()
    return dialog
}
