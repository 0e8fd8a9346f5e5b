package jp.gr.java_conf.matchama.VoiceTimeSignal;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class VoiceTimeSignalService extends Service{

	private Context mContext = null;
	private boolean mbJapaneseLocale = true;

	private Object mParameterLockObject = new Object();

	private static Method mSetExact = null;
	private static Method mSetExactAndAllowWhileIdle = null;

	private boolean mServiceStarted = false;

	private boolean mbVoiceTimeSignal = true;
	private boolean mbSpeakTimeAtScreenOn = false;
	private boolean mbSpeakTimeByMediaButton = false;
	private boolean mbSpeakTimeByDeviceShake = false;
	private int mTimeSignalSound = 0;
	private int mTimeSignalTail = 3;
	private int mTimeSignalSoundCount = 1;
	private boolean mbTimeSignalSpeakHalfHour = false;
	private boolean mbTimeSignalSpecify30minSound = false;
	private int mTimeSignal30minSound = 1;
	private boolean mbTimeSignalVolumeControl = false;
	private int mTimeSignalSetVolume = 1;
	private boolean mbTimeSignalStopByScreenOnOff = false;
	private boolean mbTimeSignal30Pronunciation = false;
	private boolean mbTimeSignalPre3Sec = false;
	private boolean mbTimeSignalLed = true;
	private int mTimeSignalLedColor = 2;
	private boolean mbTimeSignalLed_30 = true;
	private int mTimeSignalLedColor_30 = 6;
	private boolean mbTimeSignalScrTurnOn = false;
	private boolean mbTimeSignalScrTurnOn_30 = false;
	private int mTimeSignalShowClock = 1;
	private int mTimeSignalShowClock_30 = 1;
	private int mSpeakTimeTail = 1;
	private boolean mbSpeakTimeVolumeControl = false;
	private int mSpeakTimeSetVolume = 1;
	private boolean mbSpeakTimeShowClock = false;
	private int mSpeakTimeMbTail = 1;
	private boolean mbSpeakTimeMbVolumeControl = false;
	private int mSpeakTimeMbSetVolume = 1;
	private boolean mbSpeakTimeMbShowClock = false;
	private int mSpeakTimeMbButtonCode = 106;
	private int mSpeakTimeMbPriority = 1;
	private boolean mbSpeakTimeMbHeadSetPlug = false;
	private int mSpeakTimeDsTail = 1;
	private boolean mbSpeakTimeDsVolumeControl = false;
	private int mSpeakTimeDsSetVolume = 1;
	private boolean mbSpeakTimeDsShowClock = false;
	private int mSpeakTimeDsShakeLevel = 11;
	private int mSpeakTimeAsTail = 1;
	private boolean mbSpeakTimeAsVolumeControl = false;
	private int mSpeakTimeAsSetVolume = 1;
	private int mTimeFormat = 12;
	private int mShowClockTime = 5;
	private int mShowClockTransparency = 0;
	private int mSpeakCodeInSilentMode = 0;
	private boolean mbSpeakWhileUsingPhone = false;
	private boolean mbSpeakChoudoVoice = true;
	private int mZeroPronunciation = 0;
	private boolean mbVibOnVibMode = true;
	private int mAudioFocus = 0;
	private int mForegroundService = -1;
	private boolean[] mbSoundStopFlagTable = new boolean[10];
	private Object mSoundStopFlagObject = new Object();



	@SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId){
		boolean bScreen = false;
		PowerManager.WakeLock localWakeLock = LocalWakeLockCPUPowerOn(getApplicationContext(), "VoiceTimeSignal-ServiceWakeLock", bScreen);
		int iStreamType = AudioManager.STREAM_MUSIC;
		int iServiceTrigger = 1;
		// A null intent, as after a sticky restart, is treated as trigger 1.
		if(intent != null) iServiceTrigger = intent.getIntExtra("PARAM_SERVICE_TRIGGER", 1);

		boolean bServiceStarted;
		// The started flag is read under the parameter lock. Preferences are loaded only once per
		// service instance; later changes arrive through trigger 9.
		synchronized (mParameterLockObject) {
			bServiceStarted = mServiceStarted;
		}

		if(! bServiceStarted){
			synchronized (mParameterLockObject) {
				mContext = this;
				mServiceStarted = true;

				SharedPreferences pref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
				mbVoiceTimeSignal = pref.getBoolean("Pref_VoiceTimeSignal", true);
				mbSpeakTimeAtScreenOn = pref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
				mbSpeakTimeByMediaButton = pref.getBoolean("Pref_SpeakTimeByMediaButton", false);
				if(mbSpeakTimeByMediaButton == true) registerMediaButtonReceiver();
				mbSpeakTimeByDeviceShake = pref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
				mbSpeakTimeByDeviceShake = pref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
				mSpeakTimeDsShakeLevel = pref.getInt("Pref_SpeakTime_Ds_ShakeLevel", 11);
				if(mbSpeakTimeByDeviceShake == true) RegisterShakeSensors(mContext, mSpeakTimeDsShakeLevel); else UnregisterShakeSensors(mContext);

				// The stream's maximum volume is the default for every stored volume and the upper
				// bound for the clamps below.
				int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(mContext, iStreamType);
				mTimeSignalSound = pref.getInt("Pref_TimeSignal_Sound", 0);
				mTimeSignalTail = pref.getInt("Pref_TimeSignal_Tail", 3);
				mTimeSignalSoundCount = pref.getInt("Pref_TimeSignal_SoundCount", 1);
				mbTimeSignalSpeakHalfHour = pref.getBoolean("Pref_TimeSignal_SpeakHalfHour", false);
				mbTimeSignalSpecify30minSound = pref.getBoolean("Pref_TimeSignal_Specify30minsound", false);
				mTimeSignal30minSound = pref.getInt("Pref_TimeSignal_30minsound", 1);
				mbTimeSignal30Pronunciation = pref.getBoolean("Pref_TimeSignal_30pronunciation", false);
				mbTimeSignalVolumeControl = pref.getBoolean("Pref_TimeSignal_VolumeControl", false);
				mTimeSignalSetVolume = pref.getInt("Pref_TimeSignal_SetVolume", iMaxVolume);
				// The clamp applies only when a positive maximum is known. A stored 15 with a
				// maximum of 7 becomes 7; with a maximum of 0 the stored value is kept.
				if(iMaxVolume > 0) if(mTimeSignalSetVolume > iMaxVolume) mTimeSignalSetVolume = iMaxVolume;
				mbTimeSignalPre3Sec = pref.getBoolean("Pref_TimeSignal_Pre3Sec", false);
				mbTimeSignalLed = pref.getBoolean("Pref_TimeSignal_Led", true);
				mTimeSignalLedColor = pref.getInt("Pref_TimeSignal_LedColor", 2);
				mbTimeSignalLed_30 = pref.getBoolean("Pref_TimeSignal_Led30", true);
				mTimeSignalLedColor_30 = pref.getInt("Pref_TimeSignal_LedColor30", 6);
				mbTimeSignalScrTurnOn = pref.getBoolean("Pref_TimeSignal_ScrTurnOn", false);
				mbTimeSignalScrTurnOn_30 = pref.getBoolean("Pref_TimeSignal_ScrTurnOn30", false);
				mTimeSignalShowClock = pref.getInt("Pref_TimeSignal_ShowClock", 1);
				mTimeSignalShowClock_30 = pref.getInt("Pref_TimeSignal_ShowClock30", 1);
				mbTimeSignalStopByScreenOnOff = pref.getBoolean("Pref_TimeSignal_StopByScreenOnOff", false);

				mSpeakTimeTail = pref.getInt("Pref_SpeakTime_Tail", 1);
				mbSpeakTimeVolumeControl = pref.getBoolean("Pref_SpeakTime_VolumeControl", false);
				mSpeakTimeSetVolume = pref.getInt("Pref_SpeakTime_SetVolume", iMaxVolume);
				if(iMaxVolume > 0) if(mSpeakTimeSetVolume > iMaxVolume) mSpeakTimeSetVolume = iMaxVolume;
				mbSpeakTimeShowClock = pref.getBoolean("Pref_SpeakTime_ShowClock", false);

				mSpeakTimeMbTail = pref.getInt("Pref_SpeakTime_Mb_Tail", 1);
				mbSpeakTimeMbVolumeControl = pref.getBoolean("Pref_SpeakTime_Mb_VolumeControl", false);
				mSpeakTimeMbSetVolume = pref.getInt("Pref_SpeakTime_Mb_SetVolume", iMaxVolume);
				if(iMaxVolume > 0) if(mSpeakTimeMbSetVolume > iMaxVolume) mSpeakTimeMbSetVolume = iMaxVolume;
				mbSpeakTimeMbShowClock = pref.getBoolean("Pref_SpeakTime_Mb_ShowClock", false);
				mSpeakTimeMbButtonCode = pref.getInt("Pref_SpeakTime_Mb_ButtonCode", 106);
				mSpeakTimeMbPriority = pref.getInt("Pref_SpeakTime_Mb_Priority", 1);
				mbSpeakTimeMbHeadSetPlug = pref.getBoolean("Pref_SpeakTime_Mb_HeadsetPlug", false);

				mSpeakTimeDsTail = pref.getInt("Pref_SpeakTime_Ds_Tail", 1);
				mbSpeakTimeDsVolumeControl = pref.getBoolean("Pref_SpeakTime_Ds_VolumeControl", false);
				mSpeakTimeDsSetVolume = pref.getInt("Pref_SpeakTime_Ds_SetVolume", iMaxVolume);
				if(iMaxVolume > 0) if(mSpeakTimeDsSetVolume > iMaxVolume) mSpeakTimeDsSetVolume = iMaxVolume;
				mbSpeakTimeDsShowClock = pref.getBoolean("Pref_SpeakTime_Ds_ShowClock", false);

				mSpeakTimeAsTail = pref.getInt("Pref_SpeakTime_As_Tail", 1);
				mbSpeakTimeAsVolumeControl = pref.getBoolean("Pref_SpeakTime_As_VolumeControl", false);
				mSpeakTimeAsSetVolume = pref.getInt("Pref_SpeakTime_As_SetVolume", iMaxVolume);
				if(iMaxVolume > 0) if(mSpeakTimeAsSetVolume > iMaxVolume) mSpeakTimeAsSetVolume = iMaxVolume;

				mTimeFormat = pref.getInt("Pref_TimeFormat", 12);
				mSpeakCodeInSilentMode = pref.getInt("Pref_SpeakCodeInSilentMode", 0);
				mbVibOnVibMode = pref.getBoolean("Pref_Vib_On_VibMode", true);
				mbSpeakWhileUsingPhone = pref.getBoolean("Pref_SpeakWhileUsingPhone", false);
				mbSpeakChoudoVoice = pref.getBoolean("Pref_SpeakChoudoVoice", true);
				mForegroundService = pref.getInt("Pref_ForegroundService", -1);
				// Not set yet: default to foreground on Lollipop and later
				if((mForegroundService != 1) && (mForegroundService != 0)){
					if(android.os.Build.VERSION.SDK_INT >= 21)
						mForegroundService = 1;
					else
						mForegroundService = 0;
				}
				mZeroPronunciation =  pref.getInt("Pref_ZeroPronunciation", 0);

				mShowClockTime = pref.getInt("Pref_ShowClock_Time", 5);
				mShowClockTransparency = pref.getInt("Pref_ShowClock_Transparency", 0);
				mAudioFocus = pref.getInt("Pref_AudioFocus", 0);
				CheckAndSetLocale();
			}
			// Both alarms are armed after the lock is released, from the freshly loaded settings.
			PrepareTimeSignal(mContext);
			PrepareTimeSignalPre3Sec(mContext);
		}

		// The foreground state is applied on every start command, not only the first.
		if(mForegroundService == 1)
			SetSerivceForeground(true);
		else
			SetSerivceForeground(false);

		// Trigger 90 tells the main activity that everything stopped, then ends the service and
		// returns early, skipping the remaining triggers.
		if(iServiceTrigger == 90){
			// Stop everything before settings are loaded
			StopAllFunctionForLoadSettings();
			SendToggleButtonUpdateToMainActivity(mContext, false);
			LocalReleaseCPUPowerOn(localWakeLock);
			stopSelf();
			return START_STICKY_COMPATIBILITY;
		}else if(iServiceTrigger == 91){
			SendToggleButtonUpdateToMainActivity(mContext, true);
		}else if(iServiceTrigger == 3){
			SpeakTimeSignal(mContext, iServiceTrigger);
			// On API 19 and later, SetAlarmProc arms one-shot exact alarms, so the next signal
			// must be armed after each one fires. Older versions use setRepeating and need no
			// re-arm.
			if(android.os.Build.VERSION.SDK_INT >= 19){
				PrepareTimeSignal(mContext);
			}
			LocalReleaseCPUPowerOn(localWakeLock);
			return START_STICKY_COMPATIBILITY;
	    }else if(iServiceTrigger == 15){
			SpeakTimeSignal(mContext, iServiceTrigger);
			// The pre-3-second alarm is re-armed for the same reason as the main signal.
			if(android.os.Build.VERSION.SDK_INT >= 19){
				PrepareTimeSignalPre3Sec(mContext);
			}
			LocalReleaseCPUPowerOn(localWakeLock);
			return START_STICKY_COMPATIBILITY;
		}else if(iServiceTrigger == 10){
			if(intent != null){
				int iPlaySound = intent.getIntExtra("PARAM_SCHEDULE_VOICETIMER_SOUND", -1);
				int iPlayCount = intent.getIntExtra("PARAM_SCHEDULE_VOICETIMER_COUNT", 1);
				boolean bPlaySetVolume = intent.getBooleanExtra("PARAM_SCHEDULE_VOICETIMER_SETVOL", false);
				boolean bTestMode =	intent.getBooleanExtra("PARAM_SCHEDULE_VOICETIMER_TEST", false);
				int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(mContext, iStreamType);
				// A non-positive maximum is replaced by 1 so that the default play volume is never
				// 0.
				if(iMaxVolume <= 0) iMaxVolume = 1;
				int iPlayVolume = intent.getIntExtra("PARAM_SCHEDULE_VOICETIMER_VOLUME", iMaxVolume);

				int iTableNo = intent.getIntExtra("PARAM_SCHEDULE_NO", -1);
				PlayOrStopSpecifiedSoundProcess(mContext, iPlaySound, iPlayCount, bPlaySetVolume, iPlayVolume, bTestMode, iTableNo, iStreamType);
			}
		}else if(iServiceTrigger == 9){
			if(intent != null){
				String strPrefKey = intent.getStringExtra("PARAM_SETTING_NAME");
				SettingsChanged(mContext, strPrefKey);
			}
		}else if(iServiceTrigger == 13){
			// Sound stop request: mark the table entry, clamped to the table range
			int iTableNo = intent.getIntExtra("PARAM_SOUNDSTOP_TABLE_NO", -1);
			// Out-of-range numbers go to the nearest valid entry. With 10 entries, -1 marks entry
			// 0 and 12 marks entry 9.
			if(iTableNo < 0)
				iTableNo = 0;
			else if(iTableNo >=mbSoundStopFlagTable.length)
				iTableNo = mbSoundStopFlagTable.length - 1;
			// The stop flags share their own lock, separate from the parameter lock.
			synchronized(mSoundStopFlagObject){
				mbSoundStopFlagTable[iTableNo] = true;
			}
		}
		LocalReleaseCPUPowerOn(localWakeLock);
	    return START_STICKY_COMPATIBILITY;
	}


	/**
	 * true asks the main activity to refresh its toggle buttons; false reports that everything
	 * stopped before settings are loaded.
	 */
	private void SendToggleButtonUpdateToMainActivity(Context context, boolean bUpdate){
		String strActionRequest;
		if(bUpdate)
			strActionRequest = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_UPDATE_TOGGLE_BUTTONS";
		else
			strActionRequest = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_NOTIFY_ALLSTOP_FORLOADSETTINGS";

		Intent intentToMain = new Intent();
		intentToMain.setAction(strActionRequest);
		context.sendBroadcast(intentToMain);
	}


    /**
     * Sets a single RTC alarm 60 seconds from now that restarts this service with trigger 2. RTC
     * does not wake a sleeping device, so delivery may wait until it wakes.
     */
    private void ScheduleRestartService()
    {
		Intent intent = new Intent(getApplicationContext(), VoiceTimeSignalService.class);
		intent.putExtra("PARAM_SERVICE_TRIGGER", 2);

		// The data URI is part of Intent.filterEquals matching, which keeps this PendingIntent
		// distinct from ones that differ only in their data.
		Uri uriservice = Uri.parse("SCHEME://VOICETIMESIGNAL_SERVICE/NORMAL");
		intent.setData(uriservice);

		// With flags 0, a matching PendingIntent that already exists is returned with its original
		// extras.
		PendingIntent SenderService = PendingIntent.getService(getApplicationContext(),
																		0, intent,
												                        0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 60);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC, calendar.getTimeInMillis(), SenderService);
	}


	/**
	 * Sets an alarm through the most exact method the platform offers. bRepeat and lIntervalTime
	 * matter only on the set/setRepeating fallback. Any exact path fires once and must be re-armed
	 * by the caller.
	 */
	private void SetAlarmProc(Context context, int iType, long lTriggerTime, PendingIntent pendingIntent, boolean bRepeat, long lIntervalTime){
		boolean bDoSetOrSetRepeat = false;
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		try{
			if(android.os.Build.VERSION.SDK_INT >= 23){
				// The reflected Method objects are static, so each lookup runs once per process. A
				// failed lookup leaves the field null and is tried again on the next call.
				if(mSetExactAndAllowWhileIdle == null)
					InitialAndroidMAlarmManager(context);

				if(mSetExactAndAllowWhileIdle != null)
					mSetExactAndAllowWhileIdle.invoke(am, iType, lTriggerTime, pendingIntent);
				else
					bDoSetOrSetRepeat = true;
			}else if(android.os.Build.VERSION.SDK_INT >= 19){
				if(mSetExact == null)
					InitialKitKatAlarmManager(context);

				if(mSetExact != null)
					mSetExact.invoke(am, iType, lTriggerTime, pendingIntent);
				else
					bDoSetOrSetRepeat = true;
			}else{
				bDoSetOrSetRepeat = true;
			}
		} catch (IllegalArgumentException e) {
			bDoSetOrSetRepeat = true;
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			bDoSetOrSetRepeat = true;
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			bDoSetOrSetRepeat = true;
			e.printStackTrace();
		} catch (Exception e) {
			bDoSetOrSetRepeat = true;
			e.printStackTrace();
		}

		if(bDoSetOrSetRepeat == true){
			if(bRepeat == true)
				am.setRepeating(iType, lTriggerTime, lIntervalTime, pendingIntent);
			else
				 am.set(iType, lTriggerTime, pendingIntent);
		}
	}


	@SuppressWarnings("deprecation")
	public void CheckAndSetLocale(){
		mbJapaneseLocale = VoiceTimeSignalLib.isDefaultLocaleJapan();
    }


	@SuppressWarnings("deprecation")
	private void CreateSoundStopNotification(Context context, int iTableNo) {
		Bitmap bmIcon;
		NotificationManager notifManager;

		String strTicker = getString(R.string.app_name) + getString(R.string.txt_SoundStop_Notify_Ticker);
		String strTitle = getSoundStopNotificationTitle(context, iTableNo);
		String strMsg = getString(R.string.txt_SoundStop_Notify_Message);
		int iNotificationId = iTableNo + 300;
		int iIconRes = R.drawable.ic_icon_soundstop_timerschedule_notify;

		notifManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (notifManager == null) return;

		// Any earlier notification with this id is cancelled before a new one is posted.
		notifManager.cancel(iNotificationId);

		boolean v4Built = false;
		// The content intent is built once and used by both the builder and the manual fallback.
		PendingIntent contentIntent = makeSoundStopPendingIntent(context, iTableNo);

		Notification notification;
		try {
			NotificationCompat.Builder NotifyBuilder = new NotificationCompat.Builder(context);
			try{
				bmIcon = BitmapFactory.decodeResource(getResources(), iIconRes);
				NotifyBuilder.setContentTitle(strTitle);
				NotifyBuilder.setContentText(strMsg);
				NotifyBuilder.setSmallIcon(R.drawable.ic_icon_soundstop_notify_smallicon);
			    NotifyBuilder.setLargeIcon(bmIcon);
				NotifyBuilder.setTicker(strTicker);
				NotifyBuilder.setContentIntent(contentIntent);
				NotifyBuilder.setAutoCancel(true);
			    // Ongoing keeps the notification from being swiped away, and auto-cancel removes
			    // it once it is tapped.
			    NotifyBuilder.setOngoing(true);
			    NotifyBuilder.setWhen(System.currentTimeMillis());
				notification = NotifyBuilder.build();
				v4Built = true;
		    } catch (NoSuchMethodError e) {
				notification = new Notification();
		    }
		} catch (Exception e) {
			notification = new Notification();
		}

		if(notification != null){
			// Fill in the fields by hand when the support builder was not usable
			if(!v4Built){
			    notification.icon = iIconRes;
			    notification.tickerText = strTicker;
			    notification.setLatestEventInfo(context, strTitle, strMsg, contentIntent);
			    notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.flags = Notification.FLAG_NO_CLEAR;
				notification.when = System.currentTimeMillis();
			}

		    // Posted only when a Notification object exists, whichever path built it.
		    notifManager.notify(iNotificationId, notification);
		}
    }

}
