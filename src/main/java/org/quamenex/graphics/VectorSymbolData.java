package org.quamenex.graphics;

/**
 * Vector symbol glyphs for graphics text, read by GraphicsPlane: glyphs back to back from '!'
 * (0x21), each ended by 0xFF. A glyph is polyline records: 0xC1, a length byte, then
 * big-endian 16-bit x, y points (x 0..80, y 0..110, y up).
 * No glyph art is held yet: every glyph from '!' to '~' is the same placeholder box.
 */
public final class VectorSymbolData {

    private VectorSymbolData() { }

    /** One placeholder glyph: a closed box of five points. */
    private static final char[] BOX = {
        0xC1, 20,
        0, 10, 0, 10,
        0, 70, 0, 10,
        0, 70, 0, 100,
        0, 10, 0, 100,
        0, 10, 0, 10,
        0xFF,
    };

    public static final char[] vss_data = new char[BOX.length * ('~' - '!' + 1)];
    static {
        for (int i = 0; i < vss_data.length; i += BOX.length) {
            System.arraycopy(BOX, 0, vss_data, i, BOX.length);
        }
    }
}
