/*
 * Lets callers register or remove MessageListener callbacks and send a string message to a
 * recipient, which may throw IOException.
 */
package com.velralio.signaling;

import java.io.IOException;

public interface MessageInterface {

    void addMessageListener(final MessageListener listener);

    void removeMessageListener(final MessageListener listener);

    void sendMessage(final String to, final String msg) throws IOException;

}
