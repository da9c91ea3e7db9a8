// Stand-in for the Fabric crash-reporting SDK, which can't be had here: it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Empty here, unlike Fabric, whose with starts the given kits.
     */
    public static void with(Context context, Object... kits) {
    }
}
