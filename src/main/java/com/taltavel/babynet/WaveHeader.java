/*
 * Holds the fields of a 44-byte PCM WAV header, which WaveFile fills in and writes in declaration
 * order.
 */
package com.taltavel.babynet;

public class WaveHeader {
	public byte[] mRiffID;
	public int mRiffSize;
	public byte[] mRiffFormat;

	public byte[] mFmtID;
	public int mFmtSize;
	public short mFormatTag;
	public short mChannels;
	public int mSamplesPerSec;
	public int mAvgBytesPerSec;
	public short mBlockAlign;
	public short mBitsPerSample;

	public byte[] mDataID;
	public int mDataSize;
}
