package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VoiceTimeSignalService extends Service {
	private Context mContext = null;

	private boolean mbJapaneseLocale = true;
	private int mTimeSignalSound = 0;
	private int mTimeSignalTail = 3;
	private int mTimeSignalSoundCount = 1;
	private boolean mbTimeSignalSpeakHalfHour = false;
	private boolean mbTimeSignalSpecify30minSound = false;
	private int mTimeSignal30minSound = 1;
	private boolean mbTimeSignalVolumeControl = false;
	private int mTimeSignalSetVolume = 1;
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
	private int mTimeFormat = 12;
	private int mShowClockTime = 5;
	private int mShowClockTransparency = 0;
	private int mSpeakCodeInSilentMode = 0;
	private boolean mbSpeakWhileUsingPhone = false;
	private boolean mbSpeakChoudoVoice = true;
	private int mZeroPronunciation = 0;
	private boolean mbVibOnVibMode = true;

	private Thread mTimeWavTestThread = null;
	private int mPhoneState = 0;
	private Object mParameterLockObject = new Object();
	private boolean mbPlayStopFlag = false;
	private Object mPlayStopFlagObject = new Object();

	//サンプル再生用
	private int mPlayingSampleSoundCode = -1;
	private Object mPlayWav_LockObject = new Object();

	/**
	 * Create Time Wav List
	 */
	private List<Integer> CreateTimeSignalWavList(
			int iTimeSignalSound,
			int iHour,
			int iMinute,
			int iAmPmCode,
			int iTimeFormat,
			int iSpeakTimeTail,
			int iSoundCount,
			int iZeroPronunciation,
			boolean b30Pronunciation) {
		List<Integer> timeList = new ArrayList<Integer>();

		if ( iTimeSignalSound == 0 ){		/* 0:音声*/
			if ( mbJapaneseLocale ){	//Japanese
				// Any format other than 24 is handled as 12-hour.
				if ( iTimeFormat != 24 ){
					if ( iAmPmCode == 0 ){
						timeList.add(Integer.valueOf(R.raw.jihou_gozen));
					}else{
						timeList.add(Integer.valueOf(R.raw.jihou_gogo));
					}
					// The 12-hour dial maps hours 12 to 23 to 0 to 11, so hour 15 is spoken as 3.
					// The gozen or gogo word already carries AM or PM.
					VoiceTimeSignalLib.addHourWavResourceId_Jp(timeList, (iHour > 11 ? iHour - 12 : iHour), iZeroPronunciation);
				}else{
					VoiceTimeSignalLib.addHourWavResourceId_Jp(timeList, iHour, iZeroPronunciation);
				}

				if ( iMinute == 0 ){
					boolean bSpeakChoudoVoice_sync;
					// Read under the parameter lock because the setting may be changed from
					// another thread.
					synchronized( this.mParameterLockObject ) {
						bSpeakChoudoVoice_sync = this.mbSpeakChoudoVoice;
					}
					if ( bSpeakChoudoVoice_sync ){
						timeList.add(Integer.valueOf(R.raw.jihou_choudo));
					}
				}else{
					//半だけ言う場合
					if ( iMinute == 30 ){
						if ( b30Pronunciation ){
							timeList.add(Integer.valueOf(R.raw.jihou_30pun));
						}else{
							timeList.add(Integer.valueOf(R.raw.jihou_han));
						}
					}else{
						VoiceTimeSignalLib.addMinuteWavResourceId_Jp(timeList, iMinute, iZeroPronunciation);
					}
				}
			}else{	//English
				if ( iTimeFormat != 24 ){
					if ( iHour > 11 ){
						iHour -= 12;
					}
					VoiceTimeSignalLib.addHourWavResourceId_En(timeList, iHour);
					if (iHour == 0 && iMinute == 0) {
						// 12時ちょうどの場合は、「12 o'clock」と発音する
						timeList.add(Integer.valueOf(R.raw.e_num_0_01));
					} else {
						VoiceTimeSignalLib.addMinuteWavResourceId_En(timeList, iMinute);
					}
					if ( iAmPmCode == 0 ){
						timeList.add(Integer.valueOf(R.raw.e_am));
					}else{
						timeList.add(Integer.valueOf(R.raw.e_pm));
					}
				}else{
					//24
					VoiceTimeSignalLib.addHourWavResourceId_En(timeList, iHour);
					if (iHour == 0 && iMinute == 0) {
						// 12時ちょうどの場合は、「12 o'clock」と発音する
						timeList.add(Integer.valueOf(R.raw.e_num_0_01));
					} else {
						VoiceTimeSignalLib.addMinuteWavResourceId_En(timeList, iMinute);
					}
				}

			}
			/*語尾追加*/
			VoiceTimeSignalLib.addTailWavResourceId(timeList, iSpeakTimeTail);
		}else{
			// A half-hour signal strikes once, whatever the strike count setting says.
			if ( Is30minuteForJustTimeSignal(iMinute) ){	//時報で半だけ鳴らす場合は１回
				iSoundCount = 1;
			}else{
				// A count setting of 0 means one strike; any other value strikes by the hour on a
				// 12-hour dial. Hour 0 gives 12, hour 9 gives 9, hour 12 gives 12, hour 15 gives
				// 3.
				if ( iSoundCount == 0 ){		//報鳴回数
					iSoundCount = 1;
				}else{
					if ( iHour == 0 ){			//0時は12回
						iSoundCount = 12;
					}else if ( iHour < 13 ){	//12時間制(AM)
						iSoundCount = iHour;
					}else{						//12時間制(PM)
						iSoundCount = iHour - 12;
					}
				}
			}
			int iSoundId = VoiceTimeSignalLib.getTimeSignalSoundResource(iTimeSignalSound);
			//鳩の音はこの音源を使う
			if ( iSoundId == R.raw.snd_01_machine_hatotokei ){
				timeList.add(Integer.valueOf(R.raw.snd_01_machine_hatotokei_pre));
			}
			for (int i = 0; i < iSoundCount; i ++) {
				timeList.add(iSoundId);
			}
		}

		return timeList;
	}

	/**
	 * Create Vibrate List
	 */
	private List<Long> CreateTimeSignalVibList(int iTimeSignalSound, int iHour, int iMinute, int iSoundCount) {
		List<Long> vibList = new ArrayList<Long>();
		vibList.clear();

		long lOnTime = 0;
		long lOffTime = 0;

		switch( iTimeSignalSound ){
			case 101:
				lOnTime = 800;
				lOffTime = 1200;
				break;
			case 102:
				lOnTime = 400;
				lOffTime = 1200;
				break;
			case 103:
				lOnTime = 200;
				lOffTime = 1200;
				break;
			// Only codes 101 to 103 have a pattern. Any other code returns an empty list, and the
			// caller then starts nothing.
			default:
				return vibList;
		}
			
		if ( Is30minuteForJustTimeSignal(iMinute) ){	//時報で半だけ鳴らす場合は１回
			iSoundCount = 1;
		}else{
			if ( iSoundCount == 0 ){					//報鳴回数
				iSoundCount = 1;
			}else{
				if ( iHour == 0 ){						//0時は12回
					iSoundCount = 12;
				}else if ( iHour < 13 ){				//12時間制(AM)
					iSoundCount = iHour;
				}else{									//12時間制(PM)
					iSoundCount = iHour - 12;
				}
			}
		}

		// Each strike adds an off gap followed by an on time. With code 101 at hour 3 the list is
		// 1200, 800, 1200, 800, 1200, 800, which is 6000 ms in all.
		for (int i = 0; i < iSoundCount; i ++) {
			vibList.add(Long.valueOf(lOffTime));
			vibList.add(Long.valueOf(lOnTime));
		}

		return vibList;
	}

	/**********************************************************
	 * Start Voice Time Signal
	***********************************************************/
	private void StartVoiceTimeSignalSoundTest(Context context) {
		// If a playback is already running, this call only asks it to stop and starts nothing new,
		// so calling it twice toggles play and stop.
		if ( mTimeWavTestThread != null ){
			synchronized(mPlayStopFlagObject) {
				mbPlayStopFlag = true;
			}
		}else{
			Calendar Cal = Calendar.getInstance();
			Cal.setTimeInMillis(System.currentTimeMillis());

			int iHour = Cal.get(Calendar.HOUR_OF_DAY);
			int iMinute = Cal.get(Calendar.MINUTE);

			VoiceTimeSignalSoundTest(context, iHour, iMinute);
		}
	}

	/**********************************************************
	 * Stop Voice Time Signal
	***********************************************************/
	private boolean StopVoiceTimeSignalSoundTest(Context context) {

		boolean bReturn = false;

		// Returns true only when a playback thread existed and was asked to stop.
		if ( mTimeWavTestThread != null ){
			synchronized(mPlayStopFlagObject) {
				mbPlayStopFlag = true;
			}
			bReturn = true;
			String strStopMsg = context.getResources().getString(R.string.msg_StopTestSound);
			ShowMessage(strStopMsg, Toast.LENGTH_SHORT);
		}

		return bReturn;
	}

	/**********************************************************
	 * Play sound sample
	***********************************************************/
	private void StartPlaySoundSample(Context context, int iSoundCode) {
		if ( mTimeWavTestThread != null ){
			synchronized(mPlayStopFlagObject) {
				mbPlayStopFlag = true;
			}
			mTimeWavTestThread.interrupt();
			mTimeWavTestThread = null;
			// Pressing the sample that is playing stops it. A different sample stops the current
			// one and then starts the new one.
			if ( iSoundCode == mPlayingSampleSoundCode ){
				mPlayingSampleSoundCode = -1;
				return;
			}
		}

		mPlayingSampleSoundCode = iSoundCode;

		PlaySoundSample(context, iSoundCode);
	}

	/**********************************************************
	 * Voice Time Signal Sound Test
	***********************************************************/
	private void VoiceTimeSignalSoundTest(Context context, int iHour, int iMinute) {
		int iStreamType = AudioManager.STREAM_MUSIC;
		//重複防止のためローカルにコピーする
		int iSpeakCodeInSilentMode_sync;
		int iPhoneState_sync;
		boolean bSpeakWhileUsingPhone_sync;
		boolean bTimeSignalSpeakHalfHour_sync;

		//同じく
		boolean bTimeSignalSpecify30minSound_sync;
		int iTimeSignalSound_sync;
		int iTimeSignal30minSound_sync;
		boolean bTimeSignalVolumeControl_sync;
		int iTimeSignalSetVolume_sync;
		boolean bTimeSignal30Pronunciation_sync;
		boolean bVibOnVibMode_sync;
		int iShowClockTime_sync;
		int iShowClockTransparency_sync;

		// All settings are read in one locked block so a single run uses one consistent set, even
		// if another thread changes them meanwhile.
		synchronized( this.mParameterLockObject ) {
			iSpeakCodeInSilentMode_sync = this.mSpeakCodeInSilentMode;
			iPhoneState_sync = this.mPhoneState;
			bSpeakWhileUsingPhone_sync = this.mbSpeakWhileUsingPhone;
			bTimeSignalSpeakHalfHour_sync = this.mbTimeSignalSpeakHalfHour;
			bTimeSignalSpecify30minSound_sync = this.mbTimeSignalSpecify30minSound;
			iTimeSignalSound_sync = this.mTimeSignalSound;
			iTimeSignal30minSound_sync = this.mTimeSignal30minSound;
			bTimeSignalVolumeControl_sync = this.mbTimeSignalVolumeControl;
			iTimeSignalSetVolume_sync = this.mTimeSignalSetVolume;
			bTimeSignal30Pronunciation_sync = this.mbTimeSignal30Pronunciation;
			bVibOnVibMode_sync = this.mbVibOnVibMode;
			iShowClockTime_sync = this.mShowClockTime;
			iShowClockTransparency_sync = this.mShowClockTransparency ;
		}

		//通話時は、通話時に音声アナウンス有効の場合のみ
		if ( iPhoneState_sync != TelephonyManager.CALL_STATE_IDLE ){
			if ( !bSpeakWhileUsingPhone_sync ){
				return;
			}
		}

		// Rounds up to the next announcement. With half hours on, 10:12 becomes 10:30, 10:45
		// becomes 11:00 and 23:40 becomes 0:00.
		if ( bTimeSignalSpeakHalfHour_sync ){			//半だけも鳴らす場合は次の正時か30分
			if ( iMinute >= 0 && iMinute < 30 ){
				iMinute = 30;
			}else{
				iMinute = 0;
				if ( iHour >= 23 ){
					iHour = 0;
				}else{
					iHour += 1;
				}
			}
		}else{
			// Without half hours, an exact hour is kept and anything past it moves on to the next
			// hour: 10:00 stays 10:00, 10:01 becomes 11:00, 23:05 becomes 0:00.
			if ( iMinute > 0 ){
				iHour += 1;
			}
			if ( iHour > 23 ){
				iHour = 0;
			}
			iMinute = 0;
		}

		//am/pm
		int iAmPmCode;
		// Hours 0 to 11 give code 0 (AM), and 12 to 23 give code 1 (PM).
		if ( iHour < 12 ){
			iAmPmCode = 0;
		}else{
			iAmPmCode = 1;
		}

		//時報関連
		int iSpeakTimeTail;
		int iTimeFormat;
		int iSoundCount;
		int iZeroPronunciation;
		int iPlayTimeSignalSound_sync;
		boolean bTurnOnLed;
		int iLedColor;
		long lVibLength;
		boolean bScrTurnOn;
		int iShowClock;
		boolean bTimeSignalPre3Sec;

		synchronized( this.mParameterLockObject ) {
			iTimeFormat = this.mTimeFormat;
			// Defaults to the main sound. The half-hour branch may replace it with the half-hour
			// sound.
			iPlayTimeSignalSound_sync = iTimeSignalSound_sync;

			if ( Is30minuteForJustTimeSignal(iMinute) ){
				iSpeakTimeTail = this.mTimeSignalTail;
				iSoundCount = this.mTimeSignalSoundCount;
				iZeroPronunciation = this.mZeroPronunciation;
				//半だけ鳴動の時報音を使う場合
				if ( bTimeSignalSpecify30minSound_sync ){
					iPlayTimeSignalSound_sync = iTimeSignal30minSound_sync;
				}
				bTurnOnLed = this.mbTimeSignalLed_30;
				iLedColor = this.mTimeSignalLedColor_30;
				// Vibration length in ms: 250 for the half hour, 500 for the hour.
				lVibLength = 250;	//半だけは短めに振動する
				bScrTurnOn = this.mbTimeSignalScrTurnOn_30;	//半だけ用設定を使用する
				iShowClock = this.mTimeSignalShowClock_30;	//半だけ用設定を使用する
				bTimeSignalPre3Sec = false;
			}else{
				iSpeakTimeTail = this.mTimeSignalTail;
				iSoundCount = this.mTimeSignalSoundCount;
				iZeroPronunciation = this.mZeroPronunciation;
				bTurnOnLed = this.mbTimeSignalLed;
				iLedColor = this.mTimeSignalLedColor;
				lVibLength = 500;
				bScrTurnOn = this.mbTimeSignalScrTurnOn;
				iShowClock = this.mTimeSignalShowClock;
				bTimeSignalPre3Sec = this.mbTimeSignalPre3Sec;
			}
		}

		//ベースにするサウンドのタイトル取得
		String strSoundTitle = VoiceTimeSignalLib.getTimeSignalSoundName(context, iPlayTimeSignalSound_sync);

		boolean bSurvivePlayWavFlag = false;
		boolean bVibrateOnly = false;
		//振動パターン
		if ( iPlayTimeSignalSound_sync >= 101 ){
			List<Long> vibList = CreateTimeSignalVibList(iPlayTimeSignalSound_sync, iHour, iMinute, iSoundCount);

			if ( vibList.size() > 0 ){
				// Reset before starting so that a stop request left over from an earlier run does
				// not end this one at once.
				synchronized(mPlayStopFlagObject) {
					mbPlayStopFlag = false;
				}

				final List<Long> ftimeVibList = new ArrayList<Long>(vibList);
				final Context fcontext = context;
				final boolean fbSpeakWhileUsingPhone = bSpeakWhileUsingPhone_sync;
				
				final boolean fbTurnOnLed = bTurnOnLed;
				final int fLedColor = iLedColor;
				final boolean fbScrTurnOn = bScrTurnOn;
				final int fShowClock = iShowClock;
				final int fShowClockTime = iShowClockTime_sync;
				final int fShowClockTransparency = iShowClockTransparency_sync;
				final int fHour = iHour;
				final int fMinute = iMinute;

				mTimeWavTestThread = new Thread(new Runnable() {
					public void run() {
						// Android requires a Looper on a thread before Handlers, and so Toasts,
						// can be created on it.
						Looper.prepare();
						// Only one playback body runs at a time. A new thread waits here until the
						// previous one has finished.
						synchronized (mPlayWav_LockObject) {
							boolean bShowClock = GetActualShowClockAction(fbScrTurnOn, fShowClock);
							if ( fbTurnOnLed ){
								TurnOnLedLight(fcontext, fLedColor);
							}
							// The CPU wake lock is held only for the playback and is released
							// before the field is cleared.
							PowerManager.WakeLock TimeWavTestWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-TimeWavTestWakeLock", false);
							if ( bShowClock ){
								DisplayAnalogClock(fcontext, fHour, fMinute, fShowClockTime, fShowClockTransparency, false);
							}
							//振動は再生
							TestTimeVibrate(fcontext, ftimeVibList, fbSpeakWhileUsingPhone);
							ftimeVibList.clear();
							if ( fbTurnOnLed ){
								TurnOffLedLight(fcontext);
							}
							LocalReleaseCPUPowerOn(TimeWavTestWakeLock);
							// Clearing the field at the end lets the next start request begin a
							// new playback instead of only raising the stop flag.
							if ( mTimeWavTestThread != null ){
								mTimeWavTestThread.interrupt();
								mTimeWavTestThread = null;
							}
						}
					}
				});
				mTimeWavTestThread.start();
			}
			vibList.clear();
		}else{
			// AudioManagerのインスタンス取得
			AudioManager AudioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if ( AudioMan == null ){
				String strNoAudioMsg = context.getResources().getString(R.string.msg_AudioNotSupport);
				ShowMessage(strNoAudioMsg, Toast.LENGTH_LONG);
			}else{
				int iSilentMode = AudioMan.getRingerMode();

				// In vibrate mode the voice plays only for silent-mode codes 1 and 3. For other
				// codes the phone either vibrates instead, or only shows the LED and clock and
				// returns.
				if ( iSilentMode == AudioManager.RINGER_MODE_VIBRATE ){	// バイブモードなら
					if ( (iSpeakCodeInSilentMode_sync != 3)
							&& (iSpeakCodeInSilentMode_sync != 1) ){
						//バイブモードで時報を鳴らす設定ではない
						if ( bVibOnVibMode_sync ){
							bSurvivePlayWavFlag = true;
							bVibrateOnly = true;
						}else{
							//バイブを鳴動させない場合は処理しない
							String strNoAudioMsg = context.getResources().getString(R.string.msg_NoSpeakTimeInVibeMode);
							ShowMessage(strNoAudioMsg, Toast.LENGTH_LONG);
							//ここではＬＥＤや画面を操作
							boolean bShowClock = GetActualShowClockAction(bScrTurnOn, iShowClock);
							if ( bTurnOnLed ){
								TurnOnLedLight(context, iLedColor);
							}
							if(bShowClock){
								DisplayAnalogClock(context, iHour, iMinute, iShowClockTime_sync, iShowClockTransparency_sync, false);
							}
							if ( bTurnOnLed ){
								// Keeps the LED lit for one second. This sleep runs on the calling
								// thread, not on a worker.
								ThreadSleep(1000);
								TurnOffLedLight(context);
							}
							return;
						}
					}else{
						//バイブモードで時報を鳴らす設定
						bSurvivePlayWavFlag = true;
					}
				}else if ( iSilentMode == AudioManager.RINGER_MODE_SILENT ){	// マナーモードなら
					// In silent mode only code 3 lets the signal play.
					if ( iSpeakCodeInSilentMode_sync != 3 ){
						//マナーモードで時報を鳴らす設定ではない
						String strNoAudioMsg = context.getResources().getString(R.string.msg_NoSpeakTimeInSilentMode);
						ShowMessage(strNoAudioMsg, Toast.LENGTH_LONG);
						//ここではＬＥＤや画面を操作
						boolean bShowClock = GetActualShowClockAction(bScrTurnOn, iShowClock);
						if ( bTurnOnLed ){
							TurnOnLedLight(context, iLedColor);
						}
						if(bShowClock){
							DisplayAnalogClock(context, iHour, iMinute, iShowClockTime_sync, iShowClockTransparency_sync, false);
						}
						if ( bTurnOnLed ){
							ThreadSleep(1000);
							TurnOffLedLight(context);
						}
						return;
					}else{
						//マナーモードで時報を鳴らす設定
						bSurvivePlayWavFlag = true;
					}
				}else{	// 通常モードなら
					bSurvivePlayWavFlag = true;	
				}

				//通常モードで再生
				if ( bSurvivePlayWavFlag ){
					int iWavVolume = -1;
					String strErrMsg = "";
					//音量制御確認
					if ( bTimeSignalVolumeControl_sync ){
						iWavVolume = iTimeSignalSetVolume_sync;
						//MaxVolume取得
						int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
						// A maximum of 0 or less skips the clamp. For example, a set volume of 20
						// with a maximum of 15 plays at 15.
						if ( iMaxVolume > 0 ){
							//MaxVolume以上の指定は設定しない
							if ( iWavVolume > iMaxVolume ){
								iWavVolume = iMaxVolume;
							}
						}
						//指定音量が0の場合は、再生できない旨のメッセージを出す
						if ( iWavVolume == 0 ){
							strErrMsg = getString(R.string.msg_Volume_Specified_Zero);
						}
					}else{
						//音量制御しない場合、現在の音量が0かどうか確認する
						iWavVolume = -1;
						int iCurrentVolume = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);
						if ( iCurrentVolume == 0 ){
							strErrMsg = getString(R.string.msg_CurretVolume_Zero);
						}
					}
					
					List<Integer> timeList = new ArrayList<Integer>();
					timeList.clear();
					//時報は再生
					timeList = CreateTimeSignalWavList(iPlayTimeSignalSound_sync,
													iHour,
													iMinute,
													iAmPmCode,
													iTimeFormat,
													iSpeakTimeTail,
													iSoundCount,
													iZeroPronunciation,
													bTimeSignal30Pronunciation_sync);
					if ( bTimeSignalPre3Sec ){
						timeList.add(0, Integer.valueOf(VoiceTimeSignalLib.getTimeSignalPre3SecSoundResource(1)));
					}
					// For example, 9:05 is shown as " (09:05)".
					String strTime = String.format(" (%02d:%02d)", iHour, iMinute);
					strSoundTitle = strSoundTitle + strTime;
					//エラーの場合はそのエラーメッセージも付け加える
					if ( !strErrMsg.equalsIgnoreCase("") ){
						strSoundTitle += "\n\n" + strErrMsg;
					}
					ShowMessage(strSoundTitle, Toast.LENGTH_SHORT);

					// An empty list still shows the toast above but starts no thread.
					if ( timeList.size() > 0 ){
						synchronized(mPlayStopFlagObject) {
							mbPlayStopFlag = false;
						}

						final List<Integer> ftimeWavList = new ArrayList<Integer>(timeList);
						final Context fcontext = context;
						final int fVolume = iWavVolume;
						final boolean fbSpeakWhileUsingPhone = bSpeakWhileUsingPhone_sync;
						final int fiSpeakCodeInSilentMode = iSpeakCodeInSilentMode_sync;

						final boolean fbTurnOnLed = bTurnOnLed;
						final int fLedColor = iLedColor;
						final boolean fbVibrateOnly = bVibrateOnly;
						final long flVibLength = lVibLength;
						final int fiStreamType = iStreamType;
						final boolean fbScrTurnOn = bScrTurnOn;
						final int fShowClock = iShowClock;
						final int fShowClockTime = iShowClockTime_sync;
						final int fShowClockTransparency = iShowClockTransparency_sync;
						final int fHour = iHour;
						final int fMinute = iMinute;
						final boolean fbTimeSignalPre3Sec = bTimeSignalPre3Sec;

						mTimeWavTestThread = new Thread(new Runnable() {
							public void run() {
								Looper.prepare();
								synchronized (mPlayWav_LockObject) {
									boolean bShowClock = GetActualShowClockAction(fbScrTurnOn, fShowClock);

									if ( fbTurnOnLed ){
										TurnOnLedLight(fcontext, fLedColor);
									}

									PowerManager.WakeLock TimeWavTestWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-TimeWavTestWakeLock", false);

									if ( bShowClock ){
										DisplayAnalogClock(fcontext, fHour, fMinute, fShowClockTime, fShowClockTransparency, fbTimeSignalPre3Sec);
									}

									if ( fbVibrateOnly == false ){
										//振動は再生せず
										TestTimeWavList(fcontext, ftimeWavList, fVolume, fbSpeakWhileUsingPhone, fiSpeakCodeInSilentMode, fiStreamType);
									}else{
										//バイブモード時の代替方法のみ
										VibrateOnVibeMode(fcontext, flVibLength);
									}
									ftimeWavList.clear();

									if ( fbTurnOnLed ){
										TurnOffLedLight(fcontext);
									}
									LocalReleaseCPUPowerOn(TimeWavTestWakeLock);

									if ( mTimeWavTestThread != null ){
										mTimeWavTestThread.interrupt();
										mTimeWavTestThread = null;
									}
								}
							}
						});
						mTimeWavTestThread.start();
					}
					timeList.clear();
				}
			}
		}
	}
	
	private boolean GetActualShowClockAction(boolean bScrTurnOn, int iShowClock) {
		boolean bShowClock = false;
		switch(iShowClock){
			case 1:	//画面ＯＮ時に表示
				// Mode 1 shows the clock only when bScrTurnOn is set and the screen is currently
				// off. Mode 2 always shows it, and any other value never does.
				if ( !bScrTurnOn ){
					bShowClock = false;
				}else{
					//画面表示
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					//画面ＯＦＦなら表示
					if ( !VoiceTimeSignalLib.IsScreenOn(mContext) ){
						bShowClock = true;
					}
				}
				break;
			case 2:	//常に表示
				bShowClock = true;
				break;
		}
		return bShowClock;
	}

}
