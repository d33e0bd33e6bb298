package org.libsdl.app;

import android.content.Context;

/**
 * Stand-in for SDL's Java side, which is not rebuilt here: it keeps the context that SDL's native
 * code reads.
 */
public class SDL {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
