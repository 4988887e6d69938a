package org.torvitra.a3270.ft

import java.io.File
import java.io.IOException
import org.quamenex.Telnet3270Client
import org.quamenex.ft.FTConfig
import org.quamenex.ft.FTConstants.FTState
import org.quamenex.ft.FTDft

/**
 * Runs IND$FILE transfers for one client: types the command into the host's input field, lets the
 * library's FTDft answer the host's DFT requests and reports the progress to the callback.
 */
class FileTransfer(
    private val client: Telnet3270Client,
    private val callback: FileTransferCallback
) : FTDft.FTDftListener {

    interface FileTransferCallback {
        fun onTransferStarted()
        fun onTransferRunning()
        fun onBytesTransferred(bytesTransferred: Long)
        fun onTransferComplete(message: String)
        fun onTransferAborted(error: String)
    }

    private lateinit var ftConfig: FTConfig
    private lateinit var file: File

    @Volatile
    private var ftDft: FTDft? = null

    @Volatile
    private var current = FTState.NOT_RUNNING

    // Set by the Close of the data stream; the host's message that follows it gives the result.
    @Volatile
    private var dataClosed = false

    private var bytes = 0L

    /** Returns an error message, or null when the command has gone to the host. */
    fun startTransfer(config: FTConfig): String? {
        config.validate()?.let { return it }
        val input = client.inputProcessor
        // Clears the input field at (or after) the cursor; fails while the keyboard is locked.
        if (input.kybdPrime() < 0) {
            return "Keyboard locked or no input field for the IND\$FILE command"
        }
        ftConfig = config
        file = File(config.localFilename)
        val dft = FTDft(input, client.translator, this)
        try {
            dft.initTransfer(file)
        } catch (e: IOException) {
            return "Cannot open ${file.path}: ${e.message}"
        }
        ftDft = dft
        dataClosed = false
        bytes = 0
        client.dataStreamProcessor.setFTDft(dft)
        input.emulateInput(config.buildCommand())
        current = FTState.AWAIT_START
        callback.onTransferStarted()
        input.sendAid(0x7D)
        return null
    }

    /** The abort goes out with FTDft's next reply to the host. */
    fun cancel() {
        if (current == FTState.RUNNING) current = FTState.ABORT_WAIT
    }

    fun reset() {
        current = FTState.NOT_RUNNING
        detach()
    }

    /**
     * Called on every screen update. DFT records leave the keyboard locked; a Write from the host
     * unlocks it and ends the host's part: a command the host rejected (no transfer opened), a
     * transfer closed without a message, or the end of a reported one.
     */
    fun onScreenUpdated() {
        if (ftDft == null || client.inputProcessor.isKeyboardLocked) return
        when (current) {
            FTState.AWAIT_START -> aborted("The host did not start the transfer")
            FTState.RUNNING, FTState.ABORT_WAIT -> if (dataClosed) completed(null) else return
            else -> {}
        }
        current = FTState.NOT_RUNNING
        detach()
    }

    private fun detach() {
        ftDft?.cleanup()
        client.dataStreamProcessor.setFTDft(null)
        ftDft = null
    }

    private fun completed(message: String?) {
        current = FTState.NOT_RUNNING
        ftDft?.cleanup()
        callback.onTransferComplete(message ?: "Transfer complete: $bytes bytes")
    }

    private fun aborted(reason: String) {
        current = FTState.NOT_RUNNING
        ftDft?.cleanup()
        callback.onTransferAborted(reason)
    }

    // --- FTDft.FTDftListener ---

    override fun getConfig(): FTConfig = ftConfig

    override fun getLocalFile(): File = file

    override fun getCurrentState(): FTState = current

    override fun setState(state: FTState) {
        current = state
    }

    override fun onDftRunning() {
        if (current != FTState.AWAIT_START) return
        current = FTState.RUNNING
        callback.onTransferRunning()
    }

    override fun onBytesTransferred(bytesTransferred: Long) {
        bytes = bytesTransferred
        callback.onBytesTransferred(bytesTransferred)
    }

    // FTDft signals completion on the data stream's Close (with null) and again with the host's
    // message; the first only closes the local file.
    override fun onTransferComplete(filename: String?) {
        when (current) {
            FTState.RUNNING, FTState.ABORT_WAIT ->
                if (dataClosed) completed(filename) else { dataClosed = true; ftDft?.cleanup() }
            FTState.AWAIT_START -> completed(filename)
            else -> {} // the Close after an abort, or after the result was reported
        }
    }

    override fun onTransferAborted(reason: String) {
        when (current) {
            FTState.ABORT_WAIT -> {
                // FTDft has sent the abort; what the host sends after it is ignored.
                current = FTState.ABORT_SENT
                ftDft?.cleanup()
                callback.onTransferAborted(reason)
            }
            FTState.AWAIT_START, FTState.RUNNING -> aborted(reason)
            else -> {}
        }
    }
}
