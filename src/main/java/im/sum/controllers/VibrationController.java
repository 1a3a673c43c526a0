/*
 * Vibrates the device for the given number of milliseconds through the system vibrator service. It
 * does nothing when the app setting turns vibration off or when no vibrator service is available.
 */
package im.sum.controllers;

import android.content.Context;
import android.os.Vibrator;

import im.sum.store.SUMApplication;

/**
 * Short vibrations (a call refused while busy), when the user allows vibration.
 */
public class VibrationController {

    private static final VibrationController instance = new VibrationController();

    public static VibrationController getInstance() {
        return instance;
    }

    public void vibrate(long milliseconds) {
        if (!SUMApplication.isVibrationEnable()) return;
        Vibrator vibrator = (Vibrator) SUMApplication.app().getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService can return null, and this check keeps that case from throwing.
        if (vibrator != null) vibrator.vibrate(milliseconds);
    }
}
