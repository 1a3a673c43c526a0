/*
 * Declares no methods; SmsAuthDialog implements it and adds its own onReceive.
 */
package im.sum.chat;

public interface SmsListener {

}
