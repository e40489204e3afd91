/*
 * Passes every message code to rpsGame.dispatchMessage; code 999999 first starts a new game and is
 * then dispatched like any other.
 */
package com.elmetor.nking.game;

import android.os.Handler;
import android.os.Message;

final class GameHandler extends Handler {

	private rpsGame game;
	
	GameHandler(rpsGame game) {
		this.game = game;
	}
	
	public final void handleMessage(Message msg)
	{
		if (msg.what == 999999)
		{
			game.startNewGame();
		}
		game.dispatchMessage(msg.what);
		super.handleMessage(msg);			
	}
}
