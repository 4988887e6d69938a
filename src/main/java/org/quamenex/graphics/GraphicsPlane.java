/*
 * Rasterizes GOCA drawing primitives (lines, arcs, fillets, filled areas, markers, vector-font
 * text and bit images) into an int pixel array of canvasWidth by canvasHeight that callers read
 * through getRgbBuffer. GOCA coordinates are turned into pixels by mapX and mapY, whose results
 * depend on the column and row counts given to setScreenDimensions, so those should be set before
 * mapping. Every shape ends up in setPixel, directly or through drawLine, and setPixel clips to
 * the canvas. All public drawing methods are synchronized and mark hasContent, which clear resets
 * and resize reads to decide whether to rescale the old pixels.
 */
package org.quamenex.graphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Software rasterizer that draws GOCA graphics into a plain RGB integer
 * buffer.
 */
public class GraphicsPlane {

	private static final Logger logger = Logger.getLogger(GraphicsPlane.class.getName());
	
	// GOCA fill patterns, 8x8 bitmaps, one byte per row
	public static final byte[][] PATTERN_DATA = {
		{ -1, -1, -1, -1,
		 -1, -1, -1, -1
		}, // Solid
		{ -1, -1, -1, -18,
		 -1, -1, -1, -18
		},
		{ -1, -69, -1, -18,
		 -1, -69, -1, -18
		},
		{ 119, -35, -69, -18,
		 119, -35, -69, -18
		},
		{ -69, -52, 51, -18,
		 -69, -52, 51, -18
		},
		{ 85, -86, 85, -86,
		 85, -86, 85, -86
		},
		{ 68, 51, -52, 17,
		 68, 51, -52, 17
		},
		{ -120, 34, 68, 17,
		 -120, 34, 68, 17
		},
		{ 0, 68, 0, 17,
		 0, 68, 0, 17
		},
		{ -128, -128, -128, -128,
		 -128, -128, -128, -128
		}, // Vertical Line
		{ -1, 0, 0, 0,
		 0, 0, 0, 0
		}, // Horizontal Line
		{ 1, 2, 4, 8,
		 16, 32, 64, -128
		}, // Diagonal Line
		{ 3, 12, 48, -64,
		 3, 12, 48, -64
		},
		{ -128, 64, 32, 16,
		 8, 4, 2, 1
		}, // Diagonal Line
		{ -64, 48, 12, 3,
		 -64, 48, 12, 3
		},
		{ 0, 0, 0, 0,
		 0, 0, 0, 0
		}, // Blank Pattern
		{ -1, -1, -1, -1,
		 -1, -1, -1, -1
		} // Solid Pattern
	};

	// Start offset of each glyph in the VSS data, indexed by character code
	private static final int[] VSS_OFFSETS = new int[256];
	static {
		// Codes with no glyph keep -1 so drawVssChar can skip them; the first glyph, for 0x21,
		// starts at offset 0 and each 0xff marker in the data begins the glyph for the next code.
		Arrays.fill(VSS_OFFSETS, -1);
		int sym = 0x21; // '!'
		if (sym < 256) {
			VSS_OFFSETS[sym] = 0;
		}
		for (int i = 0; i < VectorSymbolData.vss_data.length; i++) {
			if (VectorSymbolData.vss_data[i] == '\u00ff') {
				sym++;
				// A marker at the very end of the data starts no glyph, and codes beyond 255 are
				// never stored, so any trailing codes stay at -1.
				if (sym < 256 && (i + 1) < VectorSymbolData.vss_data.length) {
					VSS_OFFSETS[sym] = i + 1;
				}
			}
		}
	}

	private int canvasWidth = 800;
	private int canvasHeight = 600;
	private int[] rgbBuffer;
	/**
	 * Set by any on-canvas pixel write and by each drawing call; clear resets it and resize copies
	 * old pixels only while it is true.
	 */
	private boolean hasContent = false;
	private int screenCols = 80;
	private int screenRows = 24;

	public GraphicsPlane(int width, int height) {
		// Sizes below 1 are raised to 1 so the buffer length is never zero or negative.
		this.canvasWidth = Math.max(1, width);
		this.canvasHeight = Math.max(1, height);
		this.rgbBuffer = new int[canvasWidth * canvasHeight];
	}

	/**
	 * Re-allocates the RGB pixel buffer dynamically when the window is resized.
	 */
	public synchronized void resize(int width, int height) {
		int w = Math.max(1, width);
		int h = Math.max(1, height);
		if (w == canvasWidth && h == canvasHeight && rgbBuffer != null) {
			return;
		}
		// Without prior content the new buffer stays all zero. Otherwise it is filled by
		// nearest-neighbour sampling: shrinking 800x600 to 400x300 maps target row 10 to source
		// row 600*10/300 = 20.
		int[] newBuf = new int[w * h];
		if (rgbBuffer != null && hasContent) {
			// Scale existing pixels nearest-neighbor to avoid erasing diagrams on resize
			for (int dy = 0; dy < h; dy++) {
				int sy = (canvasHeight * dy) / h;
				for (int dx = 0; dx < w; dx++) {
					int sx = (canvasWidth * dx) / w;
					newBuf[dy * w + dx] = rgbBuffer[sy * canvasWidth + sx];
				}
			}
		}
		this.canvasWidth = w;
		this.canvasHeight = h;
		this.rgbBuffer = newBuf;
	}

	public synchronized void clear() {
		if (rgbBuffer != null) {
			Arrays.fill(rgbBuffer, 0x00000000);
		}
		hasContent = false;
	}

	public synchronized boolean hasContent() {
		return hasContent;
	}

	public synchronized int[] getRgbBuffer() {
		// Returns the internal array itself, so callers see later drawing, and a resize replaces
		// it with a new array.
		return rgbBuffer;
	}

	public int getCanvasWidth() {
		return canvasWidth;
	}

	public int getCanvasHeight() {
		return canvasHeight;
	}

	public void setScreenDimensions(int cols, int rows) {
		// Zero or negative counts fall back to 80 columns and 24 rows.
		this.screenCols = cols > 0 ? cols : 80;
		this.screenRows = rows > 0 ? rows : 24;
	}

	public int getScreenCols() {
		return screenCols;
	}

	public int getScreenRows() {
		return screenRows;
	}

	/**
	 * Maps GOCA command-system integer coordinate X to prorated buffer horizontal
	 * coordinates.
	 */
	public int mapX(int gocaX) {
		int nominalWidth = screenCols * 9;
		// The nominal width is 9 pixels per column with the origin at its middle, rounded up. With
		// 80 columns: 720 wide, 719/2 = 359 plus 1 for the odd remainder gives 360, and gocaX 0
		// becomes 360*800/720 = 400 on an 800-pixel canvas.
		int xmax = (nominalWidth - 1) / 2 + ((nominalWidth - 1) % 2 != 0 ? 1 : 0);
		int nx = xmax + gocaX;
		return (int) Math.round((double) nx * canvasWidth / nominalWidth);
	}

	/**
	 * Maps GOCA command-system integer coordinate Y to prorated buffer vertical
	 * coordinates.
	 */
	public int mapY(int gocaY) {
		int nominalHeight = screenRows * 16;
		// The nominal height is 16 pixels per row. With 24 rows: 384 high, ymax 191, so gocaY 0
		// maps to 191*600/384 = 298.4, rounded to 298 on a 600-pixel canvas; larger GOCA y moves
		// up the buffer.
		int ymax = nominalHeight / 2 - 1;
		int ny = ymax - gocaY; // Flip Y axis!
		return (int) Math.round((double) ny * canvasHeight / nominalHeight);
	}

	// --- Pixel Level Routines ---

	public synchronized void setPixel(int x, int y, int colorArgb) {
		// Out-of-range writes are dropped silently, which lets every shape routine draw past the
		// edges without checks.
		if (x >= 0 && x < canvasWidth && y >= 0 && y < canvasHeight) {
			rgbBuffer[y * canvasWidth + x] = colorArgb;
			hasContent = true;
		}
	}

	public synchronized void drawLine(int x1, int y1, int x2, int y2, int colorArgb, int lineType, int lineWidth) {
		// A colour of 0 means white here, so a zero argument never draws invisible black.
		int color = colorArgb != 0 ? colorArgb : 0xFFFFFFFF;
		// Only width 2 thickens the line; every other value, including 3 or more, draws one pixel
		// wide.
		int thickness = (lineWidth == 2) ? 2 : 1;
		
		// Bresenham Algorithm
		int dx = Math.abs(x2 - x1);
		int dy = Math.abs(y2 - y1);
		int sx = x1 < x2 ? 1 : -1;
		int sy = y1 < y2 ? 1 : -1;
		int err = dx - dy;

		int curX = x1;
		int curY = y1;
		// Counts every step, plotted or not, so the dash pattern advances evenly; it restarts at 0
		// on each call, so shapes built from many short segments restart the dash phase per
		// segment.
		int stepIndex = 0;

		while (true) {
			// Filter based on line type pattern
			boolean drawStep = shouldPlotLinePixel(stepIndex++, lineType);
			if (drawStep) {
				drawPixelWithThickness(curX, curY, color, thickness);
			}

			// The end test comes after plotting, so both endpoints are drawn, and a zero-length
			// line plots one pixel.
			if (curX == x2 && curY == y2) {
				break;
			}

			int e2 = 2 * err;
			if (e2 > -dy) {
				err -= dy;
				curX += sx;
			}
			if (e2 < dx) {
				err += dx;
				curY += sy;
			}
		}
		// Set even when every pixel fell outside the canvas.
		hasContent = true;
	}

	private boolean shouldPlotLinePixel(int step, int lineType) {
		switch (lineType) {
			case 1:
				// Patterns repeat in pixel steps. Type 1 draws steps 0-1 and skips 2-3; type 3
				// over a period of 12 draws 0-5, skips 6-7, draws 8-9 and skips 10-11. Type 7 and
				// any unlisted value are solid.
				return (step % 4) < 2;
			case 2:
				return (step % 6) < 4;
			case 3:
				int m12 = step % 12;
				return (m12 < 6) || (m12 >= 8 && m12 < 10);
			case 4:
				int m10 = step % 10;
				return (m10 < 2) || (m10 >= 4 && m10 < 6);
			case 5:
				return (step % 11) < 8;
			case 6:
				int m18 = step % 18;
				return (m18 < 8) || (m18 >= 10 && m18 < 12) || (m18 >= 14 && m18 < 16);
			default: // 7 - Solid
				return true;
		}
	}

	private void drawPixelWithThickness(int x, int y, int color, int thickness) {
		if (thickness <= 1) {
			setPixel(x, y, color);
			return;
		}
		// Simple 3x3 brush thickness
		for (int dy = -(thickness - 1); dy <= (thickness - 1); dy++) {
			for (int dx = -(thickness - 1); dx <= (thickness - 1); dx++) {
				setPixel(x + dx, y + dy, color);
			}
		}
	}

	public synchronized void drawArc(int cx, int cy, int rx, int ry, double startAngleDeg, double sweepAngleDeg,
			int colorArgb, int lineType, int lineWidth, boolean isFull) {
		if (rx <= 0) {
			rx = 1;
		}
		if (ry <= 0) {
			ry = 1;
		}

		// At least 24 chords, or 4 per pixel of the larger radius: rx 10 gives 40 chords, 9
		// degrees each for a full circle.
		int numSteps = Math.max(24, Math.max(rx, ry) * 4);
		double startRad = Math.toRadians(startAngleDeg);
		// When isFull is set the sweep argument is ignored and a whole turn is drawn from the
		// start angle.
		double sweepRad = isFull ? 2 * Math.PI : Math.toRadians(sweepAngleDeg);
		double stepRad = sweepRad / numSteps;

		int prevX = (int) Math.round(cx + rx * Math.cos(startRad));
		// Subtracting the sine makes positive angles run counterclockwise on screen, since buffer
		// y grows downward.
		int prevY = (int) Math.round(cy - ry * Math.sin(startRad)); // buffer y grows downward

		for (int i = 1; i <= numSteps; i++) {
			double angle = startRad + i * stepRad;
			int nextX = (int) Math.round(cx + rx * Math.cos(angle));
			int nextY = (int) Math.round(cy - ry * Math.sin(angle));
			drawLine(prevX, prevY, nextX, nextY, colorArgb, lineType, lineWidth);
			prevX = nextX;
			prevY = nextY;
		}
		hasContent = true;
	}

	public synchronized void drawFillet(int[] px, int[] py, int numPoints, int colorArgb, int lineType,
			int lineWidth) {
		if (px == null || py == null || numPoints < 2) {
			return;
		}
		// Two points give a straight line; fewer than two, or null arrays, draw nothing.
		if (numPoints == 2) {
			drawLine(px[0], py[0], px[1], py[1], colorArgb, lineType, lineWidth);
			return;
		}

		// Quadratic Bezier interpolation
		int prevX = px[0];
		int prevY = py[0];
		for (int i = 0; i < numPoints - 1; i++) {
			// Compute spline mid point
			double p0x = (i == 0) ? px[0] : (px[i - 1] + px[i]) / 2.0;
			double p0y = (i == 0) ? py[0] : (py[i - 1] + py[i]) / 2.0;
			double p1x = px[i];
			double p1y = py[i];
			double p2x = (i == numPoints - 2) ? px[numPoints - 1] : (px[i] + px[i + 1]) / 2.0;
			double p2y = (i == numPoints - 2) ? py[numPoints - 1] : (py[i] + py[i + 1]) / 2.0;

			// Each piece is drawn as 20 chords, and prevX/prevY carry over so the pieces join
			// without gaps.
			int steps = 20;
			for (int s = 1; s <= steps; s++) {
				double t = (double) s / steps;
				double oneMinusT = 1.0 - t;
				// Bezier formula
				double bx = oneMinusT * oneMinusT * p0x + 2.0 * oneMinusT * t * p1x + t * t * p2x;
				double by = oneMinusT * oneMinusT * p0y + 2.0 * oneMinusT * t * p1y + t * t * p2y;
				int nextX = (int) Math.round(bx);
				int nextY = (int) Math.round(by);
				drawLine(prevX, prevY, nextX, nextY, colorArgb, lineType, lineWidth);
				prevX = nextX;
				prevY = nextY;
			}
		}
		hasContent = true;
	}

	public synchronized void fillArea(int[] px, int[] py, int numPoints, int fillColorArgb, int pattern,
			boolean drawBoundary, int boundaryColorArgb, int lineType, int lineWidth) {
		if (px == null || py == null || numPoints < 3) {
			return;
		}

		// As with lines, fill colour 0 is replaced by white.
		int fill = fillColorArgb != 0 ? fillColorArgb : 0xFFFFFFFF;

		// 1. Scanline Polygon fill
		if (pattern != 15) { // 15 is "None"
			int minY = py[0];
			int maxY = py[0];
			for (int i = 1; i < numPoints; i++) {
				if (py[i] < minY) {
					minY = py[i];
				}
				if (py[i] > maxY) {
					maxY = py[i];
				}
			}

			// Only scanlines inside the canvas are visited; spans are clipped horizontally below.
			minY = Math.max(0, minY);
			maxY = Math.min(canvasHeight - 1, maxY);

			List<Integer> nodeX = new ArrayList<>();
			int j;
			byte[] patRows = null;
			// Out-of-range pattern numbers fall back to the first table entry; 16 and above still
			// fill solid through the test further down.
			if (pattern >= 0 && pattern < PATTERN_DATA.length) {
				patRows = PATTERN_DATA[pattern];
			} else {
				patRows = PATTERN_DATA[0];
			}

			for (int y = minY; y <= maxY; y++) {
				nodeX.clear();
				j = numPoints - 1;
				for (int i = 0; i < numPoints; i++) {
					// The half-open test counts a vertex shared by two edges once and never
					// matches horizontal edges, which keeps crossings paired so even-odd spans
					// come out right.
					if ((py[i] < y && py[j] >= y) || (py[j] < y && py[i] >= y)) {
						int x = px[i] + (int) Math.round(((double) (y - py[i]) / (py[j] - py[i])) * (px[j] - px[i]));
						nodeX.add(x);
					}
					j = i;
				}
				// Sorted crossings pair up as inside spans: entries 0-1, 2-3 and so on; an
				// unpaired last crossing is ignored.
				Collections.sort(nodeX);

				for (int i = 0; i < nodeX.size() && (i + 1) < nodeX.size(); i += 2) {
					int leftX = Math.max(0, nodeX.get(i));
					int rightX = Math.min(canvasWidth - 1, nodeX.get(i + 1));
					for (int x = leftX; x <= rightX; x++) {
						// Check bit masking with pattern array
						if (pattern == 16 || pattern == 0 || pattern > 16) { // 16 is Solid fill
							setPixel(x, y, fill);
						} else {
							// Render Pattern dither stipple
							int rowMask = y & 7;
							int b = patRows[rowMask] & 0xFF;
							int bitOffset = 7 - (x & 7);
							if (((b >> bitOffset) & 1) != 0) {
								setPixel(x, y, fill);
							}
						}
					}
				}
			}
		}

		// 2. Draw Area Boundaries
		if (drawBoundary && boundaryColorArgb != 0) {
			for (int i = 0; i < numPoints; i++) {
				int next = (i + 1) % numPoints;
				drawLine(px[i], py[i], px[next], py[next], boundaryColorArgb, lineType, lineWidth);
			}
		}
		hasContent = true;
	}

	public synchronized void drawMarker(int x, int y, int markerType, int size, int colorArgb) {
		int color = colorArgb != 0 ? colorArgb : 0xFFFFFFFF;
		// Size 0 or less becomes 5, and any size is raised to at least 3, so size 1 draws with
		// half-width 3.
		int s = Math.max(3, size > 0 ? size : 5);

		switch (markerType) {
			case 0: // Plus Sign
			// Types 0 and 2 both draw the plus sign.
			case 2:
				drawLine(x - s, y, x + s, y, color, 7, 1);
				drawLine(x, y - s, x, y + s, color, 7, 1);
				break;
			case 1: // Multiplication X
				drawLine(x - s, y - s, x + s, y + s, color, 7, 1);
				drawLine(x - s, y + s, x + s, y - s, color, 7, 1);
				break;
			case 3: // Diamond (Outline)
				drawLine(x, y - s, x + s, y, color, 7, 1);
				drawLine(x + s, y, x, y + s, color, 7, 1);
				drawLine(x, y + s, x - s, y, color, 7, 1);
				drawLine(x - s, y, x, y - s, color, 7, 1);
				break;
			case 4: // Box
				drawLine(x - s, y - s, x + s, y - s, color, 7, 1);
				drawLine(x + s, y - s, x + s, y + s, color, 7, 1);
				drawLine(x + s, y + s, x - s, y + s, color, 7, 1);
				drawLine(x - s, y + s, x - s, y - s, color, 7, 1);
				break;
			case 5: // Six-pointed asterisk
				drawLine(x - s, y, x + s, y, color, 7, 1);
				drawLine(x - s / 2, y - s, x + s / 2, y + s, color, 7, 1);
				drawLine(x - s / 2, y + s, x + s / 2, y - s, color, 7, 1);
				break;
			case 6: // Eight-pointed star
				drawLine(x - s, y, x + s, y, color, 7, 1);
				drawLine(x, y - s, x, y + s, color, 7, 1);
				drawLine(x - s, y - s, x + s, y + s, color, 7, 1);
				drawLine(x - s, y + s, x + s, y - s, color, 7, 1);
				break;
			case 7: // Diamond (Filled)
				// Filled markers reuse fillArea with pattern 16, the solid case, and no outline.
				fillArea(new int[] { x, x + s, x, x - s }, new int[] { y - s, y, y + s, y }, 4, color, 16, false, 0,
						0, 0);
				break;
			case 8: // Square (Filled Box)
				fillArea(new int[] { x - s, x + s, x + s, x - s }, new int[] { y - s, y - s, y + s, y + s }, 4, color,
						16, false, 0, 0, 0);
				break;
			case 9: // Point Marker (Small circle dot)
				// Type 9 ignores size and plots a radius-2 disc of 13 pixels.
				for (int dy = -2; dy <= 2; dy++) {
					for (int dx = -2; dx <= 2; dx++) {
						if (dx * dx + dy * dy <= 4) {
							setPixel(x + dx, y + dy, color);
						}
					}
				}
				break;
			default:
				// Any other type draws a circle of radius s.
				drawArc(x, y, s, s, 0, 360, color, 7, 1, true);
				break;
		}
		hasContent = true;
	}

	public synchronized void drawVectorText(int x, int y, String text, int colorArgb, int cellWidth, int cellHeight,
			int dir, double angle) {
		if (text == null || text.isEmpty()) {
			return;
		}
		int color = colorArgb != 0 ? colorArgb : 0xFFFFFFFF;

		// Step progression directions: 1: Right, 2: Down, 3: Left, 4: Up
		int curX = x;
		int curY = y;
		// Cell sizes of 0 or less default to 12 by 20 pixels.
		int cw = cellWidth > 0 ? cellWidth : 12;
		int ch = cellHeight > 0 ? cellHeight : 20;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			// Draw character glyph points
			drawVssChar(curX, curY, c, color, cw, ch);

			// Step cursor
			switch (dir) {
				case 2:
					curY += ch;
					break; // Down
				case 3:
					curX -= cw;
					break; // Left
				case 4:
					curY -= ch;
					break; // Up
				case 1:
				default:
					curX += cw;
					break; // Right
			}
		}
		hasContent = true;
	}

	private void drawVssChar(int x, int y, char c, int color, int cw, int ch) {
		int code = c;
		// Only codes 0x21 to 0xff have table entries.
		if (code < 0x21 || code >= 0x100) {
			return;
		}
		int offset = VSS_OFFSETS[code];
		if (offset < 0) {
			return;
		}

		// Pointers in char array traversal
		int ptr = offset;
		// Scanning stops at the next 0xff marker or the data end; bytes other than the 0xc1
		// command are skipped one at a time.
		while (ptr < VectorSymbolData.vss_data.length && VectorSymbolData.vss_data[ptr] != '\u00ff') {
			if ((VectorSymbolData.vss_data[ptr] & 0xFF) == 0xc1) { // Polyline command
				// The byte after 0xc1 is the payload length; each point takes 4 bytes as two
				// big-endian unsigned 16-bit values, x then y.
				int byteLen = VectorSymbolData.vss_data[ptr + 1] & 0xFF;
				int numPoints = byteLen / 4;
				int dataPtr = ptr + 2;
				if (numPoints >= 2) {
					int prevVx = ((VectorSymbolData.vss_data[dataPtr] & 0xFF) << 8)
							| (VectorSymbolData.vss_data[dataPtr + 1] & 0xFF);
					int prevVy = ((VectorSymbolData.vss_data[dataPtr + 2] & 0xFF) << 8)
							| (VectorSymbolData.vss_data[dataPtr + 3] & 0xFF);

					// Glyph x is scaled by 80, y by 110 to the cell size
					int prevPx = x + (int) Math.round((double) prevVx / 80.0 * cw);
					// Glyph units run 0-80 across and 0-110 up, with (x, y) as the cell's
					// top-left: vx 40 in a 12-wide cell is 6 pixels right, vy 55 in a 20-high cell
					// is 10 pixels down.
					int prevPy = y + (int) Math.round((double) (110 - prevVy) / 110.0 * ch); // flip Y

					for (int p = 1; p < numPoints; p++) {
						int vx = ((VectorSymbolData.vss_data[dataPtr + p * 4] & 0xFF) << 8)
								| (VectorSymbolData.vss_data[dataPtr + p * 4 + 1] & 0xFF);
						int vy = ((VectorSymbolData.vss_data[dataPtr + p * 4 + 2] & 0xFF) << 8)
								| (VectorSymbolData.vss_data[dataPtr + p * 4 + 3] & 0xFF);

						int px = x + (int) Math.round((double) vx / 80.0 * cw);
						int py = y + (int) Math.round((double) (110 - vy) / 110.0 * ch);

						drawLine(prevPx, prevPy, px, py, color, 7, 1);
						prevPx = px;
						prevPy = py;
					}
				}
				// The length plus the two header bytes skips the whole command, including a
				// one-point polyline that drew nothing.
				ptr += byteLen + 2;
			} else {
				ptr++;
			}
		}
	}

	public synchronized void drawImage(int x, int y, int width, int height, byte[] imageData, int fgColorArgb) {
		if (imageData == null || width <= 0 || height <= 0) {
			return;
		}
		int fgColor = fgColorArgb != 0 ? fgColorArgb : 0xFFFFFFFF;

		// Binary image scan decoding (1 bit per pixel mono typically)
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// Bits form one continuous row-major stream with no row padding, most significant
				// bit first: in a 10-wide image, row 1 column 0 is bit 10, byte 1, bit 5.
				int bitIndex = row * width + col;
				int byteIdx = bitIndex / 8;
				// Bits beyond the data are skipped, and zero bits leave the canvas untouched, so
				// the background shows through.
				if (byteIdx < imageData.length) {
					boolean bit = (imageData[byteIdx] >> (7 - (bitIndex % 8)) & 1) != 0;
					if (bit) {
						setPixel(x + col, y + row, fgColor);
					}
				}
			}
		}
		hasContent = true;
	}
}
