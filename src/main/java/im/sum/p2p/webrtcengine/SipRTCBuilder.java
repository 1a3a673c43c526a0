package im.sum.p2p.webrtcengine;

import com.google.gson.internal.$Gson$Preconditions;

import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;

/**
 * SipRTCEngine builder
 */
public class SipRTCBuilder {

    private Account account;
    private String opponent;
    private ChannelType type;
    private CallListener callListener;

    /**
     * Private so that instances come only from newBuilder.
     */
    private SipRTCBuilder() {
    }

    /**
     * return builder
     */
    public static SipRTCBuilder newBuilder() {
        return new SipRTCBuilder();
    }

    /**
     * @param account chat user
     */
    public SipRTCBuilder account(Account account){
        this.account = account;
        return this;
    }

    /**
     * @param opponent muc user id or sip session id
     */
    public SipRTCBuilder opponent(String opponent){
        this.opponent = opponent;
        return this;
    }

    /**
     * call channel type
     */
    public SipRTCBuilder type(ChannelType type){
        this.type = type;
        return this;
    }

    /**
     * CallListener user listener callback by engine events
     */
    public SipRTCBuilder callListener(CallListener callListener){
        this.callListener = callListener;
        return this;
    }

    /**
     * @return constructed SipRTCEngine
     */
    public SipRTCEngine build(){
        // All four fields are required. build throws NullPointerException for the first unset one,
        // checked in argument order: account, opponent, type, callListener.
        return new SipRTCEngine(
                $Gson$Preconditions.checkNotNull(account),
                $Gson$Preconditions.checkNotNull(opponent),
                $Gson$Preconditions.checkNotNull(type),
                $Gson$Preconditions.checkNotNull(callListener)
        );
    }

}
