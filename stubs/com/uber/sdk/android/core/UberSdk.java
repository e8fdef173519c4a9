// Stand-in for the Uber SDK (a ride service; not served by any registry): keeps the configuration
// it is initialized with.
package com.uber.sdk.android.core;

import android.util.Log;

import com.uber.sdk.rides.client.SessionConfiguration;

public final class UberSdk {
    private static SessionConfiguration configuration;

    private UberSdk() {
    }

    public static synchronized void initialize(SessionConfiguration sessionConfiguration) {
        configuration = sessionConfiguration;
        Log.i("UberSdk", "Initialized with " + configuration);
    }
}
