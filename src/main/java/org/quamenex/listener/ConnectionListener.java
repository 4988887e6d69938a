package org.quamenex.listener;

import org.quamenex.ConnectionState;

/**
 * Receives connection state changes and errors from the client.
 */
public interface ConnectionListener {
    void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState);

    void onConnectionError(String message);

    /** Called when TN3270E device type and functions have been agreed. */
    default void onTN3270ENegotiated(String deviceType, String deviceName) { }
}
