/*
 * Uploads log files kept on the device to a log server over a WebSocket. When the connection
 * opens, LogClientListener.onConnect calls sendLogsToServer. That method reads each file in
 * SafeUM/Logs on external storage and wraps its text in a WriteLogRequest, together with device
 * details, the app version and a login taken from the file's path. A file is deleted only after
 * the server's success callback for it. Incoming messages are handed to
 * RequestsExecutor.handleResponse, and setServerAddress builds the wss URI the connection uses.
 */
package im.sum.connections;

import android.os.Build;
import android.os.Environment;

import com.codebutler.android_websockets.WebSocketClient;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.ListFilesUtil;
import im.sum.chat.Utils;
import im.sum.data_types.api.log.WriteLogRequest;
import im.sum.data_types.api.log.WriteLogResponse;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogClient extends BaseClient {

    public static final String TAG = LogClient.class.getSimpleName();

    public LogClient(Account account) {
        this.account = account;
        // The socket timeout is set here, before connect is called.
        this.webSocketConnection = new WebSocketClient("LogClient", new LogClientListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
        Log.d(TAG, "logs initialized");
    }

    @Override
    public synchronized void connect() {
        super.connect();
        Log.d(TAG, "connect to logs server");
    }

    /**
     * Sends one request per file, with the whole file read into memory as UTF-8 text. The request
     * goes through the current account's log client, looked up from the application rather than
     * taken from this instance.
     */
    public void sendLogsToServer() {
        File sdPath = Environment.getExternalStorageDirectory();
        File logDir = new File(sdPath.getAbsolutePath() + "/SafeUM/Logs");
        List<String> files = ListFilesUtil.listFiles(logDir.getAbsolutePath());

        // When listFiles returns null, nothing is uploaded.
        if (files != null) {

            for (int i = 0; i < files.size(); i++) {
                String temp = "";
                try {
                    temp = new String(Utils.readFile(logDir.getAbsolutePath() + "/" +
                            files.get(i)), "UTF-8");
                    Log.d(TAG, "temp: " + temp);

                    if (temp != null) {
                        Date currentTimeDate = new Date();
                        // The timestamp is the upload time, not the file's time, formatted as
                        // year-month-day_hour:minute:second in the device's default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getDefault());
                        String currentDateTime = sdf.format(currentTimeDate);

                        final String absolutePathToCurrentLogFile = logDir.getAbsolutePath() + "/" +
                                files.get(i);
                        String login = "";

                        // the login sits between "Logs/" and "_and_" in the log file path
                        String pattern1 = "Logs/";
                        String pattern2 = "_and_";

                        // The non-greedy group stops at the first "_and_" after "Logs/": for
                        // example, ".../SafeUM/Logs/user1_and_x.txt" gives "user1". The loop keeps
                        // the last match, and if nothing matches, login stays "".
                        Pattern p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
                        Matcher m = p.matcher(absolutePathToCurrentLogFile);
                        while (m.find()) {
                            login = m.group(1);
                        }

                        WriteLogRequest writeLogRequest = new WriteLogRequest();
                        writeLogRequest.setDateTime(currentDateTime);
                        writeLogRequest.setDeviceName(Utils.getDeviceName());
                        writeLogRequest.setDeviceUID(SUMApplication.app().getDeviceID());
                        // The push UID is sent as the literal text "null".
                        writeLogRequest.setDevicePushUID("null");
                        writeLogRequest.setSoftwareVersion(StaticData.getVersionName());
                        writeLogRequest.setOSVersion("and_" + Utils.normalizeOsVersionName(Build.VERSION.RELEASE));
                        writeLogRequest.setLogin(login);
                        writeLogRequest.setData(temp);

                        // Only a success callback deletes the file, so any file without one stays
                        // on disk and is sent again on the next connect.
                        writeLogRequest.setCallBack(new AbstractInvoker<WriteLogResponse>() {
                            @Override
                            public void onSuccess(WriteLogResponse response) {
                                Log.d(TAG, "onSuccess WriteLogResponse");
                                File file = new File(absolutePathToCurrentLogFile);
                                file.delete();
                            }
                        });
                        writeLogRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getLogClient());
                    }
                } catch (OutOfMemoryError e1) {
                    File file = new File(logDir.getAbsolutePath() + "/" +
                            files.get(i));
                    file.delete();
                    Utils.writeLog(TAG + "Log file deleted in case of java.lang.OutOfMemoryError");
                } catch (UnsupportedEncodingException e1) {
                    Utils.writeLog(TAG + " catch UnsupportedEncodingException", e1);
                } catch (IOException e1) {
                    Utils.writeLog(TAG + " catch IOException", e1);
                } catch (Exception e1) {
                    Utils.writeLog(TAG + " catch Exception", e1);
                }

            }
        }
    }

    @Override
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        // The URI combines the server address with the "8080/Trbl" suffix.
        this.uri = Utils.toWssURI(serverAddress, "8080/Trbl");
    }

    class LogClientListener extends BaseClient.AbstractListener {

        @Override
        public void onConnect() {
            // Marks the client as connected before uploading, and every new connection uploads all
            // pending logs again.
            super.onConnect();
            isConnectedSUM = true;
            sendLogsToServer();
        }

        /* notifies code that the connection has been closed */
        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception reason) {
        }

        /**
         * Exceptions from response handling are caught and logged, so one bad message does not
         * reach the socket listener.
         */
        @Override
        protected void handleResponse(String message) {
            Log.d("From logs server", String.valueOf(getClass()) + ":\n" + message);
            try {
                RequestsExecutor.getInstance().handleResponse(message);
            } catch (Exception e) {
                Utils.writeLog("TAG  handleResponse(message) catch", e);
            }
        }

    }

}
