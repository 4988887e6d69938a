/*
 * Drives the Telnet side of a 3270 terminal session. Raw network bytes enter through feedBytes or
 * feedByte, and a byte-level state machine splits them into payload, option verbs and
 * subnegotiations. A completed record reaches the data stream processor when IAC EOR arrives.
 * Option replies and the terminal-type and TN3270E device-type and functions exchanges are
 * answered through sendBytes, which writes to the connection given to setConnection. The parser
 * state, option tables, buffers and TN3270E flags are shared by all handlers, and onConnected
 * resets them at the start of each session. State changes and screen refreshes are announced to
 * registered listeners, while send3270Data and sendSscpLuData frame outgoing input.
 */
package org.quamenex.telnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quamenex.ConnectionConfig;
import org.quamenex.ConnectionState;
import org.quamenex.TerminalModel;
import org.quamenex.datastream.DataStreamProcessor;
import org.quamenex.listener.ConnectionListener;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.protocol.TN3270EConstants;
import org.quamenex.protocol.TelnetConstants;
import org.quamenex.screen.ScreenBuffer;

public class TelnetFSM {
    private static final Logger log = Logger.getLogger(TelnetFSM.class.getName());
    /**
     * Parser states: TNS_DATA reads payload and TNS_IAC follows an IAC byte. The four verb states
     * wait for the option byte, and TNS_SB and TNS_SB_IAC collect a subnegotiation body up to IAC
     * SE.
     */
    private static final int TNS_DATA = 0, TNS_IAC = 1, TNS_WILL = 2, TNS_WONT = 3;
    private static final int TNS_DO = 4, TNS_DONT = 5, TNS_SB = 6, TNS_SB_IAC = 7;
    private final ConnectionConfig config;
    private final ScreenBuffer screenBuffer;
    private final DataStreamProcessor dsProcessor;
    private int state = TNS_DATA;
    /**
     * Both arrays are indexed by option code 0–255. myOpts marks options this side agreed to
     * perform (WILL sent), and hisOpts marks options the host performs (DO sent). The flags keep
     * the same reply from being sent twice, which would otherwise let a repeating host loop the
     * negotiation.
     */
    private final boolean[] myOpts = new boolean[256];
    private final boolean[] hisOpts = new boolean[256];
    /**
     * ibuf holds one inbound record between EOR markers. sbbuf holds the current subnegotiation
     * body without its IAC SB and IAC SE framing.
     */
    private final ByteArrayOutputStream ibuf = new ByteArrayOutputStream(32768);
    private final ByteArrayOutputStream sbbuf = new ByteArrayOutputStream(4096);
    private TelnetConnection connection;
    private boolean tn3270eNegotiated;
    private boolean tn3270eDeviceTypeSent;
    private String connectedLu;
    private String connectedType;
    private TN3270ESubmode tn3270eSubmode = TN3270ESubmode.UNBOUND;
    private boolean tn3270eBound;
    /**
     * The index is the function code. Before negotiation the array holds what this side will
     * offer, and afterwards it holds the agreed set.
     */
    private final boolean[] eFuncs = new boolean[8]; // negotiated TN3270E functions
    /**
     * Sequence number written into outgoing TN3270E headers; it is kept to 16 bits and wraps to 0.
     */
    private int eXmitSeq;
    private int responseRequired;
    private boolean deferredWillTtype; // true when WILL TTYPE must wait for TN3270E DEVICE-TYPE IS
    /**
     * volatile so that threads calling getConnectionState see the latest value written by the
     * parsing thread.
     */
    private volatile ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    /**
     * Copy-on-write lists let listeners be added while a notification loop is iterating, without a
     * ConcurrentModificationException.
     */
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<ScreenUpdateListener> screenListeners = new CopyOnWriteArrayList<>();
    public TelnetFSM(ConnectionConfig config, ScreenBuffer screenBuffer, DataStreamProcessor dsProcessor) {
        this.config = config; this.screenBuffer = screenBuffer; this.dsProcessor = dsProcessor;
    }
    public void setConnection(TelnetConnection connection) { this.connection = connection; }
    public void addConnectionListener(ConnectionListener l) { connectionListeners.add(l); }
    public void addScreenUpdateListener(ScreenUpdateListener l) { screenListeners.add(l); }
    public ConnectionState getConnectionState() { return connectionState; }
    /**
     * These return the live arrays, so callers see later negotiation changes and can also alter
     * them.
     */
    public boolean[] getMyOpts() { return myOpts; }
    public boolean[] getHisOpts() { return hisOpts; }
    /**
     * Clears every per-session negotiation field before the first byte of a new connection. The
     * function offer is reset to codes 0, 2 and 4, so the previous session's intersection cannot
     * shrink the next offer. It then enters TELNET_PENDING, which processData, checkIn3270 and
     * processEndOfRecord treat as the state where nothing is agreed yet.
     */
    public void onConnected() {
        state = TNS_DATA; Arrays.fill(myOpts, false); Arrays.fill(hisOpts, false);
        Arrays.fill(eFuncs, false); tn3270eNegotiated = false; tn3270eDeviceTypeSent = false;
        tn3270eSubmode = TN3270ESubmode.UNBOUND; tn3270eBound = false; eXmitSeq = 0;
        deferredWillTtype = false; ibuf.reset(); sbbuf.reset();
        // BIND-IMAGE, RESPONSES, SYSREQ
        eFuncs[0] = true; eFuncs[2] = true; eFuncs[4] = true;
        changeState(ConnectionState.TELNET_PENDING);
    }
    /**
     * Fast path: in TNS_DATA, a run of bytes up to the next 0xFF is copied into ibuf with one
     * write rather than byte by byte, and every other byte goes through feedByte. Example: 41 42
     * FF EF — 41 and 42 are batched, FF switches to TNS_IAC, and EF is then handled by feedByte as
     * EOR.
     */
    public void feedBytes(byte[] buf, int offset, int len) {
        int end = offset + len;
        for (int i = offset; i < end; ) {
            if (state == TNS_DATA) {
                // Batch consecutive DATA bytes until IAC (0xFF)
                int start = i;
                while (i < end && (buf[i] & 0xFF) != 255) i++;
                if (i > start) {
                    // The first payload byte that arrives while still pending moves the session to
                    // CONNECTED_NVT.
                    if (connectionState == ConnectionState.TELNET_PENDING) changeState(ConnectionState.CONNECTED_NVT);
                    // Payload is kept only while the state reports 3270 or TN3270E (or is still
                    // pending); in any other state the run is discarded.
                    if (connectionState.is3270() || connectionState.isTn3270e() || connectionState == ConnectionState.TELNET_PENDING)
                        ibuf.write(buf, start, i - start);
                }
                // The IAC byte itself is consumed here, so feedByte next sees the command byte in
                // TNS_IAC.
                if (i < end) { state = TNS_IAC; i++; } // consume the IAC byte
            } else {
                feedByte(buf[i] & 0xFF);
                i++;
            }
        }
    }
    /**
     * Runs one parser step for a single unsigned byte 0–255, so callers pass the value already
     * masked with 0xFF. The four verb states go back to TNS_DATA after their handler, so each verb
     * consumes exactly one option byte.
     */
    public void feedByte(int c) {
        switch (state) {
            case TNS_DATA -> processData(c);
            case TNS_IAC -> processIAC(c);
            case TNS_WILL -> { processWill(c); state = TNS_DATA; }
            case TNS_WONT -> { processWont(c); state = TNS_DATA; }
            case TNS_DO -> { processDo(c); state = TNS_DATA; }
            case TNS_DONT -> { processDont(c); state = TNS_DATA; }
            case TNS_SB -> processSB(c);
            case TNS_SB_IAC -> processSBIAC(c);
        }
    }
    /**
     * Records are completed only by IAC EOR, so the end of a network read needs no action here.
     */
    public void endOfNetworkData() {}
    // === DATA ===
    private void processData(int c) {
        // Single-byte version of the batched path in feedBytes, applying the same state change and
        // the same buffering rule.
        if (c == 255) { state = TNS_IAC; return; }
        if (connectionState == ConnectionState.TELNET_PENDING) changeState(ConnectionState.CONNECTED_NVT);
        if (connectionState.is3270() || connectionState.isTn3270e() || connectionState == ConnectionState.TELNET_PENDING) ibuf.write(c);
    }
    // === IAC ===
    private void processIAC(int c) {
        switch (c) {
            case 251 -> state = TNS_WILL;
            case 252 -> state = TNS_WONT;
            case 253 -> state = TNS_DO;
            case 254 -> state = TNS_DONT;
            // A new subnegotiation starts with an empty body, so bytes from an earlier body cannot
            // leak into it.
            case 250 -> { sbbuf.reset(); state = TNS_SB; } // SB
            // The record is passed on only in 3270, TN3270E or pending states, but ibuf is cleared
            // in every case so the next record starts empty.
            case 239 -> { // EOR
                log.fine("RCVD EOR");
                if (connectionState.is3270() || connectionState.isTn3270e() || connectionState == ConnectionState.TELNET_PENDING)
                    processEndOfRecord();
                ibuf.reset(); state = TNS_DATA;
            }
            case 249 -> { log.fine("RCVD GA"); state = TNS_DATA; }
            case 241 -> { log.fine("RCVD NOP"); state = TNS_DATA; }
            // A doubled IAC is payload, so a single 0xFF is stored.
            case 255 -> { ibuf.write(c); state = TNS_DATA; } // IAC IAC = literal 0xFF
            // Any other command is logged and otherwise ignored.
            default -> {
                log.fine("RCVD IAC " + TelnetConstants.commandName(c));
                state = TNS_DATA;
            }
        }
    }
    // === WILL / WONT / DO / DONT ===
    private void processWill(int opt) {
        log.info("RCVD WILL " + TelnetConstants.optionName(opt));
        // The listed options are accepted with DO, and TN3270E is accepted only when the config
        // enables it; anything else gets DONT. The hisOpts check answers each option once, so a
        // host repeating WILL gets no second DO.
        switch (opt) {
            case 0, 1, 3, 25 -> { // BINARY, ECHO, SGA, EOR
                if (!hisOpts[opt]) {
                    hisOpts[opt] = true;
                    sendCommand(253, opt);
                }
            }
            case 40 -> { // TN3270E
                if (!config.isTn3270eEnabled()) {
                    sendCommand(254, opt);
                } else {
                    if (!hisOpts[opt]) {
                        hisOpts[opt] = true;
                        sendCommand(253, opt);
                    }
                }
            }
            default -> sendCommand(254, opt);
        }
        // Each verb handler ends here, so plain TN3270 mode starts as soon as the last required
        // option is agreed.
        checkIn3270();
    }
    private void processWont(int opt) {
        log.info("RCVD WONT " + TelnetConstants.optionName(opt));
        // Only an option that is currently enabled is turned off and acknowledged. A WONT for an
        // option that was never enabled gets no reply.
        if (hisOpts[opt]) { hisOpts[opt] = false; sendCommand(254, opt); }
        checkIn3270();
    }
    private void processDo(int opt) {
        log.info("RCVD DO " + TelnetConstants.optionName(opt));
        // DO is answered with WILL for the options this side supports, and with WONT for the rest.
        switch (opt) {
            case 0, 3, 25 -> { // BINARY, SGA, EOR
                if (!myOpts[opt]) {
                    myOpts[opt] = true;
                    sendCommand(251, opt);
                }
            }
            case 24 -> { // TERMINAL-TYPE
                if (!myOpts[opt]) {
                    myOpts[opt] = true;
                    // When the host has already offered TN3270E, WILL TTYPE is held back so the
                    // device-type exchange comes first. It is sent later only if the device type
                    // is rejected.
                    if (config.isTn3270eEnabled() && hisOpts[40]) {
                        // Defer WILL TTYPE — TN3270E must negotiate first
                        deferredWillTtype = true;
                    } else {
                        sendCommand(251, opt);
                    }
                }
            }
            case 31 -> { // NAWS
                if (!myOpts[opt]) { myOpts[opt] = true; sendCommand(251, opt); }
                // The window size is sent on every DO NAWS, even when the option was already
                // agreed.
                sendNaws();
            }
            case 39 -> { // NEW-ENVIRON
                if (!myOpts[opt]) { myOpts[opt] = true; sendCommand(251, opt); }
            }
            case 40 -> { // TN3270E
                if (!config.isTn3270eEnabled()) {
                    sendCommand(252, opt);
                } else {
                    if (!myOpts[opt]) {
                        myOpts[opt] = true;
                        sendCommand(251, opt);
                        // Agreeing to TN3270E starts the device-type request at once. The sent
                        // flag keeps a later SEND op from repeating it.
                        if (!tn3270eDeviceTypeSent) { sendTN3270EDeviceTypeRequest(); tn3270eDeviceTypeSent = true; }
                    }
                }
            }
            default -> sendCommand(252, opt);
        }
        checkIn3270();
    }
    private void processDont(int opt) {
        log.info("RCVD DONT " + TelnetConstants.optionName(opt));
        // Mirrors processWont for options this side performs, answering with WONT.
        if (myOpts[opt]) { myOpts[opt] = false; sendCommand(252, opt); }
        checkIn3270();
    }
    // === SUBNEGOTIATION ===
    private void processSB(int c) {
        // An IAC inside the body is held in TNS_SB_IAC until the next byte shows whether it is
        // escaped data or the end.
        if (c == 255) { state = TNS_SB_IAC; }
        else { sbbuf.write(c); }
    }
    private void processSBIAC(int c) {
        // IAC SE ends the body and dispatches it, and IAC IAC stores one 0xFF. Any other byte
        // drops the partial body by returning to data mode without dispatching.
        if (c == 240) { processSubNegotiation(sbbuf.toByteArray()); state = TNS_DATA; } // SE
        else if (c == 255) { sbbuf.write(255); state = TNS_SB; }
        else { log.warning("Unexpected byte " + c + " after IAC in SB"); state = TNS_DATA; }
    }
    private void processSubNegotiation(byte[] data) {
        // data[0] is the option code; an empty body is ignored.
        if (data.length < 1) return;
        int opt = data[0] & 0xFF;
        log.info("RCVD SB " + TelnetConstants.optionName(opt) + " (" + data.length + " bytes)");
        switch (opt) {
            case 24 -> handleTTypeSB(data);
            case 40 -> handleTN3270ESB(data);
            case 39 -> handleNewEnvironSB(data);
            default -> log.info("Ignoring SB for option " + opt);
        }
    }
    private void handleTTypeSB(byte[] data) {
        if (data.length >= 2 && data[1] == 1) { // SEND
            String termType = config.getEffectiveTerminalType();
            log.info("RCVD SB TTYPE SEND - Responding with: " + termType);
            // Immediate response — IAC SB TTYPE IS <type> IAC SE
            var out = new ByteArrayOutputStream();
            out.write(255); out.write(250);
            out.write(24); out.write(0); // IS
            // Each char is cast to a byte, so only its low 8 bits are sent.
            for (char ch : termType.toCharArray()) out.write((byte)ch);
            out.write(255); out.write(240);
            sendBytes(out.toByteArray());
            log.warning(">>> SENT SB TTYPE IS " + termType + " SE");
        }
    }
    private void handleNewEnvironSB(byte[] data) {
        // Answers any SEND with an IS that carries no variables, whatever the host asked for.
        if (data.length >= 2 && data[1] == 1) { // SEND
            log.info("RCVD SB NEW-ENVIRON SEND - Responding with empty IS");
            // IAC SB NEW-ENVIRON IS IAC SE
            sendBytes(new byte[]{-1, -6, 39, 0, -1, -16});
            log.info("SENT SB NEW-ENVIRON IS SE");
        }
    }
    // === TN3270E ===
    private void handleTN3270ESB(byte[] data) {
        if (data.length < 2) return;
        // data[1] is the TN3270E op, and for op 4 (IS) data[2] tells which exchange follows.
        // Example: body 40 3 7 0 2 is op 3 and goes to handleTN3270EFunctions.
        int op = data[1] & 0xFF;
        log.info("TN3270E SB op=" + op + " (" + tn3270eOpName(op) + ")");
        switch (op) {
            case 2 -> handleTN3270EDeviceType(data); // DEVICE-TYPE
            case 3 -> handleTN3270EFunctions(data);  // FUNCTIONS
            case 4 -> { // IS followed by DEVICE-TYPE or FUNCTIONS
                if (data.length >= 3 && data[2] == 2) {
                    handleTN3270EDeviceType(data);
                } else if (data.length >= 3 && data[2] == 3) {
                    handleTN3270EFunctions(data);
                }
            }
            case 8 -> { // SEND
                // A host SEND starts the device-type request only if DO TN3270E has not already
                // sent one.
                if (!tn3270eDeviceTypeSent) { sendTN3270EDeviceTypeRequest(); tn3270eDeviceTypeSent = true; }
            }
            default -> log.info("Unhandled TN3270E op: " + op);
        }
    }
    private void sendTN3270EDeviceTypeRequest() {
        // The terminal type is read at call time, so a retry after setModel sends whatever the
        // config reports then.
        String termType = config.getEffectiveTerminalType();
        var out = new ByteArrayOutputStream();
        out.write(255); out.write(250); out.write(40);
        out.write(2); out.write(7); // DEVICE-TYPE REQUEST
        for (char ch : termType.toCharArray()) out.write((byte)ch);
        // CONNECT and the LU name are appended only when the name is non-null and non-empty.
        if (config.getLuName() != null && !config.getLuName().isEmpty()) {
            out.write(1); // CONNECT
            for (char ch : config.getLuName().toCharArray()) out.write((byte)ch);
        }
        out.write(255); out.write(240);
        sendBytes(out.toByteArray());
        log.warning(">>> SENT SB TN3270E DEVICE-TYPE REQUEST " + termType +
                (config.getLuName()!=null ? " CONNECT " + config.getLuName() : "") + " SE");
    }
    /**
     * pos starts at index 2, after the option and op bytes, and an IS byte there is skipped. A
     * REJECT takes the byte after REJECT REASON as the reason code, or 7 when the record ends there.
     */
    private void handleTN3270EDeviceType(byte[] data) {
        int pos = 2; // skip option and DEVICE-TYPE op
        if (pos < data.length && (data[pos] & 0xFF) == 4) { pos++; } // IS
        // Check for REJECT
        if (pos < data.length && (data[pos] & 0xFF) == 6) {
            pos += 2; // skip REJECT and REASON
            int reason = 7;
            if (pos < data.length) reason = data[pos] & 0xFF;
            // Model fallback: if server rejected our model, retry with IBM-3278-2
            // Skip if already using IBM-3278-2 or IBM-3279-2
            boolean isBasicModel = config.getModel() == TerminalModel.IBM_3278_2
                                || config.getModel() == TerminalModel.IBM_3279_2;
            // Reasons 4 and 7 get one retry with IBM_3278_2 unless the model is already one of the
            // two basic models. Once it is, a later rejection takes the decline path below, so
            // retries stop.
            if ((reason == 4 || reason == 7) && !isBasicModel) {
                log.warning("TN3270E device-type rejected (" + TN3270EConstants.reasonName(reason)
                        + "), retrying with IBM-3278-2");
                config.setModel(TerminalModel.IBM_3278_2);
                sendTN3270EDeviceTypeRequest();
                return;
            }
            log.warning("TN3270E device-type rejected: " + TN3270EConstants.reasonName(reason));
            // Declining TN3270E clears both flags, so later option changes are no longer stopped
            // by the TN3270E early return in checkIn3270.
            myOpts[40] = false;
            hisOpts[40] = false;
            // Send the deferred WILL TTYPE that was held back waiting for TN3270E negotiation
            if (deferredWillTtype) {
                sendCommand(251, 24);
                deferredWillTtype = false;
            }
            return;
        }
        // Parse DEVICE-TYPE assigned
        var sb = new StringBuilder();
        // The type name runs up to a CONNECT byte (1) or the end of the body, and everything after
        // CONNECT is the LU name. Example: 40 2 4 'A' 'B' 1 'L' '1' gives type "AB" and LU "L1".
        while (pos < data.length && (data[pos] & 0xFF) != 1) {
            sb.append((char)(data[pos] & 0xFF)); pos++;
        }
        String deviceName = null;
        if (pos < data.length && (data[pos] & 0xFF) == 1) { // CONNECT
            pos++;
            var nameSb = new StringBuilder();
            while (pos < data.length) { nameSb.append((char)(data[pos] & 0xFF)); pos++; }
            deviceName = nameSb.toString();
        }
        connectedType = sb.toString();
        connectedLu = deviceName;
        log.info("TN3270E device-type IS " + connectedType + (connectedLu != null ? " CONNECT " + connectedLu : ""));
        // Accepting the device type moves straight on to function negotiation.
        sendTN3270EFunctionsRequest();
    }
    private void sendTN3270EFunctionsRequest() {
        var out = new ByteArrayOutputStream();
        out.write(255); out.write(250); out.write(40);
        out.write(3); out.write(7); // FUNCTIONS REQUEST
        var sb = new StringBuilder();
        // Lists each code set in eFuncs; straight after onConnected these are 0, 2 and 4.
        for (int i = 0; i < eFuncs.length; i++) {
            if (eFuncs[i]) {
                out.write(i);
                if (!sb.isEmpty()) sb.append(" ");
                sb.append(TN3270EConstants.functionName(i));
            }
        }
        out.write(255); out.write(240);
        sendBytes(out.toByteArray());
        log.info("SENT SB TN3270E FUNCTIONS REQUEST " + sb + " SE");
    }
    /**
     * Same layout as the request but with IS, sent after the intersection to confirm the agreed
     * set back to the host.
     */
    private void sendTN3270EFunctionsIs() {
        var out = new ByteArrayOutputStream();
        out.write(255); out.write(250); out.write(40);
        out.write(3); out.write(4); // FUNCTIONS IS
        var sb = new StringBuilder();
        for (int i = 0; i < eFuncs.length; i++) {
            if (eFuncs[i]) {
                out.write(i);
                if (!sb.isEmpty()) sb.append(" ");
                sb.append(TN3270EConstants.functionName(i));
            }
        }
        out.write(255); out.write(240);
        sendBytes(out.toByteArray());
        log.info("SENT SB TN3270E FUNCTIONS IS " + sb + " SE");
    }
    private void handleTN3270EFunctions(byte[] data) {
        // Keyword bytes are skipped up to the first REQUEST (7) or IS (4), and the bytes after it
        // are taken as function codes.
        int pos = 1; // skip the TN3270E option byte
        boolean isRequest = false;
        while (pos < data.length) {
            int b = data[pos] & 0xFF;
            if (b == 3) { pos++; continue; }                    // FUNCTIONS
            if (b == 7) { isRequest = true; pos++; break; }     // REQUEST
            if (b == 4) { isRequest = false; pos++; break; }    // IS
            pos++;
        }
        // data[pos-1] is the last keyword, remaining bytes are function codes
        boolean[] hostFuncs = new boolean[8];
        while (pos < data.length) {
            int func = data[pos] & 0xFF;
            // Codes 7 and above are ignored.
            if (func <= 6) hostFuncs[func] = true;
            pos++;
        }
        if (isRequest) {
            // Intersect: we only accept what we support AND the host offers
            for (int i = 0; i < eFuncs.length; i++) {
                // Example: the offer is 0 2 4 and the host requests 0 2, so the agreed set becomes
                // 0 2 and the IS reply lists 0 2.
                eFuncs[i] = eFuncs[i] && hostFuncs[i];
            }
            // Send IS response
            sendTN3270EFunctionsIs();
        } else {
            // Host sent IS - just accept what's given
            for (int i = 0; i < eFuncs.length; i++) eFuncs[i] = hostFuncs[i];
        }
        // From here on processEndOfRecord expects a 5-byte header on each record, and send3270Data
        // adds one.
        tn3270eNegotiated = true;
        log.info("TN3270E functions negotiated: " + getNegotiatedFunctionNames());
        log.info("TN3270E negotiation complete");
        // With BIND-IMAGE agreed, the session waits unbound for a BIND. Otherwise 3270 data is
        // expected right away.
        if (eFuncs[0]) { // BIND-IMAGE
            changeState(ConnectionState.CONNECTED_UNBOUND);
        } else {
            changeState(ConnectionState.CONNECTED_TN3270E);
            tn3270eSubmode = TN3270ESubmode.E_3270;
        }
        for (ConnectionListener l : connectionListeners) l.onTN3270ENegotiated(connectedType, connectedLu);
    }
    private String getNegotiatedFunctionNames() {
        var sb = new StringBuilder();
        for (int i = 0; i < eFuncs.length; i++) {
            if (eFuncs[i]) {
                if (!sb.isEmpty()) sb.append(" ");
                sb.append(TN3270EConstants.functionName(i));
            }
        }
        return !sb.isEmpty() ? sb.toString() : "<none>";
    }
    // === END OF RECORD ===
    private void processEndOfRecord() {
        // The record is taken and the buffer cleared in one step. An EOR with no payload before it
        // is ignored.
        byte[] data = ibuf.toByteArray(); ibuf.reset();
        if (data.length == 0) return;
        // Transition to 3270 data mode when EOR is first received in TELNET_PENDING state
        // (only for plain TN3270 mode when TN3270E has not been negotiated)
        if (connectionState == ConnectionState.TELNET_PENDING && !tn3270eNegotiated) {
            log.info("Received EOR during TELNET_PENDING - transitioning to plain TN3270 mode");
            changeState(ConnectionState.CONNECTED_3270);
        }
        // TN3270E records go through header parsing, while plain records are passed to the
        // processor whole.
        if (tn3270eNegotiated) processTN3270ERecord(data);
        else { dsProcessor.processRecord(data, 0, data.length, true); notifyScreenUpdate(); }
    }
    private void processTN3270ERecord(byte[] data) {
        // The header is 5 bytes: data type, request flag, response flag and a big-endian sequence
        // number. Example: 00 00 02 01 02 is 3270-DATA with a response requested and sequence 258.
        // Shorter records are dropped.
        if (data.length < 5) { log.warning("TN3270E record too short: " + data.length); return; }
        int dataType = data[0] & 0xFF;
        int requestFlag = data[1] & 0xFF;
        int responseFlag = data[2] & 0xFF;
        int seqNumber = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
        log.fine("TN3270E header: type=" + TN3270EConstants.dataTypeName(dataType)
            + " rqf=" + requestFlag + " rsf=" + responseFlag + " seq=" + seqNumber);
        responseRequired = responseFlag;
        switch (dataType) {
            case 0 -> { // 3270-DATA
                // A header-only 3270-DATA record draws nothing, but it can still be acknowledged
                // below.
                if (data.length > 5) {
                    // If we got 3270 data but were in UNBOUND mode, transition first
                    if (connectionState == ConnectionState.CONNECTED_UNBOUND ||
                        connectionState == ConnectionState.CONNECTED_SSCP) {
                        // The first 3270 data that arrives while unbound or in SSCP mode erases
                        // the screen and enters 3270 mode before the record is processed.
                        screenBuffer.erase(false);
                        changeState(ConnectionState.CONNECTED_TN3270E);
                        tn3270eSubmode = TN3270ESubmode.E_3270;
                    }
                    dsProcessor.processRecord(data, 5, data.length - 5, true);
                    notifyScreenUpdate();
                }
                // Send POSITIVE-RESPONSE if RESPONSES was negotiated and the
                // host requested one (responseFlag=2)
                if (eFuncs[2] && responseFlag == 2) {
                    sendTN3270EPositiveResponse(seqNumber);
                }
            }
            case 2 -> log.fine("Received response, seq=" + seqNumber); // RESPONSE
            case 3 -> { // BIND-IMAGE
                tn3270eBound = true;

                int bindLen = data.length - 5;
                StringBuilder bindHex = new StringBuilder();
                // Only the first 40 bytes of the bind image are logged.
                for (int bi = 5; bi < data.length && bi < 45; bi++)
                    bindHex.append(String.format("%02x ", data[bi] & 0xFF));
                log.info("Received BIND image (" + bindLen + " bytes) responseFlag=" + responseFlag
                    + " raw: " + bindHex.toString().trim());

                // Offsets in the record (including the 5-byte TN3270E header):
                //   [25] RD rows, [26] RD cols (default screen size)
                //   [27] RA rows, [28] RA cols (alternate screen size)
                //   [29] SSIZE    (0x7F = alternate from RA, 0x7E = same-as-RD, 0x00/0x02 = 24x80,
                //                  0x03 = 24x80 default with maximum alternate size)
                if (bindLen > 24) {
                    int ssize = data[29] & 0xFF;
                    int bindRd = data[25] & 0xFF;  // RD rows (default)
                    int bindCd = data[26] & 0xFF;  // RD cols (default)
                    int bindRa, bindCa;
                    switch (ssize) {
                        case 0:
                        case 2: bindRd = 24; bindCd = 80; bindRa = 24; bindCa = 80; break;
                        case 3: bindRd = 24; bindCd = 80; bindRa = screenBuffer.getMaxRows(); bindCa = screenBuffer.getMaxCols(); break;
                        case 0x7E: bindRa = bindRd; bindCa = bindCd; break;
                        case 0x7F: bindRa = data[27] & 0xFF; bindCa = data[28] & 0xFF;
                            break;
                        default:   bindRa = screenBuffer.getMaxRows(); bindCa = screenBuffer.getMaxCols(); break;
                    }
                    log.info("BIND SSIZE=0x" + String.format("%02x", ssize)
                        + " default=" + bindRd + "x" + bindCd
                        + " alt=" + bindRa + "x" + bindCa);
                    // Sanity-check screen dimensions against the physical screen buffer limits.
                    int maxR = screenBuffer.getMaxRows(), maxC = screenBuffer.getMaxCols();
                    // Sizes outside 1..maximum leave the alternate size unchanged.
                    if (bindRa > 0 && bindCa > 0 && bindRa <= maxR && bindCa <= maxC)
                        screenBuffer.setAlternateDimensions(bindRa, bindCa);
                }

                // The screen is erased and 3270 mode entered whether or not the image was long
                // enough to carry size fields.
                screenBuffer.erase(false);
                changeState(ConnectionState.CONNECTED_TN3270E);
                tn3270eSubmode = TN3270ESubmode.E_3270;
                notifyScreenUpdate();
                if (eFuncs[2] && responseFlag == 2)
                    sendTN3270EPositiveResponse(seqNumber);
            }
            case 4 -> { // UNBIND
                log.info("Received UNBIND responseFlag=" + responseFlag);
                tn3270eBound = false;
                // Reset alternate dimensions to default before switching to UNBOUND.
                screenBuffer.setAlternateDimensions(screenBuffer.getMaxRows(), screenBuffer.getMaxCols());
                screenBuffer.clear();
                // Acknowledge if the host requested a response.
                if (eFuncs[2] && responseFlag == 2)
                    sendTN3270EPositiveResponse(seqNumber);
                changeState(ConnectionState.CONNECTED_UNBOUND);
                tn3270eSubmode = TN3270ESubmode.UNBOUND;
                notifyScreenUpdate();
            }
            case 5 -> { // NVT-DATA
                // The record contents are not processed; only the state and submode switch.
                changeState(ConnectionState.CONNECTED_E_NVT);
                tn3270eSubmode = TN3270ESubmode.E_NVT;
            }
            case 7 -> { // SSCP-LU-DATA
                // Coming from the unbound state, SSCP data clears the screen and enters SSCP mode.
                // In other states the data is processed without a state change.
                if (connectionState == ConnectionState.CONNECTED_UNBOUND) {
                    screenBuffer.clear();
                    changeState(ConnectionState.CONNECTED_SSCP);
                    tn3270eSubmode = TN3270ESubmode.E_SSCP;
                }
                if (data.length > 5) {
                    dsProcessor.processSscpLuData(data, 5, data.length - 5);
                    notifyScreenUpdate();
                }
            }
            default -> {
                // Plain 3270 commands may arrive in TN3270E mode — auto-detect and fall back
                boolean is3270Cmd = (dataType == 0xF5 || dataType == 0x7E || dataType == 0xF1 ||
                                     dataType == 0x6F || dataType == 0x6E || dataType == 0xF2 ||
                                     dataType == 0xF6 || dataType == 0x05 || dataType == 0x0D ||
                                     dataType == 0x01 || (data.length >= 2 && (data[0] & 0xFF) == 0x11));
                // An unknown type whose first byte matches the listed values is treated as plain
                // 3270. Clearing tn3270eNegotiated makes later records and outgoing data skip the
                // header, and the whole record, including what looked like a header, is processed.
                if (is3270Cmd) {
                    log.warning("Received plain 3270 command (0x" + Integer.toHexString(dataType)
                        + ") in TN3270E mode \u2014 automatically switching to plain TN3270 mode");
                    tn3270eNegotiated = false;
                    changeState(ConnectionState.CONNECTED_3270);
                    dsProcessor.processRecord(data, 0, data.length, true);
                    notifyScreenUpdate();
                } else {
                    log.info("Unhandled TN3270E data type: " + dataType);
                }
            }
        }
    }
    private void sendTN3270EPositiveResponse(int seqNumber) {
        // [RESPONSE, 0x00, 0x00, seqHi, seqLo, 0x00]
        byte[] resp = new byte[]{0x02, 0x00, 0x00, (byte)(seqNumber >> 8), (byte)(seqNumber & 0xFF), 0x00};
        sendRecord(resp);
    }
    private void checkIn3270() {
        // Acts only in TELNET_PENDING. When TN3270E is agreed in both directions, the state is
        // left to function negotiation instead.
        if (connectionState != ConnectionState.TELNET_PENDING) return;
        if (config.isTn3270eEnabled() && myOpts[40] && hisOpts[40]) return;
        // BINARY and EOR agreed in both directions
        if (myOpts[0] && hisOpts[0] &&
            myOpts[25] && hisOpts[25]) {
            log.info("Transitioning to plain TN3270 mode");
            changeState(ConnectionState.CONNECTED_3270);
        }
    }
    // === SEND HELPERS ===
    private void sendCommand(int cmd, int opt) {
        // Three bytes: IAC, the verb and the option, each cast to a byte.
        byte[] msg = new byte[]{-1, (byte)cmd, (byte)opt};
        sendBytes(msg);
        log.info("SENT " + TelnetConstants.commandName(cmd) + " " + TelnetConstants.optionName(opt));
    }
    private void sendNaws() {
        int cols = screenBuffer.getMaxCols(), rows = screenBuffer.getMaxRows();
        var out = new ByteArrayOutputStream();
        out.write(255); out.write(250); out.write(31);
        // Width and Height: 2 bytes each, with 0xFF doubled
        writeNawsValue(out, cols); writeNawsValue(out, rows);
        out.write(255); out.write(240);
        sendBytes(out.toByteArray());
        log.info("SENT SB NAWS " + cols + " " + rows + " SE");
    }
    private void writeNawsValue(ByteArrayOutputStream out, int value) {
        // Writes a big-endian 16-bit value and doubles any byte that equals 255. Example: 80 gives
        // 00 50, 255 gives 00 FF FF, and 256 gives 01 00.
        int hi = (value >> 8) & 0xFF;
        int lo = value & 0xFF;
        out.write(hi); if (hi == 255) out.write(255);
        out.write(lo); if (lo == 255) out.write(255);
    }
    public void sendRecord(byte[] data) {
        // Step 1: IAC-escape the raw payload
        var escaped = new ByteArrayOutputStream(data.length + 10);
        // Escaping runs before the terminator is added; otherwise the terminator's IAC would be
        // doubled as well. Example: 01 FF becomes 01 FF FF FF EF.
        for (byte b : data) {
            escaped.write(b & 0xFF);
            if ((b & 0xFF) == 255) escaped.write(255); // IAC IAC
        }
        // Step 2: Append IAC EOR as the record terminator
        escaped.write(255); escaped.write(239);
        sendBytes(escaped.toByteArray());
    }
    public void send3270Data(byte[] data) {
        // With TN3270E, each record gets type 0, zero flags and the current eXmitSeq, which then
        // advances modulo 65536 (65535 wraps to 0). Without TN3270E, the data goes out as a plain
        // record.
        if (tn3270eNegotiated) {
            // Build: [3270-DATA, 0, 0, seq_hi, seq_lo, data...]
            var tn = new ByteArrayOutputStream(data.length + 5);
            tn.write(0);
            tn.write(0);
            tn.write(0);
            tn.write((eXmitSeq >> 8) & 0xFF);
            tn.write(eXmitSeq & 0xFF);
            eXmitSeq = (eXmitSeq + 1) & 0xFFFF;
            for (byte b : data) tn.write(b & 0xFF);
            sendRecord(tn.toByteArray());
        } else {
            sendRecord(data);
        }
    }
    public void sendSscpLuData(byte[] data) {
        // Sends nothing unless TN3270E is negotiated. It shares eXmitSeq with send3270Data, so
        // both kinds of record use one numbering.
        if (tn3270eNegotiated) {
            // [SSCP-LU-DATA, 0, 0, seq_hi, seq_lo, data...]
            var tn = new ByteArrayOutputStream(data.length + 5);
            tn.write(7);
            tn.write(0);
            tn.write(0);
            tn.write((eXmitSeq >> 8) & 0xFF);
            tn.write(eXmitSeq & 0xFF);
            eXmitSeq = (eXmitSeq + 1) & 0xFFFF;
            for (byte b : data) tn.write(b & 0xFF);
            sendRecord(tn.toByteArray());
        }
    }
    public void sendBytes(byte[] data) {
        // An IOException is not rethrown. It is reported to listeners through onError, and the
        // caller carries on.
        try {
            connection.sendRaw(data);
        } catch (IOException e) {
            log.log(Level.WARNING, "Send error", e);
            onError("Send error: " + e.getMessage());
        }
    }
    /**
     * Listeners run synchronously on the caller's thread after the field is updated, so they read
     * the new state, and they are notified even when the state does not change.
     */
    private void changeState(ConnectionState newState) {
        ConnectionState old = connectionState;
        connectionState = newState;
        log.info("State: " + old + " -> " + newState);
        for (ConnectionListener l : connectionListeners) l.onConnectionStateChanged(old, newState);
    }
    /**
     * Only the state changes; the negotiation fields keep their values until the next onConnected.
     */
    public void onDisconnect() { changeState(ConnectionState.NOT_CONNECTED); }
    public void onError(String message) { log.warning("Error: " + message); for (ConnectionListener l : connectionListeners) l.onConnectionError(message); }
    private void notifyScreenUpdate() { for (ScreenUpdateListener l : screenListeners) l.onScreenUpdated(); }
    public boolean isTn3270eNegotiated() { return tn3270eNegotiated; }
    public String getConnectedLu() { return connectedLu; }
    public String getConnectedType() { return connectedType; }
    /**
     * Gives log labels for TN3270E op codes, with unknown codes shown as "OP-n".
     */
    private static String tn3270eOpName(int op) {
        switch (op) {
            case 0: return "ASSOCIATE";
            case 1: return "CONNECT";
            case 2: return "DEVICE-TYPE";
            case 3: return "FUNCTIONS";
            case 4: return "IS";
            case 5: return "REASON";
            case 6: return "REJECT";
            case 7: return "REQUEST";
            case 8: return "SEND";
            default: return "OP-" + op;
        }
    }
    /**
     * Submode values that are set alongside connectionState as the TN3270E session changes mode.
     */
    enum TN3270ESubmode { UNBOUND, E_3270, E_NVT, E_SSCP }
}
