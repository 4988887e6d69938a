/*
 * Checks the defaults AppSettings reports on a fresh context: the four switches read as on and the
 * default graphics mode is "BOTH". All five values are compared as one list, so a failure shows
 * all of them at once.
 */
package org.torvitra.a3270.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppSettingsTest {
    @Test
    fun freshInstallHasEverySwitchOnAndBothGraphicsModes() {
        val c: Context = ApplicationProvider.getApplicationContext()
        assertEquals(listOf(true, true, true, true, "BOTH"), listOf(AppSettings.isMaskHiddenInputEnabled(c),
            AppSettings.isCursorBlinkEnabled(c), AppSettings.isHapticFeedbackEnabled(c), AppSettings.isVerifyCertsEnabled(c),
            AppSettings.getDefaultGraphicsMode(c)))
    }
}
