/*
 * Turns JSON reply text into small result holders and rebuilds a binary record file from a JSON
 * file. The five parsers share one path: null input returns null. Otherwise errmsg is preset to 2
 * and then replaced by the reply's own errmsg, and the other four read their further fields only
 * when that code is 0. A JSONException is printed rather than thrown, so a holder can come back
 * with errmsg 0 but with fields filled only up to the first missing key. fhrJsonToByte deletes the
 * target and reads the whole JSON text. It then optionally writes an FhrHeader built from the
 * target's file name and appends 6 packed bytes per record.
 */
package com.taltavel.http;

import com.taltavel.babynet.FhrHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * Returns null only for null input. On a JSONException the trace is printed and the object is
	 * still returned; a reply that is not JSON or lacks errmsg gives errmsg 2.
	 */
	public static ResultData resultParser(String jsonStr) {
		ResultData rd = new ResultData();
		JSONObject jo = null;

		if (jsonStr == null) {
			rd = null;
		} else {
			try {
				rd.errmsg = 2;
				jo = new JSONObject(jsonStr);
				rd.errmsg = jo.getInt(ResultData.ERRMSG);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rd;
	}

	/**
	 * Reads rcd, pgs and the items array from the top level of the reply. Each item becomes a map
	 * holding every key listed in DownloadListData.itName with its string value. If an item lacks
	 * a key, parsing stops there: maps added before it stay in items and errmsg stays 0.
	 */
	public static DownloadListData downloadListDataParser(String jsonStr) {
		DownloadListData dld = new DownloadListData();
		JSONObject jo = null;

		if (jsonStr == null) {
			dld = null;
		} else {
			try {
				dld.errmsg = 2;
				jo = new JSONObject(jsonStr);
				dld.errmsg = jo.getInt(DownloadListData.ERRMSG);
				if (dld.errmsg == 0) {
					dld.rcd = jo.getInt(DownloadListData.RCD);
					dld.pgs = jo.getInt(DownloadListData.PGS);

					JSONArray ja = jo.getJSONArray(DownloadListData.ITEMS);
					int len = ja.length();
					for (int i = 0; i < len; i++) {
						HashMap<String, String> hm = new HashMap<String, String>();
						JSONObject j = ja.optJSONObject(i);
						int subLen = DownloadListData.itName.length;
						for (int n = 0; n < subLen; n++) {
							hm.put(DownloadListData.itName[n], j
									.getString(DownloadListData.itName[n]));
						}
						dld.items.add(hm);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dld;
	}

	/**
	 * Every field comes from the nested DATA object and keys are read in order, so a missing or
	 * mistyped key leaves that field and all later ones at null or 0.
	 */
	public static SingleMonitorData singleMonitorDataParser(String jsonStr) {
		SingleMonitorData smd = new SingleMonitorData();
		JSONObject jo = null;

		if (jsonStr == null) {
			smd = null;
		} else {
			try {
				smd.errmsg = 2;
				jo = new JSONObject(jsonStr);
				smd.errmsg = jo.getInt(SingleMonitorData.ERRMSG);
				if (smd.errmsg == 0) {
					JSONObject j = jo.getJSONObject(SingleMonitorData.DATA);
					smd.mid = j.getString(SingleMonitorData.MID);
					smd.beginDate = j.getString(SingleMonitorData.BEGINDATE);
					smd.uploadDate = j.getString(SingleMonitorData.UPLOADDATE);
					smd.timeLong = j.getInt(SingleMonitorData.TIMELONG);
					smd.score = j.getInt(SingleMonitorData.SCORE);
					smd.fhrPath = j.getString(SingleMonitorData.FHRPATH);
					smd.wavPath = j.getString(SingleMonitorData.WAVPATH);
					smd.desc = j.getString(SingleMonitorData.DESC);
					smd.uid = j.getString(SingleMonitorData.UID);
					smd.isShow = j.getInt(SingleMonitorData.ISSHOW);
					smd.sort = j.getInt(SingleMonitorData.SORT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return smd;
	}

	/**
	 * Person fields come from the nested PREGNANT object, but the contacts array is read from the
	 * top level of the reply. A missing key stops parsing at that field, so later fields and all
	 * contacts stay unset while errmsg remains 0.
	 */
	public static PregnantDetail pregnantDetailParser(String jsonStr) {
		PregnantDetail pd = new PregnantDetail();
		JSONObject jo = null;

		if (jsonStr == null) {
			pd = null;
		} else {
			try {
				pd.errmsg = 2;
				jo = new JSONObject(jsonStr);
				pd.errmsg = jo.getInt(PregnantDetail.ERRMSG);
				if (pd.errmsg == 0) {
					JSONObject j = jo.getJSONObject(PregnantDetail.PREGNANT);
					pd.uid = j.getString(PregnantDetail.UID);
					pd.pwd = j.getString(PregnantDetail.PWD);
					pd.power = j.getInt(PregnantDetail.POWER);
					pd.trueName = j.getString(PregnantDetail.TRUENAME);
					pd.sex = j.getInt(PregnantDetail.SEX);
					pd.bornTime = j.getString(PregnantDetail.BORNTIME);
					pd.prov = j.getString(PregnantDetail.PROV);
					pd.city = j.getString(PregnantDetail.CITY);
					pd.area = j.getString(PregnantDetail.AREA);
					pd.addr = j.getString(PregnantDetail.ADDR);
					pd.tel = j.getString(PregnantDetail.TEL);
					pd.mobile = j.getString(PregnantDetail.MOBILE);
					pd.creatTime = j.getString(PregnantDetail.CREATETIME);
					pd.pregnantAge = j.getInt(PregnantDetail.PREGNANTAGE);
					pd.birthPregnant = j.getString(PregnantDetail.BIRTHPREGNANT);
					// PregnantDate
					String tmpStr = j.getString(PregnantDetail.PREGNANTDATE);
					// Keeps only the text between the first "(" and the first ")"; for example
					// "x(123)y" gives "123". Without them, as for null, the date stays null.
					if (tmpStr.indexOf(")") > tmpStr.indexOf("("))
						pd.pregnantDate = tmpStr.substring(
								tmpStr.indexOf("(") + 1, tmpStr.indexOf(")"));
					pd.monitorState = j.getInt(PregnantDetail.MONITORSTATE);
					pd.cardId = j.getString(PregnantDetail.CARDID);
					pd.boyCount = j.getInt(PregnantDetail.BOYCOUNT);
					pd.desc = j.getString(PregnantDetail.DESC);
					pd.pid = j.getString(PregnantDetail.PID);
					pd.age = j.getInt(PregnantDetail.AGE);
					pd.pname = j.getString(PregnantDetail.PNAME);

					// contacts
					JSONArray ja = jo.getJSONArray(PregnantDetail.CONTACTS);
					int len = ja.length();
					for (int i = 0; i < len; i++) {
						JSONObject js = ja.getJSONObject(i);
						// getContects returns a new instance on each call, so each array element
						// gets its own object, added in array order.
						PregnantDetail.Contects pdc = pd.getContects();
						pdc.name = js
								.getString(PregnantDetail.Contects.NAME);
						pdc.nexus = js
								.getInt(PregnantDetail.Contects.NEXUS);
						pdc.mob = js.getString(PregnantDetail.Contects.MOB);
						pdc.state = js.getInt(PregnantDetail.Contects.STATE);

						pd.contects.add(pdc);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pd;
	}

	/**
	 * remain is read from the top level next to errmsg, and only when errmsg is 0; otherwise it
	 * stays 0.
	 */
	public static RemainUploadTimes remainUploadTimesParser(String jsonStr) {
		RemainUploadTimes rut = new RemainUploadTimes();
		JSONObject jo = null;

		if (jsonStr == null) {
			rut = null;
		} else {
			try {
				rut.errmsg = 2;
				jo = new JSONObject(jsonStr);
				rut.errmsg = jo.getInt(RemainUploadTimes.ERRMSG);
				if (rut.errmsg == 0) {
					rut.remain = jo.getInt(RemainUploadTimes.REMAIN);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rut;
	}

	/**
	 * Rebuilds fhrDataFile from jsonFile as an optional FhrHeader followed by 6 bytes per record.
	 * Errors are printed, not thrown.
	 */
	public static void fhrJsonToByte(File fhrDataFile, File jsonFile) {
		StringBuilder sb = new StringBuilder();
		// Deleting first keeps old contents out of the result, since the stream below opens the
		// file in append mode.
		if (fhrDataFile.exists()) {
			fhrDataFile.delete();
		}

		try {
			// The whole file is read in 1024-char chunks; a read error is printed, and the text
			// read so far is still parsed below.
			FileReader fr = new FileReader(jsonFile);
			char[] buf = new char[1024];
			int len = 0;
			while ((len = fr.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			fr.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String jsonStr = sb.toString();
		JSONObject jo = null;

		try {
			jo = new JSONObject(jsonStr);
			// isNull is true both when the key is absent and when it holds JSON null, so either
			// case skips the header.
			if (!jo.isNull(FhrDataJson.BLUENUM_KEY)) {
				String jBluetoothName = jo.getString(FhrDataJson.BLUENUM_KEY);
				String fileName = fhrDataFile.getName();
				// The target's name, minus its last extension, must split on "_" into at least
				// three numeric parts; for example "12_34_567.dat" gives 12 and 34 as ints and 567
				// as a long. A name with no dot, with fewer parts or with non-numeric parts throws
				// an unchecked exception that the catch blocks here do not handle.
				String name = fileName.substring(0,
						fileName.lastIndexOf("."));
				String[] tmpStr = name.split("_");
				FhrHeader fh = new FhrHeader(Integer.valueOf(tmpStr[0]),
						Integer.valueOf(tmpStr[1]), jBluetoothName,
						Long.valueOf(tmpStr[2]));
				fh.writeToFile(fhrDataFile);
			}

			JSONObject keyTab = jo.getJSONObject(FhrDataJson.KEY_KEY);
			// The number of keys in the key object is used as the count of values per record in
			// the flat data array.
			int keyTabLen = keyTab.length();
			JSONArray ja = jo.getJSONArray(FhrDataJson.DATA_KEY);
			OutputStream os = new FileOutputStream(fhrDataFile, true);

			// The last two elements of the data array are never read; for example 92 elements give
			// 90 values.
			int jaLen = ja.length() - 2;
			// Values are handled in blocks of 240 records (10 * 24): jsonBuf holds 240 * keyTabLen
			// values and fhrBuf the matching 240 * 6 bytes.
			int jsonBufLen = keyTabLen * 10 * 24;
			int jsonBuf[] = new int[jsonBufLen];
			int fhrBufLen = 10 * 24 * 6;
			byte[] fhrBuf = new byte[fhrBufLen];
			int i = 0;
			while (i < jaLen) {
				int j = 0;
				// Fills the block until it is full or the values run out, so the last block can be
				// short.
				while (j < jsonBufLen) {
					// A non-integer value throws JSONException; the catch prints it, and blocks
					// already written stay in the file.
					jsonBuf[j] = ja.getInt(i++);
					j++;
					if (i >= jaLen)
						break;
				}

				// pack each record of keyTabLen values into 6 bytes
				int subLen = j / keyTabLen;
				// subLen counts only complete records; for example keyTabLen 10 and 25 values in
				// the block give 2 records (12 bytes), and the last 5 values are dropped.
				int k = 0;
				for (k = 0; k < subLen; k++) {
					// Byte 0 takes value 0, byte 1 takes value 3 and byte 2 takes value 2, each
					// cut to its low 8 bits; value 1 is not written. Each record needs at least 9
					// values, or 10 with TOCORESET_KEY, for these reads to stay inside it.
					fhrBuf[k * 6] = (byte) (jsonBuf[k * keyTabLen] & 0xff);
					fhrBuf[k * 6 + 1] = (byte) (jsonBuf[k * keyTabLen + 3] & 0xff);
					fhrBuf[k * 6 + 2] = (byte) (jsonBuf[k * keyTabLen + 2] & 0xff);
					// Bits 0-1 come from value 4, bit 2 from bit 0 of value 5 and bit 3 from bit 0
					// of value 6; for example 2, 1 and 0 give 6.
					fhrBuf[k * 6 + 3] = (byte) ((jsonBuf[k * keyTabLen + 4] & 3)
							| (jsonBuf[k * keyTabLen + 5] << 2 & 4) | (jsonBuf[k
							* keyTabLen + 6] << 3 & 8));
					// Bits 0-2 come from value 7 and bit 3 from bit 0 of value 8, while byte 5
					// takes bits 8-15 of value 8.
					fhrBuf[k * 6 + 4] = (byte) ((jsonBuf[k * keyTabLen + 7] & 7) | (jsonBuf[k
							* keyTabLen + 8] << 3 & 8));
					fhrBuf[k * 6 + 5] = (byte) (jsonBuf[k * keyTabLen + 8] >> 8 & 0xff);
					if (keyTab.has(FhrDataJson.TOCORESET_KEY)) {
						// Bit 4 of byte 3 takes bit 0 of value 9, but only when the key object has
						// TOCORESET_KEY.
						fhrBuf[k * 6 + 3] |= (byte) (jsonBuf[k * keyTabLen + 9] << 4 & 0x10);
					}
				}
				// Only the bytes of complete records in this block are appended.
				os.write(fhrBuf, 0, k * 6);
			}
			os.close();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
