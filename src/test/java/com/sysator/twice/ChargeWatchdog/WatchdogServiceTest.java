/*
 * Robolectric tests that drive WatchdogService through simulated battery broadcasts and taps on
 * the main screen's switches, then judge what the service did by the MediaPlayers it creates.
 * start launches the activity, starts the service and registers a create listener that records
 * every new player in players, and stop destroys the service after each test. The helpers battery,
 * toggle and prefs set the inputs, and awaitPlayers and waitSeconds give the service's timer real
 * time to act before the tests assert on sources, playing state, looping and music volume.
 */
package com.sysator.twice.ChargeWatchdog;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchdogServiceTest {
    /**
     * The create listener adds to this list and the polling in awaitPlayers reads it; a
     * copy-on-write list lets an add and a read run on different threads without locking.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private MainActivity activity;
    private AudioManager audio;
    private WatchdogService service;

    @Before
    public void start() throws Exception {
        Phone.prepare();
        activity = (MainActivity) Phone.launch().get();
        service = Phone.startRequestedService();
        // The listener is registered after the service has started, so only players created from
        // here on are counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void stop() {
        service.onDestroy(); // its timer would tick on into the next test
    }

    @Test
    public void lowBatteryPlaysAtOrBelowTheLevelAndStopsWhenSwitchedOff() throws Exception {
        // At 31 percent, unplugged, 1.5 seconds pass with no player; the step to 30 then shows the
        // sound starts at the level itself.
        battery(0, 31);
        toggle(R.string.discharged_key);
        waitSeconds(1.5);
        assertEquals(0, players.size());

        battery(0, 30);
        ShadowMediaPlayer played = shadowOf(awaitPlayers(1).get(0));
        assertEquals(Sounds.getRawUri(activity, "bell"), played.getSourceUri());
        assertTrue(played.isReallyPlaying());

        // Switching off stops the sound with no wait, unlike the power-off alarm below.
        toggle(R.string.discharged_key);
        assertFalse(played.isReallyPlaying());
    }

    @Test
    public void fullChargePlaysTheChargedSoundAtOrAboveTheLevel() throws Exception {
        // The charged sound is stored before the switch is turned on, so the expected source is
        // "sonic" and not the default.
        prefs().putString(activity.getString(R.string.charged_sound_key),
                Sounds.getRawUri(activity, "sonic").toString()).commit();
        battery(1, 99);
        toggle(R.string.charged_key);
        waitSeconds(1.5);
        assertEquals(0, players.size());

        battery(1, 100);
        assertEquals(Sounds.getRawUri(activity, "sonic"), shadowOf(awaitPlayers(1).get(0)).getSourceUri());
    }

    @Test
    public void repeatsZeroPlaysAgainEveryPeriod() throws Exception {
        // With repeats set to 0 a second player must appear within awaitPlayers' roughly eight
        // seconds, which shows the sound comes back each period.
        prefs().putInt(activity.getString(R.string.discharged_repeats_key), 0).commit();
        battery(0, 10);
        toggle(R.string.discharged_key);
        awaitPlayers(1);
        awaitPlayers(2);
    }

    @Test
    public void repeatsOncePlaysOnceUntilPluggingOrUnplugging() throws Exception {
        battery(0, 10);
        toggle(R.string.discharged_key);
        awaitPlayers(1);
        // Six seconds with no second player shows the default plays once; the plug and unplug
        // below let it play again.
        waitSeconds(6);
        assertEquals(1, players.size());

        battery(1, 10);
        battery(0, 10);
        awaitPlayers(2);
    }

    @Test
    public void powerOffAlarmRingsOnUnplugAndTheDialogTurnsItOff() throws Exception {
        // Volume 3 is the baseline that the alarm raises to the maximum and must give back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        toggle(R.string.power_off_key);
        battery(0, 50);
        assertEquals(0, players.size());

        battery(1, 50);
        battery(0, 50);
        // players.get(0) is read without polling because the alarm is already created by the time
        // battery returns.
        ShadowMediaPlayer alarm = shadowOf(players.get(0));
        assertEquals(Sounds.getRawUri(activity, "alert"), alarm.getSourceUri());
        assertTrue(alarm.isReallyPlaying());
        assertTrue(players.get(0).isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        assertFalse(alarm.isReallyPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void powerOffAlarmThatCannotOpenItsSoundGivesTheVolumeBack() throws Exception {
        // addException makes the shadow player throw IOException when it opens this URI, so the
        // alarm's sound fails to open.
        String missing = "content://media/external/audio/media/404";
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(missing)), new IOException("gone"));
        prefs().putString(activity.getString(R.string.power_off_sound_key), missing).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        toggle(R.string.power_off_key);
        battery(1, 50);
        battery(0, 50);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void powerOffAlarmStopsWhenSwitchedOff() throws Exception {
        toggle(R.string.power_off_key);
        battery(1, 50);
        battery(0, 50);
        ShadowMediaPlayer alarm = shadowOf(players.get(0));
        assertTrue(alarm.isReallyPlaying());

        toggle(R.string.power_off_key);
        waitSeconds(1.5);
        assertFalse(alarm.isReallyPlaying());
    }

    /**
     * EXTRA_SCALE of 100 makes the level a percentage; plugged 0 means unplugged and 1 means
     * plugged. A sticky broadcast is kept and also handed to receivers registered later.
     */
    private void battery(int plugged, int level) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        Phone.idle();
    }

    /** Flips a switch of the main screen, as a tap does. */
    private void toggle(int keyId) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        fragment.findPreference(activity.getString(keyId)).performClick();
        Phone.idle();
    }

    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity).edit();
    }

    private List<MediaPlayer> awaitPlayers(int count) throws InterruptedException {
        // Polls up to 80 times at 0.1 seconds, about eight seconds, then asserts an exact count,
        // so too many players also fails.
        for (int i = 0; i < 80 && players.size() < count; i++) {
            waitSeconds(0.1);
        }
        assertEquals(count, players.size());
        return players;
    }

    private static void waitSeconds(double seconds) throws InterruptedException {
        // The real sleep lets the service's timer run; Phone.idle comes afterwards.
        Thread.sleep((long) (seconds * 1000));
        Phone.idle();
    }
}
