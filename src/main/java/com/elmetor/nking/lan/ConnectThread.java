/*
 * Connects to the host and port four times in turn, each with a 60 s timeout, and calls
 * shouldContinue after each connection. It closes the socket whenever that call returns true; the
 * base version always does. A false return stops with status -1 and leaves the socket open. A
 * socket error sets status -1 with result 1001, and other I/O errors set -1 with 1002.
 */
package com.elmetor.nking.lan;

import com.elmetor.nking.game.GameSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class ConnectThread extends Thread {

    // 0 closed, 1 connected, 2 finished after a connection, -1 failed
    private int status = 0;
    private String host;
    private int port;
    protected Socket socket;
    
    public ConnectThread(String servAddr, int servPort) {
        host = servAddr;
        port = servPort;        
    }
    
    protected boolean shouldContinue() {
        return true;
    }

    public final int getStatus() {
        return status;
    }

    public void run() {
        try {
            for (attempts = 1; attempts < 5; attempts++) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 60000);
                status = 1;
                if (!shouldContinue()) {
                    status = -1;
                    break;
                }
                socket.close();
            }
        } catch (SocketException se) {
            status = -1;
            GameSettings.lastResult = 1001;
        } catch (IOException ie) {
            status = -1;
            GameSettings.lastResult = 1002;
        }
        // Status 1 here means all four connections succeeded, so it becomes 2.
        if (status == 1) {
            status = 2;
        }
    }
    /**
     * Counts 1 to 4 during run, so a subclass's shouldContinue can read which connection is open.
     */
    protected int attempts = 0;
}
