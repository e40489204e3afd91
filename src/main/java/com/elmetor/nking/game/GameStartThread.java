/*
 * Runs a round's opening sequence off the UI thread. When a server address is set, it first posts
 * MINI_WAIT, builds and starts a GameSession and settles the shared seed, then posts DIALOG_DONE
 * or NETWORK_ERROR. Next it posts SHOW_READY, SHOW_GO and REMOVE_GO after 800 ms, 3 s and 3 s.
 * Finally it installs the control handlers, restarts the background music under the game's mute
 * setting and starts the round.
 */
package com.elmetor.nking.game;

import com.elmetor.nking.net.GameSession;

final class GameStartThread extends Thread {

	private rpsGame game;

	GameStartThread(rpsGame game) {
		this.game = game;
	}
	
	public final void run() {
		if (!rpsGame.sleepInterruptibly(1)) {
			// a network game opens its session before the round starts
			if (GameSettings.serverAddress != null) {
				game.uiHandler.sendEmptyMessage(rpsGame.MINI_WAIT);
				GameSession.remoteSeed = 0;
				GameSession.seed = 0;
				game.engine = new GameSession(game.uiHandler, GameSettings.serverAddress, GameSettings.clientPort, GameSettings.isServer);
				if (game.engine.startSession()) {
					game.engine.startThreads();								
					GameSession.ready = true;
					GameSession.connected = true;
					rpsGame.sleepScale = 1.0f;
					if (GameSession.isHost) {
						// The host yields until another thread makes GameSession.seed nonzero and
						// returns without starting the round if gameRunning turns false; a client
						// advances the seed itself.
						while (GameSession.seed == 0) {
							if (!rpsGame.gameRunning) {
								return;
							}
							Thread.yield();
						}
					}
					else {
						GameSession.advanceSeed();
					}						
					game.uiHandler.sendEmptyMessage(rpsGame.DIALOG_DONE);
				}
				else {
					// On session failure, only NETWORK_ERROR is posted; the countdown and round
					// below still run.
					game.uiHandler.sendEmptyMessage(rpsGame.NETWORK_ERROR);
				}					
			}
			try
			{
				Thread.sleep(800);
				game.uiHandler.sendEmptyMessage(rpsGame.SHOW_READY);
				Thread.sleep(3000);
				game.uiHandler.sendEmptyMessage(rpsGame.SHOW_GO);
				Thread.sleep(3000);
				game.uiHandler.sendEmptyMessage(rpsGame.REMOVE_GO);
			}
			catch (InterruptedException ie)
			{
			}
			game.setControlHandlers();
			game.releaseBgm();
        	GameSettings.muted = game.muted;
        	game.playBgm();
			game.startRound();
		}
	}
}
