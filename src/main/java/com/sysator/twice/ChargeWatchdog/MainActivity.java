/*
 * Main screen of the app. On creation it fills in settings that are missing or unreadable,
 * registers a receiver for the power-off alarm broadcast and starts WatchdogService in the
 * foreground. The toolbar's navigation icon opens settings, and the menu offers sharing or rating
 * the store page and an unlock screen, which is hidden once UnlockUtils reports the app unlocked.
 * When the power-off broadcast arrives, a dialog that cannot be cancelled is shown, and its button
 * sends a reset action back to the service. Pressing back asks for confirmation, then stops the
 * service before leaving.
 */
package com.sysator.twice.ChargeWatchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so one toast is shared by every caller, including other activities. A new toast
     * always cancels the one still showing instead of queueing behind it.
     */
    private static Toast toast;

    /**
     * Store page prefix. The package name is appended to it to build both the shared link and the
     * rating link.
     */
    private static final String playStoreLink = "https://play.google.com/store/apps/details?id=";

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private ActionReceiver actionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon reports its clicks as android.R.id.home, which onOptionsItemSelected
        // turns into opening SettingsActivity.
        toolbar.setNavigationIcon(R.drawable.baseline_settings_white_24);
        setSupportActionBar(toolbar);
        
        // Runs before the service is started below, so the stored settings already hold defaults
        // by then.
        checkAllPreferences();

// actions broadcast receiver
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionReceiver.ACTION_POWER_OFF_ALARM);
        // Registered only for the life of this activity, because the receiver shows a dialog
        // attached to this activity's window.
        registerReceiver(actionReceiver, filter);

        Intent serviceIntent = new Intent(this, WatchdogService.class);
        // ContextCompat chooses a foreground start or a plain start depending on the platform
        // version.
        ContextCompat.startForegroundService(this, serviceIntent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_share);
        ShareActionProvider shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
        String link = playStoreLink + getPackageName();
        Intent shareIntent = ShareCompat.IntentBuilder.from(this).setType("text/plain").setText(link).getIntent();
        // The shared text is just the store link, for example the prefix followed by this app's
        // package name.
        shareProvider.setShareIntent(shareIntent);

        // Hides the purchases item if the app is already unlocked when the menu is built.
        // Selecting the item checks again, in case the unlock happened after the menu was created.
        if (UnlockUtils.isUnlocked(getApplicationContext())) {
            setVisibleMenuItem(menu, R.id.menu_item_purchases, false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_item_purchases) {
            // The item can still be visible after an unlock that happened elsewhere. In that case
            // it is hidden here and a success toast is shown instead of opening the purchase
            // screen.
            if (UnlockUtils.isUnlocked(getApplicationContext())) {
                menuItem.setVisible(false);
                showToast(this, R.string.success_unlocked);
            } else {
                Intent intent = new Intent(this, PurchasesActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.menu_item_rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreLink + getPackageName()));
            startActivity(intent);
        }
        // Every branch falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        final AlertDialog dlgQuest = new AlertDialog.Builder(MainActivity.this).create();
        dlgQuest.setMessage(getString(R.string.quit_question));
        dlgQuest.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            // The dialog is dismissed before stopService so it is not left attached to a finishing
            // activity.
            stopServiceAndExit();
        });
        dlgQuest.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (dialog, which) -> dialog.dismiss());

        dlgQuest.show();
    }

    private void stopServiceAndExit() {
        Intent serviceIntent = new Intent(MainActivity.this, WatchdogService.class);
        stopService(serviceIntent);
        // Calls the superclass directly. Calling this class's onBackPressed would show the
        // confirmation dialog again instead of leaving.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate.
        unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

// receiver for the power off alarm broadcast
    @SuppressWarnings("WeakerAccess")
    public class ActionReceiver extends BroadcastReceiver {
        /**
         * The sender's intent must carry exactly this action string for the filter registered in
         * onCreate to match.
         */
        public static final String ACTION_POWER_OFF_ALARM = "com.sysator.twice.ChargeWatchdog.ACTION_POWER_OFF_ALARM";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                switch (action) {
                    case ACTION_POWER_OFF_ALARM:
                        // As an inner class, the receiver can build the dialog on
                        // MainActivity.this and call its getString and sendBroadcast.
                        final AlertDialog dlgPowerOff = new AlertDialog.Builder(MainActivity.this).create();
                        // Back and outside taps cannot close the dialog, so the alarm is stopped
                        // only through the turn-off button.
                        dlgPowerOff.setCancelable(false);
                        dlgPowerOff.setCanceledOnTouchOutside(false);
                        dlgPowerOff.setMessage(getString(R.string.power_off));
                        dlgPowerOff.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.turn_off), (dialog, which) -> {
                            // Asks the service to reset the alarm through its own receiver's
                            // action.
                            sendBroadcast(new Intent(WatchdogService.ActionReceiver.ACTION_RESET_ALARM));
                            dialog.dismiss();
                        });
                        dlgPowerOff.show();
                        break;
                }
            }
        }
    }

    /**
     * Does nothing if the menu or the item is absent.
     */
    private void setVisibleMenuItem(Menu menu, int resourceId, boolean visible) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(resourceId);
            if (menuItem != null)
                menuItem.setVisible(visible);
        }
    }

    /**
     * Public and static so other screens, such as PurchasesActivity, can reuse the single shared
     * toast.
     */
    public static void showToast(Context context, int stringId) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Writes a typed default for every setting key. For example, the charged level gets 100, the
     * discharged level 30, and both switches false. It then checks that each stored sound can
     * actually be opened and substitutes a bundled sound if not.
     */
    private void checkAllPreferences() {
        checkInitPreference(getString(R.string.power_off_key), boolean.class, false);

        checkInitPreference(getString(R.string.charged_key), boolean.class, false);
        checkInitPreference(getString(R.string.discharged_key), boolean.class, false);

        checkInitPreference(getString(R.string.charged_level_key), int.class, 100);
        checkInitPreference(getString(R.string.charged_repeats_key), int.class, 0);
        checkInitPreference(getString(R.string.charged_period_key), int.class, 0);

        checkInitPreference(getString(R.string.discharged_level_key), int.class, 30);
        checkInitPreference(getString(R.string.discharged_repeats_key), int.class, 0);
        checkInitPreference(getString(R.string.discharged_period_key), int.class, 0);

        checkInitPreference(getString(R.string.power_off_sound_key), String.class, "");
        checkInitPreference(getString(R.string.power_off_sound_name_key), String.class, "");

        checkInitPreference(getString(R.string.charged_sound_key), String.class, "");
        checkInitPreference(getString(R.string.charged_sound_name_key), String.class, "");

        checkInitPreference(getString(R.string.discharged_sound_key), String.class, "");
        checkInitPreference(getString(R.string.discharged_sound_name_key), String.class, "");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        MediaPlayer mediaPlayer;
        // MediaPlayer.create returns null when it cannot prepare the stored URI. That null is the
        // signal to replace both the URI and its display name with the bundled "Bell" sound.
        // Otherwise the probe player was only a check and is released at once.
        mediaPlayer = MediaPlayer.create(MainActivity.this, Uri.parse(prefs.getString(getString(R.string.charged_sound_key), "")));
        if (mediaPlayer == null) {
            SharedPreferences.Editor editor = prefs.edit();
            String key = getString(R.string.charged_sound_key);
            Uri uri = Sounds.getRawUri(getApplicationContext(), Sounds.notificationSounds.get("Bell"));
            editor.putString(key, uri.toString());
            editor.putString(getString(R.string.charged_sound_name_key), "Bell");
            editor.commit();
        }
        else {
            mediaPlayer.release();
        }

        mediaPlayer = MediaPlayer.create(MainActivity.this, Uri.parse(prefs.getString(getString(R.string.discharged_sound_key), "")));
        if (mediaPlayer == null) {
            SharedPreferences.Editor editor = prefs.edit();
            String key = getString(R.string.discharged_sound_key);
            Uri uri = Sounds.getRawUri(getApplicationContext(), Sounds.notificationSounds.get("Bell"));
            editor.putString(key, uri.toString());
            editor.putString(getString(R.string.discharged_sound_name_key), "Bell");
            editor.commit();
        } 
        else {
            mediaPlayer.release();
        }
        
        mediaPlayer = MediaPlayer.create(MainActivity.this, Uri.parse(prefs.getString(getString(R.string.power_off_sound_key), "")));
        if (mediaPlayer == null) {
            SharedPreferences.Editor editor = prefs.edit();
            String key = getString(R.string.power_off_sound_key);
            // The power-off alarm falls back to "Alert" from the alarm sound set, not the
            // notification set used for the charged and discharged sounds.
            Uri uri = Sounds.getRawUri(getApplicationContext(), Sounds.alarmSounds.get("Alert"));
            editor.putString(key, uri.toString());
            editor.putString(getString(R.string.power_off_sound_name_key), "Alert");
            editor.commit();
        } 
        else {
            mediaPlayer.release();
        }

        // While the app is locked, both repeat counts are overwritten with 1 on every launch,
        // whatever value was saved before.
        if (!UnlockUtils.isUnlocked(getApplicationContext())) {
            SharedPreferences.Editor editor = prefs.edit();
            String key = getString(R.string.charged_repeats_key);
            editor.putInt(key, 1);
            key = getString(R.string.discharged_repeats_key);
            editor.putInt(key, 1);
            editor.commit();
        }
    }
    
    /**
     * The value is read with the getter matching clazz. If a value was stored under another type,
     * the getter throws, and the key is removed. For example, a string stored under the charged
     * level key is deleted and then rewritten as the int 100. defValue must be of the boxed type
     * matching clazz, or the cast below throws.
     */
    private void checkInitPreference(String key, Class<?> clazz, Object defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {
            if (clazz == boolean.class)
                prefs.getBoolean(key, false);
            else if (clazz == int.class)
                prefs.getInt(key, 0);
            else if (clazz == String.class)
                prefs.getString(key, "");
        }
        catch (Exception e) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }

        // Reached both for a key that never existed and for one just removed because of a type
        // mismatch.
        if (!prefs.contains(key))
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (clazz == boolean.class)
                editor.putBoolean(key, (Boolean)defValue);
            else if (clazz == int.class)
                editor.putInt(key, (Integer)defValue);
            else if (clazz == String.class)
                editor.putString(key, (String)defValue);

            editor.commit();
        }        
    }
}
