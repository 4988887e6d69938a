/*
 * Holds one symbol set as 191 glyph slots with an LCID and a plane mode, and turns each glyph into
 * ARGB pixels or AWT images on demand. Slot writes and clears ignore indices outside 0–190, and
 * reads there return null. Each SymbolSlot keeps three caches: an ARGB array, an image at native
 * size and one scaled image. They are keyed by foreground and background colors, and the scaled
 * image also by target size. getImage and getScaledImage both build on getRgbPixels.
 */
package org.quamenex.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class ProgramSymbolSet {

    public static final int NUM_SLOTS = 191;

    private int lcid = 0;
    private final SymbolSlot[] slots;
    private final boolean isTriplePlane;

    public ProgramSymbolSet(boolean isTriplePlane) {
        this.slots = new SymbolSlot[NUM_SLOTS];
        this.isTriplePlane = isTriplePlane;
    }

    public int getLcid() {
        return lcid;
    }

    public void setLcid(int lcid) {
        this.lcid = lcid;
    }

    public boolean isTriplePlane() {
        return isTriplePlane;
    }

    public void clear() {
        for (int i = 0; i < NUM_SLOTS; i++) {
            slots[i] = null;
        }
    }

    public void clearSlot(int index) {
        if (index >= 0 && index < NUM_SLOTS) {
            slots[index] = null;
        }
    }

    public void setSlot(int index, SymbolSlot slot) {
        if (index >= 0 && index < NUM_SLOTS) {
            slots[index] = slot;
        }
    }

    public SymbolSlot getSlot(int index) {
        if (index >= 0 && index < NUM_SLOTS) {
            return slots[index];
        }
        return null;
    }

    public static class SymbolSlot {

        private final int width;
        private final int height;
        /**
         * Holds the array passed in, one byte per pixel in row-major order: single-plane uses 0 or
         * 1, and triple-plane uses bits 1, 2 and 4 for red, green and blue.
         */
        private final byte[] pixelData;
        private final boolean isTriplePlane;
        
        // Base Resolution Cache
        private BufferedImage cachedImage;
        private int[] cachedRgbArray;
        /**
         * The -1 starting values never give a false hit, because each cache check also needs its
         * cached object to be non-null.
         */
        private int cachedFgRgb = -1;
        private int cachedBgRgb = -1;
        private int cachedImageFgRgb = -1;
        private int cachedImageBgRgb = -1;

        // Scaled Resolution Cache
        private BufferedImage cachedScaledImage;
        /**
         * Only one scaled size is kept; asking for another size or color pair rebuilds it and
         * replaces it.
         */
        private int cachedTargetW = 0;
        private int cachedTargetH = 0;
        private int cachedScaledFgRgb = -1;
        private int cachedScaledBgRgb = -1;

        public SymbolSlot(int width, int height, byte[] pixelData, boolean isTriplePlane) {
            // Non-positive dimensions fall back to 9×16.
            this.width = width > 0 ? width : 9;
            this.height = height > 0 ? height : 16;
            this.pixelData = pixelData;
            this.isTriplePlane = isTriplePlane;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public byte[] getPixelData() {
            return pixelData;
        }

        public boolean isTriplePlane() {
            return isTriplePlane;
        }

        /**
         * Gets an AWT BufferedImage for this glyph, scaled to targetW and targetH using Nearest Neighbor.
         */
        public synchronized BufferedImage getScaledImage(int targetW, int targetH, int fgArgb, int bgArgb) {
            // Non-positive or native target sizes return the unscaled image and leave the scaled
            // cache untouched.
            if (targetW <= 0 || targetH <= 0) {
                return getImage(fgArgb, bgArgb);
            }

            if (targetW == width && targetH == height) {
                return getImage(fgArgb, bgArgb);
            }

            if (cachedScaledImage != null &&
                cachedTargetW == targetW && cachedTargetH == targetH &&
                cachedScaledFgRgb == fgArgb && cachedScaledBgRgb == bgArgb) {
                return cachedScaledImage;
            }

            int[] srcRgb = getRgbPixels(fgArgb, bgArgb);
            BufferedImage scaled = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
            int[] dstRgb = ((DataBufferInt) scaled.getRaster().getDataBuffer()).getData();

            for (int dy = 0; dy < targetH; dy++) {
                // Nearest-neighbor mapping by integer division: scaling 12 rows to 24, row dy = 5
                // reads source row 5*12/24 = 2.
                int sy = (dy * height) / targetH;
                int srcRowOffset = sy * width;
                int dstRowOffset = dy * targetW;
                for (int dx = 0; dx < targetW; dx++) {
                    int sx = (dx * width) / targetW;
                    dstRgb[dstRowOffset + dx] = srcRgb[srcRowOffset + sx];
                }
            }

            cachedScaledImage = scaled;
            cachedTargetW = targetW;
            cachedTargetH = targetH;
            cachedScaledFgRgb = fgArgb;
            cachedScaledBgRgb = bgArgb;
            return scaled;
        }

        public synchronized BufferedImage getImage(int fgArgb, int bgArgb) {
            if (cachedImage != null && cachedImageFgRgb == fgArgb && cachedImageBgRgb == bgArgb) {
                return cachedImage;
            }

            int[] rgb = getRgbPixels(fgArgb, bgArgb);
            // Builds a new image from the ARGB array; every caller asking with the same colors
            // then gets this same cached image.
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int[] imgData = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            System.arraycopy(rgb, 0, imgData, 0, rgb.length);
            
            cachedImage = img;
            cachedImageFgRgb = fgArgb;
            cachedImageBgRgb = bgArgb;
            return img;
        }

        public synchronized int[] getRgbPixels(int fgArgb, int bgArgb) {
            // Returns the cached array itself, so every caller with the same colors shares it and
            // must not modify it.
            if (cachedRgbArray != null && cachedFgRgb == fgArgb && cachedBgRgb == bgArgb) {
                return cachedRgbArray;
            }

            int[] rgbArray = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int idx = (y * width) + x;
                    // Pixels beyond the end of a short or null pixel array count as background.
                    int val = (pixelData != null && idx < pixelData.length) ? (pixelData[idx] & 0xFF) : 0;

                    if (val == 0) {
                        rgbArray[idx] = bgArgb;
                    } else {
                        // Single-plane pixels use the foreground color. Triple-plane pixels ignore
                        // it and build an opaque color from bits 1, 2 and 4: value 5 gives
                        // 0xFFFF00FF, and a value with none of those bits, such as 8, gives opaque
                        // black.
                        if (!isTriplePlane) {
                            rgbArray[idx] = fgArgb;
                        } else {
                            int r = (val & 1) != 0 ? 0xFF : 0;
                            int g = (val & 2) != 0 ? 0xFF : 0;
                            int b = (val & 4) != 0 ? 0xFF : 0;
                            rgbArray[idx] = (0xFF << 24) | (r << 16) | (g << 8) | b;
                        }
                    }
                }
            }
            
            cachedRgbArray = rgbArray;
            cachedFgRgb = fgArgb;
            cachedBgRgb = bgArgb;
            return rgbArray;
        }
    }
}
