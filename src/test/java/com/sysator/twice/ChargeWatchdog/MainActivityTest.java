/*
 * Checks the main screen under Robolectric: the switches and the stored defaults after the first
 * start, the watchdog service it asks to start and that service's notification, the share and rate
 * toolbar items that both carry the store link, and the quit question that Back brings up. Each
 * test works on the activity that the @Before method launches through Phone, after Phone.prepare
 * has bound the billing service and made sounds playable.
 */
package com.sysator.twice.ChargeWatchdog;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The store link that both the share action and the rate action must hand out.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=com.sysator.twice.ChargeWatchdog";

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Phone.prepare();
        activity = (MainActivity) Phone.launch().get();
    }

    @Test
    public void startShowsSwitchesFillsDefaultsAndStartsTheService() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // There are three switches: discharged, charged and power off.
        assertEquals(3, fragment.getPreferenceScreen().getPreferenceCount());
        // The summaries show the stored levels as percentages: 30 and 100, the defaults checked
        // below.
        assertEquals("30%", fragment.findPreference(activity.getString(R.string.discharged_key)).getSummary());
        assertEquals("100%", fragment.findPreference(activity.getString(R.string.charged_key)).getSummary());
        assertNotNull(fragment.findPreference(activity.getString(R.string.power_off_key)).getIcon());

        // These values are there only because the launch filled in defaults, since the fallbacks 0
        // and "" would fail every assert.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(30, prefs.getInt(activity.getString(R.string.discharged_level_key), 0));
        assertEquals(100, prefs.getInt(activity.getString(R.string.charged_level_key), 0));
        assertEquals("Bell", prefs.getString(activity.getString(R.string.charged_sound_name_key), ""));
        assertEquals("Bell", prefs.getString(activity.getString(R.string.discharged_sound_name_key), ""));
        assertEquals("Alert", prefs.getString(activity.getString(R.string.power_off_sound_name_key), ""));
        assertEquals("android.resource://com.sysator.twice.ChargeWatchdog/raw/alert",
                prefs.getString(activity.getString(R.string.power_off_sound_key), ""));
        assertEquals(1, prefs.getInt(activity.getString(R.string.discharged_repeats_key), 0));
        assertEquals(1, prefs.getInt(activity.getString(R.string.charged_repeats_key), 0));

        // Peeking leaves the start request queued, so Phone.startRequestedService can still take
        // it next.
        assertEquals(WatchdogService.class.getName(),
                shadowOf(activity.getApplication()).peekNextStartedService().getComponent().getClassName());
        WatchdogService service = Phone.startRequestedService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.service_notification_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must reopen the main activity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void shareOffersTheStoreLinkAsText() throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.menu_item_share));
        // ShareActionProvider keeps its intent in the hidden ActivityChooserModel, so the test
        // reaches its static get(context, historyFile) and getIntent() by reflection; get is
        // static, which is why it is invoked with a null receiver.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // The model is looked up by the provider's default history file name, which is the name
        // under which the app's share intent is kept.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStoreLink() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_rate, 0);
        // Rate shows nothing inside the app; it starts a view intent whose data is the store link.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(LINK, rate.getDataString());
    }

    @Test
    public void quitAsksAndNoKeepsTheApp() {
        // Back does not leave at once; it shows a confirmation dialog first.
        activity.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The button's dismissal is posted to the main looper, so the looper is idled before the
        // dialog is checked.
        Phone.idle();
        assertFalse(question.isShowing());
        assertFalse(activity.isFinishing());
        // Saying no records no stop request, so the service keeps running.
        assertNull(shadowOf(activity.getApplication()).getNextStoppedService());
    }

    @Test
    public void quitYesStopsTheServiceAndCloses() {
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Saying yes stops the watchdog service and finishes the activity.
        assertEquals(WatchdogService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
