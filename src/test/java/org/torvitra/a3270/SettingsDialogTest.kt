/*
 * Tests the Settings dialog against the values stored in AppSettings. Each test reads the stored
 * values first and states its expectations relative to them, not as fixed values. Save must store
 * the flipped switches and the chosen graphics mode, and show them when the dialog is reopened.
 * Cancel must leave both the stored values and the switch states as they were.
 */
package org.torvitra.a3270

import android.app.Application
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torvitra.a3270.storage.AppSettings

@RunWith(AndroidJUnit4::class)
class SettingsDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openSettings() {
        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Settings").performClick()
    }

    // The four switches in screen order: mask, blink, haptic, verify.
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo()

    // Read through the view model's Application: the view-model factory keeps the Application of
    // the first test in this JVM (with its preferences), so values are compared with the start.
    private fun stored() = with(ViewModelProvider(rule.activity)[TerminalViewModel::class.java].getApplication<Application>()) {
        // Indexes 0 to 3 hold the four switch flags in the same order as switch(i); index 4 holds
        // the default graphics mode, which is compared to mode names.
        listOf(AppSettings.isMaskHiddenInputEnabled(this), AppSettings.isCursorBlinkEnabled(this),
            AppSettings.isHapticFeedbackEnabled(this), AppSettings.isVerifyCertsEnabled(this), AppSettings.getDefaultGraphicsMode(this))
    }

    @Test
    fun saveStoresTheChangesAndReopenShowsThem() {
        // it == true makes each entry a Boolean; destructuring takes only the first four, so the
        // mode entry is ignored here.
        val (mask, blink, haptic, verify) = stored().map { it == true }
        openSettings()
        // Flips mask and haptic only, so the expected list below negates just those two and
        // expects blink and verify unchanged.
        switch(0).performClick()
        switch(2).performClick()
        rule.onNodeWithText("Symbols").performScrollTo().performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // The dialog's title disappearing shows Save closed it.
        rule.onNodeWithText("Terminal Settings").assertDoesNotExist()
        assertEquals(listOf(!mask, blink, !haptic, verify, "PROGRAMMED_SYMBOLS"), stored())
        openSettings()
        // Reopening must show each switch in the saved state, checked in the same order as the
        // stored flags.
        for ((i, on) in listOf(!mask, blink, !haptic, verify).withIndex()) {
            if (on) switch(i).assertIsOn() else switch(i).assertIsOff()
        }
    }

    @Test
    fun cancelKeepsTheOldValues() {
        val before = stored()
        openSettings()
        // Flips the verify switch, which Cancel must then discard.
        switch(3).performClick()
        // Chooses a graphics option unlike the stored one, Both when it is NONE and Off otherwise,
        // so Cancel has a real change to discard.
        rule.onNodeWithText(if (before[4] == "NONE") "Both" else "Off").performScrollTo().performClick()
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        assertEquals(before, stored())
        openSettings()
        // The reopened dialog must show the verify switch as it was stored, not as it was clicked.
        if (before[3] == true) switch(3).assertIsOn() else switch(3).assertIsOff()
    }
}
