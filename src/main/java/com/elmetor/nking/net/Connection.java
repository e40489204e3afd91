/*
 * Opens one TCP socket either as a server, which waits for a single incoming connection on the
 * port, or as a client, which keeps retrying a connection to host and port. open picks the side
 * from the constructor flag. When GameSettings.logging is set, open first creates a LOG.log file
 * under the slot-0 sprite path, which subclasses write to. close releases the socket, the
 * listening socket and that log. Neither side throws when no connection is made; both return null
 * instead.
 */
package com.elmetor.nking.net;

import com.elmetor.nking.game.GameSettings;
import com.elmetor.nking.share.SpriteCache;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Connection {

	private String host;
	private int port;
	private boolean isServer;
	private final int timeoutMs = 3000;				// Accept timeout for the server socket
	private final int maxAcceptRetries = 10;
	private ServerSocket serverSocket = null;		// If a server, this holds the socket until a connect
	private Socket socket = null;

	protected BufferedWriter logWriter;				// If logging, this holds the log file.

	public Connection(String ip, int port, boolean server) {
		host = ip;					// Only used for clients
		this.port = port;			// Used for servers and clients
		isServer = server;
	}

	/**
	 * A failed bind returns null at once. Otherwise each accept waits up to timeoutMs, and each
	 * timeout or other IOException counts one retry, so with 3000 ms and 10 retries the server
	 * gives up after about 30 seconds.
	 */
	private Socket listen() {
		Socket tmp = null;

		try {
			serverSocket = new ServerSocket(port);
			serverSocket.setSoTimeout(timeoutMs);
		} catch (IOException ioe) {
			return tmp;
		}
		int retryCount = 0;
		for (;;) {
			try {
				if (retryCount >= maxAcceptRetries) {
					tmp = null;
					break;
				}
				tmp = serverSocket.accept();
				break;
			} catch (IOException ioe) {
				retryCount++;
			}
		}
		return tmp;
	}

	private Socket connectToHost() {
		int i;
		InetSocketAddress addr = new InetSocketAddress(host, port);
		Socket tmp;

		// Try up to 100 times with a 300ms connect timeout, waiting
		// 300ms after each refused connection, then fail.
		for (i = 0; i < 100; i++) {
			// A refused try costs the 300 ms sleep and a timed-out try costs the 300 ms connect
			// timeout, so 100 failed tries take about 30 seconds. An interrupt during the sleep is
			// ignored.
			try {
				tmp = new Socket();
				tmp.connect(addr, 300);
				return tmp;
			} catch (ConnectException ce) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException ie) {;}
			} catch (IOException ioe) {;}
		}
		return null;
	}

	protected void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ioe) {
		}
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException ioe) {
		}
		// The log writer is closed only while GameSettings.logging is set, the same check open
		// uses before creating it.
		if (GameSettings.logging && logWriter != null) {
			try {
				logWriter.close();
			} catch (IOException ioe) { }
		}
	}

	protected final Socket open() {
		if (GameSettings.logging) {
			String tmp = SpriteCache.buildPath(0);
			try {
				// If the file cannot be created, logWriter stays null and the null checks in
				// LineConnection skip logging.
				logWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp + "LOG.log")));
			} catch (FileNotFoundException fnfe){}
		}
		socket = isServer ? listen() : connectToHost();
		return socket;
	}

}
