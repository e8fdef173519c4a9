// Stand-in for Firebase Instance ID (a cloud service; not served by any registry): makes one random
// push token, keeps it in the app's SharedPreferences, and on making it starts the app's token
// service (the service whose intent filter has com.google.firebase.INSTANCE_ID_EVENT).
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.List;

public class FirebaseInstanceId {
    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * The real library learns the application from its start-up provider; this one asks the
     * framework for the current Application (android.app.ActivityThread.currentApplication()).
     */
    public static FirebaseInstanceId getInstance() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Context application = (Context) activityThread.getMethod("currentApplication")
                    .invoke(null);
            if (application == null) {
                throw new IllegalStateException("No application is running");
            }
            return new FirebaseInstanceId(application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot find the application", e);
        }
    }

    public String getToken() {
        String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            token = preferences.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            // The token is made on the device and registered nowhere, so no push can be addressed
            // to it, whereas Firebase obtains its token from its servers. getToken never returns
            // null here, while the real call may return null until the token is ready.
            token = newToken();
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        Log.d(TAG, "New token " + token);
        startTokenService();
        return token;
    }

    /** An instance id and a random secret, as "id:secret" in URL-safe base64. */
    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[8];
        byte[] secret = new byte[96];
        random.nextBytes(id);
        random.nextBytes(secret);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(id, flags) + ":" + Base64.encodeToString(secret, flags);
    }

    private void startTokenService() {
        Intent query = new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty()) {
            Log.w(TAG, "No service in " + context.getPackageName() + " handles "
                    + ACTION_TOKEN_REFRESH);
        }
        for (ResolveInfo service : services) {
            Intent start = new Intent(ACTION_TOKEN_REFRESH)
                    .setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            context.startService(start);
        }
    }
}
