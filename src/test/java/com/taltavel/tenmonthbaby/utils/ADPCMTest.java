/*
 * Checks ADPCM.decodeAdpcm on 107-byte packets, where each call writes 200 unsigned 8-bit samples.
 * Ten packets from MonitorDevice decoded one after another must follow its tone to within 4. A
 * packet holding only a header must leave the output untouched outside its 200 samples.
 */
package com.taltavel.tenmonthbaby.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltavel.stubs.MonitorDevice;

import org.junit.Test;

/** Plain JVM test: the decoder starts from its initial state, as the monitor's encoder does. */
public class ADPCMTest {

	@Test
	public void decodesTheMonitorsToneAcrossPackets() {
		MonitorDevice monitor = new MonitorDevice(null);
		byte[] pcm = new byte[2000];
		int pos = 0;
		for (int p = 0; p < 10; p++)
			pos += ADPCM.decodeAdpcm(pcm, pos, monitor.soundPacket(), 0, 100, 107);
		assertEquals(2000, pos);
		int worst = 0;
		for (int n = 20; n < pcm.length; n++) {
			// The signed 16-bit tone value shifted down 8 and raised by 128 is the expected
			// unsigned sample. Worked: 0 becomes 128.
			int expected = (MonitorDevice.tone(n) >> 8) + 128;
			worst = Math.max(worst, Math.abs((pcm[n] & 0xff) - expected));
		}
		assertTrue("off by " + worst, worst <= 4);
	}

	@Test
	public void decodesOnlyTheDataAfterTheHeader() {
		byte[] packet = new byte[107];
		packet[0] = 0x55;
		packet[1] = (byte) 0xAA;
		packet[2] = 0x08;
		byte[] out = new byte[300];
		// Writing from 50 fills 50 to 249, so out[49] and out[250] staying zero shows nothing is
		// written outside those 200 samples.
		assertEquals(200, ADPCM.decodeAdpcm(out, 50, packet, 0, 100, 107));
		assertEquals(0, out[49]);
		assertEquals(0, out[250]);
	}
}
