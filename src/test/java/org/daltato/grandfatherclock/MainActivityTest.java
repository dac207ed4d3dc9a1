/*
 * Checks the settings screen under Robolectric. open launches it through the package's launch
 * intent and runs it up to resumed; each test then works its widgets through the adapter's fields.
 * Results are read back from the shared preferences, the started or stopped service intents, the
 * audio manager and freshly opened screens. setUp gives every sound a one-second length and
 * records every MediaPlayer created, so the test button's playback can be counted and timed.
 * Preferences written during one open are read by the next, which lets a test show both storing
 * and restoring.
 */
package org.daltato.grandfatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTimePickerDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    SharedPreferences mPreferences;
    /**
     * Filled, in creation order, by the create listener set in setUp.
     */
    List<MediaPlayer> mCreatedPlayers = new ArrayList<MediaPlayer>();

    @Before
    public void setUp()
    {
        mPreferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("GrandfatherClock_Pref", Context.MODE_PRIVATE);
        // Every sound lasts one second; the phone opens none without being told its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mCreatedPlayers.add(player));
    }

    MainActivity open()
    {
        // Goes through the package's launch intent, as the launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("org.daltato.grandfatherclock");
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherOpensTheSettingsScreen()
    {
        MainActivity activity = open();

        assertEquals("Grandfather Clock",
                     ((TextView)activity.findViewById(R.id.program_name_textview)).getText().toString());
        assertEquals("1.0",
                     ((TextView)activity.findViewById(R.id.program_version_textview)).getText().toString());
        assertEquals("Start",
                     ((Button)activity.findViewById(R.id.toggle_service_button)).getText().toString());
        ListView settings = (ListView)activity.findViewById(R.id.settings_listview);
        // The settings list has four rows.
        assertEquals(4, settings.getAdapter().getCount());
    }

    @Test
    public void toggleButtonStartsAndStopsTheService()
    {
        MainActivity activity = open();
        MainActivity.SettingsAdapter settings = activity.mSettingsAdapter;

        settings.mToggleServiceButton.performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ClockService.class.getName(), started.getComponent().getClassName());
        // Once a start has been requested, the chime type and the test button can no longer be
        // clicked.
        assertFalse(settings.mChimeTypeSpinner.isClickable());
        assertFalse(settings.mTestChimeButton.isClickable());

        ServiceController<ClockService> service = Robolectric.buildService(ClockService.class, started).create();
        // The button reads Stop after the service has been created here.
        assertEquals("Stop", settings.mToggleServiceButton.getText().toString());

        settings.mToggleServiceButton.performClick();
        assertEquals(ClockService.class.getName(),
                     shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request, so the service is destroyed by hand. After
        // that the button reads Start and the controls are clickable again.
        service.destroy();
        assertEquals("Start", settings.mToggleServiceButton.getText().toString());
        assertTrue(settings.mChimeTypeSpinner.isClickable());
        assertTrue(settings.mTestChimeButton.isClickable());
    }

    @Test
    public void chosenChimeTypeIsStoredAndRestored()
    {
        open().mSettingsAdapter.mChimeTypeSpinner.setSelection(MainActivity.CHIME_TYPE_BIG_BEN);
        // Idling the main looper lets the posted selection callback run before the preference is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MainActivity.CHIME_TYPE_BIG_BEN, mPreferences.getInt("chime_type", -1));

        // A fresh open shows the stored type instead of the default.
        assertEquals(MainActivity.CHIME_TYPE_BIG_BEN,
                     open().mSettingsAdapter.mChimeTypeSpinner.getSelectedItemPosition());
    }

    @Test
    public void testButtonPlaysTheOclockSoundUntilItEnds()
    {
        mPreferences.edit().putInt("chime_type", MainActivity.CHIME_TYPE_AVE_MARIA).commit();
        Button test = open().mSettingsAdapter.mTestChimeButton;

        test.performClick();
        // Exactly one player is created, for the Ave Maria hour sound.
        assertEquals(1, mCreatedPlayers.size());
        assertEquals(R.raw.ave_maria_oclock, shadowOf(mCreatedPlayers.get(0)).getSourceResId());
        assertTrue(mCreatedPlayers.get(0).isPlaying());
        assertFalse(test.isEnabled());

        // Two seconds cover the one-second sound, after which the button is enabled again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(test.isEnabled());

        // A stored chime type with no sound plays nothing and leaves the button enabled.
        mPreferences.edit().putInt("chime_type", 7).commit();
        test.performClick();
        assertEquals(1, mCreatedPlayers.size());
        assertTrue(test.isEnabled());
    }

    @Test
    public void volumeKeysChangeTheMusicStreamAndTheVolumeRow()
    {
        AudioManager audio = (AudioManager)RuntimeEnvironment.getApplication()
            .getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity activity = open();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // One press, down and up, is one step.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        int raised = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume was set to 5 before opening, so one step up gives 6.
        assertEquals(6, raised);
        // The volume row is refreshed with the new level and the stream's maximum.
        assertEquals("Volume: " + raised + "/" + max + " (use the volume buttons)",
                     activity.mSettingsAdapter.mMediaVolumeTextView.getText().toString());

        // Only a key-down is sent here, and the volume still drops, so the change happens on
        // key-down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        int lowered = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(lowered < raised);
        assertEquals("Volume: " + lowered + "/" + max + " (use the volume buttons)",
                     activity.mSettingsAdapter.mMediaVolumeTextView.getText().toString());
    }

    @Test
    public void onlyOnTheHourIsStoredAndRestored()
    {
        open().mSettingsAdapter.mOnlyOnTheHourCheckBox.performClick();
        assertTrue(mPreferences.getBoolean("only_on_the_hour", false));
        MainActivity reopened = open();
        assertTrue(reopened.mSettingsAdapter.mOnlyOnTheHourCheckBox.isChecked());

        reopened.mSettingsAdapter.mOnlyOnTheHourCheckBox.performClick();
        // Reading with a default of true shows that false was actually written, not just left
        // missing.
        assertFalse(mPreferences.getBoolean("only_on_the_hour", true));
    }

    @Test
    public void sleepButtonsPickAndStoreTheirTimes()
    {
        mPreferences.edit().putInt("sleep_from", 22030).commit();
        MainActivity.SettingsAdapter settings = open().mSettingsAdapter;
        // 22030 is 22:30 in the hour * 1000 + minute form.
        assertEquals("From 22:30", settings.mSleepFromButton.getText().toString());

        settings.mSleepFromButton.performClick();
        pickTime(22, 30, 23, 45);
        assertEquals(23045, mPreferences.getInt("sleep_from", 0));
        assertEquals("From 23:45", settings.mSleepFromButton.getText().toString());

        settings.mSleepTillButton.performClick();
        // No sleep_till is stored, so the dialog opens at 0:00.
        pickTime(0, 0, 7, 5);
        assertEquals(7005, mPreferences.getInt("sleep_till", 0));
        // Minutes are shown without a leading zero, so 7:05 reads 7:5.
        assertEquals("Till 7:5", settings.mSleepTillButton.getText().toString());
    }

    /**
     * Checks that the newest dialog is a 24-hour picker preset to the given time, then sets the
     * new time and confirms it.
     */
    void pickTime(int presetHour, int presetMinute, int hour, int minute)
    {
        TimePickerDialog dialog = (TimePickerDialog)ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadow = shadowOf(dialog);
        assertTrue(shadow.getIs24HourView());
        assertEquals(presetHour, shadow.getHourOfDay());
        assertEquals(presetMinute, shadow.getMinute());
        dialog.updateTime(hour, minute);
        // The positive button is what stores the time and relabels the button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void backKeyClosesTheScreen()
    {
        MainActivity activity = open();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Key-down alone does not close the screen; it finishes on key-up.
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
