/*
 * Shows a modal dialog for five settings, seeded from the initial values and held in local state
 * while the user edits. The dialog is a dark rounded card, and SettingsDialogColumnContent draws
 * what goes inside it.
 */
package org.torvitra.a3270.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
    // remember has no keys, so the initial values are read only on first composition; later
    // changes to the initial parameters do not reset these fields.
    val maskHiddenInput = remember { mutableStateOf(initialMaskHiddenInput) }
    val cursorBlink = remember { mutableStateOf(initialCursorBlink) }
    val hapticFeedback = remember { mutableStateOf(initialHapticFeedback) }
    val verifyCerts = remember { mutableStateOf(initialVerifyCerts) }
    val defaultGraphicsMode = remember { mutableStateOf(initialDefaultGraphicsMode) }

    // With usePlatformDefaultWidth false, the card can span 95% of the window. Back press or an
    // outside tap calls only onDismiss, not onSave.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // heightIn comes before padding, so the 16dp vertical padding sits inside the 680dp cap.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = 680.dp)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E)),
        ) {
            // The MutableState holders themselves are passed, not their values, so Content() can
            // both read and change them.
            with(SettingsDialogColumnContent(maskHiddenInput, cursorBlink, hapticFeedback, verifyCerts, defaultGraphicsMode, onDismiss, onSave)) { Content() }
        }
    }
}
