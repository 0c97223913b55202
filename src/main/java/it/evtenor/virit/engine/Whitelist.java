/*
 * Decides whether a package is whitelisted: true when its name starts with one of the listed
 * platform or vendor prefixes, or equals the bare system package name. The Context argument is not
 * used by the check, and packageName must not be null.
 */
package it.evtenor.virit.engine;

import android.content.Context;

public class Whitelist {

    public static final String TAG = "VirIT";

    public static final String FILENAME = "whitelist";

    private static final String ANDROID_SYSTEM = "android";

    private static final String ANDROID_APPS_ROOT = "com.android.";

    private static final String ANDROID_SEC_APPS_ROOT = "com.sec.android.";

    private static final String ANDROID_LGE_APPS_ROOT = "com.lge.";

    private static final String ANDROID_SONY_APPS_ROOT = "com.sonyericsson.";

    public static final String GOOGLE_PLAY_STORE = "com.android.vending";

    private static final String GOOGLE_APPS_ROOT = "com.google.";

    public static boolean contains(Context context, String packageName) {

        // This is a prefix match, so the Play Store package is already covered by the com.android.
        // prefix; android alone needs an exact match, so a name like android.foo is not
        // whitelisted.
        return packageName.startsWith(ANDROID_APPS_ROOT) ||
                packageName.startsWith(ANDROID_SEC_APPS_ROOT) ||
                packageName.startsWith(GOOGLE_APPS_ROOT) ||
                packageName.startsWith(ANDROID_SONY_APPS_ROOT) ||
                packageName.startsWith(ANDROID_LGE_APPS_ROOT) ||

                packageName.equals(ANDROID_SYSTEM);
    }
}
