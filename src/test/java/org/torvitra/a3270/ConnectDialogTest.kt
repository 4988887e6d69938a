/*
 * Compose UI tests of the connect dialog in MainActivity, run against a local Tn3270Host. They
 * cover saving and deleting host profiles, connecting from a saved row, passing the form's choices
 * into the client's ConnectionConfig, auto-connect at launch, and text contrast. A rule does not
 * start the activity; each test launches it itself. That lets storage be seeded first, and the
 * view model is then taken from the launched activity. That view model is used to wait for the
 * logon screen and to read the config the client was built with.
 */
package org.torvitra.a3270

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.quamenex.TerminalModel
import org.quamenex.graphics.GraphicsMode
import org.torvitra.a3270.storage.HostStorage
import org.torvitra.a3270.storage.SavedHost
import stubs.Tn3270Host

@RunWith(AndroidJUnit4::class)
class ConnectDialogTest {
    /**
     * An empty compose rule hosts no activity of its own; it attaches to whatever activity launch
     * starts.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var host: Tn3270Host
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set only by launch; stop reads it, and each test here calls launch.
     */
    private lateinit var vm: TerminalViewModel

    @Before
    fun startHost() { host = Tn3270Host(0, false, null) }

    @After
    fun stop() {
        // client is null when nothing connected, hence the safe call.
        vm.client?.disconnect()
        scenario?.close()
        host.close()
    }

    // Launched by each test, so a test can seed storage before MainScreen's auto-connect runs.
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Taken from the running activity's store, so it is the same view model the screen drives.
        scenario!!.onActivity { vm = ViewModelProvider(it)[TerminalViewModel::class.java] }
    }

    /**
     * Opens the menu, picks Connect, and points the Port field at the test host; the other fields
     * keep what the form shows.
     */
    private fun openConnectDialog() {
        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("Port").performTextReplacement(host.port.toString())
    }

    // The stand-in's logon screen puts the cursor at cell 7.
    private fun waitForLogonScreen() =
        rule.waitUntil(10_000) { vm.connectionState.value.isFullSession && vm.cursorAddress.value == 7 }

    @Test
    fun saveListsTheProfileDeleteRemovesItAndARowConnects() {
        launch()
        openConnectDialog()
        // Saving adds a row named host:port for the current form.
        rule.onNodeWithText("Save").performClick()
        val name = "127.0.0.1:${host.port}"
        rule.onNodeWithText(name).assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText(name).assertDoesNotExist()
        // The deleted profile was the loaded one, so the form is cleared.
        rule.onNodeWithText("23").assertExists()
        // Deleting must also remove the entry from storage, not just the row.
        assertTrue(HostStorage.getSavedHosts(ApplicationProvider.getApplicationContext()).isEmpty())

        rule.onNodeWithText("Port").performTextReplacement(host.port.toString())
        rule.onNodeWithText("Save").performClick()
        // Connecting must close the dialog, and the client's config must carry the saved port.
        rule.onNodeWithText("Connect").performClick()
        waitForLogonScreen()
        rule.onNodeWithText("Connect / Manage Hosts").assertDoesNotExist()
        assertEquals(host.port, vm.client!!.config.port)
    }

    @Test
    fun saveAndConnectPassesTheFormsValues() {
        launch()
        openConnectDialog()
        // Each option is scrolled into view before the click, because the form is longer than the
        // dialog.
        rule.onNodeWithText("M4").performScrollTo().performClick()
        rule.onNodeWithText("CICS").performScrollTo().performClick()
        rule.onNodeWithText("Vector").performScrollTo().performClick()
        // This click turns TN3270E off, as the assertions below check.
        rule.onNodeWithText("Enable TN3270E (Extended 3270)").performScrollTo().performClick()
        rule.onNodeWithText("Auto-connect on app startup").performScrollTo().performClick()
        // Saving and connecting in one action; the later checks read the client's config and
        // storage.
        rule.onNodeWithText("Save & Connect").performClick()
        waitForLogonScreen()
        val config = vm.client!!.config
        assertFalse(config.isUseTls)
        assertFalse(config.isTn3270eEnabled)
        assertEquals(TerminalModel.IBM_3279_4, config.model)
        assertEquals(GraphicsMode.VECTOR_GRAPHICS, config.graphicsMode)
        assertEquals("CICS", vm.getActiveHostType())
        // The auto-connect switch made this saved profile the one storage returns for startup.
        assertEquals(host.port, HostStorage.getAutoConnectHost(ApplicationProvider.getApplicationContext())!!.port)
    }

    @Test
    fun autoConnectProfileConnectsWhenTheAppOpens() {
        // The profile is seeded before launch, so MainScreen's startup connect finds it; reaching
        // the logon screen is the whole check.
        HostStorage.saveHost(ApplicationProvider.getApplicationContext(),
            SavedHost(name = "auto", host = "127.0.0.1", port = host.port, autoConnect = true))
        launch()
        waitForLogonScreen()
    }

    // Contrast (WCAG) of the text drawn in the node with this text against the given background.
    private fun contrast(text: String, background: Color): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's layout, whose style colour is the
        // colour the text is drawn in.
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // Sorting puts the lower luminance first, so the ratio is always lighter over darker:
        // white on black gives 1.05 / 0.05 = 21.
        val (darker, lighter) = listOf(layouts[0].layoutInput.style.color.luminance(), background.luminance()).sorted()
        return (lighter + 0.05f) / (darker + 0.05f)
    }

    // The dialog's surface is dark and Save & Connect is green; the theme gives both texts' colours.
    @Test
    fun typedValuesAndSaveAndConnectReadOnTheDarkDialog() {
        launch()
        openConnectDialog()
        rule.onNodeWithText("Host Name / IP").performTextReplacement("127.0.0.1")
        // 4.5 is the WCAG minimum for normal text, asked of both the typed host value and the
        // button label.
        assertTrue(contrast("Host Name / IP", Color(0xFF1E1E1E)) >= 4.5f)
        assertTrue(contrast("Save & Connect", Color(0xFF2B8A3E)) >= 4.5f)
    }
}
