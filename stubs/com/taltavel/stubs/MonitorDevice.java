/*
 * Produces the monitor's byte stream for tests: start runs a thread that writes a sound packet on
 * each pass and an FHR packet on every fifth pass. The ADPCM encoder's predicted value, step index
 * and sample counter persist between packets, so the tone continues across them. stop ends the
 * thread, and close also closes the socket's input.
 */
package com.taltavel.stubs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the fetal heart-rate monitor's data stream. Writes what the monitor sends into the
 * RFCOMM socket's input (Robolectric's socket feeder): FHR packets (55 AA 01, rate, 0, toco, afm,
 * status1, status2, checksum of bytes 3 to 8) and 107-byte sound packets (55 AA 08, 100 bytes of
 * IMA ADPCM, 4 spare bytes) carrying a 400 Hz tone sampled at 4000 Hz.
 */
public class MonitorDevice {
	public static final int SAMPLE_RATE = 4000;
	public static final int TONE_HZ = 400;
	public static final int TONE_AMPLITUDE = 8000;

	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8 };
	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14,
			16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
			73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253,
			279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876,
			963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
			2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
			7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
			20350, 22385, 24623, 27086, 29794, 32767 };

	/** What the next FHR packets report. */
	public volatile int rate = 140, toco = 20, afm = 0, status1 = 0x03, status2 = 0x04;

	private final OutputStream out;
	private int predicted, index, sample;
	private volatile boolean running;
	private Thread thread;

	public MonitorDevice(OutputStream socketInput) {
		this.out = socketInput;
	}

	public synchronized void fhr() throws IOException {
		byte[] p = { 0x55, (byte) 0xAA, 0x01, (byte) rate, 0, (byte) toco, (byte) afm,
				(byte) status1, (byte) status2, 0 };
		int sum = 0;
		for (int i = 3; i < 9; i++)
			sum += p[i] & 0xff;
		p[9] = (byte) sum;
		out.write(p);
		out.flush();
	}

	public synchronized void sound() throws IOException {
		out.write(soundPacket());
		out.flush();
	}

	/** The next 50 ms of the tone as one sound packet. */
	public byte[] soundPacket() {
		byte[] p = new byte[107];
		p[0] = 0x55;
		p[1] = (byte) 0xAA;
		p[2] = 0x08;
		for (int i = 0; i < 100; i++) {
			int low = encode(tone(sample++));
			int high = encode(tone(sample++));
			p[3 + i] = (byte) (low | high << 4);
		}
		return p;
	}

	public static int tone(int n) {
		return (int) Math.round(TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * n / SAMPLE_RATE));
	}

	private int encode(int value) {
		int step = STEP_TABLE[index];
		int diff = value - predicted;
		int nibble = 0;
		if (diff < 0) {
			nibble = 8;
			diff = -diff;
		}
		int delta = step >> 3;
		for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
			if (diff >= step) {
				nibble |= bit;
				diff -= step;
				delta += step;
			}
		}
		predicted += (nibble & 8) != 0 ? -delta : delta;
		predicted = Math.max(-32768, Math.min(32767, predicted));
		index = Math.max(0, Math.min(STEP_TABLE.length - 1, index + INDEX_TABLE[nibble & 7]));
		return nibble;
	}

	/** Streams as the monitor does: sound every 50 ms and an FHR packet every 250 ms. */
	public synchronized void start() {
		running = true;
		thread = new Thread(() -> {
			try {
				for (int n = 0; running; n++) {
					sound();
					if (n % 5 == 0)
						fhr();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				running = false;
			}
		}, "monitor");
		thread.start();
	}

	/** Stops streaming; once the stream's buffer runs dry the reader sees the monitor gone. */
	public void stop() throws InterruptedException {
		running = false;
		if (thread != null)
			thread.join();
	}

	/** Switches the monitor off: the stream ends. */
	public void close() throws IOException, InterruptedException {
		stop();
		out.close();
	}
}
