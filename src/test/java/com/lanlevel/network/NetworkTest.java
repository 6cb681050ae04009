package com.lanlevel.network;

import com.lanlevel.network.client.Client;
import com.lanlevel.network.server.Packet;
import com.lanlevel.network.server.Server;
import com.lanlevel.network.server.ServerThread;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Each job of the library between a Server and Clients on 127.0.0.1, each test on a free port of its own. */
class NetworkTest {

    /**
     * Accepts any value through String.valueOf, so loop counters become "0", "1" and so on, and a
     * null would become "null".
     */
    static class Text extends Message {
        final String text;

        Text(Object text) {
            this.text = String.valueOf(text);
        }
    }

    private final List<Server> servers = new ArrayList<>();
    private final List<Client> clients = new ArrayList<>();

    @AfterEach
    void stopAll() {
        clients.forEach(Client::stop);
        servers.forEach(Server::stop);
    }

    /**
     * Waits until the server reports ready, so that clients started afterwards find the port
     * listening instead of failing to connect.
     */
    private Server server(int port) throws InterruptedException {
        Server server = new Server("test", port, false);
        servers.add(server);
        server.start();
        await(server::isReady);
        return server;
    }

    /**
     * Does not wait for readiness: a client can be given messages before it connects, as the
     * concurrent test does even before start.
     */
    private Client client(int port) {
        Client client = new Client("test", "127.0.0.1", port);
        clients.add(client);
        client.start();
        return client;
    }

    /** The client says hello; once the server has it, the server knows the client by the packet's sender. */
    private static ServerThread join(Server server, Client client) throws InterruptedException {
        client.send(new Text("hello"));
        // Takes exactly one packet, so the server queue must be empty and no other client may send
        // until this returns, or the wrong sender is returned.
        return take(server::dataAvailable, server::getReceivedData, 1).get(0).getFrom();
    }

    private static List<String> texts(Client client, int count) throws InterruptedException {
        return texts(take(client::isDataAvailable, client::getReceivedData, count));
    }

    /**
     * Each poll moves at most one item, so count items need at least count polls with 5 ms sleeps
     * between them once the first is missed. With count 0 it returns only if nothing is available
     * on the first poll; otherwise it overshoots and times out. Items beyond count stay queued for
     * the next reader.
     */
    private static <T> List<T> take(BooleanSupplier available, Supplier<T> next, int count) throws InterruptedException {
        List<T> taken = new ArrayList<>();
        await(() -> {
            if(available.getAsBoolean()) taken.add(next.get());
            return taken.size() == count;
        });
        return taken;
    }

    /**
     * Unwraps Packet payloads so server-side packets and client-side messages compare the same
     * way; any other payload type fails with ClassCastException.
     */
    private static List<String> texts(List<?> items) {
        return items.stream()
                .map(item -> ((Text) (item instanceof Packet ? ((Packet) item).getPayload() : item)).text)
                .collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds measured on the monotonic nanoTime clock; passing it fails the test
        // through assertTrue rather than hanging.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while(!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(5);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose; the socket closes on return so the port is free for the
        // test to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void clientConnectsOrStopsWithTheReason() throws Exception {
        int port = freePort();
        server(port);
        await(client(port)::isReady);
        // Nothing listens on this second free port, so the connection is refused and the client
        // stops with a ConnectException as its reason.
        Client lost = client(freePort());
        await(() -> !lost.isRunning());
        assertInstanceOf(ConnectException.class, lost.getException());
    }

    @Test
    void secondServerOnAPortInUseReportsTheBind() throws Exception {
        int port = freePort();
        server(port);
        Server second = new Server("second", port, false);
        servers.add(second);
        second.start();
        await(() -> second.getException() != null);
        assertInstanceOf(BindException.class, second.getException());
        assertFalse(second.isReady());
    }

    @Test
    void autoBroadcastRelaysToEveryOtherClientInOrder() throws Exception {
        int port = freePort();
        Server server = server(port);
        Client a = client(port), b = client(port), c = client(port);
        // Every client joins before relaying starts, so the server knows all three when a sends.
        for(Client client : List.of(a, b, c)) join(server, client);
        server.setAutoBroadcast(true);
        // A 400,000-character text checks that a large message arrives whole and in order behind
        // the short ones.
        List<String> sent = List.of("one", "two", "three", "x".repeat(400_000));
        sent.forEach(text -> a.send(new Text(text)));
        assertEquals(sent, texts(b, 4));
        assertEquals(sent, texts(c, 4));
        b.send(new Text("back"));
        assertEquals(List.of("back"), texts(a, 1));
    }

    @Test
    void serverQueuesEachPacketWithItsSender() throws Exception {
        int port = freePort();
        Server server = server(port);
        Client a = client(port), b = client(port);
        ServerThread fromA = join(server, a);
        List.of("one", "two", "three").forEach(text -> a.send(new Text(text)));
        List<Packet> packets = take(server::dataAvailable, server::getReceivedData, 3);
        assertEquals(List.of("one", "two", "three"), texts(packets));
        packets.forEach(packet -> assertSame(fromA, packet.getFrom()));
        b.send(new Text("four"));
        await(server::dataAvailable);
        packets = server.getAllReceivedData();
        assertEquals(List.of("four"), texts(packets));
        // b's packet carries a different sender than a's, so each connection has its own
        // ServerThread.
        assertNotSame(fromA, packets.get(0).getFrom());
        assertFalse(server.dataAvailable());
    }

    @Test
    void serverSendsToAllToOneAndToAllButTheSender() throws Exception {
        int port = freePort();
        Server server = server(port);
        Client a = client(port), b = client(port);
        ServerThread toA = join(server, a);
        join(server, b);
        server.broadcastAll(new Text("all 1"));
        server.broadcastAll(new Text("all 2"));
        server.sendTo(toA, new Text("to a"));
        b.send(new Text("from b"));
        // broadcast relays b's packet to everyone except its sender, so a gets "from b" and b does
        // not, while "to a" reaches only a.
        server.broadcast(take(server::dataAvailable, server::getReceivedData, 1).get(0));
        server.broadcastAll(new Text("end"));
        assertEquals(List.of("all 1", "all 2", "to a", "from b", "end"), texts(a, 5));
        assertEquals(List.of("all 1", "all 2", "end"), texts(b, 3));
        // a client that joins as the server sends
        server.limitCycles(0);
        // Forty clients connect, each while a broadcast is under way, and the server must still be
        // running afterwards.
        for(int i = 0; i < 40; i++) {
            Client joining = client(port);
            server.broadcastAll(new Text(i));
            await(joining::isReady);
        }
        assertTrue(server.isRunning());
    }

    @Test
    void clientReadsWhatItReceived() throws Exception {
        int port = freePort();
        Server server = server(port);
        Client a = client(port);
        join(server, a);
        assertFalse(a.isDataAvailable());
        server.broadcastAll(new Text("one"));
        server.broadcastAll(new Text("two"));
        await(a::isDataAvailable);
        assertEquals("one", ((Text) a.getReceivedData()).text);
        await(a::isDataAvailable);
        assertEquals(List.of("two"), texts(a.getAllReceivedData()));
        assertFalse(a.isDataAvailable());
    }

    @Test
    void capsDropWhatComesPastThemAndLimitCyclesSetsTheRate() throws Exception {
        int port = freePort();
        Server server = server(port);
        Client a = client(port), b = client(port);
        ServerThread toA = join(server, a), toB = join(server, b);
        // With a cap of 2, only the first two of the five messages stay at a; the rest are
        // dropped, as the assertion below checks.
        a.setMaxReceivedSize(2);
        for(int i = 0; i < 5; i++) server.sendTo(toA, new Text(i));
        server.sendTo(toB, new Text("sent"));
        texts(b, 1);
        // all five stand at a; each cycle a sends one message, then reads one
        a.limitCycles(4);
        long start = System.nanoTime();
        for(int i = 0; i < 6; i++) a.send(new Text(i));
        take(server::dataAvailable, server::getReceivedData, 6);
        // The first send may go at once, so the sixth goes at least five cycles later: 5 × 250 ms
        // = 1.25 s, above the 1.2 s bound.
        assertTrue(System.nanoTime() - start > 1_200_000_000L, "six sends at 4 cycles a second");
        assertEquals(List.of("0", "1"), texts(a.getAllReceivedData()));

        // Now the server keeps only two packets, so of a's five sends only "0" and "1" should
        // remain.
        server.setMaxReceivedSize(2);
        a.setMaxReceivedSize(5);
        a.limitCycles(0);
        for(int i = 0; i < 5; i++) a.send(new Text(i));
        for(int i = 0; i < 5; i++) server.sendTo(toA, new Text(i));
        texts(a, 5);
        // five cycles have read: all five are sent, and the server reads them before a's end
        a.stop();
        // Waiting for a's server thread to end ensures everything a sent has been read before the
        // queue is drained.
        toA.join(20_000);
        assertEquals(List.of("0", "1"), texts(server.getAllReceivedData()));
    }

    @Test
    void serverGoesOnWhenAClientLeaves() throws Exception {
        int port = freePort();
        Server server = server(port);
        Client a = client(port), b = client(port), c = client(port);
        join(server, a);
        join(server, b);
        ServerThread toC = join(server, c);
        c.stop();
        toC.join(20_000);
        assertFalse(toC.isAlive());
        // Sending to a finished thread must neither throw nor stop delivery to the clients that
        // remain.
        server.sendTo(toC, new Text("gone"));
        server.broadcastAll(new Text("one"));
        server.broadcastAll(new Text("two"));
        assertEquals(List.of("one", "two"), texts(a, 2));
        assertEquals(List.of("one", "two"), texts(b, 2));
        assertTrue(server.isRunning());
    }

    @Test
    void serverStopClosesItsPortAndEveryThreadEnds() throws Exception {
        int port = freePort();
        Server server = server(port);
        Client a = client(port);
        ServerThread toA = join(server, a);
        server.stop();
        toA.join(20_000);
        assertFalse(toA.isAlive());
        a.stop();
        // Passes once no thread but the test's own has a frame in the library package, meaning
        // every thread the server and client started has ended.
        await(() -> Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> thread.getKey() != Thread.currentThread())
                .noneMatch(thread -> Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith("com.lanlevel.network."))));
        // The stopped server no longer listens, so a new connection is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void everyPacketReachesTheServerWhenClientsSendAtOnce() throws Exception {
        int port = freePort();
        Server server = server(port);
        // Each sender queues 500 messages before start, so they go out as soon as it connects: 4 ×
        // 500 = 2000 packets in all.
        for(int c = 0; c < 4; c++) {
            Client sender = new Client("sender", "127.0.0.1", port);
            clients.add(sender);
            sender.limitCycles(0);
            for(int i = 0; i < 500; i++) sender.send(new Text(i));
            sender.start();
        }
        List<Packet> received = new ArrayList<>();
        // getAllReceivedData drains the queue, so batches are added up until exactly 2000; a count
        // past 2000 would never match and the wait would time out.
        await(() -> {
            received.addAll(server.getAllReceivedData());
            return received.size() == 2000;
        });
        // one client sends and reads while it runs, as the server sends to all
        Client first = clients.get(0);
        List<Message> read = new ArrayList<>();
        // Here read counts only the 2000 broadcasts, since no other client sends during this
        // phase, so any dropped broadcast or packet makes the wait time out.
        received.clear();
        server.limitCycles(0);
        for(int i = 0; i < 2000; i++) {
            first.send(new Text(i));
            server.broadcastAll(new Text(i));
        }
        await(() -> {
            received.addAll(server.getAllReceivedData());
            read.addAll(first.getAllReceivedData());
            return received.size() == 2000 && read.size() == 2000;
        });
    }
}
