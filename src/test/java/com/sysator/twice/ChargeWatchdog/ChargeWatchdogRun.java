/*
 * Launches the app under Robolectric with native graphics and starts the service it asked for. It
 * prints the main screen's title, then each switch's state with its title and summary, then the
 * service's foreground notification text. Last, it draws the window's decor view into a bitmap and
 * writes it out as a PNG. Phone.prepare must run before launch so the billing binding and the
 * sound provider are in place, and startRequestedService takes the start request that the launched
 * activity made.
 */
package com.sysator.twice.ChargeWatchdog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app on Robolectric, its host here, as a phone starts it.
 * mvn -q test -Dtest=ChargeWatchdogRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChargeWatchdogRun {
    @Test
    public void start() throws Exception {
        Phone.prepare();
        MainActivity activity = (MainActivity) Phone.launch().get();
        WatchdogService service = Phone.startRequestedService();

        System.out.println("== " + activity.getTitle() + " ==");
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // Each row on the main preference screen is cast to a two-state preference, so a row
            // of another kind would make this cast throw.
            TwoStatePreference pref = (TwoStatePreference) screen.getPreference(i);
            System.out.println("[" + (pref.isChecked() ? "on " : "off") + "] " + pref.getTitle()
                    + (pref.getSummary() == null ? "" : "  " + pref.getSummary()));
        }
        System.out.println("notification: "
                + shadowOf(service).getLastForegroundNotification().extras.getCharSequence("android.text"));

        View decor = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after setup, and createBitmap throws if the width
        // or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/main-screen.png");
    }
}
