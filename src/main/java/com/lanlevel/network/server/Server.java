/*
 * Runs a TCP server loop on its own thread that relays Message packets among accepted connections.
 * A ServerListener accepts sockets and spawns one ServerThread per client; each ServerThread
 * registers itself in serverThreads and pushes decoded messages into received. Each cycle,
 * networkUpdate optionally moves one received packet to the outgoing queue and then delivers one
 * queued packet, either to a single connection or to all but its sender. received is a plain list
 * guarded by this object's monitor, while toBroadcast and serverThreads are concurrent-safe
 * collections shared with caller and connection threads.
 */
package com.lanlevel.network.server;

import com.lanlevel.network.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class Server implements Runnable {

    public static final int ONE_BILLION = 1_000_000_000;
    private static final int DEFAULT_CYCLE_LIMIT = 120;
    private static final int DEFAULT_RECEIVED_SIZE = 100000;

    private final AtomicReference<Exception> exception = new AtomicReference<>();

    private String serverName;
    private int port;
    private ServerListener serverListener;

    private Thread thread;
    private boolean running;
    private boolean ready;

    private int cycleLimit;
    private int maxReceivedSize;
    private boolean autoBroadcast;

    private Set<ServerThread> serverThreads;
    private List<Packet> toBroadcast;
    private List<Packet> received;


    public Server(String serverName, int port, boolean autoBroadcast) {
        this.serverName = serverName;
        this.port = port;
        // Never started; networkSetup replaces it, and until then isReady sees its ready flag as
        // false.
        this.serverListener = new ServerListener(this, port);
        this.autoBroadcast = autoBroadcast;
        this.cycleLimit = DEFAULT_CYCLE_LIMIT;
        this.maxReceivedSize = DEFAULT_RECEIVED_SIZE;
        this.serverThreads = ConcurrentHashMap.newKeySet();
        this.toBroadcast = Collections.synchronizedList(new ArrayList<>());
        this.received = new ArrayList<>();
        this.running = false;
        this.ready = false;
    }

    public synchronized void start() {
        if(running) return;
        thread = new Thread(this, "Server - " + serverName);
        running = true;
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        ready = false;
    }

    private boolean networkSetup() {
        // A fresh listener is needed for each run because a Thread can be started only once.
        serverListener = new ServerListener(this, port);
        serverListener.start();
        ready = true;
        return true;
    }

    /**
     * Closing the listener socket and each connection socket unblocks their threads, which then
     * end.
     */
    private void cleanup() {
        serverListener.close();
        for (ServerThread st : serverThreads) {
            st.close();
        }
    }

    private void printException(Exception e) {
        exception.set(e);
    }

    @Override
    public void run() {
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
                    // Same pacing as the client: the default 120 gives 8333333 ns, i.e. 8 ms per
                    // cycle, minus the work time, clamped at zero.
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

    private boolean networkUpdate(float elapsedTime) {

        // Errors from the listener and from connection threads are copied into this server's slot
        // so getException reports them.
        if(serverListener.getException() != null) {
            printException(serverListener.getException());
        }

        try {
            // With clients A, B and C, a message from A becomes Packet(null, A, m) in
            // addToReceived; here it is queued, and the delivery step below sends it to B and C
            // only.
            synchronized(this) {
                if(autoBroadcast && !received.isEmpty()) {
                    broadcast(received.remove(0));
                }
            }

            if(!toBroadcast.isEmpty()) {
                Packet p = toBroadcast.remove(0);
                // A failed send to one connection is recorded but does not stop the server; only
                // other exceptions reach the outer catch and end the loop.
                if(p.getTo() != null) {
                    try {
                        p.getTo().send(p.getPayload());
                    } catch(IOException e) {
                        printException(e);
                    }
                } else {
                    ServerThread sender = p.getFrom();
                    for (ServerThread st : serverThreads) {

                        if(st.getException() != null) {
                            printException(st.getException());
                        }

                        if(st != sender) {
                            try {
                                st.send(p.getPayload());
                            } catch(IOException e) {
                                printException(e);
                            }
                        }
                    }
                }
            }

            return true;
        } catch(Exception e) {
            printException(e);
        }
        return false;
    }

    void addServerThread(ServerThread toAdd) {
        serverThreads.add(toAdd);
    }

    void removeServerThread(ServerThread toRemove) {
        serverThreads.remove(toRemove);
    }

    /**
     * Messages arriving while received holds maxReceivedSize entries are dropped.
     */
    synchronized void addToReceived(ServerThread st, Message message) {
        if(received.size() < maxReceivedSize) {
            received.add(new Packet(null, st, message));
        }
    }

    /**
     * Queues the packet as given; its to and from fields decide delivery in networkUpdate.
     */
    public void broadcast(Packet packet) {
        toBroadcast.add(packet);
    }

    public void broadcastAll(Message message) {
        toBroadcast.add(new Packet(null, null, message));
    }

    public void sendTo(ServerThread to, Message message) {
        toBroadcast.add(new Packet(to, null, message));
    }

    public synchronized boolean dataAvailable() {
        return !received.isEmpty();
    }

    /**
     * Throws IndexOutOfBoundsException when empty; check dataAvailable first.
     */
    public synchronized Packet getReceivedData() {
        return received.remove(0);
    }

    public synchronized List<Packet> getAllReceivedData() {
        List<Packet> toReturn = new ArrayList<>(received);
        received.clear();
        return toReturn;
    }

    public void setAutoBroadcast(boolean autoBroadcast) {
        this.autoBroadcast = autoBroadcast;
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

    /**
     * True only after networkSetup has run and the listener has bound its ServerSocket.
     */
    public boolean isReady() {
        return this.ready && this.serverListener.isReady();
    }

    public Exception getException() {
        return exception.get();
    }
}
