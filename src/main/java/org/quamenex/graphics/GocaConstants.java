package org.quamenex.graphics;

/**
 * GOCA colour table.
 */
public final class GocaConstants {

    private GocaConstants() { }

    /** The 16 GOCA colours as opaque ARGB, indexed by GOCA colour value. */
    public static final int[] GOCA_COLORS = {
        0xFF00FF00, // 0 default (green)
        0xFF0000FF, // 1 blue
        0xFFFF0000, // 2 red
        0xFFFF00FF, // 3 pink
        0xFF00FF00, // 4 green
        0xFF00FFFF, // 5 turquoise
        0xFFFFFF00, // 6 yellow
        0xFFFFFFFF, // 7 neutral (white)
        0xFF000000, // 8 black
        0xFF000080, // 9 dark blue
        0xFFFF8000, // 10 orange
        0xFF800080, // 11 purple
        0xFF008000, // 12 dark green
        0xFF008080, // 13 dark turquoise
        0xFF808000, // 14 mustard
        0xFF808080, // 15 grey
    };

    /** Colour for a GOCA colour byte; only the low four bits select the colour. */
    public static int getGocaColorArgb(int index) {
        return GOCA_COLORS[index & 0x0F];
    }
}
