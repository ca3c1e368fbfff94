package com.wn.retail.jpos113.dcal;

/** Class that parses the data send from USB MRS device. */
public class MSRUSBDataParser {

	private static class Track {
		private static final int ERROR_START_SENTINEL = -1;
		private static final int ERROR_LRC_PAR = -2;
		private static final int ERROR_UNKNOWN = -3;
		private static final int ERROR_END_SENTINEL = -4;
		private static final int ENDSENTINEL = 0x3F;

		private int status = ERROR_UNKNOWN;
		private byte data[] = new byte[0];
		private final int maxTrackLength;

		public Track(int maxTrackLength) {
			this.maxTrackLength = maxTrackLength;
		}

		/** Parses the tracks data sent by the device and populates the tracks.
		 * Expected track content: [track status (1 byte 0x30)] [DATA] [ETX (1 byte 0x3F)]
		 * The end sentinel (ETX) might be missing.
		 * 
		 * @param lastIndex the last valid index in <code>data</code>.
		 * @param ignoreStartSentinalError
		 * 			<code>true</code> if start sentinel errors should be ignored; <code>false</code>, otherwise.
		 * @param ignoreEndSentinalError
		 * 			<code>true</code> if end sentinel errors should be ignored; <code>false</code>, otherwise.
		 * @return number of data bytes occurred in this track */
		public int updateTrackData(byte[] data, int offset, int lastIndex, boolean ignoreStartSentinalError,
				boolean ignoreEndSentinalError) throws IllegalArgumentException {
			// Reset before validating, so a thrown exception leaves this track empty with
			// ERROR_UNKNOWN.
			status = ERROR_UNKNOWN;
			this.data = new byte[0];

			if (data == null) {
				throw new IllegalArgumentException("parameter 'data' must not be null");
			}

			if ((offset < 0) || (offset >= data.length)) {
				throw new IllegalArgumentException("invalid offset=" + offset + " for data.length=" + data.length);
			}

			if ((lastIndex < 0) || (lastIndex >= data.length) || (offset > lastIndex)) {
				throw new IllegalArgumentException("invalid lastIndex=" + lastIndex + " for data.length=" + data.length
						+ ", offset=" + offset);
			}

			if (data[offset] == 0x30) {
				offset++;
				// Scans at most maxTrackLength + 1 bytes, so a track may hold maxTrackLength
				// characters plus the end sentinel.
				for (int i = offset; (i < data.length) && (i <= lastIndex) && (i - offset <= maxTrackLength); ++i) {
					if (data[i] == ENDSENTINEL) {
						this.data = new byte[i - offset + 1];
						System.arraycopy(data, offset, this.data, 0, this.data.length);
						// Status is set to the stored length including the sentinel, so any
						// positive status means data is present.
						status = this.data.length;
						return this.data.length;
					}
				}
				if (ignoreEndSentinalError) {
					// The data runs from offset to lastIndex inclusive.
					int dataLength  = lastIndex - offset + 1;
					if (dataLength > maxTrackLength) {
						dataLength = maxTrackLength;
					}
					this.data = new byte[dataLength + 1];
					System.arraycopy(data, offset, this.data, 0, this.data.length - 1);
					this.data[this.data.length - 1] = ENDSENTINEL;
					status = this.data.length;
					// The appended sentinel is not counted, because it was not read from the
					// input.
					return this.data.length - 1;
				}
				status = ERROR_END_SENTINEL;
			} else if (data[offset] == 0x31) {
				// With errors ignored, status 0 marks the track as having no data rather than as
				// failed.
				status = ignoreStartSentinalError ? 0 : ERROR_START_SENTINEL;
			} else if (data[offset] == 0x32) {
				status = ERROR_LRC_PAR;
			} else {
				status = ERROR_UNKNOWN;
			}
			return 0;
		}
	}

	/** Parses data coming from the device and returns DeviceService JPOS MSRData
	 * for a certain track including the STARTSENTINEL and the ENDSENTINEL. A DeviceService track is structured as: 
	 * [Track Status 1 Byte][Track Data N Bytes]. <BR>If <code>Track Status</code> is negative it indicates the error happened.<BR> 
	 * 
	 * @param data
	 * 		Holds the device data that contains the track data send to the host.
	 * @param offset
	 * 		The index of the first valid byte in <code>data</code>, must be 0 or greater.
	 * @param len
	 * 		The number of valid bytes in <code>data</code>, offset + len must be less than or equal
	 * 		to <code>data.length</code>, the data is [1 byte msr length][3 zero bytes][Variable Track Data length]
	 * 		The msr length is taken from the first byte and must not exceed <code>len</code>.
	 * @param ignoreStartSentinalErrors
	 * 			if <code>true</code> missing start sentinel errors are ignored, otherwise they are handles as <code>ERROR_START_SENTINEL</code>.
	 * @param ignoreEndSentinalError
	 * 			if <code>true</code> missing end sentinel errors are ignored, otherwise they are handles as <code>ERROR_END_SENTINEL</code>.	
	 * @return Byte array as specified above for track data, never returns <code>null</code>.
	 * @throws IllegalArgumentException
	 * 		If input data does not meet expectations. */
	public static byte[] parseMsrData(byte[] data, int offset, int len, boolean ignoreStartSentinalErrors,
			boolean ignoreEndSentinalError) throws IllegalArgumentException {
		if (data == null) {
			throw new IllegalArgumentException("parameter 'data' must not be null");
		}

		if ((offset < 0) || (offset >= data.length)) {
			throw new IllegalArgumentException("invalid offset=" + offset + " for data.length=" + data.length);
		}

		if ((len < offset + 4) || (len + offset > data.length)) {
			throw new IllegalArgumentException("invalid length=" + len + " for data.length=" + data.length + ", offset="
					+ offset);
		}

		// Mask to read the length byte as unsigned, 0 to 255.
		int msr_len = data[offset] & 0xFF;

		if ((msr_len < 1) || (msr_len > len)) {
			throw new IllegalArgumentException("msr data length mismatch: msr_len==" + msr_len + ", offset=" + offset
					+ ", len=" + len);
		}
		// expected header '0' at offset + 1, offset + 2 and offset + 3
		if ((data[offset + 1] != 0) || (data[offset + 2] != 0) || (data[offset + 3] != 0)) {
			throw new IllegalArgumentException("msr data unexpected header ...");
		}

		// Per-track maximum lengths, in the order track 1, 2, 3.
		Track tracks[] = new Track[] { new Track(79), new Track(40), new Track(107) };

		boolean fatalError = false; // stop further parsing if there is a fatal problem
		// msr_len counts from offset and includes the length byte and the three zero header bytes,
		// so track data starts at offset + 4.
		for (int i = 4 + offset; i < msr_len + offset; i++) {
			switch ((0xff & data[i])) {
			case 0x31: // Track 1
			case 0x32: // Track 2
			case 0x33: // Track 3
			{
				// Maps track ids 0x31, 0x32 and 0x33 to indexes 0, 1 and 2.
				int trackIndex = (0xff & data[i]) - 0x31;
				i++;
				// Skip the track id so the index points at the status byte; adding the returned
				// count (which includes the end sentinel) leaves it on the sentinel, and the
				// loop's increment then reaches the next track id.
				i += tracks[trackIndex].updateTrackData(data, i, msr_len + offset - 1,
						ignoreStartSentinalErrors, ignoreEndSentinalError);
				// Without an end sentinel the end of this track is unknown, so no later track id
				// can be located.
				if (tracks[trackIndex].status == Track.ERROR_END_SENTINEL) {
					fatalError = true; // stop further parsing due to missing end sentinel
				}
				break;
			}
			default: // unknown
				fatalError = true; // stop further parsing due because of unknown byte in data
				break;
			}
			if (fatalError) {
				break;
			}
		}

		return buildDeviceServiceTrackData(tracks);
	}

	/** Builds a DeviceService JPOS MSRData for a certain track including the STARTSENTINEL
	 * and the ENDSENTINEL. A DeviceService track is structured as:
	 * [Track Status 1 Byte][Track Data N Bytes]. <BR>If <code>Track Status</code>
	 * is negative it indicates the error happened.<BR>
	 *
	 * @param tracks tracks
	 * @return device service track data byte buffer. Never <code>null</code>. */
	private static byte[] buildDeviceServiceTrackData(Track tracks[]) {
		int offs = 0;
		// One byte for the track count plus one status byte per track; e.g. tracks holding 10, 0
		// and 5 bytes give 19 bytes.
		byte ret[] = new byte[4 + tracks[0].data.length + tracks[1].data.length + tracks[2].data.length];
		ret[offs++] = 3;
		for (int i = 1; i <= 3; ++i) {
			// Negative error codes are stored as their byte value, e.g. -4 as 0xFC.
			ret[offs++] = (byte) tracks[i - 1].status;
			// Only tracks with a positive status carry data; for all others the data array is
			// empty, which keeps the buffer size exact.
			if (tracks[i - 1].status > 0) {
				System.arraycopy(tracks[i - 1].data, 0, ret, offs, tracks[i - 1].data.length);
				offs += tracks[i - 1].data.length;
			}
		}
		return ret;
	}

	/** Returns a String representation of the provided throwable and all it's nested 
	 * throwables. 
	 * 
	 * @param t
	 * 			The Throwable object to log.
	 * @return
	 * 		A multi line String representation of the input throwable object. */
	public static String exceptionToString(Throwable t) {
		StringBuffer sb = new StringBuffer();
		sb.append("Exception:\n");
		Throwable current = t;
		// Follows the cause chain until getCause returns null.
		for(int idx = 0; current != null; idx++) {
			if (idx != 0) {
				sb.append("Caused by: ");
			}
			sb.append(current.toString());
			sb.append("\n");
			StackTraceElement[] elements = current.getStackTrace();
			for (int i = 0; i < elements.length; i++ ) {
				sb.append( "         " );
				sb.append( elements[i].toString() );
				sb.append( "\n" );
			}
			current=current.getCause();
		}
		return sb.toString();
	}

}
