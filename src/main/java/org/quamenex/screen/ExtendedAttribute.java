package org.quamenex.screen;

/**
 * Extended attribute data for a single screen cell.
 */
public class ExtendedAttribute
{
    /**
     * Every field is public and has no setter logic, so callers such as ScreenBuffer write cells
     * directly.
     */
    public byte ec;      /**< Character value */
    public byte fa;      /**< 0 = character cell, non-zero = field attribute byte */
    public byte fg;      /**< Foreground color */
    public byte bg;      /**< Background color */
    public byte gr;      /**< Graphic-rendition bits */
    public byte cs;      /**< Character set (1 and 4 select APL graphics) */
    public byte ic;      /**< Insert-cursor flag */
    public byte db;      /**< Double-byte character indicator */

    /** Unicode character translated from ec */
    public char ucs4;

    /** Clear all fields */
    public void clear()
    {
        ec = 0;
        fa = 0;
        fg = 0;
        bg = 0;
        gr = 0;
        cs = 0;
        ic = 0;
        db = 0;
        ucs4 = 0;
    }

    /** Copy all fields from another EA */
    public void copyFrom(ExtendedAttribute other)
    {
        ec = other.ec;
        fa = other.fa;
        fg = other.fg;
        bg = other.bg;
        gr = other.gr;
        cs = other.cs;
        ic = other.ic;
        db = other.db;
        ucs4 = other.ucs4;
    }

    /** Whether this cell contains a field attribute */
    public boolean isFieldAttribute() { return fa != 0; }

    @Override
    public String toString()
    {
        // Masking with 0xFF prints each byte as 00 to ff.
        return String.format("EA[ec=%02x fa=%02x fg=%02x bg=%02x gr=%02x cs=%02x u=%04x]",
                ec & 0xFF, fa & 0xFF, fg & 0xFF, bg & 0xFF, gr & 0xFF, cs & 0xFF, (int)ucs4);
    }
}
