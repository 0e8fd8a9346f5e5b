package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Background service that plays time-signal, alarm and timer sounds and sample previews, holds
 * wake locks while doing so and registers for media-button and shake events.
 */
public class VoiceTimeSignalService extends Service {
    /** 設定パラメータ「時報テール」 */
    private int mTimeSignalTail = 3;
    /** 設定パラメータ「ﾁｬｲﾑ時半スピーク」 */
    private boolean mbTimeSignalSpeakHalfHour = false;
    /** 設定パラメータ「時刻音声モード」デフォルト：12 */
    private int mTimeFormat = 12;
    /** 設定パラメータ「マナーモード時の発声設定」 */
    private int mSpeakCodeInSilentMode = 0;
    /** 設定パラメータ「通話中にアナウンス有効」 */
    private boolean mbSpeakWhileUsingPhone = false;
    /** 設定パラメータ「時刻アナウンス時”０”発音モード」 */
    private int mZeroPronunciation = 0;
    /** Wave再生スレッド */
    private Thread mTimeWavPlayThread = null;
    /** Wave再生スレッド 同期ｵﾌﾞｼﾞｪｸﾄ */
    private Object mTimeWavPlayThreadLockObject = new Object();
    /** 電話状態  ０：アイドル １：呼び出し中 ２：通話中*/
    private int mPhoneState = android.telephony.TelephonyManager.CALL_STATE_IDLE;
    /** パラメータ用同期ｵﾌﾞｼﾞｪｸﾄ */
    private Object mParameterLockObject = new Object();
    /** 再生停止フラグ */
    private boolean mbPlayStopFlag = false;
    /** 再生停止フラグＯｂｊ */
    private Object mPlayStopFlagObject = new Object();

    /** 本体センサ */
    private SensorManager mSensorManager = null;
    /** 本体センサリスナー */
    private AccelerometerSensorListener mAccelerometerSensorListener = null;

    /** 時刻音声試験再生スレッド */
    private Thread mTimeWavTestThread = null;

    /** Wav再生 同期ｵﾌﾞｼﾞｪｸﾄ */
    private Object mPlayWav_LockObject = new Object();

    /**
     * サウンドサンプルの再生
     * @param context コンテキスト
     * @param iSoundCode サウンドコード
     */
    private void PlaySoundSample(Context context, int iSoundCode) {
        List<Integer> timeWavList = null;
        int iStreamType = AudioManager.STREAM_MUSIC;
        int iSpeakCodeInSilentMode;
        boolean bTimeSignalSpeakHalfHour;
        int iPhoneState;
        boolean bSpeakWhileUsingPhone;
        int iTimeFormat;
        int iTimeSignalTail;
        int iZeroPronunciation;

        // Copy every setting under one lock so this playback uses a consistent set of values,
        // without holding the lock during the long work that follows.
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
            // Sound codes: 1000 only reports random selection, 101–103 vibrate, 0–100 build a
            // time-signal sample, 1301–1305 announce the current time for alarms, and any other
            // code plays a single timer sound.
            if (iSoundCode == 1000) {
                // ランダム選択
                String strMessage = context.getResources().getString(R.string.msg_playsoundsample_randomselected);
                ShowMessage(strMessage, 1);
            } else if (iSoundCode >= 101 && iSoundCode <= 103) {
                // バイブレーション
                Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) {
                    long lVibTime;
                    // 101 vibrates for 800 ms, 102 for 400 ms, and any other code in range (103)
                    // for 200 ms.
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
                    sendSmaplePlayImageChange(true);
                    vib.vibrate(lVibTime);
                    sendSmaplePlayImageChange(false);
                }
            } else {
                if (iSoundCode >= 0 && iSoundCode < 101) {
                    // 次の時報時刻でサンプルを作成
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    int iHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int iMinute = calendar.get(Calendar.MINUTE);
                    int iAmPm = calendar.get(Calendar.AM_PM);
                    // The sample speaks the next signal time rather than the current time. With
                    // half-hour chimes, 10:15 becomes 10:30, 10:45 becomes 11:00, and 23:40 wraps
                    // to 0:00.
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
                        // Without half-hour chimes, an exact hour is kept and anything past it
                        // rounds up: 10:00 stays 10:00, 10:01 becomes 11:00, and 23:05 becomes 24,
                        // which wraps to 0.
                        if (iMinute > 0) {
                            iHour++;
                        }
                        if (iHour > 23) {
                            iHour = 0;
                        }
                        iMinute = 0;
                    }
                    timeWavList = CreateTimeSignalWavList(iSoundCode, iHour, iMinute, iAmPm, iTimeFormat,
                            iTimeSignalTail, 0, iZeroPronunciation, true);
                } else if (iSoundCode >= 1301 && iSoundCode <= 1305) {
                    // アラーム用 現在時刻アナウンス
                    boolean bJapaneseLocale = VoiceTimeSignalLib.isDefaultLocaleJapan();
                    timeWavList = VoiceTimeSignalLib.CreateNowTimeWavSoundTableForAlarm(iSoundCode, timeWavList,
                            iTimeFormat, bJapaneseLocale, iZeroPronunciation);
                } else {
                    // タイマー音
                    int iSoundResouce = VoiceTimeSignalLib.getVoiceTimerSoundResource(context, iSoundCode);
                    timeWavList = new ArrayList<Integer>();
                    timeWavList.clear();
                    timeWavList.add(Integer.valueOf(iSoundResouce));
                }

                // A null or empty list plays nothing and shows no message.
                if (timeWavList != null && timeWavList.size() >= 1) {
                    AudioManager AudioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (AudioMan == null) {
                        String strMessage = context.getResources().getString(R.string.msg_AudioNotSupport);
                        ShowMessage(strMessage, 1);
                    } else {
                        // マナーモード時の発声判定
                        int iSilentMode = AudioMan.getRingerMode();
                        // In vibrate mode, playback goes ahead only for silent-mode codes 1 and 3.
                        // In silent mode, only code 3 plays. In every other case the message is
                        // shown and the method returns before any thread is started.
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

                        int iVolume = -1;
                        int iCurSystemVolume = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);
                        // A zero volume only produces a notice; playback still starts.
                        if (iCurSystemVolume == 0) {
                            String strMessage = getString(R.string.msg_CurretVolume_Zero);
                            ShowMessage(strMessage, 0);
                        }

                        // Clear any earlier stop request first, so a stop left over from a
                        // previous playback does not end this one immediately.
                        synchronized (mPlayStopFlagObject) {
                            mbPlayStopFlag = false;
                        }

                        // The worker gets its own copy because timeWavList is cleared right after
                        // the thread starts. The worker clears this copy when it finishes.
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
                                // Gives this new worker thread a Looper. prepare may be called
                                // only once per thread, which holds here because each sample gets
                                // a fresh thread.
                                Looper.prepare();
                                // Serializes sample playbacks: a second sample waits here until
                                // the first one has finished and released its wake lock.
                                synchronized (mPlayWav_LockObject) {
                                    // A partial wake lock (bScreen false) keeps the CPU running
                                    // until playback ends. The lock is released only after the
                                    // image is switched back.
                                    PowerManager.WakeLock TimeWavTestWakeLock = LocalWakeLockCPUPowerOn(fcontext,
                                            "VoiceTimeSignal-TimeWavTestWakeLock", false);
                                    sendSmaplePlayImageChange(true);
                                    TestTimeWavList(fcontext, ftimeWavList, fiVolume,
                                            fbSpeakWhileUsingPhone, fiSpeakCodeInSilentMode, fiStreamType);
                                    ftimeWavList.clear();
                                    sendSmaplePlayImageChange(false);
                                    LocalReleaseCPUPowerOn(TimeWavTestWakeLock);
                                    // Drops the service's reference to the test thread once
                                    // playback is over.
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
    private void sendSmaplePlayImageChange(boolean bPlay) {
        Intent intent = new Intent();
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUNDPLAY_IMAGECHANGE");
        intent.putExtra("PARAM_SOUNDPLAY_IMAGEONOFF", bPlay);
        sendBroadcast(intent);
    }

    /**
     * Order matters: the time-signal sounds are prepared first, then the schedule and alarm timers
     * are recomputed for the new date, and finally the service restart is scheduled.
     */
    private void DateChangedProcess(Context context) {
        // 時刻音声準備
        PrepareTimeSignal(context);
        PrepareTimeSignalPre3Sec(context);
        // 周期タイマー設定
        ScheduleTimerRefresh(context);
        // アラームタイマー設定
        AlarmTimerRefresh(context);
        ScheduleRestartService();
    }

    private void ScheduleTimerRefresh(Context context) {
        SharedPreferences VoiceTimeSignalPref;
        int iNumber;
        boolean bOnOff;
        String strKey = "";

        VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", 0);
        // Slots 0–9 are checked. Each enabled slot is switched off and then on again, so its timer
        // is rebuilt from the current date. Disabled slots are left untouched.
        for (iNumber = 0; iNumber < 10; iNumber++) {
            strKey = "Pref_Schedule_onoff_" + Integer.toString(iNumber);
            bOnOff = VoiceTimeSignalPref.getBoolean(strKey, false);
            if (bOnOff == true) {
                SetScheduleTimerOnOffProc(context, iNumber, false);
                SetScheduleTimerOnOffProc(context, iNumber, true);
            }
        }
    }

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
        // Reports speaking only while the play thread reference is set. The reference is read
        // under the same lock that guards it.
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
        // The window is 29–58. A signal read a little early, such as at minute 29, still counts as
        // the half hour. Minute 59 and minutes 0–28 count as the full hour.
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
        List<Sensor> sensors;
        // This value is passed as the sensor sampling rate (normal delay), not as an accuracy.
        final int SENSOR_ACCURACY_IMPACT = SensorManager.SENSOR_DELAY_NORMAL;

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // With no SensorManager, or with no accelerometer, a notice is shown and nothing is
        // registered. In the second case mSensorManager is reset to null, so
        // UnregisterShakeSensors does nothing.
        if (mSensorManager == null) {
            String strMsg = context.getResources().getString(R.string.msg_doesnt_support_accelerometersensor);
            ShowMessage(strMsg, 0);
            return;
        } else {
            sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                // Only the first accelerometer in the list is used. mAccelerometerSensorListener
                // must already be assigned before this is called, because its shake level is set
                // directly.
                Sensor sensor = (Sensor) sensors.get(0);
                mAccelerometerSensorListener.SetShakeLevel(iShakeLevel);
                mSensorManager.registerListener(mAccelerometerSensorListener, sensor,
                        SENSOR_ACCURACY_IMPACT);
            } else {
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

        PowerManager.WakeLock localWakeLock = null;
        PowerManager localPowerManager = null;

        // Returns null if the context or the PowerManager is null. Callers pass the result to
        // LocalReleaseCPUPowerOn, which accepts null.
        if (context != null) {
            localPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        if (localPowerManager != null) {
            int iWakeMode = PowerManager.PARTIAL_WAKE_LOCK;
            // With bScreen set, the lock dims the screen on and wakes the device. Otherwise only
            // the CPU is kept running.
            if (bScreen) {
                iWakeMode = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            } else {
                iWakeMode = PowerManager.PARTIAL_WAKE_LOCK;
            }

            localWakeLock = localPowerManager.newWakeLock(
                    iWakeMode, strTag);
            // With reference counting off, a single release frees the lock no matter how many
            // times it was acquired.
            localWakeLock.setReferenceCounted(false);
            localWakeLock.acquire();
        }
        return localWakeLock;
    }

    /**
     * 指定したWakeLockを解放
     * @param localWakeLock WakeLock
     */
    private void LocalReleaseCPUPowerOn(PowerManager.WakeLock localWakeLock) {
        // Releases only a lock that is actually held, so a null lock or one that has already been
        // released is ignored.
        if (localWakeLock != null && localWakeLock.isHeld()) {
            localWakeLock.release();
        }
    }

    /** CPUのロック用WakeLock */
    private PowerManager.WakeLock mPmWakeLock = null;
    /** CPUのロック用WakeLock 同期ｵﾌﾞｼﾞｪｸﾄ */
    private Object mPmWakeLock_LockObject = new Object();

    /**
     * CPUの動作を維持するWakeLockを取得
     * @param context コンテキスト
    */
    private void WakeUpCPUPowerOn(Context context) {
        synchronized (mPmWakeLock_LockObject) {
            // One shared lock is created on first use and then reused. Because it is not
            // reference-counted, repeated calls need only one ReleaseCPUPowerOn.
            if (mPmWakeLock == null) {
                PowerManager localPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mPmWakeLock = localPowerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "VoiceTimeSignal-WakeLock");
            }
            mPmWakeLock.setReferenceCounted(false);
            mPmWakeLock.acquire();
        }
    }

    /**
     * CPUの動作を維持するWakeLockを解放
    */
    private void ReleaseCPUPowerOn() {
        synchronized (mPmWakeLock_LockObject) {
            if (mPmWakeLock != null) {
                if (mPmWakeLock.isHeld()) {
                    mPmWakeLock.release();
                }
                // Dropping the reference makes the next WakeUpCPUPowerOn create a fresh lock.
                mPmWakeLock = null;
            }
        }
    }

    /**
     * メディアボタンの設定が変更されたことを通知
    */
    private void SendSpeakTimeByMediaButtonSwitchChanged() {
        Intent intent = new Intent();
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STATUS_CHANGED_BYEVENT");
        // 設定項目名 Pref_SpeakTimeByMediaButton 
        intent.putExtra("PARAM_SETTING_NAME", "Pref_SpeakTimeByMediaButton");
        sendBroadcast(intent);
    }

    // RegisterMediaButtonEventReceiver関連
    private static Method mRegisterMediaButtonEventReceiver = null;
    private static Method mUnregisterMediaButtonEventReceiver = null;
    private static ComponentName mRemoteControlResponder = null;
    
    /**
     * リフレクションによるメディアボタン登録API初期化
     */
    private void InitializeRemoteControlRegistrationMethods() {
        // The looked-up Methods are cached in static fields for all instances. If a lookup fails,
        // its field stays null and the matching register or unregister call becomes a no-op.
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
        // From SDK 14, buttons are registered through AudioManager by reflection, and the receiver
        // listens for this app's own action. Below 14, the receiver takes ACTION_MEDIA_BUTTON
        // directly, using the stored priority (default 1).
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
            int iMediaButtonPriority = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Priority", 1);
            // intent filter
            IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
            mediaFilter.setPriority(iMediaButtonPriority);
            // register receiver
            registerReceiver(MediaButtonEventReceiver, mediaFilter);
        }
    }

    /**
     * メディアボタン受信用 BroadcastReceiver の登録解除を行う.
     */
    private void unregisterMediaButtonReceiver() {
        if (Build.VERSION.SDK_INT >= 14) {
            // 4.0 リフレクションによるメディアボタン登録API
            UnregisterMediaButtonEventReceiver();
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // swallowed so that calling this twice, or before registering, does no harm.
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
        // Does nothing when the reflective lookup failed. The call passes mRemoteControlResponder
        // as it stands.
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
}
