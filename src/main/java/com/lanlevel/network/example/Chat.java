package com.lanlevel.network.example;

import com.lanlevel.network.Message;
import com.lanlevel.network.client.Client;
import com.lanlevel.network.server.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A chat on the library: "server PORT" relays every line to the other clients until its input ends;
 * "NAME HOST PORT" sends each line of its input and prints each line that it receives as "name: line".
 */
public class Chat {

    static class Line extends Message {
        final String name;
        final String text;

        Line(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    public static void main(String[] args) throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        if(args.length == 2 && args[0].equals("server")) {
            Server server = new Server("chat", Integer.parseInt(args[1]), true);
            server.start();
            while(input.readLine() != null) {
            }
            server.stop();
            return;
        }

        Client client = new Client(args[0], args[1], Integer.parseInt(args[2]));
        client.start();
        Thread printer = new Thread(() -> {
            while(client.isRunning()) {
                while(client.isDataAvailable()) {
                    Line line = (Line) client.getReceivedData();
                    System.out.println(line.name + ": " + line.text);
                }
                try {
                    Thread.sleep(10);
                } catch(InterruptedException e) {
                    return;
                }
            }
            if(client.getException() != null) System.err.println(client.getException());
        });
        printer.start();

        String text;
        while((text = input.readLine()) != null) {
            client.send(new Line(args[0], text));
        }
        client.stop();
    }
}
