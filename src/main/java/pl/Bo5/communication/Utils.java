/*
 * Static device helpers: the device's network address as a string, and the battery charge in
 * percent.
 */
package pl.Bo5.communication;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

	/**
	 * This device's first non-loopback address, "" when it has none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			// Interfaces and addresses are checked in enumeration order. Passing false returns the
			// first non-loopback address that is not IPv4. Any exception falls through to "".
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Battery charge in percent, from the sticky battery broadcast.
	 */
	public static int getBatteryLevel(Context context) {
		// A null receiver registers nothing and only returns the sticky battery intent, or null
		// when there is none.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return 0;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// For example, level 45 with scale 50 gives 90. A scale of 0 or less returns 0 instead of
		// dividing by it.
		return scale > 0 ? level * 100 / scale : 0;
	}
}
