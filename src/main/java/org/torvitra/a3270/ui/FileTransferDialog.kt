/*
 * Shows a modal dialog that collects file-transfer settings and, on Start, packs them into an
 * FTConfig for the caller. Each field the user edits lives in remembered local state, and the
 * Start button copies that state into a new FTConfig only when it is tapped. Transfer progress
 * comes in through ftProgressState. The dialog only reads it, so the panel changes only when the
 * caller recomposes with a new value. Start stays disabled until both file names contain
 * non-whitespace text and no transfer is running. Tapping Start does not close the dialog; only
 * onDismiss is wired to closing.
 */
package org.torvitra.a3270.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.quamenex.ft.FTConfig
import org.torvitra.a3270.FTProgressState

/**
 * Modal dialog for configuring and starting a file-transfer operation.
 *
 * @param initialHostType  Host type string ("TSO", "CMS", etc.) used to preselect the host type.
 * @param ftProgressState  Live transfer state. When `isRunning == true` the dialog shows a
 *                         progress panel and disables the Start button.
 * @param onDismiss        Called when the dialog is dismissed or the user taps "Cancel".
 * @param onStartTransfer  Called with the fully-configured FTConfig when the user taps "Start".
 * @param onCancelTransfer Called when the user taps "Cancel Transfer" during a running transfer.
 */
@Composable
fun FileTransferDialog(
    initialHostType: String = "TSO",
    ftProgressState: FTProgressState = FTProgressState(),
    onDismiss: () -> Unit,
    onStartTransfer: (FTConfig) -> Unit,
    onCancelTransfer: () -> Unit = {},
) {
    // The match ignores case, so "vm/cms" or "Vm" both select CMS. Any other string, including an
    // empty one, falls back to TSO. The result only seeds the remembered hostType, so a later
    // change to initialHostType does not reset a selection the dialog already holds.
    val initialTypeEnum = when (initialHostType.uppercase()) {
        "CMS", "VM", "VM/CMS" -> FTConfig.HostType.CMS
        "CICS"                -> FTConfig.HostType.CICS
        else                  -> FTConfig.HostType.TSO
    }

    // ── Transfer config state ─────────────────────────────────────
    var hostFile     by remember { mutableStateOf("") }
    var localFile    by remember { mutableStateOf("") }
    // Receive is preselected, so the TSO allocation section stays hidden until the user switches
    // to Send.
    var isReceive    by remember { mutableStateOf(true) }
    var isAscii      by remember { mutableStateOf(true) }
    // Seeded once from initialTypeEnum. After that, only the Host Type chips change it.
    var hostType     by remember { mutableStateOf(initialTypeEnum) }
    var recfm        by remember { mutableStateOf(FTConfig.RecordFormat.DEFAULT) }
    // LRECL and BLKSIZE are kept as raw text so the user can type freely. They are parsed only
    // when Start is tapped.
    var lreclStr     by remember { mutableStateOf("") }
    var blksizeStr   by remember { mutableStateOf("") }
    // No control in this dialog changes this value, so every FTConfig built here gets overwrite
    // set to true.
    var overwrite    by remember { mutableStateOf(true) }

    // Back presses and taps outside the dialog call onDismiss even while a transfer is running.
    // The remembered fields belong to this composition, so they reset if the caller removes the
    // dialog and shows it again.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("File Transfer") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // ── Progress panel — shown when transfer is running OR immediately after it ends ──
                if (ftProgressState.isActive || ftProgressState.isRunning) {
                    // The card appears while isRunning is true, and also while isActive alone is
                    // true. That lets the final message stay in the card after the run ends, for
                    // as long as the caller keeps isActive set.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFF25262B)
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Indeterminate progress while the transfer is running
                            if (ftProgressState.isRunning) {
                                // No progress value is passed, so the bar animates indefinitely
                                // and does not reflect how much has been transferred.
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = Color(0xFF4CAF50),
                                    trackColor = Color(0xFF333333)
                                )
                            }

                            // Cancel button (only while running)
                            if (ftProgressState.isRunning) {
                                // onCancelTransfer defaults to an empty lambda, so this button
                                // does nothing unless the caller supplies a handler.
                                TextButton(
                                    onClick = onCancelTransfer,
                                    modifier = Modifier.align(Alignment.End)
                                ) {
                                    Text("Cancel Transfer", color = Color(0xFFEF5350), fontSize = 12.sp)
                                }
                            }

                            // Error banner inside the card
                            if (ftProgressState.hasError && ftProgressState.message.isNotBlank()) {
                                // An error message is shown whether or not the transfer is still
                                // running. A blank message shows nothing.
                                Text(
                                    text = ftProgressState.message,
                                    color = Color(0xFFFF8A80),
                                    fontSize = 11.sp
                                )
                            }

                            // Success/info status
                            if (!ftProgressState.hasError && ftProgressState.message.isNotBlank() && !ftProgressState.isRunning) {
                                // A non-error message is shown only once the run has stopped. Any
                                // informational text sent while isRunning is true stays hidden
                                // inside the card.
                                Text(
                                    text = ftProgressState.message,
                                    color = Color(0xFF81C784),
                                    fontSize = 11.sp
                                )
                            }
                        }
                    }

                    // Separates the progress card from the form fields below it. It is drawn only
                    // in the card branch, not with the plain result text.
                    HorizontalDivider(color = Color(0xFF373A40))
                } else if (ftProgressState.message.isNotBlank()) {
                    // Result of the last transfer when no panel is shown
                    Text(
                        text = ftProgressState.message,
                        color = if (ftProgressState.hasError) Color(0xFFFF6B6B) else Color(0xFF51CF66),
                        fontSize = 12.sp
                    )
                }

                // Host File Name
                OutlinedTextField(
                    value               = hostFile,
                    onValueChange       = { hostFile = it },
                    label               = { Text("Host File Name") },
                    modifier            = Modifier.fillMaxWidth(),
                    placeholder         = { Text(when (hostType) {
                        // This when is an expression over the HostType enum, so it must cover
                        // every entry. Adding a new host type means adding a placeholder here and
                        // a chip label below.
                        FTConfig.HostType.TSO  -> "e.g. HLQ.MY.DATASET  or  MY.PDS(MEMBER)"
                        FTConfig.HostType.CMS  -> "e.g. MYFILE TXT A"
                        FTConfig.HostType.CICS -> "Enter resource name"
                    }) },
                    singleLine          = true
                )
                // Local File Name
                OutlinedTextField(
                    value               = localFile,
                    onValueChange       = { localFile = it },
                    label               = { Text("Local File Name") },
                    modifier            = Modifier.fillMaxWidth(),
                    placeholder         = { Text("Absolute path on device, e.g. /sdcard/Download/data.txt") },
                    supportingText      = { Text("Store in Downloads or another accessible path") },
                    singleLine          = true
                )

                // Direction
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    // Label on the left, chips on the right, because the outer Row uses
                    // SpaceBetween.
                    Text("Direction:", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment     = Alignment.Top
                    ) {
                        // Both chips drive the single isReceive Boolean, so exactly one of them is
                        // always shown as selected.
                        FilterChip(
                            selected = isReceive,
                            onClick  = { isReceive = true },
                            label    = { Text("⬇ Receive") }
                        )
                        // Fixed gap between the two direction chips.
                        Spacer(modifier = Modifier.width(4.dp))
                        FilterChip(
                            selected = !isReceive,
                            onClick  = { isReceive = false },
                            label    = { Text("⬆ Send") }
                        )
                    }
                }
                // Mode
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    Text("Mode:", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment     = Alignment.Top
                    ) {
                        // Same one-Boolean toggle as Direction. Binary is simply isAscii == false.
                        FilterChip(
                            selected = isAscii,
                            onClick  = { isAscii = true },
                            label    = { Text("ASCII") }
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        FilterChip(
                            selected = !isAscii,
                            onClick  = { isAscii = false },
                            label    = { Text("Binary") }
                        )
                    }
                }
                // Host Type
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    Text("Host Type:", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment     = Alignment.Top
                    ) {
                        // One chip is drawn per enum entry, in declaration order, and selecting a
                        // chip replaces hostType. A spacer follows every chip, including the last
                        // one.
                        for (ht in FTConfig.HostType.entries) {
                            FilterChip(
                                selected = hostType == ht,
                                onClick  = { hostType = ht },
                                label    = {
                                    Text(when (ht) {
                                        FTConfig.HostType.TSO  -> "TSO"
                                        // CMS is labelled "VM/CMS", one of the strings the initial
                                        // mapping also accepts for CMS.
                                        FTConfig.HostType.CMS  -> "VM/CMS"
                                        FTConfig.HostType.CICS -> "CICS"
                                    })
                                }
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                        }
                    }
                }
                // TSO send-only options
                if (!isReceive && hostType == FTConfig.HostType.TSO) {
                    // This section is visible only for a TSO send. Values entered here remain in
                    // state when it is hidden and are still copied into the FTConfig on Start.
                    Text("TSO Dataset Allocation:", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Row(
                        modifier              = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment     = Alignment.CenterVertically
                    ) {
                        Text("Record Format:", fontSize = 11.sp)
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment     = Alignment.Top
                        ) {
                            // Each pair links an enum value to its short chip label. Selecting a
                            // chip stores that enum value in recfm.
                            listOf(
                                FTConfig.RecordFormat.DEFAULT  to "Def",
                                FTConfig.RecordFormat.FIXED    to "F",
                                FTConfig.RecordFormat.VARIABLE to "V"
                            ).forEach { (rf, label) ->
                                FilterChip(
                                    selected = recfm == rf,
                                    onClick  = { recfm = rf },
                                    label    = { Text(label) }
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                            }
                        }
                    }
                    Row(
                        modifier              = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment     = Alignment.Top
                    ) {
                        // The field accepts any characters. Text that does not parse as an Int
                        // becomes 0 when Start builds the config.
                        OutlinedTextField(
                            value         = lreclStr,
                            onValueChange = { lreclStr = it },
                            label         = { Text("LRECL")   },
                            modifier      = Modifier.weight(1f),
                            singleLine    = true
                        )
                        // Shares the row equally with LRECL through weight(1f). It is parsed the
                        // same way, so blank or invalid text becomes 0.
                        OutlinedTextField(
                            value         = blksizeStr,
                            onValueChange = { blksizeStr = it },
                            label         = { Text("BLKSIZE") },
                            modifier      = Modifier.weight(1f),
                            singleLine    = true
                        )
                    }
                }

            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val lrecl   = lreclStr.toIntOrNull()   ?: 0
                    val blksize = blksizeStr.toIntOrNull() ?: 0
                    onStartTransfer(
                        FTConfig().apply {
                            // Names pass through untrimmed. The enabled check uses isNotBlank only
                            // to reject empty or whitespace-only input, so surrounding spaces
                            // reach FTConfig unchanged.
                            hostFilename  = hostFile
                            localFilename = localFile
                            // Direction and mode go through setter methods rather than property
                            // assignment, unlike the filename fields.
                            setReceive(isReceive)
                            setAscii(isAscii)
                            // Inside apply, the bare name hostType resolves to the local state
                            // variable, which shadows the receiver's property. The "this." prefix
                            // is what targets the FTConfig field; without it the line would assign
                            // the local variable to itself.
                            this.hostType = hostType
                            this.recfm    = recfm
                            // Parsed just before building the config. For example, "80" gives 80,
                            // while "80a" or "" gives 0, so 0 stands for "no value given".
                            this.lrecl    = lrecl
                            this.blksize  = blksize
                            // Always true here, because nothing in the dialog changes overwrite.
                            setOverwrite(overwrite)
                        }
                    )
                },
                enabled = hostFile.isNotBlank() && localFile.isNotBlank() && !ftProgressState.isRunning
            ) { Text("Start") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
