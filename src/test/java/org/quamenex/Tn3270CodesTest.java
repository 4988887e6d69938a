package org.quamenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.datastream.DataStreamProcessor;
import org.quamenex.input.InputProcessor;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetConnection;
import org.quamenex.telnet.TelnetFSM;

/** Code page, buffer addresses, host data stream commands and orders, and telnet bytes the client puts on the wire. */
public class Tn3270CodesTest {

    @Test public void ebcdicTranslationRoundTrips() {
        EbcdicTranslator t = new EbcdicTranslator();
        for (int e = 0; e < 256; e++) {
            assertEquals(e, t.unicodeToEbcdic(t.ebcdicToUnicode(e)));
        }
        assertEquals(0xC1, t.unicodeToEbcdic('A'));
        assertEquals('\n', t.ebcdicToUnicode(0x25));
        assertEquals(-1, t.unicodeToEbcdic('\u20ac'));
    }

    @Test public void addressesRoundTripIn12And14Bit() {
        assertArrayEquals(new byte[] {(byte) 0xC1, (byte) 0xD7}, DS3270Constants.encodeAddress(87, 24, 80));
        for (int[] dims : new int[][] {{24, 80}, {62, 160}}) {
            for (int a = 0; a < dims[0] * dims[1]; a++) {
                byte[] b = DS3270Constants.encodeAddress(a, dims[0], dims[1]);
                assertEquals(a, DS3270Constants.decodeAddress(b[0] & 0xFF, b[1] & 0xFF));
            }
        }
    }

    /** A TelnetFSM wired to a connection that records what would go on the wire. */
    private static class Wire {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final ConnectionConfig config = new ConnectionConfig("127.0.0.1", 1, TerminalModel.IBM_3279_4);
        final ScreenBuffer screen = new ScreenBuffer(config.getModel(), new EbcdicTranslator());
        final TelnetFSM fsm = new TelnetFSM(config, screen, new DataStreamProcessor(screen, new EbcdicTranslator()));

        Wire() {
            fsm.setConnection(new TelnetConnection(config, fsm) {
                @Override public synchronized void sendRaw(byte[] d, int off, int len) { sent.write(d, off, len); }
            });
            fsm.onConnected();
        }

        String take() {
            String s = new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
            sent.reset();
            return s;
        }

        void feed(int... b) {
            byte[] d = new byte[b.length];
            for (int i = 0; i < b.length; i++) d[i] = (byte) b[i];
            fsm.feedBytes(d, 0, d.length);
        }
    }

    @Test public void deviceTypeRejectRetriesWithBaseType() {
        Wire w = new Wire();
        w.feed(0xFF, 0xFD, 0x28);
        assertTrue(w.take().contains("IBM-3279-4-E"));
        // DEVICE-TYPE REJECT REASON INV-DEVICE-TYPE
        w.feed(0xFF, 0xFA, 0x28, 0x02, 0x06, 0x05, 0x04, 0xFF, 0xF0);
        assertEquals("\u00ff\u00fa\u0028\u0002\u0007IBM-3278-2-E\u00ff\u00f0", w.take());
    }

    /** A screen fed by the data stream processor, with the input processor attached as the client joins them. */
    private static class Terminal {
        final EbcdicTranslator t = new EbcdicTranslator();
        final ScreenBuffer screen = new ScreenBuffer(TerminalModel.IBM_3279_2, t);
        final DataStreamProcessor ds = new DataStreamProcessor(screen, t);
        final InputProcessor ip = new InputProcessor(screen, t, null);
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        Terminal() {
            ds.setInputProcessor(ip);
            ds.setOutputSender(sent::writeBytes);
        }

        /** Bytes as ints; a String stands for its EBCDIC characters, an int[] for {SBA address}. */
        void record(Object... parts) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (Object p : parts) {
                if (p instanceof String) for (char c : ((String) p).toCharArray()) b.write(t.unicodeToEbcdic(c));
                else if (p instanceof int[]) { b.write(0x11); b.writeBytes(DS3270Constants.encodeAddress(((int[]) p)[0], 24, 80)); }
                else b.write((Integer) p);
            }
            ds.processRecord(b.toByteArray(), 0, b.size(), false);
        }

        char at(int addr) { return t.ebcdicToUnicode(screen.getCell(addr).ec & 0xFF); }
    }

    @Test public void writeWithoutRestoreKeepsTheLockAndModifyFieldKeepsTheAttribute() {
        Terminal term = new Terminal();
        term.record(0xF5, 0xC3, new int[] {0}, 0x1D, 0x40, "AB");
        term.ip.setKeyboardLocked(true);
        term.record(0xF1, 0x00, new int[] {5}, "X");
        assertTrue(term.ip.isKeyboardLocked());
        term.record(0xF1, 0x02, new int[] {0}, 0x2C, 0x01, 0x42, 0xF2, "C");
        assertFalse(term.ip.isKeyboardLocked());
        assertTrue(term.screen.getCell(0).isFieldAttribute());
        assertEquals(0xF2, term.screen.getCell(0).fg & 0xFF);
        assertEquals('C', term.at(1));
    }

    @Test public void readModifiedAllSendsOnlyModifiedFields() {
        Terminal term = new Terminal();
        term.record(0xF5, 0xC2, new int[] {0}, 0x1D, 0x41, "AB", new int[] {10}, 0x1D, 0x40, "CD");
        term.record(0x6E);
        byte[] addr = DS3270Constants.encodeAddress(1, 24, 80);
        assertArrayEquals(new byte[] {0x60, 0x40, 0x40, 0x11, addr[0], addr[1], (byte) 0xC1, (byte) 0xC2},
                term.sent.toByteArray());
    }

    @Test public void eraseAllUnprotectedBlanksWrappedAndUnformattedInput() {
        Terminal term = new Terminal();
        // An unprotected field from 1900 wraps into cells 0-1; a protected one starts at 10.
        term.record(0xF5, 0xC3, new int[] {1900}, 0x1D, 0x40, "AB", new int[] {0}, "CD", new int[] {10}, 0x1D, 0x60, "E");
        term.record(0x6F);
        assertEquals(0, term.screen.getCell(0).ec | term.screen.getCell(1).ec | term.screen.getCell(1901).ec);
        assertEquals('E', term.at(11));

        term.record(0xF5, 0xC3, "AB");
        term.record(0x6F);
        assertEquals(0, term.screen.getCell(0).ec | term.screen.getCell(1).ec);
    }

    @Test public void insertOnAnUnformattedScreenShiftsTheTextRight() {
        Terminal term = new Terminal();
        term.record(0xF5, 0xC3, "AB");
        term.screen.setCursorAddress(0);
        term.ip.setInsertMode(true);
        term.ip.typeCharacter('X');
        assertEquals("XAB", "" + term.at(0) + term.at(1) + term.at(2));
    }

    @Test public void blankHostStringGetsTheDefaultModelAndPort() {
        ConnectionConfig c = ConnectionConfig.parseHostString(" ", 0, null);
        assertEquals(23, c.getPort());
        assertEquals("IBM-3279-4-E", c.getEffectiveTerminalType());
    }

    @Test public void attnSendsRawIacIp() {
        Wire w = new Wire();
        w.take();
        new InputProcessor(w.screen, new EbcdicTranslator(), w.fsm).attn();
        assertEquals("\u00ff\u00f4", w.take());
    }
}
