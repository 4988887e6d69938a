/*
 * Runs IND$FILE transfers through TerminalViewModel against a plain Tn3270Host whose data sets
 * live in a temporary folder. Each test gets a fresh host and view model, presses ENTER on the
 * logon screen to reach the command screen, and disconnects afterwards. waitFor polls a condition
 * while idling Robolectric's main looper. transfer starts a TSO transfer and waits for the start
 * callback. It then waits until the progress state holds a final message, no transfer is active
 * and the keyboard is unlocked, and returns that state.
 */
package org.torvitra.a3270.ft

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.quamenex.ft.FTConfig
import org.robolectric.Shadows.shadowOf
import org.torvitra.a3270.FTProgressState
import org.torvitra.a3270.TerminalViewModel
import stubs.Tn3270Host

@RunWith(AndroidJUnit4::class)
class FileTransferTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var host: Tn3270Host
    private lateinit var vm: TerminalViewModel

    @Before
    fun connect() {
        host = Tn3270Host(0, false, tmp.newFolder("datasets"))
        vm = TerminalViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.connect("127.0.0.1", host.port)
        // Waiting for both the text and an unlocked keyboard keeps the ENTER below from being sent
        // while input is locked.
        waitFor { screenText().contains("USER:") && unlocked() }
        // 0x7D is ENTER; the host answers any ENTER with the echo screen that ends in "COMMAND
        // ===>".
        vm.sendAid(0x7D)
        waitFor { screenText().contains("COMMAND ===>") && unlocked() }
    }

    @After
    fun close() {
        vm.disconnect()
        host.close()
    }

    private fun screenText(): String {
        val buf = vm.client?.screenBuffer ?: return ""
        // Cells are flattened row by row into one string, so a contains check finds text anywhere
        // on the screen.
        return (0 until buf.rows * buf.cols).map { buf.getCell(it).ucs4 }.joinToString("")
    }

    /**
     * The comparison with false also yields false when there is no client or input processor yet.
     */
    private fun unlocked() = vm.client?.inputProcessor?.isKeyboardLocked == false

    private fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            // The deadline is checked only after the condition fails, so a condition that is
            // already true never times out.
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Runs tasks queued on the main looper so that state changes posted there can happen
            // while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    // As FileTransferDialog builds it.
    private fun transfer(hostFile: String, local: File, receive: Boolean, ascii: Boolean): FTProgressState {
        var started = false
        vm.startFileTransfer(FTConfig().apply {
            hostFilename = hostFile; localFilename = local.absolutePath; setReceive(receive); setAscii(ascii)
            hostType = FTConfig.HostType.TSO; setOverwrite(true)
        }) { started = true }
        // The state left by a previous transfer already meets the end condition below, so the
        // start callback must run first.
        waitFor { started }
        waitFor { vm.ftState.value.let { it.message.isNotEmpty() && !it.isActive && !it.isRunning } && unlocked() }
        return vm.ftState.value
    }

    @Test
    fun sendAndReceiveAsciiAndBinary() {
        val text = tmp.newFile("a.txt").apply { writeText("HELLO WORLD\nSECOND LINE\n\nLAST\n") }
        val sent = transfer("USER.TEXT", text, receive = false, ascii = true)
        assertFalse(sent.message, sent.hasError)
        // The host ends a successful transfer with its TRANS03 message.
        assertTrue(sent.message, sent.message.startsWith("TRANS03"))
        val textBack = File(tmp.root, "a2.txt")
        assertFalse(transfer("USER.TEXT", textBack, receive = true, ascii = true).hasError)
        // The blank line and the final newline must survive the host's conversion to EBCDIC
        // records and back.
        assertEquals(text.readText(), textBack.readText())

        // Because 7 and 256 share no factor, (it * 7) covers every byte value; 10,000 bytes span
        // five of the host's 2000-byte GET chunks.
        val data = ByteArray(10_000) { (it * 7).toByte() }
        val bin = tmp.newFile("b.bin").apply { writeBytes(data) }
        assertFalse(transfer("USER.BIN", bin, receive = false, ascii = false).hasError)
        val binBack = File(tmp.root, "b2.bin")
        val got = transfer("USER.BIN", binBack, receive = true, ascii = false)
        assertFalse(got.hasError)
        // bytesTransferred must equal the file size, 10,000.
        assertEquals(data.size.toLong(), got.bytesTransferred)
        assertArrayEquals(data, binBack.readBytes())
    }

    @Test
    fun cancelReportsAborted() {
        // 8 shl 20 is 8,388,608 zero bytes.
        val big = tmp.newFile("big.bin").apply { writeBytes(ByteArray(8 shl 20)) }
        // No host type or overwrite is set here, so FTConfig's defaults apply.
        vm.startFileTransfer(FTConfig().apply {
            hostFilename = "USER.BIG"; localFilename = big.absolutePath; setReceive(false); setAscii(false)
        })
        val end = System.currentTimeMillis() + 10_000
        // Busy-waits, without idling the looper, until the state reports running; it fails after
        // ten seconds.
        while (!vm.ftState.value.isRunning) assertTrue(System.currentTimeMillis() < end)
        vm.cancelFileTransfer()
        waitFor { !vm.ftState.value.isRunning && unlocked() }
        val state = vm.ftState.value
        // A cancelled transfer must end as an error whose message mentions "cancelled".
        assertTrue(state.message, state.hasError && state.message.contains("cancelled"))
    }

    @Test
    fun receivingUnknownDataSetEndsWithHostError() {
        // A GET of a missing data set makes the host reply with a TRANS14 error that names the
        // data set.
        val state = transfer("NO.SUCH.DATA", File(tmp.root, "x.txt"), receive = true, ascii = true)
        assertTrue(state.hasError)
        assertTrue(state.message, state.message.contains("NO.SUCH.DATA"))
    }
}
