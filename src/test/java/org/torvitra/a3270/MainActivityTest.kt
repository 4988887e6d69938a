/*
 * Checks MainActivity's key bar with no session. At start it shows the menu key, the named keys
 * and F1 to F12, with an OFFLINE status. A hardware Shift then switches the bar to its shifted
 * keys until a key tap clears it.
 */
package org.torvitra.a3270

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithKeyBarAndOfflineStatus() {
        for (label in listOf("⋮", "TAB", "RESET", "ENTER", "CLEAR", "PA1") + (1..12).map { "F$it" }) {
            rule.onNodeWithText(label).assertExists()
        }
        rule.onNodeWithText("OFFLINE").assertIsDisplayed()
    }

    @Test
    fun hardwareShiftSwitchesKeysUntilAKeyClearsIt() {
        // Shift is sent through the activity's dispatchKeyEvent on the UI thread; F13 shows the
        // bar is shifted, and tapping BTAB must bring F1 back and hide F13.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT)) }
        rule.onNodeWithText("F13").assertExists()
        rule.onNodeWithText("BTAB").performClick()
        rule.onNodeWithText("F1").assertExists()
        rule.onNodeWithText("F13").assertDoesNotExist()
    }
}
