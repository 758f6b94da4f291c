/*
 * Holds one slot of the packet ring: mValue keeps a copied packet, dataType says which kind and
 * isHandled says whether the slot may be reused. The constants give the header and type bytes and
 * packet lengths that BlueService parses.
 */
package com.taltavel.babynet;

public class BluetoothData {
	public int dataType = 0;
	/**
	 * Starts true, so every new slot counts as free.
	 */
	public boolean isHandled = true;
	
	public static final byte HEADER1 = 0x55;		// 头1 
	public static final byte HEADER2 = (byte) 0xAA;			// 头2
	public static final byte SOUND = 0x8;			// 声音数据
	public static final byte SOUND1 = 0x9;			// 声音数据
	public static final byte FHR = 0x1;			// FHR数据
	public static final byte FHR1 = 0x3;			// FHR数据
	
	public static final int FHR_LENGTH = 10;									// FHR数据长度
	public static final int SOUND_LENGTH = 107;									// 声音数据长度
	
	public byte[] mValue = new byte[SOUND_LENGTH];	// FHR只有前10个字节有效,声音有效长度为107字节
	
	public class DataType {
		public static final int TYPE_NONE = 0;		// 无
		public static final int TYPE_SOUND = 1;		// 声音数据
		public static final int TYPE_FHR = 2;		// FHR数据
	}
}
