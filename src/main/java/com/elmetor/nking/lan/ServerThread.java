/*
 * Listens on a port and accepts four connections in turn, each wait limited to 60 s. Each
 * connection goes to onAccept, and the client socket is closed whenever that returns true, as the
 * base version always does. A false return stops with status -1 and result 1003, closing the
 * server socket but leaving the client socket open. A socket error gives status -1 with 1004;
 * other I/O errors, an accept timeout included, give -1 with 1005. close resets status to 0 and
 * closes both sockets.
 */
package com.elmetor.nking.lan;

import com.elmetor.nking.game.GameSettings;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class ServerThread extends Thread {
    
    // 0 closed, 1 connected, 2 finished after a connection, -1 failed
    private int status = 0;

    private ServerSocket serverSocket;    
    protected Socket clientSocket;
    private int port;

    public ServerThread(int listeningPort) {
        port = listeningPort;
    }
    
    public final int getStatus() {
        return status;
    }
    
    public final void close() {
        status = 0;
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (IOException ioe) {
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ioe) {
        }
    }
    
    protected boolean onAccept() {
        return true;
    }

    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setSoTimeout(60000);
            for (acceptCount = 1; acceptCount < 5; acceptCount++) {
                clientSocket = serverSocket.accept();
                status = 1;
                if (!onAccept()) {
                    status = -1;
                    GameSettings.lastResult = 1003;
                    break;                
                }
                clientSocket.close();            
            }
            serverSocket.close();
        } catch (SocketException se) {
            status = -1;
            GameSettings.lastResult = 1004;
        } catch (IOException ie) {
            status = -1;
            GameSettings.lastResult = 1005;
        }
        // Status 1 here means all four accepts succeeded, so it becomes 2.
        if (status == 1) {
            status = 2;
        }
    }
    /**
     * Counts 1 to 4 during run, so a subclass's onAccept can read which connection it is handling.
     */
    protected int acceptCount;
}
