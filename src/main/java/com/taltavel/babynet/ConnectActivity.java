/*
 * Finds and selects the Bluetooth device the app works with, then hands over to MainActivity. A
 * button press goes through the handler to connectBluetooth(). That method turns the adapter on if
 * needed, looks first among bonded devices whose names pass Utils.checkDeviceName, and otherwise
 * starts discovery. The broadcast receiver is registered in onResume and removed in onPause; it
 * reacts to found devices, bond changes and the adapter turning on. The receiver and the
 * bonded-device check both end in gotoMainActivity(), where the shared isFound flag lets only the
 * first match of a search move on.
 */
package com.taltavel.babynet;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.Set;

/**
 * 蓝牙连接.
 */
public class ConnectActivity extends Activity implements View.OnClickListener {

	/**
	 * Handled by the handler below, which calls connectBluetooth() on the main thread when the
	 * connect button is clicked.
	 */
	private static final int MSG_START_DISCOVERY = 3;
	private static final String TAG = "ConnectActivity";
	private TextView mText;
	/**
	 * Null when the device has no Bluetooth; connectBluetooth() checks for that and shows the
	 * unsupported message instead of searching.
	 */
	private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Set by gotoMainActivity() so that only the first match acts; connectBluetooth() clears it at
	 * the start of each new search.
	 */
	private boolean isFound = false;
	/**
	 * True while a press waits for the adapter to finish turning on; the ACTION_STATE_CHANGED
	 * branch clears it and repeats connectBluetooth().
	 */
	private boolean isEnabling = false;
	private ImageButton connectIb;
	private Resources mRes;
	/**
	 * Counts the presses that reached the search step, shown to the user through a plurals
	 * resource.
	 */
	private int mDiscCount = 0;
	private final int CONNECTING = 0;
	private final int CONNECTED = 1;
	private static final String PIN = "1234";
	private ConnectThread connect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcasts reach the receiver only while
		// this screen is in the foreground; the two calls must stay paired or unregisterReceiver
		// throws.
		register();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			// Discovery runs on the adapter, not the activity, so it would keep going after this
			// screen is gone.
			mBtAdapter.cancelDiscovery();
		}
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		mRes = getResources();
		mText = (TextView) findViewById(R.id.connect_text);
		connectIb = (ImageButton) findViewById(R.id.connect_bluetooth_ib);
		connectIb.setOnClickListener(this);

	}

	private void register() {
		// register broadcast receiver
		IntentFilter discoverFilter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered with two filters; the single unregisterReceiver call in
		// onPause removes both registrations.
		registerReceiver(mReceiver, discoverFilter);

		discoverFilter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		discoverFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		discoverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, discoverFilter);
	}

	/**
	 * 处理开始查找和连接结果的消息
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_DISCOVERY:
				connectBluetooth();
				break;
			// Expects msg.obj to be a Boolean; true opens MainActivity without storing an address
			// or finishing this screen.
			case CONNECTED:
				boolean result = (Boolean) msg.obj;
				if (result) {
					Intent intent = new Intent(ConnectActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 1.如果没有绑定 恰好附近有蓝牙,绑定并传送数据，转到主Activity 2.如果没有绑定，附近没蓝牙，提示次数，并开始查找设备
	 * 3.如果已经绑定，直接转到主Activity
	 */
	private void connectBluetooth() {
		if (mBtAdapter != null) {
			// 如果当前蓝牙是关闭状态,则打开蓝牙
			if (!mBtAdapter.isEnabled()) {
				mBtAdapter.enable();
				// Enabling goes on in the background: this press goes on once the adapter says
				// that it is on.
				if (!mBtAdapter.isEnabled()) {
					isEnabling = true;
					return;
				}
			}
			// 如果已经处于查找设备的状态,则取消这次查找
			if (mBtAdapter.isDiscovering()) {
				// A press during an ongoing search cancels it, so the bonded check and
				// startDiscovery below begin a fresh search.
				mBtAdapter.cancelDiscovery();
			}
			// ++mDiscCount runs before the third argument is read, so both get the new count: on
			// the second press, 2 picks the plural form and fills the text.
			String s = getResources().getQuantityString(
					R.plurals.connect_times, ++mDiscCount, mDiscCount);
			mText.setText(s);

			if (isFound) {
				isFound = false;
			}
			// Bonded devices are checked first; a bonded match with an accepted name moves on at
			// once without any discovery.
			Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();
			for (BluetoothDevice device : devices) {
				if (device != null) {
					String name = device.getName();
					if (name != null && Utils.checkDeviceName(name)) {
						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							XLog.v(TAG, device.getName() + " is paired!");
							gotoMainActivity(device);
							return;
						}
					}
				}
			}

			// 开启查找设备
			mBtAdapter.startDiscovery();
		} else {
			// 设备不支持蓝牙
			mText.setText(R.string.connect_unsupport_bt);
		}
	}

	class ConnectThread extends Thread {

		BluetoothSocket socket;
		BluetoothDevice device;

		public ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {

			// Discovery is cancelled before connecting because an ongoing search slows a Bluetooth
			// connection.
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}

			try {
				// Any failure is only printed. The socket is closed in finally whether or not
				// connect() succeeded, so this thread keeps no connection, and moving on depends
				// on the bond-state broadcast handled in the receiver.
				socket = device
						.createRfcommSocketToServiceRecord(BlueService.MY_UUID);
				socket.connect();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			XLog.v(TAG, "action=" + action);

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (device != null) {
					if (device.getName() != null
							&& (Utils.checkDeviceName(device.getName()))) {
						XLog.v(TAG, device.getName() + " is Found!");

						// A bond in progress also counts as found; a device with no bond gets a
						// ConnectThread instead, whose connection attempt can lead to a bond
						// reported through ACTION_BOND_STATE_CHANGED.
						if (device.getBondState() == BluetoothDevice.BOND_BONDED
								|| device.getBondState() == BluetoothDevice.BOND_BONDING) {
							gotoMainActivity(device);
						} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
							XLog.v(TAG, device.getName()
									+ " is Found! but not paired!");
							// Each such broadcast starts its own thread and replaces the connect
							// reference, while earlier threads keep running.
							connect = new ConnectThread(device);
							connect.start();
						}
					}
				}

			}

			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Only a press that found the adapter still off resumes here; other adapter state
				// changes are ignored.
				if (isEnabling && mBtAdapter.isEnabled()) {
					isEnabling = false;
					connectBluetooth();
				}
			}

			else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// 接收广播BluetoothDevice.ACTION_BOND_STATE_CHANGED

				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (device != null) {
					if (device.getName() != null) {

						// Moves on once bonding completes, for example after a ConnectThread
						// attempt on a device that was BOND_NONE.
						if ((device.getBondState() == BluetoothDevice.BOND_BONDED)
								&& (Utils.checkDeviceName(device.getName()))) {
							gotoMainActivity(device);
						}
					}
				}
			}
		}
	};

	public void setAddress(String address) {
		// Kept on the application object so the address outlives this activity, which finishes
		// right after storing it.
		BabyApplication app = (BabyApplication) getApplication();
		app.setAddress(address);
	}

	public String getAddress() {
		BabyApplication app = (BabyApplication) getApplication();
		return app.getAddress();
	}

	// 跳到主Activity
	public synchronized void gotoMainActivity(BluetoothDevice device) {
		// Only the first call of a search acts; later matches, such as repeated ACTION_FOUND
		// broadcasts for one device, do nothing.
		if (!isFound) {
			isFound = true;
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}
			setAddress(device.getAddress());
			Intent mainIntent = new Intent(ConnectActivity.this,
					MainActivity.class);
			ConnectActivity.this.startActivity(mainIntent);
			ConnectActivity.this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == connectIb) {
			handler.sendEmptyMessage(MSG_START_DISCOVERY);
		}
	}
}
