/*
 * Names the two kinds of call channel and gives each its signal type strings. Each string is the
 * channel prefix followed by the signal word. For example VIDEO_CALL.OFFER is "videocalloffer" and
 * AUDIO_CALL.BYE is "audiocallbye", so one type string tells both the channel and the signal.
 */
package im.sum.p2p.engine;

/**
 * Kind of a call channel. Each constant carries the signal type strings of its channel
 * ("audiocall" + "offer", "candidate", ...), as they travel in the messages' "type".
 */
public enum ChannelType {
    AUDIO_CALL("audiocall"),
    VIDEO_CALL("videocall");

    public final String OFFER;
    public final String ANSWER;
    public final String CANDIDATE;
    public final String BYE;
    public final String START;
    public final String END;
    public final String PAUSE;
    public final String RESUME;
    public final String RESPAWN;
    public final String MISSED;
    public final String UPDATE;
    public final String READY;

    ChannelType(String prefix) {
        OFFER = prefix + "offer";
        ANSWER = prefix + "answer";
        CANDIDATE = prefix + "candidate";
        BYE = prefix + "bye";
        START = prefix + "start";
        END = prefix + "end";
        PAUSE = prefix + "pause";
        RESUME = prefix + "resume";
        RESPAWN = prefix + "respawn";
        MISSED = prefix + "missed";
        UPDATE = prefix + "update";
        READY = prefix + "ready";
    }
}
