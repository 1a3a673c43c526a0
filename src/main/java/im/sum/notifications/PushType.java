/*
 * Kinds of call a push or a call payload names; Payload stores the constant's name as text.
 */
package im.sum.notifications;

/**
 * Kind of call a push (or a call payload) announces.
 */
public enum PushType {
    AUDIOCALL, VIDEOCALL, GROUPAUDIOCALL
}
