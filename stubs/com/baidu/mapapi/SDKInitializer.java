// Stand-in for the Baidu map SDK's SDKInitializer (a renderer and sign-in service, not served):
// no key and no server. It keeps the privacy consent, refuses to initialise without it, and keeps
// the application context that maps and assets need.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {
    private static boolean agreePrivacy;
    private static Context context;

    private SDKInitializer() {}

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    public static void initialize(Context applicationContext) {
        context = null;
        if (!agreePrivacy) {
            throw new IllegalStateException("privacy consent is required before initialize");
        }
        context = applicationContext.getApplicationContext();
    }

    /** The initialised application context, or null before a successful initialize. */
    public static Context getContext() {
        return context;
    }
}
