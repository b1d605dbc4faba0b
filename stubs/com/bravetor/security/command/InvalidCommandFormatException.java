// Stand-in for the device's signed command library.
package com.bravetor.security.command;

public class InvalidCommandFormatException extends Exception {
    public InvalidCommandFormatException(String message) {
        super(message);
    }
}
