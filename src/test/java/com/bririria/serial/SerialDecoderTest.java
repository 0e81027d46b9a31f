package com.bririria.serial;

import com.bririria.stubs.Chronograph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SerialDecoder's rules: framing, checksum, compatibility mode and clock sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialDecoderTest
{
	@Test
	public void aPacketComesBackByteForByte()
	{
		ArrayList<short[]> packets = decode(new Chronograph().shot(2850, 7200, 1).samples(), false);

		assertEquals(1, packets.size());
		// 2850 = 0x0B22, 7200 = 0x1C20; the checksum is the low 8 bits of 0x35 + 10 + 0x53 + ... + 0.
		short[] expected = { 0x35, 10, 0x53, 0x22, 0x0B, 0x20, 0x1C, 1, 0, 0xFC };
		assertArrayEquals(expected, Arrays.copyOf(packets.get(0), 10));
	}

	@Test
	public void aWrongChecksumDropsOnlyItsPacket()
	{
		ArrayList<short[]> packets = decode(new Chronograph().badChecksum(2900, 7200, 0).shot(2873, 7200, 0).samples(), false);

		assertEquals(1, packets.size());
		assertEquals(0x0B39, packets.get(0)[3] | (packets.get(0)[4] << 8));
	}

	@Test
	public void aLengthTooShortForAPacketIsDropped()
	{
		SerialDecoder.SerialDecoderInit();
		for (int b : new int[] { 0x35, 1, 0x53, 0x35, 10, 0x53, 0x22, 0x0B, 0x20, 0x1C, 1, 0, 0xFC })
			SerialDecoder.ReceiveByte((short) b);
		assertTrue(SerialDecoder.IsNewPacketAvailable());
	}

	@Test
	public void anInvertedSignalNeedsCompatibilityMode()
	{
		assertEquals(0, decode(new Chronograph(true).shot(2850, 7200, 0).samples(), false).size());
		assertEquals(1, decode(new Chronograph(true).shot(2850, 7200, 0).samples(), true).size());
		assertEquals(1, decode(new Chronograph().shot(2850, 7200, 0).samples(), true).size());
	}

	@Test
	public void syncTakesOverAThousandClocksAndGoesWithSilence()
	{
		short[] carrier = new Chronograph().samples();

		// 400 carrier bits are 800 clocks.
		decode(Arrays.copyOf(carrier, carrier.length / 3), false);
		assertFalse(SerialDecoder.bClockSyncValid);
		decode(carrier, false);
		assertTrue(SerialDecoder.bClockSyncValid);
		// 10 ms of a silent line.
		for (int i = 0; i < 44100 / 100; i++)
			SerialDecoder.DecodeAnalogSample((short) 0);
		assertFalse(SerialDecoder.bClockSyncValid);
	}

	/**
	 * Feeds the samples to a freshly initialised decoder, as SerialInputService does, and returns
	 * the packets taken.
	 */
	private static ArrayList<short[]> decode(short[] samples, boolean compatibilityMode)
	{
		ArrayList<short[]> packets = new ArrayList<short[]>();
		SerialDecoder.bCompatibilityMode = compatibilityMode;
		SerialDecoder.SerialDecoderInit();
		for (short sample : samples)
		{
			SerialDecoder.DecodeAnalogSample(sample);
			if (SerialDecoder.IsNewPacketAvailable())
			{
				short[] packet = new short[SerialDecoder.MAX_RX_PACKET_LENGTH + 1];
				// True: the packet was drained to the end, and nothing past it was copied.
				assertTrue(SerialDecoder.GetNewRxPacket(packet, SerialDecoder.MAX_RX_PACKET_LENGTH));
				packets.add(packet);
			}
		}
		return packets;
	}
}
