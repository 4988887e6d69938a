package org.quamenex.datastream;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.ft.FTDft;
import org.quamenex.graphics.GocaDecoder;
import org.quamenex.graphics.GraphicsPlane;
import org.quamenex.graphics.ProgramSymbolManager;
import org.quamenex.input.InputProcessor;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;

/**
 * Processes incoming 3270 data streams and updates the screen buffer.
 * 
 * Handles all incoming 3270 commands:
 * - Write (Erase/Write, Write, Erase/Write Alternate)
 * - Read Buffer / Read Modified / Read Modified All
 * - Write Structured Field
 * - SSCP-LU data
 */
public class DataStreamProcessor {
	
	private static final Logger log = Logger.getLogger(DataStreamProcessor.class.getName());
	
	private final ScreenBuffer screen;
	private final EbcdicTranslator translator;
	private final QueryReplyBuilder qrBuilder;
	private OutputSender outputSender;
	private FTDft ftDft;
	private InputProcessor inputProcessor;
	private final List<ScreenUpdateListener> screenListeners = new CopyOnWriteArrayList<>();
	private final ProgramSymbolManager programSymbolManager = new ProgramSymbolManager();
	private final GraphicsPlane graphicsPlane = new GraphicsPlane(800, 600);
	private final GocaDecoder gocaDecoder = new GocaDecoder(graphicsPlane);
	// GOCA reassembly state — data arrives as segmented first/middle/last chains
	private final ByteArrayOutputStream gocaAccumulator =
	    new ByteArrayOutputStream();
	private int currentGocaSubtype = 0; // tracks X'0F' vs X'11' subtype for reassembled data

	
	/** Callback to send data back to host */
	@FunctionalInterface
	public interface OutputSender {
		/** Send a 3270 data stream to the host */
		void send3270Data(byte[] data);
	}
	
	public DataStreamProcessor(ScreenBuffer screen, EbcdicTranslator translator) {
		this.screen = screen;
		this.translator = translator;
		this.qrBuilder = new QueryReplyBuilder(screen);
		this.outputBuffer = new byte[32768];
		this.outputPos = 0;
		this.gocaDecoder.setProgramSymbolManager(programSymbolManager);
	}
	
	public QueryReplyBuilder getQueryReplyBuilder() { return qrBuilder; }

	public ProgramSymbolManager getProgramSymbolManager() {
		return programSymbolManager;
	}
	
	public GraphicsPlane getGraphicsPlane() {
		return graphicsPlane;
	}
	
	public GocaDecoder getGocaDecoder() {
		return gocaDecoder;
	}
	
	public void setOutputSender(OutputSender sender) {
		this.outputSender = sender;
	}
	
	public void setFTDft(FTDft ftDft) { this.ftDft = ftDft; }
	
	public void setInputProcessor(InputProcessor inputProcessor) {
		this.inputProcessor = inputProcessor;
	}
	
	public void addScreenUpdateListener(ScreenUpdateListener l) {
		screenListeners.add(l);
	}
	
	/**
	 * Process a complete 3270 data stream (record terminated by EOR).
	 * 
	 * @param data 3270 data stream (command byte + orders/data)
	 * @param offset Start offset in data
	 * @param length Length of the data stream
	 * @param keyboardRestore true if the host sent Keyboard Restore
	 */
	public void processRecord(byte[] data, int offset, int length, boolean keyboardRestore) {
		if (length == 0) return;
		
		int cmd = data[offset] & 0xFF;
		
		synchronized (screen.getRenderLock()) {
			if (log.isLoggable(Level.FINE)) {
				log.fine(">>> CMD: " + DS3270Constants.commandName(cmd) + " (0x" +
					String.format("%02x", cmd) + ") " + length + " bytes");
			}
			
			switch (cmd) {
				case 0x01: // Write
				case 0xF1:
					programSymbolManager.commitStagedSymbols();
					processWrite(data, offset, length, false);
					break;
					
				case 0x05: // Erase/Write
				case 0xF5: {
					programSymbolManager.commitStagedSymbols();
					if (log.isLoggable(Level.FINE)) {
						log.fine(">>> ERASE/WRITE: clearing screen (default size)");
					}
					int oldR = screen.getRows(), oldC = screen.getCols();
					// Erase/Write uses the default screen size
					screen.erase(false);
					graphicsPlane.clear();
					processWrite(data, offset, length, true);
					if (oldR != screen.getRows() || oldC != screen.getCols()) {
						notifyScreenSizeChanged();
					}
					break;
				}
				
				case 0x0D: // Erase/Write Alternate
				case 0x7E: {
					programSymbolManager.commitStagedSymbols();
					if (log.isLoggable(Level.FINE)) {
						log.fine(">>> ERASE/WRITE ALTERNATE: clearing screen (alt size)");
					}
					int oldR = screen.getRows(), oldC = screen.getCols();
					// Erase/Write Alternate switches to the alternate screen size
					screen.erase(true);
					graphicsPlane.clear();
					processWrite(data, offset, length, true);
					if (oldR != screen.getRows() || oldC != screen.getCols()) {
						notifyScreenSizeChanged();
					}
					break;
				}
					
				case 0x02: // Read Buffer
				case 0xF2:
					programSymbolManager.commitStagedSymbols();
					processReadBuffer();
					break;
					
				case 0x06: // Read Modified
				case 0xF6:
					programSymbolManager.commitStagedSymbols();
					processReadModified(false);
					break;
					
				case 0x0E: // Read Modified All
				case 0x6E:
					programSymbolManager.commitStagedSymbols();
					processReadModified(true);
					break;
					
				case 0x0F: // Erase All Unprotected
				case 0x6F:
					programSymbolManager.commitStagedSymbols();
					log.info(">>> EAU: erasing all unprotected fields");
					screen.eraseAllUnprotected();
					break;
					
				case 0x11: // Write Structured Field
				case 0xF3:
					processWriteStructuredField(data, offset, length);
					break;
					
				case 0x03: // NOP
					log.info(">>> NOP command");
					break;
					
				default:
					log.warning(">>> UNKNOWN 3270 command: " + String.format("0x%02x", cmd));
					break;
			}

			// Convert changed cells from EBCDIC to Unicode
			screen.translateToUnicode();
			// Mark all changed (conservative: screen was rewritten)
			screen.markAllChanged();
			// Update display snapshot
			screen.updateDisplaySnapshot();
		}
		
		// Diagnostic: dump screen text content after erase/write commands
		if (log.isLoggable(Level.FINE) && (cmd == 0x7E || cmd == 0x0D || cmd == 0xF5 || cmd == 0x05)) {
			int r = screen.getRows(), c = screen.getCols();
			StringBuilder dump = new StringBuilder();
			int linesShown = 0;
			for (int row = 0; row < r && linesShown < 5; row++) {
				StringBuilder line = new StringBuilder();
				boolean hasContent = false;
				for (int col = 0; col < c; col++) {
					int addr = row * c + col;
					ExtendedAttribute ea = screen.getCell(addr);
					byte fa = screen.getFieldAttributeAt(addr);
					if ((fa & 0xFD) == 0x0C) {
						// Non-display field — show content as asterisks
						if (ea.ucs4 > 0x20 && ea.ucs4 != 0xFF) { line.append('*'); hasContent = true; }
						else line.append(' ');
					} else if (ea.ucs4 > 0x20 && ea.ucs4 != 0xFF) {
						line.append(ea.ucs4);
						hasContent = true;
					} else {
						line.append(' ');
					}
				}
				if (hasContent) {
					dump.append(String.format("  %02d: %s\n", row, line.toString().stripTrailing()));
					linesShown++;
				}
			}
			if (dump.length() > 0)
				log.fine("Screen content after " + DS3270Constants.commandName(cmd) + ":\n" + dump);
		}
	}
	
	// ---- SSCP-LU ----
	
	/**
	 * Process SSCP-LU data stream — raw character processing.
	 * In SSCP-LU mode, data consists of control characters and printable
	 * EBCDIC text written directly to the screen buffer.
	 */
	public void processSscpLuData(byte[] data, int offset, int length) {
		int size = screen.getRows() * screen.getCols();
		int baddr = screen.getCursorAddress();
		int cols = screen.getCols();
		
		for (int i = offset; i < offset + length; i++) {
			int c = data[i] & 0xFF;
			switch (c) {
				case 0x00: // NULL
					break;
				case 0x0D: // CR
					baddr = (baddr / cols) * cols;
					break;
				case 0x0C: // FF
					screen.clear();
					baddr = 0;
					break;
				case 0x15: // NL
					baddr = ((baddr / cols) + 1) * cols;
					if (baddr >= size) baddr = 0;
					break;
				default:
					// Printable character
					ExtendedAttribute ea = screen.getCell(baddr);
					ea.ec = (byte) c;
					ea.ucs4 = translator.ebcdicToUnicode(c);
					baddr = (baddr + 1) % size;
					break;
			}
		}
		
		screen.setCursorAddress(baddr);
		screen.translateToUnicode();
		screen.markAllChanged();
	}
	
	// ---- Write Processing ----
	
	/**
	 * Process a 3270 Write / Erase-Write / EW Alternate command.
	 * The data stream contains: WCC byte, then orders and data.
	 */
	private void processWrite(byte[] data, int offset, int length, boolean eraseFirst) {
		if (length < 2) return; // Need at least cmd + WCC
		
		int wcc = data[offset + 1] & 0xFF;
		
		// Decode WCC
		boolean alarm = DS3270Constants.wccSoundAlarm(wcc);
		boolean kbdRestore = DS3270Constants.wccKeyboardRestore(wcc);
		boolean resetMdt = DS3270Constants.wccResetMDT(wcc);
		
		log.fine("WCC: " + String.format("0x%02x", wcc) +
			" reset=" + DS3270Constants.wccReset(wcc) +
			" alarm=" + alarm +
			" kbdRestore=" + kbdRestore +
			" resetMdt=" + resetMdt);
		
		// Handle keyboard restore
		if (kbdRestore) {
			if (inputProcessor != null) {
				inputProcessor.setKeyboardLocked(false);
			}
		}
		
		// Handle Reset MDT
		if (resetMdt) {
			resetAllMDT();
		}
		
		if (DS3270Constants.wccReset(wcc)) {
			// Reset is only logged
			log.fine("WCC reset: clearing default attributes");
		}
		
		if (eraseFirst) {
			screen.clear();
			log.fine("Cleared screen for Erase/Write");
		}
		
		// Parse orders and data starting after cmd + WCC
		int pos = offset + 2;
		int end = offset + length;
		
		// Start at current buffer address
		int baddr = screen.getBufferAddress();
		int size = screen.getRows() * screen.getCols();
		
		// Extended attributes state machine
		byte currentFg = 0;
		byte currentBg = 0;
		byte currentGr = 0;
		byte currentCs = 0;
		
		while (pos < end) {
			int b1 = data[pos] & 0xFF;
			
			// --- Orders ---
			switch (b1) {
				case 0x1D: // SF
					// Start Field: 1 byte field attribute
					if (pos + 1 >= end) { pos = end; break; }
					int wfa = data[pos + 1] & 0xFF;
					{
						ExtendedAttribute ea = screen.getCell(baddr);
						ea.clear();
						ea.fa = (byte) (wfa & 0xFD);
						ea.ec = 0;
						ea.ucs4 = ' ';
						// Reset extended attributes for new field
						currentFg = 0;
						currentBg = 0;
						currentGr = 0;
						currentCs = 0;
						screen.setFormatted(true);
						baddr = (baddr + 1) % size;
						screen.setBufferAddress(baddr);
					}
					log.finest("SF fa=" + String.format("0x%02x", wfa));
					pos += 2;
					break;
					
				case 0x29: { // SFE
					// Start Field Extended: 1 count byte + count × (type_byte, attr_byte) pairs
					// Pairs are 2 bytes each: [type, attr]. count is number of pairs.
					if (pos + 1 >= end) { pos = end; break; }
					int count = data[pos + 1] & 0xFF;
					if (pos + 2 + count * 2 > end) { pos = end; break; }
					
					ExtendedAttribute ea = screen.getCell(baddr);
					ea.clear();
					ea.ec = 0;
					ea.ucs4 = ' ';
					// Reset extended attributes for new field
					currentFg = 0;
					currentBg = 0;
					currentGr = 0;
					currentCs = 0;
					
					// Parse attribute type/value pairs (2 bytes each)
					for (int i = 0; i < count; i++) {
						int attrType = data[pos + 2 + i*2] & 0xFF;
						int attrValue = data[pos + 2 + i*2 + 1] & 0xFF;
						applyExtendedAttribute(ea, attrType, attrValue);
					}
					// If fa==0 (no FA attr specified), use a reasonable default.
					if (ea.fa == 0) {
						ea.fa = (byte) 0xC0;
					}
					screen.setFormatted(true);
					baddr = (baddr + 1) % size;
					screen.setBufferAddress(baddr);
					
					// SFE consumed: 2-byte header (order + count) + count pairs × 2 bytes each
					pos += 2 + count * 2;
					break;
				}
				
				case 0x2C: { // MF
					// Modify Field: count byte, then count pairs of (type, value)
					if (pos + 1 >= end) { pos = end; break; }
					int count = data[pos + 1] & 0xFF;
					if (pos + 2 + count * 2 > end) { pos = end; break; }
					
					// Find the start of this field and apply extended attributes
					int faAddr = screen.findFieldAttribute(baddr);
					if (faAddr >= 0) {
						ExtendedAttribute ea = screen.getCell(faAddr);
						for (int i = 0; i < count; i++) {
							int attrType = data[pos + 2 + i*2] & 0xFF;
							int attrValue = data[pos + 2 + i*2 + 1] & 0xFF;
							applyExtendedAttribute(ea, attrType, attrValue);
						}
					}
					// The buffer address moves past the attribute, so following data does not overwrite it
					baddr = (baddr + 1) % size;
					screen.setBufferAddress(baddr);
					pos += 2 + count * 2;
					break;
				}
				
				case 0x28: { // SA
					// Set Attribute: type and value
					if (pos + 2 >= end) { pos = end; break; }
					int attrType = data[pos + 1] & 0xFF;
					int attrValue = data[pos + 2] & 0xFF;
					
					switch (attrType) {
						case 0x42: // Foreground
							currentFg = (byte) attrValue;
							break;
						case 0x45: // Background
							currentBg = (byte) attrValue;
							break;
						case 0x41: // Highlighting
							// Map hardware highlighting to gr bits
							if (attrValue == 0x00 || attrValue == 0xF0)
								currentGr = 0;
							else if (attrValue == 0xF1) currentGr = 0x01;
							else if (attrValue == 0xF2) currentGr = 0x02;
							else if (attrValue == 0xF4) currentGr = 0x04;
							else if (attrValue == 0xF8) currentGr = 0x08;
							break;
						case 0x43: // Character set
							currentCs = (byte) attrValue;
							break;
					}
					pos += 3;
					break;
				}
				
				case 0x11: { // SBA
					if (pos + 2 >= end) { pos = end; break; }
					int b2 = data[pos + 1] & 0xFF;
					int b3 = data[pos + 2] & 0xFF;
					int newAddr = DS3270Constants.decodeAddress(b2, b3);
					if (newAddr >= size) newAddr %= size;
					baddr = newAddr;
					screen.setBufferAddress(baddr);
					log.finest("SBA " + baddr + " (row=" + (baddr / screen.getCols()) +
						" col=" + (baddr % screen.getCols()) + ")");
					pos += 3;
					break;
				}
				
				case 0x13: // IC
					// Insert Cursor
					screen.setCursorAddress(baddr);
					log.finest("IC at " + baddr);
					pos++;
					break;
					
				case 0x05: // PT
					// Program Tab: advance to the next unprotected field
					baddr = screen.findNextUnprotected(baddr);
					screen.setBufferAddress(baddr);
					pos++;
					break;
					
				case 0x3C: { // RA
					// Repeat to Address
					if (pos + 3 >= end) { pos = end; break; }
					int toB1 = data[pos + 1] & 0xFF;
					int toB2 = data[pos + 2] & 0xFF;
					int charToRepeat = data[pos + 3] & 0xFF; // EBCDIC char or GE marker
					
					int toAddr = DS3270Constants.decodeAddress(toB1, toB2);
					if (toAddr >= size) toAddr %= size;
					
					byte repeatCs = currentCs;
					
					// Check for GE marker (X'08')
					if (pos + 4 < end && charToRepeat == 0x08) {
						charToRepeat = data[pos + 4] & 0xFF;
						repeatCs = 4;
						pos += 5;
					} else {
						pos += 4;
					}
					
					// Fill from current position to toAddr with the character
					do {
						ExtendedAttribute ea = screen.getCell(baddr);
						ea.fa = 0;
						ea.ec = (byte) charToRepeat;
						ea.fg = currentFg;
						ea.bg = currentBg;
						ea.gr = currentGr;
						ea.cs = repeatCs;
						baddr = (baddr + 1) % size;
					} while (baddr != toAddr);
					
					screen.setBufferAddress(baddr);
					break;
				}
				
				case 0x12: { // EUA
					// Erase Unprotected to Address
					if (pos + 2 >= end) { pos = end; break; }
					int eaB1 = data[pos + 1] & 0xFF;
					int eaB2 = data[pos + 2] & 0xFF;
					int toAddr = DS3270Constants.decodeAddress(eaB1, eaB2);
					if (toAddr >= size) toAddr %= size;
					
					// Erase unprotected from current to target
					// Processing: scan each character, erase unprotected fields
					do {
						ExtendedAttribute ea = screen.getCell(baddr);
						if (!ea.isFieldAttribute()) {
							int fa = screen.findFieldAttribute(baddr);
							byte fav = (fa >= 0) ? screen.getCell(fa).fa : 0;
							if (!DS3270Constants.faIsProtected(fav & 0xFF)) {
								ea.ec = 0;
								ea.ucs4 = 0;
								ea.fg = 0;
								ea.bg = 0;
								ea.gr = 0;
								ea.cs = 0;
							}
						}
						baddr = (baddr + 1) % size;
					} while (baddr != toAddr);
					
					screen.setBufferAddress(baddr);
					pos += 3;
					break;
				}
				
				case 0x08: { // GE
					// Graphic Escape: next byte is displayed with GE character set
					if (pos + 1 >= end) { pos = end; break; }
					int geChar = data[pos + 1] & 0xFF;
					ExtendedAttribute ea = screen.getCell(baddr);
					ea.fa = 0;
					ea.ec = (byte) geChar;
					ea.cs = 4;
					ea.fg = currentFg;
					ea.bg = currentBg;
					ea.gr = currentGr;
					baddr = (baddr + 1) % size;
					screen.setBufferAddress(baddr);
					pos += 2;
					break;
				}
				
				default:
					// Regular data byte — write to current position;
					// format control bytes are stored as nulls
					boolean isFCOrder = (b1 == 0x00 || b1 == 0x0C || b1 == 0x0D ||
						b1 == 0x15 || b1 == 0x19 || b1 == 0x1C || b1 == 0x1E || b1 == 0x3F ||
						b1 == 0xFF);
					{
						ExtendedAttribute ea = screen.getCell(baddr);
						// A data byte replaces any field attribute at this position
						ea.fa = 0;
						
						if (isFCOrder) {
							ea.ec = 0;
						} else {
							ea.ec = (byte) b1;
						}
						
						ea.fg = currentFg;
						ea.bg = currentBg;
						ea.gr = currentGr;
						ea.cs = currentCs;
						baddr = (baddr + 1) % size;
						screen.setBufferAddress(baddr);
					}
					pos++;
					break;
			}
		}
		
		// Handle sound alarm
		if (alarm) {
			for (ScreenUpdateListener l : screenListeners) l.onSoundAlarm();
		}
		
		// Update the formatted state of the buffer
		screen.updateFormatted();
	}
	
	/**
	 * Apply an extended attribute type/value to a field attribute cell.
	 */
	private void applyExtendedAttribute(ExtendedAttribute ea, int type, int value) {
		switch (type) {
			case 0x42: // Foreground
				ea.fg = (byte) value;
				break;
			case 0x45: // Background
				ea.bg = (byte) value;
				break;
			case 0x41: // Highlighting
				// Map hardware highlighting to our gr bits
				if (value == 0x00 || value == 0xF0)
					ea.gr = 0;
				else if (value == 0xF1) ea.gr = 0x01;
				else if (value == 0xF2) ea.gr = 0x02;
				else if (value == 0xF4) ea.gr = 0x04;
				else if (value == 0xF8) ea.gr = 0x08;
				break;
			case 0x43: // Character set
				ea.cs = (byte) value;
				break;
			case 0xC0: // 3270 field attribute
				ea.fa = (byte) (value & 0xFD);
				break;
		}
	}
	
	/**
	 * Reset MDT (Modified Data Tag) on all field attributes.
	 */
	private void resetAllMDT() {
		int size = screen.getRows() * screen.getCols();
		for (int i = 0; i < size; i++) {
			ExtendedAttribute ea = screen.getCell(i);
			if (ea.isFieldAttribute()) {
				ea.fa &= ~1;
			}
		}
	}
	
	// ---- Read Processing ----
	
	/**
	 * Process Read Buffer command.
	 * Returns entire buffer contents including field attributes.
	 */
	private void processReadBuffer() {
		outputPos = 0;
		int size = screen.getRows() * screen.getCols();
		
		// Response: AID byte + cursor address + buffer contents
		outputWrite(0x60); // no AID
		
		// Buffer address where cursor is
		byte[] caddr = DS3270Constants.encodeAddress(
			screen.getCursorAddress(), screen.getRows(), screen.getCols());
		outputWrite(caddr[0] & 0xFF);
		outputWrite(caddr[1] & 0xFF);
		
		// Send buffer contents, field attributes as SF orders
		for (int i = 0; i < size; i++) {
			ExtendedAttribute ea = screen.getCell(i);
			if (ea.isFieldAttribute()) {
				outputWrite(0x1D);
				outputWrite(ea.fa & 0xFF);
			} else {
				outputWrite(ea.ec & 0xFF);
			}
		}
		
		sendOutput();
	}
	
	/**
	 * Process Read Modified / Read Modified All.
	 * Returns only modified fields with their addresses and data.
	 */
	private void processReadModified(boolean all) {
		// Let the file transfer handle the read first
		if (ftDft != null) {
			ftDft.readModified();
			// normal response is still sent afterwards
		}

		outputPos = 0;
		
		// Use the AID from the input processor, defaulting to X'60' (no AID).
		int aid;
		if (inputProcessor != null && inputProcessor.getLastAid() != 0) {
			aid = inputProcessor.getLastAid();
		} else {
			aid = 0x60; // AID_NO — no attention event
		}
		// Clear the pending AID once it has been read
		if (inputProcessor != null)
			inputProcessor.setLastAid(0x60);
		
		int size = screen.getRows() * screen.getCols();
		
		// Response AID + cursor pos
		outputWrite(aid);
		byte[] caddr = DS3270Constants.encodeAddress(
			screen.getCursorAddress(), screen.getRows(), screen.getCols());
		outputWrite(caddr[0] & 0xFF);
		outputWrite(caddr[1] & 0xFF);
		
		if (!screen.isFormatted()) {
			// ── UNFORMATTED BUFFER LOGIC ──
			// When a buffer hasn't had any field attribute orders (SF, SFE),
			// RM doesn't divide data into strictly wrapped field blocks.
			int lastNonNull = -1;
			for (int i = size - 1; i >= 0; i--) {
				if (screen.getCell(i).ec != 0) { lastNonNull = i; break; }
			}
			if (lastNonNull >= 0) {
				for (int i = 0; i <= lastNonNull; i++) {
					int b = screen.getCell(i).ec & 0xFF;
					outputWrite(b != 0 ? b : 0x40);
				}
			}
		} else {
			// ── FORMATTED BUFFER LOGIC ──
			for (int fsAddr = 0; fsAddr < size; fsAddr++) {
				ExtendedAttribute startEa = screen.getCell(fsAddr);
				if (!startEa.isFieldAttribute()) continue;

				if (!DS3270Constants.faIsModified(startEa.fa & 0xFF)) continue;

				int dataStart = (fsAddr + 1) % size;
				ByteArrayOutputStream fieldData = new ByteArrayOutputStream();
				int cur = dataStart;
				int lastNonNullInField = -1;
				int fieldPos = 0;
				while (true) {
					ExtendedAttribute ea = screen.getCell(cur);
					if (ea.isFieldAttribute()) break;
					int ec = ea.ec & 0xFF;
					fieldData.write(ec);
					if (ec != 0) lastNonNullInField = fieldPos;
					fieldPos++;
					cur = (cur + 1) % size;
					if (cur == dataStart) break;
				}

				// SBA order with field start address
				outputWrite(0x11);
				byte[] addr = DS3270Constants.encodeAddress(dataStart, screen.getRows(), screen.getCols());
				outputWrite(addr[0] & 0xFF);
				outputWrite(addr[1] & 0xFF);

				// Actual data
				if (lastNonNullInField >= 0) {
					byte[] data = fieldData.toByteArray();
					for (int i = 0; i <= lastNonNullInField; i++) {
						outputWrite(data[i] & 0xFF);
					}
				}
			}
		}

		sendOutput();
	}
	
	// ---- Structured Field Processing ----
	
	/**
	 * Process Write Structured Field command.
	 */
	private void processWriteStructuredField(byte[] data, int offset, int length) {
		// Parse sequence of structured fields
		int pos = offset + 1; // After command byte
		int end = offset + length;
		
		while (pos < end && pos + 2 <= end) {
			// Length of this structured field
			int sfLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			if (sfLen == 0) {
				// Zero length means to end of record
				sfLen = end - pos;
			}
			
			if (sfLen < 3 || pos + sfLen > end) break;
			
			int sfId = data[pos + 2] & 0xFF;
			
			log.fine("SF id=" + String.format("0x%02x", sfId) + " len=" + sfLen);
			
			switch (sfId) {
				case 0x01:
					// ReadPartition SF — contains sub-commands (query, read buffer, read modified, etc.)
					processSFReadPartition(data, pos, sfLen);
					break;
					
				case 0x03: // Erase/Reset
					if (sfLen >= 4) {
						int eraseParam = data[pos + 3] & 0xFF;
						boolean alt = (eraseParam == 0x80);
						screen.erase(alt);
						graphicsPlane.clear();
						notifyScreenSizeChanged();
					}
					break;

				case 0x06: // Load Program Symbols
					if (sfLen > 3) {
						byte[] psData = new byte[sfLen - 3];
						System.arraycopy(data, pos + 3, psData, 0, psData.length);
						programSymbolManager.loadps(psData);
					}
					break;

				case 0x09: // Set Reply Mode
					if (sfLen >= 5) {
						screen.setReplyMode(data[pos + 4]);
					}
					break;

				case 0x0C: // Clear the graphics plane
					graphicsPlane.clear();
					break;

				case 0x40: // Outbound 3270DS: embedded 3270 data stream
					if (sfLen > 5) {
						processRecord(data, pos + 4, sfLen - 4, false);
					}
					break;

				case 0xD0: // Transfer Data
					if (ftDft != null) {
						ftDft.processStructuredField(data, pos, sfLen);
					} else {
						log.fine("SF_TRANSFER_DATA received but ftDft is null");
					}
					break;

				case 0x20: // GOCA data
				case 0x85:
					if (sfLen > 3) {
						graphicsPlane.setScreenDimensions(screen.getCols(), screen.getRows());
						gocaDecoder.decodeStream(data, pos + 3, sfLen - 3);
						notifyScreenUpdated();
					}
					break;

				case 0x0F: {
					// X'0F' sub-typed field: +3 = subtype, +5 = chain control flags.
					// Orders start at +7 (or +4 for short fields).
					// Chain control: 0x80 = first, 0x00 = middle, 0x40 = last,
					// anything else = single segment.
					if (sfLen < 4) break;             // sanity
					int subtype = data[pos + 3] & 0xFF;
					switch (subtype) {
						case 0x06:                // Load Program Symbols
							if (sfLen > 4) {
								byte[] psData = new byte[sfLen - 4];
								System.arraycopy(data, pos + 4, psData, 0, psData.length);
								programSymbolManager.loadps(psData);
							}
							break;
						case 0x10:
						case 0x11:                // procedure orders
						case 0x0F: {
							int w = (sfLen >= 6) ? (data[pos + 5] & 0xC0) : 0xC0;
							int oStart = (sfLen >= 7) ? (pos + 7) : (pos + 4);
							int oLen = Math.max(0, sfLen - (oStart - pos));
							graphicsPlane.setScreenDimensions(screen.getCols(), screen.getRows());

							if (w == 0x80) {
								// First segment
								gocaAccumulator.reset();
								currentGocaSubtype = subtype;
								if (oLen > 0) gocaAccumulator.write(data, oStart, oLen);
							} else if (w == 0x00) {
								// Middle segment
								if (oLen > 0) gocaAccumulator.write(data, oStart, oLen);
							} else if (w == 0x40) {
								// Last segment — reassemble & decode
								if (oLen > 0) gocaAccumulator.write(data, oStart, oLen);
								byte[] reassembled = gocaAccumulator.toByteArray();
								gocaAccumulator.reset();
								if (currentGocaSubtype == 0x11) {
									gocaDecoder.processProcedureOrders(reassembled, 0, reassembled.length);
								} else {
									gocaDecoder.decodeStream(reassembled, 0, reassembled.length);
								}
								notifyScreenUpdated();
							} else {
								// Whole — single segment
								gocaAccumulator.reset();
								if (subtype == 0x11) {
									gocaDecoder.processProcedureOrders(data, oStart, oLen);
								} else {
									gocaDecoder.decodeStream(data, oStart, oLen);
								}
								notifyScreenUpdated();
							}
							break;
						}
						default:
							log.fine("Unknown SF 0x0F subtype: " + String.format("0x%02x", subtype));
							break;
					}
					break;
				}
				default:
					log.fine("Unknown SF id: " + String.format("0x%02x", sfId));
					break;
			}
			
			pos += sfLen;
		}
	}
	
	/**
	 * Process WSF ReadPartition sub-commands.
	 * SF format: byte0-1 = length, byte2 = SF_READ_PARTITION (0x01),
	 *            byte3 = partition ID, byte4 = sub-command type, then params.
	 */
	private void processSFReadPartition(byte[] data, int offset, int fieldLen) {
		if (fieldLen < 5) return;
		
		int partition = data[offset + 3] & 0xFF;
		int type = data[offset + 4] & 0xFF;
		
		// --- DEBUG: raw ReadPartition data ---
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fieldLen && i < 32; i++) {
			sb.append(String.format("%02x ", data[offset + i] & 0xFF));
		}
		log.info("ReadPartition raw: " + sb.toString().trim() + " partition=" + String.format("0x%02x", partition) +
			" type=" + String.format("0x%02x", type));
		
		switch (type) {
			case 0x02: // Query
				// Simple query: send ALL defined query replies immediately
				log.info("ReadPartition Query \u2014 sending all query replies");
				sendAllQueryReplies();
				break;
				
			case 0x03: // Query List
				// QueryList: byte5=param_type(0x80=all,0x40=equip,0x00=specific)
				// byte6+ = list of QR codes (when type = 0x00)
				if (fieldLen >= 6) {
					int listType = data[offset + 5] & 0xFF;
					log.info("ReadPartition QueryList type=" + String.format("0x%02x", listType));
					
					if (listType == 0x80 || listType == 0x40) {
						// Both are answered with every query reply
						sendAllQueryReplies();
					} else if (listType == 0x00) {
						// 0x00 means Specific
						byte[] requestedCodes = new byte[fieldLen - 6];
						System.arraycopy(data, offset + 6, requestedCodes, 0, requestedCodes.length);
						StringBuilder reqSb = new StringBuilder();
						for (byte c : requestedCodes) reqSb.append(String.format("%02x ", c & 0xFF));
						log.info("Requested QR codes: " + reqSb.toString().trim());
						sendRequestedQueryReplies(requestedCodes);
					}
				} else {
					sendAllQueryReplies();
				}
				break;
			case 0xF2: // Read Buffer
				processReadBuffer();
				break;
			case 0xF6: // Read Modified
				processReadModified(false);
				break;
			case 0x6E: // Read Modified All
				processReadModified(true);
				break;
			default:
				log.fine("Unknown ReadPartition type: " + String.format("0x%02x", type));
				break;
		}
	}
	
	/**
	 * Send all defined query replies.
	 */
	private void sendAllQueryReplies() {
		byte[] qr = qrBuilder.buildAllQueryReplies(
			screen.getMaxCols(), screen.getMaxRows(),
			screen.getMaxCols() * screen.getMaxRows());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < qr.length; i++) {
			sb.append(String.format("%02x ", qr[i] & 0xFF));
			if ((i+1) % 32 == 0) sb.append("\n  ");
		}
		log.warning(">>> SENDING Query Reply (" + qr.length + " bytes):\n  " + sb.toString().trim());
		if (outputSender != null) outputSender.send3270Data(qr);
	}

	/**
	 * Send only the requested Query Reply codes.
	 */
	private void sendRequestedQueryReplies(byte[] codes) {
		byte[] qr = qrBuilder.buildQueryReplies(codes,
			screen.getMaxCols(), screen.getMaxRows(),
			screen.getMaxCols() * screen.getMaxRows());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < qr.length; i++) {
			sb.append(String.format("%02x ", qr[i] & 0xFF));
			if ((i+1) % 32 == 0) sb.append("\n  ");
		}
		log.warning(">>> SENDING Requested Query Reply (" + qr.length + " bytes):\n  " + sb.toString().trim());
		if (outputSender != null) outputSender.send3270Data(qr);
	}
	
	// ---- Output building ----
	
	private byte[] outputBuffer;
	private int outputPos;
	
	private void outputWrite(int b) {
		if (outputPos >= outputBuffer.length) {
			byte[] newBuf = new byte[outputBuffer.length * 2];
			System.arraycopy(outputBuffer, 0, newBuf, 0, outputPos);
			outputBuffer = newBuf;
		}
		outputBuffer[outputPos++] = (byte) b;
	}
	
	private void sendOutput() {
		if (outputSender != null && outputPos > 0) {
			byte[] data = new byte[outputPos];
			System.arraycopy(outputBuffer, 0, data, 0, outputPos);
			outputSender.send3270Data(data);
		}
		outputPos = 0;
	}
	
	// ---- Notifications ----
	
	private void notifyScreenSizeChanged() {
		for (ScreenUpdateListener l : screenListeners) {
			l.onScreenSizeChanged(screen.getRows(), screen.getCols());
		}
	}
	
	private void notifyScreenUpdated() {
		for (ScreenUpdateListener l : screenListeners) {
			l.onScreenUpdated();
		}
	}
}
