package org.quamenex;

import java.io.IOException;
import java.util.logging.Logger;

import javax.net.ssl.SSLSession;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.datastream.DataStreamProcessor;
import org.quamenex.graphics.GocaDecoder;
import org.quamenex.graphics.GraphicsPlane;
import org.quamenex.graphics.ProgramSymbolManager;
import org.quamenex.input.InputProcessor;
import org.quamenex.listener.ConnectionListener;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetConnection;
import org.quamenex.telnet.TelnetFSM;
import org.quamenex.tls.TlsCertificateVerifier;

/**
 * Main client interface for 3270 host communication over TCP/IP.
 *
 * <p>Connects to a TN3270/TN3270E host via Telnet, negotiates
 * terminal options, and processes 3270 data streams.
 *
 * <p>Usage:
 * <pre>{@code
 * ConnectionConfig config = new ConnectionConfig("mainframe.example", 23);
 * Telnet3270Client client = new Telnet3270Client(config);
 * client.connect();
 *
 * // Send data, read screen...
 *
 * client.disconnect();
 * }</pre>
 */
public class Telnet3270Client {

    private static final Logger log = Logger.getLogger(Telnet3270Client.class.getName());

    private final ConnectionConfig config;
    private final EbcdicTranslator translator;
    private final ScreenBuffer screenBuffer;
    private final DataStreamProcessor dsProcessor;
    private final TelnetFSM fsm;
    private final InputProcessor inputProcessor;

    /** Active connection; null when not connected. */
    private TelnetConnection connection;

    public Telnet3270Client(ConnectionConfig config) {
        this.config = config;
        this.translator = new EbcdicTranslator();
        // The screen size comes from the model at construction. Changing the config's model later
        // does not resize this buffer.
        this.screenBuffer = new ScreenBuffer(config.getModel(), translator);
        this.dsProcessor = new DataStreamProcessor(screenBuffer, translator);
        // The graphics mode is read once here. Later changes to the config do not reach the query
        // reply builder.
        this.dsProcessor.getQueryReplyBuilder().setGraphicsMode(config.getGraphicsMode());

        // Build FSM and wire input
        this.fsm = new TelnetFSM(config, screenBuffer, dsProcessor);
        // The FSM must exist first, because both the input processor and the data stream output
        // sender are wired to it.
        this.inputProcessor = new InputProcessor(screenBuffer, translator, fsm);
        dsProcessor.setOutputSender(fsm::send3270Data);
        dsProcessor.setInputProcessor(inputProcessor);
        inputProcessor.setGraphicsPlane(dsProcessor.getGraphicsPlane());
    }

    /**
     * Connects to the 3270 host.
     * @throws IOException on connection failure
     */
    public void connect() throws IOException {
        log.info("Connecting to " + config.getHost() + ":" + config.getPort()
                + " model=" + config.getModel());
        // Each call builds a fresh TelnetConnection. The FSM is handed the connection before it
        // opens; connect() resets the FSM before its reader thread starts.
        connection = new TelnetConnection(config, fsm);
        fsm.setConnection(connection);
        connection.connect();
    }

    /**
     * Disconnects from the host.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        // Runs even when no connection is held, so the FSM is notified on every call.
        fsm.onDisconnect();
    }

    /**
     * @return true if currently connected
     */
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    // --- Listener registration ---

    public void addConnectionListener(ConnectionListener l) {
        fsm.addConnectionListener(l);
    }

    public void addScreenUpdateListener(ScreenUpdateListener l) {
        // The same listener is also added to the data stream processor, so it receives updates
        // raised by either one.
        fsm.addScreenUpdateListener(l);
        // Also register directly on the data stream processor
        dsProcessor.addScreenUpdateListener(l);
    }

    // --- Accessors ---

    public ScreenBuffer getScreenBuffer() { return screenBuffer; }
    public EbcdicTranslator getTranslator() { return translator; }
    public ConnectionState getConnectionState() { return fsm.getConnectionState(); }
    public InputProcessor getInputProcessor() { return inputProcessor; }
    public DataStreamProcessor getDataStreamProcessor() { return dsProcessor; }
    public ConnectionConfig getConfig() { return config; }

    /**
     * Sets the TLS certificate verifier. Must be called before connect().
     */
    public void setTlsCertificateVerifier(TlsCertificateVerifier verifier) {
        // Writes into the shared config object, so any other client built from the same config
        // sees this verifier too.
        config.setCertificateVerifier(verifier);
    }

    /** Returns the TLS session of the current connection, or null without one. */
    public SSLSession getSslSession() {
        return connection != null ? connection.getSslSession() : null;
    }

    // --- Input methods ---

    /**
     * Types a single character at the cursor (keyboard emulation).
     */
    public void typeCharacter(char ch) {
        inputProcessor.typeCharacter(ch);
    }

    public void typeString(String s) {
        // Sends UTF-16 chars one at a time, so a supplementary character arrives as two separate
        // surrogate calls.
        for (char ch : s.toCharArray()) {
            inputProcessor.typeCharacter(ch);
        }
    }

    /**
     * Performs input emulation with the given text.
     */
    public void emulateInput(String s) {
        inputProcessor.emulateInput(s);
    }

    // --- AID keys ---

    public void sendEnter() { inputProcessor.sendAid(0x7D); }

    /**
     * Numbers outside 1-24 return without sending anything. The codes are not one contiguous
     * range: PF10-12, PF13-21 and PF22-24 each jump to a new block.
     */
    public void sendPF(int number) {
        int aid;
        switch (number) {
            case 1: aid = 0xF1; break;
            case 2: aid = 0xF2; break;
            case 3: aid = 0xF3; break;
            case 4: aid = 0xF4; break;
            case 5: aid = 0xF5; break;
            case 6: aid = 0xF6; break;
            case 7: aid = 0xF7; break;
            case 8: aid = 0xF8; break;
            case 9: aid = 0xF9; break;
            case 10: aid = 0x7A; break;
            case 11: aid = 0x7B; break;
            case 12: aid = 0x7C; break;
            case 13: aid = 0xC1; break;
            case 14: aid = 0xC2; break;
            case 15: aid = 0xC3; break;
            case 16: aid = 0xC4; break;
            case 17: aid = 0xC5; break;
            case 18: aid = 0xC6; break;
            case 19: aid = 0xC7; break;
            case 20: aid = 0xC8; break;
            case 21: aid = 0xC9; break;
            case 22: aid = 0x4A; break;
            case 23: aid = 0x4B; break;
            case 24: aid = 0x4C; break;
            default: return;
        }
        inputProcessor.sendAid(aid);
    }

    /**
     * Only PA1-PA3 are mapped; any other number returns without sending.
     */
    public void sendPA(int number) {
        int aid;
        switch (number) {
            case 1: aid = 0x6C; break;
            case 2: aid = 0x6E; break;
            case 3: aid = 0x6B; break;
            default: return;
        }
        inputProcessor.sendAid(aid);
    }

    public void sendClear() { inputProcessor.sendAid(0x6D); }

    // --- Cursor movement ---

    public void cursorUp() { inputProcessor.cursorUp(); }
    public void cursorDown() { inputProcessor.cursorDown(); }
    public void cursorLeft() { inputProcessor.cursorLeft(); }
    public void cursorRight() { inputProcessor.cursorRight(); }
    public void cursorHome() { inputProcessor.cursorHome(); }
    public void tab() { inputProcessor.tab(); }
    public void backTab() { inputProcessor.backTab(); }
    public void newline() { inputProcessor.newline(); }

    // --- Editing ---

    public void eraseInput() { inputProcessor.eraseInput(); }
    public void dup() { inputProcessor.dup(); }
    public void fieldMark() { inputProcessor.fieldMark(); }

    // --- Special ---

    public void attn() { inputProcessor.attn(); }
    public void sysReq() { inputProcessor.sysReq(); }
    public void reset() { inputProcessor.reset(); }

    // --- Graphics (GOCA) ---

    /** Returns the Program Symbol Set manager. */
    public ProgramSymbolManager getProgramSymbolManager() {
        return dsProcessor.getProgramSymbolManager();
    }

    /** Returns the graphics plane (bitmap overlay). */
    public GraphicsPlane getGraphicsPlane() {
        return dsProcessor.getGraphicsPlane();
    }

    /** Returns the GOCA decoder. */
    public GocaDecoder getGocaDecoder() {
        return dsProcessor.getGocaDecoder();
    }
}
