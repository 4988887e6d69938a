/*
 * Wraps the connect dialog's form state in a no-argument callback, so it can be used wherever a
 * plain click handler is expected. Each call hands the live state holders to saveCurrentProfile
 * and forwards the returned record's fields to onConnect.
 */
package org.torvitra.a3270.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.torvitra.a3270.storage.SavedHost

// Saves the form as a profile, then connects using the values of the saved profile.
internal class ConnectDialogConnectAction(
    private val onConnect: (String, Int, Int, String, String, Boolean, Boolean, Boolean, String) -> Unit,
    private val context: Context,
    private val portStr: MutableState<String>,
    private val useTls: MutableState<Boolean>,
    private val host: MutableState<String>,
    private val profileName: MutableState<String>,
    private val selectedHostId: MutableState<String?>,
    private val modelNum: MutableIntState,
    private val luName: MutableState<String>,
    private val autoConnect: MutableState<Boolean>,
    private val hostType: MutableState<String>,
    private val tlsVerifyCert: MutableState<Boolean>,
    private val tn3270e: MutableState<Boolean>,
    private val graphicsMode: MutableState<String>,
    private val savedHosts: MutableState<List<SavedHost>>
) : () -> Unit {
    override fun invoke() {
        // The holders themselves are passed, not their values, so saving sees whatever the form
        // holds at the moment of the click.
        val saved = saveCurrentProfile(context, portStr, useTls, host, profileName, selectedHostId, modelNum, luName, autoConnect, hostType, tlsVerifyCert, tn3270e, graphicsMode, savedHosts)
        // A null result skips onConnect entirely, so no connection starts without a saved profile.
        if (saved != null) {
            // Port and model come back as Ints, so any parsing of portStr happens while saving.
            // The nine arguments must stay in onConnect's parameter order.
            onConnect(saved.host, saved.port, saved.model, saved.luName, saved.hostType, saved.useTls, saved.tlsVerifyCert, saved.tn3270e, saved.graphicsMode)
        }
    }
}
