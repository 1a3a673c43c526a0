/*
 * Defines the calls a signalling dispatcher makes on a call controller for offers, candidates,
 * pauses, updates and disconnects. It also provides a Guava EventBus shared through the interface.
 * ClientEventListner keeps the bus it registers itself on, and EndEvent carries the sender of an
 * ending call.
 */
package im.sum.p2p.controllers;

import com.google.common.eventbus.EventBus;

import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.p2p.engine.ChannelType;

public interface AbstractP2PController {

    /**
     * Interface fields are implicitly public static final, so every implementation posts to this
     * one bus.
     */
    EventBus eventBus = new EventBus();

    void receiveCallCandidate(String candidate, MessageData messageData);

    void incomingCall(String offerAnswer, MessageData messageData);

    void audioPause(MessageData messageData);

    void audioResume(MessageData messageData);

    void missedCall(MessageData messageData);

    void remoteCallDisconnect(MessageData messageData);

    void respawn(MessageData messageData, ChannelType t);

    void update(MessageData messageData, ChannelType t);

    class ClientEventListner {

        private EventBus eventBus;

        public void register(EventBus eventBus) {
            this.eventBus = eventBus;
            eventBus.register(this);
        }
    }

    class EndEvent {
        public final String sender;

        public EndEvent(String sender) {
            this.sender = sender;
        }
    }
}
