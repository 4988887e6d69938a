package org.torvitra.a3270

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
    fun connect() {
        host = Tn3270Host(0, false, null)
        vm = ViewModelProvider(rule.activity)[TerminalViewModel::class.java]
        vm.connect("127.0.0.1", host.port)
        // The stand-in's logon screen puts the cursor at cell 7.
        rule.waitUntil(10_000) { vm.connectionState.value.isFullSession && row(0).startsWith("USER:") }
    }

    @After
    fun stop() {
        vm.client?.disconnect()
        host.close()
    }

    private fun row(r: Int): String {
        val buf = vm.client!!.screenBuffer
        return (r * buf.cols until (r + 1) * buf.cols).joinToString("") { a ->
            val c = buf.getCell(a)
            if (c.isFieldAttribute || c.ucs4.code <= 32) " " else c.ucs4.toString()
        }.trim()
    }

    private fun waitForRow(r: Int, text: String) = rule.waitUntil(10_000) { row(r) == text }

    private fun inputView(): TerminalInputView {
        fun find(v: View): TerminalInputView? = v as? TerminalInputView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    @Test
    fun typedFieldReachesHostAndDisconnectGoesOffline() {
        rule.onNodeWithText("127.0.0.1").assertExists()
        rule.onNodeWithText("READY").assertExists()
        rule.runOnUiThread { inputView().onCreateInputConnection(EditorInfo()).commitText("ALICE", 1) }
        rule.waitUntil(10_000) { row(0).startsWith("USER: ALICE") }
        rule.onNodeWithText("ENTER").performClick()
        waitForRow(0, "AID: ENTER")
        assertEquals("FIELD 7: ALICE", row(2))

        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Disconnect").performClick()
        rule.waitUntil(10_000) { !vm.connectionState.value.isConnected }
        rule.onNodeWithText("OFFLINE").assertExists()
    }

    @Test
    fun experimentDraw() {
        vm.setCursor(87)
        vm.typeString("PW")
        rule.waitUntil(10_000) { vm.client!!.screenBuffer.getCell(87).ucs4 == 'P' }
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val bmp = android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        rule.runOnUiThread { v.draw(c) }
        val sh = org.robolectric.Shadows.shadowOf(c)
        println("HW=" + v.isHardwareAccelerated + " count=" + sh.textHistoryCount)
        println("DESC=" + sh.description.take(3000))
    }
}
