/*
 * Turns telnet command and option codes into printable names for logs; any code without a name
 * comes back as a question mark followed by the number.
 */
package org.quamenex.protocol;

/**
 * Telnet command and option names, for logs.
 */
public final class TelnetConstants {

    private TelnetConstants() { }

    /** Names of commands 236 (EOF) to 255 (IAC). */
    private static final String[] COMMANDS = {
        "EOF", "SUSP", "ABORT", "EOR", "SE", "NOP", "DMARK", "BRK", "IP", "AO",
        "AYT", "EC", "EL", "GA", "SB", "WILL", "WONT", "DO", "DONT", "IAC",
    };

    public static String commandName(int cmd) {
        // Commands are looked up by their offset from 236, so 250 gives index 14, SB, and 255
        // gives IAC. Callers pass unsigned values, because a sign-extended byte such as -6 gives
        // "?-6".
        if (cmd >= 236 && cmd <= 255) return COMMANDS[cmd - 236];
        return "?" + cmd;
    }

    public static String optionName(int opt) {
        switch (opt) {
            case 0: return "BINARY";
            case 1: return "ECHO";
            case 3: return "SUPPRESS-GO-AHEAD";
            case 5: return "STATUS";
            case 6: return "TIMING-MARK";
            case 24: return "TERMINAL-TYPE";
            case 25: return "END-OF-RECORD";
            case 31: return "NAWS";
            case 32: return "TERMINAL-SPEED";
            case 33: return "TOGGLE-FLOW-CONTROL";
            case 34: return "LINEMODE";
            case 35: return "X-DISPLAY-LOCATION";
            case 36: return "OLD-ENVIRON";
            case 37: return "AUTHENTICATION";
            case 38: return "ENCRYPT";
            case 39: return "NEW-ENVIRON";
            case 40: return "TN3270E";
            case 46: return "START-TLS";
            case 255: return "EXTENDED-OPTIONS-LIST";
            // Unlisted options, such as 2, return "?2".
            default: return "?" + opt;
        }
    }
}
