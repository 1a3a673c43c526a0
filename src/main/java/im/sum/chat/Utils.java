/*
 * Static helpers used across the app: building wss server URIs, writing warnings to both logcat
 * and an error file, describing the device (name, OS version, locale, GMT offset), checking phone
 * numbers, waking the screen for an activity, loading a stored avatar and formatting dates. The
 * only shared state is the static DAY_MONTH_FORMAT. Most methods read from Build, the default
 * locale and time zone, or SUMApplication.app(), so their results depend on the device they run
 * on.
 */
package im.sum.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.WindowManager;

import com.google.common.base.MoreObjects;

import im.sum.store.SUMApplication;

import im.sum.utils.Log;
import im.sum.utils.WriteLogToFileTask;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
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
        // The same text goes to logcat first and then to a new WriteLogToFileTask, created for
        // every call.
        new WriteLogToFileTask().execute(text);
    }

    public static void writeLog(String text, Throwable error) {
        // The trace follows a newline, so the message keeps its own first line in the file entry.
        // error must not be null, because fullStackTrace calls a method on it.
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
        // Avoids naming the maker twice when the model already starts with it: MANUFACTURER "X"
        // with MODEL "X 5" gives "X 5", while "X" with "Y 5" gives "X Y 5". The check is case
        // sensitive, and String.valueOf turns a null field into "null".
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
        // String.valueOf turns a null version into "null", which the filter reduces to an empty
        // string, so null yields "0.0.0". Traced: "8.1 beta" is filtered to "8.1", splits into
        // ["8","1"] and ends as "8.1.0".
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
        // getOffset includes daylight saving in force at this moment, and integer division drops
        // any seconds. An offset of -12600000 ms becomes -210 minutes.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000;
        // For -210 minutes the sign is "-", 210/60 gives 3 hours and 210%60 gives 30 minutes, so
        // the result is "-03:30". Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * A phone number in international form: "+" and 9 to 15 digits.
     */
    public static boolean isPhoneNumberValid(String phone) {
        // matches requires the whole string to fit the pattern, so spaces, dashes or a missing
        // plus all fail. "+123456789" (9 digits) passes; a 16-digit number does not.
        return phone != null && phone.matches("\\+[0-9]{9,15}");
    }

    /** Day and month of a date, as call lists show older calls. */
    public static final DateFormat DAY_MONTH_FORMAT = new SimpleDateFormat("dd MMM", Locale.getDefault());

    /** Turns the screen on and shows the activity over the lock screen. */
    public static void wakeUpScreen(Activity activity) {
        if (activity == null) return;
        // From API 27 the Activity methods replace these window flags. Older versions only have
        // the flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setTurnScreenOn(true);
            activity.setShowWhenLocked(true);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /** The avatar saved for a login (files/avatars/<login>), or null. */
    public static Drawable getAvatarFromStorage(String login) {
        if (login == null || SUMApplication.app() == null) return null;
        // Looks for files/avatars/<login> under the app's private files directory. A missing file
        // and a file BitmapFactory cannot decode both give null rather than an exception.
        File file = new File(new File(SUMApplication.app().getFilesDir(), "avatars"), login);
        if (!file.isFile()) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap == null ? null : new BitmapDrawable(SUMApplication.app().getResources(), bitmap);
    }

    /** Date and time of a time in seconds since 1970. */
    public static String convertDate(int seconds) {
        // seconds is widened to long before multiplying, because seconds * 1000 in int overflows
        // past 2147483 seconds, about 25 days after 1970. A new SimpleDateFormat is made on each
        // call and uses the device locale and time zone.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /** A "Name{key=value, ...}" text of an object's fields, as they are added. */
    public static MoreObjects.ToStringHelper toStringHelper(Object object) {
        return MoreObjects.toStringHelper(object);
    }
}
