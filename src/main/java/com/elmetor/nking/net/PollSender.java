/*
 * Runs the sending half of a GameSession. Every 200 ms it builds the state line from the static
 * fields under the class lock. Whenever that line differs from the last one built, it is sent in
 * the next five rounds, each copy prefixed by a new sequence number from sendCounter. After 10
 * rounds with no data line, a bare "Polling" line goes out instead. A write failure notifies the
 * handler and ends the thread.
 */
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
		String outgoing;
		String lineOut = "";
		int waitOut = 10;		// Poll at most every 2 seconds
		int sentCount = 0;
		do {
			// Only send stuff if there are changes to send
			synchronized (GameSession.class) {
				// The sum uses the local seed, remote seed, local choice, local round, remote tag
				// and remote action, which become fields 0 to 5 that PollReceiver adds up again.
				// The long sum is masked to 16 bits, so it matches the receiver's int sum.
				int checksum = (int) ((GameSession.seed + GameSession.remoteSeed + GameSession.localChoice + GameSession.localRound + GameSession.remoteTag + GameSession.remoteAction) & 0xFFFF);
				outgoing = Long.toString(GameSession.seed);
				outgoing += ",";
				outgoing += Long.toString(GameSession.remoteSeed);
				outgoing += ",";
				outgoing += Integer.toString(GameSession.localChoice);
				outgoing += ",";
				outgoing += Integer.toString(GameSession.localRound);
				outgoing += ",";
				outgoing += Integer.toString(GameSession.remoteTag);
				outgoing += ",";
				outgoing += Integer.toString(GameSession.remoteAction);
				outgoing += ",";
				outgoing += Boolean.toString(GameSession.localPaused);
				outgoing += ",";
				outgoing += Integer.toString(checksum);
				// A change is sent in five consecutive rounds, about one second in all. An
				// unchanged line just lets the remaining count run down.
				if (!outgoing.equals(lineOut)) {
					// Only send if it's changed, and set up for repetitive sending
					sentCount = 5;
					lineOut = outgoing;
				}
			}
			if (sentCount > 0) {
				try {
					game.send(Long.toString(++game.sendCounter) + ":" + outgoing);
				} catch (IOException ioe) {
					game.handler.sendEmptyMessage(107753);
					return;
				}
				sentCount--;
				// Resetting waitOut after every data line means "Polling" follows only after 10
				// quiet rounds.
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
