/*
 * Serves as both the main screen activity and the shared table of package-wide constants:
 * preference keys and defaults, broadcast action names, intent extra keys, request and
 * notification ids, timing limits and code values. On creation it registers a receiver for the
 * wait-spinner-finished broadcast, builds the spinner dialog, and starts VoiceTimeSignalService
 * with a trigger code and a data URI in the intent. Choosing a menu item shows that spinner and
 * then opens the settings or timer-schedule screen. The spinner stays up until the broadcast
 * arrives and the receiver dismisses it, and the receiver is unregistered in onDestroy.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * All constants are static final fields with package access. The primitive and String ones with
 * constant initializers are compile-time constants, so javac copies their values into every class
 * that uses them, and a changed value reaches those classes only after they are recompiled.
 * DEF_ALARM_INTERVAL_MILLISEC is the one array here and is read at run time instead.
 */
public class VoiceTimeSignal extends AppCompatActivity {

	//////////////////////////////////////////////
	///////////////定義値
	//////////////////////////////////////////////

	///////////////その他
	final static String DEF_FOLDERNAE_ONSDCARD = "VoiceTimeSignal";
	/**
	 * The two utterance ids differ, so anything keyed on the id can tell alarm speech from service
	 * speech.
	 */
	final static String DEF_KEY_PARAM_ALARM_UTTERANCE_ID = "VoiceTimeSignal_AlarmTTS";
	final static String DEF_KEY_PARAM_SERVICE_UTTERANCE_ID = "VoiceTimeSignal_ServiceTTS";
	final static String DEF_KEYOFERRORMESSAGE = "errormsg";
	final static String DEF_ALARMMANAGER_CLASSNAME = "android.app.AlarmManager";
	final static String DEF_MEDIASESSION_TAG = "VoiceTimeSignalPro:MeddiaSession";
	final static long DEF_THREAD_WAIT_TIME_PERIOD = 100;								    //スレッド動作用のループで待つ双方の待ち時間
	final static long DEF_PAUSEDELAY_TIME = 200;
	final static long DEF_LED_MSEC_LEDONLYCASE = 1000;
	/**
	 * With 500 ms lit and 1000 ms dark, one LED blink cycle lasts 1500 ms. These are int, the same
	 * type as the millisecond arguments that Notification.Builder.setLights takes.
	 */
	final static int DEF_LED_TIME_ON = (500);										  //LEDを点灯する時間(ms）
	final static int DEF_LED_TIME_OFF = (1000);										  //LEDを消灯する時間(ms）
	/**
	 * The half-hour value is 250 ms, half of the 500 ms used for the on-the-hour voice time
	 * signal.
	 */
	final static long DEF_VIB_MSEC_VOICETIMESIGNAL = 500;
	final static long DEF_VIB_MSEC_VOICETIMESIGNAL_30 = 250;
	/**
	 * 0.9F scales whatever size it is applied to down to 90 percent, so 400 becomes 360.
	 */
	final static float DEF_ANALOGCLOCK_SIZESCALE = 0.9F;

	/**
	 * Preference key strings are case-sensitive and must match exactly wherever they are written
	 * or read. This group mixes a lowercase pref_ prefix with an uppercase Pref_ prefix, and each
	 * string has to be kept as it stands, or values stored under the old text are no longer found.
	 */
	final static String DEF_PREFNAME_SETTINGS_CATEGORY_TIMESIGNAL = "pref_Category_VoiceTimeSignal";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_30PRONUNC = "pref_Settings_TimeSignal_30Pronunc";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_TAIL = "pref_Settings_TimeSignal_Tail";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_CHOUDO = "pref_Settings_TimeSignal_Choudo";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_PRE3SEC = "Pref_Settings_TimeSignal_Pre3Sec";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_COUNT = "pref_Settings_TimeSignal_Count";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_LEDCOLOR = "Pref_Settings_TimeSignal_LedColor";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_LEDCOLOR30 = "Pref_Settings_TimeSignal_LedColor30";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_SCRTURNON = "Pref_Settings_TimeSignal_ScrTurnOn";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_SCRTURNON30 = "Pref_Settings_TimeSignal_ScrTurnOn30";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_LEDLIGHT = "Pref_Settings_TimeSignal_LedLight";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_LEDLIGHT30 = "Pref_Settings_TimeSignal_LedLight30";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_SHOWCLOCK30 = "Pref_Settings_TimeSignal_ShowClock30";
	final static String DEF_PREFNAME_SETTINGS_TIMESIGNAL_SHOWCLOCK = "Pref_Settings_TimeSignal_ShowClock";
	final static String DEF_PREFNAME_SETTINGS_CATEGORY_TIMESIGNAL30 = "pref_Category_VoiceTimeSignal_30Sound";
	final static String DEF_PREFNAME_SETTINGS_CATEGORY_VOICEENG_PARM = "pref_Category_VoiceEngine_Param";
	final static String DEF_PREFNAME_SETTINGS_VOICERATE = "pref_Settings_OtherSettings_VoiceRate";
	final static String DEF_PREFNAME_SETTINGS_VOICEPITCH = "pref_Settings_OtherSettings_VoicePitch";
	final static String DEF_PREFNAME_SETTINGS_VOICEINTERVAL = "pref_Settings_OtherSettings_VoiceInterval";
	final static String DEF_PREFNAME_SETTINGS_ZEROPRONUNCIAION = "pref_Settings_OtherSettings_ZeroPronuncication";
	final static String DEF_PREFNAME_SETTINGS_VOICETEST = "pref_Settings_OtherSettings_VoiceText";
	final static String DEF_PREFNAME_SETTINGS_VOICEENGINEPKGNAME = "pref_Settings_VoiceEngine_EnginePkgName";
	final static String DEF_PREFNAME_SETTINGS_VOICEENGINEVOICENAME = "pref_Settings_VoiceEngine_EngineVoiceName";
	final static String DEF_PREFNAME_SETSCHEDULE_TYPE_CATEGORY = "Pref_Category_Set_Schedule_Type";
	final static String DEF_PREFNAME_VOICETIMER_COUNT = "Pref_VoiceTimerCount";
	final static String DEF_PREFNAME_VOICETIMER_SOUND = "Pref_VoiceTimerSound";
	final static String DEF_PREFNAME_VOICETIMER_VOLUME = "Pref_VoiceTimerVolume";
	final static String DEF_PREFNAME_VOICETIMER_SETVOL = "Pref_VoiceTimerSetVolume";
	final static String DEF_PREFNAME_VOICETIMER_TEST = "Pref_VoiceTimerTest";
	/**
	 * 0 is the same value as Context.MODE_PRIVATE. The legacy world-readable and world-writeable
	 * modes throw SecurityException from API 24 on.
	 */
	final static int DEF_PREF_MODE = 0;

	final static String DEF_PREFMULTISELECT_DEFAULT_SEPARATOR = ",";
	/**
	 * The dot is part of the extension, so plain concatenation works: DEF_SAVEFILE_DEFAUTNAME plus
	 * this gives VoiceTimeSignal.vts.
	 */
	final static String DEF_SETTINGFILE_EXTENSION = ".vts";
	final static String DEF_SAVEFILE_DEFAUTNAME = "VoiceTimeSignal";

	final static long DEF_TTSVOICE_CHECK_PERIOD = 100; 								    //音声再生終了待ちのループ処理内でのスリープ時間(msec)
	final static long DEF_TTSVOCIE_SILENT_TIME = 300; 									//音声再生終了待ちのループ処理内での追加スリープ時間(msec)
	/**
	 * The 60-second bound is 600 passes times DEF_TTSVOICE_CHECK_PERIOD of 100 ms, so it holds
	 * only while both values stay as they are.
	 */
	final static int DEF_TTSVOICE_WAIT_LOOP_MAX = (600);								//音声再生終了待ちのループ処理内でのループ回数(60秒)
	final static long DEF_WAIT_READY_LOAD_INTERVAL = 500;                               //呼び出し完了待ちインターバル
	/**
	 * Derived as 60 passes times DEF_WAIT_READY_LOAD_INTERVAL of 500 ms, which is 30 000 ms.
	 */
	final static int DEF_WAIT_READY_LOAD_COUNT = 60;                                    //呼び出し完了待ち回数(30秒待つ)
	final static long DEF_SPEAK_WAIT_TIME_PERIOD = 10;
	final static long DEF_TTS_PREPARE_WAIT_PERIOD = 20; 								//TTS初期化完了待ちのループ処理内でのPerfiodtyスリープ数(msec)
	/**
	 * 500 passes times 20 ms gives 10 000 ms. Shortening DEF_TTS_PREPARE_WAIT_PERIOD without
	 * raising the count shrinks the whole wait in proportion, so 10 ms would give 5 s.
	 */
	final static int DEF_TTS_PREPARE_WAIT_COUNT = 500; 									//TTS初期化完了待ちのループ処理内でのループ回数(10秒間待つ）
	final static long DEF_TTS_INITIALIZE_WAIT_PERIOD = 500; 							//TTS初期化待ちのループ処理内でのPerfiodtyスリープ数(msec)
	/**
	 * 60 times 500 ms is 30 000 ms, three times the prepare wait above.
	 */
	final static int DEF_TTS_INITIALIZE_WAIT_COUNT = 60; 								//TTS初期化待ちのループ処理内でのループ回数(30秒間待つ）
	final static int DEF_TTS_SPEAK_COMPLETE_MAX = (Integer.MAX_VALUE);
	/**
	 * These are four distinct codes. DEF_TIMESIGNAL_ALARM0 and DEF_TIMESIGNAL_ALARM30 are 0 and
	 * 30, the same as the minute they name. The pre-three-seconds code 10 and the minute code 20
	 * are not minute values, so these are codes, not times.
	 */
	final static int DEF_TIMESIGNAL_PRE3ALARM = 10;
	final static int DEF_TIMESIGNAL_MINALARM = 20;
	final static int DEF_TIMESIGNAL_ALARM30 = 30;
	final static int DEF_TIMESIGNAL_ALARM0 = 0;
	/**
	 * Monday is 0 through Sunday 6. In java.util.Calendar.DAY_OF_WEEK, Sunday is 1 and Monday 2,
	 * so a Calendar value needs converting before it is compared with these: Calendar's Monday 2
	 * maps to 0 and Sunday 1 maps to 6.
	 */
	final static int DEF_DAYOFTHEWEEK_CODE_MON = 0;
	final static int DEF_DAYOFTHEWEEK_CODE_TUE = 1;
	final static int DEF_DAYOFTHEWEEK_CODE_WED = 2;
	final static int DEF_DAYOFTHEWEEK_CODE_THU = 3;
	final static int DEF_DAYOFTHEWEEK_CODE_FRI = 4;
	final static int DEF_DAYOFTHEWEEK_CODE_SAT = 5;
	final static int DEF_DAYOFTHEWEEK_CODE_SUN = 6;
	/**
	 * Holiday 7 and non-holiday 8 sit past the seven weekday codes and line up with the holiday
	 * and exholiday preference headers for schedules and alarms.
	 */
	final static int DEF_DAYOFTHEWEEK_CODE_HOLIDAY = 7;
	final static int DEF_DAYOFTHEWEEK_CODE_EXHOLIDAY = 8;

	/**
	 * Indexed directly by an interval code, so valid codes are DEF_ALARM_INTERVALCODE_MIN 0
	 * through DEF_ALARM_INTERVALCODE_MAX 4. The default code DEF_INITIAL_ALARM_INTERVALCODE 2
	 * selects 2000 ms, while a code of 5 would throw ArrayIndexOutOfBoundsException. MIN and MAX
	 * have to follow the array length if entries are added or removed.
	 */
	final static long DEF_ALARM_INTERVAL_MILLISEC[] = {
		500, 1000, 2000, 3500, 5000};
	final static int DEF_ALARM_INTERVALCODE_MIN = 0;
	final static int DEF_ALARM_INTERVALCODE_MAX = 4;
	final static long DEF_ALARM_VOICE_INTERVAL_TIME = 500;

	/**
	 * Snooze settings run from 1 to 30 inclusive, and DEF_INITIAL_ALARM_SNOOZE_TIME 10 lies inside
	 * that range.
	 */
	final static int DEF_ALARM_SNOOZE_MIN = 1;
	final static int DEF_ALARM_SNOOZE_MAX = 30;

	/**
	 * Fade-in speeds rise with the number, 1 slowest to 5 fastest, so a larger code always names a
	 * faster fade.
	 */
	final static int  DEF_FADEINSPEED_SLOW = 1;
	final static int  DEF_FADEINSPEED_SLIGHTLYSLOW = 2;
	final static int  DEF_FADEINSPEED_NORMAL = 3;
	final static int  DEF_FADEINSPEED_SLIGHTLYFAST = 4;
	final static int  DEF_FADEINSPEED_FAST = 5;

	final static long DEF_TTSCREATION_WAIT_MS = (50);								    //高速連続呼び出しの防止のためのスリープ時間
	/**
	 * Retrying up to 60 times with 50 ms sleeps bounds the total wait at 60 × 50 = 3000 ms.
	 */
	final static int DEF_TTSCREATION_WAIT_MAX = (60);  									//高速連続呼び出しの時のリトライ回数

	/**
	 * These are the values carried under PARAM_ALARM_MODE: 0 for the first ringing, 1 for a ring
	 * after snooze.
	 */
	final static int DEF_ALARM_MODE_INITIAL = 0;                                        //アラーム鳴動時の音鳴動モード（通常状態での鳴動）
	final static int DEF_ALARM_MODE_SNOOZE = 1;                                         //アラーム鳴動時の音鳴動モード（スヌーズ状態）

	/**
	 * The voice timer count is limited to 1 through 10 inclusive.
	 */
	final static int DEF_SCHEDULE_VOICETIMER_COUNT_MIN = 1;
	final static int DEF_SCHEDULE_VOICETIMER_COUNT_MAX = 10;

	/**
	 * Intent extras are looked up by exact key, so senders and readers both need these constants.
	 * The value of PARAM_SETTINGS_NAME reads PARAM_SETTING_NAME, without the S, and code that
	 * spells the key by hand must use that text.
	 */
	final static String PARAM_SETTINGS_NAME = "PARAM_SETTING_NAME";
	final static String PARAM_ALARMSETTINGS_NAME = "PARAM_ALARMSETTINGS_NAME";
	final static String PARAM_SCHEDULESETTINGS_NAME = "PARAM_SCHEDULESETTINGS_NAME";
	final static String PARAM_SOUNDTEST_MODE = "PARAM_SOUNDTEST_MODE";
	final static String PARAM_ALARM_TEST = "PARAM_ALARM_TEST";
	final static String PARAM_SCHEDULE_VOICETIMER_SOUND = "PARAM_SCHEDULE_VOICETIMER_SOUND";
	final static String PARAM_SCHEDULE_VOICETIMER_VOLUME = "PARAM_SCHEDULE_VOICETIMER_VOLUME";
	final static String PARAM_SCHEDULE_VOICETIMER_SETVOL = "PARAM_SCHEDULE_VOICETIMER_SETVOL";
	final static String PARAM_SCHEDULE_VOICETIMER_COUNT = "PARAM_SCHEDULE_VOICETIMER_COUNT";
	final static String PARAM_SCHEDULE_VOICETIMER_TEST = "PARAM_SCHEDULE_VOICETIMER_TEST";
	final static String PARAM_SOUNDPLAY_IMAGEONOFF = "PARAM_SOUNDPLAY_IMAGEONOFF";
	final static String PARAM_SOUNDSTOP_TABLE_NO = "PARAM_SOUNDSTOP_TABLE_NO";
	final static String PARAM_MEDIA_BUTTON_CODE = "PARAM_MEDIA_BUTTON_CODE";
	final static String PARAM_SETTINGSFRAGMENT_NO = "PARAM_SETTINGSFRAGMENT_NO";

	final static String PARAM_TIMER_CODE = "PARAM_TIMER_CODE";										    //タイマーコード
	final static String PARAM_SELECTEDSOUND_CODE = "PARAM_SELECTEDSOUND_CODE";								//選択されたサウンド

	/**
	 * Holds one DEF_SERVICETRIGGER_* value; onCreate below puts DEF_SERVICETRIGGER_FROMACTIVITY
	 * here when starting the service.
	 */
	final static String PARAM_SERVICE_TRIGGER = "PARAM_SERVICE_TRIGGER";
	final static String PARAM_ALARM_STATE = "PARAM_ALARM_STATE";
	final static String PARAM_SCHEDULE_STATE = "PARAM_SCHEDULE_STATE";
	final static String PARAM_APPWIDGET_TYPE = "PARAM_APPWIDGET_TYPE";

	final static String PARAM_ALARM_NO = "PARAM_ALARM_NO";
	final static String PARAM_SCHEDULE_NO = "PARAM_SCHEDULE_NO";

	final static String PARAM_INTENTSERVICE_TYPE = "PARAM_INTENTSERVICE_TYPE";

	final static String PARAM_ALARM_MODE = "PARAM_ALARM_MODE";									    //通常鳴動／スヌーズ鳴動パラメータ
	final static String PARAM_SOUNDSELECTION_CODE = "PARAM_SOUNDSELECTION_CODE";

	final static long DEF_ALARM_WAITTIME_TO_VOLUMEBACK = 1000;
	final static long DEF_ALARM_WAITTIME_TO_TIMESPAEK = 1000;

	final static long DEF_ALARM_STOP_SCREENFLASH_WAITTIME = 3000;
	/**
	 * Wake lock tags use an app-name-colon-purpose form, and each one is distinct, so each wake
	 * lock appears under its own name when the system lists wake locks.
	 */
	final static String DEF_VIBPLAY_WAKEUP_TAG = "VoiceTimeSignal:VibPlayWakeLock";
	final static String DEF_WAKEUP_TAG = "VoiceTimeSignal:WakeLock";
	final static String DEF_DEVICESHAKE_WAKEUP_TAG = "VoiceTimeSignal:DeviceShakeWakeLock";
	final static String DEF_MEDIABUTTON_WAKEUP_TAG = "VoiceTimeSignal:MediaButtonWakeLock";
	final static String DEF_PLAYSOUND_WAKEUP_TAG = "VoiceTimeSignal:PlaySoundWakeLock";
	final static long DEF_WAKELOCK_TIMEOUT = (1800000);        					// 30 minutes

	/**
	 * Both the sound and alarm stream types are STREAM_MUSIC. Keeping two constants lets one
	 * change without the other.
	 */
	final static int DEF_SOUND_STREAMTYPE = AudioManager.STREAM_MUSIC;
	final static int DEF_ALARM_STREAMTYPE = AudioManager.STREAM_MUSIC;

	final static long DEF_ALARM_SOUNDCODE_RANDOM  = 1000L;                                //アラーム音声をランダムに選ぶ時のコード
	/**
	 * The initial stream choice 0 equals DEF_ALARMSTREAM_MEDIA, in line with the 0 music, 1 alarm
	 * note on PREFKEY_ALARMSTREAMTYPE.
	 */
	final static int DEF_INITIAL_ALARMSTREAMTYPE = 0;
	final static int DEF_ALARMSTREAM_MEDIA = 0;
	final static int DEF_ALARMSTREAM_ALARM = 1;

	final static String DEF_TIMERALARM_WAKEUP_TAG = "VoiceTimeSignal:TimerAlarmWakeLock";
	/**
	 * Clock display time runs from 1 to 30 with initial 5. Transparency runs from 0 to 99 with
	 * initial 0 at the bottom of its range.
	 */
	final static int DEF_SHOWCLOCK_TIME_MIN = 1;
	final static int DEF_SHOWCLOCK_TIME_MAX = 30;
	final static int DEF_SHOWCLOCK_TRANSPARENCY_MIN = 0;
	final static int DEF_SHOWCLOCK_TRANSPARENCY_MAX = 99;

	/**
	 * Values 1 to 3 equal AudioManager.AUDIOFOCUS_GAIN, AUDIOFOCUS_GAIN_TRANSIENT and
	 * AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK. 0 has no gain counterpart and is the initial value
	 * DEF_INITIAL_AUDIOFOCUS.
	 */
	final static int DEF_AUDIOFOCUS_NONE = 0;
	final static int DEF_AUDIOFOCUS_GAIN = 1;
	final static int DEF_AUDIOFOCUS_GAIN_TRANSIENT = 2;
	final static int DEF_AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK = 3;

	final static String DEF_PROGRESSFRAGMENT_TAG = "VoiceTimeSignal:ProgressFragment";

	final static String DEF_SCREEN_ON_WAKEUP_TAG = "VoiceTimeSignal:ScreenOnWakeLock";

	//サービス起動トリガー
	final static int DEF_SERVICETRIGGER_FROMACTIVITY = 1;						//トリガー：アクティビティから
	/**
	 * Trigger codes are unique but neither contiguous nor in declaration order; BOOTUP is 4,
	 * between 3 and 5, and the load-settings pair jumps to 90 and 91. Handlers therefore match
	 * each value by equality, not by range.
	 */
	final static int DEF_SERVICETRIGGER_FROMTIMER = 2;							//トリガー：タイマーから
	final static int DEF_SERVICETRIGGER_TIMESIGNAL_0 = 3;						//トリガー：音声時報
	final static int DEF_SERVICETRIGGER_PREEVENT = 5;
	final static int DEF_SERVICETRIGGER_TIMESIGNAL_PRE3SEC = 15;
	final static int DEF_SERVICETRIGGER_TIMESIGNAL_30 = 16;
	final static int DEF_SERVICETRIGGER_BOOTUP = 4;								//トリガー：端末起動時
	final static int DEF_SERVICETRIGGER_APPWIDGETUPDATE = 6;							//トリガー：アプリウィジェット
	final static int DEF_SERVICETRIGGER_SETTING_CHANGED = 9;                            //トリガー：設定値変更
	final static int DEF_SERVICETRIGGER_STOPFORLOADSETTINGS = 90;
	final static int DEF_SERVICETRIGGER_STARTPOSTLOADSETTINGS = 91;
	final static int DEF_SERVICETRIGGER_VOICE_TIMER = 10;
	final static int DEF_SERVICETRIGGER_SOUND_STOP_BY_NOTIFY = 13;

	//サービス起動時のデータURI
	final static String DEF_SERVICE_START_FOR_NORMAL = "SCHEME://VOICETIMESIGNAL_SERVICE/NORMAL";
	/**
	 * These strings go into the intent data. Data is part of Intent.filterEquals, so intents that
	 * differ only in this URI yield separate PendingIntents instead of replacing each other.
	 */
	final static String DEF_SERVICE_START_FOR_TIMESIGNAL = "SCHEME://VOICETIMESIGNAL_SERVICE/TIMESIGNAL";
	final static String DEF_SERVICE_START_FOR_TIMESIGNAL_PRE3SEC = "SCHEME://VOICETIMESIGNAL_SERVICE/TIMESIGNAL_PRE3SEC";
	final static int DEF_SERVICESTART_INTERVAL = 60;

	//音声時報種別
	final static int DEF_PROCMODE_TIMESIGNAL = 0;
	/**
	 * Half-hour mode 1, set against on-the-hour mode 0.
	 */
	final static int DEF_PROCMODE_TIMESIGNAL30 = 1;

	//サウンド選択種別
	final static int DEF_SOUNDSELECTION_VOICETIMESIGNAL = 1;
	/**
	 * Sound selection codes are 1 time signal, 2 alarm, 3 timer sound, 4 half-hour time signal and
	 * 13 timer notification sound; declaration order does not follow the values.
	 */
	final static int DEF_SOUNDSELECTION_TIMERSOUND = 3;
	final static int DEF_SOUNDSELECTION_ALARM = 2;
	final static int DEF_SOUNDSELECTION_VOICETIMESIGNAL_30 = 4;
	final static int DEF_SOUNDSELECTION_TIMERNOTIFICATIONSOUND = 13;

	//処理中アラーム種別
	final static int DEF_INTENTSERVICE_SETTINGCHANGE_TIMER = 1;
	final static int DEF_INTENTSERVICE_VOICE_TIMER = 2;
	final static int DEF_INTENTSERVICE_ALARM = 3;

	//時報3秒前の音の種別
	final static int DEF_PRE3SEC_SOUND_SHORT = 0;
	/**
	 * Two choices for the sound played three seconds before the signal: 0 short and 1 long.
	 */
	final static int DEF_PRE3SEC_SOUND_LONG = 1;

	/**
	 * Each value is the number of hours it names, and DEF_INITIAL_TIMEFORMAT uses 12.
	 */
	final static int DEF_TIMEFORMAT_12HOUR = 12;
	final static int DEF_TIMEFORMAT_24HOUR = 24;

	/**
	 * The values are the hour numbers themselves, 0 and 12. DEF_INITIAL_ZEROORTWELVE is the
	 * literal 12 rather than a reference to DEF_ZEROORTWELVE_TWELVE, so the two drift apart if
	 * only one is changed.
	 */
	final static int DEF_ZEROORTWELVE_ZERO = 0;
	final static int DEF_ZEROORTWELVE_TWELVE = 12;

	/**
	 * 0 never shows the clock, 1 shows it only when the screen is turned on, and 2 always shows
	 * it; both time signal show-clock defaults use 1.
	 */
	final static int DEF_SHOWCLOCK_NO = 0;
	final static int DEF_SHOWCLOCK_ONLYTURNONSCREEN = 1;
	final static int DEF_SHOWCLOCK_ALWAYS = 2;

	//サイレントモード時の読み上げ種別
	final static int DEF_SPEAKCODE_SILENTMODE_NONE = 0;
	/**
	 * The values are 0, 1 and 3 with no constant for 2, so a stored value is matched against these
	 * by equality. DEF_INITIAL_SPEAKCODEINSILENTMODE is 0, equal to DEF_SPEAKCODE_SILENTMODE_NONE.
	 */
	final static int DEF_SPEAKCODE_SILENTMODE_VIBEONLY = 1;
	final static int DEF_SPEAKCODE_SILENTMODE_BOTH = 3;

	//時刻読み上げのきっかけ
	final static int DEF_SPEAKTIME_TRIGGER_PUSHBUTTON = 0;
	/**
	 * No constant uses 6 in this sequence; 7 marks the OS text-to-speech voice test.
	 */
	final static int DEF_SPEAKTIME_TRIGGER_SCREENON = 1;
	final static int DEF_SPEAKTIME_TRIGGER_MEDIABUTTON = 2;
	final static int DEF_SPEAKTIME_TRIGGER_AFTERALARM = 3;
	final static int DEF_SPEAKTIME_TRIGGER_DEVICESHAKE = 4;
	final static int DEF_SPEAKTIME_TRIGGER_APPWIDGETTAP = 5;
	final static int DEF_SPEAKTIME_TRIGGER_OSTTSENGINE_VOICETEST = 7;

	//色コード
	final static int DEF_COLOR_CODE_BLACK = 0;
	/**
	 * Colour codes run contiguously from 0 to 7. The LED defaults 2 and 6 pick white and cyan, and
	 * DEF_INITIAL_ALARM_LEDCOLOR 2 picks white.
	 */
	final static int DEF_COLOR_CODE_BLUE = 1;
	final static int DEF_COLOR_CODE_WHITE = 2;
	final static int DEF_COLOR_CODE_RED = 3;
	final static int DEF_COLOR_CODE_GREEN = 4;
	final static int DEF_COLOR_CODE_YELLOW = 5;
	final static int DEF_COLOR_CODE_CYAN = 6;
	final static int DEF_COLOR_CODE_MAGENTA = 7;

	/**
	 * Broadcast actions are matched by exact string, and the package-name prefix keeps them apart
	 * from other apps' actions.
	 */
	final static String EVENT_STATUS_CHANGED_BYEVENT = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STATUS_CHANGED_BYEVENT";
	final static String EVENT_ALARMSETTING_CHANGED = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CHANGED";
	final static String EVENT_ALARMSETTING_CLEARED = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CLEARED";
	final static String EVENT_SCHEDULESETTING_CHANGED = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CHANGED";
	final static String EVENT_SCHEDULESETTING_CLEARED = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CLEARED";
	final static String EVENT_SCHEDULE_TIMER_ONOFF = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULE_TIMER_ONOFF";

	final static String EVENT_SERVICE_START_FROM_APPWIDGET = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SERVICE_START_FROM_APPWIDGET";
	final static String EVENT_DEVICE_SHAKEN = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_DEVICE_SHAKEN";
	final static String EVENT_MEDIA_BUTTON_PUSHED = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_MEDIA_BUTTON_PUSHED";
	final static String EVENT_SPEAKTIMEWIDGET_TAP = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIMEWIDGET_TAP";
	final static String EVENT_SPEAKTIMEPUSHBUTTON_TAP = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIMEPUSHBUTTON_TAP";
	final static String EVENT_SPEAKTIME_ONALARMSTOP = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIME_ONALARMSTOP";
	final static String EVENT_SETTING_CHANGED = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED";
	final static String EVENT_CPU_RELEASE = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_CPU_RELEASE";
	final static String EVENT_ALARM_ALARM = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_ALARM";
	final static String EVENT_ALARM_STOP = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP";
	final static String EVENT_ALARM_SNOOZE_TIMEUP = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_SNOOZE_TIMEUP";
	final static String EVENT_ALARM_TIMER_ONOFF = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_TIMER_ONOFF";
	final static String EVENT_FINISH_WAITSPINNER = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER";
	final static String EVENT_SOUNDPLAY_IMAGECHANGE = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUNDPLAY_IMAGECHANGE";
	final static String EVENT_TIMESIGNAL_ALARM = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_TIMESIGNAL_ALARM";
	final static String EVENT_TIMESIGNAL_TIMERALARM = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_TIMESIGNAL_TIMERALARM";
	final static String EVENT_START_TIMESIGNALSOUNDTEST = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_START_TIMESIGNALSOUNDTEST";
	final static String EVENT_STOP_TIMESIGNALSOUNDTEST = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STOP_TIMESIGNALSOUNDTEST";
	final static String EVENT_READY_TO_LOAD_APPSETTINGFILE = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_READY_TO_LOAD_APPSETTINGFILE";
	final static String EVENT_TIMER_SCHEDULE = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_TIMER_SCHEDULE";
	final static String EVENT_UPDATE_TOGGLE_BUTTONS = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_UPDATE_TOGGLE_BUTTONS";
	final static String EVENT_SOUND_STOP_BY_NOTIFY = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUND_STOP_BY_NOTIFY";
	final static String EVENT_NOTIFY_ALLSTOP_FORLOADSETTINGS = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_NOTIFY_ALLSTOP_FORLOADSETTINGS";
	/**
	 * The action text ends in EVENT_SETTING_CHANGED_BYTIMER, not in the constant's own name, so
	 * any filter or sender that writes the string out must use that text.
	 */
	final static String EVENT_STATUS_CHANGED_BYTIMER = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED_BYTIMER";

	final static String EVENT_OSTTSENGINE_SETTING_INITDONE = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_SETTING_INITDONE";
	final static String EVENT_OSTTSENGINE_VOICETEST = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_VOICETEST";
	final static String EVENT_OSTTSENGINE_RELOADENGINE = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_RELOADENGINE";
	final static String EVENT_OSTTSENGINE_RELOADRETURN = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_RELOADRETURN";

	/**
	 * Speech states: 0 before speaking, 1 while speaking, 2 once it has ended.
	 */
	final static int DEF_TTS_STATUS_NOSPEECH = 0;
	final static int DEF_TTS_STATUS_SPEECHING = 1;
	final static int DEF_TTS_STATUS_ENDSPEECH = 2;

	//設定のデフォルト値等
	final static boolean DEF_INITIAL_VOICETIMESIGNAL = true;
	final static boolean DEF_INITIAL_SPEAKWHILEUSINGPHONE = false;
	final static int DEF_INITIAL_TIMEFORMAT = DEF_TIMEFORMAT_12HOUR;
	/**
	 * Pitch and rate both range from 1 to 20 with default 10, just under the midpoint of 10.5.
	 */
	final static int DEF_INITIAL_VOICEPITCH = 10;
	final static int DEF_VOICEPITCH_MIN = 1;
	final static int DEF_VOICEPITCH_MAX = 20;
	final static int DEF_INITIAL_VOICERATE = 10;
	final static int DEF_VOICERATE_MIN = 1;
	final static int DEF_VOICERATE_MAX = 20;
	/**
	 * 0 equals DEF_VOICEINTERVAL_SHORTEST.
	 */
	final static int DEF_INITIAL_VOICEINTERVAL = 0;
	final static boolean DEF_INITIAL_SPEAKCHOUDOVOICE = true;
	final static int DEF_INITIAL_ZEROORTWELVE = 12;
	/**
	 * The zero-pronunciation default 0 equals DEF_ZEROPRONUNCIATION_REI, and the engine default 0
	 * equals DEF_VOICEENGINE_TYPE_APPBUILTINVOICE.
	 */
	final static int DEF_INITIAL_ZEROPRONUNCIATION = 0;
	final static int DEF_INITIAL_VOICEENGINE = 0;
	final static int DEF_INITIAL_TIMESIGNAL_SOUND = 0;
	final static int DEF_INITIAL_TIMESIGNAL_30MINSOUND = 1;
	/**
	 * 1 equals DEF_SOUNDCOUNT_HOURCOUNT.
	 */
	final static int DEF_INITIAL_TIMESIGNAL_SOUNDCOUNT = 1;
	final static int DEF_INITIAL_TIMESIGNAL_LEDCOLOR = 2;               //LED色（白）
	final static int DEF_INITIAL_TIMESIGNAL_LEDCOLOR30 = 6;               //LED色（シアン）
	/**
	 * 1 equals DEF_SHOWCLOCK_ONLYTURNONSCREEN.
	 */
	final static int DEF_INITIAL_TIMESIGNAL_SHOWCLOCK = 1;               //時報時に時計を表示するか
	final static int DEF_INITIAL_TIMESIGNAL_SHOWCLOCK30 = 1;               //時報30分時に時計を表示するか
	final static boolean DEF_INITIAL_TIMESIGNAL_LED30 = true;
	final static boolean DEF_INITIAL_TIMESIGNAL_PRE3SEC = false;
	final static boolean DEF_INITIAL_TIMESIGNAL_LED = true;
	final static boolean DEF_INITIAL_TIMESIGNAL_30PRONUNCIATION = false;
	final static boolean DEF_INITIAL_SPEAKTIMEATSCREENON = false;
	final static boolean DEF_INITIAL_SPEAKTIMEBYMEDIABUTTON = false;
	final static boolean DEF_INITIAL_SPEAKTIMEBYDEVICESHAKE = false;
	final static boolean DEF_INITIAL_SPEAKTIMEATALARMSTOP = true;
	/**
	 * 3 equals DEF_TAIL_CODE_DESU01; the speak-time tail defaults that follow use 1,
	 * DEF_TAIL_CODE_DAYO.
	 */
	final static int DEF_INITIAL_TIMESIGNAL_TAIL = 3;
	final static boolean DEF_INITIAL_SCHEDULE_RING_NOTIFICAITON = false;
	final static int DEF_INITIAL_SCHEDULE_NOTIFICATIONSOUND = 32;
	/**
	 * 0 equals DEF_NOTICEMETHOD_VOICE, as do the other notice-method defaults in this block.
	 */
	final static int DEF_INITIAL_SPEAKTIME_NOTICEMETHOD = 0;
	final static int DEF_INITIAL_SPEAKTIME_TAIL = 1;
	final static int DEF_INITIAL_SPEAKTIME_MB_TAIL = 1;
	final static int DEF_INITIAL_SPEAKTIME_PUSHBUTTON_TAIL = 1;
	/**
	 * 106 equals DEF_MEDIABUTTON_CODE_PLAYPAUSE.
	 */
	final static int DEF_INITIAL_SPEAKTIME_MB_BUTTONCODE = 106;
	final static int DEF_INITIAL_SPEAKTIME_MB_PRIORITY = 1;
	final static int DEF_INITIAL_SPEAKTIME_DS_TAIL = 1;
	final static int DEF_INITIAL_SPEAKTIME_AS_TAIL = 1;
	final static boolean DEF_INITIAL_SNOOZE_BY_VOLUMEKEY = true;
	final static boolean DEF_INITIAL_SNOOZE_BY_BACKKEY = true;
	final static boolean DEF_INITIAL_SNOOZE_BY_MENUKEY = true;
	final static boolean DEF_INITIAL_ALARM_SNOOZE = true;
	final static int DEF_INITIAL_ALARM_SNOOZE_TIME = 10;
	final static boolean DEF_INITIAL_ALARM_ENABLE_ALARMNAME = false;
	final static int DEF_INITIAL_ALARM_LEDCOLOR = 2;
	final static boolean DEF_INITIAL_ALARM_USESLIDERBARTOSTOP = true;
	final static boolean DEF_INITIAL_ALARMEVENSILENTMODE = true;
	/**
	 * Code 2 indexes DEF_ALARM_INTERVAL_MILLISEC to 2000 ms.
	 */
	final static int DEF_INITIAL_ALARM_INTERVALCODE = 2;
	final static boolean DEF_INITIAL_SNOOZE_BY_SCREENFLASH = false;
	/**
	 * Stored as a string, unlike the int DEF_LIST_TITLE_COLOR_OFF. Read as ARGB, it is opaque (FF)
	 * with 0x88, which is 136, in red, green and blue: a mid grey lighter than Color.DKGRAY, which
	 * has 0x44 per channel.
	 */
	final static String DEF_INITIAL_LIST_TITLE_COLOR_OFF = "#FF888888";
	final static boolean DEF_INITIAL_SPEAKTIME_DS_VOLUMECONTROL = false;
	final static boolean DEF_INITIAL_SPEAKTIME_DS_SHOWCLOCK = false;
	final static int DEF_INITIAL_SPEAKTIME_DS_NOTICEMETHOD = 0;
	final static int DEF_INITIAL_SPEAKTIME_MB_NOTICEMETHOD = 0;
	final static boolean DEF_INITIAL_SPEAKTIME_MB_HEADSETPLUG = false;
	final static int DEF_INITIAL_SPEAKTIME_PUSHBUTTON_NOTICEMETHOD = 0;
	final static boolean DEF_INITIAL_SPEAKTIME_VOLUMECONTROL = false;
	final static boolean DEF_INITIAL_SPEAKTIME_AS_VOLUMECONTROL = false;
	final static boolean DEF_INITIAL_SPEAKTIME_MB_VOLUMECONTROL = false;
	final static boolean DEF_INITIAL_SPEAKTIME_MB_SHOWCLOCK = false;
	final static boolean DEF_INITIAL_SPEAKTIME_SHOWCLOCK = false;
	/**
	 * 11 equals DEF_INITIAL_SPEAKTIME_DS_SHAKELEVEL_OLDVER 5 plus
	 * DEF_DEVICE_SHAKELEVEL_OFFSET_FROMOLDVER 6, and it sits inside the 1 to 20 shake range.
	 */
	final static int DEF_INITIAL_SPEAKTIME_DS_SHAKELEVEL = 11;
	final static int DEF_INITIAL_SPEAKTIME_DS_SHAKELEVEL_OLDVER = 5;  //旧バージョンにおける初期値
	/**
	 * 5 lies within DEF_SHOWCLOCK_TIME_MIN..MAX, 1 to 30.
	 */
	final static int DEF_INITIAL_SHOWCLOCK_TIME = 5;
	final static boolean DEF_INITIAL_TIMESIGNAL_SPEAKHALFHOUR = false;
	final static boolean DEF_INITIAL_TIMESIGNAL_VOLUMECONTROL = false;
	final static int DEF_INITIAL_AUDIOFOCUS = DEF_AUDIOFOCUS_NONE;                  //オーディオフォーカス状態
	final static boolean DEF_INITIAL_SCHEDULE_ENABLE_NAME = false;                    //スケジュール名を鳴らすかどうか
	final static boolean DEF_INITIAL_TIMESIGNAL_SPECIFY30MINSOUND = false;
	final static boolean DEF_INITIAL_VIB_ON_VIBMODE = true;                   //バイブレーションモードの時にバイブレータを駆動するか
	final static boolean DEF_INITIAL_SCHEDULE_SETNOTIFICAITONVOL = false;
	final static int DEF_INITIAL_SHOWCLOCK_TRANSPARENCY = 0;
	final static int DEF_INITIAL_SPEAKCODEINSILENTMODE = 0;
	final static int DEF_INITIAL_SCHEDULE_HOUR = 0;
	final static int DEF_INITIAL_SCHEDULE_MINUTE = 0;
	final static boolean DEF_INITIAL_TIMESIGNAL_STOPBYSCREENONOFF = false;
	final static boolean DEF_INITIAL_TIMESIGNAL_SHOWNOTIFICATION = false;

	/**
	 * Read as pairs, these old defaults give time signal on at 5:59 and off at 21:01, and speak
	 * time on at 22:00 and off at 6:00.
	 */
	final static int DEF_OLD_INITIAL_SPEAKTIME_OFF_HOUR = 6;
	final static boolean DEF_OLD_INITIAL_SPEAKEVENSILENTMODE = false;                 //サイレントモード時（マナーモード時）に読み上げるかどうか
	final static int DEF_OLD_INITIAL_TIMESIGNAL_ON_HOUR = 5;             //音声時報開始時
	final static int DEF_OLD_INITIAL_TIMESIGNAL_ON_MINUTE = 59;
	final static int DEF_OLD_INITIAL_TIMESIGNAL_OFF_MINUTE = 1;
	final static int DEF_OLD_INITIAL_SPEAKTIME_ON_HOUR = 22;
	final static int DEF_OLD_INITIAL_SPEAKTIME_OFF_MINUTE = 0;
	final static int DEF_OLD_INITIAL_SPEAKTIME_ON_MINUTE = 0;
	final static int DEF_OLD_INITIAL_TIMESIGNAL_OFF_HOUR = 21;

	//通知ID
	final static String DEF_NOTIFCHID_ALARM = "NOTIFCHID_ALARM";
	/**
	 * Notification channel ids. On API 26 and later a channel is known by its id, so changing one
	 * of these strings creates a new channel, and the user's settings for the old one do not carry
	 * over.
	 */
	final static String DEF_NOTIFCHID_TIMESIGNAL_0 = "NOTIFCHID_TIMESIGNAL_0";
	final static String DEF_NOTIFCHID_TIMESIGNAL_30 = "NOTIFCHID_TIMESIGNAL_30";
	final static String DEF_NOTIFCHID_FORESERVICE = "NOTIFCHID_FORESERVICE";
	final static String DEF_NOTIFCHID_SOUND_STOP = "NOTIFCHID_SOUND_STOP";

	/**
	 * Notification ids 100, 300, 1000, 2000 and 3000 are distinct. Posting again with the same id
	 * replaces the shown notification instead of adding a second one.
	 */
	final static int  DEF_NOTIFICATION_ID_ALARM = 100;
	final static int  DEF_NOTIFICATION_ID_SOUNDSTOP = 300;
	final static int  DEF_NOTIFICATION_ID_LED = 1000;
	final static int  DEF_NOTIFICATION_ID_FOREGROUNDSERVICE = 2000;
	final static int  DEF_NOTIFICATION_ID_TIMESIGNAL = 3000;

	/**
	 * Three states: on 1 and off 0, with -1 for unknown.
	 */
	final static int DEF_FOREGROUNDSERVICE_ON = 1;
	final static int DEF_FOREGROUNDSERVICE_OFF = 0;
	final static int DEF_FOREGROUNDSERVICE_UNKNOWN = -1;

	//サウンドテスト時のサウンドループ種別
	final static int DEF_SOUNDCOUNT_ONETIME = 0;
	final static int DEF_SOUNDCOUNT_HOURCOUNT = 1;

	//スケジュールテーブルの最大数
	final static int NUM_SCHEDULE_MAX = 10;

	//アラームテーブルの最大数
	final static int NUM_ALARM_MAX = 10;

	//ウィジェット種別
	final static int DEF_APPWIDGET_TYPE_RUN_SPEAKTIME = 0;

	final static String DEF_TIMEWAVPLAY_WAKEUP_TAG = "VoiceTimeSignal:TimeWavPlayWakeLock";
	final static String DEF_TIMEWAVTEST_WAKEUP_TAG = "VoiceTimeSignal:TimeWavTestWakeLock";

	//設定画面フラグメント番号
	final static int DEF_SETTINGSFRAGMENT_NO_VOICEENGINE = 1;
	/**
	 * Fragment numbers are 1, 2, 4, 5, 6, 8 and 9, with gaps at 3 and 7, so they cannot double as
	 * list positions.
	 */
	final static int DEF_SETTINGSFRAGMENT_NO_VOICETIMESIGNAL = 2;
	final static int DEF_SETTINGSFRAGMENT_NO_SPEAKTIMESCREENON = 4;
	final static int DEF_SETTINGSFRAGMENT_NO_SPEAKTIMEMEDIABUTTON = 5;
	final static int DEF_SETTINGSFRAGMENT_NO_SPEAKTIMEDEVICESHAKE = 6;
	final static int DEF_SETTINGSFRAGMENT_NO_ALARMOPTIONS = 8;
	final static int DEF_SETTINGSFRAGMENT_NO_OTHERS = 9;

	/**
	 * Shake level runs from 1 to 20; the offset of 6 maps the old initial 5 to the current initial
	 * 11.
	 */
	final static int DEF_DEVICE_SHAKELEVEL_MIN = 1;            //デバイス振動感度（最低）
	final static int DEF_DEVICE_SHAKELEVEL_MAX = 20;           //デバイス振動感度（最高）
	final static int DEF_DEVICE_SHAKELEVEL_OFFSET_FROMOLDVER = 6;           //デバイス振動感度（旧バージョンからのオフセット）

	//時報音ファイルアップデート状態
	final static int DEF_TIMEWAVUPDATE_NO = 0;
	/**
	 * Three-state update flag, 0 no, 1 waiting, 2 yes, with a 100 ms interval named for the
	 * waiting state.
	 */
	final static int DEF_TIMEWAVUPDATE_WAITING = 1;
	final static int DEF_TIMEWAVUPDATE_YES = 2;
	final static long DEF_TIMEWAVUPDATE_WAIT_INTERVAL = 100;

	//音声エンジン種別
	final static int DEF_VOICEENGINE_TYPE_APPBUILTINVOICE = 0;
	/**
	 * Engine types are 0 built-in and 1 OS engine; schedule types 26 and 27 name switches to each
	 * of them.
	 */
	final static int DEF_VOICEENGINE_TYPE_OSTTSENGINE = 1;

	//音声の間隔
	final static int DEF_VOICEINTERVAL_SHORTEST = 0;
	/**
	 * Interval steps are 0, then 100, then every 200 up to 900; the default interval 0 is the
	 * shortest.
	 */
	final static int DEF_VOICEINTERVAL_SHORT = 100;
	final static int DEF_VOICEINTERVAL_SLIGHTLYSHORT = 300;
	final static int DEF_VOICEINTERVAL_SLIGHTLYLONG = 500;
	final static int DEF_VOICEINTERVAL_LONG = 700;
	final static int DEF_VOICEINTERVAL_VERYLONG = 900;

	//アラームリストの文字色
	final static int DEF_LIST_TITLE_COLOR_ON = Color.WHITE;
	/**
	 * Color.DKGRAY is 0xFF444444, darker than the grey in the string default
	 * DEF_INITIAL_LIST_TITLE_COLOR_OFF.
	 */
	final static int DEF_LIST_TITLE_COLOR_OFF = Color.DKGRAY;

	/**
	 * Values are 1 time signal, 2 speak time and 3 alarm, which differs from declaration order.
	 */
	final static int DEF_PAGE_TIMESIGNAL = 1;
	final static int DEF_PAGE_ALARM = 3;
	final static int DEF_PAGE_SPEAKTIME = 2;

	/**
	 * Permission request codes are distinct, so a result callback, which gets the code back, can
	 * tell each request apart.
	 */
	final static int DEF_PERMISSIONS_REQUEST_CODE = 1000;
	final static int DEF_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1002;
	final static int DEF_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1003;
	final static int DEF_PERMISSIONS_REQUEST_SYSTEM_OVERLAY_WINDOW = 1005;
	final static int DEF_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 1006;
	final static int DEF_PERMISSIONS_REQUEST_SCHEDULEEXACTALARM = 1007;

	final static String EVENT_SOUNDPLAY_SAMPLE = "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUNDPLAY_SAMPLE";

	///////////////0の読み方
	final static int DEF_ZEROPRONUNCIATION_REI = 0;
	final static int DEF_ZEROPRONUNCIATION_ZERO = 1;

	/**
	 * 0 is voice and 1 is minutes repeater; every notice-method default above is 0.
	 */
	final static int DEF_NOTICEMETHOD_VOICE = 0;
	final static int DEF_NOTICEMETHOD_MINUTESREPEATER = 1;

	///////////////スケジュール種別
	final static int DEF_SCHEDULE_TYPE_NOTSELECTED = -1;
	/**
	 * From 2 upward the timer types pair as even on and odd off: 2/3 time signal, 4/5 screen-on
	 * speak time, 6/7 media button and 8/9 device shake. -1 marks that no type is chosen, and 1 is
	 * the voice timer.
	 */
	final static int DEF_SCHEDULE_TYPE_VOICE_TIMER = 1;
	final static int DEF_SCHEDULE_TYPE_TIMESIGNAL_ONTIMER = 2;
	final static int DEF_SCHEDULE_TYPE_TIMESIGNAL_OFFTIMER = 3;
	final static int DEF_SCHEDULE_TYPE_SPEAKTIME_SO_ONTIMER = 4;
	final static int DEF_SCHEDULE_TYPE_SPEAKTIME_SO_OFFTIMER = 5;
	final static int DEF_SCHEDULE_TYPE_SPEAKTIME_MB_ONTIMER = 6;
	final static int DEF_SCHEDULE_TYPE_SPEAKTIME_MB_OFFTIMER = 7;
	final static int DEF_SCHEDULE_TYPE_SPEAKTIME_DS_ONTIMER = 8;
	final static int DEF_SCHEDULE_TYPE_SPEAKTIME_DS_OFFTIMER = 9;

	//音声エンジン切り替えスケジュール
	final static int DEF_SCHEDULE_TYPE_C_VOICEENGINE_APPBUILTINVOICE = 26;
	final static int DEF_SCHEDULE_TYPE_C_VOICEENGINE_OSTTSENGINE = 27;

	/**
	 * Codes 101 to 111 are not android.view.KeyEvent key codes, where play/pause is 85 and headset
	 * hook 79, so a key event needs mapping before it is compared with these.
	 */
	final static int DEF_MEDIABUTTON_CODE_HEADSETHOOK = 101;
	final static int DEF_MEDIABUTTON_CODE_FASTFORWARD = 102;
	final static int DEF_MEDIABUTTON_CODE_REWIND = 103;
	final static int DEF_MEDIABUTTON_CODE_NEXT = 104;
	final static int DEF_MEDIABUTTON_CODE_PREVIOUS = 105;
	final static int DEF_MEDIABUTTON_CODE_PLAYPAUSE = 106;
	final static int DEF_MEDIABUTTON_CODE_STOP = 107;
	final static int DEF_MEDIABUTTON_CODE_MUTE = 108;
	final static int DEF_MEDIABUTTON_CODE_POWER = 109;
	final static int DEF_MEDIABUTTON_CODE_VOLDOWN = 110;
	final static int DEF_MEDIABUTTON_CODE_VOLUP = 111;

	/**
	 * Tail codes run from 0 to 5, with 0 meaning no tail.
	 */
	final static int DEF_TAIL_CODE_NONE = 0;
	final static int DEF_TAIL_CODE_DAYO = 1;
	final static int DEF_TAIL_CODE_DEESU = 2;
	final static int DEF_TAIL_CODE_DESU01 = 3;
	final static int DEF_TAIL_CODE_DESU02 = 4;
	final static int DEF_TAIL_CODE_DESHITA = 5;

	final static String DEF_TIMESIGNAL_WAKEUP_TAG = "VoiceTimeSignal:TimeSignalWakeLock";
	final static String DEF_SERVICE_WAKEUP_TAG = "VoiceTimeSignal:ServiceWakeLock";
	/**
	 * Request codes are distinct. PendingIntent identity includes the request code, so
	 * PendingIntents whose intents are otherwise equal but whose codes differ stay separate and
	 * neither overwrites the other.
	 */
	final static int DEF_PI_REQUESTCODE_TIMESIGNAL_ALARM = 1000;             //音声時報用アラーム
	final static int DEF_PI_REQUESTCODE_TIMER_COUNTDOWN_NOTIFY = 3000;        //タイマー通知用アラーム
	final static int DEF_PI_REQUESTCODE_TIMER_SCHEDULE = 2000;                //タイマースケジュール用
	final static int DEF_PI_REQUESTCODE_KITCHENTIMER_TIMEUP = 6000;                //タイマー用
	final static int DEF_PI_REQUESTCODE_KITCHENTIMER_NOTICE = 7000;                //タイマー用
	final static int DEF_PI_REQUESTCODE_KITCHENTIMER_ELAPS = 8000;                //タイマー用
	final static int DEF_PI_REQUESTCODE_ALARM_ALARM = 4000;                //アラーム処理時のＰｉ
	final static int DEF_PI_REQUESTCODE_ALARM_STOP = 9000;                //アラーム停止時のＰｉ
	final static int DEF_PI_REQUESTCODE_SOUND_STOP_BY_NOTIFY = 5000;
	final static int DEF_PI_REQUESTCODE_SERVICE_START_FROM_WIDGET = 10000;
	final static int DEF_PI_REQUESTCODE_MEDIABUTTON_EVENTRCVR = 11000;

	/**
	 * These names and DEF_ALARMMANAGER_CLASSNAME match the public android.app.AlarmManager class
	 * and its setAlarmClock, setExact and setExactAndAllowWhileIdle methods letter for letter. Any
	 * lookup by name depends on that exact spelling.
	 */
	final static String DEF_SETALARMCLOCK_METHODNAME = "setAlarmClock";
	final static String DEF_SETEXACT_METHODNAME = "setExact";
	final static String DEF_SETEXACTANDALLOWWHILEIDLE_METHODNAME = "setExactAndAllowWhileIdle";

	/**
	 * If this is passed to getSharedPreferences, renaming it points reads at a different, empty
	 * file.
	 */
	final static String VOICETIMESIGNAL_PREFS = "VoiceTimeSignal_Pref";                 //設定保存プリファレンス名
	final static String PREFKEY_VOICETIMESIGNAL = "Pref_VoiceTimeSignal";                 //プレファレンスキー名、スピーク・タイムシグナル（保存するか）
	final static String PREFKEY_TIMEFORMAT = "Pref_TimeFormat";                 //プレファレンスキー名、時刻形式
	final static String PREFKEY_SPEAKWHILEUSINGPHONE = "Pref_SpeakWhileUsingPhone";                 //プレファレンスキー名、通話中の読み上げ
	final static String PREFKEY_VOICEPITCH = "Pref_VoicePitch";                 //プレファレンスキー名、スピーク・ピッチ
	final static String PREFKEY_VOICERATE = "Pref_VoiceRate";                 //プレファレンスキー名、スピーク・レート
	final static String PREFKEY_VOICEINTERVAL = "Pref_VoiceInterval";                 //プレファレンスキー名、スピーク・インターバル
	final static String PREFKEY_SPEAKCHOUDOVOICE = "Pref_SpeakChoudoVoice";                 //プレファレンスキー名、スピーク・ちょうどの場合の音声再生
	final static String PREFKEY_ZEROORTWELVE = "Pref_ZeroOrTwelve";                 //プレファレンスキー名、0時か12時か
	final static String PREFKEY_ZEROPRONUNCIATION = "Pref_ZeroPronunciation";                 //プレファレンスキー名、0の読み方
	final static String PREFKEY_VOICEENGINE = "Pref_VoiceEngine";                 //プレファレンスキー名、音声エンジン
	final static String PREFKEY_TIMESIGNAL_30MINSOUND = "Pref_TimeSignal_30minsound";                 //プレファレンスキー名、スピーク・タイムシグナル（３０分のとき、00分とは変えるか）
	final static String PREFKEY_TIMESIGNAL_TAIL = "Pref_TimeSignal_Tail";                 //プレファレンスキー名、スピーク・テールの音選択
	final static String PREFKEY_TIMESIGNAL_SOUNDCOUNT = "Pref_TimeSignal_SoundCount";                 //プレファレンスキー名、スピーク・音声再生回数を時間回数にするかどうか（時報）
	final static String PREFKEY_TIMESIGNAL_SOUND = "Pref_TimeSignal_Sound";                 //プレファレンスキー名、時報音選択
	final static String PREFKEY_TIMESIGNAL_LEDCOLOR = "Pref_TimeSignal_LedColor";                 //プレファレンスキー名、LED色
	final static String PREFKEY_TIMESIGNAL_LEDCOLOR30 = "Pref_TimeSignal_LedColor30";                 //プレファレンスキー名、LED色（30分）
	final static String PREFKEY_TIMESIGNAL_SHOWCLOCK = "Pref_TimeSignal_ShowClock";		   //プレファレンスキー名、時計を表示するか
	final static String PREFKEY_TIMESIGNAL_LED30 = "Pref_TimeSignal_Led30";
	final static String PREFKEY_TIMESIGNAL_SHOWCLOCK30 = "Pref_TimeSignal_ShowClock30";		   //プレファレンスキー名、時計を表示するか
	final static String PREFKEY_TIMESIGNAL_LED = "Pref_TimeSignal_Led";
	final static String PREFKEY_TIMESIGNAL_SCRTURNON30 = "Pref_TimeSignal_ScrTurnOn30";
	final static String PREFKEY_TIMESIGNAL_30PRONUNCIATION = "Pref_TimeSignal_30pronunciation";
	final static String PREFKEY_SPEAKTIMEATALARMSTOP = "Pref_SpeakTimeAtAlarmStop";
	final static String PREFKEY_SPEAKTIMEATSCREENON = "Pref_SpeakTimeAtScreenOn";
	final static String PREFKEY_SPEAKTIMEBYMEDIABUTTON = "Pref_SpeakTimeByMediaButton";
	final static String PREFKEY_SPEAKTIMEBYDEVICESHAKE = "Pref_SpeakTimeByDeviceShake";
	final static String PREFKEY_TIMESIGNAL_SCRTURNON = "Pref_TimeSignal_ScrTurnOn";
	/**
	 * Keys ending in an underscore are prefixes that take a suffix; appending 3 to the on/off
	 * header, for example, gives Pref_Schedule_onoff_3.
	 */
	final static String PREFKEY_SCHEDULE_ENABLE_NAME_HEADER = "Pref_Schedule_Enable_Name_";    //プレファレンスキー名ヘッダー、スケジュール名を読み上げるかどうか
	final static String PREFKEY_SCHEDULE_NAME_HEADER = "Pref_Schedule_ScheuldeName_";    //プレファレンスキー名ヘッダー、スケジュールのタイトル
	final static String PREFKEY_SCHEDULE_ONOFF_HEADER = "Pref_Schedule_onoff_";       //プレファレンスキー名ヘッダー 、スケジュール有効・無効
	final static String PREFKEY_SCHEDULE_TYPE_HEADER = "Pref_Schedule_type_";       //プレファレンスキー名ヘッダー 、スケジュール種別
	final static String PREFKEY_SCHEDULE_HOUR_HEADER = "Pref_Schedule_hour_";       //プレファレンスキー名ヘッダースケジュール（時）
	final static String PREFKEY_SCHEDULE_MINUTE_HEADER = "Pref_Schedule_minute_";       //プレファレンスキー名ヘッダースケジュール（分）
	final static String PREFKEY_SCHEDULE_RINGNOTIFICATION_HEADER = "Pref_Schedule_RingNotification_";
	final static String PREFKEY_SCHEDULE_NOTIFICATIONVOLUME_HEADER = "Pref_Schedule_NotificationVolume_";
	final static String PREFKEY_SCHEDULE_SETNOTIFICATIONVOL_HEADER = "Pref_Schedule_SetNotificationVol_";
	final static String PREFKEY_SCHEDULE_NOTIFICATIONSOUND_HEADER = "Pref_Schedule_NotificationSound_";
	final static String PREFKEY_SCHEDULE_VOICETIMER_COUNT_HEADER = "Pref_Schedule_VoiceTimer_Count_";
	final static String PREFKEY_SCHEDULE_VOICETIMER_SOUND_HEADER = "Pref_Schedule_VoiceTimer_Sound_";
	final static String PREFKEY_SCHEDULE_VOICETIMER_VOL_HEADER = "Pref_Schedule_VoiceTimer_Volume_";
	final static String PREFKEY_SCHEDULE_VOICETIMER_SETV_HEADER = "Pref_Schedule_VoiceTimer_SetVol_";
	final static String PREFKEY_SCHEDULE_MON_HEADER = "Pref_Schedule_mon_";  //プレファレンスキー名ヘッダー、スケジュール（月曜日）
	final static String PREFKEY_SCHEDULE_TUE_HEADER = "Pref_Schedule_tue_";  //プレファレンスキー名ヘッダー、スケジュール（火曜日）
	final static String PREFKEY_SCHEDULE_WED_HEADER = "Pref_Schedule_wed_";  //プレファレンスキー名ヘッダー、スケジュール（水曜日）
	final static String PREFKEY_SCHEDULE_THU_HEADER = "Pref_Schedule_thu_";  //プレファレンスキー名ヘッダー、スケジュール（木曜日）
	final static String PREFKEY_SCHEDULE_FRI_HEADER = "Pref_Schedule_fri_";//プレファレンスキー名ヘッダー、スケジュール（金曜日）
	final static String PREFKEY_SCHEDULE_SAT_HEADER = "Pref_Schedule_sat_";//プレファレンスキー名ヘッダー、スケジュール（土曜日）
	final static String PREFKEY_SCHEDULE_SUN_HEADER = "Pref_Schedule_sun_";//プレファレンスキー名ヘッダー、スケジュール（日曜日）
	final static String PREFKEY_SCHEDULE_HOLIDAY_HEADER = "Pref_Schedule_holiday_";//プレファレンスキー名ヘッダー、スケジュール（祝日）
	final static String PREFKEY_SCHEDULE_EXHOLIDAY_HEADER = "Pref_Schedule_exholiday_";//プレファレンスキー名ヘッダー、スケジュール（祝日以外）

	/**
	 * Keys marked OLD pair by name with the DEF_OLD_INITIAL_* defaults above.
	 */
	final static String PREFKEY_OLD_SPEAKEVENSILENTMODE = "Pref_SpeakEvenSilentMode";  //プレファレンスキー名、サイレントモードでも読み上げるか（旧）
	final static String PREFKEY_COLORCODE_TIMERSCHEDULELIST_ON = "Pref_ColorCode_TimerScheduleList_On";  //プレファレンスキー名ヘッダー、オンタイマーリストカラー
	final static String PREFKEY_COLORCODE_TIMERSCHEDULELIST_OFF = "Pref_ColorCode_TimerScheduleList_Off";  //プレファレンスキー名ヘッダー、オフタイマーリストカラー
	final static String PREFKEY_COLORCODE_ALARMLIST_ON = "Pref_ColorCode_AlarmList_On";  //プレファレンスキー名ヘッダー、オンアラームリストカラー
	final static String PREFKEY_COLORCODE_ALARMLIST_OFF = "Pref_ColorCode_AlarmList_Off";  //プレファレンスキー名ヘッダー、オフアラームリストカラー

	final static String PREFKEY_DISPLAY_PAGE = "Pref_Display_Page";
	final static String PREFKEY_OLD_SPEAKTIMEOFFTIMER_HOUR = "Pref_SpeakTimeOffTimer_hour";  //プレファレンスキー名キー、スピーク・タイマー（オフタイマー時）
	final static String PREFKEY_OLD_SPEAKTIMEOFFTIMER_MINUTE = "Pref_SpeakTimeOffTimer_minute";  //プレファレンスキー名キー、スピーク・タイマー（オフタイマー時）
	final static String PREFKEY_OLD_TIMESIGNALOFFTIMER_HOUR = "Pref_TimeSignalOffTimer_hour";  //プレファレンスキー名キー、タイムシグナル・タイマー（オフタイマー時）
	final static String PREFKEY_OLD_TIMESIGNALOFFTIMER_MINUTE = "Pref_TimeSignalOffTimer_minute";  //プレファレンスキー名キー、タイムシグナル・タイマー（オフタイマー時）
	final static String PREFKEY_OLD_SPEAKTIMEONTIMER_HOUR = "Pref_SpeakTimeOnTimer_hour";  //プレファレンスキー名キー、スピーク・タイマー（オンタイマー時）
	final static String PREFKEY_OLD_SPEAKTIMEONTIMER_MINUTE = "Pref_SpeakTimeOnTimer_minute";  //プレファレンスキー名キー、スピーク・タイマー（オンタイマー時）
	final static String PREFKEY_OLD_TIMESIGNALONTIMER_HOUR = "Pref_TimeSignalOnTimer_hour";  //プレファレンスキー名キー、タイムシグナル・タイマー（オンタイマー時）
	final static String PREFKEY_OLD_TIMESIGNALONTIMER_MINUTE = "Pref_TimeSignalOnTimer_minute";  //プレファレンスキー名キー、タイムシグナル・タイマー（オンタイマー時）

	final static String PREFKEY_OLD_TIMESIGNALONTIMER = "Pref_TimeSignalOnTimer";  //プレファレンスキー名キー、タイムシグナル・タイマー（オンタイマー時）
	final static String PREFKEY_OLD_TIMESIGNALOFFTIMER = "Pref_TimeSignalOffTimer";  //プレファレンスキー名キー、タイムシグナル・タイマー（オフタイマー時）
	final static String PREFKEY_OLD_SPEAKTIMEONTIMER = "Pref_SpeakTimeOnTimer";  //プレファレンスキー名キー、スピーク・タイマー（オンタイマー時）
	final static String PREFKEY_OLD_SPEAKTIMEOFFTIMER = "Pref_SpeakTimeOffTimer";  //プレファレンスキー名キー、スピーク・タイマー（オフタイマー時）
	final static String PREFKEY_SPEAKTIME_PUSHBUTTON_NOTICEMETHOD = "Pref_SpeakTime_PushButton_NoticeMethod";
	final static String PREFKEY_SPEAKTIME_VOLUMECONTROL = "Pref_SpeakTime_VolumeControl";
	final static String PREFKEY_SPEAKTIME_AS_VOLUMECONTROL = "Pref_SpeakTime_As_VolumeControl";
	final static String PREFKEY_SPEAKTIME_DS_VOLUMECONTROL = "Pref_SpeakTime_Ds_VolumeControl";
	final static String PREFKEY_SPEAKTIME_DS_SHOWCLOCK = "Pref_SpeakTime_Ds_ShowClock";
	final static String PREFKEY_SPEAKTIME_DS_SETVOLUME = "Pref_SpeakTime_Ds_SetVolume";
	final static String PREFKEY_SPEAKTIME_SHOWCLOCK = "Pref_SpeakTime_ShowClock";
	final static String PREFKEY_TIMESIGNAL_SETVOLUME = "Pref_TimeSignal_SetVolume";
	final static String PREFKEY_SPEAKTIME_SETVOLUME = "Pref_SpeakTime_SetVolume";
	final static String PREFKEY_SPEAKTIME_PUSHBUTTON_TAIL = "Pref_SpeakTime_PushButton_Tail";
	final static String PREFKEY_SPEAKTIME_MB_BUTTONCODE = "Pref_SpeakTime_Mb_ButtonCode";
	final static String PREFKEY_SPEAKTIME_DS_NOTICEMETHOD = "Pref_SpeakTime_Ds_NoticeMethod";
	final static String PREFKEY_SPEAKTIME_AS_SETVOLUME = "Pref_SpeakTime_As_SetVolume";
	final static String PREFKEY_SPEAKTIME_MB_PRIORITY = "Pref_SpeakTime_Mb_Priority";
	final static String PREFKEY_SPEAKTIME_MB_VOLUMECONTROL = "Pref_SpeakTime_Mb_VolumeControl";
	final static String PREFKEY_SPEAKTIME_MB_SHOWCLOCK = "Pref_SpeakTime_Mb_ShowClock";
	final static String PREFKEY_SPEAKTIME_MB_SETVOLUME = "Pref_SpeakTime_Mb_SetVolume";
	final static String PREFKEY_SPEAKTIME_DS_SHAKELEVEL = "Pref_SpeakTime_Ds_ShakeLevel";
	final static String PREFKEY_SPEAKTIME_NOTICEMETHOD = "Pref_SpeakTime_NoticeMethod";
	final static String PREFKEY_TIMESIGNAL_VOLUMECONTROL = "Pref_TimeSignal_VolumeControl";
	final static String PREFKEY_SPEAKTIME_MB_TAIL = "Pref_SpeakTime_Mb_Tail";
	final static String PREFKEY_SPEAKTIME_AS_TAIL = "Pref_SpeakTime_As_Tail";
	final static String PREFKEY_SPEAKTIME_DS_TAIL = "Pref_SpeakTime_Ds_Tail";
	final static String PREFKEY_SPEAKTIME_TAIL = "Pref_SpeakTime_Tail";
	final static String PREFKEY_SPEAKTIME_MB_HEADSETPLUG = "Pref_SpeakTime_Mb_HeadsetPlug";
	final static String PREFKEY_SPEAKTIME_MB_NOTICEMETHOD = "Pref_SpeakTime_Mb_NoticeMethod";
	final static String PREFKEY_MUSICVOL_ADJUST = "Pref_MusicVol_Adjust";                               //プレファレンスキー名キー、ミュージック音量調整
	/**
	 * The 0 and 1 in this key's note equal DEF_ALARMSTREAM_MEDIA and DEF_ALARMSTREAM_ALARM.
	 */
	final static String PREFKEY_ALARMSTREAMTYPE = "Pref_AlarmStreamType";                               //音再生タイプ（0...music 1...alarm）
	final static String PREFKEY_ANDROIDM_NOTSHOW_IGNORE_DOZEMODE = "Pref_androidM_NotShowIgnoreDozeMode";
	final static String PREFKEY_SNOOZE_BY_VOLUMEKEY = "Pref_SnoozeByVolumekey";      //Pref Key Name スヌーズボリュームキー押下による解除許可
	final static String PREFKEY_SNOOZE_BY_BACKKEY = "Pref_SnoozeByBackkey";      //Pref Key Name スヌーズバックキー押下による解除許可
	final static String PREFKEY_SNOOZE_BY_MENUKEY = "Pref_SnoozeByMenukey";      //Pref Key Name スヌーズメニューキー押下による解除許可
	final static String PREFKEY_SNOOZE_BY_SCREENFLASH = "Pref_SnoozeByScreenFlash";      //Pref Key Name スヌーズ画面フラッシュ
	final static String PREFKEY_ALARM_SNOOZE_HEADER = "Pref_Alarm_snooze_";           //プレファレンスキー名ヘッダー、スヌーズ設定
	final static String PREFKEY_ALARM_SNOOZETIME_HEADER = "Pref_Alarm_snoozetime_";       //プレファレンスキー名ヘッダー、スヌーズ時間
	final static String PREFKEY_ALARM_LEDCOLOR_HEADER = "Pref_Alarm_ledcolor_";           //プレファレンスキー名ヘッダー、LED色
	final static String PREFKEY_ALARM_USESLIDERBARTOSTOP_HEADER = "Pref_Alarm_usesliderbartostop_";       //プレファレンスキー名ヘッダー、スライダーバー使用有無
	final static String PREFKEY_ALARMEVENSILENTMODE = "Pref_AlarmEvenSilentMode";  //プレファレンスキー名、サイレントモードでもアラームを鳴らすか
	final static String PREFKEY_ALARM_INTERVALCODE_HEADER = "Pref_Alarm_intervalcode_";       //アラーム音インターバルコードキーヘッダー
	final static String PREFKEY_ALARM_ONOFF_HEADER = "Pref_Alarm_onoff_";       //プレファレンスキー名ヘッダー 、アラーム有効・無効
	final static String PREFKEY_ALARM_ALARMNAME_HEADER = "Pref_Alarm_alarmname_";    //プレファレンスキー名ヘッダー、アラームのタイトル
	final static String PREFKEY_ALARM_ENABLE_ALARMNAME_HEADER = "Pref_Alarm_enable_alarmname_";    //プレファレンスキー名ヘッダー、アラームのタイトルを読み上げるかどうか
	final static String PREFKEY_ALARM_HOUR_HEADER = "Pref_Alarm_hour_";       //プレファレンスキー名ヘッダーアラーム（時）
	final static String PREFKEY_ALARM_MINUTE_HEADER = "Pref_Alarm_minute_";       //プレファレンスキー名ヘッダーアラーム（分）
	final static String PREFKEY_ALARM_SOUND_HEADER = "Pref_Alarm_sound_";           //Preference Key Name Alarm Sound
	final static String PREFKEY_ALARM_VOLUME_HEADER = "Pref_Alarm_volume_";           //Preference Key Name Alarm Volume
	final static String PREFKEY_ALARM_VIBRATE_HEADER = "Pref_Alarm_vibrate_";           //Preference Key Name Alarm Vibrate
	final static String PREFKEY_ALARM_LEDLIGHT_HEADER = "Pref_Alarm_ledlight_";           //Preference Key Name Alarm LED
	final static String PREFKEY_ALARM_FADEIN_HEADER = "Pref_Alarm_fadein_";           //Preference Key Name Alarm Fade-in
	final static String PREFKEY_ALARM_FADEINSPEED_HEADER = "Pref_Alarm_fadeinspeed_";           //Preference Key Name Alarm Fade-in Speed
	final static String PREFKEY_ALARM_MON_HEADER = "Pref_Alarm_mon_";  //プレファレンスキー名ヘッダー、アラーム（月曜日）
	final static String PREFKEY_ALARM_TUE_HEADER = "Pref_Alarm_tue_";  //プレファレンスキー名ヘッダー、アラーム（火曜日）
	final static String PREFKEY_ALARM_WED_HEADER = "Pref_Alarm_wed_";  //プレファレンスキー名ヘッダー、アラーム（水曜日）
	final static String PREFKEY_ALARM_THU_HEADER = "Pref_Alarm_thu_";  //プレファレンスキー名ヘッダー、アラーム（木曜日）
	final static String PREFKEY_ALARM_FRI_HEADER = "Pref_Alarm_fri_";//プレファレンスキー名ヘッダー、アラーム（金曜日）
	final static String PREFKEY_ALARM_SAT_HEADER = "Pref_Alarm_sat_";//プレファレンスキー名ヘッダー、アラーム（土曜日）
	final static String PREFKEY_ALARM_SUN_HEADER = "Pref_Alarm_sun_";//プレファレンスキー名ヘッダー、アラーム（日曜日）
	final static String PREFKEY_ALARM_HOLIDAY_HEADER = "Pref_Alarm_holiday_";//プレファレンスキー名ヘッダー、アラーム（祝日）
	final static String PREFKEY_ALARM_EXHOLIDAY_HEADER = "Pref_Alarm_exholiday_";//プレファレンスキー名ヘッダー、アラーム（祝日以外）
	final static String PREFKEY_ALARM_HOLIDAYLOCALE = "Pref_Alarm_holidaylocale";  //プレファレンスキー名ヘッダー、アラーム
	final static String PREFKEY_AUDIOFOCUS = "Pref_AudioFocus";       //音声再生時にオーディオフォーカスを要求するか
	final static String PREFKEY_VIB_ON_VIBMODE = "Pref_Vib_On_VibMode";       //バイブレーションモードの時にバイブさせるか
	final static String PREFKEY_PRODUCT_VERSIONCODE = "Pref_product_versioncode";       //前回のバージョンコード
	final static String PREFKEY_SPEAKCODEINSILENTMODE = "Pref_SpeakCodeInSilentMode";  //サイレントモードで時報を鳴らすかチェック
	final static String PREFKEY_VOICEENGINE_PKGNAME = "Pref_VoiceEngine_PkgName";
	final static String PREFKEY_VOICEENGINE_VOICENAME = "Pref_VoiceEngine_VoiceName";
	final static String PREFKEY_SHOWCLOCK_TIME = "Pref_ShowClock_Time";
	final static String PREFKEY_SHOWCLOCK_TRANSPARENCY = "Pref_ShowClock_Transparency";
	final static String PREFKEY_TIMESIGNAL_STOPBYSCREENONOFF = "Pref_TimeSignal_StopByScreenOnOff";
	final static String PREFKEY_TIMESIGNAL_SHOWNOTIFICATION = "Pref_TimeSignal_ShowNotification";
	final static String PREFKEY_TIMESIGNAL_SPEAKHALFHOUR = "Pref_TimeSignal_SpeakHalfHour";
	final static String PREFKEY_TIMESIGNAL_PRE3SEC = "Pref_TimeSignal_Pre3Sec";
	final static String PREFKEY_TIMESIGNAL_SPECIFY30MINSOUND = "Pref_TimeSignal_Specify30minsound";
	final static String PREFKEY_TEMP_TTSENGINE_AVAILABLE = "Pref_Temp_TTSEngine_Available";
	////////////////////////////////////////////////////////////////////////////////

	private Context mContext = null;
	/**
	 * Created once in onCreate and reused for every menu navigation; the receiver, onPause and
	 * both Start methods read it.
	 */
	private ProgressFragment mWaitProgressDialog = null;

	//待機スピナーの終了通知を受け取るレシーバー
	private BroadcastReceiver VoiceTimeSignalEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the action before acting, so any other broadcast reaching this receiver is
			// ignored. The dialog field is read when the broadcast arrives, not when the receiver
			// was built.
			if (EVENT_FINISH_WAITSPINNER.equals(intent.getAction())) {
				VoiceTimeSignalLib.DismissSpinnerDialog(VoiceTimeSignal.this.mWaitProgressDialog);
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		// checkAppReplacingState runs before setContentView because inflating the layout needs
		// resources; if they are missing, the process is killed and nothing below runs.
		super.onCreate(bundle);
		checkAppReplacingState();
		setContentView(R.layout.layout_main);
		// mContext is set here and used by every later call in the class, so no method reading it
		// can run correctly before onCreate reaches this point.
		mContext = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction(EVENT_FINISH_WAITSPINNER);
		// Registration comes first and the dialog is created on the next line; the receiver reads
		// mWaitProgressDialog only when a broadcast comes in.
		VoiceTimeSignalLib.MyRegisterReceiver(mContext, VoiceTimeSignalEventReceiver, filter);
		mWaitProgressDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);

		//サービス起動
		Intent intent = new Intent(mContext, VoiceTimeSignalService.class);
		// The trigger extra tells the service that the start came from this activity, and the
		// NORMAL data URI keeps this intent distinct from those carrying the time-signal start
		// URIs.
		intent.putExtra(PARAM_SERVICE_TRIGGER, DEF_SERVICETRIGGER_FROMACTIVITY);
		intent.setData(Uri.parse(DEF_SERVICE_START_FOR_NORMAL));
		// API 26 and later restrict starting services from the background, so
		// startForegroundService is used there; the service must then call startForeground within
		// a short time, or the system stops it with an error. Older versions use plain
		// startService.
		if (Build.VERSION.SDK_INT >= 26) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy pairs with the registration in onCreate;
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered
		// with this context.
		unregisterReceiver(VoiceTimeSignalEventReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Every resume, not only the first, calls SpeakSilenceToResetMediaSession with this
		// context before super.onResume.
		VoiceTimeSignalLib.SpeakSilenceToResetMediaSession(mContext);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// When the spinner is still up, as it is just after a menu item starts another screen,
		// pause first calls WaitForAWhileForWaitDialog; otherwise it goes straight to
		// super.onPause.
		if (mWaitProgressDialog != null && mWaitProgressDialog.isShowing()) {
			VoiceTimeSignalLib.WaitForAWhileForWaitDialog();
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates menu_main, whose menu_settings and menu_timerschedule items are handled in
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Both handled items still return the result of super.onOptionsItemSelected, and any other
		// id goes straight to it.
		if (itemId == R.id.menu_settings) {
			StartSettingActivity();
		} else if (itemId == R.id.menu_timerschedule) {
			StartTimerScheduleActivity();
		}
		return super.onOptionsItemSelected(item);
	}

	//アプリ更新中などでリソースが取得できない場合はプロセスを終了する
	private void checkAppReplacingState() {
		// killProcess on its own pid ends the process at once, so onCreate does not go on to
		// inflate the layout.
		if (getResources() == null) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void StartSettingActivity() {
		// The spinner is shown before the new screen starts and is dismissed only when the
		// EVENT_FINISH_WAITSPINNER broadcast reaches VoiceTimeSignalEventReceiver.
		VoiceTimeSignalLib.ShowSpinnerDialog(this, mWaitProgressDialog);
		startActivity(new Intent(mContext, Activity_Settings_Main.class));
	}

	private void StartTimerScheduleActivity() {
		// Same spinner-then-start order as StartSettingActivity, here for the timer schedule list.
		VoiceTimeSignalLib.ShowSpinnerDialog(this, mWaitProgressDialog);
		startActivity(new Intent(mContext, Activity_TimerScheduleList.class));
	}
}
