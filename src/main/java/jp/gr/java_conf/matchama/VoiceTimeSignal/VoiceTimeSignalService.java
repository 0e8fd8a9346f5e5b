package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import java.lang.reflect.Method;

// *****************************************************************************
//    クラス名 :VoiceTimeSignalService
//  処理内容等 :時報サービスクラス
// *****************************************************************************
public class VoiceTimeSignalService extends Service {

	/**
	 * These names are looked up by reflection together with the signature arrays below. Each name
	 * has to match the framework method name exactly.
	 */
	private static final String METHOD_SETFOREGROUND = "setForeground";
	private static final String METHOD_STARTFOREGROUND = "startForeground";
	private static final String METHOD_STOPFOREGROUND = "stopForeground";

	//
	// MediaButtonEvent reciever
	private static Method mRegisterMediaButtonEventReceiver = null;
	/**
	 * These fields are static, so every instance of the service shares the same resolved methods
	 * and component.
	 */
	private static Method mUnregisterMediaButtonEventReceiver = null;
	private static ComponentName mRemoteControlResponder = null;

	/**
	 * These hold reflectively resolved methods and stay null until they are resolved.
	 */
	private static Method mSetExact = null;
	private static Method mSetExactAndAllowWhileIdle = null;

	//
	// Foreground service
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
		boolean.class
	};
	/**
	 * The signatures must list the exact parameter types, primitive int and boolean rather than
	 * wrappers, or the reflective lookup of the method by name will not match.
	 */
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class
	};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
		boolean.class
	};

	private Context mContext = null;                        // このサービスのコンテキスト
	private Toast mToast = null;                            // メッセージ表示Toast
	private int miToastLength = 0;                          // メッセージ表示時間

	private boolean mbJapaneseLocale = true;                // 現在の言語環境日本語

	private boolean mServiceStarted = false;                // サービスが起動しているか

	private boolean mbVoiceTimeSignal = true;               // 時報ON/OFF状態
	private boolean mbSpeakTimeAtScreenOn = false;          // スクリーンON時に現在時刻を読み上げる
	private boolean mbSpeakTimeByMediaButton = false;       // メディアボタンを押して現在時刻を読み上げる
	private boolean mbSpeakTimeByDeviceShake = false;       // デバイスを降って現在時刻を読み上げる

	private int mTimeSignalSound = 0;                       // 時報サウンドの種類
	private int mTimeSignalTail = 3;                        // 時報BEEP音の音色
	private int mTimeSignalSoundCount = 1;                  // 時報のポォン回数
	private boolean mbTimeSignalSpeakHalfHour = false;      // 30分にも時報発声
	private boolean mbTimeSignalSpecify30minSound = false;  // 30分時報サウンドを別指定
	private int mTimeSignal30minSound = 1;                  // 30分時報サウンドの種類
	private boolean mbTimeSignalVolumeControl = false;      // 音量調整
	private int mTimeSignalSetVolume = 1;                   // 時報サウンドの音量
	private boolean mbTimeSignalStopByScreenOnOff = false;  // 時報再生中にスクリーンON/OFFで停止
	private boolean mbTimeSignal30Pronunciation = false;    // 時報発声中の「30」の音声
	private boolean mbTimeSignalPre3Sec = false;            // 3秒前にサウンド再生
	private boolean mbTimeSignalLed = true;                 // LEDを光らせる
	private int mTimeSignalLedColor = 2;                    // LEDの色情報
	private boolean mbTimeSignalLed_30 = true;              // 30分にもLEDを光らせる
	private int mTimeSignalLedColor_30 = 6;                 // 30分時のLEDの色情報
	private boolean mbTimeSignalScrTurnOn = false;          // スクリーンをオンにする
	private boolean mbTimeSignalScrTurnOn_30 = false;       // 30分にもスクリーンをオンにする
	private int mTimeSignalShowClock = 1;                   // 時計表示
	private int mTimeSignalShowClock_30 = 1;                // 30分にも時計表示

	private int mSpeakTimeTail = 1;                         // 現在時刻を読み上げるBEEPの音色
	private boolean mbSpeakTimeVolumeControl = false;       // 現在時刻を読み上げるとき音量調整
	private int mSpeakTimeSetVolume = 1;                    // 読み上げるときの音量
	private boolean mbSpeakTimeShowClock = false;           // 現在時刻を読み上げるとき時計表示

	private int mSpeakTimeMbTail = 1;                       // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるときのBEEPの音色
	private boolean mbSpeakTimeMbVolumeControl = false;     // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるとき音量調整
	private int mSpeakTimeMbSetVolume = 1;                  // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるときの音量
	private boolean mbSpeakTimeMbShowClock = false;         // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるとき時計表示
	/**
	 * The stored value is one of the app's own setting codes from 101 to 111, not a KeyEvent
	 * constant. The default 106 matches the play/pause group in MediaButtonEventReceiver, so
	 * changing a code here needs the same change in that switch.
	 */
	private int mSpeakTimeMbButtonCode = 106;               // ﾒﾃﾞｨｱﾒﾃﾞｨｱボタンが押されたときのイベントコード
	private int mSpeakTimeMbPriority = 1;                   // MediaButton優先度
	private boolean mbSpeakTimeMbHeadSetPlug = false;       // HeadSetPlugで有効無効

	private int mSpeakTimeDsTail = 1;                       // デバイスを降って読み上げるときのBEEPの音色
	private boolean mbSpeakTimeDsVolumeControl = false;     // デバイスを降って読み上げるとき音量調整
	private int mSpeakTimeDsSetVolume = 1;                  // デバイスを降って読み上げるときの音量
	private boolean mbSpeakTimeDsShowClock = false;         // デバイスを降って読み上げるとき時計表示
	private int mSpeakTimeDsShakeLevel = 11;                // デバイスを振る強さのレベル

	private int mSpeakTimeAsTail = 1;                       // 他アプリ連動で読み上げるBEEPの音色
	private boolean mbSpeakTimeAsVolumeControl = false;     // 他アプリ連動で読み上げるとき音量調整
	private int mSpeakTimeAsSetVolume = 1;                  // 他アプリ連動で読み上げるときの音量

	private int mTimeFormat = 12;                           // 時刻の表示形式
	private int mShowClockTime = 5;                         // 時計表示時間
	private int mShowClockTransparency = 0;                 // 時計表示中透明度
	private int mSpeakCodeInSilentMode = 0;                 // サイレントモード時の読み上げ
	private boolean mbSpeakWhileUsingPhone = false;         // 通話中の読み上げ
	private boolean mbSpeakChoudoVoice = true;              // ピッタリ時刻の「ちょうど」の音声
	private int mZeroPronunciation = 0;                     // 0時未時の発音
	private boolean mbVibOnVibMode = true;                  // バイブレーションモード時のバイブレーション
	private int mAudioFocus = 0;                            // オーディオフォーカス
	/**
	 * -1 is the starting state before the setting is read.
	 */
	private int mForegroundService = -1;                    // フォアグラウンドサービス設定

	/**
	 * There are 10 slots, and each index in this table must pair with the same index in
	 * mPlaySoundThread.
	 */
	private boolean[] mbSoundStopFlagTable = new boolean[10];   // サウンド停止フラグテーブル

	private Thread mTimeWavPlayThread = null;               // WAVファイル再生スレッド
	private Thread mTimeWavTestThread = null;               // ボイス時報テスト実行スレッド
	private Thread mSpeakTimeAtScreenOnThread = null;       // スクリーンON時に現在時刻を読み上げるのスレッド
	private Thread mSpeakTimeByMediaButtonThread = null;    // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるのスレッド
	private Thread mSpeakTimeByDeviceShakeThread = null;    // デバイスを降って読み上げるのスレッド

	private Object mTimeWavPlayThreadLockObject = new Object();     // WAVファイル再生用ロックオブジェクト

	/**
	 * There is one playback thread per sound slot, 10 in all.
	 */
	private Thread[] mPlaySoundThread = new Thread[10];             // サウンド再生スレッド x N
	private Object mPlaySoundThreadLockObject = new Object();       // サウンド再生スレッド実行中ロックオブジェクト

	private boolean mbVoiceTimerTestRunning = false;                // ボイス時報テスト実行中フラグ
	private Object mVoiceTimerTestLockObject = new Object();        // ボイス時報テスト実行中ロックオブジェクト

	/**
	 * 0 means idle. Other values are set elsewhere.
	 */
	private int mPhoneState = 0;                                    // 電話の状態（0:アイドル）
	private int mRingerMode = AudioManager.RINGER_MODE_NORMAL;      // 着信モード
	private boolean mbTimeSignalStoppable = false;                  // 時報停止可能状態
	private boolean mbStopTimeSignalByScreenOnOff = false;          // スクリーンオンオフによる時報停止

	private boolean mbSelfScreenTurnedOn = false;                   // 自分でオンにした画面を自分でoffにするのフラグ

	private Object mParameterLockObject = new Object();             // パラメータ変更ロックオブジェクト
	private boolean mbPlayStopFlag = false;                         // サウンド再生状態
	private Object mPlayStopFlagObject = new Object();              // サウンド再生状態用ロックオブジェクト
	private Object mSoundStopFlagObject = new Object();             // サウンド停止フラグテーブル用ロックオブジェクト
	/**
	 * -1 means no sample sound is playing.
	 */
	private int mPlayingSampleSoundCode = -1;                       // 再生中のサンプルサウンドID

	private SensorManager mSensorManager = null;                    // センサーマネージャー
	private AccelerometerSensorListener mAccelerometerSensorListener = null;

	private boolean mbAudioFocusLose = false;                           // AudioFocus LOSS時の処理遅延フラグ

	private PowerManager.WakeLock mPmWakeLock = null;               // スクリーン制御
	private Object mPmWakeLock_LockObject = new Object();           // スクリーン制御ロックオブジェクト
	private Object mPlayWav_LockObject = new Object();              // PlayWav()ロックオブジェクト

	private View mAnalogClockView = null;                           // 全画面表示用アナログ時計ビュー
	private final Object mAnalogClockView_LockObject = new Object();    // mAnalogClockViewロックオブジェクト

	private Handler mHandler = null;                                // 遅延用Handler

	private Bitmap mbmpAnalogClockBack = null;                      // アナログ時計表示時背景に使うBitmap
	private Bitmap mbmpLongHand = null;                             // 長針Bitmap
	private Bitmap mbmpShortHand = null;                            // 短針Bitmap
	private Bitmap mbmpAnalogClockBase = null;                      // アナログ時計フレームBitmap

	private Runnable mEraseClockRunnable = null;                    // mEraseAnalogClockHandlerが実行するRunnable
	private Handler mEraseAnalogClockHandler = null;                // アナログ時計表示を消すハンドラ

	private NotificationManager mNM = null;

	// フォアグラウンド制御用メソッド（リフレクションで取得）
	private Method mSetForeground = null;
	private Method mStartForeground = null;
	private Method mStopForeground = null;
	/**
	 * These argument arrays are reused on every call, and their sizes must stay equal to the
	 * signature lengths: 1, 2 and 1.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	// ***********************************************************************************************
	//   機能  :バインドを受け付けない
	//   引数  :Intentインテンツ
	//   戻り値:IBinder（使わない）
	// ***********************************************************************************************
	@Override
	public IBinder onBind(Intent arg0) {
		// The service is used only through started intents and broadcasts. Returning null refuses
		// any bind.
		return null;
	}

	// ***********************************************************************************************
	//   機能  :サービスで受け取るブロードキャストレシーバー
	//   引数  :なし
	//   戻り値:なし
	// ***********************************************************************************************
	private BroadcastReceiver ServiceEventReceiver = new BroadcastReceiver() {

		// ***********************************************************************************************
		//   機能  :ブロードキャスト受信
		//   引数  :Context送信元コンテキスト, Intent受信インテント
		//   戻り値:なし
		// ***********************************************************************************************
		@Override
		public void onReceive(final Context context, Intent intent) {
			// These literals equal the platform action strings, and they must stay identical for
			// the branches to fire.
			final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
			final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
			final String ACTION_LOCALE_CHANGED = "android.intent.action.LOCALE_CHANGED";
			final String ACTION_DATE_CHANGED = "android.intent.action.DATE_CHANGED";
			final String ACTION_TIME_SET = "android.intent.action.TIME_SET";
			final String ACTION_TIMEZONE_CHANGED = "android.intent.action.TIMEZONE_CHANGED";
			final String ACTION_HEADSET = "android.intent.action.HEADSET_PLUG";
			final String ACTION_RINGER_MODE = "android.media.RINGER_MODE_CHANGED";

			// The app's own actions must match the strings used by the senders exactly.
			final String ACTION_EVENT_SETTING_CHANGED = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED";
			final String ACTION_EVENT_SPEAKTIMEPUSHBUTTON_TAP = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIMEPUSHBUTTON_TAP";
			final String ACTION_EVENT_SPEAKTIMEWIDGET_TAP = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIMEWIDGET_TAP";
			final String ACTION_EVENT_DEVICE_SHAKEN = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_DEVICE_SHAKEN";
			final String ACTION_EVENT_SPEAKTIME_ONALARMSTOP = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIME_ONALARMSTOP";
			final String ACTION_EVENT_START_TIMESIGNALSOUNDTEST = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_START_TIMESIGNALSOUNDTEST";
			final String ACTION_EVENT_STOP_TIMESIGNALSOUNDTEST = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STOP_TIMESIGNALSOUNDTEST";
			final String ACTION_EVENT_SOUNDPLAY_SAMPLE = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUNDPLAY_SAMPLE";
			final String ACTION_EVENT_ALARM_TIMER_ONOFF = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_TIMER_ONOFF";
			final String ACTION_EVENT_SCHEDULE_TIMER_ONOFF = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULE_TIMER_ONOFF";

			// The extra keys are shared with the senders, so renaming one here breaks the
			// receiving side.
			final String PARAM_SETTING_NAME = "PARAM_SETTING_NAME";
			final String PARAM_SELECTEDSOUND_CODE = "PARAM_SELECTEDSOUND_CODE";

			// The action may be null. Every comparison calls equals on the constant, so a null
			// action matches no branch.
			String strAction = intent.getAction();                  // ACTIONを取得

			if (ACTION_EVENT_SETTING_CHANGED.equals(strAction)) {           // 環境設定が変更された
				String strPrefKey = intent.getStringExtra(PARAM_SETTING_NAME);

				SettingsChanged(context, strPrefKey);

			} else if (ACTION_SCREEN_ON.equals(strAction)) {       // スクリーンが点灯した

				synchronized (mParameterLockObject) {
					if (mbTimeSignalStoppable == true) {
						// A screen-on that the service caused itself is absorbed once by clearing
						// this flag, so it does not stop a time signal that is playing. Any other
						// screen-on while the signal is stoppable requests a stop.
						if (mbSelfScreenTurnedOn == true) {
							mbSelfScreenTurnedOn = false;
						} else {
							mbStopTimeSignalByScreenOnOff = true;
						}
					}
				}

				if (mSpeakTimeAtScreenOnThread != null) {
					// すでに処理完了している可能性もあるのでスレッドが非nullで必ずCPU開放とは限らない
					ReleaseCPUPowerOn();                                    // バックグラウンドのCPU開放

				} else if (IsSpeakingTimeNow() == true) {
					// スレッド起動前にあらかじめ実行状態にあるかをチェックして弾く
					ReleaseCPUPowerOn();                                    // バックグラウンドのCPU開放

				} else {
					final Context fcontext = context;
					mSpeakTimeAtScreenOnThread = new Thread(new Runnable() {
						public void run() {
							SpeakTheTimeAtScreenOnProcess(fcontext);

							// The thread clears its own reference when done, which is what lets
							// the next SCREEN_ON start a new thread. Calling interrupt on itself
							// only sets the interrupt flag of the finishing thread.
							if (mSpeakTimeAtScreenOnThread != null) {
								mSpeakTimeAtScreenOnThread.interrupt();
								mSpeakTimeAtScreenOnThread = null;
							}
						}
					});
					mSpeakTimeAtScreenOnThread.start();                     // スレッドを開始する
				}

			} else if (ACTION_SCREEN_OFF.equals(strAction)) {      // スクリーンが消灯した

				synchronized (mParameterLockObject) {
					if (mbTimeSignalStoppable == true) {
						// Screen-off has no self-caused check, so every screen-off while the
						// signal is stoppable requests a stop.
						mbStopTimeSignalByScreenOnOff = true;
					}
				}

			} else if (ACTION_LOCALE_CHANGED.equals(strAction)) {   // ロケールが変更された

				CheckAndSetLocale();

			} else if (ACTION_DATE_CHANGED.equals(strAction) ||
					ACTION_TIME_SET.equals(strAction) ||
					ACTION_TIMEZONE_CHANGED.equals(strAction)) {          // システムの時刻が変更された

				DateChangedProcess(context);

			} else if (ACTION_EVENT_ALARM_TIMER_ONOFF.equals(strAction)) {  // アラームタイマを ON/OFFする

				final String PARAM_ALARM_NO = "PARAM_ALARM_NO";
				final String PARAM_ALARM_STATE = "PARAM_ALARM_STATE";

				// When the extra is missing, -1 is passed through to SetAlarmTimerOnOff unchanged.
				// The same happens for the schedule number.
				int iAlarmNo = intent.getIntExtra(PARAM_ALARM_NO, -1);
				boolean bOnOff = intent.getBooleanExtra(PARAM_ALARM_STATE, false);
				SetAlarmTimerOnOff(context, iAlarmNo, bOnOff);

			} else if (ACTION_EVENT_SCHEDULE_TIMER_ONOFF.equals(strAction)) {  // スケジュールタイマを ON/OFFする

				final String PARAM_SCHEDULE_NO = "PARAM_SCHEDULE_NO";
				final String PARAM_SCHEDULE_STATE = "PARAM_SCHEDULE_STATE";

				int iScheduleNo = intent.getIntExtra(PARAM_SCHEDULE_NO, -1);
				boolean bOnOff = intent.getBooleanExtra(PARAM_SCHEDULE_STATE, false);
				SetScheduleTimerOnOff(context, iScheduleNo, bOnOff);

			} else if (ACTION_EVENT_SPEAKTIMEPUSHBUTTON_TAP.equals(strAction)) {   // メイン画面から読み上げボタンがタップされた

				if (IsSpeakingTimeNow() == true) {
					String strMsg = getString(R.string.msg_NowSpeakingTime);
					ShowMessage(strMsg, Toast.LENGTH_SHORT);

				} else {
					SpeakTheTimeProcess(context, true, 0);          // トリガーコード 0:読み上げボタン
				}


			} else if (ACTION_EVENT_SPEAKTIMEWIDGET_TAP.equals(strAction)) {   // 読み上げウィジットがタップされた

				if (IsSpeakingTimeNow() == true) {
					String strMsg = getString(R.string.msg_NowSpeakingTime);
					ShowMessage(strMsg, Toast.LENGTH_SHORT);

				} else {
					SpeakTheTimeProcess(context, true, 5);          // トリガーコード 5:ウィジット
				}

			} else if (ACTION_EVENT_DEVICE_SHAKEN.equals(strAction)) {   // デバイスが振られた

				// A non-null thread means a shake-triggered reading is already running, and
				// further shakes are ignored until it clears itself.
				if (mSpeakTimeByDeviceShakeThread == null) {            // デバイスを降って読み上げの重複起動を防ぐ

					if (IsSpeakingTimeNow() == false) {  // 実行状態にあるかをチェックして弾く

						final Context fcontext = context;
						mSpeakTimeByDeviceShakeThread = new Thread(new Runnable() {
							public void run() {
								SpeakTheTimeByDeviceShakeProcess(fcontext);
								if (mSpeakTimeByDeviceShakeThread != null) {
									mSpeakTimeByDeviceShakeThread.interrupt();
									mSpeakTimeByDeviceShakeThread = null;
								}
							}
						});
						mSpeakTimeByDeviceShakeThread.start();                     // スレッドを開始する
					}
				}

			} else if (ACTION_EVENT_SPEAKTIME_ONALARMSTOP.equals(strAction)) {   // 現在時刻読み上げが呼ばれた（アラーム停止時）

				// This path passes false and trigger 3, and it does not check IsSpeakingTimeNow
				// first, unlike the button and widget paths.
				SpeakTheTimeProcess(context, false, 3);             // トリガーコード 3:アラーム停止時

			} else if (ACTION_EVENT_START_TIMESIGNALSOUNDTEST.equals(strAction)) {   // 時報音テストが呼ばれた

				StartVoiceTimeSignalSoundTest(context);

			} else if (ACTION_EVENT_STOP_TIMESIGNALSOUNDTEST.equals(strAction)) {   // 時報音テスト停止が呼ばれた

				StopVoiceTimeSignalSoundTest(context);

			} else if (ACTION_HEADSET.equals(strAction)) {                              // HeadSetPlugが変化した

				int iState = intent.getIntExtra("state", 0);

				boolean bSpeakTimeMbHeadSetPlug;

				// ***** ロック 開始 *****
				synchronized (mParameterLockObject) {
					// The setting is copied under the lock, and the rest of the work runs outside
					// it.
					bSpeakTimeMbHeadSetPlug = mbSpeakTimeMbHeadSetPlug;
				}
				// ***** ロック 終了 *****

				if (bSpeakTimeMbHeadSetPlug == true) {                                  // MediaButtonは HeadSetの状態と連動する
					boolean bNewSwitchState;
					// A state of 0 means unplugged. Any other value is treated as plugged in.
					if (iState == 0) {
						bNewSwitchState = false;
					} else {
						bNewSwitchState = true;
					}

					// ***** ロック 開始 *****
					synchronized (mParameterLockObject) {
						mbSpeakTimeByMediaButton = bNewSwitchState;                         // このインスタンスのスイッチ状態を更新
					}
					// ***** ロック 終了 *****

					// Preferenceの状態を更新する
					SharedPreferences sp =
							getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// commit writes synchronously, so the stored switch is already updated when
					// the change notification goes out on the next line.
					sp.edit().putBoolean("Pref_SpeakTimeByMediaButton", bNewSwitchState).commit();

					SendSpeakTimeByMediaButtonSwitchChanged();
				}


			} else if (ACTION_EVENT_SOUNDPLAY_SAMPLE.equals(strAction)) {   // サンプルサウンド再生が呼ばれた

				// -1 is the value for a missing extra, and no sample is played in that case.
				int iSoundCode = intent.getIntExtra(PARAM_SELECTEDSOUND_CODE, -1);
				if (iSoundCode != -1) {
					StartPlaySoundSample(context, iSoundCode);
				}

			} else if (ACTION_RINGER_MODE.equals(strAction)) {
				// When the extra is absent, normal ringer mode is assumed.
				int iRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
				synchronized (mParameterLockObject) {
					mRingerMode = iRingerMode;
				}

			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, so toasts
	 * are always shown on that thread even when worker threads send the message.
	 */
	private final Handler ToastMsghandler = new Handler() {
		// ***********************************************************************************************
		//   機能  :サービス内でToastを表示するハンドラ
		//   引数  :Message msg
		//   戻り値:なし
		// ***********************************************************************************************
		@Override
		public void handleMessage(Message msg)
		{
			PowerManager aPm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			// The message is dropped when the screen is off, not queued for later.
			if (VoiceTimeSignalLib.IsScreenOn(mContext) == true) {
				// スクリーンがオンならメッセージ表示

				if(mToast != null){
					// The previous toast is cancelled so a new message replaces it at once instead
					// of waiting behind it.
					mToast.cancel();
				}
				Bundle b = msg.getData();
				// Senders must put the text under the key "errormsg". The value is turned into a
				// string with toString.
				String strMsg = b.get("errormsg" ).toString();

				// The duration is read from miToastLength when the message is handled, not when it
				// was sent.
				mToast = Toast.makeText(mContext, strMsg, miToastLength);
				mToast.show();
			}
		}
	};

	private BroadcastReceiver MediaButtonEventReceiver = new BroadcastReceiver() {

		// ***********************************************************************************************
		//    機能 :ブロードキャスト受信
		//    引数 :受信コンテキスト、受信インテント
		//    戻値 :なし
		// ***********************************************************************************************
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String ACTION_MEDIA_BUTTON = "android.intent.action.MEDIA_BUTTON";
			final String ACTION_EVENT_MEDIA_BUTTON_PUSHED = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_MEDIA_BUTTON_PUSHED";
			final String PARAM_MEDIA_BUTTON_CODE = "PARAM_MEDIA_BUTTON_CODE";
			boolean bMatchEvent = false;
			int iKeyEventCode = -1;

			String action = intent.getAction();
			// From API 14 the key code arrives through the app's own EVENT_MEDIA_BUTTON_PUSHED
			// broadcast with the code in an extra. Below 14 it is taken from the raw MEDIA_BUTTON
			// intent.
			if (Build.VERSION.SDK_INT >= 14) {  // バージョン4以上
				if (ACTION_EVENT_MEDIA_BUTTON_PUSHED.equals(action)) {
					iKeyEventCode = intent.getIntExtra(PARAM_MEDIA_BUTTON_CODE, -1);
				}

			} else {
				if (ACTION_MEDIA_BUTTON.equals(action)) {
					Bundle extras = intent.getExtras();  // インテントから拡張データを取得
					if (extras == null) {
						return;
					}

					KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);  // キーイベントを取得
					if (keyEvent == null) {
						return;
					}
					// Only ACTION_DOWN is counted, so a press that delivers both down and up
					// speaks the time once.
					if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
						return;
					}
					iKeyEventCode = keyEvent.getKeyCode();
				}
			}

			// -1 means the intent carried no usable key code, and nothing is matched.
			if (iKeyEventCode != -1) {

				int iMediaButtonCodeExcepted;

				// ***** ロック 開始 *****
				synchronized (mParameterLockObject) {
					// 期待されるトリガーだったら読み上げるスレッドを起動する
					iMediaButtonCodeExcepted = mSpeakTimeMbButtonCode;
				}
				// ***** ロック 終了 *****

				switch (iKeyEventCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:                // 音量アップ
						if (iMediaButtonCodeExcepted == 111) {
							bMatchEvent = true;
						}
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:              // 音量ダウン
						if (iMediaButtonCodeExcepted == 110) {
							bMatchEvent = true;
						}
						break;
					case KeyEvent.KEYCODE_POWER:                    // 電源ボタン
						if (iMediaButtonCodeExcepted == 109) {
							bMatchEvent = true;
						}
						break;
					case KeyEvent.KEYCODE_HEADSETHOOK:              // ヘッドセットフック
						if (iMediaButtonCodeExcepted == 101) {
							bMatchEvent = true;
						}
						break;
					// Play/pause, play and pause all map to setting code 106, so any of the three
					// keys triggers when 106 is selected.
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:         // メディアオーディオ 再生/一時停止
					case KeyEvent.KEYCODE_MEDIA_PLAY:               // メディアオーディオ 再生
					case KeyEvent.KEYCODE_MEDIA_PAUSE:              // メディアオーディオ 一時停止
						if (iMediaButtonCodeExcepted == 106) {
							bMatchEvent = true;
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:               // メディアオーディオ 停止
						if (iMediaButtonCodeExcepted == 107) {
							bMatchEvent = true;
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:               // 次へ
						if (iMediaButtonCodeExcepted == 104) {
							bMatchEvent = true;
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:           // 戻る
						if (iMediaButtonCodeExcepted == 105) {
							bMatchEvent = true;
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_REWIND:             // メディアオーディオ 巻戻し
						if (iMediaButtonCodeExcepted == 103) {
							bMatchEvent = true;
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:       // メディアオーディオ 早送り
						if (iMediaButtonCodeExcepted == 102) {
							bMatchEvent = true;
						}
						break;
					case KeyEvent.KEYCODE_MUTE:                     // マイクオン/オフ
						if (iMediaButtonCodeExcepted == 108) {
							bMatchEvent = true;
						}
						break;
					default:
						break;
				}
			}

			if (bMatchEvent == true) {

				// The same single-thread rule applies as for shaking: another press while a
				// reading is running does nothing.
				if (mSpeakTimeByMediaButtonThread == null) {        // メディアボタンを押して読み上げの重複起動を防ぐ

					if (IsSpeakingTimeNow() == false) {  // 実行状態にあるかをチェックして弾く

						final Context fcontext = context;
						mSpeakTimeByMediaButtonThread = new Thread(new Runnable() {
							public void run() {
								SpeakTheTimeByMediaButtonProcess(fcontext);

								if (mSpeakTimeByMediaButtonThread != null) {
									mSpeakTimeByMediaButtonThread.interrupt();
									mSpeakTimeByMediaButtonThread = null;
								}
							}
						});
						mSpeakTimeByMediaButtonThread.start();                     // スレッドを開始する
					}
				}
			}
		}
	};
}
