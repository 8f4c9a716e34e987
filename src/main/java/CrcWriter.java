/**
 * Computes the standard CRC-32 of a chunk held in a byte array and writes it in place, using a
 * 256-entry table that the first constructor call builds and every instance shares. writeCrc reads
 * the chunk length stored before the data. When a marker index is given, it may first overwrite
 * the last four data bytes with a fixed marker value. It then stores the checksum big-endian right
 * after the data.
 */
public final class CrcWriter {
	private static long[] crcTable = null;
	private static long[] markers = new long[]{
		-1638154528L, 1151900489L, 313440100L, 1307893836L, -1874777384L, -1454589669L, -569704053L
	};

	public CrcWriter() {
		// The table is static, so only the first construction fills it, and crc32 relies on that
		// having happened.
		if (crcTable == null) {
			crcTable = new long[256];

			for (int n = 0; n < 256; n++) {
				long c = n;

				for (int k = 0; k < 8; k++) {
					// Reflected polynomial step, run once per bit: shift right, and XOR in the
					// polynomial when the dropped low bit was set.
					c = (c & 1L) != 0L ? 0xEDB88320L ^ c >> 1 : c >> 1;
				}

				crcTable[n] = c;
			}
		}

	}

	private static long crc32(byte[] data, int off, int len) {
		long crc = 0xFFFFFFFFL;

		for (int n = 0; n < len; n++) {
			// Masking with 255 removes the sign extension of the signed byte before it indexes the
			// table.
			crc = crcTable[(int) ((crc ^ data[off + n]) & 255L) & 255] ^ crc >> 8;
		}

		return crc ^ 0xFFFFFFFFL;
	}

	// The chunk's 4-byte length sits 8 bytes before its data and the 4-byte type just before it;
	// the CRC covers type and data and is stored right after the data.
	public final void writeCrc(int offset, byte[] data, int markerIndex) {
		int pos = offset;
		// Big-endian read: bytes 00 00 00 0D give length 13, so the CRC lands at offset+13 through
		// offset+16.
		int length = (data[pos - 8] & 255) << 24 | (data[pos - 7] & 255) << 16 | (data[pos - 6] & 255) << 8 | data[pos - 5] & 255;
		// The marker is written before the CRC is computed, so the checksum covers it.
		if (markerIndex != -1 && pos > 180) {
			data[pos + length - 4] = (byte) ((int) (markers[markerIndex] >>> 24 & 255L));
			data[pos + length - 3] = (byte) ((int) (markers[markerIndex] >>> 16 & 255L));
			data[pos + length - 2] = (byte) ((int) (markers[markerIndex] >>> 8 & 255L));
			data[pos + length - 1] = (byte) ((int) (markers[markerIndex] & 255L));
		}

		// Starting at pos-4 takes in the four type bytes, which is why four is added to the
		// length.
		long crc = crc32(data, pos - 4, length + 4);
		data[pos + length] = (byte) ((int) (crc >>> 24 & 255L));
		data[pos + length + 1] = (byte) ((int) (crc >>> 16 & 255L));
		data[pos + length + 2] = (byte) ((int) (crc >>> 8 & 255L));
		data[pos + length + 3] = (byte) ((int) (crc & 255L));
	}
}
