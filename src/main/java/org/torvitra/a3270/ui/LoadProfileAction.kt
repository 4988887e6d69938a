/*
 * A no-argument callback that, when invoked, passes the twelve editor state holders and one
 * captured SavedHost to loadProfile, with the profile as the last argument.
 */
package org.torvitra.a3270.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.torvitra.a3270.storage.SavedHost

/**
 * The SavedHost is fixed at construction, so each instance loads the same profile every time it
 * runs; a different host needs a new instance.
 */
internal class LoadProfileAction(
    private val saved: SavedHost,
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
    private val graphicsModeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        loadProfile(selectedHostIdState, profileNameState, hostState, portStrState,
            modelNumState, luNameState, autoConnectState, hostTypeState,
            useTlsState, tlsVerifyCertState, tn3270eState, graphicsModeState, saved)
    }
}
