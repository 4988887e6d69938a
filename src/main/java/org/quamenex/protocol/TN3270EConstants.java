/*
 * Maps TN3270E function, reason and data-type codes to names for log output, using each code
 * directly as an index into a fixed name array.
 */
package org.quamenex.protocol;

/**
 * TN3270E (RFC 2355) function, reason and data type names, for logs.
 */
public final class TN3270EConstants {

    private TN3270EConstants() { }

    private static final String[] FUNCTIONS = {
        "BIND-IMAGE", "DATA-STREAM-CTL", "RESPONSES", "SCS-CTL-CODES", "SYSREQ",
    };

    private static final String[] REASONS = {
        "CONN-PARTNER", "DEVICE-IN-USE", "INV-ASSOCIATE", "INV-NAME", "INV-DEVICE-TYPE",
        "TYPE-NAME-ERROR", "UNKNOWN-ERROR", "UNSUPPORTED-REQ",
    };

    private static final String[] DATA_TYPES = {
        "3270-DATA", "SCS-DATA", "RESPONSE", "BIND-IMAGE", "UNBIND", "NVT-DATA", "REQUEST",
        "SSCP-LU-DATA", "PRINT-EOJ",
    };

    public static String functionName(int f) { return name(FUNCTIONS, f); }

    public static String reasonName(int r) { return name(REASONS, r); }

    public static String dataTypeName(int t) { return name(DATA_TYPES, t); }

    private static String name(String[] names, int i) {
        // Out-of-range codes, negatives included, give a question-mark form instead of throwing,
        // so reasonName(8) returns "?8".
        return i >= 0 && i < names.length ? names[i] : "?" + i;
    }
}
