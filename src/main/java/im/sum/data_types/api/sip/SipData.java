/*
 * Collects one side of a call's session setup (the offer or answer plus ICE candidates) into one
 * JSON object, and streams each piece to a single RxJava subscriber as it is added. Readiness is a
 * count of distinct markers: the offer/answer adds one, and each candidate adds the string
 * extracted from it, so four distinct markers complete the stream. The first candidate also starts
 * a three-second main-thread timer that completes the stream if it is still not ready.
 */
package im.sum.data_types.api.sip;

import android.os.Handler;
import android.os.Looper;

import im.sum.p2p.webrtcengine.UtilsEngine;
import im.sum.p2p.webrtcengine.WebRTCCandidate;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import rx.Observable;
import rx.Subscriber;

public class SipData implements Observable.OnSubscribe<JSONObject> {
    public static final String OFFER = "offer";
    private static final String CALLER = "caller";
    private static final String ANSWER = "answer";
    public static final String CALLEE = "callee";

    private final String number;
    private final AtomicBoolean isCheckerStarted = new AtomicBoolean(false);
    private JSONObject sipData = new JSONObject();
    /**
     * Holds distinct markers only, so a repeated candidate type or a second offer/answer does not
     * raise the count.
     */
    private Set<String> checker = new HashSet<>();
    private SessionDescription.Type type;
    /**
     * Set only by call(). Pieces added before subscription are stored but not replayed, and a
     * later subscription replaces this one.
     */
    private Subscriber<? super JSONObject> subscriber;

    public SipData(String number) {
        this.number = number;
    }

    public void putOfferAnswer(SessionDescription offerAnswer) {
        try {
            // The type must be set before delegating, because the JSON overload picks its keys
            // through isOffer(). Calling that overload directly leaves type null, which files the
            // data under answer and caller.
            type = offerAnswer.type;
            putOfferAnswer(UtilsEngine.toJsonWithoutEscaping(offerAnswer));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void putOfferAnswer(JSONObject offerAnswer) {
        try {
            sipData.put(isOffer() ? OFFER : ANSWER, offerAnswer);
            sipData.put(isOffer() ? CALLEE : CALLER, number);
            // The same marker is added for an offer or an answer, so this step adds at most one to
            // the readiness count.
            checker.add(SessionDescription.Type.OFFER.toString());
            observe(offerAnswer);
        } catch (JSONException e) {
            if (subscriber != null) {
                subscriber.onError(e);
            }
            throw new RuntimeException(e);
        }
    }

    private void observe(JSONObject object) {
        if (subscriber != null) {
            // onNext runs before the readiness check, so the piece that brings the count to four
            // is still emitted before completion.
            subscriber.onNext(object);
            if (isReady()) {
                subscriber.onCompleted();
                subscriber.unsubscribe();
            }
        }
    }

    public void addCandidate(IceCandidate candidate) {
        try {
            addCandidate(UtilsEngine.toJson(candidate));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void addCandidate(JSONObject candidate) {
        try {
            // accumulate stores a first candidate as a plain object and turns the key into an
            // array from the second one on.
            sipData.accumulate("candidates", candidate);
            checker.add(WebRTCCandidate.extractType(candidate.toString()));
            startTimeChecker();
            observe(candidate);
        } catch (JSONException e) {
            if (subscriber != null) {
                subscriber.onError(e);
            }
            throw new RuntimeException(e);
        }
    }

    private void startTimeChecker() {
        // getAndSet lets only the first caller in a window post the timer. The flag is cleared
        // when the timer fires, so a later candidate can start another window.
        if (!isCheckerStarted.getAndSet(true)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isReady() && subscriber != null) {
                        subscriber.onCompleted();
                    }
                    isCheckerStarted.set(false);
                }
            }, 3000L);
        }
    }

    public boolean isReady() {
        return checker.size() >= 4;
    }

    @Override
    public String toString() {
        return sipData.toString();
    }

    @Override
    public void call(Subscriber<? super JSONObject> subscriber) {
        this.subscriber = subscriber;
    }

    public boolean isOffer(){
        return type == SessionDescription.Type.OFFER;
    }
}
