/*
 * Drives a Telnet3270Client against a local Tn3270Host to check host graphics from end to end.
 * GOCA pictures must land on the client's GraphicsPlane, and programmed-symbol cells must resolve
 * to loaded symbols. The query reply the client sends must offer graphics and loadable character
 * sets as the config's GraphicsMode says. Each test gets a fresh host, reads its port through
 * getPort, connects through connect, then polls with waitFor, because host records are applied on
 * the client's own thread. One test feeds a GOCA stream straight into a plane with no connection.
 */
package org.quamenex.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamenex.ConnectionConfig;
import org.quamenex.Telnet3270Client;
import org.quamenex.TerminalModel;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;

import stubs.Tn3270Host;

/** Host graphics through Telnet3270Client against the TN3270 host stand-in on 127.0.0.1. */
public class HostGraphicsTest {

    // The stand-in's GRAPHICS picture (GOCA units): a box in colour 4, a line in colour 2.
    private static final int BOX_X = -200, BOX_Y = 85, LINE_X = 150, LINE_Y = -25;

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; its root is passed to the
     * host's constructor.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Tn3270Host host;
    /**
     * Null until a test calls connect, so stop and connect both check it before disconnecting.
     */
    private Telnet3270Client client;

    @Before public void startHost() {
        host = new Tn3270Host(0, false, tmp.getRoot());
    }

    /**
     * The client is disconnected before the host is closed; the marker test never connects, which
     * is why client can still be null here.
     */
    @After public void stop() {
        if (client != null) client.disconnect();
        host.close();
    }

    /**
     * Disconnects any earlier client first, so one test can reconnect in several graphics modes;
     * the mode must be set on the config before the client is built from it.
     */
    private void connect(GraphicsMode mode) throws Exception {
        if (client != null) client.disconnect();
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2);
        config.setGraphicsMode(mode);
        client = new Telnet3270Client(config);
        client.connect();
        // The host paints the logon screen only after it has the query reply.
        waitFor("logon screen", () -> screenHas("USER:") && !client.getInputProcessor().isKeyboardLocked());
    }

    private boolean screenHas(String text) {
        ScreenBuffer sb = client.getScreenBuffer();
        StringBuilder s = new StringBuilder();
        // The render lock is held for the whole scan, so cells are not read while a host record is
        // half applied.
        synchronized (sb.getRenderLock()) {
            // Every cell's character is appended in address order, attribute cells included, so
            // text is still found where it runs across a row end.
            for (int i = 0; i < sb.getRows() * sb.getCols(); i++) s.append(sb.getCell(i).ucs4);
        }
        return s.toString().contains(text);
    }

    /**
     * Checks the condition before each 10 ms sleep, so a condition that already holds returns at
     * once; after 10 seconds it throws an AssertionError that names what was awaited.
     */
    private void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    private static int pixel(GraphicsPlane plane, int gocaX, int gocaY) {
        // The buffer is row-major: the index is mapY(y) * canvasWidth + mapX(x), so GOCA
        // coordinates go through the plane's own mapping first.
        return plane.getRgbBuffer()[plane.mapY(gocaY) * plane.getCanvasWidth() + plane.mapX(gocaX)];
    }

    @Test public void gocaPictureFromHostIsDrawnOnThePlaneAndClearRemovesIt() throws Exception {
        connect(GraphicsMode.BOTH);
        client.typeString("GRAPHICS");
        client.sendEnter();
        GraphicsPlane plane = client.getGraphicsPlane();
        int boxColor = GocaConstants.getGocaColorArgb(4), lineColor = GocaConstants.getGocaColorArgb(2);
        // The wait ends only when both the box point and the line point show their GOCA colours,
        // because the picture can arrive in more than one step.
        waitFor("box and line", () -> pixel(plane, BOX_X, BOX_Y) == boxColor
                && pixel(plane, LINE_X, LINE_Y) == lineColor);
        assertEquals(0, pixel(plane, -200, -100)); // below the box, left of the line: nothing drawn

        // hasContent is checked right after sendClear with no wait, so the plane must be emptied
        // while CLEAR is being sent.
        client.sendClear();
        assertFalse(plane.hasContent());
    }

    @Test public void markerAtCurrentPositionWithNoPointsIsDrawn() {
        // Needs no host: the decoder draws straight into an 800 by 600 plane.
        GraphicsPlane plane = new GraphicsPlane(800, 600);
        // SET CURRENT POSITION (100,50), then MARKER at the current position with no points.
        new GocaDecoder(plane).decodeStream(new byte[] {0x21, 0x04, 0x00, 0x64, 0x00, 0x32, (byte) 0x82, 0x00}, 0, 8);
        // Any non-zero value passes, because only the marker's presence at the current position is
        // checked, not its colour.
        assertTrue(pixel(plane, 100, 50) != 0);
    }

    @Test public void programmedSymbolCellsFindTheirLoadedSymbol() throws Exception {
        connect(GraphicsMode.BOTH);
        client.typeString("SYMBOLS");
        client.sendEnter();
        // Both the confirming text and an unlocked keyboard are needed before the cells are read,
        // so the host's writes are complete.
        waitFor("symbol cells", () -> screenHas("SYMBOLS: set") && !client.getInputProcessor().isKeyboardLocked());
        ScreenBuffer sb = client.getScreenBuffer();
        int cells = 0;
        for (int i = 0; i < sb.getRows() * sb.getCols(); i++) {
            ExtendedAttribute ea = sb.getCell(i);
            // Cells that are attributes or use character set 0 are skipped; every other cell must
            // come from a loaded symbol.
            if (ea.isFieldAttribute() || ea.cs == 0) continue;
            assertTrue("character set from X'40'", (ea.cs & 0xFF) >= 0x40);
            ProgramSymbolSet.SymbolSlot symbol = client.getProgramSymbolManager().getSymbol(ea.cs & 0xFF, ea.ec & 0xFF);
            assertNotNull("symbol for cell " + i, symbol);
            int set = 0;
            // Sums the pixel bytes; a positive total means the symbol has some pixels set.
            for (byte b : symbol.getPixelData()) set += b;
            assertTrue("symbol has pixels", set > 0);
            cells++;
        }
        // The host's SYMBOLS screen is expected to carry exactly three such cells.
        assertEquals(3, cells);
    }

    @Test public void queryReplyOffersGraphicsPerGraphicsMode() throws Exception {
        // Reconnects once for each GraphicsMode value and reads the query reply the host recorded
        // for that connection.
        for (GraphicsMode mode : GraphicsMode.values()) {
            connect(mode);
            Map<Integer, byte[]> replies = queryReplies(host.getQueryReply());
            // The Graphics reply must be present exactly when vector graphics is on, and bit X'20'
            // of the first Character Sets data byte must match programmed-symbol support.
            assertEquals(mode + ": Graphics reply", mode.isVectorGraphicsEnabled(), replies.containsKey(0xB0));
            // Character Sets reply: the loadable-sets flag.
            assertEquals(mode + ": loadable sets", mode.isProgrammedSymbolsEnabled(),
                    (replies.get(0x85)[0] & 0x20) != 0);
        }
    }

    /** Query reply code to its data, from an AID X'88' inbound structured field. */
    private static Map<Integer, byte[]> queryReplies(byte[] reply) {
        assertNotNull("query reply", reply);
        // Byte 0 must be the AID X'88', and the structured fields start at offset 1.
        assertEquals(0x88, reply[0] & 0xFF);
        Map<Integer, byte[]> out = new HashMap<>();
        for (int p = 1; p + 4 <= reply.length; ) {
            // Each field begins with a two-byte big-endian length that counts the length bytes
            // too. The reply code is at p+3, and its data runs from p+4 to p+len. For example, the
            // bytes 00 06 81 85 xx yy map 0x85 to {xx, yy}, and p then moves on by 6.
            int len = ((reply[p] & 0xFF) << 8) | (reply[p + 1] & 0xFF);
            out.put(reply[p + 3] & 0xFF, java.util.Arrays.copyOfRange(reply, p + 4, p + len));
            p += len;
        }
        return out;
    }
}
