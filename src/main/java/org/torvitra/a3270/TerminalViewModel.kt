/*
 * Connects to a 3270 host, turns terminal activity into StateFlows for the UI, and queues keyboard
 * actions onto a single worker thread. connect builds a ConnectionConfig from the arguments, the
 * host string and the stored settings, creates the client and registers listeners; those listeners
 * copy connection state, screen contents, cursor and keyboard lock into the flows. Each keyboard
 * method only posts a TerminalInputAction, and one coroutine on the input executor applies the
 * actions in order against the current client. A certificate callback blocks the connecting thread
 * until resolveUntrustedCert answers the published prompt. File transfers go through a
 * FileTransfer coordinator bound to the current client, and connect, disconnect and onCleared
 * clear it.
 */
package org.torvitra.a3270

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.Executors
import java.util.logging.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.quamenex.ConnectionConfig
import org.quamenex.ConnectionState
import org.quamenex.Telnet3270Client
import org.quamenex.TerminalModel
import org.quamenex.ft.FTConfig
import org.quamenex.graphics.GraphicsMode
import org.quamenex.listener.ConnectionListener
import org.quamenex.listener.ScreenUpdateListener
import org.quamenex.protocol.DS3270Constants
import org.quamenex.screen.ScreenBuffer
import org.torvitra.a3270.ft.FileTransfer
import org.torvitra.a3270.service.TerminalService
import org.torvitra.a3270.storage.AppSettings

/**
 * Bridges the lib3270j terminal client to the UI through StateFlows.
 */
class TerminalViewModel(application: Application) : AndroidViewModel(application) {

    private val log = Logger.getLogger(TerminalViewModel::class.java.name)

    /**
     * One thread means actions apply one at a time and in the order they were sent, so typed text
     * and AIDs never interleave.
     */
    private val inputExecutor = Executors.newSingleThreadExecutor()
    private val inputDispatcher = inputExecutor.asCoroutineDispatcher()
    /**
     * UNLIMITED capacity means trySend only fails once the channel is closed in onCleared; after
     * that, key presses are dropped silently.
     */
    private val inputChannel = Channel<TerminalInputAction>(Channel.UNLIMITED)

    /**
     * Volatile because connect and disconnect write it on IO threads while the input thread reads
     * it in processInputAction.
     */
    @Volatile
    var client: Telnet3270Client? = null
        private set
    /**
     * Created lazily by startFileTransfer for the current client and set back to null by connect,
     * disconnect and onCleared, so a coordinator never outlives its session.
     */
    private var fileTransferCoordinator: FileTransfer? = null

    // --- Reactive state flows ---

    private val _connectionState = MutableStateFlow(ConnectionState.NOT_CONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _screenBuffer = MutableStateFlow<ScreenBuffer?>(null)
    val screenBuffer: StateFlow<ScreenBuffer?> = _screenBuffer.asStateFlow()

    /**
     * Placeholder size until connect sets the model's defaults or a screen update reports the
     * buffer's real size.
     */
    private val _rows = MutableStateFlow(24)
    val rows: StateFlow<Int> = _rows.asStateFlow()

    private val _cols = MutableStateFlow(80)
    val cols: StateFlow<Int> = _cols.asStateFlow()

    private val _cursorAddress = MutableStateFlow(0)
    val cursorAddress: StateFlow<Int> = _cursorAddress.asStateFlow()

    private val _oiaText = MutableStateFlow("Disconnected")
    val oiaText: StateFlow<String> = _oiaText.asStateFlow()

    /**
     * Holds a timestamp rather than a counter; collectors only need the value to differ from the
     * previous one to redraw.
     */
    private val _screenVersion = MutableStateFlow(0L)
    val screenVersion: StateFlow<Long> = _screenVersion.asStateFlow()

    private val _isKeyboardLocked = MutableStateFlow(false)
    val isKeyboardLocked: StateFlow<Boolean> = _isKeyboardLocked.asStateFlow()

    private val _maskHiddenInput = MutableStateFlow(AppSettings.isMaskHiddenInputEnabled(application))
    val maskHiddenInput: StateFlow<Boolean> = _maskHiddenInput.asStateFlow()

    private val _cursorBlink = MutableStateFlow(AppSettings.isCursorBlinkEnabled(application))
    val cursorBlink: StateFlow<Boolean> = _cursorBlink.asStateFlow()

    private val _hapticFeedback = MutableStateFlow(AppSettings.isHapticFeedbackEnabled(application))
    val hapticFeedback: StateFlow<Boolean> = _hapticFeedback.asStateFlow()

    private val _verifyCerts = MutableStateFlow(AppSettings.isVerifyCertsEnabled(application))
    val verifyCerts: StateFlow<Boolean> = _verifyCerts.asStateFlow()

    private val _defaultGraphicsMode = MutableStateFlow(AppSettings.getDefaultGraphicsMode(application))
    val defaultGraphicsMode: StateFlow<String> = _defaultGraphicsMode.asStateFlow()

    private val _isTlsActive = MutableStateFlow(false)
    val isTlsActive: StateFlow<Boolean> = _isTlsActive.asStateFlow()

    /**
     * Starts true and is overwritten on every connect with whether certificate checking is on for
     * that session.
     */
    private val _isTlsVerified = MutableStateFlow(true)
    val isTlsVerified: StateFlow<Boolean> = _isTlsVerified.asStateFlow()

    /**
     * Non-null while a certificate prompt is waiting; the UI should show it and answer through
     * resolveUntrustedCert.
     */
    private val _untrustedCertPrompt = MutableStateFlow<UntrustedCertPromptState?>(null)
    val untrustedCertPrompt: StateFlow<UntrustedCertPromptState?> = _untrustedCertPrompt.asStateFlow()

    /**
     * Writes each value to AppSettings first, then publishes it. The certificate callback reads
     * the verify setting again when it runs, so a change here affects the next certificate check,
     * even within a session that is already open.
     */
    fun updateSettings(maskHidden: Boolean, blink: Boolean, haptic: Boolean, verifyCertsVal: Boolean = true, defaultGraphicsVal: String = "BOTH") {
        AppSettings.setMaskHiddenInputEnabled(getApplication(), maskHidden)
        AppSettings.setCursorBlinkEnabled(getApplication(), blink)
        AppSettings.setHapticFeedbackEnabled(getApplication(), haptic)
        AppSettings.setVerifyCertsEnabled(getApplication(), verifyCertsVal)
        AppSettings.setDefaultGraphicsMode(getApplication(), defaultGraphicsVal)
        _maskHiddenInput.value = maskHidden
        _cursorBlink.value = blink
        _hapticFeedback.value = haptic
        _verifyCerts.value = verifyCertsVal
        _defaultGraphicsMode.value = defaultGraphicsVal
    }

    // --- File Transfer State ---

    private val _ftState = MutableStateFlow(FTProgressState())
    val ftState: StateFlow<FTProgressState> = _ftState.asStateFlow()

    /**
     * Set from outside; the screen listener reads it to decide whether a content change raises a
     * notification.
     */
    var isAppInBackground: Boolean = false


    /**
     * Baseline for change detection, reset to 0 on each connect so the old session's screen cannot
     * count as a change.
     */
    private var lastScreenContentHash: Int = 0
    private var hasInitialScreenLoaded: Boolean = false
    private var currentHost: String = ""
    private var activeHostType: String = "TSO"

    init {
        // Consumer loop that runs until onCleared closes the channel. After one blocking receive
        // it drains everything already queued, then publishes cursor and version once per batch. A
        // pasted line and several key presses therefore cause one redraw, not one per action.
        viewModelScope.launch(inputDispatcher) {
            for (action in inputChannel) {
                processInputAction(action)
                while (true) {
                    val next = inputChannel.tryReceive().getOrNull() ?: break
                    processInputAction(next)
                }
                // Without a session the actions changed nothing, so there is nothing to publish.
                client?.let {
                    _cursorAddress.value = it.screenBuffer.cursorAddress
                    _screenVersion.value = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Applies one action to the client's input processor and screen buffer. Several actions first
     * clear the keyboard lock, so input is accepted even while the host still has it locked. Any
     * exception is logged and swallowed, so one bad action does not stop the consumer loop.
     */
    private fun processInputAction(action: TerminalInputAction) {
        val c = client ?: return
        val ip = c.inputProcessor
        val buf = c.screenBuffer
        try {
            when (action) {
                is TerminalInputAction.TypeText -> {
                    log.info("TypeText: length=${action.text.length}, curAddr=${buf.cursorAddress}, formatted=${buf.isFormatted}")
                    ip.setKeyboardLocked(false)
                    // A CR LF line ending is one Enter.
                    for (ch in action.text.replace("\r\n", "\n")) {
                        when {
                            ch == '\n' || ch == '\r' -> {
                                ip.setKeyboardLocked(false)
                                ip.sendAid(0x7D)
                            }
                            // Characters below 0x20 other than CR and LF (tab, for instance) fall
                            // through the when and are dropped.
                            ch.code >= 0x20 -> {
                                var curAddr = buf.cursorAddress
                                // On a formatted screen, typing on a protected position or on the
                                // attribute byte itself would be refused, so the cursor first
                                // moves to the next unprotected position and the character lands
                                // there.
                                if (buf.isFormatted) {
                                    val faVal = buf.getFieldAttributeAt(curAddr)
                                    val isProtected = DS3270Constants.faIsProtected(faVal.toInt() and 0xFF)
                                    if (isProtected || buf.getCell(curAddr).isFieldAttribute) {
                                        curAddr = buf.findNextUnprotected(curAddr)
                                        buf.cursorAddress = curAddr
                                    }
                                }
                                ip.typeCharacter(ch)
                                log.info("After typeCharacter: newAddr=${buf.cursorAddress}")
                            }
                        }
                    }
                }
                is TerminalInputAction.SendAid -> {
                    ip.setKeyboardLocked(false)
                    ip.sendAid(action.aidCode)
                }
                is TerminalInputAction.Backspace -> { ip.setKeyboardLocked(false); ip.backspace() }
                is TerminalInputAction.DeleteChar -> { ip.setKeyboardLocked(false); ip.deleteChar() }
                is TerminalInputAction.Tab -> { ip.tab() }
                is TerminalInputAction.BackTab -> { ip.backTab() }
                is TerminalInputAction.CursorLeft -> { ip.cursorLeft() }
                is TerminalInputAction.CursorRight -> { ip.cursorRight() }
                is TerminalInputAction.CursorUp -> { ip.cursorUp() }
                is TerminalInputAction.CursorDown -> { ip.cursorDown() }
                is TerminalInputAction.CursorHome -> { ip.cursorHome() }
                is TerminalInputAction.EraseEof -> { ip.setKeyboardLocked(false); ip.eraseEof() }
                is TerminalInputAction.EraseInput -> { ip.setKeyboardLocked(false); ip.eraseInput() }
                is TerminalInputAction.Newline -> { ip.newline() }
                is TerminalInputAction.Reset -> { ip.reset() }
                is TerminalInputAction.SetCursor -> {
                    // Buffer addresses are row-major cells; for a 24x80 model maxPos is 1920, so
                    // 0..1919 are accepted and anything else is ignored without error.
                    val maxPos = buf.rows * buf.cols
                    if (action.baddr in 0 until maxPos) {
                        buf.cursorAddress = action.baddr
                    }
                }
            }
        } catch (e: Exception) {
            log.warning("Error processing input action: ${e.message}")
        }
    }

    /**
     * Completes the pending deferred, which releases the certificate callback blocked in
     * runBlocking, then clears the prompt. With no pending prompt it does nothing, so a second
     * call for the same prompt has no effect.
     */
    fun resolveUntrustedCert(accept: Boolean) {
        try {
            _untrustedCertPrompt.value?.let {
                it.deferred.complete(accept)
                _untrustedCertPrompt.value = null
            }
        } catch (t: Throwable) {
            log.warning("Error resolving untrusted cert: ${t.message}")
        }
    }

    /**
     * The field resets run at once on the caller's thread; the teardown of any old session and the
     * new connection run later on an IO coroutine. A failure anywhere in that coroutine ends with
     * NOT_CONNECTED and a "Failed:" status text instead of an exception to the caller.
     */
    fun connect(host: String, port: Int = 23, modelNum: Int = 2, luName: String = "", hostType: String = "TSO", useTls: Boolean = false, tlsVerifyCert: Boolean = true, tn3270e: Boolean = true, graphicsModeStr: String = "BOTH") {
        currentHost = host
        activeHostType = hostType
        lastScreenContentHash = 0
        hasInitialScreenLoaded = false
        fileTransferCoordinator = null
        _ftState.value = FTProgressState()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Any previous client is disconnected and dropped before the new one is built, so
                // two sessions never share the listeners and flows.
                if (client != null || _connectionState.value.isConnected) {
                    try { client?.disconnect() } catch (_: Exception) { }
                    client = null
                    _connectionState.value = ConnectionState.NOT_CONNECTED
                }

                // Only 3, 4 and 5 choose another model; 2 and any other number, such as 0 or 7,
                // give IBM_3279_2.
                val model = when (modelNum) {
                    3 -> TerminalModel.IBM_3279_3
                    4 -> TerminalModel.IBM_3279_4
                    5 -> TerminalModel.IBM_3279_5
                    else -> TerminalModel.IBM_3279_2
                }
                
                // The host string may override the port, TLS and TN3270E settings.
                val parsedConfig = ConnectionConfig.parseHostString(host, port, model)
                
                val effectiveHost = parsedConfig.host
                val effectivePort = parsedConfig.port
                // TLS is on if either the argument or the host string asks for it. TN3270E needs
                // both, and certificate checking needs both the per-connection flag and the global
                // setting. For example, with useTls false and a host string that enables TLS, TLS
                // is used; with tlsVerifyCert true but the global setting off, certificates are
                // not checked.
                val effectiveTls = useTls || parsedConfig.isUseTls
                val effectiveTn3270e = tn3270e && parsedConfig.isTn3270eEnabled
                val globalVerify = AppSettings.isVerifyCertsEnabled(getApplication())
                val effectiveVerify = tlsVerifyCert && globalVerify
                val gMode = GraphicsMode.fromString(graphicsModeStr)

                _isTlsActive.value = effectiveTls
                _isTlsVerified.value = effectiveVerify

                // Update OIA immediately to show connecting state
                _oiaText.value = "Connecting to $effectiveHost:$effectivePort" + (if (effectiveTls) " [TLS]" else "") + "..."

                // A fresh config is built from the resolved values instead of reusing
                // parsedConfig, so only the settings set below reach the client.
                val config = ConnectionConfig(effectiveHost, effectivePort, model)
                if (luName.isNotBlank()) {
                    config.setLuName(luName)
                }
                config.setUseTls(effectiveTls)
                config.setTlsVerifyCert(effectiveVerify)
                config.setTn3270eEnabled(effectiveTn3270e)
                config.setGraphicsMode(gMode)

                // Set the visual certificate verifier callback
                config.setCertificateVerifier { chain, authType, exception ->
                    val autoVerify = AppSettings.isVerifyCertsEnabled(getApplication())
                    if (!autoVerify) {
                        log.info("Certificate verification bypassed via global AppSettings")
                        true
                    } else {
                        log.info("Prompting user for untrusted certificate: $effectiveHost:$effectivePort")
                        val deferred = CompletableDeferred<Boolean>()
                        _untrustedCertPrompt.value = UntrustedCertPromptState(effectiveHost, effectivePort, chain, exception, deferred)
                        try {
                            val accepted = runBlocking { deferred.await() }
                            _untrustedCertPrompt.value = null
                            accepted
                        } catch (t: Throwable) {
                            log.warning("Certificate verifier prompt interrupted or failed: ${t.message}")
                            _untrustedCertPrompt.value = null
                            false
                        }
                    }
                }

                // Assigned to client before the listeners and connect run, so input actions queued
                // during the handshake already reach this client.
                val newClient = Telnet3270Client(config)
                client = newClient
                newClient.apply {
                    addConnectionListener(object : ConnectionListener {
                        override fun onConnectionStateChanged(
                            oldState: ConnectionState,
                            newState: ConnectionState
                        ) {
                            // Every state change is mirrored into the flow, and the status line
                            // text is rebuilt from the new state.
                            _connectionState.value = newState
                            
                            // The lock marks reflect the settings chosen at connect time, not a
                            // later answer to a certificate prompt.
                            val tlsText = if (effectiveTls) {
                                if (effectiveVerify) " [🔒 TLS]" else " [🔓 TLS/Unverified]"
                            } else ""

                            _oiaText.value = when {
                                newState.isFullSession -> "3270 Connected ($effectiveHost - $activeHostType)$tlsText"
                                newState.isHalfConnected -> "Connecting..."
                                else -> "Disconnected"
                            }
                        }

                        override fun onConnectionError(message: String) {
                            log.warning("Connection error: $message")
                            _oiaText.value = "Error: $message"
                        }
                    })
                    // Lock changes from the input processor reach the UI directly, not only
                    // through screen updates.
                    inputProcessor.setLockStateListener { locked ->
                        _isKeyboardLocked.value = locked
                    }
                    addScreenUpdateListener(object : ScreenUpdateListener {
                        // Runs on every host screen update. It publishes the buffer, size, cursor,
                        // lock state and a new version, lets an active file transfer inspect the
                        // screen, then compares a content hash to decide whether to send a
                        // background notification.
                        override fun onScreenUpdated() {
                            val buf = screenBuffer
                            _screenBuffer.value = buf
                            if (buf != null) {
                                _rows.value = buf.rows
                                _cols.value = buf.cols
                                _cursorAddress.value = buf.cursorAddress
                            }
                            _isKeyboardLocked.value = inputProcessor.isKeyboardLocked
                            // Bump version to trigger recomposition
                            _screenVersion.value = System.currentTimeMillis()

                            // Notify coordinator of screen update
                            fileTransferCoordinator?.onScreenUpdated()

                            val newHash = computeScreenContentHash(buf)
                            val contentChanged = newHash != lastScreenContentHash

                            // The first non-empty screen only sets the baseline hash; later changes
                            // raise a notification while the app is in the background.
                            if (!hasInitialScreenLoaded) {
                                // A zero hash, which a null buffer gives, is not taken as the
                                // baseline, so the first real screen sets it. Later, a screen
                                // update where only the cursor moved gives the same hash and
                                // raises nothing.
                                if (buf != null && newHash != 0) {
                                    hasInitialScreenLoaded = true
                                    lastScreenContentHash = newHash
                                }
                            } else if (contentChanged) {
                                lastScreenContentHash = newHash

                                if (isAppInBackground) {
                                    val snippet = extractScreenSnippet(buf)
                                    // Falls back to a fixed label when no host was given.
                                    val activeHost = currentHost.ifBlank { "Mainframe" }
                                    TerminalService.notifyScreenUpdate(getApplication(), activeHost, snippet)
                                }
                            }
                        }

                        override fun onSoundAlarm() {
                            log.fine("Sound Alarm")
                        }
                    })
                }

                // Build initial state
                _rows.value = model.defaultRows
                _cols.value = model.defaultCols
                _screenBuffer.value = newClient.screenBuffer

                // Trigger connection.
                newClient.connect()
            } catch (e: Throwable) {
                log.severe("Failed to connect: ${e.message}")
                _connectionState.value = ConnectionState.NOT_CONNECTED
                _oiaText.value = "Failed: ${e.localizedMessage ?: e.message ?: "Connection error"}"
            }
        }
    }

    /**
     * The steps run in order on an IO coroutine: coordinator reset, client disconnect, then state
     * and status reset. If one throws, the later steps are skipped and only a warning is logged.
     */
    fun disconnect() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                fileTransferCoordinator?.reset()
                fileTransferCoordinator = null
                client?.disconnect()
                client = null
                _connectionState.value = ConnectionState.NOT_CONNECTED
                _oiaText.value = "Disconnected"
                _ftState.value = FTProgressState()
            } catch (e: Exception) {
                log.warning("Error disconnecting: ${e.message}")
            }
        }
    }

    // --- File Transfer Actions ---
    fun startFileTransfer(config: FTConfig, onResult: (String?) -> Unit = {}) {
        val c = client
        if (c == null || !_connectionState.value.isConnected) {
            val errMsg = "Terminal is not connected."
            _ftState.value = FTProgressState(isActive = false, message = errMsg, hasError = true)
            onResult(errMsg)
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Resolve a relative filename against the app-specific files directory
                val rawPath = config.localFilename
                // A relative name such as "data.txt" is resolved against the app's external files
                // directory, or the internal files directory when external storage is unavailable.
                // The resolved absolute path is written back into the caller's config object.
                if (!rawPath.startsWith("/")) {
                    val baseDir = getApplication<Application>().getExternalFilesDir(null) ?: getApplication<Application>().filesDir
                    val resolvedFile = File(baseDir, rawPath)
                    config.setLocalFilename(resolvedFile.absolutePath)
                }

                // The coordinator and its callback are built once per session and bound to the
                // client captured at the start of the call, so later transfers reuse them.
                if (fileTransferCoordinator == null) {
                    val callback = object : FileTransfer.FileTransferCallback {
                        override fun onTransferStarted() {
                            _ftState.value = FTProgressState(isActive = true, isRunning = false, bytesTransferred = 0, message = "Starting IND\$FILE transfer...")
                        }
                        override fun onTransferRunning() {
                            // Progress callbacks copy the current state and keep its other fields;
                            // complete and abort build a new state but carry the last byte count
                            // forward.
                            _ftState.value = _ftState.value.copy(isRunning = true, message = "Transfer in progress...")
                        }
                        override fun onBytesTransferred(bytesTransferred: Long) {
                            _ftState.value = _ftState.value.copy(bytesTransferred = bytesTransferred, message = "Transferring: $bytesTransferred bytes")
                        }
                        override fun onTransferComplete(message: String) {
                            _ftState.value = FTProgressState(isActive = false, isRunning = false, bytesTransferred = _ftState.value.bytesTransferred, message = message, hasError = false)
                        }
                        override fun onTransferAborted(error: String) {
                            _ftState.value = FTProgressState(isActive = false, isRunning = false, bytesTransferred = _ftState.value.bytesTransferred, message = "Transfer failed: $error", hasError = true)
                        }
                    }
                    fileTransferCoordinator = FileTransfer(c, callback)
                }

                val error = fileTransferCoordinator?.startTransfer(config)
                // An error returned by startTransfer is published as error state as well as being
                // passed to onResult.
                if (error != null) {
                    _ftState.value = FTProgressState(isActive = false, message = "Error: $error", hasError = true)
                }
                withContext(Dispatchers.Main) {
                    onResult(error)
                }
            } catch (e: Exception) {
                log.warning("Error in startFileTransfer: ${e.message}")
                _ftState.value = FTProgressState(isActive = false, message = "Transfer error: ${e.message}", hasError = true)
                withContext(Dispatchers.Main) {
                    onResult(e.message)
                }
            }
        }
    }

    /**
     * Does nothing when no transfer coordinator exists.
     */
    fun cancelFileTransfer() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                fileTransferCoordinator?.cancel()
            } catch (e: Exception) {
                log.warning("Error cancelling transfer: ${e.message}")
            }
        }
    }

    // --- Keyboard operations ---

    fun typeChar(ch: Char) {
        // All keyboard methods below only queue an action; the input thread applies it later
        // against whichever client is current then.
        inputChannel.trySend(TerminalInputAction.TypeText(ch.toString()))
    }

    /**
     * Empty strings are not queued, so a batch is never started without work.
     */
    fun typeString(text: String) {
        if (text.isNotEmpty()) {
            inputChannel.trySend(TerminalInputAction.TypeText(text))
        }
    }

    /** Paste string at cursor position */
    fun pasteString(text: String) {
        // Queues the same TypeText action as typeString, so line breaks in pasted text send AIDs
        // and protected positions are skipped as with typing.
        if (text.isNotEmpty()) {
            inputChannel.trySend(TerminalInputAction.TypeText(text))
        }
    }

    fun backspace() { inputChannel.trySend(TerminalInputAction.Backspace) }
    fun deleteChar() { inputChannel.trySend(TerminalInputAction.DeleteChar) }
    fun tab() { inputChannel.trySend(TerminalInputAction.Tab) }
    fun backTab() { inputChannel.trySend(TerminalInputAction.BackTab) }
    fun resetKeyboard() { inputChannel.trySend(TerminalInputAction.Reset) }
    fun eraseEof() { inputChannel.trySend(TerminalInputAction.EraseEof) }
    fun eraseInput() { inputChannel.trySend(TerminalInputAction.EraseInput) }
    fun newline() { inputChannel.trySend(TerminalInputAction.Newline) }
    fun sendAid(aidCode: Int) { inputChannel.trySend(TerminalInputAction.SendAid(aidCode)) }
    /**
     * The address is checked against the buffer size only when the action is processed.
     */
    fun setCursor(baddr: Int) { inputChannel.trySend(TerminalInputAction.SetCursor(baddr)) }

    fun cursorLeft() { inputChannel.trySend(TerminalInputAction.CursorLeft) }
    fun cursorUp() { inputChannel.trySend(TerminalInputAction.CursorUp) }
    fun cursorDown() { inputChannel.trySend(TerminalInputAction.CursorDown) }
    fun cursorRight() { inputChannel.trySend(TerminalInputAction.CursorRight) }
    fun cursorHome() { inputChannel.trySend(TerminalInputAction.CursorHome) }



    /**
     * Finds the most meaningful row (typically the last one) on a mainframe screen and extracts text.
     */
    private fun extractScreenSnippet(buf: ScreenBuffer?): String {
        // Builds the notification text. Rows shorter than four characters after trimming are
        // passed over, and the fixed message is used when there is no buffer or the size is zero.
        if (buf == null) return "Mainframe screen update received"
        val rowCount = buf.rows
        val colCount = buf.cols
        if (rowCount <= 0 || colCount <= 0) return "Mainframe screen update received"

        // Prioritize the lowest rows (skipping "***" and "===" lines), then the cursor's line,
        // then all rows bottom-up, and finally the first row.
        val cursorRow = (_cursorAddress.value / colCount).coerceIn(0, rowCount - 1)
        // For 24 rows this scans rows 23, 22 and 21; for a 2-row screen the floor of 1 leaves only
        // row 1. Row 0 is only used as the last fallback.
        val lowerBandStart = (rowCount - 3).coerceAtLeast(1)
        for (row in rowCount - 1 downTo lowerBandStart) {
            val text = getLineText(buf, row, colCount).trim()
            if (text.length >= 4 && !text.startsWith("***") && !text.startsWith("===")) {
                return text
            }
        }
        // Row 0 is left out here, so a cursor on the top row goes on to the bottom-up scan
        // instead.
        if (cursorRow > 0) {
            val text = getLineText(buf, cursorRow, colCount).trim()
            if (text.length >= 4) {
                return text
            }
        }
        // This pass accepts the "***" and "===" lines that the first pass skipped.
        for (row in rowCount - 1 downTo 1) {
            val text = getLineText(buf, row, colCount).trim()
            if (text.length >= 4) {
                return text
            }
        }
        return getLineText(buf, 0, colCount).trim().ifBlank { "Mainframe screen update received" }
    }

    /**
     * Extracts text from a specific row of the screen buffer.
     */
    private fun getLineText(buf: ScreenBuffer, row: Int, cols: Int): String {
        val sb = StringBuilder()
        for (col in 0 until cols) {
            val baddr = row * cols + col
            val cell = buf.getCell(baddr)

            if (cell == null || cell.isFieldAttribute) {
                sb.append(' ')
            } else {
                val ch = cell.ucs4
                // Spaces, control characters and 0x7F become spaces; characters above 0x7F are
                // kept as they are.
                if (ch.code < 0x21 || ch.code >= 0x7f) {
                    sb.append(if (ch.code > 0x7f) ch else ' ')
                } else {
                    sb.append(ch)
                }
            }
        }
        // Runs of whitespace collapse to one space, so column layout is lost but words stay apart.
        return sb.toString().replace("\\s+".toRegex(), " ").trim()
    }

    /**
     * Calculates a hash of the characters shown in the terminal buffer.
     * Field attributes, blanks, control characters and 0xFFFF cells are skipped,
     * so cursor movement alone does not change the hash.
     */
    private fun computeScreenContentHash(buffer: ScreenBuffer?): Int {
        if (buffer == null) return 0
        val sb = StringBuilder()
        // Every cell of the current buffer size is visited, so a change of screen size changes
        // which cells are read.
        val screenSize = buffer.rows * buffer.cols
        for (baddr in 0 until screenSize) {
            val cell = buffer.getCell(baddr)
            if (cell != null && !cell.isFieldAttribute) {
                val c = cell.ucs4
                // The same filter applies at every position, so only the sequence of shown
                // characters counts, not where on the screen they sit.
                if (c.code > 0x20 && c != 0xFFFF.toChar()) {
                    sb.append(c)
                }
            }
        }
        return sb.toString().hashCode()
    }

    /**
     * Returns the current host being connected.
     */
    fun getCurrentHost(): String = currentHost

    /**
     * Returns the active host type.
     */
    fun getActiveHostType(): String = activeHostType

    /**
     * Runs when the owner is destroyed. Closing the channel ends the consumer loop in init, and
     * shutting down the executor then ends its thread. The client is disconnected directly on the
     * calling thread, since viewModelScope is already cancelled here.
     */
    override fun onCleared() {
        super.onCleared()
        fileTransferCoordinator?.reset()
        fileTransferCoordinator = null
        client?.disconnect()
        inputChannel.close()
        inputExecutor.shutdown()
    }
}
