/*
 * Runs the receiving half of a GameSession. Every 20 ms it reads one line shaped
 * "<sequence>:<eight comma-separated fields>". It drops the line if its sequence is older than the
 * last one taken or its checksum does not match. Otherwise it copies the fields into the static
 * GameSession state under the class lock. The host takes seed, tag and action, the client takes
 * only the remote seed, and both take choice, round and pause. Read or parse errors are skipped,
 * and the loop ends when the game or the session stops.
 */
package com.elmetor.nking.net;

import com.elmetor.nking.game.GameSettings;
import com.elmetor.nking.game.rpsGame;

final class PollReceiver extends Thread {

	private GameSession game;

	PollReceiver(GameSession session) {
		super();
		game = session;
	}

	public final void run() {
		String line_in, values[];
		long remoteSequence;
		do {
			try {
				line_in = game.receiveLine();

				String [] message = line_in.split(":");
				// A bare "Polling" keep-alive line has no number, so Long.valueOf throws here and
				// the catch below discards the line.
				remoteSequence = Long.valueOf(message[0]);
				// Only strictly older numbers are dropped. lastReceived starts at 0 in
				// startSession.
				if (remoteSequence < game.lastReceived) {
					// This message came out of order.
					if (GameSettings.logging) {
						game.logWriter.write("Ignored\n");
						game.logWriter.flush();
					}
				} else {
					game.lastReceived = remoteSequence;
					line_in = message[1];

					values = line_in.split(",");	// Pieces for polls are separated by ","
					// Mirrors PollSender: fields 0 to 5 are added as int and masked to 16 bits.
					// For example, 1000+0+2+3-100+4 = 909, so field 7 must read "909". The pause
					// flag in field 6 is not part of the sum.
					int incomingChecksum = Integer.valueOf(values[7]).intValue();
					int localChecksum = (int) (Long.valueOf(values[0]).longValue());		// Seed
					localChecksum += (int) (Long.valueOf(values[1]).longValue());			// Remote seed on remote side
					localChecksum += Integer.valueOf(values[2]).intValue();				// Remote choice
					localChecksum += Integer.valueOf(values[3]).intValue();				// Remote round
					localChecksum += Integer.valueOf(values[4]).intValue();				// Local tag on client side
					localChecksum += Integer.valueOf(values[5]).intValue();				// Current action
					localChecksum &= 0xFFFF;
					if (localChecksum == incomingChecksum) {
						synchronized (GameSession.class) {
							GameSession.remoteChoice = Integer.valueOf(values[2]).intValue();
							GameSession.remoteRound = Integer.valueOf(values[3]).intValue();
							boolean opponentJustPaused = Boolean.valueOf(values[6]).booleanValue();
							// The handler is told only when the pause state changes, not on every
							// poll.
							if (opponentJustPaused != GameSession.opponentPaused) {
								GameSession.opponentPaused = opponentJustPaused;
								game.handler.sendEmptyMessage(107752);
							}
							if (GameSession.isHost) {
								// Host side: take seed, tag and action from the other side.
								GameSession.seed = Long.valueOf(values[0]).longValue();
								GameSession.remoteTag = Integer.valueOf(values[4]).intValue();
								int action = Integer.valueOf(values[5]).intValue();
								// These two action codes are swapped between the two sides
								switch (action) {
								case rpsGame.I_WIN:
									GameSession.remoteAction = rpsGame.U_WIN;
									break;
								case rpsGame.U_WIN:
									GameSession.remoteAction = rpsGame.I_WIN;
									break;
								default:
									GameSession.remoteAction = action;
								}
							} else {
								// Client side: take only the remote seed.
								GameSession.remoteSeed = Long.valueOf(values[1]).longValue();
							}
						}
					} else {
						if (GameSettings.logging) {
							game.logWriter.write("Ignored\n");
							game.logWriter.flush();
						}
					}
				}
			} catch (Exception e) {
				// While running, an error, including a closed stream, retries at once without the
				// 20 ms sleep. Once stop clears running, the next error ends the thread.
				if (GameSession.running == false) {
					break;
				}
				continue;
			}
			try {
				Thread.sleep(20);		// Use 20 msec here
			} catch (InterruptedException ie) {
				;
			}
		} while (rpsGame.gameRunning == true && GameSession.running == true);
	}
}
