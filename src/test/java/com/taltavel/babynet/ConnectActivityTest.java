/*
 * Checks how ConnectActivity finds a monitor: among bonded devices, through discovery plus
 * bonding, after Bluetooth turns on, and when Bluetooth is missing. Each test logs in through App,
 * presses the connect button, and reads the activity ConnectActivity started and the address
 * stored in BabyApplication.
 */
package com.taltavel.babynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

	private static BluetoothDevice device(String address, String name, int bondState) {
		// Robolectric returns a device for any address; its shadow carries the name and bond state
		// that the activity reads.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	@Test
	public void aBondedMonitorOpensTheMainScreen() throws Exception {
		ConnectActivity connect = App.login();
		BluetoothDevice headset = device("00:00:00:00:00:01", "Headset", BluetoothDevice.BOND_BONDED);
		BluetoothDevice monitor = device("00:00:00:00:00:02", "iFM-7", BluetoothDevice.BOND_BONDED);
		// The LinkedHashSet keeps the headset first, so the monitor is picked even when it is not
		// the first bonded device.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				new LinkedHashSet<>(Arrays.asList(headset, monitor)));

		App.click(connect, R.id.connect_bluetooth_ib);
		// The status text counts presses: one press gives the quantity string for 1.
		assertEquals(connect.getResources().getQuantityString(R.plurals.connect_times, 1, 1),
				App.text(connect, R.id.connect_text));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(MainActivity.class.getName(), App.started(connect));
		assertEquals("00:00:00:00:00:02", ((BabyApplication) connect.getApplication()).getAddress());
	}

	@Test
	public void aMonitorFoundByDiscoveryOpensTheMainScreenOnceBonded() throws Exception {
		ConnectActivity connect = App.login();
		App.click(connect, R.id.connect_bluetooth_ib);
		// With no bonded devices, the second press leaves discovery running and the count at 2.
		App.click(connect, R.id.connect_bluetooth_ib);
		assertEquals(connect.getResources().getQuantityString(R.plurals.connect_times, 2, 2),
				App.text(connect, R.id.connect_text));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		BluetoothDevice phone = device("00:00:00:00:00:03", "Phone", BluetoothDevice.BOND_BONDED);
		found(connect, BluetoothDevice.ACTION_FOUND, phone);
		BluetoothDevice monitor = device("00:00:00:00:00:04", "LC-2", BluetoothDevice.BOND_NONE);
		found(connect, BluetoothDevice.ACTION_FOUND, monitor);
		// Neither the bonded phone nor the still unbonded monitor opens the main screen.
		assertNull(App.started(connect));

		shadowOf(monitor).setBondState(BluetoothDevice.BOND_BONDED);
		// Only the bond-state change, with the monitor now bonded, starts MainActivity and stores
		// its address.
		found(connect, BluetoothDevice.ACTION_BOND_STATE_CHANGED, monitor);
		assertEquals(MainActivity.class.getName(), App.started(connect));
		assertEquals("00:00:00:00:00:04", ((BabyApplication) connect.getApplication()).getAddress());
	}

	/** A phone's adapter: it turns on a moment after enable(), and knows no devices while off. */
	@Implements(BluetoothAdapter.class)
	public static class SlowAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			// Reports success without changing the state, so the adapter stays off until the test
			// sets STATE_ON.
			return true;
		}

		@Implementation
		protected Set<BluetoothDevice> getBondedDevices() {
			// While off, the adapter lists no bonded devices, so the first press finds no monitor.
			return isEnabled() ? super.getBondedDevices() : Collections.emptySet();
		}
	}

	@Test
	@Config(shadows = SlowAdapter.class)
	public void aPressWhileBluetoothIsOffGoesOnOnceItIsOn() throws Exception {
		ConnectActivity connect = App.login();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:00:00:00:00:02", "iFM-7", BluetoothDevice.BOND_BONDED)));
		App.click(connect, R.id.connect_bluetooth_ib);
		// The press while Bluetooth is off opens nothing.
		assertNull(App.started(connect));

		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// The state is set before the broadcast, so the receiver finds the adapter on and the
		// monitor bonded.
		connect.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		App.idle();
		assertEquals(MainActivity.class.getName(), App.started(connect));
	}

	private static void found(ConnectActivity connect, String action, BluetoothDevice device) {
		connect.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Broadcast receivers run on the main looper, so idle delivers the intent before the test
		// asserts.
		App.idle();
	}

	@Test
	public void withoutBluetoothItSaysSo() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ConnectActivity connect = App.login();
		// With no Bluetooth, the press only shows the unsupported message and starts nothing.
		App.click(connect, R.id.connect_bluetooth_ib);
		assertEquals(connect.getString(R.string.connect_unsupport_bt), App.text(connect, R.id.connect_text));
		assertNull(App.started(connect));
	}
}
