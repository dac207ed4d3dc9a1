/*
 * Keeps a background service that plays grandfather-clock chimes every quarter hour and strikes
 * the hour with one gong per hour. On creation it loads six MediaPlayers for the chosen chime set,
 * holds a partial wake lock, listens for phone calls and schedules the first chime. The Handler
 * runnable checks the current settings, plays the sound for the chime in mNextChime and then calls
 * setNextChime, which advances mNextChime and posts the runnable again. Each on-the-hour chime
 * hands off to a completion listener that chains gongs until mNumGongsRemaining reaches zero.
 */
package org.daltato.grandfatherclock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClockService extends Service
{
	/**
	 * Static so the activity can read it without binding; it is set in onCreate and cleared in
	 * onDestroy, and the activity's toggle button text is refreshed each time.
	 */
	public static boolean mIsServiceRunning = false;
	public static MainActivity mFrontEndActivity = null;

	public List<MediaPlayer> mChimeMediaPlayer;
	//Define constants for array indices
	public final int FIRST_QUATER_SOUND  = 0;
	public final int SECOND_QUATER_SOUND = 1;
	public final int THIRD_QUATER_SOUND  = 2;
	public final int OCLOCK_SOUND        = 3;
	public final int GONG_SOUND          = 4;
	public final int GONG_LAST_SOUND     = 5;
	/**
	 * Chime indices 0 to 3 cycle through setNextChime's modulo 4, so CHIME_OCLOCK is followed by
	 * CHIME_FIRST_QUATER.
	 */
	public final int CHIME_FIRST_QUATER  = 0;
	public final int CHIME_SECOND_QUATER = 1;
	public final int CHIME_THIRD_QUATER  = 2;
	public final int CHIME_OCLOCK        = 3;
	/**
	 * Gongs still to strike for the current hour; set in setNextChime and counted down by
	 * mPlayGongListener.
	 */
	public int mNumGongsRemaining;
	PowerManager.WakeLock mWakeLock;
	TelephonyManager mTelephonyManager;
	PhoneStateListener phoneListener;
	SharedPreferences sharedPreferences;
	@Override
	public IBinder onBind(Intent intent) {return null;}

	public void onCreate()
	{
		super.onCreate();
		mIsServiceRunning = true;
		if (mFrontEndActivity != null)
		{
			mFrontEndActivity.mSettingsAdapter.setToggleServiceTextButton();
		}

		sharedPreferences = getSharedPreferences("GrandfatherClock_Pref", MODE_PRIVATE);

		// A partial wake lock keeps the CPU running while the screen is off, so the delayed chime
		// posts still fire; it is released in onDestroy.
		mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "For chimes");
		mWakeLock.acquire();

		mChimeMediaPlayer = new ArrayList<MediaPlayer>();

		int chimeType = sharedPreferences.getInt("chime_type", MainActivity.CHIME_TYPE_DEFAULT);

		//Set our mChimeMediaPlayers at the very beginning
		switch (chimeType)
		{
		case MainActivity.CHIME_TYPE_WESTMINSTER:
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.westminster_first));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.westminster_second));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.westminster_third));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.westminster_oclock));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.westminster_gong));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.westminster_gong_last));
			break;

		case MainActivity.CHIME_TYPE_AVE_MARIA:
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.ave_maria_first));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.ave_maria_second));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.ave_maria_third));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.ave_maria_oclock));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.ave_maria_gong));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.ave_maria_gong_last));
			break;

		case MainActivity.CHIME_TYPE_BIG_BEN:
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.big_ben_first));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.big_ben_second));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.big_ben_third));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.big_ben_oclock));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.big_ben_gong));
			mChimeMediaPlayer.add(MediaPlayer.create(this, R.raw.big_ben_gong_last));
			break;

		default:
			break;
		}

		//Create a listener that checks for phone calls or phone state changes
		phoneListener = new PhoneStateListener()
		{
			public void onCallStateChanged(int state, String incomingNumber)
			{
				switch (state)
				{
				// Both ringing and an active call break the gong chain by clearing every
				// completion listener, and rewind and pause any sound still playing; errors from
				// individual players are ignored so the loop reaches all of them.
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					for (int i = 0; i< mChimeMediaPlayer.size(); i++)
					{
						try
						{
							mChimeMediaPlayer.get(i).setOnCompletionListener(null);
							if (mChimeMediaPlayer.get(i).isPlaying() == true)
							{
								mChimeMediaPlayer.get(i).seekTo(0);
								mChimeMediaPlayer.get(i).pause();
							}
						}
						catch (Exception e)
						{
						}
					}
					break;
				}
			}
		};

		//Make the telephony manager and listen to it for any incoming calls
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		//Initialize handler
		mHandler = new Handler();

		mPlayChimeTimerTask = new Runnable()
		{
			@Override
			public void run()
			{
				//Before playing sounds we will check to make sure the current time isn't in the sleep range.
				//Additionally if there is a call coming in or in progress we will not play our sounds.
				boolean onlyOnTheHour = sharedPreferences.getBoolean("only_on_the_hour", MainActivity.ONLY_ON_THE_HOUR_DEFAULT);
				// Settings are read on every run, so changes apply from the next chime without
				// restarting the service.
				int sleepFrom = sharedPreferences.getInt("sleep_from", MainActivity.SLEEP_FROM_DEFAULT);
				int sleepTill = sharedPreferences.getInt("sleep_till", MainActivity.SLEEP_TILL_DEFAULT);

				Calendar calCurrent = Calendar.getInstance();

				// Packs the time as hour times 1000 plus minute, e.g. 14:05 becomes 14005, and
				// compares it with the stored sleep bounds.
				int milTime = calCurrent.get(Calendar.HOUR_OF_DAY) * 1000 + calCurrent.get(Calendar.MINUTE);
				boolean isInSleepRange = false;

				//Codes used to figure out if user want the device to sleep
				if (sleepFrom < sleepTill)
				{
					if (milTime >= sleepFrom && milTime <= sleepTill)
					{
						isInSleepRange = true;
					}
				}
				else if (sleepFrom == sleepTill)
				{
					//Equal bounds mean no sleep range
					isInSleepRange = false;
				}
				else //sleepFrom > sleepTill
				{
					//Range wraps past midnight
					if (milTime >= sleepFrom || milTime <= sleepTill)
						isInSleepRange = true;
				}

				//Check for Call State
				int callState = mTelephonyManager.getCallState();
				// A skipped chime still falls through to setNextChime below, so the schedule keeps
				// advancing.
				if ( (onlyOnTheHour && mNextChime != CHIME_OCLOCK) || //Only on the hours settings is set, if not on the oclock chime skip
						callState == TelephonyManager.CALL_STATE_RINGING ||
						callState == TelephonyManager.CALL_STATE_OFFHOOK ||
						isInSleepRange)
				{
					//Don't play anything
				}
				else //Play tune based on CurrentChime
				{
					switch (mNextChime)
					{
					case CHIME_FIRST_QUATER:
						mChimeMediaPlayer.get(FIRST_QUATER_SOUND).start();
						break;
					case CHIME_SECOND_QUATER:
						mChimeMediaPlayer.get(SECOND_QUATER_SOUND).start();
						break;
					case CHIME_THIRD_QUATER:
						mChimeMediaPlayer.get(THIRD_QUATER_SOUND).start();
						break;
					case CHIME_OCLOCK:
						mChimeMediaPlayer.get(OCLOCK_SOUND).start();
						// Attaching the gong listener here means the first gong starts only after
						// the o'clock tune has finished.
						mChimeMediaPlayer.get(OCLOCK_SOUND).setOnCompletionListener(mPlayGongListener);
						break;
					}
				}

				setNextChime();
			}
		};

		mPlayGongListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				int gongID;
				// With 3 gongs due this plays gong (3 to 2), gong (2 to 1), then gong_last (1 to
				// 0), and the listener is removed after the last.
				if (mNumGongsRemaining == 1)
				{
					gongID = GONG_LAST_SOUND;
				}
				else
				{
					gongID = GONG_SOUND;
				}

				mChimeMediaPlayer.get(gongID).start();
				mNumGongsRemaining--;
				if (mNumGongsRemaining > 0)
				{
					// Re-arming the same player makes its own completion trigger the next gong.
					mChimeMediaPlayer.get(gongID).setOnCompletionListener(mPlayGongListener);
				}
				else
				{
					mChimeMediaPlayer.get(gongID).setOnCompletionListener(null);
				}
			}
		};

		// -1 makes the first setNextChime call pick the chime from the current minute rather than
		// stepping from a previous one.
		mNextChime = -1;

		//Schedule the first chime
		setNextChime();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		//Right here we should release all the services objects
		mWakeLock.release();
		// Stops call-state callbacks before the players they touch are released below.
		mTelephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		for (int i = 0; i< mChimeMediaPlayer.size(); i++)
		{
			mChimeMediaPlayer.get(i).stop();
			mChimeMediaPlayer.get(i).release();
		}

		mIsServiceRunning = false;
		if (mFrontEndActivity != null)
			mFrontEndActivity.mSettingsAdapter.setToggleServiceTextButton();

		//Remove pending callback to mPlayChimeTimerTask
		mHandler.removeCallbacks(mPlayChimeTimerTask);
	}

	public Handler mHandler;
	public Runnable mPlayChimeTimerTask;
	public MediaPlayer.OnCompletionListener mPlayGongListener;
	public int mNextChime;

	/**
	 * Advances mNextChime and posts mPlayChimeTimerTask after the delay until that chime's time.
	 * The target is built from the current time with minute, second and millisecond overwritten,
	 * and some cases move it forward an hour first.
	 */
	public void setNextChime()
	{
		int chimeType = sharedPreferences.getInt("chime_type", MainActivity.CHIME_TYPE_DEFAULT);
		//Get the current time from system and set the next chime
		Calendar calCurrent = Calendar.getInstance();
		Calendar calNext = Calendar.getInstance();
		long now = calCurrent.getTimeInMillis();
		if (mNextChime == -1) //First time in pick the chime of the upcoming quarter
		{
			// E.g. at 10:20 the first pick is CHIME_SECOND_QUATER, due at 10:30.
			if 			(calCurrent.get(Calendar.MINUTE) < 15)
				mNextChime = CHIME_FIRST_QUATER;
			else if (calCurrent.get(Calendar.MINUTE) < 30)
				mNextChime = CHIME_SECOND_QUATER;
			else if (calCurrent.get(Calendar.MINUTE) < 45)
				mNextChime = CHIME_THIRD_QUATER;
			else
				mNextChime = CHIME_OCLOCK;
		}
		else
		{
			mNextChime = (mNextChime + 1) % 4;
		}

		switch (mNextChime)
		{
		case CHIME_FIRST_QUATER: //first quarter
		{
			// Reached after the o'clock chime; if it fired at 59:37 the minute is still 59, so the
			// hour must move forward to give the :15 of the next hour.
			if (calNext.get(Calendar.MINUTE) > 30) //the next first quarter is in the next hour
				calNext.add(Calendar.HOUR, 1);
			calNext.set(Calendar.MINUTE, 15);
			calNext.set(Calendar.SECOND, 0);
			calNext.set(Calendar.MILLISECOND, 0);
			break;
		}
		case CHIME_SECOND_QUATER: //second quarter
		{
			calNext.set(Calendar.MINUTE, 30);
			calNext.set(Calendar.SECOND, 0);
			calNext.set(Calendar.MILLISECOND, 0);
			break;
		}
		case CHIME_THIRD_QUATER: //thrid quarter
		{
			calNext.set(Calendar.MINUTE, 45);
			calNext.set(Calendar.SECOND, 0);
			calNext.set(Calendar.MILLISECOND, 0);
			break;
		}
		case CHIME_OCLOCK: //oclock
		{
			// Calendar.HOUR is 0 to 11, so at 2:50 pm it is 2 and three gongs are set for three
			// o'clock; at 11:50 it is 11 and twelve are set.
			mNumGongsRemaining = calNext.get(Calendar.HOUR) + 1;
			if (mNumGongsRemaining == 0)
				mNumGongsRemaining = 12;
			if (chimeType == MainActivity.CHIME_TYPE_BIG_BEN)
			{
				//Big Ben starts its oclock chime at 59:37 of the current hour
				calNext.set(Calendar.MINUTE, 59);
				// Starts the Big Ben tune 23 seconds before the hour, at second 37 of minute 59,
				// still within the current hour, so no hour is added.
				calNext.set(Calendar.SECOND, 60-23);
				calNext.set(Calendar.MILLISECOND, 0);
			}
			else
			{
				// Other chime types ring at minute 0 of the next hour.
				calNext.add(Calendar.HOUR, 1);
				calNext.set(Calendar.MINUTE, 0);
				calNext.set(Calendar.SECOND, 0);
				calNext.set(Calendar.MILLISECOND, 0);
			}
			break;
		}
		}
		long toRingNext = calNext.getTimeInMillis() - now;
		// Removing any earlier post keeps a single pending chime, so repeated calls do not stack
		// timers.
		mHandler.removeCallbacks(mPlayChimeTimerTask);
		mHandler.postDelayed(mPlayChimeTimerTask, toRingNext);
	}

	/**
	 * Lets the activity register itself so onCreate and onDestroy can update its toggle button;
	 * passing null stops those updates.
	 */
	public static void setFrontEndActivity(MainActivity frontEndActivity)
	{
		mFrontEndActivity = frontEndActivity;
	}
}
