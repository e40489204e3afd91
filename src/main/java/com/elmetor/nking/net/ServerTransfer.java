/*
 * Serves the host side of the sprite exchange, one step per accepted connection, counted by
 * acceptCount in the ServerThread base. Odd steps send the local game's .obj and then .dat file
 * from its slot path. Even steps receive the peer's files into the download path built with slot
 * -1. onAccept copies with pump, closes every stream it opened and records failures in
 * GameSettings.lastResult and errorCode. Its step order mirrors ClientTransfer, so each send meets
 * a receive.
 */
package com.elmetor.nking.net;

import com.elmetor.nking.lan.ServerThread;
import com.elmetor.nking.game.GameSettings;
import com.elmetor.nking.share.SpriteCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ServerTransfer extends ServerThread {

	private int errorCode;

	public ServerTransfer(int ip) {
		super(ip);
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
	}

	@Override
	protected final boolean onAccept() {
		// errorCode is cleared for each accepted connection, so it reflects only the latest step.
		errorCode = 0;
		String path, path2;
		boolean result = true;
		byte [] buffer = new byte[1024];
		BufferedInputStream fis = null, bis = null;
		BufferedOutputStream fos = null, bos = null;

		try {
			path = SpriteCache.buildPath(GameSettings.localGame.slot);
			path2 = SpriteCache.buildPath(-1);
			// The 30000 ms read timeout bounds how long a receive step waits for the peer's data.
			clientSocket.setSoTimeout(30000);
			// Values outside 1 to 4 leave all streams null, copy nothing and return true.
			switch (acceptCount) {
			case 1:
				bos = new BufferedOutputStream(clientSocket.getOutputStream());
				fis = new BufferedInputStream(new FileInputStream(path + ".obj"));
				pump(buffer, fis, bos);
				break;
			case 2:
				bis = new BufferedInputStream(clientSocket.getInputStream());
				fos = new BufferedOutputStream(new FileOutputStream(path2 + ".obj"));
				pump(buffer, bis, fos);
				break;
			case 3:
				bos = new BufferedOutputStream(clientSocket.getOutputStream());
				fis = new BufferedInputStream(new FileInputStream(path + ".dat"));
				pump(buffer, fis, bos);
				break;
			case 4:
				bis = new BufferedInputStream(clientSocket.getInputStream());
				fos = new BufferedOutputStream(new FileOutputStream(path2 + ".dat"));
				pump(buffer, bis, fos);
				break;
			default:
			}
		} catch (FileNotFoundException fnfe) {
			errorCode = -1;
			GameSettings.lastResult = 2019;
			result = false;
		} catch (IOException ioe) {
			GameSettings.lastResult = 2020;
			result = true;
		}
		// pump has already closed both streams after a full copy, so these closes matter when an
		// exception left streams open.
		if (bis != null)
			try {
				bis.close();
			} catch (IOException ioe) {
				GameSettings.lastResult = 2018;
				errorCode = 1; // Communication error
			}
		if (bos != null)
			try {
				bos.close();
			} catch (IOException ioe) {
				GameSettings.lastResult = 2017;
				errorCode = 1; // Communication error
			}
		if (fis != null)
			try {
				fis.close();
			} catch (IOException ioe) {
				GameSettings.lastResult = 2016;
				errorCode = 2; // File error
			}
		if (fos != null)
			try {
				fos.close();
			} catch (IOException ioe) {
				GameSettings.lastResult = 2015;
				errorCode = 2; // File error
			}
		return result;
	}

}
