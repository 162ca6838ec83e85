// Stand-in for io.fabric.sdk.android.Fabric (not served by any registry): starts the given kits
// for the application. Plain: it keeps the application context and the kits, and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final Crashlytics[] kits;

    private Fabric(Context context, Crashlytics[] kits) {
        this.context = context;
        this.kits = kits;
    }

    /**
     * Starts once per process; later calls return the running instance.
     */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext(), kits);
        }
        return singleton;
    }
}
