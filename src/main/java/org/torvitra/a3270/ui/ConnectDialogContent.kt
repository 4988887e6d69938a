/*
 * Draws a Compose form that edits one 3270 host connection and manages the list of stored host
 * profiles. Every field reads and writes a MutableState owned by the caller, so the form holds no
 * state of its own except the scroll position. selectedHostId links the form to one stored
 * profile: a profile card's click handler and the New Host action are built from those same state
 * holders, and Save reuses the selected id so it overwrites instead of adding. Each write through
 * HostStorage is followed by re-reading getSavedHosts into savedHosts, so the card list always
 * shows what storage returned rather than a locally patched copy.
 */
package org.torvitra.a3270.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torvitra.a3270.storage.HostStorage
import org.torvitra.a3270.storage.SavedHost
import java.util.UUID

/**
 * Form for editing saved host profiles and starting a connection. onConnect receives, in order:
 * host, port, model number, LU name, host type, TLS, certificate verification, TN3270E and
 * graphics mode. Every argument is taken from the profile that was saved just before.
 */
@Composable
fun ConnectDialogContent(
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
    savedHosts: MutableState<List<SavedHost>>,
    onConnect: (String, Int, Int, String, String, Boolean, Boolean, Boolean, String) -> Unit,
    context: Context,
    focusRequester: FocusRequester,
    onDismiss: () -> Unit
) {
            // The layout has three stacked parts: a fixed header, a scrolling form, and a fixed
            // button row. Only the middle part scrolls, so the title and the actions stay in place
            // whatever the form's length.
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The header pairs the title with the New Host action; SpaceBetween pushes
                    // that button to the far right edge.
                    Text("Connect / Manage Hosts", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The reset values equal a fresh form's: host 127.0.0.1, port 23, model 2,
                    // TSO, TN3270E on, verification on, both graphics modes. Clearing
                    // selectedHostId makes the next Save create a new entry instead of overwriting
                    // the last one picked.
                    TextButton(
                        onClick = ClearFieldsAction(selectedHostId, profileName, host, portStr, modelNum, luName,
                            autoConnect, hostType, useTls, tlsVerifyCert, tn3270e, graphicsMode),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                    ) {
                        Text("+ New Host", color = Color.Cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // weight(1f, fill = false) lets this box grow only up to the height the dialog has
                // left after the header and buttons, and no taller than its content. Without the
                // weight, a long form (for example several saved profiles with TLS options shown)
                // could push the Save and Connect row off the bottom.
                Box(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
                    // The scroll state is remembered here, so the scroll position survives
                    // recompositions caused by typing or toggling options.
                    val scrollState = rememberScrollState()
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(scrollState),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Saved Hosts Selection
                        if (savedHosts.value.isNotEmpty()) {
                            // The saved-profile section, heading and divider included, is drawn
                            // only when savedHosts holds at least one entry; with an empty list
                            // the form starts straight at the connection fields.
                            Text("Saved Host Profiles:", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // One card per stored profile, in the order getSavedHosts returned
                                // them. A card is highlighted when its id equals selectedHostId,
                                // so after a Save the freshly stored profile is the highlighted
                                // one. While selectedHostId is null, no card counts as selected.
                                savedHosts.value.forEach { profile ->
                                    val isSelected = profile.id == selectedHostId.value
                                    // The TLS tag has three outcomes: empty when TLS is off, one
                                    // tag when TLS is on with certificate verification, and a
                                    // NoVerify tag when TLS is on without it.
                                    val tlsFlag = if (profile.useTls) if (profile.tlsVerifyCert) " [\uD83D\uDD12 TLS]" else " [\uD83D\uDD13 TLS/NoVerify]" else ""
                                    // The Non-E tag marks profiles stored with TN3270E turned off;
                                    // profiles with TN3270E on get no tag.
                                    val modeTag = if (!profile.tn3270e) " [Non-E]" else ""
                                    // Any graphicsMode other than the exact string NONE produces a
                                    // tag that shows the stored value. For example, BOTH gives "
                                    // [GFX: BOTH]".
                                    val gfxTag = if (profile.graphicsMode != "NONE") " [GFX: ${profile.graphicsMode}]" else ""
                                    
                                    // Clicking anywhere on the card runs the handler produced by
                                    // LoadProfileAction. It receives this profile together with
                                    // every form state holder and selectedHostId. Selection colour
                                    // and border depend only on isSelected.
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(onClick = LoadProfileAction(profile, selectedHostId, profileName, host, portStr,
                                                modelNum, luName, autoConnect, hostType, useTls, tlsVerifyCert, tn3270e, graphicsMode)),
                                        shape = RoundedCornerShape(8.dp),
                                        color = if (isSelected) Color(0xFF2C3E50) else Color(0xFF25262B),
                                        border = if (isSelected) BorderStroke(1.dp, Color(0xFF339AF0)) else null
                                    ) {
                                        // The row holds the profile text on the left and, only for
                                        // the selected card, the default button on the right.
                                        Row(
                                            modifier = Modifier
                                                .padding(8.dp)
                                                .fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // weight(1f) gives the text column all remaining
                                            // width, so the Set as Default button keeps its
                                            // natural size at the end of the row.
                                            Column(modifier = Modifier.weight(1f)) {
                                                // The card's text content comes from SavedHostRow.
                                                // It is handed the three tags computed above,
                                                // onConnect, context, savedHosts and the same form
                                                // state holders the rest of this form uses.
                                                SavedHostRow(profile, tlsFlag, modeTag, gfxTag, onConnect, selectedHostId, profileName, host, portStr,
                                                    modelNum, luName, autoConnect, hostType, useTls, tlsVerifyCert, tn3270e, graphicsMode, context, savedHosts)
                                            }
                                            // Only the selected card offers Set as Default, so at
                                            // most one card shows the button at a time.
                                            if (isSelected) {
                                                // The button stores a copy of the stored profile,
                                                // not of the form fields, with autoConnect set to
                                                // true. Unsaved edits in the form are therefore not
                                                // written by this button. The list is then reloaded
                                                // from storage so the cards reflect the change.
                                                TextButton(
                                                    onClick = {
                                                        HostStorage.saveHost(context, profile.copy(autoConnect = true))
                                                        savedHosts.value = HostStorage.getSavedHosts(context)
                                                        Toast.makeText(context, "Auto-connect set to ${profile.name}", Toast.LENGTH_SHORT).show()
                                                    },
                                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                                                ) {
                                                    Text("Set as Default", color = Color(0xFF00E5FF), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The divider belongs to the saved-profile section and disappears with
                            // it when the list is empty.
                            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFF373A40))
                        }

                        // Target Host Address & Profile Name
                        Text(
                            if (selectedHostId.value != null) "Editing Profile:" else "Host Connection Details:",
                            color = Color.Gray,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The profile name is only a label for the stored entry. If it is left
                        // blank, Save names the profile from host and port.
                        OutlinedTextField(
                            value = profileName.value,
                            onValueChange = ProfileNameSetter(profileName),
                            label = { Text("Profile Name (For Saving)") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The host field is the only field bound to focusRequester, so whoever
                            // holds that requester can move keyboard focus here, for example when
                            // the dialog opens.
                            OutlinedTextField(
                                value = host.value,
                                onValueChange = { host.value = it },
                                label = { Text("Host Name / IP") },
                                modifier = Modifier
                                    .weight(0.68f)
                                    .focusRequester(focusRequester),
                                singleLine = true
                            )
                            // The port field accepts any text. Nothing is checked while typing; a
                            // non-numeric or out-of-range port is handled only when saving or
                            // connecting.
                            OutlinedTextField(
                                value = portStr.value,
                                onValueChange = { portStr.value = it },
                                label = { Text("Port") },
                                modifier = Modifier.weight(0.32f),
                                singleLine = true
                            )
                        }

                        // Terminal Model
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text("Terminal Model:", color = Color.Gray, fontSize = 11.sp)
                            Spacer(modifier = Modifier.height(4.dp))
                            // Four equal-width selector tiles write the model number 2 to 5
                            // straight into modelNum. If modelNum holds any other number, none of
                            // the tiles is highlighted until one is picked.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each pair maps the stored model number to its tile label; the
                                // number, not the label, is what gets saved.
                                listOf(2 to "M2", 3 to "M3", 4 to "M4", 5 to "M5").forEach { (num, label) ->
                                    val isSelected = modelNum.intValue == num
                                    Surface(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(34.dp)
                                            .clickable { modelNum.intValue = num },
                                        shape = RoundedCornerShape(6.dp),
                                        color = if (isSelected) Color(0xFF1C7ED6) else Color(0xFF2C2D30)
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxSize(),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Center
                                        ) {
                                            Text(
                                                text = label,
                                                color = if (isSelected) Color.White else Color.LightGray,
                                                fontSize = 11.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Host Type (TSO/CMS/CICS)
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // The host type is kept as the exact label string. The comparison is
                            // case-sensitive, so a value such as "tso" would show no tile
                            // selected.
                            Text("Host System Type:", color = Color.Gray, fontSize = 11.sp)
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Picking a tile writes its label, for example CICS, unchanged
                                // into hostType.
                                listOf("TSO", "CMS", "CICS").forEach { type ->
                                    val isSelected = hostType.value == type
                                    Surface(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(34.dp)
                                            .clickable { hostType.value = type },
                                        shape = RoundedCornerShape(6.dp),
                                        color = if (isSelected) Color(0xFF1C7ED6) else Color(0xFF2C2D30)
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxSize(),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Center
                                        ) {
                                            Text(
                                                text = type,
                                                color = if (isSelected) Color.White else Color.LightGray,
                                                fontSize = 11.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Graphics Mode
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // Graphics mode offers four choices; the stored value is the constant
                            // on the left of each pair, and the shorter label is only what the
                            // tile shows.
                            Text("Graphics Mode:", color = Color.Gray, fontSize = 11.sp)
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The tile writes the upper-case constant, while the highlight
                                // compares ignoring case. A stored "both" therefore still lights
                                // the Both tile, and picking it again normalises the value to
                                // BOTH.
                                listOf(
                                    "BOTH" to "Both",
                                    "VECTOR_GRAPHICS" to "Vector",
                                    "PROGRAMMED_SYMBOLS" to "Symbols",
                                    "NONE" to "Off"
                                ).forEach { (modeValue, modeLabel) ->
                                    val isSelected = graphicsMode.value.equals(modeValue, ignoreCase = true)
                                    Surface(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(34.dp)
                                            .clickable { graphicsMode.value = modeValue },
                                        shape = RoundedCornerShape(6.dp),
                                        color = if (isSelected) Color(0xFF2B8A3E) else Color(0xFF2C2D30)
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxSize(),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Center
                                        ) {
                                            Text(
                                                text = modeLabel,
                                                color = if (isSelected) Color.White else Color.LightGray,
                                                fontSize = 11.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Optional Configs (LUNAME, TLS, Non-E Mode, Auto-Connect)
                        OutlinedTextField(
                            value = luName.value,
                            onValueChange = { luName.value = it },
                            label = { Text("LU Name (Optional)") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )

                        // The option toggles are grouped here with tight 2dp spacing. The
                        // certificate option is indented under TLS and exists only while TLS is
                        // on.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // The whole row is clickable, not just the box, so tapping the label
                            // also toggles TLS.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The port changes only when it holds exactly the other
                                        // mode's default. Turning TLS on with "23" gives "992",
                                        // and turning it off with "992" gives "23". A custom port
                                        // such as "2023" is left alone either way.
                                        useTls.value = !useTls.value
                                        // Switch between the plain and the TLS default port
                                        if (useTls.value && portStr.value == "23") portStr.value = "992"
                                        else if (!useTls.value && portStr.value == "992") portStr.value = "23"
                                    },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // The checkbox repeats the row's toggle and port-swap rule using
                                // the new checked value. Both places need the same change if the
                                // rule is ever edited.
                                Checkbox(
                                    checked = useTls.value,
                                    onCheckedChange = {
                                        useTls.value = it
                                        if (it && portStr.value == "23") portStr.value = "992"
                                        else if (!it && portStr.value == "992") portStr.value = "23"
                                    }
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Enable TLS / SSL Connection", color = Color.White, fontSize = 12.sp)
                            }
                            // Hiding the verify option does not clear tlsVerifyCert. Its last
                            // value is kept and still saved while TLS is off, and it reappears
                            // unchanged when TLS is turned back on.
                            if (useTls.value) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(start = 24.dp)
                                        .clickable {
                                            tlsVerifyCert.value = !tlsVerifyCert.value
                                        },
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    Checkbox(
                                        checked = tlsVerifyCert.value,
                                        onCheckedChange = { tlsVerifyCert.value = it }
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    // The label turns amber while verification is off, which is
                                    // the same state that makes the saved card show its NoVerify
                                    // tag.
                                    Text(
                                        text = "Verify Server Certificate",
                                        color = if (tlsVerifyCert.value) Color.LightGray else Color(0xFFFFB450),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                            // Turning TN3270E off makes the stored profile's card carry the Non-E
                            // tag after saving.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { tn3270e.value = !tn3270e.value },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Checkbox(
                                    checked = tn3270e.value,
                                    onCheckedChange = { tn3270e.value = it }
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Enable TN3270E (Extended 3270)", color = Color.White, fontSize = 12.sp)
                            }
                            // This flag is written into the profile on Save. The selected card's
                            // Set as Default button sets the same field on the stored profile
                            // directly.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { autoConnect.value = !autoConnect.value },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Checkbox(
                                    checked = autoConnect.value,
                                    onCheckedChange = { autoConnect.value = it }
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Auto-connect on app startup", color = Color.White, fontSize = 12.sp)
                            }
                        }
                    }
                }

                // The action row sits outside the scrolling box, so Cancel, Save and Save &
                // Connect stay visible however far the form is scrolled.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel only calls onDismiss. It writes nothing to storage, and the edited
                    // values remain in the caller's state holders.
                    TextButton(onClick = onDismiss) {
                        Text("Cancel")
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    // Saves without connecting, and the dialog stays open. A non-numeric port
                    // becomes 23, then the value is clamped to 1..65535: "0" saves as 1 and
                    // "70000" as 65535. The host is trimmed. The LU name is trimmed, uppercased
                    // and cut to 8 characters: " appl01 " becomes "APPL01" and "terminal123"
                    // becomes "TERMINAL". selectedHostId takes the saved id so repeated saves
                    // update the same profile.
                    OutlinedButton(
                        onClick = {
                            // Explicit save of current form fields to SavedHosts
                            val portValue = (portStr.value.toIntOrNull() ?: 23).coerceIn(1, 65535)
                            val saved = SavedHost(
                                    id = selectedHostId.value ?: UUID.randomUUID().toString(),
                                    name = profileName.value.ifBlank { "${host.value}:$portValue" },
                                    host = host.value.trim(),
                                    port = portValue,
                                    model = modelNum.intValue,
                                    luName = luName.value.trim().uppercase().take(8),
                                    autoConnect = autoConnect.value,
                                    hostType = hostType.value,
                                    useTls = useTls.value,
                                    tlsVerifyCert = tlsVerifyCert.value,
                                    tn3270e = tn3270e.value,
                                    graphicsMode = graphicsMode.value
                                )
                            HostStorage.saveHost(context, saved)
                            selectedHostId.value = saved.id
                            savedHosts.value = HostStorage.getSavedHosts(context)
                            Toast.makeText(context, "Profile '${saved.name}' saved!", Toast.LENGTH_SHORT).show()
                        }
                    ) {
                        // When the name is blank, the fallback uses the untrimmed host and the
                        // clamped port. For example, host "mvs1" with port text "x" is stored
                        // under the name "mvs1:23". A new UUID is generated only when no profile
                        // is selected.
                        Text("Save", fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    // Saves the form through saveCurrentProfile, then connects with the saved
                    // profile's values. A blank host saves nothing and does not connect; a
                    // non-numeric port becomes 992 with TLS and 23 without. The list and the
                    // selection are updated; closing the dialog is up to onConnect.
                    Button(
                        onClick = ConnectDialogConnectAction(onConnect, context, portStr, useTls, host, profileName, selectedHostId,
                            modelNum, luName, autoConnect, hostType, tlsVerifyCert, tn3270e, graphicsMode, savedHosts),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF2B8A3E)
                        )
                    ) {
                        // The action receives every form state holder plus savedHosts and
                        // selectedHostId, so a successful press refreshes the card list and the
                        // selection just as Save does.
                        Text("Save & Connect", fontWeight = FontWeight.Bold)
                    }
                }
            }
}
