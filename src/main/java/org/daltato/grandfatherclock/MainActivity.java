/*
 * Builds a settings screen for a chiming clock service: an inner adapter creates every control
 * once, wires it to a private SharedPreferences file, and hands the controls to a ListView as
 * fixed rows. Chime type, the on-the-hour flag and the two sleep times are written on each change
 * and read back by key, so any code reading the same file sees them. The sleep buttons open
 * TimePickerDialogs built in onCreateDialog, whose listeners are created by the adapter and store
 * the picked time packed as hour * 1000 + minute. Volume keys adjust the music stream and refresh
 * the volume row, and the activity registers itself with ClockService while it lives.
 */
package org.daltato.grandfatherclock;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate must fill CHIME_TYPE and call setContentView before building SettingsAdapter, because
 * the adapter's constructor reads CHIME_TYPE for the spinner and looks up the toggle button by id.
 */
public class MainActivity extends Activity
{
    // Chime types
    final static int CHIME_TYPE_DEFAULT = 0; // Westminster
    /**
     * These values are positions in the spinner and in CHIME_TYPE, so the stored chime type is
     * simply the selected spinner index; the constants and the array must keep the same order.
     */
    final static int CHIME_TYPE_WESTMINSTER = 0; // Index into array of spinner
    final static int CHIME_TYPE_AVE_MARIA = 1;
    final static int CHIME_TYPE_BIG_BEN = 2;
    
    // Media volume
    final static int MEDIA_VOLUME_DEFAULT = 7;
    
    // Shared preferences keys
    final static String SHARED_PREFERENCES_NAME = "GrandfatherClock_Pref";
    /**
     * The chime type and both sleep times are stored as ints and the on-the-hour flag as a
     * boolean, all in the file named by SHARED_PREFERENCES_NAME.
     */
    final static String PREFERENCE_CHIME_TYPE_KEY = "chime_type";
    final static String PREFERENCE_ONLY_ON_THE_HOUR_KEY = "only_on_the_hour";
    final static String PREFERENCE_SLEEP_FROM_KEY = "sleep_from";
    final static String PREFERENCE_SLEEP_TILL_KEY = "sleep_till";
    
    // Only on the hour
    final static boolean ONLY_ON_THE_HOUR_DEFAULT = false;
    
    // Sleep intervals
    // Time is stored as hour * 1000 + minute i.e. 23000 for 11 pm
    final static int SLEEP_FROM_DEFAULT = 0;
    /**
     * Ids handed to showDialog and switched on in onCreateDialog; the two ids must differ so each
     * sleep bound gets its own dialog. Both sleep defaults decode to 0:0.
     */
    final static int SLEEP_FROM_DIALOG_ID = 0;
    final static int SLEEP_TILL_DEFAULT = 0;
    final static int SLEEP_TILL_DIALOG_ID = 1;

    /**
     * Localized chime names shown by the spinner, in CHIME_TYPE_* order; it stays null until
     * onCreate fills it.
     */
    String[] CHIME_TYPE;
    
    // Wrapper class for main activity
    public class SettingsAdapter extends BaseAdapter
    {        
        /**
         * Used by setSleepButtonTextView to open the preferences file again on every relabel.
         */
        public Context mContext;
        public TextView mMediaVolumeTextView;
        public TextView mSleepTextView;
        public Button mSleepFromButton;
        public Button mSleepTillButton;
        public Spinner mChimeTypeSpinner;
        public Button mTestChimeButton;
        public CheckBox mOnlyOnTheHourCheckBox;
        public Button mToggleServiceButton;
        /**
         * Rows of the list in display order: chime row, volume text, on-the-hour checkbox, sleep
         * row. getCount and getView read straight from this list.
         */
        public List<Object> mSettingsControl;
        
        // This class handles chime test and
        // volume settings.
        public SettingsAdapter(Context context)
        {
            mContext = context;
            mSettingsControl = new ArrayList<Object>();
            
            // The listeners below capture this instance and each one commits its own edit.
            SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                                             MODE_PRIVATE);
            // Final copy of the context so the anonymous listeners can build service intents with
            // it.
            final Context fcontext = context;
            
            // Assigned to the outer activity's field, not the adapter's, so that onCreateDialog,
            // which runs later, can hand it to the dialog.
            mFromTimeSetListener = new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                    // Packs the picked time, for example 22:30 becomes 22 * 1000 + 30 = 22030.
                    int newTime = hourOfDay * 1000 + minute;
                    SharedPreferences.Editor preferencesEditor =
                        sharedPreferences.edit();
                    
                    preferencesEditor.putInt(PREFERENCE_SLEEP_FROM_KEY,
                                             newTime);
                    // commit writes synchronously, so the relabel on the next line reads the new
                    // value back from the file.
                    preferencesEditor.commit();
                    // The label is rebuilt from preferences rather than from hourOfDay and minute,
                    // so it shows exactly what was stored.
                    setSleepButtonTextView(mSleepFromButton);
                }
            };
            
            mTillTimeSetListener = new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                    int newTime = hourOfDay * 1000 + minute;
                    SharedPreferences.Editor preferencesEditor =
                        sharedPreferences.edit();
                    
                    preferencesEditor.putInt(PREFERENCE_SLEEP_TILL_KEY,
                                             newTime);
                    preferencesEditor.commit();
                    setSleepButtonTextView(mSleepTillButton);
                }
            };
            
            // Toggle service button
            mToggleServiceButton = (Button)findViewById(R.id.toggle_service_button);
            // The label reflects ClockService's static running flag at the time the adapter is
            // built.
            setToggleServiceTextButton();
            
            mToggleServiceButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The static flag decides whether this click starts or stops the service.
                    // While it runs, the spinner and the test button are made unclickable and are
                    // restored on stop.
                    if (ClockService.mIsServiceRunning == false)
                    {
                        mChimeTypeSpinner.setClickable(false);
                        mTestChimeButton.setClickable(false);

                        Intent i = new Intent(fcontext,
                                              ClockService.class);
                        startService(i);
                    }
                    else
                    {
                        Intent i = new Intent(fcontext,
                                              ClockService.class);
                        stopService(i);

                        mChimeTypeSpinner.setClickable(true);
                        mTestChimeButton.setClickable(true);
                    }
                    
                    // Reads the static flag again to pick the start or stop label.
                    setToggleServiceTextButton();
                }});
            
            // Spinner for chime types
            LinearLayout chimeContainer = new LinearLayout(context);
            chimeContainer.setOrientation(LinearLayout.HORIZONTAL);
            
            mChimeTypeSpinner = new Spinner(context);
            mChimeTypeSpinner.setPrompt(getString(R.string.select_a_chime));
            // A weight of 0.9 against the test button's 0.1 gives the spinner most of the row's
            // width.
            mChimeTypeSpinner.setLayoutParams(
                       new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                     LayoutParams.WRAP_CONTENT,
                                                     0.9f));
            ArrayAdapter<String> spinnerArrayAdapter =
                                    new ArrayAdapter<String>(context,
                                        android.R.layout.simple_spinner_dropdown_item,
                                        CHIME_TYPE);
            mChimeTypeSpinner.setAdapter(spinnerArrayAdapter);
            // Restores the stored index, with Westminster as the default when nothing has been
            // saved yet.
            mChimeTypeSpinner.setSelection(sharedPreferences.getInt(PREFERENCE_CHIME_TYPE_KEY,
                                                                    CHIME_TYPE_DEFAULT));
            
            // Android may also call this for the initial selection on layout, which only rewrites
            // the same index.
            mChimeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView parent, View v, int position, long id)
                {
                    SharedPreferences.Editor preferencesEditor =
                            sharedPreferences.edit();
                    
                    preferencesEditor.putInt(PREFERENCE_CHIME_TYPE_KEY,
                                             position);
                    preferencesEditor.commit();
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {                    
                }
            });

            // Test button
            mTestChimeButton = new Button(context);
            mTestChimeButton.setText(R.string.test);
            mTestChimeButton.setPadding(10, 25, 10, 25);
            mTestChimeButton.setLayoutParams(
                       new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                     LayoutParams.WRAP_CONTENT,
                                                     0.1f));
            mTestChimeButton.setOnClickListener(new View.OnClickListener()
            {
                // Lives in the listener and is reused across clicks. The button is disabled while
                // a chime plays, so a second player is not started over the first.
                MediaPlayer mMediaPlayer;
                
                @Override
                public void onClick(View v)
                {
                    // Plays the stored chime type rather than reading the spinner, which is the
                    // same index because each selection is committed at once.
                    int chimeType = sharedPreferences.getInt(PREFERENCE_CHIME_TYPE_KEY,
                                                             CHIME_TYPE_DEFAULT);
                    switch (chimeType)
                    {
                    case CHIME_TYPE_WESTMINSTER:
                        mMediaPlayer = MediaPlayer.create(fcontext,
                                                          R.raw.westminster_oclock);
                        break;
                    
                    case CHIME_TYPE_AVE_MARIA:
                        mMediaPlayer = MediaPlayer.create(fcontext,
                                                          R.raw.ave_maria_oclock);
                        break;
                        
                    case CHIME_TYPE_BIG_BEN:
                        mMediaPlayer = MediaPlayer.create(fcontext,
                                                          R.raw.big_ben_oclock);
                        break;
                        
                    // An unknown stored index returns before any player exists, so the button
                    // stays enabled.
                    default:
                        return;
                    }
                    
                    // On completion the player is released and the button re-enabled, ready for
                    // the next test.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
                    {  
                        @Override
                        public void onCompletion(MediaPlayer mp) 
                        {  
                            mMediaPlayer.release();
                            mTestChimeButton.setEnabled(true);
                        }  
                    }); 
                    
                    mMediaPlayer.start();
                    // Disabled only after start, and re-enabled by the completion listener above.
                    mTestChimeButton.setEnabled(false);
                }});
            
            chimeContainer.addView(mChimeTypeSpinner);
            chimeContainer.addView(mTestChimeButton);
            // The chime row becomes list item 0.
            mSettingsControl.add(chimeContainer);
            
            // Volume
            mMediaVolumeTextView = new TextView(context);
            
            AudioManager audioManager = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);
            // Shows the current and maximum music stream volume; the same stream is changed by the
            // volume key handlers.
            setMediaVolumeTextView(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mMediaVolumeTextView.setTextSize(20);
            
            mSettingsControl.add(mMediaVolumeTextView);
            
            // Only on the hour
            mOnlyOnTheHourCheckBox = new CheckBox(context);
            mOnlyOnTheHourCheckBox.setText(R.string.only_on_the_hour);
            
            // Restores the saved flag, which is false when nothing has been stored.
            mOnlyOnTheHourCheckBox.setChecked(sharedPreferences.getBoolean(PREFERENCE_ONLY_ON_THE_HOUR_KEY,
                                                                           ONLY_ON_THE_HOUR_DEFAULT));
            mOnlyOnTheHourCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(PREFERENCE_ONLY_ON_THE_HOUR_KEY,
                                      isChecked);
                    editor.commit();
                }
            });
            mSettingsControl.add(mOnlyOnTheHourCheckBox);
            
            // Sleep intervals
            LinearLayout sleepContainer = new LinearLayout(context);
            sleepContainer.setOrientation(LinearLayout.HORIZONTAL);
            
            mSleepTextView = new TextView(context);
            mSleepTextView.setText(R.string.sleep);
            
            // The weights 0.2, 0.4 and 0.4 split the sleep row between the label and the two
            // buttons.
            mSleepTextView.setLayoutParams(
                       new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                     LayoutParams.WRAP_CONTENT,
                                                     0.2f));
            
            mSleepFromButton = new Button(context);
            setSleepButtonTextView(mSleepFromButton);
            
            mSleepFromButton.setLayoutParams(
                       new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                     LayoutParams.WRAP_CONTENT,
                                                     0.4f));
            
            mSleepFromButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // showDialog routes to onCreateDialog with this id.
                    showDialog(SLEEP_FROM_DIALOG_ID);
                }
            });
            
            mSleepTillButton = new Button(context);
            setSleepButtonTextView(mSleepTillButton);
            
            mSleepTillButton.setLayoutParams(
                       new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                     LayoutParams.WRAP_CONTENT,
                                                     0.4f));
            
            mSleepTillButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showDialog(SLEEP_TILL_DIALOG_ID);
                }
            });
            
            sleepContainer.addView(mSleepTextView);
            sleepContainer.addView(mSleepFromButton);
            sleepContainer.addView(mSleepTillButton);
            
            mSettingsControl.add(sleepContainer);
        }
        
        /**
         * Builds HTML so the hint is italic. With volume 7 and maximum 15 it renders the volume
         * string, then ": 7/15", then the hint string in parentheses.
         */
        public void setMediaVolumeTextView(int mediaVolume, int mediaMaxVolume)
        {
            mMediaVolumeTextView.setText(Html.fromHtml(getString(R.string.volume) +
                                                       ": " +
                                                       mediaVolume + "/" +
                                                       mediaMaxVolume + " <i>(" +
                                                       getString(R.string.volume_buttons) +
                                                       ")</i>"));
        }
        
        /**
         * Picks the preference key by comparing the button's identity with mSleepFromButton; any
         * other button is treated as the till button.
         */
        public void setSleepButtonTextView(Button button)
        {
            SharedPreferences sharedPreferences =
                mContext.getSharedPreferences(SHARED_PREFERENCES_NAME,
                                              MODE_PRIVATE);
            String sleepText;
            int sleepTime;
            
            if (button == mSleepFromButton)
            {
                sleepTime = sharedPreferences.getInt(PREFERENCE_SLEEP_FROM_KEY,
                                                     SLEEP_FROM_DEFAULT);
                sleepText = getString(R.string.from);
            }
            else
            {
                sleepTime = sharedPreferences.getInt(PREFERENCE_SLEEP_TILL_KEY,
                                                     SLEEP_TILL_DEFAULT);
                sleepText = getString(R.string.till);
            }
            
            // Decodes the packed time: for 22030, subtracting 22030 % 100 = 30 gives 22000, and
            // dividing by 1000 gives hour 22.
            int hour = sleepTime - sleepTime % 100;
            hour /= 1000;
            
            // The minute is the remainder modulo 100, which works because 1000 is a multiple of
            // 100. It is not zero-padded, so 7:05 is shown as 7:5.
            int minute = sleepTime % 100;
            
            button.setText(sleepText + " " +
                           hour + ":" +
                           minute);
        }
        
        public void setToggleServiceTextButton()
        {
            // Reads the same static flag that the toggle click handler tests.
            if (ClockService.mIsServiceRunning == false)
            {
                mToggleServiceButton.setText(getString(R.string.start));
            }
            else
            {
                mToggleServiceButton.setText(getString(R.string.stop));
            }
        }
        
        @Override
        public int getCount()
        {
            // The row count is fixed once the constructor has filled the list.
            return mSettingsControl.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the boxed position, not the row's view.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Returns the stored control itself and ignores convertView, so each row is always the
            // same live view.
            return (View)mSettingsControl.get(position);
        }
    }
    
    /**
     * Filled in by the SettingsAdapter constructor and read by onCreateDialog; they are null until
     * the adapter exists.
     */
    public TimePickerDialog.OnTimeSetListener mFromTimeSetListener;
    public TimePickerDialog.OnTimeSetListener mTillTimeSetListener;

    public SettingsAdapter mSettingsAdapter;
    public ListView mSettingsListView;
    public TextView mStatusTextView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        // Registers this activity with the service; onDestroy clears the registration.
        ClockService.setFrontEndActivity(this);
        
        // Lock the screen to portrait mode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try
        {
            // If the package lookup fails, onCreate returns here and skips both the version label
            // and building the settings list.
            packageInfo = packageManager.getPackageInfo(
                                getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            return;
        }
            
        TextView programVersionTextView =
                    (TextView)findViewById(R.id.program_version_textview);
        programVersionTextView.setText(packageInfo.versionName);
        
        // Initialize the display elements for service settings
        CHIME_TYPE = new String[] {
         getString(R.string.chime_westminster),
         getString(R.string.chime_ave_maria),
         getString(R.string.chime_big_ben) };
        
        // Must come after CHIME_TYPE is set, because the adapter's constructor reads it.
        mSettingsListView = (ListView)findViewById(R.id.settings_listview);
        mSettingsAdapter = new SettingsAdapter(this);
        mSettingsListView.setAdapter(mSettingsAdapter);
    }
    
    /**
     * Under Android's managed dialogs this runs the first time each id is shown; later showings
     * reuse that dialog and its initial time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        TimePickerDialog dialog;
        switch (id)
        {
        case SLEEP_FROM_DIALOG_ID:
        case SLEEP_TILL_DIALOG_ID:
            int timeOfDay;
            TimePickerDialog.OnTimeSetListener listener;
            SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFERENCES_NAME,
                                                MODE_PRIVATE);
            
            // Both the stored time and the listener are chosen by id, so the from dialog writes
            // only the from key and the till dialog writes only the till key.
            if (id == SLEEP_FROM_DIALOG_ID)
            {
                timeOfDay = sharedPreferences.getInt(PREFERENCE_SLEEP_FROM_KEY,
                                                     SLEEP_FROM_DEFAULT);
                listener = mFromTimeSetListener;
            }
            else
            {
                timeOfDay = sharedPreferences.getInt(PREFERENCE_SLEEP_TILL_KEY,
                                                     SLEEP_TILL_DEFAULT);
                listener = mTillTimeSetListener;
            }
            
            // Uses the same decoding as setSleepButtonTextView: 7045 gives hour 7 and minute 45.
            int hour = timeOfDay - timeOfDay % 100;
            hour /= 1000;
            
            int minute = timeOfDay % 100;
            
            dialog = new TimePickerDialog(this,
                                          listener,
                                          hour,
                                          minute,
                                          true /* 24-hour */);
            break;
            
        default:
            // An unknown id returns null, so no dialog is built for it.
            dialog = null;
            break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the service's reference to this activity when it is destroyed.
        ClockService.setFrontEndActivity(null);
    }
    
    /**
     * The back key is consumed here so that the activity finishes on key up. Each volume key step
     * changes the music stream by one, shows the system volume UI and refreshes the row.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            handled = true;
            break;
            
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                                AudioManager.ADJUST_RAISE,
                                                AudioManager.FLAG_SHOW_UI);
            }
            else
            {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                                AudioManager.ADJUST_LOWER,
                                                AudioManager.FLAG_SHOW_UI);
            }
            
            // This is the same object as mSettingsAdapter, fetched back from the list view.
            SettingsAdapter settingsAdapter =
                (SettingsAdapter)mSettingsListView.getAdapter();
            
            settingsAdapter.setMediaVolumeTextView(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                                                   audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            handled = true;
            break;
        }
        
        return handled;
    }
    
    /**
     * On key up, the volume keys use ADJUST_SAME, which shows the volume UI again without changing
     * the level, then refresh the row.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            // Closes the activity on release of the back key, which onKeyDown already consumed.
            finish();
            handled = true;
            break;
            
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                                AudioManager.ADJUST_SAME,
                                                AudioManager.FLAG_SHOW_UI);
            }
            else
            {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                                AudioManager.ADJUST_SAME,
                                                AudioManager.FLAG_SHOW_UI);
            }
            
            SettingsAdapter settingsAdapter =
                (SettingsAdapter)mSettingsListView.getAdapter();
            
            settingsAdapter.setMediaVolumeTextView(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                                                   audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            handled = true;
            break;
        }
        
        // Returns false for any other key, so the default key handling runs.
        return handled;
    }
}
