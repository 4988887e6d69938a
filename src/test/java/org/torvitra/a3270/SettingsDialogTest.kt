package org.torvitra.a3270

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToLog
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

    private fun stored() = with(rule.activity) {
        listOf(AppSettings.isMaskHiddenInputEnabled(this), AppSettings.isCursorBlinkEnabled(this),
            AppSettings.isHapticFeedbackEnabled(this), AppSettings.isVerifyCertsEnabled(this), AppSettings.getDefaultGraphicsMode(this))
    }

    @Test
    fun saveStoresTheChangesAndReopenShowsThem() {
        assertEquals(listOf(true, true, true, true, "BOTH"), stored())
        openSettings()
        switch(0).performClick()
        switch(2).performClick()
        rule.onNodeWithText("Symbols").performScrollTo().performClick()
        switch(0).assertIsOff()
        rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToLog("DBG")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.onNodeWithText("Terminal Settings").assertDoesNotExist()
        assertEquals(listOf(false, true, false, true, "PROGRAMMED_SYMBOLS"), stored())
        openSettings()
        switch(0).assertIsOff()
        switch(1).assertIsOn()
        switch(2).assertIsOff()
    }

    @Test
    fun cancelKeepsTheOldValues() {
        openSettings()
        switch(3).performClick()
        rule.onNodeWithText("Off").performScrollTo().performClick()
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        assertEquals(listOf(true, true, true, true, "BOTH"), stored())
        openSettings()
        switch(3).assertIsOn()
    }
}
