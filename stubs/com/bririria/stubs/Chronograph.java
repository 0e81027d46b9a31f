/*
 * Chronograph: a stand-in for the chronograph on the audio jack, a device that can't be had here.
 * It turns shots and errors into the 16-bit, 44100 Hz mono samples the jack would carry, and
 * plugIn() hands them to the app's AudioRecord through Robolectric's ShadowAudioRecord.
 *
 * The signal is the one SerialDecoder reads: Manchester at 3000 baud, bit 0 = high then low,
 * bit 1 = low then high, half a bit 44100 / 6000 samples (7 or 8), levels +/-8000. The line idles
 * on a carrier of 1 bits, 1200 of them first (2400 clocks, more than the 1000 sync needs). Each
 * byte is a start bit 0, eight data bits least significant first, a stop bit 1 and one idle 1 bit
 * (SerialDecoder takes a stop bit at the edge after it). A packet is 0x35, length (10), 0x53,
 * velocity low byte, velocity high byte, battery mV low byte, battery mV high byte, unit, error,
 * checksum (low 8 bits of the sum of the nine bytes before it); error 0 is a shot.
 * Once the packets are read the line stays on the carrier. A read takes as long as its samples
 * last, as a real AudioRecord read blocks.
 */
package com.bririria.stubs;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Chronograph implements ShadowAudioRecord.AudioRecordSource
{
	static final int SAMPLE_RATE = 44100;
	static final int HALF_BIT_RATE = 6000;
	static final short LEVEL = 8000;
	static final int SYNC_BITS = 1200;
	static final int PACKET_LENGTH = 10;

	private final boolean mInverted;
	private short[] mSamples = new short[1 << 16];
	private int mCount = 0;
	private int mRead = 0;
	private long mHalfBits = 0;

	public Chronograph()
	{
		this(false);
	}

	/**
	 * inverted: the signal upside down, as a jack that inverts it delivers it.
	 */
	public Chronograph(boolean inverted)
	{
		mInverted = inverted;
		carrier(SYNC_BITS);
	}

	public Chronograph shot(int velocity, int batteryMv, int unit)
	{
		return packet(velocity, batteryMv, unit, 0, 0);
	}

	public Chronograph error(int code, int batteryMv, int unit)
	{
		return packet(0, batteryMv, unit, code, 0);
	}

	/**
	 * A shot whose checksum is one off.
	 */
	public Chronograph badChecksum(int velocity, int batteryMv, int unit)
	{
		return packet(velocity, batteryMv, unit, 0, 1);
	}

	public synchronized short[] samples()
	{
		return Arrays.copyOfRange(mSamples, mRead, mCount);
	}

	public void plugIn()
	{
		ShadowAudioRecord.setSourceProvider(record -> this);
	}

	public static void unplug()
	{
		ShadowAudioRecord.clearSource();
	}

	@Override
	public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
	{
		mCount -= mRead;
		System.arraycopy(mSamples, mRead, mSamples, 0, mCount);
		mRead = 0;
		while (mCount < sizeInShorts)
			carrier(100);

		System.arraycopy(mSamples, 0, audioData, offsetInShorts, sizeInShorts);
		mRead = sizeInShorts;
		try
		{
			Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}

	private synchronized Chronograph packet(int velocity, int batteryMv, int unit, int error, int checksumOffset)
	{
		int[] bytes = { 0x35, PACKET_LENGTH, 0x53, velocity & 0xFF, (velocity >> 8) & 0xFF,
			batteryMv & 0xFF, (batteryMv >> 8) & 0xFF, unit, error, checksumOffset };
		for (int i = 0; i < PACKET_LENGTH - 1; i++)
			bytes[PACKET_LENGTH - 1] += bytes[i];

		for (int b : bytes)
		{
			bit(0);
			for (int i = 0; i < 8; i++)
				bit((b >> i) & 1);
			bit(1);
			carrier(1);
		}
		carrier(20);
		return this;
	}

	private void carrier(int bits)
	{
		for (int i = 0; i < bits; i++)
			bit(1);
	}

	private void bit(int value)
	{
		halfBit(value == 0);
		halfBit(value != 0);
	}

	private void halfBit(boolean high)
	{
		int length = (int) ((mHalfBits + 1) * SAMPLE_RATE / HALF_BIT_RATE - mHalfBits * SAMPLE_RATE / HALF_BIT_RATE);
		mHalfBits++;
		if (mCount + length > mSamples.length)
			mSamples = Arrays.copyOf(mSamples, mSamples.length * 2);
		Arrays.fill(mSamples, mCount, mCount + length, (short) (high != mInverted ? LEVEL : -LEVEL));
		mCount += length;
	}
}
