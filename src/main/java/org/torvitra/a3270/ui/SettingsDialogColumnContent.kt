/*
 * Renders a scrollable terminal-settings panel whose four switches and four mode buttons write
 * straight into caller-owned MutableState holders, so each change recomposes the panel at once and
 * is visible to whoever else reads those states. No local copy of the values is kept. Cancel only
 * calls onDismiss and leaves any toggled values in the states, so rolling them back is up to the
 * caller. Save reads all five current values at click time and hands them to onSave in a fixed
 * order. Content is an extension on ColumnScope, so it can only be invoked from inside a Column's
 * content lambda.
 */
package org.torvitra.a3270.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the five editable settings as shared MutableState references plus the two dialog
 * callbacks. onSave takes positional arguments in the order mask, blink, haptic, verify, mode.
 * Four of them are Booleans, so a caller that swaps two of them still compiles but stores the
 * wrong setting.
 */
internal class SettingsDialogColumnContent(
    private val maskHiddenInput: MutableState<Boolean>,
    private val cursorBlink: MutableState<Boolean>,
    private val hapticFeedback: MutableState<Boolean>,
    private val verifyCerts: MutableState<Boolean>,
    private val defaultGraphicsMode: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSave: (Boolean, Boolean, Boolean, Boolean, String) -> Unit
) {

    @Composable
    fun ColumnScope.Content() {
        // Padding is applied after verticalScroll, so the 20dp inset sits inside the scrolling
        // region and moves with the content. rememberScrollState keeps the scroll offset across
        // recompositions of this panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Terminal Settings",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Each setting row gives its text column weight 1f, so the Switch keeps its own width
            // at the right edge while long descriptions wrap. The 12dp end padding keeps the
            // wrapped text from touching the switch.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                    Text(
                        text = "Show '*' for Hidden Fields",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "Display asterisks for typed characters in non-display / password fields rather than blank spaces.",
                        color = Color.LightGray,
                        fontSize = 12.sp,
                    )
                }
                // The switch both reads and writes maskHiddenInput. Assigning .value schedules a
                // recomposition, which redraws the switch in its new position.
                Switch(
                    checked = maskHiddenInput.value,
                    onCheckedChange = { maskHiddenInput.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF2B8A3E)
                    )
                )
            }

            // The same spacer, divider and spacer triple separates every pair of sections, giving
            // 16dp of space on each side of a divider line.
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(color = Color(0xFF2C2D30))
            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                    Text(
                        text = "Blinking Cursor",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "Blink the terminal cursor to clearly indicate current screen position.",
                        color = Color.LightGray,
                        fontSize = 12.sp,
                    )
                }
                // Toggling writes cursorBlink immediately. The new value only reaches onSave if
                // the user later presses Save.
                Switch(
                    checked = cursorBlink.value,
                    onCheckedChange = { cursorBlink.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF2B8A3E)
                    )
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(color = Color(0xFF2C2D30))
            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                    Text(
                        text = "Button Haptic Feedback",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "Vibrate softly when tapping function and navigation buttons to match keyboard tactile feedback.",
                        color = Color.LightGray,
                        fontSize = 12.sp,
                    )
                }
                // Toggling writes hapticFeedback directly into the caller's state, following the
                // same pattern as the other switches.
                Switch(
                    checked = hapticFeedback.value,
                    onCheckedChange = { hapticFeedback.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF2B8A3E)
                    )
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(color = Color(0xFF2C2D30))
            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                    Text(
                        text = "Verify TLS Certificates",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "Enforce SSL/TLS certificate validation. Turn off to allow self-signed or unverified certificates without security prompts.",
                        color = Color.LightGray,
                        fontSize = 12.sp,
                    )
                }
                // This switch only flips verifyCerts. Whatever certificate handling depends on it
                // happens wherever the saved value is consumed.
                Switch(
                    checked = verifyCerts.value,
                    onCheckedChange = { verifyCerts.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF2B8A3E)
                    )
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(color = Color(0xFF2C2D30))
            Spacer(modifier = Modifier.height(16.dp))

            // Unlike the switch rows, this section stacks its title, description and button strip
            // vertically at full width.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Default Graphics Mode",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Configure default vector graphics (GOCA) and Programmed Symbols (APL) mode.",
                    color = Color.LightGray,
                    fontSize = 12.sp,
                )
                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Stored mode key paired with its button label
                    val modes = listOf("BOTH" to "Both", "VECTOR_GRAPHICS" to "Vector", "PROGRAMMED_SYMBOLS" to "Symbols", "NONE" to "Off")
                    // Each pair is destructured into the key that gets stored and the label that
                    // is shown. Exactly one button is highlighted when the current value matches a
                    // key. The match ignores case, so a stored "both" still lights up Both. A
                    // value matching none of the four keys, such as "AUTO", leaves every button
                    // unhighlighted.
                    modes.forEach { (modeKey, modeLabel) ->
                        val isSelected = defaultGraphicsMode.value.equals(modeKey, ignoreCase = true)
                        // All four surfaces get weight 1f, so they split the row width equally
                        // after the three 6dp gaps. Clicking one writes its uppercase key, so
                        // after any click the mode holds one of the four exact keys. Clicking the
                        // already-selected button writes the same key again.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(34.dp)
                                .clickable { defaultGraphicsMode.value = modeKey },
                            shape = RoundedCornerShape(6.dp),
                            color = if (isSelected) Color(0xFF2B8A3E) else Color(0xFF2C2D30),
                        ) {
                            // Label colour follows isSelected, the same test used for the surface
                            // fill, so text and background always change together.
                            Text(
                                text = modeLabel,
                                color = if (isSelected) Color.White else Color.LightGray,
                            )
                        }
                    }
                }
            }

            // The 24dp gap is larger than the 16dp used between settings, which separates the
            // action buttons from the settings list.
            Spacer(modifier = Modifier.height(24.dp))

            // Arrangement.End pushes both buttons to the right edge, with Cancel placed before
            // Save.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // onDismiss is passed through unchanged. Nothing here restores the states, so
                // edits already written stay in them.
                TextButton(onClick = onDismiss) {
                    Text("Cancel")
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Values are read from the states inside the click lambda rather than captured
                // during composition, so Save always sends the latest toggles and mode. The
                // argument order must match the onSave parameter order.
                Button(
                    onClick = {
                        onSave(maskHiddenInput.value, cursorBlink.value, hapticFeedback.value, verifyCerts.value, defaultGraphicsMode.value)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF2B8A3E)
                    )
                ) {
                    Text("Save")
                }
            }
        }
    }
}
