package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VoiceTimeSignalService extends Service {

	private boolean		mbVoiceTimeSignal 				= true;		// speak a time signal voice if true
	private int			mTimeSignalSound				= 0;		// time signal sound kind
	private int			mTimeSignalTail					= 3;		// tail attached to the spoken time
	private int			mTimeSignalSoundCount			= 1;		// time signal sound count
	private boolean		mbTimeSignalSpeakHalfHour		= false;	// speak a time signal even x:30
	private boolean		mbTimeSignalSpecify30minSound	= false;	// specify the time signal voice in 30 minute
	private int			mTimeSignal30minSound			= 1;		// time signal sound kind in 30min
	private boolean		mbTimeSignalVolumeControl		= false;	// control the time signal volume by setting value
	private int			mTimeSignalSetVolume			= 1;		// number of volume to time signal
	private boolean		mbTimeSignalStopByScreenOnOff	= false;	// stop the time signal voice when the screen has just turned on or off
	private boolean		mbTimeSignal30Pronunciation		= false;	// pronounce a "30" in 30 min mode if true
	private boolean		mbTimeSignalLed 				= true;		// flash a led at every time signal
	private int			mTimeSignalLedColor				= 2;		// hue of led at every time signal
	private boolean		mbTimeSignalLed_30				= true;		// flash a led even x:30
	private int			mTimeSignalLedColor_30			= 6;		// hue of led even x:30
	private boolean		mbTimeSignalScrTurnOn			= false;	// turn on the screen at every time signal time
	private boolean		mbTimeSignalScrTurnOn_30		= false;	// turn on the screen even x:30
	private int			mTimeSignalShowClock			= 1;		// display the analog clock at every time signal
	private int			mTimeSignalShowClock_30			= 1;		// display the analog clock even x:30
	private int			mTimeFormat						= 12;		// time format
	private int			mShowClockTime					= 5;		// time to display the clock
	private int			mShowClockTransparency			= 0;		// clock transparency
	private int			mSpeakCodeInSilentMode			= 0;		// how to speak the time signal when the silent mode

	private boolean		mbSpeakWhileUsingPhone			= false;	// speak time voice while using phone
	private int			mZeroPronunciation				= 0;		// how to pronounce a zero

	private boolean		mbVibOnVibMode					= true;		// vibrate instead of sound in vibration mode

	private Thread		mTimeWavPlayThread				= null;
	private Object		mTimeWavPlayThreadLockObject	= new Object();
	
	
	private int			mPhoneState						= 0;		// TelephonyManager state
	private boolean		mbSelfScreenTurnedOn			= false;

	private Object		mParameterLockObject			= new Object();
	private Object		mPlayWav_LockObject				= new Object();

	private void SpeakTimeSignalProc(final Context context, int iMode, final int iHour, final int iMinute, final int iAmPm) {
		boolean bTmp_VoiceTimeSignal;
		int iTmpSoundID;
		int iStreamType = AudioManager.STREAM_MUSIC;
		int iTmp_SpeakCodeInSilentMode;
		int iTmpPhoneState;
		boolean bScrTurnOn;
		final boolean	fbSpeakWhileUsingPhone;
		boolean bTmp_TimeSignalSpeakHalfHour;
		boolean bTmp_TimeSignalSpecify30minSound;
		int iTmp_TimeSignalSound;
		int iTmp_TimeSignal30minSound;
		boolean bTmp_TimeSignalVolumeControl;
		int iTmp_TimeSignalSetVolume;
		boolean bTmp_TimeSignalStopByScreenOnOff;
		boolean bTmp_TimeSignal30Pronunciation;
		boolean bTmp_VibOnVibMode;
		final boolean 	fbTurnOnLed;
		final int		fLedColor;
		final int		fShowClock;
		final int		fShowClockTime;
		final int		fShowClockTransparency;
		long lVibLength;

		VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);

		// copy parametres for multi threading
		synchronized (mParameterLockObject) {
			bTmp_VoiceTimeSignal = mbVoiceTimeSignal;
			iTmp_SpeakCodeInSilentMode = mSpeakCodeInSilentMode;
			iTmpPhoneState = mPhoneState;
			fbSpeakWhileUsingPhone = mbSpeakWhileUsingPhone;
			bTmp_TimeSignalSpeakHalfHour = mbTimeSignalSpeakHalfHour;
			bTmp_TimeSignalSpecify30minSound = mbTimeSignalSpecify30minSound;
			iTmp_TimeSignalSound = mTimeSignalSound;
			iTmp_TimeSignal30minSound = mTimeSignal30minSound;
			bTmp_TimeSignalVolumeControl = mbTimeSignalVolumeControl;
			iTmp_TimeSignalSetVolume = mTimeSignalSetVolume;
			bTmp_TimeSignalStopByScreenOnOff = mbTimeSignalStopByScreenOnOff;
			bTmp_TimeSignal30Pronunciation = mbTimeSignal30Pronunciation;
			bTmp_VibOnVibMode = mbVibOnVibMode;
			fShowClockTime = mShowClockTime;
			fShowClockTransparency = mShowClockTransparency;
		}

		// Nothing happens when the voice signal is off, or when a call is active and speaking
		// during calls is not allowed.
		if ((bTmp_VoiceTimeSignal == true) && ((iTmpPhoneState == TelephonyManager.CALL_STATE_IDLE) || (fbSpeakWhileUsingPhone == true))) {
			iTmpSoundID = iTmp_TimeSignalSound;
			boolean bAddPre3SecSound = false;
			boolean bVibrateOnly = false;
			// At x:30 with half-hour signals off, this returns before any LED, vibration or clock
			// action.
			if (Is30minuteForJustTimeSignal(iMinute) == true) {
				if (bTmp_TimeSignalSpeakHalfHour == false)
					return;
				if (bTmp_TimeSignalSpecify30minSound == true)
					iTmpSoundID = iTmp_TimeSignal30minSound;
				synchronized (mParameterLockObject) {
					fbTurnOnLed = mbTimeSignalLed_30;
					fLedColor = mTimeSignalLedColor_30;
					// The vibration length is used only in vibrate-only mode: 250 ms at x:30, 500
					// ms on the hour.
					lVibLength = 250;
					bScrTurnOn = mbTimeSignalScrTurnOn_30;
					fShowClock = mTimeSignalShowClock_30;
				}
			} else {
				synchronized (mParameterLockObject) {
					fbTurnOnLed = mbTimeSignalLed;
					fLedColor = mTimeSignalLedColor;
					lVibLength = 500;
					bScrTurnOn = mbTimeSignalScrTurnOn;
					fShowClock = mTimeSignalShowClock;
				}
				// Mode 15 adds the 3-second pre-sound, and only for on-the-hour signals.
				if (iMode == 15)
					bAddPre3SecSound = true;
			}

			final int fHour = iHour;
			final int fMinute = iMinute;
			int iTmpTimeFormat;
			int iTmpTimeSignalTail;
			int iTmpTimeSignalSoundCount;
			int iTmpZeroPronunciation;
			synchronized (mParameterLockObject) {
				iTmpTimeFormat = mTimeFormat;
				iTmpTimeSignalTail = mTimeSignalTail;
				iTmpTimeSignalSoundCount = mTimeSignalSoundCount;
				iTmpZeroPronunciation = mZeroPronunciation;
			}
			// Sound IDs of 101 and up are vibration patterns. This path plays them without
			// checking the ringer mode.
			if (iTmpSoundID >= 101) {	// time signal vibration
				if (bAddPre3SecSound == true)
					this.ThreadSleep(3000);
				List<Long> timeVibList = CreateTimeSignalVibList(iTmpSoundID, iHour, iMinute, iTmpTimeSignalSoundCount);
				if (timeVibList.size() > 0) {
					// wait for the other thread has completed because of vibrate
					Thread TimeWavPlayThread;
					synchronized (mTimeWavPlayThreadLockObject) {
						TimeWavPlayThread = mTimeWavPlayThread;
					}
					// Busy-wait in 100 ms steps until the previous playback thread clears
					// mTimeWavPlayThread, so two signals never vibrate at once.
					while (TimeWavPlayThread != null){
						VoiceTimeSignalService.this.ThreadSleep(100);
						synchronized (mTimeWavPlayThreadLockObject) {
							TimeWavPlayThread = mTimeWavPlayThread;
						}
					}
					// The thread gets its own copy because timeVibList is cleared right after the
					// thread starts.
					final List<Long> ftimeVibList = new ArrayList<Long>(timeVibList);
					final Context fcontext = context;
					final boolean fbScrTurnOn = bScrTurnOn;
					mTimeWavPlayThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Gives the playback thread a Looper for any callee that needs one.
							Looper.prepare();
							// Playback bodies run one at a time under mPlayWav_LockObject.
							synchronized (mPlayWav_LockObject) {
								if (fbScrTurnOn == true)
									synchronized (mParameterLockObject) {
										// Set only while this service itself turns the screen on,
										// and cleared once the signal ends.
										mbSelfScreenTurnedOn = true;
									}
								boolean bShowClock = GetActualShowClockAction(fbScrTurnOn, fShowClock);
								if (fbTurnOnLed == true)
									TurnOnLedLight(fcontext, fLedColor);
								// Every path that takes this wake lock releases it before it ends;
								// keep that pairing when adding early exits.
								PowerManager.WakeLock	TimeWavPlayWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-TimeWavPlayWakeLock", fbScrTurnOn);
								if (bShowClock)
									DisplayAnalogClock(fcontext, fHour, fMinute, fShowClockTime, fShowClockTransparency, false);
								PlayTimeVibrate(fcontext, ftimeVibList, fbSpeakWhileUsingPhone);
								ftimeVibList.clear();
								if (fbTurnOnLed == true)
									TurnOffLedLight(fcontext);
								if (fbScrTurnOn == true)
									synchronized (mParameterLockObject) {
										mbSelfScreenTurnedOn = false;
									}

								LocalReleaseCPUPowerOn(TimeWavPlayWakeLock);
								// The field is cleared only after the LED, screen flag and wake
								// lock are undone; that release is what lets a waiting signal go
								// on.
								if (mTimeWavPlayThread != null) {
									mTimeWavPlayThread.interrupt();
									synchronized (mTimeWavPlayThreadLockObject) {
										mTimeWavPlayThread = null;
									}
								}
							}
						}
					});
					mTimeWavPlayThread.start();
				}
				timeVibList.clear();
			} else {
				// check the sound mode
				AudioManager AudioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				if (AudioMan != null) {
					int iSilentMode = AudioMan.getRingerMode();
					if (iSilentMode == AudioManager.RINGER_MODE_VIBRATE) {
						// In vibrate mode, silent-mode codes 1 and 3 fall through to normal
						// speech. Other codes get a vibration when mbVibOnVibMode is set, and only
						// the LED and clock when it is not.
						if ((iTmp_SpeakCodeInSilentMode != 3) && (iTmp_SpeakCodeInSilentMode != 1)) {
							if (bTmp_VibOnVibMode != true) {
								// no vibration in vibration mode: only the LED and the clock
								if (bAddPre3SecSound == true)
									this.ThreadSleep(3000);
								// This branch runs on the calling thread and does not wait for a
								// running playback thread.
								if (bScrTurnOn == true)
									synchronized (mParameterLockObject) {
										mbSelfScreenTurnedOn = true;
									}
								boolean bShowClock = GetActualShowClockAction(bScrTurnOn, fShowClock);
								if (fbTurnOnLed == true)
									TurnOnLedLight(context, fLedColor);


								PowerManager.WakeLock TimeWavPlayWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-TimeWavPlayWakeLock", bScrTurnOn);
								if (bShowClock)
									DisplayAnalogClock(context, iHour, iMinute, fShowClockTime, fShowClockTransparency, false);
								if (fbTurnOnLed == true) {
									// Keeps the LED lit for 1 s before turning it off.
									this.ThreadSleep(1000);
									TurnOffLedLight(context);
								}
								if (bScrTurnOn == true)
									synchronized (mParameterLockObject) {
										mbSelfScreenTurnedOn = false;
									}
								LocalReleaseCPUPowerOn(TimeWavPlayWakeLock);
								return;
							}
							bVibrateOnly = true;
						}
					} else if ((iSilentMode == AudioManager.RINGER_MODE_SILENT) && (iTmp_SpeakCodeInSilentMode != 3)) {
						// silent mode: only the LED and the clock
						if (bAddPre3SecSound == true)
							this.ThreadSleep(3000);
						if (bScrTurnOn == true)
							synchronized (mParameterLockObject) {
								mbSelfScreenTurnedOn = true;
							}
						boolean bShowClock = GetActualShowClockAction(bScrTurnOn, fShowClock);
						if (fbTurnOnLed == true)
							TurnOnLedLight(context, fLedColor);
						PowerManager.WakeLock TimeWavPlayWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-TimeWavPlayWakeLock", bScrTurnOn);
						if (bShowClock)
							DisplayAnalogClock(context, iHour, iMinute, fShowClockTime, fShowClockTransparency,false);
						if (fbTurnOnLed == true) {
							this.ThreadSleep(1000);
							TurnOffLedLight(context);
						}
						if (bScrTurnOn == true)
							synchronized (mParameterLockObject) {
								mbSelfScreenTurnedOn = false;
							}
						LocalReleaseCPUPowerOn(TimeWavPlayWakeLock);
						return;
					}

					final boolean	fbTimeSignalVolumeControl = bTmp_TimeSignalVolumeControl;
					// -1 means the stream volume is left as it is.
					int iVolume = -1;
					if (fbTimeSignalVolumeControl == true) {
						iVolume = iTmp_TimeSignalSetVolume;
						int TmpVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
						// Clamp the chosen volume to the stream maximum, e.g. setting 20 with a
						// maximum of 15 gives 15. A maximum of 0 or less leaves the setting
						// unchanged.
						if ((TmpVolume > 0) && (iVolume > TmpVolume))
							iVolume = TmpVolume;
					}

					// speak time signal voice
					List<Integer> timeWavList = new ArrayList<Integer>();
					timeWavList.clear();
					timeWavList = CreateTimeSignalWavList(iTmpSoundID, iHour, iMinute, iAmPm, iTmpTimeFormat, iTmpTimeSignalTail, iTmpTimeSignalSoundCount, iTmpZeroPronunciation, bTmp_TimeSignal30Pronunciation);
					// The pre-sound goes at the head of the list so it plays before the time.
					if (bAddPre3SecSound == true)
						timeWavList.add(0, VoiceTimeSignalLib.getTimeSignalPre3SecSoundResource(1));

					// An empty list starts no thread, so no LED, clock or screen action happens
					// either.
					if(timeWavList.size() > 0) {
						// wait for the other thread has completed
						Thread TimeWavPlayThread;
						synchronized (mTimeWavPlayThreadLockObject) {
							TimeWavPlayThread = mTimeWavPlayThread;
						}
						// Same 100 ms wait as the vibration path, so a new voice list never starts
						// while an earlier one is still playing.
						while (TimeWavPlayThread != null){
							VoiceTimeSignalService.this.ThreadSleep(100);
							synchronized (mTimeWavPlayThreadLockObject) {
								TimeWavPlayThread = mTimeWavPlayThread;
							}
						}
						// The thread gets its own copy because timeWavList is cleared right after
						// the thread starts.
						final List<Integer> ftimeWavList = new ArrayList<Integer>(timeWavList);
						final Context fcontext = context;
						final int fiVolume = iVolume;
						final boolean	fbTimeSignalStopByScreenOnOff = bTmp_TimeSignalStopByScreenOnOff;
						final int fiSpeakCodeInSilentMode = iTmp_SpeakCodeInSilentMode;
						final boolean fbVibrateOnly = bVibrateOnly;
						final long	flVibLength = lVibLength;
						final boolean fbScrTurnOn = bScrTurnOn;
						final int fStreamType = iStreamType;
						final boolean fbAddPre3SecSound = bAddPre3SecSound;
						mTimeWavPlayThread = new Thread(new Runnable() {
							@Override
							public void run() {
								Looper.prepare();
								synchronized (mPlayWav_LockObject) {
									// Vibrate-only never plays the list, so sleeping 3 s takes the
									// place of the pre-sound.
									if (fbVibrateOnly == true) {
										if (fbAddPre3SecSound == true)
											ThreadSleep(3000);
									}
									if (fbScrTurnOn == true)
										synchronized (mParameterLockObject) {
											mbSelfScreenTurnedOn = true;
										}
									boolean bShowClock = GetActualShowClockAction(fbScrTurnOn, fShowClock);
									if (fbTurnOnLed == true)
										TurnOnLedLight(fcontext, fLedColor);

									PowerManager.WakeLock TimeWavPlayWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-TimeWavPlayWakeLock", fbScrTurnOn);
									if (bShowClock)
										DisplayAnalogClock(fcontext, fHour, fMinute, fShowClockTime, fShowClockTransparency, fbAddPre3SecSound);
									if (fbVibrateOnly == false)
										PlayTimeWavList(fcontext, ftimeWavList, fbTimeSignalVolumeControl, fiVolume, fbSpeakWhileUsingPhone, fbTimeSignalStopByScreenOnOff, fiSpeakCodeInSilentMode, fStreamType);
									else {
										// The 1 s sleep keeps the LED lit for at least a second
										// after the vibration.
										VibrateOnVibeMode(fcontext, flVibLength);
										ThreadSleep(1000);
									}
									ftimeWavList.clear();
									if (fbTurnOnLed == true)
										TurnOffLedLight(fcontext);
									if (fbScrTurnOn == true)
										synchronized (mParameterLockObject) {
											mbSelfScreenTurnedOn = false;
										}
									LocalReleaseCPUPowerOn(TimeWavPlayWakeLock);
									if (mTimeWavPlayThread != null) {
										mTimeWavPlayThread.interrupt();
										synchronized (mTimeWavPlayThreadLockObject) {
											mTimeWavPlayThread = null;
										}
									}
								}
							}
						});
						mTimeWavPlayThread.start();
					}
					timeWavList.clear();
				}
			}
		}
	}

	/**
	 * Notification id 1000 is shared with TurnOffLedLight. ledOffMS 0 keeps the LED steadily on
	 * instead of blinking.
	 */
	private void TurnOnLedLight(Context context, int iColor) {
		NotificationManager notifManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notifManager == null)
			return;

		Notification notification = null;
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			try {
				notification = builder.build();
			} catch (NoSuchMethodError e) {
				notification = new Notification();
			}
		} catch (Exception e) {
			notification = new Notification();
		}
		if (notification != null) {
			notification.ledARGB = VoiceTimeSignalLib.GetColorFromColorCodeForLED(iColor);
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledOnMS = 1000;
			notification.ledOffMS = 0;

			// Issue the notification with the notification manager.
			notifManager.notify(1000, notification);
		}
	}

	/**
	 * Cancels the LED notification posted under id 1000.
	 */
	private void TurnOffLedLight(Context context) {
		NotificationManager notifManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notifManager != null)
			notifManager.cancel(1000);
	}
	
	private void VibrateOnVibeMode(Context context, long lVibTime) {
		// vibrator
		Vibrator vib= (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vib != null) {
			// Durations of 0 or less do not vibrate.
			if (lVibTime > 0)
				vib.vibrate(lVibTime);
		}
	}

	/**
	 * Calls PrepareTimeSignal unless it is within the first 15 seconds of x:00 or x:30. For
	 * example, 10:30:20 calls it and 10:30:10 does not.
	 */
	private void SpeakTimeSignalAdjustment(Context context) {
		// check the time signal again to correct an error
		boolean bNeedAsjustment = false;
		Date Now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Now);
		int iCurMinute = calendar.get(Calendar.MINUTE);
		int iCurSec = calendar.get(Calendar.SECOND);
		if ((iCurMinute != 0) && (iCurMinute != 30))
			bNeedAsjustment = true;
		else {
			// there is the time signal time, check the second of auto time signal has already played.
			if (iCurSec > 15)
				bNeedAsjustment = true;
		}
		if (bNeedAsjustment == true)
			PrepareTimeSignal(context);
	}

	/**
	 * Calls PrepareTimeSignalPre3Sec unless the minute is 59 or 0 and the second is 57 or later or
	 * 12 or earlier. For example, 10:59:58 and 11:00:05 do not call it, while 10:59:30 does.
	 */
	private void SpeakTimeSignalPre3SecAdjustment(Context context) {
		// check the time signal pre 3 seconds voice again to correct an error
		boolean bNeedAsjustment = false;
		Date Now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Now);
		int iCurMinute = calendar.get(Calendar.MINUTE);
		int iCurSec = calendar.get(Calendar.SECOND);
		if ((iCurMinute != 59) && (iCurMinute != 0))
			bNeedAsjustment = true;
		else if ((iCurSec >= 57) || (iCurSec <= 12))
			bNeedAsjustment = false;
		else
			bNeedAsjustment = true;
		if (bNeedAsjustment == true)
			PrepareTimeSignalPre3Sec(context);
	}
}
