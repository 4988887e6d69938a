/*
 * Runs full sessions through MainActivity against a local Tn3270Host. Input goes in through the
 * input view's input connection, hardware keys, touch gestures, paste and the view model. Results
 * are read back from the client's screen buffer or from the text the views drew. As the tests
 * expect, the host writes the last AID onto row 0 and the fields it received onto later rows,
 * which row and waitForRow read. connect blocks until the logon screen is painted, and stop
 * disconnects and closes the host after each test.
 */
package org.torvitra.a3270

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.torvitra.a3270.ui.TerminalInputView
import org.torvitra.a3270.ui.calculateGridMetrics
import stubs.Tn3270Host

@RunWith(AndroidJUnit4::class)
class TerminalSessionTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var host: Tn3270Host
    private lateinit var vm: TerminalViewModel

    @Before
    fun startHost() {
        host = Tn3270Host(0, false, null)
        // Taken from the rule's activity, so it is the view model MainScreen uses.
        vm = ViewModelProvider(rule.activity)[TerminalViewModel::class.java]
    }

    private fun connect() {
        vm.connect("127.0.0.1", host.port) // as MainScreen's connect dialog does
        // Waits for a full session and for USER: on row 0, so each test starts on the painted
        // logon screen.
        rule.waitUntil(10_000) { vm.connectionState.value.isFullSession && row(0).startsWith("USER:") }
    }

    @After
    fun stop() {
        vm.client?.disconnect()
        host.close()
    }

    private fun row(r: Int): String {
        val buf = vm.client!!.screenBuffer
        // Under the render lock, as the host's whole record is written: a row is never read half-painted.
        return synchronized(buf.renderLock) { (r * buf.cols until (r + 1) * buf.cols).joinToString("") { a ->
            val c = buf.getCell(a)
            // Attribute cells and characters at code 32 or below read as spaces, and the row is
            // then trimmed. For example, attribute, U, S, E, R, :, attribute reads USER:.
            if (c.isFieldAttribute || c.ucs4.code <= 32) " " else c.ucs4.toString()
        } }.trim()
    }

    private fun waitForRow(r: Int, text: String) = rule.waitUntil(10_000) { row(r) == text }

    private fun inputView(): TerminalInputView {
        // Searches the view tree depth-first from the window's decor view and returns the first
        // TerminalInputView; the !! fails the test if none is attached.
        fun find(v: View): TerminalInputView? = v as? TerminalInputView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    @Test
    fun typedFieldReachesHostAndDisconnectGoesOffline() {
        connect()
        rule.onNodeWithText("127.0.0.1").assertExists()
        rule.onNodeWithText("READY").assertExists()
        rule.onNodeWithText("R01/08").assertExists() // the logon screen's cursor, cell 7
        // Commits ALICE through the input connection as a soft keyboard would, on the UI thread
        // that owns the view.
        rule.runOnUiThread { inputView().onCreateInputConnection(EditorInfo()).commitText("ALICE", 1) }
        rule.waitUntil(10_000) { row(0).startsWith("USER: ALICE") }
        rule.onNodeWithText("ENTER").performClick()
        waitForRow(0, "AID: ENTER")
        // The host's reply shows the field at cell 7 arrived with the typed text.
        assertEquals("FIELD 7: ALICE", row(2))

        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Disconnect").performClick()
        rule.waitUntil(10_000) { !vm.connectionState.value.isConnected }
        // After disconnecting, the status must read OFFLINE again.
        rule.onNodeWithText("OFFLINE").assertExists()
    }

    @Test
    fun hardwareTypingSkipsProtectedCellsAndShiftSendsPf13() {
        connect()
        vm.setCursor(2) // inside the protected "USER:" label
        rule.runOnUiThread {
            inputView().showSoftKeyboard() // as MainScreen does after connecting: the view takes focus
            // The letters are unshifted key presses, so they appear in lower case. Shift comes
            // after them, so it only shifts the key bar to F13 for the click below.
            for (key in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_I) rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT))
        }
        // Cell 87 starts the next unprotected field, where the ninth letter should land.
        rule.waitUntil(10_000) { vm.client!!.screenBuffer.getCell(87).ucs4 == 'i' }
        rule.onNodeWithText("F13").performClick()
        waitForRow(0, "AID: PF13")
        // The field at 7-14 took eight letters; the ninth skipped the protected cells to the next field.
        assertEquals("FIELD 7: abcdefgh", row(2))
        assertEquals("FIELD 87: i", row(3))
    }

    @Test
    fun tapMovesCursorAndLongPressCopiesTheBlock() {
        // The terminal fills the width and the column above the input view.
        val holder = inputView().parent as View
        // Computes the grid as the app does, from the full width and the height above the input
        // view's holder. cell(r, c) is then the centre of that cell, and row 1, column 10 is
        // address 1 * 80 + 10 = 90.
        val m = calculateGridMetrics((holder.parent as View).width.toFloat(), holder.top.toFloat(), 80, 24)
        fun cell(r: Int, c: Int) = Offset(m.offsetX + (c + 0.5f) * m.cellWidth, m.offsetY + (r + 0.5f) * m.cellHeight)

        // A tap before there is a screen must not stop later taps from working.
        rule.onRoot().performTouchInput { click(cell(1, 10)) }
        connect()
        rule.onRoot().performTouchInput { click(cell(1, 10)) }
        rule.waitUntil(10_000) { vm.cursorAddress.value == 90 }

        // A long press on row 1, column 1 followed by a drag to column 5 selects five cells; Copy
        // must then put PASS: on the clipboard.
        rule.onRoot().performTouchInput {
            down(cell(1, 1))
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveTo(cell(1, 5))
            up()
        }
        rule.onNodeWithText("Copy").performClick()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("PASS:", clip.getItemAt(0).text.toString())
    }

    @Test
    fun pastedCrLfLineSendsOneEnter() {
        connect()
        vm.pasteString("ALICE\r\n") // as the context menu's Paste does
        vm.sendAid(0x6C) // PA1 reaches the host after whatever the paste sent
        waitForRow(0, "AID: PA1")
        // The host must have seen exactly two AIDs, one Enter from the CR LF pair and then PA1.
        assertEquals(2, host.aidCount)
    }

    @Test
    fun nonDisplayFieldShowsStarsOnlyWhileMasking() {
        // Masking is turned on before connecting, and PW is typed into the non-display field at
        // 87.
        vm.updateSettings(maskHidden = true, blink = true, haptic = true)
        connect()
        vm.setCursor(87)
        vm.typeString("PW")
        // While masking is on, the hidden characters are drawn as stars.
        rule.waitUntil(10_000) { drawnText().contains("PASS:**TN3270") }
        vm.updateSettings(maskHidden = false, blink = true, haptic = true)
        // With masking off the field draws nothing, so PASS: runs straight into the next text;
        // drawnText waits for idle first, so the new setting is applied before drawing.
        assertTrue(drawnText().contains("PASS:TN3270"))
    }

    @Test
    fun hostGraphicsAreDrawnOverTheScreen() {
        connect()
        vm.typeString("GRAPHICS\n")
        // Typing GRAPHICS with a newline sends it, and the client's plane must then hold the
        // host's picture.
        rule.waitUntil(10_000) { vm.client!!.graphicsPlane.hasContent() }
        val plane = vm.client!!.graphicsPlane
        // TerminalView fits the plane to its grid (the full width here) when it draws it
        rule.waitUntil(10_000) { drawnText().isNotEmpty() && plane.canvasWidth == rule.activity.window.decorView.width }
    }

    /** The characters the screen draws, in order (Robolectric's legacy canvas records drawText). */
    private fun drawnText(): String {
        // Waits for idle, then draws the whole decor view into an offscreen bitmap on the UI
        // thread and joins every text run the shadow canvas recorded, in draw order.
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))
        rule.runOnUiThread { v.draw(canvas) }
        val shadow = shadowOf(canvas)
        return (0 until shadow.textHistoryCount).joinToString("") { shadow.getDrawnTextEvent(it).text }
    }
}
