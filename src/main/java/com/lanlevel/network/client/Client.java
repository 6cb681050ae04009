/*
 * Runs a TCP client on its own thread that exchanges length-prefixed Message frames with one
 * server. Callers queue outgoing messages with send and take incoming ones from the received list,
 * both synchronized lists shared with the client thread. run connects, then loops calling
 * networkUpdate and sleeping to hold a target cycle rate until running is cleared. Errors are
 * never thrown to callers; the most recent one is kept for getException.
 */
package com.lanlevel.network.client;

import com.lanlevel.network.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class Client implements Runnable {

    public static final int ONE_BILLION = 1_000_000_000;
    private static final int DEFAULT_CYCLE_LIMIT = 60;
    private static final int DEFAULT_RECEIVED_SIZE = 10000;

    private final AtomicReference<Exception> exception = new AtomicReference<>();

    private String clientName;

    private String ipAddress;
    private int port;
    private Socket socket;
    private DataOutputStream dataOutputStream;
    private DataInputStream dataInputStream;

    private Thread thread;
    private boolean running;
    private boolean ready;

    private int cycleLimit;
    private int maxReceivedSize;

    private List<Message> toSend;
    private List<Message> received;


    public Client(String clientName, String ipAddress, int port) {
        this.clientName = clientName;
        this.ipAddress = ipAddress;
        this.port = port;
        this.cycleLimit = DEFAULT_CYCLE_LIMIT;
        this.maxReceivedSize = DEFAULT_RECEIVED_SIZE;
        this.toSend = Collections.synchronizedList(new ArrayList<>());
        this.received = Collections.synchronizedList(new ArrayList<>());
        this.running = false;
        this.ready = false;
    }

    /**
     * Ignores the call while already running; running is set before the thread starts so the loop
     * condition holds on entry.
     */
    public synchronized void start() {
        if(running) return;
        thread = new Thread(this, "Client - " + clientName);
        running = true;
        thread.start();
    }

    /**
     * Only clears the flags; the loop sees this on its next check, and run then closes the socket.
     */
    public synchronized void stop() {
        running = false;
        ready = false;
    }

    private boolean networkSetup() {
        try {
            socket = new Socket(ipAddress, port);
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            ready = true;
            return true;
        } catch(Exception e) {
            printException(e);
        }
        return false;
    }

    private void cleanup() {
        // the socket is null when the connection could not be established
        if(socket == null) return;
        try {
            socket.close();
        } catch(Exception e) {
            printException(e);
        }
    }

    private void printException(Exception e) {
        exception.set(e);
    }

    @Override
    public void run() {
        // On a failed connect, stop clears running, so the loop is skipped and run goes straight
        // to cleanup.
        if(!networkSetup()) stop();

        long tp1 = System.nanoTime();
        while(running) {

            long tp2 = System.nanoTime();
            float elapsedTime = tp2 - tp1;
            tp1 = tp2;

            if(!networkUpdate(elapsedTime / ONE_BILLION)) {
                stop();
                break;
            }

            if(cycleLimit > 0) {
                try {
                    // Frame budget in whole milliseconds minus this cycle's work time: the default
                    // 60 gives 16666666 ns, i.e. 16 ms, so 5 ms of work leaves an 11 ms sleep;
                    // limits above 1000 give a 0 ms budget.
                    long sleepTime = (ONE_BILLION / cycleLimit / 1_000_000) - ((System.nanoTime()-tp1) / 1_000_000);
                    sleepTime = sleepTime>0?sleepTime:0;
                    Thread.sleep(sleepTime);
                } catch(InterruptedException e) {
                    printException(e);
                }
            }
        }

        cleanup();
    }

    /**
     * Handles at most one outgoing and one incoming message per cycle, each framed as a four-byte
     * writeInt length followed by that many serialized bytes. Reading starts only when available()
     * reports buffered bytes, so an idle connection does not block the loop, though readInt and
     * readFully then wait for the whole frame. A message arriving while received holds
     * maxReceivedSize entries is read and dropped. Any I/O or class error returns false, which
     * stops the client.
     */
    private boolean networkUpdate(float elapsedTime) {
        try {
            if(!toSend.isEmpty()) {
                Message m = toSend.remove(0);
                byte[] payload = Message.serialize(m);
                dataOutputStream.writeInt(payload.length);
                dataOutputStream.write(payload);
                dataOutputStream.flush();
            }

            if(dataInputStream.available() > 0) {
                byte[] buffer = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(buffer);

                Message m = (Message) Message.deserialize(buffer);

                if(received.size() < maxReceivedSize) {
                    received.add(m);
                }
            }

            return true;
        } catch(IOException | ClassNotFoundException e) {
            printException(e);
        }
        return false;
    }

    public void send(Message message) {
        toSend.add(message);
    }

    public boolean isDataAvailable() {
        return !received.isEmpty();
    }

    /**
     * Throws IndexOutOfBoundsException when empty; check isDataAvailable first.
     */
    public Message getReceivedData() {
        return received.remove(0);
    }

    public List<Message> getAllReceivedData() {
        // Holding the list's own mutex makes the copy and clear one step, so no message added in
        // between is lost.
        synchronized(received) {
            List<Message> toReturn = new ArrayList<>(received);
            received.clear();
            return toReturn;
        }
    }

    public void limitCycles(int limit) {
        this.cycleLimit = limit;
    }

    public void setMaxReceivedSize(int size) {
        this.maxReceivedSize = size;
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean isReady() {
        return this.ready;
    }

    public Exception getException() {
        return exception.get();
    }
}
