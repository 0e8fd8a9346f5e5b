/*
 * Receives this app's broadcasts for time signals, schedules, alarms, CPU release, notification
 * sound stop and device boot, and turns each into a service start, an activity launch, a setting
 * change or a broadcast. onReceive first calls goAsync and takes a per-instance partial wake lock
 * for up to 30 minutes, then hands the work to a new thread or does it inline. Every action branch
 * ends in ReleaseCPUandPendingResult, which drops that lock and finishes the pending result.
 * Schedule and alarm paths read "VoiceTimeSignal_Pref", check the weekday and holiday flags to
 * decide whether today is a run day, and then either re-announce or switch off the entry. Before
 * starting the service or activity, WakeUpCPUPowerOn takes a second, static wake lock, which a
 * main-looper Handler releases after DEF_CPURELEASE_TIMEOUT or an EVENT_CPU_RELEASE broadcast
 * releases sooner.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import java.util.Calendar;
import java.util.Date;

//--------------------------------------------------------------
//タイマー、アラームの受信処理
//--------------------------------------------------------------
public class TimerAlarmBroadcastReceiver extends BroadcastReceiver {

    //CPUスリープタイムアウト監視用
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so one lock is shared by every receiver instance and thread. WakeUpCPUPowerOn
     * creates it lazily, ReleaseCPUPowerOn releases it and sets it back to null, and all access
     * goes through mWakeLockSyncObject.
     */
    private static PowerManager.WakeLock mPmWakeLock = null;
    /**
     * Guards mbAudioFocusLose, which the focus listener callback writes while the worker thread in
     * PlaySoundResource resets it.
     */
    private final Object mParameterLockObject = new Object();
    /**
     * Set to true only when the focus listener sees AUDIOFOCUS_LOSS, and reset to false at the
     * start of each PlaySoundResource call.
     */
    private boolean mbAudioFocusLose = false;

    //タイマー受信用のWakeLockとPendingResult
    private PowerManager.WakeLock mTimerAlarmWakeLock = null;
    /**
     * Set once per broadcast in onReceive and finished by ReleaseCPUandPendingResult.
     */
    private PendingResult mPendingResult = null;

    //CPUパワーONタイムアウト（監視タイマー）用
    private Runnable mCpuReleaseByTimeout = new Runnable() {
        // Posted on the main-looper handler only when WakeUpCPUPowerOn first creates the static
        // lock, so the release fires 60000 ms after that creation.
        @Override
        public void run() {
            //WakeLockを解放する
            ReleaseCPUPowerOn();
        }
    };

    /**
     * Dispatches on the intent action. Work that reads preferences, plays sound or starts
     * components runs on its own thread while the pending result keeps the broadcast alive, and
     * that thread then releases the receiver's lock and finishes the result.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //非同期処理とする
        mPendingResult = goAsync();

        //タイマー受信時には、自身のWakeLockを保持する（３０分後に自動解除）
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If PowerManager is unavailable, mTimerAlarmWakeLock stays null and
        // ReleaseCPUandPendingResult skips it, but the work still runs.
        if (pm != null) {
            mTimerAlarmWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceTimeSignal:TimerAlarmWakeLock");
            // 30 * 60 * 1000L = 1,800,000 ms, a backstop so the lock drops by itself even if the
            // worker thread never reaches ReleaseCPUandPendingResult.
            mTimerAlarmWakeLock.acquire(30 * 60 * 1000L);
        }

        if (intent == null) {
            return;
        }
        // Time-signal alarm: a missing PARAM_TIMER_CODE gives -1, which RunTimeSignalThread maps
        // to no trigger, so only the locks are released.
        if (intent.getAction().equals("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_TIMESIGNAL_ALARM")) {
            final int iType = intent.getIntExtra("PARAM_TIMER_CODE", -1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives the worker thread a Looper of its own before any work that may need
                    // one.
                    Looper.prepare();
                    RunTimeSignalThread(context, iType);
                    ReleaseCPUandPendingResult();
                }
            }).start();
        } else if (intent.getAction().equals("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_TIMER_SCHEDULE")) {
            // Schedule numbers are valid from 0 to 9 only; a missing extra (-1) or a number
            // outside that range finishes the broadcast at once without starting a thread.
            final int iScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", -1);
            if (iScheduleNo < 0 || iScheduleNo >= 10) {
                ReleaseCPUandPendingResult();
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    RunScheduleTimerThread(context, iScheduleNo);
                    ReleaseCPUandPendingResult();
                }
            }).start();
        } else if (intent.getAction().equals("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_ALARM")) {
            // Mode 1 means a snooze has expired; the default 0 is a normal alarm firing, which
            // goes through the on/off and day checks in AlarmThread.
            final int iAlarmNo = intent.getIntExtra("PARAM_ALARM_NO", -1);
            final int iMode = intent.getIntExtra("PARAM_ALARM_MODE", 0);
            //スヌーズの時間切れを通知する
            if (iMode == 1) {
                // The snooze time-up broadcast is limited to this package by setPackage and is
                // sent before the worker thread starts, carrying the same alarm number.
                Intent newintent = new Intent();
                newintent.setPackage(context.getPackageName());
                newintent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_SNOOZE_TIMEUP");
                newintent.putExtra("PARAM_ALARM_NO", iAlarmNo);
                context.sendBroadcast(newintent);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs the alarm on a worker thread and then releases the receiver lock and
                    // finishes the pending result, as the other branches do.
                    AlarmThread(context, iAlarmNo, iMode);
                    ReleaseCPUandPendingResult();
                }
            }).start();
        } else if (intent.getAction().equals("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_CPU_RELEASE")) {
            // The shared handler carries only release timeouts, so any pending one posted by an
            // earlier receiver instance is cancelled before the release.
            mHandler.removeCallbacksAndMessages(null);
            //WakeLockを解放する
            ReleaseCPUPowerOn();
            // At this point ReleaseCPUPowerOn has dropped the static lock, and this call drops the
            // per-instance receiver lock and finishes the broadcast.
            ReleaseCPUandPendingResult();
        }
        else if(intent.getAction().equals("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUND_STOP_BY_NOTIFY")){
            // A missing table number is passed on as -1 unchanged; StopSoundThread does not check
            // it.
            final int fiTableNo = intent.getIntExtra("PARAM_SOUNDSTOP_TABLE_NO", -1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    StopSoundThread(context, fiTableNo);
                    ReleaseCPUandPendingResult();
                }
            }).start();
        }
        else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            //端末起動時にサービスを起動する（時報、スケジュール、アラームはサービスの起動で設定される）
            Intent serviceIntent = new Intent(context, VoiceTimeSignalService.class);
            // The boot trigger makes the service set up the time signal, schedules and alarms
            // again, since they are not restored any other way in this receiver.
            serviceIntent.putExtra(VoiceTimeSignal.PARAM_SERVICE_TRIGGER, VoiceTimeSignal.DEF_SERVICETRIGGER_BOOTUP);
            // From API 26 a background start has to use startForegroundService; older releases use
            // plain startService.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            ReleaseCPUandPendingResult();
        }
        else {
            // Any action not matched above still finishes the async broadcast and drops the
            // receiver's wake lock.
            ReleaseCPUandPendingResult();
        }
    }

    /**
     * The isHeld check matters because a lock whose 30-minute timeout has passed is no longer
     * held, and releasing it again would throw. Setting the field to null makes a second call skip
     * the lock.
     */
    private void ReleaseCPUandPendingResult(){
        if(mTimerAlarmWakeLock != null){
            if(mTimerAlarmWakeLock.isHeld() == true){
                mTimerAlarmWakeLock.release();
            }
            mTimerAlarmWakeLock = null;
        }
        if(mPendingResult != null){
            mPendingResult.finish();
        }
    }

    //TimeSignal用のタイマーからの処理を実行するメソッド
    private void RunTimeSignalThread(Context context, int iType) {
        // Maps the timer code to a service trigger: 0→3, 10→15, 30→16. For example, iType 10
        // starts the service with trigger 15, while any other code leaves -1 and nothing is
        // started.
        int iTrigger = -1;
        switch (iType) {
            case 0:
                iTrigger = 3;
                break;
            case 10:
                iTrigger = 15;
                break;
            case 30:
                iTrigger = 16;
                break;
        }
        // Only a mapped trigger wakes the CPU and starts the service.
        if (iTrigger > 0) {
            //サービスを呼び出す
            WakeUpCPUPowerOn(context);
            Intent serviceIntent = new Intent(context, VoiceTimeSignalService.class);
            serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", iTrigger);
            context.startService(serviceIntent);
        }
    }

    //スケジュールタイマーからの処理を実行するメソッド
    private void RunScheduleTimerThread(Context context, int iScheduleNo) {
        //共有パラメータの抽出
        SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // Keys carry the schedule number as a suffix; for example, schedule 3 reads
        // "Pref_Schedule_onoff_3", "Pref_Schedule_mon_3" and so on.
        String strID = Integer.toString(iScheduleNo);
        //ONOFFスイッチ
        boolean bScheduleOn = sp.getBoolean("Pref_Schedule_onoff_" + strID, false);
        // A disabled schedule returns here, so it is neither re-announced nor run.
        if (bScheduleOn == false) {
            return;
        }
        //祝日判定ロケール
        int iLocale = 0;
        // This reads the same "Pref_Alarm_holidaylocale" key as alarms do. Any code other than
        // "JP" (case-insensitive) selects locale 1 for Holidays.isHoliday.
        String strHolidayLocale = sp.getString("Pref_Alarm_holidaylocale", VoiceTimeSignalLib.getDefaultLocaleCode());
        if (strHolidayLocale.equalsIgnoreCase("JP") == false) {
            //日本以外
            iLocale = 1;
        }
        boolean bMon = sp.getBoolean("Pref_Schedule_mon_" + strID, false);
        boolean bTue = sp.getBoolean("Pref_Schedule_tue_" + strID, false);
        boolean bWed = sp.getBoolean("Pref_Schedule_wed_" + strID, false);
        boolean bThu = sp.getBoolean("Pref_Schedule_thu_" + strID, false);
        boolean bFri = sp.getBoolean("Pref_Schedule_fri_" + strID, false);
        boolean bSat = sp.getBoolean("Pref_Schedule_sat_" + strID, false);
        boolean bSun = sp.getBoolean("Pref_Schedule_sun_" + strID, false);
        boolean bHoliday = sp.getBoolean("Pref_Schedule_holiday_" + strID, false);
        boolean bExHoliday = sp.getBoolean("Pref_Schedule_exholiday_" + strID, false);
        // When both flags are set, the exclusion is dropped and the holiday flag wins.
        if (bHoliday == true && bExHoliday == true) {
            //祝日と除祝日が同時にチェックはおかしい
            bExHoliday = false;
        }

        boolean CanRun = false;
        boolean TurnOffSchedule = false;

        // The non-short-circuit OR covers the seven weekdays and the holiday flag only. A schedule
        // with nothing set but bExHoliday is therefore one-shot: it runs now and is switched off.
        if ((bMon | bTue | bWed | bThu | bFri | bSat | bSun | bHoliday) == false) {
            //曜日指定なしは１回のみ実行（実行してから、OFFにする）
            CanRun = true;
            TurnOffSchedule = true;
        } else {
            // "Today" is the moment this broadcast is handled, not the time the alarm was
            // scheduled for.
            Date cday1 = new Date();
            // カレンダーオブジェクト作成
            Calendar cal = Calendar.getInstance();
            //依頼された時点の時刻を基準とする
            cal.setTime(cday1);

            //曜日の比較
            int iWeek = cal.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from SUNDAY to SATURDAY; each case allows the run only if that
            // weekday's flag is set.
            switch (iWeek) {
                case Calendar.SUNDAY:
                    if (bSun == true) CanRun = true;
                    break;
                case Calendar.MONDAY:
                    if (bMon == true) CanRun = true;
                    break;
                case Calendar.TUESDAY:
                    if (bTue == true) CanRun = true;
                    break;
                case Calendar.WEDNESDAY:
                    if (bWed == true) CanRun = true;
                    break;
                case Calendar.THURSDAY:
                    if (bThu == true) CanRun = true;
                    break;
                case Calendar.FRIDAY:
                    if (bFri == true) CanRun = true;
                    break;
                case Calendar.SATURDAY:
                    if (bSat == true) CanRun = true;
                    break;
            }
            // A holiday flag allows the run on any holiday, whatever the weekday flags say.
            if (bHoliday == true) {
                //祝日のチェックＯＫ
                if (Holidays.isHoliday(context, iLocale, cal) == true) {
                    CanRun = true;
                }
            }
            // The exclusion only removes days that passed the weekday check. For example, with Mon
            // and exholiday set, a Monday that is a holiday does not run.
            if (CanRun == true && bExHoliday == true) {
                //除祝日のチェックＯＫ
                if (Holidays.isHoliday(context, iLocale, cal) == true) {
                    CanRun = false;
                }
            }
        }
        // A one-shot schedule is switched off before it runs. A repeating one re-sends its ON
        // state, even on days it does not run, so its timer is registered again.
        if (TurnOffSchedule == true) {
            //１回のみ実行のスケジュールの全体的のスケジュールをオフにする
            SetScheduleTimerOff(context, iScheduleNo);
        } else {
            //前日までに削除してしまっていたら、もう一度登録する
            ReSetScheduleTimerOn(context, iScheduleNo);
        }
        // Days that fail the checks end here with nothing run.
        if (CanRun == false) {
            //今日は実行日ではないので、何もせずに終了
        } else {
            //スケジュールの実行日は今日なので、普通に実行
            StartTimerSchedule(context, iScheduleNo);
        }
    }

    //アラームからの処理を実行するメソッド
    private void AlarmThread(Context context, int iAlarmNo, int iMode) {
        // A snooze skips the on/off flag and the day checks and brings the wake-up activity up at
        // once.
        if (iMode == 1) {
            //スヌーズ受信による、アラームの鳴動
            StartAlarmWakeUpActivity(context, iAlarmNo);
            return;
        }
        //共有パラメータの抽出
        SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // The rest follows RunScheduleTimerThread step by step, but with "Pref_Alarm_" keys, and
        // it ends in the wake-up activity instead of the schedule actions.
        String strID = Integer.toString(iAlarmNo);
        //ONOFFスイッチ
        boolean bAlarmOn = sp.getBoolean("Pref_Alarm_onoff_" + strID, false);
        if (bAlarmOn == false) {
            return;
        }
        //祝日判定ロケール
        int iLocale = 0;
        String strHolidayLocale = sp.getString("Pref_Alarm_holidaylocale", VoiceTimeSignalLib.getDefaultLocaleCode());
        if (strHolidayLocale.equalsIgnoreCase("JP") == false) {
            //日本以外
            iLocale = 1;
        }
        boolean bMon = sp.getBoolean("Pref_Alarm_mon_" + strID, false);
        boolean bTue = sp.getBoolean("Pref_Alarm_tue_" + strID, false);
        boolean bWed = sp.getBoolean("Pref_Alarm_wed_" + strID, false);
        boolean bThu = sp.getBoolean("Pref_Alarm_thu_" + strID, false);
        boolean bFri = sp.getBoolean("Pref_Alarm_fri_" + strID, false);
        boolean bSat = sp.getBoolean("Pref_Alarm_sat_" + strID, false);
        boolean bSun = sp.getBoolean("Pref_Alarm_sun_" + strID, false);
        boolean bHoliday = sp.getBoolean("Pref_Alarm_holiday_" + strID, false);
        boolean bExHoliday = sp.getBoolean("Pref_Alarm_exholiday_" + strID, false);
        if (bHoliday == true && bExHoliday == true) {
            //祝日と除祝日が同時にチェックはおかしい
            bExHoliday = false;
        }

        boolean CanRun = false;
        boolean TurnOffAlarm = false;

        // As for schedules, an alarm with no weekday or holiday flag fires once and is then
        // switched off.
        if ((bMon | bTue | bWed | bThu | bFri | bSat | bSun | bHoliday) == false) {
            //曜日指定なしは１回のみ実行（実行してから、OFFにする）
            CanRun = true;
            TurnOffAlarm = true;
        } else {
            Date cday1 = new Date();
            // カレンダーオブジェクト作成
            Calendar cal = Calendar.getInstance();
            //依頼された時点の時刻を基準とする
            cal.setTime(cday1);

            //曜日の比較
            int iWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (iWeek) {
                case Calendar.SUNDAY:
                    if (bSun == true) CanRun = true;
                    break;
                case Calendar.MONDAY:
                    if (bMon == true) CanRun = true;
                    break;
                case Calendar.TUESDAY:
                    if (bTue == true) CanRun = true;
                    break;
                case Calendar.WEDNESDAY:
                    if (bWed == true) CanRun = true;
                    break;
                case Calendar.THURSDAY:
                    if (bThu == true) CanRun = true;
                    break;
                case Calendar.FRIDAY:
                    if (bFri == true) CanRun = true;
                    break;
                case Calendar.SATURDAY:
                    if (bSat == true) CanRun = true;
                    break;
            }
            if (bHoliday == true) {
                //祝日のチェックＯＫ
                if (Holidays.isHoliday(context, iLocale, cal) == true) {
                    CanRun = true;
                }
            }
            if (CanRun == true && bExHoliday == true) {
                //除祝日のチェックＯＫ
                if (Holidays.isHoliday(context, iLocale, cal) == true) {
                    CanRun = false;
                }
            }
        }
        // A one-shot alarm is switched off through SetAlarmOff. A repeating alarm is re-announced
        // as ON so it stays registered for its next day.
        if (TurnOffAlarm == true) {
            //１回のみ実行のアラームの全体的のアラームをオフにする
            SetAlarmOff(context, iAlarmNo);
        } else {
            //前日までに削除してしまっていたら、もう一度登録する
            ReSetAlarmOn(context, iAlarmNo);
        }
        if (CanRun == false) {
            //今日は実行日ではないので、何もせずに終了
        } else {
            //アラームの実行日は今日なので、目覚まし起動アクティビティを呼び出す
            StartAlarmWakeUpActivity(context, iAlarmNo);
        }
    }

    //サウンド停止からの処理を実行するメソッド
    private void StopSoundThread(Context context, int iTableNo) {
        //サービスを呼び出して、サウンドを停止する
        WakeUpCPUPowerOn(context);
        Intent serviceIntent = new Intent(context, VoiceTimeSignalService.class);
        // Trigger 13 asks the service to stop sound for the given table number.
        serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", 13);
        serviceIntent.putExtra("PARAM_SOUNDSTOP_TABLE_NO", iTableNo);
        context.startService(serviceIntent);
    }

    //スケジュールタイマー実行時に設定されている各処理を実行するメソッド
    private void StartTimerSchedule(Context context, int iScheduleNo) {
        SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // A missing type (-1) reaches the default case and returns, but only after the optional
        // notification sound below has already played.
        int iType = sp.getInt("Pref_Schedule_type_" + Integer.toString(iScheduleNo), -1);
        //通知音（リング）時の鳴動パラメータの事前取得
        boolean isRingNotificationSound = sp.getBoolean("Pref_Schedule_RingNotification_" + Integer.toString(iScheduleNo), false);
        // The default sound code is 32; getVoiceTimerSoundResource turns the code into a resource
        // id.
        int iNotificationSound = sp.getInt("Pref_Schedule_NotificationSound_" + Integer.toString(iScheduleNo), 32);
        boolean isNotificationVolume = sp.getBoolean("Pref_Schedule_SetNotificationVol_" + Integer.toString(iScheduleNo), false);
        int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
        // The floor of 1 keeps the stored-volume default and the clamp positive. For example, if
        // the max is 15 and 20 is stored, 15 is used.
        if (iMaxVolume <= 0) {
            iMaxVolume = 1;
        }
        int iNotificationVolume = sp.getInt("Pref_Schedule_NotificationVolume_" + Integer.toString(iScheduleNo), iMaxVolume);
        if (iNotificationVolume > iMaxVolume) {
            iNotificationVolume = iMaxVolume;
        }
        // RingNotificationSound plays synchronously, so the setting changes below wait until the
        // sound has finished.
        if (isRingNotificationSound == true) {
            RingNotificationSound(context, iNotificationSound,isNotificationVolume,iNotificationVolume);
        }

        // strTarget names the preference a case changes; it is sent to both the service and the
        // broadcast.
        String strTarget = "Pref_VoiceEngine";
        switch (iType) {
            // Type 1 starts a voice timer directly with trigger 10 and returns, skipping the
            // setting-change notification.
            case 1:
                //音声タイマーの設定の抽出
                int iVoiceTimerSound = sp.getInt("Pref_Schedule_VoiceTimer_Sound_" + Integer.toString(iScheduleNo), -1);
                int iVoiceTimerCount = sp.getInt("Pref_Schedule_VoiceTimer_Count_" + Integer.toString(iScheduleNo), 1);
                boolean isVoiceTimerVolume = sp.getBoolean("Pref_Schedule_VoiceTimer_SetVol_" + Integer.toString(iScheduleNo), false);
                int iVoiceTimerVolume = sp.getInt("Pref_Schedule_VoiceTimer_Volume_" + Integer.toString(iScheduleNo), iMaxVolume);
                WakeUpCPUPowerOn(context);
                //音声タイマーはサービスを直接呼び出す
                Intent serviceIntent = new Intent(context, VoiceTimeSignalService.class);
                serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", 10);
                serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_SOUND", iVoiceTimerSound);
                serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_COUNT", iVoiceTimerCount);
                serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_SETVOL", isVoiceTimerVolume);
                serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_VOLUME", iVoiceTimerVolume);
                serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_TEST", false);
                serviceIntent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
                context.startService(serviceIntent);
                return;
            // commit() writes synchronously, so the service started below reads the new value.
            // Types 26 and 27 set the voice engine to 0 and 1.
            case 26:
                strTarget = "Pref_VoiceEngine";
                sp.edit().putInt("Pref_VoiceEngine", 0).commit();
                break;
            case 27:
                strTarget = "Pref_VoiceEngine";
                sp.edit().putInt("Pref_VoiceEngine", 1).commit();
                break;
            // The remaining pairs switch a boolean setting on and then off: 2/3 time signal, 4/5
            // speak at screen on, 6/7 media button, 8/9 device shake.
            case 2:
                strTarget = "Pref_VoiceTimeSignal";
                sp.edit().putBoolean("Pref_VoiceTimeSignal", true).commit();
                break;
            case 3:
                strTarget = "Pref_VoiceTimeSignal";
                sp.edit().putBoolean("Pref_VoiceTimeSignal", false).commit();
                break;
            case 4:
                strTarget = "Pref_SpeakTimeAtScreenOn";
                sp.edit().putBoolean("Pref_SpeakTimeAtScreenOn", true).commit();
                break;
            case 5:
                strTarget = "Pref_SpeakTimeAtScreenOn";
                sp.edit().putBoolean("Pref_SpeakTimeAtScreenOn", false).commit();
                break;
            case 6:
                strTarget = "Pref_SpeakTimeByMediaButton";
                sp.edit().putBoolean("Pref_SpeakTimeByMediaButton", true).commit();
                break;
            case 7:
                strTarget = "Pref_SpeakTimeByMediaButton";
                sp.edit().putBoolean("Pref_SpeakTimeByMediaButton", false).commit();
                break;
            case 8:
                strTarget = "Pref_SpeakTimeByDeviceShake";
                sp.edit().putBoolean("Pref_SpeakTimeByDeviceShake", true).commit();
                break;
            case 9:
                strTarget = "Pref_SpeakTimeByDeviceShake";
                sp.edit().putBoolean("Pref_SpeakTimeByDeviceShake", false).commit();
                break;
            // Unknown types return without waking the CPU or notifying anyone.
            default:
                return;
        }
        //CPUを起こして、サービスに設定変更を通知する
        WakeUpCPUPowerOn(context);
        Intent serviceIntent = new Intent(context,VoiceTimeSignalService.class);
        serviceIntent.setPackage(context.getPackageName());
        // Trigger 9 tells the service that the named setting has changed.
        serviceIntent.putExtra("PARAM_SERVICE_TRIGGER",9);
        serviceIntent.putExtra("PARAM_SETTING_NAME",strTarget);
        context.startService(serviceIntent);
        //タイマーによる設定変更をブロードキャストで通知する
        Intent newintent = new Intent();
        newintent.setPackage(context.getPackageName());
        // The broadcast is limited to this package and lets other parts of the app react to the
        // change made by the timer.
        newintent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED_BYTIMER");
        newintent.putExtra("PARAM_SETTING_NAME", strTarget);
        context.sendBroadcast(newintent);
    }

    //アラーム開始時に設定されている各処理を実行するメソッド
    private void StartAlarmWakeUpActivity(Context context, int iAlarmNo) {
        //目覚まし起動アクティビティを呼び出す
        WakeUpCPUPowerOn(context);
        // The activity gets the alarm number and PARAM_ALARM_TEST set to false.
        final Intent alarmIntent = new Intent(context, Activity_AlarmWakeUp.class);
        alarmIntent.putExtra("PARAM_ALARM_NO", iAlarmNo);
        alarmIntent.putExtra("PARAM_ALARM_TEST", false);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's Context;
        // MULTIPLE_TASK lets a new task open even if one already exists.
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(alarmIntent);
    }

    //１回のみ実行のスケジュールの全体的のスケジュールをオフにするメソッド
    private void SetScheduleTimerOff(Context context, int iScheduleNo) {
        //共有パラメータの抽出
        SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // The settings name sent is the key prefix without the number; receivers get the number
        // separately in PARAM_SCHEDULE_NO.
        String strKey = "Pref_Schedule_onoff_";
        String strID = Integer.toString(iScheduleNo);
        sp.edit().putBoolean(strKey + strID, false).commit();
        //設定変更イベントを通知する
        Intent newIntent = new Intent();
        newIntent.setPackage(context.getPackageName());
        newIntent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CHANGED");
        newIntent.putExtra("PARAM_SCHEDULESETTINGS_NAME", strKey);
        newIntent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
        context.sendBroadcast(newIntent);
    }

    //１回のみ実行のスケジュールの全体的のスケジュール状態の変更を通知するメソッド
    private void TimerOnOffChanged(Context context, int iScheduleNo, boolean bState) {
        // Within this class it is called only from ReSetScheduleTimerOn, always with true.
        Intent newIntent = new Intent();
        newIntent.setPackage(context.getPackageName());
        newIntent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULE_TIMER_ONOFF");
        newIntent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
        newIntent.putExtra("PARAM_SCHEDULE_STATE", bState);
        context.sendBroadcast(newIntent);
    }

    //実行日に間に合わすため、前日までに削除してしまったスケジュールを再度登録するメソッド
    private void ReSetScheduleTimerOn(Context context, int iScheduleNo) {
        //共有パラメータの抽出
        SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        String strID = Integer.toString(iScheduleNo);
        // Only a schedule that is still on is re-announced; an off schedule is left as it is.
        boolean bOnoff = sp.getBoolean("Pref_Schedule_onoff_" + strID, false);
        if (bOnoff == true) {
            TimerOnOffChanged(context, iScheduleNo, true);
        }
    }

    //１回のみ実行のアラームの全体的のアラームをオフにするメソッド
    private void SetAlarmOff(Context context, int iAlarmNo) {
        //共有パラメータの抽出
        SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // As with schedules, the alarm's on/off key is set to false, and the prefix and number are
        // broadcast separately.
        String strKey = "Pref_Alarm_onoff_";
        String strID = Integer.toString(iAlarmNo);
        sp.edit().putBoolean(strKey + strID, false).commit();
        //設定変更イベントを通知する
        Intent newIntent = new Intent();
        newIntent.setPackage(context.getPackageName());
        newIntent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CHANGED");
        newIntent.putExtra("PARAM_ALARMSETTINGS_NAME", strKey);
        newIntent.putExtra("PARAM_ALARM_NO", iAlarmNo);
        context.sendBroadcast(newIntent);
    }

    //１回のみ実行のアラームの全体的のアラーム状態の変更を通知するメソッド
    private void AlarmOnOffChanged(Context context, int iAlarmNo, boolean bState) {
        // Within this class it is called only from ReSetAlarmOn, always with true.
        Intent newIntent = new Intent();
        newIntent.setPackage(context.getPackageName());
        newIntent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_TIMER_ONOFF");
        newIntent.putExtra("PARAM_ALARM_NO", iAlarmNo);
        newIntent.putExtra("PARAM_ALARM_STATE", bState);
        context.sendBroadcast(newIntent);
    }

    //実行日に間に合わすため、前日までに削除してしまったアラームを再度登録するメソッド
    private void ReSetAlarmOn(Context context, int iAlarmNo) {
        //共有パラメータの抽出
        SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        String strID = Integer.toString(iAlarmNo);
        // The alarm is re-announced only while its on/off flag is still true.
        boolean bOnoff = sp.getBoolean("Pref_Alarm_onoff_" + strID, false);
        if (bOnoff == true) {
            AlarmOnOffChanged(context, iAlarmNo, true);
        }
    }

    /*
    指定された通知音を、必要に応じてボリュームを変更して再生する
     */
    private void RingNotificationSound(Context context, int iType, boolean isVolume, int iVolume) {
        //Preferenceから必要な共通設定を抽出する
        SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // These settings are shared with the app's other announcements: the in-call rule, the
        // silent-mode code and the audio focus mode.
        boolean isUsingPhoneNotice = sp.getBoolean("Pref_SpeakWhileUsingPhone", false);
        int iSilentModeNotice = sp.getInt("Pref_SpeakCodeInSilentMode", 0);
        int iFocusMode = sp.getInt("Pref_AudioFocus", 0);

        int iCurrentPhoneState = GetCurrentPhoneState(context);
        // A ringing or off-hook state suppresses the sound unless in-call announcements are
        // allowed.
        if (iCurrentPhoneState != TelephonyManager.CALL_STATE_IDLE) {
            //通話中
            if (isUsingPhoneNotice == false) {
                //かつ 設定が「通話利用中はアナウンス無し」
                return;
            }
        }
        //サイレントモードの判断と処理
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // Silent mode plays only when the code is 3; vibrate mode when it is 1 or 3; normal mode
        // always. For example, code 1 plays in vibrate but not in silent.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (iSilentModeNotice != 3) return;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if ((iSilentModeNotice != 1) && (iSilentModeNotice != 3)) return;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
            default:
                break;
        }

        // -1 means the volume is left alone; it is used only when isVolume is false.
        int iRealVolume = -1;
        if (isVolume == true) {
            int iMaxStreamValume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            // The clamp applies only when the stream's maximum is known (> 0); otherwise the
            // requested volume is used as it is.
            if (iMaxStreamValume > 0) {
                if (iVolume > iMaxStreamValume) {
                    //設定されたボリュームが最大値を超えているので、最大値で丸め込み
                    iVolume = iMaxStreamValume;
                }
            }
            iRealVolume = iVolume;
        }
        int iResID = VoiceTimeSignalLib.getVoiceTimerSoundResource(context, iType);
        // A non-positive resource id means the code has no sound, so nothing plays.
        if (iResID > 0) {
            PlaySoundResource(context, iResID, AudioManager.STREAM_MUSIC, isVolume, iRealVolume, iFocusMode);
        }
    }

    //現在の通話状態を取得するメソッド
    private int GetCurrentPhoneState(Context context) {
        // API 31 (S) and later go through a path that checks the phone-state permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return GetCurrentPhoneState_OverS(context);
        } else {
            return GetCurrentPhoneState_UnderS(context);
        }
    }

    private int GetCurrentPhoneState_OverS(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // getCallStateForSubscription needs READ_PHONE_STATE; without it, the state is
                // reported as idle and the sound is not suppressed.
                return telephonyManager.getCallStateForSubscription();
            }
        }
        return TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Before S, getCallState is used without a permission check.
     */
    private int GetCurrentPhoneState_UnderS(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getCallState();
        }
        return TelephonyManager.CALL_STATE_IDLE;
    }

    /*
    指定された音声リソースを指定されたボリュームで再生する（同期再生）
     */
    private void PlaySoundResource(Context context, int iResID, int iStreamType, boolean isVolume, int iVolume, int iFocusMode) {
        // Blocks the calling thread until the sound ends, then puts the volume back and gives up
        // focus.
        if (iResID < 1) {
            return;
        }
        //事前にアプリの所有権喪失フラグをリセット
        synchronized (mParameterLockObject) {
            mbAudioFocusLose = false;
        }
        // The saved volume is restored afterwards only if it is non-negative.
        int iSaveVolume = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);
        boolean isFocusMode = false;
        boolean isChangeVolume = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Object afChangeListener = null;
        if (am != null) {
            // Mode 0 skips the focus request and counts as granted, so the volume may still
            // change. A refused request keeps the volume as it is, but the sound still plays.
            if (iFocusMode != 0) {
                //フォーカス変更リスナ作成
                afChangeListener = MakeAudioFocusListener(context);
                if (SendRequestAudioFocus(am, afChangeListener, iFocusMode, iStreamType) == true) {
                    isFocusMode = true;
                }
            } else {
                isFocusMode = true;
            }
            if (isVolume == true && iVolume >= 0 && isFocusMode == true) {
                //ボリュームを変更する必要があり、オーディオフォーカス取得もＯＫの場合
                am.setStreamVolume(iStreamType, iVolume, 0);
                isChangeVolume = true;
            }
        }
        // An android.resource URI built from the package name and numeric id addresses the raw
        // resource for setDataSource.
        String uri = "android.resource://" + context.getPackageName() + "/" + Integer.toString(iResID);
        MediaPlayer mp = new MediaPlayer();
        mp.reset();
        //MediaPlayerのストリームタイプを指定されたストリームタイプと合わせる
        VoiceTimeSignalLib.SetMediaPlayerStreamType(mp, iStreamType);
        mp.setLooping(false);
        try {
            mp.setDataSource(context, Uri.parse(uri));
            mp.prepare();
            mp.seekTo(0);
            mp.start();
            // Polls every 10 ms until playback ends; this keeps the worker thread, and so the
            // pending broadcast, alive for the whole sound. An interrupt is printed and polling
            // goes on.
            while (mp.isPlaying()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mp.stop();
            mp.reset();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed after the try so the player is released after success or after any caught
        // exception.
        mp.release();
        if (am != null) {
            if (isChangeVolume == true && iSaveVolume >= 0) {
                //デバイスレイテンシ―を考慮して、1秒待つ
                try {
                    // Restoring after a one-second pause keeps the end of the sound from playing
                    // at the restored volume.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                am.setStreamVolume(iStreamType, iSaveVolume, 0);
            }
            // Focus is given up on the same condition under which playback counted as focused,
            // including mode 0, where the listener is null.
            if (isFocusMode == true) {
                AbandonAudioFocus(am, afChangeListener, iStreamType, iFocusMode);
            }
        }
    }

    //オーディオフォーカス変更リスナ作成
    private Object MakeAudioFocusListener(Context context) {
        // The listener records only a permanent loss; transient losses and gains leave the flag
        // unchanged.
        AudioManager.OnAudioFocusChangeListener afChangeListener =
                new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            //フォーカス喪失フラグを立てる
                            synchronized (mParameterLockObject) {
                                mbAudioFocusLose = true;
                            }
                        }
                    }
                };
        return afChangeListener;
    }

    //Audioのフォーカスのリクエストを実行する
    @SuppressLint("WrongConstant")
    private boolean SendRequestAudioFocus(AudioManager am, Object afChangeListenerObj, int iFocusMode, int iStreamType) {
        // Maps mode 1/2/3 to GAIN, GAIN_TRANSIENT and GAIN_TRANSIENT_MAY_DUCK; any other mode
        // returns false, so PlaySoundResource neither changes the volume nor abandons focus.
        int iFocusCode = -1;
        switch (iFocusMode) {
            case 1:
                iFocusCode = AudioManager.AUDIOFOCUS_GAIN;
                break;
            case 2:
                iFocusCode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                break;
            case 3:
                iFocusCode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                break;
            default:
                return false;
        }
        // API 26 (O) and later request focus with an AudioFocusRequest; older releases use the
        // stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = CreateAudioFocusRequest(iStreamType, iFocusCode, (AudioManager.OnAudioFocusChangeListener) afChangeListenerObj);
            if(request != null){
                //フォーカスのリクエスト結果を取得する
                if(RequestAudioFocus_OverO(am,request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                    return true;
                }
            }
        }else{
            //旧ＯＳ向けの非推奨のリクエスト
            int iResult = RequestAudioFocus_UnderO(am, afChangeListenerObj, iStreamType, iFocusCode);

            if(iResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                return true;
            }
        }
        return false;
    }
    private int RequestAudioFocus_OverO(AudioManager am, AudioFocusRequest request) {
        if (am != null) {
            return am.requestAudioFocus(request);
        }
        // 0 is AUDIOFOCUS_REQUEST_FAILED, so a null manager reads as a refused request.
        return 0;
    }
    private int RequestAudioFocus_UnderO(AudioManager am,Object afChangeListenerObj,int iStreamType,int iDurationHint){
        if (am != null) {
            return am.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) afChangeListenerObj, iStreamType, iDurationHint);
        }
        // Same failure value for the pre-O path.
        return 0;
    }


    /**
     * The request is built for the given stream and focus code and carries the listener; any
     * builder exception is printed and yields null.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private AudioFocusRequest CreateAudioFocusRequest(int iStreamType, int iDurationHint, AudioManager.OnAudioFocusChangeListener audioFocusChangeListener) {
        AudioFocusRequest request = null;
        try{
            // Usage follows the stream: MUSIC→MEDIA, ALARM→ALARM, any other stream falls back to
            // MEDIA. The content type is always speech.
            int iUsage = AudioAttributes.USAGE_MEDIA;
            switch (iStreamType) {
                case AudioManager.STREAM_MUSIC:
                    iUsage = AudioAttributes.USAGE_MEDIA;
                    break;
                case AudioManager.STREAM_ALARM:
                    iUsage = AudioAttributes.USAGE_ALARM;
                    break;
                default:
                    break;
            }
            AudioAttributes playbackAttributes = new AudioAttributes.Builder().setUsage(iUsage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            request = new AudioFocusRequest.Builder(iDurationHint)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener).build();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return request;
    }

    //Audioのフォーカスを解放する
    //SDKバージョンごとに処理を分離する
    private void AbandonAudioFocus(AudioManager am, Object afChangeListenerObj, int iStreamType, int iDurationHint) {
        // Picks the release call that matches how focus was requested on this API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AbandonAudioFocus_OverO(am, afChangeListenerObj, iStreamType, iDurationHint);
        } else {
            AbandonAudioFocus_UnderO(am, afChangeListenerObj);
        }
    }

    //オーディオフォーカスの解放
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void AbandonAudioFocus_OverO(AudioManager am, Object afChangeListenerObj, int iStreamType, int iDurationHint) {
        // A new request is built from the given arguments and passed to abandonAudioFocusRequest;
        // if building fails, nothing is abandoned.
        AudioFocusRequest request = CreateAudioFocusRequest(iStreamType, iDurationHint, (AudioManager.OnAudioFocusChangeListener) afChangeListenerObj);
        if (request != null) {
            am.abandonAudioFocusRequest(request);
        }
    }

    //オーディオフォーカスの解放
    private void AbandonAudioFocus_UnderO(AudioManager am, Object afChangeListenerObj) {
        // On old APIs, abandoning needs the listener object, so a null listener (mode 0) skips the
        // call.
        if (am != null && afChangeListenerObj != null) {
            //旧ＯＳ向けの非推奨の解放
            am.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) afChangeListenerObj);
        }
    }


    //CPUパワーをスリープから復帰させるメソッド
    private void WakeUpCPUPowerOn(Context context) {
        // Synchronizes on a static object because the lock and handler are shared across receiver
        // instances and worker threads.
        synchronized (mWakeLockSyncObject) {
            try {
                // Only the first call after a release creates the lock and posts the timeout.
                // Later calls reacquire the same lock without reposting, so the timer still counts
                // from that first creation.
                if (mPmWakeLock == null) {
                    //CPUパワー制御クラス取得
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        // The wake lock tag is the app's name resource.
                        mPmWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getString(R.string.app_name));
                        //監視用タイマーを起動し、1分後にWakeLockを解放する
                        mHandler.postDelayed(mCpuReleaseByTimeout, DEF_CPURELEASE_TIMEOUT);
                    }
                }
                if (mPmWakeLock != null) {
                    //Wake Lockオン（３０分後に解除）
                    mPmWakeLock.acquire(30 * 60 * 1000);
                }
            } catch (Exception e) {
                // Any failure is only printed, and the work goes on without the static wake lock.
                e.printStackTrace();
            }
        }
    }

    //CPUパワーのWakeLockを解放するメソッド
    private void ReleaseCPUPowerOn() {
        // Also run on the main looper by the timeout Runnable, so access is guarded by the same
        // static lock as WakeUpCPUPowerOn.
        synchronized (mWakeLockSyncObject) {
            if (mPmWakeLock != null) {
                if (mPmWakeLock.isHeld() == true) {
                    mPmWakeLock.release();
                }
                // Clearing the reference makes the next WakeUpCPUPowerOn create a fresh lock and
                // post a fresh timeout.
                mPmWakeLock = null;
            }
        }
    }

    //CPUパワーをWakeLock中にするためのロックオブジェクト
    private static final Object mWakeLockSyncObject = new Object();

    //CPUパワーON保持（タイムアウト時間の設定）
    private final long DEF_CPURELEASE_TIMEOUT = (60 * 1000);       //ミリ秒変換
}
