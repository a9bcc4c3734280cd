/*
 * Receives messages with a sender string and reports a protocol name.
 */
package com.velralio.vc;

public interface MessageHandler {
    public String getProtocol();

    public void onMessage(String from, Message message);
}
