package com.renrilin.advantage.can;

/**
 * Thrown by the command API of the handlers when a request cannot be carried out; the message
 * tells the sender why.
 */
public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }
}
