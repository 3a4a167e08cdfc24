/*
 * Foreground service that watches battery broadcasts and, on a once-per-second timer, plays a
 * notification sound when the charge falls to a discharge threshold while unplugged or reaches a
 * charge threshold while plugged, honouring a repeat count and a period taken from preferences. If
 * enabled, unplugging the charger starts a looping alarm on the music stream whose volume is
 * forced to maximum every 200 ms until the alarm is reset. The receiver runs apart from the timer
 * thread, and both share the battery fields, counters and media player; sound start and stop are
 * synchronized on the service.
 */
package com.sysator.twice.ChargeWatchdog;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class WatchdogService extends Service {

    /**
     * The same ID names the channel created for Android 8.0+ and is passed to the notification
     * builder, so the two must match.
     */
    private final String CHANNEL_ID = "WatchdogServiceChannel";
    private final int SERVICE_ID = 2612;
    private final String TAG = "WatchdogService";

    public WatchdogService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // android 8.0+, notification channel
        createNotificationChannel();

        // keep the service in the foreground with a notification opening the main activity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(SERVICE_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_label))
                .setContentText(getString(R.string.service_notification_text))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build());

        // Called before the timer starts so the first due alert plays on the first tick instead of
        // waiting a full period.
        resetRepeatsState();

        // check repeats and play sounds at certain periods
        globalTimer = new Timer();
        globalTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // While the power-off alarm is active, no charge alerts play; turning the
                // power-off preference off during an alarm stops it on the next tick.
                if (powerOffAlarm) {
                    if (!preferences.getBoolean(getString(R.string.power_off_key), false))
                        resetAlarm();
                    return;
                }
                // Percent from the raw level and scale, e.g. level 45 on scale 50 gives round(0.9
                // × 100) = 90.
                int chargeState = Math.round(((float) batteryLevel / batteryMaxLevel) * 100f);
                if (pluggedState == 0) {
                    if (!preferences.getBoolean(getString(R.string.discharged_key), false))
                        return;
                    // The discharged alert is due only at or below the configured level, which
                    // defaults to 30.
                    if (chargeState > preferences.getInt(getString(R.string.discharged_level_key), 30))
                        return;
                    int repeats = preferences.getInt(getString(R.string.discharged_repeats_key), 1);
                    int periodId = preferences.getInt(getString(R.string.discharged_period_key), 1);
                    Uri soundUri = Uri.parse(preferences.getString(getString(R.string.discharged_sound_key), ""));
                    // A repeats value of 0 plays without limit; a positive value caps the plays
                    // since the last reset, e.g. 2 plays and then silence until the plug state
                    // changes or a switch-on action arrives.
                    if ((repeats == 0) || (repeats > 0 && repeated < repeats))
                    {
                        // seconds counts ticks while an alert is due, so a period index of 0 (5 s)
                        // plays once on the first tick after a reset, then every fifth tick.
                        seconds++;
                        if (seconds >= periodsValues[periodId]) {
                            seconds = 0;
                            repeated++;
                            playSound(soundUri);
                        }
                    }
                } else {
                    if (!preferences.getBoolean(getString(R.string.charged_key), false))
                        return;
                    // The charged alert is due only at or above the configured level, which
                    // defaults to 100.
                    if (chargeState < preferences.getInt(getString(R.string.charged_level_key), 100))
                        return;
                    int repeats = preferences.getInt(getString(R.string.charged_repeats_key), 1);
                    int periodId = preferences.getInt(getString(R.string.charged_period_key), 1);
                    Uri soundUri = Uri.parse(preferences.getString(getString(R.string.charged_sound_key), ""));
                    if ((repeats == 0) || (repeats > 0 && repeated < repeats))
                    {
                        seconds++;
                        if (seconds >= periodsValues[periodId]) {
                            seconds = 0;
                            repeated++;
                            playSound(soundUri);
                        }
                    }
                }
            }
        }, 1000, 1000);

        // create a receiver for battery & action events
        actionReceiver = new ActionReceiver();
        // One filter serves both system battery updates and the app's own actions, so a single
        // receiver updates the shared state.
        IntentFilter filter = new IntentFilter();

        // battery change
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // actions from receivers
        filter.addAction(ActionReceiver.ACTION_RESET_ALARM);
        filter.addAction(ActionReceiver.ACTION_DISCHARGED_SWITCH_ON);
        filter.addAction(ActionReceiver.ACTION_DISCHARGED_SWITCH_OFF);
        filter.addAction(ActionReceiver.ACTION_CHARGED_SWITCH_ON);
        filter.addAction(ActionReceiver.ACTION_CHARGED_SWITCH_OFF);

        // broadcast
        registerReceiver(actionReceiver, filter);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // if it's killed by the system, start ASAP
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer first stops any further tick from starting a sound while the
        // receiver and players are being torn down.
        globalTimer.cancel();
        unregisterReceiver(actionReceiver);
        // Restores the music volume if an alarm raised it, and releases the player before the
        // notification is removed.
        resetAlarm();
        stopSound();
        stopForeground(true);
        super.onDestroy();
    }

    public class ActionReceiver extends BroadcastReceiver {
        public static final String ACTION_RESET_ALARM = "com.sysator.twice.ChargeWatchdog.ACTION_RESET_ALARM";
        public static final String ACTION_DISCHARGED_SWITCH_ON = "com.sysator.twice.ChargeWatchdog.ACTION_DISCHARGED_SWITCH_ON";
        public static final String ACTION_DISCHARGED_SWITCH_OFF = "com.sysator.twice.ChargeWatchdog.ACTION_DISCHARGED_SWITCH_OFF";
        public static final String ACTION_CHARGED_SWITCH_ON = "com.sysator.twice.ChargeWatchdog.ACTION_CHARGED_SWITCH_ON";
        public static final String ACTION_CHARGED_SWITCH_OFF = "com.sysator.twice.ChargeWatchdog.ACTION_CHARGED_SWITCH_OFF";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            // An intent with no action would reach this switch as null; only the listed actions
            // are handled.
            switch (intent.getAction()) {
                case Intent.ACTION_BATTERY_CHANGED:
                    // plugged state
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    // battery level
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // check if power is disconnected
                    if (!powerOffAlarm && preferences.getBoolean(getString(R.string.power_off_key), false) &&
                            plugged == 0 && pluggedState != 0) {
                        startAlarm();
                    }
                    // Any change between plugged and unplugged starts a fresh repeat cycle for the
                    // alert that now applies.
                    if ((pluggedState == 0 && plugged != 0) || (pluggedState != 0 && plugged == 0)) {
                        // power was just plugged or unplugged, reset repeats
                        resetRepeatsState();
                    }
                    // save new values
                    pluggedState = plugged;
                    batteryLevel = level;
                    batteryMaxLevel = maxLevel;
                    break;
                case ACTION_RESET_ALARM:
                    if (powerOffAlarm) {
                        resetAlarm();
                    }
                    break;
                case ACTION_DISCHARGED_SWITCH_ON:
                case ACTION_CHARGED_SWITCH_ON:
                    resetRepeatsState();
                    break;
                case ACTION_DISCHARGED_SWITCH_OFF:
                case ACTION_CHARGED_SWITCH_OFF:
                    // Holds the same lock as playSound and stopSound so a timer tick cannot swap
                    // the player between the check and the stop; the power-off alarm is left
                    // playing.
                    synchronized (WatchdogService.this) {
                        if (!powerOffAlarm && mediaPlayer != null && mediaPlayer.isPlaying()) {
                            stopSound();
                        }
                    }
                    break;
            }
        }
    }

    private ActionReceiver actionReceiver;

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Music volume saved when the alarm starts, written back by resetAlarm.
     */
    private int prevStreamVolume;

    private boolean powerOffAlarm = false;
    private Timer alarmTimer;

    private int batteryLevel = 0;
    private int batteryMaxLevel = 0;
    /**
     * EXTRA_PLUGGED value from the last battery broadcast, where 0 means running on battery.
     */
    private int pluggedState = 0;
    private Timer globalTimer;
    private int seconds;
    private int repeated;

    /**
     * Periods in seconds, indexed by the stored period preference; the timer compares seconds
     * against the chosen entry.
     */
    private final int[] periodsValues = new int[] { 5, 10, 15, 30, 45, 60, 120, 180, 300, 600 };
    private SharedPreferences preferences;

    private void playSound(Uri uri) {
        playSound(uri, false);
    }

    /**
     * Any previous sound is stopped first, so only one player exists at a time. One-shot sounds
     * are routed as notification ringtones, or on the notification stream before Android 8.0,
     * while looping alarm sounds keep the player's default routing and raise the music stream to
     * maximum; any exception while setting the source, preparing or starting is logged and nothing
     * plays.
     */
    private synchronized void playSound(Uri uri, boolean looping) {

        stopSound();

        mediaPlayer = new MediaPlayer();

        try {
            if (!looping) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build();
                    mediaPlayer.setAudioAttributes(audioAttributes);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                }
            }

            mediaPlayer.setDataSource(this, uri);
            // prepare is synchronous, so start runs only once the source is ready.
            mediaPlayer.prepare();

            if (looping) {
                mediaPlayer.setLooping(true);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            } else {
                mediaPlayer.setLooping(false);
            }

            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "Can't play " + uri, e);
        }
    }

    /**
     * stop is called only on a playing player, but release runs in every case, and the field is
     * cleared so later checks see that no sound is loaded.
     */
    private synchronized void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void resetRepeatsState() {
        repeated = 0;
        // 9999 exceeds the largest period of 600 seconds, so the next tick on which an alert is
        // due plays at once.
        seconds = 9999;
    }

    /**
     * The flag is set before playing so that timer ticks stop handling charge alerts, and the
     * current music volume is saved before the looping sound raises it to maximum.
     */
    private void startAlarm() {
        powerOffAlarm = true;
        prevStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Uri alarmUri = Uri.parse(preferences.getString(getString(R.string.power_off_sound_key), ""));
        playSound(alarmUri, true);
        // Tells the main activity that the power-off alarm has started.
        sendBroadcast(new Intent(MainActivity.ActionReceiver.ACTION_POWER_OFF_ALARM));
        alarmTimer = new Timer();
        // Every 200 ms the music volume is set back to maximum, so any lowering is undone almost
        // at once until resetAlarm cancels this timer.
        alarmTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
        }, 200, 200);
    }

    private void resetAlarm() {
        // Safe to call when no alarm ever ran: a null timer is skipped, and the volume is restored
        // only while the flag is still set.
        if (alarmTimer != null)
            alarmTimer.cancel();
        stopSound();
        // restore the volume only if an alarm raised it
        if (powerOffAlarm)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevStreamVolume, 0);
        powerOffAlarm = false;
    }
}
