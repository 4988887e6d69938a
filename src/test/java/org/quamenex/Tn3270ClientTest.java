/*
 * Integration tests that run a real Telnet3270Client against a Tn3270Host on the loopback address
 * and check the connection state, the screen text and what the host received. Each test starts a
 * fresh host, connects and waits for the logon screen. Results are observed by polling the screen
 * buffer until the expected answer is painted and the keyboard unlocks.
 */
package org.quamenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamenex.screen.ScreenBuffer;

import stubs.Tn3270Host;

/** Telnet3270Client against the TN3270 host stand-in on 127.0.0.1. */
public class Tn3270ClientTest {

    /**
     * The folder's root is handed to the host, and JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Tn3270Host host;
    private Telnet3270Client client;

    @Before public void startHost() throws Exception {
        // Port 0 is passed here, and the real port is read back with getPort in connect.
        host = new Tn3270Host(0, false, tmp.getRoot());
    }

    @After public void stop() {
        // client is null when no connection was made or when a test has already disconnected and
        // cleared it.
        if (client != null) client.disconnect();
        host.close();
    }

    private void connect(boolean tn3270e) throws Exception {
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2);
        config.setTn3270eEnabled(tn3270e);
        client = new Telnet3270Client(config);
        client.connect();
        // Every test begins on the logon screen, recognised by its USER: prompt.
        waitFor("logon screen", () -> screenText().contains("USER:"));
    }

    private String screenText() {
        ScreenBuffer sb = client.getScreenBuffer();
        StringBuilder s = new StringBuilder();
        // Copying under the render lock keeps the cells consistent with the client's reader thread
        // while they are read.
        synchronized (sb.getRenderLock()) {
            for (int i = 0; i < sb.getRows() * sb.getCols(); i++) {
                // Attribute cells and control characters below space become spaces, and a newline
                // follows each row, for example after cells 79 and 159 on an 80-column screen.
                char c = sb.getCell(i).isFieldAttribute() ? ' ' : sb.getCell(i).ucs4;
                s.append(c < ' ' ? ' ' : c);
                if (i % sb.getCols() == sb.getCols() - 1) s.append('\n');
            }
        }
        return s.toString();
    }

    private void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // Polls every 10 ms for up to five seconds; a timeout reports the connection state and the
        // screen to help diagnosis.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", state="
                        + client.getConnectionState() + "\n" + screenText());
            }
            Thread.sleep(10);
        }
    }

    /** Answer screen to an AID is painted and the keyboard unlocked again. */
    private void waitForAnswer(String text) throws InterruptedException {
        // The text alone is not enough, because the answer can be painted before the keyboard
        // unlocks, and the next step types or sends another AID.
        waitFor(text, () -> screenText().contains(text) && !client.getInputProcessor().isKeyboardLocked());
    }

    @Test public void plainAndTn3270eEachReachSessionOnEveryConnect() throws Exception {
        // Repeated connects: the host negotiates at once, so a reset racing the reader shows up.
        for (int i = 0; i < 8; i++) {
            // Odd passes use TN3270E and even passes use plain TN3270.
            boolean e = i % 2 == 1;
            connect(e);
            assertEquals(e ? ConnectionState.CONNECTED_TN3270E : ConnectionState.CONNECTED_3270,
                    client.getConnectionState());
            // The cursor is expected where the first input field starts, the same address the host
            // echoes as FIELD 7.
            assertEquals(7, client.getScreenBuffer().getCursorAddress());
            client.disconnect();
        }
        // The client is already disconnected, so clearing it keeps the @After method from
        // disconnecting it a second time.
        client = null;
    }

    @Test public void typedFieldsReachHostWithEnter() throws Exception {
        connect(true);
        client.typeString("HELLO");
        client.tab();
        client.typeString("PW");
        client.sendEnter();
        waitForAnswer("AID: ENTER");
        String s = screenText();
        assertTrue(s, s.contains("FIELD 7: HELLO"));
        // Tab moved the cursor into the second field, which the host reports at address 87.
        assertTrue(s, s.contains("FIELD 87: PW"));
    }

    @Test public void backspaceKeepsAFieldsFirstCharacterAndDeletesInsideIt() throws Exception {
        connect(true);
        client.typeString("NOVAK");
        client.getInputProcessor().setCursorAddress(7); // on the N, the field's first cell
        // Backspace on a field's first cell leaves the contents unchanged, so the host still sees
        // NOVAK.
        client.getInputProcessor().backspace();
        client.sendEnter();
        waitForAnswer("FIELD 7: NOVAK");
        // Clear brings back the logon screen for the second half of the test.
        client.sendClear();
        waitForAnswer("USER:");
        client.typeString("NOVAK");
        client.getInputProcessor().setCursorAddress(9); // on the V
        // With the cursor on the third character, backspace removes the one before it and closes
        // the gap, so NOVAK becomes NVAK.
        client.getInputProcessor().backspace();
        client.sendEnter();
        waitForAnswer("FIELD 7: NVAK");
    }

    @Test public void pfPaAndClearSendTheirAids() throws Exception {
        connect(false);
        client.sendPF(5);
        waitForAnswer("AID: PF5");
        // PF24 checks the highest PF key as well as a low one.
        client.sendPF(24);
        waitForAnswer("AID: PF24");
        client.sendPA(2);
        waitForAnswer("AID: PA2");
        client.sendClear();
        waitForAnswer("USER:");
    }

    @Test public void querySummaryListsTheRepliesThatFollow() throws Exception {
        connect(true);
        waitFor("query reply", () -> host.getQueryReply() != null);
        byte[] r = host.getQueryReply();
        // 0x88 is the structured-field AID that opens the reply.
        assertEquals(0x88, r[0] & 0xFF);
        List<Integer> summary = null;
        List<Integer> sent = new ArrayList<>();
        for (int p = 1; p < r.length; ) {
            // Each structured field starts with a two-byte length that counts itself, so bytes 00
            // 0A mark a 10-byte field and p advances by that length.
            int len = ((r[p] & 0xFF) << 8) | (r[p + 1] & 0xFF);
            assertEquals(0x81, r[p + 2] & 0xFF);
            int qcode = r[p + 3] & 0xFF;
            if (!sent.contains(qcode)) sent.add(qcode);
            // The summary, code 0x80, lists query codes in its body after the 0x81, 0x80 header.
            if (qcode == 0x80) {
                summary = new ArrayList<>();
                for (int i = p + 4; i < p + len; i++) summary.add(r[i] & 0xFF);
            }
            p += len;
        }
        assertNotNull(summary);
        // The lists are compared as sorted sets, so order and repeats don't matter, and the
        // summary's own 0x80 must appear in both.
        assertEquals(new TreeSet<>(sent), new TreeSet<>(summary));
    }
}
