package com.velralio.vc;

import com.velralio.util.Validator;

/**
 * It is an abstract class representing the messages related to Video Conference.
 */
public abstract class AbstractMessage implements Message {
    /** the protocol of this message */
    private final String protocol;

    /**
     * Creates a message of the given protocol.
     * @param protocol The protocol of a conference message.
     */
    public AbstractMessage(String protocol) {
        Validator.validateEmptyArgument("protocol", protocol);
        this.protocol = protocol;
    }

    @Override
    public String getProtocol() {
        return this.protocol;
    }

    /**
     * Returns a string representing the Message specified by the protocol.
     * @return It returns a string representing the Message specified by the protocol.
     */
    @Override
    public String toString() {
        return "AbstractMessage{" +
                "protocol='" + protocol + '\'' +
                '}';
    }

    /**
     * Indicates whether the receiver refers to the same contents as the specified object.
     * Compare the protocol.
     * @param object The object to compare with this Message.
     * @return true if the specified object is the same object as the receiver. otherwise, false.
     */
    @Override
    public boolean equals(Object object) {
        // The same instance is always equal to itself, so the protocol comparison is skipped.
        if (this == object) return true;
        // The instanceof test also makes equals(null) false. Any subclass passes it, so two
        // different message types with the same protocol compare equal.
        if (!(object instanceof AbstractMessage)) return false;

        AbstractMessage message = (AbstractMessage)object;
        // Only the protocol takes part in equality. This dereferences protocol, so it relies on
        // the constructor having stored a non-null value.
        return protocol.equals(message.protocol);
    }

    /**
     * get Hash code of this object.
     * @return Hash code.
     */
    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal messages always produce equal hash codes.
        return protocol.hashCode();
    }
}
