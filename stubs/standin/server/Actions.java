/*
 * Part of the stand-in server (see StandInServer): a group of actions the server answers.
 */
package standin.server;

/**
 * Each area puts one class implementing this (public, no-argument constructor) in the package
 * standin.server.actions; the server finds and registers them all at start.
 */
public interface Actions {

    void register(StandInServer server);

    interface Handler {
        void handle(Call call) throws Exception;
    }
}
