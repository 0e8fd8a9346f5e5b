package jp.gr.java_conf.matchama.VoiceTimeSignal;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import java.lang.reflect.Method;

public class VoiceTimeSignalService extends Service {
    private Context mContext = null;

    private boolean mbSpeakTimeByMediaButton = false;
    private boolean mbSpeakTimeByDeviceShake = false;

    private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;
    private int mRingerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Guards mPhoneState and the two speak flags, which the phone state listener and other
     * callbacks write from outside onDestroy.
     */
    private Object mParameterLockObject = new Object();

    private AccelerometerSensorListener mAccelerometerSensorListener = null;

    private Handler mHandler = null;
    private Runnable mEraseClockRunnable = null;
    private Handler mEraseAnalogClockHandler = null;

    // startForeground()用
    private NotificationManager mNM = null;

    private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class};
    private Method mSetForeground = null;
    private Method mStartForeground = null;
    private Method mStopForeground = null;

    private static ComponentName mRemoteControlResponder = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // サービス起動のためにCPUパワーONにする(解除は完了時)
        PowerManager.WakeLock onCreateWakeLock  = LocalWakeLockCPUPowerOn(getApplicationContext(),
            "VoiceTimeSignal-ServiceWakeLock", false);

        mContext = this;
        mHandler = new Handler();

        // startForegroundやstopForegroundの準備
        boolean bGetForegroundMethodSuccess = false;
        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        try {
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
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_SETTING_CHANGED");
        eventfilter.addAction(Intent.ACTION_SCREEN_ON);
        eventfilter.addAction(Intent.ACTION_SCREEN_OFF);
        eventfilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        eventfilter.addAction(Intent.ACTION_DATE_CHANGED);
        eventfilter.addAction(Intent.ACTION_TIME_CHANGED);
        eventfilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_ALARM_TIMER_ONOFF");
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_SPEAKTIMEPUSHBUTTON_TAP");
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_START_TIMESIGNALSOUNDTEST");
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_STOP_TIMESIGNALSOUNDTEST");
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_SPEAKTIME_ONALARMSTOP");
        eventfilter.addAction(Intent.ACTION_HEADSET_PLUG);
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_SCHEDULE_TIMER_ONOFF");
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_DEVICE_SHAKEN");
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_SPEAKTIMEWIDGET_TAP");
        eventfilter.addAction("com.example.VoiceTimeSignal.EVENT_SOUNDPLAY_SAMPLE");
        eventfilter.addAction("android.media.RINGER_MODE_CHANGED");
        // Paired with unregisterReceiver in onDestroy, which must always run after this
        // registration.
        registerReceiver(ServiceEventReceiver, eventfilter);

        // 加速度センサーObjectをセットアップ
        mAccelerometerSensorListener = new AccelerometerSensorListener();

        SharedPreferences VoiceTimeSignalPref = getSharedPreferences(
            "VoiceTimeSignal_Pref", MODE_PRIVATE);

        // メディアボタンフォーカスの取得準備を行う
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            mRemoteControlResponder = new ComponentName(getPackageName(),
                RemoteControlReceiver.class.getName());
            InitializeRemoteControlRegistrationMethods();
        }

        // スリープ中でも動かすためAlarmManagerも準備
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            InitialAndroidMAlarmManager(getApplicationContext());
        } else if (android.os.Build.VERSION.SDK_INT >= 19) {
            InitialKitKatAlarmManager(getApplicationContext());
        }
        InitialScheduleTimerSet(getApplicationContext());

        // 電話アプリの状態を取得する
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The current call state is read before the listener is registered, so mPhoneState is
        // correct even before the first callback arrives.
        int iPhoneState = telephonyManager.getCallState();
        synchronized (mParameterLockObject) {
            mPhoneState = iPhoneState;
        }

        // 電話状態のイベントを登録する
        RegisterPhoneState();

        // 消音モード状態を取得する
        AudioManager AudioMan = (AudioManager)getSystemService(AUDIO_SERVICE);
        // If there is no AudioManager, the ringer mode stays at RINGER_MODE_NORMAL.
        if (AudioMan != null)   mRingerMode = AudioMan.getRingerMode();

        // 設定変換処理
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            int iVersionCode = VoiceTimeSignalPref.getInt("Pref_product_versioncode", 0);
            // A fresh install has no saved code and reads 0, so every conversion below runs on it
            // too. Each one fills in defaults when its old keys are missing.
            if (iVersionCode != pi.versionCode){
                // versioncode 220より前の場合、タイマー設定をスケジュールタイマーへ変換する
                if (iVersionCode < 220) ConvertPrefTimerToScheduleTimer();
                // versioncode 240の場合、システム音量からメディア音量への設定変換及び削除を行う
                if (iVersionCode == 240) {
                    ConvertVolumesFromSystemToMusic(getApplicationContext());
                    // 上記処理中に使用していた設定を削除する
                    VoiceTimeSignalPref.edit().remove("Pref_MusicVol_Adjust").commit();
                }
                // versioncode 312より前の場合、消音モード時再生の設定変換を行う
                if (iVersionCode < 312) {
                    ConvertSpeakEvenSilentMode();
                }
                // versioncode 314以下の場合、シェイク判定レベルの値を20段階へ変換
                if (iVersionCode <= 314) {
                    ConvertShakeLevelFrom10To20();
                }
                // 現在のversioncodeを保存する
                VoiceTimeSignalPref.edit().putInt("Pref_product_versioncode",
                        pi.versionCode).commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // アナログ時計消去用のRunnableとHandlerを準備する
        {
            // Created on the main thread in onCreate, so the handler runs HideAnalogClock on that
            // thread.
            mEraseClockRunnable = new Runnable() {
                @Override
                public void run() {
                    HideAnalogClock(mContext);
                }
            };
            mEraseAnalogClockHandler = new Handler();
        }

        LocalReleaseCPUPowerOn(onCreateWakeLock);
    }

    private void ConvertShakeLevelFrom10To20() {
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
                MODE_PRIVATE);
        int iShakeLevel = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_ShakeLevel",
                5);
        // Adds 6 to move the old scale onto 1..20: the default 5 becomes 11, and anything that
        // lands outside is clamped, so 15 becomes 20. It runs only once, because the saved version
        // code stops it from running again.
        iShakeLevel = iShakeLevel + 1+5;    // 20段階の値へ変換
        if (iShakeLevel < 1)                    iShakeLevel = 1;
        else if (iShakeLevel > 20)              iShakeLevel = 20;
        VoiceTimeSignalPref.edit().putInt("Pref_SpeakTime_Ds_ShakeLevel",
                iShakeLevel).commit();
    }

    private void ConvertVolumesFromSystemToMusic(Context context) {
        int iSystemMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_SYSTEM);
        int iMusicMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
        // An unknown stream maximum below 1 skips every volume conversion, which also prevents
        // dividing by zero. The caller still removes Pref_MusicVol_Adjust and saves the version,
        // so the conversion is not tried again.
        if (iSystemMax < 1 || iMusicMax < 1)      return;
        // 変換係数を計算する
        float fRatio = (float)iMusicMax/iSystemMax;

        SharedPreferences VoiceTimeSignalPref =
            getSharedPreferences("VoiceTimeSignal_Pref",
                MODE_PRIVATE);
        {
            // 時報音量: 変換を行う
            int iTimeSignalSetVolume = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SetVolume", 0);
            // A stored 0 or a missing value is left as it is, so only a volume that was actually
            // set gets scaled.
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
            String strKey = "Pref_Schedule_type_"+Integer.toString(iNumber);
            int iScheduleType = VoiceTimeSignalPref.getInt(strKey, -1);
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
     * Scales a volume by the ratio, rounds it and clamps it to iMin..iMax. With a system max of 7
     * and a music max of 15 (ratio about 2.14), a volume of 3 becomes 6 and a volume of 7 becomes
     * 15. Because iMin is 1, a nonzero volume never rounds down to 0.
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
     * Copies the four old on/off timers into schedule slots 0..3 as types 2, 3, 4 and 5,
     * overwriting whatever those slots held. Each put is committed separately.
     */
    private void ConvertPrefTimerToScheduleTimer() {
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
                MODE_PRIVATE);

        // 変換元の設定を読み込む
        boolean bTimeSignalOnTimer      = VoiceTimeSignalPref.getBoolean("Pref_TimeSignalOnTimer", false);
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
            String strScheduleNo = Integer.toString(iScheduleNo);
            String strKey;
            // スケジュール0～3へ直接保存する
            switch (iScheduleNo) {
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
            VoiceTimeSignalPref.edit().putBoolean(strKey, false).commit();
            strKey = "Pref_Schedule_exholiday_"+strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, false).commit();
        }
        // 変換元の設定を削除する
        VoiceTimeSignalPref.edit().remove("Pref_TimeSignalOnTimer").commit();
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
    private void ConvertSpeakEvenSilentMode() {
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref",
                MODE_PRIVATE);
        // 旧設定を取得
        boolean PrevbSpeakEvenSilentMode = VoiceTimeSignalPref.getBoolean("Pref_SpeakEvenSilentMode", false);
        // 旧設定から新設定へ変換
        int iMode = 0;
        // An old "speak even in silent mode" setting of true maps to mode 3, and false maps to
        // mode 0.
        if (PrevbSpeakEvenSilentMode)   iMode = 3;
        VoiceTimeSignalPref.edit().putInt("Pref_SpeakCodeInSilentMode", iMode).commit();
        // 旧設定を削除
        VoiceTimeSignalPref.edit().remove("Pref_SpeakEvenSilentMode").commit();
    }

    private void RegisterPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Every case falls through to default, so any state, including an unknown one, is
                // stored as it is. Acting on the state is left to playback.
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

    @Override
    public void onDestroy() {
        boolean bSpeakTimeByMediaButton,bSpeakTimeByDeviceShake;
        // The flags are copied under the lock and acted on outside it, so unregistering never runs
        // while the lock is held.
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
        // フォアグラウンド中止を試みる
        stopForegroundCompat(R.string.txt_foreground_service_started);

        super.onDestroy();
    }
}
