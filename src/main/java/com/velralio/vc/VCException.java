/*
 * General checked exception of the SDK, offering the four standard Exception constructors for
 * message and cause combinations.
 */
package com.velralio.vc;

/**
 * VC SDK の例外
 *
 */
public class VCException extends Exception {

    public VCException() {
    }

    public VCException(String message) {
        super(message);
    }

    public VCException(String message, Throwable cause) {
        super(message, cause);
    }

    public VCException(Throwable cause) {
        super(cause);
    }

}
