package com.telrinor.songs.lasthits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection, from its network interfaces: there is one
 * when an interface other than loopback is up.
 */
public final class ConnectivityChecker {

	private ConnectivityChecker() { }

	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces can be read: no connection
		}
		return false;
	}
}
