// Stand-in for Fabric (a crash and analytics service; not served by any registry): logs the kits
// it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    /**
     * Only logs the identifiers of the kits; the real Fabric.with also starts each kit.
     */
    public static Fabric with(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        for (Kit kit : kits) {
            names.append(names.length() == 0 ? "" : ", ").append(kit.getIdentifier());
        }
        Log.i("Fabric", "Started for " + context.getPackageName() + " with " + names);
        return INSTANCE;
    }
}
