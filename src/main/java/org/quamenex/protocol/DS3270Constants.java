/*
 * Static helpers for the 3270 data stream. They name command codes for logs, convert buffer
 * addresses between ints and their two-byte wire forms, and test single bits or bit groups of
 * field attribute and write control character bytes. Every method is a pure function of its
 * arguments, and encodeAddress and decodeAddress are the two directions of one address format.
 */
package org.quamenex.protocol;

/**
 * 3270 data stream helpers: command names, buffer addresses, field attribute and WCC bits.
 */
public final class DS3270Constants {

    private DS3270Constants() { }

    /** The 64-entry 3270 code table for 6-bit values in 12-bit addresses. */
    private static final byte[] CODE_TABLE = {
        (byte) 0x40, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5, (byte) 0xC6, (byte) 0xC7,
        (byte) 0xC8, (byte) 0xC9, (byte) 0x4A, (byte) 0x4B, (byte) 0x4C, (byte) 0x4D, (byte) 0x4E, (byte) 0x4F,
        (byte) 0x50, (byte) 0xD1, (byte) 0xD2, (byte) 0xD3, (byte) 0xD4, (byte) 0xD5, (byte) 0xD6, (byte) 0xD7,
        (byte) 0xD8, (byte) 0xD9, (byte) 0x5A, (byte) 0x5B, (byte) 0x5C, (byte) 0x5D, (byte) 0x5E, (byte) 0x5F,
        (byte) 0x60, (byte) 0x61, (byte) 0xE2, (byte) 0xE3, (byte) 0xE4, (byte) 0xE5, (byte) 0xE6, (byte) 0xE7,
        (byte) 0xE8, (byte) 0xE9, (byte) 0x6A, (byte) 0x6B, (byte) 0x6C, (byte) 0x6D, (byte) 0x6E, (byte) 0x6F,
        (byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7,
        (byte) 0xF8, (byte) 0xF9, (byte) 0x7A, (byte) 0x7B, (byte) 0x7C, (byte) 0x7D, (byte) 0x7E, (byte) 0x7F,
    };

    public static String commandName(int cmd) {
        // Masking with 0xFF lets a signed byte such as (byte) 0xF1 match. Each command is accepted
        // under two codes that give the same name, and any other code becomes a form such as
        // unknown(0x99).
        switch (cmd & 0xFF) {
            case 0x01: case 0xF1: return "Write";
            case 0x05: case 0xF5: return "EraseWrite";
            case 0x0D: case 0x7E: return "EraseWriteAlternate";
            case 0x02: case 0xF2: return "ReadBuffer";
            case 0x06: case 0xF6: return "ReadModified";
            case 0x0E: case 0x6E: return "ReadModifiedAll";
            case 0x0F: case 0x6F: return "EraseAllUnprotected";
            case 0x11: case 0xF3: return "WriteStructuredField";
            default: return String.format("unknown(0x%02x)", cmd & 0xFF);
        }
    }

    /** Decodes a two-byte buffer address: 14-bit when the top two bits of b1 are 00, else 12-bit. */
    public static int decodeAddress(int b1, int b2) {
        // The bytes choose the format, not the screen size. 0x07, 0x80 has top bits 00 and decodes
        // as (7 << 8) | 0x80 = 1920, while 0x41, 0x4A keeps only the low six bits of each byte,
        // giving (1 << 6) | 10 = 74.
        if ((b1 & 0xC0) == 0) {
            return ((b1 & 0x3F) << 8) | (b2 & 0xFF);
        }
        return ((b1 & 0x3F) << 6) | (b2 & 0x3F);
    }

    /** Encodes a buffer address: 12-bit through the code table when the screen has ≤ 4096 cells, else 14-bit. */
    public static byte[] encodeAddress(int addr, int rows, int cols) {
        // Here the screen size chooses the form, so a 24x80 screen (1920 cells) always gets the
        // table form. An addr of 74 picks table entries 1 and 10, and any bits of addr above the
        // low twelve are masked away.
        if (rows * cols <= 4096) {
            return new byte[] { CODE_TABLE[(addr >> 6) & 0x3F], CODE_TABLE[addr & 0x3F] };
        }
        // Screens larger than 4096 cells get plain binary with the top two bits 00, which
        // decodeAddress recognises as 14-bit; 1920 becomes 0x07, 0x80.
        return new byte[] { (byte) ((addr >> 8) & 0x3F), (byte) (addr & 0xFF) };
    }

    public static boolean faIsProtected(int fa) { return (fa & 0x20) != 0; }

    public static boolean faIsModified(int fa) { return (fa & 0x01) != 0; }

    /**
     * Bits 0x0C hold one two-bit value, not two flags: 0x08 counts as high and 0x0C as zero. So
     * 0x2C is protected and zero, and 0x24 is neither high nor zero.
     */
    public static boolean faIsHigh(int fa) { return (fa & 0x0C) == 0x08; }

    public static boolean faIsZero(int fa) { return (fa & 0x0C) == 0x0C; }

    /**
     * WCC flags are independent bits; 0x43 means reset, keyboard restore and MDT reset, but no
     * alarm.
     */
    public static boolean wccReset(int wcc) { return (wcc & 0x40) != 0; }

    public static boolean wccSoundAlarm(int wcc) { return (wcc & 0x04) != 0; }

    public static boolean wccKeyboardRestore(int wcc) { return (wcc & 0x02) != 0; }

    public static boolean wccResetMDT(int wcc) { return (wcc & 0x01) != 0; }
}
