package org.quamenex.datastream;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import org.quamenex.graphics.GocaConstants;
import org.quamenex.graphics.GraphicsMode;
import org.quamenex.screen.ScreenBuffer;

/**
 * Builds the replies to Read Partition Query.
 *
 * A 3270-compatible subset:
 * - Query Reply (SF 88h) with the main QCodes
 */
public class QueryReplyBuilder {
    private static final Logger log = Logger.getLogger(QueryReplyBuilder.class.getName());

    // Base QCodes listed in the Summary
    private static final int[] SUPPORTED_QR_BASE = {0x80, 0x81, 0x84, 0x85, 0x86, 0x87, 0x88, 0x95, 0xA6};

    // QCodes listed in the Summary with vector graphics enabled
    private static final int[] SUPPORTED_QR_VECTOR = {0x80, 0x81, 0x84, 0x85, 0x86, 0x87, 0x88, 0x8C, 0x95, 0x99,
        0xA6, 0xA8, 0xB0, 0xB1, 0xB2, 0xB3, 0xB4, 0xB6};

    private GraphicsMode graphicsMode = GraphicsMode.BOTH;
	private final ScreenBuffer screen;

    private static final int SW_3279_2 = 9;
    private static final int SH_3279_2 = 12;
    private static final int Xr_3279_2 = 656101;
    private static final int Yr_3279_2 = 131183;

	public QueryReplyBuilder(ScreenBuffer screen) {
		this.screen = screen;
	}
	
    /**
     * Create a new query reply builder with specified graphics mode.
     * 
     * @param screen Screen buffer instance
     * @param graphicsMode Graphics mode configuration (null means NONE)
     */
    public QueryReplyBuilder(ScreenBuffer screen, GraphicsMode graphicsMode) {
        this.screen = screen;
        this.graphicsMode = graphicsMode != null ? graphicsMode : GraphicsMode.NONE;
    }

    /**
     * Get current graphics mode.
     * 
     * @return Current graphics mode
     */
    public GraphicsMode getGraphicsMode() {
        return graphicsMode;
    }

    /**
     * Set graphics mode for filtering query replies.
     * When vector graphics are disabled, the vector graphics QRs are not sent.
     * 
     * @param graphicsMode Graphics mode to set (null means NONE)
     */
    public void setGraphicsMode(GraphicsMode graphicsMode) {
        this.graphicsMode = graphicsMode != null ? graphicsMode : GraphicsMode.NONE;
    }

    /**
     * Builds the reply to Read Partition Query (all partitions).
     * Inclui: QR Summary (0x80), QR Usable Area (0x81), QR Alpha Partitions (0x84),
     * QR Character Sets (0x85), QR Color (0x86), QR Highlighting (0x87), QR Reply Modes (0x88),
     * QR DDM (0x95) e QR Implicit Partition (0xA6).
     * 
     * When vector graphics are disabled, the QRs 0x8C, 0x99, 0xA8 and 0xB0-0xB6 are omitted.
     *
     * @param maxCols     maximum columns of the user partition
     * @param maxRows     maximum rows of the user partition
     * @param bufferSize  supported screen buffer size
     * @return the complete 3270 stream (SF 88h + QRs)
     */
    public byte[] buildAllQueryReplies(int maxCols, int maxRows, int bufferSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(512);

        // SF 88h header (Query Reply)
        out.write(0x88);

        appendQueryReply(out, 0x80, buildSummary());
        appendQueryReply(out, 0x81, buildUsableArea(maxCols, maxRows, bufferSize));
        appendQueryReply(out, 0x84, buildAlphaPartitions(maxRows));
        appendQueryReply(out, 0x85, buildCharsets());
        appendQueryReply(out, 0x86, buildColor());
        appendQueryReply(out, 0x87, buildHighlighting());
        
        // Reply Modes
        appendQueryReply(out, 0x88, buildReplyModes());
        
        // QR 0x8C (Save/Restore Format) - only if vector graphics enabled
        if (graphicsMode.isVectorGraphicsEnabled()) {
            appendQueryReply(out, 0x8C, buildSaveRestore());
        }
        
        appendQueryReply(out, 0x95, buildDdm(4096));
        
        // QR 0x99 (Transparency) - only if vector graphics enabled
        if (graphicsMode.isVectorGraphicsEnabled()) {
            appendQueryReply(out, 0x99, buildTransparency());
        }
        
        appendQueryReply(out, 0xA6, buildImplicitPartition(maxCols, maxRows));
        
        // RPQ/Graphics Name and vector graphics QCodes - only if enabled
        if (graphicsMode.isVectorGraphicsEnabled()) {
            appendQueryReply(out, 0xA8, buildRpqNames());
            appendQueryReply(out, 0xB0, buildGraphics());
            appendQueryReply(out, 0xB1, buildGImage());
            appendQueryReply(out, 0xB2, buildAuxDev());
            appendOemFmt(out);  // 0xB3
            appendQueryReply(out, 0xB4, buildGColor());
            appendQueryReply(out, 0xB6, buildGSymbols());
        }

        log.info("Built " + out.size() + " bytes of all query replies (graphicsMode=" + graphicsMode + ")");
        return out.toByteArray();
    }
    
    /**
     * Builds the reply to Read Partition Query (partial, from the requested QCodes).
     * With no QCodes requested, builds every reply.
     * 
     * When vector graphics are disabled and a vector QCode is requested, a Null QR is sent instead.
     * Unknown QCodes are answered with a Null QR. 0xA1 is answered like 0xA8.
     *
     * @param requestedCodes   requested QCodes
     * @param maxCols          maximum partition columns
     * @param maxRows          maximum partition rows
     * @param bufferSize       screen buffer size
     * @return the 3270 stream with the requested QCodes
     */
    public byte[] buildQueryReplies(byte[] requestedCodes, int maxCols, int maxRows, int bufferSize) {
        if (requestedCodes == null || requestedCodes.length == 0) {
            return buildAllQueryReplies(maxCols, maxRows, bufferSize);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        out.write(0x88);

        for (byte codeByte : requestedCodes) {
            int code = codeByte & 0xFF;
            switch (code) {
                case 0x80:
                    appendQueryReply(out, 0x80, buildSummary());
                    break;
                case 0x81:
                    appendQueryReply(out, 0x81, buildUsableArea(maxCols, maxRows, bufferSize));
                    break;
                case 0x84:
                    appendQueryReply(out, 0x84, buildAlphaPartitions(maxRows));
                    break;
                case 0x85:
                    appendQueryReply(out, 0x85, buildCharsets());
                    break;
                case 0x86:
                    appendQueryReply(out, 0x86, buildColor());
                    break;
                case 0x87:
                    appendQueryReply(out, 0x87, buildHighlighting());
                    break;
                case 0x88:
                    appendQueryReply(out, 0x88, buildReplyModes());
                    break;
                case 0x8C:
                    if (graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(out, 0x8C, buildSaveRestore());
                    } else {
                        appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
                    }
                    break;
                case 0x95:
                    appendQueryReply(out, 0x95, buildDdm(4096));
                    break;
                case 0x99:
                    if (graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(out, 0x99, buildTransparency());
                    } else {
                        appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
                    }
                    break;
                case 0xA1:
                case 0xA8:  // RPQ/Graphics Name
                    if (graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(out, 0xA8, buildRpqNames());
                    } else {
                        appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
                    }
                    break;
                case 0xA6:
                    appendQueryReply(out, 0xA6, buildImplicitPartition(maxCols, maxRows));
                    break;
                case 0xB0:
                    if (graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(out, 0xB0, buildGraphics());
                    } else {
                        appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
                    }
                    break;
                case 0xB1:
                    if (graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(out, 0xB1, buildGImage());
                    } else {
                        appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
                    }
                    break;
                case 0xB2:
                    if (graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(out, 0xB2, buildAuxDev());
                    } else {
                        appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
                    }
                    break;
                case 0xB3:
                    if (graphicsMode.isVectorGraphicsEnabled()) {
                        appendOemFmt(out);
                    } else {
                        appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
                    }
                    break;
                case 0xB4:
                    if (graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(out, 0xB4, buildGColor());
                    } else {
                        appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
                    }
                    break;
                case 0xB6:
                    if (graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(out, 0xB6, buildGSymbols());
                    } else {
                        appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
                    }
                    break;
                default:
                    // An unknown code gets a Null QR
                    appendQueryReply(out, 0xFF, new byte[0]);  // Null QR
            }
        }

        log.info("Built " + out.size() + " bytes of requested query replies for " + requestedCodes.length + " codes");
        return out.toByteArray();
    }

    /**
     * Appends one complete QueryReply in 3270 format:
     * [Length(2)] [81] [QCode(1)] [Data...]
     */
    private void appendQueryReply(ByteArrayOutputStream out, int qcode, byte[] data) {
        int len = data.length + 4;
        out.write((len >> 8) & 0xFF);
        out.write(len & 0xFF);
        out.write(0x81);
        out.write(qcode);
        out.write(data, 0, data.length);
    }

    /** QR 0x80 - Summary (list of supported codes) */
    private byte[] buildSummary() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] codes = graphicsMode.isVectorGraphicsEnabled() ? SUPPORTED_QR_VECTOR : SUPPORTED_QR_BASE;
        for (int code : codes) {
            out.write(code);
        }
        return out.toByteArray();
    }

    /** QR 0x81 - Usable Area */
    private byte[] buildUsableArea(int maxCols, int maxRows, int bufferSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(19);
        out.write(0x01);
        out.write(0x00); // Flags
        out.write((maxCols >> 8) & 0xFF);
        out.write(maxCols & 0xFF);
        out.write((maxRows >> 8) & 0xFF);
        out.write(maxRows & 0xFF);
        out.write(0x01);
        out.write(0x00);
        out.write(0x0A);
        out.write(0x02);
        out.write(0xE5);
        out.write(0x00);
        out.write(0x02);
        out.write(0x00);
        out.write(0x6F);
        out.write(SW_3279_2); // SW (symbol width)
        out.write(SH_3279_2); // SH (symbol height)
        // Buffer size computed from columns x rows
        int buf = maxCols * maxRows;
        out.write((buf >> 8) & 0xFF);
        out.write(buf & 0xFF);
        return out.toByteArray();
    }

    /** QR 0x84 - Alpha Partitions */
    private byte[] buildAlphaPartitions(int maxRows) {
    	int bufSize = screen.getMaxCols() * screen.getMaxRows();
        ByteArrayOutputStream out = new ByteArrayOutputStream(4);
        out.write(0x00); // 0 additional partitions
        out.write((bufSize >> 8) & 0xFF); // Buffer size
        out.write(bufSize & 0xFF);
        out.write(0x00); // Reserved flags
        return out.toByteArray();
    }

    /** QR 0x85 - Character Sets (Required or Programmed based on mode) */
    private byte[] buildCharsets() {
        if (graphicsMode.isProgrammedSymbolsEnabled()) {
            // Programmed symbols mode - advertise programmed character sets
            ByteArrayOutputStream out = new ByteArrayOutputStream(65);
            out.write(0xA2); // Programmed symbols
            out.write(0x00); // Reserved
            out.write(SW_3279_2); // SW (9)
            out.write(SH_3279_2); // SH (12)
            out.write(10);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(7);
            
            out.write(0x00);
            out.write(0x10);
            out.write(0x00);
            out.write(0x02);
            out.write(0xB9);
            out.write(0x00);
            out.write(0x25);
            out.write(0x01);
            out.write(0x00);
            out.write(0xF1);
            out.write(0x03);
            out.write(0xC3);
            out.write(0x01);
            out.write(0x36);

            // Character sets 2 to 7
            out.write(0x02);
            out.write(0x80);
            out.write(0x40);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);

            out.write(0x03);
            out.write(0x80);
            out.write(0x41);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);

            out.write(0x04);
            out.write(0xC0);
            out.write(0x42);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);

            out.write(0x05);
            out.write(0xC0);
            out.write(0x43);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);

            out.write(0x06);
            out.write(0xC0);
            out.write(0x44);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);

            out.write(0x07);
            out.write(0xC0);
            out.write(0x45);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            
            return out.toByteArray();
        } else {
            // Required symbols mode - basic character sets
            ByteArrayOutputStream out = new ByteArrayOutputStream(23);
            out.write(0x82); // Required symbols
            out.write(0x00); // Reserved
            out.write(SW_3279_2); // SW (9)
            out.write(SH_3279_2); // SH (12)
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(7);
            
            out.write(0x00);
            out.write(0x10);
            out.write(0x00);
            out.write(0x02);
            out.write(0xB9);
            out.write(0x00);
            out.write(0x25);
            out.write(0x01);
            out.write(0x00);
            out.write(0xF1);
            out.write(0x03);
            out.write(0xC3);
            out.write(0x01);
            out.write(0x36);
    
            return out.toByteArray();
        }
    }

    /** QR 0x86 - Color (no data) */
    private byte[] buildColor() {
        return new byte[] {};
    }

    /** QR 0x87 - Highlighting (no data) */
    private byte[] buildHighlighting() {
        return new byte[] {};
    }

    /** QR 0x88 - Reply Modes */
    private byte[] buildReplyModes() {
        return new byte[] { 0x00, 0x01, 0x02};
    }

    
    /** QR 0x95 - DDM */
    private byte[] buildDdm(int bufferSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(8);
        out.write(0x00);
        out.write(0x00);
        out.write((bufferSize >> 8) & 0xFF);
        out.write(bufferSize & 0xFF);
        out.write((bufferSize >> 8) & 0xFF);
        out.write(bufferSize & 0xFF);
        out.write(0x01);
        out.write(0x01);
        return out.toByteArray();
    }

    /** QR 0xA6 - Implicit Partition Size */
    private byte[] buildImplicitPartition(int maxCols, int maxRows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(22);
        out.write(0x00);
        out.write(0x00);
        out.write(0x0B); // Length
        out.write(0x01);
        out.write(0x00);
        out.write(0x00);
        out.write(0x50); // Default width (80)
        out.write(0x00);
        out.write(0x18); // Default height (24)
        out.write((maxCols >> 8) & 0xFF);
        out.write(maxCols & 0xFF);
        out.write((maxRows >> 8) & 0xFF);
        out.write(maxRows & 0xFF);
        return out.toByteArray();
    }

    // =========================================================
    // VECTOR GRAPHICS QUERY REPLIES (0xB0-0xB6)
    // =========================================================
    
    /**
     * QR 0xB0 - Graphics
     */
    private byte[] buildGraphics() {
        // Minimal implementation - no data
        return new byte[] {};
    }

    /**
     * QR 0xB1 - GDDM IMAGE
     */
    private byte[] buildGImage() {
        // Minimal implementation
        return new byte[] {};
    }

    /**
     * QR 0xB2 - Auxiliary Device
     */
    private byte[] buildAuxDev() {
        // Minimal implementation
        return new byte[] {};
    }

    /**
     * QR 0x8C - Save/Restore Format
     * Only sent when vector graphics are enabled.
     */
    private byte[] buildSaveRestore() {
        // Six zero bytes
        return new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    }

    /**
     * QR 0x99 - Transparency
     * Only sent when vector graphics are enabled.
     */
    private byte[] buildTransparency() {
        // Basic transparency capability
        return new byte[] { 0x00, 0x00 };
    }

    /**
     * QR 0xA8 - RPQ/Graphics Name String List
     * Only sent when vector graphics are enabled.
     */
    private byte[] buildRpqNames() {
        // Empty list - no RPQ names registered
        return new byte[] {};
    }

    /**
     * QR 0xB3 (4x) - OEM Formats
     * Four separate QRs are returned.
     * This is sent only when vector graphics are enabled.
     */
    private void appendOemFmt(ByteArrayOutputStream out) {
        // Four OEM format QRs with no data
        appendQueryReply(out, 0xB3, new byte[] {});
        appendQueryReply(out, 0xB3, new byte[] {});
        appendQueryReply(out, 0xB3, new byte[] {});
        appendQueryReply(out, 0xB3, new byte[] {});
    }

    /**
     * QR 0xB4 - GDDM Color
     * Header followed by a 16-entry color table taken from the GOCA colors.
     */
    private byte[] buildGColor() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(110);
        // Header (9 bytes)
        out.write(0x00);
        out.write(0x04);
        out.write(0x00);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0x00);
        out.write(0x10); // 16 colors
        out.write(0x00);
        out.write(0x10);
        // Color table (96 bytes - 16 colors * 6 bytes each)
        for (int i = 0; i < 16; i++) {
            out.write(0x00);
            out.write(i);    // Color index
            
            // RGB components of the GOCA color for this index
            int argb = GocaConstants.GOCA_COLORS[i];
            int r = (argb >> 16) & 0xFF;  // Red component
            int g = (argb >> 8) & 0xFF;   // Green component  
            int b = argb & 0xFF;          // Blue component
            
            out.write(r);   // Red
            out.write(g);    // Green
            out.write(b);    // Blue
            out.write(0x00);
        }
        return out.toByteArray();
    }

    /**
     * QR 0xB6 - GDDM SYMBOL
     */
    private byte[] buildGSymbols() {
        // Minimal implementation
        return new byte[] {};
    }
}
