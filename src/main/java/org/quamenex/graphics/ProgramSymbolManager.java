/*
 * Keeps ten symbol sets of glyph bitmaps, decodes LOADPS payloads into them, and answers lookups
 * by a one-byte LCID. The constructor makes indices 2 to 5 triple-plane and the rest single-plane,
 * and loadps picks the index from the payload's RWS byte using the same split. Single-plane loads
 * go straight into the live sets and are registered in lcidMap at once. Triple-plane loads go into
 * a parallel staging array and reach the live sets and lcidMap only when commitStagedSymbols
 * copies them. Lookups check lcidMap first and then fall back to staging sets with that LCID.
 * clearAll, load and commit share one lock; the lookup methods do not take it.
 */
package org.quamenex.graphics;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProgramSymbolManager {

    private static final Logger logger = Logger.getLogger(ProgramSymbolManager.class.getName());

    public static final int NUMBER_GRAPHICS_SYMBOL_SETS = 4;
    public static final int NUMBER_SINGLE_PLANE_PS_SETS = 2;
    public static final int NUMBER_TRIPLE_PLANE_PS_SETS = 4;
    /**
     * Ten sets in total: indices 0–1 are single-plane, 2–5 triple-plane and 6–9 single-plane, and
     * both the constructor and loadps use this order.
     */
    public static final int NUMBER_SYMBOL_SETS = NUMBER_GRAPHICS_SYMBOL_SETS
            + NUMBER_SINGLE_PLANE_PS_SETS + NUMBER_TRIPLE_PLANE_PS_SETS;

    /**
     * Cell size that loadps uses when the payload gives no width or height;
     * setDefaultCellDimensions falls back to these same 9 and 12 for non-positive values.
     */
    private int defaultCellWidth = 9;
    private int defaultCellHeight = 12;

    private final ProgramSymbolSet[] sets;
    private final ProgramSymbolSet[] stagingSets;
    /**
     * Indexed by LCID 0–255; entry 0 is never filled, because every write needs an LCID above
     * zero.
     */
    private final ProgramSymbolSet[] lcidMap;

    public ProgramSymbolManager() {
        this.sets = new ProgramSymbolSet[NUMBER_SYMBOL_SETS];
        this.stagingSets = new ProgramSymbolSet[NUMBER_SYMBOL_SETS];
        this.lcidMap = new ProgramSymbolSet[256];

        for (int i = 0; i < NUMBER_SYMBOL_SETS; i++) {
            // True for i = 2 to 5, which matches the rws 4–7 test in loadps.
            boolean isTriple = (i >= NUMBER_SINGLE_PLANE_PS_SETS)
                    && (i < (NUMBER_SINGLE_PLANE_PS_SETS + NUMBER_TRIPLE_PLANE_PS_SETS));
            sets[i] = new ProgramSymbolSet(isTriple);
            stagingSets[i] = new ProgramSymbolSet(isTriple);
        }
    }

    public void setDefaultCellDimensions(int width, int height) {
        this.defaultCellWidth = width > 0 ? width : 9;
        this.defaultCellHeight = height > 0 ? height : 12;
    }

    public int getDefaultCellWidth() {
        return defaultCellWidth;
    }

    public int getDefaultCellHeight() {
        return defaultCellHeight;
    }

    /**
     * Besides emptying every slot, resets each LCID to 0, so commitStagedSymbols skips every
     * staging set and lookups find nothing until new loads arrive.
     */
    public synchronized void clearAll() {
        Arrays.fill(lcidMap, null);
        for (int i = 0; i < NUMBER_SYMBOL_SETS; i++) {
            sets[i].clear();
            sets[i].setLcid(0);
            stagingSets[i].clear();
            stagingSets[i].setLcid(0);
        }
    }

    /**
     * Only staging sets with a positive LCID are copied; sets never loaded keep LCID 0 and are
     * skipped. Slot objects are shared rather than copied, and each staging set keeps its contents
     * and LCID afterwards.
     */
    public synchronized void commitStagedSymbols() {
        for (int i = 0; i < NUMBER_SYMBOL_SETS; i++) {
            int stagingLcid = stagingSets[i].getLcid();
            if (stagingLcid > 0) {
                ProgramSymbolSet src = stagingSets[i];
                ProgramSymbolSet dst = sets[i];
                // Unregisters the live set's old LCID before it takes the staged one, so the old
                // number stops resolving to this set.
                relabel(dst, stagingLcid);

                for (int s = 0; s < ProgramSymbolSet.NUM_SLOTS; s++) {
                    dst.setSlot(s, src.getSlot(s));
                }

                if (stagingLcid < 256) {
                    lcidMap[stagingLcid] = dst;
                }
            }
        }
    }

    /**
     * Gives a set a new LCID; its previous LCID no longer names it. Staging sets are never in
     * lcidMap, so for them only the LCID changes.
     */
    private void relabel(ProgramSymbolSet set, int lcid) {
        // A set whose LCID is 0 checks entry 0, which is always null, so nothing is removed.
        if (lcidMap[set.getLcid()] == set) lcidMap[set.getLcid()] = null;
        set.setLcid(lcid);
    }

    /**
     * Returns null for LCID 0 or any value above 255. When lcidMap has no entry, the first staging
     * set carrying that LCID is returned, so staged triple-plane sets can be found before commit.
     */
    public ProgramSymbolSet getSymbolSet(int lcid) {
        if (lcid <= 0 || lcid >= 256)
            return null;

        ProgramSymbolSet set = lcidMap[lcid];
        if (set == null) {
            for (ProgramSymbolSet staging : stagingSets) {
                if (staging.getLcid() == lcid) {
                    return staging;
                }
            }
        }
        return set;
    }

    public ProgramSymbolSet.SymbolSlot getSymbol(int lcid, int codePoint) {
        if (lcid <= 0 || lcid >= 256)
            return null;

        ProgramSymbolSet set = lcidMap[lcid];
        if (set == null) {
            for (ProgramSymbolSet staging : stagingSets) {
                if (staging.getLcid() == lcid) {
                    set = staging;
                    break;
                }
            }
        }

        if (set == null)
            return null;

        // Code points from 0x40 up are shifted down, so 0x41 reads slot 1; lower values are used
        // as they are, so 0x01 also reads slot 1. Results past 190, such as 0xFF giving 191, come
        // back null from getSlot.
        int index = codePoint >= 0x40 ? codePoint - 0x40 : codePoint;
        return set.getSlot(index);
    }

    public synchronized void loadps(byte[] payloadData) {
        if (payloadData == null || payloadData.length < 4) {
            logger.warning(
                    "LOADPS: Payload too short (" + (payloadData == null ? 0 : payloadData.length) + " bytes)");
            return;
        }

        // Header byte 0 holds the format in its low five bits, a replace-all flag in bit 6 and an
        // extended-header flag in bit 7; bytes 1–3 hold the LCID, the first code point and the
        // RWS.
        int headerByte = payloadData[0] & 0xFF;
        int lfmt = headerByte & 0x1F;

        boolean replaceAllFlag = (headerByte & 0x40) != 0;
        boolean extendedFlag = (headerByte & 0x80) != 0;

        int lcid = payloadData[1] & 0xFF;
        int codePoint = payloadData[2] & 0xFF;
        int rws = payloadData[3] & 0xFF;

        int setIndex;
        // RWS 2–11 selects set index rws − 2; any other value drops the payload before any state
        // changes.
        switch (rws) {
        case 2:
            setIndex = 0;
            break;
        case 3:
            setIndex = 1;
            break;
        case 4:
            setIndex = 2;
            break;
        case 5:
            setIndex = 3;
            break;
        case 6:
            setIndex = 4;
            break;
        case 7:
            setIndex = 5;
            break;
        case 8:
            setIndex = 6;
            break;
        case 9:
            setIndex = 7;
            break;
        case 10:
            setIndex = 8;
            break;
        case 11:
            setIndex = 9;
            break;
        default:
            logger.warning("LOADPS: Invalid RWS slot 0x" + Integer.toHexString(rws));
            return;
        }

        boolean isTriplePlane = (rws >= 0x04 && rws <= 0x07);
        // Triple-plane payloads are written into the staging set, so they stay out of lcidMap
        // until commitStagedSymbols runs.
        ProgramSymbolSet set = isTriplePlane ? stagingSets[setIndex] : sets[setIndex];

        int lext = 0;
        int cellWidth = defaultCellWidth;
        int cellHeight = defaultCellHeight;
        int color = 0;

        // Extended header byte 4 is its length. Byte 6 gives the cell width when that length
        // exceeds 3, byte 7 the height when it exceeds 4, and byte 9 the color plane when it is at
        // least 6. A zero width or height byte keeps the default.
        if (extendedFlag && payloadData.length > 4) {
            lext = payloadData[4] & 0xFF;
            if (lext > 3 && payloadData.length > 6) {
                int lfw = payloadData[6] & 0xFF;
                if (lfw > 0)
                    cellWidth = lfw;
            }
            if (lext > 4 && payloadData.length > 7) {
                int lfh = payloadData[7] & 0xFF;
                if (lfh > 0)
                    cellHeight = lfh;
            }
            if (lext >= 6 && payloadData.length > 9) {
                color = payloadData[9] & 0xFF;
            }
        }

        // The LCID changes even when no glyph follows, so a header-only payload still renames the
        // set.
        relabel(set, lcid);

        if (!isTriplePlane && lcid > 0 && lcid < 256) {
            lcidMap[lcid] = set;
        }

        // Glyph data starts after the 4-byte header plus the length declared by the extended
        // header.
        int offset = 4;
        if (extendedFlag) {
            offset += lext;
        }

        int remaining = payloadData.length - offset;
        int startSlotIndex = (codePoint >= 0x40) ? (codePoint - 0x40) : codePoint;
        int currentSlotIndex = startSlotIndex;
        // Format 1 glyphs are always 18 bytes; other formats are packed bits rounded up to whole
        // bytes, e.g. 9×12 = 108 bits gives (108+7)/8 = 14 bytes.
        int glyphSize = (lfmt == 1) ? 18 : ((cellWidth * cellHeight) + 7) / 8;
        if (glyphSize <= 0)
            glyphSize = 18;

        // Stops at the first partial glyph, so trailing bytes shorter than glyphSize are ignored;
        // it also stops after slot 190.
        while (remaining >= glyphSize && currentSlotIndex < ProgramSymbolSet.NUM_SLOTS) {
            byte[] unpacked = new byte[cellWidth * cellHeight];

            ProgramSymbolSet.SymbolSlot existingSlot = set.getSlot(currentSlotIndex);
            // Without replace-all, an existing glyph of the same size is the starting point, so a
            // triple-plane load for one color plane changes only that plane's bits and keeps the
            // others.
            if (!replaceAllFlag && existingSlot != null && existingSlot.getWidth() == cellWidth
                    && existingSlot.getHeight() == cellHeight) {
                byte[] existingData = existingSlot.getPixelData();
                System.arraycopy(existingData, 0, unpacked, 0, Math.min(existingData.length, unpacked.length));
            }

            if (lfmt == 1) {
                unpackFormat1(payloadData, offset, unpacked, cellWidth, cellHeight, isTriplePlane, color);
            } else {
                unpackFormat3(payloadData, offset, unpacked, cellWidth, cellHeight, isTriplePlane, color);
            }

            set.setSlot(currentSlotIndex, new ProgramSymbolSet.SymbolSlot(cellWidth, cellHeight, unpacked, isTriplePlane));
            currentSlotIndex++;
            offset += glyphSize;
            remaining -= glyphSize;
        }

        // Replace-all empties every slot after the last one loaded; slots before the start code
        // point are kept.
        if (replaceAllFlag) {
            for (int s = currentSlotIndex; s < ProgramSymbolSet.NUM_SLOTS; s++) {
                set.clearSlot(s);
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(
                    "LOADPS: Loaded PS Set LCID=0x%02X (RWS=%d, %s, %dx%d, %d glyphs)",
                    lcid, rws, (isTriplePlane ? "Triple-Plane" : "Single-Plane"), cellWidth, cellHeight,
                    currentSlotIndex - startSlotIndex));
        }
    }

    /**
     * Format 1 layout: bytes 0 and 1 hold column 0 for rows 0–7 and rows 8–15, one bit per row
     * from the high bit down, and byte 2+y holds columns 1–8 of row y, high bit first. Row 10
     * therefore takes column 0 from bit 5 of byte 1. At most 16 rows and 9 columns are written, so
     * wider cells keep their earlier content past column 8. The caller's 18-byte check keeps the
     * reads of bytes 0 and 1 in bounds.
     */
    private void unpackFormat1(byte[] data, int offset, byte[] target, int width, int height, boolean isTriple,
            int colorPlane) {
        for (int y = 0; y < 16; y++) {
            if (y >= height)
                break;

            int sp = data[offset + (y < 8 ? 0 : 1)] & 0xFF;
            boolean spaceVal = ((sp >> (7 - (y % 8))) & 1) != 0;
            int pixelPos = y * width;

            if (pixelPos < target.length) {
                if (!isTriple) {
                    target[pixelPos] = spaceVal ? (byte) 1 : (byte) 0;
                } else {
                    // Color plane 0 sets all three bits (value 7) or clears the pixel; a nonzero
                    // plane only sets or clears its own bits.
                    if (colorPlane == 0)
                        target[pixelPos] = spaceVal ? (byte) 7 : (byte) 0;
                    else if (spaceVal)
                        target[pixelPos] |= (byte) colorPlane;
                    else
                        target[pixelPos] &= (byte) ~colorPlane;
                }
            }

            if (offset + 2 + y < data.length) {
                int bitmapByte = data[offset + 2 + y] & 0xFF;
                for (int x = 1; x < 9; x++) {
                    if (x >= width)
                        break;
                    int currentPos = (y * width) + x;
                    if (currentPos < target.length) {
                        boolean bitVal = (((bitmapByte >> (8 - x)) & 1) != 0);
                        if (!isTriple) {
                            target[currentPos] = bitVal ? (byte) 1 : (byte) 0;
                        } else {
                            if (colorPlane == 0)
                                target[currentPos] = bitVal ? (byte) 0x07 : (byte) 0x00;
                            else if (bitVal)
                                target[currentPos] |= (byte) colorPlane;
                            else
                                target[currentPos] &= (byte) (~colorPlane);
                        }
                    }
                }
            }
        }
    }

    /**
     * Format 3 reads pixel i of the row-major cell from byte i/8, high bit first; with width 9,
     * pixel (0,1) is i = 9, bit 6 of byte 1. Reading stops at the end of the payload and leaves
     * later pixels unchanged.
     */
    private void unpackFormat3(byte[] data, int offset, byte[] target, int width, int height, boolean isTriple,
            int colorPlane) {
        int totalBits = width * height;
        for (int i = 0; i < totalBits; i++) {
            int byteIdx = offset + (i / 8);
            if (byteIdx >= data.length)
                break;

            int bitIdx = i % 8;
            boolean val = (((data[byteIdx] >> (7 - bitIdx)) & 1) != 0);

            if (!isTriple) {
                target[i] = val ? (byte) 1 : (byte) 0;
            } else {
                if (colorPlane == 0)
                    target[i] = val ? (byte) 0x07 : (byte) 0x00;
                else if (val)
                    target[i] |= (byte) colorPlane;
                else
                    target[i] &= (byte) (~colorPlane);
            }
        }
    }
}
