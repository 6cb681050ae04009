/*
 * Pairs a Message with its routing: the target connection and the sending connection.
 */
package com.lanlevel.network.server;

import com.lanlevel.network.Message;

/**
 * A null to makes Server deliver the payload to every connection except from; a null from excludes
 * none.
 */
public class Packet {

    private ServerThread to;
    private ServerThread from;
    private Message payload;

    public Packet(ServerThread to, ServerThread from, Message payload) {
        this.to = to;
        this.from = from;
        this.payload = payload;
    }

    public ServerThread getTo() {
        return to;
    }

    public void setTo(ServerThread to) {
        this.to = to;
    }

    public ServerThread getFrom() {
        return from;
    }

    public void setFrom(ServerThread from) {
        this.from = from;
    }

    public Message getPayload() {
        return payload;
    }

    public void setPayload(Message payload) {
        this.payload = payload;
    }
}
