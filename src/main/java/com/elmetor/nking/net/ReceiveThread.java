/*
 * Runs the joining side of pairing. It listens through PortDiscovery for up to 20 announcements
 * and accepts the first one equal to "rps <own player name> <address>", taking the last word as
 * the host address. It then starts a ClientTransfer to that host in its own thread and waits while
 * its status is 0 or 1. On status 2 it moves the downloaded files over the challenger files. A
 * negative status deletes the partial download. A discovery failure, or 20 messages that do not
 * match, report NETWORK_ERROR through the handler.
 */
package com.elmetor.nking.net;

import android.content.Context;
import android.os.Handler;

import com.elmetor.nking.lan.PortDiscovery;
import com.elmetor.nking.game.GameSettings;
import com.elmetor.nking.game.rpsGame;
import com.elmetor.nking.share.SpriteCache;

import java.io.File;

public final class ReceiveThread extends Thread {

	private static int mode = 1;
	private Context context;
	private Handler handler;
	private boolean finished;

	public ReceiveThread(Context c, Handler h) {
		super();
		finished = true;
		context = c;
		handler = h;
	}

	public final void run() {
		String message;
		finished = false;
		PortDiscovery pd = new PortDiscovery(context, GameSettings.serverPort);
		handler.sendEmptyMessage(rpsGame.WAIT_START);
		int count;
		for (count = 0; count < 20; count++) {
			// A null result from discover ends the search at once, with lastResult 3002.
			message = pd.discover(40);
			if (message == null) {
				GameSettings.lastResult = 3002;
				handler.sendEmptyMessage(rpsGame.NETWORK_ERROR);
				break;
			}
			String address = message.substring(message.lastIndexOf(' ') + 1);
			// The address is the last word, so a Network ID may hold spaces.
			if (message.equals("rps " + GameSettings.playerName + " " + address)) {
				handler.sendEmptyMessage(rpsGame.NETWORK_BUSY);
				GameSettings.isServer = false;
				GameSettings.serverAddress = address;
				ClientTransfer ct = new ClientTransfer(GameSettings.serverAddress, GameSettings.clientPort);
				Thread t = new Thread(ct);
				t.start();
				// finished stays false during run, so this wait ends when the status leaves 0 and
				// 1.
				while ((ct.getStatus() == 0 || ct.getStatus() == 1) && finished == false) {
					Thread.yield();
				}
				{
					String downloadPath = SpriteCache.buildPath(-1);
					String challengerPath = SpriteCache.buildPath(0);
					if (ct.getStatus() < 0) {
						handler.sendEmptyMessage(rpsGame.NETWORK_ERROR);
						(new File(downloadPath + ".obj")).delete();
						(new File(downloadPath + ".dat")).delete();
						GameSettings.serverAddress = null;
					}
					if (ct.getStatus() == 2) {
						handler.sendEmptyMessage(rpsGame.NETWORK_DONE);
						(new File(challengerPath + ".obj")).delete();
						(new File(challengerPath + ".dat")).delete();
						(new File(downloadPath + ".obj")).renameTo(new File(challengerPath + ".obj"));
						(new File(downloadPath + ".dat")).renameTo(new File(challengerPath + ".dat"));
					}
				}
				break;
			} else {
				// Each message that does not match costs an 800 ms pause. An interrupt stops the
				// search without an error message.
				try {
					Thread.sleep(800);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		// count reaches 20 only when the loop ran out. Every break leaves count below 20, so
		// errors already reported above are not sent twice.
		if (count >= 20) {
			GameSettings.lastResult = 3001;
			handler.sendEmptyMessage(rpsGame.NETWORK_ERROR);
		}
		finished = true;
	}

}
