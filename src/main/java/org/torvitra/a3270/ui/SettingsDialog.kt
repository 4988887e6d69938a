package org.torvitra.a3270.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun SettingsDialog(
    initialMaskHiddenInput: Boolean,
    initialCursorBlink: Boolean,
    initialHapticFeedback: Boolean = true,
    initialVerifyCerts: Boolean = true,
    initialDefaultGraphicsMode: String = "BOTH",
    onDismiss: () -> Unit,
    onSave: (Boolean, Boolean, Boolean, Boolean, String) -> Unit,
) {
    // State is seeded once from the initial values and kept across recompositions, so later
    // changes to those parameters are ignored while the dialog stays shown. Edits stay local until
    // Save.
    var maskHiddenInput by remember { mutableStateOf(initialMaskHiddenInput) }
    var cursorBlink by remember { mutableStateOf(initialCursorBlink) }
    var hapticFeedback by remember { mutableStateOf(initialHapticFeedback) }
    var verifyCerts by remember { mutableStateOf(initialVerifyCerts) }
    var defaultGraphicsMode by remember { mutableStateOf(initialDefaultGraphicsMode) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = 680.dp)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E)),
        ) {
            // The card is capped at 680dp, so this scroll is what keeps the lower rows and the
            // buttons reachable on short screens.
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text("Settings")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight pushes the switch to the right edge of the row.
                    Text("Mask hidden input", modifier = Modifier.weight(1f))
                    Switch(checked = maskHiddenInput, onCheckedChange = { maskHiddenInput = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Cursor blink", modifier = Modifier.weight(1f))
                    Switch(checked = cursorBlink, onCheckedChange = { cursorBlink = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Haptic feedback", modifier = Modifier.weight(1f))
                    Switch(checked = hapticFeedback, onCheckedChange = { hapticFeedback = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Verify certificates", modifier = Modifier.weight(1f))
                    Switch(checked = verifyCerts, onCheckedChange = { verifyCerts = it })
                }
                Text("Default graphics mode")
                // If the initial mode is not one of these keys, no button is selected, and saving
                // without a choice passes that value through unchanged.
                listOf("TEXT", "GRAPHICS", "BOTH").forEach { modeKey ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = defaultGraphicsMode == modeKey,
                            onClick = { defaultGraphicsMode = modeKey },
                        )
                        Text(modeKey)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Cancel discards the local edits because they are never passed back.
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    // Arguments follow the parameter order: mask, blink, haptic, verify, mode.
                    // Save does not dismiss the dialog itself, so the caller has to close it.
                    TextButton(
                        onClick = {
                            onSave(maskHiddenInput, cursorBlink, hapticFeedback, verifyCerts, defaultGraphicsMode)
                        },
                    ) { Text("Save") }
                }
            }
        }
    }
}
