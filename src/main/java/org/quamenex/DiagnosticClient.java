/*
 * Runs one scripted 3270 session from start to finish and prints the screen the host sends after
 * each step. main puts connection and screen listeners on a Telnet3270Client, connects, types two
 * inputs with Enter after each, then presses Enter three more times and disconnects. The static
 * client and screenUpdateCount are shared by main and the listener callbacks. waitForUpdates paces
 * the script by polling that counter. Screen dumps show field attributes as '|' and print only
 * rows that hold a visible character.
 */
package org.quamenex;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.quamenex.listener.ConnectionListener;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;

/**
 * Diagnostic client to test 3270 connectivity, login, and screen rendering.
 * Usage: java org.quamenex.DiagnosticClient [host] [port]
 */
public class DiagnosticClient {

    static Telnet3270Client client;
    /**
     * Incremented by the screen-update callback and read by waitForUpdates; volatile so the
     * polling loop sees increments made on the thread that delivers callbacks.
     */
    static volatile int screenUpdateCount = 0;

    public static void main(String[] args) throws Exception {
        // Enable all logging
        Logger rootLogger = Logger.getLogger("org.quamenex");
        rootLogger.setLevel(Level.ALL);
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(Level.ALL);
        ch.setFormatter(new SimpleFormatter());
        rootLogger.addHandler(ch);
        // The root logger drops to WARNING to quiet other loggers, while org.quamenex keeps its
        // own ALL level.
        Logger.getLogger("").setLevel(Level.WARNING);

        // Arguments are positional, host first and then port; a non-numeric port makes parseInt
        // throw, which ends main before any connection is tried.
        String host = args.length >= 1 ? args[0] : "192.168.0.30";
        int port = args.length >= 2 ? Integer.parseInt(args[1]) : 3270;

        // Model 2 has 24×80 as both its default and alternate size, so dumps should stay at 24
        // rows.
        ConnectionConfig config = new ConnectionConfig(host, port, TerminalModel.IBM_3279_2);
        client = new Telnet3270Client(config);

        client.addConnectionListener(new ConnectionListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState oldState,
                                                  ConnectionState newState) {
                System.out.println(">>> STATE: " + oldState + " -> " + newState);
            }
            @Override public void onConnectionError(String message) {
                System.out.println(">>> ERROR: " + message);
            }
            @Override public void onTN3270ENegotiated(String deviceType, String deviceName) {
                System.out.println(">>> TN3270E: type=" + deviceType + " name=" + deviceName);
            }
        });

        client.addScreenUpdateListener(new ScreenUpdateListener() {
            @Override public void onScreenUpdated() {
                screenUpdateCount++;
                System.out.println("\n>>> SCREEN UPDATE #" + screenUpdateCount);
                dumpScreen();
                // Unlock keyboard so user can type
                client.getInputProcessor().setKeyboardLocked(false);
            }
            @Override public void onSoundAlarm() { System.out.println(">>> ALARM"); }
            @Override public void onScreenSizeChanged(int rows, int cols) {
                System.out.println(">>> SCREEN SIZE: " + rows + "x" + cols);
            }
        });

        System.out.println("=== Connecting to " + host + ":" + port + " ===");
        client.connect();
        // Returns at the first update after the call or when the timeout runs out, so it shows
        // only that some screen arrived, not that the host has finished sending.
        waitForUpdates(5000);

        // Login
        System.out.println("\n=== Typing 'guest1' ===");
        // typeAndWait waits 30 ms after each character and then the given time; six characters
        // with 2000 ms take about 2180 ms.
        typeAndWait("guest1", 2000);
        System.out.println("\n=== Pressing Enter (submit login) ===");
        client.sendEnter();
        waitForUpdates(3000);

        System.out.println("\n=== Typing password 'guest' ===");
        typeAndWait("guest", 2000);
        client.sendEnter();
        waitForUpdates(5000);

        // Wait a bit more for the host to finish output
        Thread.sleep(3000);

        System.out.println("\n=== Current screen (should be Welcome/allocations with ***) ===");
        dumpScreen();

        // Press Enter at the *** prompt to move to MOTD
        System.out.println("\n=== Pressing Enter at *** (Welcome → MOTD transition) ===");
        client.sendEnter();
        waitForUpdates(5000);

        Thread.sleep(3000);
        System.out.println("\n=== After *** Enter — screen should have been cleared for MOTD ===");
        dumpScreen();

        System.out.println("\n=== Pressing Enter again ===");
        client.sendEnter();
        waitForUpdates(5000);
        Thread.sleep(2000);
        dumpScreen();

        System.out.println("\n=== Pressing Enter one more time ===");
        client.sendEnter();
        waitForUpdates(5000);
        Thread.sleep(2000);
        dumpScreen();

        Thread.sleep(3000);
        System.out.println("\n=== Final screen ===");
        dumpScreen();

        client.disconnect();
        System.out.println(">>> Disconnected");
    }

    /**
     * Keys go in one at a time through the client's typeCharacter, so each one passes through the
     * same input path as a single key press.
     */
    static void typeAndWait(String text, int waitMs) throws InterruptedException {
        for (char c : text.toCharArray()) {
            client.typeCharacter(c);
            Thread.sleep(30);
        }
        Thread.sleep(waitMs);
    }

    static void waitForUpdates(int timeoutMs) throws InterruptedException {
        // The count is taken before the wait, so only updates that arrive during this call end the
        // loop early.
        int start = screenUpdateCount;
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Polls every 100 ms; with a 5000 ms timeout that is about 50 checks before the deadline
        // ends the loop.
        while (screenUpdateCount == start && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        if (screenUpdateCount == start) {
            System.out.println(">>> (no screen update within " + timeoutMs + "ms)");
        }
        // Runs whether or not an update arrived, so each call lasts at least 500 ms.
        Thread.sleep(500); // let field processing settle
    }

    static void dumpScreen() {
        ScreenBuffer sb = client.getScreenBuffer();
        int rows = sb.getRows();
        int cols = sb.getCols();

        System.out.println("--- Screen " + rows + "x" + cols
            + " cursor=" + sb.getCursorAddress()
            + " formatted=" + sb.isFormatted()
            + " state=" + client.getConnectionState() + " ---");

        for (int r = 0; r < rows; r++) {
            StringBuilder line = new StringBuilder();
            boolean hasContent = false;
            for (int c = 0; c < cols; c++) {
                // Cells are stored in row-major order, so on 24×80 row 2, column 5 is address 165.
                int addr = r * cols + c;
                ExtendedAttribute ea = sb.getCell(addr);
                if (ea.isFieldAttribute()) {
                    line.append('|');
                } else if (ea.ucs4 > 0x20 && ea.ucs4 != 0xFF) {
                    line.append(ea.ucs4);
                    hasContent = true;
                } else {
                    line.append(' ');
                }
            }
            // Blank rows are skipped, while the printed two-digit number keeps the row's real
            // index so gaps stay visible.
            if (hasContent) {
                // stripTrailing removes only trailing blanks, so a '|' marker at the end of a row
                // stays.
                System.out.println(String.format("%02d: %s", r, line.toString().stripTrailing()));
            }
        }
        System.out.println("---");
    }
}
