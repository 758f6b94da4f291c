/*
 * Decodes 4-bit IMA ADPCM nibbles to unsigned 8-bit PCM. The predictor and step index are static,
 * so consecutive packets continue one stream. Calls on the shared state are serialized through the
 * synchronized decodeAdpcm.
 */
package com.taltavel.tenmonthbaby.utils;

/**
 * IMA ADPCM decoder for the monitor's sound packets. The decoder state runs on from packet to
 * packet, as the monitor's encoder does.
 */
public class ADPCM {
	/** The packet header (55 AA 08) ahead of the sound data. */
	private static final int HEADER_LENGTH = 3;

	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8 };

	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14,
			16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
			73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253,
			279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876,
			963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
			2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
			7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
			20350, 22385, 24623, 27086, 29794, 32767 };

	/**
	 * Both start at 0, so the first step size is STEP_TABLE[0] = 7. They are never reset by this
	 * class.
	 */
	private static int predicted = 0;
	private static int index = 0;

	/**
	 * Decodes the data bytes of the packet at start, low nibble first, into unsigned 8-bit PCM.
	 * 
	 * @param out
	 *            PCM output, written from outPos
	 * @param packet
	 *            buffer holding the packet
	 * @param start
	 *            where the packet starts
	 * @param dataLength
	 *            data bytes after the header
	 * @param packetLength
	 *            length of the whole packet
	 * @return the number of PCM bytes written, two per data byte
	 */
	public static synchronized int decodeAdpcm(byte[] out, int outPos,
			byte[] packet, int start, int dataLength, int packetLength) {
		int pos = start + HEADER_LENGTH;
		// Clamps the data to the packet, so a dataLength larger than the packet is cut short. out
		// must have room for 2 × (end − pos) bytes from outPos.
		int end = Math.min(pos + dataLength, start + packetLength);
		int written = 0;
		for (; pos < end; pos++) {
			out[outPos + written++] = decode(packet[pos] & 0x0f);
			out[outPos + written++] = decode((packet[pos] >> 4) & 0x0f);
		}
		return written;
	}

	private static byte decode(int nibble) {
		int step = STEP_TABLE[index];
		// The difference is rebuilt from the magnitude bits. At index 0 (step 7), nibble 5 gives
		// 7>>3 = 0, plus 7, plus 7>>2 = 1, making 8; the predictor rises by 8, and the index moves
		// by INDEX_TABLE[5] = 4 to 4.
		int diff = step >> 3;
		if ((nibble & 4) != 0)
			diff += step;
		if ((nibble & 2) != 0)
			diff += step >> 1;
		if ((nibble & 1) != 0)
			diff += step >> 2;
		if ((nibble & 8) != 0)
			predicted -= diff;
		else
			predicted += diff;
		// Keeps the predictor within signed 16-bit range, and the index within the table.
		predicted = Math.max(-32768, Math.min(32767, predicted));
		index = Math.max(0, Math.min(STEP_TABLE.length - 1, index + INDEX_TABLE[nibble & 7]));
		// Takes the top 8 bits and shifts them into 0–255: −32768 maps to 0, 0 to 128 and 32767 to
		// 255.
		return (byte) ((predicted >> 8) + 128);
	}
}
