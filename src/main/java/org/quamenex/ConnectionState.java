package org.quamenex;

/**
 * State of the telnet/3270 connection, as driven by TelnetFSM.
 */
public enum ConnectionState {
    NOT_CONNECTED,
    TELNET_PENDING,
    CONNECTED_NVT,
    CONNECTED_3270,
    CONNECTED_UNBOUND,
    CONNECTED_SSCP,
    CONNECTED_TN3270E,
    CONNECTED_E_NVT;

    /** Plain TN3270 session. */
    public boolean is3270() { return this == CONNECTED_3270; }

    /** Any TN3270E state. */
    public boolean isTn3270e() {
        return this == CONNECTED_UNBOUND || this == CONNECTED_SSCP
            || this == CONNECTED_TN3270E || this == CONNECTED_E_NVT;
    }

    public boolean isSscp() { return this == CONNECTED_SSCP; }

    public boolean isConnected() { return this != NOT_CONNECTED; }

    /** Socket open, telnet negotiation still running. */
    public boolean isHalfConnected() { return this == TELNET_PENDING; }

    /** Negotiation done: any connected state past TELNET_PENDING. */
    public boolean isFullSession() { return isConnected() && !isHalfConnected(); }
}
