/*
 * Drives MainActivity against an in-process TLS host whose certificate is self-signed, and checks
 * the trust prompt the app shows for it. The host starts once for the class on a free port and is
 * closed after all tests. Each test takes the activity's TerminalViewModel and disconnects its
 * client afterwards. connectAndWaitForPrompt connects with verification on and waits for the
 * prompt's host, subject and fingerprint lines. The tests then accept, reject, or connect without
 * verification, and check the session state and the TLS badge.
 */
package org.torvitra.a3270

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Tn3270Host

@RunWith(AndroidJUnit4::class)
class UntrustedCertTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: TerminalViewModel

    companion object {
        // Its certificate is self-signed, so normal validation fails.
        private lateinit var host: Tn3270Host

        @BeforeClass @JvmStatic
        fun startHost() { host = Tn3270Host(0, true, null) }

        @AfterClass @JvmStatic
        fun stopHost() = host.close()
    }

    @Before
    fun viewModel() { vm = ViewModelProvider(rule.activity)[TerminalViewModel::class.java] }

    @After
    fun disconnect() { vm.client?.disconnect() }

    private fun connectAndWaitForPrompt() {
        vm.connect("127.0.0.1", host.port, useTls = true, tlsVerifyCert = true)
        // The prompt counts as shown once an "Accept" node exists; waitUntil gives up after ten
        // seconds.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Accept")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Host: 127.0.0.1:${host.port}").assertExists()
        // CN=localhost matches the distinguished name the host passes to keytool for its
        // certificate.
        rule.onNodeWithText("Subject: CN=localhost", substring = true).assertExists()
        rule.onNodeWithText("SHA-256: ", substring = true).assertExists()
    }

    @Test
    fun acceptCompletesTheHandshakeAndTheSessionRuns() {
        connectAndWaitForPrompt()
        rule.onNodeWithText("Accept").performClick()
        // The badge is checked only after the view model reports a full session.
        rule.waitUntil(10_000) { vm.connectionState.value.isFullSession }
        rule.onNodeWithText("Accept").assertDoesNotExist()
        rule.onNodeWithText("🔒 TLS").assertExists()
    }

    @Test
    fun rejectLeavesTheAppOfflineWithTheErrorShown() {
        connectAndWaitForPrompt()
        rule.onNodeWithText("Reject").performClick()
        // Rejecting surfaces a "Failed: " message, and the offline checks run only once it is
        // shown.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Failed: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("OFFLINE").assertExists()
        assertFalse(vm.connectionState.value.isConnected)
    }

    @Test
    fun withoutVerificationThereIsNoPromptAndTheBadgeShowsUnverified() {
        vm.connect("127.0.0.1", host.port, useTls = true, tlsVerifyCert = false)
        rule.waitUntil(10_000) { vm.connectionState.value.isFullSession }
        rule.onNodeWithText("Accept").assertDoesNotExist()
        // The open padlock, unlike the closed one in the accept test, marks a TLS session whose
        // certificate was not verified.
        rule.onNodeWithText("🔓 TLS").assertExists()
    }
}
