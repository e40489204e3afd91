package com.elmetor.nking.net;

import com.elmetor.nking.game.rpsGame;

import java.io.IOException;

final class PollSender extends Thread {

	private GameSession game;

	PollSender(GameSession session) {
		super();
		game = session;
	}

	public final void run() {
		String outgoing[] = new String[1];
		String lineOut = "";
		int waitOut = 10;		// Poll at most every 2 seconds
		int sentCount = 0;
		do {
			// Only send stuff if there are changes to send
			synchronized (GameSession.class) {
				outgoing[0] = "";
				int checksum = (int) ((GameSession.seed + GameSession.remoteSeed + GameSession.localChoice + GameSession.localRound + GameSession.remoteTag + GameSession.remoteAction) & 0xFFFF);
				outgoing[0] = Long.toString(GameSession.seed);
				outgoing[0] += ",";
				outgoing[0] += Long.toString(GameSession.remoteSeed);
				outgoing[0] += ",";
				outgoing[0] += Integer.toString(GameSession.localChoice);
				outgoing[0] += ",";
				outgoing[0] += Integer.toString(GameSession.localRound);
				outgoing[0] += ",";
				outgoing[0] += Integer.toString(GameSession.remoteTag);
				outgoing[0] += ",";
				outgoing[0] += Integer.toString(GameSession.remoteAction);
				outgoing[0] += ",";
				outgoing[0] += Boolean.toString(GameSession.localPaused);
				outgoing[0] += ",";
				outgoing[0] += Integer.toString(checksum);
				if (!outgoing[0].equals(lineOut)) {
					// Only send if it's changed, and set up for repetitive sending
					sentCount = 5;
					lineOut = outgoing[0];
				}
			}
			if (sentCount > 0) {
				try {
					game.send(Long.toString(++game.sendCounter) + ":" + outgoing[0]);
				} catch (IOException ioe) {
					game.handler.sendEmptyMessage(107753);
					return;
				}
				sentCount--;
				waitOut = 10;
			}
			waitOut--;
			if (waitOut == 0) {
				waitOut = 10;
				try {
					game.send("Polling");
				} catch (IOException ioe) {
					game.handler.sendEmptyMessage(107753);
					return;
				}
			}
			try {
				Thread.sleep(200);		// Wait for 0.2 seconds
			} catch (InterruptedException ie) {
				;
			}
		} while (rpsGame.gameRunning == true && GameSession.running == true);
	}
}
