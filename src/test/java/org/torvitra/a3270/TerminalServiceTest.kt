/*
 * Checks that MainScreen starts TerminalService once a session is up. The service's ongoing
 * notification must name the host and open MainActivity. Screen updates may notify only while the
 * activity is in the background, and disconnecting must stop the service. Robolectric only records
 * service starts and stops, so the test builds the service itself from the recorded intent and
 * reads notifications through the shadow NotificationManager.
 */
package org.torvitra.a3270

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.torvitra.a3270.service.TerminalService
import stubs.Tn3270Host

@RunWith(AndroidJUnit4::class)
class TerminalServiceTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A new host is made for each test instance and closed by stopHost.
     */
    private val host = Tn3270Host(0, false, null)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun stopHost() = host.close()

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** The last intent MainScreen sent to start the service, or null. */
    private fun lastStarted(): Intent? {
        var last: Intent? = null
        // Each nextStartedService call removes one recorded intent, and a null ends the loop, so
        // the loop drains the queue and returns the last intent.
        while (true) last = shadowOf(app).nextStartedService ?: return last
    }

    @Test
    fun serviceRunsWhileConnectedAndBackgroundScreensNotify() {
        val vm = ViewModelProvider(rule.activity)[TerminalViewModel::class.java]
        vm.connect("127.0.0.1", host.port)
        // Cursor address 7 marks the painted logon screen; waiting for idle then lets MainScreen
        // react to the connection and start the service.
        rule.waitUntil(10_000) { vm.connectionState.value.isFullSession && vm.cursorAddress.value == 7 }
        rule.waitForIdle()

        // Robolectric records the start; the service itself is run here from that intent.
        val started = lastStarted()!!
        assertEquals(TerminalService::class.java.name, started.component!!.className)
        // startCommand gets no flags and start id 1.
        val service = Robolectric.buildService(TerminalService::class.java, started).create().startCommand(0, 1)
        val ongoing = notifications.getNotification(TerminalService.SESSION_NOTIFICATION_ID)
        assertEquals("Connected to 127.0.0.1", ongoing.title())
        assertEquals(R.drawable.ic_notification, ongoing.smallIcon.resId)
        // The notification's content intent must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(ongoing.contentIntent).savedIntent.component!!.className)

        // In the foreground a new screen posts nothing.
        vm.sendAid(0x7D)
        // The cursor reaching 1774 shows the host's next screen arrived while the activity was
        // still resumed.
        rule.waitUntil(10_000) { vm.cursorAddress.value == 1774 }
        assertNull(notifications.getNotification(TerminalService.SCREEN_UPDATE_NOTIFICATION_ID))

        // Moving the activity to CREATED stops it, so the app counts as in the background for the
        // next screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        vm.sendAid(0x6D) // CLEAR: the host repaints the logon screen
        rule.waitUntil(10_000) { notifications.getNotification(TerminalService.SCREEN_UPDATE_NOTIFICATION_ID) != null }
        val update = notifications.getNotification(TerminalService.SCREEN_UPDATE_NOTIFICATION_ID)
        assertEquals("127.0.0.1", update.title())
        // The update notification's text is the host's instruction line from the repainted logon
        // screen.
        assertEquals("Type any user and password, then press ENTER. PF3 logs off.", update.text())
        assertEquals(R.drawable.ic_notification, update.smallIcon.resId)

        // Back in the foreground, disconnecting must make MainScreen ask for TerminalService to
        // stop.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        vm.disconnect()
        rule.waitUntil(10_000) { !vm.connectionState.value.isConnected }
        rule.waitForIdle()
        assertEquals(TerminalService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The built service is destroyed by hand, since Robolectric only recorded the stop; its
        // ongoing notification must then be gone.
        service.destroy()
        assertNull(notifications.getNotification(TerminalService.SESSION_NOTIFICATION_ID))
    }
}
