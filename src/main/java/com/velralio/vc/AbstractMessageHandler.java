package com.velralio.vc;

import com.velralio.util.Validator;

/**
 * The AbstractMessageHandler provides a process of handling a message of a protocol.
 */
public abstract class AbstractMessageHandler implements MessageHandler {
    /** protocol for the message handled by this handler */
    private final String protocol;

    /**
     * Creates a message handler specified by the protocol.
     * @param protocol protocol for the message handled by this handler. Must not be empty string.
     */
    public AbstractMessageHandler(String protocol) {
        // Checked before assignment. The field is final, so getProtocol returns this same value
        // for the handler's whole lifetime.
        Validator.validateEmptyArgument("protocol", protocol);
        this.protocol = protocol;
    }

    @Override
    public String getProtocol() {
        return this.protocol;
    }
}
