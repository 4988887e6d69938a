package org.torvitra.a3270

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.torvitra.a3270.ui.TerminalGridMetrics
import org.torvitra.a3270.ui.calculateGridMetrics

class TerminalGridMetricsTest {
    @Test
    fun cellsKeepTheirRatioAndTheGridIsCentred() {
        // Tall view: the cell height is cut to width / 0.48 and the grid centred vertically.
        assertMetrics(TerminalGridMetrics(13.5f, 28.125f, 1080f, 675f, 0f, 622.5f), calculateGridMetrics(1080f, 1920f, 80, 24))
        // Wide view: the cell width is cut to height * 0.60 and the grid centred horizontally.
        assertMetrics(TerminalGridMetrics(27f, 45f, 2160f, 1080f, 120f, 0f), calculateGridMetrics(2400f, 1080f, 80, 24))
        assertEquals(TerminalGridMetrics(0f, 0f, 0f, 0f, 0f, 0f), calculateGridMetrics(0f, 1080f, 80, 24))
    }

    private fun assertMetrics(expected: TerminalGridMetrics, actual: TerminalGridMetrics) {
        val e = expected.run { floatArrayOf(cellWidth, cellHeight, gridWidth, gridHeight, offsetX, offsetY) }
        val a = actual.run { floatArrayOf(cellWidth, cellHeight, gridWidth, gridHeight, offsetX, offsetY) }
        assertArrayEquals(e, a, 0.001f)
    }
}
