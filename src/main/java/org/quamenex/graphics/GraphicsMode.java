package org.quamenex.graphics;

/**
 * Enum representing the graphics mode configuration for 3270 emulator.
 * Controls whether Programmed Symbols and/or Vector Graphics (GOCA)
 * are enabled when the emulator starts.
 */
public enum GraphicsMode {
    /**
     * No graphics features enabled - text-only display.
     */
    NONE("None (Text Only)"),
    
    /**
     * Only Programmed Symbols enabled.
     */
    PROGRAMMED_SYMBOLS("Programmed Symbols Only"),
    
    /**
     * Only Vector Graphics (GOCA protocol) enabled.
     */
    VECTOR_GRAPHICS("Vector Graphics Only"),
    
    /**
     * Both Programmed Symbols and Vector Graphics enabled.
     */
    BOTH("Both (Programmed Symbols & Vector Graphics)");
    
    private final String description;
    
    GraphicsMode(String description) {
        this.description = description;
    }
    
    /**
     * Get human-readable description of this graphics mode.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Check if Programmed Symbols are enabled in this mode.
     */
    public boolean isProgrammedSymbolsEnabled() {
        // BOTH satisfies both checks and NONE satisfies neither, so callers should use these
        // methods rather than compare with a single constant.
        return this == PROGRAMMED_SYMBOLS || this == BOTH;
    }
    
    /**
     * Check if Vector Graphics are enabled in this mode.
     */
    public boolean isVectorGraphicsEnabled() {
        return this == VECTOR_GRAPHICS || this == BOTH;
    }
    
    /**
     * Parse a string value to GraphicsMode enum.
     * Accepted values: none, off, false, disabled, text, ps, programmed_symbols, programmedsymbols,
     * symbols, apl, vector, vector_graphics, vectorgraphics, goca, gddm, both, all, full, on, true
     * 
     * @param value String representation of the graphics mode
     * @return Corresponding GraphicsMode enum value, defaults to NONE for invalid input
     */
    public static GraphicsMode fromString(String value) {
        // Null or blank input means no graphics.
        if (value == null || value.trim().isEmpty()) {
            return NONE;
        }
        
        // Matching ignores case and surrounding spaces, so " Goca " selects VECTOR_GRAPHICS.
        String normalized = value.trim().toUpperCase();
        
        switch (normalized) {
            case "BOTH":
            case "ALL":
            case "FULL":
            case "ON":
            case "TRUE":
                return BOTH;
                
            case "PS":
            case "PROGRAMMED_SYMBOLS":
            case "PROGRAMMEDSYMBOLS":
            case "SYMBOLS":
            case "APL":
                return PROGRAMMED_SYMBOLS;
                
            case "VECTOR":
            case "VECTOR_GRAPHICS":
            case "VECTORGRAPHICS":
            case "GOCA":
            case "GDDM":
                return VECTOR_GRAPHICS;
                
            case "NONE":
            case "OFF":
            case "FALSE":
            case "DISABLED":
            case "TEXT":
            // Any unrecognised value falls back to NONE instead of raising an error.
            default:
                return NONE;
        }
    }
}
