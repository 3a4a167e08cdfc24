/*
 * Shows a settings list for battery alarms and stores the choices in the default
 * SharedPreferences. onCreate fills a ListAdapter with fixed Item rows grouped by Sections.
 * getView binds each row to its stored level, sound name or repeat text, and the sliders write
 * volume or level back directly. Row taps in onItemClick open either a popup menu of sound sources
 * or a repeat/period dialog, after first storing in fields which preference keys the result
 * belongs to. The chosen sound then arrives through onMenuItemClick's dialog or through
 * onActivityResult, which write those keys and refresh the list, while the isIntentActive flag
 * blocks new row taps as long as a dialog or picker is open.
 */
package com.sysator.twice.ChargeWatchdog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SettingsActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        PopupMenu.OnMenuItemClickListener,
        DialogInterface.OnDismissListener {
    /**
     * Preview player. At most one exists, since playSound stops and releases the previous one
     * before creating another, and stopSound sets this field back to null.
     */
    private MediaPlayer mediaPlayer;
    private SharedPreferences preferences;
    /**
     * True from the moment a dialog or picker is opened until onDismiss or onActivityResult clears
     * it. onItemClick ignores taps while it is set, so a second dialog cannot be stacked over the
     * first.
     */
    private boolean isIntentActive;
    /**
     * Index of the entry checked in the app-sounds dialog, or -1 while nothing is checked; the OK
     * handler stores nothing when it is still -1.
     */
    private int selectedItemPosition;
    /**
     * Maps the display names listed in the app-sounds dialog to raw resource file names.
     * onItemClick sets it to the notification or alarm set before the popup opens.
     */
    private HashMap<String, String> appSounds;
    /**
     * String resource ids of the preference keys that receive the chosen sound's URI and its
     * display name. They are set per row in onItemClick and read later by the result handlers, so
     * onSaveInstanceState keeps them across recreation.
     */
    private int soundKeyId;
    private int soundNameKeyId;
    /**
     * Resource ids of the repeats and period keys for the row whose dialog is open; the dialog's
     * OK handler reads them when it is pressed.
     */
    private int repeatsKeyId;
    private int periodKeyId;
    private ListView listView;
    private ListAdapter adapter;

    /**
     * Request codes that let onActivityResult tell the ringtone picker's result from the file
     * chooser's.
     */
    private final int SYSTEM_SOUND_REQUEST_CODE = 1;
    private final int SELECT_FILE_REQUEST_CODE = 2;

    /**
     * Raw resource played after each user change of the volume slider, so the new level can be
     * heard.
     */
    private final String TEST_CHANGE_VOLUME_FILENAME = "bell";

    /**
     * View types must run from 0 to LIST_ITEM_TYPE_COUNT - 1, as BaseAdapter requires for
     * getItemViewType. A header is disabled, a text row has an icon with title and summary,
     * and the volume and level rows each hold a slider.
     */
    private final int LIST_ITEM_TYPE_HEADER = 0;
    private final int LIST_ITEM_TYPE_TEXT = 1;
    private final int LIST_ITEM_TYPE_VOLUME = 2;
    private final int LIST_ITEM_TYPE_LEVEL = 3;
    private final int LIST_ITEM_TYPE_COUNT = 4;
    /**
     * Layout inflated for each view type in getView. Every type from 0 to LIST_ITEM_TYPE_COUNT - 1
     * needs an entry here, or the lookup returns null.
     */
    private final HashMap<Integer, Integer> itemLayoutByType = new HashMap<Integer, Integer>() {
        {
            put(LIST_ITEM_TYPE_HEADER, R.layout.list_item_header);
            put(LIST_ITEM_TYPE_TEXT, R.layout.list_item_text);
            put(LIST_ITEM_TYPE_VOLUME, R.layout.list_item_volume);
            put(LIST_ITEM_TYPE_LEVEL, R.layout.list_item_level);
        }
    };

    /**
     * Groups the rows. getView and onItemClick decide what to bind or open from the section
     * together with the row's position inside it.
     */
    private enum Sections {
        VOLUME,
        DISCHARGED,
        CHARGED,
        POWER_OFF,
    }

    /**
     * One row of the list, filled in onCreate. Position is the index within its section, 0 for a
     * header and 1 to 3 for the rows below it, and the switch statements in getView and
     * onItemClick depend on these numbers. Disabled items cannot be clicked because the adapter
     * reports isEnabled from them.
     */
    private class Item {
        public int getType() {
            return type;
        }

        public void setType(int value) {
            type = value;
        }

        private int type;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean value) {
            enabled = value;
        }

        private boolean enabled;

        public int getIconId() {
            return iconId;
        }

        public void setIconId(int value) {
            iconId = value;
        }

        private int iconId;

        public Sections getSection() {
            return section;
        }

        public void setSection(Sections value) {
            section = value;
        }

        private Sections section;

        public int getPosition() {
            return position;
        }

        public void setPosition(int value) {
            position = value;
        }

        private int position;

        public int getTextId() {
            return textId;
        }

        public void setTextId(int value) {
            textId = value;
        }

        private int textId;
    }

    /**
     * Adapter over the fixed rows. getView reuses a recycled view's ViewHolder and rebinds it from
     * the preferences on every call, so notifyDataSetChanged is enough to show newly stored
     * values.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<Item> items = new ArrayList<>();
        private LayoutInflater inflater =
                (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        private SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        @Override
        public boolean isEnabled(int position) {
            return items.get(position).isEnabled();
        }

        /**
         * Appends a row and notifies observers; the order of calls in onCreate is the order on
         * screen.
         */
        public void addItem(final Item item) {
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            return LIST_ITEM_TYPE_COUNT;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        /**
         * Rows are never removed or reordered, so the list position also serves as a stable id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Cached child views of one row. section is rewritten on each bind because the slider
         * listeners, attached once per inflated view, read it to know which preference to write.
         */
        private class ViewHolder {
            public ImageView icon;
            public TextView text1;
            public TextView text2;
            public AppCompatSeekBar seekBar1;
            public Sections section;
        }

        private AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final Item item = items.get(position);
            int type = getItemViewType(position);
            final Sections section = item.getSection();
            ViewHolder viewHolder;

            // A new view gets its ViewHolder and slider listener once, and a recycled view already
            // carries both. ListView hands back only a view of the same type here, because the
            // adapter reports getItemViewType and getViewTypeCount.
            if (view == null) {
                view = inflater.inflate(itemLayoutByType.get(type), null);
                viewHolder = new ViewHolder();
                viewHolder.icon = view.findViewById(R.id.icon);
                viewHolder.text1 = view.findViewById(R.id.text1);
                viewHolder.text2 = view.findViewById(R.id.text2);
                viewHolder.seekBar1 = view.findViewById(R.id.seekbar1);
                view.setTag(viewHolder);

                SeekBar.OnSeekBarChangeListener changeVolumeEvt =
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags change the system volume; the programmatic
                                // setProgress during binding reports fromUser false and writes
                                // nothing. Progress is offset by one: with a stream maximum of 7
                                // the slider runs 0 to 6 and sets volumes 1 to 7, so it cannot
                                // mute the stream.
                                if (fromUser) {
                                    int volume = viewHolder.seekBar1.getProgress();
                                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume + 1,
                                            0);
                                    // Plays the sample so the level just set on the notification
                                    // stream can be heard.
                                    playSound(Sounds.getRawUri(getApplicationContext(),
                                            TEST_CHANGE_VOLUME_FILENAME));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };

                SeekBar.OnSeekBarChangeListener changeLevelEvt =
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Runs for programmatic changes too, which is how binding fills in
                                // the percentage label; a level of 30 shows as "30%".
                                viewHolder.text2.setText(String.format("%d%%", progress));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            // The level is saved only when the drag ends, not on every step.
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Any section other than DISCHARGED writes the charged key; only
                                // the discharged and charged level rows carry this listener.
                                int levelKey = viewHolder.section == Sections.DISCHARGED ?
                                        R.string.discharged_level_key :
                                        R.string.charged_level_key;
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt(getString(levelKey), seekBar.getProgress());
                                // commit writes synchronously, so the value is stored before the
                                // next bind reads it.
                                editor.commit();
                            }
                        };

                if (type == LIST_ITEM_TYPE_VOLUME) {
                    viewHolder.seekBar1.setOnSeekBarChangeListener(changeVolumeEvt);
                } else if (type == LIST_ITEM_TYPE_LEVEL) {
                    viewHolder.seekBar1.setOnSeekBarChangeListener(changeLevelEvt);
                }
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.section = section;

            // Slider rows get no title from the item; only headers and text rows set one here.
            if (type == LIST_ITEM_TYPE_HEADER || type == LIST_ITEM_TYPE_TEXT) {
                viewHolder.text1.setText(item.getTextId());
            }

            if (type != LIST_ITEM_TYPE_HEADER) {
                viewHolder.icon.setImageResource(item.getIconId());
                // Every non-header row gets its icon drawn partly transparent, with alpha 0x96 on
                // the 0 to 255 scale.
                viewHolder.icon.setImageAlpha(0x96);
            }

            // The volume slider shows the current notification volume with the same offset of one
            // that its listener uses. A current volume of 0 gives -1, which the ProgressBar clamps
            // to its minimum.
            if (section == Sections.VOLUME) {
                int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                viewHolder.seekBar1.setMax(maxVolume - 1);
                viewHolder.seekBar1.setProgress(curVolume - 1);
            } else if (section == Sections.DISCHARGED) {
                switch (item.getPosition()) {
                    case 1:
                        int level =
                                preferences.getInt(getString(R.string.discharged_level_key), 30);
                        // Setting level + 1 first guarantees a real change, so onProgressChanged
                        // fires and updates the percent label even when the slider already sits at
                        // the stored level; setProgress with an unchanged value notifies nothing.
                        // The default is 30 when nothing is stored.
                        viewHolder.seekBar1.setProgress(level + 1);
                        viewHolder.seekBar1.setProgress(level);
                        break;
                    case 2:
                        String soundName =
                                preferences.getString(getString(R.string.discharged_sound_name_key),
                                        "?");
                        viewHolder.text2.setText(soundName);
                        break;
                    case 3:
                        // Repeats and period are stored as indexes into the repeats and periods
                        // string arrays, written by the dialog in onItemClick. When repeats is 1
                        // the period is left out; otherwise the two labels are joined as "repeats
                        // / period".
                        int repeats =
                                preferences.getInt(getString(R.string.discharged_repeats_key), 0);
                        int period =
                                preferences.getInt(getString(R.string.discharged_period_key), 0);
                        String repeatsStr =
                                getResources().getStringArray(R.array.repeats)[repeats];
                        String periodStr =
                                getResources().getStringArray(R.array.periods)[period];
                        String text =
                                repeats == 1 ? repeatsStr : String.format("%s / %s", repeatsStr,
                                        periodStr);
                        viewHolder.text2.setText(text);
                        break;
                }
            } else if (section == Sections.CHARGED) {
                switch (item.getPosition()) {
                    case 1:
                        // Same binding as the discharged rows, with a default level of 100 instead
                        // of 30.
                        int level = preferences.getInt(getString(R.string.charged_level_key), 100);
                        viewHolder.seekBar1.setProgress(level + 1);
                        viewHolder.seekBar1.setProgress(level);
                        break;
                    case 2:
                        String soundName =
                                preferences.getString(getString(R.string.charged_sound_name_key),
                                        "?");
                        viewHolder.text2.setText(soundName);
                        break;
                    case 3:
                        int repeats =
                                preferences.getInt(getString(R.string.charged_repeats_key), 0);
                        int period =
                                preferences.getInt(getString(R.string.charged_period_key), 0);
                        String repeatsStr =
                                getResources().getStringArray(R.array.repeats)[repeats];
                        String periodStr =
                                getResources().getStringArray(R.array.periods)[period];
                        String text =
                                repeats == 1 ? repeatsStr : String.format("%s / %s", repeatsStr,
                                        periodStr);
                        viewHolder.text2.setText(text);
                        break;
                }
            } else if (section == Sections.POWER_OFF) {
                // The power-off section has only a sound row, at position 1.
                if (item.getPosition() == 1) {
                    String soundName =
                            preferences.getString(getString(R.string.power_off_sound_name_key), "?");
                    viewHolder.text2.setText(soundName);
                }
            }

            return view;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the target keys, so a picker result delivered to a recreated activity is
        // written to the right preferences.
        if (savedInstanceState != null) {
            soundKeyId = savedInstanceState.getInt("soundKeyId");
            soundNameKeyId = savedInstanceState.getInt("soundNameKeyId");
        }
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Shows the up arrow, which onOptionsItemSelected handles as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        listView = findViewById(R.id.options_list_view);
        listView.setOnItemClickListener(this);
        adapter = new ListAdapter();

        // Builds eleven rows in display order: the volume slider; header, level, sound and period
        // for discharged and again for charged; then header and sound for power off.
        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_VOLUME);
                setSection(Sections.VOLUME);
                setPosition(1);
                setIconId(R.drawable.round_volume_up_black_24);
                setEnabled(true);
            }
        });

        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_HEADER);
                setSection(Sections.DISCHARGED);
                setPosition(0);
                setTextId(R.string.discharged);
                // Headers are disabled, so the ListView ignores taps on them.
                setEnabled(false);
            }
        });

        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_LEVEL);
                setSection(Sections.DISCHARGED);
                setPosition(1);
                setIconId(R.drawable.round_battery_20_black_24);
                setEnabled(true);
            }
        });

        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_TEXT);
                setSection(Sections.DISCHARGED);
                setPosition(2);
                setIconId(R.drawable.outline_music_note_black_24);
                setTextId(R.string.sound);
                setEnabled(true);
            }
        });

        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_TEXT);
                setSection(Sections.DISCHARGED);
                setPosition(3);
                setIconId(R.drawable.outline_repeat_black_24);
                setTextId(R.string.period);
                setEnabled(true);
            }
        });

        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_HEADER);
                setSection(Sections.CHARGED);
                setPosition(0);
                setTextId(R.string.charged);
                setEnabled(false);
            }
        });

        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_LEVEL);
                setSection(Sections.CHARGED);
                setPosition(1);
                setIconId(R.drawable.round_battery_charging_full_black_24);
                setEnabled(true);
            }
        });

        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_TEXT);
                setSection(Sections.CHARGED);
                setPosition(2);
                setIconId(R.drawable.outline_music_note_black_24);
                setTextId(R.string.sound);
                setEnabled(true);
            }
        });

        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_TEXT);
                setSection(Sections.CHARGED);
                setPosition(3);
                setIconId(R.drawable.outline_repeat_black_24);
                setTextId(R.string.period);
                setEnabled(true);
            }
        });

        adapter.addItem(new Item() {
            {
                setType(LIST_ITEM_TYPE_HEADER);
                setSection(Sections.POWER_OFF);
                setPosition(0);
                setTextId(R.string.power_off);
                setEnabled(false);
            }
        });

        adapter.addItem(new Item() {
            {

                setType(LIST_ITEM_TYPE_TEXT);
                setSection(Sections.POWER_OFF);
                setPosition(1);
                setIconId(R.drawable.outline_music_note_black_24);
                setTextId(R.string.sound);
                setEnabled(true);
            }
        });

        listView.setAdapter(adapter);
        isIntentActive = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A picker may answer a new instance of this screen, which needs the target keys.
        outState.putInt("soundKeyId", soundKeyId);
        outState.putInt("soundNameKeyId", soundNameKeyId);
    }

    @Override
    protected void onDestroy() {
        // Releases any preview player when the screen is destroyed.
        stopSound();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Maps the toolbar's up arrow to back; the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the results of both pickers. A result other than RESULT_OK writes nothing, and in
     * every case isIntentActive is cleared so rows accept taps again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SYSTEM_SOUND_REQUEST_CODE) {
                // A null URI leaves the stored sound unchanged. Otherwise the URI is stored as a
                // string under soundKeyId and the ringtone's title under soundNameKeyId.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                if (uri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                    String title = ringtone.getTitle(this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(soundKeyId), uri.toString());
                    editor.putString(getString(soundNameKeyId), title);
                    editor.commit();
                }
            } else if (requestCode == SELECT_FILE_REQUEST_CODE) {
                Uri uri = data.getData();
                // MediaPlayer.create returns null when the file cannot be opened as audio, which
                // serves as a check before anything is stored; the probe is released once the keys
                // are written.
                MediaPlayer probe = MediaPlayer.create(this, uri);

                if (probe != null) {
                    // When the chooser granted a persistable permission, read access is taken
                    // persistently so the stored URI can still be opened after this result has
                    // been handled.
                    if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // The display name is the part after the last File.separator or
                    // File.pathSeparator. A decoded path like /document/primary:Music/bell.mp3
                    // yields bell.mp3, and primary:bell.mp3 also yields bell.mp3.
                    String title = Uri.decode(uri.getPath());
                    int pos = Math.max(title.lastIndexOf(File.separator),
                            title.lastIndexOf(File.pathSeparator));

                    if (pos >= 0 && pos < title.length()) {
                        title = title.substring(pos + 1);
                    }

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(soundKeyId), uri.toString());
                    editor.putString(getString(soundNameKeyId), title);
                    editor.commit();
                    probe.release();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.audio_file_open_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

            // Rebinds the rows so the new sound name appears.
            adapter.notifyDataSetChanged();
        }

        isIntentActive = false;
    }


    @Override
    public void onItemClick(AdapterView<?> l, final View v, int pos, long id) {
        // Ignores taps while a dialog or picker is still open.
        if (isIntentActive) {
            return;
        }

        Item item = adapter.getItem(pos);
        Sections section = item.getSection();

        // Only the sound and period rows react here; taps on the volume and level rows do nothing.
        if (section == Sections.DISCHARGED || section == Sections.CHARGED) {
            switch (item.getPosition()) {
                case 2:
                    // The target keys are stored before the menu is shown, because the menu's
                    // dialog, picker and result handler read these fields later.
                    appSounds = Sounds.notificationSounds;
                    soundKeyId = section == Sections.DISCHARGED ? R.string.discharged_sound_key :
                            R.string.charged_sound_key;
                    soundNameKeyId = section == Sections.DISCHARGED ?
                            R.string.discharged_sound_name_key : R.string.charged_sound_name_key;
                    showPopupMenu(R.menu.popup_menu, v);
                    break;
                case 3:
                    {
                        // The key ids go into fields because the OK lambda reads them when it is
                        // pressed.
                        isIntentActive = true;
                        periodKeyId = section == Sections.DISCHARGED ? R.string.discharged_period_key : R.string.charged_period_key;
                        repeatsKeyId = section == Sections.DISCHARGED ? R.string.discharged_repeats_key : R.string.charged_repeats_key;

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setView(R.layout.dialog_snooze);
                        // OK stores each slider's progress as an index into the repeats and
                        // periods arrays, which getView later turns back into labels.
                        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            AlertDialog self = (AlertDialog) dialog;
                            AppCompatSeekBar seekBar1 = self.findViewById(R.id.seekbar1);
                            AppCompatSeekBar seekBar2 = self.findViewById(R.id.seekbar2);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt(getString(repeatsKeyId), seekBar1.getProgress());
                            editor.putInt(getString(periodKeyId), seekBar2.getProgress());
                            editor.commit();
                        });
                        // Dismissal by OK, back or an outside touch reaches onDismiss, which
                        // refreshes the list and clears isIntentActive.
                        builder.setOnDismissListener(this);

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                        // Views are looked up only after show(), since the dialog installs its
                        // content layout then.
                        AppCompatTextView textView1 = alertDialog.findViewById(R.id.textview1);
                        AppCompatSeekBar seekBar1 = alertDialog.findViewById(R.id.seekbar1);
                        AppCompatTextView textView2 = alertDialog.findViewById(R.id.textview2);
                        AppCompatSeekBar seekBar2 = alertDialog.findViewById(R.id.seekbar2);

                        SeekBar.OnSeekBarChangeListener changeEvt = new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // One listener serves both sliders and tells them apart by
                                // identity; each progress value indexes into its own string array.
                                if (seekBar == seekBar1) {
                                    String value = getResources().getStringArray(R.array.repeats)[progress];

                                    // While locked, the repeats label gets the locked suffix, and
                                    // the slider itself is disabled below.
                                    if (!UnlockUtils.isUnlocked(getApplicationContext())) {
                                        value += getString(R.string.locked_suffix);
                                    }

                                    textView1.setText(value);
                                } else if (seekBar == seekBar2) {
                                    String value = getResources().getStringArray(R.array.periods)[progress];
                                    textView2.setText(value);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };

                        seekBar1.setOnSeekBarChangeListener(changeEvt);
                        seekBar2.setOnSeekBarChangeListener(changeEvt);

                        if (!UnlockUtils.isUnlocked(getApplicationContext())) {
                            seekBar1.setEnabled(false);
                        }

                        int repeats = preferences.getInt(getString(repeatsKeyId), 0);
                        int period = preferences.getInt(getString(periodKeyId), 0);
                        // Setting value + 1 first forces a change, so onProgressChanged fills both
                        // labels even when the stored index already equals the slider's progress.
                        // Both stored values default to index 0.
                        seekBar1.setProgress(repeats + 1);
                        seekBar1.setProgress(repeats);
                        seekBar2.setProgress(period + 1);
                        seekBar2.setProgress(period);
                    }
                    break;
            }
        } else if (section == Sections.POWER_OFF && item.getPosition() == 1) {
            // Power off uses the alarm sound set and the power-off keys, and the system ringtone
            // entry is hidden for it.
            appSounds = Sounds.alarmSounds;
            soundKeyId = R.string.power_off_sound_key;
            soundNameKeyId = R.string.power_off_sound_name_key;

            // Make "System sounds.." item invisible.
            showPopupMenu(R.menu.popup_menu, v).getMenu().findItem(R.id.menu_item_system_sounds)
                        .setVisible(false);
        }
    }

    /**
     * Shared by the repeat dialog and the app-sounds dialog: it stops any preview, rebinds the
     * rows to show the stored values, and accepts taps again.
     */
    public void onDismiss(DialogInterface dialog) {
        stopSound();
        adapter.notifyDataSetChanged();
        isIntentActive = false;
    }

    @SuppressLint("RestrictedApi")
    private PopupMenu showPopupMenu(int menu, View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.setOnMenuItemClickListener(this);
        MenuPopupHelper menuHelper =
                new MenuPopupHelper(this, (MenuBuilder) popupMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);

        if (!UnlockUtils.isUnlocked(getApplicationContext())) {
            // Make "Audio file..." item disabled.
            MenuItem item = popupMenu.getMenu().findItem(R.id.menu_item_audio_file);
            item.setEnabled(false);
            item.setTitle(item.getTitle() + getString(R.string.locked_suffix));
        }

        menuHelper.show();
        return popupMenu;
    }

    /**
     * Starts the chosen sound source, and each of the three sources sets isIntentActive. The
     * result is written to soundKeyId and soundNameKeyId by the dialog's OK button or by
     * onActivityResult. Returns true so the click counts as handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_app_sounds:
            {
                isIntentActive = true;
                selectedItemPosition = -1;
                // Names are sorted alphabetically, so dialog positions follow that order and are
                // mapped back through getItemAtPosition rather than through the map's own order.
                List<String> soundNames = Arrays.asList(appSounds.keySet().toArray(new String[0]));
                Collections.sort(soundNames);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // No entry is checked at first; each tap records the position and previews that
                // sound.
                builder.setSingleChoiceItems(soundNames.toArray(new String[0]), -1,
                        (dlg, which) -> {
                            selectedItemPosition = which;
                            String key = (String) ((AlertDialog) dlg).getListView().getItemAtPosition(which);
                            String fileName = appSounds.get(key);
                            playSound(Sounds.getRawUri(getApplicationContext(), fileName));
                        });

                builder.setPositiveButton(android.R.string.ok, (dlg, which) -> {
                    if (selectedItemPosition >= 0) {
                        String key = (String) ((AlertDialog) dlg).getListView().getItemAtPosition(selectedItemPosition);
                        String fileName = appSounds.get(key);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The stored URI points at the raw resource, and the stored name is the
                        // display key.
                        editor.putString(getString(soundKeyId), Sounds.getRawUri(getApplicationContext(), fileName).toString());
                        editor.putString(getString(soundNameKeyId), key);
                        editor.commit();
                    }
                });

                // Cancel only closes the dialog; the dismiss listener still stops the preview and
                // resets the flag.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setOnDismissListener(this);
                builder.create().show();
                break;
            }
            case R.id.menu_item_system_sounds:
            {
                isIntentActive = true;

                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // The picker lists every ringtone type and leaves out the silent and default
                // entries.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                startActivityForResult(intent, SYSTEM_SOUND_REQUEST_CODE);
                break;
            }
            case R.id.menu_item_audio_file:
            {
                isIntentActive = true;
                Intent intent;

                // From KitKat on, ACTION_OPEN_DOCUMENT is used with a request for a persistable
                // grant, which onActivityResult takes so the file stays readable later; older
                // versions use ACTION_GET_CONTENT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }

                // Asks for local audio files only, with read access granted on the returned URI.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("audio/*");
                startActivityForResult(Intent.createChooser(intent, ""), SELECT_FILE_REQUEST_CODE);
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Plays a URI as a preview, replacing any sound already playing.
     */
    private void playSound(final Uri uri) {
        stopSound();
        mediaPlayer = new MediaPlayer();

        // Any failure while setting the source, preparing or starting is swallowed, leaving a
        // silent player that the next stopSound releases.
        try {
            // From Android O the player is tagged with notification-ringtone usage through
            // AudioAttributes, and earlier versions set the notification stream directly;
            // prepare() runs synchronously before start().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attributes =
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                mediaPlayer.setAudioAttributes(attributes);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            }

            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the preview if it is playing, releases the player and clears the field; a second call
     * with no player does nothing.
     */
    private void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
