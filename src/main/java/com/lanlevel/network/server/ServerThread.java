/*
 * Serves one accepted client: its thread reads length-prefixed frames, deserializes each into a
 * Message and hands it to Server.addToReceived, while send is called from the server loop thread
 * to write frames back in the same format.
 */
package com.lanlevel.network.server;

import com.lanlevel.network.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

public class ServerThread extends Thread {

    private final AtomicReference<Exception> exception = new AtomicReference<>();

    private Server server;
    private Socket socket;
    private DataOutputStream dataOutputStream;
    private DataInputStream dataInputStream;

    private boolean open;

    public ServerThread(Server server, Socket socket, String name) {
        super();
        this.server = server;
        this.socket = socket;
        this.setName("ServerThread - " + name);
        this.open = true;
    }

    @Override
    public void run() {
        try {
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // Registered only after both streams exist, so the server never calls send with a null
            // output stream.
            server.addServerThread(this);

            while (open) {
                // Blocks for the four-byte length, then readFully waits for that many bytes; a
                // closed peer or socket throws and ends the loop.
                byte[] payload = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(payload);

                Message m = (Message) Message.deserialize(payload);

                server.addToReceived(this, m);
            }
        } catch (Exception e) {
            printException(e);
        } finally {
            open = false;
            server.removeServerThread(this);
            try {
                socket.close();
            } catch (Exception e) {
                printException(e);
            }
        }
    }

    private void printException(Exception e) {
        exception.set(e);
    }

    /**
     * Closing the socket makes a blocked read in run throw, so the loop ends even though open is
     * checked only between frames.
     */
    void close() {
        this.open = false;
        try {
            socket.close();
        } catch (IOException e) {
            printException(e);
        }
    }

    public void send(Message message) throws IOException {
        byte[] payload = Message.serialize(message);
        dataOutputStream.writeInt(payload.length);
        dataOutputStream.write(payload);
        dataOutputStream.flush();
    }

    public Exception getException() {
        return exception.get();
    }
}
