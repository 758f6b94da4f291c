/*
 * Reads and writes the optional header of a .fhr recording. The four-argument constructor fills
 * the fields and computes length; writeToFile then writes the marker, length, weeks, days, time
 * and name in big-endian DataOutput form, and readFromFile parses the same layout back. A reader
 * calls readFromFile, checks isUseful, and skips length bytes before the records.
 */
package com.taltavel.babynet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Header at the start of a .fhr file, ahead of its 6-byte records: the marker "FHRH", the header
 * length, weeks and days of pregnancy, the record time and the monitor's Bluetooth name. A file
 * without the marker has no header.
 */
public class FhrHeader {
	private static final byte[] MARKER = { 'F', 'H', 'R', 'H' };

	/** Bytes to skip before the first record. */
	public int length;
	public char[] bluetoothName = new char[0];
	public int bluetoothNameLength;
	private int weeks;
	private int days;
	private long time;
	private boolean useful;

	public FhrHeader() {
	}

	public FhrHeader(int weeks, int days, String bluetoothName, long time) {
		this.weeks = weeks;
		this.days = days;
		this.time = time;
		this.bluetoothName = bluetoothName.toCharArray();
		this.bluetoothNameLength = this.bluetoothName.length;
		// Adds up the written sizes: marker 4, length short 2, two ints 8, long 8, name-length
		// short 2, and two bytes per char. A five-character name gives 24 + 10 = 34.
		this.length = MARKER.length + 2 + 4 + 4 + 8 + 2 + 2 * bluetoothNameLength;
	}

	public void writeToFile(File file) throws IOException {
		// Mode "rw" does not truncate the file, so the header overwrites the start and any bytes
		// past it are kept.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			raf.write(MARKER);
			raf.writeShort(length);
			raf.writeInt(weeks);
			raf.writeInt(days);
			raf.writeLong(time);
			raf.writeShort(bluetoothNameLength);
			raf.writeChars(String.valueOf(bluetoothName, 0, bluetoothNameLength));
		} finally {
			raf.close();
		}
	}

	public void readFromFile(File file) {
		useful = false;
		length = 0;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			byte[] marker = new byte[MARKER.length];
			in.readFully(marker);
			for (int i = 0; i < MARKER.length; i++) {
				if (marker[i] != MARKER[i])
					return;
			}
			int len = in.readShort();
			weeks = in.readInt();
			days = in.readInt();
			time = in.readLong();
			bluetoothNameLength = in.readShort();
			bluetoothName = new char[bluetoothNameLength];
			for (int i = 0; i < bluetoothNameLength; i++) {
				bluetoothName[i] = in.readChar();
			}
			// length and useful are set only after the whole header is read, so a read that stops
			// early leaves length 0 and useful false.
			length = len;
			useful = true;
		} catch (EOFException e) {
			// shorter than a header: records only
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isUseful() {
		return useful;
	}
}
