/*
 * Converts an .fhr recording to a JSON file through FhrDataJson, and prepares the target file in
 * the temp folder, emptying that folder first.
 */
package com.taltavel.http;

import java.io.File;
import java.io.IOException;

/*
 * 文件转换类
 * */
public class FileFormat {

	public static final String PATH_TMP = HttpUtils.FORMAT_FILE_PATH;

	/*
	 * 将Fhr文件格式转换成Json格式
	 * 
	 * @return 0: 正常 -1: 找不到Fhr文件或写json文件失败 -2: 读Fhr文件失败或关闭json文件失败
	 * -3: 加载数据到JSONObject失败 -4: 关闭Fhr文件失败
	 */
	public static int fhrFileFormatConversion(File fTar, File fSrc) {
		// A fresh FhrDataJson is needed per call because the reader accumulates into its instance.
		// The method stops at the first non-zero code, so a failed read never writes the target.
		FhrDataJson fdj = new FhrDataJson();
		int result = 0;

		result = fdj.readFhrData(fSrc);
		if (result != 0) {
			return result;
		}

		result = fdj.writeJsonData(fTar);
		if (result != 0) {
			return result;
		}

		return 0;
	}

	private static String bytesToString(byte[] buf, int len) {

		StringBuilder sbd = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// Each byte is written unsigned with a trailing comma, so {1, -1} becomes "1,255,".
			sbd.append(String.valueOf(buf[i] & 0x00FF) + ",");
		}

		return sbd.toString();
	}

	private static String intsToString(int[] buf, int len) {

		StringBuilder sbd = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sbd.append(String.valueOf(buf[i]) + ",");
		}

		return sbd.toString();
	}

	public static File fhrFileCreate(String fName) {
		File path = new File(PATH_TMP);
		if (!path.exists()) {
			path.mkdirs();
		}

		// Every file in the temp folder is deleted on each call, so only the newest target remains
		// there.
		if (path.list().length > 0) {
			File cfs[] = path.listFiles();
			for (int i = 0; i < cfs.length; i++) {
				cfs[i].delete();
			}
		}

		// Example: fName "abc" gives temp/abc_fhr.json, the same suffix as HttpUtils.JSON_SUFFIX.
		File fhrFile = new File(PATH_TMP, fName + "_fhr.json");
		if (!fhrFile.exists()) {
			try {
				fhrFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return fhrFile;
	}

}
