/*
 * Copies sprite files over a client socket in four steps, chosen by the attempts counter that the
 * ConnectThread base supplies. Odd steps receive a file from the socket into the download path
 * built with slot -1. Even steps send the local game's file from its slot path, first the ".obj"
 * file and then the ".dat" file. Each step calls shouldContinue once, which lets pump do the
 * copying, closes every stream it opened and records failures in GameSettings.lastResult and
 * errorCode.
 */
package com.elmetor.nking.net;

import com.elmetor.nking.lan.ConnectThread;
import com.elmetor.nking.game.GameSettings;
import com.elmetor.nking.share.SpriteCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ClientTransfer extends ConnectThread {

	private int errorCode;

	public ClientTransfer(String ip, int port) {
		super(ip, port);
	}

	/**
	 * Copy one stream to another.
	 * @throws IOException
	 */
	private static void pump(byte [] buffer, BufferedInputStream input, BufferedOutputStream output) throws IOException {
		int count;
		for (;;) {
			count = input.read(buffer);
			if (count == -1) {
				break;
			}
			output.write(buffer, 0, count);
		}
		output.flush();
		input.close();
		output.close();
		System.gc();
	}

	@Override
	protected final boolean shouldContinue() {
		String path, path2;
		boolean result = true;
		byte [] buffer = new byte[1024];
		BufferedInputStream fis = null, bis = null;
		BufferedOutputStream fos = null, bos = null;

		try {
			path2 = SpriteCache.buildPath(-1);
			path = SpriteCache.buildPath(GameSettings.localGame.slot);
			// A read that waits 30000 ms with no data throws a timeout, which lands in the
			// IOException branch below.
			socket.setSoTimeout(30000);
			// The step order mirrors ServerTransfer.onAccept: step 1 here receives the .obj the
			// server sends in its step 1, and step 2 sends the .obj the server receives in its
			// step 2. Values outside 1 to 4 copy nothing and return true.
			switch (attempts) {
			case 1:
				bis = new BufferedInputStream(socket.getInputStream());
				fos = new BufferedOutputStream(new FileOutputStream(path2 + ".obj"));
				pump(buffer, bis, fos);
				break;
			case 2:
				bos = new BufferedOutputStream(socket.getOutputStream());
				fis = new BufferedInputStream(new FileInputStream(path + ".obj"));
				pump(buffer, fis, bos);
				break;
			case 3:
				bis = new BufferedInputStream(socket.getInputStream());
				fos = new BufferedOutputStream(new FileOutputStream(path2 + ".dat"));
				pump(buffer, bis, fos);
				break;
			case 4:
				bos = new BufferedOutputStream(socket.getOutputStream());
				fis = new BufferedInputStream(new FileInputStream(path + ".dat"));
				pump(buffer, fis, bos);
				break;
			default:
			}
		} catch (FileNotFoundException fnfe) {
			GameSettings.lastResult = 1013;
			errorCode = -1;
			result = false;
		} catch (IOException ioe) {
			GameSettings.lastResult = 1014;
			errorCode = -2;
			result = false;
		}
		// After a successful pump these streams are already closed, so the closes matter when an
		// exception left streams open.
		if (bis != null)
			try {
				bis.close();
			} catch (IOException ioe) {
				GameSettings.lastResult = 1009;
				errorCode = 1; // Communication error
			}
		if (bos != null)
			try {
				bos.close();
			} catch (IOException ioe) {
				GameSettings.lastResult = 1010;
				errorCode = 1; // Communication error
			}
		if (fis != null)
			try {
				fis.close();
			} catch (IOException ioe) {
				GameSettings.lastResult = 1011;
				errorCode = 2; // File error
			}
		if (fos != null)
			try {
				fos.close();
			} catch (IOException ioe) {
				GameSettings.lastResult = 1012;
				errorCode = 2; // File error
			}
		System.gc();
		return result;
	}

}
