package fm.android.conference.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * AudioStreamManager manages audio device selection for calls.
 */
public class AudioStreamManager {

    /**
     * Static, so every instance logs under the same class-name tag.
     */
    private final static String TAG = AudioStreamManager.class.getSimpleName();

    private static final Runnable DEFAULT_LISTENER = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "deviceStateChangeListener" + AudioStreamManager.getInstance().toString());
        }
    };
    /**
     * Created lazily by getInstance(); a single shared object holds the whole saved audio state.
     */
    public static AudioStreamManager instance;
    private final Context apprtcContext;
    private final Runnable onStateChangeListener;
    private AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private final Set<AudioDevice> audioDevices = new HashSet<>();
    private boolean proximitySensorEnable;
    /**
     * Static, but assigned in the constructor, so each new instance overwrites it.
     */
    private static AudioManager audioManager;
    private boolean initialized = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    private AudioDevice selectedAudioDevice;
    private AudioDevice savedAudioDevice;
    private AppRTCProximitySensor proximitySensor = null;
    private BroadcastReceiver wiredHeadsetReceiver;

    /**
     * Static, so it survives instance creation; it is read and then cleared by close(), so it
     * affects only one close.
     */
    private static boolean busyPendingFlag = false;

    /**
     * This method is called when the proximity sensor reports a state change,
     * e.g. from "NEAR to FAR" or from "FAR to NEAR".
     */
    private void onProximitySensorChangedState() {
        // Only the exact pair speaker plus earpiece counts. A set holding only the wired headset,
        // only the speaker, or nothing is ignored.
        if (audioDevices.size() != 2 || !audioDevices.contains(AudioDevice.EARPIECE) || !audioDevices.contains(AudioDevice.SPEAKER_PHONE)) {
            return;
        }

        // Proximity sensor is only relevant when the device has a speaker phone
        // and an earpiece.
        if (proximitySensor.sensorReportsNearState()) {
            // Sensor reports that a "handset is being held up to a persons ear", or "something is covering the light sensor".
            savedAudioDevice = selectedAudioDevice;
        } else {
            // Near stores the current selection in savedAudioDevice and far clears it; this method
            // changes no routing itself.
            savedAudioDevice = null;
        }
    }

    public static void resetBusyPendingFlag() {
        busyPendingFlag = false;
    }

    public static void setBusyPendingFlag() {
        busyPendingFlag = true;
    }

    /**
     * Construction
     */
    private AudioStreamManager(Context context, Runnable deviceStateChangeListener) {
        apprtcContext = context;
        onStateChangeListener = deviceStateChangeListener;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        // The callback acts only after enableProximitySensor(true). proximitySensorEnable starts
        // false and close() sets it back to false.
        proximitySensor = AppRTCProximitySensor.create(context, new Runnable() {
            // This method will be called each time a state change is detected.
            @Override
            public void run() {
                if (proximitySensorEnable) onProximitySensorChangedState();
            }
        });

        AppRTCUtils.logDeviceInfo(TAG);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. It always uses the
     * application context and a null listener, so onAudioManagerChangedState notifies no one for
     * this instance.
     */
    public static synchronized AudioStreamManager getInstance() {
        if (instance == null)
            instance = create(SUMApplication.app(), null);

        return instance;
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    private static AudioStreamManager create(Context context, Runnable deviceStateChangeListener) {
        return new AudioStreamManager(context, deviceStateChangeListener);
    }

    /**
     * Changes selection of the currently active audio device.
     */
    public void setAudioDevice(AudioDevice device) {
        Log.d(TAG, "setAudioDevice(device=" + device + ")");
        Log.d("EarpieceDetect", "AudioStreamManager setAudioDevice "+device);

        // A null device throws NullPointerException here, because a switch on an enum dereferences
        // it. The default branch still falls through to the state update below.
        switch (device) {
            case SPEAKER_PHONE:
                Log.d(TAG,  "Audio Sensor state changed to AudioDevice.SPEAKER_PHONE" );
                Log.d("SoundSpeakerLoad", "AudioStreamManager setAudioDevice SPEAKER_PHONE true ");
                setSpeakerphoneOn(true);
                selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
                break;
            case EARPIECE:
                Log.d(TAG, "Audio Sensor state changed to AudioDevice.EARPIECE" );
                Log.d("SoundSpeakerLoad", "AudioStreamManager setAudioDevice EARPIECE false ");
                setSpeakerphoneOn(false);
                selectedAudioDevice = AudioDevice.EARPIECE;
                break;
            case WIRED_HEADSET:
                Log.d(TAG, "Audio Sensor state changed to AudioDevice.WIRED_HEADSET" );
                Log.d("SoundSpeakerLoad", "AudioStreamManager setAudioDevice WIRED_HEADSET false ");
                setSpeakerphoneOn(false);
                selectedAudioDevice = AudioDevice.WIRED_HEADSET;
                break;
            default:
                Log.d(TAG, "Invalid audio device selection");
                break;
        }
        // Runs on every call, even when the device did not change, so the proximity sensor is
        // started or stopped again each time.
        onAudioManagerChangedState();
    }

    private void setSpeakerphoneOn(boolean on) {
        // Skips the platform call when the speaker is already in the requested state.
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn == on) {
            Log.d(TAG, "WAS ON, doing nothing");
            return;
        }
        Log.d("SoundSpeakerLoad", "AudioStreamManager setSpeakerphoneOn :"+on);
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Starts or stops the proximity sensor depending on the available devices
     * and notifies the state change listener.
     */
    private void onAudioManagerChangedState() {
        Log.d(TAG, "onAudioManagerChangedState: devices=" + audioDevices + ", " + "selected=" + selectedAudioDevice);

        // Per updateAudioDeviceState, size 2 is always speaker plus earpiece. Size 1 is either a
        // wired headset or a speaker on a device without telephony.
        if (audioDevices.size() == 2) {
            // Has Earpiece and Speaker Phone
            // Start the proximity sensor.
            AppRTCUtils.assertIsTrue(audioDevices.contains(AudioDevice.EARPIECE) && audioDevices.contains(AudioDevice.SPEAKER_PHONE));
            if (proximitySensor != null)
                proximitySensor.start();

        } else if (audioDevices.size() == 1) {
            // stop the proximity sensor
            if (proximitySensor != null)
                proximitySensor.stop();

        } else {
            // Reached when the set is empty, which holds until the first updateAudioDeviceState.
            Log.d(TAG, "Invalid device list");
        }

        if (onStateChangeListener != null)
            onStateChangeListener.run();
    }

    public void init() {
        Log.d(TAG, "init");

        // Repeated init() calls do nothing until close() resets the flag, so the saved state is
        // not overwritten by in-call values.
        if (initialized) return;

        // close() nulls the sensor, so a later init() builds a new one with the application
        // context.
        if (proximitySensor == null) {
            proximitySensor = AppRTCProximitySensor.create(SUMApplication.app(), new Runnable() {
                // This method will be called each time a state change is detected.
                @Override
                public void run() {
                    if (proximitySensorEnable) onProximitySensorChangedState();
                }
            });
        }

        // Store current audio state so we can restore it when close() is called.
        savedAudioMode = audioManager.getMode();
        Log.d("EarpieceDetect", "AudioStreamManager mode:"+savedAudioMode);
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        // Request audio focus before making any device switch.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Inside a communication the default route is the earpiece; otherwise it is the speaker.
        // Set before updateAudioDeviceState, which reads it.
        if (new SumOutBoxCallIndicator().isInCommunication()) {
            defaultAudioDevice = AudioDevice.EARPIECE;
        }else{
            defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
        }

        // The microphone always starts unmuted; close() puts back the saved mute state.
        setMicrophoneMute(false);

        // Do initial selection of audio device. This setting can later be changed either by
        // adding/removing a wired headset or by covering/uncovering
        // the proximity sensor.
        updateAudioDeviceState(hasWiredHeadset());

        // Register receiver for broadcast intents related to adding/removing a
        // wired headset.
        registerForWiredHeadsetIntentBroadcast();
        // Set last, so close() called before this point only logs.
        initialized = true;
    }

    public void close() {
        Log.d(TAG, "close");

        // Also keeps unregisterReceiver from being called without a registered receiver, which
        // would throw IllegalArgumentException.
        if (!initialized) return;

        // Unregister broadcast receivers.
        unregisterForWiredHeadsetIntentBroadcast();

        // Restore previously stored audio states.
        Log.d("SoundSpeakerLoad", "AudioStreamManager close setSpeakerphoneOn " + savedIsSpeakerPhoneOn);
        Log.d("EarpieceDetect", "AudioStreamManager close mode saved "+savedAudioMode);
        setMicrophoneMute(savedIsMicrophoneMute);
        enableProximitySensor(false);

        // Restore the previous audio device that was setup before startup.
        Log.d(TAG, "while closing, busy pending flag: " + busyPendingFlag);

        // Speakerphone is switched off directly as well, not only through setAudioDevice.
        if (busyPendingFlag) { // if the user is busy, route audio away from the speaker
            setAudioDevice(AudioDevice.EARPIECE);
            audioManager.setSpeakerphoneOn(false);

        } else if (savedAudioMode != AudioManager.MODE_NORMAL) {
            // Any saved mode other than MODE_NORMAL routes to the default device; a saved
            // MODE_NORMAL routes to the speaker.
            setAudioDevice(defaultAudioDevice);

        } else
            setAudioDevice(AudioDevice.SPEAKER_PHONE);

        // Abandon audio focus. Gives the previous focus owner, if any, focus.
        audioManager.abandonAudioFocus(null);
        // The mode becomes MODE_NORMAL whatever savedAudioMode held.
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // The |proximitySensor| reference is now cleared.
        if (proximitySensor != null) {
            proximitySensor.stop();
            proximitySensor = null;
        }

        initialized = false;
        busyPendingFlag = false;
    }

    private void unregisterForWiredHeadsetIntentBroadcast() {
        apprtcContext.unregisterReceiver(wiredHeadsetReceiver);
        wiredHeadsetReceiver = null;
    }

    public void enableProximitySensor(boolean enable) {
        proximitySensorEnable = enable;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    /**
     * Registers receiver for the broadcasted intent when a wired headset is
     * plugged in or unplugged. The received intent will have an extra
     * 'state' value where 0 means unplugged, and 1 means plugged.
     */
    private void registerForWiredHeadsetIntentBroadcast() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        wiredHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "state" extra reads as 0 and is handled as an unplug.
                int state = intent.getIntExtra("state", 0);
                int microphone = intent.getIntExtra("microphone", 0);
                String name = intent.getStringExtra("name");
                Log.d(TAG, "BroadcastReceiver.onReceive" + AppRTCUtils.getThreadInfo() +
                        ": " + "a=" + intent.getAction() + ", s=" +
                        (state == 0 ? "unplugged" : "plugged") + ", m=" +
                        (microphone == 1 ? "mic" : "no mic") + ", n=" + name +
                        ", sb=" + isInitialStickyBroadcast());

                // An unplug always re-evaluates routing. A plug is ignored when the headset is
                // already selected. Any other state is only logged.
                boolean hasWiredHeadset = (state == 1);
                switch (state) {
                    case 0: // Wired Headset disconnected
                        updateAudioDeviceState(hasWiredHeadset);
                        break;
                    case 1: // Wired Headset connected
                        if (selectedAudioDevice != AudioDevice.WIRED_HEADSET) {
                            updateAudioDeviceState(hasWiredHeadset);
                        }
                        break;
                    default:
                        Log.i(TAG, "Invalid state");
                        break;
                }
            }
        };

        apprtcContext.registerReceiver(wiredHeadsetReceiver, filter);
    }

    private boolean hasEarpiece() {
        // An earpiece is assumed exactly when the device reports telephony.
        return apprtcContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Deprecated
    private boolean hasWiredHeadset() {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Updates list of possible audio devices and make new device selection.
     */
    private void updateAudioDeviceState(boolean hasWiredHeadset) {
        // Update the set of available audio devices.
        audioDevices.clear();
        if (hasWiredHeadset) {
            // If a wired headset is connected, then it is the only possible option.
            audioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            audioDevices.add(AudioDevice.SPEAKER_PHONE);
            if (hasEarpiece()) {
                audioDevices.add(AudioDevice.EARPIECE);
            }
        }
        Log.d(TAG, "audioDevices: " + audioDevices);

        if (hasWiredHeadset) {
            // If a wired headset is connected, it is used as audio device.
            setAudioDevice(AudioDevice.WIRED_HEADSET);
            Log.d("SoundSpeakerLoad", "AudioStreamManager "+AudioDevice.WIRED_HEADSET);
        } else {
            Log.d("SoundSpeakerLoad", "AudioStreamManager "+defaultAudioDevice);
            setAudioDevice(defaultAudioDevice);
        }
    }

    /**
     * Changes the platform state only. selectedAudioDevice and the listener are not updated.
     */
    public void setSpeaker(boolean speaker) {
        Log.d("SoundSpeakerLoad", "AudioStreamManager setSpeaker "+speaker);
        audioManager.setSpeakerphoneOn(speaker);
    }

    /**
     * Skips the platform call when the mute state already matches.
     */
    void setMicrophoneMute(boolean on) {
        boolean wasMuted = audioManager.isMicrophoneMute();
        if (wasMuted == on)
            return;

        audioManager.setMicrophoneMute(on);
    }

    @Override
    public String toString() {
        return "AudioStreamManager{" +
                "initialized=" + initialized +
                ", audioManager=" + audioManager.getMode() +
                ", savedAudioMode=" + savedAudioMode +
                ", savedIsSpeakerPhoneOn=" + savedIsSpeakerPhoneOn +
                ", savedIsMicrophoneMute=" + savedIsMicrophoneMute +
                ", selectedAudioDevice=" + selectedAudioDevice +
                '}';
    }

    /**
     * AudioDevice is the names of possible audio devices that we currently support.
     */
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }
}
