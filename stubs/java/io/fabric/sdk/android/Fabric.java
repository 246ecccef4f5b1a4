/* Stand-in for Fabric, not served here: starts the kits that the app hands it. */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {}

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits)
            kit.onStart(context);
    }
}
