/*
 * Renders a 3270 screen buffer as a character grid on a Compose Canvas, and turns touches into
 * cursor taps, rectangular text selections and a copy/paste menu. calculateGridMetrics is the one
 * source of cell geometry, and the draw pass, the tap handler and copySelection all map pixels to
 * a row and column through it, so they agree as long as they are given the same view size. The
 * draw pass walks cells in address order and carries the last field attribute forward, so later
 * cells inherit its color, intensity, hiding and highlight unless they set their own. Selection
 * offsets, menu state and the captured view size are remembered Compose state, written by the
 * gesture loop and read by the canvas and the menu.
 */
package org.torvitra.a3270.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset
import kotlinx.coroutines.delay
import org.quamenex.graphics.GraphicsPlane
import org.quamenex.graphics.ProgramSymbolManager
import org.quamenex.protocol.DS3270Constants
import org.quamenex.screen.ExtendedAttribute
import org.quamenex.screen.ScreenBuffer

// 16-color palette, indexed by host color code minus 0xF0
private val HOST_COLORS = arrayOf(
    Color(0xFF000000), // 0 black
    Color(0xFF5078FF), // 1 blue
    Color(0xFFFF3232), // 2 red
    Color(0xFFFF82B4), // 3 pink
    Color(0xFF32CD32), // 4 green (default)
    Color(0xFF40E0D0), // 5 turquoise
    Color(0xFFFFFF50), // 6 yellow
    Color(0xFFFFFFFF), // 7 white
    Color(0xFF000000), // 8 black
    Color(0xFF1E3CB4), // 9 deep blue
    Color(0xFFFFA500), // 10 orange
    Color(0xFFB482FF), // 11 purple
    Color(0xFF90EE90), // 12 pale green
    Color(0xFFAFEEEE), // 13 pale turquoise
    Color(0xFFAAAAAA), // 14 grey
    Color(0xFFFFFFFF)  // 15 white
)

/**
 * Default background and a sentinel: cells whose resolved background equals it draw no background
 * rectangle, and host codes 0 and 8 map here rather than to the HOST_COLORS black.
 */
private val COLOR_BLACK = Color(0xFF0A0A0A) // Deep dark background

/**
 * Fits cols by rows cells into the view, clamping each cell's width-to-height ratio into 0.48 to
 * 0.60 and centering the grid. Example: an 800 by 480 view with 80 by 24 cells gives raw cells of
 * 10 by 20, ratio 0.5, which is in range, so cells stay 10 by 20 and both offsets are 0.
 */
fun calculateGridMetrics(
    viewWidth: Float,
    viewHeight: Float,
    cols: Int,
    rows: Int
): TerminalGridMetrics {
    // All-zero metrics signal an unusable layout, and every caller checks cellWidth and cellHeight
    // above zero before dividing by them.
    if (viewWidth <= 0f || viewHeight <= 0f || cols <= 0 || rows <= 0) {
        return TerminalGridMetrics(0f, 0f, 0f, 0f, 0f, 0f)
    }

    val rawCellW = viewWidth / cols
    val rawCellH = viewHeight / rows

    val currentRatio = rawCellW / rawCellH
    val targetMinRatio = 0.48f
    val targetMaxRatio = 0.60f

    var cellW = rawCellW
    var cellH = rawCellH

    // Only one side ever shrinks, so the grid fits the view and the offsets are never negative.
    // Example: 1600 by 480 with 80 by 24 gives raw cells of 20 by 20, ratio 1.0, so cellW becomes
    // 12, the grid is 960 wide and offsetX is 320.
    if (currentRatio > targetMaxRatio) {
        // Screen cell is too wide, restrict width
        cellW = rawCellH * targetMaxRatio
        cellH = rawCellH
    } else if (currentRatio < targetMinRatio) {
        // Screen cell is too tall/narrow, restrict height
        cellH = rawCellW / targetMinRatio
        cellW = rawCellW
    }

    val gridW = cols * cellW
    val gridH = rows * cellH
    val offsetX = (viewWidth - gridW) / 2f
    val offsetY = (viewHeight - gridH) / 2f

    return TerminalGridMetrics(cellW, cellH, gridW, gridH, offsetX, offsetY)
}

/**
 * Draws the grid and handles input. A screenVersion of -1 keeps the screen black, and onTapAddress
 * receives a buffer address computed as row * cols + col.
 */
@Composable
fun TerminalView(
    screenBuffer: ScreenBuffer?,
    rows: Int,
    cols: Int,
    cursorAddr: Int,
    screenVersion: Long,
    programSymbolManager: ProgramSymbolManager? = null,
    graphicsPlane: GraphicsPlane? = null,
    maskHiddenFields: Boolean = true,
    blinkCursor: Boolean = true,
    onTapAddress: (Int) -> Unit,
    onPasteText: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val density = LocalDensity.current

    // The draw lambda reads these through state, so it sees the newest version and cursor without
    // the canvas being rebuilt.
    val currentScreenVersion by rememberUpdatedState(screenVersion)
    val currentCursorAddr by rememberUpdatedState(cursorAddr)
    // The gesture loop outlives a recomposition, so it calls the latest tap callback.
    val currentOnTapAddress by rememberUpdatedState(onTapAddress)

    // Selection ends are kept as raw pixel offsets. The canvas converts them to cells on every
    // frame, and copySelection converts them again.
    var selectionStart by remember { mutableStateOf<Offset?>(null) }
    var selectionEnd by remember { mutableStateOf<Offset?>(null) }
    var showContextMenu by remember { mutableStateOf(false) }
    var contextMenuOffset by remember { mutableStateOf(Offset.Zero) }
    // Captured when the long press begins, so copySelection rebuilds the same metrics the
    // selection was made against.
    var selectionViewSize by remember { mutableStateOf(Size.Zero) }

    // Cursor blink state
    var cursorVisible by remember { mutableStateOf(true) }
    // Keyed on cursorAddr, so every cursor move restarts the cycle with the cursor shown. With
    // blinking off, the effect only sets it visible and ends; with blinking on, it toggles every
    // 530 ms until the keys change.
    LaunchedEffect(cursorAddr, blinkCursor) {
        cursorVisible = true
        if (blinkCursor) {
            while (true) {
                delay(530)
                cursorVisible = !cursorVisible
            }
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .background(COLOR_BLACK)
                .pointerInput(cols, rows, screenBuffer) {
                    // The pointerInput keys restart this loop when cols, rows or screenBuffer
                    // change, so the values it captures stay current.
                    awaitPointerEventScope {
                        while (true) {
                            // With requireUnconsumed set to false, a down that another handler
                            // already consumed still starts a gesture here.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            down.consume()

                            // A release within the long-press timeout is a tap, holding longer starts a selection
                            val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                                waitForUpOrCancellation()
                            }

                            if (up != null) {
                                up.consume()

                                // Clear selections so the new cursor can appear
                                selectionStart = null
                                selectionEnd = null
                                showContextMenu = false

                                val metrics = calculateGridMetrics(
                                    size.width.toFloat(),
                                    size.height.toFloat(),
                                    cols,
                                    rows
                                )
                                // Example: with 10 by 20 cells, no offset and 80 columns, a tap at
                                // (235, 45) gives col 23 and row 2, so the address is 183. The
                                // coercion maps taps in the side margins to the nearest edge cell.
                                if (screenBuffer != null && metrics.cellWidth > 0f && metrics.cellHeight > 0f) {
                                    val pos = down.position
                                    val col = ((pos.x - metrics.offsetX) / metrics.cellWidth).toInt().coerceIn(0, cols - 1)
                                    val row = ((pos.y - metrics.offsetY) / metrics.cellHeight).toInt().coerceIn(0, rows - 1)
                                    currentOnTapAddress(row * cols + col)
                                }
                            } else {
                                selectionStart = down.position
                                selectionEnd = down.position
                                selectionViewSize = Size(size.width.toFloat(), size.height.toFloat())
                                showContextMenu = false

                                // Keep dragging to update selection continuously
                                while (true) {
                                    val event = awaitPointerEvent()
                                    // If the tracked pointer drops out of the event, the drag ends
                                    // without opening the menu, and the selection stays
                                    // highlighted.
                                    val drag = event.changes.firstOrNull { it.id == down.id } ?: break

                                    if (drag.changedToUp()) {
                                        drag.consume()
                                        selectionEnd = drag.position

                                        // Display contextual actions menu at the release coordinate
                                        contextMenuOffset = drag.position
                                        showContextMenu = true
                                        break
                                    } else if (drag.pressed) {
                                        selectionEnd = drag.position
                                        drag.consume()
                                    }
                                }
                            }
                        }
                    }
                }
        ) {
            // Reading the version state redraws the canvas whenever the screen changes.
            val version = currentScreenVersion
            val activeCursorAddr = currentCursorAddr

            // Nothing to draw yet — hold black screen
            if (version == -1L) return@Canvas

            val metrics = calculateGridMetrics(size.width, size.height, cols, rows)
            if (metrics.cellWidth <= 0f || metrics.cellHeight <= 0f) return@Canvas

            val cellWidth = metrics.cellWidth
            val cellHeight = metrics.cellHeight
            val offsetX = metrics.offsetX
            val offsetY = metrics.offsetY

            val paint = Paint().apply {
                isAntiAlias = true
                typeface = Typeface.MONOSPACE
                textAlign = Paint.Align.CENTER
            }

            // Text starts at 78% of the cell height and shrinks if "W" is wider than 85% of the
            // cell. Example: cellHeight 20 gives 15.6; if W measures 10 in a cell 10 wide, the
            // size becomes 0.85 * 10 / 10 * 15.6 = 13.26.
            val desiredTextSize = cellHeight * 0.78f
            paint.textSize = desiredTextSize

            val textWidth = paint.measureText("W")
            if (textWidth > cellWidth * 0.85f && textWidth > 0) {
                paint.textSize = 0.85f * cellWidth / textWidth * desiredTextSize
            }

            val buf = screenBuffer
            val total = rows * cols

            // These hold the last field attribute seen in address order. Cells before the first
            // field attribute use an attribute of 0 and no field extended attributes.
            var currentFA: Byte = 0
            var currentFieldEa: ExtendedAttribute? = null

            var minRow = -1
            var maxRow = -1
            var minCol = -1
            var maxCol = -1

            if (selectionStart != null && selectionEnd != null && cellWidth > 0f && cellHeight > 0f) {
                val s = selectionStart!!
                val e = selectionEnd!!
                val scol = ((s.x - offsetX) / cellWidth).toInt().coerceIn(0, cols - 1)
                val srow = ((s.y - offsetY) / cellHeight).toInt().coerceIn(0, rows - 1)
                val ecol = ((e.x - offsetX) / cellWidth).toInt().coerceIn(0, cols - 1)
                val erow = ((e.y - offsetY) / cellHeight).toInt().coerceIn(0, rows - 1)
                minRow = minOf(srow, erow)
                maxRow = maxOf(srow, erow)
                minCol = minOf(scol, ecol)
                maxCol = maxOf(scol, ecol)
            }

            for (row in 0 until rows) {
                for (col in 0 until cols) {
                    val addr = row * cols + col
                    if (addr >= total) break

                    val x = col * cellWidth + offsetX
                    val y = row * cellHeight + offsetY

                    var ch = ' '
                    var fgColor = HOST_COLORS[4]
                    var bgColor = COLOR_BLACK
                    var isBold = false
                    var isUnderline = false
                    var isReverse = false
                    var csVal = 0  // character set; values from 0x40 select a program symbol set
                    var ecVal = 0  // extended character code for program symbol lookup

                    if (buf != null) {
                        val ea = buf.getCell(addr)

                        // A field attribute position records the new field and draws nothing. Its
                        // cell gets no background, selection tint or cursor, and stays black.
                        if (ea.isFieldAttribute) {
                            currentFA = ea.fa
                            currentFieldEa = ea
                            continue
                        }

                        fgColor = getFgColorForAttribute(ea, currentFieldEa, currentFA)
                        bgColor = getBgColorForAttribute(ea, currentFieldEa)
                        // The cell's own character set wins, then the field's, then 0.
                        csVal = if (ea.cs.toInt() != 0) ea.cs.toInt() and 0xFF
                                else if (currentFieldEa != null) currentFieldEa.cs.toInt() and 0xFF
                                else 0
                        ecVal = ea.ec.toInt() and 0xFF

                        if (DS3270Constants.faIsHigh(currentFA.toInt() and 0xFF)) isBold = true

                        // In a field that faIsZero reports as hidden, the content is never drawn.
                        // Printable characters become '*' when masking is on, and a space
                        // otherwise.
                        if (DS3270Constants.faIsZero(currentFA.toInt() and 0xFF)) {
                            val isPrintable = (ea.ucs4.code > 32 && ea.ucs4 != 0xFFFF.toChar())
                            ch = if (maskHiddenFields && isPrintable) '*' else ' '
                        } else {
                            if (ea.ucs4 != 0xFFFF.toChar() && ea.ucs4.code > 32) ch = ea.ucs4
                        }

                        // The highlight comes from the cell if it is nonzero, else from the field.
                        // The bits map as 0x08 bold, 0x04 underline and 0x02 reverse, so 0x0A
                        // gives bold and reverse.
                        val grValue = if (ea.gr.toInt() != 0) ea.gr.toInt()
                                      else currentFieldEa?.gr?.toInt() ?: 0
                        if (grValue != 0) {
                            val grMask = grValue and 0xFF
                            if (grMask and 0x08 != 0) isBold = true
                            if (grMask and 0x04 != 0) isUnderline = true
                            if (grMask and 0x02 != 0) isReverse = true
                        }
                    }

                    // The swap happens after color resolution. Default green on COLOR_BLACK
                    // becomes COLOR_BLACK text on a green rectangle.
                    if (isReverse) {
                        val temp = fgColor
                        fgColor = bgColor
                        bgColor = temp
                    }

                    // Black cells are skipped because the canvas background already paints
                    // COLOR_BLACK.
                    if (bgColor != COLOR_BLACK) {
                        drawRect(
                            color = bgColor,
                            topLeft = Offset(x, y),
                            size = Size(cellWidth, cellHeight)
                        )
                    }

                    // Layers are drawn in this order: background, selection tint, cursor tint,
                    // glyph or symbol, then underline. The cursor is suppressed on selected cells.
                    val isSelected = row >= minRow && row <= maxRow && col >= minCol && col <= maxCol
                    if (isSelected) {
                        drawRect(
                            color = Color(0x773399FF),
                            topLeft = Offset(x, y),
                            size = Size(cellWidth, cellHeight)
                        )
                    }

                    if (addr == activeCursorAddr && !isSelected && cursorVisible) {
                        drawRect(
                            color = HOST_COLORS[5].copy(alpha = 0.5f),
                            topLeft = Offset(x, y),
                            size = Size(cellWidth, cellHeight)
                        )
                    }

                    var drawnAsProgramSymbol = false
                    // A program symbol is used only when csVal is 0x40 or above, a manager is
                    // present, the symbol exists and it yields pixels. The bitmap is stretched to
                    // the cell; otherwise the plain character path draws.
                    if (csVal >= 0x40 && programSymbolManager != null) {
                        val symbol = programSymbolManager.getSymbol(csVal, ecVal)
                        if (symbol != null) {
                            val symW = symbol.width
                            val symH = symbol.height
                            val rgbBuf = symbol.getRgbPixels(fgColor.toArgb(), bgColor.toArgb())
                            if (rgbBuf != null && symW > 0 && symH > 0) {
                                val bmp = Bitmap.createBitmap(rgbBuf, symW, symH, Bitmap.Config.ARGB_8888)
                                drawContext.canvas.nativeCanvas.drawBitmap(
                                    bmp,
                                    null,
                                    RectF(x, y, x + cellWidth, y + cellHeight),
                                    null
                                )
                                drawnAsProgramSymbol = true
                            }
                        }
                    }

                    if (!drawnAsProgramSymbol && ch != ' ') {
                        paint.color = fgColor.toArgb()
                        paint.isFakeBoldText = isBold

                        val metrics = paint.fontMetrics
                        val centerX = x + cellWidth / 2f
                        // This places the font's top-to-bottom box in the vertical middle of the
                        // cell, where top is negative. Example: cellHeight 20, top -12 and bottom
                        // 4 give a 16-pixel box, so the baseline is at y + 2 + 12 = y + 14.
                        val centerY = y + (cellHeight - metrics.bottom + metrics.top) / 2f - metrics.top

                        drawContext.canvas.nativeCanvas.drawText(
                            ch.toString(), centerX, centerY, paint
                        )
                    }

                    if (isUnderline) {
                        // The underline is a 2-pixel stroke, 2 pixels above the bottom of the
                        // cell, in the final foreground color.
                        drawLine(
                            color = fgColor,
                            start = Offset(x, y + cellHeight - 2f),
                            end = Offset(x + cellWidth, y + cellHeight - 2f),
                            strokeWidth = 2f
                        )
                    }
                }
            }

            // The graphics plane is drawn last, over the whole grid area, after resizing it to the
            // grid's integer pixel size on every frame it has content.
            if (graphicsPlane != null && graphicsPlane.hasContent()) {
                val w = metrics.gridWidth.toInt()
                val h = metrics.gridHeight.toInt()
                if (w > 0 && h > 0) {
                    graphicsPlane.resize(w, h)
                    val rgbBuf = graphicsPlane.rgbBuffer
                    if (rgbBuf != null) {
                        val bmp = Bitmap.createBitmap(rgbBuf, w, h, Bitmap.Config.ARGB_8888)
                        drawContext.canvas.nativeCanvas.drawBitmap(
                            bmp,
                            null,
                            RectF(offsetX, offsetY, offsetX + w, offsetY + h),
                            null
                        )
                    }
                }
            }
        }

        // Context Menu
        DropdownMenu(
            expanded = showContextMenu,
            onDismissRequest = { showContextMenu = false },
            offset = DpOffset(
                x = (contextMenuOffset.x / density.density).dp,
                y = (contextMenuOffset.y / density.density).dp
            )
        ) {
            // Copy and Clear Selection are offered only while a selection exists.
            if (selectionStart != null && selectionEnd != null) {
                DropdownMenuItem(
                    text = { Text("Copy") },
                    onClick = {
                        copySelection(
                            selectionStart,
                            selectionEnd,
                            selectionViewSize,
                            screenBuffer,
                            rows,
                            cols,
                            clipboardManager,
                            context
                        )
                        showContextMenu = false
                        selectionStart = null
                        selectionEnd = null
                    }
                )
                DropdownMenuItem(
                    text = { Text("Clear Selection") },
                    onClick = {
                        showContextMenu = false
                        selectionStart = null
                        selectionEnd = null
                    }
                )
            } else {
                DropdownMenuItem(
                    text = { Text("Select...") },
                    onClick = {
                        showContextMenu = false
                        selectionStart = null
                        selectionEnd = null
                    }
                )
            }

            // Paste is always offered. An empty clipboard just closes the menu, with no callback
            // and no toast.
            DropdownMenuItem(
                text = { Text("Paste") },
                onClick = {
                    val pasteText = clipboardManager.getText()?.text
                    if (!pasteText.isNullOrEmpty()) {
                        onPasteText(pasteText)
                        Toast.makeText(context, "Pasted text to terminal", Toast.LENGTH_SHORT).show()
                    }
                    showContextMenu = false
                }
            )
        }
    }
}

/**
 * Copies the selected rectangle of cells as text. Field attribute positions and non-printable
 * cells become spaces, each row is trimmed at the end, rows are joined by newlines and the whole
 * text is trimmed at the end. A blank result leaves the clipboard unchanged and shows no toast.
 */
private fun copySelection(
    start: Offset?,
    end: Offset?,
    viewSize: Size,
    screenBuffer: ScreenBuffer?,
    rows: Int,
    cols: Int,
    clipboardManager: ClipboardManager,
    context: Context
) {
    if (start == null || end == null || screenBuffer == null) return
    if (cols <= 0 || rows <= 0) return
    
    // The touch points are in the terminal view's pixels, so the grid is laid out in that view's size
    val metrics = calculateGridMetrics(
        viewWidth = viewSize.width,
        viewHeight = viewSize.height,
        cols = cols,
        rows = rows
    )
    if (metrics.cellWidth <= 0f || metrics.cellHeight <= 0f) return

    // These coordinates use the same conversion and clamping as the canvas, so the copied block
    // matches the highlighted one.
    val startCol = ((start.x - metrics.offsetX) / metrics.cellWidth).toInt().coerceIn(0, cols - 1)
    val startRow = ((start.y - metrics.offsetY) / metrics.cellHeight).toInt().coerceIn(0, rows - 1)
    val endCol = ((end.x - metrics.offsetX) / metrics.cellWidth).toInt().coerceIn(0, cols - 1)
    val endRow = ((end.y - metrics.offsetY) / metrics.cellHeight).toInt().coerceIn(0, rows - 1)

    val minRow = minOf(startRow, endRow)
    val maxRow = maxOf(startRow, endRow)
    val minCol = minOf(startCol, endCol)
    val maxCol = maxOf(startCol, endCol)

    val sb = StringBuilder()
    for (row in minRow..maxRow) {
        val line = StringBuilder()
        for (col in minCol..maxCol) {
            val addr = row * cols + col
            if (addr < rows * cols) {
                val cell = screenBuffer.getCell(addr)
                if (cell != null && !cell.isFieldAttribute && cell.ucs4.code > 32 && cell.ucs4 != 0xFFFF.toChar()) {
                    line.append(cell.ucs4)
                } else {
                    line.append(' ')
                }
            }
        }
        // Example: a row reading "AB  " becomes "AB\n", so copied text has no trailing padding on
        // any line.
        sb.append(line.toString().trimEnd()).append('\n')
    }

    val textToCopy = sb.toString().trimEnd()
    if (textToCopy.isNotBlank()) {
        clipboardManager.setText(AnnotatedString(textToCopy))
        Toast.makeText(context, "Copied selected block to clipboard", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Uses the cell's own foreground first, then the field's, then defaults from the field attribute:
 * protected and high gives white, protected gives blue, unprotected and high gives red, and
 * unprotected gives green. A nonzero value outside 0xF0 to 0xFF also falls through to the
 * defaults.
 */
private fun getFgColorForAttribute(
    ea: ExtendedAttribute,
    currentFieldEa: ExtendedAttribute?,
    currentFA: Byte
): Color {
    val fgValue = when {
        ea.fg.toInt() != 0 -> ea.fg.toInt() and 0xFF
        currentFieldEa != null && currentFieldEa.fg.toInt() != 0 -> currentFieldEa.fg.toInt() and 0xFF
        else -> 0
    }

    // Example: 0xF6 selects HOST_COLORS[6], yellow.
    if (fgValue in 0xF0..0xFF) {
        return HOST_COLORS[fgValue - 0xF0]
    }

    // Default logic based on field attributes
    val fa = currentFA.toInt() and 0xFF
    return when {
        DS3270Constants.faIsProtected(fa) -> {
            if (DS3270Constants.faIsHigh(fa)) HOST_COLORS[15] else HOST_COLORS[1]
        }
        else -> {
            if (DS3270Constants.faIsHigh(fa)) HOST_COLORS[2] else HOST_COLORS[4]
        }
    }
}

/**
 * Uses the same priority as the foreground: the cell's value, then the field's. Codes 0xF0 and
 * 0xF8 and anything outside the palette range resolve to COLOR_BLACK, so those cells draw no
 * background rectangle.
 */
private fun getBgColorForAttribute(
    ea: ExtendedAttribute,
    currentFieldEa: ExtendedAttribute?
): Color {
    val bgValue = when {
        ea.bg.toInt() != 0 -> ea.bg.toInt() and 0xFF
        currentFieldEa != null && currentFieldEa.bg.toInt() != 0 -> currentFieldEa.bg.toInt() and 0xFF
        else -> 0
    }

    if (bgValue in 0xF0..0xFF) {
        val offset = bgValue - 0xF0
        return when (offset) {
            0, 8 -> COLOR_BLACK
            else -> HOST_COLORS[offset]
        }
    }
    return COLOR_BLACK
}
