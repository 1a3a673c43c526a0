package im.sum.chat;

import android.os.Build;

import im.sum.utils.Log;
import im.sum.utils.WriteLogToFileTask;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the app's classes.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * @param portPath port and path, e.g. "8080/Cls"
     */
    public static URI toWssURI(String host, String portPath) {
        return URI.create("wss://" + host + ":" + portPath);
    }

    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Logs the text and appends it to the account's error log file (uploaded by LogClient).
     */
    public static void writeLog(String text) {
        Log.w(TAG, text);
        new WriteLogToFileTask().execute(text);
    }

    public static void writeLog(String text, Throwable error) {
        writeLog(text + "\n" + fullStackTrace(error));
    }

    public static String fullStackTrace(Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    public static String getDeviceName() {
        String manufacturer = String.valueOf(Build.MANUFACTURER);
        String model = String.valueOf(Build.MODEL);
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }

    /**
     * @return "and_" and the Android version as major.minor.patch
     */
    public static String getFormattedOsVersion() {
        return "and_" + normalizeOsVersionName(Build.VERSION.RELEASE);
    }

    /**
     * "15" -> "15.0.0", "8.1" -> "8.1.0"; anything but digits and dots is dropped.
     */
    public static String normalizeOsVersionName(String version) {
        String[] parts = String.valueOf(version).replaceAll("[^0-9.]", "").split("\\.");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String part = i < parts.length && !parts[i].isEmpty() ? parts[i] : "0";
            out.append(i == 0 ? "" : ".").append(part);
        }
        return out.toString();
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * The device's offset from GMT now, e.g. "+03:00".
     */
    public static String getGMT() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000;
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
