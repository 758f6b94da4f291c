/*
 * Builds one JSON object from an .fhr recording. It starts from a fixed type and a key table
 * naming ten columns. readFhrData then adds the device name from a usable header, a flat data
 * array of ten values per six-byte packet, the length, and the start time taken from the file
 * name. writeJsonData writes the object's text to a file. mDataArray and tlong accumulate, so each
 * instance should read only one file.
 */
package com.taltavel.http;

import com.taltavel.babynet.FhrHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FhrDataJson {
	public static final String TYPE_KEY = "type";
	public static final String TLONG_KEY = "tlong";
	public static final String BEGINDATE_KEY = "begindate";
	public static final String BLUENUM_KEY = "bluenum";
	public static final String DATA_KEY = "data";
	public static final String KEY_KEY = "key";

	public static final String FHR1_KEY = "fhr1";
	public static final String FHR2_KEY = "fhr2";
	public static final String AFM_KEY = "afm";
	public static final String TOCO_KEY = "toco";
	public static final String AFMCOUNT_KEY = "afmcount";
	public static final String FMCOUNT_KEY = "fmcount";
	public static final String FHRSIGN_KEY = "fhrsign";
	public static final String BATTERY_KEY = "battery";
	public static final String CHARGE_KEY = "charge";
	public static final String TOCORESET_KEY = "tocoreset";

	private String type = "3p";
	private int tlong = 0;
	private int beginDate = 0;

	JSONObject mBag = new JSONObject();

	/**
	 * Column index of each value within a packet's ten-entry run in the data array; the put order
	 * in readFhrData follows it.
	 */
	JSONObject mKeyTab = new JSONObject();

	JSONArray mDataArray = new JSONArray();

	public FhrDataJson() {
		try {
			mBag.put(TYPE_KEY, type);
			mKeyTab.put(FHR1_KEY, 0).put(FHR2_KEY, 1).put(AFM_KEY, 2)
					.put(TOCO_KEY, 3).put(FHRSIGN_KEY, 4).put(AFMCOUNT_KEY, 5)
					.put(FMCOUNT_KEY, 6).put(BATTERY_KEY, 7).put(CHARGE_KEY, 8)
					.put(TOCORESET_KEY, 9);
			// 设置KEY
			mBag.putOpt(KEY_KEY, mKeyTab);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读数据到缓存中
	 * */
	public int readFhrData(File fhrFile) {

		String name = fhrFile.getName();
		// 截取fhr文件名前缀，由设备名称和标准时间组成
		name = name.substring(0, name.length() - ".fhr".length());
		// 截取标准时间
		long time = Long.valueOf(name.substring(name.lastIndexOf("_") + 1,
				name.length()));

		// The size is a multiple of 24, so a full read never splits a 24-byte group.
		byte bufs[] = new byte[60 * 24];// 1440字节
		int lens;
		FileInputStream fis = null;
		try {
			// 读取文件头信息
			FhrHeader header = new FhrHeader();
			header.readFromFile(fhrFile);

			fis = new FileInputStream(fhrFile);

			// 如果fhr文件头包含着用有信息
			if (header.isUseful()) {
				// 保存头中的BLE名称
				mBag.put(
						BLUENUM_KEY,
						String.valueOf(header.bluetoothName, 0,
								header.bluetoothNameLength));
				// 跳过数据中的Head部分
				fis.skip(header.length);
			}

			// 读数据到数据缓存中
			lens = 0;
			while (true) {
				lens = fis.read(bufs);
				if (lens == -1) {// 文件读到头
					break;
				}
				// Trailing bytes that don't fill a 24-byte group are dropped, not carried into the
				// next read; for example, 1000 bytes become 984, which is 164 packets.
				if (lens % 24 != 0) {
					lens -= (lens % 24);
				}
				// 每包6字节
				int index = lens / 6;
				for (int i = 0; i < index; i++) {
					// Each packet fills the columns in key-table order: byte 0 as fhr1, a constant
					// 0 for fhr2, bytes 2 and 1 for afm and toco, low bits of bytes 3 and 4 for
					// fhrsign, afmcount, fmcount and battery, and bit 4 of byte 3 for tocoreset.
					mDataArray.put(bufs[i * 6 + 0] & 0x00FF).put(0)
							.put(bufs[i * 6 + 2] & 0x00FF)
							.put(bufs[i * 6 + 1] & 0x00FF)
							.put(bufs[i * 6 + 3] & 0x0003)// 取低两bit
							.put((bufs[i * 6 + 3] >> 2) & 0x0001)
							.put((bufs[i * 6 + 3] >> 3) & 0x0001)
							.put(bufs[i * 6 + 4] & 0x0007)
							.put(((bufs[i * 6 + 4] >> 3) & 0x0001)
									| ((bufs[i * 6 + 5] << 8) & 0xFF00))
							.put((bufs[i * 6 + 3] >> 4) & 0x0001);
				}
				lens = lens / 6 * 6;
				// tlong sums the bytes kept across all reads.
				tlong += lens;
			}
		} catch (FileNotFoundException e) {
			// Returns -1 for a missing file, -2 for a read or skip failure and -3 for a JSON
			// failure, matching the codes FileFormat documents.
			return -1;
		} catch (IOException e) {
			return -2;
		} catch (JSONException e1) {
			return -3;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				// A close failure returns -4 from finally, which replaces any result the try block
				// had returned.
				return -4;
			}
		}

		try {
			mBag.put(DATA_KEY, mDataArray);
			// Converts the kept bytes to 24-byte groups; for example, 1440 bytes give 60.
			tlong /= 24;
			mBag.put(TLONG_KEY, tlong);
			mBag.put(BEGINDATE_KEY, time);
		} catch (JSONException e) {
			return -3;
		}

		return 0;
	}

	@Override
	public String toString() {
		return mBag.toString();
	}

	/**
	 * Returns 0, or -1 if opening or writing fails, or -2 if closing fails; a close failure
	 * overrides an earlier -1.
	 */
	public int writeJsonData(File jsonFile) {

		FileWriter fw = null;
		String str = this.toString();

		try {
			fw = new FileWriter(jsonFile);
			fw.write(str);
			fw.flush();
		} catch (IOException e) {
			return -1;
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				return -2;
			}
		}

		return 0;
	}

}
