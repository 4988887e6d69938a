package org.quamenex.ft;

import org.quamenex.charset.EbcdicTranslator;

/**
 * File transfer states and the ASCII/EBCDIC remap tables.
 */
public final class FTConstants {

    private FTConstants() { }

    /** States of a file transfer. */
    public enum FTState {
        NOT_RUNNING,  // no transfer
        AWAIT_START,  // IND$FILE command sent, waiting for the host to open
        RUNNING,      // host opened the transfer
        ABORT_WAIT,   // cancel asked, abort goes out with the next reply
        ABORT_SENT,   // abort sent, waiting for the host to close
    }

    /** ISO-8859-1 to EBCDIC (code page 037). */
    public static final int[] ASC2FT = new int[256];
    /** EBCDIC (code page 037) to ISO-8859-1; inverse of ASC2FT. */
    public static final int[] FT2ASC = new int[256];
    static {
        EbcdicTranslator t = new EbcdicTranslator();
        for (int e = 0; e < 256; e++) {
            FT2ASC[e] = t.ebcdicToUnicode(e);
            ASC2FT[FT2ASC[e]] = e;
        }
    }
}
