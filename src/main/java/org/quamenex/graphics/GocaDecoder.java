/*
 * Decodes a byte stream of graphics orders into drawing calls on a GraphicsPlane, keeping the pen
 * position and the colour, line, marker, pattern, character and arc attributes between calls.
 * decodeStream sizes each order with getOrderLength, dispatches it, and saves a trailing
 * incomplete order in partialOrderBuffer so the next call can finish it. Attribute orders only
 * update fields, while geometry orders go to the process* helpers, which map stream coordinates
 * through plane.mapX/mapY, draw, and move the current position. Area orders collect polygon
 * vertices until END AREA fills them, and image orders gather bytes until END IMAGE draws them.
 * processProcedureOrders unwraps an outer command stream: 0x0A clears the plane and resets state,
 * and 0x21 payloads go to decodeStream.
 */
package org.quamenex.graphics;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;

/**
 * GOCA (Graphics Object Content Architecture) Decoder.
 * Parses GOCA orders and draws them using a GraphicsPlane.
 */
public class GocaDecoder {

    private static final Logger logger = Logger.getLogger(GocaDecoder.class.getName());

    /**
     * Receives every drawing call and does all coordinate mapping; it is set once in the
     * constructor.
     */
    private final GraphicsPlane plane;
    /**
     * Optional. While it is null, text is always rendered as vector text, even when a non-zero
     * character set is selected.
     */
    private ProgramSymbolManager programSymbolManager;

    // Drawing state - position
    private int curX = 0, curY = 0;

    // Drawing state - attributes
    private int curColor = GocaConstants.GOCA_COLORS[0];
    /**
     * Drawing attributes are stored as raw order values and passed to the plane unchanged.
     * resetAttributes restores these same defaults.
     */
    private int lineType = 7;
    private int lineWidth = 1;
    private int markerType = 2;
    private int markerSize = 5;
    private int markerColor = GocaConstants.GOCA_COLORS[0];
    private int pattern = 0x10;
    private int fillColor = GocaConstants.GOCA_COLORS[0];  // Fill color for areas
    private int charDir = 1;
    /**
     * Set from SET CHARACTER ANGLE via atan2. For example, a vector of (0, 10) gives 90 and (-5,
     * 0) gives 180.
     */
    private double charAngle = 0.0; // Calculated rotation in degrees
    /**
     * charWidth and charHeight are left untouched by resetAttributes, so a cell size from order
     * 0x33 survives END ELEMENT resets and new drawings. processText also uses charWidth as the
     * per-character advance in stream units.
     */
    private int charWidth = 9;   // Default char width (cell-based)
    private int charHeight = 16; // Default char height (cell-based)
    /**
     * Any non-zero value makes processText look characters up in programSymbolManager instead of
     * drawing translated text.
     */
    private int charSet = 0;     // Current character set (0 = default, otherwise a programmed symbol set)

    // Arc parameters (PQRS)
    private int arcParamP = 1, arcParamQ = 1;
    /**
     * processArc uses only the differences |P-R| and |Q-S|, as horizontal and vertical radii in
     * stream units. With the defaults, those differences are 1 and 1.
     */
    private int arcParamR = 0, arcParamS = 0;

    // Area drawing state
    private boolean inArea = false;
    /**
     * While inArea is true, line orders add polygon vertices instead of drawing. areaDrawBoundary
     * comes from bit 0x40 of the BEGIN AREA parameter.
     */
    private boolean areaDrawBoundary = true;
    /**
     * These are parallel lists in which one index holds one vertex. They hold unmapped stream
     * coordinates, and endArea maps them.
     */
    private final List<Integer> areaPointsX = new ArrayList<>();
    private final List<Integer> areaPointsY = new ArrayList<>();

    // Image data buffer for multi-chunk images
    private boolean inImage = false;
    /**
     * Origin and size come from BEGIN IMAGE. Only the origin is mapped to the plane when the image
     * is drawn.
     */
    private int imgX = 0, imgY = 0;
    private int imgWidth = 0, imgHeight = 0;
    /**
     * Gathers IMAGE DATA bytes across orders, and across decodeStream calls, because it persists
     * until endImage, beginImage or resetAttributes.
     */
    private final List<Byte> imgBuffer = new ArrayList<>();

    // Partial order buffer to handle truncated data
    private byte[] partialOrderBuffer = new byte[0];

    /**
     * The decoder starts with the field defaults and an empty partial-order buffer.
     */
    public GocaDecoder(GraphicsPlane plane) {
        this.plane = plane;
    }

    /**
     * Can be replaced at any time; the next text order uses it.
     */
    public void setProgramSymbolManager(ProgramSymbolManager psm) {
        this.programSymbolManager = psm;
    }

    public GraphicsPlane getGraphicsPlane() {
        return plane;
    }

    /**
     * Get current X position
     */
    public int getCurX() {
        return curX;
    }

    /**
     * Get current Y position
     */
    public int getCurY() {
        return curY;
    }

    /**
     * Reset graphics state and defaults
     */
    public synchronized void resetDefaults() {
        // Unlike resetAttributes, this also moves the pen back to the origin.
        curX = 0;
        curY = 0;
        resetAttributes();
    }

    /**
     * Reset drawing attributes to default state
     */
    public synchronized void resetAttributes() {
        // Marker and fill colours are copied from the reset current colour, so all three start
        // equal.
        curColor = getColor(0);
        lineType = 7;
        lineWidth = 1;
        markerType = 2;
        markerSize = 5;
        markerColor = curColor;  // Same as current color
        pattern = 0x10;
        fillColor = curColor;
        charDir = 1;
        charAngle = 0.0;

        charSet = 0;             // Default char set
        // Drops any open area or image without drawing it.
        inArea = false;
        areaPointsX.clear();
        areaPointsY.clear();
        inImage = false;
        imgBuffer.clear();
    }

    /**
     * Calculate the length of a GOCA order at the given position.
     * Returns -1 if the order is incomplete (needs more data).
     */
    private int getOrderLength(byte[] data, int idx, int end) {
        // Returns the total byte count, including the order byte. It returns -1 only when a
        // length-prefixed order lacks its length byte. For the fixed sizes it does not check that
        // the bytes exist; decodeStream catches that through idx + orderLen > end.
        int order = data[idx] & 0xFF;

        // Single-byte orders (no length or data)
        if (order == 0x00 || order == 0xFF) {
            return 1; // NOP
        }

        // Orders that may be followed by a 0x00 padding byte
        if (order == 0x60 || order == 0x71 || order == 0x3E || order == 0x91 || order == 0x3F) {
            // Example: 0x60 0x00 consumes two bytes, while 0x60 0x81 consumes one, so 0x81 is
            // decoded next as its own order.
            if (idx + 1 < end && (data[idx + 1] & 0xFF) == 0x00) {
                return 2; // Order + padding byte
            }
            return 1; // Just the order byte
        }

        // Orders listed here carry exactly one parameter byte after the order byte, with no length
        // byte.
        switch (order) {
            // Order + one parameter byte
            case 0x04:
            case 0x07:
            case 0x08:
            case 0x0A:
            case 0x0C:
            case 0x0D:
            case 0x11:
            case 0x18:
            case 0x19:
            case 0x1B:
            case 0x28:
            case 0x29:
            case 0x38:
            case 0x39:
            case 0x3A:
            case 0x3B:
            case 0x3C:
            case 0x68:
                return 2;
            // Fixed-size orders
            case 0x22:  // SET ARC PARAMETERS
            // These have a fixed size: order, one byte, then four 16-bit values at idx+2 through
            // idx+9.
            case 0xD1:  // BEGIN IMAGE
                return 10;
            default:
                    // Format: Order(1) + Length(1) + Data(Length)
                    if (idx + 1 < end) {
                        // Example: 0x81 0x04 followed by four data bytes gives 2 + 4 = 6.
                        int len = data[idx + 1] & 0xFF;
                        return 2 + len;
                    }
                    return -1;
        }
    }

    /**
     * Main decode loop. Processes a GOCA bytestream.
     */
    public synchronized void decodeStream(byte[] data, int offset, int length) {
        // Handle null or invalid input
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            // Bad ranges are ignored, and any saved partial order is kept for the next call.
            return;
        }

        // If we have partial data, prepend it
        byte[] inputData;
        int idx;
        int end;

        // Joins the saved bytes with the new input. For example, 3 saved bytes and 5 new bytes
        // make an 8-byte array parsed from index 0. The buffer is emptied first because the loop
        // may refill it.
        if (partialOrderBuffer.length > 0) {
            inputData = new byte[partialOrderBuffer.length + length];
            System.arraycopy(partialOrderBuffer, 0, inputData, 0, partialOrderBuffer.length);
            System.arraycopy(data, offset, inputData, partialOrderBuffer.length, length);
            idx = 0;
            end = inputData.length;
            partialOrderBuffer = new byte[0];
        } else {
            // With nothing pending, the caller's array is decoded in place without copying.
            inputData = data;
            idx = offset;
            end = offset + length;
        }

        while (idx < end) {
            int order = inputData[idx] & 0xFF;
            int orderLen = getOrderLength(inputData, idx, end);

            // If we hit incomplete data, buffer it and stop
            if (orderLen == -1 || idx + orderLen > end) {
                // Nothing from the tail has been applied yet. It is stored from its order byte
                // onward and parsed again once the next call appends data. Example: a stream
                // ending in 0x21 0x04 needs 6 bytes, so those 2 bytes are saved.
                int remaining = end - idx;
                partialOrderBuffer = new byte[remaining];
                System.arraycopy(inputData, idx, partialOrderBuffer, 0, remaining);
                break;
            }

            // For one-parameter and fixed-size orders, this byte is the parameter or the first
            // data byte, not a length. The payloadLen checks below only bound the length-prefixed
            // orders.
            int payloadLen = (orderLen >= 2) ? (inputData[idx + 1] & 0xFF) : 0;

            switch (order) {
                case 0x00:  // NOP
                case 0xFF:
                    idx += 1;
                    break;

                // --- Attribute Set Orders ---
                case 0x0A: // SET COLOR
                    // A line colour change also becomes the fill colour, including inside an open
                    // area.
                    int colIdx = inputData[idx + 1] & 0xFF;
                    curColor = getColor(colIdx);
                    fillColor = curColor; // Sync fill color with line color
                    idx += orderLen;
                    break;

                case 0x26: // SET COLOR (color index in second payload byte)
                    // The colour index is the second payload byte. For example, 0x26 0x02 0x00
                    // 0x05 selects colour index 5.
                    if (payloadLen >= 2 && idx + 3 < end) {
                        int extColIdx = inputData[idx + 3] & 0xFF;
                        curColor = getColor(extColIdx);
                        fillColor = curColor;
                    }
                    idx += orderLen;
                    break;

                case 0x07: // SET MARKER COLOR
                    int mColIdx = inputData[idx + 1] & 0xFF;
                    markerColor = getColor(mColIdx);
                    idx += orderLen;
                    break;

                case 0x29: // SET MARKER TYPE
                    markerType = inputData[idx + 1] & 0xFF;
                    idx += orderLen;
                    break;

                case 0x1B: // SET MARKER SIZE
                    markerSize = inputData[idx + 1] & 0xFF;
                    idx += orderLen;
                    break;

                case 0x18: // SET LINE TYPE
                    lineType = inputData[idx + 1] & 0xFF;
                    idx += orderLen;
                    break;

                case 0x19: // SET LINE WIDTH
                    lineWidth = inputData[idx + 1] & 0xFF;
                    idx += orderLen;
                    break;

                case 0x08: // SET PATTERN
                    pattern = inputData[idx + 1] & 0xFF;
                    idx += orderLen;
                    break;

                // Stores the pattern exactly as 0x08 does.
                case 0x28: // SET PATTERN
                    pattern = inputData[idx + 1] & 0xFF;
                    idx += orderLen;
                    break;

                case 0x38: // SET CHARACTER SET
                    // Any value other than 0 switches text to programmed-symbol lookup.
                    charSet = inputData[idx + 1] & 0xFF;
                    idx += orderLen;
                    break;

                case 0x3A: // SET CHARACTER DIRECTION
                    charDir = inputData[idx + 1] & 0xFF;
                    idx += orderLen;
                    break;

                case 0x33: // SET CHARACTER CELL SIZE
                    if (payloadLen >= 4 && idx + 5 < end) {
                        // The payload holds width then height, each a signed 16-bit value.
                        charWidth = readCoord(inputData, idx + 2);
                        charHeight = readCoord(inputData, idx + 4);
                    }
                    idx += orderLen;
                    break;

                case 0x34: // SET CHARACTER ANGLE
                    // Both components zero leaves the previous angle in place.
                    if (payloadLen >= 4 && idx + 5 < end) {
                        int ax = readCoord(inputData, idx + 2);
                        int ay = readCoord(inputData, idx + 4);
                        if (ax != 0 || ay != 0) {
                            charAngle = Math.toDegrees(Math.atan2(ay, ax));
                        }
                    }
                    idx += orderLen;
                    break;

                // --- Drawing State ---
                case 0x21: // SET CURRENT POSITION
                    // Only moves the pen; nothing is drawn.
                    if (payloadLen >= 4 && idx + 5 < end) {
                        curX = readCoord(inputData, idx + 2);
                        curY = readCoord(inputData, idx + 4);
                    }
                    idx += orderLen;
                    break;

                case 0x22: // SET ARC PARAMETERS
                    // Reads P, Q, R and S from the fixed ten-byte layout.
                    if (idx + 9 < end) {
                        arcParamP = readCoord(inputData, idx + 2);
                        arcParamQ = readCoord(inputData, idx + 4);
                        arcParamR = readCoord(inputData, idx + 6);
                        arcParamS = readCoord(inputData, idx + 8);
                    }
                    idx += orderLen;
                    break;

                // Orders that are skipped
                case 0x01:
                case 0x04:
                case 0x0C:
                case 0x0D:
                case 0x11:
                case 0x27:
                case 0x35:
                case 0x39:
                case 0x3B:
                case 0x3C:
                case 0x3E:
                case 0x3F:
                case 0x71:
                    idx += orderLen;
                    break;

                case 0x70: // END ELEMENT
                    // Check Segment Flag for Reset
                    if (idx + 7 < end) {
                        int sflg = inputData[idx + 7] & 0xFF;
                        int segType = sflg & 0x06;
                        if (segType == 0x00) { // New Drawing -> Reset
                            resetAttributes();
                        }
                    }
                    idx += orderLen;
                    break;

                // --- Geometry at current position ---
                case 0x81: // LINE
                    // Current-position forms start from curX/curY. Their payload is a list of
                    // 4-byte end points.
                    if (payloadLen >= 4)
                        processLine(inputData, idx + 2, payloadLen, true);
                    idx += orderLen;
                    break;

                case 0x82: // MARKER
                    // Markers and text at the current position are processed even with an empty
                    // payload. An empty marker order still draws one marker at the pen position,
                    // while empty text returns without drawing.
                    if (payloadLen >= 0)
                        processMarker(inputData, idx + 2, payloadLen, true);
                    idx += orderLen;
                    break;

                case 0x83: // TEXT
                    if (payloadLen >= 0)
                        processText(inputData, idx + 2, payloadLen, true);
                    idx += orderLen;
                    break;

                case 0x85: // FILLET
                    if (payloadLen >= 4)
                        processFillet(inputData, idx + 2, payloadLen, true);
                    idx += orderLen;
                    break;

                case 0x86: // ARC
                    if (payloadLen >= 4)
                        processArc(inputData, idx + 2, payloadLen, true, false);
                    idx += orderLen;
                    break;

                case 0x87: // FULL ARC
                    // Needs at least the two multiplier bytes.
                    if (payloadLen >= 2)
                        processArc(inputData, idx + 2, payloadLen, true, true);
                    idx += orderLen;
                    break;

                case 0xA1: // RELATIVE LINE
                    // Needs at least one (dx, dy) byte pair.
                    if (payloadLen >= 2)
                        processRelativeLine(inputData, idx + 2, payloadLen, true);
                    idx += orderLen;
                    break;

                // --- Geometry at given position ---
                case 0xC1: // LINE
                    // Given-position forms begin their payload with an explicit 4-byte start
                    // point.
                    if (payloadLen >= 4)
                        processLine(inputData, idx + 2, payloadLen, false);
                    idx += orderLen;
                    break;

                case 0xC2: // MARKER
                    // The given-position form draws only the listed points, not the pen position.
                    if (payloadLen >= 4)
                        processMarker(inputData, idx + 2, payloadLen, false);
                    idx += orderLen;
                    break;

                case 0xC3: // TEXT
                    if (payloadLen >= 4)
                        processText(inputData, idx + 2, payloadLen, false);
                    idx += orderLen;
                    break;

                case 0xC5: // FILLET
                    if (payloadLen >= 4)
                        processFillet(inputData, idx + 2, payloadLen, false);
                    idx += orderLen;
                    break;

                case 0xC6: // ARC
                    // The payload begins with the centre point, followed by the multiplier bytes.
                    if (payloadLen >= 8)
                        processArc(inputData, idx + 2, payloadLen, false, false);
                    idx += orderLen;
                    break;

                case 0xC7: // FULL ARC
                    if (payloadLen >= 4)
                        processArc(inputData, idx + 2, payloadLen, false, true);
                    idx += orderLen;
                    break;

                case 0xE1: // RELATIVE LINE
                    if (payloadLen >= 4)
                        processRelativeLine(inputData, idx + 2, payloadLen, false);
                    idx += orderLen;
                    break;

                // --- Area Handling ---
                case 0x60: // END AREA
                    // Fills the collected polygon, if any, and closes the area.
                    endArea();
                    idx += orderLen;
                    break;

                case 0x68: // BEGIN AREA
                    // Example: 0x68 0xC0 draws the boundary, while 0x68 0x80 does not.
                    boolean drawBoundary = (inputData[idx + 1] & 0x40) != 0;
                    beginArea(drawBoundary);
                    idx += orderLen;
                    break;

                // --- Image Orders ---
                case 0xD1: // BEGIN IMAGE
                    // Reads x, y, width and height as signed 16-bit values.
                    if (idx + 9 < end) {
                        int beginX = readCoord(inputData, idx + 2);
                        int beginY = readCoord(inputData, idx + 4);
                        int beginW = readCoord(inputData, idx + 6);
                        int beginH = readCoord(inputData, idx + 8);
                        beginImage(beginX, beginY, beginW, beginH);
                    }
                    idx += orderLen;
                    break;

                case 0x92: // IMAGE DATA
                    // IMAGE DATA outside BEGIN IMAGE is skipped. Inside, bytes are appended in
                    // arrival order.
                    if (inImage) {
                        // Buffer the image data following order and length bytes
                        int dataStart = idx + 2;
                        for (int d = 0; d < payloadLen; d++) {
                            imgBuffer.add(inputData[dataStart + d]);
                        }
                    }
                    idx += orderLen;
                    break;

                case 0x91: // END IMAGE
                    endImage();
                    idx += orderLen;
                    break;

                default:
                    // Unknown orders are skipped with the length-prefix rule, which keeps the
                    // stream aligned on the next order byte.
                    idx += orderLen;
                    break;
            }
        }
    }


    /**
     * Process procedure orders, passing embedded GOCA data to the stream decoder.
     */
    public synchronized void processProcedureOrders(byte[] data, int offset, int length) {
        // Handle null or invalid input
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            return;
        }

        // Commands here wrap graphics orders; each starts with one command byte.
        int i = offset;
        int end = offset + length;

        while (i < end) {
            // Commands 0x00, 0x08, 0x09 and 0x0F are single bytes.
            int cmd = data[i] & 0xFF;
            switch (cmd) {
                case 0x00:
                case 0x08:
                case 0x09:
                case 0x0F:
                    i++;
                    break;
                case 0x01:
                case 0x31:
                    // Skipped using their length byte. If the length byte is missing, advancing
                    // one byte ends the loop.
                    if (i + 1 < end) {
                        int len = data[i + 1] & 0xFF;
                        i += 2 + len;
                    } else {
                        i++;
                    }
                    break;
                case 0x0A: // New drawing
                    // Starts a fresh drawing: the plane is cleared and both the position and the
                    // attributes are reset.
                    plane.clear();
                    resetDefaults(); // Reset to clean state
                    i++;
                    break;
                case 0x21: // Embedded GOCA data
                    // The payload is decoded only when fully present; otherwise the index moves
                    // past end and the loop stops. An order split across two 0x21 commands is
                    // still rejoined through decodeStream's partial buffer.
                    if (i + 1 < end) {
                        int len = data[i + 1] & 0xFF;
                        if (i + 2 + len <= end) {
                            decodeStream(data, i + 2, len);
                        }
                        i += 2 + len;
                    } else {
                        i++;
                    }
                    break;
                case 0x30:
                    // Example: 0x30 0x04 skips 6 bytes. Both 0x30 0x00 and a missing length byte
                    // skip 12.
                    int paramLen = 12;
                    if (i + 1 < end && data[i + 1] != 0) {
                        paramLen = (data[i + 1] & 0xFF) + 2;
                    }
                    i += paramLen;
                    break;
                default:
                    // Any other command is treated as command, length, data.
                    if (i + 1 < end) {
                        int v = data[i + 1] & 0xFF;
                        i += v + 2;
                    } else {
                        i++;
                    }
                    break;
            }
        }
    }

    // --- Area Handling ---

    private void beginArea(boolean drawBoundary) {
        // Fill colour starts as the current colour, and SET COLOR inside the area updates it.
        inArea = true;
        areaDrawBoundary = drawBoundary;
        // Use current fill color
        fillColor = curColor;
        areaPointsX.clear();
        areaPointsY.clear();
    }

    private void endArea() {
        // Fewer than three vertices cannot form a polygon, so nothing is drawn. Both branches
        // leave the area closed and the lists empty.
        if (inArea && areaPointsX.size() >= 3) {
            // Convert List to arrays
            int n = areaPointsX.size();
            int[] px = new int[n];
            int[] py = new int[n];
            for (int i = 0; i < n; i++) {
                // Vertices are mapped only here, all at once, before filling.
                px[i] = plane.mapX(areaPointsX.get(i));
                py[i] = plane.mapY(areaPointsY.get(i));
            }
            plane.fillArea(px, py, n, fillColor, pattern, areaDrawBoundary, curColor, lineType, lineWidth);
            inArea = false;
            areaPointsX.clear();
            areaPointsY.clear();
        } else {
            inArea = false;
            areaPointsX.clear();
            areaPointsY.clear();
        }
    }

    private void addAreaPoint(int x, int y) {
        // Points arriving outside an area are dropped.
        if (inArea) {
            areaPointsX.add(x);
            areaPointsY.add(y);
        }
    }

    // --- Image Handling ---

    private void beginImage(int x, int y, int w, int h) {
        // Starting a new image discards any unfinished buffer.
        inImage = true;
        imgX = x;
        imgY = y;
        imgWidth = w;
        imgHeight = h;
        imgBuffer.clear();
    }

    private void endImage() {
        // Draws only with a positive size and at least one data byte. The else branch leaves the
        // buffer filled until the next beginImage or resetAttributes clears it.
        if (inImage && imgWidth > 0 && imgHeight > 0 && !imgBuffer.isEmpty()) {
            byte[] bytes = new byte[imgBuffer.size()];
            for (int k = 0; k < bytes.length; k++) bytes[k] = imgBuffer.get(k);

            // Map image origin coordinates
            int mx = plane.mapX(imgX);
            int my = plane.mapY(imgY);

            // Width and height are passed in stream units; only the origin is mapped.
            plane.drawImage(mx, my, imgWidth, imgHeight, bytes, curColor);
            inImage = false;
            imgBuffer.clear();
        } else {
            inImage = false;
        }
    }

    // --- Geometry processors ---

    private void processLine(byte[] data, int off, int len, boolean fromCurPos) {
        // Points are 4 bytes each, as two signed 16-bit values. Trailing bytes that do not make a
        // full point are ignored.
        int i = off;
        int end = off + len;

        int startX = curX;
        int startY = curY;

        if (!fromCurPos) {
            // Start explicitly defined
            if (i + 4 <= end) {
                startX = readCoord(data, i);
                startY = readCoord(data, i + 2);
                i += 4;
            }
        }

        // If in area mode, add starting point
        if (inArea) {
            // In an area, each line order contributes its start as a vertex. A line continuing
            // from the previous end therefore adds that shared point twice, for example (10,0)
            // when a line to (10,0) is followed by one from the pen.
            addAreaPoint(startX, startY);
        }

        while (i + 4 <= end) {
            int nextX = readCoord(data, i);
            int nextY = readCoord(data, i + 2);
            i += 4;

            if (inArea) {
                // Add point to area polygon
                addAreaPoint(nextX, nextY);
            } else {
                // Draw line segment
                int mapStartX = plane.mapX(startX);
                int mapStartY = plane.mapY(startY);
                int mapNextX = plane.mapX(nextX);
                int mapNextY = plane.mapY(nextY);

                plane.drawLine(mapStartX, mapStartY, mapNextX, mapNextY,
                        curColor, lineType, lineWidth);
            }

            // Segments chain together. For example, start (0,0) with points (10,0) and (10,10)
            // draws two segments and leaves the pen at (10,10).
            startX = nextX;
            startY = nextY;
        }

        // Update current position
        curX = startX;
        curY = startY;
    }

    /**
     * Works like processLine, except each step is a pair of signed byte offsets from the previous
     * point.
     */
    private void processRelativeLine(byte[] data, int off, int len, boolean fromCurPos) {
        int i = off;
        int end = off + len;

        int startX = curX;
        int startY = curY;

        if (!fromCurPos) {
            if (i + 4 <= end) {
                startX = readCoord(data, i);
                startY = readCoord(data, i + 2);
                i += 4;
            }
        }

        // If in area mode, add starting point
        if (inArea) {
            addAreaPoint(startX, startY);
        }

        while (i + 2 <= end) {
            // Offsets range from -128 to 127. For example, from (100,50) the bytes 0x05 0xFB lead
            // to (105,45).
            int dx = data[i];     // signed byte
            int dy = data[i + 1]; // signed byte
            i += 2;

            int nextX = startX + dx;
            int nextY = startY + dy;

            if (inArea) {
                addAreaPoint(nextX, nextY);
            } else {
                int mapStartX = plane.mapX(startX);
                int mapStartY = plane.mapY(startY);
                int mapNextX = plane.mapX(nextX);
                int mapNextY = plane.mapY(nextY);

                plane.drawLine(mapStartX, mapStartY, mapNextX, mapNextY,
                        curColor, lineType, lineWidth);
            }

            startX = nextX;
            startY = nextY;
        }

        // Update current position
        curX = startX;
        curY = startY;
    }

    /**
     * Draws an ellipse centred on the start point. Its radii come from the PQRS parameters scaled
     * by an optional multiplier.
     */
    private void processArc(byte[] data, int off, int len, boolean fromCurPos, boolean isFull) {
        int i = off;
        int startX = curX;
        int startY = curY;

        if (!fromCurPos) {
            if (i + 4 <= off + len) {
                startX = readCoord(data, i);
                startY = readCoord(data, i + 2);
                i += 4;
            }
        }

        int mapStartX = plane.mapX(startX);
        int mapStartY = plane.mapY(startY);

        double multiplier = 1.0;
        if (i + 2 <= off + len) {
            // Example: bytes 0x02 0x80 give 2 + 128/255, about 2.502.
            int integer = data[i] & 0xFF;
            int fraction = data[i + 1] & 0xFF;
            multiplier = integer + (fraction / 255.0);
            if (multiplier == 0) multiplier = 1.0; // Avoid zero radius
        }

        // Example: P=50, R=0, Q=30, S=0 with multiplier 2 gives a virtual 100 by 60. A zero
        // difference falls back to 10 units.
        int r1v = Math.abs(arcParamP - arcParamR);
        int r2v = Math.abs(arcParamQ - arcParamS);

        // Fallback if PQRS give no extent
        if (r1v == 0) r1v = 10;
        if (r2v == 0) r2v = 10;

        int virtualWidth = (int) (r1v * multiplier);
        int virtualHeight = (int) (r2v * multiplier);

        // Scale to screen
        // Use mapX/mapY delta from origin to calculate pixel radius
        int r1 = Math.abs(plane.mapX(virtualWidth) - plane.mapX(0));
        int r2 = Math.abs(plane.mapY(virtualHeight) - plane.mapY(0));

        // Ensure a visible pixel radius
        if (r1 <= 0) r1 = 10;
        // A radius that maps to zero or less becomes 10 pixels.
        if (r2 <= 0) r2 = 10;

        // Always drawn as a full ellipse
        plane.drawArc(mapStartX, mapStartY, r1, r2, 0.0, 360.0,
                curColor, lineType, lineWidth, isFull);

        // Position remains at start
        curX = startX;
        // The pen stays at the centre, which is the explicit start when one was given.
        curY = startY;
    }

    private void processFillet(byte[] data, int off, int len, boolean fromCurPos) {
        int i = off;
        int end = off + len;

        // Holds points that are already mapped. The current-position form adds the pen position
        // first, while the given-position form starts at its first listed point.
        List<Integer> px = new ArrayList<>();
        List<Integer> py = new ArrayList<>();

        // Start point
        if (fromCurPos) {
            px.add(plane.mapX(curX));
            py.add(plane.mapY(curY));
        }

        // Parse all points
        while (i + 4 <= end) {
            int x = readCoord(data, i);
            int y = readCoord(data, i + 2);

            px.add(plane.mapX(x));
            py.add(plane.mapY(y));

            // The pen follows each parsed point, so it ends on the last one even when too few
            // points are drawn.
            curX = x;
            curY = y;
            i += 4;
        }

        // Convert to arrays and draw
        if (px.size() >= 2) {
            // At least two points are needed. A given-position fillet with one point draws nothing
            // but still moves the pen.
            int n = px.size();
            int[] xArr = new int[n];
            int[] yArr = new int[n];
            for (int k = 0; k < n; k++) {
                xArr[k] = px.get(k);
                yArr[k] = py.get(k);
            }
            plane.drawFillet(xArr, yArr, n, curColor, lineType, lineWidth);
        }
    }

    private void processMarker(byte[] data, int off, int len, boolean fromCurPos) {
        int i = off;
        int end = off + len;

        // Draw marker at current position first (if specified)
        if (fromCurPos) {
            // The current-position form draws at the pen first, then at every listed point.
            int mapX = plane.mapX(curX);
            int mapY = plane.mapY(curY);
            plane.drawMarker(mapX, mapY, markerType, markerSize, markerColor);
        }

        while (i + 4 <= end) {
            int x = readCoord(data, i);
            int y = readCoord(data, i + 2);
            i += 4;

            int mapX = plane.mapX(x);
            int mapY = plane.mapY(y);

            plane.drawMarker(mapX, mapY, markerType, markerSize, markerColor);

            // The pen ends on the last listed point; with no points, it stays put.
            curX = x;
            curY = y;
        }
    }

    private void processText(byte[] data, int off, int len, boolean fromCurPos) {
        int i = off;
        int end = off + len;

        int startX = curX;
        int startY = curY;

        if (!fromCurPos) {
            if (i + 4 <= end) {
                startX = readCoord(data, i);
                startY = readCoord(data, i + 2);
                i += 4;
            }
        }

        // All bytes after the optional start point are character codes. Empty text returns without
        // moving the pen.
        int textLen = end - i;
        if (textLen <= 0) return;

        // Scale GOCA character cell units to pixels:
        // width_px = charWidth * (plane_width / (cols * 9))

        int cw = charWidth > 0
                ? (int) Math.round((double) charWidth * plane.getCanvasWidth() /
                ((double) plane.getScreenCols() * 9.0))
                : 12;

        // Converts cell units to pixels. Example: charWidth 9 on a 720-pixel canvas with 80
        // columns gives 9, and charHeight 16 on 480 pixels with 24 rows gives 20. Non-positive
        // sizes fall back to 12 and 20 pixels.
        int ch = charHeight > 0
                ? (int) Math.round((double) charHeight * plane.getCanvasHeight() /
                ((double) plane.getScreenRows() * 16.0))
                : 20;

        // Use programmed symbols when a non-default set is selected
        if (charSet != 0 && programSymbolManager != null) {
            // Render each character as a programmed symbol bitmap
            for (int k = 0; k < textLen; k++) {
                int ebcdicCode = data[i + k] & 0xFF;
                int mapX = plane.mapX(startX);
                // Subtracting the cell height puts the top of the glyph one cell above the mapped
                // baseline.
                int mapY = plane.mapY(startY) - ch;

                ProgramSymbolSet.SymbolSlot symbol = programSymbolManager
                        .getSymbol(charSet, ebcdicCode);

                if (symbol != null) {
                    // Indexed row by row as sw by sh; pixels with zero alpha are skipped, so the
                    // background shows through.
                    int[] rgb = symbol.getRgbPixels(curColor, 0);
                    int sw = symbol.getWidth();
                    int sh = symbol.getHeight();
                    // Scale symbol to character size
                    for (int sy = 0; sy < ch; sy++) {
                        // Nearest-neighbour scaling. Example: sh=16 and ch=20 map row 19 to source
                        // row 15.
                        int srcY = (sy * sh) / ch;
                        for (int sx = 0; sx < cw; sx++) {
                            int srcX = (sx * sw) / cw;
                            int rgba = rgb[srcY * sw + srcX];
                            if ((rgba >>> 24) != 0) { // alpha != 0
                                plane.setPixel(mapX + sx, mapY + sy, rgba);
                            }
                        }
                    }
                } else {
                    // No symbol found in set - fall back to default rendering for this character
                    char ch2 = EbcdicTranslator.ebcdicToAscii(data[i + k]);
                    plane.drawVectorText(mapX, mapY, String.valueOf(ch2), curColor, cw, ch, charDir, charAngle);
                }

                // Advance position for next character
                startX += (charWidth > 0 ? charWidth : 9);
            }
            curX = startX;
            curY = startY;
        } else {
            // Default rendering (EBCDIC translated to ASCII)
            char[] chars = new char[textLen];
            for (int k = 0; k < textLen; k++) {
                chars[k] = EbcdicTranslator.ebcdicToAscii(data[i + k]);
            }
            String text = new String(chars);

            int mapX = plane.mapX(startX);
            int mapY = plane.mapY(startY) - ch; // Baseline adjust

            plane.drawVectorText(mapX, mapY, text, curColor, cw, ch, charDir, charAngle);

            // Update curX so subsequent text or operations stay aligned
            curX = startX + (charWidth > 0 ? charWidth : 9) * textLen;
            curY = startY;
        }
    }

    private int readCoord(byte[] data, int off) {
        // Reads a big-endian signed 16-bit value. For example, 0xFF 0xFE gives -2 and 0x01 0x00
        // gives 256.
        return (short) (((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF));
    }

    private int getColor(int index) {
        // Every colour index from orders and resets resolves to ARGB through this one lookup.
        return GocaConstants.getGocaColorArgb(index);
    }
}
