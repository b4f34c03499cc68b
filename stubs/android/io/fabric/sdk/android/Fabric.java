// Stand-in for Fabric's start-up entry point, which no registry serves: only the member the app
// calls. It starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Kits are ignored and each call returns a new Fabric, where the library keeps one instance.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
