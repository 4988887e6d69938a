/*
 * Draws a two-row on-screen key bar and passes every tap to callbacks supplied by the caller. Its
 * only state of its own is whether the overflow menu is open. The top row holds a menu button,
 * TAB/BTAB, RESET, ENTER, CLEAR, the three PA keys and four cursor arrows; the bottom row holds
 * twelve function keys. Shift arrives through isShiftPressed, and shifted keys call onClearShift
 * after acting, so the caller must update isShiftPressed for the labels to flip back. Every button
 * is a KeyButton, which adds optional haptic feedback before running its action.
 */
package org.torvitra.a3270.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.quamenex.ConnectionState

/**
 * The bar does not interpret key codes; ENTER, CLEAR, the PA keys and the function keys each hand
 * a fixed integer to onSendAid. Only shifted TAB and shifted function keys clear shift, so shift
 * lasts for one such key, while RESET, ENTER, CLEAR, the PA keys and the arrows leave it set.
 */
@Composable
fun TwoRowKeyBar(
    connectionState: ConnectionState,
    isShiftPressed: Boolean = false,
    hapticFeedbackEnabled: Boolean = true,
    onClearShift: () -> Unit = {},
    onConnectClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    onFtClick: () -> Unit,
    onSettingsClick: () -> Unit = {},
    onSendAid: (Int) -> Unit,
    onReset: () -> Unit,
    onTab: () -> Unit,
    onBackTab: () -> Unit,
    onCursorLeft: () -> Unit = {},
    onCursorUp: () -> Unit = {},
    onCursorDown: () -> Unit = {},
    onCursorRight: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The value is remembered so it survives recomposition. The ⋮ button sets it to true, and a
    // dismiss or any menu item sets it back to false.
    var menuExpanded by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF161719))
    ) {
        // --- FIRST ROW: Navigation & Control ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .padding(1.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Navigation Menu for Connect, Disconnect, File Transfer & Settings
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The button and the DropdownMenu share this Box, so the menu opens anchored at
                // the button.
                KeyButton(
                    label = "⋮",
                    color = Color(0xFF343A40),
                    onClick = { menuExpanded = true },
                    modifier = Modifier.fillMaxWidth(),
                    hapticFeedbackEnabled = hapticFeedbackEnabled,
                    innerPaddingHorizontal = 0.dp
                )
                
                // Each item runs its callback first and then closes the menu.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                    modifier = Modifier.background(Color(0xFF2C2D30))
                ) {
                    // Connect appears only while disconnected, Disconnect and File Transfer appear
                    // only while connected, and Settings always appears; the choice follows
                    // connectionState at each recomposition.
                    if (!connectionState.isConnected) {
                        DropdownMenuItem(
                            text = { Text("Connect") },
                            onClick = { onConnectClick(); menuExpanded = false }
                        )
                    } else {
                        DropdownMenuItem(
                            text = { Text("Disconnect") },
                            onClick = { onDisconnectClick(); menuExpanded = false }
                        )
                        DropdownMenuItem(
                            text = { Text("File Transfer") },
                            onClick = { onFtClick(); menuExpanded = false }
                        )
                    }
                    DropdownMenuItem(
                        text = { Text("Settings") },
                        onClick = { onSettingsClick(); menuExpanded = false }
                    )
                }
            }

            // The label and the action read the same isShiftPressed value. A shifted tap calls
            // onBackTab and then onClearShift, while an unshifted tap calls onTab and leaves shift
            // alone.
            KeyButton(
                label = if (isShiftPressed) "BTAB" else "TAB",
                color = Color(0xFF1C7ED6),
                onClick = { if (isShiftPressed) { onBackTab(); onClearShift() } else onTab() },
                modifier = Modifier.weight(1f),
                hapticFeedbackEnabled = hapticFeedbackEnabled,
                innerPaddingHorizontal = 0.dp
            )
            // RESET calls onReset directly and does not clear shift.
            KeyButton("RESET", Color(0xFFE67700), onClick = onReset, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)
            // Each button in the top row, the menu Box included, has weight 1f, so the twelve
            // slots share the width equally.
            KeyButton("ENTER", Color(0xFF2B8A3E), onClick = { onSendAid(0x7D) }, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)
            KeyButton("CLEAR", Color(0xFFC92A2A), onClick = { onSendAid(0x6D) }, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)
            KeyButton("PA1", Color(0xFF495057), onClick = { onSendAid(0x6C) }, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)
            KeyButton("PA2", Color(0xFF495057), onClick = { onSendAid(0x6E) }, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)
            KeyButton("PA3", Color(0xFF495057), onClick = { onSendAid(0x6B) }, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)

            // Cursor arrows
            KeyButton("←", Color(0xFF343A40), onClick = onCursorLeft, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)
            KeyButton("↑", Color(0xFF343A40), onClick = onCursorUp, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)
            KeyButton("↓", Color(0xFF343A40), onClick = onCursorDown, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)
            KeyButton("→", Color(0xFF343A40), onClick = onCursorRight, modifier = Modifier.weight(1f), hapticFeedbackEnabled = hapticFeedbackEnabled, innerPaddingHorizontal = 0.dp)
        }

        // Divider between rows
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color(0xFF2C2D30)))

        // --- SECOND ROW: Function Keys (12 standard buttons -> F1-F12 or F13-F24) ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .padding(1.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There are 24 codes, one for each of F1 to F24 in order, so key number n reads index
            // n - 1.
            val pfAids = intArrayOf(
                0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6,
                0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
                0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6,
                0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C
            )

            // Shift selects the half of the table: unshifted shows 1 to 12 and shifted shows 13 to
            // 24. Either way twelve buttons are drawn, so the widths stay the same.
            val startPf = if (isShiftPressed) 13 else 1
            val endPf = if (isShiftPressed) 24 else 12

            for (i in startPf..endPf) {
                // When shifted, i = 13 labels the key F13 and reads pfAids[12] = 0xC1; when
                // unshifted, i = 10 reads pfAids[9] = 0x7A. Each iteration's aid is captured by
                // its own lambda.
                val aid = pfAids[i - 1]
                // The click sends the code before clearing shift. isShiftPressed is the value from
                // the composition that drew this button.
                KeyButton(
                    label = "F$i",
                    color = Color(0xFF364FC7),
                    onClick = { 
                        onSendAid(aid)
                        if (isShiftPressed) onClearShift() 
                    },
                    modifier = Modifier.weight(1f),
                    hapticFeedbackEnabled = hapticFeedbackEnabled,
                    innerPaddingHorizontal = 0.dp
                )
            }
        }
    }
}

/**
 * KeyButton draws one rounded, colored, clickable key with a single-line white label and runs
 * onClick after the optional haptic tap.
 */
@Composable
private fun KeyButton(
    label: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hapticFeedbackEnabled: Boolean = true,
    innerPaddingHorizontal: Dp = 0.dp
) {
    // performHapticFeedback is a method of the hosting Android View, so that View is taken from
    // LocalView.
    val view = LocalView.current
    // A padding of 1dp on each side plus a height of 31dp gives 33dp, which fills the row's 35dp
    // height less the row's own 1dp padding top and bottom. When hapticFeedbackEnabled is false, a
    // tap only runs onClick.
    Surface(
        onClick = {
            if (hapticFeedbackEnabled) {
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }
            onClick()
        },
        modifier = modifier
            .padding(1.dp)
            .height(31.dp)
            .focusProperties { },
        shape = RoundedCornerShape(4.dp),
        color = color,
        shadowElevation = 1.dp
    ) {
        // Every caller in this file passes 0.dp, so the label gets the full button width.
        Box(
            modifier = Modifier.padding(horizontal = innerPaddingHorizontal),
            contentAlignment = Alignment.Center
        ) {
            // The label is kept to one line so that entries such as BTAB or F24 stay on a single
            // line inside the narrow weighted buttons.
            Text(
                text = label,
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1
            )
        }
    }
}
