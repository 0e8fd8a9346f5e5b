package jp.gr.java_conf.matchama.VoiceTimeSignal;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;
import java.util.Calendar;
import java.util.Date;

/**
 * Settings fields are read and written under mParameterLockObject because worker threads read
 * them. mbVoiceTimerTestRunning is guarded separately by mVoiceTimerTestLockObject.
 */
public class VoiceTimeSignalService extends Service {

    // Preference関連
    private boolean mbJapaneseLocale = true;            // 日本語モード

    private boolean mbSpeakTimeAtScreenOn = false;      // スクリーンオン時の時刻読み上げの可/不可
    private boolean mbSpeakTimeByDeviceShake = false;   // デバイスを振ったときの時刻読み上げの可/不可
    private boolean mbTimeSignalPre3Sec = false;        // 時刻読み上げの3秒前調整の有/無

    private int mSpeakTimeTail = 1;                     // 時刻読み上げの付加音番号(スクリーンオン)
    private boolean mbSpeakTimeVolumeControl = false;   // 時刻読み上げの音量調整の有無（スクリーンオン)
    private int mSpeakTimeSetVolume = 1;                // 設定されている時刻読み上げ音量（スクリーンオン)
    private boolean mbSpeakTimeShowClock = false;       // Speak TimeのときのClock表示(スクリーンオン)

    private int mSpeakTimeMbTail = 1;                   // 時刻読み上げの付加音番号
    private boolean mbSpeakTimeMbVolumeControl = false; // 時刻読み上げの音量調整の有無
    private int mSpeakTimeMbSetVolume = 1;              // 設定されている時刻読み上げ音量
    private boolean mbSpeakTimeMbShowClock = false;     // Speak TimeのときのClock表示

    private int mSpeakTimeDsTail = 1;                   // 時刻読み上げの付加音番号(デバイス振り)
    private boolean mbSpeakTimeDsVolumeControl = false; // 時刻読み上げの音量調整の有無（デバイス振り)
    private int mSpeakTimeDsSetVolume = 1;              // 設定されている時刻読み上げ音量（デバイス振り)
    private boolean mbSpeakTimeDsShowClock = false;     // Speak TimeのときのClock表示(デバイス振り)

    private int mSpeakTimeAsTail = 1;                       // 時刻読み上げの付加音番号(アラーム用)
    private boolean mbSpeakTimeAsVolumeControl = false;     // 時刻読み上げの音量調整の有無（アラーム用)
    private int mSpeakTimeAsSetVolume = 1;                  // 設定されている時刻読み上げ音量（アラーム用)

    private int mTimeFormat = 12;                           // 時刻読み上げの時刻フォーマット
    private int mShowClockTime = 5;                         // 時刻表示の時間
    private int mShowClockTransparency = 0;                 // 時刻表示の透明化
    private int mSpeakCodeInSilentMode = 0;                 // マナーモード時の読み上げ(0:読み上げ無し、1:バイブ時も読み上げ、3:無音時も読み上げ)
    private boolean mbSpeakWhileUsingPhone = false;         // 電話中の読み上げの可/不可
    private int mZeroPronunciation = 0;                     // 0(ゼロ)の発音

    private boolean mbVoiceTimerTestRunning = false;        // 再生テスト実施状態
    private Object mVoiceTimerTestLockObject = new Object();

    /**
     * Compared against TelephonyManager CALL_STATE_* values.
     */
    private int mPhoneState = 0;

    /**
     * Set to true only while DisplayClockForSpeakTime shows the clock.
     */
    private boolean mbSelfScreenTurnedOn = false;          // VoiceTimeSignalによってスクリーンオンした場合

    // パラメータロックオブジェクト
    private Object mParameterLockObject = new Object();

    /**
     * An unset sound preference reads as -1. The title shows the table number 1-based, so table 0
     * appears as 1.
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

    private String GetSoundTitle(Context context, int iSoundCode) {
        // サウンドタイトル取得
        String  strTitle = VoiceTimeSignalLib.getVoiceTimerSoundName(context, iSoundCode);
        // An empty name is replaced by the no-sound text, so the title never ends in a bare dash.
        if (strTitle.equalsIgnoreCase(""))
            strTitle = context.getString(R.string.txt_schedule_VoiceTimer_No_Sound);

        return strTitle;
    }

    /**
     * cancel removes only a notification posted under the same id. Table 2 maps to id 302.
     */
    private void RemoveSoundStopNotification(Context context, int iTableNo) {
        // 読み上げ停止Notification表示削除処理
        int iNotificationId = iTableNo + 300;
        NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null) notifManager.cancel(iNotificationId);      // 表示をキャンセル
    }

    private void SpeakTimeSignal(Context context, int iMode) {
        // 時刻音声読み上げスレッド開始

        // 時刻情報取得
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int iHour = calendar.get(Calendar.HOUR_OF_DAY);
        int iMinute = calendar.get(Calendar.MINUTE);
        int iAmPm = calendar.get(Calendar.AM_PM);

        // 読み上げ動作の場合分け
        boolean  bMustRun = true;
        // Final copies are needed for capture by the anonymous Runnable.
        final int fiMode = iMode;
        final Context fcontext = context;

        boolean bTimeSignalPre3Sec;
        // The setting is read once under the lock so both mode branches see the same value.
        synchronized(mParameterLockObject) {
            bTimeSignalPre3Sec = mbTimeSignalPre3Sec;
        }
        // Mode 15 fires three seconds early. It is dropped unless the 3-second setting is on, and
        // then it announces the time three seconds ahead. For example, a run at 11:59:57 announces
        // hour 12, minute 0, PM.
        if (iMode == 15) {   // 3秒前時報モード
            if (!bTimeSignalPre3Sec) {         // 3秒前調整ありの場合は時報を3秒後補正付きで再生
                bMustRun = false;
            } else {
                // 報時補正のための時刻取得
                calendar.add(Calendar.SECOND, 3);
                iHour = calendar.get(Calendar.HOUR_OF_DAY);
                iMinute = calendar.get(Calendar.MINUTE);
                iAmPm = calendar.get(Calendar.AM_PM);
            }
        }
        else if (iMode == 3) {   // ちょうど時刻モード
            // In mode 3 with the 3-second setting on, the exact-time signal is skipped because
            // mode 15 already announced it. Only minutes accepted by Is30minuteForJustTimeSignal
            // still play.
            if (!Is30minuteForJustTimeSignal(iMinute)) {
                if (bTimeSignalPre3Sec)             // 3秒前調整ありの場合は再生しない
                    bMustRun = false;
            }
        }
        // Values are fixed before the thread starts, so the announced time is the one computed
        // here, including the 3-second shift.
        final int fiHour = iHour;
        final int fiMinute = iMinute;
        final int fiAmPm = iAmPm;

        // 時刻読み上げスレッド起動
        if (bMustRun) {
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
     * Synchronized on the service, as are the other *Proc methods, so overlapping announcements
     * run one after another and alarm rescheduling waits for speech to finish. The CPU wake lock
     * is held across speaking and the following time adjustment.
     */
    private synchronized void SpeakTimeSignalThread(Context context, int iMode, int iHour, int iMinute, int iAmPm) {

        PowerManager.WakeLock TimeSignalWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-TimeSignalWakeLock", false);

        // 時刻読み上げ実行
        SpeakTimeSignalProc(context, iMode, iHour, iMinute, iAmPm);

        // 時刻の補正
        switch (iMode) {
            // Modes 3 and default share one body, but only mode 3 adjusts. Any other mode skips
            // adjustment entirely.
            case  3:
            default:
                if (iMode == 3)
                    SpeakTimeSignalAdjustment(context);
                break;
            case  15:
                SpeakTimeSignalPre3SecAdjustment(context);
                break;
        }

        LocalReleaseCPUPowerOn(TimeSignalWakeLock);
    }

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

    private synchronized void SetScheduleTimerOnOffProc(Context context, int iScheduleNo, boolean bOnOff) {

        // データ取得
        SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

        // 状態設定
        PendingIntent pendingIntent = makeScheduleTimerPendingIntent(context, iScheduleNo);
        // Used here only for cancellation. Setting goes through SetAlarmProc.
        AlarmManager alarmmanager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (bOnOff) {
            // Scheduled Timerの起動時刻設定

            // 時刻情報取得
            String strNumber=Integer.toString(iScheduleNo);
            String strKey="Pref_Schedule_hour_" + strNumber;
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

            // An equal minute counts as already passed, so a time set to the current minute goes
            // to tomorrow. At 14:30, a setting of 14:30 or 09:15 fires tomorrow and 16:00 fires
            // today. Unset hour and minute default to 0, which is midnight.
            if ((iCurHour > iHour) || ((iCurHour == iHour) && (iCurMinute >= iMinute)))
                calendar.add(Calendar.DATE, 1); // 現在時刻の1日後

            // アラーム設定
            int iType = AlarmManager.RTC_WAKEUP;    // デフォルト

            // Repeats every day after the first firing, and the same PendingIntent is used for
            // later cancellation.
            SetAlarmProc(context, iType, calendar.getTimeInMillis(), pendingIntent, true, AlarmManager.INTERVAL_DAY);
        } else {
            // Scheduled Timerの起動時刻解除
            alarmmanager.cancel(pendingIntent);
        }
    }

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

            // Same next-occurrence rule as the schedule timer: an equal minute goes to tomorrow.
            // Unset values give midnight.
            if ((iCurHour > iHour) || ((iCurHour == iHour) && (iCurMinute >= iMinute)))
                calendar.add(Calendar.DATE, 1); // 現在時刻の1日後

            // アラーム設定
            int iType = AlarmManager.RTC_WAKEUP;    // デフォルト

            SetAlarmProc(context, iType, calendar.getTimeInMillis(), pendingIntent, true, AlarmManager.INTERVAL_DAY);
        } else {
            // Alarm Timerの起動時刻解除
            alarmmanager.cancel(pendingIntent);
        }
    }

    /**
     * Every PendingIntent here uses request code 0, so schedules are told apart only by the data
     * Uri, because Intent matching compares action and data but not extras. Cancelling therefore
     * works with a freshly built intent for the same number. Flags 0 also mean an existing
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
                0
        );

        return pendingIntent;
    }

    private PendingIntent makeAlarmTimerPendingIntent(Context context, int iAlarmNo) {
        // アラームタイマー用PendingIntent作成
        Intent intent = new Intent(context, TimerAlarmBroadcastReceiver.class);
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_ALARM");
        intent.putExtra("PARAM_ALARM_NO", iAlarmNo);
        // Extras are not part of intent matching, so this mode does not distinguish one alarm
        // PendingIntent from another.
        intent.putExtra("PARAM_ALARM_MODE", 0);
        intent.setData(makeAlarmTimerUriData(iAlarmNo));

        int requestCode = 0; // 0 fixed
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,  // コンテキスト
                requestCode,  // インテントを区別するコード。現在は0固定
                intent,  // 呼び出すBroadcast Receiver
                0
        );

        return pendingIntent;
    }

    private PendingIntent makeSoundStopPendingIntent(Context context, int iTableNo) {
        // 音声停止用PendingIntent作成
        Intent intent = new Intent(context, TimerAlarmBroadcastReceiver.class);
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUND_STOP_BY_NOTIFY");
        intent.putExtra("PARAM_SOUNDSTOP_TABLE_NO", iTableNo);
        intent.setData(makeSoundStopUriData(iTableNo));

        int requestCode = 0; // 0 fixed
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,  // コンテキスト
                requestCode,  // インテントを区別するコード。現在は0固定
                intent,  // 呼び出すBroadcast Receiver
                0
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

    private synchronized void SpeakTheTimeAtScreenOnProcess(Context context) {

        PowerManager.WakeLock ScreenOnWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-ScreenOnWakeLock", false);

        // 時刻読み上げが不可の場合は処理を行わない
        boolean bSpeakTimeAtScreenOn;
        synchronized(mParameterLockObject) {
            bSpeakTimeAtScreenOn = mbSpeakTimeAtScreenOn;
        }
        // The wake lock is released on this early return as well as at the end.
        if (!bSpeakTimeAtScreenOn) {
            LocalReleaseCPUPowerOn(ScreenOnWakeLock);
            return;
        }

        // 時刻読み上げ実行(トリガーコード1:スクリーンオン)
        SpeakTheTimeProcess(context, false, 1);

        LocalReleaseCPUPowerOn(ScreenOnWakeLock);
    }

    private synchronized void SpeakTheTimeByDeviceShakeProcess(Context context) {
        PowerManager.WakeLock DeviceShakeWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-DeviceShakeWakeLock", false);

        // 時刻読み上げが不可の場合は処理を行わない
        boolean bSpeakTimeByDeviceShake;
        synchronized(mParameterLockObject) {
            bSpeakTimeByDeviceShake = mbSpeakTimeByDeviceShake;
        }
        // The wake lock is released on this early return as well as at the end.
        if (!bSpeakTimeByDeviceShake) {
            LocalReleaseCPUPowerOn(DeviceShakeWakeLock);
            return;
        }

        // 時刻読み上げ実行(トリガーコード4:デバイス振り)
        SpeakTheTimeProcess(context, false, 4);

        LocalReleaseCPUPowerOn(DeviceShakeWakeLock);
    }

    /**
     * Trigger codes: 1 is screen on, 2 uses the Mb settings, 3 is alarm, 4 is device shake, and
     * anything else is the push button. Only code 3 can switch to the alarm stream. Every other
     * code uses STREAM_MUSIC.
     */
    private void SpeakTheTimeProcess(Context context, boolean bShowMessage, int iTriggerCode) {
        // StreamType取得
        boolean bSpeakTimeVolumeControl = false;
        int iSpeakTimeTail = 1;
        int iSpeakTimeSetVolume = 1;
        int iStreamType = AudioManager.STREAM_MUSIC;

        // 最大音コードを音量設定値の初期値とする
        iSpeakTimeSetVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
        // The maximum is only a fallback. Codes 1 to 4 overwrite it, and the push-button path
        // turns volume control off, so it is unused there.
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
        synchronized(mParameterLockObject) {
            iSpeakCodeInSilentMode = mSpeakCodeInSilentMode;
            iPhoneState = mPhoneState;
            bSpeakWhileUsingPhone = mbSpeakWhileUsingPhone;
            iTimeFormat = mTimeFormat;
            bJpLocale = mbJapaneseLocale;
            iZeroPronunciation = mZeroPronunciation;
        }

        boolean bShowClock = false;                 // Showing Clock
        switch (iTriggerCode) {
            case 1:
                // スクリーンオン
                synchronized(mParameterLockObject) {
                    bSpeakTimeVolumeControl = mbSpeakTimeVolumeControl;
                    iSpeakTimeSetVolume = mSpeakTimeSetVolume;
                    iSpeakTimeTail = mSpeakTimeTail;
                    bShowClock = mbSpeakTimeShowClock;
                }
                break;
            case 2:
                synchronized(mParameterLockObject) {
                    bSpeakTimeVolumeControl = mbSpeakTimeMbVolumeControl;
                    iSpeakTimeSetVolume = mSpeakTimeMbSetVolume;
                    iSpeakTimeTail = mSpeakTimeMbTail;
                    bShowClock = mbSpeakTimeMbShowClock;
                }
                break;
            case 4:
                // デバイス振り
                synchronized(mParameterLockObject) {
                    bSpeakTimeVolumeControl = mbSpeakTimeDsVolumeControl;
                    iSpeakTimeSetVolume = mSpeakTimeDsSetVolume;
                    iSpeakTimeTail = mSpeakTimeDsTail;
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
                int iStreamCode = VoiceTimeSignalPref.getInt("Pref_AlarmStreamType", 0);
                iStreamType = AudioManager.STREAM_MUSIC;
                // Only a stored value of 1 selects STREAM_ALARM. A missing or any other value
                // keeps STREAM_MUSIC.
                if (iStreamCode == 1)
                    iStreamType = AudioManager.STREAM_ALARM;
                break;
            default:
                // PushButtonモード
                iSpeakTimeTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_PushButton_Tail", 1);
                bSpeakTimeVolumeControl = false;
                bShowClock = false;
                break;
        }

        // オーディオマネージャ取得
        AudioManager AudioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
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
            iSilentMode = AudioMan.getRingerMode();
            // In vibrate mode speech is allowed only for codes 1 or 3. In silent mode it is
            // allowed only for code 3. When speech is suppressed, the clock is still shown if
            // enabled.
            if (iSilentMode == AudioManager.RINGER_MODE_VIBRATE) {
                // バイブレーションの場合はマナーモードでの動作設定を参照
                if ((iSpeakCodeInSilentMode != 3) && (iSpeakCodeInSilentMode != 1)) {
                    // 読み上げ禁止
                    if (bShowMessage) {
                        String strMessage = getResources().getString(R.string.msg_NoSpeakTimeInVibeMode);
                        ShowMessage(strMessage, Toast.LENGTH_LONG);
                    }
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
                // -1 means the volume is not set. With control on, the setting is capped at the
                // stream maximum: a setting of 15 with a maximum of 7 plays at 7. If the maximum
                // is not positive, the setting is passed unclamped.
                int iSpeakVolume = -1;
                if (bSpeakTimeVolumeControl) {
                    iSpeakVolume = iSpeakTimeSetVolume;
                    int iMax = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
                    if (0 < iMax) {
                        if (iSpeakVolume > iMax) {
                            iSpeakVolume = iMax;
                        }
                    }
                }
                TimeSpeak(context, iHour, iMinute, iAmPm, iTimeFormat, iSpeakTimeTail, bSpeakTimeVolumeControl, iSpeakVolume, bJpLocale, bSpeakWhileUsingPhone, iZeroPronunciation, iSpeakCodeInSilentMode, iStreamType);

                if (bShowClock) {
                    // Display Clock Animation
                    DisplayClockForSpeakTime(context, iHour, iMinute);
                }
            }
        }
    }

    private void DisplayClockForSpeakTime(Context context, int iHour, int iMinute) {
        // Speak TimeのときのClock Animation
        int iShowClockTime;
        int iShowClockTransparency;

        synchronized(mParameterLockObject)
        {
            iShowClockTime = mShowClockTime;
            iShowClockTransparency = mShowClockTransparency;
            // The flag is raised before the clock is displayed and lowered after
            // DisplayAnalogClock returns, so it is true only while the clock display is in
            // progress. This wake lock passes true, unlike the speech paths.
            mbSelfScreenTurnedOn = true;
        }
        PowerManager.WakeLock TimeWavPlayWakeLock = LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-TimeWavPlayWakeLock", true);
        DisplayAnalogClock(context, iHour, iMinute, iShowClockTime, iShowClockTransparency, false);
        synchronized(mParameterLockObject)
        {
            mbSelfScreenTurnedOn = false;
        }
        LocalReleaseCPUPowerOn(TimeWavPlayWakeLock);
    }

    private void PlayOrStopSpecifiedSoundProcess(Context context, int iPlaySound, int iPlayCount, boolean bPlaySetVolume, int iPlayVolume, boolean bTestMode, int iTableNo, int iStreamType) {
        // 再生もしくは停止を実行

        if (bTestMode) {
            // 再生テストの場合、再生中かどうかによって処理
            boolean bVoiceTimerTestRunning;
            synchronized (mVoiceTimerTestLockObject) {
                bVoiceTimerTestRunning = mbVoiceTimerTestRunning;
            }
            // A test request while a test is running only stops that test and plays nothing new.
            // The next request starts a test again.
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

}
