package org.torvitra.a3270.ui

/**
 * Cell size, grid size and centring offsets (in pixels) of the terminal grid inside its view.
 */
data class TerminalGridMetrics(
    val cellWidth: Float,
    val cellHeight: Float,
    val gridWidth: Float,
    val gridHeight: Float,
    val offsetX: Float,
    val offsetY: Float
)
