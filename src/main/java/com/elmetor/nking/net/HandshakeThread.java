/*
 * Runs the host side of pairing. It starts a ServerTransfer on the client port in its own thread,
 * then broadcasts "rps <player name> <own address>" through PortDiscovery once a second, for up to
 * 20 tries, until the transfer reports progress. It then waits while the transfer status is 1. On
 * status 2 it replaces the challenger files with the downloaded ones. On status 0 or below it
 * closes the transfer and deletes the partial download. Each stage is reported to the handler.
 */
package com.elmetor.nking.net;

import android.content.Context;
import android.os.Handler;

import com.elmetor.nking.lan.PortDiscovery;
import com.elmetor.nking.game.GameSettings;
import com.elmetor.nking.game.rpsGame;
import com.elmetor.nking.share.SpriteCache;

import java.io.File;

public final class HandshakeThread extends Thread {

	private static int mode = 1;
	private Context context;
	private Handler handler;
	private boolean finished;

	public HandshakeThread(Context c, Handler h) {
		super();
		finished = true;
		context = c;
		handler = h;
	}

	public final void run() {
		finished = false;
		try {
			PortDiscovery pd = new PortDiscovery(context, GameSettings.serverPort);
			ServerTransfer st = new ServerTransfer(GameSettings.clientPort);
			Thread t = new Thread(st);
			t.start();
			handler.sendEmptyMessage(rpsGame.SEARCH_START);
			for (int count = 0; count < 20; count++) {
				byte b[] = pd.getLocalAddress();
				GameSettings.isServer = true;
				// & 0xFF turns each signed byte into 0 to 255, so byte -64 becomes 192, giving a
				// dotted IPv4 string.
				GameSettings.serverAddress = Integer.toString(b[0] & 0xFF) + "." + Integer.toString(b[1] & 0xFF) + "." + Integer.toString(b[2] & 0xFF) + "." + Integer.toString(b[3] & 0xFF);
				if (pd.send("rps " + GameSettings.playerName + " " + GameSettings.serverAddress)) {
					Thread.sleep(1000);
					// Any positive status stops the broadcast. A failed send also stops it and
					// leaves the status checks below to decide.
					if (st.getStatus() > 0) {
						break;
					}
				} else {
					break;
				}
			}
			if (st.getStatus() == 1) {
				handler.sendEmptyMessage(rpsGame.NETWORK_BUSY);
			}
			// finished is false from the start of run until its last line, so this wait ends when
			// the status leaves 1.
			while (st.getStatus() == 1 && finished == false) {
				Thread.yield();
			}
			{
				String downloadPath = SpriteCache.buildPath(-1);
				String challengerPath = SpriteCache.buildPath(0);
				// The old challenger files are deleted first because File.renameTo onto an
				// existing file can fail on some platforms.
				if (st.getStatus() == 2) {
					handler.sendEmptyMessage(rpsGame.NETWORK_DONE);
					(new File(challengerPath + ".obj")).delete();
					(new File(challengerPath + ".dat")).delete();
					(new File(downloadPath + ".obj")).renameTo(new File(challengerPath + ".obj"));
					(new File(downloadPath + ".dat")).renameTo(new File(challengerPath + ".dat"));
				}
				// A status still at 0, for example because no client connected during the
				// broadcasts, is treated as failure here.
				if (st.getStatus() <= 0) {
					GameSettings.lastResult = 3003;
					st.close();
					GameSettings.serverAddress = null;
					handler.sendEmptyMessage(rpsGame.NETWORK_ERROR);
					(new File(downloadPath + ".obj")).delete();
					(new File(downloadPath + ".dat")).delete();
				}
			}
		} catch (InterruptedException ie) {
		}
		finished = true;
	}

}
