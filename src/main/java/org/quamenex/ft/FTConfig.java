package org.quamenex.ft;

/**
 * File Transfer configuration.
 *
 * Holds the parameters for an IND$FILE transfer and builds the
 * command string to send to the host (see buildCommand()).
 */
public class FTConfig {
	
	/* Constants used for the transfer parameters */
	public enum Direction { RECEIVE, SEND }
	public enum HostType { TSO, CMS, CICS }
	public enum TransferMode { ASCII, BINARY }
	public enum CrAction { ADD, REMOVE, KEEP }
	public enum ExistAction { KEEP, REPLACE, APPEND }
	public enum RecordFormat { DEFAULT, FIXED, VARIABLE, UNDEFINED }
	public enum AllocationUnit { DEFAULT, TRACKS, CYLINDERS, AVBLOCK }

	/** File on host (mainframe) */
	private String hostFilename;

	/** File on local (client) machine */
	private String localFilename;

	/** Transfer direction */
	private Direction direction = Direction.RECEIVE;

	/** Host system type */
	private HostType hostType = HostType.TSO;

	/** Transfer mode */
	private TransferMode transferMode = TransferMode.ASCII;

	/** CR/LF handling for ASCII transfers */
	private CrAction crAction = CrAction.REMOVE;

	/** Remap flag */
	private boolean remapFlag = true;

	/** Action if host file already exists */
	private ExistAction existAction = ExistAction.KEEP;

	/** Record format (send only, will be unused if host type is CICS) */
	private RecordFormat recfm = RecordFormat.DEFAULT;

	/** Allocation units (send only, will be unused if host type is CMS or CICS) */
	private AllocationUnit units = AllocationUnit.DEFAULT;

	/** Logical record length (send only, will be unused if host type is CICS) */
	private int lrecl = 0;

	/** Block size in bytes (send only, will be unused if host type is CMS or CICS) */
	private int blksize = 0;

	/** Primary space allocation (send only, will be unused if host type is CMS or CICS) */
	private int primarySpace = 0;

	/** Secondary space allocation (send only, will be unused if host type is CMS or CICS) */
	private int secondarySpace = 0;

	/** Avblock value (send only, will be unused if UNITS is not AVBLOCK) */
	private int avblock = 0;

	/** Default buffer size */
	private int dftBufferSize = 4096;

	/** Other options (one line) */
	private String otherOptions = null;

	/* ===== High-level helpers ===== */

	/** Is this a receive? */
	public boolean isReceive() {
		return this.direction == Direction.RECEIVE;
	}

	/** Is this a send? */
	public boolean isSend() {
		return this.direction == Direction.SEND;
	}

	/** Is the transfer in ASCII mode? */
	public boolean isAscii() {
		return this.transferMode == TransferMode.ASCII;
	}

	/** Is the transfer in binary mode? */
	public boolean isBinary() {
		return this.transferMode == TransferMode.BINARY;
	}

	/** Should LF handling add or remove CR? */
	public boolean isCrFlag() {
		// True for both ADD and REMOVE, and always false in binary mode.
		return isAscii() && this.crAction != CrAction.KEEP;
	}

	/** Does the user want to append to the host file? */
	public boolean isAppend() {
		return this.existAction == ExistAction.APPEND;
	}

	/** Does the user want to overwrite the host file? */
	public boolean isOverwrite() {
		return this.existAction == ExistAction.REPLACE;
	}

	/* ===== Getters and setters ===== */

	public String getHostFilename() { return hostFilename; }
	public void setHostFilename(String hostFilename) { this.hostFilename = hostFilename; }

	public String getLocalFilename() { return localFilename; }
	public void setLocalFilename(String localFilename) { this.localFilename = localFilename; }

	public Direction getDirection() { return direction; }
	public void setDirection(Direction direction) { this.direction = direction; }

	public HostType getHostType() { return hostType; }
	public void setHostType(HostType hostType) { this.hostType = hostType; }

	public TransferMode getTransferMode() { return transferMode; }
	public void setTransferMode(TransferMode transferMode) { this.transferMode = transferMode; }

	public CrAction getCrAction() { return crAction; }
	public void setCrAction(CrAction crAction) { this.crAction = crAction; }

	public boolean isRemapFlag() { return remapFlag; }
	public void setRemapFlag(boolean remapFlag) { this.remapFlag = remapFlag; }

	public ExistAction getExistAction() { return existAction; }
	public void setExistAction(ExistAction existAction) { this.existAction = existAction; }

	public RecordFormat getRecfm() { return recfm; }
	public void setRecfm(RecordFormat recfm) { this.recfm = recfm; }

	public AllocationUnit getUnits() { return units; }
	public void setUnits(AllocationUnit units) { this.units = units; }

	public int getLrecl() { return lrecl; }
	public void setLrecl(int lrecl) { this.lrecl = lrecl; }

	public int getBlksize() { return blksize; }
	public void setBlksize(int blksize) { this.blksize = blksize; }

	public int getPrimarySpace() { return primarySpace; }
	public void setPrimarySpace(int primarySpace) { this.primarySpace = primarySpace; }

	public int getSecondarySpace() { return secondarySpace; }
	public void setSecondarySpace(int secondarySpace) { this.secondarySpace = secondarySpace; }

	public int getAvblock() { return avblock; }
	public void setAvblock(int avblock) { this.avblock = avblock; }

	public int getDftBufferSize() { return dftBufferSize; }
	/**
	 * For example, 100 becomes 256 and 50000 becomes 32768.
	 */
	public void setDftBufferSize(int dftBufferSize) {
		/* Clamp to the range 256 to 32768 */
		this.dftBufferSize = Math.max(256, Math.min(32768, dftBufferSize));
	}

	public String getOtherOptions() { return otherOptions; }
	public void setOtherOptions(String otherOptions) {
		// Blank input is stored as null so buildCommand() treats it as absent; otherwise the
		// trimmed text is kept.
		this.otherOptions = (otherOptions == null || otherOptions.trim().isEmpty())
			? null : otherOptions.trim();
	}

	/* ===== Boolean setters ===== */

	/** Set append option (forces existAction to APPEND if true) */
	public void setAppend(boolean append) {
		// Passing false leaves existAction as it was and does not undo an earlier APPEND.
		if (append) {
			this.existAction = ExistAction.APPEND;
		}
	}

	/** Set overwrite option (forces existAction to REPLACE if true) */
	public void setOverwrite(boolean overwrite) {
		// As with setAppend, false does not reset existAction.
		if (overwrite) {
			this.existAction = ExistAction.REPLACE;
		}
	}

	/** Set receive mode (true = RECEIVE, false = SEND) */
	public void setReceive(boolean receive) {
		this.setDirection(receive ? Direction.RECEIVE : Direction.SEND);
	}

	/** Set ASCII mode (true = ASCII, false = BINARY) */
	public void setAscii(boolean ascii) {
		this.setTransferMode(ascii ? TransferMode.ASCII : TransferMode.BINARY);
	}

	/** Set CR (true = REMOVE, false = KEEP) */
	public void setCrFlag(boolean cr) {
		// True always maps to REMOVE, never ADD; ADD is reachable only through setCrAction.
		this.setCrAction(cr ? CrAction.REMOVE : CrAction.KEEP);
	}

	/** Set record format from a string (F/V/U or RECFM names). */
	public void setRecfm(String r) {
		if (r == null || r.trim().isEmpty()) {
			this.recfm = RecordFormat.DEFAULT;
		} else {
			String u = r.trim().toUpperCase();
			// Matching is case-insensitive and by prefix, so "fixed" and "VARIABLE" are accepted.
			// "FB" matches nothing and falls back to DEFAULT.
			if (u.equals("F") || u.startsWith("FIXED")) {
				this.recfm = RecordFormat.FIXED;
			} else if (u.equals("V") || u.startsWith("VAR")) {
				this.recfm = RecordFormat.VARIABLE;
			} else if (u.equals("U") || u.startsWith("UNDEF")) {
				this.recfm = RecordFormat.UNDEFINED;
			} else {
				this.recfm = RecordFormat.DEFAULT;
			}
		}
	}

	/** Set lrecl from a string; invalid values give 0. */
	public void setLrecl(String l) {
		// Only NumberFormatException is caught, so a null argument raises the exception from
		// trim() instead of giving 0.
		try {
			this.lrecl = Integer.parseInt(l.trim());
		} catch (NumberFormatException e) {
			this.lrecl = 0;
		}
	}

	/** Set blksize from a string; invalid values give 0. */
	public void setBlksize(String b) {
		try {
			this.blksize = Integer.parseInt(b.trim());
		} catch (NumberFormatException e) {
			this.blksize = 0;
		}
	}

	/** Set space from a string like "10,2". */
	public void setSpace(String s) {
		if (s == null || s.trim().isEmpty()) {
			return;
		}
		// "10,2" sets primary 10 and secondary 2, and "10" leaves secondary unchanged. "10,x" sets
		// primary 10 and keeps the old secondary. "x,2" changes neither, because parsing stops at
		// the first failure.
		String[] parts = s.split(",");
		try {
			if (parts.length > 0) {
				this.primarySpace = Integer.parseInt(parts[0].trim());
			}
			if (parts.length > 1) {
				this.secondarySpace = Integer.parseInt(parts[1].trim());
			}
		} catch (NumberFormatException e) {
			/* Ignore invalid values */
		}
	}

	/** Set other options (alias for setOtherOptions). */
	public void setOptions(String opts) {
		this.setOtherOptions(opts);
	}

	/**
	 * Validate the config. Returns null if OK, or an error message.
	 */
	public String validate() {
		// Checks run in order and the first failure is returned. The allocation checks apply only
		// to a TSO send.
		if (this.hostFilename == null || this.hostFilename.trim().isEmpty()) {
			return "Host file name is required";
		}
		if (this.localFilename == null || this.localFilename.trim().isEmpty()) {
			return "Local file name is required";
		}
		if (this.hostType == HostType.TSO && this.isSend()) {
			if (this.units != AllocationUnit.DEFAULT) {
				if (this.primarySpace <= 0) {
					return "Primary space is required when allocation is specified";
				}
			}
			if (this.units == AllocationUnit.AVBLOCK && this.avblock <= 0) {
				return "Avblock value is required when allocation is AVBLOCK";
			}
		}
		return null;
	}

	/**
	 * Build the IND$FILE command string to send to the host.
	 *
	 * For CMS and CICS the options follow an opening parenthesis;
	 * for TSO the options are space-separated.
	 */
	public String buildCommand() {
		StringBuilder cmd = new StringBuilder();
		cmd.append("IND$FILE ");
		cmd.append(this.isReceive() ? "GET " : "PUT ");
		cmd.append(this.hostFilename != null ? this.hostFilename.trim() : "");

		StringBuilder opts = new StringBuilder();

		/* Transfer mode and CR/LF options */
		if (this.isAscii()) {
			opts.append("ASCII");
		} else if(this.hostType == HostType.CICS) {
			opts.append("BINARY");
		}

		// ADD and REMOVE both produce the same CRLF keyword; only KEEP suppresses it. NOCRLF is
		// written only for CICS in binary mode.
		if(this.isAscii() && this.isCrFlag()) {
			if(opts.length() > 0)
				opts.append(" ");
			opts.append("CRLF");
		} else if(this.hostType == HostType.CICS && !this.isAscii()) {
			if(opts.length() > 0)
				opts.append(" ");
			opts.append("NOCRLF");
		}
		if (this.isAppend() && this.isSend()) {
			if (opts.length() > 0)	
				opts.append(" ");
			opts.append("APPEND");
		}

		if (this.isSend()) {
			/* Variable parameters (when uploading to a TSO host) */
			if (this.hostType == HostType.TSO) {

				/* Record format, logical record length and block size */
				if (this.recfm != RecordFormat.DEFAULT) {
					if (opts.length() > 0) {
						opts.append(" ");
					}
					opts.append("RECFM(");
					switch (this.recfm) {
						case FIXED:
							opts.append("F");
							break;
						case VARIABLE:
							opts.append("V");
							break;
						case UNDEFINED:
							opts.append("U");
							break;
					}
					opts.append(")");
					// LRECL and BLKSIZE are emitted only inside the RECFM branch, so they have no
					// effect while recfm is DEFAULT. Zero or negative values are left out.
					if (this.lrecl > 0) {
						opts.append(" LRECL(").append(this.lrecl).append(")");
					}
					if (this.blksize > 0) {
						opts.append(" BLKSIZE(").append(this.blksize).append(")");
					}
				}

				/* Allocation units and space */
				if (this.units != AllocationUnit.DEFAULT) {
					if (opts.length() > 0) {
						opts.append(" ");
					}
					// The primary quantity is written even when it is 0; validate() is what
					// rejects a non-positive primary once units are set for a TSO send. The
					// secondary is omitted unless positive.
					opts.append("SPACE(").append(this.primarySpace);
					if (this.secondarySpace > 0) {
						opts.append(",").append(this.secondarySpace);
					}
					opts.append(")");
					switch (this.units) {
						case TRACKS:
							opts.append(" TRACKS");
							break;
						case CYLINDERS:
							opts.append(" CYLINDERS");
							break;
						case AVBLOCK:
							opts.append(" AVBLOCK(").append(this.avblock).append(")");
							break;
					}
				}
			} else if (hostType == HostType.CMS) {
				/* When uploading to CMS, RECFM and LRECL use a
				 * different syntax than TSO; CMS has only F and V. */
				if (this.recfm == RecordFormat.FIXED || this.recfm == RecordFormat.VARIABLE) {
					if (opts.length() > 0) {
						opts.append(" ");
					}
					opts.append("RECFM ");
					switch (this.recfm) {
						case FIXED:
							opts.append("F");
							break;
						case VARIABLE:
							opts.append("V");
							break;
					}
					if (this.lrecl > 0) {
						opts.append(" LRECL ").append(this.lrecl);
					}
				}
			}
		}

		/* Other options (one line) */
		if (this.otherOptions != null && !this.otherOptions.trim().isEmpty()) {
			if (opts.length() > 0) {
				opts.append(" ");
			}
			opts.append(this.otherOptions.trim());
		}

		// For a TSO send of A.B in ASCII with REMOVE, FIXED, lrecl 80, TRACKS and space 10,2, the
		// result is "IND$FILE PUT A.B ASCII CRLF RECFM(F) LRECL(80) SPACE(10,2) TRACKS". For CMS
		// the same options would follow " (" with no closing parenthesis.
		if (opts.length() > 0) {
			/* CMS and CICS options follow an opening parenthesis;
			 * TSO options are separated by a space. */
			if(this.hostType != HostType.TSO) {
				cmd.append(" (").append(opts.toString());
			} else {
				cmd.append(" ").append(opts.toString());
			}
		}
		
		// Trimming drops the trailing space left after "GET " or "PUT " when the host file name is
		// null or blank.
		return cmd.toString().trim();
	}

}
