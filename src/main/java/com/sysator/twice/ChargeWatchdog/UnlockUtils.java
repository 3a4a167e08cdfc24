/*
 * Derives a per-device marker from the secure Android ID and treats the app as unlocked when the
 * marker stored in default shared preferences matches it. unlock writes the current marker and
 * sets the flag, while isUnlocked compares once and keeps the answer in static fields for the rest
 * of the process.
 */
package com.sysator.twice.ChargeWatchdog;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;

public class UnlockUtils {

    // unlocked marker
    private static final String UNLOCKED_PREF_KEY = "unlocked";
    private static final String DEFAULT_MARKER = "0123456789ABCDEF";

    private static boolean unlocked;
    private static boolean alreadyRequested = false;

    /**
     * Reverses the ID, hashes it with MD5 and Base64-encodes the digest, trimming the newline that
     * Base64.DEFAULT appends; if MD5 cannot be obtained, the reversed ID itself is Base64-encoded
     * instead, so repeated calls on one device give the same value.
     */
    private static String getMarker(Context context) {
        // get device marker
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ID falls back to the fixed constant, so every such device gets the same
        // marker.
        if (androidId == null || androidId.isEmpty())
            androidId = DEFAULT_MARKER;
        // invert marker
        StringBuilder sb = new StringBuilder(androidId);
        String rvMarker = sb.reverse().toString();
        // hash marker
        String marker;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(rvMarker.getBytes());
            marker = Base64.encodeToString(bytes, Base64.DEFAULT).trim();
        } catch (Exception e) {
            marker = Base64.encodeToString(rvMarker.getBytes(), Base64.DEFAULT).trim();
        }
        return marker;
    }

    public static boolean isUnlocked(Context context) {
        // Only the first call reads preferences, and later calls return the cached flag, so a
        // marker removed or changed in preferences afterwards is not noticed until the process
        // restarts.
        if (!alreadyRequested) {
            unlocked = TextUtils.equals(getMarker(context),
                    PreferenceManager.getDefaultSharedPreferences(context).getString(UNLOCKED_PREF_KEY, ""));
            alreadyRequested = true;
        }
        return unlocked;
    }

    public static void unlock(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(UNLOCKED_PREF_KEY, getMarker(context));
        // commit writes synchronously, so the marker is stored before the in-memory flag is
        // raised.
        editor.commit();
        unlocked = true;
    }
}
