/*
 * Maps display names of notification and alarm sounds to raw resource names, and turns a raw
 * resource name into an android.resource URI that a player such as MediaPlayer can open.
 */
package com.sysator.twice.ChargeWatchdog;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

public class Sounds {

    public static final HashMap<String, String> notificationSounds = new HashMap<String, String>() {{
        put("Bell", "bell");
        put("CarDoor", "cardoor");
        put("Sonic", "sonic");
        put("Space", "space");
        put("Triangle", "triangle");
    }};

    public static final HashMap<String, String> alarmSounds = new HashMap<String, String>() {{
        put("Alert", "alert");
        put("Howler", "howler");
        put("Police", "police");
        put("Siren", "siren");
    }};

    /**
     * Builds the URI from the app's package name, the raw resource type and the given name; the
     * name is used as given, without any check that the resource exists.
     */
    public static Uri getRawUri(Context context, String name) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name);
    }
}
