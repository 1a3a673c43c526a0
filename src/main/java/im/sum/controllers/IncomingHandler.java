/*
 * One handler per server action; each gets the raw message text.
 */
package im.sum.controllers;

/**
 * Handles one kind of message a server sends on its own (by its "action").
 */
public interface IncomingHandler {
    void handle(String message);
}
