/*
 * Receives one datagram from the multicast group named by discovery.remoteHost, on the interface
 * that owns discovery.localAddress, and stores its text in discovery.response. A Wi-Fi multicast
 * lock is held for the whole wait so that group packets reach the app. The socket waits up to 10
 * s, leaves the group and is finally closed and cleared from discovery.multicastSocket. Lookup,
 * socket and receive errors are swallowed and leave response unset.
 */
package com.elmetor.nking.lan;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

final class MulticastReceiveThread extends Thread {

	private Discovery discovery;
	
	MulticastReceiveThread(Discovery disc) {
		discovery = disc;
	}
	
	public final void run() {
		WifiManager wm;
		WifiManager.MulticastLock ml;
				
		wm = (WifiManager) discovery.context.getSystemService(Context.WIFI_SERVICE);
		ml = wm.createMulticastLock("mLockByMulticast");
		ml.acquire();
		try {
			byte[] buf;
			
			discovery.multicastSocket = new MulticastSocket(discovery.port);
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByAddress(discovery.localAddress));
			discovery.multicastSocket.setNetworkInterface(networkInterface);
			discovery.multicastSocket.setSoTimeout(10000);
			InetAddress addr = InetAddress.getByName(discovery.remoteHost);
			discovery.multicastSocket.joinGroup(addr);
			buf = new byte[256];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				discovery.multicastSocket.receive(packet);
				discovery.response = new String(packet.getData(), 0, packet.getLength());
			}
			catch (IOException ioe) {				
			}
			try {
				// Runs even after a failed or timed-out receive, because that error is caught by
				// its own handler just above.
				discovery.multicastSocket.leaveGroup(addr);
			}
			catch (IOException ioe) {				
			}
		}
		catch (UnknownHostException uhe) {
		}
		catch (IOException ioe) {
		}
		if (ml != null) {
			if (ml.isHeld()) {
				ml.release();
			}
		}
		if (discovery.multicastSocket != null) {
			discovery.multicastSocket.close();
		}
		discovery.multicastSocket = null;
	}

}
