package org.quamenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

/** Code page, buffer addresses, and telnet bytes the client puts on the wire. */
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

    @Test public void attnSendsRawIacIp() {
        Wire w = new Wire();
        w.take();
        new InputProcessor(w.screen, new EbcdicTranslator(), w.fsm).attn();
        assertEquals("\u00ff\u00f4", w.take());
    }
}
