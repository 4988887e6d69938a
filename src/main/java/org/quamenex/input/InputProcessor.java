package org.quamenex.input;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.graphics.GraphicsPlane;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetFSM;

/**
 * Processes keyboard input and produces 3270 data streams to send to the host.
 * <p>
 * This is the core input processing engine of the terminal emulator.
 * It handles character input, AID keys, cursor movement, field management,
 * keyboard lock state, and formatting an outbound 3270 data stream.
 */
public class InputProcessor {

    private static final Logger log = Logger.getLogger(InputProcessor.class.getName());

    // --- State ---

    private final ScreenBuffer screen;
    private final EbcdicTranslator translator;
    private final TelnetFSM fsm;

    /**
     * Listener for keyboard lock state changes. Optional; call
     * {@link #setLockStateListener(LockStateListener)} to register.
     */
    private LockStateListener lockStateListener;

    /** Graphics plane, cleared together with the screen on the Clear key. */
    private GraphicsPlane graphicsPlane;

    /** Whether the keyboard is currently locked (waiting for host). */
    private boolean keyboardLocked;

    /** Whether insert mode is active. */
    private boolean insertMode;

    /** Most recent AID key that was sent. */
    private int lastAid = 0x60; // NoAid

    /**
     * Operator information area status.
     */
    public enum OiaStatus {
        NOT_CONNECTED("OFFLINE"),
        X_SYSTEM("X SYSTEM"),
        X_PROT("X PROT"),
        READY("READY");

        private final String label;

        OiaStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Listener interface for keyboard lock state changes.
     */
    public interface LockStateListener {

        /**
         * Called when the keyboard locked state changes.
         *
         * @param locked {@code true} if the keyboard is now locked
         *               (waiting for host), {@code false} if unlocked
         */
        void onLockStateChanged(boolean locked);
    }

    // --- Construction ---

    /**
     * Create a new input processor.
     *
     * @param screen screen buffer to operate on
     * @param translator EBCDIC translator
     * @param fsm telnet FSM for sending data
     */
    public InputProcessor(ScreenBuffer screen, EbcdicTranslator translator, TelnetFSM fsm) {
        this.screen = screen;
        this.translator = translator;
        this.fsm = fsm;
    }

    /**
     * Set the graphics plane.
     *
     * @param gp GraphicsPlane instance
     */
    public void setGraphicsPlane(GraphicsPlane gp) {
        this.graphicsPlane = gp;
    }

    /**
     * Get the current OIA status indicating connection and lock state.
     *
     * @return current {@link OiaStatus}
     */
    public OiaStatus getOiaStatus() {
        // Only NOT_CONNECTED, X_SYSTEM and READY are produced here.
        if (fsm == null || fsm.getConnectionState() == null || !fsm.getConnectionState().isConnected()) {
            return OiaStatus.NOT_CONNECTED;
        }
        if (keyboardLocked) {
            return OiaStatus.X_SYSTEM;
        }
        return OiaStatus.READY;
    }

    /**
     * Register a listener for keyboard lock state changes.
     *
     * @param listener listener to receive lock state change notifications,
     *                 or null to remove
     */
    public void setLockStateListener(LockStateListener listener) {
        this.lockStateListener = listener;
    }

    /**
     * Check whether the keyboard is currently locked.
     *
     * @return true if keyboard is locked
     */
    public boolean isKeyboardLocked() {
        return keyboardLocked;
    }

    /**
     * Set the keyboard locked state and notify the registered listener.
     *
     * @param locked true to lock the keyboard
     */
    public void setKeyboardLocked(boolean locked) {
        // The listener fires only on an actual change, so repeated locks notify once.
        if (this.keyboardLocked != locked) {
            this.keyboardLocked = locked;
            if (lockStateListener != null) {
                lockStateListener.onLockStateChanged(locked);
            }
        }
    }

    /**
     * Check if insert mode is active.
     *
     * @return true if insert mode is active
     */
    public boolean isInsertMode() {
        return insertMode;
    }

    /**
     * Set insert mode state.
     *
     * @param insert true to enable insert mode
     */
    public void setInsertMode(boolean insert) {
        this.insertMode = insert;
    }

    /**
     * Type a single Unicode character at the current cursor position.
     * <p>
     * Converts Unicode to EBCDIC using the translator. If the position is
     * in a protected field, input is ignored.
     * If in insert mode, existing characters are shifted.
     * <p>
     * After insertion, the cursor advances to the next position. If the
     * cursor reaches the end of the screen, it wraps around.
     *
     * @param ch Unicode character to type
     */
    public void typeCharacter(char ch) {
        if (keyboardLocked) {
            return;
        }

        int baddr = screen.getCursorAddress();
        int size = screen.getRows() * screen.getCols();

        // If the cursor is on a field attribute, move past it
        ExtendedAttribute ea = screen.getCell(baddr);
        // Only one attribute is skipped. Protection is then judged at the new address.
        if (ea.isFieldAttribute()) {
            baddr = (baddr + 1) % size;
            ea = screen.getCell(baddr);
        }

        byte faVal = screen.getFieldAttributeAt(baddr);
        // Input in a protected field is dropped without moving the cursor.
        if (DS3270Constants.faIsProtected(faVal & 0xFF)) {
            return; // Protected field — ignore
        }

        // Convert Unicode to EBCDIC
        int ebc = translator.unicodeToEbcdic(ch);
        if (ebc < 0) {
            return; // Unmappable character
        }

        // Handle insert mode
        if (insertMode) {
            int endAddr = baddr;
            // Find the last cell of the field (the one before the next field attribute)
            while (!screen.getCell(screen.incrementAddress(endAddr)).isFieldAttribute()) {
                // Walks forward to the cell just before the next field attribute. If the walk
                // comes back to the cursor, no attribute was found and the end is set one cell
                // behind the cursor.
                endAddr = screen.incrementAddress(endAddr);
                if (endAddr == baddr) {
                    endAddr = screen.decrementAddress(baddr);
                    break; // Wrapped around
                }
            }

            // Check if there's room (the last cell of the field should be empty)
            // Insertion needs the field's last cell to hold a null (ec 0). A blank (0x40) counts
            // as occupied, so a field padded with blanks refuses inserts.
            if (screen.getCell(endAddr).ec != 0) {
                // No room to insert
                return;
            }

            // Shift characters right
            int dst = endAddr;
            // Copies from the end backwards so each source cell is read before it is overwritten.
            // The cell at the cursor is then replaced by the typed character.
            while (dst != baddr) {
                int src = screen.decrementAddress(dst);
                screen.getCell(dst).ec = screen.getCell(src).ec;
                screen.getCell(dst).ucs4 = screen.getCell(src).ucs4;
                dst = src;
            }
        }

        // Store the character in the buffer
        ea = screen.getCell(baddr);
        ea.ec = (byte) ebc;
        ea.ucs4 = ch;

        // Mark field as modified
        int faAddr = screen.findFieldAttribute(baddr);
        if (faAddr >= 0) {
            ExtendedAttribute faEa = screen.getCell(faAddr);
            // Sets the modified data tag so sendAid includes this field.
            faEa.fa |= 0x01; // MDT bit
        }

        // Advance cursor
        int startAdvance = baddr;
        baddr = (baddr + 1) % size;

        // Skip field attributes
        while (screen.getCell(baddr).isFieldAttribute() && baddr != startAdvance) {
            baddr = (baddr + 1) % size;
        }

        screen.setCursorAddress(baddr);
        screen.markAllChanged();
    }

    /**
     * Send an AID key and format the outbound 3270 data stream.
     *
     * @param aidCode the AID code (0x7D=Enter, 0x6D=Clear, etc.)
     */
    public void sendAid(int aidCode) {
        // Clear is the only AID accepted while the keyboard is locked. Every accepted AID locks
        // the keyboard before anything is sent, and only the SSCP path below unlocks it again.
        if (keyboardLocked && aidCode != 0x6D) {
            // ClearAid is allowed even when locked
            return;
        }

        lastAid = aidCode;
        setKeyboardLocked(true);

        if (aidCode == 0x6D) { // Clear key
            screen.clear();
            screen.markAllChanged();
            if (graphicsPlane != null) {
                graphicsPlane.clear();
            }

            // Clear sends the single AID byte with no cursor address. The screen and graphics
            // plane are wiped before sending.
            byte[] data = new byte[]{(byte) aidCode};
            sendAidResponse(data);
            return;
        }

        // SSCP-LU mode: send only the current line as LU_DATA
        if (fsm != null && fsm.getConnectionState() != null && fsm.getConnectionState().isSscp()) {
            int cols = screen.getCols();
            int curAddr = screen.getCursorAddress();
            int row = curAddr / cols;
            int rowStart = row * cols;
            int rowEnd = rowStart + cols;

            // Extract line content
            int lastChar = rowStart - 1;
            for (int i = rowEnd - 1; i >= rowStart; i--) {
                ExtendedAttribute ea = screen.getCell(i);
                int ec = ea.ec & 0xFF;
                if (ec != 0 && ec != 0x40) {
                    lastChar = i;
                    break;
                }
            }

            ByteArrayOutputStream sscpData = new ByteArrayOutputStream();
            for (int i = rowStart; i <= lastChar; i++) {
                ExtendedAttribute ea = screen.getCell(i);
                int ec = ea.ec & 0xFF;
                sscpData.write(ec != 0 ? ec : 0x40);
            }

            fsm.sendSscpLuData(sscpData.toByteArray());

            // Advance cursor to next row start
            int nextRowAddr = ((row + 1) % screen.getRows()) * cols;
            screen.setCursorAddress(nextRowAddr);
            screen.markAllChanged();

            // Reset lock (SSCP is line-at-a-time, so unlock immediately)
            setKeyboardLocked(false);
            return;
        }

        // Build outbound data stream:
        //   AID_byte + cursor_address (2 bytes) + modified fields (read modified)
        if (aidCode == 0x6C || aidCode == 0x6E || aidCode == 0x6B) {
            // PA1, PA2, PA3: just send AID + cursor address (no field data)
            byte[] caddr = DS3270Constants.encodeAddress(
                    screen.getCursorAddress(), screen.getRows(), screen.getCols());
            byte[] data = new byte[3];
            data[0] = (byte) aidCode;
            data[1] = caddr[0];
            data[2] = caddr[1];
            sendAidResponse(data);
            return;
        }

        // Format the full outbound data stream for normal AID keys
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // AID byte
        out.write(aidCode);

        // Cursor address
        byte[] caddr = DS3270Constants.encodeAddress(
                screen.getCursorAddress(), screen.getRows(), screen.getCols());
        out.write(caddr[0] & 0xFF);
        out.write(caddr[1] & 0xFF);

        // If unformatted, send current line only, with trailing nulls and blanks stripped.
        if (!screen.isFormatted()) {
            int cols = screen.getCols();
            int curAddr = screen.getCursorAddress();
            int row = curAddr / cols;
            int rowStart = row * cols;
            int rowEnd = rowStart + cols;

            // Find last non-null character to strip trailing blanks
            int lastChar = rowStart - 1;
            for (int i = rowEnd - 1; i >= rowStart; i--) {
                ExtendedAttribute ea = screen.getCell(i);
                int ec = ea.ec & 0xFF;
                if (ec != 0 && ec != 0x40) {
                    lastChar = i;
                    break;
                }
            }

            if (lastChar >= rowStart) {
                for (int i = rowStart; i <= lastChar; i++) {
                    ExtendedAttribute ea = screen.getCell(i);
                    int ec = ea.ec & 0xFF;
                    // Nulls inside the kept part of the line are sent as EBCDIC blanks (0x40). If
                    // the whole line is nulls or blanks, only the AID and cursor address go out.
                    out.write(ec != 0 ? ec : 0x40);
                }
            }
        } else {
            // Formatted: iterate all modified fields and send their contents
            int size = screen.getRows() * screen.getCols();
            for (int i = 0; i < size; i++) {
                ExtendedAttribute ea = screen.getCell(i);
                // Only fields whose attribute has the MDT bit set are sent. Each one becomes SBA
                // (0x11), the two-byte address of the cell after the attribute, then the field's
                // bytes.
                if (ea.isFieldAttribute() && DS3270Constants.faIsModified(ea.fa & 0xFF)) {
                    // Field data starts at addr+1, may wrap
                    int fieldStart = (i + 1) % size;

                    // Track the last non-null character in the field
                    // so trailing nulls can be stripped
                    ByteArrayOutputStream fieldData = new ByteArrayOutputStream();
                    int pos = fieldStart;
                    int lastNonNull = -1;
                    int fieldLen = 0;
                    while (!screen.getCell(pos).isFieldAttribute()) {
                        int b = screen.getCell(pos).ec & 0xFF;
                        fieldData.write(b);
                        if (b != 0x00) {
                            lastNonNull = fieldLen;
                        }
                        fieldLen++;
                        pos = (pos + 1) % size;
                        // Stops after one full lap if no attribute ends the field, so the loop
                        // cannot run forever.
                        if (pos == fieldStart) {
                            break; // full buffer
                        }
                    }

                    // Write SBA order + field start address
                    out.write(0x11); // SBA order
                    byte[] addr = DS3270Constants.encodeAddress(
                            fieldStart, screen.getRows(), screen.getCols());
                    out.write(addr[0] & 0xFF);
                    out.write(addr[1] & 0xFF);

                    // Write field data up to the last non-null character.
                    // Trailing nulls within the field are stripped.
                    // Empty fields (no non-null chars) send only the SBA.
                    if (lastNonNull >= 0) {
                        byte[] allData = fieldData.toByteArray();
                        out.write(allData, 0, lastNonNull + 1);
                    }
                }
            }
        }

        sendAidResponse(out.toByteArray());
    }

    /**
     * Send an AID response through the telnet FSM.
     */
    private void sendAidResponse(byte[] data) {
        // In SSCP mode even AID-only responses go as LU data. With no FSM the bytes are dropped.
        if (fsm != null && fsm.getConnectionState() != null && fsm.getConnectionState().isSscp()) {
            fsm.sendSscpLuData(data);
        } else if (fsm != null) {
            fsm.send3270Data(data);
        }
    }

    // --- Cursor Motion ---

    public void cursorUp() {
        int addr = screen.getCursorAddress();
        addr -= screen.getCols();
        // Wraps to the bottom row in the same column. With 24x80, address 40 becomes 1880.
        if (addr < 0) {
            addr += screen.getRows() * screen.getCols();
        }
        screen.setCursorAddress(addr);
    }

    public void cursorDown() {
        int addr = screen.getCursorAddress();
        addr += screen.getCols();
        // Wraps to the top row. With 24x80, address 1900 becomes 60.
        if (addr >= screen.getRows() * screen.getCols()) {
            addr -= screen.getRows() * screen.getCols();
        }
        screen.setCursorAddress(addr);
    }

    public void cursorLeft() {
        int addr = screen.getCursorAddress();
        addr = screen.decrementAddress(addr);
        screen.setCursorAddress(addr);
    }

    public void cursorRight() {
        int addr = screen.getCursorAddress();
        addr = screen.incrementAddress(addr);
        screen.setCursorAddress(addr);
    }

    public void cursorHome() {
        if (screen.isFormatted()) {
            screen.setCursorAddress(screen.findNextUnprotected(0));
        } else {
            screen.setCursorAddress(0);
        }
    }

    public void tab() {
        int addr = screen.findNextUnprotected(screen.getCursorAddress());
        screen.setCursorAddress(addr);
    }

    // --- Accessors ---

    public int getLastAid() {
        return lastAid;
    }

    public void setLastAid(int aid) {
        this.lastAid = aid;
    }

    public void setCursorAddress(int baddr) {
        screen.setCursorAddress(baddr);
    }

    public void backTab() {
        int addr = screen.getCursorAddress();
        int start = screen.decrementAddress(addr);
        addr = start;

        // The first cell checked is two before the cursor, so an attribute directly before the
        // cursor is passed over. The cursor then lands on the first cell of an earlier unprotected
        // field. If there is none, the cursor does not move.
        do {
            addr = screen.decrementAddress(addr);
            ExtendedAttribute ea = screen.getCell(addr);
            if (ea.isFieldAttribute() && !DS3270Constants.faIsProtected(screen.getCell(addr).fa & 0xFF)) {
                screen.setCursorAddress(screen.incrementAddress(addr));
                return;
            }
        } while (addr != start);
    }

    public void eraseEof() {
        if (!screen.isFormatted()) {
            int addr = screen.getCursorAddress();
            int size = screen.getRows() * screen.getCols();
            // Unformatted screens are cleared from the cursor to the buffer end, with no wrap to
            // the start.
            for (int i = addr; i < size; i++) {
                ExtendedAttribute ea = screen.getCell(i);
                ea.ec = 0;
                ea.ucs4 = 0;
            }
            screen.markAllChanged();
            return;
        }

        int addr = screen.getCursorAddress();
        byte faVal = screen.getFieldAttributeAt(addr);
        if (DS3270Constants.faIsProtected(faVal & 0xFF)) {
            return;
        }

        // This loop relies on a formatted screen having at least one field attribute to stop at.
        while (!screen.getCell(addr).isFieldAttribute()) {
            ExtendedAttribute ea = screen.getCell(addr);
            ea.ec = 0;
            ea.ucs4 = 0;
            addr = screen.incrementAddress(addr);
        }

        int faAddr = screen.findFieldAttribute(screen.getCursorAddress());
        if (faAddr >= 0) {
            screen.getCell(faAddr).fa = (byte) (screen.getCell(faAddr).fa | 0x01);
        }
        screen.markAllChanged();
    }

    public void deleteChar() {
        if (!screen.isFormatted()) {
            return;
        } // No-op in unformatted

        int addr = screen.getCursorAddress();
        byte faVal = screen.getFieldAttributeAt(addr);
        // An attribute cell holds no data, so there is nothing to delete there.
        if (screen.getCell(addr).isFieldAttribute() || DS3270Constants.faIsProtected(faVal & 0xFF)) {
            return;
        }

        int shiftAddr = addr;

        // Shifts the rest of the field one cell left and nulls the field's last cell. This ends
        // only at a field attribute, which the formatted check above makes sure exists.
        while (true) {
            int next = screen.incrementAddress(shiftAddr);
            if (screen.getCell(next).isFieldAttribute()) {
                screen.getCell(shiftAddr).ec = 0;
                screen.getCell(shiftAddr).ucs4 = 0;
                int faAddr = screen.findFieldAttribute(addr);
                if (faAddr >= 0) {
                    screen.getCell(faAddr).fa = (byte) (screen.getCell(faAddr).fa | 0x01);
                }
                screen.markAllChanged();
                return;
            }
            screen.getCell(shiftAddr).ec = screen.getCell(next).ec;
            screen.getCell(shiftAddr).ucs4 = screen.getCell(next).ucs4;
            shiftAddr = next;
        }
    }

    public void backspace() {
        // At address 0 nothing happens, rather than wrapping to the last cell. Protection is
        // checked by deleteChar at the new position.
        if (screen.getCursorAddress() == 0) {
            return;
        }
        cursorLeft();
        deleteChar();
    }

    public void eraseInput() {
        if (keyboardLocked) {
            return;
        }
        // Locked keyboards ignore this, unlike eraseEof and deleteChar, which do not check the
        // lock.
        screen.eraseAllUnprotected();
        screen.markAllChanged();
    }

    public void newline() {
        if (keyboardLocked) {
            return;
        }
        int cur = screen.getCursorAddress();
        int cols = screen.getCols();
        int rows = screen.getRows();
        int curRow = cur / cols;
        // Move to column 1 (index 0) of the next line
        int nextRow = (curRow + 1) % rows;
        int target = nextRow * cols; // col 1 is index 0
        if (screen.isFormatted()) {
            // In formatted screen, find first unprotected field at or after col 1
            // (findNextUnprotected starts at target+1, so search from target-1)
            target = screen.findNextUnprotected(target == 0 ? (rows * cols - 1) : target - 1);
        }
        screen.setCursorAddress(target);
        screen.markAllChanged();
    }

    public void dup() {
        if (keyboardLocked) {
            return;
        }
        int baddr = screen.getCursorAddress();
        byte faVal = screen.getFieldAttributeAt(baddr);
        if (DS3270Constants.faIsProtected(faVal & 0xFF)) {
            return;
        }
        ExtendedAttribute ea = screen.getCell(baddr);
        // DUP is stored as 0x1C and shown as '*'. The field is marked modified and the cursor tabs
        // to the next unprotected field.
        ea.ec = 0x1C; // DUP, shown as '*'
        ea.ucs4 = '*';
        int faAddr = screen.findFieldAttribute(baddr);
        if (faAddr >= 0) {
            screen.getCell(faAddr).fa = (byte) (screen.getCell(faAddr).fa | 0x01);
        }
        tab();
    }

    public void fieldMark() {
        if (keyboardLocked) {
            return;
        }
        int baddr = screen.getCursorAddress();
        byte faVal = screen.getFieldAttributeAt(baddr);
        if (DS3270Constants.faIsProtected(faVal & 0xFF)) {
            return;
        }
        ExtendedAttribute ea = screen.getCell(baddr);
        ea.ec = 0x1E; // FM
        ea.ucs4 = 0x003B; // shown as ';'
        int faAddr = screen.findFieldAttribute(baddr);
        if (faAddr >= 0) {
            screen.getCell(faAddr).fa = (byte) (screen.getCell(faAddr).fa | 0x01);
        }
        // Move cursor to the next position, skipping any field attributes
        int size = screen.getRows() * screen.getCols();
        int nextAddr = (baddr + 1) % size;
        while (screen.getCell(nextAddr).isFieldAttribute()) {
            nextAddr = (nextAddr + 1) % size;
        }
        screen.setCursorAddress(nextAddr);
        screen.markAllChanged();
    }

    public void attn() {
        if (fsm != null && fsm.getConnectionState() != null && fsm.getConnectionState().isConnected()) {
            // Telnet IAC IP, sent as two raw bytes (no escaping, no EOR) only while connected.
            byte[] data = new byte[]{(byte) 0xFF, (byte) 0xF4}; // IAC IP
            fsm.sendBytes(data);
        }
    }

    public void sysReq() {
        // SysReq only unlocks the keyboard and leaves insert mode.
        reset();
    }

    public void reset() {
        setKeyboardLocked(false);
        insertMode = false;
    }

    public void sendAidForFT(int aidCode) {
        boolean wasLocked = keyboardLocked;
        // Clears the lock directly so sendAid does not reject the AID. sendAid locks again through
        // setKeyboardLocked, which notifies the listener, and so does the restore below.
        keyboardLocked = false;
        sendAid(aidCode);
        setKeyboardLocked(wasLocked);
    }

    public void emulateInput(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A newline sends Enter and drops the rest of the text. Characters typed while locked
            // are dropped by typeCharacter.
            if (ch == '\n') {
                sendAid(0x7D);
                return;
            }
            typeCharacter(ch);
        }
    }

    /**
     * Returns -1 if locked, -3 if no unprotected field is found, the buffer size after blanking an
     * unformatted screen, or else the length of the cleared field. The cursor is left at the field
     * start.
     */
    public int kybdPrime() {
        if (keyboardLocked) {
            return -1;
        }

        if (!screen.isFormatted()) {
            int size = screen.getRows() * screen.getCols();
            screen.setCursorAddress(0);
            for (int i = 0; i < size; i++) {
                screen.getCell(i).ec = 0;
                screen.getCell(i).ucs4 = 0;
            }
            screen.markAllChanged();
            return size;
        }

        int curAddr = screen.getCursorAddress();
        byte faVal = screen.getFieldAttributeAt(curAddr);
        if (DS3270Constants.faIsProtected(faVal & 0xFF)) {
            curAddr = screen.findNextUnprotected(curAddr);
            if (DS3270Constants.faIsProtected(screen.getFieldAttributeAt(curAddr) & 0xFF)) {
                return -3; // no room
            }
        }

        int faAddr = screen.findFieldAttribute(curAddr);
        int fieldStart = screen.incrementAddress(faAddr);
        screen.setCursorAddress(fieldStart);

        int fieldLen = 0;
        int pos = fieldStart;
        while (!screen.getCell(pos).isFieldAttribute()) {
            screen.getCell(pos).ec = 0;
            screen.getCell(pos).ucs4 = 0;
            fieldLen++;
            pos = screen.incrementAddress(pos);
            if (pos == fieldStart) {
                break;
            }
        }

        if (faAddr >= 0) {
            screen.getCell(faAddr).fa = (byte) (screen.getCell(faAddr).fa | 0x01);
        }
        screen.markAllChanged();
        return fieldLen;
    }

    public void sendStructuredFieldData(byte[] sfData) {
        // Send the caller-composed structured-field bytes directly through the
        // telnet FSM; keyboard locking and AID handling are the caller's
        // responsibility.
        fsm.send3270Data(sfData);
    }

    // --- Helpers ---
    /**
     * Get the telnet FSM for external access.
     *
     * @return telnet FSM instance
     */
    public TelnetFSM getTelnetFSM() {
        return fsm;
    }
}
