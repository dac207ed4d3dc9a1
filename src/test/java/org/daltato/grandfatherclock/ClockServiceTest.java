/*
 * Drives the chime service under Robolectric by moving the wall clock instead of waiting. setClock
 * shifts the default time zone so that local time reads a chosen hour, and start builds the
 * service at that time. chimeAt sets the clock to a chime's due time and runs the next main-looper
 * task. heard then steps the looper one second at a time, matching the one-second length setUp
 * gives every sound, and records which of the six players is playing. Tests write settings to the
 * shared preferences before calling start, and tearDown restores the time zone and the static
 * running flag.
 */
package org.daltato.grandfatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ClockServiceTest
{
    /**
     * Indices into the service's player list, in the order every chime type loads its sounds: the
     * three quarter tunes, the hour tune, then the hour strikes, where the last strike of an hour
     * has its own sound.
     */
    static final int FIRST = 0, SECOND = 1, THIRD = 2, OCLOCK = 3, GONG = 4, LAST_GONG = 5;

    /**
     * Saved before any test moves the default zone, so tearDown can put it back for later tests in
     * the same JVM.
     */
    TimeZone mRealTimeZone = TimeZone.getDefault();
    SharedPreferences mPreferences;
    ServiceController<ClockService> mController;

    @Before
    public void setUp()
    {
        // Tests write chime_type, only_on_the_hour and the sleep bounds here before starting the
        // service.
        mPreferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("GrandfatherClock_Pref", Context.MODE_PRIVATE);
        // Every sound lasts one second; the phone opens none without being told its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // This is static state, so it is cleared before each test.
        ClockService.setFrontEndActivity(null);
    }

    @After
    public void tearDown()
    {
        // setClock changes the JVM-wide default zone, so it must be undone here.
        TimeZone.setDefault(mRealTimeZone);
        // The flag is static and survives the destroyed service object, so it is reset for the
        // next test.
        ClockService.mIsServiceRunning = false;
    }

    /** Puts the local clock at the given time of day by choosing the default time zone. */
    void setClock(int hour, int minute, int second)
    {
        long day = 24 * 3600 * 1000;
        // The wanted time of day minus the current UTC time of day gives the raw offset that makes
        // local time read the wanted time.
        long offset = (hour * 3600 + minute * 60 + second) * 1000L - System.currentTimeMillis() % day;
        // Folds the offset into [-12h, 12h). For example, wanting 02:40 (9,600,000 ms) at 20:00
        // UTC (72,000,000 ms) gives -62,400,000, which folds to +24,000,000, that is UTC plus
        // 6h40.
        offset = Math.floorMod(offset + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int)offset, "clock"));
    }

    /** Starts the service as the screen's Start button does, at the given time of day. */
    ClockService start(int hour, int minute)
    {
        setClock(hour, minute, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClockService.class);
        // create() runs only onCreate, with the same intent the Start button would send;
        // onStartCommand is not called.
        mController = Robolectric.buildService(ClockService.class, intent).create();
        return mController.get();
    }

    /** Sets the clock to when the pending chime falls due and lets it fall due. */
    void chimeAt(int hour, int minute, int second)
    {
        setClock(hour, minute, second);
        // runToNextTask advances the looper's clock to the earliest queued task and runs it, so
        // that task finds the time set just above.
        shadowOf(Looper.getMainLooper()).runToNextTask();
    }

    /** The clock moves on a little while the service starts, so the wait may be a few seconds shorter. */
    void assertNextChimeIn(int seconds)
    {
        // Milliseconds until the earliest task queued on the main looper.
        long millis = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
            - SystemClock.uptimeMillis();
        // An expected value of seconds-2.5 with a delta of 2.5 accepts any wait from seconds-5 to
        // seconds; for 300 that is 295 to 300 s.
        assertEquals(seconds - 2.5, millis / 1000.0, 2.5);
    }

    /**
     * Index of the first playing player, matching the FIRST..LAST_GONG constants, or -1 when all
     * are silent.
     */
    int playing(ClockService service)
    {
        for (int i = 0; i < service.mChimeMediaPlayer.size(); i++)
            if (service.mChimeMediaPlayer.get(i).isPlaying())
                return i;
        return -1;
    }

    /** The sounds heard, one after another, until the service falls silent. */
    List<Integer> heard(ClockService service)
    {
        List<Integer> heard = new ArrayList<Integer>();
        // Stops at the first silence. The cap of 20 ends the loop if sounds never stop, and still
        // leaves room for the 13 sounds of midnight.
        for (int sound = playing(service); sound >= 0 && heard.size() < 20; sound = playing(service))
        {
            heard.add(sound);
            // One second is one sound's length, so each step moves on to the next sound in the
            // sequence.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return heard;
    }

    @Test
    public void chimesTheQuartersAndStrikesTheHours()
    {
        // At 2:40 the next quarter is 2:45, five minutes away.
        ClockService service = start(2, 40);
        assertNextChimeIn(5 * 60);

        chimeAt(2, 45, 0);
        assertEquals(Arrays.asList(THIRD), heard(service));
        chimeAt(3, 0, 0);
        // At three o'clock the hour tune plays, then three strikes, the last one on its own sound.
        assertEquals(Arrays.asList(OCLOCK, GONG, GONG, LAST_GONG), heard(service));
        chimeAt(3, 15, 0);
        assertEquals(Arrays.asList(FIRST), heard(service));
        chimeAt(3, 30, 0);
        assertEquals(Arrays.asList(SECOND), heard(service));
    }

    @Test
    public void eachChimeTypeLoadsItsSixSounds()
    {
        int[][] sounds = {
            { R.raw.westminster_first, R.raw.westminster_second, R.raw.westminster_third,
              R.raw.westminster_oclock, R.raw.westminster_gong, R.raw.westminster_gong_last },
            { R.raw.ave_maria_first, R.raw.ave_maria_second, R.raw.ave_maria_third,
              R.raw.ave_maria_oclock, R.raw.ave_maria_gong, R.raw.ave_maria_gong_last },
            { R.raw.big_ben_first, R.raw.big_ben_second, R.raw.big_ben_third,
              R.raw.big_ben_oclock, R.raw.big_ben_gong, R.raw.big_ben_gong_last } };
        // Rows are indexed by the stored chime_type value, and each row is in FIRST..LAST_GONG
        // order.
        for (int type = 0; type < sounds.length; type++)
        {
            mPreferences.edit().putInt("chime_type", type).commit();
            List<MediaPlayer> players = start(2, 40).mChimeMediaPlayer;
            assertEquals(6, players.size());
            for (int i = 0; i < 6; i++)
                assertEquals(sounds[type][i], shadowOf(players.get(i)).getSourceResId());
            // Destroyed so that the next start builds a fresh service with the next type.
            mController.destroy();
        }
    }

    @Test
    public void firstChimeIsTheUpcomingQuarter()
    {
        ClockService service = start(2, 5);
        // From 2:05 and from 2:20 the next quarter is ten minutes away. The tune played is the one
        // for that quarter, not a fixed opening tune.
        assertNextChimeIn(10 * 60);
        chimeAt(2, 15, 0);
        assertEquals(Arrays.asList(FIRST), heard(service));
        mController.destroy();

        service = start(2, 20);
        assertNextChimeIn(10 * 60);
        chimeAt(2, 30, 0);
        assertEquals(Arrays.asList(SECOND), heard(service));
    }

    @Test
    public void strikesTwelveAtMidnightAndOnceAtOne()
    {
        ClockService service = start(23, 50);
        chimeAt(0, 0, 0);
        List<Integer> strikes = heard(service);
        // Midnight strikes twelve: the hour tune, eleven GONGs and a LAST_GONG, 13 sounds in all.
        assertEquals(13, strikes.size());
        assertEquals(Arrays.asList(OCLOCK, GONG, GONG), strikes.subList(0, 3));
        assertEquals(LAST_GONG, (int)strikes.get(12));
        mController.destroy();

        service = start(0, 50);
        chimeAt(1, 0, 0);
        // At one o'clock the single strike is the last-gong sound, with no plain GONG before it.
        assertEquals(Arrays.asList(OCLOCK, LAST_GONG), heard(service));
    }

    @Test
    public void bigBenStartsItsOclockChimeAt5937()
    {
        mPreferences.edit().putInt("chime_type", MainActivity.CHIME_TYPE_BIG_BEN).commit();
        ClockService service = start(2, 50);
        // Big Ben's hour tune starts 23 s before the hour, so from 2:50 the wait is 9 min 37 s, to
        // 2:59:37; its quarters still fall on the quarter.
        assertNextChimeIn(9 * 60 + 37);

        chimeAt(2, 59, 37);
        assertEquals(Arrays.asList(OCLOCK, GONG, GONG, LAST_GONG), heard(service));
        chimeAt(3, 15, 0);
        assertEquals(Arrays.asList(FIRST), heard(service));
    }

    @Test
    public void onlyOnTheHourSkipsTheQuarters()
    {
        mPreferences.edit().putBoolean("only_on_the_hour", true).commit();
        ClockService service = start(2, 40);

        chimeAt(2, 45, 0);
        // The 2:45 task still runs but plays nothing.
        assertEquals(Arrays.asList(), heard(service));
        chimeAt(3, 0, 0);
        assertEquals(Arrays.asList(OCLOCK, GONG, GONG, LAST_GONG), heard(service));
    }

    @Test
    public void staysSilentInsideTheSleepRange()
    {
        // Sleep bounds are stored as hour * 1000 + minute, so 22000 to 23000 is 22:00 to 23:00,
        // and 2045 is 2:45.
        mPreferences.edit().putInt("sleep_from", 22000).putInt("sleep_till", 23000).commit();
        ClockService service = start(22, 40);
        chimeAt(22, 45, 0);
        assertEquals(Arrays.asList(), heard(service));
        mController.destroy();

        // The range wraps past midnight.
        mPreferences.edit().putInt("sleep_from", 22000).putInt("sleep_till", 6000).commit();
        service = start(0, 40);
        chimeAt(0, 45, 0);
        assertEquals(Arrays.asList(), heard(service));
        mController.destroy();

        // Equal bounds mean no range, even at that very minute.
        mPreferences.edit().putInt("sleep_from", 2045).putInt("sleep_till", 2045).commit();
        service = start(2, 40);
        chimeAt(2, 45, 0);
        assertEquals(Arrays.asList(THIRD), heard(service));
    }

    @Test
    public void callsSilenceTheChimesWhileTheCycleGoesOn()
    {
        TelephonyManager telephony = (TelephonyManager)RuntimeEnvironment.getApplication()
            .getSystemService(Context.TELEPHONY_SERVICE);
        ClockService service = start(2, 50);
        chimeAt(3, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second into the hour chime, the first strike is playing.
        assertEquals(GONG, playing(service));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing silences the sequence at once, and five more seconds of looper time bring none
        // of the remaining strikes back.
        assertEquals(-1, playing(service));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(-1, playing(service));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        chimeAt(3, 15, 0);
        assertEquals(-1, playing(service));
        // During the call the 3:15 chime is silent, but the 3:30 one is still queued 15 minutes
        // on.
        assertNextChimeIn(15 * 60);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        chimeAt(3, 30, 0);
        // Once the phone is idle, the chimes sound again.
        assertEquals(Arrays.asList(SECOND), heard(service));
    }

    @Test
    public void stopReleasesEverything()
    {
        ClockService service = start(2, 40);
        chimeAt(2, 45, 0);
        // A wake lock is held while the service runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        mController.destroy();
        assertFalse(ClockService.mIsServiceRunning);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        for (MediaPlayer player : service.mChimeMediaPlayer)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Duration.ZERO here means no task is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        TelephonyManager telephony = (TelephonyManager)RuntimeEnvironment.getApplication()
            .getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE means the service no longer listens for call state.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
    }
}
