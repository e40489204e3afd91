/*
 * Keeps the shared state of one networked match in static fields, which the poll threads read and
 * write under the GameSession class lock. startSession connects the line connection. startThreads
 * then launches one PollSender and one PollReceiver on it. stop clears running so both loops end,
 * then closes the socket.
 */
package com.elmetor.nking.net;

import android.os.Handler;

import com.elmetor.nking.game.GameSettings;

import java.util.Random;

public final class GameSession extends LineConnection {

	public static boolean connected = false;
	public static boolean ready = false;
	public static boolean isHost = false;
	public static boolean running = false;
	
	public static int remoteTag;
	public static long seed = 0;
	public static boolean localPaused = false;
	public static boolean opponentPaused = false;
	public static long remoteSeed = 0;
	public static int remoteChoice;
	public static int localChoice;
	public static int remoteRound;
	public static int localRound;
	public static int remoteAction;
	private static Random random;
	
	long sendCounter;
	long lastReceived;
	Handler handler;

	/**
	 * isHost follows GameSettings.isServer rather than the server argument. The constructor also
	 * replaces the shared Random and resets the exchange fields.
	 */
	public GameSession(Handler h, String ip, int port, boolean server) {
		super(ip, port, server);
		if (GameSettings.isServer) {
			isHost = true;
		} else {
			isHost = false;
		}
		random = new Random();
		handler = h;
		GameSession.reset();
	}

	synchronized public static void reset() {
		// -100 marks a field that has no value yet, and PollSender sends these markers as they
		// are.
		remoteAction = -100;
		remoteTag = -100;
		localRound = -100;
		remoteRound = -100;
		localChoice = -100;
		remoteChoice = -100;
		opponentPaused = false;
		localPaused = false;
	}
	
	public static void advanceSeed() {
		// Each call adds 2 to 101 and wraps below 82375425; for example, 82375400 plus 30 gives 5.
		// A GameSession must have been constructed first, because random is only created there.
		seed += (2+random.nextInt(100));
		seed %= 82375425L;
	}
	
	public final boolean startSession() {
		lastReceived = 0;
		sendCounter = 0;
		return connect();
	}

	public final void stop() {
		running = false;
		close();
	}

	public final void startThreads() {
		running = true;
		new PollSender(this).start();
		new PollReceiver(this).start();
	}

}
