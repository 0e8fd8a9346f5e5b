package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager.WakeLock;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// *****************************************************************************
//    クラス名 :VoiceTimeSignalService
//  処理内容等 :時報サービスクラス
// *****************************************************************************
/**
 * 音声時報サービス
 *
 */
public class VoiceTimeSignalService extends Service {

	private static final String METHOD_SETFOREGROUND = "setForeground";
	private static final String METHOD_STARTFOREGROUND = "startForeground";
	private static final String METHOD_STOPFOREGROUND = "stopForeground";

	//
	// MediaButtonEvent reciever
    // RegisterMediaButtonEventReceiver関連
	private static Method mRegisterMediaButtonEventReceiver = null;
	/**
	 * Reflected AudioManager methods for media-button registration, static so one lookup in
	 * InitializeRemoteControlRegistrationMethods serves every instance; a null value makes
	 * RegisterMediaButtonEventReceiver and UnregisterMediaButtonEventReceiver do nothing.
	 */
	private static Method mUnregisterMediaButtonEventReceiver = null;
	/**
	 * Component handed to the reflected register and unregister calls; onCreate sets it only on
	 * API 14 and later, the only levels where those calls are made.
	 */
	private static ComponentName mRemoteControlResponder = null;

	//for KitKat or over
	private static Method mSetExact = null;
	/**
	 * Reflected AlarmManager.setExact and setExactAndAllowWhileIdle, filled lazily by
	 * InitialKitKatAlarmManager and InitialAndroidMAlarmManager; while either stays null,
	 * SetAlarmProc falls back to set or setRepeating.
	 */
	private static Method mSetExactAndAllowWhileIdle = null;

	//
	// Foreground service
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
		boolean.class
	};
	/**
	 * Parameter list passed to getMethod in onCreate; it has to match startForeground(int,
	 * Notification) exactly or the lookup throws NoSuchMethodException and the setForeground
	 * fallback is tried.
	 */
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class
	};
	/**
	 * Parameter list for stopForeground(boolean); stopForegroundCompat passes TRUE so the
	 * foreground notification is removed along with the foreground state.
	 */
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
		boolean.class
	};

    // インスタンス保持用ハンドル
	private Context mContext = null;                        // このサービスのコンテキスト
	/**
	 * Last Toast shown, kept so the handler can cancel it before showing the next message and
	 * messages replace each other instead of queueing.
	 */
	private Toast mToast = null;                            // メッセージ表示Toast
	/**
	 * Written by ShowMessage before the message is posted and read by the handler when the message
	 * runs, so the handler always uses the length of the most recent ShowMessage call.
	 */
	private int miToastLength = 0;                          // メッセージ表示時間

    // Preference関連
	// 日本語モード
	private boolean mbJapaneseLocale = true;                // 現在の言語環境日本語

	/**
	 * Set under mParameterLockObject on the first onStartCommand; later start commands skip the
	 * settings load, so a change made after that must reach the service through SettingsChanged.
	 */
	private boolean mServiceStarted = false;                // サービスが起動しているか

    // アプリ設定値
	// speak a time signal voice if true
	private boolean mbVoiceTimeSignal = true;               // 時報ON/OFF状態
	// スクリーンオン時の時刻読み上げの可/不可
	private boolean mbSpeakTimeAtScreenOn = false;          // スクリーンON時に現在時刻を読み上げる
	/**
	 * Besides the settings screen, headset plug events flip this when mbSpeakTimeMbHeadSetPlug is
	 * set, and the receiver then writes the new value back to preferences.
	 */
	private boolean mbSpeakTimeByMediaButton = false;       // メディアボタンを押して現在時刻を読み上げる
	// デバイスを振ったときの時刻読み上げの可/不可
	private boolean mbSpeakTimeByDeviceShake = false;       // デバイスを降って現在時刻を読み上げる

	// time signal sound kind
	private int mTimeSignalSound = 0;                       // 時報サウンドの種類
	// tail attached to the spoken time
    /** 設定パラメータ「時報テール」 */
	private int mTimeSignalTail = 3;                        // 時報BEEP音の音色
	// time signal sound count
	private int mTimeSignalSoundCount = 1;                  // 時報のポォン回数
	// speak a time signal even x:30
    /** 設定パラメータ「ﾁｬｲﾑ時半スピーク」 */
	private boolean mbTimeSignalSpeakHalfHour = false;      // 30分にも時報発声
	// specify the time signal voice in 30 minute
	private boolean mbTimeSignalSpecify30minSound = false;  // 30分時報サウンドを別指定
	// time signal sound kind in 30min
	private int mTimeSignal30minSound = 1;                  // 30分時報サウンドの種類
	// control the time signal volume by setting value
	private boolean mbTimeSignalVolumeControl = false;      // 音量調整
	// number of volume to time signal
	private int mTimeSignalSetVolume = 1;                   // 時報サウンドの音量
	// stop the time signal voice when the screen has just turned on or off
	private boolean mbTimeSignalStopByScreenOnOff = false;  // 時報再生中にスクリーンON/OFFで停止
	// pronounce a "30" in 30 min mode if true
	private boolean mbTimeSignal30Pronunciation = false;    // 時報発声中の「30」の音声
	// 時刻読み上げの3秒前調整の有/無
	private boolean mbTimeSignalPre3Sec = false;            // 3秒前にサウンド再生
	// flash a led at every time signal
	private boolean mbTimeSignalLed = true;                 // LEDを光らせる
	// hue of led at every time signal
	private int mTimeSignalLedColor = 2;                    // LEDの色情報
	// flash a led even x:30
	private boolean mbTimeSignalLed_30 = true;              // 30分にもLEDを光らせる
	// hue of led even x:30
	private int mTimeSignalLedColor_30 = 6;                 // 30分時のLEDの色情報
	// turn on the screen at every time signal time
	private boolean mbTimeSignalScrTurnOn = false;          // スクリーンをオンにする
	// turn on the screen even x:30
	private boolean mbTimeSignalScrTurnOn_30 = false;       // 30分にもスクリーンをオンにする
	// display the analog clock at every time signal
	private int mTimeSignalShowClock = 1;                   // 時計表示
	// display the analog clock even x:30
	private int mTimeSignalShowClock_30 = 1;                // 30分にも時計表示

	// 時刻読み上げの付加音番号(スクリーンオン)
	private int mSpeakTimeTail = 1;                         // 現在時刻を読み上げるBEEPの音色
	/**
	 * TimeSpeak compares this with DEF_NOTICEMETHOD_MINUTESREPEATER; any other value speaks the
	 * time, using the engine text when one is available.
	 */
	private int mSpeakTimeNoticeMethod = 0;                 // 報知方法（0:音声 1:ミニッツリピーター）
	// 時刻読み上げの音量調整の有無（スクリーンオン)
	private boolean mbSpeakTimeVolumeControl = false;       // 現在時刻を読み上げるとき音量調整
	// 設定されている時刻読み上げ音量（スクリーンオン)
	private int mSpeakTimeSetVolume = 1;                    // 読み上げるときの音量
	// Speak TimeのときのClock表示(スクリーンオン)
	private boolean mbSpeakTimeShowClock = false;           // 現在時刻を読み上げるとき時計表示

	// 時刻読み上げの付加音番号
	private int mSpeakTimeMbTail = 1;                       // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるときのBEEPの音色
	/**
	 * Notice method used when the media button triggers speaking (trigger code 2); same meaning as
	 * mSpeakTimeNoticeMethod.
	 */
	private int mSpeakTimeMbNoticeMethod = 0;               // ﾒﾃﾞｨｱﾎﾞﾀﾝのときの報知方法
	// 時刻読み上げの音量調整の有無
	private boolean mbSpeakTimeMbVolumeControl = false;     // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるとき音量調整
	// 設定されている時刻読み上げ音量
	private int mSpeakTimeMbSetVolume = 1;                  // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるときの音量
	// Speak TimeのときのClock表示
	private boolean mbSpeakTimeMbShowClock = false;         // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるとき時計表示
	/**
	 * Setting code 101 to 111 that MediaButtonEventReceiver compares against the pressed key; the
	 * default 106 matches play/pause, play and pause.
	 */
	private int mSpeakTimeMbButtonCode = 106;               // ﾒﾃﾞｨｱﾒﾃﾞｨｱボタンが押されたときのイベントコード
	/**
	 * Used as the IntentFilter priority only on the pre-API-14 registration path; changing it
	 * through SettingsChanged unregisters and registers the receiver again.
	 */
	private int mSpeakTimeMbPriority = 1;                   // MediaButton優先度
	/**
	 * When true, plugging a headset turns media-button speaking on and unplugging turns it off,
	 * and the switch state is persisted.
	 */
	private boolean mbSpeakTimeMbHeadSetPlug = false;       // HeadSetPlugで有効無効

	// 時刻読み上げの付加音番号(デバイス振り)
	private int mSpeakTimeDsTail = 1;                       // デバイスを降って読み上げるときのBEEPの音色
	/**
	 * Notice method for shake-triggered speaking (trigger code 4); same meaning as
	 * mSpeakTimeNoticeMethod.
	 */
	private int mSpeakTimeDsNoticeMethod = 0;               // デバイスを振ったときの報知方法
	// 時刻読み上げの音量調整の有無（デバイス振り)
	private boolean mbSpeakTimeDsVolumeControl = false;     // デバイスを降って読み上げるとき音量調整
	// 設定されている時刻読み上げ音量（デバイス振り)
	private int mSpeakTimeDsSetVolume = 1;                  // デバイスを降って読み上げるときの音量
	// Speak TimeのときのClock表示(デバイス振り)
	private boolean mbSpeakTimeDsShowClock = false;         // デバイスを降って読み上げるとき時計表示
	// 閾値は20がもっとも強い
	private int mSpeakTimeDsShakeLevel = 11;                // デバイスを振る強さのレベル

	// 時刻読み上げの付加音番号(アラーム用)
	private int mSpeakTimeAsTail = 1;                       // 他アプリ連動で読み上げるBEEPの音色
	// 時刻読み上げの音量調整の有無（アラーム用)
	private boolean mbSpeakTimeAsVolumeControl = false;     // 他アプリ連動で読み上げるとき音量調整
	// 設定されている時刻読み上げ音量（アラーム用)
	private int mSpeakTimeAsSetVolume = 1;                  // 他アプリ連動で読み上げるときの音量

	// 時刻読み上げの時刻フォーマット
	// time format
    /** 設定パラメータ「時刻音声モード」デフォルト：12 */
	private int mTimeFormat = 12;                           // 時刻の表示形式
	// 時刻表示の時間
	// time to display the clock
	private int mShowClockTime = 5;                         // 時計表示時間
	// 時刻表示の透明化
	// clock transparency
	private int mShowClockTransparency = 0;                 // 時計表示中透明度
	// マナーモード時の読み上げ(0:読み上げ無し、1:バイブ時も読み上げ、3:無音時も読み上げ)
	// how to speak the time signal when the silent mode
    /** 設定パラメータ「マナーモード時の発声設定」 */
	private int mSpeakCodeInSilentMode = 0;                 // サイレントモード時の読み上げ
	// 電話中の読み上げの可/不可
	// speak time voice while using phone
    /** 設定パラメータ「通話中にアナウンス有効」 */
	private boolean mbSpeakWhileUsingPhone = false;         // 通話中の読み上げ
	/**
	 * Read by CreateTimeSignalWavList only in the Japanese voice path at minute 0, where it
	 * decides whether the jihou_choudo clip follows the hour.
	 */
	private boolean mbSpeakChoudoVoice = true;              // ピッタリ時刻の「ちょうど」の音声
	// 0(ゼロ)の発音
	// how to pronounce a zero
    /** 設定パラメータ「時刻アナウンス時”０”発音モード」 */
	private int mZeroPronunciation = 0;                     // 0時未時の発音
	// vibrate instead of sound in vibration mode
	private boolean mbVibOnVibMode = true;                  // バイブレーションモード時のバイブレーション
	/**
	 * Audio focus request mode: 0 requests none; 1, 2 and 3 map to AUDIOFOCUS_GAIN,
	 * AUDIOFOCUS_GAIN_TRANSIENT and AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK in SendRequestAudioFocus.
	 */
	private int mAudioFocus = 0;                            // オーディオフォーカス
	/**
	 * -1 means not yet set; onStartCommand and SettingsChanged replace anything other than 0 or 1
	 * with 1 on API 21 and later and 0 below that.
	 */
	private int mForegroundService = -1;                    // フォアグラウンドサービス設定

	/**
	 * One stop flag per schedule slot, ten in all, indexed like mPlaySoundThread; trigger 13 from
	 * the stop notification and PlaySpecifiedSoundProcess set a slot's flag, PlaySoundWavList and
	 * PlaySoundVibList poll it, and it is cleared before each new playback in that slot.
	 */
	private boolean[] mbSoundStopFlagTable = new boolean[10];   // サウンド停止フラグテーブル

    /** Wave再生スレッド */
	private Thread mTimeWavPlayThread = null;               // WAVファイル再生スレッド
	//schedule test thread
    /** 時刻音声試験再生スレッド */
	private Thread mTimeWavTestThread = null;               // ボイス時報テスト実行スレッド
	/**
	 * Each of these three handles is non-null while its speak thread runs, which is how the
	 * receivers refuse a second start; the thread sets its own handle back to null when it
	 * finishes.
	 */
	private Thread mSpeakTimeAtScreenOnThread = null;       // スクリーンON時に現在時刻を読み上げるのスレッド
	private Thread mSpeakTimeByMediaButtonThread = null;    // ﾒﾃﾞｨｱﾎﾞﾀﾝで読み上げるのスレッド
	private Thread mSpeakTimeByDeviceShakeThread = null;    // デバイスを降って読み上げるのスレッド

    /** Wave再生スレッド 同期ｵﾌﾞｼﾞｪｸﾄ */
	private Object mTimeWavPlayThreadLockObject = new Object();     // WAVファイル再生用ロックオブジェクト

	/**
	 * Playback thread per schedule slot; a non-null entry means that slot is busy, and the thread
	 * nulls its own entry on exit so waiters polling the slot can proceed.
	 */
	private Thread[] mPlaySoundThread = new Thread[10];             // サウンド再生スレッド x N
	/**
	 * Guards reads and writes of mPlaySoundThread entries made by the waiting loops and by the
	 * exiting threads.
	 */
	private Object mPlaySoundThreadLockObject = new Object();       // サウンド再生スレッド実行中ロックオブジェクト

	// 再生テスト実施状態
	private boolean mbVoiceTimerTestRunning = false;                // ボイス時報テスト実行中フラグ
	/**
	 * Guards mbVoiceTimerTestRunning, which PlayOrStopSpecifiedSoundProcess toggles and the
	 * playback loops poll to end a test early.
	 */
	private Object mVoiceTimerTestLockObject = new Object();        // ボイス時報テスト実行中ロックオブジェクト

    /**
     * Compared against TelephonyManager CALL_STATE_* values.
     */
	// TelephonyManager state
    /** 電話状態  ０：アイドル １：呼び出し中 ２：通話中*/
	private int mPhoneState = 0;                                    // 電話の状態（0:アイドル）
	/**
	 * Updated from RINGER_MODE_CHANGED broadcasts; the playback loops compare it against the mode
	 * seen at their start and stop when it changes into a mode the settings do not allow.
	 */
	private int mRingerMode = AudioManager.RINGER_MODE_NORMAL;      // 着信モード
	/**
	 * True only while PlayTimeWavList runs with stop-by-screen enabled; the screen on and off
	 * receivers set the stop request only while it is true.
	 */
	private boolean mbTimeSignalStoppable = false;                  // 時報停止可能状態
	/**
	 * Set by the screen broadcasts, cleared at the start of each stoppable PlayTimeWavList, and
	 * polled between clips and while a clip plays.
	 */
	private boolean mbStopTimeSignalByScreenOnOff = false;          // スクリーンオンオフによる時報停止

    /**
     * Set to true only while DisplayClockForSpeakTime shows the clock.
     */
	// VoiceTimeSignalによってスクリーンオンした場合
	private boolean mbSelfScreenTurnedOn = false;                   // 自分でオンにした画面を自分でoffにするのフラグ

    /**
     * Guards mPhoneState and the two speak flags, which the phone state listener and other
     * callbacks write from outside onDestroy.
     */
    // パラメータロックオブジェクト
    // アプリ設定値読み書きのためのロックオブジェクト
    /** パラメータ用同期ｵﾌﾞｼﾞｪｸﾄ */
	private Object mParameterLockObject = new Object();             // パラメータ変更ロックオブジェクト
    /** 再生停止フラグ */
	private boolean mbPlayStopFlag = false;                         // サウンド再生状態
    /** 再生停止フラグＯｂｊ */
	private Object mPlayStopFlagObject = new Object();              // サウンド再生状態用ロックオブジェクト
	/**
	 * Lock for reads and writes of mbSoundStopFlagTable made by the playback loops and trigger 13.
	 */
	private Object mSoundStopFlagObject = new Object();             // サウンド停止フラグテーブル用ロックオブジェクト
	//サンプル再生用
	private int mPlayingSampleSoundCode = -1;                       // 再生中のサンプルサウンドID

    /** 本体センサ */
	private SensorManager mSensorManager = null;                    // センサーマネージャー
    // 加速度センサー取得のインスタンス
    /** 本体センサリスナー */
	private AccelerometerSensorListener mAccelerometerSensorListener = null;
	/**
	 * Kept so onDestroy can pass the same listener with LISTEN_NONE to stop call-state callbacks.
	 */
	private PhoneStateListener mPhoneStateListener = null;             // 電話状態リスナー

	/**
	 * Reset to false when a playback starts and set to true by the focus listener on
	 * AUDIOFOCUS_LOSS; the playback loops check it before each clip and stop.
	 */
	private boolean mbAudioFocusLose = false;                           // AudioFocus LOSS時の処理遅延フラグ

    /** CPUのロック用WakeLock */
	private PowerManager.WakeLock mPmWakeLock = null;               // スクリーン制御
    /** CPUのロック用WakeLock 同期ｵﾌﾞｼﾞｪｸﾄ */
	private Object mPmWakeLock_LockObject = new Object();           // スクリーン制御ロックオブジェクト
    /** Wav再生 同期ｵﾌﾞｼﾞｪｸﾄ */
	private Object mPlayWav_LockObject = new Object();              // PlayWav()ロックオブジェクト

	/**
	 * Overlay view currently added to the WindowManager, non-null only while the clock is shown;
	 * HideAnalogClock removes it and nulls it under mAnalogClockView_LockObject.
	 */
	private View mAnalogClockView = null;                           // 全画面表示用アナログ時計ビュー
	/**
	 * Serializes DisplayAnalogClock's bitmap building with HideAnalogClock's removal and
	 * recycling.
	 */
	private final Object mAnalogClockView_LockObject = new Object();    // mAnalogClockViewロックオブジェクト

	/**
	 * Created in onCreate on the main thread; DisplayAnalogClock posts the window addition to it
	 * so the view is added on that looper.
	 */
	private Handler mHandler = null;                                // 遅延用Handler

	/**
	 * The four clock bitmaps are rebuilt by every DisplayAnalogClock call and recycled by
	 * HideAnalogClock when the view goes away.
	 */
	private Bitmap mbmpAnalogClockBack = null;                      // アナログ時計表示時背景に使うBitmap
	private Bitmap mbmpLongHand = null;                             // 長針Bitmap
	private Bitmap mbmpShortHand = null;                            // 短針Bitmap
	private Bitmap mbmpAnalogClockBase = null;                      // アナログ時計フレームBitmap

	/**
	 * Runs HideAnalogClock; DisplayAnalogClock removes any pending run before posting it again, so
	 * a newly shown clock stays its full display time.
	 */
	private Runnable mEraseClockRunnable = null;                    // mEraseAnalogClockHandlerが実行するRunnable
	/**
	 * Main-thread handler that delays mEraseClockRunnable by the display time.
	 */
	private Handler mEraseAnalogClockHandler = null;                // アナログ時計表示を消すハンドラ

    // startForeground()用
	private NotificationManager mNM = null;

	// フォアグラウンド制御用メソッド（リフレクションで取得）
	private Method mSetForeground = null;
	/**
	 * Reflected foreground methods and reusable argument arrays; invokeMethod passes the arrays as
	 * the varargs of Method.invoke.
	 */
	private Method mStartForeground = null;
	private Method mStopForeground = null;
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Matches the stored mAudioFocus value 0, for which no focus is requested.
	 */
	private final static int AUDIOFOCUS_NONE = 0;

	private static final int s_iSoundStopFlagMax = 10;

	// ***********************************************************************************************
	//   機能  :バインドを受け付けない
	//   引数  :Intentインテンツ
	//   戻り値:IBinder（使わない）
	// ***********************************************************************************************
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null refuses binding; callers reach the service only through startService
		// intents and broadcasts.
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
			// Platform action strings compared by value; "android.intent.action.TIME_SET" is the
			// value of Intent.ACTION_TIME_CHANGED, which onCreate registers.
			final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
			final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
			final String ACTION_LOCALE_CHANGED = "android.intent.action.LOCALE_CHANGED";
			final String ACTION_DATE_CHANGED = "android.intent.action.DATE_CHANGED";
			final String ACTION_TIME_SET = "android.intent.action.TIME_SET";
			final String ACTION_TIMEZONE_CHANGED = "android.intent.action.TIMEZONE_CHANGED";
			final String ACTION_HEADSET = "android.intent.action.HEADSET_PLUG";
			final String ACTION_RINGER_MODE = "android.media.RINGER_MODE_CHANGED";

			// App-defined actions; each has to match both the filter built in onCreate and the
			// string the sending component uses, or the broadcast never reaches a branch here.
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

			// Extra keys carried by the settings-changed and sample-play broadcasts.
			final String PARAM_SETTING_NAME = "PARAM_SETTING_NAME";
			final String PARAM_SELECTEDSOUND_CODE = "PARAM_SELECTEDSOUND_CODE";

			// Constants are on the left of each equals, so a null action matches no branch instead
			// of throwing.
			String strAction = intent.getAction();                  // ACTIONを取得

			// The extra names the one preference that changed; SettingsChanged reloads only that
			// key.
			if (ACTION_EVENT_SETTING_CHANGED.equals(strAction)) {           // 環境設定が変更された
				String strPrefKey = intent.getStringExtra(PARAM_SETTING_NAME);

				SettingsChanged(context, strPrefKey);

			} else if (ACTION_SCREEN_ON.equals(strAction)) {       // スクリーンが点灯した

				// A screen-on during a stoppable signal stops it, unless the service turned the
				// screen on itself to show the clock; then the self flag is consumed and the
				// signal keeps playing.
				synchronized (mParameterLockObject) {
					if (mbTimeSignalStoppable == true) {
						if (mbSelfScreenTurnedOn == true) {
							mbSelfScreenTurnedOn = false;
						} else {
							mbStopTimeSignalByScreenOnOff = true;
						}
					}
				}

				// Both of the first two branches release the shared mPmWakeLock instead of
				// starting a second speak, because a screen-on thread or a time-wav thread is
				// already present.
				if (mSpeakTimeAtScreenOnThread != null) {
					// すでに処理完了している可能性もあるのでスレッドが非nullで必ずCPU開放とは限らない
					ReleaseCPUPowerOn();                                    // バックグラウンドのCPU開放

				} else if (IsSpeakingTimeNow() == true) {
					// スレッド起動前にあらかじめ実行状態にあるかをチェックして弾く
					ReleaseCPUPowerOn();                                    // バックグラウンドのCPU開放

				} else {
					final Context fcontext = context;
					// The thread nulls its own handle after speaking so the next screen-on can
					// start a new one; interrupting the current thread only sets its flag.
					mSpeakTimeAtScreenOnThread = new Thread(new Runnable() {
						public void run() {
							SpeakTheTimeAtScreenOnProcess(fcontext);

							if (mSpeakTimeAtScreenOnThread != null) {
								mSpeakTimeAtScreenOnThread.interrupt();
								mSpeakTimeAtScreenOnThread = null;
							}
						}
					});
					mSpeakTimeAtScreenOnThread.start();                     // スレッドを開始する
				}

			} else if (ACTION_SCREEN_OFF.equals(strAction)) {      // スクリーンが消灯した

				// Screen-off stops a stoppable signal unconditionally, since turning the screen
				// off is not something the service does itself.
				synchronized (mParameterLockObject) {
					if (mbTimeSignalStoppable == true) {
						mbStopTimeSignalByScreenOnOff = true;
					}
				}

			} else if (ACTION_LOCALE_CHANGED.equals(strAction)) {   // ロケールが変更された

				// Refreshes mbJapaneseLocale and the engine language so later clip lists and
				// engine text follow the new locale.
				CheckAndSetLocale();

			} else if (ACTION_DATE_CHANGED.equals(strAction) ||
					ACTION_TIME_SET.equals(strAction) ||
					ACTION_TIMEZONE_CHANGED.equals(strAction)) {          // システムの時刻が変更された

				// The alarm times were computed from the wall clock, so any date, time or
				// time-zone change re-arms all of them.
				DateChangedProcess(context);

			} else if (ACTION_EVENT_ALARM_TIMER_ONOFF.equals(strAction)) {  // アラームタイマを ON/OFFする

				final String PARAM_ALARM_NO = "PARAM_ALARM_NO";
				final String PARAM_ALARM_STATE = "PARAM_ALARM_STATE";

				// The -1 default falls outside 0 to 9, so a missing extra is rejected by
				// SetAlarmTimerOnOff's range check.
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

				// A button tap while a time-wav thread is active is refused with a toast rather
				// than queued.
				if (IsSpeakingTimeNow() == true) {
					String strMsg = getString(R.string.msg_NowSpeakingTime);
					ShowMessage(strMsg, Toast.LENGTH_SHORT);

				} else {
					// Trigger 0 falls into the default branch of SpeakTheTimeProcess, which reads
					// the push-button tail and notice method from preferences.
					SpeakTheTimeProcess(context, true, 0);          // トリガーコード 0:読み上げボタン
				}


			} else if (ACTION_EVENT_SPEAKTIMEWIDGET_TAP.equals(strAction)) {   // 読み上げウィジットがタップされた

				if (IsSpeakingTimeNow() == true) {
					String strMsg = getString(R.string.msg_NowSpeakingTime);
					ShowMessage(strMsg, Toast.LENGTH_SHORT);

				} else {
					// Trigger 5 also takes SpeakTheTimeProcess's default branch, so the widget
					// uses the push-button settings.
					SpeakTheTimeProcess(context, true, 5);          // トリガーコード 5:ウィジット
				}

			} else if (ACTION_EVENT_DEVICE_SHAKEN.equals(strAction)) {   // デバイスが振られた

				// A shake is dropped silently while a shake thread exists or a time-wav thread is
				// playing; no toast is shown.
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

				// Called directly on the receiver's thread with no busy check; TimeSpeak waits for
				// any running time-wav thread before starting its own.
				SpeakTheTimeProcess(context, false, 3);             // トリガーコード 3:アラーム停止時

			} else if (ACTION_EVENT_START_TIMESIGNALSOUNDTEST.equals(strAction)) {   // 時報音テストが呼ばれた

				StartVoiceTimeSignalSoundTest(context);

			} else if (ACTION_EVENT_STOP_TIMESIGNALSOUNDTEST.equals(strAction)) {   // 時報音テスト停止が呼ばれた

				StopVoiceTimeSignalSoundTest(context);

			} else if (ACTION_HEADSET.equals(strAction)) {                              // HeadSetPlugが変化した

				// The "state" extra is 0 when unplugged and nonzero when plugged; the default 0
				// treats a missing extra as unplugged.
				int iState = intent.getIntExtra("state", 0);

				boolean bSpeakTimeMbHeadSetPlug;

				// ***** ロック 開始 *****
				synchronized (mParameterLockObject) {
					// Snapshot under the lock so the decision below is not split by a concurrent
					// settings change.
					bSpeakTimeMbHeadSetPlug = mbSpeakTimeMbHeadSetPlug;
				}
				// ***** ロック 終了 *****

				if (bSpeakTimeMbHeadSetPlug == true) {                                  // MediaButtonは HeadSetの状態と連動する
					boolean bNewSwitchState;
					// Plugged maps to on and unplugged to off: e.g. state 1 turns media-button
					// speaking on.
					if (iState == 0) {
						bNewSwitchState = false;
					} else {
						bNewSwitchState = true;
					}

					// ***** ロック 開始 *****
					synchronized (mParameterLockObject) {
						// The in-memory switch is updated first so a button press that follows at
						// once already sees the new state.
						mbSpeakTimeByMediaButton = bNewSwitchState;                         // このインスタンスのスイッチ状態を更新
					}
					// ***** ロック 終了 *****

					// Preferenceの状態を更新する
					SharedPreferences sp =
							getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// Persisted with commit so the settings screen and a restarted service read
					// the same state.
					sp.edit().putBoolean("Pref_SpeakTimeByMediaButton", bNewSwitchState).commit();

					// Tells other components that Pref_SpeakTimeByMediaButton changed by an event
					// rather than by the user.
					SendSpeakTimeByMediaButtonSwitchChanged();
					// Registration follows the new state; unregistering when nothing was
					// registered is ignored inside unregisterMediaButtonReceiver.
					if (bNewSwitchState) {
						registerMediaButtonReceiver();
					} else {
						unregisterMediaButtonReceiver();
					}
				}


			} else if (ACTION_EVENT_SOUNDPLAY_SAMPLE.equals(strAction)) {   // サンプルサウンド再生が呼ばれた

				// -1 is the missing-extra default and plays nothing.
				int iSoundCode = intent.getIntExtra(PARAM_SELECTEDSOUND_CODE, -1);
				if (iSoundCode != -1) {
					StartPlaySoundSample(context, iSoundCode);
				}

			} else if (ACTION_RINGER_MODE.equals(strAction)) {
				// Only the stored mode changes here; running playback loops notice the difference
				// at their next check.
				int iRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
				synchronized (mParameterLockObject) {
					mRingerMode = iRingerMode;
				}

			} else if (VoiceTimeSignal.EVENT_OSTTSENGINE_RELOADENGINE.equals(strAction)) {   // 読み上げエンジンの再読み込み
				// Recreating the engine makes it unavailable until its onInit reports again.
				CreateTTS();
			} else if (VoiceTimeSignal.EVENT_OSTTSENGINE_VOICETEST.equals(strAction)) {     // 読み上げエンジンの音声テスト
				// Speaks now through the default branch of SpeakTheTimeProcess with the on-screen
				// message enabled.
				SpeakTheTimeProcess(context, true, VoiceTimeSignal.DEF_SPEAKTIME_TRIGGER_OSTTSENGINE_VOICETEST);
			}
		}
	};

	/**
	 * Created while the service object is constructed, so it is bound to the main looper;
	 * ShowMessage can be called from worker threads and the toast is still shown on the main
	 * thread.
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
			// Messages are dropped while the screen is off.
			if (VoiceTimeSignalLib.IsScreenOn(mContext) == true) {
				// スクリーンがオンならメッセージ表示

				if(mToast != null){
					// Cancels the previous toast so a new message replaces it immediately.
					mToast.cancel();
				}
				Bundle b = msg.getData();
				// "errormsg" is the only key ShowMessage puts in the bundle.
				String strMsg = b.get("errormsg" ).toString();

				mToast = Toast.makeText(mContext, strMsg, miToastLength);
				mToast.show();
			}
		}
	};

	/**
	 * Turns a media key into a time announcement when it matches the configured button code;
	 * registered and unregistered by registerMediaButtonReceiver and
	 * unregisterMediaButtonReceiver.
	 */
	private BroadcastReceiver MediaButtonEventReceiver = new BroadcastReceiver() {

		// ***********************************************************************************************
		//    機能 :ブロードキャスト受信
		//    引数 :受信コンテキスト、受信インテント
		//    戻値 :なし
		// ***********************************************************************************************
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Two delivery paths: the app broadcast with a key code extra on API 14 and later, and
			// the raw MEDIA_BUTTON intent with a KeyEvent below that.
			final String ACTION_MEDIA_BUTTON = "android.intent.action.MEDIA_BUTTON";
			final String ACTION_EVENT_MEDIA_BUTTON_PUSHED = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_MEDIA_BUTTON_PUSHED";
			final String PARAM_MEDIA_BUTTON_CODE = "PARAM_MEDIA_BUTTON_CODE";
			boolean bMatchEvent = false;
			int iKeyEventCode = -1;

			String action = intent.getAction();
			// On API 14 and later only EVENT_MEDIA_BUTTON_PUSHED is read; a missing extra leaves
			// -1 and nothing happens.
			if (Build.VERSION.SDK_INT >= 14) {  // バージョン4以上
				if (ACTION_EVENT_MEDIA_BUTTON_PUSHED.equals(action)) {
					iKeyEventCode = intent.getIntExtra(PARAM_MEDIA_BUTTON_CODE, -1);
				}

			} else {
				// Each missing piece (extras, key event) returns early without matching.
				if (ACTION_MEDIA_BUTTON.equals(action)) {
					Bundle extras = intent.getExtras();  // インテントから拡張データを取得
					if (extras == null) {
						return;
					}

					KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);  // キーイベントを取得
					if (keyEvent == null) {
						return;
					}
					// Only ACTION_DOWN counts, so one press is not handled twice for its down and
					// up events.
					if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
						return;
					}
					// The key code is then compared with the setting code in the switch below.
					iKeyEventCode = keyEvent.getKeyCode();
				}
			}

			// -1 means no usable key arrived on either path.
			if (iKeyEventCode != -1) {

				int iMediaButtonCodeExcepted;

				// ***** ロック 開始 *****
				synchronized (mParameterLockObject) {
					// 期待されるトリガーだったら読み上げるスレッドを起動する
					iMediaButtonCodeExcepted = mSpeakTimeMbButtonCode;
				}
				// ***** ロック 終了 *****

				switch (iKeyEventCode) {
					// Setting codes map to keys as: 101 headset hook, 102 fast forward, 103
					// rewind, 104 next, 105 previous, 106 play/pause or play or pause, 107 stop,
					// 108 mute, 109 power, 110 volume down, 111 volume up; keys not listed never
					// match.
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
					// Three keys share setting 106, so any of them triggers when 106 is selected.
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

			// Same guards as the shake path: one media-button thread at a time and none while a
			// time-wav thread plays.
			if (bMatchEvent == true) {

				// The handle is non-null only while the media-button thread runs; the thread nulls
				// it when done.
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

    /**
     * Sets up the service once: foreground method lookup, broadcast receiver, speech engine,
     * media-button and alarm reflection, call and ringer state, preference migrations, and the
     * saved schedule and alarm timers, all under a partial wake lock released at the end.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // サービス起動のためにCPUパワーONにする(解除は完了時)
        PowerManager.WakeLock onCreateWakeLock  = LocalWakeLockCPUPowerOn(getApplicationContext(),
            "VoiceTimeSignal-ServiceWakeLock", false);

        // mContext is used by worker threads and handlers; onStartCommand sets it again on its
        // first run.
        mContext = this;
        // Constructed on the main thread, so posts run there.
        mHandler = new Handler();

        // startForegroundやstopForegroundの準備
        boolean bGetForegroundMethodSuccess = false;
        // Used only by the setForeground fallback in startForegroundCompat and
        // stopForegroundCompat.
        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // getMethod searches public methods including inherited ones, so Service's
            // startForeground and stopForeground are found on any level that has them.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
            bGetForegroundMethodSuccess = true;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            e.printStackTrace();
            mStopForeground = null;
            mStartForeground = null;
        } catch (Exception e) {
            e.printStackTrace();
            mStopForeground = null;
            mStartForeground = null;
        }
        // setForeground is looked up only when the newer pair is missing; an absent setForeground
        // leaves every foreground call a no-op.
        if (bGetForegroundMethodSuccess == false) {
            try {
                // startForegroundが無い場合はsetForegroundを使う
                mSetForeground = getClass().getMethod("setForeground",
                    mSetForegroundSignature);
            } catch (NoSuchMethodException e) {
            }
        }

        // イベント受信をセットアップ
        IntentFilter eventfilter = new IntentFilter();
        // Every action dispatched in ServiceEventReceiver has to be listed here, or that branch is
        // never reached.
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
        eventfilter.addAction(Intent.ACTION_SCREEN_ON);
        eventfilter.addAction(Intent.ACTION_SCREEN_OFF);
        eventfilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        eventfilter.addAction(Intent.ACTION_DATE_CHANGED);
        // Its string is "android.intent.action.TIME_SET", the one the receiver compares against.
        eventfilter.addAction(Intent.ACTION_TIME_CHANGED);
        eventfilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_TIMER_ONOFF");
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIMEPUSHBUTTON_TAP");
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_START_TIMESIGNALSOUNDTEST");
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STOP_TIMESIGNALSOUNDTEST");
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIME_ONALARMSTOP");
        eventfilter.addAction(Intent.ACTION_HEADSET_PLUG);
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULE_TIMER_ONOFF");
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_DEVICE_SHAKEN");
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIMEWIDGET_TAP");
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUNDPLAY_SAMPLE");
        eventfilter.addAction("android.media.RINGER_MODE_CHANGED");
        eventfilter.addAction(VoiceTimeSignal.EVENT_OSTTSENGINE_RELOADENGINE);
        eventfilter.addAction(VoiceTimeSignal.EVENT_OSTTSENGINE_VOICETEST);
        // Unregistered in onDestroy; registering a second time without that would leak the
        // receiver.
        registerReceiver(ServiceEventReceiver, eventfilter);
        // 読み上げエンジンを準備する
        CreateTTS();

        // 加速度センサーObjectをセットアップ
        mAccelerometerSensorListener = new AccelerometerSensorListener();

        // Preferences used for the version-migration step below.
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences(
            "VoiceTimeSignal_Pref", MODE_PRIVATE);

        // メディアボタンフォーカスの取得準備を行う
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            // Names the receiver component that the reflected registerMediaButtonEventReceiver
            // call attaches to media keys.
            mRemoteControlResponder = new ComponentName(getPackageName(),
                RemoteControlReceiver.class.getName());
            // Fills the static reflected methods once; later instances find them non-null and skip
            // the lookup.
            InitializeRemoteControlRegistrationMethods();
        }

        // スリープ中でも動かすためAlarmManagerも準備
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // Prefetches the reflected exact-alarm method for this level; SetAlarmProc also
            // retries the lookup when it is still null.
            InitialAndroidMAlarmManager(getApplicationContext());
        } else if (android.os.Build.VERSION.SDK_INT >= 19) {
            InitialKitKatAlarmManager(getApplicationContext());
        }

        // 電話アプリの状態を取得する
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The starting call state, so playback decisions before the first listener callback use
        // the real state.
        int iPhoneState = telephonyManager.getCallState();
        synchronized (mParameterLockObject) {
            mPhoneState = iPhoneState;
        }

        // 電話状態のイベントを登録する
        RegisterPhoneState();

        // 消音モード状態を取得する
        AudioManager AudioMan = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Starting ringer mode; later changes arrive through RINGER_MODE_CHANGED.
        if (AudioMan != null)   mRingerMode = AudioMan.getRingerMode();

        // 設定変換処理
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            int iVersionCode = VoiceTimeSignalPref.getInt("Pref_product_versioncode", 0);
            // Migrations run only when the stored version code differs, and the current code is
            // stored afterwards so each runs once; a fresh install reads 0 and so runs every
            // migration with a lower bound once.
            if (iVersionCode != pi.versionCode){
                // versioncode 220より前の場合、タイマー設定をスケジュールタイマーへ変換する
                if (iVersionCode < 220) ConvertPrefTimerToScheduleTimer();
                // versioncode 240の場合、システム音量からメディア音量への設定変換及び削除を行う
                if (iVersionCode == 240) {
                    // Runs only for exactly version 240, which stored system-stream volumes; the
                    // helper key is removed after conversion.
                    ConvertVolumesFromSystemToMusic(getApplicationContext());
                    // 上記処理中に使用していた設定を削除する
                    VoiceTimeSignalPref.edit().remove("Pref_MusicVol_Adjust").commit();
                }
                // versioncode 312より前の場合、消音モード時再生の設定変換を行う
                if (iVersionCode < 312) {
                    // Below 312 the silent-mode setting was a boolean; it becomes the numeric
                    // Pref_SpeakCodeInSilentMode.
                    ConvertSpeakEvenSilentMode();
                }
                // versioncode 314以下の場合、シェイク判定レベルの値を20段階へ変換
                if (iVersionCode <= 314) {
                    // Up to 314 the shake level used a 10-step scale; it is moved to the 20-step
                    // scale.
                    ConvertShakeLevelFrom10To20();
                }
                // 現在のversioncodeを保存する
                VoiceTimeSignalPref.edit().putInt("Pref_product_versioncode",
                        pi.versionCode).commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Arms every enabled schedule and alarm slot; each slot is set on its own thread.
        InitialScheduleTimerSet(getApplicationContext());
        // アナログ時計消去用のRunnableとHandlerを準備する
        {
            // The runnable and handler are created here, on the main thread, because
            // DisplayAnalogClock posts the erase to this handler.
            mEraseClockRunnable = new Runnable() {
                @Override
                public void run() {
                    HideAnalogClock(mContext);
                }
            };
            mEraseAnalogClockHandler = new Handler();
        }

        // Releases the wake lock taken at the start of onCreate.
        LocalReleaseCPUPowerOn(onCreateWakeLock);
    }

    /**
     * Moves the stored shake level to the 20-step scale by adding 6: the old default 5 becomes 11,
     * the new default, and old 10 becomes 16.
     */
    private void ConvertShakeLevelFrom10To20() {
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
                MODE_PRIVATE);
        int iShakeLevel = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_ShakeLevel",
                5);
        // 1 plus 5 is added, shifting every old value by 6.
        iShakeLevel = iShakeLevel + 1+5;    // 20段階の値へ変換
        // The result is clamped into 1 to 20.
        if (iShakeLevel < 1)                    iShakeLevel = 1;
        else if (iShakeLevel > 20)              iShakeLevel = 20;
        VoiceTimeSignalPref.edit().putInt("Pref_SpeakTime_Ds_ShakeLevel",
                iShakeLevel).commit();
    }

    /**
     * Rescales each stored volume from system-stream steps to music-stream steps with the ratio of
     * the two maxima, keeping results within 1 and the music maximum.
     */
    private void ConvertVolumesFromSystemToMusic(Context context) {
        int iSystemMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_SYSTEM);
        int iMusicMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
        // A maximum below 1 would make the ratio meaningless or divide by zero, so nothing is
        // converted then.
        if (iSystemMax < 1 || iMusicMax < 1)      return;
        // 変換係数を計算する
        float fRatio = (float)iMusicMax/iSystemMax;

        SharedPreferences VoiceTimeSignalPref =
            getSharedPreferences("VoiceTimeSignal_Pref",
                MODE_PRIVATE);
        {
            // 時報音量: 変換を行う
            int iTimeSignalSetVolume = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SetVolume", 0);
            // 0 or a missing key means no volume was stored, and it is left as is; the same rule
            // holds for each block below.
            if (iTimeSignalSetVolume > 0) {
                int iNewValue = ConvertVolume(iTimeSignalSetVolume, fRatio, 1, iMusicMax);
                // 変換したので保存
                VoiceTimeSignalPref.edit().putInt("Pref_TimeSignal_SetVolume", iNewValue).commit();
            }
        }
        {
            // 時刻読み上げ音量: 変換を行う
            int iSpeakTimeSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_SetVolume", 0);
            if (iSpeakTimeSetVolume > 0) {
                int iNewValue = ConvertVolume(iSpeakTimeSetVolume, fRatio, 1, iMusicMax);
                // 変換したので保存
                VoiceTimeSignalPref.edit().putInt("Pref_SpeakTime_SetVolume", iNewValue).commit();
            }
        }
        {
            // Mb読み上げ音量: 変換を行う
            int iSpeakTimeMbSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_SetVolume", 0);
            if (iSpeakTimeMbSetVolume > 0) {
                int iNewValue = ConvertVolume(iSpeakTimeMbSetVolume, fRatio, 1, iMusicMax);
                // 変換したので保存
                VoiceTimeSignalPref.edit().putInt("Pref_SpeakTime_Mb_SetVolume", iNewValue).commit();
            }
        }
        {
            // Ds読み上げ音量: 変換を行う
            int iSpeakTimeDsSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_SetVolume", 0);
            if (iSpeakTimeDsSetVolume > 0) {
                int iNewValue = ConvertVolume(iSpeakTimeDsSetVolume, fRatio, 1, iMusicMax);
                // 変換したので保存
                VoiceTimeSignalPref.edit().putInt("Pref_SpeakTime_Ds_SetVolume", iNewValue).commit();
            }
        }
        {
            // As読み上げ音量: 変換を行う
            int iSpeakTimeAsSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_SetVolume", 0);
            if (iSpeakTimeAsSetVolume > 0) {
                int iNewValue = ConvertVolume(iSpeakTimeAsSetVolume, fRatio, 1, iMusicMax);
                // 変換したので保存
                VoiceTimeSignalPref.edit().putInt("Pref_SpeakTime_As_SetVolume", iNewValue).commit();
            }
        }

        // スケジュールタイマーの変換処理
        for (int iNumber=0;iNumber < 10;iNumber++) {
            // Only schedule type 1 carries a volume, so only those slots are converted.
            String strKey = "Pref_Schedule_type_"+Integer.toString(iNumber);
            int iScheduleType = VoiceTimeSignalPref.getInt(strKey, -1);
            // Slots of other types, or unset ones reading -1, are skipped.
            if (iScheduleType == 1) {
                strKey = "Pref_Schedule_VoiceTimer_Volume_"+Integer.toString(iNumber);
                int iVolume = VoiceTimeSignalPref.getInt(strKey, -1);
                if (iVolume > 0) {
                    int iNewValue = ConvertVolume(iVolume, fRatio, 1, iMusicMax);
                    // 変換したので保存
                    VoiceTimeSignalPref.edit().putInt(strKey, iNewValue).commit();
                }
            }
        }
    }
    /**
     * Multiplies, rounds to the nearest step and clamps: with ratio 15/7 (about 2.14), volume 3
     * gives round(6.43) = 6 and volume 7 gives 15.
     */
    private int ConvertVolume(int iVolume, float fRatio, int iMin, int iMax) {
        int iNewValue = iVolume;
        // 変換して四捨五入を行う
        iNewValue = Math.round(iNewValue * fRatio);
        // 範囲をチェック
        if (iNewValue < iMin)       iNewValue = iMin;
        else if (iNewValue > iMax)  iNewValue = iMax;
        return iNewValue;
    }

    /**
     * Moves the four old on/off timers into schedule slots 0 to 3 with types 2, 3, 4 and 5,
     * enables every weekday, turns the holiday flags off, then removes the old keys.
     */
    private void ConvertPrefTimerToScheduleTimer() {
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
                MODE_PRIVATE);

        // 変換元の設定を読み込む
        boolean bTimeSignalOnTimer      = VoiceTimeSignalPref.getBoolean("Pref_TimeSignalOnTimer", false);
        // The second arguments are the defaults the old timers had, so an unset old timer becomes
        // a disabled schedule at that time.
        int iTimeSignalOnTimerHour      = VoiceTimeSignalPref.getInt("Pref_TimeSignalOnTimer_hour", 5);
        int iTimeSignalOnTimerMinute    = VoiceTimeSignalPref.getInt("Pref_TimeSignalOnTimer_minute", 59);
        boolean bTimeSignalOffTimer     = VoiceTimeSignalPref.getBoolean("Pref_TimeSignalOffTimer", false);
        int iTimeSignalOffTimerHour     = VoiceTimeSignalPref.getInt("Pref_TimeSignalOffTimer_hour", 21);
        int iTimeSignalOffTimerMinute   = VoiceTimeSignalPref.getInt("Pref_TimeSignalOffTimer_minute", 1);
        boolean bSpeakTimeOnTimer       = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeOnTimer", false);
        int iSpeakTimeOnTimerHour       = VoiceTimeSignalPref.getInt("Pref_SpeakTimeOnTimer_hour", 22);
        int iSpeakTimeOnTimerMinute     = VoiceTimeSignalPref.getInt("Pref_SpeakTimeOnTimer_minute", 0);
        boolean bSpeakTimeOffTimer      = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeOffTimer", false);
        int iSpeakTimeOffTimerHour      = VoiceTimeSignalPref.getInt("Pref_SpeakTimeOffTimer_hour", 6);
        int iSpeakTimeOffTimerMinute    = VoiceTimeSignalPref.getInt("Pref_SpeakTimeOffTimer_minute", 0);
        // スケジュールタイマーの変換処理
        for (int iScheduleNo=0; iScheduleNo < 4;iScheduleNo++) {
            // Slot number as text, appended to every key written for that slot.
            String strScheduleNo = Integer.toString(iScheduleNo);
            String strKey;
            // スケジュール0～3へ直接保存する
            switch (iScheduleNo) {
            // Slot 0 takes the old time-signal on timer as type 2.
            case 0:
                strKey = "Pref_Schedule_onoff_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, bTimeSignalOnTimer).commit();
                strKey = "Pref_Schedule_type_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, 2).commit();
                strKey = "Pref_Schedule_hour_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, iTimeSignalOnTimerHour).commit();
                strKey = "Pref_Schedule_minute_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, iTimeSignalOnTimerMinute).commit();
                break;
            // Slot 1 takes the old time-signal off timer as type 3.
            case 1:
                strKey = "Pref_Schedule_onoff_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, bTimeSignalOffTimer).commit();
                strKey = "Pref_Schedule_type_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, 3).commit();
                strKey = "Pref_Schedule_hour_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, iTimeSignalOffTimerHour).commit();
                strKey = "Pref_Schedule_minute_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, iTimeSignalOffTimerMinute).commit();
                break;
            // Slot 2 takes the old speak-time on timer as type 4.
            case 2:
                strKey = "Pref_Schedule_onoff_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, bSpeakTimeOnTimer).commit();
                strKey = "Pref_Schedule_type_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, 4).commit();
                strKey = "Pref_Schedule_hour_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, iSpeakTimeOnTimerHour).commit();
                strKey = "Pref_Schedule_minute_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, iSpeakTimeOnTimerMinute).commit();
                break;
            // Slot 3 takes the old speak-time off timer as type 5.
            default:
                strKey = "Pref_Schedule_onoff_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, bSpeakTimeOffTimer).commit();
                strKey = "Pref_Schedule_type_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, 5).commit();
                strKey = "Pref_Schedule_hour_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, iSpeakTimeOffTimerHour).commit();
                strKey = "Pref_Schedule_minute_"+strScheduleNo;
                VoiceTimeSignalPref.edit().putInt(strKey, iSpeakTimeOffTimerMinute).commit();
                break;
            }
            // 曜日・祝日の設定を保存
            strKey = "Pref_Schedule_mon_"+strScheduleNo;
            // The old timers fired every day, so all seven weekdays are enabled for each slot.
            VoiceTimeSignalPref.edit().putBoolean(strKey, true).commit();
            strKey = "Pref_Schedule_tue_"+strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, true).commit();
            strKey = "Pref_Schedule_wed_"+strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, true).commit();
            strKey = "Pref_Schedule_thu_"+strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, true).commit();
            strKey = "Pref_Schedule_fri_"+strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, true).commit();
            strKey = "Pref_Schedule_sat_"+strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, true).commit();
            strKey = "Pref_Schedule_sun_"+strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, true).commit();
            strKey = "Pref_Schedule_holiday_"+strScheduleNo;
            // Both holiday flags are written false.
            VoiceTimeSignalPref.edit().putBoolean(strKey, false).commit();
            strKey = "Pref_Schedule_exholiday_"+strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, false).commit();
        }
        // 変換元の設定を削除する
        VoiceTimeSignalPref.edit().remove("Pref_TimeSignalOnTimer").commit();
        // The old keys are removed after the slots are written, so their values are gone once the
        // migration ran.
        VoiceTimeSignalPref.edit().remove("Pref_TimeSignalOnTimer_hour").commit();
        VoiceTimeSignalPref.edit().remove("Pref_TimeSignalOnTimer_minute").commit();
        VoiceTimeSignalPref.edit().remove("Pref_TimeSignalOffTimer").commit();
        VoiceTimeSignalPref.edit().remove("Pref_TimeSignalOffTimer_hour").commit();
        VoiceTimeSignalPref.edit().remove("Pref_TimeSignalOffTimer_minute").commit();
        VoiceTimeSignalPref.edit().remove("Pref_SpeakTimeOnTimer").commit();
        VoiceTimeSignalPref.edit().remove("Pref_SpeakTimeOnTimer_hour").commit();
        VoiceTimeSignalPref.edit().remove("Pref_SpeakTimeOnTimer_minute").commit();
        VoiceTimeSignalPref.edit().remove("Pref_SpeakTimeOffTimer").commit();
        VoiceTimeSignalPref.edit().remove("Pref_SpeakTimeOffTimer_hour").commit();
        VoiceTimeSignalPref.edit().remove("Pref_SpeakTimeOffTimer_minute").commit();
    }
    /**
     * Turns the old boolean into the mode code: true becomes 3 (speak even in silent mode) and
     * false becomes 0 (never speak in vibrate or silent mode).
     */
    private void ConvertSpeakEvenSilentMode() {
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
                MODE_PRIVATE);
        // 旧設定を取得
        boolean PrevbSpeakEvenSilentMode = VoiceTimeSignalPref.getBoolean("Pref_SpeakEvenSilentMode", false);
        // 旧設定から新設定へ変換
        int iMode = 0;
        // Code 1, which allows vibrate mode only, has no old boolean equivalent and is never
        // produced here.
        if (PrevbSpeakEvenSilentMode)   iMode = 3;
        VoiceTimeSignalPref.edit().putInt("Pref_SpeakCodeInSilentMode", iMode).commit();
        // 旧設定を削除
        VoiceTimeSignalPref.edit().remove("Pref_SpeakEvenSilentMode").commit();
    }

    /**
     * Registers a call-state listener that only records the state; playback code reads mPhoneState
     * and decides there.
     */
    private void RegisterPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is stored in the field during the call so onDestroy can unregister it.
        telephonyManager.listen(mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Every case falls through to default, so each state, including unknown ones, is
                // stored the same way.
                switch(state){
                case TelephonyManager.CALL_STATE_IDLE:
                    // アイドル状態
                case TelephonyManager.CALL_STATE_RINGING:
                    // 着信中
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 通話中
                default:
                    // いずれもステートをセットするだけ、処理は再生時に行う
                    synchronized (mParameterLockObject) {
                        mPhoneState = state;
                    }
                    break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Undoes onCreate and the switches: unregisters media-button and sensor listeners, cancels
     * enabled timers and alarms, removes the receivers, shuts down the engine and leaves
     * foreground state.
     */
    @Override
    public void onDestroy() {
        boolean bSpeakTimeByMediaButton,bSpeakTimeByDeviceShake;
        // The two switch states are snapshotted so unregistering happens only for what was
        // registered.
        synchronized (mParameterLockObject) {
            bSpeakTimeByMediaButton = mbSpeakTimeByMediaButton;
            bSpeakTimeByDeviceShake = mbSpeakTimeByDeviceShake;
        }
        // メディアボタン受信リスナーを設定クリアする
        if (bSpeakTimeByMediaButton)    unregisterMediaButtonReceiver();
        // 加速度センサーを停止する
        if (bSpeakTimeByDeviceShake)    UnregisterShakeSensors(mContext);
        // スケジュールタイマーを停止する
        TerminateScheduleTimerSet(getApplicationContext());
        // 定時アラームを停止する
        TerminateAlarmTimerSet(getApplicationContext());
        // 受信イベントを解除する
        unregisterReceiver(ServiceEventReceiver);
        // 電話状態のイベントを解除する
        if (mPhoneStateListener != null) ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Shuts down the speech engine; it is the last use of mTextToSpeech in the service's life.
        if (mTextToSpeech != null) mTextToSpeech.shutdown();
        // フォアグラウンド中止を試みる
        stopForegroundCompat(R.string.txt_foreground_service_started);

        // super.onDestroy comes after all service cleanup.
        super.onDestroy();
    }

	/**
	 * Handles every start command: loads settings on the first call, applies the foreground
	 * choice, then dispatches on the PARAM_SERVICE_TRIGGER code; the wake lock taken at the top is
	 * released before each return.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId){
		boolean bScreen = false;
		// Partial wake lock kept until the trigger is handled.
		PowerManager.WakeLock localWakeLock = LocalWakeLockCPUPowerOn(getApplicationContext(), "VoiceTimeSignal-ServiceWakeLock", bScreen);
		int iStreamType = AudioManager.STREAM_MUSIC;
		int iServiceTrigger = 1;
		// A null intent, as for a sticky restart, leaves trigger 1, which matches no branch below
		// and so only loads settings and applies foreground state.
		if(intent != null) iServiceTrigger = intent.getIntExtra("PARAM_SERVICE_TRIGGER", 1);

		boolean bServiceStarted;
		synchronized (mParameterLockObject) {
			bServiceStarted = mServiceStarted;
		}

		// Settings are read only once per instance; SettingsChanged keeps them current afterwards.
		if(! bServiceStarted){
			synchronized (mParameterLockObject) {
				mContext = this;
				mServiceStarted = true;

				SharedPreferences pref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
				mbVoiceTimeSignal = pref.getBoolean("Pref_VoiceTimeSignal", true);
				mbSpeakTimeAtScreenOn = pref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
				mbSpeakTimeByMediaButton = pref.getBoolean("Pref_SpeakTimeByMediaButton", false);
				// Registered inside the lock right after reading the switch, so the receiver state
				// matches the field.
				if(mbSpeakTimeByMediaButton == true) registerMediaButtonReceiver();
				mbSpeakTimeByDeviceShake = pref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
				mbSpeakTimeByDeviceShake = pref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
				mSpeakTimeDsShakeLevel = pref.getInt("Pref_SpeakTime_Ds_ShakeLevel", 11);
				// The sensor is registered or unregistered to match the switch, with the level
				// just read.
				if(mbSpeakTimeByDeviceShake == true) RegisterShakeSensors(mContext, mSpeakTimeDsShakeLevel); else UnregisterShakeSensors(mContext);

				// The music-stream maximum is both the default for each stored volume and the
				// clamp below.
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
				// The clamp applies only when a maximum is known: stored 20 with maximum 15
				// becomes 15.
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
				mSpeakTimeNoticeMethod = pref.getInt("Pref_SpeakTime_NoticeMethod", 0);
				mbSpeakTimeVolumeControl = pref.getBoolean("Pref_SpeakTime_VolumeControl", false);
				mSpeakTimeSetVolume = pref.getInt("Pref_SpeakTime_SetVolume", iMaxVolume);
				if(iMaxVolume > 0) if(mSpeakTimeSetVolume > iMaxVolume) mSpeakTimeSetVolume = iMaxVolume;
				mbSpeakTimeShowClock = pref.getBoolean("Pref_SpeakTime_ShowClock", false);

				mSpeakTimeMbTail = pref.getInt("Pref_SpeakTime_Mb_Tail", 1);
				mSpeakTimeMbNoticeMethod = pref.getInt("Pref_SpeakTime_Mb_NoticeMethod", 0);
				mbSpeakTimeMbVolumeControl = pref.getBoolean("Pref_SpeakTime_Mb_VolumeControl", false);
				mSpeakTimeMbSetVolume = pref.getInt("Pref_SpeakTime_Mb_SetVolume", iMaxVolume);
				if(iMaxVolume > 0) if(mSpeakTimeMbSetVolume > iMaxVolume) mSpeakTimeMbSetVolume = iMaxVolume;
				mbSpeakTimeMbShowClock = pref.getBoolean("Pref_SpeakTime_Mb_ShowClock", false);
				mSpeakTimeMbButtonCode = pref.getInt("Pref_SpeakTime_Mb_ButtonCode", 106);
				mSpeakTimeMbPriority = pref.getInt("Pref_SpeakTime_Mb_Priority", 1);
				mbSpeakTimeMbHeadSetPlug = pref.getBoolean("Pref_SpeakTime_Mb_HeadsetPlug", false);

				mSpeakTimeDsTail = pref.getInt("Pref_SpeakTime_Ds_Tail", 1);
				mSpeakTimeDsNoticeMethod = pref.getInt("Pref_SpeakTime_Ds_NoticeMethod", 0);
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
					// Lollipop and later default to foreground; older levels default to
					// background.
					if(android.os.Build.VERSION.SDK_INT >= 21)
						mForegroundService = 1;
					else
						mForegroundService = 0;
				}
				mZeroPronunciation =  pref.getInt("Pref_ZeroPronunciation", 0);

				mShowClockTime = pref.getInt("Pref_ShowClock_Time", 5);
				mShowClockTransparency = pref.getInt("Pref_ShowClock_Transparency", 0);
				mAudioFocus = pref.getInt("Pref_AudioFocus", 0);
				// Called while holding mParameterLockObject; it takes mTTS_LockObject inside, so
				// the two locks are nested in that order here.
				CheckAndSetLocale();
			}
			// Arms the half-hour and three-seconds-before alarms once, when settings are first
			// loaded.
			PrepareTimeSignal(mContext);
			PrepareTimeSignalPre3Sec(mContext);
		}

		// Every start command re-applies foreground state, so a change to mForegroundService takes
		// effect on the next start.
		if(mForegroundService == 1)
			SetServiceForeground(true);
		else
			SetServiceForeground(false);

		// Trigger codes: 90 stops everything and the service, 91 refreshes UI toggles, 3 is the
		// half-hour alarm, 15 the three-seconds-before alarm, 10 a schedule sound, 9 a settings
		// change and 13 a sound-stop request.
		if(iServiceTrigger == 90){
			// Stop everything before settings are loaded
			StopAllFunctionForLoadSettings();
			SendToggleButtonUpdateToMainActivity(mContext, false);
			LocalReleaseCPUPowerOn(localWakeLock);
			stopSelf();
			return START_STICKY_COMPATIBILITY;
		}else if(iServiceTrigger == 91){
			// 91 only tells the main screen to refresh its toggle buttons.
			SendToggleButtonUpdateToMainActivity(mContext, true);
		}else if(iServiceTrigger == 3){
			// SpeakTimeSignal starts its own thread and returns at once.
			SpeakTimeSignal(mContext, iServiceTrigger);
			// On API 19 and later the exact alarm is one-shot, so the next half-hour alarm is
			// armed after each firing.
			if(android.os.Build.VERSION.SDK_INT >= 19){
				PrepareTimeSignal(mContext);
			}
			LocalReleaseCPUPowerOn(localWakeLock);
			return START_STICKY_COMPATIBILITY;
	    }else if(iServiceTrigger == 15){
			// 15 announces the hour that starts three seconds from now and, on API 19 and later,
			// arms the next hourly pre-alarm.
			SpeakTimeSignal(mContext, iServiceTrigger);
			if(android.os.Build.VERSION.SDK_INT >= 19){
				PrepareTimeSignalPre3Sec(mContext);
			}
			LocalReleaseCPUPowerOn(localWakeLock);
			return START_STICKY_COMPATIBILITY;
		}else if(iServiceTrigger == 10){
			if(intent != null){
				// -1 for the sound means no sound; PlaySpecifiedSoundProcess ignores negative
				// codes.
				int iPlaySound = intent.getIntExtra("PARAM_SCHEDULE_VOICETIMER_SOUND", -1);
				int iPlayCount = intent.getIntExtra("PARAM_SCHEDULE_VOICETIMER_COUNT", 1);
				boolean bPlaySetVolume = intent.getBooleanExtra("PARAM_SCHEDULE_VOICETIMER_SETVOL", false);
				boolean bTestMode =	intent.getBooleanExtra("PARAM_SCHEDULE_VOICETIMER_TEST", false);
				int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(mContext, iStreamType);
				// At least 1, so the volume default taken from it is never 0.
				if(iMaxVolume <= 0) iMaxVolume = 1;
				int iPlayVolume = intent.getIntExtra("PARAM_SCHEDULE_VOICETIMER_VOLUME", iMaxVolume);

				// The slot number selects the stop flag, playback thread and notification; it is
				// clamped into range further down.
				int iTableNo = intent.getIntExtra("PARAM_SCHEDULE_NO", -1);
				PlayOrStopSpecifiedSoundProcess(mContext, iPlaySound, iPlayCount, bPlaySetVolume, iPlayVolume, bTestMode, iTableNo, iStreamType);
			}
		}else if(iServiceTrigger == 9){
			if(intent != null){
				// 9 applies one changed preference, as the settings-changed broadcast does.
				String strPrefKey = intent.getStringExtra("PARAM_SETTING_NAME");
				SettingsChanged(mContext, strPrefKey);
			}
		}else if(iServiceTrigger == 13){
			// Sound stop request: mark the table entry, clamped to the table range
			int iTableNo = intent.getIntExtra("PARAM_SOUNDSTOP_TABLE_NO", -1);
			// Out-of-range slots are clamped rather than rejected: -1 becomes 0 and 12 becomes 9,
			// so the flag set always lies inside the table.
			if(iTableNo < 0)
				iTableNo = 0;
			else if(iTableNo >=mbSoundStopFlagTable.length)
				iTableNo = mbSoundStopFlagTable.length - 1;
			// The flag is read by that slot's playback loop, which stops before its next clip or
			// repeat.
			synchronized(mSoundStopFlagObject){
				mbSoundStopFlagTable[iTableNo] = true;
			}
		}
		LocalReleaseCPUPowerOn(localWakeLock);
	    // The same sticky mode is returned on every path.
	    return START_STICKY_COMPATIBILITY;
	}


	/**
	 * true sends the toggle-refresh broadcast, false the notice that everything stopped for
	 * loading settings.
	 */
	private void SendToggleButtonUpdateToMainActivity(Context context, boolean bUpdate){
		String strActionRequest;
		if(bUpdate)
			strActionRequest = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_UPDATE_TOGGLE_BUTTONS";
		else
			strActionRequest = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_NOTIFY_ALLSTOP_FORLOADSETTINGS";

		// Implicit broadcast with only an action; any registered receiver for it gets the notice.
		Intent intentToMain = new Intent();
		intentToMain.setAction(strActionRequest);
		context.sendBroadcast(intentToMain);
	}


    /**
     * Arms a one-shot RTC alarm 60 seconds from now that restarts the service with trigger 2,
     * which matches no trigger branch and only loads settings and applies foreground state.
     */
    private void ScheduleRestartService()
    {
		Intent intent = new Intent(getApplicationContext(), VoiceTimeSignalService.class);
		intent.putExtra("PARAM_SERVICE_TRIGGER", 2);

		// The data Uri tells this PendingIntent apart from the other service intents that also use
		// request code 0.
		Uri uriservice = Uri.parse("SCHEME://VOICETIMESIGNAL_SERVICE/NORMAL");
		intent.setData(uriservice);

		// Without FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists is returned with
		// its original extras.
		PendingIntent SenderService = PendingIntent.getService(getApplicationContext(),
																		0, intent,
												                        PendingIntent.FLAG_IMMUTABLE);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// 60 seconds from now; RTC (not RTC_WAKEUP) does not wake a sleeping device, so the
		// restart may come later.
		calendar.add(Calendar.SECOND, 60);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Setting an alarm with an equal PendingIntent replaces any earlier one, so repeated calls
		// keep a single pending restart.
		am.set(AlarmManager.RTC, calendar.getTimeInMillis(), SenderService);
	}


	/**
	 * Uses setExactAndAllowWhileIdle on API 23 and later, setExact on 19 to 22, and set or
	 * setRepeating otherwise or when reflection fails; the exact calls are one-shot, so bRepeat
	 * and lIntervalTime matter only on the fallback path.
	 */
	private void SetAlarmProc(Context context, int iType, long lTriggerTime, PendingIntent pendingIntent, boolean bRepeat, long lIntervalTime){
		boolean bDoSetOrSetRepeat = false;
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		try{
			// A missing reflected method is looked up once more before falling back.
			if(android.os.Build.VERSION.SDK_INT >= 23){
				if(mSetExactAndAllowWhileIdle == null)
					InitialAndroidMAlarmManager(context);

				if(mSetExactAndAllowWhileIdle != null)
					mSetExactAndAllowWhileIdle.invoke(am, iType, lTriggerTime, pendingIntent);
				else
					bDoSetOrSetRepeat = true;
			}else if(android.os.Build.VERSION.SDK_INT >= 19){
				// Same lazy lookup for API 19 to 22.
				if(mSetExact == null)
					InitialKitKatAlarmManager(context);

				if(mSetExact != null)
					mSetExact.invoke(am, iType, lTriggerTime, pendingIntent);
				else
					bDoSetOrSetRepeat = true;
			}else{
				// Below API 19 the plain calls are used, with repetition as requested.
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

		// Reached when reflection was unavailable or threw; any exception from invoke lands here
		// rather than leaving no alarm.
		if(bDoSetOrSetRepeat == true){
			if(bRepeat == true)
				am.setRepeating(iType, lTriggerTime, lIntervalTime, pendingIntent);
			else
				 am.set(iType, lTriggerTime, pendingIntent);
		}
	}


	/**
	 * Updates the locale flag and, when the engine is usable, its language.
	 */
	@SuppressWarnings("deprecation")
	public void CheckAndSetLocale(){
		mbJapaneseLocale = VoiceTimeSignalLib.isDefaultLocaleJapan();
		synchronized (mTTS_LockObject) {
			// Checked under mTTS_LockObject because onInit sets mbTTSavailable on another thread.
			if (mbTTSavailable) mTextToSpeech.setLanguage(mbJapaneseLocale ? Locale.JAPANESE : Locale.ENGLISH);
		}
    }


	/**
	 * Shows an ongoing notification for a schedule slot whose tap sends the sound-stop broadcast
	 * for that slot; built with the support builder and rebuilt with the platform builder when
	 * that fails.
	 */
	@SuppressWarnings("deprecation")
	private void CreateSoundStopNotification(Context context, int iTableNo) {
		Bitmap bmIcon;
		NotificationManager notifManager;

		String strTicker = getString(R.string.app_name) + getString(R.string.txt_SoundStop_Notify_Ticker);
		String strTitle = getSoundStopNotificationTitle(context, iTableNo);
		String strMsg = getString(R.string.txt_SoundStop_Notify_Message);
		// Notification id is the slot plus 300: slot 2 uses 302, and RemoveSoundStopNotification
		// computes the same id.
		int iNotificationId = iTableNo + 300;
		int iIconRes = R.drawable.ic_icon_soundstop_timerschedule_notify;

		notifManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (notifManager == null) return;

		// Any older notification for the slot is cancelled first.
		notifManager.cancel(iNotificationId);

		boolean v4Built = false;
		PendingIntent contentIntent = makeSoundStopPendingIntent(context, iTableNo);

		Notification notification;
		// On API 26 and later a notification needs its channel to exist before it can be shown.
		VoiceTimeSignalLib.CreateNotificationChannel(context, VoiceTimeSignal.DEF_NOTIFCHID_SOUND_STOP, getString(R.string.txt_Notification_Channel_Name_SoundStop), NotificationManager.IMPORTANCE_LOW, false, 0, false);
		try {
			NotificationCompat.Builder NotifyBuilder = new NotificationCompat.Builder(context, VoiceTimeSignal.DEF_NOTIFCHID_SOUND_STOP);
			try{
				bmIcon = BitmapFactory.decodeResource(getResources(), iIconRes);
				NotifyBuilder.setContentTitle(strTitle);
				NotifyBuilder.setContentText(strMsg);
				NotifyBuilder.setSmallIcon(R.drawable.ic_icon_soundstop_notify_smallicon);
			    NotifyBuilder.setLargeIcon(bmIcon);
				NotifyBuilder.setTicker(strTicker);
				NotifyBuilder.setContentIntent(contentIntent);
				NotifyBuilder.setAutoCancel(true);
			    // Ongoing keeps it from being swiped away; auto-cancel removes it when tapped.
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
			// Build it with the platform builder when the support builder was not usable
			if(!v4Built){
			    notification = new Notification.Builder(context).setSmallIcon(iIconRes).setTicker(strTicker)
			            .setContentTitle(strTitle).setContentText(strMsg).setContentIntent(contentIntent).build();
			    notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.when = System.currentTimeMillis();
			}

		    // Shown under the slot's id so later cancel calls find it.
		    notifManager.notify(iNotificationId, notification);
		}
    }

    /**
     * Builds the title from the slot's sound name and its 1-based number: slot 0 shows as 1.
     */
    private String getSoundStopNotificationTitle(Context context, int iTableNo) {
        // 読み上げ停止Notificationのタイトル作成
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);   //プリファレンス取得
        int iTimerScheduleNo = iTableNo;

        // 設定用文字列作成
        String strKey = "Pref_Schedule_VoiceTimer_Sound_" + Integer.toString(iTimerScheduleNo);
        // 設定値取得
        int iSoundCode = VoiceTimeSignalPref.getInt(strKey, -1);

        // サウンドタイトル取得
        String strSoundTitle = GetSoundTitle(context, iSoundCode);

        // Notification用タイトル設定
        return  getString(R.string.txt_SoundStop_Title_TimerSchedule) + Integer.toString(iTimerScheduleNo + 1) + " - " + strSoundTitle;
    }

    /**
     * An empty name from the library is replaced by the no-sound text.
     */
    private String GetSoundTitle(Context context, int iSoundCode) {
        // サウンドタイトル取得
        String  strTitle = VoiceTimeSignalLib.getVoiceTimerSoundName(context, iSoundCode);
        if (strTitle.equalsIgnoreCase(""))
            strTitle = context.getString(R.string.txt_schedule_VoiceTimer_No_Sound);

        return strTitle;
    }

    /**
     * Cancels the id CreateSoundStopNotification used for the slot.
     */
    private void RemoveSoundStopNotification(Context context, int iTableNo) {
        // 読み上げ停止Notification表示削除処理
        int iNotificationId = iTableNo + 300;
        NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null) notifManager.cancel(iNotificationId);      // 表示をキャンセル
    }

    /**
     * Decides whether a half-hour or pre-three-second alarm should play and for which time, then
     * starts a thread that plays it; mode 15 adds three seconds so 10:59:57 announces 11:00.
     */
    private void SpeakTimeSignal(Context context, int iMode) {
        // 時刻音声読み上げスレッド開始

        // 時刻情報取得
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int iHour = calendar.get(Calendar.HOUR_OF_DAY);
        int iMinute = calendar.get(Calendar.MINUTE);
        // AM_PM is read separately from HOUR_OF_DAY because the clip lists need both.
        int iAmPm = calendar.get(Calendar.AM_PM);

        // 読み上げ動作の場合分け
        boolean  bMustRun = true;
        final int fiMode = iMode;
        final Context fcontext = context;

        boolean bTimeSignalPre3Sec;
        synchronized(mParameterLockObject) {
            bTimeSignalPre3Sec = mbTimeSignalPre3Sec;
        }
        // Mode 15 plays only when the three-seconds-before option is on.
        if (iMode == 15) {   // 3秒前時報モード
            if (!bTimeSignalPre3Sec) {         // 3秒前調整ありの場合は時報を3秒後補正付きで再生
                bMustRun = false;
            } else {
                // 報時補正のための時刻取得
                calendar.add(Calendar.SECOND, 3);
                // With three seconds added, 10:59:57 gives hour 11, minute 0 and PM for the 11
                // o'clock announcement.
                iHour = calendar.get(Calendar.HOUR_OF_DAY);
                iMinute = calendar.get(Calendar.MINUTE);
                iAmPm = calendar.get(Calendar.AM_PM);
            }
        }
        else if (iMode == 3) {   // ちょうど時刻モード
            // A full-hour alarm is skipped when the pre-three-second option is on, because mode 15
            // already announced that hour; half-hour alarms (minutes 29 to 58) still play.
            if (!Is30minuteForJustTimeSignal(iMinute)) {
                if (bTimeSignalPre3Sec)             // 3秒前調整ありの場合は再生しない
                    bMustRun = false;
            }
        }
        final int fiHour = iHour;
        final int fiMinute = iMinute;
        final int fiAmPm = iAmPm;

        // 時刻読み上げスレッド起動
        if (bMustRun) {
            // The announcement runs on its own thread so onStartCommand can return and release its
            // wake lock.
            Thread  SpeakTimeSiganlThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 時間読み上げスレッド部
                    SpeakTimeSignalThread(fcontext, fiMode, fiHour, fiMinute, fiAmPm);
                }
            } );
            SpeakTimeSiganlThread.start();
        }
    }

    /**
     * Synchronized on the service, so it runs one at a time with the other synchronized methods;
     * it holds its own wake lock and then checks whether the alarm drifted.
     */
    private synchronized void SpeakTimeSignalThread(Context context, int iMode, int iHour, int iMinute, int iAmPm) {

        PowerManager.WakeLock TimeSignalWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-TimeSignalWakeLock", false);

        // 時刻読み上げ実行
        SpeakTimeSignalProc(context, iMode, iHour, iMinute, iAmPm);

        // 時刻の補正
        switch (iMode) {
            // Mode 3 and unknown modes share the default branch, but only mode 3 re-arms the
            // half-hour alarm.
            case  3:
            default:
                if (iMode == 3)
                    SpeakTimeSignalAdjustment(context);
                break;
            // Mode 15 checks and, if needed, re-arms the pre-three-second alarm.
            case  15:
                SpeakTimeSignalPre3SecAdjustment(context);
                break;
        }

        LocalReleaseCPUPowerOn(TimeSignalWakeLock);
    }

    /**
     * Slots outside 0 to 9 are ignored; the set or cancel itself runs on a new thread.
     */
    private void SetScheduleTimerOnOff(Context context, int iScheudleNo, boolean bOnOff) {
        // 時報用アラームの設定/解除

        if ((iScheudleNo < 0) || (iScheudleNo >=  10)) return;

        // 時報アラーム設定スレッド起動
        final Context fcontext = context;
        final int fiScheudleNo = iScheudleNo;
        final boolean fbOnOff = bOnOff;
        Thread  SetScheduleTimerOnOffThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 時報アラーム設定部
                SetScheduleTimerOnOffProc(fcontext, fiScheudleNo, fbOnOff);
            }
        } );
        SetScheduleTimerOnOffThread.start();
    }

    /**
     * Same as SetScheduleTimerOnOff for alarm slots 0 to 9.
     */
    private void SetAlarmTimerOnOff(Context context, int iAlarmNo, boolean bOnOff) {
        // アラーム用アラームの設定/解除

        if ((iAlarmNo < 0) || (iAlarmNo >=  10)) return;

        // アラーム設定スレッド起動
        final Context fcontext = context;
        final int fiAlarmNo = iAlarmNo;
        final boolean fbOnOff = bOnOff;
        Thread  SetAlarmTimerOnOffThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // アラーム設定部
                SetAlarmTimerOnOffProc(fcontext, fiAlarmNo, fbOnOff);
            }
        } );
        SetAlarmTimerOnOffThread.start();
    }

    /**
     * Sets a daily alarm for the slot's stored hour and minute, or cancels it; the PendingIntent
     * is rebuilt from the slot number, so cancelling works without a stored handle.
     */
    private synchronized void SetScheduleTimerOnOffProc(Context context, int iScheduleNo, boolean bOnOff) {

        // データ取得
        SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

        // 状態設定
        PendingIntent pendingIntent = makeScheduleTimerPendingIntent(context, iScheduleNo);
        // Used only for cancelling; setting goes through SetAlarmProc.
        AlarmManager alarmmanager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (bOnOff) {
            // Scheduled Timerの起動時刻設定

            // 時刻情報取得
            String strNumber=Integer.toString(iScheduleNo);
            String strKey="Pref_Schedule_hour_" + strNumber;
            // Unset hour and minute default to 0, that is midnight.
            int iHour = VoiceTimeSignalPref.getInt(strKey, 0);
            strKey="Pref_Schedule_minute_" + strNumber;
            int iMinute = VoiceTimeSignalPref.getInt(strKey, 0);

            Date Now = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Now);

            int iCurHour=calendar.get(Calendar.HOUR_OF_DAY);
            int iCurMinute=calendar.get(Calendar.MINUTE);

            // 次の時刻を取得
            calendar.set(Calendar.HOUR_OF_DAY, iHour);
            calendar.set(Calendar.MINUTE, iMinute);
            calendar.set(Calendar.SECOND, 0);

            // A time equal to or before the current minute goes to tomorrow: at 14:20, a setting
            // of 14:20 fires tomorrow at 14:20:00 and 14:21 fires today.
            if ((iCurHour > iHour) || ((iCurHour == iHour) && (iCurMinute >= iMinute)))
                calendar.add(Calendar.DATE, 1); // 現在時刻の1日後

            // アラーム設定
            int iType = AlarmManager.RTC_WAKEUP;    // デフォルト

            // Daily repeat, but on API 19 and later SetAlarmProc arms a single exact alarm.
            SetAlarmProc(context, iType, calendar.getTimeInMillis(), pendingIntent, true, AlarmManager.INTERVAL_DAY);
        } else {
            // Scheduled Timerの起動時刻解除
            alarmmanager.cancel(pendingIntent);
        }
    }

    /**
     * Same as SetScheduleTimerOnOffProc for the alarm slots and their own keys and PendingIntent.
     */
    private synchronized void SetAlarmTimerOnOffProc(Context context, int iAlarmNo, boolean bOnOff) {

        // データ取得
        SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

        // 状態設定
        PendingIntent pendingIntent = makeAlarmTimerPendingIntent(context, iAlarmNo);
        AlarmManager alarmmanager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (bOnOff) {
            // Alarm Timerの起動時刻設定

            // 時刻情報取得
            String strNumber=Integer.toString(iAlarmNo);
            String strKey="Pref_Alarm_hour_" + strNumber;
            int iHour = VoiceTimeSignalPref.getInt(strKey, 0);
            strKey="Pref_Alarm_minute_" + strNumber;
            int iMinute = VoiceTimeSignalPref.getInt(strKey, 0);

            Date Now = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Now);

            int iCurHour=calendar.get(Calendar.HOUR_OF_DAY);
            int iCurMinute=calendar.get(Calendar.MINUTE);

            // 次の時刻を取得
            calendar.set(Calendar.HOUR_OF_DAY, iHour);
            calendar.set(Calendar.MINUTE, iMinute);
            calendar.set(Calendar.SECOND, 0);

            // Same rollover rule: a time not later than the current minute moves to the next day.
            if ((iCurHour > iHour) || ((iCurHour == iHour) && (iCurMinute >= iMinute)))
                calendar.add(Calendar.DATE, 1); // 現在時刻の1日後

            // アラーム設定
            int iType = AlarmManager.RTC_WAKEUP;    // デフォルト

            // Daily repeat on the fallback path; one-shot exact alarm on API 19 and later.
            SetAlarmProc(context, iType, calendar.getTimeInMillis(), pendingIntent, true, AlarmManager.INTERVAL_DAY);
        } else {
            // Alarm Timerの起動時刻解除
            alarmmanager.cancel(pendingIntent);
        }
    }

    /**
     * Every PendingIntent here uses request code 0, so schedules are told apart only by the data
     * Uri, because Intent matching compares action and data but not extras. Cancelling therefore
     * works with a freshly built intent for the same number. Without FLAG_UPDATE_CURRENT an existing
     * matching PendingIntent is returned without its extras being replaced.
     */
    private PendingIntent makeScheduleTimerPendingIntent(Context context, int iScheduleNo) {
        // スケジュールタイマー用PendingIntent作成
        Intent intent = new Intent(context, TimerAlarmBroadcastReceiver.class);
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_TIMER_SCHEDULE");
        intent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
        intent.setData(makeScheduleTimerUriData(iScheduleNo));

        int requestCode = 0; // 0 fixed
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,  // コンテキスト
                requestCode,  // インテントを区別するコード。現在は0固定
                intent,  // 呼び出すBroadcast Receiver
                PendingIntent.FLAG_IMMUTABLE
        );

        return pendingIntent;
    }

    private PendingIntent makeAlarmTimerPendingIntent(Context context, int iAlarmNo) {
        // アラームタイマー用PendingIntent作成
        Intent intent = new Intent(context, TimerAlarmBroadcastReceiver.class);
        // The receiver tells alarm firings from schedule firings by this action.
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_ALARM");
        intent.putExtra("PARAM_ALARM_NO", iAlarmNo);
        intent.putExtra("PARAM_ALARM_MODE", 0);
        // A different host from the schedule Uri, so alarm slot 3 and schedule slot 3 never match
        // each other.
        intent.setData(makeAlarmTimerUriData(iAlarmNo));

        int requestCode = 0; // 0 fixed
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,  // コンテキスト
                requestCode,  // インテントを区別するコード。現在は0固定
                intent,  // 呼び出すBroadcast Receiver
                PendingIntent.FLAG_IMMUTABLE
        );

        return pendingIntent;
    }

    /**
     * Tapping the stop notification sends this broadcast with the slot number.
     */
    private PendingIntent makeSoundStopPendingIntent(Context context, int iTableNo) {
        // 音声停止用PendingIntent作成
        Intent intent = new Intent(context, TimerAlarmBroadcastReceiver.class);
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUND_STOP_BY_NOTIFY");
        intent.putExtra("PARAM_SOUNDSTOP_TABLE_NO", iTableNo);
        // Per-slot Uri, so each slot's stop notification has its own PendingIntent.
        intent.setData(makeSoundStopUriData(iTableNo));

        int requestCode = 0; // 0 fixed
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,  // コンテキスト
                requestCode,  // インテントを区別するコード。現在は0固定
                intent,  // 呼び出すBroadcast Receiver
                PendingIntent.FLAG_IMMUTABLE
        );

        return pendingIntent;
    }

    private Uri makeAlarmTimerUriData(int iAlarmNo) {
        // アラームタイマー用Uri作成
        StringBuffer sb = new StringBuffer();
        sb.append("SCHEME://VOICETIMESIGNAL_ALARM/");
        sb.append(Integer.toString(iAlarmNo));
        sb.append("/");
        Uri uri = Uri.parse(sb.toString());
        return uri;
    }

    private Uri makeSoundStopUriData(int iTableNo) {
        // 音声停止用Uri作成
        StringBuffer sb = new StringBuffer();
        sb.append("SCHEME://VOICETIMESIGNAL_SOUNDSTOP/");
        sb.append(Integer.toString(iTableNo));
        sb.append("/");
        Uri uri = Uri.parse(sb.toString());
        return uri;
    }

    /**
     * Speaks after a screen-on if the option is still on when the thread runs; synchronized on the
     * service.
     */
    private synchronized void SpeakTheTimeAtScreenOnProcess(Context context) {

        PowerManager.WakeLock ScreenOnWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-ScreenOnWakeLock", false);

        // 時刻読み上げが不可の場合は処理を行わない
        boolean bSpeakTimeAtScreenOn;
        synchronized(mParameterLockObject) {
            bSpeakTimeAtScreenOn = mbSpeakTimeAtScreenOn;
        }
        // The setting is read again at run time, so turning the option off between the broadcast
        // and this point prevents speaking.
        if (!bSpeakTimeAtScreenOn) {
            LocalReleaseCPUPowerOn(ScreenOnWakeLock);
            return;
        }

        // 時刻読み上げ実行(トリガーコード1:スクリーンオン)
        SpeakTheTimeProcess(context, false, 1);

        LocalReleaseCPUPowerOn(ScreenOnWakeLock);
    }

    /**
     * Speaks after a shake (trigger 4) if the option is still on; synchronized on the service.
     */
    private synchronized void SpeakTheTimeByDeviceShakeProcess(Context context) {
        PowerManager.WakeLock DeviceShakeWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-DeviceShakeWakeLock", false);

        // 時刻読み上げが不可の場合は処理を行わない
        boolean bSpeakTimeByDeviceShake;
        synchronized(mParameterLockObject) {
            bSpeakTimeByDeviceShake = mbSpeakTimeByDeviceShake;
        }
        if (!bSpeakTimeByDeviceShake) {
            LocalReleaseCPUPowerOn(DeviceShakeWakeLock);
            return;
        }

        // 時刻読み上げ実行(トリガーコード4:デバイス振り)
        SpeakTheTimeProcess(context, false, 4);

        LocalReleaseCPUPowerOn(DeviceShakeWakeLock);
    }

    /**
     * Picks the tail, volume, notice method, clock display and stream for the trigger, applies
     * ringer-mode and call-state rules, then calls TimeSpeak and optionally shows the clock;
     * bShowMessage only controls the toasts.
     */
    private void SpeakTheTimeProcess(Context context, boolean bShowMessage, int iTriggerCode) {
        // StreamType取得
        boolean bSpeakTimeVolumeControl = false;
        int iSpeakTimeTail = 1;
        int iNoticeMethod = VoiceTimeSignal.DEF_NOTICEMETHOD_VOICE;
        int iSpeakTimeSetVolume = 1;
        int iStreamType = AudioManager.STREAM_MUSIC;

        // 最大音コードを音量設定値の初期値とする
        iSpeakTimeSetVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
        if (iSpeakTimeSetVolume < 1)
            iSpeakTimeSetVolume = 1;

        // プリファレンスからパラメータを取得
        SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", context.MODE_PRIVATE);   //プリファレンス取得

        boolean bJpLocale;                          // 日本語モード
        int iSpeakCodeInSilentMode;                 // マナーモード時の読み上げ(0:読み上げ無し、1:バイブ時も読み上げ、3:無音時も読み上げ)
        boolean bSpeakWhileUsingPhone;              // 電話中の読み上げの可/不可
        int     iTimeFormat;
        int     iZeroPronunciation;
        int iPhoneState;
        // Shared settings are snapshotted once so the rest runs without the lock.
        synchronized(mParameterLockObject) {
            iSpeakCodeInSilentMode = mSpeakCodeInSilentMode;
            iPhoneState = mPhoneState;
            bSpeakWhileUsingPhone = mbSpeakWhileUsingPhone;
            iTimeFormat = mTimeFormat;
            bJpLocale = mbJapaneseLocale;
            iZeroPronunciation = mZeroPronunciation;
        }

        boolean bShowClock = false;                 // Showing Clock
        // Trigger 1 is screen-on, 2 the media button, 4 a shake, 3 an alarm stop; anything else (0
        // button, 5 widget, the voice test) uses the push-button settings from preferences.
        switch (iTriggerCode) {
            case 1:
                // スクリーンオン
                synchronized(mParameterLockObject) {
                    bSpeakTimeVolumeControl = mbSpeakTimeVolumeControl;
                    iSpeakTimeSetVolume = mSpeakTimeSetVolume;
                    iSpeakTimeTail = mSpeakTimeTail;
                    iNoticeMethod = mSpeakTimeNoticeMethod;
                    bShowClock = mbSpeakTimeShowClock;
                }
                break;
            case 2:
                synchronized(mParameterLockObject) {
                    bSpeakTimeVolumeControl = mbSpeakTimeMbVolumeControl;
                    iSpeakTimeSetVolume = mSpeakTimeMbSetVolume;
                    iSpeakTimeTail = mSpeakTimeMbTail;
                    iNoticeMethod = mSpeakTimeMbNoticeMethod;
                    bShowClock = mbSpeakTimeMbShowClock;
                }
                break;
            case 4:
                // デバイス振り
                synchronized(mParameterLockObject) {
                    bSpeakTimeVolumeControl = mbSpeakTimeDsVolumeControl;
                    iSpeakTimeSetVolume = mSpeakTimeDsSetVolume;
                    iSpeakTimeTail = mSpeakTimeDsTail;
                    iNoticeMethod = mSpeakTimeDsNoticeMethod;
                    bShowClock = mbSpeakTimeDsShowClock;
                }
                break;
            case 3:
                // アラーム
                synchronized(mParameterLockObject) {
                    bSpeakTimeVolumeControl = mbSpeakTimeAsVolumeControl;
                    iSpeakTimeSetVolume = mSpeakTimeAsSetVolume;
                    iSpeakTimeTail = mSpeakTimeAsTail;
                    bShowClock = false;
                }
                // Pref_AlarmStreamType 1 selects the alarm stream; every other value keeps the
                // music stream.
                int iStreamCode = VoiceTimeSignalPref.getInt("Pref_AlarmStreamType", 0);
                iStreamType = AudioManager.STREAM_MUSIC;
                if (iStreamCode == 1)
                    iStreamType = AudioManager.STREAM_ALARM;
                break;
            // The push-button path never changes the volume and never shows the clock.
            default:
                // PushButtonモード
                iSpeakTimeTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_PushButton_Tail", 1);
                iNoticeMethod = VoiceTimeSignalPref.getInt("Pref_SpeakTime_PushButton_NoticeMethod", VoiceTimeSignal.DEF_NOTICEMETHOD_VOICE);
                bSpeakTimeVolumeControl = false;
                bShowClock = false;
                break;
        }

        // オーディオマネージャ取得
        AudioManager AudioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager nothing is spoken; only a toast is shown, and only when asked
        // for.
        if (AudioMan == null) {
            // 何もしない
            if (bShowMessage) {
                String strMessage = getResources().getString(R.string.msg_AudioNotSupport);
                ShowMessage(strMessage, Toast.LENGTH_LONG);
            }
        } else {
            // 読み上げる時刻を取得
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int iMonth = calendar.get(Calendar.MONTH) + 1;
            int iDay = calendar.get(Calendar.DAY_OF_MONTH);
            int iDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int iHour = calendar.get(Calendar.HOUR_OF_DAY);
            int iMinute = calendar.get(Calendar.MINUTE);
            int iAmPm = calendar.get(Calendar.AM_PM);

            // 着信音モード取得
            int iSilentMode;
            // The live ringer mode is read here rather than the cached mRingerMode.
            iSilentMode = AudioMan.getRingerMode();
            // Vibrate mode allows speaking with code 1 or 3; silent mode only with code 3.
            if (iSilentMode == AudioManager.RINGER_MODE_VIBRATE) {
                // バイブレーションの場合はマナーモードでの動作設定を参照
                if ((iSpeakCodeInSilentMode != 3) && (iSpeakCodeInSilentMode != 1)) {
                    // 読み上げ禁止
                    if (bShowMessage) {
                        String strMessage = getResources().getString(R.string.msg_NoSpeakTimeInVibeMode);
                        ShowMessage(strMessage, Toast.LENGTH_LONG);
                    }
                    // When speaking is refused the clock is still shown if the trigger asks for
                    // it.
                    if (bShowClock) {
                        // Display Clock Animation
                        DisplayClockForSpeakTime(context, iHour, iMinute);
                    }
                    return;
                }
            } else if (iSilentMode == AudioManager.RINGER_MODE_SILENT) {
                // サイレントの場合はマナーモードでの動作設定を参照
                if (iSpeakCodeInSilentMode != 3) {
                    // 読み上げ禁止
                    if (bShowMessage) {
                        String strMessage = getResources().getString(R.string.msg_NoSpeakTimeInSilentMode);
                        ShowMessage(strMessage, Toast.LENGTH_LONG);
                    }
                    if (bShowClock) {
                        // Display Clock Animation
                        DisplayClockForSpeakTime(context, iHour, iMinute);
                    }
                    return;
                }
            }

            // 電話中判定
            if ((iPhoneState == TelephonyManager.CALL_STATE_IDLE) || bSpeakWhileUsingPhone) {
                // -1 tells the playback code to leave the stream volume unchanged.
                int iSpeakVolume = -1;
                if (bSpeakTimeVolumeControl) {
                    iSpeakVolume = iSpeakTimeSetVolume;
                    int iMax = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
                    // The set volume is clamped to the stream maximum when one is known: 20 with
                    // maximum 15 plays at 15.
                    if (0 < iMax) {
                        if (iSpeakVolume > iMax) {
                            iSpeakVolume = iMax;
                        }
                    }
                }
                // TimeSpeak may wait for a running time-wav thread, then starts the playback
                // thread and returns.
                TimeSpeak(context, iHour, iMinute, iAmPm, iTimeFormat, iSpeakTimeTail, bSpeakTimeVolumeControl, iSpeakVolume, bJpLocale, bSpeakWhileUsingPhone, iZeroPronunciation, iSpeakCodeInSilentMode, iStreamType, iNoticeMethod);

                // The clock appears after TimeSpeak returns, while the voice thread is already
                // playing.
                if (bShowClock) {
                    // Display Clock Animation
                    DisplayClockForSpeakTime(context, iHour, iMinute);
                }
            }
        }
    }

    /**
     * Shows the overlay clock for a speak-time request, with the screen-waking wake lock held
     * while the display is set up.
     */
    private void DisplayClockForSpeakTime(Context context, int iHour, int iMinute) {
        // Speak TimeのときのClock Animation
        int iShowClockTime;
        int iShowClockTransparency;

        synchronized(mParameterLockObject)
        {
            iShowClockTime = mShowClockTime;
            iShowClockTransparency = mShowClockTransparency;
            // Marks the coming screen-on as caused by the service, so it does not count as a user
            // stop of a stoppable signal.
            mbSelfScreenTurnedOn = true;
        }
        // The screen variant of the lock wakes the screen so the overlay can be seen.
        PowerManager.WakeLock TimeWavPlayWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-TimeWavPlayWakeLock", true);
        // DisplayAnalogClock only posts the view to the main handler and returns, so the flag and
        // lock below are cleared soon after posting.
        DisplayAnalogClock(context, iHour, iMinute, iShowClockTime, iShowClockTransparency, false);
        synchronized(mParameterLockObject)
        {
            // Cleared again so a later user screen-on is handled as a stop request.
            mbSelfScreenTurnedOn = false;
        }
        LocalReleaseCPUPowerOn(TimeWavPlayWakeLock);
    }

    /**
     * In test mode a request while a test runs only stops it, and the next request starts one;
     * otherwise the sound is played directly.
     */
    private void PlayOrStopSpecifiedSoundProcess(Context context, int iPlaySound, int iPlayCount, boolean bPlaySetVolume, int iPlayVolume, boolean bTestMode, int iTableNo, int iStreamType) {
        // 再生もしくは停止を実行

        if (bTestMode) {
            // 再生テストの場合、再生中かどうかによって処理
            boolean bVoiceTimerTestRunning;
            synchronized (mVoiceTimerTestLockObject) {
                bVoiceTimerTestRunning = mbVoiceTimerTestRunning;
            }
            // Clearing the running flag is what stops the test: the playback loops poll it and
            // quit.
            if (bVoiceTimerTestRunning) {
                // 再生中の場合、すでに流れている再生の停止
                synchronized (mVoiceTimerTestLockObject) {
                    mbVoiceTimerTestRunning = false;
                }
                String strMessage = getString(R.string.msg_schedule_VoiceTimer_Test_Stop);
                ShowMessage(strMessage, Toast.LENGTH_SHORT);
                // 本スレッドでの再生を行わず、すでに流れている再生のみを停止させる
                return;
            } else {
                // Marked running before playback starts so the loops do not stop at once.
                synchronized (mVoiceTimerTestLockObject) {
                    mbVoiceTimerTestRunning = true;
                }
                String strMessage = getString(R.string.msg_schedule_VoiceTimer_Test_Start);
                ShowMessage(strMessage, Toast.LENGTH_SHORT);
            }
        }

        // 指定された音声の再生
        PlaySpecifiedSoundProcess(context, iPlaySound, iPlayCount, bPlaySetVolume, iPlayVolume, bTestMode, true, iTableNo, iStreamType);
    }

    /**
     * Plays a schedule sound in a slot: waits for and stops any earlier playback in that slot,
     * then starts a thread that plays a vibration pattern (codes 101 to 103), a single sound, or a
     * time announcement (1301 and above).
     */
    private void PlaySpecifiedSoundProcess(Context context, int iPlaySound, int iPlayCount, boolean bPlaySetVolume, int iPlayVolume, boolean bTestMode, boolean bStopable, int iTableNo, int iStreamType){

        // Negative codes, such as -1 for no sound, play nothing.
        if(iPlaySound >= 0){
            int iSpeakCodeInSilentMode;
            int iPhoneState;
            boolean bSpeakWhileUsingPhone;
            synchronized(mParameterLockObject){
                iSpeakCodeInSilentMode = mSpeakCodeInSilentMode;
                iPhoneState = mPhoneState;
                bSpeakWhileUsingPhone = mbSpeakWhileUsingPhone;
            }
            // Nothing starts during a call unless speaking during calls is allowed.
            if(iPhoneState == TelephonyManager.CALL_STATE_IDLE || bSpeakWhileUsingPhone ){
                // Out-of-range slots are clamped to 0 or 9, keeping the table index in bounds.
                if(iTableNo < 0){
                    iTableNo = 0;
                }else if(iTableNo >= mbSoundStopFlagTable.length){
                    iTableNo = mbSoundStopFlagTable.length - 1;
                }

                //アラームスレッド開始済みか?
                //電話時・消音時にはアラーム開始しない
                Thread PlayingThread;
                synchronized(mPlaySoundThreadLockObject){
                    PlayingThread = mPlaySoundThread[iTableNo];
                }
                // A busy slot gets its stop flag set, then the caller polls every 100 ms until
                // that thread clears its entry; this blocks the calling thread until the previous
                // playback ends.
                if(PlayingThread != null){
                    synchronized(mPlaySoundThreadLockObject){
                        mbSoundStopFlagTable[iTableNo] = true;
                    }
                    // Exits only after the old thread nulled its slot entry.
                    while(PlayingThread != null){
                        VoiceTimeSignalService.this.ThreadSleep(100);
                        synchronized(mPlaySoundThreadLockObject){
                            PlayingThread = mPlaySoundThread[iTableNo];
                        }
                    }
                }
                // The flag is cleared only after the old thread finished, so the new playback does
                // not stop at once.
                synchronized(mSoundStopFlagObject){
                    mbSoundStopFlagTable[iTableNo] = false;
                }

                // Codes 101 to 103 are vibration-only patterns and skip the audio checks below.
                if (iPlaySound >= 101 && iPlaySound <= 103){ //バイブだけアラーム

                    if(bStopable){
                        CreateSoundStopNotification(context, iTableNo);
                    }

                    // Entries alternate pause then buzz: 101 is a 1200 ms pause then 800 ms, 102
                    // 1200 then 400, 103 1200 then 200; PlaySoundVibList repeats them.
                    List<Long> VibList = new ArrayList<Long>();
                    VibList.clear();

                    switch (iPlaySound){
                        case 101:
                            VibList.add(1200L);
                            VibList.add(800L);
                            break;
                        case 102:
                            VibList.add(1200L);
                            VibList.add(400L);
                            break;
                        case 103:
                            VibList.add(1200L);
                            VibList.add(200L);
                            break;
                    }

                    if(VibList.size() > 0){
                        final List<Long> fVibList = new ArrayList<Long>(VibList);
                        final Context fcontext = context;
                        final int fiPlayCount = iPlayCount;
                        final boolean fbSpeakWhileUsingPhone = bSpeakWhileUsingPhone;
                        final boolean fbTestMode = bTestMode;
                        final int fiTableNo = iTableNo;

                        // Checks the slot again in case another caller started a thread meanwhile.
                        synchronized(mPlaySoundThreadLockObject){
                            PlayingThread = mPlaySoundThread[iTableNo];
                        }
                        while(PlayingThread != null){
                            VoiceTimeSignalService.this.ThreadSleep(100);
                            synchronized(mPlaySoundThreadLockObject){
                                PlayingThread = mPlaySoundThread[fiTableNo];
                            }
                        }
                        // The thread owns the slot until it nulls its entry at the end.
                        mPlaySoundThread[fiTableNo] = new Thread(new Runnable(){
                            @Override
                            public void run(){
                                // Prepares a Looper for this worker thread.
                                Looper.prepare();

                                WakeLock VibPlayWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-VibPlayWakeLock", false);

                                PlaySoundVibList(fcontext, fVibList, fiPlayCount, fbSpeakWhileUsingPhone, fbTestMode, fiTableNo);
                                fVibList.clear();

                                // A finished test clears its running flag so the next request
                                // starts a new one.
                                if(fbTestMode){
                                    synchronized(mVoiceTimerTestLockObject){
                                        mbVoiceTimerTestRunning = false;
                                    }
                                }

                                //バイブ停止通知を削除⇒音だけスレッドで停止時に対応
                                RemoveSoundStopNotification(fcontext, fiTableNo);


                                LocalReleaseCPUPowerOn(VibPlayWakeLock);

                                // Frees the slot under the lock, releasing any caller waiting in
                                // the polling loops.
                                synchronized(mPlaySoundThreadLockObject){
                                    if(mPlaySoundThread[fiTableNo] != null){
                                        mPlaySoundThread[fiTableNo].interrupt();
                                        mPlaySoundThread[fiTableNo] = null;
                                    }
                                }
                            }
                        });
                        mPlaySoundThread[fiTableNo].start();
                    }
                    VibList.clear();
                }else{
                    // Audio sounds need an AudioManager; without one only a test shows a message
                    // and clears its flag.
                    AudioManager AudioMan = (AudioManager)context.getSystemService(Service.AUDIO_SERVICE);
                    if(AudioMan == null){
                        if(bTestMode){
                            String strMessage = getResources().getString(R.string.msg_AudioNotSupport);
                            ShowMessage(strMessage, Toast.LENGTH_LONG);

                            synchronized(mVoiceTimerTestLockObject){
                                mbVoiceTimerTestRunning = false;
                            }
                        }
                    }else{
                        // Same ringer rules as speaking: vibrate mode needs code 1 or 3, silent
                        // mode code 3.
                        int iSilentMode = AudioMan.getRingerMode();
                        if(iSilentMode == AudioManager.RINGER_MODE_VIBRATE){
                            if((iSpeakCodeInSilentMode != 3 && iSpeakCodeInSilentMode != 1)){
                                if(bTestMode){
                                    String strMessage = getResources().getString(R.string.msg_NoSpeakTimeInVibeMode);
                                    ShowMessage(strMessage, Toast.LENGTH_LONG);

                                    synchronized(mVoiceTimerTestLockObject){
                                        mbVoiceTimerTestRunning = false;
                                    }
                                }
                                return;
                            }
                        }
                        else if(iSilentMode == AudioManager.RINGER_MODE_SILENT){
                            if(iSpeakCodeInSilentMode != 3){
                                if(bTestMode){
                                    String strMessage = getResources().getString(R.string.msg_NoSpeakTimeInSilentMode);
                                    ShowMessage(strMessage, Toast.LENGTH_LONG);

                                    synchronized(mVoiceTimerTestLockObject){
                                        mbVoiceTimerTestRunning = false;
                                    }
                                }
                                return;
                            }
                        }

                        // -1 keeps the current stream volume; otherwise the set volume is clamped
                        // to the stream maximum.
                        int iVolume;
                        if(!bPlaySetVolume){
                            iVolume = -1;
                        }
                        else{
                            iVolume = iPlayVolume;
                            int iMax = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
                            if(iMax > 0){
                                if(iVolume > iMax){
                                    iVolume = iMax;
                                }
                            }
                        }

                        // Only stoppable playback gets the stop notification.
                        if(bStopable){
                            CreateSoundStopNotification(context, iTableNo);
                        }

                        // Resource for codes below 1301; the announcement path below does not use
                        // it.
                        int iSoundResource = VoiceTimeSignalLib.getVoiceTimerSoundResource(context, iPlaySound);

                        List<Integer> WavList = new ArrayList<Integer>();
                        WavList.clear();
                        ArrayList<String> timeTextList = null;

                        // Codes below 1301 play one resource; 1301 and above announce the current
                        // time, using engine text when available.
                        if(iPlaySound < 1301){
                            WavList.add(iSoundResource);
                        }else{
                            SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                            int iTimeFormat = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12);
                            boolean bJapaneseLocale = VoiceTimeSignalLib.isDefaultLocaleJapan();
                            int iZeroPronunciation = VoiceTimeSignalPref.getInt("Pref_ZeroPronunciation", 0);

                            WavList = VoiceTimeSignalLib.CreateNowTimeWavSoundTableForAlarm(iPlaySound, WavList, iTimeFormat, bJapaneseLocale, iZeroPronunciation);
                            Calendar now = Calendar.getInstance();
                            // The code minus 1301 is passed as the tail code: 1303 gives 2.
                            timeTextList = CreateTimeTextForTTSEngine(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), iTimeFormat, iPlaySound - 1301, bJapaneseLocale);
                        }
                        // An empty list starts no thread.
                        if(WavList.size() > 0){
                            final List<Integer> ftimeWavList = new ArrayList<Integer>(WavList);
                            final ArrayList<String> fTimeTextList = timeTextList;
                            final Context fcontext = context;
                            final int fiPlayCount = iPlayCount;
                            final boolean fbPlaySetVolume = bPlaySetVolume;
                            final int fiVolume = iVolume;
                            final boolean fbSpeakWhileUsingPhone = bSpeakWhileUsingPhone;
                            final boolean fbTestMode = bTestMode;
                            final int fiSpeakCodeInSilentMode = iSpeakCodeInSilentMode;

                            final int fiTableNo = iTableNo;
                            final int fiStreamType = iStreamType;

                            // Same wait for the slot as above, in case another caller took it in
                            // between.
                            synchronized(mPlaySoundThreadLockObject){
                                PlayingThread = mPlaySoundThread[iTableNo];
                            }
                            while(PlayingThread != null){
                                VoiceTimeSignalService.this.ThreadSleep(100);
                                synchronized(mPlaySoundThreadLockObject){
                                    PlayingThread = mPlaySoundThread[fiTableNo];
                                }
                            }

                            // Same ownership rule as the vibration thread: the entry stays set
                            // until this thread ends.
                            mPlaySoundThread[fiTableNo] = new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    Looper.prepare();

                                    WakeLock PlaySoundWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-PlaySoundWakeLock", false);

                                    // Without engine text the clips play with all stop checks;
                                    // with it, the text is spoken iPlayCount times, checking the
                                    // slot's stop flag before each repeat.
                                    if (fTimeTextList == null)
                                        PlaySoundWavList(fcontext, ftimeWavList, fiPlayCount, fbPlaySetVolume, fiVolume, fbSpeakWhileUsingPhone, fbTestMode, fiSpeakCodeInSilentMode, fiTableNo, fiStreamType);
                                    else for (int i = 0; i < fiPlayCount && !mbSoundStopFlagTable[fiTableNo]; i++)
                                        SpeechWithTTSEngine(fTimeTextList, fiStreamType);
                                    ftimeWavList.clear();

                                    if(fbTestMode){
                                        synchronized(mVoiceTimerTestLockObject){
                                            mbVoiceTimerTestRunning = false;
                                        }
                                    }

                                    RemoveSoundStopNotification(fcontext, fiTableNo);

                                    LocalReleaseCPUPowerOn(PlaySoundWakeLock);

                                    synchronized(mPlaySoundThreadLockObject){
                                        if(mPlaySoundThread[fiTableNo] != null){
                                            mPlaySoundThread[fiTableNo].interrupt();
                                            mPlaySoundThread[fiTableNo] = null;
                                        }
                                    }
                                }
                            });
                            mPlaySoundThread[fiTableNo].start();
                        }
                        WavList.clear();
                    }
                }
            }
        }
    }

    /**
     * Speaks after a media-button press (trigger 2) if the option is still on; synchronized on the
     * service.
     */
    private synchronized void SpeakTheTimeByMediaButtonProcess(Context context){

        //CPUパワーON
        WakeLock MediaButtonWakeLock = this.LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-MediaButtonWakeLock", false);

        boolean bSpeakTimeByMediaButton;
        synchronized(mParameterLockObject){
            bSpeakTimeByMediaButton = mbSpeakTimeByMediaButton;
        }
        if(!bSpeakTimeByMediaButton){
            LocalReleaseCPUPowerOn(MediaButtonWakeLock);
            return;
        }else{
            // The wake lock is held until speaking returns.
            SpeakTheTimeProcess(context, false, 2);
            LocalReleaseCPUPowerOn(MediaButtonWakeLock);
        }
    }

    /**
     * Builds the clip list for the time (or minute-repeater strikes) and the engine text, waits
     * for any running time-wav thread, then starts a thread that speaks with the engine or plays
     * the clips.
     */
    private void TimeSpeak(Context context, int iHour, int iMinute, int iAmPm ,int iTimeFormat,int iSpeakTimeTail, boolean bChangeVol, int iVolume, boolean bJpLocale, boolean bSpeakWhileUsingPhone, int iZeroPronunciation, int iSpeakCodeInSilentMode, int iStreamType, int iNoticeMethod){

        // An empty list starts no thread. The minute repeater plays its strikes, whatever the engine.
        boolean bMinuteRepeater = (iNoticeMethod == VoiceTimeSignal.DEF_NOTICEMETHOD_MINUTESREPEATER);
        // The minute repeater always plays its clips; the engine text is built only for the voice
        // method.
        List<Integer> timeWavList = bMinuteRepeater ? VoiceTimeSignalLib.CreateMinuteRepeaterWavList(iHour, iMinute)
                : VoiceTimeSignalLib.CreateTimeWavList(iHour,iMinute,iAmPm,iTimeFormat,iSpeakTimeTail,bJpLocale, iZeroPronunciation);
        final ArrayList<String> fTimeTextList = bMinuteRepeater ? null : CreateTimeTextForTTSEngine(iHour, iMinute, iTimeFormat, iSpeakTimeTail, bJpLocale);

        // An empty clip list starts no thread, even when engine text exists.
        if(timeWavList.size() > 0){
            Thread TimeWavPlayThread;
            synchronized(mTimeWavPlayThreadLockObject){
                TimeWavPlayThread = mTimeWavPlayThread;
            }
            // Polls every 100 ms until the running time-wav thread clears its handle; the calling
            // thread blocks meanwhile.
            while(TimeWavPlayThread != null){
                VoiceTimeSignalService.this.ThreadSleep(100);
                synchronized(mTimeWavPlayThreadLockObject){
                    TimeWavPlayThread = mTimeWavPlayThread;
                }
            }
            final List<Integer> ftimeWavList = new ArrayList<Integer>(timeWavList);
            final Context fcontext = context;
            final boolean fbChangeVol = bChangeVol;
            final int fiVolume = iVolume;
            final boolean fbSpeakWhileUsingPhone = bSpeakWhileUsingPhone;
            final int fiSpeakCodeInSilentMode = iSpeakCodeInSilentMode;
            final int fiStreamType = iStreamType;
            // The handle marks speaking as active for IsSpeakingTimeNow until the thread clears
            // it.
            mTimeWavPlayThread = new Thread(new Runnable(){
                @Override
                public void run(){
                    Looper.prepare();
                    // mPlayWav_LockObject makes this playback wait for any other time-signal or
                    // test playback holding it.
                    synchronized(mPlayWav_LockObject){
                        WakeLock TimeWavPlayWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-TimeWavPlayWakeLock", false);
                        // The engine speaks when it has text; a false return (no text) falls back
                        // to the clips.
                        if (!SpeechWithTTSEngine(fTimeTextList, fiStreamType))
                            PlayTimeWavList(fcontext, ftimeWavList, fbChangeVol,fiVolume, fbSpeakWhileUsingPhone, false, fiSpeakCodeInSilentMode, fiStreamType);
                        ftimeWavList.clear();

                        LocalReleaseCPUPowerOn(TimeWavPlayWakeLock);

                        // Clears the handle so IsSpeakingTimeNow turns false and waiters can
                        // proceed.
                        if(mTimeWavPlayThread != null){
                            mTimeWavPlayThread.interrupt();
                            synchronized(mTimeWavPlayThreadLockObject){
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

    /**
     * Plays the clip list iPlayCount times with a 500 ms gap between passes, stopping before any
     * clip on a call, a ringer change into a forbidden mode, focus loss, the slot's stop flag or a
     * stopped test; then restores volume and focus.
     */
    private void PlaySoundWavList(Context context, List<Integer> WavList, int iPlayCount, boolean bPlaySetVolume, int iPlayVolume, boolean bSpeakWhileUsingPhone, boolean bTestMode, int iSpeakCodeInSilentMode, int iTableNo, int iStreamType) {

        boolean bFocusGained = true;
        Object focusChangeListner = null;
        boolean bNeedChangeBackVol = false;
        // A count below 1 or an empty list returns at once.
        if(iPlayCount >= 1){
            final int iSoundNum = WavList.size();
            if(iSoundNum >= 1){
                // The slot is clamped into the table again, so this method also works when called
                // directly.
                if(iTableNo < 0){
                    iTableNo = 0;
                }else if(iTableNo >= mbSoundStopFlagTable.length){
                    iTableNo = mbSoundStopFlagTable.length - 1;
                }
                // Focus mode snapshot; the focus-loss flag is reset for this playback.
                int iAudioFocus;
                synchronized(mParameterLockObject){
                    iAudioFocus = mAudioFocus;
                    mbAudioFocusLose = false;
                }
                // Saved before any change so it can be restored at the end.
                int iSaveVol = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);
                AudioManager AudioMan =  (AudioManager)context.getSystemService(Service.AUDIO_SERVICE);
                if(AudioMan != null){
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
                        // Focus is requested only when a mode is configured.
                        if(iAudioFocus != 0){
                            focusChangeListner = MakeAudioFocusListener(context);
                            if(!SendRequestAudioFocus(AudioMan, focusChangeListner, iAudioFocus, iStreamType)){
                                bFocusGained = false;
                            }
                        }
                    }
                    // The volume is changed only when focus was granted and a volume is given;
                    // only then is it restored.
                    if(bPlaySetVolume){
                        if(iPlayVolume >= 0){
                            if(bFocusGained){
                                AudioMan.setStreamVolume(iStreamType, iPlayVolume, 0);
                                bNeedChangeBackVol = true;
                            }
                        }
                    }
                }

                boolean bPhoneOrTestBreak = false;
                List<String> UriStringArray = new ArrayList<String>();
                for(int i=0; i < iSoundNum; i++){
                    int iResId = WavList.get(i).intValue();
                    // Turns each raw resource id into an android.resource Uri for MediaPlayer.
                    String strResourceId = "android.resource://" + getPackageName() + "/" + Integer.toString(iResId);
                    UriStringArray.add(strResourceId);
                }
                // Starting ringer mode; only later changes are checked in the loop.
                int iPrevRingerMode;
                synchronized(mParameterLockObject){
                    iPrevRingerMode = mRingerMode;
                }

                // One player is reused: each clip is set, prepared, played, stopped and reset.
                MediaPlayer Mp = new MediaPlayer();
                Mp.setAudioStreamType(iStreamType);
                Mp.setLooping(false);
                // The labels let any stop condition leave both loops at once.
                LOOP_PlayCount : for(int iCounter = 0; iCounter < iPlayCount; iCounter++){
                    LOOP_Number : for(int i=0; i < iSoundNum; i++){
                        int iPhoneState;
                        int iRingerMode;
                        boolean bAudioFocusLose;
                        synchronized(mParameterLockObject){
                            iPhoneState = mPhoneState;
                            iRingerMode = mRingerMode;
                            bAudioFocusLose = mbAudioFocusLose;
                        }
                        // A call that started after playback began ends it unless speaking during
                        // calls is allowed.
                        if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone){
                            bPhoneOrTestBreak = true;
                            break LOOP_PlayCount;
                        }else{
                            // Only a change into vibrate (without code 1 or 3) or silent (without
                            // code 3) stops playback; other changes just update the remembered
                            // mode.
                            if(iPrevRingerMode != iRingerMode){
                                if(iRingerMode == AudioManager.RINGER_MODE_VIBRATE){
                                    if(iSpeakCodeInSilentMode != 3 && iSpeakCodeInSilentMode != 1){
                                        bPhoneOrTestBreak = true;
                                        break LOOP_PlayCount;
                                    }
                                }
                                else if(iRingerMode == AudioManager.RINGER_MODE_SILENT){
                                    if(iSpeakCodeInSilentMode != 3){
                                        bPhoneOrTestBreak = true;
                                        break LOOP_PlayCount;
                                    }
                                }
                                iPrevRingerMode = iRingerMode;
                            }
                            // A permanent focus loss reported by the listener stops the rest of
                            // the list.
                            if(bAudioFocusLose){
                                bPhoneOrTestBreak = true;
                                break LOOP_PlayCount;
                            }else{
                                boolean bSoundStopFlag;
                                synchronized(mSoundStopFlagObject){
                                    bSoundStopFlag = mbSoundStopFlagTable[iTableNo];
                                }
                                // The slot flag is set by the stop notification or by a new
                                // playback for the slot.
                                if(bSoundStopFlag){
                                    bPhoneOrTestBreak = true;
                                    break LOOP_PlayCount;
                                }else{
                                    // A test stops when its running flag was cleared by a second
                                    // test request.
                                    if(bTestMode){
                                        boolean bTestRun;
                                        synchronized(mVoiceTimerTestLockObject){
                                            bTestRun = mbVoiceTimerTestRunning;
                                        }
                                        if(!bTestRun){
                                            bPhoneOrTestBreak = true;
                                            break LOOP_PlayCount;
                                        }
                                    }
                                }

                                String strResourceId = UriStringArray.get(i);
                                try{
                                    Uri dataUri = Uri.parse(strResourceId);
                                    // setDataSource is valid only on a reset or new player, which
                                    // the reset after each clip gives.
                                    Mp.setDataSource(context, dataUri);
                                    Mp.prepare();
                                    Mp.seekTo(0);
                                    Mp.start();
                                    // Polls every 10 ms until the clip ends.
                                    while(Mp.isPlaying()){
                                        try{
                                            Thread.sleep(10);
                                        }catch(InterruptedException e){
                                            e.printStackTrace();
                                        }
                                    }
                                    // Stop and reset return the player to the idle state for the
                                    // next clip.
                                    Mp.stop();
                                    Mp.reset();
                                }catch(IllegalStateException e){
                                    e.printStackTrace();
                                }catch(IllegalArgumentException e){
                                    e.printStackTrace();
                                }catch(SecurityException e){
                                    e.printStackTrace();
                                }catch(IOException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Ends all passes on a stop; otherwise waits 500 ms before the next pass.
                    if(bPhoneOrTestBreak){
                        break LOOP_PlayCount;
                    }else{
                        try{
                            Thread.sleep(500);
                        }catch(InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                }

                // Releases the player's resources once all passes are done.
                Mp.release();


                UriStringArray.clear();

                if(AudioMan != null){
                    // Restore the stream volume changed for playback
                    if (bNeedChangeBackVol && iSaveVol >= 0){
                        // The saved level is restored one second after the last clip, and only
                        // when this method changed it.
                        try{
                            Thread.sleep(1000);
                        }catch(InterruptedException e){
                            e.printStackTrace();
                        }
                        AudioMan.setStreamVolume(iStreamType, iSaveVol, 0);
                    }
                    // Focus is abandoned only when it was granted; with no focus mode the listener
                    // is null and AbandonAudioFocus does nothing.
                    if (bFocusGained){
                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
                            AbandonAudioFocus(AudioMan, focusChangeListner);
                        }
                    }
                }
            }else{
                return;
            }
        }else{
            return;
        }
    }

	// 振動パターンを指定回数繰り返す（電話中・停止フラグ・テスト終了で中断）
	private void PlaySoundVibList(Context context, List<Long> VibList, int iPlayCount,
			boolean bSpeakWhileUsingPhone, boolean bTestMode, int iTableNo) {
		// A count below 1 plays nothing.
		if (iPlayCount < 1) {
			return;
		}

		// Entries alternate pause and buzz, as built by PlaySpecifiedSoundProcess.
		int iVibrateNum = VibList.size();

		if (iVibrateNum >= 1) {
			Vibrator vib = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

			if (vib != null) {
				// The slot is clamped into range before the flag lookups.
				if (iTableNo < 0) {
					iTableNo = 0;
				}
				else if (iTableNo >= mbSoundStopFlagTable.length) {
					iTableNo = mbSoundStopFlagTable.length - 1;
				}

				// Decides whether the next entry is a pause (false) or a buzz (true); it carries
				// over between passes.
				boolean bOnPattern = false;
				boolean bPhoneOrTestBreak = false;

				for (int iCounter = 0; iCounter < iPlayCount; ++iCounter) {
					for (int i = 0; i < iVibrateNum; i++) {
						int iPhoneState;

						synchronized (mParameterLockObject)
						{
							iPhoneState = mPhoneState;
						}
						// Stops on a call unless speaking during calls is allowed, like the audio
						// loop.
						if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
							bPhoneOrTestBreak = true;
							break;
						}

						boolean bSoundStopFlag;

						synchronized (mSoundStopFlagObject)
						{
							bSoundStopFlag = mbSoundStopFlagTable[iTableNo];
						}
						if (bSoundStopFlag) {
							bPhoneOrTestBreak = true;
							break;
						}

						if (bTestMode) {
							boolean bTestRun;

							synchronized (mVoiceTimerTestLockObject)
							{
								bTestRun = mbVoiceTimerTestRunning;
							}
							if (!bTestRun) {
								bPhoneOrTestBreak = true;
								break;
							}
						}

						// Duration in milliseconds for this pause or buzz.
						long lVibTime = VibList.get(i);

						// A pause sleeps; a buzz starts vibrating and returns at once, so each
						// buzz runs during the following pause: 101 twice is 1200 off, 800 on,
						// 1200 off, 800 on.
						if (!bOnPattern) {
							try {
								Thread.sleep(lVibTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							bOnPattern = true;
						}
						else {
							// Vibrator.vibrate does not block, so the loop moves on to the next
							// pause immediately.
							vib.vibrate(lVibTime);
							bOnPattern = false;
						}
					}
					// Leaves the outer loop too when a stop condition broke the inner one.
					if (bPhoneOrTestBreak) {
						break;
					}
				}
			}
		}
	}

	// 正時音声再生処理
	private void PlayTimeWavList(Context context, List<Integer> timeWavList,  boolean bChangeVol, int iVolume, boolean bSpeakWhileUsingPhone,
			boolean bStopByScreenOnOff, int iSpeakCodeInSilentMode, int iStreamType) {
		// Plays the time-signal clip list once, stopping between clips on a call, a forbidden
		// ringer change or focus loss and, when enabled, on a screen on or off; restores volume
		// and focus afterwards.
		boolean bNeedChangeBackVol = false;
		boolean bFocusGained = true;
		Object focusChangeListner = null;

		// Enabling stop-by-screen clears any old request and makes the screen broadcasts able to
		// set a new one.
		if (bStopByScreenOnOff) {
			synchronized (mParameterLockObject)
			{
				mbTimeSignalStoppable = true;
				mbStopTimeSignalByScreenOnOff = false;
			}
		}
		else {
			// Without stop-by-screen the screen broadcasts are told to ignore this playback.
			synchronized (mParameterLockObject)
			{
				mbTimeSignalStoppable = false;
			}
		}

		// An empty list does nothing, and the stoppable flag stays as set above.
		int iSoundNum = timeWavList.size();

		if (iSoundNum >= 1) {
			int iAudioFocus;

			synchronized (mParameterLockObject)
			{
				// Focus mode snapshot and reset of the loss flag for this playback.
				iAudioFocus = mAudioFocus;
				mbAudioFocusLose = false;
			}

			// 変更前の音量取得
			int iSaveVol = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);

			AudioManager AudioMan = (AudioManager)context.getSystemService(Service.AUDIO_SERVICE);

			if (AudioMan != null) {
				if (Build.VERSION.SDK_INT >= 8) {
					// オーディオフォーカス要求（これで他のアプリの音を止める）
					if (iAudioFocus != AUDIOFOCUS_NONE) {
						focusChangeListner = MakeAudioFocusListener(context);
						// Without focus the volume is left alone and focus is not abandoned later.
						if (!SendRequestAudioFocus(AudioMan, focusChangeListner, iAudioFocus, iStreamType)) {
							bFocusGained = false;
						}
					}
				}

				// 再生用の音量に変更
				if (bChangeVol && (iVolume >= 0) && bFocusGained) {
					// The volume is changed only when asked, with a valid level and focus granted.
					AudioMan.setStreamVolume(iStreamType, iVolume, 0);
					bNeedChangeBackVol = true;
				}
			}

			List<String> UriStringArray = new ArrayList<String>();

			for (int i = 0; i < iSoundNum; ++i) {
				int iResId = timeWavList.get(i);
				// Raw resource id as an android.resource Uri.
				String strResourceId = "android.resource://" + getPackageName() + "/" + Integer.toString(iResId);

				UriStringArray.add(strResourceId);
			}

			int iPrevRingerMode;

			synchronized (mParameterLockObject)
			{
				iPrevRingerMode = mRingerMode;
			}

			// One player reused for every clip, as in PlaySoundWavList.
			MediaPlayer Mp = new MediaPlayer();

			// 音声出力ストリームを設定する
			Mp.setAudioStreamType(iStreamType);
			Mp.setLooping(false);

			// Each clip is preceded by the same stop checks; any stop ends the whole list.
			for (int i = 0; i < iSoundNum; ++i) {
				int iPhoneState;
				int iRingerMode;
				boolean bAudioFocusLose;

				synchronized (mParameterLockObject)
				{
					iPhoneState = mPhoneState;
					iRingerMode = mRingerMode;
					bAudioFocusLose = mbAudioFocusLose;
				}

				// 電話中は停止
				if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
					break;
				}

				// ｻｲﾚﾝﾄﾓｰﾄﾞ変更検出
				if (iPrevRingerMode != iRingerMode) {
					// A change into vibrate without code 1 or 3, or into silent without code 3,
					// stops the signal.
					if (iRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
						if (iSpeakCodeInSilentMode != 3 && iSpeakCodeInSilentMode != 1) {
							break;
						}
					}
					else if (iRingerMode == AudioManager.RINGER_MODE_SILENT) {
						if (iSpeakCodeInSilentMode != 3) {
							break;
						}
					}
					iPrevRingerMode = iRingerMode;
				}

				// オーディオフォーカス変更検出
				if (bAudioFocusLose) {
					// A permanent focus loss ends the list.
					break;
				}

				// スクリーンのOFF/ON操作による停止検出
				if (bStopByScreenOnOff) {
					// A screen on or off during playback sets this, ending the list before the
					// next clip.
					boolean bStopTimeSignalByScreenOnOff;

					synchronized (mParameterLockObject)
					{
						bStopTimeSignalByScreenOnOff = mbStopTimeSignalByScreenOnOff;
					}
					if (bStopTimeSignalByScreenOnOff) {
						break;
					}
				}

				String strResourceId = UriStringArray.get(i);

				try {
					Uri dataUri = Uri.parse(strResourceId);
					Mp.setDataSource(context, dataUri);
					Mp.prepare();
					Mp.seekTo(0);
					Mp.start();

					// While a clip plays the screen request is checked every 10 ms, so a screen
					// change cuts the current clip short.
					while (Mp.isPlaying()) {
						ThreadSleep(10);
						if (bStopByScreenOnOff) {
							boolean bStopTimeSignalByScreenOnOff;

							synchronized (mParameterLockObject)
							{
								bStopTimeSignalByScreenOnOff = mbStopTimeSignalByScreenOnOff;
							}
							if (bStopTimeSignalByScreenOnOff) {
								break;
							}
						}
					}
					// Stop and reset run also after a cut-short clip; the next loop pass then sees
					// the request and leaves.
					Mp.stop();
					Mp.reset();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			Mp.release();
			UriStringArray.clear();

			if (AudioMan != null) {
				// 音量を戻す
				if (bNeedChangeBackVol && (iSaveVol >= 0)) {
					// The saved volume comes back one second after playback ends, and only if this
					// method changed it.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					AudioMan.setStreamVolume(iStreamType, iSaveVol, 0);
				}

				// オーディオフォーカス廃棄
				if (bFocusGained && (Build.VERSION.SDK_INT >= 8)) {
					// Focus is released only when it was granted.
					AbandonAudioFocus(AudioMan, focusChangeListner);
				}
			}

			synchronized (mParameterLockObject)
			{
				// Once the list is done, screen changes no longer count as stop requests.
				mbTimeSignalStoppable = false;
			}
		}
	}

	// 正時バイブレータ再生処理
	private void PlayTimeVibrate(Context context, List<Long> timeVibList, boolean bSpeakWhileUsingPhone) {
		// Plays the time-signal vibration list once, with pauses on even positions and buzzes on
		// odd ones, stopping on a call or when mbPlayStopFlag is set.
		int iVibNum = timeVibList.size();

		if (iVibNum >= 1) {
			Vibrator vib = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

			if (vib != null) {
				boolean bOnPattern = false;

				for (int i = 0; i < iVibNum; i++) {
					int iPhoneState;

					synchronized (mParameterLockObject)
					{
						iPhoneState = mPhoneState;
					}
					// A call also sets the shared stop flag, so any other loop polling it stops
					// too.
					if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
						synchronized (mPlayStopFlagObject)
						{
							mbPlayStopFlag = true;
						}
						break;
					}

					boolean bPlayStopFlag;

					synchronized (mPlayStopFlagObject)
					{
						bPlayStopFlag = mbPlayStopFlag;
					}
					if (bPlayStopFlag) {
						break;
					}

					long lVibTime = timeVibList.get(i);

					// Same alternation as PlaySoundVibList: a pause sleeps, a buzz returns at once
					// and runs during the next pause.
					if (!bOnPattern) {
						try {
							Thread.sleep(lVibTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bOnPattern = true;
					}
					else {
						vib.vibrate(lVibTime);
						bOnPattern = false;
					}
				}
			}
		}
	}

	// 正時テスト音声再生処理
	private void TestTimeWavList(Context context, List<Integer> timeWavList, int iVolume, boolean bSpeakWhileUsingPhone,
			int iSpeakCodeInSilentMode, int iStreamType) {
		// Plays the test or sample clip list once with the same focus and volume handling as
		// PlayTimeWavList, but every stop condition sets mbPlayStopFlag and the flag is also
		// polled while a clip plays, so a stop request cuts the current clip.
		boolean bNeedChangeBackVol = false;
		boolean bFocusGained = true;
		Object focusChangeListner = null;
		int iSoundNum = timeWavList.size();

		// An empty list does nothing.
		if (iSoundNum >= 1) {
			int iAudioFocus;

			synchronized (mParameterLockObject)
			{
				iAudioFocus = mAudioFocus;
				mbAudioFocusLose = false;
			}

			// 変更前の音量取得
			int iSaveVolume = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);

			AudioManager AudioMan = (AudioManager)context.getSystemService(Service.AUDIO_SERVICE);

			if (AudioMan != null) {
				if (Build.VERSION.SDK_INT >= 8) {
					// オーディオフォーカス要求（これで他のアプリの音を止める）
					if (iAudioFocus != AUDIOFOCUS_NONE) {
						focusChangeListner = MakeAudioFocusListener(context);
						if (!SendRequestAudioFocus(AudioMan, focusChangeListner, iAudioFocus, iStreamType)) {
							bFocusGained = false;
						}
					}
				}
				// Tests have no separate volume switch: any level 0 or above is applied, -1 leaves
				// the volume alone.
				if ((iVolume >= 0) && bFocusGained) {
					// 再生用の音量に変更
					AudioMan.setStreamVolume(iStreamType, iVolume, 0);
					bNeedChangeBackVol = true;
				}
			}

			List<String> UriStringArray = new ArrayList<String>();

			for (int i = 0; i < iSoundNum; ++i) {
				int iResId = timeWavList.get(i);
				String strResourceId = "android.resource://" + getPackageName() + "/" + Integer.toString(iResId);

				UriStringArray.add(strResourceId);
			}

			int iPrevRingerMode;

			synchronized (mParameterLockObject)
			{
				iPrevRingerMode = mRingerMode;
			}

			MediaPlayer Mp = new MediaPlayer();

			// 音声出力ストリームを設定する
			Mp.setAudioStreamType(iStreamType);
			Mp.setLooping(false);

			for (int i = 0; i < iSoundNum; ++i) {
				int iPhoneState;
				int iRingerMode;
				boolean bAudioFocusLose;

				synchronized (mParameterLockObject)
				{
					iPhoneState = mPhoneState;
					iRingerMode = mRingerMode;
					bAudioFocusLose = mbAudioFocusLose;
				}

				// 電話中は停止
				if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
					// Each stop condition also sets the shared flag so the caller's thread and
					// other loops see the stop.
					synchronized (mPlayStopFlagObject)
					{
						mbPlayStopFlag = true;
					}
					break;
				}

				// ｻｲﾚﾝﾄﾓｰﾄﾞ変更検出
				if (iPrevRingerMode != iRingerMode) {
					if (iRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
						if (iSpeakCodeInSilentMode != 3 && iSpeakCodeInSilentMode != 1) {
							synchronized (mPlayStopFlagObject)
							{
								mbPlayStopFlag = true;
							}
							break;
						}
					}
					else if (iRingerMode == AudioManager.RINGER_MODE_SILENT) {
						if (iSpeakCodeInSilentMode != 3) {
							synchronized (mPlayStopFlagObject)
							{
								mbPlayStopFlag = true;
							}
							break;
						}
					}
					iPrevRingerMode = iRingerMode;
				}

				// オーディオフォーカス変更検出
				if (bAudioFocusLose) {
					synchronized (mPlayStopFlagObject)
					{
						mbPlayStopFlag = true;
					}
					break;
				}

				// 停止検出
				boolean bPlayStopFlag;

				// A stop request from StartVoiceTimeSignalSoundTest, StopVoiceTimeSignalSoundTest
				// or StartPlaySoundSample ends the list here.
				synchronized (mPlayStopFlagObject)
				{
					bPlayStopFlag = mbPlayStopFlag;
				}
				if (bPlayStopFlag) {
					break;
				}

				String strResourceId = UriStringArray.get(i);

				try {
					Uri dataUri = Uri.parse(strResourceId);
					Mp.setDataSource(context, dataUri);
					Mp.prepare();
					Mp.seekTo(0);
					Mp.start();

					// The flag is polled during the clip, so a stop cuts the sound within about 10
					// ms.
					while (Mp.isPlaying()) {
						synchronized (mPlayStopFlagObject)
						{
							bPlayStopFlag = mbPlayStopFlag;
						}
						if (bPlayStopFlag) {
							break;
						}
						TestThreadSleep(10);
					}
					Mp.stop();
					Mp.reset();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Mp.release();
			UriStringArray.clear();

			if (AudioMan != null) {
				// 音量を戻す
				if (bNeedChangeBackVol && (iSaveVolume >= 0)) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					AudioMan.setStreamVolume(iStreamType, iSaveVolume, 0);
				}

				// オーディオフォーカス廃棄
				if (bFocusGained && (Build.VERSION.SDK_INT >= 8)) {
					AbandonAudioFocus(AudioMan, focusChangeListner);
				}
			}
		}
	}

	// フォーカス変更イベント用リスナー作成
	@TargetApi(8)
	private Object MakeAudioFocusListener(Context context) {
		// Returns a focus listener as an Object so callers need not name the listener type below
		// API 8; it flags only a permanent focus loss.
		Object returnObj = null;

		if (Build.VERSION.SDK_INT >= 8) {
			AudioManager.OnAudioFocusChangeListener focusChangeListner = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					// Transient losses and regains are ignored, so ducking or short interruptions
					// do not stop playback.
					switch (focusChange) {
					case AudioManager.AUDIOFOCUS_LOSS:
						synchronized (mParameterLockObject)
						{
							mbAudioFocusLose = true;
						}
						break;

					// A transient loss leaves the flag untouched.
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						break;

					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						break;

					case AudioManager.AUDIOFOCUS_GAIN:
						break;
					}
				}
			};

			// Returned as Object; SendRequestAudioFocus and AbandonAudioFocus cast it back.
			returnObj = (Object)focusChangeListner;
		}

		return returnObj;
	}

	// オーディオフォーカス要求
	@TargetApi(8)
	private boolean SendRequestAudioFocus(AudioManager AudioMan, Object focusChangeListner, int iAudioFocusMode, int iStreamType) {
		// Maps the setting to a focus type and reports whether the request was granted; an unknown
		// setting returns false without requesting.
		boolean bFocusGained = false;
		int iFocusMode;

		// 1 is GAIN, 2 GAIN_TRANSIENT, 3 GAIN_TRANSIENT_MAY_DUCK.
		switch (iAudioFocusMode) {
		case 1:
			iFocusMode = AudioManager.AUDIOFOCUS_GAIN;
			break;

		case 2:
			iFocusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
			break;

		case 3:
			iFocusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
			break;

		// Any other value, such as 4, returns false, so callers neither change volume nor abandon
		// focus.
		default:
			return bFocusGained;
		}

		if (Build.VERSION.SDK_INT >= 8) {
			// Only AUDIOFOCUS_REQUEST_GRANTED counts as gained.
			if (AudioMan.requestAudioFocus((AudioManager.OnAudioFocusChangeListener)focusChangeListner, iStreamType, iFocusMode) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				bFocusGained = true;
			}
		}
		return bFocusGained;
	}

	// オーディオフォーカス廃棄（リスナーを解除する）
	@TargetApi(8)
	private void AbandonAudioFocus(AudioManager AudioMan, Object focusChangeListner) {
		// Needs both the manager and a listener; a null listener means focus was never requested.
		if (Build.VERSION.SDK_INT >= 8) {
			if (AudioMan != null && focusChangeListner != null) {
				AudioMan.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)focusChangeListner);
			}
		}
	}

	// 正時テストバイブレータ再生処理
	private void TestTimeVibrate(Context context, List<Long> timeVibList, boolean bSpeakWhileUsingPhone) {
		// Same as PlayTimeVibrate, used by the test path; a call or mbPlayStopFlag ends it.
		int iVibNum = timeVibList.size();

		if (iVibNum >= 1) {
			Vibrator vib = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

			if (vib != null) {
				boolean bOnPattern = false;

				for (int i = 0; i < iVibNum; i++) {
					int iPhoneState;

					synchronized (mParameterLockObject)
					{
						iPhoneState = mPhoneState;
					}
					if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
						synchronized (mPlayStopFlagObject)
						{
							mbPlayStopFlag = true;
						}
						break;
					}

					boolean bPlayStopFlag;

					synchronized (mPlayStopFlagObject)
					{
						bPlayStopFlag = mbPlayStopFlag;
					}
					if (bPlayStopFlag) {
						break;
					}

					long lVibTime = timeVibList.get(i);

					if (!bOnPattern) {
						try {
							Thread.sleep(lVibTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bOnPattern = true;
					}
					else {
						vib.vibrate(lVibTime);
						bOnPattern = false;
					}
				}
			}
		}
	}

    // アプリ設定変更
    private void SettingsChanged(Context context, String strPrefKey) {
        // Reloads the single preference named by strPrefKey into its field under
        // mParameterLockObject; some keys also register or unregister receivers, sensors or the
        // engine, or restart the service for foreground state.
        SharedPreferences VoiceTimeSignalPref
            = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

        // Keys are compared ignoring case, and an unknown key changes nothing.
        if(strPrefKey.equalsIgnoreCase("Pref_VoiceTimeSignal")) {
            synchronized(mParameterLockObject) {
                mbVoiceTimeSignal = VoiceTimeSignalPref.getBoolean("Pref_VoiceTimeSignal", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTimeAtScreenOn")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeAtScreenOn = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTimeByMediaButton")) {
            // The new switch state is read under the lock and acted on outside it.
            boolean bSpeakTimeByMediaButtonNow = true;
            synchronized(mParameterLockObject) {
                mbSpeakTimeByMediaButton = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeByMediaButton", false);
                bSpeakTimeByMediaButtonNow = mbSpeakTimeByMediaButton;
            }
            // Registering or unregistering follows the switch at once.
            if(bSpeakTimeByMediaButtonNow) {
                registerMediaButtonReceiver();
            } else {
                unregisterMediaButtonReceiver();
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTimeByDeviceShake")) {
            boolean bSpeakTimeByDeviceShake = true;
            // The level comes from the field, not preferences, so a level change arrives through
            // its own key.
            int iSpeakTimeDsShakeLevel = 11; // 閾値は20がもっとも強い
            synchronized(mParameterLockObject) {
                mbSpeakTimeByDeviceShake = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
                bSpeakTimeByDeviceShake = mbSpeakTimeByDeviceShake;
                iSpeakTimeDsShakeLevel = mSpeakTimeDsShakeLevel;
            }
            // Registers the accelerometer with the current level, or stops listening.
            if(bSpeakTimeByDeviceShake) {
                RegisterShakeSensors(mContext, iSpeakTimeDsShakeLevel);
            } else {
                UnregisterShakeSensors(mContext);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Tail")) {
            synchronized(mParameterLockObject) {
                mTimeSignalTail = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Tail", 3);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Sound")) {
            synchronized(mParameterLockObject) {
                mTimeSignalSound = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Sound", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SoundCount")) {
            synchronized(mParameterLockObject) {
                mTimeSignalSoundCount = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SoundCount", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SpeakHalfHour")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalSpeakHalfHour = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_SpeakHalfHour", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Specify30minsound")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalSpecify30minSound = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Specify30minsound", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_30minsound")) {
            synchronized(mParameterLockObject) {
                mTimeSignal30minSound = VoiceTimeSignalPref.getInt("Pref_TimeSignal_30minsound", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_30pronunciation")) {
            synchronized(mParameterLockObject) {
                mbTimeSignal30Pronunciation = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_30pronunciation", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SetVolume")) {
            synchronized(mParameterLockObject) {
                // The default is the music maximum, at least 1; unlike onStartCommand, the stored
                // value is not clamped here.
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mTimeSignalSetVolume = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_StopByScreenOnOff")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalStopByScreenOnOff = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_StopByScreenOnOff", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Pre3Sec")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalPre3Sec = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Pre3Sec", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Led")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalLed = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_LedColor")) {
            synchronized(mParameterLockObject) {
                mTimeSignalLedColor = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor", 2);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ScrTurnOn")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalScrTurnOn = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn", false);
            }
        }  else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ShowClock")) {
            synchronized(mParameterLockObject) {
                mTimeSignalShowClock = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Led30")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalLed_30 = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led30", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_LedColor30")) {
            synchronized(mParameterLockObject) {
                mTimeSignalLedColor_30 = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor30", 6);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ScrTurnOn30")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalScrTurnOn_30 = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn30", false);
            }
        }  else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ShowClock30")) {
            synchronized(mParameterLockObject) {
                mTimeSignalShowClock_30 = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock30", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Tail")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Tail", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_NoticeMethod")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeNoticeMethod = VoiceTimeSignalPref.getInt("Pref_SpeakTime_NoticeMethod", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_SetVolume")) {
            synchronized(mParameterLockObject) {
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mSpeakTimeSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_ShowClock")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeShowClock = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_ShowClock", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_Tail")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeMbTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Tail", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_NoticeMethod")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeMbNoticeMethod = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_NoticeMethod", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeMbVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_SetVolume")) {
            synchronized(mParameterLockObject) {
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mSpeakTimeMbSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_ShowClock")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeMbShowClock = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_ShowClock", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_ButtonCode")) {
            synchronized(mParameterLockObject) {
                // 0x6A is 106, the same default as onStartCommand.
                mSpeakTimeMbButtonCode = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_ButtonCode", 0x6A);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_Priority")) {
            // Priority matters only to the pre-API-14 registration, which reads it when
            // registering.
            int iSpeakTimeMbPriority = 1;
            boolean bSpeakTimeByMediaButtonNow;
            synchronized(mParameterLockObject) {
                iSpeakTimeMbPriority = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Priority", 1);
                mSpeakTimeMbPriority = iSpeakTimeMbPriority;
                bSpeakTimeByMediaButtonNow = mbSpeakTimeByMediaButton;
            }
            // Unregisters before registering again so the receiver picks up the new priority. It
            // registers again only when media-button speaking is on.
            unregisterMediaButtonReceiver();
            if (bSpeakTimeByMediaButtonNow) registerMediaButtonReceiver();
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_HeadsetPlug")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeMbHeadSetPlug = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_HeadsetPlug", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_Tail")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeDsTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_Tail", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_NoticeMethod")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeDsNoticeMethod = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_NoticeMethod", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeDsVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_SetVolume")) {
            synchronized(mParameterLockObject) {
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mSpeakTimeDsSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_ShowClock")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeDsShowClock = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_ShowClock", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_ShakeLevel")) {
            // Clamped into 1 to 20 before it is stored and given to the listener.
            int iShakeLevel = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_ShakeLevel", 11); // 閾値は20がもっとも強い
            if(iShakeLevel < 1) {
                iShakeLevel = 1;
            } else if(iShakeLevel > 20) {
                iShakeLevel = 20;
            }
            synchronized(mParameterLockObject) {
                mSpeakTimeDsShakeLevel = iShakeLevel;
            }
            // 振動レベルの変更
            mAccelerometerSensorListener.SetShakeLevel(iShakeLevel);
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_Tail")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeAsTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_Tail", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeAsVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_As_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_SetVolume")) {
            synchronized(mParameterLockObject) {
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mSpeakTimeAsSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeFormat")) {
            synchronized(mParameterLockObject) {
                mTimeFormat = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakCodeInSilentMode")) {
            synchronized(mParameterLockObject) {
                mSpeakCodeInSilentMode = VoiceTimeSignalPref.getInt("Pref_SpeakCodeInSilentMode", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_Vib_On_VibMode")) {
            synchronized(mParameterLockObject) {
                mbVibOnVibMode = VoiceTimeSignalPref.getBoolean("Pref_Vib_On_VibMode", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakWhileUsingPhone")) {
            synchronized(mParameterLockObject) {
                mbSpeakWhileUsingPhone = VoiceTimeSignalPref.getBoolean("Pref_SpeakWhileUsingPhone", false);
            }
        }  else if(strPrefKey.equalsIgnoreCase("Pref_SpeakChoudoVoice")) {
            synchronized(mParameterLockObject) {
                mbSpeakChoudoVoice = VoiceTimeSignalPref.getBoolean("Pref_SpeakChoudoVoice", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_ZeroPronunciation")) {
            synchronized(mParameterLockObject) {
                mZeroPronunciation = VoiceTimeSignalPref.getInt("Pref_ZeroPronunciation", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_ShowClock_Time")) {
            synchronized(mParameterLockObject) {
                mShowClockTime = VoiceTimeSignalPref.getInt("Pref_ShowClock_Time", 5);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_VoiceEngine_PkgName")) {
            // A new engine package name recreates the engine.
            CreateTTS();
        } else if(strPrefKey.equalsIgnoreCase("Pref_ShowClock_Transparency")) {
            synchronized(mParameterLockObject) {
                mShowClockTransparency = VoiceTimeSignalPref.getInt("Pref_ShowClock_Transparency", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_AudioFocus")) {
            synchronized(mParameterLockObject) {
                mAudioFocus = VoiceTimeSignalPref.getInt("Pref_AudioFocus", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_ForegroundService")) {
            synchronized(mParameterLockObject) {
                // Unset or unknown values become 1 on Lollipop and later and 0 below, as in
                // onStartCommand.
                mForegroundService = VoiceTimeSignalPref.getInt("Pref_ForegroundService", -1);
                // 未設定・不正値の場合はAPIレベルに応じた既定値にする
                if(mForegroundService != 1 && mForegroundService != 0) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mForegroundService = 1;
                    } else {
                        mForegroundService = 0;
                    }
                }
            }

            // A start command with trigger 1 makes onStartCommand apply the new foreground state.
            Intent serviceIntent = new Intent(getApplicationContext(), VoiceTimeSignalService.class);
            serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", 1);
            serviceIntent.setData(Uri.parse("SCHEME://VOICETIMESIGNAL_SERVICE/" + "NORMAL"));
            // The service is already running, so this start only runs onStartCommand again.
            startService(serviceIntent);
        }
    }

	/**
	 * Turns everything off before settings are loaded: unregisters media-button and shake input,
	 * clears the four switches and cancels all ten alarm and ten schedule slots; nothing is
	 * written to preferences.
	 */
	private void StopAllFunctionForLoadSettings(){
		//解除なので成否の判別はしない

		//媒体ボタン
		boolean bSpeakTimeByMediaButton = false;
		boolean bSpeakTimeByDeviceShake = false;
		synchronized ( mParameterLockObject )
			{
			bSpeakTimeByMediaButton = mbSpeakTimeByMediaButton;
			bSpeakTimeByDeviceShake = mbSpeakTimeByDeviceShake;
			}
		// Unregisters only what the switch says was registered.
		if ( bSpeakTimeByMediaButton )
			{
			//媒体ボタン
			unregisterMediaButtonReceiver();
			}
		if ( bSpeakTimeByDeviceShake )
			{
			//デバイスシェイク
			UnregisterShakeSensors( mContext );
			}

		//★汎用
		synchronized ( mParameterLockObject )
			{
			// Time-signal playback checks this flag, so signals stop while settings load.
			mbVoiceTimeSignal = false;
			}

        //★画面点灯
        synchronized ( mParameterLockObject )
            {
            mbSpeakTimeAtScreenOn = false;
            }

		//★媒体ＯＮ/ＯＦＦ
		synchronized ( mParameterLockObject )
			{
			mbSpeakTimeByMediaButton = false;
			}

		//★デバイスシェイク
		synchronized ( mParameterLockObject )
			{
			mbSpeakTimeByDeviceShake = false;
			}

        // Every slot is cancelled whether enabled or not; each cancel runs on its own thread.
        for (int i = 0; i < 10 ; ++i)
    		{
			SetAlarmTimerOnOff( mContext, i, false);
    		}

		//★スケジューラ
		for (int i = 0; i < 10 ; ++i)
			{
			SetScheduleTimerOnOff( mContext, i, false);
			}
	}

	/**
	 * Puts the text in a bundle and posts it to the main-thread handler, so any thread can show a
	 * toast.
	 */
	private void ShowMessage( String strMsg, int iToastLength ){
		Message msg = new Message();
		Bundle  bundle = new Bundle();

		bundle.putString("errormsg", strMsg);
		msg.setData(bundle);

		// Stored in a field rather than the message, so the handler uses the latest value.
		miToastLength = iToastLength;
		// Delivered on the handler's looper, the main thread.
		ToastMsghandler.sendMessage(msg);
	}

	/**
	 * Sleeps, ignoring interruption or any other exception.
	 */
	private void ThreadSleep( long lSleep )
	{
		try	{
			Thread.sleep(lSleep);
		} catch (Exception e) {
		}
	}

	/**
	 * Waits up to lSleep ms on the test thread's monitor; when no test thread exists it returns at
	 * once without waiting.
	 */
	private void TestThreadSleep( long lSleep )
		{
		// The handle may be cleared by the test thread when it ends, so it is checked first.
		if ( mTimeWavTestThread != null )
			{
			try	{
				//wait() needs the monitor of the object waited on
				synchronized ( mTimeWavTestThread )
					{
					// wait releases the monitor while waiting and may return early if the object
					// is notified.
					mTimeWavTestThread.wait(lSleep);
					}
				} catch (Exception e) {
				}
			}
		}

	//kitkat alarm manager
	private void InitialKitKatAlarmManager( Context context )
		{
		// Looked up once; on failure the method stays null and SetAlarmProc uses the plain set
		// calls.
		if ( mSetExact == null )
			{
			try {
				Class<?> classAlarmManager = Class.forName("android.app.AlarmManager");
				Class[] paramSet = new Class[3];
				paramSet[0] = int.class;
				paramSet[1] = long.class;
				paramSet[2] = PendingIntent.class;
				// setExact(int, long, PendingIntent), looked up by reflection so the code also
				// loads on levels that lack it.
				mSetExact = classAlarmManager.getDeclaredMethod("setExact", paramSet);
				}
		    catch( ClassNotFoundException ce )
		    	{
		        ce.printStackTrace();
		    	}
		    catch ( SecurityException se )
		    	{
		        se.printStackTrace();
		    	}
		    catch( NoSuchMethodException nsme )
		    	{
		        nsme.printStackTrace();
		    	}
			catch( Exception e )
				{
				e.printStackTrace();
				}
			}
		}

	//android m alarm manager
	private void InitialAndroidMAlarmManager( Context context )
		{
		// Same one-time lookup for setExactAndAllowWhileIdle, used on API 23 and later.
		if ( mSetExactAndAllowWhileIdle == null )
			{
			try {
				Class<?> classAlarmManager = Class.forName("android.app.AlarmManager");
				Class[] paramSet = new Class[3];
				paramSet[0] = int.class;
				paramSet[1] = long.class;
				paramSet[2] = PendingIntent.class;
				// Same parameter list as setExact.
				mSetExactAndAllowWhileIdle = classAlarmManager.getDeclaredMethod("setExactAndAllowWhileIdle", paramSet);
				}
		    catch( ClassNotFoundException ce )
		    	{
		        ce.printStackTrace();
		    	}
		    catch ( SecurityException se )
		    	{
		        se.printStackTrace();
		    	}
		    catch( NoSuchMethodException nsme )
		    	{
		        nsme.printStackTrace();
		    	}
			catch( Exception e )
				{
				e.printStackTrace();
				}
			}
		}

	/**
	 * Arms every enabled schedule and alarm slot; each SetScheduleTimerOnOff or SetAlarmTimerOnOff
	 * call does its work on a new thread.
	 */
	private void InitialScheduleTimerSet( Context context )
		{
		int				i;
		boolean 		onoff = false;
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		//schedule
		for (i = 0; i < 10 ; ++i)
			{
			String key = "Pref_Schedule_onoff_" + Integer.toString( i );

			// Disabled or unset slots read false and are left alone.
			onoff = VoiceTimeSignalPref.getBoolean( key, false );
			if ( onoff )
				{
				SetScheduleTimerOnOff( context, i, true );
				}
			}

		//alarm
		for ( i = 0; i < 10; ++i)
			{
			// Same for the ten alarm slots and their own keys.
			String key = "Pref_Alarm_onoff_" + Integer.toString( i );

			onoff = VoiceTimeSignalPref.getBoolean( key, false );
			if ( onoff )
				{
				SetAlarmTimerOnOff( context, i, true );
				}
			}
		}

	/**
	 * Cancels only the slots stored as enabled; disabled ones have no alarm to cancel.
	 */
	private void TerminateScheduleTimerSet( Context context )
		{
		int				i;
		boolean 		onoff = false;
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		for (i = 0; i < 10 ; ++i)
			{
			String key = "Pref_Schedule_onoff_" + Integer.toString( i );

			onoff = VoiceTimeSignalPref.getBoolean( key, false );
			if ( onoff )
				{
				SetScheduleTimerOnOff( context, i, false );
				}
			}
		}

	/**
	 * Cancels enabled alarm slots; used by onDestroy.
	 */
	private void TerminateAlarmTimerSet( Context context )
		{
		int				i;
		boolean 		onoff = false;
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		for ( i = 0; i < 10; ++i)
			{
			String key = "Pref_Alarm_onoff_" + Integer.toString( i );

			onoff = VoiceTimeSignalPref.getBoolean( key, false );
			if ( onoff )
				{
				SetAlarmTimerOnOff( context, i, false );
				}
			}
		}

	private Uri makeScheduleTimerUriData( int i )
		{
		StringBuffer sb = new StringBuffer();
		sb.append( "SCHEME://");
		sb.append( "VOICETIMESIGNAL" );
		sb.append( "/" );
		sb.append( Integer.toString( i ) );
		sb.append( "/" );
		Uri uri = Uri.parse( sb.toString() );

		return uri;
		}

	/**
	 * Arms the half-hour alarm for the next :00 or :30 that restarts the service with trigger 3,
	 * repeating every 30 minutes on the fallback path.
	 */
	private void PrepareTimeSignal( Context context )
		{
		int				iMinute;

		//setting timer
		Intent intent = new Intent( context, VoiceTimeSignalService.class );
		//★サービスが実行されると、その際に以下のパラメタが渡される
		intent.putExtra( "PARAM_SERVICE_TRIGGER", 3 );

		//Intentの内容で異なるとみなされはぶしいから適当に
		intent.setData( Uri.parse( "SCHEME://VOICETIMESIGNAL_SERVICE/TIMESIGNAL" ) );

		// Request code 0 with this fixed Uri returns an equal PendingIntent each time, so arming
		// again replaces the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getService( getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE );

		//0, 30mmに鳴動するようにアラームをセットする
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);

		// The current minute decides which boundary comes next.
		iMinute = calendar.get(Calendar.MINUTE);
		// Minutes 0 to 29 go to :30 of this hour: 10:12:40 becomes 10:30:00.000.
		if (( iMinute >= 0 ) && ( iMinute < 30 ))
			{
			calendar.set( Calendar.MINUTE, 30 );
			calendar.set( Calendar.SECOND, 0 );
			calendar.set( Calendar.MILLISECOND, 0 );
			}
		else
			{
			calendar.set( Calendar.MINUTE, 0 );
			calendar.set( Calendar.SECOND, 0 );
			calendar.set( Calendar.MILLISECOND, 0 );
			// Minutes 30 to 59 go to the next full hour; 23:45 becomes 00:00 of the next day
			// because add carries over the date.
			calendar.add( Calendar.HOUR_OF_DAY, 1);
			}

		// Type 0 is RTC_WAKEUP and 1800000 ms is 30 minutes; the interval applies only on the
		// plain setRepeating path.
		SetAlarmProc(
				context,
				0,
				calendar.getTimeInMillis(),
				pendingIntent,
				true,
				1800000L
				);
		}

	/**
	 * Arms the alarm three seconds before the next full hour that restarts the service with
	 * trigger 15, repeating hourly on the fallback path.
	 */
	private void PrepareTimeSignalPre3Sec( Context context )
		{
		//setting timer
		Intent intent = new Intent( context, VoiceTimeSignalService.class );
		//★サービスが実行されると、その際に以下のパラメタが渡される
		intent.putExtra( "PARAM_SERVICE_TRIGGER", 15 );

		//Intentの内容で異なるとみなされはぶしいから適当に
		intent.setData( Uri.parse( "SCHEME://VOICETIMESIGNAL_SERVICE/TIMESIGNAL_PRE3SEC" ) );

		// Equal PendingIntent on every call, so a new call replaces the pending pre-alarm.
		PendingIntent pendingIntent = PendingIntent.getService( getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE );

		Date date = new Date();
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);

		// Minute and second are read before the calendar is moved.
		int iMinute = calendar.get(Calendar.MINUTE);
		int iSecond = calendar.get(Calendar.SECOND);

		//3 seconds before the next full hour
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Start of the next hour: at 10:20:15 this is 11:00:00.000.
		calendar.add( Calendar.HOUR_OF_DAY, 1);

		// Three seconds earlier: 10:59:57.
		calendar.add( Calendar.SECOND, -3);

		// From 10:59:55 on, the target is too close or already past, so it moves one hour on:
		// 10:59:58 arms 11:59:57.
		if ( (iMinute >= 59) && ( iSecond >= 55) )
			{
			//too close to the hour, start from the one after
			calendar.add( Calendar.HOUR_OF_DAY, 1);
			}

		SetAlarmProc(
				context,
				0,
				calendar.getTimeInMillis(),
				pendingIntent,
				true,
				3600000L
				);
		}

	/**
	 * Plays one half-hour or full-hour signal: picks sound, LED, screen and clock settings for the
	 * half or the full hour, applies call and ringer rules, then starts a thread for vibration or
	 * for clips and engine speech; the vibrate and silent fallbacks run on the calling thread.
	 */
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
			// All settings are copied under one lock so this run uses one consistent set.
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

		// Nothing happens while the signal is off, or during a call unless speaking during calls
		// is allowed.
		if ((bTmp_VoiceTimeSignal == true) && ((iTmpPhoneState == TelephonyManager.CALL_STATE_IDLE) || (fbSpeakWhileUsingPhone == true))) {
			iTmpSoundID = iTmp_TimeSignalSound;
			boolean bAddPre3SecSound = false;
			boolean bVibrateOnly = false;
			// Minutes 29 to 58 are the half-hour signal and use the _30 settings.
			if (Is30minuteForJustTimeSignal(iMinute) == true) {
				// Half-hour signals are skipped entirely when the half-hour option is off.
				if (bTmp_TimeSignalSpeakHalfHour == false)
					return;
				if (bTmp_TimeSignalSpecify30minSound == true)
					iTmpSoundID = iTmp_TimeSignal30minSound;
				synchronized (mParameterLockObject) {
					fbTurnOnLed = mbTimeSignalLed_30;
					fLedColor = mTimeSignalLedColor_30;
					// Half-hour vibration in vibrate mode is 250 ms; full hour 500 ms.
					lVibLength = 250;
					bScrTurnOn = mbTimeSignalScrTurnOn_30;
					fShowClock = mTimeSignalShowClock_30;
				}
			} else {
				synchronized (mParameterLockObject) {
					fbTurnOnLed = mbTimeSignalLed;
					fLedColor = mTimeSignalLedColor;
					// Full-hour settings, with the longer 500 ms vibration.
					lVibLength = 500;
					bScrTurnOn = mbTimeSignalScrTurnOn;
					fShowClock = mTimeSignalShowClock;
				}
				// The pre-sound is added only for a full hour announced by mode 15.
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
			// Codes 101 and above are vibration patterns, handled without ringer-mode checks.
			if (iTmpSoundID >= 101) {	// time signal vibration
				if (bAddPre3SecSound == true)
					this.ThreadSleep(3000);
				// The vibration list depends on the hour and the count setting, as
				// CreateTimeSignalVibList computes.
				List<Long> timeVibList = CreateTimeSignalVibList(iTmpSoundID, iHour, iMinute, iTmpTimeSignalSoundCount);
				if (timeVibList.size() > 0) {
					// wait for the other thread has completed because of vibrate
					Thread TimeWavPlayThread;
					synchronized (mTimeWavPlayThreadLockObject) {
						TimeWavPlayThread = mTimeWavPlayThread;
					}
					// Polls every 100 ms until any running time-wav thread ends, so the two never
					// overlap.
					while (TimeWavPlayThread != null){
						VoiceTimeSignalService.this.ThreadSleep(100);
						synchronized (mTimeWavPlayThreadLockObject) {
							TimeWavPlayThread = mTimeWavPlayThread;
						}
					}
					final List<Long> ftimeVibList = new ArrayList<Long>(timeVibList);
					final Context fcontext = context;
					final boolean fbScrTurnOn = bScrTurnOn;
					// The handle marks the signal as running for IsSpeakingTimeNow until the
					// thread clears it.
					mTimeWavPlayThread = new Thread(new Runnable() {
						@Override
						public void run() {
							Looper.prepare();
							synchronized (mPlayWav_LockObject) {
								// Cleared here so an old stop request does not end this signal.
								synchronized(mPlayStopFlagObject) {
									mbPlayStopFlag = false;
								}
								if (fbScrTurnOn == true)
									synchronized (mParameterLockObject) {
										mbSelfScreenTurnedOn = true;
									}
								// Decided before the screen wake lock is taken, so mode 1 still
								// sees the screen as off.
								boolean bShowClock = GetActualShowClockAction(fbScrTurnOn, fShowClock);
								if (fbTurnOnLed == true)
									TurnOnLedLight(fcontext, fLedColor);
								// With fbScrTurnOn the screen variant of the lock turns the screen
								// on.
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
								// Clears the handle so waiters and IsSpeakingTimeNow see the
								// thread as finished.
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
					// The live ringer mode decides between clips, vibration only, or LED and clock
					// only.
					int iSilentMode = AudioMan.getRingerMode();
					if (iSilentMode == AudioManager.RINGER_MODE_VIBRATE) {
						// Vibrate mode without code 1 or 3 may not play sound.
						if ((iTmp_SpeakCodeInSilentMode != 3) && (iTmp_SpeakCodeInSilentMode != 1)) {
							// With vibration also turned off, only the LED and clock run, here on
							// the calling thread, and the method returns.
							if (bTmp_VibOnVibMode != true) {
								// no vibration in vibration mode: only the LED and the clock
								if (bAddPre3SecSound == true)
									this.ThreadSleep(3000);
								if (bScrTurnOn == true)
									synchronized (mParameterLockObject) {
										mbSelfScreenTurnedOn = true;
									}
								// Decided before the screen wake lock, as in the thread path.
								boolean bShowClock = GetActualShowClockAction(bScrTurnOn, fShowClock);
								if (fbTurnOnLed == true)
									TurnOnLedLight(context, fLedColor);


								// The screen variant wakes the screen when the signal is set to
								// turn it on.
								PowerManager.WakeLock TimeWavPlayWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-TimeWavPlayWakeLock", bScrTurnOn);
								if (bShowClock)
									DisplayAnalogClock(context, iHour, iMinute, fShowClockTime, fShowClockTransparency, false);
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
							// Vibration stands in for sound: the thread below vibrates instead of
							// playing clips.
							bVibrateOnly = true;
						}
					} else if ((iSilentMode == AudioManager.RINGER_MODE_SILENT) && (iTmp_SpeakCodeInSilentMode != 3)) {
						// silent mode: only the LED and the clock
						if (bAddPre3SecSound == true)
							this.ThreadSleep(3000);
						// Silent mode without code 3: only the LED and clock, on the calling
						// thread.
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

					// -1 leaves the volume alone; otherwise the set level is clamped to the stream
					// maximum.
					final boolean	fbTimeSignalVolumeControl = bTmp_TimeSignalVolumeControl;
					int iVolume = -1;
					// A set volume of 20 with maximum 15 plays at 15.
					if (fbTimeSignalVolumeControl == true) {
						iVolume = iTmp_TimeSignalSetVolume;
						int TmpVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
						if ((TmpVolume > 0) && (iVolume > TmpVolume))
							iVolume = TmpVolume;
					}

					// speak time signal voice
					List<Integer> timeWavList = new ArrayList<Integer>();
					timeWavList.clear();
					// Builds the voice or chime clips for this time, as CreateTimeSignalWavList
					// describes.
					timeWavList = CreateTimeSignalWavList(iTmpSoundID, iHour, iMinute, iAmPm, iTmpTimeFormat, iTmpTimeSignalTail, iTmpTimeSignalSoundCount, iTmpZeroPronunciation, bTmp_TimeSignal30Pronunciation);
					// The engine speaks the voice instead of its clips; a pre-sound still plays first.
					final ArrayList<String> fTimeTextList = (iTmpSoundID == 0) ? CreateTimeTextForTTSEngine(iHour, iMinute, iTmpTimeFormat, iTmpTimeSignalTail, mbJapaneseLocale) : null;
					// Engine text replaces the voice clips; only a pre-sound added next remains in
					// the list.
					if (fTimeTextList != null) timeWavList.clear();
					if (bAddPre3SecSound == true)
						timeWavList.add(0, VoiceTimeSignalLib.getTimeSignalPre3SecSoundResource(1));

					// Starts a thread when there are clips or engine text.
					if(timeWavList.size() > 0 || fTimeTextList != null) {
						// wait for the other thread has completed
						Thread TimeWavPlayThread;
						synchronized (mTimeWavPlayThreadLockObject) {
							TimeWavPlayThread = mTimeWavPlayThread;
						}
						while (TimeWavPlayThread != null){
							VoiceTimeSignalService.this.ThreadSleep(100);
							synchronized (mTimeWavPlayThreadLockObject) {
								TimeWavPlayThread = mTimeWavPlayThread;
							}
						}
						// The thread gets its own copy of the list; the original is cleared below.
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
						// Same handle rule as the vibration thread: non-null until the thread
						// ends.
						mTimeWavPlayThread = new Thread(new Runnable() {
							@Override
							public void run() {
								Looper.prepare();
								synchronized (mPlayWav_LockObject) {
									// In vibrate-only mode no pre-sound clip plays, so the thread
									// waits three seconds to vibrate on the hour.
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
									// bPre3SecMode makes the clock appear three seconds later, on
									// the hour.
									if (bShowClock)
										DisplayAnalogClock(fcontext, fHour, fMinute, fShowClockTime, fShowClockTransparency, fbAddPre3SecSound);
									// Clips play first, then engine speech; with engine text the
									// list holds at most the pre-sound, so the pre-sound plays
									// before the spoken time.
									if (fbVibrateOnly == false) {
										PlayTimeWavList(fcontext, ftimeWavList, fbTimeSignalVolumeControl, fiVolume, fbSpeakWhileUsingPhone, fbTimeSignalStopByScreenOnOff, fiSpeakCodeInSilentMode, fStreamType);
										SpeechWithTTSEngine(fTimeTextList, fStreamType);
									} else {
										// One vibration of 250 or 500 ms, then a one-second pause
										// before cleanup.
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
	 * Lights the LED by posting notification 1000 with the chosen colour steadily on;
	 * TurnOffLedLight cancels that id.
	 */
	private void TurnOnLedLight(Context context, int iColor) {
		NotificationManager notifManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notifManager == null)
			return;

		Notification notification = null;
		try {
			// API 26 以降は LED の色をチャンネルが持つので毎回作り直す。小アイコンの無い通知は
			// notify で例外になる
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notifManager.deleteNotificationChannel(VoiceTimeSignal.DEF_NOTIFCHID_TIMESIGNAL_0);
			// On API 26 and later the colour belongs to the channel, so the channel is deleted and
			// created again with the new colour.
			VoiceTimeSignalLib.CreateNotificationChannel(context, VoiceTimeSignal.DEF_NOTIFCHID_TIMESIGNAL_0, getString(R.string.txt_Notification_Channel_Name_TimeSignal), NotificationManager.IMPORTANCE_LOW, true, iColor, false);
			// A small icon is required for the notification to be posted.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, VoiceTimeSignal.DEF_NOTIFCHID_TIMESIGNAL_0).setSmallIcon(R.drawable.alltranslucent);
			try {
				notification = builder.build();
			} catch (NoSuchMethodError e) {
				notification = new Notification();
			}
		} catch (Exception e) {
			notification = new Notification();
		}
		if (notification != null) {
			// Colour code converted to ARGB by the library.
			notification.ledARGB = VoiceTimeSignalLib.GetColorFromColorCodeForLED(iColor);
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// 1000 ms on and 0 ms off asks for a steady light.
			notification.ledOnMS = 1000;
			notification.ledOffMS = 0;

			// Issue the notification with the notification manager.
			notifManager.notify(1000, notification);
		}
	}

	/**
	 * Cancels id 1000, the LED notification.
	 */
	private void TurnOffLedLight(Context context) {
		NotificationManager notifManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notifManager != null)
			notifManager.cancel(1000);
	}
	
	/**
	 * Vibrates once for lVibTime ms; 0 or less does nothing.
	 */
	private void VibrateOnVibeMode(Context context, long lVibTime) {
		// vibrator
		Vibrator vib= (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vib != null) {
			if (lVibTime > 0)
				vib.vibrate(lVibTime);
		}
	}

	/**
	 * After a half-hour signal, re-arms the alarm if it did not fire at :00 or :30 within the
	 * first 15 seconds: 10:30:05 keeps the alarm, 10:31:02 re-arms it.
	 */
	private void SpeakTimeSignalAdjustment(Context context) {
		// check the time signal again to correct an error
		boolean bNeedAsjustment = false;
		Date Now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Now);
		int iCurMinute = calendar.get(Calendar.MINUTE);
		int iCurSec = calendar.get(Calendar.SECOND);
		// Any minute other than 0 or 30 means the alarm drifted.
		if ((iCurMinute != 0) && (iCurMinute != 30))
			bNeedAsjustment = true;
		else {
			// there is the time signal time, check the second of auto time signal has already played.
			if (iCurSec > 15)
				bNeedAsjustment = true;
		}
		// Arming again replaces the drifted alarm with one at the next boundary.
		if (bNeedAsjustment == true)
			PrepareTimeSignal(context);
	}

	/**
	 * After a pre-three-second signal, keeps the alarm only when it fired at minute 59 or 0 with
	 * the second at 57 or more or at 12 or less; otherwise it re-arms.
	 */
	private void SpeakTimeSignalPre3SecAdjustment(Context context) {
		// check the time signal pre 3 seconds voice again to correct an error
		boolean bNeedAsjustment = false;
		Date Now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Now);
		int iCurMinute = calendar.get(Calendar.MINUTE);
		int iCurSec = calendar.get(Calendar.SECOND);
		// 11:00:20 re-arms; 10:59:58 and 11:00:05 do not.
		if ((iCurMinute != 59) && (iCurMinute != 0))
			bNeedAsjustment = true;
		else if ((iCurSec >= 57) || (iCurSec <= 12))
			bNeedAsjustment = false;
		else
			bNeedAsjustment = true;
		if (bNeedAsjustment == true)
			PrepareTimeSignalPre3Sec(context);
	}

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
		// Builds the clip list: for sound 0 the spoken time in Japanese or English followed by the
		// tail; for other sounds a chime repeated by the hour count.
		List<Integer> timeList = new ArrayList<Integer>();

		// Sound 0 is the spoken voice; other codes are chime sounds.
		if ( iTimeSignalSound == 0 ){		/* 0:音声*/
			if ( mbJapaneseLocale ){	//Japanese
				// 12-hour Japanese puts the AM or PM clip first and speaks the hour modulo 12:
				// 15:00 is PM then 3.
				if ( iTimeFormat != 24 ){
					if ( iAmPmCode == 0 ){
						timeList.add(Integer.valueOf(R.raw.jihou_gozen));
					}else{
						timeList.add(Integer.valueOf(R.raw.jihou_gogo));
					}
					// Hours 12 to 23 become 0 to 11, so 12:00 is spoken as PM with hour 0.
					VoiceTimeSignalLib.addHourWavResourceId_Jp(timeList, (iHour > 11 ? iHour - 12 : iHour), iZeroPronunciation);
				}else{
					VoiceTimeSignalLib.addHourWavResourceId_Jp(timeList, iHour, iZeroPronunciation);
				}

				// At minute 0 the choudo clip is added only when that option is on.
				if ( iMinute == 0 ){
					boolean bSpeakChoudoVoice_sync;
					synchronized( this.mParameterLockObject ) {
						bSpeakChoudoVoice_sync = this.mbSpeakChoudoVoice;
					}
					if ( bSpeakChoudoVoice_sync ){
						timeList.add(Integer.valueOf(R.raw.jihou_choudo));
					}
				}else{
					//半だけ言う場合
					if ( iMinute == 30 ){
						// 30 minutes is either the han clip or the 30pun clip, by the setting.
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
				// English 12-hour converts 13 to 23 to 1 to 11 and 12 to 0, then speaks hour,
				// minute and AM or PM.
				if ( iTimeFormat != 24 ){
					if ( iHour > 11 ){
						iHour -= 12;
					}
					VoiceTimeSignalLib.addHourWavResourceId_En(timeList, iHour);
					// Both 0:00 and 12:00 reach here with hour 0 and use the e_num_0_01 clip.
					if (iHour == 0 && iMinute == 0) {
						// 12時ちょうどの場合は、「12 o'clock」と発音する
						timeList.add(Integer.valueOf(R.raw.e_num_0_01));
					} else {
						VoiceTimeSignalLib.addMinuteWavResourceId_En(timeList, iMinute);
					}
					// AM_PM code 0 is AM.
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
			// A half-hour chime always sounds once.
			if ( Is30minuteForJustTimeSignal(iMinute) ){	//時報で半だけ鳴らす場合は１回
				iSoundCount = 1;
			}else{
				// The count setting only switches between one chime (0) and one chime per hour
				// (anything else).
				if ( iSoundCount == 0 ){		//報鳴回数
					iSoundCount = 1;
				}else{
					// Hour 0 strikes 12 times, 1 to 12 strike that many, 13 to 23 strike the hour
					// minus 12: 15:00 gives 3 and 12:00 gives 12.
					if ( iHour == 0 ){			//0時は12回
						iSoundCount = 12;
					}else if ( iHour < 13 ){	//12時間制(AM)
						iSoundCount = iHour;
					}else{						//12時間制(PM)
						iSoundCount = iHour - 12;
					}
				}
			}
			// Resource for the chime code.
			int iSoundId = VoiceTimeSignalLib.getTimeSignalSoundResource(iTimeSignalSound);
			//鳩の音はこの音源を使う
			if ( iSoundId == R.raw.snd_01_machine_hatotokei ){
				timeList.add(Integer.valueOf(R.raw.snd_01_machine_hatotokei_pre));
			}
			// The chime resource is repeated iSoundCount times, after the _pre clip when there is
			// one.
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
		// Builds a pause-then-buzz list for codes 101 to 103, one pair per chime; other codes
		// return an empty list.
		List<Long> vibList = new ArrayList<Long>();
		vibList.clear();

		long lOnTime = 0;
		long lOffTime = 0;

		// The pause is always 1200 ms; the buzz is 800, 400 or 200 ms.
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
			default:
				return vibList;
		}
			
		// Same count rule as the chime sounds: one at the half hour, otherwise one or the hour
		// count.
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

		// 15:00 with code 102 and a nonzero count gives three pairs: 1200, 400, 1200, 400, 1200,
		// 400.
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
		// Acts as a toggle: a running test is asked to stop, otherwise a test of the next signal
		// starts.
		if ( mTimeWavTestThread != null ){
			synchronized(mPlayStopFlagObject) {
				mbPlayStopFlag = true;
			}
		}else{
			// Test time is based on the current clock, then moved to the next signal boundary.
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

		// Asks a running test to stop and shows a message; returns true only when a test was
		// running.
		boolean bReturn = false;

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
		// A running sample is stopped and its handle dropped; tapping the same code again only
		// stops it, while a different code then starts.
		if ( mTimeWavTestThread != null ){
			synchronized(mPlayStopFlagObject) {
				mbPlayStopFlag = true;
			}
			mTimeWavTestThread.interrupt();
			mTimeWavTestThread = null;
			// Same code as the one playing: stop only, and forget it.
			if ( iSoundCode == mPlayingSampleSoundCode ){
				mPlayingSampleSoundCode = -1;
				return;
			}
		}

		// Remembered so the next tap can tell whether it is the same sample.
		mPlayingSampleSoundCode = iSoundCode;

		PlaySoundSample(context, iSoundCode);
	}

	/**********************************************************
	 * Voice Time Signal Sound Test
	***********************************************************/
	private void VoiceTimeSignalSoundTest(Context context, int iHour, int iMinute) {
		// Plays the next half-hour or full-hour signal as a test, with the same sound, LED,
		// screen, clock and ringer rules as the real signal, showing the sound name and warnings
		// in a toast.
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

		// Settings are copied under one lock so this test uses one consistent set.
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
			// During a call the test runs only when speaking during calls is allowed.
			if ( !bSpeakWhileUsingPhone_sync ){
				return;
			}
		}

		// With half-hours on, 10:12 tests 10:30, 10:40 tests 11:00 and 23:40 tests 0:00.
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
			// Without half-hours, any minute past the hour goes to the next hour: 10:00 stays
			// 10:00, 10:01 tests 11:00 and 23:10 tests 0:00.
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
		// AM for hours 0 to 11, PM for 12 to 23, taken from the moved time.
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

		// Half-hour and full-hour settings are taken in one locked block.
		synchronized( this.mParameterLockObject ) {
			iTimeFormat = this.mTimeFormat;
			iPlayTimeSignalSound_sync = iTimeSignalSound_sync;

			// Minutes 29 to 58 count as the half hour; the moved time is always 0 or 30.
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
				lVibLength = 250;	//半だけは短めに振動する
				bScrTurnOn = this.mbTimeSignalScrTurnOn_30;	//半だけ用設定を使用する
				iShowClock = this.mTimeSignalShowClock_30;	//半だけ用設定を使用する
				// The pre-sound is never used for a half-hour test.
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

		// bSurvivePlayWavFlag records that the ringer rules allow playing; bVibrateOnly that
		// vibration stands in for sound.
		boolean bSurvivePlayWavFlag = false;
		boolean bVibrateOnly = false;
		//振動パターン
		if ( iPlayTimeSignalSound_sync >= 101 ){
			// Codes 101 and above test the vibration pattern, with no ringer checks.
			List<Long> vibList = CreateTimeSignalVibList(iPlayTimeSignalSound_sync, iHour, iMinute, iSoundCount);

			if ( vibList.size() > 0 ){
				// Clears any earlier stop request before the test starts.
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

				// The test thread handle is non-null until the thread ends; a second start request
				// only sets the stop flag.
				mTimeWavTestThread = new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						synchronized (mPlayWav_LockObject) {
							// Decided while the screen is still in its current state, as the real
							// signal does.
							boolean bShowClock = GetActualShowClockAction(fbScrTurnOn, fShowClock);
							if ( fbTurnOnLed ){
								TurnOnLedLight(fcontext, fLedColor);
							}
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
			// Without an AudioManager only a message is shown.
			if ( AudioMan == null ){
				String strNoAudioMsg = context.getResources().getString(R.string.msg_AudioNotSupport);
				ShowMessage(strNoAudioMsg, Toast.LENGTH_LONG);
			}else{
				// Live ringer mode, as for the real signal.
				int iSilentMode = AudioMan.getRingerMode();

				// Vibrate mode without code 1 or 3 either vibrates instead of playing or, with
				// vibration off, shows only LED and clock.
				if ( iSilentMode == AudioManager.RINGER_MODE_VIBRATE ){	// バイブモードなら
					if ( (iSpeakCodeInSilentMode_sync != 3)
							&& (iSpeakCodeInSilentMode_sync != 1) ){
						//バイブモードで時報を鳴らす設定ではない
						if ( bVibOnVibMode_sync ){
							// Vibration stands in for the sound; the thread below vibrates once.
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
					// Silent mode without code 3 shows only the LED and clock, with a message.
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
					// -1 leaves the volume alone; empty text means no warning.
					int iWavVolume = -1;
					String strErrMsg = "";
					//音量制御確認
					if ( bTimeSignalVolumeControl_sync ){
						// With volume control the set level is used, clamped to the stream
						// maximum.
						iWavVolume = iTimeSignalSetVolume_sync;
						//MaxVolume取得
						int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
						if ( iMaxVolume > 0 ){
							//MaxVolume以上の指定は設定しない
							if ( iWavVolume > iMaxVolume ){
								iWavVolume = iMaxVolume;
							}
						}
						//指定音量が0の場合は、再生できない旨のメッセージを出す
						if ( iWavVolume == 0 ){
							// A set volume of 0 would be inaudible, so the toast gets a warning.
							strErrMsg = getString(R.string.msg_Volume_Specified_Zero);
						}
					}else{
						//音量制御しない場合、現在の音量が0かどうか確認する
						iWavVolume = -1;
						// Without volume control the current level is checked and a 0 level is
						// warned about.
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
					// The pre-sound is placed before the full-hour clips, as in mode 15.
					if ( bTimeSignalPre3Sec ){
						timeList.add(0, Integer.valueOf(VoiceTimeSignalLib.getTimeSignalPre3SecSoundResource(1)));
					}
					// Appends the tested time, such as " (11:00)", to the sound name.
					String strTime = String.format(" (%02d:%02d)", iHour, iMinute);
					strSoundTitle = strSoundTitle + strTime;
					//エラーの場合はそのエラーメッセージも付け加える
					if ( !strErrMsg.equalsIgnoreCase("") ){
						// A warning is added two lines below the title.
						strSoundTitle += "\n\n" + strErrMsg;
					}
					// The title toast is shown before playback starts.
					ShowMessage(strSoundTitle, Toast.LENGTH_SHORT);

					// Clears any earlier stop request before the test starts.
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

						// Runs the test under mPlayWav_LockObject, so it waits for any real signal
						// or other test holding that lock.
						mTimeWavTestThread = new Thread(new Runnable() {
							public void run() {
								Looper.prepare();
								synchronized (mPlayWav_LockObject) {
									// Computed before the wake lock, which here never turns the
									// screen on.
									boolean bShowClock = GetActualShowClockAction(fbScrTurnOn, fShowClock);

									if ( fbTurnOnLed ){
										TurnOnLedLight(fcontext, fLedColor);
									}

									PowerManager.WakeLock TimeWavTestWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-TimeWavTestWakeLock", false);

									if ( bShowClock ){
										DisplayAnalogClock(fcontext, fHour, fMinute, fShowClockTime, fShowClockTransparency, fbTimeSignalPre3Sec);
									}

									// Vibrate-only tests vibrate once; others play the list
									// through TestTimeWavList, which honours stop requests.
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
	
	/**
	 * Code 1 shows the clock only when the signal turns the screen on and the screen is off at the
	 * time of the call; code 2 always shows it; any other code never does.
	 */
	private boolean GetActualShowClockAction(boolean bScrTurnOn, int iShowClock) {
		boolean bShowClock = false;
		// Callers evaluate this before taking the screen-waking wake lock; afterwards the screen
		// would read as on and code 1 would never show the clock.
		switch(iShowClock){
			case 1:	//画面ＯＮ時に表示
				if ( !bScrTurnOn ){
					bShowClock = false;
				}else{
					//画面表示
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					//画面ＯＦＦなら表示
					if ( !VoiceTimeSignalLib.IsScreenOn(mContext) ){
						// The screen was off, so turning it on reveals the clock.
						bShowClock = true;
					}
				}
				break;
			// Code 2 shows the clock whatever the screen state.
			case 2:	//常に表示
				bShowClock = true;
				break;
		}
		return bShowClock;
	}

    /**
     * サウンドサンプルの再生
     * @param context コンテキスト
     * @param iSoundCode サウンドコード
     */
    private void PlaySoundSample(Context context, int iSoundCode) {
        // Plays a preview for a sound code: code 1000 only reports a random choice, 101 to 103
        // vibrate once, 0 to 100 play the next signal with that sound, 1301 to 1305 announce the
        // current time, and other codes play the single timer sound.
        List<Integer> timeWavList = null;
        int iStreamType = AudioManager.STREAM_MUSIC;
        int iSpeakCodeInSilentMode;
        boolean bTimeSignalSpeakHalfHour;
        int iPhoneState;
        boolean bSpeakWhileUsingPhone;
        int iTimeFormat;
        int iTimeSignalTail;
        int iZeroPronunciation;

        // Settings are snapshotted under one lock.
        synchronized (mParameterLockObject) {
            iSpeakCodeInSilentMode = mSpeakCodeInSilentMode;
            bTimeSignalSpeakHalfHour = mbTimeSignalSpeakHalfHour;
            iPhoneState = mPhoneState;
            bSpeakWhileUsingPhone = mbSpeakWhileUsingPhone;
            iTimeFormat = mTimeFormat;
            iTimeSignalTail = mTimeSignalTail;
            iZeroPronunciation = mZeroPronunciation;
        }

        // 通話中は設定で許可されている場合のみ再生
        if (iPhoneState == android.telephony.TelephonyManager.CALL_STATE_IDLE || bSpeakWhileUsingPhone) {
            // 1000 stands for random selection; only a message is shown and nothing plays.
            if (iSoundCode == 1000) {
                // ランダム選択
                String strMessage = context.getResources().getString(R.string.msg_playsoundsample_randomselected);
                // Length 1 is Toast.LENGTH_LONG and 0 is LENGTH_SHORT.
                ShowMessage(strMessage, 1);
            } else if (iSoundCode >= 101 && iSoundCode <= 103) {
                // バイブレーション
                Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) {
                    long lVibTime;
                    // One buzz of 800, 400 or 200 ms for 101, 102 or 103.
                    switch (iSoundCode) {
                        case 101:
                            lVibTime = 800L;
                            break;
                        case 102:
                            lVibTime = 400L;
                            break;
                        default:
                            lVibTime = 200L;
                            break;
                    }
                    // vibrate returns at once, so the image-off broadcast follows right away while
                    // the buzz is still running.
                    sendSamplePlayImageChange(true);
                    vib.vibrate(lVibTime);
                    sendSamplePlayImageChange(false);
                }
            } else {
                // Codes 0 to 100 build the next signal with that sound, moved to the next boundary
                // as in VoiceTimeSignalSoundTest.
                if (iSoundCode >= 0 && iSoundCode < 101) {
                    // 次の時報時刻でサンプルを作成
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    int iHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int iMinute = calendar.get(Calendar.MINUTE);
                    int iAmPm = calendar.get(Calendar.AM_PM);
                    // With half-hours, 10:12 previews 10:30; without, 10:12 previews 11:00.
                    if (bTimeSignalSpeakHalfHour) {
                        if (iMinute >= 0 && iMinute < 30) {
                            iMinute = 30;
                        } else {
                            iMinute = 0;
                            if (iHour >= 23) {
                                iHour = 0;
                            } else {
                                iHour++;
                            }
                        }
                    } else {
                        if (iMinute > 0) {
                            iHour++;
                        }
                        if (iHour > 23) {
                            iHour = 0;
                        }
                        iMinute = 0;
                    }
                    // 午前/午後は繰り上げた時刻のもの (11:45 の次は午後 0 時)
                    iAmPm = (iHour < 12) ? Calendar.AM : Calendar.PM;
                    // Count 0 gives one chime, and b30Pronunciation true picks the 30pun clip for
                    // a half-hour voice preview.
                    timeWavList = CreateTimeSignalWavList(iSoundCode, iHour, iMinute, iAmPm, iTimeFormat,
                            iTimeSignalTail, 0, iZeroPronunciation, true);
                } else if (iSoundCode >= 1301 && iSoundCode <= 1305) {
                    // アラーム用 現在時刻アナウンス
                    boolean bJapaneseLocale = VoiceTimeSignalLib.isDefaultLocaleJapan();
                    // The announcement list for the code, built from the current time.
                    timeWavList = VoiceTimeSignalLib.CreateNowTimeWavSoundTableForAlarm(iSoundCode, timeWavList,
                            iTimeFormat, bJapaneseLocale, iZeroPronunciation);
                } else {
                    // タイマー音
                    int iSoundResource = VoiceTimeSignalLib.getVoiceTimerSoundResource(context, iSoundCode);
                    // A new list holding the single timer sound resource.
                    timeWavList = new ArrayList<Integer>();
                    timeWavList.clear();
                    timeWavList.add(Integer.valueOf(iSoundResource));
                }

                // A null or empty list plays nothing.
                if (timeWavList != null && timeWavList.size() >= 1) {
                    AudioManager AudioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (AudioMan == null) {
                        String strMessage = context.getResources().getString(R.string.msg_AudioNotSupport);
                        ShowMessage(strMessage, 1);
                    } else {
                        // マナーモード時の発声判定
                        int iSilentMode = AudioMan.getRingerMode();
                        // Same ringer rules as the signal: vibrate mode needs code 1 or 3, silent
                        // mode code 3.
                        if (iSilentMode == AudioManager.RINGER_MODE_VIBRATE) {
                            if (iSpeakCodeInSilentMode != 3 && iSpeakCodeInSilentMode != 1) {
                                String strMessage = context.getResources().getString(R.string.msg_NoSpeakTimeInVibeMode);
                                ShowMessage(strMessage, 1);
                                return;
                            }
                        } else if (iSilentMode == AudioManager.RINGER_MODE_SILENT && iSpeakCodeInSilentMode != 3) {
                            String strMessage = context.getResources().getString(R.string.msg_NoSpeakTimeInSilentMode);
                            ShowMessage(strMessage, 1);
                            return;
                        }

                        // Samples never change the stream volume.
                        int iVolume = -1;
                        int iCurSystemVolume = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);
                        // A zero stream volume is reported, but playback still starts.
                        if (iCurSystemVolume == 0) {
                            String strMessage = getString(R.string.msg_CurretVolume_Zero);
                            ShowMessage(strMessage, 0);
                        }

                        // The test thread is started with its own copy of the list; a later sample
                        // or stop request ends it through mbPlayStopFlag.
                        final List<Integer> ftimeWavList = new ArrayList<Integer>(timeWavList);
                        final Context fcontext = context;
                        final int fiVolume = iVolume;
                        final boolean fbSpeakWhileUsingPhone = bSpeakWhileUsingPhone;
                        final int fiSpeakCodeInSilentMode = iSpeakCodeInSilentMode;
                        final int fiStreamType = iStreamType;

                        // 試験再生スレッド
                        mTimeWavTestThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                synchronized (mPlayWav_LockObject) {
                                    // Clear any earlier stop request once the previous playback has
                                    // finished, so a stop left over from it does not end this one.
                                    synchronized (mPlayStopFlagObject) {
                                        mbPlayStopFlag = false;
                                    }
                                    PowerManager.WakeLock TimeWavTestWakeLock = LocalWakeLockCPUPowerOn(fcontext,
                                            "VoiceTimeSignal-TimeWavTestWakeLock", false);
                                    // Tells the screen to show its playing image until the list
                                    // ends.
                                    sendSamplePlayImageChange(true);
                                    // Plays once; a stop request sets mbPlayStopFlag and cuts it
                                    // short.
                                    TestTimeWavList(fcontext, ftimeWavList, fiVolume,
                                            fbSpeakWhileUsingPhone, fiSpeakCodeInSilentMode, fiStreamType);
                                    ftimeWavList.clear();
                                    sendSamplePlayImageChange(false);
                                    LocalReleaseCPUPowerOn(TimeWavTestWakeLock);
                                    if (mTimeWavTestThread != null) {
                                        mTimeWavTestThread.interrupt();
                                        mTimeWavTestThread = null;
                                    }
                                }
                            }
                        });
                        mTimeWavTestThread.start();
                        timeWavList.clear();
                    }
                }
            }
        }
    }

    /**
     * サンプル再生中画像の切り替えを通知
     * @param bPlay 再生中 True
     */
    private void sendSamplePlayImageChange(boolean bPlay) {
        // Broadcast that switches the sample-playing image on or off.
        Intent intent = new Intent();
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUNDPLAY_IMAGECHANGE");
        intent.putExtra("PARAM_SOUNDPLAY_IMAGEONOFF", bPlay);
        sendBroadcast(intent);
    }

    /**
     * Re-arms everything that depends on the wall clock after a date, time or time-zone change,
     * and schedules a service restart 60 seconds later.
     */
    private void DateChangedProcess(Context context) {
        // 時刻音声準備
        PrepareTimeSignal(context);
        // The pre-three-second alarm is re-armed together with the half-hour one.
        PrepareTimeSignalPre3Sec(context);
        // 周期タイマー設定
        ScheduleTimerRefresh(context);
        // アラームタイマー設定
        AlarmTimerRefresh(context);
        // One-shot restart through AlarmManager with trigger 2.
        ScheduleRestartService();
    }

    /**
     * Cancels and re-sets every enabled schedule slot on the calling thread, so the new time takes
     * effect at once.
     */
    private void ScheduleTimerRefresh(Context context) {
        SharedPreferences VoiceTimeSignalPref;
        int iNumber;
        boolean bOnOff;
        String strKey = "";

        VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", 0);
        for (iNumber = 0; iNumber < 10; iNumber++) {
            strKey = "Pref_Schedule_onoff_" + Integer.toString(iNumber);
            bOnOff = VoiceTimeSignalPref.getBoolean(strKey, false);
            if (bOnOff == true) {
                // Cancel then set recomputes the next firing from the new clock; both calls are
                // synchronized on the service.
                SetScheduleTimerOnOffProc(context, iNumber, false);
                SetScheduleTimerOnOffProc(context, iNumber, true);
            }
        }
    }

    /**
     * Same refresh for the ten alarm slots.
     */
    private void AlarmTimerRefresh(Context context) {
        SharedPreferences VoiceTimeSignalPref;
        int iNumber;
        boolean bOnOff;
        String strKey = "";

        VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", 0);
        for (iNumber = 0; iNumber < 10; iNumber++) {
            strKey = "Pref_Alarm_onoff_" + Integer.toString(iNumber);
            bOnOff = VoiceTimeSignalPref.getBoolean(strKey, false);
            if (bOnOff == true) {
                // Cancel then set, as for the schedule slots.
                SetAlarmTimerOnOffProc(context, iNumber, false);
                SetAlarmTimerOnOffProc(context, iNumber, true);
            }
        }
    }

    /**
     * 現在Speaking中か否か
     * @return　Speaking中 True 中断 False
     */
    boolean IsSpeakingTimeNow() {
        // True while mTimeWavPlayThread is non-null, that is while a time-signal or speak-time
        // thread is still running.
        boolean bSpeaking = false;
        synchronized (mTimeWavPlayThreadLockObject) {
            if (mTimeWavPlayThread != null) {
                bSpeaking = true;
            }
        }
        return bSpeaking;
    }

    /**
     * 29分以上59分未満なら30分の時報として扱う
     * @param iMinute 分
     * @return b30min True 30分の時報 False 00分の時報
     */
    private boolean Is30minuteForJustTimeSignal(int iMinute) {
        // Minutes 29 to 58 count as the half hour, so an alarm firing early at 10:29:59 announces
        // the half hour and 10:59 counts as the full hour.
        boolean b30min = false;
        if ((iMinute >= 29) && (iMinute < 59)) {
            b30min = true;
        }
        return b30min;
    }

    /**
     * アラーム解除時のセンサ読み込み登録
     * @param context コンテキスト
     * @param iShakeLevel シェイクレベル
     */
    public void RegisterShakeSensors(Context context, int iShakeLevel) {
        // Registers the listener on the first accelerometer with the given level; with no sensor
        // manager or no accelerometer it shows a message and leaves mSensorManager null.
        List<Sensor> sensors;
        // SENSOR_DELAY_NORMAL is passed as the sampling rate.
        final int SENSOR_ACCURACY_IMPACT = SensorManager.SENSOR_DELAY_NORMAL;

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager == null) {
            String strMsg = context.getResources().getString(R.string.msg_doesnt_support_accelerometersensor);
            ShowMessage(strMsg, 0);
            return;
        } else {
            // Only the first accelerometer in the list is used.
            sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                // The level is set before registering, so the first events already use it.
                Sensor sensor = (Sensor) sensors.get(0);
                mAccelerometerSensorListener.SetShakeLevel(iShakeLevel);
                mSensorManager.registerListener(mAccelerometerSensorListener, sensor,
                        SENSOR_ACCURACY_IMPACT);
            } else {
                // Nulling the manager makes UnregisterShakeSensors do nothing later.
                mSensorManager = null;
                String strMsg = context.getResources().getString(R.string.msg_doesnt_support_accelerometersensor);
                ShowMessage(strMsg, 0);
            }
        }
        return;
    }

    /**
     * アラーム解除時のセンサ読み込み登録解除
     * @param context コンテキスト
     */
    private void UnregisterShakeSensors(Context context) {
        // With no registered manager there is nothing to unregister.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mAccelerometerSensorListener);
        }

    }

    /**
     * CPUの動作を維持するWakeLockを取得
     * @param context コンテキスト
     * @param strTag ロック名
     * @param bScreen スクリーンも点灯させる True
     * @return 取得したWakeLock 取得できない場合 null
    */
    private PowerManager.WakeLock LocalWakeLockCPUPowerOn(Context context, String strTag, boolean bScreen) {

        // Returns an acquired wake lock for the caller to release with LocalReleaseCPUPowerOn, or
        // null when there is no context or PowerManager.
        PowerManager.WakeLock localWakeLock = null;
        PowerManager localPowerManager = null;

        if (context != null) {
            localPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        if (localPowerManager != null) {
            int iWakeMode = PowerManager.PARTIAL_WAKE_LOCK;
            // The screen variant is a dim screen lock that also turns the screen on; otherwise
            // only the CPU is kept running.
            if (bScreen) {
                iWakeMode = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            } else {
                iWakeMode = PowerManager.PARTIAL_WAKE_LOCK;
            }

            localWakeLock = localPowerManager.newWakeLock(
                    iWakeMode, strTag);
            // Not reference counted, so one release frees it no matter how often acquire ran.
            localWakeLock.setReferenceCounted(false);
            localWakeLock.acquire();
        }
        // Callers pass the result straight to LocalReleaseCPUPowerOn, which accepts null.
        return localWakeLock;
    }

    /**
     * 指定したWakeLockを解放
     * @param localWakeLock WakeLock
     */
    private void LocalReleaseCPUPowerOn(PowerManager.WakeLock localWakeLock) {
        // Releases only a held lock, so releasing twice or passing null does nothing.
        if (localWakeLock != null && localWakeLock.isHeld()) {
            localWakeLock.release();
        }
    }

    /**
     * CPUの動作を維持するWakeLockを取得
     * @param context コンテキスト
    */
    private void WakeUpCPUPowerOn(Context context) {
        // The shared lock is created lazily and reused; the accelerometer listener takes it for
        // each event.
        synchronized (mPmWakeLock_LockObject) {
            if (mPmWakeLock == null) {
                PowerManager localPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mPmWakeLock = localPowerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "VoiceTimeSignal-WakeLock");
            }
            // Not reference counted, so ReleaseCPUPowerOn frees it with one release.
            mPmWakeLock.setReferenceCounted(false);
            mPmWakeLock.acquire();
        }
    }

    /**
     * CPUの動作を維持するWakeLockを解放
    */
    private void ReleaseCPUPowerOn() {
        // Releases the shared lock and drops it; the next WakeUpCPUPowerOn creates a new one.
        synchronized (mPmWakeLock_LockObject) {
            if (mPmWakeLock != null) {
                if (mPmWakeLock.isHeld()) {
                    mPmWakeLock.release();
                }
                mPmWakeLock = null;
            }
        }
    }

    /**
     * メディアボタンの設定が変更されたことを通知
    */
    private void SendSpeakTimeByMediaButtonSwitchChanged() {
        // Tells other components that the media-button switch changed by an event rather than in
        // the settings.
        Intent intent = new Intent();
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STATUS_CHANGED_BYEVENT");
        // 設定項目名 Pref_SpeakTimeByMediaButton 
        intent.putExtra("PARAM_SETTING_NAME", "Pref_SpeakTimeByMediaButton");
        sendBroadcast(intent);
    }

    /**
     * リフレクションによるメディアボタン登録API初期化
     */
    private void InitializeRemoteControlRegistrationMethods() {
        // Looks up the reflected register and unregister methods once; a failure leaves them null
        // and media-button registration with AudioManager is skipped.
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver",
                        new Class[] {ComponentName.class});
            }
            if (mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
                        "unregisterMediaButtonEventReceiver", new Class[] {ComponentName.class});
            }
        } catch (SecurityException e) {
            // Unable to register RemoteControl: SecurityException,
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            // Unable to register RemoteControl: NoSuchMethodException,
            e.printStackTrace();
        }
    }
    
    /**
     * メディアボタン受信用 BroadcastReceiver の登録を行う.
     * SDK 14以上はリフレクションで登録し、それ以外は MEDIA_BUTTON を直接受ける
    */
    private void registerMediaButtonReceiver() {
        // On API 14 and later, registers the media-button component with AudioManager and listens
        // for the app broadcast carrying the key; below that, listens for MEDIA_BUTTON directly
        // with the stored priority.
        if (Build.VERSION.SDK_INT >= 14) {
            // 4.0 リフレクションによるメディアボタン登録API
            RegisterMediaButtonEventReceiver();

            // intent filter
            IntentFilter mediafilter = new IntentFilter();
            mediafilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_MEDIA_BUTTON_PUSHED");
            // register receiver
            registerReceiver(MediaButtonEventReceiver, mediafilter);
        } else {
            // 従来のメディアボタンを受ける
            SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", 0);
            // The stored priority is read at registration time, which is why a priority change
            // re-registers.
            int iMediaButtonPriority = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Priority", 1);
            // intent filter
            IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
            // The filter priority applies to the ordered MEDIA_BUTTON broadcast.
            mediaFilter.setPriority(iMediaButtonPriority);
            // register receiver
            registerReceiver(MediaButtonEventReceiver, mediaFilter);
        }
    }

    /**
     * メディアボタン受信用 BroadcastReceiver の登録解除を行う.
     */
    private void unregisterMediaButtonReceiver() {
        // Unregisters from AudioManager and removes the receiver; unregisterReceiver throws when
        // the receiver was not registered, which is caught and ignored.
        if (Build.VERSION.SDK_INT >= 14) {
            // 4.0 リフレクションによるメディアボタン登録API
            UnregisterMediaButtonEventReceiver();
            try {
                unregisterReceiver(MediaButtonEventReceiver);
            } catch (Exception e) {
                // 未登録の場合は無視
            }
        } else {
            // unregister receiver
            try {
                unregisterReceiver(MediaButtonEventReceiver);
            } catch (Exception e) {
                // 未登録の場合は無視
            }
        }
    }    
    
    /**
     * リフレクションによるメディアボタン登録API登録
     */
    private void RegisterMediaButtonEventReceiver() {
        // Does nothing when the reflected method was not found.
        if (mRegisterMediaButtonEventReceiver != null) {
            try {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    mRegisterMediaButtonEventReceiver.invoke(audioManager, mRemoteControlResponder);
                }
            } catch (IllegalArgumentException e) {
                // Unable to register RemoteControl: IllegalArgumentException,
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                // Unable to register RemoteControl: IllegalAccessException,
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // Unable to register RemoteControl: InvocationTargetException,
                e.printStackTrace();
            }
        }
    }
    
    /**
     * リフレクションによるメディアボタン登録API登録解除
     */
    private void UnregisterMediaButtonEventReceiver() {
        // Does nothing when the reflected method was not found.
        if (mUnregisterMediaButtonEventReceiver != null) {
            try {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    mUnregisterMediaButtonEventReceiver.invoke(audioManager, mRemoteControlResponder);
                }
            } catch (IllegalArgumentException e) {
                // Unable to unregister RemoteControl: IllegalArgumentException,
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                // Unable to unregister RemoteControl: IllegalAccessException,
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // Unable to unregister RemoteControl: InvocationTargetException,
                e.printStackTrace();
            }
        }
    }

	/**
	 * Composes the clock face and rotated hands into one bitmap, scales it to 90% of the shorter
	 * screen side, and posts a centred overlay view to the main handler that removes itself after
	 * the display time or on tap.
	 */
	@SuppressWarnings("deprecation")
	private void DisplayAnalogClock(final Context context,
			final int iHour,
			final int iMinute,
			int iShowClockTime,
			int iShowClockTransparency,
			final boolean bPre3SecMode)
	{
		// The display time is kept within 1 to 30 seconds.
		if(iShowClockTime < 1) {
			iShowClockTime = 1;
		}else if(iShowClockTime > 30) {
			iShowClockTime = 30;
		}

		// Transparency is kept within 0 to 99, so the overlay never becomes fully invisible.
		if(iShowClockTransparency < 0) {
			iShowClockTransparency = 0;
		}else if(iShowClockTransparency > 99) {
			iShowClockTransparency = 99;
		}

		// 時計を格納するビュー・レイアウトを一旦削除
		// （この処理により、mAnalogClockViewがnullになる可能性がある）
		HideAnalogClock(context);

		// Bitmap building happens under the view lock so HideAnalogClock cannot recycle bitmaps in
		// use.
		synchronized (mAnalogClockView_LockObject) {
			final WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);

			// レイアウト情報のインスタンスを取得
			final WindowManager.LayoutParams AnalogClocklayoutParam = new WindowManager.LayoutParams(
					// 幅
					android.view.WindowManager.LayoutParams.WRAP_CONTENT,
					// 高さ
					android.view.WindowManager.LayoutParams.WRAP_CONTENT,
					// ウィンドウの種類
					(Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					// フラグ
					//  FLAG_NOT_FOCUSABLE : フォーカスしない
					//  FLAG_NOT_TOUCH_MODAL : モーダルな入力方式を受け付けない。
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
					// 半透明
					PixelFormat.TRANSLUCENT);

			// ウィンドウの表示位置を指定
			AnalogClocklayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
			AnalogClocklayoutParam.x = 0;
			AnalogClocklayoutParam.y = 0;

			// 透過値を設定
			final float fAlpha = (100-iShowClockTransparency) / 100f;
			// Transparency 25 gives alpha 0.75; 99 gives 0.01.
			AnalogClocklayoutParam.alpha = fAlpha;

			// アナログ時計の文字盤（目盛り）の表示
			final int iAnalogClockBackResId = R.drawable.analogclock_00;
			// The face's size sets the hands' canvas and the scaling below.
			mbmpAnalogClockBack = BitmapFactory.decodeResource(getResources(),
					iAnalogClockBackResId);
			final int iAnalogClockWidth = mbmpAnalogClockBack.getWidth();
			final int iAnalogClockHeight = mbmpAnalogClockBack.getHeight();

			// アナログ時計の針の角度を算出
			final float flonghandandle = GetLongHandAngle(context, iMinute);
			// Hour hand angle includes the minutes, so it sits between hour marks.
			final float fshorthandandle = GetShortHandAngle(context,
					iHour, iMinute);

			// アナログ時計の針ファイルの参照ID
			final int iLongHandResId = jp.gr.java_conf.matchama.VoiceTimeSignal.R.drawable.longhand_00;
			final int iShortHandResId = jp.gr.java_conf.matchama.VoiceTimeSignal.R.drawable.shorthand_00;

			try {
				// An out-of-memory while decoding shows a message and gives up without a clock.
				mbmpLongHand   = BitmapFactory.decodeResource(getResources(), iLongHandResId);
				mbmpShortHand  = BitmapFactory.decodeResource(getResources(), iShortHandResId);
			}catch(OutOfMemoryError ex) {
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}

			final int iLongHandWidth  = mbmpLongHand.getWidth();
			final int iLongHandHeight = mbmpLongHand.getHeight();

			final int iShortHandWidth  = mbmpShortHand.getWidth();
			final int iShortHandHeight = mbmpShortHand.getHeight();

			// アナログ時計の針ファイルの回転
			final Matrix mtxRotateLong  = new Matrix();
			final Matrix mtxRotateShort = new Matrix();

			// Each hand is rotated about its own centre.
			mtxRotateLong.postRotate(flonghandandle,   iLongHandWidth/2f,  iLongHandHeight/2f);
			mtxRotateShort.postRotate(fshorthandandle,  iShortHandWidth/2f, iShortHandHeight/2f);

			try {
				// The rotated bitmap is larger than the original: a 200 by 200 hand turned 30
				// degrees needs about 274 by 274.
				mbmpLongHand  = Bitmap.createBitmap( mbmpLongHand,  0, 0,  iLongHandWidth,  iLongHandHeight,   mtxRotateLong, true);
				mbmpShortHand = Bitmap.createBitmap( mbmpShortHand, 0, 0,  iShortHandWidth, iShortHandHeight,  mtxRotateShort, true);
			}catch(OutOfMemoryError ex) {
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}

			// アナログ時計の針ファイルの回転後の幅と高さを取得
			final int  iRotateLongHandWidth   = mbmpLongHand.getWidth();
			final int  iRotateLongHandHeight  = mbmpLongHand.getHeight();
			final int  iRotateShortHandWidth  = mbmpShortHand.getWidth();
			final int  iRotateShortHandHeight = mbmpShortHand.getHeight();

			// アナログ時計の針ファイルを、元の幅と高さを維持しながら使用する場合に必要になる、
			// 幅ごとの配置調整用のオフセット値を算出
			int iOffsetLongHandWidth   = 0;
			int iOffsetLongHandHeight  = 0;
			int iOffsetShortHandWidth  = 0;
			int iOffsetShortHandHeight = 0;
			// Half the growth is trimmed from each side: (274 - 200) / 2 gives an offset of 37.
			if(iRotateLongHandWidth > iLongHandWidth) {
				iOffsetLongHandWidth =  (int)(  (iRotateLongHandWidth- iLongHandWidth)/2f );
			}
			if(iRotateLongHandHeight > iLongHandHeight) {
				iOffsetLongHandHeight = (int)(  (iRotateLongHandHeight- iLongHandHeight)/2f );
			}
			if(iRotateShortHandWidth > iShortHandWidth) {
				iOffsetShortHandWidth =  (int)(  (iRotateShortHandWidth- iShortHandWidth)/2f );
			}
			if(iRotateShortHandHeight > iShortHandHeight) {
				iOffsetShortHandHeight = (int)(  (iRotateShortHandHeight- iShortHandHeight)/2f );
			}

			// アナログ時計の針ファイルを、元の幅と高さを維持しながら使用する場合に必要な幅と高さに、
			// 幅、高さのオフセット値を使用して配置調整を行いながらトリミングする。
			try {
				// Cropping back to the original size keeps the rotation centre at the bitmap
				// centre.
				mbmpLongHand  = Bitmap.createBitmap( mbmpLongHand, iOffsetLongHandWidth, iOffsetLongHandHeight,  iLongHandWidth,  iLongHandHeight);
				mbmpShortHand = Bitmap.createBitmap( mbmpShortHand, iOffsetShortHandWidth, iOffsetShortHandHeight,  iShortHandWidth, iShortHandHeight);
			}catch(OutOfMemoryError ex) {
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}

			// アナログ時計の文字盤（目盛り）の背景部分に、アナログ時計の針ファイルを重ねる
			try {
				// Blank bitmap of the face's size and config to draw on.
				mbmpAnalogClockBase = Bitmap.createBitmap(
						mbmpAnalogClockBack.getWidth(),
						mbmpAnalogClockBack.getHeight(),
						mbmpAnalogClockBack.getConfig());
			}catch(OutOfMemoryError ex) {
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}

			// The hands are drawn at the origin, so they line up with the face only when their
			// bitmaps share its size.
			final Canvas c = new Canvas(mbmpAnalogClockBase);
			c.drawBitmap(mbmpAnalogClockBack, 0, 0, null);
			c.drawBitmap(mbmpLongHand, 0, 0, null);
			c.drawBitmap(mbmpShortHand, 0, 0, null);

			// アナログ時計の配置位置を計算するためにスクリーンサイズを取得
			final Display disp = wm.getDefaultDisplay();
			int iDisplayWidth = 0;
			int iDisplayHeight = 0;
			// Below API 14 the deprecated width and height getters are used; later levels use
			// getSize.
			if(android.os.Build.VERSION.SDK_INT < 14) {
				iDisplayWidth = disp.getWidth();
				iDisplayHeight = disp.getHeight();
			}else {
				final Point size = new Point();
				disp.getSize(size);
				iDisplayWidth = size.x;
				iDisplayHeight = size.y;
			}

			// スクリーンの短い方の辺に合わせて部品サイズを決めるための値を求める
			int iScreenSize = iDisplayWidth;
			// The shorter side bounds the clock in both orientations.
			if(iDisplayHeight < iDisplayWidth) {
				iScreenSize = iDisplayHeight;
			}

			// アナログ時計の表示サイズのサイズと配置位置を計算する
			final int iNewSize = (int) (iScreenSize * 0.9f);
			// On a 1080 by 1920 screen the clock is 972 square at x 54, y 474.
			final int iOffsetX = (int) ((iDisplayWidth - iNewSize) / 2f);
			final int iOffsetY = (int) ((iDisplayHeight - iNewSize) / 2f);

			// アナログ時計の大きさを決める
			final int iAnalogClockDipWidth = iAnalogClockWidth;
			final int iAnalogClockDipHeight = iAnalogClockHeight;

			// Each scale factor maps the face size to the target size, so a square face stays
			// square.
			final float fScaleX = ((float) (iNewSize) / iAnalogClockDipWidth);
			final float fScaleY = ((float) (iNewSize) / iAnalogClockDipHeight);

			// アナログ時計を宣言したサイズに拡大/縮小する
			final Matrix mtxResize = new Matrix();
			mtxResize.setScale(fScaleX, fScaleY);

			try {
				// The composed clock scaled to the target size becomes the view's background.
				mbmpAnalogClockBack = Bitmap.createBitmap(
					mbmpAnalogClockBase,
					// 切り取り領域の左のX座標
					0,
					// 切り取り領域のトップのY座標
					0,
					// 切り取り領域の幅
					iAnalogClockWidth,
					// 切り取り領域の高さ
					iAnalogClockHeight,
					// 変換後の画像イメージの行列
					mtxResize,
					// 画像フィルター。未使用はfalse を指定
					true);
			}catch(OutOfMemoryError ex) {
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}


			// アナログ時計のサイズがわかったので、ダミーのレイアウト張り付けて描画できる場所を確保
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			// Dummy layout inflated as the view that carries the clock background.
			final View layoutView = layoutInflater.inflate(R.layout.dummy, null);

			// ダミーのレイアウトに、アナログ時計のサイズと配置情報を設定する
			final Drawable drawableAnalogClock = new BitmapDrawable(
					context.getResources(), mbmpAnalogClockBack);
			AnalogClocklayoutParam.x = iOffsetX;
			AnalogClocklayoutParam.y = iOffsetY;

			// Display time in milliseconds for the erase timer.
			final long lWaitingMillisec = iShowClockTime * 1000L;
			final Context fcontext = context;
			final WindowManager.LayoutParams fAnalogClocklayoutParam = AnalogClocklayoutParam;

            // Window changes run on the main handler's looper.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                	// In pre-three-second mode the wait runs on the handler's thread before the
                	// clock is added.
                	if(bPre3SecMode) {
                		// ３秒前モードの場合は、３秒待ってから時計を表示する
                		ThreadSleep(3000);
                	}

                	// A pending erase from an earlier clock is dropped so this clock gets its full
                	// time.
                	mEraseAnalogClockHandler.removeCallbacks(mEraseClockRunnable); // 既存のアナログ時計の消去タイマーを一旦解除
					// Assigned before addView so HideAnalogClock can remove it.
					mAnalogClockView = layoutView;
                    VoiceTimeSignalLib.SetImageViewBackground(mAnalogClockView, drawableAnalogClock);

                    // Tapping the clock hides it at once.
                    mAnalogClockView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                        	HideAnalogClock(fcontext);
                        }
                    });

                    mAnalogClockView.setVisibility(View.VISIBLE);
					// If addView fails, the error is logged and the view reference is dropped,
					// so the erase timer finds no view to remove.
					try {
                         // The overlay needs permission to draw over other apps; a failure is
                         // caught and the reference cleared.
                         wm.addView(mAnalogClockView,fAnalogClocklayoutParam);
					} catch(Exception ex) {
                        ex.printStackTrace();
                        mAnalogClockView = null;
					}

		            // アナログ時計の表示時間を指定された分、遅延させて再び消すタイマーをセット
					mEraseAnalogClockHandler.postDelayed(mEraseClockRunnable, lWaitingMillisec);
                }
            });
		}
	}

	/**
	 * 6 degrees per minute: 45 minutes gives 270 degrees.
	 */
	private float GetLongHandAngle(Context context, int iMinute) {
		int iMin = (iMinute % 60);
		// Minutes are taken modulo 60 first.
		final float fAngle = (float) (iMin * 6);

		return fAngle;
	}

	/**
	 * 0.5 degrees per minute since 12 o'clock: 2:30 is 150 minutes and 75 degrees; 15:45 is 225
	 * minutes and 112.5 degrees.
	 */
	private float GetShortHandAngle(Context context, int iHour, int iMinute) {
		// 12時間制に換算
		int i12H = (iHour % 12);
		int iMin = (iMinute % 60);

		// 2:30 を150分とみて短針の角度を計算する
		int iTotalMinute = (i12H * 60) + iMin;
		// The minute total times 0.5 gives the angle in degrees.
		final float fAngle = (float) (iTotalMinute * (0.5f));

		return fAngle;
	}

	/**
	 * Removes the overlay and recycles the clock bitmaps; with no view shown it does nothing, so
	 * bitmaps are recycled only for a displayed clock.
	 */
	private void HideAnalogClock(Context context) {
		synchronized (mAnalogClockView_LockObject) {
			if (mAnalogClockView != null) {
				final WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mAnalogClockView);
				mAnalogClockView = null;

				// Each bitmap is recycled only if present and not already recycled.
				if ((mbmpAnalogClockBack != null)
						&& (!mbmpAnalogClockBack.isRecycled())) {
					mbmpAnalogClockBack.recycle();
				}

				if ((mbmpLongHand != null) && (!mbmpLongHand.isRecycled())) {
					mbmpLongHand.recycle();
				}

				if ((mbmpShortHand != null)
						&& (!mbmpShortHand.isRecycled())) {
					mbmpShortHand.recycle();
				}

				if ((mbmpAnalogClockBase != null)
						&& (!mbmpAnalogClockBase.isRecycled())) {
					mbmpAnalogClockBase.recycle();
				}
			}
		}
	}

    /**
     * Invokes a reflected foreground method on this service; invocation failures are printed and
     * ignored.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses startForeground when found; otherwise setForeground(true) followed by posting the
     * notification under the same id.
     */
    private void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        if(mSetForeground != null) {
            // The fallback posts the notification itself, since setForeground does not take one.
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
    		mNM.notify(id, notification);
        }
    }

    /**
     * Uses stopForeground(true) when found; otherwise cancels the notification and calls
     * setForeground(false).
     */
    private void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // TRUE also removes the foreground notification.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API.
        if(mSetForeground != null) {
        	// The fallback cancels the id it posted, then leaves foreground state.
        	mNM.cancel(id);
        	mSetForegroundArgs[0] = Boolean.FALSE;
        	invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * Enters foreground with notification id 2000 or leaves it for that id.
     */
    private void SetServiceForeground(boolean bForeground)
    {
    	// A new notification is built each time foreground is requested.
    	if(bForeground) {
    		Notification notification = MakeForegroundServiceNotification(this);
    		// サービスをフォアグラウンドサービスへ移行
    		startForegroundCompat(2000, notification);
    	}else {
    		stopForegroundCompat(2000);
    	}
    }

    /**
     * Builds the low-priority ongoing notification for foreground state that opens the main
     * screen; API 11 to 13 use a custom layout, other levels the builder with a channel.
     */
    private Notification MakeForegroundServiceNotification(Context context)
    {
    	Notification notification = null;

    	// 起動する Intent を作成
		Intent newIntent = new Intent(this, VoiceTimeSignal.class);
		// 既に表示しているActivityが復帰する動作を指定
    	newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// 履歴を残さないように Intent の flag を追加
    	newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    	// タスク起動
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);

		// Title and text come from the app name and the foreground-started string.
		CharSequence txtTitle = this.getText(R.string.app_name);
		CharSequence txtMessage = this.getText(R.string.txt_foreground_service_started);
		// The launcher icon is the large icon, or the layout image on API 11 to 13.
		Bitmap bmplargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		// Only API 11 to 13 take the RemoteViews path.
		if (android.os.Build.VERSION.SDK_INT < 14 && android.os.Build.VERSION.SDK_INT >= 11) {
			// レイアウトを作成
			final RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.foregroundnotification);
			// タイトル文字を設定
			contentView.setTextViewText(R.id.title, txtTitle);
			// テキストを設定
			contentView.setTextViewText(R.id.text, txtMessage);
			// 画像を設定
			contentView.setImageViewBitmap(R.id.icon, bmplargeIcon);

			// Minimum priority, no ticker text and when 0 keep the notification unobtrusive;
			// ongoing keeps it from being dismissed.
			notification = new NotificationCompat.Builder(mContext)
					.setSmallIcon(R.drawable.alltranslucent)
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_MIN)
					.setTicker("")
					.setWhen(0)
					.setOngoing(true)
					.setContent(contentView)
					.build();
		}
		else {
			// 標準のビルダーを使用 (API 26 以降はチャンネルが無いと startForeground が失敗する)
			VoiceTimeSignalLib.CreateNotificationChannel(context, VoiceTimeSignal.DEF_NOTIFCHID_FORESERVICE, getString(R.string.txt_Notification_Channel_Name_ForegroundService), NotificationManager.IMPORTANCE_MIN, false, 0, false);
			// The channel is created just above with minimum importance.
			notification = new NotificationCompat.Builder(mContext, VoiceTimeSignal.DEF_NOTIFCHID_FORESERVICE)
					.setContentTitle(txtTitle)
					.setContentText(txtMessage)
					.setSmallIcon(R.drawable.alltranslucent)
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_MIN)
					.setLargeIcon(bmplargeIcon)
					.setTicker("")
					.setWhen(0)
					.setOngoing(true)
					.build();

			// On API 14 and later the builder's small right-side icon is hidden when the view
			// exists.
			if(android.os.Build.VERSION.SDK_INT >= 14) {
				// 通知の右側の小アイコンを非表示にする
				Resources resourcesOfContext = context.getResources();
				String strPackageRName = android.R.class.getPackage().getName();
				// getIdentifier returns 0 when the name does not exist, and from Android 7 the
				// builder leaves contentView unset; the hide step is skipped in both cases.
				int smallIconId = resourcesOfContext.getIdentifier("right_icon", "id", strPackageRName);

				if(smallIconId != 0 && notification.contentView != null) {
					notification.contentView.setViewVisibility(smallIconId, View.INVISIBLE);
				}
			}
		}

    	return notification;
    }

    // ***********************************************************************************************
    //   読み上げエンジン（Pref_VoiceEngine 1）：Pref_VoiceEngine_PkgName のエンジンを保持し、時刻のテキストを読み上げる
    // ***********************************************************************************************
    private TextToSpeech mTextToSpeech = null;                          // 読み上げエンジン
    /**
     * Set by onInit when the engine supports the needed language; read under mTTS_LockObject.
     */
    private boolean mbTTSavailable = false;                             // エンジンが使えるか
    /**
     * Counts finished pieces for SpeechWithTTSEngine's wait; an error sets it to MAX_VALUE so the
     * wait ends at once.
     */
    private int mTTSspeakCompletedCounter = 0;                          // 読み終えた片の数（エラー時 MAX_VALUE）
    /**
     * Guards mbTTSavailable and mTTSspeakCompletedCounter, which engine callbacks write on other
     * threads.
     */
    private final Object mTTS_LockObject = new Object();                // 上の二つのロックオブジェクト

    /**
     * Shuts down the held engine and creates one for Pref_VoiceEngine_PkgName (an unknown or empty
     * name falls back to the default engine). Its listener records whether it is usable in
     * Pref_Temp_TTSEngine_Available and answers with EVENT_OSTTSENGINE_RELOADRETURN.
     */
    private void CreateTTS() {
        // The old engine is shut down before the new one is created, so at most one is held.
        if (mTextToSpeech != null) mTextToSpeech.shutdown();
        synchronized (mTTS_LockObject) {
            mbTTSavailable = false;
        }
        // The empty default lets TextToSpeech pick the default engine.
        String strPkgName = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE).getString("Pref_VoiceEngine_PkgName", "");
        // Creation is asynchronous; mbTTSavailable stays false until onInit runs.
        mTextToSpeech = new TextToSpeech(this, mTTSInitListener, strPkgName);
    }

    /**
     * Checks language support, picks the language, installs the progress listener, stores
     * availability and broadcasts the result.
     */
    private final TextToSpeech.OnInitListener mTTSInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // As the alarm does: usable only if the engine speaks Japanese (Japan locale) or English.
            boolean bAvailable = false;
            if (status == TextToSpeech.SUCCESS) {
                // Japanese for a Japanese locale, English otherwise.
                Locale locale = mbJapaneseLocale ? Locale.JAPANESE : Locale.ENGLISH;
                // LANG_AVAILABLE and the higher country and variant results all count as usable.
                if (mTextToSpeech.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                    mTextToSpeech.setLanguage(locale);
                    bAvailable = true;
                }
                // The progress listener is installed only on success, when callbacks can come.
                mTextToSpeech.setOnUtteranceProgressListener(mTTSProgressListener);
            }
            synchronized (mTTS_LockObject) {
                mbTTSavailable = bAvailable;
            }
            // Stored so the settings screens can read whether the engine is usable.
            getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE).edit().putBoolean("Pref_Temp_TTSEngine_Available", bAvailable).commit();

            // setPackage limits the broadcast to this app.
            Intent intent = new Intent(VoiceTimeSignal.EVENT_OSTTSENGINE_RELOADRETURN);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    };

    /**
     * Counts completed pieces of this service's utterances; the silent gaps have no utterance id
     * and are not counted.
     */
    private final UtteranceProgressListener mTTSProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            // Only the service's own utterance id counts.
            if (VoiceTimeSignal.DEF_KEY_PARAM_SERVICE_UTTERANCE_ID.equals(utteranceId)) {
                synchronized (mTTS_LockObject) {
                    ++mTTSspeakCompletedCounter;
                }
            }
        }

        @Override
        public void onError(String utteranceId) {
            // Any error ends the wait in SpeechWithTTSEngine.
            synchronized (mTTS_LockObject) {
                mTTSspeakCompletedCounter = Integer.MAX_VALUE;
            }
        }
    };

    /**
     * The time text for the engine, with the tail iTailCode (DEF_TAIL_CODE_*), when Pref_VoiceEngine
     * is 1 and the engine is usable; otherwise null, and the caller plays the clips.
     */
    private ArrayList<String> CreateTimeTextForTTSEngine(int iHour, int iMinute, int iTimeFormat, int iTailCode, boolean bJpLocale) {
        // Returns null unless the engine is usable and Pref_VoiceEngine selects it, so callers
        // fall back to clips.
        SharedPreferences pref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
        synchronized (mTTS_LockObject) {
            // Availability is read under the engine lock.
            if (!mbTTSavailable || (pref.getInt("Pref_VoiceEngine", 0) != VoiceTimeSignal.DEF_VOICEENGINE_TYPE_OSTTSENGINE)) return null;
        }
        // Today's date with the given hour and minute; the text builder takes a Calendar.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, iHour);
        time.set(Calendar.MINUTE, iMinute);
        // Pref_ZeroOrTwelve, default 12, is passed with the format and locale to the library's
        // text builder.
        return VoiceTimeSignalLib.CreateTimeSpeechTextTable(time, iTailCode, new ArrayList<String>(), pref.getInt("Pref_ZeroOrTwelve", 12), iTimeFormat, bJpLocale);
    }

    /**
     * Speaks the text with the set rate, pitch and voice on iStreamType, the pieces apart as the
     * alarm does, and waits until the engine has said them (at most about 60 s). Returns false
     * without speaking when fTextList is null.
     */
    private boolean SpeechWithTTSEngine(ArrayList<String> fTextList, int iStreamType) {
        // Null text returns false so TimeSpeak can play clips instead.
        if (fTextList == null) return false;
        SharedPreferences pref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
        // The joined text is split into pieces that are spoken with short pauses between them.
        ArrayList<String> pieces = VoiceTimeSignalLib.SeparateSpeechText(mContext, VoiceTimeSignalLib.makeTextFromArrayString(fTextList), new ArrayList<String>());

        // Stored rate and pitch are tenths: 10 gives 1.0
        float fRate = (float) pref.getInt("Pref_VoiceRate", 10) / 10;
        mTextToSpeech.setSpeechRate(fRate);
        mTextToSpeech.setPitch((float) pref.getInt("Pref_VoicePitch", 10) / 10);
        // The voice is stored as Voice.toString(), as the voice-engine page lists it
        String strVoiceName = pref.getString("Pref_VoiceEngine_VoiceName", "");
        // getVoices may return null; then the engine keeps its current voice.
        Set<Voice> voices = mTextToSpeech.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                // The stored name is compared with Voice.toString ignoring case.
                if (voice.toString().equalsIgnoreCase(strVoiceName)) mTextToSpeech.setVoice(voice);
            }
        }

        // KEY_PARAM_STREAM sends the speech to the requested stream.
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, iStreamType);
        synchronized (mTTS_LockObject) {
            // Reset before speaking so only this run's pieces are counted.
            mTTSspeakCompletedCounter = 0;
        }
        int iResult = TextToSpeech.SUCCESS;
        for (int i = 0; (i < pieces.size()) && (iResult == TextToSpeech.SUCCESS); i++) {
            // Pause between pieces is 300 × (2 − rate) ms: rate 1.0 gives 300, 1.5 gives 150, 2.5
            // or more gives 0.
            if (i > 0) mTextToSpeech.playSilentUtterance(Math.max(0, (long) (300.0f * (2.0f - fRate))), TextToSpeech.QUEUE_ADD, null);
            // The first piece flushes the queue, dropping earlier speech; later ones queue behind
            // it.
            iResult = mTextToSpeech.speak(pieces.get(i), (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params, VoiceTimeSignal.DEF_KEY_PARAM_SERVICE_UTTERANCE_ID);
        }
        // Waits in 100 ms steps, at most 600 steps (about 60 s), until every piece finished or an
        // error set the counter to MAX_VALUE.
        for (int i = 0; (i < 600) && (iResult == TextToSpeech.SUCCESS); i++) {
            synchronized (mTTS_LockObject) {
                if (mTTSspeakCompletedCounter >= pieces.size()) break;
            }
            ThreadSleep(100);
        }
        // true reports only that text was given, so the caller does not play clips.
        return true;
    }

    /**
     * Detects shakes from accelerometer events by comparing the filtered change with a threshold
     * chosen by the level, and broadcasts EVENT_DEVICE_SHAKEN when it is exceeded.
     */
    class AccelerometerSensorListener implements SensorEventListener{
    	/**
    	 * 1-based index into mShakeTable; SetShakeLevel turns the setting around, so a higher
    	 * setting gives a lower threshold.
    	 */
    	int mShakeLevel = 11;
    	float[]  mGravity   = new float[]{0.0f, 0.0f, 0.0f};
		/**
		 * Twenty thresholds in increasing order, in the units of the accelerometer values.
		 */
		float[]  mShakeTable   = new float[]{0.1f, 0.25f, 0.5f, 0.75f, 1.0f, 3.5f,  6.0f, 8.5f,11.0f, 13.5f, 16.0f, 18.5f, 21.0f,23.5f,26.0f, 31.0f,41.0f,56.0f,76.0f,101.0f};

        /**
         * Clamps the setting to 1 to 20 and stores 21 minus it: setting 20 gives 1 (threshold
         * 0.1), setting 11 gives 10 (13.5), setting 1 gives 20 (101.0).
         */
        public void SetShakeLevel(int iShakeLevel) {
        	if(iShakeLevel < 1) {
        		iShakeLevel = 1;
        	}else if(iShakeLevel > 20) {
            	iShakeLevel = 20;
            }

            // Inverts the setting so the strongest setting selects the smallest threshold.
            mShakeLevel = (20-iShakeLevel + 1);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy){
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
   			// Only accelerometer events are handled.
   			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

   				// The shared CPU wake lock is held while the event is processed.
   				WakeUpCPUPowerOn(mContext);

           		// A detected shake sends the broadcast the service's own receiver handles.
           		if(IsShakeDetected(event)) {
           			Intent intent = new Intent();
           			intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_DEVICE_SHAKEN");
           			sendBroadcast(intent);
           		}

           		// Released right after each event.
           		ReleaseCPUPowerOn();
   			}
        }

        /**
         * Clamps the index to the table and compares the current shake value with that threshold.
         */
        private boolean IsShakeDetected(SensorEvent event) {
        	boolean bReturn = false;

        	int index = 0;
        	// Out-of-range levels use the first or last threshold.
        	if(mShakeLevel > mShakeTable.length) {
        		index = (mShakeTable.length-1);
        	}else if(mShakeLevel <= 0) {
        		index = 0;
        	}else {
        		index = mShakeLevel-1;
        	}

        	// Level 10 uses index 9, threshold 13.5.
        	final float fShakeLevel = mShakeTable[index];
            final float fTargetLevel = ShakenValueFromSensor(event);

            // A strictly greater value counts as a shake.
            if(fTargetLevel > fShakeLevel) {
            	bReturn = true;
            }
        	return bReturn;
        }

        /**
         * Keeps a low-pass gravity estimate per axis and returns the summed absolute difference
         * between the reading and that estimate.
         */
        private float ShakenValueFromSensor(SensorEvent event) {

        	// Each axis keeps 90% of the old estimate and takes 10% of the new reading.
        	mGravity[0] = mGravity[0] * 0.9f + event.values[0] * 0.1f;
        	mGravity[1] = mGravity[1] * 0.9f + event.values[1] * 0.1f;
        	mGravity[2] = mGravity[2] * 0.9f + event.values[2] * 0.1f;


        	// The estimate starts at zero, so at rest with z near 9.8 the first event gives 9.8 −
        	// 0.98 = 8.82 on z, and the value shrinks as the estimate settles.
        	float ShakeX = event.values[0] - mGravity[0];
        	float ShakeY = event.values[1] - mGravity[1];
        	float ShakeZ = event.values[2] - mGravity[2];

        	ShakeX = Math.abs(ShakeX);
        	ShakeY = Math.abs(ShakeY);
        	ShakeZ = Math.abs(ShakeZ);

        	// Sum of the three absolute differences, compared with the threshold.
        	float fReturn = ShakeX + ShakeY + ShakeZ;

            return fReturn;
        }
    }
}
