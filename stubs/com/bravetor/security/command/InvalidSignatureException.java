// Stand-in for the device's signed command library.
package com.bravetor.security.command;

public class InvalidSignatureException extends Exception {
    public InvalidSignatureException(String message) {
        super(message);
    }
}
