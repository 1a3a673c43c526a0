/*
 * Holds audio behaviour shared by call controllers. It routes call audio to the earpiece, the
 * loudspeaker or Bluetooth SCO, and plays a looping outgoing ring tone. It also sends DTMF digits
 * over a WebRTC peer connection while playing them locally. activeAudioDirection records the last
 * route chosen through the route methods. The ring player is created, stopped and released only in
 * tasks posted to the main-thread handler, so start and stop requests run in posting order.
 */
package im.sum.controllers.calls;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.safeum.android.R;

import fm.android.conference.webrtc.ApplicationCallsHandler;
import fm.android.conference.webrtc.IEngineActionUI;

import im.sum.notifications.NotificationSettingsManager;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.HashSet;

import org.bradarex.apprtc.PeerConnectionClient;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;

@SuppressWarnings("rawtypes")
public abstract class GeneralCallsController implements IEngineActionUI {
    private String TAG = GeneralCallsController.class.getSimpleName();
    protected Account account;
    private MediaPlayer mp;
    protected Handler handler;
    protected String opponent;//идентификатор второго участника
    protected boolean isIncoming;
    ApplicationCallsHandler applicationCallsHandler;
    String currentCallID;
    boolean isNeedFinish;
    boolean isCallAccepted;
    HashSet callMapRejector;
    AudioManager mAudioMgr;
    boolean isSoundSpeaker;
    private ToneGenerator toneGenerator;
    /**
     * Reported as EARPIECE until one of the route methods runs.
     */
    private AudioDirection activeAudioDirection = AudioDirection.EARPIECE;

    /**
     * All setup shares one try block, so an exception at any step leaves the later fields unset
     * and logs it as a ToneGenerator failure. sendTone checks toneGenerator for null and the route
     * methods check mAudioMgr, but acceptCallUI, soundSpeaker and playBipsSound use mAudioMgr
     * directly. The handler is assigned twice; the second assignment replaces the first with an
     * equivalent main-looper handler.
     */
    GeneralCallsController(){
        try {
            handler = new Handler(Looper.getMainLooper());
            mAudioMgr = (AudioManager) SUMApplication.app().getSystemService(Context.AUDIO_SERVICE);
            Log.i(TAG, "A2DP: " + mAudioMgr.isBluetoothA2dpOn() + ". SCO: " + mAudioMgr.isBluetoothScoAvailableOffCall());
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
            handler = new Handler(Looper.getMainLooper());
            callMapRejector = new HashSet();
            SUMApplication.app().di().inject(this);
        } catch (final Exception e) {
            Log.e(TAG, "ToneGenerator init failed", e);
        }
    }

    @Override
    public void acceptCallUI() {
        mAudioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @Override
    public void bluetoothA2dpOn() {
        activeAudioDirection = AudioDirection.BLUETOOTH;
        soundSpeaker(false);
        if (mAudioMgr != null) {
            mAudioMgr.setBluetoothScoOn(true);
            mAudioMgr.startBluetoothSco();
        }
    }

    @Override
    public void earpeaceSpeakerOn() {
        activeAudioDirection = AudioDirection.EARPIECE;
        soundSpeaker(false);
        if (mAudioMgr != null) {
            mAudioMgr.setBluetoothScoOn(false);
            mAudioMgr.stopBluetoothSco();
        }
    }

    @Override
    public AudioDirection getAudioDirection() {
        return activeAudioDirection;
    }

    @Override
    public boolean isFinishedBeforeUiStarted() {
        return isNeedFinish;
    }

    @Override
    public void onActivityStartVideoCallUI() {

    }

    /**
     * Runs on the main thread. It switches to communication mode with the loudspeaker off, then
     * loops the outgoing ring at 0.1 volume on both channels. The tone plays only when audio
     * notifications are enabled, and MediaPlayer.create returning null silently skips it.
     */
    void playBipsSound() {
        handler.post(() -> {
            mAudioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioMgr.setSpeakerphoneOn(false);
            Log.d("playSoundTest", "NOTIFICATION_AUDIO: " + NotificationSettingsManager.getInstance().isAudioNotification());
            if (NotificationSettingsManager.getInstance().isAudioNotification()) {
                mp = MediaPlayer.create(SUMApplication.app(), R.raw.outboxring);
                if (mp != null) {
                    mp.setLooping(true);
                    mp.setVolume(0.1f, 0.1f);
                    mp.start();
                }
            }
        });
    }

    @Override
    public void soundSpeaker(boolean isSpeaker) {
        Log.d(TAG, "soundSpeaker: ");
        isSoundSpeaker = isSpeaker;
        // Communication mode is set on every call, so the speakerphone setting applies to in-call
        // audio.
        mAudioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioMgr.setSpeakerphoneOn(isSoundSpeaker);
    }

    @Override
    public void soundSpeakerOn() {
        // SCO is stopped before the loudspeaker is switched on, so Bluetooth does not keep the
        // audio.
        activeAudioDirection = AudioDirection.SOUNDSPEAKER;
        if (mAudioMgr != null) {
            mAudioMgr.setBluetoothScoOn(false);
            mAudioMgr.stopBluetoothSco();
        }
        soundSpeaker(true);
    }

    /**
     * Posted to the same handler as playBipsSound, so a stop issued right after a start runs after
     * the player exists. Setting mp to null makes repeated stops do nothing.
     */
    void stopBipsSound() {
        handler.post(() -> {
            if (mp != null) {
                if (mp.isPlaying()) mp.stop();
                mp.release();
                mp = null;
            }
        });
    }

    /**
     * Digit keys 0 to 9 map to tone codes 0 to 9, which are ToneGenerator's TONE_DTMF_0 to
     * TONE_DTMF_9. Star and pound map to TONE_DTMF_S and TONE_DTMF_P, and any other key does
     * nothing. Exceptions are logged and never reach the caller.
     */
    void dtmfSignal(int keyCode,PeerConnectionClient peerConnectionClient) {
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    sendTone(0,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_1:
                    sendTone(1,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_2:
                    sendTone(2,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_3:
                    sendTone(3,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_4:
                    sendTone(4,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_5:
                    sendTone(5,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_6:
                    sendTone(6,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_7:
                    sendTone(7,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_8:
                    sendTone(8,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_9:
                    sendTone(9,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_STAR:
                    sendTone(ToneGenerator.TONE_DTMF_S,peerConnectionClient);
                    break;
                case KeyEvent.KEYCODE_POUND:
                    sendTone(ToneGenerator.TONE_DTMF_P,peerConnectionClient);
                    break;
            }
        } catch (final Exception e) {
            Log.e(TAG, "dtmfSignal", e);
        }
    }

    private void sendTone(int keyTone, PeerConnectionClient peerConnectionClient) {
        // Turns the tone code back into the DTMF character: TONE_DTMF_P gives "#", TONE_DTMF_S
        // gives "*", and a digit such as 5 gives "5".
        String dtmf = keyTone == ToneGenerator.TONE_DTMF_P ?
                "#" : keyTone == ToneGenerator.TONE_DTMF_S ?
                "*" : String.valueOf(keyTone);
        Log.d(TAG, "TONE: " + dtmf);
        PeerConnection mPeerConnection = peerConnectionClient.getPeerConnection();
        // With no peer connection yet, the method returns before either the remote DTMF or the
        // local tone.
        if (mPeerConnection == null) return;
        for (final RtpSender sender : mPeerConnection.getSenders()) {
            // Sent on every sender that has a DTMF sender (audio ones), with each tone lasting
            // 300 ms and a 50 ms gap between tones.
            if (sender.dtmf() != null) sender.dtmf().insertDtmf(dtmf, 300, 50);

        }

        // Plays the same tone locally for 150 ms as feedback, whenever the constructor managed to
        // create the generator.
        if (toneGenerator != null) {
            toneGenerator.startTone(keyTone, 150);
        }
    }
}
