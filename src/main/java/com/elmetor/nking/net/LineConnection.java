/*
 * Adds line-based text I/O to Connection. connect opens the socket and wraps its streams in a
 * reader and a writer. send writes one newline-terminated line and flushes it. receiveLine reads
 * one line. Both copy the line to the log with a "PUT:" or "GET:" prefix when logging is on.
 * connect must succeed before send or receiveLine is used, since the reader and writer start as
 * null.
 */
package com.elmetor.nking.net;

import com.elmetor.nking.game.GameSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Establish a connection that uses lines of text as the transport.
 */
public class LineConnection extends Connection {

	private BufferedReader reader = null;	// Used to read lines
	private BufferedWriter writer = null;	// Used to write lines

	public LineConnection(String ip, int port, boolean server) {
		super(ip, port, server);
	}

	public final void send(String text) throws IOException {
		if (GameSettings.logging && logWriter != null) {
			// The length covers the four-character prefix, the text and the newline.
			logWriter.write("PUT:" + text + "\n", 0, text.length() + 5);
			logWriter.flush();
		}
		// Flushing each line sends it at once instead of waiting for the buffer to fill.
		writer.write(text + "\n", 0, text.length() + 1);
		writer.flush();
	}

	@Override
	public final void close() {
		super.close();
	}

	public final String receiveLine() throws IOException {
		// readLine returns null once the peer closes the stream, and the log step or the caller's
		// split then throws a NullPointerException.
		String tmp = reader.readLine();
		if (GameSettings.logging && logWriter != null) {
			logWriter.write("GET:" + tmp + "\n", 0, tmp.length() + 5);
			logWriter.flush();
		}
		return tmp;
	}

	public final boolean connect() {
		Socket sock = open();

		if (sock == null) {
			return false;
		} else {
			// If wrapping the streams fails, connect still returns true with the reader and writer
			// left null.
			try {
				reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				writer = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
			} catch (IOException ioe) {}
			return true;
		}
	}

}
