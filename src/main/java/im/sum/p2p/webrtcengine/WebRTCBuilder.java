/*
 * A fluent builder that collects an account, a call item, an opponent, a channel type and a
 * listener, then creates a WebRTCEngine from them. Each setter returns the same builder, so calls
 * can be chained from newBuilder() to build().
 */
package im.sum.p2p.webrtcengine;

import com.google.gson.internal.$Gson$Preconditions;

import im.sum.p2p.CallItem;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;

public class WebRTCBuilder {
    private Account account;
    private CallItem callItem;
    private String opponent;
    private ChannelType type;
    private CallListener callListener;

    /**
     * Private, so instances come only from newBuilder().
     */
    private WebRTCBuilder() {

    }

    public static WebRTCBuilder newBuilder() {return new WebRTCBuilder();
    }

    public WebRTCBuilder account(Account account) {
        this.account = account;
        return this;
    }

    public WebRTCBuilder callitem(CallItem callItem) {
        this.callItem = callItem;
        return this;
    }

    public WebRTCBuilder opponent(String opponent) {
        this.opponent = opponent;
        return this;
    }

    public WebRTCBuilder type(ChannelType type) {
        this.type = type;
        return this;
    }

    public WebRTCBuilder callListener(CallListener listener) {
        this.callListener = listener;
        return this;

    }

    /**
     * Each value passes through checkNotNull, so any setter left uncalled makes build() fail
     * before the engine is created.
     */
    public WebRTCEngine build() {
        return new WebRTCEngine(
                $Gson$Preconditions.checkNotNull(account),
                $Gson$Preconditions.checkNotNull(opponent),
                $Gson$Preconditions.checkNotNull(type),
                $Gson$Preconditions.checkNotNull(callListener),
                $Gson$Preconditions.checkNotNull(callItem));
    }
}
