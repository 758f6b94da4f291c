/*
 * Plays and optionally records the sound and heart-rate packets that analyse receives. Sound
 * arrives as ADPCM, is decoded into a shared buffer and streamed to an AudioTrack; while
 * recording, it is also flushed to a .wav file. Heart-rate packets become 6-byte entries in a
 * locked list that is flushed to a .fhr file. Recording starts when analyse sees the record flag
 * turn on, which calls prepareWav then prepareFhr so both files share one name from getOutputName.
 * Turning recording off, or stopping playback, goes through saveRecord, which flushes, closes and
 * then patches the WAV header. getCurrData, changeBeat and changeTocoResetState edit entries in
 * place and steer which entries writeFhr holds back.
 */
package com.taltavel.babynet;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.taltavel.tenmonthbaby.utils.ADPCM;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WaveFile {
	private static final String TAG = "WaveFile";
	private static final int FREQ = 4000;
	private WaveHeader mWaveHeader = null;
	private Context mContext = null;
	/**
	 * Decoded PCM accumulates here from mHandlePos; it is played per packet and, while recording,
	 * flushed to the WAV stream when nearly full.
	 */
	private byte[] mHandleBuffer = null;
	/**
	 * Bytes of PCM written to the WAV file so far; it becomes the data size in the header and is
	 * then reset.
	 */
	private int mSamples = 0;
	private int mHandlePos = 0;
	private DataOutputStream mDos = null;
	private DataOutputStream mFHRDos = null;
	private ArrayList<byte[]> mFhrData = new ArrayList<byte[]>();
	private Object mFhrDataLock = new Object();
	/**
	 * Index in mFhrData of the entry last handed out by getCurrData, or -1 when none is held;
	 * writeFhr keeps entries from here on in the live list.
	 */
	private int mFhrDataHolderIndex = -1;
	private AudioTrack mAudioTrack;
	private File mWavFile;
	private File mFhrFile;
	private String mOutputName;
	private boolean isRecord = false;
	private String bluetoothName = null;

	public WaveFile(Context context) {
		mContext = context;

		// The field is always null at this point, so the 5120-byte buffer and the header ids are
		// set on every construction.
		if (mHandleBuffer == null)
			mHandleBuffer = new byte[5120];

		if (mWaveHeader == null) {
			mWaveHeader = new WaveHeader();
			mWaveHeader.mRiffID = new byte[] { (byte) 'R', (byte) 'I',
					(byte) 'F', (byte) 'F' };
			mWaveHeader.mRiffFormat = new byte[] { (byte) 'W', (byte) 'A',
					(byte) 'V', (byte) 'E' };

			mWaveHeader.mFmtID = new byte[] { (byte) 'f', (byte) 'm',
					(byte) 't', (byte) ' ' };

			mWaveHeader.mDataID = new byte[] { (byte) 'd', (byte) 'a',
					(byte) 't', (byte) 'a' };
		}
	}
	
	public WaveFile(Context context, String bluetoothName) {
		mContext = context;
		this.bluetoothName = bluetoothName;

		if (mHandleBuffer == null)
			mHandleBuffer = new byte[5120];

		if (mWaveHeader == null) {
			mWaveHeader = new WaveHeader();
			mWaveHeader.mRiffID = new byte[] { (byte) 'R', (byte) 'I',
					(byte) 'F', (byte) 'F' };
			mWaveHeader.mRiffFormat = new byte[] { (byte) 'W', (byte) 'A',
					(byte) 'V', (byte) 'E' };

			mWaveHeader.mFmtID = new byte[] { (byte) 'f', (byte) 'm',
					(byte) 't', (byte) ' ' };

			mWaveHeader.mDataID = new byte[] { (byte) 'd', (byte) 'a',
					(byte) 't', (byte) 'a' };
		}
	}

	public void analyse(BluetoothData btData, boolean isStopPlay, boolean isRecord) {
		// Stopping playback also ends any recording, using saveRecord(true) so no last entry is
		// carried over, and clear resets the buffer position.
		if (isStopPlay) {
			if (mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
				if (this.isRecord){
					saveRecord(true);
					this.isRecord = false;
				}
			clear();
		} else {
			// Only a change of the record flag acts here: on to off saves the files, while off to
			// on trims the list to its newest entry and opens new files.
			if (this.isRecord != isRecord) {
				XLog.v(TAG, "isRecord=" + this.isRecord + ", record=" + isRecord);
				if (this.isRecord && !isRecord) {
					saveRecord(false);
				} else if (!this.isRecord && isRecord){
					// 记录开始重新录制,先清空数据
					clearFhrData();
					prepareWav();
					prepareFhr();
				}
				this.isRecord = isRecord;
			}
			// 1: 音频数据, 2: 胎心宫缩数据
			if (btData.dataType == BluetoothData.DataType.TYPE_SOUND) {
				// The AudioTrack is given 200 bytes from startPos, the offset where this packet's
				// decoded bytes begin.
				int startPos = mHandlePos;
				mHandlePos += ADPCM.decodeAdpcm(mHandleBuffer,
						mHandlePos, btData.mValue, 0, 100, BluetoothData.SOUND_LENGTH);
				btData.isHandled = true;
				if (mAudioTrack == null)
					prepareAudioTrack();

				mAudioTrack.write(mHandleBuffer, startPos, 200);

				// Without recording, the position returns to 0 after each packet so the buffer is
				// reused. While recording it grows until it is within 400 bytes of the end (4720
				// of 5120); then the whole filled span is written and counted in mSamples.
				if (!this.isRecord)
					mHandlePos = 0;
				else if (mHandlePos >= mHandleBuffer.length - 200 * 2) {
					// 满录音buffer大小, 写文件
					try {
						// no stream when the file could not be made
						if (mDos != null)
							mDos.write(mHandleBuffer, 0, mHandlePos);
					} catch (IOException e) {
						e.printStackTrace();
					}
					mSamples += mHandlePos;
					mHandlePos = 0;
				}
			} else if (btData.dataType == BluetoothData.DataType.TYPE_FHR) {
				// Byte 5 starts at 0; getCurrData uses it as a counter, and changeBeat and
				// changeTocoResetState set flags in byte 3.
				byte[] fhr = new byte[6];
				fhr[0] = btData.mValue[3];
				fhr[1] = btData.mValue[5];
				fhr[2] = btData.mValue[6];
				fhr[3] = btData.mValue[7];
				fhr[4] = btData.mValue[8];
				btData.isHandled = true;
				synchronized (mFhrDataLock) {
					mFhrData.add(fhr);
				}

				// Caps the list at 512 entries; while recording, writeFhr writes them out.
				if (mFhrData.size() >= 512) {
					// without a file, as when not recording, only the last entry is kept
					if (this.isRecord && mFHRDos != null)
						writeFhr(false, isStopPlay);
					else
						clearFhrData();
				}
			}
		}
	}

	/**
	 * Order matters: remaining PCM is written and the stream closed before writeWaveHeader reopens
	 * the file to overwrite the 44 placeholder bytes. The finally block drops the streams and the
	 * name even on failure, so the next recording opens new files.
	 */
	private void saveRecord(boolean isStopPlay) {
		// 结束录音, 写文件头
		try {
			if (mDos != null) {
				// 写剩余的音频数据
				writeWav();
				// 关闭文件流
				mDos.close();
			}
			if (mFHRDos != null) {
				// 写缓存的胎心胎动数据
				writeFhr(true, isStopPlay);
				// 关闭文件流
				mFHRDos.close();
			}

			if (mWavFile != null)
				// 写wav文件头
				writeWaveHeader();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			mDos = null;
			mFHRDos = null;
			mWavFile = null;
			mFhrFile = null;
			mOutputName = null;
		}
	}
	
	/**
	 * Replaces the list with one holding only the newest entry, if any, so getCurrData still has a
	 * value; the held index is left unchanged.
	 */
	public void clearFhrData() {
		synchronized (mFhrDataLock) {
			byte[] fhrByte = null;
			if (mFhrData.size() > 0) {
				fhrByte = mFhrData.get(mFhrData.size() - 1);
			}
			mFhrData = new ArrayList<byte[]>();
			if (null != fhrByte) {
				mFhrData.add(fhrByte);
			}
		}
	}

	private void writeWaveHeader() {
		// 36 counts the header bytes between the RIFF size field and the data (44 minus the 8-byte
		// RIFF id and size). Example: 4720 data bytes give a RIFF size of 4756, and the average
		// rate is 4000 * 8 / 8 = 4000 bytes per second.
		mWaveHeader.mRiffSize = mSamples + 36;
		mWaveHeader.mFmtSize = 16;
		mWaveHeader.mFormatTag = 1;
		mWaveHeader.mChannels = 1;
		mWaveHeader.mSamplesPerSec = FREQ;
		mWaveHeader.mBitsPerSample = 8;
		mWaveHeader.mAvgBytesPerSec = mWaveHeader.mSamplesPerSec
				* mWaveHeader.mBitsPerSample / 8;
		mWaveHeader.mBlockAlign = 1;
		mWaveHeader.mDataSize = mSamples;

		// The count resets even if the header write below fails.
		mSamples = 0;

		RandomAccessFile randomAccessFile = null;

		try {
			randomAccessFile = new RandomAccessFile(mWavFile, "rw");
			// RandomAccessFile writes numbers high byte first while WAV fields are little-endian,
			// hence each number passes through Utils before writing.
			randomAccessFile.seek(0);
			randomAccessFile.write(mWaveHeader.mRiffID);
			randomAccessFile.writeInt(Utils
					.BigEndian2LittleEndian32(mWaveHeader.mRiffSize));
			randomAccessFile.write(mWaveHeader.mRiffFormat);
			randomAccessFile.write(mWaveHeader.mFmtID);
			randomAccessFile.writeInt(Utils
					.BigEndian2LittleEndian32(mWaveHeader.mFmtSize));
			randomAccessFile.writeShort(Utils
					.BigEndian2LittleEndian16(mWaveHeader.mFormatTag));
			randomAccessFile.writeShort(Utils
					.BigEndian2LittleEndian16(mWaveHeader.mChannels));
			randomAccessFile.writeInt(Utils
					.BigEndian2LittleEndian32(mWaveHeader.mSamplesPerSec));
			randomAccessFile.writeInt(Utils
					.BigEndian2LittleEndian32(mWaveHeader.mAvgBytesPerSec));
			randomAccessFile.writeShort(Utils
					.BigEndian2LittleEndian16(mWaveHeader.mBlockAlign));
			randomAccessFile.writeShort(Utils
					.BigEndian2LittleEndian16(mWaveHeader.mBitsPerSample));
			randomAccessFile.write(mWaveHeader.mDataID);
			randomAccessFile.writeInt(Utils
					.BigEndian2LittleEndian32(mWaveHeader.mDataSize));
			randomAccessFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the counters, the held index and the shared name only; the streams and the list are
	 * left as they are.
	 */
	public void clear() {
		mSamples = 0;
		mHandlePos = 0;
		mOutputName = null;
		mFhrDataHolderIndex = -1;
	}

	public void prepareFhr() {
		if (mOutputName == null)
			mOutputName = getOutputName();
		if (mFHRDos == null) {
			mFhrFile = new File(Utils.RecordFile, mOutputName + ".fhr");

			try {
				if (!mFhrFile.exists())
					mFhrFile.createNewFile();

				String btName = bluetoothName == null ? "null" : bluetoothName;
				String[] strInfo = mOutputName.split("_");

				// The weeks, days and milliseconds parts of the name fill the header. writeToFile
				// writes it first, and the stream below opens in append mode so entries follow it.
				FhrHeader fh = new FhrHeader(Integer.valueOf(strInfo[0]),
						Integer.valueOf(strInfo[1]), btName,
						Long.valueOf(strInfo[2]));
				fh.writeToFile(mFhrFile);

				mFHRDos = new DataOutputStream(new FileOutputStream(mFhrFile,
						true));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void prepareWav() {
		if (mOutputName == null)
			mOutputName = getOutputName();
		if (mDos == null) {
			mWavFile = new File(Utils.RecordFile, mOutputName + ".wav");
			try {
				if (!mWavFile.exists())
					mWavFile.createNewFile();

				// Opening without append truncates any file of the same name; the 44 zero bytes
				// reserve room for the header that writeWaveHeader fills in later.
				mDos = new DataOutputStream(new FileOutputStream(mWavFile));
				mDos.write(new byte[44]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void prepareAudioTrack() {
		int mAudioTrackBufSize = AudioTrack.getMinBufferSize(FREQ,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT);

		// 8-bit mono PCM at 4000 Hz in streaming mode, with three times the minimum buffer; play
		// starts now so each write in analyse is heard as it arrives.
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, FREQ,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT, mAudioTrackBufSize * 3,
				AudioTrack.MODE_STREAM);

		mAudioTrack.play();
	}

	private void writeWav() {
		// Flushes what is left in the buffer and adds it to mSamples; nothing happens when the
		// buffer is empty.
		if (mHandlePos != 0) {
			try {
				mDos.write(mHandleBuffer, 0, mHandlePos);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSamples += mHandlePos;
			mHandlePos = 0;
		}
	}

	private void writeFhr(boolean isRecordStop, boolean isStopPlay) {
		// Takes the current list, then replaces the live field, so analyse adds to a new list
		// while the old one is written.
		ArrayList<byte[]> fhrData = mFhrData;
		synchronized (mFhrDataLock) {
			if (isRecordStop) {
				mFhrDataHolderIndex = -1;
			}

			// When an entry is held, it and every entry after it move to the new list unwritten,
			// and the index becomes 0 because it is now first. Example: 512 entries held at 510
			// move 2 entries and write 510, or 3060 bytes. removeAll matches the same array
			// objects, since byte[] equality is identity.
			int startPos = mFhrDataHolderIndex;
			mFhrData = new ArrayList<byte[]>();
			if (startPos != -1) {
				while (startPos < fhrData.size()) {
					mFhrData.add(fhrData.get(startPos++));
				}

				mFhrDataHolderIndex = 0;
				fhrData.removeAll(mFhrData);
			}

			// Ending a recording while playback continues carries the newest entry into the new
			// list, so getCurrData still has data; that entry is also written here.
			if (isRecordStop && !isStopPlay) {
				if (fhrData.size() > 0 && mFhrData.size() == 0) {
					mFhrData.add(fhrData.get(fhrData.size() - 1));
				}
			}
		}

		int size = fhrData.size();
		int dataPos = 0;
		byte[] fhrOut = new byte[size * 6];
		for (int i = 0; i < size; i++) {
			byte[] fhr = fhrData.get(i);
			fhrOut[dataPos++] = fhr[0];
			fhrOut[dataPos++] = fhr[1];
			fhrOut[dataPos++] = fhr[2];
			fhrOut[dataPos++] = fhr[3];
			fhrOut[dataPos++] = fhr[4];
			fhrOut[dataPos++] = fhr[5];
		}

		try {
			mFHRDos.write(fhrOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getOutputName() {
		SharedPreferences sp = mContext.getSharedPreferences(
				"user_info", Context.MODE_PRIVATE);
		// Without a due date, as in Pregnant, today stands for it.
		String birth = sp.getString("birth_day", "");

		// If parsing fails, date stays null and now keeps the current time, so days is 0 and the
		// name is 0_0_ followed by the milliseconds.
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
					.parse(birth);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar now = Calendar.getInstance();
		long nowInMillis = now.getTimeInMillis();
		if (date != null)
			now.setTime(date);
		long birthInMillis = now.getTimeInMillis();

		// Days are truncated toward zero. Example: a due date 70 days ahead at midnight, read
		// mid-afternoon, gives 69 days, so 9 weeks and 6 days; a past date gives negative parts,
		// which prepareFhr still parses.
		long days = (birthInMillis - nowInMillis) / (1000 * 60 * 60 * 24);
		long weeks = days / 7;
		long restDays = days % 7;
		
		// The three underscore-separated parts are what prepareFhr splits and parses back.
		return weeks + "_" + restDays+"_"+nowInMillis;
	}

	/**
	 * Returns the newest entry itself after bumping its byte 5 counter, and records its index so
	 * writeFhr holds it back; returns null when the list is empty.
	 */
	public byte[] getCurrData() {
		synchronized (mFhrDataLock) {
			if (mFhrData.size() == 0)
				return null;
			else {
				mFhrDataHolderIndex = mFhrData.size() - 1;
				byte[] b = mFhrData.get(mFhrDataHolderIndex);
				b[5]++;
				return b;
			}
		}
	}
	
	/**
	 * Sets bit 0x08 of byte 3 and releases the hold, so the next writeFhr writes every entry.
	 */
	public void changeBeat(byte[] fhrByte) {
		fhrByte[3] |= 0x08;
		synchronized (mFhrDataLock) {
			mFhrDataHolderIndex = -1;
		}
	}

	/**
	 * Same as changeBeat, but sets bit 0x10.
	 */
	public void changeTocoResetState(byte[] fhrByte) {
		fhrByte[3] |= 0x10;
		synchronized (mFhrDataLock) {
			mFhrDataHolderIndex = -1;
		}
	}
}
