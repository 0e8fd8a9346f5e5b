/*
 * Runs an alarm once it fires. It wakes the screen, lifts the keyguard, reads the alarm's settings
 * from shared preferences, posts a notification, starts vibration, and on a background thread
 * plays a list of raw sound resources one after another through a MediaPlayer. The completion
 * listener steps through mTimeWavList, waits the set interval after the last entry, then starts
 * again from the first. A per-minute timer rebuilds the list so the spoken time stays current;
 * mTimeWavUpdateState and mbTimeWavSpeakingFlag, both under mParameterLockObject, keep it from
 * swapping the list mid-sentence. Call state, ringer mode, screen on/off, keys, buttons and a stop
 * broadcast all lead to StopAlarm or Snooze, and onDestroy undoes listeners, wake lock and
 * keyguard.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmWakeUp extends Activity {

	/**
	 * Pause in milliseconds after the last list entry before the list plays again. onCreate takes
	 * it from VoiceTimeSignal.DEF_ALARM_INTERVAL_MILLISEC, using the interval code clamped to 0..4
	 * as the index.
	 */
	private long				 mAlarmIntervalMilliSec;
	private Context				 mContext = null;
	/**
	 * Alarm number from the PARAM_ALARM_NO extra. It is the suffix of every per-alarm preference
	 * key, and Snooze passes it on to the snooze activity.
	 */
	private int					 mAlarmNo = 0;
	/**
	 * Set from the PARAM_ALARM_TEST extra. In test mode snooze is disabled, the CPU release
	 * broadcast is skipped, and the key and screen handlers stop the alarm instead of snoozing.
	 */
	private boolean				 mbAlarmTest = false;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mPmWakeLock = null;
	private String				 DEF_ALARMWAKEUP_STRING_TAG = "VoiceTimeSignal_AlarmWakeUp";
	/**
	 * The one playback player. The completion listener replaces it for every list entry, and
	 * PrepareFinish sets it to null. The completion thread reads that null as "alarm stopped" and
	 * does not build a new player.
	 */
	private MediaPlayer			 mMp = null;
	private Vibrator			 mVibrator = null;
	private Thread				 mStartAlarmSoundThread = null;
	/**
	 * Stream volume saved by StartAlarm before it overrides it. StopAlarm restores it only when it
	 * is 0 or more, so -1 means nothing was saved.
	 */
	private int					 mVolumeSave = -1;
	private Thread				 mVolumeUpThread = null;
	private Timer				 mVolumeUpTimer = null;
	
	private NotificationManager mNotificationManager = null;
	/**
	 * True from the end of onCreate until a stop or snooze. The key handler, the screen on/off
	 * handler and onDestroy each check it so the stop work is done only once.
	 */
	private boolean				mbAlarmRunning = false;
	private Object				mParameterLockObject = new Object();
	private Timer				mTimeDisplayTimer = null;

	/**
	 * Last call state from TelephonyManager. When it is not idle, a newly prepared player is left
	 * paused rather than started.
	 */
	private int					mPhoneState = 0;
	private int					mRingerMode = AudioManager.RINGER_MODE_NORMAL;
	/**
	 * Marks a player paused for a call, for ringer mode, or because playback could not start. The
	 * phone and ringer handlers restart the player only when this is set.
	 */
	private boolean				mAlarmPausing = false;
	private Handler				mHandler = null;

	private boolean				mbJapaneseLocale = true;
	private int					mTimeFormat = 12;

	/**
	 * Raw resource ids that are played in order, one player per entry. The update timer replaces
	 * the list under mParameterLockObject, so readers take the lock before they index it.
	 */
	List<Integer>				mTimeWavList = null;
	/**
	 * Index into mTimeWavList of the entry playing now. It goes back to 0 when the list wraps.
	 */
	private int					mWavCounter = 0;
	private Context				mMpContext = null;

	private Thread				mTimeWavUpdateThread = null;
	private Timer				mTimeWavUpdateTimer = null;
	/**
	 * The completion thread waits while this is 1 and sets it back to 0 before the next pass.
	 */
	private int					mTimeWavUpdateState = 0; // 0:初期化 1:処理中 2:セット済み
	/**
	 * True while the list is being played through. TimeWavUpdateProcess waits for it to clear so
	 * that a new time list is built only between passes.
	 */
	private boolean				mbTimeWavSpeakingFlag = false;
	
	private boolean				mbSnooze = true; // スヌーズの設定 未設定時はあり
	private Object				mMediaPlayerLockObject = new Object(); // MediaPlayerのLock Object
	/**
	 * Guards the fade-in, time-list-update and clock-display Timer fields, which are created on
	 * other threads and cancelled from the UI thread.
	 */
	private	Object				mTimerLockObject = new Object();

	// アラーム設定
	private int					mZeroPronunciation = 0;
	
	// スライダーバー停止に関する情報
	private int					DEF_ENABLE_SEEKBAR_INITIAL = 0;
	/**
	 * Slider maximum. The stop button is enabled only when the slider sits at exactly this value.
	 */
	private int					DEF_ENABLE_SEEKBAR_MAX = 20;

	// アラーム停止に関する情報
	private boolean				 mbAlarmStopByScreenFlashStatus = false;
	/**
	 * Guards the screen-flash status flag and the 3-second window timer used by
	 * CheckScreenOnOffAlarmStop.
	 */
	private Object				 mAlarmStopByScreenFlashLockObject = new Object();
	private Timer				 mAlarmStopByScreenFlashTimer = null;

	private PhoneStateListener	 mPhoneStateListener = null;

	// アラーム音関連
	private boolean				mbAlarmEvenSilentMode = true;
	/**
	 * Ratio given to MediaPlayer.setVolume for both channels. It is 1.0 without fade-in, or starts
	 * at 0.01 and climbs by mfVolumeUpUnit on each fade-in tick.
	 */
	private	float				mfAlarmVolumeRatio = 1.0f;
	/**
	 * Fade-in step. From 0.01 it takes 20 ticks to reach the cap: 0.01 + 19×0.05 = 0.96, and the
	 * 20th step gives 1.01, which is clamped to 1.0. The tick after that cancels the timer.
	 */
	private float				mfVolumeUpUnit = 0.05f;
	/**
	 * 1 selects STREAM_ALARM and any other value selects STREAM_MUSIC. The same mapping is
	 * repeated wherever a stream type is needed.
	 */
	private int					mAlarmStreamType = 0;

	// アラーム起動中に受けとるイベント
	BroadcastReceiver			AlarmWakeUpEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String strAction = intent.getAction();
    		// The notification's content PendingIntent sends this same action, so tapping the
    		// notification stops the alarm and allows the stop-time announcement.
    		if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP".equals(strAction)) {
    			// アラーム停止イベント
    			StopAlarm(mContext, true);
    			synchronized (mParameterLockObject) {
    				mbAlarmRunning = false;
    			}
    			finish();
	    	} else if (Intent.ACTION_SCREEN_ON.equals(strAction)) {
				// 画面点灯
    			CheckScreenOnOffAlarmStop(context);
			} else if (Intent.ACTION_SCREEN_OFF.equals(strAction)) {
				// 画面消灯
    			CheckScreenOnOffAlarmStop(context);
			} else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(strAction)) {
            	// Missing extra is read as normal mode, which resumes a paused alarm.
            	int iRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
            	// Ringer mode matters only when the alarm must stay silent outside normal mode.
            	// Otherwise the player keeps running and only the stored mode is updated.
            	if (mbAlarmEvenSilentMode == false) {
                	// サイレントモードで鳴らさない場合について考慮する
	            	if (iRingerMode == AudioManager.RINGER_MODE_NORMAL) {
	            		// 通常モードの場合は音があるのでアラームを再開する
	            		synchronized (mMediaPlayerLockObject) {
		            		if (mMp != null) {
		            			// Resumes only a player that was paused earlier, so a player that
		            			// has merely finished one entry is not restarted.
		            			if (mAlarmPausing) {
		            				mMp.start();
		            			}
		            		}
	            		}
	            	} else {
	            		// マナーモードなど音が鳴らないので停止する
	            		synchronized (mMediaPlayerLockObject) {
		            		if (mMp != null) {
		            			if (mMp.isPlaying()) {
		            				mMp.pause();
		            				mAlarmPausing = true;
		            			}
		            		}
	            		}
	            	}
            	}
            	// Stored whatever the branch above did, so StartAlarm's start condition sees the
            	// latest mode.
            	synchronized (mParameterLockObject) {
            		mRingerMode = iRingerMode;
            	}
			}
    	}
	};
	
	// アラームサウンドの再生完了時のイベント取得
	private MediaPlayer.OnCompletionListener AlarmMediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The interval and update waits sleep, so they run off the UI thread.
			new Thread(new Runnable() {
			public void run() {
	    	try {
	    		synchronized(mMediaPlayerLockObject) {
					if (mMp != null) {
						mMp.stop();
						mMp.prepare();
					}
	    		}
	    		int iCounter = 0, iSize = 0, iTimeWavUpdateState = 0;
	    		long lAlarmIntervalMilliSec = 0;
	    		
	    		// 読み上げ回数をカウントアップする
	    		synchronized (mParameterLockObject) {
	    			// Advances to the next entry. For a 3-entry list, the third completion makes
	    			// the counter 3, which is >= 3, so the wrap branch runs.
	    			mWavCounter++;
	    			iCounter = mWavCounter;
	    			iSize = mTimeWavList.size();
	    		}
	    		if (iCounter >= iSize) {
	    			// 読み上げが固定アラーム音と時刻まで終了の場合
					
					// 時刻再生中フラグをクリアする
		    		synchronized (mParameterLockObject) {
		    			// Cleared for the length of the interval so a waiting TimeWavUpdateProcess
		    			// can rebuild the list during the pause.
		    			mbTimeWavSpeakingFlag = false;
		    		}
	    			// ユーザの設定した時間停止する
		    		synchronized (mParameterLockObject) {
		    			lAlarmIntervalMilliSec = mAlarmIntervalMilliSec;
		    		}
					try {
						// Sleeps the user's interval on this worker thread before the list plays
						// again.
						Thread.sleep(lAlarmIntervalMilliSec);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// 時刻更新している場合は一定時間待つ　※最大10s迄
	    			iCounter = 0;
					// 100 polls of 100 ms each, so the thread waits at most 10 seconds for a list
					// rebuild (state 1) to finish.
					final int iWaitStopper = 100;
		    		synchronized (mParameterLockObject) {
		    			iTimeWavUpdateState = mTimeWavUpdateState;
		    		}
					while ((iTimeWavUpdateState == 1) && (++iCounter <= iWaitStopper)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						synchronized (mParameterLockObject) {
							iTimeWavUpdateState = mTimeWavUpdateState;
						}
					}
					
					// Whether the rebuild finished (2) or timed out (still 1), the state goes back
					// to 0 so the next update starts from the initial state.
					if (iTimeWavUpdateState != 0) {
			    		synchronized (mParameterLockObject) {
			    			mTimeWavUpdateState = 0;
			    		}
					}
	    			
					// 最初から再生する
		    		synchronized (mParameterLockObject) {
		    			// Starts again from the first entry. The speaking flag is set inside the
		    			// same lock so the updater cannot slip in between.
		    			mWavCounter = 0;
		    			iCounter = mWavCounter;
		    			
		    			// 時刻再生中フラグをセットする
		    			mbTimeWavSpeakingFlag = true;
		    		}
	    		}
	    		
	    		Uri dataUri = null;
	    		synchronized (mParameterLockObject) {
		    		int iSoundRscWork = mTimeWavList.get(iCounter);
					String strResourceId = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
							+ getPackageName() + "/" + Integer.toString(iSoundRscWork);
					dataUri = Uri.parse(strResourceId);
	    		}
	    		
	    		synchronized(mMediaPlayerLockObject) {
		    		// The alarm was stopped while waiting, so no new player is made.
		    		if (mMp == null) {
		    			return;
		    		}
		    		// Releases the player that just finished before a fresh one is made for the
		    		// next entry.
		    		if (mMp != null) {
						mMp.release();
						mMp = null;
					}
			    	mMp = new MediaPlayer();
					if (mMp != null) {
						// ストリームタイプ設定が1の場合はアラーム用ストリームとする
						int iStreamType = AudioManager.STREAM_MUSIC;
						if (mAlarmStreamType == 1) {
							iStreamType = AudioManager.STREAM_ALARM;
						} else {
							iStreamType = AudioManager.STREAM_MUSIC;
						}
			    		mMp.setAudioStreamType(iStreamType);
						
						// prepare() is synchronous here, which is acceptable only because this
						// runs on the worker thread.
						mMp.setDataSource(mContext, dataUri);
						mMp.prepare();
						// Takes the current fade-in ratio so the volume ramp carries across
						// entries.
						mMp.setVolume(mfAlarmVolumeRatio, mfAlarmVolumeRatio);
						mMp.setLooping(false);
						mMp.setOnCompletionListener(AlarmMediaPlayerCompletionListener);
					}
	    			
		    		// During a call the new player is prepared but left paused. The phone listener
		    		// starts it again once the line is idle.
		    		if (mPhoneState != TelephonyManager.CALL_STATE_IDLE) {
						if (mMp != null) {
							mMp.pause();
						}
						mAlarmPausing = true;
		    		} else {
						if (mMp != null) {
							mMp.start();
						}
						mAlarmPausing = false;
		    		}
	    		}
	    	} catch (IllegalStateException e) {
	    		e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
			}).start();

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the screen is woken and the handler is created before TimeDisplay posts
		// text, and the receiver and phone listener are in place before the playback thread
		// starts.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmwakeup);
		
		mContext = this;
        
        // 画面点灯
        WakeUpScreenOn(mContext);
        
	    // ハンドラを取得
		mHandler = new Handler();
        
        // Localeが日本の場合の設定を取得する
        mbJapaneseLocale = VoiceTimeSignalLib.isDefaultLocaleJapan();
        
		//電話のステータスを取得する
    	final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// Records the call state at start-up so the first playback decision is right even before
    	// any listener callback arrives.
    	final int iPhoneState = telephonyManager.getCallState();
    	synchronized (mParameterLockObject) {
    		mPhoneState = iPhoneState;
    	}
    	
    	// 電話のステータスを監視して、アラームサウンドに反映する
    	RegisterPhoneState();
        
    	// 着信モードをAudioManagerから取得する
        AudioManager AudioMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (AudioMan != null) {
        	mRingerMode = AudioMan.getRingerMode();
        }
        
		// インテントを受ける設定として前でセットしておく
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		// Registered before playback begins so a stop broadcast or ringer change during start-up
		// is not missed.
		registerReceiver(AlarmWakeUpEventReceiver, filter);
		
        // インテントからアラーム情報を取得
        Intent intent2 = getIntent();
        mAlarmNo = intent2.getIntExtra("PARAM_ALARM_NO", 0);
		String strAlarmNo = Integer.toString(mAlarmNo);
        mbAlarmTest = intent2.getBooleanExtra("PARAM_ALARM_TEST", false);
        
        mTimeWavList = new ArrayList<Integer>();
        
        // 設定情報を読み込む
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
                Context.MODE_PRIVATE); // アラーム情報復帰
        // Per-alarm settings are stored as "Pref_Alarm_<field>_<alarm number>".
        String strKey = "Pref_Alarm_hour_" + strAlarmNo;
        final int iHour = VoiceTimeSignalPref.getInt(strKey, 0);
        strKey = "Pref_Alarm_minute_" + strAlarmNo;
        final int iMinute = VoiceTimeSignalPref.getInt(strKey, 0);
        // Zero-padded alarm time for the title; for example 7 and 5 give "[07:05]".
        final String strAlarmTime = String.format("[%02d:%02d]", iHour, iMinute);
        // Writes the current time to the clock view through the handler and returns the same text
        // for the notification.
        final String strNowTime = TimeDisplay(mContext);
        
        {
            // 時刻表示自動更新タイマーをセットする
            Calendar	calendar = Calendar.getInstance();
            Date		Now = new Date();
            calendar.setTime(Now);
            Calendar	calendarTimer = Calendar.getInstance();
            calendarTimer.setTime(Now);
            // Delay until the next whole minute. At 07:05:42.300 the target is 07:06:00.000, so
            // lDiff is 17700 ms, and after that the timer fires every 60000 ms.
            calendarTimer.set(Calendar.SECOND, 0); // 秒は0にして次の分の時刻にする
            calendarTimer.set(Calendar.MILLISECOND, 0); // ミリ秒は0にして次の分の時刻にする
            calendarTimer.add(Calendar.MINUTE, 1);
            long lDiff = calendarTimer.getTimeInMillis() - calendar.getTimeInMillis();
			synchronized (mTimerLockObject) {
				// A non-daemon timer. onDestroy cancels it.
				mTimeDisplayTimer = new Timer(false);
			}
            mTimeDisplayTimer.schedule(new TimerTask() {
            	public void run() {
            		TimeDisplay(mContext);
            	}
            }, lDiff, 60000L);
        }
        
		// 音情報を設定する
        strKey = "Pref_Alarm_sound_" + strAlarmNo;
        // -1 when the alarm has no sound setting; it is passed on as is to the name lookup and to
        // StartAlarm.
        final int iAlarmSound = VoiceTimeSignalPref.getInt(strKey, -1);
        TextView tv_AlarmWakeUp_Name = (TextView)findViewById(R.id.tv_AlarmWakeUp_Name);
        final String strSoundName = VoiceTimeAlarmList.getSoundNameFromAlarmSoundCode(mContext, iAlarmSound);
        String strAlarmTitle = strAlarmTime +
        		" - " + strSoundName;
        tv_AlarmWakeUp_Name.setText(strAlarmTitle);
        
        strKey = "Pref_Alarm_fadein_" + strAlarmNo;
        final boolean bFadein = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Alarm_fadeinspeed_" + strAlarmNo;
        int iFadeinSpeed = VoiceTimeSignalPref.getInt(strKey, 3);
        {
	        // Speed is kept to 1..5. StartAlarm turns it into a step of 5 - speed + 1 seconds: 5
	        // gives 1 s and 1 gives 5 s.
	        if (iFadeinSpeed < 1) {
	        	iFadeinSpeed = 1;
	        } else if (iFadeinSpeed > 5) {
	        	iFadeinSpeed = 5;
	        }
        }
		strKey = "Pref_Alarm_volume_" + strAlarmNo;
        // -1 means "not set", and StartAlarm then uses the stream's maximum.
        int iVolume = VoiceTimeSignalPref.getInt(strKey, -1);
        
		strKey = "Pref_Alarm_vibrate_" + strAlarmNo;
        final boolean bVibrate = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Alarm_ledlight_" + strAlarmNo;
        final boolean bLedLight = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Alarm_ledcolor_" + strAlarmNo;
        final int iLedColor = VoiceTimeSignalPref.getInt(strKey, 2);
        
        // アラーム設定を取得する
        strKey = "Pref_Alarm_snooze_" + strAlarmNo;
        mbSnooze = VoiceTimeSignalPref.getBoolean(strKey, true);
        strKey = "Pref_Alarm_snoozetime_" + strAlarmNo;
        int iSnoozeTime = VoiceTimeSignalPref.getInt(strKey, 10);
        // Snooze length is clamped to 1..30 minutes. Here it only feeds the explanation text.
        if (iSnoozeTime < 1) {
        	iSnoozeTime = 1;
        } else if (iSnoozeTime > 30) {
        	iSnoozeTime = 30;
        }
        
        // アラーム時の時刻読み上げ間隔を取得
        strKey = "Pref_Alarm_intervalcode_" + strAlarmNo;
		final int iAlarmIntervalCode = VoiceTimeSignalPref.getInt(strKey, 2);
		int iCode = iAlarmIntervalCode;
    	if (iCode < 0) {
    		iCode = 0;
    	} else if (iCode > 4) {
    		iCode = 4;
    	}
        // Default code 2 selects the third entry of the interval table.
        mAlarmIntervalMilliSec = VoiceTimeSignal.DEF_ALARM_INTERVAL_MILLISEC[iCode];
        
      	mbAlarmEvenSilentMode = VoiceTimeSignalPref.getBoolean("Pref_AlarmEvenSilentMode", true);
    	// When false, a note explains that the alarm is silent and the playback thread is not
    	// started.
    	boolean bAlarmRing = CheckPlayableAlarmSound(mbAlarmEvenSilentMode);
    	
    	String	strNote = "";
    	if (bAlarmRing == false) {
    		strNote = getString(R.string.txt_Title_AlarmWakeUp_Note);
    	} else {
    		strNote = "";
    	}
        TextView tv_AlarmWakeUp_Note = (TextView)findViewById(R.id.tv_AlarmWakeUp_Note);
        tv_AlarmWakeUp_Note.setText(strNote);

        strKey = "Pref_Alarm_usesliderbartostop_" + strAlarmNo;
        final boolean bUseSliderbar = VoiceTimeSignalPref.getBoolean(strKey, true);
        mTimeFormat = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12); // 読み上げ時刻変換で使用する

        // ゼロ時発音の設定
		mZeroPronunciation = VoiceTimeSignalPref.getInt("Pref_ZeroPronunciation", 0);

		// アラーム音のストリームタイプを取得する
		mAlarmStreamType = VoiceTimeSignalPref.getInt("Pref_AlarmStreamType", 0);
        
        // Only a positive setting is clamped to the device maximum; -1 is left alone so StartAlarm
        // can treat it as the maximum.
        if (iVolume > 0) {
        	// 設定ボリュームがデバイスの最大値を超える場合、最大値に設定する
        	int iStreamType = AudioManager.STREAM_MUSIC;
			if (mAlarmStreamType == 1) {
				iStreamType = AudioManager.STREAM_ALARM;
			} else {
				iStreamType = AudioManager.STREAM_MUSIC;
			}
        	int iVolMax = VoiceTimeSignalLib.getStreamMaxVolume(mContext, iStreamType);
        	if (iVolume > iVolMax) {
        		iVolume = iVolMax;
        	}
        }
        
        // 通知バーにアラームが動いていることを明確にする為の通知を行う
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        String strTicker = getString(R.string.txt_Alarm_Notify_Ticker) + " : " + strNowTime;
        String strTitle = getString(R.string.app_name) + getString(R.string.txt_Alarm_Notify_Title_Sub);
        String strMsg = getString(R.string.txt_Alarm_Notify_Message) + " : " + strNowTime;
		// Colour code 0 tells MakeNotificationBar to turn the LED off.
		if (bLedLight == false) {
			// LEDオフの場合のモード
			MakeNotificationBar(mContext, strTicker, strTitle, strMsg,
					0);
		} else {
			MakeNotificationBar(mContext, strTicker, strTitle, strMsg,
					iLedColor);
		}
		
        // デフォルトのスライダーバーのビジュアルを設定する
        final SeekBar sb_EnableStop = (SeekBar)findViewById(R.id.sb_EnableStop);
        sb_EnableStop.setProgress(DEF_ENABLE_SEEKBAR_INITIAL);
        // The stop button's enabled state follows the slider: it is enabled only at position 20.
        sb_EnableStop.setMax(DEF_ENABLE_SEEKBAR_MAX);
        // スライダーバー移動でボタン制御する
        sb_EnableStop.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
		        Button btn_AlarmStop = (Button)findViewById(R.id.btn_AlarmStop);
				if (progress == DEF_ENABLE_SEEKBAR_MAX) {
					btn_AlarmStop.setEnabled(true);
				} else {
					btn_AlarmStop.setEnabled(false);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });

        // 停止ボタンでの停止処理
        Button btn_AlarmStop = (Button)findViewById(R.id.btn_AlarmStop);
        btn_AlarmStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
     			// Passes true so the current time may be spoken after stopping.
     			StopAlarm(mContext, true);
    			synchronized (mParameterLockObject) {
    				mbAlarmRunning = false;
    			}
    			finish();
			}
        });

        Button btn_AlarmSnooze = (Button)findViewById(R.id.btn_AlarmSnooze);
        btn_AlarmSnooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Snooze(mContext, mAlarmNo);
			}
        });
        
        TextView tv_AlarmStopNote = (TextView)findViewById(R.id.tv_AlarmWakeUp_Stop_Note); 
        // In slider mode the button starts disabled until the slider is dragged to the end.
        if (bUseSliderbar) {
        	// スライダーバーを使用
        	sb_EnableStop.setProgress(DEF_ENABLE_SEEKBAR_INITIAL);
        	sb_EnableStop.setEnabled(true);
        	btn_AlarmStop.setEnabled(false);
        	tv_AlarmStopNote.setText(R.string.txt_Title_AlarmWakeUp_Stop_Note_Sliderbar);
        } else {
            // ボタンをOnとしてスライダーバーをデフォルト値にしておく(マックス)
        	sb_EnableStop.setProgress(DEF_ENABLE_SEEKBAR_MAX);
        	sb_EnableStop.setEnabled(false);
        	// スライダーバーは使用しない
        	btn_AlarmStop.setEnabled(true);
        	tv_AlarmStopNote.setText(R.string.txt_Title_AlarmWakeUp_Stop_Note_NoSliderbar);
        }
        TextView tv_AlarmWakeUp_Snooze_Note = (TextView)findViewById(R.id.tv_AlarmWakeUp_Snooze_Note);
        String strSnoozeNote;
        // Test runs do not snooze, so the button is disabled and the note text is replaced.
        if (mbAlarmTest == true) {
        	// アラームテストモードではスヌーズの動作が効かないので説明を変更する
        	btn_AlarmSnooze.setEnabled(false);
        	strSnoozeNote = getString(R.string.txt_Title_AlarmWakeUp_Snooze_TestExplain);
        } else {
        	if (mbSnooze == false) {
        		btn_AlarmSnooze.setEnabled(false);
        		strSnoozeNote = getString(R.string.txt_Title_AlarmWakeUp_Snooze_NoteNoSnooze);
        	} else {
        		btn_AlarmSnooze.setEnabled(true);
        		strSnoozeNote = getString(R.string.txt_Title_AlarmWakeUp_Snooze_Note) + 
        		Integer.toString(iSnoozeTime) +
        		getString(R.string.txt_Title_AlarmWakeUp_Snooze_Post);
        	}
        }
        tv_AlarmWakeUp_Snooze_Note.setText(strSnoozeNote);

        // KeyGuardを解除する
		DisableKeyGuard(mContext);
		
		// アラーム再生中とする
		synchronized (mParameterLockObject) {
			// Set before playback starts so that key and screen handlers arriving early can stop
			// it.
			mbAlarmRunning = true;
		}
		
		// Pattern: wait 250 ms, vibrate 1000 ms, three times. Repeat index 0 loops it from the
		// start until PrepareFinish cancels it.
		long[] lpattern = {250, 1000, 250, 1000, 250, 1000}; 
		if (bVibrate == true) {
	        // バイブを動かして欲しい場合のみ　※静音モードにしてる場合も同意とみなす
	        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	        if (mVibrator != null) {
		        mVibrator.vibrate(lpattern, 0);
	        }
		} else {
			mVibrator = null;
		}
		
        // 音を鳴らす
        if (bAlarmRing == true) {
        	// 音を鳴らすとの指定時のみ。別スレッドで再生を開始する
        	final int fiAlarmSound = iAlarmSound;
        	final int fFadeinSpeed = iFadeinSpeed;
        	final int fiVolume = iVolume;
        	// StartAlarm sleeps and prepares the player, so it runs on its own thread.
        	// PrepareFinish interrupts this thread.
        	mStartAlarmSoundThread = new Thread(new Runnable() {
        		public void run() {
                    StartAlarm(mContext, fiAlarmSound, fiVolume, bFadein, fFadeinSpeed, mbAlarmEvenSilentMode);
        		}
        	});
        	mStartAlarmSoundThread.start();
        }
		
        // CPU停止解除
		if (mbAlarmTest == false) {
			// Sent only for real alarms, not for test runs.
			SendCPURelease();
		}
        	
	}

    // 電話ステータスの監視を行う
    private void RegisterPhoneState() {

    	TelephonyManager telephonyManager
    	= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// While a call rings or is active, a playing player is paused. Once the line is idle it
    	// resumes only if this or another handler paused it.
    	mPhoneStateListener = new PhoneStateListener() {
    		@Override
    		public void onCallStateChanged(int state, String number) {
    			switch (state) {
    			case TelephonyManager.CALL_STATE_IDLE:
    				// 着信中も発信中でもない時
    				synchronized (mMediaPlayerLockObject) {
	    				if (mMp != null) {
	    					if (mAlarmPausing) {
	    						mMp.start();
	    					}
	    				}
    				}
    				break;
    			case TelephonyManager.CALL_STATE_OFFHOOK:
    			case TelephonyManager.CALL_STATE_RINGING:
    				synchronized (mMediaPlayerLockObject) {
	    				if (mMp != null) {
	    					if (mMp.isPlaying()) {
	    						mMp.pause();
	    						mAlarmPausing = true;
	    					}
	    				}
    				}
    				break;
    			}
    			synchronized (mParameterLockObject) {
    				// Stored after acting, so the completion thread and VolumeUpProcess see the
    				// new call state.
    				mPhoneState = state;
    			}
    		}
    	};
    	telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

	/**
	 * Needs two screen on/off events within 3 seconds. The first opens a window; a second event
	 * inside it stops or snoozes the alarm.
	 */
	private void CheckScreenOnOffAlarmStop(Context context) {
        // オプションの画面ON/OFFでの通知停止の設定を持っているかの確認
        SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref",
                Context.MODE_PRIVATE);
        boolean bSnoozeByScreenFlash = VoiceTimeSignalPref.getBoolean(
        		"Pref_SnoozeByScreenFlash", false);
        // The feature is off unless Pref_SnoozeByScreenFlash is true, so screen events are ignored
        // by default.
        if (bSnoozeByScreenFlash == true) {

        	boolean bAlarmStopByScreenFlashStatus = false;
			synchronized (mAlarmStopByScreenFlashLockObject) {
				bAlarmStopByScreenFlashStatus = mbAlarmStopByScreenFlashStatus;
			}
        	if (bAlarmStopByScreenFlashStatus == false) {
        		
        		// 画面点灯・消灯によるアラーム停止　1回目
        		final Timer fTimer = new Timer(false);
        		synchronized (mAlarmStopByScreenFlashLockObject) {
        			mAlarmStopByScreenFlashTimer = fTimer;
        			mbAlarmStopByScreenFlashStatus = true;
        		}
                // Closes the window after 3 s. For example, off at 0 s and on at 1.2 s acts, but
                // an on at 3.5 s opens a new window instead.
                fTimer.schedule(new TimerTask() {
                        public void run() {
                        	synchronized (mAlarmStopByScreenFlashLockObject) {
                        		mbAlarmStopByScreenFlashStatus = false;
                        		// Clears the field only if it still holds this timer, so a later
                        		// window's timer is not cleared by mistake.
                        		if (mAlarmStopByScreenFlashTimer == fTimer) {
                        			mAlarmStopByScreenFlashTimer = null;
                        		}
                        	}
                        	fTimer.cancel();
                        }
                }, 3000L);
        		
        	} else {

        		// A second event within the window cancels the pending close so the timer does not
        		// run after the alarm ends.
        		if (mAlarmStopByScreenFlashTimer != null) {
					try {
						mAlarmStopByScreenFlashTimer.cancel();
						mAlarmStopByScreenFlashTimer.purge();
						mAlarmStopByScreenFlashTimer = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
        		}
				synchronized (mAlarmStopByScreenFlashLockObject) {
					mbAlarmStopByScreenFlashStatus = false;
				}
        		
				boolean bAlarmRunning = false;
				synchronized (mParameterLockObject) {
					bAlarmRunning = mbAlarmRunning;
				}
        		// Does nothing once the alarm has already been stopped or snoozed.
        		if (bAlarmRunning == true) {
        			// 画面点灯・消灯によるアラーム停止　Fix

        			if (mbAlarmTest == true) {
	    	    		StopAlarm(mContext, true);
	        			synchronized (mParameterLockObject) {
	        				mbAlarmRunning = false;
	        			}
	        			finish();
	    	    	} else {
		    			// 設定画面からのテストではない
	    	        	if (mbSnooze == true) {
	    	        		// スヌーズ有効時
	    	        		Snooze(mContext, mAlarmNo);
	    	        	} else {
	    	        		// スヌーズ無効時はアラーム停止
	    	        		StopAlarm(mContext, true);
	        	        	
	        	        	// アラーム動作フラグのクリア
	        				synchronized (mParameterLockObject) {
	        					mbAlarmRunning = false;
	        				}
	        	        	finish();
	    	        	}
	    	    	}
        		}
        	}
        }
	}

    //	アラーム音を鳴らすかの判断処理
	private boolean CheckPlayableAlarmSound(boolean bAlarmEvenSilentMode) {
        // サイレントモードで鳴らさない設定の場合は通常モードの時のみ鳴らす
    	boolean bAlarmRing = true;
    	if (bAlarmEvenSilentMode == false) {
	    	AudioManager AudioMan = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    	if (AudioMan != null) {
	    		int iRingerMode = AudioMan.getRingerMode();
	    		if (iRingerMode != AudioManager.RINGER_MODE_NORMAL) {
	        		bAlarmRing = false;
	        	}
	    	} else {
        		bAlarmRing = false;
	    	}
    	}
    	return bAlarmRing;
	}
	
	// Handler
	private void SetTextViaHandler(final TextView textview, final String strText) {
		final TextView ftextView = textview;
		final String fstrText = strText;
		if (ftextView != null) {
			mHandler.post(new Runnable() {
				public void run() {
					ftextView.setText(fstrText);
				}
			});
		}
	}

	/**
	 * Any format other than 24 is shown as 12-hour. Calendar.HOUR runs 0..11, so 12:30 PM reads
	 * "00:30" between the PM prefix and suffix strings.
	 */
	private String TimeDisplay(Context context) {
		
        // 時刻表示形式の設定を取得する
        SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref",
                Context.MODE_PRIVATE);
        int iTimeFormat = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12);

		Date Now = new Date();
	    Calendar NowCalendar = Calendar.getInstance();
	    NowCalendar.setTime(Now);
	    String strNowTime = "";
	    // Runs on the UI thread from onCreate and on the timer thread each minute; the view is set
	    // through the handler either way.
	    if (iTimeFormat != 24) {
	    	String strTime = String.format("%02d:%02d",
	    			NowCalendar.get(Calendar.HOUR),
	    			NowCalendar.get(Calendar.MINUTE));
	    	if (NowCalendar.get(Calendar.AM_PM) == Calendar.AM) {
	    		strNowTime = getString(R.string.txt_Am_Pre) +
	    				strTime + getString(R.string.txt_Am_Post);
	    	} else {
	    		strNowTime = getString(R.string.txt_Pm_Pre) +
	    				strTime + getString(R.string.txt_Pm_Post);
	    	}
	    } else {
	    	strNowTime = String.format("%02d:%02d",
	    			NowCalendar.get(Calendar.HOUR_OF_DAY),
	    			NowCalendar.get(Calendar.MINUTE));
	    }
        TextView tv_AlarmWakeUp_Time = (TextView)findViewById(R.id.tv_AlarmWakeUp_Time);
        SetTextViaHandler(tv_AlarmWakeUp_Time, strNowTime);
        
        return strNowTime;
	}
	
	/**
	 * Stops without the spoken time, hands the alarm number to the snooze activity, clears the
	 * running flag and closes this screen.
	 */
	private void Snooze(Context context, int iAlarmNo) {
		StopAlarm(context, false); // 一旦止めて
		StartSnoozeActivity(context, iAlarmNo); // Snooze復唱
		synchronized (mParameterLockObject) {
			mbAlarmRunning = false;
		}
		finish();
	}

	private void StartSnoozeActivity(Context context, int iAlarmNo) {
		
		Intent intent = new Intent(context, AlarmSnoozing.class);
		intent.putExtra("PARAM_ALARM_NO", iAlarmNo);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
    /**
     * Runs on mStartAlarmSoundThread. It saves and sets the stream volume, builds the play list,
     * prepares the first entry, and starts the fade-in and per-minute list updates when they
     * apply.
     */
    private void StartAlarm(Context context, int iAlarmSound, int iVolume,
    		boolean bFadein, int iFadeinSpeed, boolean bAlarmEvenSilentMode) {
		Uri dataUri;
		
    	// アラーム音のストリームタイプを取得する
    	int	iStreamType = AudioManager.STREAM_MUSIC;
		if (mAlarmStreamType == 1) {
			iStreamType = AudioManager.STREAM_ALARM;
		} else {
			iStreamType = AudioManager.STREAM_MUSIC;
		}
		final int fiStreamType = iStreamType;

		// 本関数やVolumeUpProcessで参照するものを参照する
		mMpContext = context;

   		synchronized (mParameterLockObject) {
   			// Resets the handshake state shared with the completion listener and the updater.
   			mbTimeWavSpeakingFlag = false; // 初期化
   			mTimeWavUpdateState = 0; // 初期化
   		}

		if (mMp != null) {
			mMp.release();
			mMp = null;
		}
		
		mMp = new MediaPlayer();
		mMp.setAudioStreamType(iStreamType);
		
		// iFadeinPlaySec is the fade step in seconds. Because onCreate clamps the speed to 1..5,
		// it comes out as 1..5, and the guard below only matters for other inputs.
		int iFadeinPlaySec = 5 - iFadeinSpeed + 1;

		// 音量アップの間隔は最小1秒とする
		if (iFadeinPlaySec < 1) {
			iFadeinPlaySec = 1;
		}
		final long fVolumeUpInterval = 
				iFadeinPlaySec * 1000L;
		
        AudioManager AudioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (AudioMan != null) {
        	// 設定されていた過去の音量を退避しておく
        	mVolumeSave = AudioMan.getStreamVolume(iStreamType);
        	
        	int iSoundResource = VoiceTimeSignalLib.ConvertAlarmSoundCodeToResourceId(context, iAlarmSound);
        	
        	// リソースが0の場合や特定のリソースの場合は時刻読み上げのサウンドコードに置き換える
        	int iSoundCode = iAlarmSound;
        	// A resource id of 0, or one of the four listed raw resources, is replaced by codes
        	// 1301–1305, which send the alarm down the spoken-time branch below.
        	switch (iSoundResource) {
        	case 0:
        		iSoundCode = 1301;
        		break;
        	case R.raw.dayo:
        		iSoundCode = 1302;
        		break;
        	case R.raw.deesu:
        		iSoundCode = 1303;
        		break;
        	case R.raw.desu_01:
        		iSoundCode = 1304;
        		break;
        	case R.raw.desu_02:
        		iSoundCode = 1305;
        		break;
        	}

	    	// ストリームの音量を設定値にする（未設定時は最大）
        	AudioMan.setStreamVolume(iStreamType, (iVolume == -1) ?
        			AudioMan.getStreamMaxVolume(iStreamType) : iVolume, 0);
        	
        	if (bFadein == true) {
				// フェードインフラグ
        		mfAlarmVolumeRatio = 0.01f; // 初期値はMin固定とする
        	} else {
				mfAlarmVolumeRatio = 1.0f; // 最大に戻しておく
        	}

        	// パラメータをリセットしておく
        	synchronized (mParameterLockObject) {
        		mTimeWavList.clear();
        	}

        	// 1000ms(1s)スリープする
    		try {
    			// Waits 1 s after changing the volume before playback is prepared.
    			Thread.sleep(1000L);
    		} catch (InterruptedException e1) {
    			e1.printStackTrace();
    		}
    		
        	if (bFadein == true) {
				// フェードインフラグ ※タイマー設定
        		mVolumeUpThread = new Thread(new Runnable() {
            		public void run() {
		        		// 一定間隔ごとに音量比率を上げ、最大に達した時点でタイマーを止める
		        		synchronized (mTimerLockObject) {
		        			mVolumeUpTimer = new Timer(false);
		        			mVolumeUpTimer.schedule(new TimerTask() {
		        				public void run() {
		        					VolumeUpProcess(mMpContext, fiStreamType);
		        				};
		        			}, fVolumeUpInterval, fVolumeUpInterval);
		        		}
            		}
        		});
        		mVolumeUpThread.setDaemon(false);
        	}
        	
        	// Below 1301 the list holds one fixed sound, so each completion wraps at once, waits
        	// the interval and plays it again.
        	if (iSoundCode < 1301) {
        		// 音のコードが1301より前の場合は固定サウンドのみの再生を行う
        		int iSoundRscWork = iSoundResource;
    			synchronized (mParameterLockObject) {
    				mTimeWavList.add(iSoundRscWork);
    			}
        	} else {
        		// 1301以降の場合は時刻の読み上げとして固定サウンド設定を行う
	        	synchronized (mParameterLockObject) {
	            	// The list comes back from the library and replaces the field, all under the
	            	// parameter lock.
	            	mTimeWavList = VoiceTimeSignalLib.CreateNowTimeWavSoundTableForAlarm(
	            			iSoundCode, mTimeWavList, mTimeFormat, mbJapaneseLocale, mZeroPronunciation);
	            	// アラーム読み上げ開始なので合わせて時刻更新の制御なし状態とする
	            	mTimeWavUpdateState = 0; // 変換を行うが未使用とする
	        	}
	    		
	    		// 時刻更新処理のスレッドを立てて、毎分時刻の更新を行う
	    		Date Now = new Date();
	    	    Calendar NowCalendar = Calendar.getInstance();
	    	    Calendar NxtCalendar = Calendar.getInstance();
	    	    NowCalendar.setTime(Now);
	    	    NxtCalendar.setTime(Now);
	    	    // Delay to the next whole minute, worked the same way as the clock timer in
	    	    // onCreate.
	    	    NxtCalendar.add(Calendar.MINUTE, 1);
	    	    NxtCalendar.set(Calendar.SECOND, 0);
	    	    NxtCalendar.set(Calendar.MILLISECOND, 0);
	    	    final long lnextUpdateTime = NxtCalendar.getTimeInMillis() - NowCalendar.getTimeInMillis();
	        	
		        final int fiSoundCode = iSoundCode;
		        
	    		mTimeWavUpdateThread = new Thread(new Runnable() {
	        		public void run() {
	            		synchronized (mTimerLockObject) {
	            			mTimeWavUpdateTimer = new Timer(false);
        	        		mTimeWavUpdateTimer.schedule(new TimerTask() {
        	        			public void run() {
        	        				TimeWavUpdateProcess(mMpContext, fiSoundCode);
        	        			};
        	        		}, lnextUpdateTime, 60000L);
	            		}
	        		}
	    		});
	    		mTimeWavUpdateThread.setDaemon(false);
	        	mTimeWavUpdateThread.start();
        	}

        	// An empty list plays nothing, and the fade-in thread is not started either.
        	if (mTimeWavList.size() >= 1) {
		    	try {
		    		// 初期化
		    		synchronized (mParameterLockObject) {
		    			mWavCounter = 0;
		    			int iSoundRscWork = mTimeWavList.get(mWavCounter);
						String strResourceId = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
								+ getPackageName() + "/" + Integer.toString(iSoundRscWork);
						dataUri = Uri.parse(strResourceId);
		    		}
		    		
		    		synchronized (mMediaPlayerLockObject) {
						if (mMp != null) {
							try {
								mMp.setDataSource(context, dataUri);
								mMp.prepare();
								mMp.setVolume(mfAlarmVolumeRatio, mfAlarmVolumeRatio);
								mMp.setLooping(false);
								mMp.seekTo(0);
								mMp.setOnCompletionListener(AlarmMediaPlayerCompletionListener);
							} catch (IOException e) {
								e.printStackTrace();
							}
							
						}
		    		}
		    		
					// 通話中ではないときは音を再生する
		    		if ((mPhoneState == TelephonyManager.CALL_STATE_IDLE) &&
		    			((mRingerMode == AudioManager.RINGER_MODE_NORMAL) || (bAlarmEvenSilentMode == true))) {
		    			// 時刻再生中フラグをセットする
		    			synchronized (mParameterLockObject) {
							// Set before start() so an update cannot replace the list during the
							// first pass.
							mbTimeWavSpeakingFlag = true;
						}
		    			
		    			synchronized (mMediaPlayerLockObject) {
							if (mMp != null) {
								mMp.start();
							}
		    			}
						mAlarmPausing = false;
					} else {
						mAlarmPausing = true;
					}
					
		        	if (bFadein == true) {
						// フェードインフラグ ※タイマー開始
		        		if (mVolumeUpThread != null) {
		        			mVolumeUpThread.start();
		        		}
		        	}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
        	}
        }
    }
	
	/**
	 * Marks the update as running, waits up to 600 × 100 ms = 60 s for the current pass to finish,
	 * rebuilds the list for the current time, then marks it as done (2).
	 */
	private void TimeWavUpdateProcess(Context context, int iAlarmSound) {
		final int iWaitStopper = 600;
		boolean bTimeWavSpeakingFlag = false;
		int iCounter = 0;
		
		// アラーム音の読み上げ中は待つ　最大1分
		// 読み上げを待つことで途中の時刻表示を飛ばす処理を行う
		synchronized (mParameterLockObject) {
			mTimeWavUpdateState = 1;
		}
		synchronized (mParameterLockObject) {
			bTimeWavSpeakingFlag = mbTimeWavSpeakingFlag;
		}
		// The completion thread clears the speaking flag during the interval pause, which ends
		// this wait.
		while ((bTimeWavSpeakingFlag == true) && (++iCounter <= iWaitStopper)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (mParameterLockObject) {
				bTimeWavSpeakingFlag = mbTimeWavSpeakingFlag;
			}
		}
		
    	// パラメータを更新しておく
    	// これで次の読み上げの時点で反映されることになる
    	synchronized (mParameterLockObject) {
    		mTimeWavList.clear();
        	// The completion thread picks up the new list when it wraps back to entry 0.
        	mTimeWavList = VoiceTimeSignalLib.CreateNowTimeWavSoundTableForAlarm(
        			iAlarmSound, mTimeWavList, mTimeFormat, mbJapaneseLocale, mZeroPronunciation);
			mTimeWavUpdateState = 2; // 変換を行い状態を設定済みとする
    	}
	}
	
	private void VolumeUpProcess(Context context, int iStreamType) {
		
		// 現在のボリュームから音量をアップさせるタイマ処理
		int iPhoneState = 0;
		synchronized (mParameterLockObject) {
			iPhoneState = mPhoneState;
		}
		// The ramp holds during a call because nothing changes until the line is idle again.
		if (iPhoneState == TelephonyManager.CALL_STATE_IDLE) {
			// 電話中でないときはVolumeUp
        	float fAlarmVolumeRatioMax = 1.0f;
        	// Once full volume is reached, the next tick cancels the timer and drops the thread
        	// reference, ending the fade.
        	if (mfAlarmVolumeRatio >= fAlarmVolumeRatioMax) {
        		synchronized (mTimerLockObject) {
	        		if (mVolumeUpTimer != null) {
						mVolumeUpTimer.cancel();
						mVolumeUpTimer.purge();
						mVolumeUpTimer = null;
	        		}
        		}
				if (mVolumeUpThread != null) {
					mVolumeUpThread.interrupt();
					mVolumeUpThread = null;
				}
        	} else {
				// Adds one step and caps it at 1.0, then applies it to the current player.
				mfAlarmVolumeRatio = mfAlarmVolumeRatio + mfVolumeUpUnit;
				if (mfAlarmVolumeRatio > fAlarmVolumeRatioMax) {
					mfAlarmVolumeRatio = fAlarmVolumeRatioMax;
				}
				synchronized (mMediaPlayerLockObject) {
					if (mMp != null) {
						mMp.setVolume(mfAlarmVolumeRatio, mfAlarmVolumeRatio);
					}
				}
        	}
		}
	}
	
	/**
	 * PrepareFinish silences everything first. If sound was allowed, the saved volume is restored
	 * after 1 s, and the stop-time announcement is sent only when bSpeakTime and the preference
	 * allow it.
	 */
	private void StopAlarm(Context context, boolean bSpeakTime) {

    	// アラーム音のストリームタイプを取得する
    	int	iStreamType = AudioManager.STREAM_MUSIC;
		if (mAlarmStreamType == 1) {
			iStreamType = AudioManager.STREAM_ALARM;
		} else {
			iStreamType = AudioManager.STREAM_MUSIC;
		}

		// 共通の後処理
		PrepareFinish();

    	// 音を鳴らす設定だったかを判断する
    	boolean bAlarmRing = CheckPlayableAlarmSound(mbAlarmEvenSilentMode);
        if (bAlarmRing == true) {
        	// 音を鳴らすとの指定時のみ
    		boolean alreadyWait = false;
        	AudioManager AudioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    	// Skips the restore when no volume was saved (-1).
	    	if ((AudioMan != null) && (mVolumeSave >= 0)) {
	    		// 1000ms(1s)スリープする
	    		try {
	    			Thread.sleep(1000L);
	    		} catch (InterruptedException e1) {
	    			e1.printStackTrace();
	    		}
	    		
	    		AudioMan.setStreamVolume(iStreamType, mVolumeSave, 0);
	    		
	    		alreadyWait = true;
	    	}
	    	
	        if (bSpeakTime == true) {
	        	// 停止前に時刻を喋るにチェック有りなら喋らせる
		        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
		                Context.MODE_PRIVATE);
		        boolean bSpeakTimeAtAlarmStop = VoiceTimeSignalPref.getBoolean(
		        		"Pref_SpeakTimeAtAlarmStop", true);
	        	if (bSpeakTimeAtAlarmStop == true) {

	        		// 通話中でも時刻を鳴らすか否かのスイッチで読み上げ条件を分岐（デフォルトでオフ）
	        		boolean bSpeakWhileUsingPhone = VoiceTimeSignalPref.getBoolean("Pref_SpeakWhileUsingPhone",
	        				false);
			    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        		// Speaks when the line is idle, or during a call if Pref_SpeakWhileUsingPhone
	        		// is on.
	        		if ((telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) || (bSpeakWhileUsingPhone == true)) {
						// 通話中ではない
	        			if (alreadyWait == false) {
	        				// 1000ms(1s)スリープする
	        				try {
	        					Thread.sleep(1000L);
	        				} catch (InterruptedException e1) {
	        					e1.printStackTrace();
	        				}
	        			}
	        			
						// 時刻読み上げ開始
						SendSpeakNowTimeOnAlarmStop();
					}
				}
	        }
        }
	}

    /**
     * Broadcasts the speak-time action. This activity's receiver does not listen for it.
     */
    private void SendSpeakNowTimeOnAlarmStop()
    {
		// 時刻読み上げイベントを送る
		Intent intent = new Intent();
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIME_ONALARMSTOP");
		sendBroadcast(intent);
    }

    /**
     * Each resource is set to null after release, so calling this twice, once from StopAlarm and
     * again from onDestroy, does no harm.
     */
    private void PrepareFinish() {
    	// アラーム終了処理

		// 各タイマーをキャンセルしておく
		synchronized (mTimerLockObject) {
			if (mVolumeUpTimer != null) {
				mVolumeUpTimer.cancel();
				mVolumeUpTimer.purge();
				mVolumeUpTimer = null;
			}
		}
		if (mVolumeUpThread != null) {
			mVolumeUpThread.interrupt();
			mVolumeUpThread = null;
		}
		synchronized (mTimerLockObject) {
			if (mTimeWavUpdateTimer != null) {
				mTimeWavUpdateTimer.cancel();
				mTimeWavUpdateTimer.purge();
				mTimeWavUpdateTimer = null;
			}
		}
		if (mTimeWavUpdateThread != null) {
			mTimeWavUpdateThread.interrupt();
			mTimeWavUpdateThread = null;
		}
		
        // 通知を削除
		if (mNotificationManager != null) {
			// 100 is the same notification id that MakeNotificationBar posts under.
			mNotificationManager.cancel(100);
		}

		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}

		synchronized (mMediaPlayerLockObject) {
			if (mMp != null) {
				try {
					mMp.stop();
					mMp.reset();
					mMp.release();
					// The null here tells a pending completion thread to stop chaining.
					mMp = null;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (mStartAlarmSoundThread != null) {
			mStartAlarmSoundThread.interrupt();
			mStartAlarmSoundThread = null;
		}
    }
    
	/**
	 * On API levels above 16 it uses a partial wake lock plus window flags to turn on and keep on
	 * the screen; on older levels it uses a full wake lock. Both cases use ACQUIRE_CAUSES_WAKEUP.
	 */
	private void WakeUpScreenOn(Context context) {
		if (mPmWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (Build.VERSION.SDK_INT > 16) {
				mPmWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP |
						PowerManager.ON_AFTER_RELEASE,
						DEF_ALARMWAKEUP_STRING_TAG);
				// API Level 17以上はWindowのフラグで画面を点灯・維持する
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				mPmWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
						PowerManager.ACQUIRE_CAUSES_WAKEUP |
						PowerManager.ON_AFTER_RELEASE,
						DEF_ALARMWAKEUP_STRING_TAG);
			}
		}
		// Acquired without a timeout. ReleaseScreenOn in onDestroy is what releases it.
		mPmWakeLock.acquire();
	}
	
	/**
	 * Checks isHeld before releasing, then clears the keep-screen-on flag that was added on newer
	 * levels.
	 */
	private void ReleaseScreenOn() {
		if (mPmWakeLock != null) {
			if (mPmWakeLock.isHeld()) {
				mPmWakeLock.release();
			}
			mPmWakeLock = null;
			if (Build.VERSION.SDK_INT > 16) {
				// 画面ON時のWindowのFlag設定をクリアする
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	
	/**
	 * Creates the keyguard lock once and disables the keyguard only while it is restricting input.
	 * onDestroy re-enables it.
	 */
	private void DisableKeyGuard(Context context) {
		final KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		if (mKeyguardLock == null) {
			mKeyguardLock = km.newKeyguardLock(DEF_ALARMWAKEUP_STRING_TAG);
		}
		if (km.inKeyguardRestrictedInputMode()) {
			mKeyguardLock.disableKeyguard();
		}
	}
	
	@Override
	protected void onDestroy() {

		// Undoes, in turn, the registrations and timers set up in onCreate.
		unregisterReceiver(AlarmWakeUpEventReceiver);

		if (mPhoneStateListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}

		synchronized (mAlarmStopByScreenFlashLockObject) {
			if (mAlarmStopByScreenFlashTimer != null) {
				mAlarmStopByScreenFlashTimer.cancel();
				mAlarmStopByScreenFlashTimer = null;
			}
		}

		synchronized (mTimerLockObject) {
			if (mTimeDisplayTimer != null) {
				mTimeDisplayTimer.cancel();
				mTimeDisplayTimer.purge();
				mTimeDisplayTimer = null;
			}
		}
		
		// アラーム動作中であれば停止する
		boolean bAlarmRunning = false;
		synchronized (mParameterLockObject) {
			bAlarmRunning = mbAlarmRunning;
		}
		// If the activity is destroyed while the alarm is still running, it stops without the
		// spoken time.
		if (bAlarmRunning == true) {
			StopAlarm(mContext, false);
    		synchronized (mParameterLockObject) {
    			mbAlarmRunning = false;
    		}
		}
		// Runs again even after StopAlarm; it is harmless because every field is already null.
		PrepareFinish();
		// Keyguardを戻す
    	if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
    	}
		ReleaseScreenOn(); // 画面点灯解除
		
		super.onDestroy();
	}
	
	/**
	 * Replaces any existing notification with id 100. The notification's tap sends the stop
	 * broadcast.
	 */
	public void MakeNotificationBar(Context context, String strTicker, String strTitle, String strMsg, int iColorCode) {

		try {
	        if (mNotificationManager != null) {
	        	mNotificationManager.cancel(100);
	        }
	        
	        int		iIconId = R.drawable.ic_icon_alarm_notify;

			int		iledARGB = Color.BLACK;
			int		iledOnMS = 500;
			int		iledOffMS = 1000;
	        // Any non-zero code blinks 500 ms on and 1000 ms off in the mapped colour. Code 0 sets
	        // black with 0 ms timings, so the LED stays off.
	        if (iColorCode != 0) {
	    		iledARGB = GetColorFromColorCode(iColorCode);
	        } else {
				iledARGB = Color.BLACK;
				iledOnMS = 0;
				iledOffMS = 0;
	        }
	
			final Intent intent = new Intent();
			intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP");
			// A broadcast PendingIntent with the stop action, which this activity's receiver
			// handles.
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
	
			int iPriority = 0;
			// On API 16 and above the priority is 2, the highest builder priority.
			if (Build.VERSION.SDK_INT >= 16) {
				// 4.1以上の場合はプライオリティを最大にする
				iPriority = 2;
			}
			Notification notification = new NotificationCompat.Builder(context)
			.setContentTitle(strTitle)
			.setContentText(strMsg)
			.setSmallIcon(iIconId)
			.setContentIntent(pending)
			.setPriority(iPriority) // 小さい(-2)ほど優先順位は低い
			.setTicker(strTicker)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setOngoing(false)
			.setLights(iledARGB, iledOnMS, iledOffMS)
			.build();
			
			// 通知をスワイプで消せないようにする
			notification.flags |= Notification.FLAG_NO_CLEAR;
			
			notification.contentIntent = pending;
	        mNotificationManager.notify(100,	notification);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// LEDカラーコード/LED LIGHTカラー変換　※ARGB対応
	int GetColorFromColorCode(int iColorCode) {

		// Codes 1 and 3–7 map to fixed colours. Code 2, which is the stored default, and any other
		// code give white.
		int iRet = Color.WHITE; 
		switch (iColorCode) {
		
		case 1:
			iRet = Color.BLUE;
			break;
		case 3:
			iRet = Color.RED;
			break;
		case 4:
			iRet = Color.GREEN;
			break;
		case 5:
			iRet = Color.YELLOW;
			break;
		case 6:
			iRet = Color.CYAN;
			break;
		case 7:
			iRet = Color.MAGENTA;
			break;
		default:
			iRet = Color.WHITE;
			break;
		}

		return iRet;
	}

	// キーイベント
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts only on key release, so a single press triggers one action.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			boolean bAlarmRunning = false;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: // Backキーの時
				synchronized (mParameterLockObject) {
					bAlarmRunning = mbAlarmRunning;
				}
				if (bAlarmRunning == true) {
			        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
			                Context.MODE_PRIVATE);
			        boolean bSnoozeByBackKey = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByBackkey", true);
					// In test runs Back stops and finishes. Pref_SnoozeByBackkey only decides
					// whether the time is spoken.
					if (mbAlarmTest == true) {
	        			if (bSnoozeByBackKey == true) {
	        				StopAlarm(mContext, true);
	        			} else {
	                    	StopAlarm(mContext, false);
	        			}
	        			synchronized (mParameterLockObject) {
	        				mbAlarmRunning = false;
	        			}
	                	finish();
	                	return true;
					}
	        		// When the Back preference is on, Back snoozes if snooze is enabled, otherwise
	        		// it stops with the spoken time. When it is off, a confirmation dialog is
	        		// shown.
	        		if (bSnoozeByBackKey == true) {
		        		if (mbSnooze == true) {
		        			Snooze(mContext, mAlarmNo);
		        			return true;
		        		}
	        			StopAlarm(mContext, true);
	        			// アラームを閉じる
	        			synchronized (mParameterLockObject) {
	        				mbAlarmRunning = false;
	        			}
	                    finish();
	                    return true;
	        		}
                	AskAlarmStop(); // アラームの解除/復唱への変更を再度問う
                	return true;
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP: // 音量ダウン・アップボタンを押された場合の処理
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				synchronized (mParameterLockObject) {
					bAlarmRunning = mbAlarmRunning;
				}
				if (bAlarmRunning == true) {
			        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
			                Context.MODE_PRIVATE);
			        boolean bSnoozeByVolumeKey = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByVolumekey", true);
					// If the preference is off, a test run falls through to the default handling,
					// so the key still changes the volume.
					if (mbAlarmTest == true) {
	            		if (bSnoozeByVolumeKey == true) {
	            			StopAlarm(mContext, true);
	            			synchronized (mParameterLockObject) {
	            				mbAlarmRunning = false;
	            			}
	            			finish();
	            		}
	            		break;
					}
	        		// For real alarms with the preference on, the key snoozes if snooze is
	        		// enabled, otherwise it stops and finishes.
	        		if (bSnoozeByVolumeKey == true) {
		        		if (mbSnooze == true) {
		        			Snooze(mContext, mAlarmNo);
		        			return true;
		        		}
	        			StopAlarm(mContext, true);
	        			synchronized (mParameterLockObject) {
	        				mbAlarmRunning = false;
	        			}
	                    finish();
	        		}
				}
				break;
			case KeyEvent.KEYCODE_MENU: // MENUボタンを押された場合の処理
				synchronized (mParameterLockObject) {
					bAlarmRunning = mbAlarmRunning;
				}
				if (bAlarmRunning == true) {
			        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
			                Context.MODE_PRIVATE);
			        boolean bSnoozeByMenuKey = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByMenukey", true);
					if (mbAlarmTest == true) {
	            		if (bSnoozeByMenuKey == true) {
	            			StopAlarm(mContext, true);
	            			synchronized (mParameterLockObject) {
	            				mbAlarmRunning = false;
	            			}
	            			finish();
	            		}
	            		break;
					}
	        		// Menu follows the same rules as the volume keys, with its own preference.
	        		if (bSnoozeByMenuKey == true) {
		        		if (mbSnooze == true) {
		        			Snooze(mContext, mAlarmNo);
		        			return true;
		        		}
	        			StopAlarm(mContext, true);
	        			synchronized (mParameterLockObject) {
	        				mbAlarmRunning = false;
	        			}
	                    finish();
	        		}
				}
				break;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * A dialog that cannot be dismissed by touching outside it. Yes stops without speaking and
	 * closes the screen; No only closes the dialog and the alarm keeps sounding.
	 */
	private void AskAlarmStop() {
		// アラームの停止/復唱への変更をユーザに問う
		String strAlertTitle = this.getResources().getString(R.string.txt_AlarmWakeUp_StopAndExit_Title);
		String strAlertMessage = this.getResources().getString(R.string.txt_AlarmWakeUp_StopAndExit_Message); 
		String strBtnYes = this.getResources().getString(R.string.txt_Button_Yes);
		String strBtnNo = this.getResources().getString(R.string.txt_Button_No);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(strAlertTitle);
		alertDialogBuilder.setMessage(strAlertMessage);
		alertDialogBuilder.setIcon(android.R.drawable.ic_menu_help);
		alertDialogBuilder.setPositiveButton(strBtnYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	StopAlarm(mContext, false);
		    	// アラーム動作フラグのクリア
				synchronized (mParameterLockObject) {
					mbAlarmRunning = false;
				}
				finish();
			}
		});
		alertDialogBuilder.setNegativeButton(strBtnNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 本Dialogを閉じる
			}
		});
		alertDialogBuilder.setCancelable(false) ;
		// ダイアログの作成と表示
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
    /**
     * Broadcasts the CPU release action. onCreate sends it only for real alarms.
     */
    private void SendCPURelease() {
    	// CPUスリープ解除イベントを送る
		// インテントオブジェクトを生成
		Intent intent = new Intent();
		// インテントにCPUスリープ解除のアクションを設定
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_CPU_RELEASE");
		// ブロードキャスト実行
		sendBroadcast(intent);
    }
}
