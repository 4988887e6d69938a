/*
 * Collects terminal input from two sources and turns it into callback calls. The soft keyboard
 * commits text and deletions through the connection built in onCreateInputConnection, while
 * hardware keys go through onKeyDown. The view keeps no text of its own, so each commit or key
 * press reaches the callbacks at once and nothing is echoed locally.
 */
package org.torvitra.a3270.ui

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/**
 * Invisible view that takes keyboard focus for the terminal. The soft keyboard talks to it through
 * an input connection; hardware keys arrive as key events. Both are passed on to the callbacks.
 */
class TerminalInputView(context: Context) : View(context) {

    /**
     * Callbacks default to no-ops, so input that arrives before the setters run is dropped.
     */
    private var onInputText: (String) -> Unit = {}
    private var onSendAid: (Int) -> Unit = {}
    private var onBackspace: () -> Unit = {}
    private var onTab: () -> Unit = {}
    private var onBackTab: () -> Unit = {}

    init {
        isFocusable = true
        // Being focusable in touch mode lets showSoftKeyboard's requestFocus succeed after a
        // touch, and the input method needs a focused view before it shows.
        isFocusableInTouchMode = true
    }

    fun setOnInputText(listener: (String) -> Unit) { onInputText = listener }
    fun setOnSendAid(listener: (Int) -> Unit) { onSendAid = listener }
    fun setOnBackspace(listener: () -> Unit) { onBackspace = listener }
    fun setOnTab(listener: () -> Unit) { onTab = listener }
    fun setOnBackTab(listener: () -> Unit) { onBackTab = listener }

    /** Takes focus and asks the input method to show the soft keyboard. */
    fun showSoftKeyboard() {
        requestFocus()
        context.getSystemService(InputMethodManager::class.java)
            ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Reporting itself as a text editor makes input methods attach to this view.
     */
    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // No extract or fullscreen UI, so the terminal stays visible in landscape.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        // With fullEditor false the connection is minimal, and the overrides below forward commits
        // and deletions without storing them.
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                if (text.isNotEmpty()) onInputText(text.toString())
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Each character the input method deletes before the cursor becomes one backspace,
                // so (2, 0) gives two; afterLength is not used.
                repeat(beforeLength) { onBackspace() }
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> onSendAid(0x7D)
            KeyEvent.KEYCODE_DEL -> onBackspace()
            // Shift+Tab goes to the back-tab callback, and plain Tab goes forward.
            KeyEvent.KEYCODE_TAB -> if (event.isShiftPressed) onBackTab() else onTab()
            else -> {
                val ch = event.getUnicodeChar(event.metaState)
                // A zero means the key yields no character, as with a navigation key, so the key
                // keeps the default View handling.
                if (ch == 0) return super.onKeyDown(keyCode, event)
                onInputText(ch.toChar().toString())
            }
        }
        return true
    }
}
