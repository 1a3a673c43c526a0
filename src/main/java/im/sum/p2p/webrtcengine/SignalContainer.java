/*
 * Keeps each signal a direction sent in a copy-on-write list, so respawn can resend all of them on
 * a new thread while new ones are still added. Sends are 700 ms apart unless the connected-fast
 * flag is set.
 */
package im.sum.p2p.webrtcengine;

import im.sum.connections.BaseClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignalContainer {

    private List<Signal> container = new CopyOnWriteArrayList<>();
    private boolean isConnectedFast;

    /** Keeps a signal sent, for a respawn. */
    public void add(Signal signal) {
        container.add(signal);
    }

    public void respawn(final BaseClient client) {
        new Thread(new Runnable() {
            @Override public void run() {
                // The copy-on-write iterator reads a snapshot taken at start, so signals added
                // during a replay are not resent in it.
                for(Signal signal : container){
                    if( !isConnectedFast ){
                        signal.execute(client);
                        // pause between signals unless connected fast
                        try {
                            Thread.sleep(700L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else{
                        signal.execute(client);
                    }
                }
            }
        }).start();
    }

}
