package org.quamenex.ft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.input.InputProcessor;

/**
 * DFT file-transfer protocol engine.
 *
 * <p>
 * Handles Distributed Function Terminal (DFT) file transfer logic.
 * All I/O with the 3270 host is delegated to {@link InputProcessor}
 * via {@link InputProcessor#sendStructuredFieldData(byte[])}.
 * 
 */
public class FTDft {

	private static final Logger log = Logger.getLogger(FTDft.class.getName());

	/** Message indicating end of transfer */
	private static final String END_TRANSFER = "TRANS03";

	/** Name of the message stream opened by the host */
	private static final String OPEN_MSG = "FT:MSG";

	private final InputProcessor input;
	private final EbcdicTranslator translator;
	private final FTDftListener listener;

	private InputStream inputStream;
	private OutputStream outputStream;

	private long recnum = 1L;
	private boolean dftEof = false;
	private boolean messageFlag = false;
	private long bytesTransferred = 0;

	private byte[] dftSaveBuf = null;
	private int dftSaveBufLen = 0;

	private boolean lastCr = false;

	public interface FTDftListener {
		FTConfig getConfig();

		FTConstants.FTState getCurrentState();

		File getLocalFile();

		void onBytesTransferred(long bytesTransferred);

		void onDftRunning();

		void onTransferAborted(String reason);

		void onTransferComplete(String filename);

		void setState(FTConstants.FTState state);
	}

	public FTDft(InputProcessor input, EbcdicTranslator translator, FTDftListener listener) {
		this.input = input;
		this.translator = translator;
		this.listener = listener;
	}

	/**
	 * Initialise a DFT transfer with explicit streams. Call before
	 * {@link #processStructuredField}. Streams must already be open; they are
	 * closed by {@link #cleanup()}.
	 */
	public void initTransfer(InputStream in, OutputStream out) {
		this.inputStream = in;
		this.outputStream = out;
		resetState();
	}

	/**
	 * Initialise a DFT transfer from a local file. Opens the output stream when
	 * receiving and the input stream when sending, based on config.
	 *
	 * @throws IOException if the file cannot be opened
	 */
	public void initTransfer(File localFile) throws IOException {
		FTConfig config = listener.getConfig();

		resetState();

		if (config.isReceive()) {
			// Receiving opens only the output stream and, if append is configured, appends to an
			// existing file; sending opens only the input stream.
			outputStream = new FileOutputStream(localFile, config.isAppend());
			inputStream = null;
		} else {
			inputStream = new FileInputStream(localFile);
			outputStream = null;
		}
	}

	private void resetState() {
		this.recnum = 1L;
		this.dftEof = false;
		this.messageFlag = false;
		this.bytesTransferred = 0;
		this.dftSaveBuf = null;
		this.dftSaveBufLen = 0;
		this.lastCr = false;
	}

	/**
	 * Close the input and output streams and free resources.
	 */
	public void cleanup() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (IOException e) {
			log.warning("Error closing file: " + e.getMessage());
		}

		// Clearing the saved reply keeps readModified from resending data from a finished
		// transfer.
		dftSaveBuf = null;
		dftSaveBufLen = 0;
	}

	// =========================================================================
	// DFT structured-field dispatcher
	// =========================================================================

	/**
	 * Process an incoming DFT structured field.
	 *
	 * @param data   full buffer containing the SF
	 * @param offset start of the SF (at its 2-byte length field)
	 * @param length total SF length including SFID and length field
	 */
	public void processStructuredField(byte[] data, int offset, int length) {
		// SFLen(2) + SFID(1), then the request code(2)
		int payloadStart = offset + 3;
		// The two request-code bytes must lie inside this SF; a shorter SF is logged and dropped
		// without any reply to the host.
		if (payloadStart + 2 > offset + length) {
			log.warning("DFT: SF too short");
			return;
		}

		int requestCode = ((data[payloadStart] & 0xFF) << 8) | (data[payloadStart + 1] & 0xFF);
		log.fine("DFT: request code 0x" + Integer.toHexString(requestCode));

		switch (requestCode) {
			case 0x0012: // Open
				dftOpenRequest(data, offset, length);
				break;
			case 0x4511: // SetCursor — no-op for file transfer
				log.fine("DFT: SetCursor (ignored)");
				break;
			case 0x4711: // Insert
				// The length runs from the request code to the end of the SF, so dftDataInsert
				// skips the code itself with offset + 2.
				dftInsertRequest(data, payloadStart, offset + length - payloadStart);
				break;
			case 0x4704: // Data insert
				dftDataInsert(data, payloadStart, offset + length - payloadStart);
				break;
			case 0x4611: // Get
				dftGetRequest();
				break;
			case 0x4112: // Close
				dftCloseRequest();
				break;
			default:
				log.warning("DFT: Unknown request code 0x" + Integer.toHexString(requestCode));
				// dftAbort keeps only the high byte of the code, so this abort goes out as 0x47
				// 0x08.
				dftAbort("Unknown DFT request", 0x4704);
				break;
		}
	}

	// =========================================================================
	// Open
	// =========================================================================

	private void dftOpenRequest(byte[] data, int sfOffset, int sfLength) {
		log.fine("DFT: Open request");

		int sfLenVal = ((data[sfOffset] & 0xFF) << 8) | (data[sfOffset + 1] & 0xFF);

		String nameBuf = "";
		// The name's position depends on the SF length, 35 or 41; any other length leaves the name
		// empty, so the open is treated as a file transfer.
		if (sfLenVal == 35 && sfOffset + 3 + 25 <= data.length) {
			nameBuf = extractName(data, sfOffset + 3 + 25, 7);
		} else if (sfLenVal == 41 && sfOffset + 3 + 31 <= data.length) {
			nameBuf = extractName(data, sfOffset + 3 + 31, 7);
		}

		if (OPEN_MSG.equalsIgnoreCase(nameBuf)) {
			this.messageFlag = true;
			log.info("DFT: Open request for message stream");
		} else {
			this.messageFlag = false;
			listener.onDftRunning();
		}

		// Each Open restarts record numbering at 1 and clears EOF, so a second open in one session
		// does not carry on the previous numbering.
		this.dftEof = false;
		this.recnum = 1L;

		dftOpenAck();
	}

	private String extractName(byte[] data, int start, int maxLen) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < maxLen && start + i < data.length; i++) {
			int b = data[start + i] & 0xFF;
			if (b == 0x00)
				break;
			char ch = translator.ebcdicToUnicode(b);
			sb.append(ch);
		}
		return sb.toString().trim();
	}

	private void dftOpenAck() {
		// 88 0005 D0 00 09
		ByteArrayOutputStream out = new ByteArrayOutputStream(6);
		out.write(0x88); // SFID
		out.write(0x00); // SFLen hi
		out.write(0x05); // SFLen lo
		out.write(0xD0); // flags
		out.write(0x00); // code hi
		out.write(0x09); // code lo
		input.sendStructuredFieldData(out.toByteArray());
	}

	// =========================================================================
	// Insert / DataInsert (host → workstation)
	// =========================================================================

	private void dftInsertRequest(byte[] data, int offset, int length) {
		log.fine("DFT: Insert");
		dftDataInsert(data, offset, length);
	}

	private void dftDataInsert(byte[] data, int offset, int length) {
		FTConfig config = listener.getConfig();

		// The message stream skips the user-abort check so the host's final message is still read
		// while an abort is pending.
		if (!messageFlag && listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
			dftAbort("Transfer cancelled by user", 0x4704);
			return;
		}

		int pos = offset + 2; // skip the request code
		int end = offset + length;

		while (pos < end) {
			// Any byte other than 0x61 starts a header. 0x6306 skips six bytes (code plus a 4-byte
			// record number), other codes skip two, and a lone trailing byte skips one.
			if ((data[pos] & 0xFF) != 0x61) {
				// Optional header ID
				if (pos + 1 < end) {
					int hdrCode16 = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
					if (hdrCode16 == 0x6306) {
						pos += 6; // record number header
						continue;
					} else if (hdrCode16 == 0xC080) {
						pos += 2; // ignore
						continue;
					} else {
						pos += 2; // unknown header
						continue;
					}
				} else {
					pos++;
					continue;
				}
			}

			if (pos + 3 > end)
				break;
			int dataLen = ((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF);
			// The record length counts the data plus five header bytes, as in the Get reply. For
			// example, 61 00 0A is followed by 5 data bytes.
			int actualDataLen = dataLen - 5;
			pos += 3;

			// A record whose length reaches past the SF end is not written; pos then moves past
			// end, so the loop stops and the ack is still sent.
			if (actualDataLen > 0 && pos + actualDataLen <= end) {
				if (messageFlag) {
					// Host message data (EBCDIC)
					dftDataAck();
					handleHostMessage(data, pos, actualDataLen);
					return;
				}

				// File data
				try {
					writeDownloadData(data, pos, actualDataLen, config);
					bytesTransferred += actualDataLen;
					listener.onBytesTransferred(bytesTransferred);
				} catch (IOException e) {
					dftAbort("Write error: " + e.getMessage(), 0x4704);
					return;
				}
			}
			// A length below 5 gives a negative actualDataLen; clamping it keeps pos moving
			// forward, since it has already moved by 3.
			pos += Math.max(0, actualDataLen);
		}

		dftDataAck();
	}

	private void handleHostMessage(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			int b = data[offset + i] & 0xFF;
			// The stop bytes are tested on the raw EBCDIC value, before translation.
			if (b == 0x00 || b == 0x24)
				break; // null or $
			char ch = translator.ebcdicToUnicode(b);
			sb.append(ch);
		}

		String msg = sb.toString().trim();
		log.info("DFT message: " + msg);

		// Completion keywords end the transfer successfully; error keywords or a
		// pending abort report an abort; any other message also counts as completion.
		String msgLower = msg.toLowerCase();
		// Completion keywords are tested first, so a message with both "complete" and "error"
		// counts as success. A message matching neither list also completes.
		if (msg.startsWith(END_TRANSFER)
				|| msgLower.contains("complete")
				|| msgLower.contains("transferred")
				|| msgLower.contains("success")) {
			listener.onTransferComplete(msg);
		} else if (listener.getCurrentState() == FTConstants.FTState.ABORT_SENT
				|| msgLower.contains("error")
				|| msgLower.contains("failed")
				|| msgLower.contains("abort")) {
			listener.onTransferAborted(msg.isEmpty() ? "Transfer aborted" : msg);
		} else {
			listener.onTransferComplete(msg);
		}
	}

	// =========================================================================
	// Data processing (ASCII / binary)
	// =========================================================================
	// writeDownloadData — host->local, called from dftDataInsert
	// =========================================================================

	private void writeDownloadData(byte[] data, int offset, int length, FTConfig config)
			throws IOException {
		// With no output stream the data is dropped, but the caller still counts it and acks it.
		if (outputStream == null)
			return;

		if (!config.isAscii()) {
			// Binary — write raw bytes
			outputStream.write(data, offset, length);
			return;
		}

		// ASCII mode — remapFlag controls whether printable bytes are remapped
		// through ASC2FT[] and the translator, or written as they are.

		for (int i = 0; i < length; i++) {
			int b = data[offset + i] & 0xFF; // raw FT byte from host

			// With crFlag, 0x0D and 0x1A are dropped from the received file and never reach the
			// remap.
			if (config.isCrFlag() && (b == 0x0D || b == 0x1A))
				continue;

			if (!config.isRemapFlag()) {
				outputStream.write(b);
				continue;
			}

			// Printable here means 0x20–0x7F, 0xA0–0xFF, or 0x9F. 0xFF is written as U+009F
			// instead of going through ASC2FT.
			if (b >= 0x20 && (b < 0x80 || b >= 0xA0 || b == 0x9F)) {
				// Printable — remap and write as UTF-8
				if (b == 0xFF)
					outputStream.write(String.valueOf('\u009F').getBytes(StandardCharsets.UTF_8));
				else {
					int ebc = FTConstants.ASC2FT[b & 0xff];
					char ch = translator.ebcdicToUnicode(ebc);
					outputStream.write(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
				}
			} else {
				// Control character — written as its own char, no remap
				outputStream.write(String.valueOf((char) b).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	// =========================================================================
	// Get (workstation → host)
	// =========================================================================

	private void dftGetRequest() {
		FTConfig config = listener.getConfig();

		log.fine("DFT: Get");

		if (!messageFlag && listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
			dftAbort("Transfer cancelled by user", 0x4611);
			return;
		}

		int bufferSize = config.getDftBufferSize();
		// The buffer size must be at least 27, or the array size is negative. For example, 4096
		// gives reads of up to 4069 bytes.
		int numbytes = bufferSize - 27;
		byte[] readBuf = new byte[numbytes];

		int totalRead = 0;
		try {
			while (!dftEof && totalRead < numbytes) {
				// Byte-at-a-time reading is needed only when CR or remap handling applies.
				// Otherwise ASCII files are bulk-read like binary ones.
				if (config.isAscii() && (config.isRemapFlag() || config.isCrFlag())) {
					// dftAsciiRead — byte-at-a-time
					int b = dftAsciiRead(config);
					if (b == -1) {
						dftEof = true;
						break;
					}
					readBuf[totalRead++] = (byte) b;
				} else {
					// binary bulk read
					if (inputStream == null) {
						dftEof = true;
						break;
					}
					int n = inputStream.read(readBuf, totalRead, numbytes - totalRead);
					if (n <= 0) {
						dftEof = true;
						break;
					}
					totalRead += n;
				}
			}
		} catch (IOException e) {
			dftAbort("Read error: " + e.getMessage(), 0x4611);
			return;
		}

		// Build SF response
		ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
		out.write(0x88); // SFID

		// SF length — fill in after
		int sfLenPos = out.size();
		out.write(0x00);
		out.write(0x00);

		out.write(0xD0); // flags

		// Zero bytes read produces the EOF reply. dftEof stays set, so every later Get also
		// answers with EOF.
		if (totalRead > 0) {
			// DFT Normal Response: 88 xxxx D0 4605 6306 rrrrrrrr C080 61 llll data
			log.fine("DFT: > GetReply rec=" + recnum + " " + totalRead + " bytes");
			out.write(0x46);
			out.write(0x05); // response code 0x4605
			out.write(0x63); // record number header
			out.write(0x06); // header length (6 bytes)
			// Put record number (4 bytes big-endian)
			out.write((int) ((recnum >> 24) & 0xFF));
			out.write((int) ((recnum >> 16) & 0xFF));
			out.write((int) ((recnum >> 8) & 0xFF));
			out.write((int) (recnum & 0xFF));
			// The record number advances only on data replies, never on EOF.
			recnum++;
			out.write(0xC0);
			out.write(0x80);
			out.write(0x61); // data insert record ID
			// 2-byte data field length (totread + 5)
			int dataFieldLen = totalRead + 5;
			out.write((dataFieldLen >> 8) & 0xFF);
			out.write(dataFieldLen & 0xFF);
			out.write(readBuf, 0, totalRead);
			bytesTransferred += totalRead;
		} else {
			// DFT EOF Response: 88 xxxx D0 4608 6904 2200
			log.fine("DFT: > GetReply EOF");
			out.write(0x46);
			out.write(0x08); // response code 0x4608
			out.write(0x69);
			out.write(0x04);
			out.write(0x22);
			out.write(0x00);
			dftEof = true;
		}

		// Fill SF length = total bytes - 1 (excluding SFID byte)
		byte[] result = out.toByteArray();
		// The outbound SF starts with 0x88, and the length counts every byte after it. The 10-byte
		// EOF reply gets 0x0009.
		int sfLen = result.length - 1;
		result[sfLenPos] = (byte) ((sfLen >> 8) & 0xFF);
		result[sfLenPos + 1] = (byte) (sfLen & 0xFF);

		// Save for readModified retransmit
		dftSaveBuf = result.clone();
		dftSaveBufLen = result.length;

		input.sendStructuredFieldData(result);
		listener.onBytesTransferred(bytesTransferred);
	}

	/**
	 * DFT ASCII read — reads one character, turns an LF not preceded by CR into
	 * CR when crFlag is set, and applies the optional FT remap. Returns the
	 * converted value or -1 at EOF. When remapFlag is set, 0x9F is sent as
	 * EBCDIC 0xFF before the FT2ASC lookup.
	 */
	private int dftAsciiRead(FTConfig config) throws IOException {
		if (inputStream == null)
			return -1;

		int c = inputStream.read();
		if (c == -1)
			return -1;

		// crFlag handling.
		if (config.isCrFlag() && !lastCr && c == '\n') {
			// Convert a bare LF into CR.
			lastCr = false;
			int rEbc = translator.unicodeToEbcdic('\r');
			// If the translator cannot map CR, 0x0D is used.
			if (rEbc < 0)
				rEbc = 0x0d;
			return config.isRemapFlag() ? FTConstants.FT2ASC[rEbc & 0xFF] : rEbc;
		}
		lastCr = (c == '\r');

		if (!config.isRemapFlag()) {
			// Pass through as EBCDIC unsigned byte — no remap.
			int ebc = translator.unicodeToEbcdic((char) c);
			// Without remap the EBCDIC value goes out directly, and unmappable characters become
			// EBCDIC space 0x40.
			return ebc >= 0 ? ebc : 0x40; // space fallback
		}

		int ebc;
		// Each input byte is treated as one character code from 0 to 255; multi-byte encodings are
		// not combined.
		if (c < 0x20 || (c >= 0x80 && c < 0x9f)) {
			// Control characters and high ASCII — direct lookup in ASC2FT table
			ebc = FTConstants.ASC2FT[c & 0xff];
		} else if (c == 0x9f) {
			// map to EBCDIC 0xFF
			ebc = 0xFF;
		} else {
			// Normal printable character — convert Unicode to EBCDIC
			ebc = translator.unicodeToEbcdic((char) c);
		}
		if (ebc < 0)
			ebc = 0x40; // space fallback
		return FTConstants.FT2ASC[ebc & 0xFF];
	}

	// =========================================================================
	// Close
	// =========================================================================

	private void dftCloseRequest() {
		log.fine("DFT: Close");

		// Send close acknowledge: 88 0005 D0 4109
		ByteArrayOutputStream out = new ByteArrayOutputStream(6);
		out.write(0x88);
		out.write(0x00);
		out.write(0x05);
		out.write(0xD0);
		out.write(0x41);
		out.write(0x09);
		input.sendStructuredFieldData(out.toByteArray());

		// A close ends a non-message transfer successfully.
		if (!messageFlag) {
			log.info("DFT: File transfer completed on close request ("
					+ bytesTransferred + " bytes)");
			listener.onTransferComplete(null);
		}
	}

	// =========================================================================
	// Data acknowledge
	// =========================================================================

	private void dftDataAck() {
		// 88 0005 D0 4705
		ByteArrayOutputStream out = new ByteArrayOutputStream(6);
		out.write(0x88);
		out.write(0x00);
		out.write(0x05);
		out.write(0xD0);
		out.write(0x47);
		out.write(0x05);
		input.sendStructuredFieldData(out.toByteArray());
	}

	// =========================================================================
	// Abort
	// =========================================================================

	private void dftAbort(String message, int code) {
		log.warning("DFT: ABORT — " + message);

		// DFT ABORT: 88 0009 D0 cc08 6904 0100 (cc = high byte of code)
		ByteArrayOutputStream out = new ByteArrayOutputStream(10);
		out.write(0x88);
		out.write(0x00);
		out.write(0x09);
		out.write(0xD0);
		// Only the high byte of the code is sent, so 0x4611 gives 0x46 and 0x4704 gives 0x47; the
		// 0x08 that follows is fixed.
		out.write((code >> 8) & 0xFF); // high byte of code
		out.write(0x08);
		out.write(0x69);
		out.write(0x04);
		out.write(0x01);
		out.write(0x00);
		input.sendStructuredFieldData(out.toByteArray());

		listener.onTransferAborted(message);
	}

	// =========================================================================
	// Retransmit
	// =========================================================================

	/**
	 * Retransmit the last DFT get buffer, if one was saved.
	 */
	public void readModified() {
		// Nothing is sent before the first Get or after cleanup, because both leave the saved
		// buffer null.
		if (dftSaveBuf != null && dftSaveBufLen > 0) {
			log.fine("DFT: Retransmitting saved buffer");
			input.sendStructuredFieldData(dftSaveBuf);
		}
	}
}
