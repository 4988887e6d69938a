/*
 * A callback that connects to a saved host in three ordered steps: it copies the saved profile
 * into the editor's state holders through loadProfile, stores the editor contents with
 * saveCurrentProfile, and passes the chosen host's nine settings to onConnect. Because saving runs
 * after loading, saveCurrentProfile sees the shared state holders as loadProfile left them.
 */
package org.torvitra.a3270.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.torvitra.a3270.storage.SavedHost

/**
 * Loads the saved profile into the editor fields, saves the current profile,
 * then connects with the stored values (falling back to the saved host).
 */
internal class ConnectSavedHostAction(
    private val saved: SavedHost,
    private val onConnect: (String, Int, Int, String, String, Boolean, Boolean, Boolean, String) -> Unit,
    private val selectedHostIdState: MutableState<String?>,
    private val profileNameState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val portStrState: MutableState<String>,
    private val modelNumState: MutableIntState,
    private val luNameState: MutableState<String>,
    private val autoConnectState: MutableState<Boolean>,
    private val hostTypeState: MutableState<String>,
    private val useTlsState: MutableState<Boolean>,
    private val tlsVerifyCertState: MutableState<Boolean>,
    private val tn3270eState: MutableState<Boolean>,
    private val graphicsModeState: MutableState<String>,
    private val context: Context,
    private val savedHostsState: MutableState<List<SavedHost>>
) : () -> Unit {
    override fun invoke() {
        loadProfile(selectedHostIdState, profileNameState, hostState, portStrState,
            modelNumState, luNameState, autoConnectState, hostTypeState,
            useTlsState, tlsVerifyCertState, tn3270eState, graphicsModeState, saved)
        // A null result from saveCurrentProfile falls back to the saved host given at
        // construction, so onConnect runs whether or not a profile is returned.
        val hostToConn = saveCurrentProfile(context, portStrState, useTlsState, hostState, profileNameState,
            selectedHostIdState, modelNumState, luNameState, autoConnectState,
            hostTypeState, tlsVerifyCertState, tn3270eState, graphicsModeState,
            savedHostsState) ?: saved
        // The arguments follow onConnect's positional signature: host, port, model, LU name, host
        // type, TLS, certificate check, TN3270E, then graphics mode.
        onConnect(hostToConn.host, hostToConn.port, hostToConn.model, hostToConn.luName,
            hostToConn.hostType, hostToConn.useTls, hostToConn.tlsVerifyCert,
            hostToConn.tn3270e, hostToConn.graphicsMode)
    }
}
