package org.quamenex.screen;

import org.quamenex.TerminalModel;
import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.protocol.DS3270Constants;

/**
 * Manages the 3270 screen buffer: display characters, field attributes,
 * and extended attributes.
 */
public class ScreenBuffer
{
    private final EbcdicTranslator translator;

    // Current screen dimensions
    private int rows;
    private int cols;
    private boolean screenAlt; /**< true when screen is in alternate size */

    // Model dimensions
    private int defRows;
    private int defCols;
    private int altRows;
    private int altCols;
    private int maxRows;
    private int maxCols;

    // Buffers: each cell stores character value and field attribute
    private ExtendedAttribute[] buffer;       // Main buffer
    private ExtendedAttribute[] altBuffer;    // Alternate screen buffer

    // Snapshot for thread-safe rendering
    private ExtendedAttribute[] displaySnapshot; /**< Copy of buffer for rendering */
    private int displayRows;                     /**< Snapshot row dimension */
    private int displayCols;                     /**< Snapshot column dimension */
    private int displayCursorAddress;            /**< Snapshot cursor position */

    // Cursor
    private int cursorAddress;
    private int bufferAddress;       // Buffer address register

    // 3270 state
    private boolean formatted;       // Current screen has formatted fields
    private boolean screenChanged;   // Screen has been modified since last display

    // Read-modified tracking
    private byte replyMode;          /**< Read-modified reply mode */

    // Default colors for unformatted text
    private byte defaultFg;
    private byte defaultBg;
    private byte defaultGr;  // Graphic rendition
    private byte defaultCs;  // Character set
    private byte defaultIc;  // Insert cursor

    // Rendering synchronization
    private final Object renderLock = new Object();

    public Object getRenderLock() { return renderLock; }

    // Changed area tracking for incremental updates
    private int firstChanged; // First changed row
    private int lastChanged;  // Last changed row

    // Default field attribute for unformatted mode
    private final ExtendedAttribute defaultFA;

    /**
     * The model supplies only the alternate size. The default size is always 24x80 here.
     */
    public ScreenBuffer(TerminalModel model, EbcdicTranslator translator)
    {
        this.translator = translator;
        this.replyMode = 0;
        this.firstChanged = -1;
        this.lastChanged = -1;
        this.defaultFg = 0;
        this.defaultBg = 0;
        this.defaultGr = 0;
        this.defaultCs = 0;
        this.defaultIc = 0;

        // Set model dimensions
        this.defRows = 24;
        this.defCols = 80;
        this.altRows = model.getAlternateRows();
        this.altCols = model.getAlternateCols();
        // Buffers are allocated at the alternate size. The model's alternate size must therefore
        // be at least 24x80, or erase(false) would address cells past the end of the arrays.
        this.maxRows = this.altRows;
        this.maxCols = this.altCols;
        this.rows = this.defRows;
        this.cols = this.defCols;

        this.defaultFA = new ExtendedAttribute();
        // Non-zero, so a cell returned from getCell's out-of-range fallback reports
        // isFieldAttribute() as true.
        this.defaultFA.fa = (byte) 0xC1;
        this.defaultFA.ic = 1;

        // Allocate buffers at max size
        allocateBuffers();
    }

    /**
     * Allocate ExtendedAttribute arrays for both main and alt buffers
     * at max size.
     */
    private void allocateBuffers()
    {
        // This replaces both arrays with fresh cells, so all screen contents are lost. It also
        // resets the cursor and the buffer address.
        int totalSize = maxRows * maxCols;
        buffer = new ExtendedAttribute[totalSize];
        altBuffer = new ExtendedAttribute[totalSize];

        for (int i = 0; i < totalSize; i++)
        {
            buffer[i] = new ExtendedAttribute();
            altBuffer[i] = new ExtendedAttribute();
        }

        cursorAddress = 0;
        bufferAddress = 0;
    }

    // ---- EA Accessor methods ----

    public ExtendedAttribute[] getBuffer()
    {
        return buffer;
    }

    /** Get EA at a specific buffer address. Handles out-of-bounds gracefully. */
    public ExtendedAttribute getCell(int addr)
    {
        // Out-of-range addresses get the shared defaultFA object, so callers must not modify a
        // cell obtained this way.
        if (addr < 0 || addr >= rows * cols) return defaultFA;
        return buffer[addr];
    }

    /**
     * Create a snapshot of the current buffer for thread-safe rendering.
     */
    public synchronized void updateDisplaySnapshot()
    {
        int totalSize = rows * cols;
        // The snapshot array only grows. A smaller screen reuses the existing cells and copies
        // only the first rows*cols of them.
        if (displaySnapshot == null || displaySnapshot.length < totalSize)
        {
            displaySnapshot = new ExtendedAttribute[totalSize];
            for (int i = 0; i < totalSize; i++)
            {
                displaySnapshot[i] = new ExtendedAttribute();
            }
        }
        for (int i = 0; i < totalSize; i++)
        {
            displaySnapshot[i].copyFrom(buffer[i]);
        }
        displayRows = rows;
        displayCols = cols;
        displayCursorAddress = cursorAddress;
    }

    /** Get EA from the snapshot for rendering. Thread-safe. */
    public synchronized ExtendedAttribute getDisplayCell(int addr)
    {
        // Before the first snapshot, or past its bounds, this reads the live buffer instead.
        if (displaySnapshot == null || addr < 0 || addr >= displayRows * displayCols)
        {
            return getCell(addr);
        }
        return displaySnapshot[addr];
    }

    /**
     * A zero displayRows means no snapshot has been taken yet, so the live dimensions and cursor
     * are reported.
     */
    public synchronized int getDisplayRows()  { return displayRows > 0 ? displayRows : rows; }
    public synchronized int getDisplayCols()  { return displayCols > 0 ? displayCols : cols; }
    public synchronized int getDisplayCursorAddress() { return displayRows > 0 ? displayCursorAddress : cursorAddress; }

    // ---- Screen dimension accessors ----

    public int getRows()    { return rows; }
    public int getCols()    { return cols; }
    public int getMaxRows() { return maxRows; }
    public int getMaxCols() { return maxCols; }
    public int getDefRows() { return defRows; }
    public int getDefCols() { return defCols; }
    public int getAltRows() { return altRows; }
    public int getAltCols() { return altCols; }
    public boolean isScreenAlt() { return screenAlt; }

    /**
     * Update alternate dimensions.
     */
    public void setAlternateDimensions(int newAltRows, int newAltCols)
    {
        if (newAltRows == altRows && newAltCols == altCols)
        {
            return; // No change
        }
        altRows = newAltRows;
        altCols = newAltCols;

        // If new size is bigger than max, grow the max size and reallocate
        if (newAltRows > maxRows || newAltCols > maxCols)
        {
            maxRows = Math.max(maxRows, newAltRows);
            maxCols = Math.max(maxCols, newAltCols);
            allocateBuffers();
        }
    }

    // ---- Cursor ----

    public int getCursorAddress() { return cursorAddress; }
    public void setCursorAddress(int addr) { this.cursorAddress = addr; }

    /**
     * Row and column from cursor address.
     */
    public int getCursorRow() { return cursorAddress / cols; }
    public int getCursorCol() { return cursorAddress % cols; }

    // ---- Buffer address ----

    public int getBufferAddress() { return bufferAddress; }
    public void setBufferAddress(int addr) { this.bufferAddress = addr; }

    // ---- Reply Mode ----

    /** Get the current read-modified reply mode. */
    public byte getReplyMode() {
        return replyMode;
    }

    /** Set the read-modified reply mode. */
    public void setReplyMode(byte mode) {
        this.replyMode = mode;
    }

    // ---- Buffer management ----

    /**
     * Erase the screen (clear all characters and attributes) and switch
     * to the default or alternate size.
     */
    public void erase(boolean alt)
    {
        // Clear EA buffers
        clear();

        // Set dimensions based on alt parameter
        int newRows = alt ? altRows : defRows;
        int newCols = alt ? altCols : defCols;

        // Only update dimensions if they changed
        if (alt != screenAlt || rows != newRows || cols != newCols)
        {
            rows = newRows;
            cols = newCols;
            screenAlt = alt;
        }
    }

    /**
     * Clear the screen buffer (all EA cells).
     */
    public void clear()
    {
        // This walks the whole allocated buffer, not only rows*cols, so cells outside the current
        // screen size are cleared as well.
        for (ExtendedAttribute ea : buffer)
        {
            ea.clear();
        }

        // Reset cursor and state
        cursorAddress = 0;
        bufferAddress = 0;
        formatted = false;
        screenChanged = true;

        // Reset default colors
        defaultFg = 0;
        defaultBg = 0;
        defaultGr = 0;
        defaultCs = 0;
        defaultIc = 0;

        // Reset reply mode
        replyMode = 0;
    }

    /**
     * Blank the contents of unprotected fields and clear their modified
     * bits; protected fields are left unchanged.
     */
    public void eraseAllUnprotected()
    {
        // Only the current screen is scanned. Each field attribute decides whether the cells after
        // it, up to the next attribute, are blanked. Cells before the first attribute belong to the
        // field that wraps from the end; an unformatted screen is wholly unprotected.
        int totalSize = rows * cols;

        boolean inUnprotected = !DS3270Constants.faIsProtected(getFieldAttributeAt(totalSize - 1) & 0xFF);

        for (int i = 0; i < totalSize; i++)
        {
            ExtendedAttribute ea = buffer[i];

            if (ea.isFieldAttribute())
            {
                if (!DS3270Constants.faIsProtected(ea.fa & 0xFF))
                {
                    inUnprotected = true;
                    // Clear modified bit
                    ea.fa &= ~1;
                }
                else
                {
                    inUnprotected = false;
                }
            }
            else if (inUnprotected)
            {
                // Blank unprotected field
                ea.ec = 0;
                ea.ucs4 = 0;
                ea.cs = 0;
                ea.fg = 0;
                ea.bg = 0;
                ea.gr = 0;
                ea.ic = 0;
            }
        }

        // Find first unprotected field and set cursor
        cursorAddress = findNextUnprotected(0);
        screenChanged = true;
    }

    // ---- Field attribute finding ----

    /**
     * Find the field attribute address earlier in the buffer.
     * Returns the buffer address of the field attribute,
     * or -1 if no field attribute is found.
     */
    public int findFieldAttribute(int baddr)
    {
        // An unformatted screen has no field attributes, so -1 is returned without scanning.
        if (!formatted) return -1;

        int totalSize = rows * cols;

        int start = baddr;
        // The scan walks backwards and wraps from 0 to the last cell. It stops after one full lap,
        // so at most rows*cols cells are checked. baddr must already be inside the current screen.
        do
        {
            ExtendedAttribute ea = buffer[baddr];
            if (ea.isFieldAttribute())
            {
                return baddr;
            }
            baddr = (baddr > 0) ? (baddr - 1) : (totalSize - 1);
        }
        while (baddr != start);

        return -1;
    }

    /**
     * Get the field attribute at a buffer address.
     */
    public byte getFieldAttributeAt(int baddr)
    {
        int faAddr = findFieldAttribute(baddr);
        if (faAddr < 0)
        {
            // With no field attribute found, the fallback attribute byte is reported.
            return defaultFA.fa;
        }
        return buffer[faAddr].fa;
    }

    /**
     * Find next unprotected field (position after the FA).
     */
    public int findNextUnprotected(int baddr)
    {
        int totalSize = rows * cols;

        int start = baddr;
        do
        {
            int next = (baddr + 1) % totalSize;
            ExtendedAttribute ea = buffer[baddr];
            // An unprotected attribute immediately followed by another attribute is a zero-length
            // field, and it is skipped.
            if (ea.isFieldAttribute()
                && !DS3270Constants.faIsProtected(ea.fa & 0xFF)
                && !buffer[next].isFieldAttribute())
            {
                // The address returned is the first data cell after the attribute, not the
                // attribute itself.
                return next;
            }
            baddr = next;
        }
        while (baddr != start);

        // No unprotected field found
        return 0;
    }

    // ---- Buffer address arithmetic ----

    public void updateFormatted()
    {
        int totalSize = rows * cols;
        formatted = false;
        for (int i = 0; i < totalSize; i++)
        {
            if (buffer[i].isFieldAttribute())
            {
                formatted = true;
                return;
            }
        }
    }

    /**
     * Check if screen has formatted fields.
     */
    public boolean isFormatted() { return formatted; }
    public void setFormatted(boolean f) { this.formatted = f; }

    /**
     * Increment address (wrapping).
     */
    public int incrementAddress(int addr)
    {
        // For example, on 24x80 (1920 cells), 1919 wraps to 0.
        return (addr + 1) % (rows * cols);
    }

    /**
     * Decrement address (wrapping).
     */
    public int decrementAddress(int addr)
    {
        // For example, 0 wraps to 1919 on a 24x80 screen.
        return (addr > 0) ? (addr - 1) : (rows * cols - 1);
    }

    /**
     * Row of a buffer address.
     */
    public int addressToRow(int addr)
    {
        return addr / cols;
    }

    /**
     * Column of a buffer address.
     */
    public int addressToCol(int addr)
    {
        return addr % cols;
    }

    /**
     * Convert row/col to buffer address.
     */
    public int rowColToAddress(int row, int col)
    {
        // There is no range check. For example, row 2, column 5 at 80 columns gives 165.
        return row * cols + col;
    }

    // ---- Display state ----

    public boolean isScreenChanged() { return screenChanged; }
    public void clearChanged()
    {
        screenChanged = false;
        firstChanged = -1;
        lastChanged = -1;
    }

    public void markAllChanged() { screenChanged = true; }

    /**
     * Set model dimensions from detected model.
     */
    public void setDimensions(int maxRows, int maxCols, int defRows, int defCols,
                               int altRows, int altCols)
    {
        this.maxRows = maxRows;
        this.maxCols = maxCols;
        this.defRows = defRows;
        this.defCols = defCols;
        this.altRows = altRows;
        this.altCols = altCols;

        // Set current screen size to default
        this.rows = defRows;
        this.cols = defCols;

        // This discards buffer contents and resets the cursor. The screen drops back to the
        // default size.
        this.screenAlt = false;
        allocateBuffers();
    }

    /**
     * Translate buffer contents to Unicode characters.
     */
    public void translateToUnicode()
    {
        int totalSize = rows * cols;
        for (int i = 0; i < totalSize; i++)
        {
            ExtendedAttribute ea = buffer[i];
            // Field attribute cells keep whatever ucs4 they already hold.
            if (ea.isFieldAttribute())
            {
                continue; // Field attributes don't render characters
            }
            if (ea.ec == 0)
            {
                ea.ucs4 = 0; // Null character
            }
            else if (ea.cs == 1 || ea.cs == 4)
            {
                ea.ucs4 = getAplGraphic(ea.ec & 0xFF);
            }
            else
            {
                ea.ucs4 = translator.ebcdicToUnicode(ea.ec & 0xFF);
            }
        }
    }

    /**
     * Get APL graphic character for a given EBCDIC code.
     */
    private char getAplGraphic(int ebcdic)
    {
        switch (ebcdic)
        {
            case 0x8c: return '\u2264'; // Less than or equal
            case 0xae: return '\u2265'; // Greater than or equal
            case 0xbe: return '\u2260'; // Not equal
            case 0xb2: return '\u00b2'; // Superscript 2
            case 0xb3: return '\u00b3'; // Superscript 3
            case 0xba: return '\u03a9'; // Omega
            case 0x85: return '\u2502'; // Box vertical
            case 0xa2: return '\u2500'; // Box horizontal
            case 0xad: return '[';      // Left bracket
            case 0x9d: return '}';      // Right brace
            case 0x8d: return '{';      // Left brace
            case 0xbd: return ']';      // Right bracket
            case 0xb1: return '\u00b1'; // Plus-minus
            case 0x5f: return '\u00ac'; // Not
            case 0xb0: return '\u00b0'; // Degree
            case 0xbf: return '\u00b5'; // Micro
            case 0xaf: return '\u00af'; // Macron
            case 0xc6: return '\u251c'; // Box left middle
            case 0xd7: return '\u2534'; // Box bottom middle
            case 0xc7: return '\u252c'; // Box top middle
            case 0xd6: return '\u2524'; // Box right middle
            case 0xcb: return '\u253c'; // Box intersection
            case 0xc4: return '\u2514'; // Box bend bottom>right
            case 0xc5: return '\u250c'; // Box bend top>right
            case 0xd4: return '\u2518'; // Box bend bottom>left
            case 0xd5: return '\u2510'; // Box bend top>left
            // Codes not listed fall back to the normal EBCDIC translation.
            default:
                return translator.ebcdicToUnicode(ebcdic);
        }
    }

    /**
     * Get the default field attribute used in unformatted mode.
     */
    public ExtendedAttribute getDefaultFieldAttribute()
    {
        return defaultFA;
    }

    // ---- Wire-protocol setters ----

    public void setCell(int baddr, int ebcdicByte)
    {
        // The range check is against the allocated size, not the current rows*cols.
        if (baddr < 0 || baddr >= maxRows * maxCols) return;
        buffer[baddr].ec = (byte) (ebcdicByte & 0xFF);
        // ucs4 is reset, so translateToUnicode must run before the new character is shown.
        buffer[baddr].ucs4 = 0;
        screenChanged = true;
    }

    /** Set buffer cell with explicit character set. */
    public void setCellWithCS(int baddr, int ebcdicByte, int cs)
    {
        if (baddr < 0 || baddr >= maxRows * maxCols) return;
        buffer[baddr].ec = (byte) (ebcdicByte & 0xFF);
        buffer[baddr].cs = (byte) (cs & 0xFF);
        buffer[baddr].ucs4 = 0;
        screenChanged = true;
    }

    public void setCellFA(int baddr, byte fa)
    {
        if (baddr < 0 || baddr >= maxRows * maxCols) return;
        buffer[baddr].fa = fa;
        // ec and the colours are left as they were. Only fa and ic change, and the screen is
        // marked formatted.
        buffer[baddr].ic = 1;
        this.formatted = true;
        screenChanged = true;
    }

    public int getCellEC(int baddr)
    {
        if (baddr < 0 || baddr >= maxRows * maxCols) return 0x00;
        return buffer[baddr].ec & 0xFF;
    }

    public byte getCellFAByte(int baddr)
    {
        if (baddr < 0 || baddr >= maxRows * maxCols) return 0;
        return buffer[baddr].fa;
    }
}
