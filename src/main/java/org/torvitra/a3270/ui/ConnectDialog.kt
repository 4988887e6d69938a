/*
 * Shows a full-width dialog for entering or picking host connection settings. ConnectDialog keeps
 * each form field in its own remembered Compose state holder and hands all of them to
 * ConnectDialogContent, which draws the form. loadProfile copies a SavedHost into those holders,
 * clearFields puts back the starting defaults, and saveCurrentProfile builds a SavedHost from
 * them, stores it through HostStorage and reloads the list. These helpers write into the same
 * holders the dialog reads, so the open dialog shows the new values on its next recomposition.
 */
package org.torvitra.a3270.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import org.torvitra.a3270.storage.HostStorage
import org.torvitra.a3270.storage.SavedHost
import java.util.UUID

@Composable
fun ConnectDialog(
    onDismiss: () -> Unit,
    onConnect: (host: String, port: Int, model: Int, luName: String, hostType: String, useTls: Boolean, tlsVerifyCert: Boolean, tn3270e: Boolean, graphicsMode: String) -> Unit
) {
    val context = LocalContext.current
    // Storage is read once, when the dialog first composes. After that, the list changes only when
    // saveCurrentProfile replaces it with a fresh read.
    val savedHosts = remember { mutableStateOf(HostStorage.getSavedHosts(context)) }

    // Null means the form is not tied to a stored profile, so saving it creates a new entry with a
    // new id.
    val selectedHostId = remember { mutableStateOf<String?>(null) }
    val profileName = remember { mutableStateOf("") }

    // These starting values are repeated in clearFields. Changing one without the other makes
    // Clear give a different form from the one a fresh dialog shows.
    val host = remember { mutableStateOf("127.0.0.1") }
    // The port is kept as text so the field can hold any input while typing. It is turned into a
    // number only in saveCurrentProfile.
    val portStr = remember { mutableStateOf("23") }
    val modelNum = remember { mutableIntStateOf(2) }
    val luName = remember { mutableStateOf("") }
    val autoConnect = remember { mutableStateOf(false) }

    val hostType = remember { mutableStateOf("TSO") }
    val useTls = remember { mutableStateOf(false) }
    val tlsVerifyCert = remember { mutableStateOf(true) }
    val tn3270e = remember { mutableStateOf(true) }
    val graphicsMode = remember { mutableStateOf("BOTH") }

    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Let the dialog appear before focusing and showing the keyboard
    LaunchedEffect(Unit) {
        delay(150)
        // The requester must already be attached to a field inside ConnectDialogContent when this
        // runs.
        focusRequester.requestFocus()
        // The controller can be null, and then the keyboard is simply not shown.
        keyboardController?.show()
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = 680.dp)
                .padding(horizontal = 0.dp, vertical = 16.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF1E1E1E),
            tonalElevation = 6.dp
        ) {
            ConnectDialogContent(
                selectedHostId = selectedHostId,
                profileName = profileName,
                host = host,
                portStr = portStr,
                modelNum = modelNum,
                luName = luName,
                autoConnect = autoConnect,
                hostType = hostType,
                useTls = useTls,
                tlsVerifyCert = tlsVerifyCert,
                tn3270e = tn3270e,
                graphicsMode = graphicsMode,
                savedHosts = savedHosts,
                onConnect = onConnect,
                context = context,
                focusRequester = focusRequester,
                onDismiss = onDismiss
            )
        }
    }
}

/**
 * Fills every field from the stored profile and marks it as selected, so a later save reuses the
 * profile's id.
 */
fun loadProfile(
    selectedHostId: MutableState<String?>,
    profileName: MutableState<String>,
    host: MutableState<String>,
    portStr: MutableState<String>,
    modelNum: MutableIntState,
    luName: MutableState<String>,
    autoConnect: MutableState<Boolean>,
    hostType: MutableState<String>,
    useTls: MutableState<Boolean>,
    tlsVerifyCert: MutableState<Boolean>,
    tn3270e: MutableState<Boolean>,
    graphicsMode: MutableState<String>,
    saved: SavedHost
) {
    selectedHostId.value = saved.id
    profileName.value = saved.name
    host.value = saved.host
    // The stored Int port becomes text to match the text-based port field.
    portStr.value = saved.port.toString()
    modelNum.intValue = saved.model
    luName.value = saved.luName
    autoConnect.value = saved.autoConnect

    hostType.value = saved.hostType
    useTls.value = saved.useTls
    tlsVerifyCert.value = saved.tlsVerifyCert
    tn3270e.value = saved.tn3270e
    graphicsMode.value = saved.graphicsMode
}

/**
 * Drops the selection and resets every field to the values ConnectDialog starts with.
 */
fun clearFields(
    selectedHostId: MutableState<String?>,
    profileName: MutableState<String>,
    host: MutableState<String>,
    portStr: MutableState<String>,
    modelNum: MutableIntState,
    luName: MutableState<String>,
    autoConnect: MutableState<Boolean>,
    hostType: MutableState<String>,
    useTls: MutableState<Boolean>,
    tlsVerifyCert: MutableState<Boolean>,
    tn3270e: MutableState<Boolean>,
    graphicsMode: MutableState<String>
) {
    selectedHostId.value = null
    profileName.value = ""
    host.value = "127.0.0.1"
    portStr.value = "23"
    modelNum.intValue = 2
    luName.value = ""
    autoConnect.value = false

    hostType.value = "TSO"
    useTls.value = false
    tlsVerifyCert.value = true
    tn3270e.value = true
    graphicsMode.value = "BOTH"
}

/**
 * Returns null and stores nothing when the host is blank. Otherwise it returns the profile as
 * stored.
 */
fun saveCurrentProfile(
    context: Context,
    portStr: MutableState<String>,
    useTls: MutableState<Boolean>,
    host: MutableState<String>,
    profileName: MutableState<String>,
    selectedHostId: MutableState<String?>,
    modelNum: MutableIntState,
    luName: MutableState<String>,
    autoConnect: MutableState<Boolean>,
    hostType: MutableState<String>,
    tlsVerifyCert: MutableState<Boolean>,
    tn3270e: MutableState<Boolean>,
    graphicsMode: MutableState<String>,
    savedHosts: MutableState<List<SavedHost>>
): SavedHost? {
    // Text that does not parse as a number falls back to the TLS default. For example, "abc" with
    // TLS on gives 992 and with TLS off gives 23, while "2323" gives 2323.
    val port = portStr.value.toIntOrNull() ?: if (useTls.value) 992 else 23
    if (host.value.isBlank()) return null
    
    // A blank name is built from the trimmed host and the port, so " mvs.local " with port 23
    // becomes "mvs.local:23". A non-blank name is kept exactly as typed, untrimmed.
    val nameToUse = if (profileName.value.isBlank()) "${host.value.trim()}:$port" else profileName.value
    // A selected profile keeps its id. Only an unselected form gets a fresh random UUID.
    val id = selectedHostId.value ?: UUID.randomUUID().toString()
    val newHost = SavedHost(
        id, nameToUse, host.value.trim(), port, modelNum.intValue, luName.value.trim(), autoConnect.value,
        hostType.value, useTls.value, tlsVerifyCert.value, tn3270e.value, graphicsMode.value
    )
    HostStorage.saveHost(context, newHost)
    // The list is read back from storage after saving rather than edited in memory.
    savedHosts.value = HostStorage.getSavedHosts(context)
    // Marking the saved profile as selected means pressing save again reuses this id instead of
    // creating another entry.
    selectedHostId.value = newHost.id
    return newHost
}
