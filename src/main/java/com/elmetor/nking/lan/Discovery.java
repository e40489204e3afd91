/*
 * Finds a peer on the local Wi-Fi network over UDP, in broadcast mode (1) or multicast mode (2).
 * send transmits a string from a socket bound to the discovery port, to the subnet broadcast
 * address in mode 1 or to remoteHost in mode 2. discover starts a receive thread that writes the
 * first datagram's text into response, then polls that field every 600 ms. The datagramSocket and
 * multicastSocket fields are shared with the receive threads, and a set field tells discover that
 * one is already listening.
 */
package com.elmetor.nking.lan;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.elmetor.nking.game.GameSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class Discovery {
	// 1 broadcast, 2 multicast
	private int mode = 1;
	/**
	 * volatile so that the polling loop in discover sees text written by a receive thread.
	 */
	volatile String response = null;
	String remoteHost = null;
	byte[] localAddress = null;
	private byte[] broadcastAddress = null;
	protected int port = 5997;
	Context context;
	MulticastSocket multicastSocket = null;
	DatagramSocket datagramSocket = null;
	
	public Discovery(Context ctnx) {
		context = ctnx;
		mode = 1;
		broadcastAddress = computeBroadcastAddress();
	}
	
	private boolean sendPacket(String s) {
		DatagramSocket socket = null;
		try {
			byte[] buf;			
			InetAddress targetHost;
			DatagramPacket packet;

			buf = s.getBytes();
			socket = datagramSocket = new DatagramSocket(port);
			switch (mode) {
			case 1:
				datagramSocket.setBroadcast(true);
				targetHost = InetAddress.getByAddress(broadcastAddress);
				break;
			case 2:
				targetHost = InetAddress.getByName(remoteHost);
				break;
			default:
				// An unknown mode returns false; the finally block still closes the socket bound
				// above.
				return false;
			}
			packet = new DatagramPacket(buf, buf.length, targetHost, port);
			datagramSocket.send(packet);
		}
		catch (IOException ioe) {
			GameSettings.lastResult = 1008;
			return false;
		}
		finally {
			// Only a socket bound here is closed, so a receiver's socket in the field stays open.
			if (socket != null) {
				socket.close();
				datagramSocket = null;
			}
		}
		return true;		
	}
	
	private byte[] computeBroadcastAddress() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int broadcast;
		int local;
		byte[] bytes;
		int i;
		int netmask;
		
		local = wifi.getConnectionInfo().getIpAddress();
		// The DHCP netmask is used only when the DHCP address matches the current connection's
		// address.
		if (dhcp.ipAddress == local) {
			netmask = dhcp.netmask;
		}
		else {
			// 255.255.255.0 in the little-endian order used by WifiManager
			netmask = 0x00FFFFFF;
		}
		broadcast = local | (~netmask);
		bytes = new byte[4];
        for (i = 0; i < 4; i++) {
            bytes[i] = (byte)((broadcast >> i * 8) & 0xff);
        }		
        return bytes;
	}

	public final String discover(int timeouts) {
		// Stays true when the socket field for the current mode is already set, so discover
		// returns null at once instead of starting a second receiver.
		boolean returnNull = true;
		response = null;
		switch (mode) {
		case 1:
			if (datagramSocket == null) {
				returnNull = false;
				Thread receiveThread = new BroadcastReceiveThread(this);
				receiveThread.start();
			}
			break;
		case 2:			
			if (multicastSocket == null) {
				returnNull = false;
				// Without both addresses no thread starts, yet discover still polls for the full
				// count and returns null.
				if (remoteHost != null && localAddress != null) {
					Thread mRecvThread = new MulticastReceiveThread(this);
					mRecvThread.start();
				}				
			}
			break;
		default:
			break;		
		}
		if (returnNull) {
			return null;
		}
		// Each round sleeps 600 ms, so a count of 5 waits about 3 s at most. A count of zero or
		// less returns without waiting, and an interrupted sleep does not use up a round.
		while (timeouts > 0 && response == null) {
			try {
				Thread.sleep(600);
				timeouts--;
			}
			catch (InterruptedException ie) {				
			}
		}
		return response;
	}

	public final boolean send(String s) {
		return sendPacket(s);
	}
	
	public final byte[] getLocalAddress() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int local;
		byte[] bytes;
		int i;
		
		local = wifi.getConnectionInfo().getIpAddress();
		bytes = new byte[4];
        for (i = 0; i < 4; i++) {
            // Same low-byte-first order as the broadcast address, giving the dotted octets in
            // order.
            bytes[i] = (byte)((local >> i * 8) & 0xff);
        }		
        return bytes;
	}
	
}
