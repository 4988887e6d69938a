/*
 * A callback that removes one saved host from storage, refreshes the shared savedHostsState list,
 * and clears the editor's state holders only when that host's id matches the selected id.
 */
package org.torvitra.a3270.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.torvitra.a3270.storage.HostStorage
import org.torvitra.a3270.storage.SavedHost

internal class DeleteHostAction(
    private val context: Context,
    private val saved: SavedHost,
    private val savedHostsState: MutableState<List<SavedHost>>,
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
        HostStorage.deleteHost(context, saved.id)
        // The list is read back from HostStorage after the delete instead of being filtered in
        // memory, so the state follows what storage returns. Reading it before the delete would
        // still include the removed host.
        savedHostsState.value = HostStorage.getSavedHosts(context)
        // Clear the editor if the deleted host was the one being edited
        val currentSelected = selectedHostIdState.value
        // When another host is selected, the editor keeps its contents.
        if (currentSelected == saved.id) {
            clearFields(selectedHostIdState, profileNameState, hostState, portStrState,
                modelNumState, luNameState, autoConnectState, hostTypeState,
                useTlsState, tlsVerifyCertState, tn3270eState, graphicsModeState)
        }
    }
}
