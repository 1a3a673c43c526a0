// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (push SDK, not served by
// Maven Central): the push token of this install. It is made once from random bytes, kept in
// SharedPreferences, and its creation is announced to the app's token service with the
// INSTANCE_ID_EVENT intent, as the SDK does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

public class FirebaseInstanceId {

    static final String ACTION_TOKEN_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static Context appContext;
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * Stand-in's FirebaseApp.initializeApp: called by the init provider and by the token service,
     * which both start before any use. A new application (a new host process) gets a new instance.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (appContext != app) {
            appContext = app;
            instance = null;
        }
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (appContext == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        if (instance == null) instance = new FirebaseInstanceId(appContext);
        return instance;
    }

    /** The token of this install; the first call makes it and tells the token service. */
    public synchronized String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        // Made here, on the caller's thread, and returned at once, whereas the SDK's getToken()
        // returns null until the server has issued a token.
        if (token == null) {
            token = newToken();
            prefs.edit().putString(KEY_TOKEN, token).commit();
            notifyRefresh();
        }
        return token;
    }

    /** "<instance id>:<registration>" in URL-safe base64, the shape of a registration token. */
    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[8];
        byte[] registration = new byte[105];
        random.nextBytes(id);
        random.nextBytes(registration);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(id) + ":" + encoder.encodeToString(registration);
    }

    private void notifyRefresh() {
        Intent intent = new Intent(ACTION_TOKEN_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            Log.w(TAG, "no service for " + ACTION_TOKEN_EVENT);
            return;
        }
        intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "token service not started: " + e);
        }
    }
}
