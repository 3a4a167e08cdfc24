/*
 * Tests the settings list that the main screen's toolbar navigation button opens: the section
 * headers and level sliders, the volume slider, the sound popups with app, system and file
 * sources, the repeats-and-period dialog, and what the lock holds back. The @Before method
 * launches the main activity, clicks that button, stops the main activity and builds
 * SettingsActivity from the intent it started. It keeps both controllers so a test can return to
 * the main screen or recreate the settings screen. The helpers act as a finger would: row scrolls
 * a position into view, tap presses a slider at a given progress, and openPopup and choose work
 * through the latest popup window. Most of them idle the main looper so posted work ends before
 * the asserts. Every MediaPlayer the app creates is collected in players, which shows what was
 * played.
 */
package com.sysator.twice.ChargeWatchdog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The create listener set in open fills this list, so index 0 is the first player created
     * after that point.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so that, after settings change, the main screen can be restarted and what it shows can
     * be checked.
     */
    private ActivityController<? extends Activity> main;
    /**
     * Kept so a test can recreate the settings screen, as turning the phone does.
     */
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity settings;
    private ListView list;
    private SharedPreferences prefs;

    @Before
    public void open() throws Exception {
        Phone.prepare();
        main = Phone.launch();
        // The main screen's toolbar navigation button starts the settings screen, and the started
        // intent is read next.
        clickUp(main.get());
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main activity is paused and stopped, as it would be when covered, so a test can
        // later restart it.
        main.pause().stop();
        screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings = screen.get();
        list = settings.findViewById(R.id.options_list_view);
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // This records each MediaPlayer that is created from here on, in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void listShowsTheSectionsAndUpGoesBack() {
        // Rows are volume at 0, then the Discharged, Charged and Power off sections. The null
        // entries are slider rows, whose title is not checked, and the headers at 1, 5 and 9 are
        // the only disabled rows.
        assertEquals(11, list.getCount());
        String[] texts = {null, "Discharged", null, "Sound", "Repeats and period",
                "Charged", null, "Sound", "Repeats and period", "Power off", "Sound"};
        for (int position = 0; position < texts.length; position++) {
            View row = list.getAdapter().getView(position, null, list);
            if (texts[position] != null) {
                assertEquals(texts[position], ((TextView) row.findViewById(R.id.text1)).getText().toString());
            }
            // A row is disabled exactly when it is a section header.
            assertEquals(position == 1 || position == 5 || position == 9, !list.getAdapter().isEnabled(position));
        }
        assertEquals("Bell", text2(3));
        assertEquals("Alert", text2(10));
        assertEquals("Once", text2(4));

        // The settings screen's own up button finishes it.
        clickUp(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void volumeSliderSetsTheNotificationVolumeAndPlaysTheBell() {
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // Rebinding row 0 with its shown view as convertView must neither change the volume nor
        // play a sound; only a touch does that.
        list.getAdapter().getView(0, row(0), list);
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(players.isEmpty());

        SeekBar bar = row(0).findViewById(R.id.seekbar1);
        // The notification volume ends up one above the slider's progress; a progress of 1 gives
        // volume 2.
        tap(bar, 1);
        assertEquals(bar.getProgress() + 1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // The change is also heard: the first player created plays the raw bell sound.
        assertEquals(Sounds.getRawUri(settings, "bell"), shadowOf(players.get(0)).getSourceUri());
    }

    @Test
    public void levelSlidersStoreTheirOwnLevelAndTheMainScreenShowsIt() {
        SeekBar discharged = row(2).findViewById(R.id.seekbar1);
        // The tap is placed in pixels, so the progress it lands on may be one off from 50; that is
        // why the check below allows a difference of one.
        tap(discharged, 50);
        // The row's summary shows the progress with a percent sign.
        assertEquals(discharged.getProgress() + "%", text2(2));
        assertEquals(discharged.getProgress(), prefs.getInt(settings.getString(R.string.discharged_level_key), 0));
        assertTrue(Math.abs(discharged.getProgress() - 50) <= 1);

        SeekBar charged = row(6).findViewById(R.id.seekbar1);
        tap(charged, 80);
        assertEquals(charged.getProgress(), prefs.getInt(settings.getString(R.string.charged_level_key), 0));
        // Moving the charged slider leaves the stored discharged level as it was.
        assertEquals(discharged.getProgress(), prefs.getInt(settings.getString(R.string.discharged_level_key), 0));

        // a row that the list hands on to the other section's level stores that section's level
        int dischargedLevel = discharged.getProgress();
        // Row 2's view is passed in as convertView for position 6, and afterwards charged holds
        // about 20 while discharged is unchanged.
        tap(list.getAdapter().getView(6, row(2), list).findViewById(R.id.seekbar1), 20);
        assertEquals(dischargedLevel, prefs.getInt(settings.getString(R.string.discharged_level_key), 0));
        assertTrue(Math.abs(prefs.getInt(settings.getString(R.string.charged_level_key), 0) - 20) <= 1);
        // The charged level is set back near 80 through the charged slider, whose progress the
        // main screen check below compares against.
        tap(charged, 80);

        settings.finish();
        // Restarting the main controller runs its start and resume again, and the charged switch's
        // summary must show the new level.
        main.restart().start().resume();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((MainActivity) main.get())
                .getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        assertEquals(charged.getProgress() + "%",
                fragment.findPreference(settings.getString(R.string.charged_key)).getSummary());
    }

    @Test
    public void appSoundsListsSortedNamesAndOkStoresTheChoice() {
        // The discharged sound row's popup has three entries: app sounds, system sound and audio
        // file.
        List<MenuItem> items = openPopup(3);
        assertEquals(3, items.size());
        choose(items.get(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = dialog.getListView();
        // The app sounds are listed by name in order: Bell first and Triangle fifth.
        assertEquals("Bell", names.getItemAtPosition(0));
        assertEquals("Triangle", names.getItemAtPosition(4));
        // Picking an entry previews it at once, so the first player gets the sonic raw URI.
        names.performItemClick(null, 2, 2);
        assertEquals(Sounds.getRawUri(settings, "sonic"), shadowOf(players.get(0)).getSourceUri());
        // OK stores the URI and name for the discharged section only; the charged sound row 7
        // still shows Bell.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();

        assertEquals(Sounds.getRawUri(settings, "sonic").toString(),
                prefs.getString(settings.getString(R.string.discharged_sound_key), ""));
        assertEquals("Sonic", text2(3));
        assertEquals("Bell", text2(7));
    }

    @Test
    public void powerOffSoundsAreAlarmsWithoutSystemSoundsAndCancelStoresNothing() {
        List<MenuItem> items = openPopup(10);
        // The power off popup has two entries, with the audio file second, so it offers no system
        // sound; its app list holds four alarms, ending with Siren.
        assertEquals(2, items.size());
        assertEquals(R.id.menu_item_audio_file, items.get(1).getItemId());
        choose(items.get(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getCount());
        assertEquals("Siren", dialog.getListView().getItemAtPosition(3));
        dialog.getListView().performItemClick(null, 3, 3);
        // Cancel after picking Siren stores nothing, and the name stays Alert.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals("Alert", prefs.getString(settings.getString(R.string.power_off_sound_name_key), ""));
    }

    @Test
    public void systemSoundStoresThePickedRingtoneWithItsTitle() {
        choose(openPopup(7).get(1));
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A result with no picked URI leaves the charged sound at Bell.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("Bell", prefs.getString(settings.getString(R.string.charged_sound_name_key), ""));

        choose(openPopup(7).get(1));
        picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        assertEquals(ringtone.toString(), prefs.getString(settings.getString(R.string.charged_sound_key), ""));
        // The stored name is the ringtone's title as RingtoneManager reports it.
        assertEquals(RingtoneManager.getRingtone(settings, ringtone).getTitle(settings),
                prefs.getString(settings.getString(R.string.charged_sound_name_key), ""));

        // the screen is made anew, as on turning the phone, while the picker is open
        choose(openPopup(3).get(1));
        picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The result reaches the new instance, which must still store it under the discharged key,
        // so which row asked has to survive recreation.
        settings = screen.recreate().get();
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        assertEquals(ringtone.toString(), prefs.getString(settings.getString(R.string.discharged_sound_key), ""));
    }

    @Test
    public void audioFileIsLockedWhileTheAppIsLocked() {
        MenuItem audioFile = openPopup(3).get(2);
        // Item 2 is the audio file entry; while the app is locked it is disabled and its title
        // ends with the locked suffix.
        assertFalse(audioFile.isEnabled());
        assertTrue(audioFile.getTitle().toString().endsWith(settings.getString(R.string.locked_suffix)));
    }

    @Test
    public void audioFileUnlockedIsProbedAndStoredWithItsFileName() {
        UnlockUtils.unlock(settings);
        Uri song = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Asong.ogg");
        Uri broken = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abroken.ogg");
        // The shadow player throws for the broken URI, so probing it fails, while Phone.prepare's
        // provider makes every other non-empty URI playable.
        ShadowMediaPlayer.addException(DataSource.toDataSource(settings, broken), new IOException("not audio"));

        pickAudioFile(broken);
        // A failed probe toasts an error and leaves the stored name at Bell.
        assertEquals(settings.getString(R.string.audio_file_open_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Bell", prefs.getString(settings.getString(R.string.discharged_sound_name_key), ""));

        pickAudioFile(song);
        assertEquals(song.toString(), prefs.getString(settings.getString(R.string.discharged_sound_key), ""));
        // The summary shows the file name, song.ogg, and not the full URI.
        assertEquals("song.ogg", text2(3));
        // the file stays readable after the app restarts
        assertEquals(song, settings.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void repeatsAndPeriodLockedKeepTheRepeatsAndShowOnlyThem() {
        // Row 4 is the discharged repeats and period. While locked, the repeats slider is disabled
        // and its label shows Once with the locked suffix.
        AlertDialog dialog = openRepeatsDialog(4);
        SeekBar repeats = dialog.findViewById(R.id.seekbar1);
        assertFalse(repeats.isEnabled());
        assertEquals("Once" + settings.getString(R.string.locked_suffix),
                ((TextView) dialog.findViewById(R.id.textview1)).getText().toString());
        assertEquals("Every 5 s", ((TextView) dialog.findViewById(R.id.textview2)).getText().toString());
        // The period can still be changed while locked, and its progress of 3 is stored as it is.
        tap(dialog.findViewById(R.id.seekbar2), 3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();

        assertEquals(3, prefs.getInt(settings.getString(R.string.discharged_period_key), 0));
        assertEquals(1, prefs.getInt(settings.getString(R.string.discharged_repeats_key), 0));
        // Repeats stay at 1, and the summary shows only them, without the period.
        assertEquals("Once", text2(4));
    }

    @Test
    public void repeatsAndPeriodUnlockedStoreBothForTheirSection() {
        UnlockUtils.unlock(settings);
        AlertDialog dialog = openRepeatsDialog(8);
        // Unlocked, on the charged row 8: a repeats progress of 2 reads "2 times", and a period
        // progress of 9 shows as Every 10 min in the summary.
        tap(dialog.findViewById(R.id.seekbar1), 2);
        tap(dialog.findViewById(R.id.seekbar2), 9);
        assertEquals("2 times", ((TextView) dialog.findViewById(R.id.textview1)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();

        assertEquals(2, prefs.getInt(settings.getString(R.string.charged_repeats_key), 0));
        // The discharged repeats are untouched and stay 1.
        assertEquals(1, prefs.getInt(settings.getString(R.string.discharged_repeats_key), 0));
        assertEquals("2 times / Every 10 min", text2(8));
    }

    /**
     * Tapping a repeats row opens its dialog through posted work, so the looper is idled before
     * the latest dialog is taken.
     */
    private AlertDialog openRepeatsDialog(int position) {
        list.performItemClick(row(position), position, position);
        Phone.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The audio file entry of the discharged row opens a document chooser. The answer carries the
     * URI with read and persistable grant flags, and the test checks that the grant is persisted.
     */
    private void pickAudioFile(Uri uri) {
        choose(openPopup(3).get(2));
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    /** Taps a sound row and returns the items of the popup menu it shows. */
    private List<MenuItem> openPopup(int position) {
        // The click shows a popup window, and its items are read from the first ListView inside
        // its content.
        list.performItemClick(row(position), position, position);
        ListAdapter menu = ((ListView) find(shadowOf(settings.getApplication())
                .getLatestPopupWindow().getContentView(), ListView.class)).getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            items.add((MenuItem) menu.getItem(i));
        }
        return items;
    }

    /**
     * The item is found by identity in the latest popup's list and its position is clicked. Idling
     * afterwards lets any dialog or picker it opens come up.
     */
    private void choose(MenuItem item) {
        ListView menu = (ListView) find(shadowOf(settings.getApplication())
                .getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i) == item) {
                menu.performItemClick(null, i, i);
            }
        }
        Phone.idle();
    }

    private View row(int position) {
        // setSelection scrolls the row in, and after idling getChildAt needs the index relative to
        // the first visible row; for position 10 with row 4 first visible, that is child 6.
        list.setSelection(position);
        Phone.idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text2(int position) {
        // A fresh row view is built with a null convertView, so its text shows the current
        // preferences.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text2)).getText().toString();
    }

    /**
     * Searches depth first and returns the view itself if it matches, otherwise the first matching
     * descendant, or null if none matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void clickUp(Activity activity) {
        // The first ImageButton in the toolbar is its navigation button.
        find(activity.findViewById(R.id.toolbar), ImageButton.class).performClick();
        Phone.idle();
    }

    /** A finger's tap on a slider at the place of the given progress. */
    private static void tap(SeekBar bar, int progress) {
        // The track width excludes padding, and x maps progress onto it linearly; with padding 16,
        // width 400, max 100 and progress 50, x is 16 + 200 = 216.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * progress / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // Down, then up 50 ms later at the same point at mid-height, and then idling so the
        // slider's listeners run.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Phone.idle();
    }
}
