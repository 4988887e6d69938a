/*
 * A no-argument callback that captures the editor's state holders at construction and, when
 * invoked, passes all twelve to clearFields.
 */
package org.torvitra.a3270.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * As a () -> Unit, an instance can be handed to any plain callback slot.
 */
internal class ClearFieldsAction(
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
        // Several holders share a type, so a swapped argument here would still compile; keep this
        // order matching clearFields.
        clearFields(selectedHostIdState, profileNameState, hostState, portStrState,
            modelNumState, luNameState, autoConnectState, hostTypeState,
            useTlsState, tlsVerifyCertState, tn3270eState, graphicsModeState)
    }
}
