/*
 * Waits up to 22 s for one UDP datagram on the discovery port and stores its text as the discovery
 * response. The socket sits in discovery.datagramSocket while waiting, and discover checks that
 * field. A socket error records 1006; other I/O errors, a timeout included, record 1007. The
 * socket is then closed and cleared.
 */
package com.elmetor.nking.lan;

import com.elmetor.nking.game.GameSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

final class BroadcastReceiveThread extends Thread {

	private Discovery discovery;
	
	BroadcastReceiveThread(Discovery disc) {
		discovery = disc;
	}
	
	public final void run() {
		try {
			byte[] buf;

			discovery.datagramSocket = new DatagramSocket(discovery.port);
			discovery.datagramSocket.setSoTimeout(22000);
			discovery.datagramSocket.setBroadcast(true);
			buf = new byte[256];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			discovery.datagramSocket.receive(packet);
			discovery.response = new String(packet.getData(), 0, packet.getLength());
		}
		catch (SocketException se) {
			GameSettings.lastResult = 1006;
		}
		catch (IOException ioe) {
			GameSettings.lastResult = 1007;
		}
		if (discovery.datagramSocket != null) {
			discovery.datagramSocket.close();
		}
		discovery.datagramSocket = null;
	}

}
