/*
 * Runs an Android bound service that connects to the Bluetooth device whose address the
 * application object holds, reads its byte stream, cuts it into checked sound and FHR packets and
 * hands them to a WaveFile. start() stops old threads and launches a ConnectThread. When it
 * connects, that thread stores the socket and starts a ReadThread, which allocates the buffers
 * once and starts a HandleThread. The reader copies each read into mStoreBuffer, copies valid
 * packets into free slots of the mData ring and queues their indices in mReads. HandleThread takes
 * them from the queue under mUnhandledDataLock and calls analyse(). Clients reach the service
 * through BlueBinder, and cancel() or a read failure ends the chain with the state back at
 * STATE_NONE.
 */
package com.taltavel.babynet;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BlueService extends Service {
	/**
	 * Values kept in mState; a newly connected socket is kept only while the state is
	 * STATE_CONNECTING.
	 */
	public static final int STATE_NONE = 0;		// 空闲
	public static final int STATE_CONNECTING = 1;	// 连接中
	public static final int STATE_CONNECTED = 2;	// 已连接
	private static final String TAG = "BlueService";
	
	// 本地数据声明
	private int mState;															// 当前连接状态
	private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();	// 蓝牙适配器 
	private BluetoothSocket mSocket;											// BluetoothSocket  
	private ConnectThread mConnectThread = null;								// 连接
	private ReadThread mReadThread = null;										// 读数据
	private HandleThread mHandleThread = null;									// 处理数据 
	private BluetoothDevice mDevice;											// 蓝牙设备对象
	private WaveFile mWaveFile;													// 波形文件
	private byte[] mBuffer = null;												// 接收缓冲区 
	private byte[] mStoreBuffer = null;											// 存放数据缓冲区 
    private BluetoothData[] mData = null;										// BluetoothData数据
    /**
     * Slot last handed out by findAvailableBuffer; each search starts one past it, so slots are
     * reused round-robin.
     */
    private int mIndex = 0;														// 当前使用mData的下标
    /**
     * FIFO guarded by mUnhandledDataLock: ReadThread appends at the end, HandleThread takes from
     * the front.
     */
    private ArrayList<Integer> mReads = new ArrayList<Integer>();				// 位置数据缓冲区，用来存放mData中待处理数据的下标
    private boolean isRecord = false;											// 是否开始保存数据 
    /**
     * Guards mReads and is the monitor HandleThread waits on for new packets.
     */
    private Object mUnhandledDataLock = new Object();

  	/**
  	 * Set by cancel() and cleared by start(); ReadThread checks it on entry, so a cancel() that
  	 * came while connecting stops the new reader at once.
  	 */
  	private boolean isSetCancel = true;											// 是否已取消 
  	private boolean dataLostFlag = false;										// 丢包标记
  	private Object mLock = new Object();										// 内部对象 
  	public boolean isDataLostFlag() {
        return dataLostFlag;
    }
  	public void setDataLostFlag(boolean dataLostFlag) {
        synchronized(mLock) {
            this.dataLostFlag = dataLostFlag;
        }
    }
  	
  	// 监听接口
    public interface OnExceptionExitListener {
    	public void onExceptionExit();
    }
    private OnExceptionExitListener mOnExceptionExitListener; 
    public void setOnExceptionExitListener(OnExceptionExitListener listener) {
        mOnExceptionExitListener = listener;
    }

	/* 
	 * 开始连接
	 */
	public synchronized void start() {
		XLog.i(TAG, "start");
		isSetCancel = false;
		// 去掉未完成的连接
		if(mConnectThread != null) {
			if(mConnectThread.isAlive()) {
				mConnectThread.cancel();
			}
			mConnectThread = null;
		}

		// 去掉未完成的读
		if(mReadThread != null) {
			if(mReadThread.isAlive()) {
				mReadThread.cancel();
			}
			mReadThread = null;
		}
		
		// 去掉未完成的处理
		if(mHandleThread != null) {
			if(mHandleThread.isAlive()) {
				mHandleThread.cancel();
			}
			mHandleThread = null;
		}
		
		// 获取设备地址
		String address = ((BabyApplication)getApplication()).getAddress();
		XLog.i(TAG, "" + address);
		if(address != null) {
			mDevice = mAdapter.getRemoteDevice(address);
		}
		
		// 开始连接
		if(mConnectThread == null && mDevice != null) {
			mConnectThread = new ConnectThread();
			mConnectThread.start();
		}
		
        // 更新连接状态  
        setState(STATE_CONNECTING); 
	}
	
	/*
	 * 停止连接: the counterpart of start()
	 */
	public synchronized void cancel() {
		XLog.i(TAG, "cancel");
		isSetCancel = true;
		if(mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		// The ReadThread's cancel path closes the stream, the socket and the HandleThread and
		// sets STATE_NONE.
		if(mReadThread != null) {
			mReadThread.cancel();
			mReadThread = null;
		} else {
			setState(STATE_NONE);
		}
	}
	
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Set the current state of the connection 
	 * @param state  An integer defining the current connection state  
	 */
	private synchronized void setState(int state) {
		XLog.i(TAG, "setState() " + mState + " -> " + state);
		mState = state;
	}
	
	/** 
	 * Return the current connection state. */  
	public synchronized int getConnState() {
		return mState;
	}
	
	/**
	 * 连接丢失时更新状态并通知监听器
	 */
	private void connectionLost() {
		setState(STATE_NONE);
		if(mOnExceptionExitListener != null) {
			XLog.v(TAG, "mOnExceptionExitListener()");
			mOnExceptionExitListener.onExceptionExit();
		}
	}
	
	// 线程:尝试建立连接  
	@SuppressLint("NewApi")
	private class ConnectThread extends Thread {
		BluetoothSocket socket = null;
		public ConnectThread() {
		}  
		@Override
		public void run() {
			XLog.i(TAG, "BEGIN mConnectThread" + this); 
			// Make a connection to the BluetoothSocket  
			try{
				// This is a blocking call and will only return on a  
                // successful connection or an exception
				socket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				socket.connect();
			} catch (Exception e) {
				try {
					if(socket != null) {
						socket.close();
					}
				} catch(IOException e2) {
					e2.printStackTrace();
				}
				// a socket that did not connect is not taken on
				socket = null;
				Log.e(TAG, "connect() failed", e);
			}
			
			// 重置BlueService 
			XLog.i(TAG, "state=" + getConnState()); 
			// The socket is kept only if the state is still STATE_CONNECTING; after cancel()
			// (STATE_NONE) or another connection (STATE_CONNECTED) it is closed.
			if(socket != null) {
				synchronized(BlueService.this) {
					switch (mState) {
					case STATE_CONNECTING:
						// 去掉未完成的ReadThread
						if(mReadThread != null) {
							if(mReadThread.isAlive()) {
								mReadThread.cancel();
							}
							mReadThread = null; 
						}
						
						// 启动ReadThread
						mSocket = socket;
						socket = null;
						// ReadThread's constructor reads mSocket, so mSocket must be set before
						// it.
						mReadThread = new ReadThread();
						mReadThread.start();
						setState(STATE_CONNECTED);
						break;
	                case STATE_NONE:
	                case STATE_CONNECTED:
	                	try {
	                		socket.close();
	                	} catch (IOException e) {
	                		Log.e(TAG, "Could not close unwanted socket", e);
	                	}
	                	break;
					}
				}
			}
			
			XLog.i(TAG, "END mConnectThread");
			mConnectThread = null;
		}  
		
		/**
		 * Closing the socket makes a blocking connect() throw, which ends run().
		 */
		public void cancel() {
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) { 
					e.printStackTrace();
				} finally {
					mConnectThread = null;
				}
			}
		}
	}
		
	/**
	 * 线程:从BluetoothSocket读取数据  
	 */
	private class ReadThread extends Thread {
		/**
		 * Kept so this reader closes its own socket even after mSocket points elsewhere.
		 */
		private final BluetoothSocket mmSocket;	// this reader's socket
		private final InputStream mmInStream;	// InputStream  
		private boolean isCancel;				// 取消接收 
		/**
		 * Together with mLen this marks the window mStoreBuffer[mPos, mPos+mLen) of bytes not yet
		 * parsed.
		 */
		private int mPos;						// 当前未处理数据的初始位置 
		private int mLen;						// 当前未处理数据的长度 
		
		public ReadThread() {
			XLog.v(TAG, "create ReadThread");
			InputStream tmpIn = null;
			mmSocket = mSocket;
			try {
				tmpIn = mSocket.getInputStream();
			} catch(IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
			mmInStream = tmpIn;
			isCancel = false;
			mPos = 0;
			mLen = 0;
		} 
		
		public void run() {
			XLog.v(TAG, "BEGIN mReadThread");
			// Buffers, the mData ring and mWaveFile are created only once, and later readers reuse
			// them.
			allocBuffer();
			if(isSetCancel) {
				cancel();
			}
			// 开启HandleThread
			if(mHandleThread == null) {
				mHandleThread = new HandleThread();
				mHandleThread.start();
			}
			int bytes = 0;
			while(!isCancel) {
				// The service-wide lock is held around each read-and-parse step.
				synchronized(lock) {
					try {
						bytes = mmInStream.read(mBuffer);
						XLog.i(TAG, "read bytes = " + bytes);
						// read() returns -1 at end of stream; it is treated like an IOException so
						// the disconnect path runs.
						if(bytes < 0) {
							throw new IOException("end of stream");
						}
						
						setDataLostFlag(false);
						preHandleData(bytes);
						pushData(mStoreBuffer);
						
					} catch (IOException e) {
						// Closes this socket, clears the shared references, stops HandleThread and
						// reports through connectionLost(), which sets STATE_NONE; isCancel stays
						// false, so the cleanup below is skipped.
						Log.e(TAG, "disconnected", e);
						try {
							mmSocket.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						mSocket = null;
						mReadThread = null;
						mHandleThread.cancel();
						connectionLost();
						break;
					}
				}
			}
			
			// 关闭接收Socket的stream. A newer connection may have taken mSocket since: it is
			// left to its own reader.
			if(isCancel) {
				try {
					mmInStream.close();
					mmSocket.close();
					if(mHandleThread != null) {
						mHandleThread.cancel();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(mSocket == mmSocket) {
						mSocket = null;
						setState(STATE_NONE);
					}
				}
			}
			
		}
		
		/**
		 * Appends the new bytes after the window, first moving the window to index 0 when they
		 * would reach the end of mStoreBuffer. Example with 4096 bytes: mPos=3000, mLen=200,
		 * length=1000 gives 4200>=4096 and 1200<=4096, so the 200 bytes move to 0..199, the new
		 * ones go to 200..1199 and mLen=1200. If even the moved window can't hold them, only the
		 * bytes that fit are copied and the rest of that read is lost.
		 */
		private void preHandleData(int length) {
			if((mPos + mLen + length) >= mStoreBuffer.length) {
				if((mLen + length) <= mStoreBuffer.length) {
					for(int i = 0; i < mLen; i++) {
						mStoreBuffer[i] = mStoreBuffer[mPos++];
					}
					mPos = 0; 
					System.arraycopy(mBuffer, 0, mStoreBuffer, mLen, length); 
					mLen += length;
				} else {
					for(int i = 0; i < mLen; i++) {
						mStoreBuffer[i] = mStoreBuffer[mPos++];
					}
					mPos = 0; 
					int copyLength = Math.min(length, mStoreBuffer.length - mLen);
					System.arraycopy(mBuffer, 0, mStoreBuffer, mLen, copyLength); 
					mLen += copyLength; 
					// 舍弃部分数据
					Log.w(TAG, "mStoreBuffer isn't enough to store data!");

				}
			} else {
				System.arraycopy(mBuffer, 0, mStoreBuffer, mPos + mLen, length); 
				mLen += length; 
			}
			
			XLog.i(TAG, "mPos=" + mPos + ", mLen=" + mLen);
		}
		
		/**
		 * Scans the window for the two header bytes plus a type byte; packets that are complete
		 * and pass checkSum are copied into a free mData slot and queued for HandleThread. Nothing
		 * is scanned until at least SOUND_LENGTH bytes are buffered.
		 */
		private void pushData(byte[] data) {
			if(mLen >= BluetoothData.SOUND_LENGTH) {
				int i = mPos;
				// Stops two bytes before the window's end so data[i+2] stays inside it.
				for(; i < (mPos + mLen - 2); ) {
					if(data[i] == BluetoothData.HEADER1 && data[i+1] == BluetoothData.HEADER2) {
						XLog.v(TAG, "HEADER!"); 
						if(data[i+2] == BluetoothData.SOUND1 || data[i+2] == BluetoothData.SOUND) { 
							XLog.v(TAG, "Sound! left=" + ((mPos + mLen) - i)); 
							// 接收完该数据类型的所有数据
							if(((mPos + mLen) - i) >= BluetoothData.SOUND_LENGTH) {
								if(checkSum(BluetoothData.DataType.TYPE_SOUND, data, i)) {
									XLog.v(TAG, "Sound checkSum() true");
									if(findAvailableBuffer()) {
										System.arraycopy(data, i, mData[mIndex].mValue, 0, BluetoothData.SOUND_LENGTH);
										mData[mIndex].dataType = BluetoothData.DataType.TYPE_SOUND;
										mData[mIndex].isHandled = false;
										addUnhandledData(mIndex);
										i += BluetoothData.SOUND_LENGTH;
									} else {
										Log.w(TAG, "Sound no avild buffer");
										try {
											Thread.sleep(30);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								} else {
									XLog.v(TAG, "Sound checkSum() false");
									// A failed check skips the header and type byte and scanning
									// goes on from the next byte.
									i += 3; 
								}
							} else {
								break;
							}
						} else if(data[i+2] == BluetoothData.FHR || data[i+2] == BluetoothData.FHR1) {
							XLog.v(TAG, "FHR! left=" + ((mPos + mLen) - i)); 
							// 接收完该数据类型的所有数据
							if(((mPos + mLen) - i) >= BluetoothData.FHR_LENGTH) {
								if(checkSum(BluetoothData.DataType.TYPE_FHR, data, i)) {
									XLog.v(TAG, "FHR checkSum() true");
									if(findAvailableBuffer()) {
										System.arraycopy(data, i, mData[mIndex].mValue, 0, BluetoothData.FHR_LENGTH);
										mData[mIndex].dataType = BluetoothData.DataType.TYPE_FHR;
										mData[mIndex].isHandled = false;
										addUnhandledData(mIndex); 
										i += BluetoothData.FHR_LENGTH;
									} else {
										Log.w(TAG, "FHR no avild buffer");
										try {
											Thread.sleep(30);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								} else {
									XLog.v(TAG, "FHR checkSum() false");
									i += 3; 
								}
							} else {
								break;
							}
						} else {
							// Header with an unknown type byte: only the two header bytes are
							// skipped.
							i += 2;
						}
					} else {
						i++;
					}
				}
				
				// Whatever was not scanned stays for the next call. Example: mPos=0, mLen=150, a
				// sound packet at 0 moves i to 107; if a second header starts at 107, its 43 bytes
				// are too few, the scan breaks and mPos=107, mLen=43.
				if(i >= (mPos + mLen)) {
					mPos = 0;
					mLen = 0; 
				} else {
					mLen = ((mPos + mLen) - i);
					mPos = i;
				}
				
				XLog.v(TAG, "mPos=" + mPos + ", mLen=" + mLen);
			}
		}
		
		/**
		 * mBuffer caps one read at 3072 bytes and mStoreBuffer holds 4096; WaveFile is named after
		 * mDevice, so a device must already be set.
		 */
		private void allocBuffer() {
			if(mData == null) {
				mData = new BluetoothData[Utils.RING_BUFFER_SIZE];
				for(int i = 0; i < mData.length; i++) {
					mData[i] = new BluetoothData();
				}
			}
			
			if(mBuffer == null) {
				mBuffer = new byte[3072];
			}
			
			if(mStoreBuffer == null) {
				mStoreBuffer = new byte[4096]; 
			}
			
			if(mWaveFile == null) {
				mWaveFile = new WaveFile(BlueService.this, mDevice.getName()); 
			}
		}
		
		/**
		 * Looks from the slot after mIndex to the end, then from 0 up to mIndex, for a slot with
		 * isHandled true; e.g. with mIndex at the last slot the search wraps to 0. On success
		 * mIndex points at the found slot, on failure it stays at the advanced position.
		 */
		private boolean findAvailableBuffer() {
			if(mIndex < (mData.length - 1)) {
				mIndex++;
			} else {
				mIndex = 0;
			}
			
			boolean isBufferFound = false;
			int i; 
			for(i = mIndex; i < mData.length; i++) {
				if(mData[i].isHandled == true) {
					mIndex = i;
					isBufferFound = true;
					break;
				}
			}
			
			if(!isBufferFound) {				
				for(i = 0; i < mIndex; i++) {
					if(mData[i].isHandled == true) {
						mIndex = i;
						isBufferFound = true;
						break;
					}
				}
			}
			
			if(!isBufferFound) {
				Log.w(TAG, "no buffer available");
			}
			
			return isBufferFound;
		}
		
		/**
		 * 校验数据包
		 * @param dataType == 1 声音 <br>
		 * 						 == 2 FHR
		 * @param data 数据缓冲区
		 * @param start 数据包起始位置
		 * @return 校验是否通过
		 */
		private boolean checkSum(int dataType, byte[] data, int start) {
			boolean result = false;
			int value = start + 3;
			int sum = 0;
			int end = 0;
			if(dataType == BluetoothData.DataType.TYPE_SOUND) {	// 声音
				end = value + 100; 
				while(value < (end - 3)) {
					if(data[value] == BluetoothData.HEADER1 && data[value+1] == BluetoothData.HEADER2 && data[value + 2] == BluetoothData.SOUND1) {    
						break;
					}
					value++;
				}
				
				if(value >= (end - 3)) {					
					result = true;
				}
			} else if(dataType == BluetoothData.DataType.TYPE_FHR) {		// FHR 
				end = value + 6;
				while(value < end) {
					sum += data[value];
					value++;
				}
				result = data[end] == (byte)(sum % 256);
			}
			return result;
		}
		
		/**
		 * Only sets the flag; the loop sees it once the current blocking read returns, and run()
		 * then closes the stream, the socket and HandleThread.
		 */
		public void cancel() {
			XLog.w(TAG, "ReadThread.cancel()");
			isCancel = true;
		}
	}
	
	/**
	 * 处理数据的线程：从缓冲区逐个取出数据交给analyse()，取消时结束分析并清空缓冲区
	 */
	public class HandleThread extends Thread {
		private boolean isCancel = false;
		public void run() {
			while(!isCancel) {
				BluetoothData dr = getUnhandledData();
				if(dr != null) {
					analyse(dr,false,isRecord); 
				}
			}
			
			if(isCancel) {
				// On stop, analyse() gets null data with its cancel flag set, recording is
				// switched off and the queue is cleared, so startRecord() must be called again
				// after a reconnect.
				analyse(null,true,isRecord);
				isRecord = false;
				// clear all
				clearUnhandledData();
			}
			
			mHandleThread = null;
		}
		
		public void cancel() {
			synchronized(mUnhandledDataLock) {
				isCancel = true;
				mUnhandledDataLock.notify();
			}
		}
	}
	
	// 在mData中获取有效数据 
	public BluetoothData getUnhandledData() {
		synchronized(mUnhandledDataLock) {
			BluetoothData data = null;
			
			if(mReads.size() == 0) {
				try {
					// Waits only once, so a notify from cancel() returns null and lets
					// HandleThread recheck isCancel. The wait is bounded, so a cancel() that
					// came just before it is seen too.
					mUnhandledDataLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if(mReads.size() == 0) {
				return null;
			} else {
				int index = mReads.get(0);
				mReads.remove(0);
				data = mData[index];
				return data;
			}
		} 
	}
	
	/**
	 * 用来存放待处理数据的下标;
	 */
	public void addUnhandledData(int value) {
		synchronized(mUnhandledDataLock) {
			mReads.add(value);
			mUnhandledDataLock.notify();
		}
	}
	
	public void clearUnhandledData() {
		synchronized(mUnhandledDataLock) {
			mReads.clear();
		}
		// Marking every slot handled makes all of mData available again to findAvailableBuffer.
		for(BluetoothData value : mData) {
			if(value.isHandled == false) {
				value.isHandled = true;
			}
		}
	}
	
	// 分析数据  
	public void analyse(BluetoothData data, boolean isSetCancel, boolean onRecord) {
		mWaveFile.analyse(data, isSetCancel, onRecord);
	}
	
	// 返回当前历史数据
	public byte[] getCurrData() {
		if(mWaveFile != null) {
			return mWaveFile.getCurrData(); 
		}
		return null; 
	}
	
	// 清除当前历史数据
	public void clearCurrData() {
		if(mWaveFile != null) {
			mWaveFile.clearFhrData(); 
		}
	}
	
	// 交给WaveFile更新Beat数据 
	public void changeBeat(byte[] data) {
		mWaveFile.changeBeat(data);
	}
	
	// 交给WaveFile更新Toco复位状态
	public void changeTocoResetState(byte[] data) {
		mWaveFile.changeTocoResetState(data);
	}
	 
	/* 判断是否记录数据 */
	public void startRecord() {
		isRecord = true; 
		XLog.i(TAG, "startRecord()"); 
	}
	
	public void stopRecord() {
		isRecord = false;
		XLog.i(TAG, "stopRecord()");
	}
	
	/**
	 * 写数据到BluetoothSocket  
	 */
	public void sendByBluetooth(byte[] buffer,int iCount) {
		try { 
			OutputStream os = mSocket.getOutputStream();
			os.write(buffer, 0, iCount);
			os.flush();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取socket值
	 */
	public BluetoothSocket getSocketValue() {
		return mSocket;
	}
	
	/**
	 * Returned by onBind(); clients call getService() on it to reach this service.
	 */
	private final IBinder mBinder = new BlueBinder(); 
	// 自定义内部IBinder，返回绑定当前Service	
	public class BlueBinder extends Binder {
		public BlueService getService() {
			return BlueService.this;
		}
	}
	
	/**
	 * Held by ReadThread around each read-and-parse step.
	 */
	private Object lock = new Object();
	/**
	 * Service-record UUID passed to createInsecureRfcommSocketToServiceRecord.
	 */
	public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 
}
