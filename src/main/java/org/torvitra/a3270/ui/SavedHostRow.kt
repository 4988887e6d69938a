/*
 * Renders one saved host as a Compose row: a weighted text column with the host's name and a
 * one-line summary, and a right-hand pair of Connect and Delete buttons. The TLS, TN3270E and
 * graphics tags arrive already formatted from the caller, and only the auto-connect marker is
 * derived here from the host. Each button's click handler is an action object built from this host
 * plus the caller's shared form states, context and saved-host list. That way the same state
 * holders the surrounding form edits are handed straight to those actions.
 */
package org.torvitra.a3270.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torvitra.a3270.storage.SavedHost

/**
 * onConnect is never called here. It is only forwarded to the Connect action, so its nine-argument
 * shape must match what ConnectSavedHostAction expects.
 */
@Composable
fun SavedHostRow(
    host: SavedHost,
    tlsTag: String, eTag: String, gfxTag: String,
    onConnect: (String, Int, Int, String, String, Boolean, Boolean, Boolean, String) -> Unit,
    selectedHostId: MutableState<String?>,
    profileName: MutableState<String>,
    hostInput: MutableState<String>,
    portText: MutableState<String>,
    modelNum: MutableIntState,
    luName: MutableState<String>,
    autoConnect: MutableState<Boolean>,
    hostType: MutableState<String>,
    useTls: MutableState<Boolean>,
    tlsVerifyCert: MutableState<Boolean>,
    tn3270e: MutableState<Boolean>,
    graphicsMode: MutableState<String>,
    context: Context,
    savedHosts: MutableState<List<SavedHost>>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left over after the fixed-size buttons,
        // keeping the buttons at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(host.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The tags are joined with no separator, so each supplied tag must carry its own
            // leading space; with all three empty and autoConnect true, this yields " [Auto]".
            val tags = "$tlsTag$eTag$gfxTag${if(host.autoConnect) " [Auto]" else ""}"
            // For host "h", port 23, model 2 and hostType "TSO" with tags " [Auto]", this shows
            // "h:23 (M2 - TSO) [Auto]".
            Text("${host.host}:${host.port} (M${host.model} - ${host.hostType})$tags", color = Color.LightGray, fontSize = 10.sp)
        }

        // The two action constructors take overlapping arguments in different orders (context and
        // savedHosts move), so each argument list must follow its own constructor.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Connect
            IconButton(
                onClick = ConnectSavedHostAction(
                    host,
                    onConnect,
                    selectedHostId,
                    profileName,
                    hostInput,
                    portText,
                    modelNum,
                    luName,
                    autoConnect,
                    hostType,
                    useTls,
                    tlsVerifyCert,
                    tn3270e,
                    graphicsMode,
                    context,
                    savedHosts
                ),
                modifier = Modifier.size(width = 56.dp, height = 32.dp)
            ) { Text("Connect", color = Color(0xFF00E5FF), fontSize = 10.sp) }
            // Delete
            IconButton(
                onClick = DeleteHostAction(
                    context,
                    host,
                    savedHosts,
                    selectedHostId,
                    profileName,
                    hostInput,
                    portText,
                    modelNum,
                    luName,
                    autoConnect,
                    hostType,
                    useTls,
                    tlsVerifyCert,
                    tn3270e,
                    graphicsMode,
                ),
                modifier = Modifier.size(width = 56.dp, height = 32.dp)
            ) { Text("Delete", color = Color(0xFFFF6B6B), fontSize = 10.sp) }
        }
    }
}
