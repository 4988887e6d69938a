/*
 * Checks the IND$FILE command strings that FTConfig.buildCommand produces for TSO, CMS and CICS
 * hosts in both directions. config sets the same fields the dialog sets, always with overwrite on.
 * Record format, LRECL and BLKSIZE default to DEFAULT, 0 and 0. The expected TSO strings give each
 * value in parentheses after the name, while CMS and CICS put the options after an unclosed " (".
 */
package org.torvitra.a3270.ft

import org.junit.Assert.assertEquals
import org.junit.Test
import org.quamenex.ft.FTConfig

class FTConfigCommandTest {
    // Built with the setters FileTransferDialog uses.
    private fun config(host: String, type: FTConfig.HostType, receive: Boolean, ascii: Boolean,
                       recfm: FTConfig.RecordFormat = FTConfig.RecordFormat.DEFAULT, lrecl: Int = 0, blksize: Int = 0) =
        FTConfig().apply {
            hostFilename = host; localFilename = "local"; setReceive(receive); setAscii(ascii)
            hostType = type; this.recfm = recfm; this.lrecl = lrecl; this.blksize = blksize; setOverwrite(true)
        }

    @Test
    fun commandStringsForTsoCmsAndCics() {
        assertEquals("IND\$FILE PUT A.B ASCII CRLF RECFM(F) LRECL(80) BLKSIZE(8000)",
            config("A.B", FTConfig.HostType.TSO, false, true, FTConfig.RecordFormat.FIXED, 80, 8000).buildCommand())
        // With the default format and zero sizes, a binary TSO GET carries no options at all.
        assertEquals("IND\$FILE GET A.B", config("A.B", FTConfig.HostType.TSO, true, false).buildCommand())
        assertEquals("IND\$FILE PUT MYFILE TXT A (ASCII CRLF RECFM V LRECL 255",
            config("MYFILE TXT A", FTConfig.HostType.CMS, false, true, FTConfig.RecordFormat.VARIABLE, 255).buildCommand())
        // The CICS binary receive names BINARY and NOCRLF explicitly, unlike the TSO binary case.
        assertEquals("IND\$FILE GET MYFILE (BINARY NOCRLF",
            config("MYFILE", FTConfig.HostType.CICS, true, false).buildCommand())
    }
}
