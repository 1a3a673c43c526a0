/*
 * Appends a timestamped text entry to a log file under SafeUM/Logs on external storage. It can run
 * synchronously through the static writeLogToFile or on a background thread by executing the task
 * with the text as its first argument. The file name combines the current account's login, the
 * app's version name and the device name. The result is null on success or a message describing
 * the exception.
 */
package im.sum.utils;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;

import im.sum.chat.Utils;
import im.sum.store.SUMApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WriteLogToFileTask extends AsyncTask<String, Integer, String> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first argument is written; any further arguments are ignored.
        return writeLogToFile(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    public static String writeLogToFile(String log) {
        // Stays null unless an exception is caught, so null from this method means the entry was
        // written.
        String error = null;
        try {
            File externalDirectoryPath = Environment.getExternalStorageDirectory();
            File logDir = new File(externalDirectoryPath.getAbsolutePath() + "/SafeUM/Logs");
            // The result of mkdirs is not checked; if the folder is missing, opening the writer
            // below throws and the catch block reports it.
            logDir.mkdirs();
            String sdcardPath = logDir.getPath();

            Date currentTimeDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getDefault());
            String currentDateTime = sdf.format(currentTimeDate);
            PackageInfo pInfo = SUMApplication.app().getPackageManager().getPackageInfo(SUMApplication.app().getPackageName(), 0);
            String appVersion = pInfo.versionName;

            // The second argument true opens the file in append mode, so repeated calls for the
            // same login, version and device add entries to one file.
            FileWriter fWriter = new FileWriter(sdcardPath + "/" +
                    SUMApplication.app().getAccountManager().getCurrentAccount().getLogin() + "_and_" +
                    appVersion + "_" +
                    Utils.getDeviceName() +
                    "_error.log.txt", true);
            try {
                // Each entry is the timestamp line, then the text, then a blank line that
                // separates it from the next entry.
                fWriter.write(currentDateTime + "\n" + log + "\n\n");
                fWriter.flush();
            } finally {
                fWriter.close();
            }

        } catch (Exception ex) {
            Log.d("failed to save file", "exception: " + ex.toString());
            error = "Writing log exception: " + ex.toString();
        }
        return error;
    }

}
