/*
 * Accepts client connections on the server port in a background thread and starts one ServerThread
 * per socket, named after the remote address.
 */
package com.lanlevel.network.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

class ServerListener extends Thread {

    private final AtomicReference<Exception> exception = new AtomicReference<>();

    private Server server;

    private int port;
    private ServerSocket serverSocket;

    private boolean open;
    private boolean ready;

    public ServerListener(Server server, int port) {
        this.server = server;
        this.port = port;
        this.open = true;
        this.ready = false;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            // Set only after the port is bound, so Server.isReady stays false until connections
            // can be accepted.
            ready = true;
            while (open) {
                // Blocks until a client connects; close() closing the socket makes accept throw,
                // which ends the loop and stores that exception.
                Socket socket = serverSocket.accept();
                ServerThread st = new ServerThread(server, socket, socket.getRemoteSocketAddress().toString());
                st.start();
            }
        } catch (Exception e) {
            printException(e);
        }
    }

    private void printException(Exception e) {
        exception.set(e);
    }

    void close() {
        open = false;
        ready = false;
        // serverSocket is still null if run has not bound it yet.
        if(serverSocket == null) return;
        try {
            serverSocket.close();
        } catch(IOException e) {
            printException(e);
        }
    }

    boolean isReady() {
        return this.ready;
    }

    public Exception getException() {
        return exception.get();
    }
}
