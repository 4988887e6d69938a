package org.quamenex;

/**
 * IBM 3270 terminal models with their screen dimensions.
 * IBM-3279 models are color, IBM-3278 models are monochrome.
 *
 * <p>All models have a default screen size of 24×80. The model number
 * encodes the alternate screen size:
 * <ul>
 *   <li>2: 24×80 (1920 positions)</li>
 *   <li>3: 32×80 (2560 positions)</li>
 *   <li>4: 43×80 (3440 positions)</li>
 *   <li>5: 27×132 (3564 positions)</li>
 * </ul>
 *
 * <p>Some applications may switch between alternate/default screen sizes
 * at runtime. Use {@link #getAlternateRows()} / {@link #getAlternateCols()}
 * for the secondary screen size.
 */
public enum TerminalModel {

    /**
     * Every model defaults to 24×80. For model 2 the alternate size equals the default.
     */
    IBM_3278_2(2, false, 24, 80, 24, 80),
    IBM_3278_3(3, false, 24, 80, 32, 80),
    IBM_3278_4(4, false, 24, 80, 43, 80),
    IBM_3278_5(5, false, 24, 80, 27, 132),
    IBM_3279_2(2, true,  24, 80, 24, 80),
    IBM_3279_3(3, true,  24, 80, 32, 80),
    IBM_3279_4(4, true,  24, 80, 43, 80),
    IBM_3279_5(5, true,  24, 80, 27, 132);

    private final int modelNumber;
    private final boolean color;
    private final int defaultRows;
    private final int defaultCols;
    private final int alternateRows;
    private final int alternateCols;

    TerminalModel(int modelNumber, boolean color, int defaultRows, int defaultCols, int alternateRows, int alternateCols) {
        this.modelNumber = modelNumber;
        this.color = color;
        this.defaultRows = defaultRows;
        this.defaultCols = defaultCols;
        this.alternateRows = alternateRows;
        this.alternateCols = alternateCols;
    }

    public int getModelNumber() { return modelNumber; }
    public boolean isColor() { return color; }
    public int getDefaultRows() { return defaultRows; }
    public int getDefaultCols() { return defaultCols; }
    public int getAlternateRows() { return alternateRows; }
    public int getAlternateCols() { return alternateCols; }

    /**
     * Returns the terminal type string for TN3270E negotiation.
     * Format: IBM-327[89]-{model}-E
     */
    public String getTerminalType() {
        // Example: IBM_3278_5 gives "IBM-3278-5-E" and IBM_3279_2 gives "IBM-3279-2-E".
        return String.format("IBM-327%c-%d-E", color ? '9' : '8', modelNumber);
    }

    /**
     * Returns the terminal type string without the -E suffix.
     */
    public String getBaseTerminalType() {
        return String.format("IBM-327%c-%d", color ? '9' : '8', modelNumber);
    }

    /**
     * Looks up a terminal model by model number and color flag.
     */
    public static TerminalModel forModel(int number, boolean isColor) {
        for (TerminalModel m : values()) {
            if (m.modelNumber == number && m.color == isColor) {
                return m;
            }
        }
        throw new IllegalArgumentException("Unknown model: " + number + " color=" + isColor);
    }

    @Override
    public String toString() {
        // Returns the negotiation string, not the constant name, so valueOf(toString()) throws.
        // Example: "IBM-3279-4-E" is not a constant name.
        return getTerminalType();
    }
}
