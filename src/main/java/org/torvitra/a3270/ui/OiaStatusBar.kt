/*
 * Draws a one-row terminal status bar from values the caller passes in, keeping no state of its
 * own, so it redraws whenever a parameter changes. The left group shows a connection dot and the
 * host or status text. It can also show TLS and graphics badges, but only while connected. A
 * colored keyboard-lock pill and the cursor position sit on the right. When offline, the pill
 * reads OFFLINE and both badges are hidden, whatever isTls or graphicsMode say.
 */
package org.torvitra.a3270.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.quamenex.ConnectionState

@Composable
fun OiaStatusBar(
    connectionState: ConnectionState,
    currentHost: String,
    isKeyboardLocked: Boolean,
    oiaText: String,
    cursorAddr: Int,
    rows: Int,
    cols: Int,
    isTls: Boolean = false,
    isTlsVerified: Boolean = true,
    graphicsMode: String = "NONE",
    modifier: Modifier = Modifier
) {
    // 1-based row/column derived from the linear cursor address
    val row = if (cols > 0) (cursorAddr / cols) + 1 else 1
    // Example: with cols 80, cursorAddr 165 gives row 3 (165 / 80 = 2, plus 1) and column 6 (165 %
    // 80 = 5, plus 1); a cols of zero or less falls back to 1/1 instead of dividing by zero.
    val col = if (cols > 0) (cursorAddr % cols) + 1 else 1
    // The format pads each number to at least two digits, so 3 and 6 become "03/06"; values above
    // 99 widen the string rather than being cut.
    val posStr = String.format("%02d/%02d", row, col)

    // While offline, or with a whitespace-only host, the status text (e.g. a connect error) shows.
    val displayStatus = if (connectionState.isConnected && currentHost.isNotBlank()) {
        // Once connected with a usable host, oiaText is not shown anywhere in the bar.
        currentHost
    } else {
        oiaText
    }

    // The offline check comes first, so a locked keyboard on a dropped connection still reads
    // OFFLINE rather than X SYSTEM.
    val lockStatusText = if (!connectionState.isConnected) {
        "OFFLINE"
    } else if (isKeyboardLocked) {
        "X SYSTEM"
    } else {
        "READY"
    }
    
    // Branches match lockStatusText one for one, so each label always gets its own color; the
    // pill's background below reuses this color at 20% alpha.
    val lockStatusColor = if (!connectionState.isConnected) {
        Color(0xFF868E96)
    } else if (isKeyboardLocked) {
        Color(0xFFFF6B6B)
    } else {
        Color(0xFF51CF66)
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(26.dp)
            .background(Color(0xFF161719))
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this group only the width left after the pill and position text, so a
        // long host name is squeezed here instead of pushing them off the bar.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(if (connectionState.isConnected) Color(0xFF51CF66) else Color(0xFF868E96))
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = displayStatus,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1
            )

            // Both conditions are needed: a stale isTls from a closed session shows no badge once
            // disconnected.
            if (connectionState.isConnected && isTls) {
                Spacer(modifier = Modifier.width(6.dp))
                // A verified session gets a closed-lock label; an unverified one keeps the badge
                // but switches to the open-lock label and the alternate color.
                val bgColor = if (isTlsVerified) Color(0xFF51CF66).copy(alpha = 0.2f) else Color(0xFFFFB450).copy(alpha = 0.2f)
                Surface(shape = RoundedCornerShape(4.dp), color = bgColor) {
                    val badgeText = if (isTlsVerified) "🔒 TLS" else "🔓 TLS"
                    val badgeColor = if (isTlsVerified) Color(0xFF51CF66) else Color(0xFFFFB450)
                    Text(
                        text = badgeText,
                        color = badgeColor,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                }
            }
            
            // "NONE" and blank strings both mean no badge; any mode not matched below still gets
            // the generic "GFX" label.
            if (connectionState.isConnected && graphicsMode != "NONE" && graphicsMode.isNotBlank()) {
                Spacer(modifier = Modifier.width(6.dp))
                val bgColor = Color(0xFF22B8CF).copy(alpha = 0.2f)
                val badgeText = when(graphicsMode) {
                    "VECTOR_GRAPHICS" -> "GOCA"
                    "PROGRAMMED_SYMBOLS" -> "PS"
                    else -> "GFX"
                }
                Surface(shape = RoundedCornerShape(4.dp), color = bgColor) {
                    Text(
                        text = badgeText,
                        color = Color(0xFF22B8CF),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                }
            }
        }

        Surface(
            shape = RoundedCornerShape(4.dp),
            color = lockStatusColor.copy(alpha = 0.2f),
            modifier = Modifier.padding(horizontal = 4.dp)
        ) {
            Text(
                text = lockStatusText,
                color = lockStatusColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
            )
        }

        Text(
            text = "R$posStr",
            color = Color(0xFF22B8CF),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}
