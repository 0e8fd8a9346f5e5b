/*
 * Runs the ringing alarm screen: onCreate reads the alarm's preferences, shows over the lock
 * screen, posts an ongoing notification and starts a thread that waits for text-to-speech before
 * StartAlarm plays the first clip. Each MediaPlayer completion spawns a worker that advances
 * through mTimeWavList or hands mTimeTextList to speech, sleeps the repeat interval and rebuilds
 * the player; timers fade volume in and rebuild the time table each minute. Call and ringer
 * callbacks pause or resume sound. Stop, snooze, keys, the notification and screen flashes end in
 * StopAlarm or Snooze, whose PrepareFinish cancels the sound timers and releases the player.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen activity for one ringing alarm, chosen by the PARAM_ALARM_NO extra. Its work is
 * spread over the main thread, the sound-start thread, several java.util.Timer threads and one
 * short-lived worker per MediaPlayer completion, so nearly every shared field is read and written
 * under one of the lock objects declared below.
 */
public class Activity_AlarmWakeUp extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate; background threads and timer tasks use it to reach
     * resources, preferences and system services.
     */
    private Context mContext = null;

    /**
     * Its decimal form is the suffix of every per-alarm preference key, so alarm 3 reads
     * "Pref_Alarm_hour_3", "Pref_Alarm_sound_3" and so on; it also keys the notification
     * PendingIntent request code and is passed to the snooze screen.
     */
    private int mAlarmNo = 0;
    /**
     * True for a test ring: the snooze button is disabled, the CPU-release broadcast is not sent,
     * screen flashes and keys stop instead of snoozing, and finishing uses finish() rather than
     * finishAndRemoveTask().
     */
    private boolean mbAlarmTest = false;

    /**
     * Pause between repeats of the whole sound sequence; the completion worker sleeps this long
     * after the last clip before starting again from index 0.
     */
    private long mAlarmIntervalMilliSec;

    /**
     * Created once by WakeUpScreenOn and made non-reference-counted, so the single release in
     * ReleaseScreenOn frees it however many times acquire ran.
     */
    private PowerManager.WakeLock mPmWakeLock = null;
    private String DEF_ALARMWAKEUP_STRING_TAG = "VoiceTimeSignal_AlarmWakeUp";

    /**
     * The current player; the code replaces it with a new MediaPlayer for each clip instead of
     * reusing it, and PrepareFinish sets it to null, which the completion worker reads as a stop.
     */
    private MediaPlayer mMp = null;

    private Vibrator mVibrator = null;

    /**
     * Thread started by onCreate to wait for speech init and call StartAlarm; PrepareFinish
     * interrupts and clears it, and the thread compares itself with this field to detect that.
     */
    private Thread mStartAlarmSoundThread = null;

    /**
     * Stream volume read just before StartAlarm overwrote it; -1 means it was never read, in which
     * case StopAlarm neither restores the volume nor waits its extra second.
     */
    private int mVolumeSave = -1;
    /**
     * Fade-in pair: the thread only schedules mVolumeUpTimer, whose task raises mfAlarmVolumeRatio
     * step by step; both are cancelled by VolumeUpProcess at full volume or by PrepareFinish.
     */
    private Thread mVolumeUpThread = null;
    private Timer mVolumeUpTimer = null;

    /**
     * True from the end of onCreate until a stop or snooze path clears it; the sound-start thread,
     * the completion worker, the speech loop, key handling and onDestroy all consult it.
     */
    private boolean mbAlarmRunning = false;
    /**
     * Guards the playback flags, phone and ringer state, the wav list and counter, and the
     * minute-update state shared between the main thread and worker threads.
     */
    private Object mParameterLockObject = new Object();

    /**
     * Refreshes the on-screen clock; started in onCreate and cancelled only in onDestroy, not by
     * PrepareFinish.
     */
    private Timer mTimeDisplayTimer = null;

    /**
     * Latest call state from the telephony callback; non-idle pauses sound, freezes fade-in and
     * cuts speech short.
     */
    private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Latest ringer mode, updated from RINGER_MODE_CHANGED broadcasts; it only matters when
     * mbAlarmEvenSilentMode is false.
     */
    private int mRingerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Set by PauseAlarmSound and cleared by RestartAlarmSound; while it is true, newly prepared
     * players are not started and the speech loop stops.
     */
    private boolean mbAlarmPausing = false;

    /**
     * Main-looper handler used to touch views and window flags from timer and worker threads.
     */
    private Handler mHandler = null;

    private boolean mbJapaneseLocale = true;
    /**
     * 12 or 24; anything other than 24 selects the 12-hour display and is passed to the time-table
     * builders.
     */
    private int mTimeFormat = 12;
    /**
     * Chooses whether the 12-hour clock shows midnight and noon as 12 or 0.
     */
    private int mZeroOrTwelve = 12;
    /**
     * Raw resource ids played in order by the completion chain; mWavCounter indexes it and the
     * list is replaced whenever the time table is rebuilt.
     */
    List<Integer> mTimeWavList = null;
    private int mWavCounter = 0;

    /**
     * Context passed to the fade-in and minute-update timer tasks; set at the start of StartAlarm.
     */
    private Context mMpContext = null;

    private Thread mTimeWavUpdateThread = null;
    private Timer mTimeWavUpdateTimer = null;
    /**
     * Minute-rebuild handshake: 0 idle, 1 rebuilding the tables, 2 rebuilt; the completion worker
     * waits while it reads 1 and resets it to 0 before the next sequence.
     */
    private int mTimeWavUpdateState = 0;
    /**
     * True while a sequence is playing; TimeWavUpdateProcess waits for it to go false so it does
     * not swap the lists in mid-sequence.
     */
    private boolean mbTimeWavSpeakingFlag = false;

    /**
     * Guards mMp; Java monitors are reentrant, so the nested synchronized blocks on this object in
     * RestartAlarmSound and PlayShortSilentWav do not deadlock.
     */
    private Object mMediaPlayerLockObject = new Object();

    /**
     * Whether snooze is allowed for this alarm; when false, snooze-style triggers stop the alarm
     * instead.
     */
    private boolean mbSnooze = true;

    private Timer mAlarmStopperTimer = null;
    private Thread mAlarmStopperThread = null;
    /**
     * Guards creation and cancellation of the clock, fade-in and minute-update timers.
     */
    private Object mTimerLockObject = new Object();

    /**
     * Passed unchanged to the wav-table builder together with mZeroPronunciation; both come from
     * global preferences.
     */
    private int mVoiceInterval = 0;
    private int mZeroPronunciation = 0;

    /**
     * The stop button is enabled only when the slider reaches DEF_ENABLE_SEEKBAR_MAX, so a slider
     * set to 20 of 20 unlocks it.
     */
    private int DEF_ENABLE_SEEKBAR_INITIAL = 0;
    private int DEF_ENABLE_SEEKBAR_MAX = 20;

    /**
     * Alarm sound code from preferences; -1 when unset, and converted to a resource id inside
     * StartAlarm.
     */
    private int mAlarmSound = -1;

    /**
     * True during the 3-second window opened by a first screen on or off event; a second event
     * inside the window triggers snooze or stop.
     */
    private boolean mbAlarmStopByScreenFlashStatus = false;
    private Object mAlarmStopByScreenFlashLockObject = new Object();
    private Timer mAlarmStopByScreenFlashTimer = null;

    /**
     * When true, sound plays whatever the ringer mode; when false, a non-normal ringer mode both
     * suppresses the initial sound and pauses it later.
     */
    private boolean mbAlarmEvenSilentMode = true;

    /**
     * Player volume factor from 0 to 1, also handed to the speech engine. With fade-in it starts
     * at 0.01 and VolumeUpProcess adds mfVolumeUpUnit per tick: 0.01 + 20 × 0.05 = 1.01, clamped
     * to 1.0, so full volume takes 20 ticks, and the 21st tick cancels the timer.
     */
    private float mfAlarmVolumeRatio = 1.0f;
    private float mfVolumeUpUnit = 0.05f;

    /**
     * 1 selects STREAM_ALARM; any other value selects STREAM_MUSIC for volume, players and speech.
     */
    private int mAlarmStreamType = 0;

    private boolean mShakeDetectable = false;
    private long WAITINGTIMEFORDETECTSHAKE = 1000 * 3;

    /**
     * Set false before the sound thread starts and true after StartAlarm returns on that thread.
     */
    private boolean mbAlarmSoundPrepared = false;
    private long WAITTIMEFORALARMSOUNDPREPARED = 200;
    private int WAITCOUNTFORALARMSOUNDPREPARED = 35;

    private AlarmPhoneStateListener_UnderS mAlarmPhoneStateListener_UnderS = null;

    private AlarmTelephonyCallBack_OverS mAlarmTelephonyCallBack_OverS = null;

    // Voice Speech
    ArrayList<String> mTimeTextList = null;
    /**
     * 1 selects the speech engine with mTimeTextList; other values use the recorded wav table. The
     * sound thread resets it to 0 if speech init failed or the language was unavailable.
     */
    private int mVoiceEngine = 0;
    /**
     * Rate and pitch are stored in tenths: 10 becomes 1.0 and 15 becomes 1.5 in
     * SpeechWithAlarmTTSEngine.
     */
    private int mVoiceRate = 10;
    private int mVoicePitch = 10;

    private TextToSpeech mAlarmTextToSpeech = null;
    private AlarmTTSInitListener mAlarmTTSInitListener = new AlarmTTSInitListener();
    /**
     * Set by onInit: true only when init succeeded and the chosen language is at least
     * LANG_AVAILABLE.
     */
    private boolean mbAlarmTTSavailable = false;
    private HashMap<String, String> mAlarmTTSParamHashMap = new HashMap<String, String>();
    private Bundle mAlarmTTSParamBundle = new Bundle();
    /**
     * Counts finished utterances during one speaking run; error callbacks set it to
     * Integer.MAX_VALUE so the wait loop ends and reports an error.
     */
    private int mAlarmTTSspeakCompletedCounter = 0;
    private final Object mAlarmTTSParam_LockObject = new Object();

    private final Object mTTSspeechStatus_LockObject = new Object();
    /**
     * Speech phase seen by the completion worker: 0 none, 1 speaking (silent clips loop
     * meanwhile), 2 finished (the next completion goes straight to the interval wait).
     */
    private int mTTSspeechStatus = 0;

    private Thread mTTSAlarmSpeechThread = null;
    /**
     * Raised by StopSpeechTTSEngine so the speaking loop in SpeechWithAlarmTTSEngine ends early.
     */
    private boolean mbTTSStopFlag = false;

    /**
     * Cleared by CreateTTS and set true at the end of onInit; WaitForTTSReady polls it.
     */
    private boolean mbTTSListenerInitDone = false;

    /**
     * Builds the whole ringing session in a fixed order: phone listener object, screen wake,
     * receivers, preferences, clock timer, labels, notification, controls, speech engine, keyguard
     * dismissal, then mbAlarmRunning = true before vibration and the sound thread start, because
     * that thread gives up if the flag is still false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_alarmwakeup);

        mContext = this;
        mHandler = new Handler(Looper.getMainLooper());

        // Only creates the listener object; it is registered in onResume and removed in onPause.
        InitializePhoneStateListener();

        // Wake up
        WakeUpScreenOn(mContext);

        // Picks Japanese or English for the speech language and the time-table builders.
        mbJapaneseLocale = VoiceTimeSignalLib.isDefaultLocaleJapan();

        // Seeds the call state so a ring that starts during a call is treated as non-idle from the
        // outset.
        synchronized (mParameterLockObject) {
            mPhoneState = GetCurrentPhoneState(mContext);
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            mRingerMode = am.getRingerMode();
        }

        // Intent Filter
        IntentFilter iFilter = new IntentFilter();
        // Stop action (sent by the notification tap), screen on/off for the flash gesture and
        // ringer changes for pausing; the receiver is unregistered in onDestroy.
        iFilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP");
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        VoiceTimeSignalLib.MyRegisterReceiver(mContext, AlarmWakeUpEventReceiver, iFilter);

        Intent intent = getIntent();
        mAlarmNo = intent.getIntExtra("PARAM_ALARM_NO", 0);
        String sSubfix = Integer.toString(mAlarmNo);
        mbAlarmTest = intent.getBooleanExtra("PARAM_ALARM_TEST", false);

        mTimeWavList = new ArrayList<Integer>();
        mTimeTextList = new ArrayList<String>();

        SharedPreferences pref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

        int iHour = pref.getInt("Pref_Alarm_hour_" + sSubfix, 0);
        int iMinute = pref.getInt("Pref_Alarm_minute_" + sSubfix, 0);
        // Fixed "[hh:mm]" label of the set time; hour 7 minute 5 gives "[07:05]".
        String sAlarmTime = String.format(Locale.US, "[%02d:%02d]", iHour, iMinute);

        // Shows the current time immediately and returns the same text for the notification lines.
        String sNowTime = TimeDisplay(mContext);

        // Setup Timer to Update Time Display
        Calendar calendarNow = Calendar.getInstance();
        Date dateNow = new Date();
        calendarNow.setTime(dateNow);
        Calendar calendarNext = Calendar.getInstance();
        calendarNext.setTime(dateNow);
        calendarNext.set(Calendar.SECOND, 0);
        calendarNext.set(Calendar.MILLISECOND, 0);
        calendarNext.add(Calendar.MINUTE, 1);

        // Delay to the next whole minute, so later updates land on minute boundaries: at
        // 07:05:42.300 the next boundary is 07:06:00.000 and the delay is 17,700 ms, then the task
        // repeats every 60,000 ms.
        long delay = calendarNext.getTimeInMillis() - calendarNow.getTimeInMillis();
        // Non-daemon timer; it keeps running until onDestroy cancels it.
        synchronized (mTimerLockObject) {
            mTimeDisplayTimer = new Timer(false);
        }
        mTimeDisplayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimeDisplay(mContext);
            }
        }, delay, 60000);

        TextView tv_Title = (TextView) findViewById(R.id.tv_AlarmWakeUp_Title);
        // The title line appears only when a custom alarm name is enabled; otherwise it is removed
        // from the layout with GONE.
        boolean bEnableAlarmName = pref.getBoolean("Pref_Alarm_enable_alarmname_" + sSubfix, false);
        if (bEnableAlarmName) {
            String sDefAlarmName = VoiceTimeSignalLib.GetDefaultAlarmName(mContext, mAlarmNo);
            String sAlarmName = pref.getString("Pref_Alarm_alarmname_" + sSubfix, sDefAlarmName);
            tv_Title.setVisibility(View.VISIBLE);
            tv_Title.setText(sAlarmName);
            tv_Title.setSelected(true);
        } else {
            tv_Title.setVisibility(View.GONE);
        }

        mAlarmSound = pref.getInt("Pref_Alarm_sound_" + sSubfix, -1);

        TextView tv_Name = (TextView) findViewById(R.id.tv_AlarmWakeUp_Name);
        String sSoundDisp = Activity_AlarmList.getSoundNameFromAlarmSoundCode(mContext, mAlarmSound);
        tv_Name.setText(sAlarmTime + " - " + sSoundDisp);

        // Fade-in speed is clamped to 1..5 and later turned into a step interval of (6 - speed)
        // seconds.
        boolean bFadeIn = pref.getBoolean("Pref_Alarm_fadein_" + sSubfix, false);

        int fadeinspeed = pref.getInt("Pref_Alarm_fadeinspeed_" + sSubfix, 3);
        if (fadeinspeed < 1) {
            fadeinspeed = 1;
        } else if (fadeinspeed > 5) {
            fadeinspeed = 5;
        }

        // -1 means use the stream's maximum volume; larger stored values are clamped to the stream
        // maximum further down.
        int volume = pref.getInt("Pref_Alarm_volume_" + sSubfix, -1);
        boolean bVibrate = pref.getBoolean("Pref_Alarm_vibrate_" + sSubfix, false);
        boolean bLedlight = pref.getBoolean("Pref_Alarm_ledlight_" + sSubfix, false);
        int ledcolor = pref.getInt("Pref_Alarm_ledcolor_" + sSubfix, 2);

        mbSnooze = pref.getBoolean("Pref_Alarm_snooze_" + sSubfix, true);
        // Clamped to 1..30; here it is used only in the snooze note text.
        int iSnoozetime = pref.getInt("Pref_Alarm_snoozetime_" + sSubfix, 10);
        if (iSnoozetime < 1) {
            iSnoozetime = 1;
        } else if (iSnoozetime > 30) {
            iSnoozetime = 30;
        }

        // Clamped to 0..4 because it indexes DEF_ALARM_INTERVAL_MILLISEC.
        int iIntervalCode = pref.getInt("Pref_Alarm_intervalcode_" + sSubfix, 2);
        if (iIntervalCode < 0) {
            iIntervalCode = 0;
        } else if (iIntervalCode > 4) {
            iIntervalCode = 4;
        }
        mAlarmIntervalMilliSec = VoiceTimeSignal.DEF_ALARM_INTERVAL_MILLISEC[iIntervalCode];

        mbAlarmEvenSilentMode = pref.getBoolean("Pref_AlarmEvenSilentMode", true);
        // False only when the alarm must respect silent mode and the ringer is not normal; then
        // the note is shown and no sound thread is started, though vibration and the notification
        // still run.
        boolean bAlarmSoundFlag = CheckPlayableAlarmSound(mbAlarmEvenSilentMode);

        String sNote = "";
        if (!bAlarmSoundFlag) {
            sNote = getString(R.string.txt_Title_AlarmWakeUp_Note);
        }
        TextView tv_Notice = (TextView) findViewById(R.id.tv_AlarmWakeUp_Note);
        tv_Notice.setText(sNote);

        // Decides whether the stop button starts locked behind the slider.
        boolean bUseSliderBarToStop = pref.getBoolean("Pref_Alarm_usesliderbartostop_" + sSubfix, true);

        // Voice Speech Setting
        mTimeFormat = pref.getInt("Pref_TimeFormat", 12);
        mZeroOrTwelve = pref.getInt("Pref_ZeroOrTwelve", 12);

        mVoiceEngine = pref.getInt("Pref_VoiceEngine", 0);
        mVoiceRate = pref.getInt("Pref_VoiceRate", 10);
        mVoicePitch = pref.getInt("Pref_VoicePitch", 10);
        mVoiceInterval = pref.getInt("Pref_VoiceInterval", 0);
        mZeroPronunciation = pref.getInt("Pref_ZeroPronunciation", 0);

        // Read before the volume clamp so the maximum comes from the stream that will actually
        // play.
        mAlarmStreamType = pref.getInt("Pref_AlarmStreamType", 0);

        // Positive volumes above the stream maximum are clamped: stored 20 with a maximum of 15
        // plays at 15. -1 and 0 pass through unchanged, and StartAlarm treats -1 as maximum.
        int iVolume = volume;
        if (iVolume > 0) {
            int iMaxVolume = 0;
            if (mAlarmStreamType == 1) {
                iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(mContext, AudioManager.STREAM_ALARM);
            } else {
                iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(mContext, AudioManager.STREAM_MUSIC);
            }
            if (iVolume > iMaxVolume) {
                iVolume = iMaxVolume;
            }
        }

        // The notification shows the time captured at creation, not a live clock.
        String fTitle = getString(R.string.txt_Alarm_Notify_Ticker) + " : " + sNowTime;
        String fText_1 = getString(R.string.app_name) + getString(R.string.txt_Alarm_Notify_Title_Sub);
        String fText_2 = getString(R.string.txt_Alarm_Notify_Message) + " : " + sNowTime;
        // 0 means no light; otherwise the stored color code is passed on.
        int nLedColor = 0;
        if (bLedlight) {
            nLedColor = ledcolor;
        }

        // Channel settings such as lights cannot be changed after a channel exists, so the channel
        // is deleted and recreated with this alarm's light choice before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReCreateAlarmNotificationChannel(mContext, bLedlight, nLedColor);
        }

        MakeNotificationBar(mContext, fTitle, fText_1, fText_2, nLedColor);

        // Initial progress and max are set before the listener is attached, so these calls do not
        // trigger it.
        SeekBar sb = (SeekBar) findViewById(R.id.sb_EnableStop);
        sb.setProgress(DEF_ENABLE_SEEKBAR_INITIAL);
        sb.setMax(DEF_ENABLE_SEEKBAR_MAX);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Button btn = (Button) findViewById(R.id.btn_AlarmStop);
                if (progress == DEF_ENABLE_SEEKBAR_MAX) {
                    btn.setEnabled(true);
                } else {
                    btn.setEnabled(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Stops with spoken time allowed, then clears mbAlarmRunning so onDestroy does not call
        // StopAlarm a second time.
        Button btn_Stop = (Button) findViewById(R.id.btn_AlarmStop);
        btn_Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopAlarm(mContext, true);

                // Activity Finish
                synchronized (mParameterLockObject) {
                    mbAlarmRunning = false;
                }

                ActivityFinishAndRemoveTask(mContext);
            }
        });

        // Clears the shake flag first, then Snooze stops the sound, opens the snooze screen and
        // finishes.
        Button btn_Snooze = (Button) findViewById(R.id.btn_AlarmSnooze);
        btn_Snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (mParameterLockObject) {
                    mShakeDetectable = false;
                }

                Snooze(mContext, mAlarmNo);
            }
        });

        TextView tv_StopNote = (TextView) findViewById(R.id.tv_AlarmWakeUp_Stop_Note);
        // With the slider, the stop button starts disabled; without it, the slider is parked at
        // max and disabled and the button is live at once.
        if (bUseSliderBarToStop) {
            sb.setProgress(DEF_ENABLE_SEEKBAR_INITIAL);
            sb.setEnabled(true);
            btn_Stop.setEnabled(false);
            tv_StopNote.setText(R.string.txt_Title_AlarmWakeUp_Stop_Note_Sliderbar);
        } else {
            sb.setProgress(DEF_ENABLE_SEEKBAR_MAX);
            sb.setEnabled(false);
            btn_Stop.setEnabled(true);
            tv_StopNote.setText(R.string.txt_Title_AlarmWakeUp_Stop_Note_NoSliderbar);
        }

        TextView tv_SnoozeNote = (TextView) findViewById(R.id.tv_AlarmWakeUp_Snooze_Note);
        String sSnoozeNote = "";
        // Test rings cannot snooze; real alarms show either the no-snooze note or the snooze
        // minutes, e.g. 10 gives note text + "10" + suffix.
        if (mbAlarmTest) {
            btn_Snooze.setEnabled(false);
            sSnoozeNote = getString(R.string.txt_Title_AlarmWakeUp_Snooze_TestExplain);
        } else {
            if (!mbSnooze) {
                btn_Snooze.setEnabled(false);
                sSnoozeNote = getString(R.string.txt_Title_AlarmWakeUp_Snooze_NoteNoSnooze);
            } else {
                btn_Snooze.setEnabled(true);
                sSnoozeNote = getString(R.string.txt_Title_AlarmWakeUp_Snooze_Note) + Integer.toString(iSnoozetime) + getString(R.string.txt_Title_AlarmWakeUp_Snooze_Post);
            }
        }
        tv_SnoozeNote.setText(sSnoozeNote);

        // Speech init is asynchronous; the sound thread below waits for its callback before
        // choosing the engine.
        CreateTTS(mContext);

        DisableKeyGuard(mContext);

        synchronized (mParameterLockObject) {
            mbAlarmRunning = true;
        }

        final boolean fbFadeIn = bFadeIn;
        // Vibration pattern alternates 250 ms off and 1000 ms on; repeat index 0 loops the whole
        // pattern until PrepareFinish cancels the vibrator.
        final long[] fVibratePattern = {
                250, 1000, 250, 1000, 250, 1000
        };
        final int fiVolume = iVolume;
        final int fiFadeInSpeed = fadeinspeed;

        if (bVibrate) {
            mVibrator = GetDefaultVibrator();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Vibration_OverO(fVibratePattern);
            } else {
                Vibration_UnderO(fVibratePattern);
            }
        } else {
            mVibrator = null;
        }

        // Reset before the thread exists so a stale true from an earlier run cannot be seen.
        synchronized (mParameterLockObject) {
            mbAlarmSoundPrepared = false;
        }

        if (bAlarmSoundFlag) {
            mStartAlarmSoundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocks this thread, not the UI, for up to about 10 seconds while speech
                    // initializes.
                    WaitForTTSReady(mContext);

                    synchronized (mParameterLockObject) {
                        // Returns if the alarm already ended or PrepareFinish replaced or cleared
                        // this thread reference, so a late thread never starts sound after a stop.
                        if (!mbAlarmRunning || mStartAlarmSoundThread != Thread.currentThread()) {
                            return;
                        }
                    }

                    // Falls back to recorded clips when speech was requested but is unavailable.
                    if (mVoiceEngine == 1) {
                        boolean bAvailable = false;
                        synchronized (mAlarmTTSParam_LockObject) {
                            bAvailable = mbAlarmTTSavailable;
                        }

                        if (!bAvailable) {
                            mVoiceEngine = 0;
                        }
                    }

                    // Called with no combination sound and the current silent-mode policy; this
                    // thread is the one that sleeps inside StartAlarm.
                    StartAlarm(mContext, mAlarmSound, "", fiVolume, fbFadeIn, fiFadeInSpeed, false, 0, mbAlarmEvenSilentMode);
                    synchronized (mParameterLockObject) {
                        mbAlarmSoundPrepared = true;
                    }
                }
            });

            mStartAlarmSoundThread.start();
        }

        // Real alarms broadcast a CPU-release event to the app's own package; test rings skip it.
        if (!mbAlarmTest) {
            SendCPURelease();
        }
    }

    /**
     * Cancels the clock timer, stops sound only if still running, then repeats PrepareFinish,
     * clears lock-screen flags, shuts speech down and drops the wake lock last.
     */
    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver is removed here and nowhere else.
        unregisterReceiver(AlarmWakeUpEventReceiver);

        synchronized (mTimerLockObject) {
            if (mTimeDisplayTimer != null) {
                mTimeDisplayTimer.cancel();
                mTimeDisplayTimer.purge();
                mTimeDisplayTimer = null;
            }
        }

        boolean bAlarmFlag = false;
        synchronized (mParameterLockObject) {
            bAlarmFlag = mbAlarmRunning;
        }

        // Uses fbSpoke = false, so a destroy without an explicit stop restores volume but never
        // broadcasts the spoken time.
        if (bAlarmFlag) {
            StopAlarm(mContext, false);
            synchronized (mParameterLockObject) {
                mbAlarmRunning = false;
            }
        }

        // Runs even after an earlier StopAlarm; its steps check for null except cancelling
        // notification 100 and stopping speech, which simply repeat.
        PrepareFinish();
        ClearShowWhenLockedAndDismissKeyGuard();

        // Shutdown comes after PrepareFinish has already stopped any speech in progress.
        if (mAlarmTextToSpeech != null) {
            mAlarmTextToSpeech.shutdown();
        }

        ReleaseScreenOn();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Call-state listening is active only while the activity is resumed.
        RegisterPhoneState();
        super.onResume();
    }

    @Override
    protected void onPause() {
        UnRegisterPhoneState();
        super.onPause();
    }

    /**
     * API 31+ gets the vibrator through VibratorManager, older levels through VIBRATOR_SERVICE;
     * either path may yield null, which the vibration helpers tolerate.
     */
    private Vibrator GetDefaultVibrator() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? GetDefaultVibrator_OverS() : GetDefaultVibrator_UbderS();
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private Vibrator GetDefaultVibrator_OverS() {
        VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
        if (vibratorManager != null) {
            return vibratorManager.getDefaultVibrator();
        }
        return null;
    }

    private Vibrator GetDefaultVibrator_UbderS() {
        return (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    private void InitializePhoneStateListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            InitializePhoneStateListener_OverS();
        } else {
            InitializePhoneStateListener_UnderS();
        }
    }

    private void InitializePhoneStateListener_OverS() {
        mAlarmTelephonyCallBack_OverS = new AlarmTelephonyCallBack_OverS();
    }

    private void InitializePhoneStateListener_UnderS() {
        mAlarmPhoneStateListener_UnderS = new AlarmPhoneStateListener_UnderS();
    }

    /**
     * On API 31+ the state is read only with READ_PHONE_STATE granted; without it, or without a
     * telephony service, idle is reported.
     */
    private int GetCurrentPhoneState(final Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? GetCurrentPhoneState_OverS(context) : GetCurrentPhoneState_UnderS(context);
    }

    private int GetCurrentPhoneState_OverS(final Context context) {
        int iPhoneState = TelephonyManager.CALL_STATE_IDLE;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            iPhoneState = telephonyManager.getCallStateForSubscription();
        }
        return iPhoneState;
    }

    private int GetCurrentPhoneState_UnderS(final Context context) {
        int iPhoneState = TelephonyManager.CALL_STATE_IDLE;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            iPhoneState = telephonyManager.getCallState();
        }
        return iPhoneState;
    }

    /**
     * Repeat index 0 makes the waveform loop from its start.
     */
    private void Vibration_OverO(final long[] fPattern) {
        if (mVibrator != null) {
            mVibrator.vibrate(VibrationEffect.createWaveform(fPattern, 0));
        }
    }

    private void Vibration_UnderO(final long[] fPattern) {
        if (mVibrator != null) {
            mVibrator.vibrate(fPattern, 0);
        }
    }

    /**
     * Deletion failure is ignored so recreation still runs; the channel is recreated with low
     * importance and this alarm's light settings.
     */
    private void ReCreateAlarmNotificationChannel(final Context context, final boolean fbLedLight, final int fLedColor) {
        NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationMgr != null) {
            try {
                notificationMgr.deleteNotificationChannel("NOTIFCHID_ALARM");
            } catch (Exception e) {
                e.printStackTrace();
            }

            VoiceTimeSignalLib.CreateNotificationChannel(context, "NOTIFCHID_ALARM", getString(R.string.txt_Notification_Channel_Name_Alarm), NotificationManager.IMPORTANCE_LOW, fbLedLight, fLedColor, false);
        }
    }

    /**
     * A test ring leaves its task in place with finish(); a real alarm also removes its task.
     */
    private void ActivityFinishAndRemoveTask(final Context context) {
        if (mbAlarmTest) {
            finish();
        } else {
            finishAndRemoveTask();
        }
    }

    /**
     * Clears the init flag before creating the engine so WaitForTTSReady waits for this engine's
     * onInit, not an earlier one; the callback sets the flag again.
     */
    private void CreateTTS(final Context context) {
        if (mAlarmTextToSpeech != null) {
            mAlarmTextToSpeech.shutdown();
            mAlarmTextToSpeech = null;
        }

        synchronized (mAlarmTTSParam_LockObject) {
            mbTTSListenerInitDone = false;
        }

        mAlarmTextToSpeech = new TextToSpeech(mContext, mAlarmTTSInitListener);
        mAlarmTTSParamHashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "VoiceTimeSignal_ServiceTTS");
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds, and returns silently on timeout; callers
     * then read mbAlarmTTSavailable to decide.
     */
    private void WaitForTTSReady(final Context context) {
        boolean bTTSListenerInitDone = false;

        int iCount = 0;
        while (iCount < 500) {
            synchronized (mAlarmTTSParam_LockObject) {
                bTTSListenerInitDone = mbTTSListenerInitDone;
            }

            if (bTTSListenerInitDone) {
                break;
            } else {
                ThreadSleep(20);
            }

            iCount++;
        }
    }

    /**
     * Returns -1 to pause, 1 to restart, 0 for no change. With even-silent on: a call while
     * playing gives -1, idle while paused gives 1. With it off, a non-normal ringer or a call
     * while playing gives -1. Example: vibrate ringer, not paused, even-silent off → -1; ringer
     * back to normal, idle, paused → 1.
     */
    private synchronized int ShouldChangePauseOrRestart() {
        boolean bAlarmPausing = false;
        int iPhoneState = 0;
        int iRingerMode = AudioManager.RINGER_MODE_NORMAL;
        boolean bEvenSilent = false;

        synchronized (mParameterLockObject) {
            bAlarmPausing = mbAlarmPausing;
            iPhoneState = mPhoneState;
            iRingerMode = mRingerMode;
            bEvenSilent = mbAlarmEvenSilentMode;
        }

        int iResult = -1;

        if (bEvenSilent) {
            if (iPhoneState != TelephonyManager.CALL_STATE_IDLE) {
                if (bAlarmPausing) {
                    iResult = 0;
                }
            } else if (bAlarmPausing) {
                iResult = 1;
            } else {
                iResult = 0;
            }
        } else {
            if (iRingerMode != AudioManager.RINGER_MODE_NORMAL) {
                if (bAlarmPausing) {
                    iResult = 0;
                }
            } else if (iPhoneState != TelephonyManager.CALL_STATE_IDLE) {
                if (bAlarmPausing) {
                    iResult = 0;
                }
            } else if (bAlarmPausing) {
                iResult = 1;
            } else {
                iResult = 0;
            }
        }

        return iResult;
    }

    /**
     * Negative pauses, positive restarts, zero does nothing.
     */
    private void AlarmStateChange(final int fiStateChange) {
        if (fiStateChange < 0) {
            PauseAlarmSound();
        } else if (fiStateChange > 0) {
            RestartAlarmSound();
        }
    }

    /**
     * The flag is set even when no player is playing, so players prepared later are not started
     * until RestartAlarmSound.
     */
    private void PauseAlarmSound() {
        synchronized (mMediaPlayerLockObject) {
            if (mMp != null) {
                if (mMp.isPlaying()) {
                    mMp.pause();
                }
            }
        }

        synchronized (mParameterLockObject) {
            mbAlarmPausing = true;
        }
    }

    /**
     * In wav mode the paused player simply resumes. In speech mode the sequence restarts from
     * index 0 on a fresh player, since the speech loop was stopped by the pause. The pause flag is
     * cleared even when there is no player.
     */
    private void RestartAlarmSound() {
        synchronized (mMediaPlayerLockObject) {
            if (mMp != null) {
                if (mTimeTextList.size() < 1) {
                    mMp.start();
                } else {
                    if (mTimeWavList.size() > 0) {
                        Uri uri;
                        synchronized (mParameterLockObject) {
                            mWavCounter = 0;
                            int iTimeWavRes = mTimeWavList.get(mWavCounter);
                            uri = Uri.parse("android.resource://" + getPackageName() + "/" + Integer.toString(iTimeWavRes));
                        }

                        synchronized (mMediaPlayerLockObject) {
                            if (mMp != null) {
                                mMp.release();
                                mMp = null;
                            }
                            mMp = new MediaPlayer();

                            int streamType = (mAlarmStreamType == 1) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
                            try {
                                VoiceTimeSignalLib.SetMediaPlayerStreamType(mMp, streamType);
                                mMp.setDataSource(mContext, uri);
                                mMp.prepare();
                                mMp.setVolume(mfAlarmVolumeRatio, mfAlarmVolumeRatio);
                                SetParametersOfAlarmTTSEngine(true, streamType, true, mfAlarmVolumeRatio);
                                mMp.setLooping(false);
                                mMp.seekTo(0);
                                mMp.setOnCompletionListener(AlarmMediaPlayerCompletionListener);
                                mMp.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        synchronized (mParameterLockObject) {
            mbAlarmPausing = false;
        }
    }

    /**
     * On API 31+ the callback runs on the main executor; older levels use the call-state
     * PhoneStateListener.
     */
    private void RegisterPhoneState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RegisterTelephonyCallback_OverS();
        } else {
            RegisterTelephonyCallback_UnderS();
        }
    }

    private void RegisterTelephonyCallback_OverS() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (mAlarmTelephonyCallBack_OverS != null) {
                try {
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), mAlarmTelephonyCallBack_OverS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void RegisterTelephonyCallback_UnderS() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (mAlarmPhoneStateListener_UnderS != null) {
                telephonyManager.listen(mAlarmPhoneStateListener_UnderS, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    private void UnRegisterPhoneState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UnRegisterPhoneState_OverS();
        } else {
            UnRegisterPhoneState_UnderS();
        }
    }

    /**
     * Exceptions from unregistering are swallowed, as on registration.
     */
    private void UnRegisterPhoneState_OverS() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (mAlarmTelephonyCallBack_OverS != null) {
                try {
                    telephonyManager.unregisterTelephonyCallback(mAlarmTelephonyCallBack_OverS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * LISTEN_NONE removes the listener registered in onResume.
     */
    private void UnRegisterPhoneState_UnderS() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (mAlarmPhoneStateListener_UnderS != null) {
                telephonyManager.listen(mAlarmPhoneStateListener_UnderS, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Stores the new state before asking ShouldChangePauseOrRestart, which reads mPhoneState;
     * offhook, ringing and idle are handled alike.
     */
    class AlarmPhoneStateListener_UnderS extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            synchronized (mParameterLockObject) {
                mPhoneState = state;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_IDLE: {
                    int iStateChange = ShouldChangePauseOrRestart();
                    if (iStateChange != 0) {
                        AlarmStateChange(iStateChange);
                    }
                }
                break;
            }
        }
    }

    /**
     * API 31+ counterpart of the listener above, with the same store-then-evaluate order.
     */
    class AlarmTelephonyCallBack_OverS extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            synchronized (mParameterLockObject) {
                mPhoneState = state;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_IDLE: {
                    int iStateChange = ShouldChangePauseOrRestart();
                    if (iStateChange != 0) {
                        AlarmStateChange(iStateChange);
                    }
                }
                break;
            }
        }
    }

    BroadcastReceiver AlarmWakeUpEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The notification tap sends this action; it stops with spoken time and finishes like
            // the stop button.
            if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP".equals(action)) {
                StopAlarm(mContext, true);

                // Activity Finish
                synchronized (mParameterLockObject) {
                    mbAlarmRunning = false;
                }

                ActivityFinishAndRemoveTask(context);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                CheckScreenOnOffAlarmStop(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                CheckScreenOnOffAlarmStop(context);
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                // A missing extra is treated as normal ringer mode.
                int iRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);

                synchronized (mParameterLockObject) {
                    mRingerMode = iRingerMode;
                }

                int iStateChange = ShouldChangePauseOrRestart();
                if (iStateChange != 0) {
                    AlarmStateChange(iStateChange);
                }
            }
        }
    };

    /**
     * Works only when "Pref_SnoozeByScreenFlash" is on. The first event opens a 3-second window; a
     * second event inside it acts. Example: off at 0 s and on at 1.5 s snoozes (stops for tests or
     * no-snooze alarms); a second event at 3.2 s instead opens a new window because the timer
     * already reset the flag.
     */
    private void CheckScreenOnOffAlarmStop(final Context context) {
        SharedPreferences pref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        boolean bEnable = pref.getBoolean("Pref_SnoozeByScreenFlash", false);

        if (!bEnable) {
            return;
        }

        boolean bAlarmStopByScreenFlashEnable = false;
        synchronized (mAlarmStopByScreenFlashLockObject) {
            bAlarmStopByScreenFlashEnable = mbAlarmStopByScreenFlashStatus;
        }

        if (!bAlarmStopByScreenFlashEnable) {
            synchronized (mAlarmStopByScreenFlashLockObject) {
                if (mAlarmStopByScreenFlashTimer != null) {
                    mAlarmStopByScreenFlashTimer.cancel();
                }
                // Any previous window timer is cancelled before a new one starts, so only one
                // reset task is pending.
                mAlarmStopByScreenFlashTimer = new Timer(false);
                mbAlarmStopByScreenFlashStatus = true;
            }
            mAlarmStopByScreenFlashTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (mAlarmStopByScreenFlashLockObject) {
                        mbAlarmStopByScreenFlashStatus = false;
                    }
                }
            }, 3000);
        } else {
            // The pending reset is cancelled before acting, so it cannot fire after the alarm has
            // ended.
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

            boolean bAlarmFlag = false;
            synchronized (mParameterLockObject) {
                bAlarmFlag = mbAlarmRunning;
            }

            // Acts only while the alarm is still running, so late events after a stop do nothing.
            if (bAlarmFlag) {
                if (mbAlarmTest) {
                    StopAlarm(mContext, true);

                    synchronized (mParameterLockObject) {
                        mbAlarmRunning = false;
                    }

                    ActivityFinishAndRemoveTask(context);
                } else {
                    synchronized (mParameterLockObject) {
                        mShakeDetectable = false;
                    }

                    if (mbSnooze) {
                        Snooze(mContext, mAlarmNo);
                    } else {
                        StopAlarm(mContext, true);

                        synchronized (mParameterLockObject) {
                            mbAlarmRunning = false;
                        }

                        ActivityFinishAndRemoveTask(context);
                    }
                }
            }
        }
    }

    /**
     * True when silent mode is overridden or the ringer is in normal mode; also false when there
     * is no audio service.
     */
    private boolean CheckPlayableAlarmSound(boolean fbEvenSilent) {
        boolean bResult = false;

        if (fbEvenSilent) {
            bResult = true;
        } else {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int iRingermode = am.getRingerMode();
                if (iRingermode == AudioManager.RINGER_MODE_NORMAL) {
                    bResult = true;
                }
            }
        }

        return bResult;
    }

    /**
     * Timer threads must not touch views, so the text update is posted to the main looper; a null
     * view is skipped.
     */
    private void SetTextViaHandler(final TextView ftextView, final String fstrText) {
        if (ftextView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ftextView.setText(fstrText);
                }
            });
        }
    }

    /**
     * In 12-hour mode Calendar.HOUR runs 0..11, so midnight and noon arrive as 0 and show as 12
     * unless the setting is not 12. Example: 13:05 gives "01:05" wrapped in the PM prefix and
     * suffix strings; 24-hour mode gives "13:05".
     */
    private String TimeDisplay(final Context context) {
        SharedPreferences pref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        int iTimeFormat = pref.getInt("Pref_TimeFormat", 12);

        String sDisplayTime = "00:00";

        Date dateNow = new Date();
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(dateNow);

        if (iTimeFormat != 24) {
            int iZeroOrTwelve = pref.getInt("Pref_ZeroOrTwelve", 12);
            int iHour = calendarNow.get(Calendar.HOUR);
            int iMin = calendarNow.get(Calendar.MINUTE);
            if (iHour == 0 || iHour == 12) {
                if (iZeroOrTwelve != 12) {
                    iHour = 0;
                } else {
                    iHour = 12;
                }
            }
            String sTimeDisp = String.format(Locale.US, "%02d:%02d", iHour, iMin);
            if (calendarNow.get(Calendar.AM_PM) == Calendar.AM) {
                sDisplayTime = getString(R.string.txt_Am_Pre) + sTimeDisp + getString(R.string.txt_Am_Post);
            } else {
                sDisplayTime = getString(R.string.txt_Pm_Pre) + sTimeDisp + getString(R.string.txt_Pm_Post);
            }
        } else {
            int iHour = calendarNow.get(Calendar.HOUR_OF_DAY);
            int iMin = calendarNow.get(Calendar.MINUTE);
            sDisplayTime = String.format(Locale.US, "%02d:%02d", iHour, iMin);
        }

        TextView tv = (TextView) findViewById(R.id.tv_AlarmWakeUp_Time);

        SetTextViaHandler(tv, sDisplayTime);

        return sDisplayTime;
    }

    /**
     * Stops without spoken time, opens the snooze screen, clears the running flag and calls
     * finish(), leaving the task in place.
     */
    private void Snooze(final Context context, final int fiAlarmNo) {
        StopAlarm(context, false);
        StartSnoozeActivity(context, fiAlarmNo);

        synchronized (mParameterLockObject) {
            mbAlarmRunning = false;
        }

        finish();
    }

    /**
     * Only the alarm number is passed; FLAG_ACTIVITY_NEW_TASK is set on the launch intent.
     */
    private void StartSnoozeActivity(final Context context, final int fiAlarmNo) {
        final Intent intent = new Intent(context, Activity_AlarmSnoozing.class);
        intent.putExtra("PARAM_ALARM_NO", fiAlarmNo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Runs on the sound-start thread and blocks it: it replaces the player, saves and overrides
     * the stream volume, sleeps 1 s, builds the clip or time table, schedules the minute rebuild,
     * prepares the first clip, starts it unless paused, then starts fade-in. Playback after that
     * continues through AlarmMediaPlayerCompletionListener.
     */
    private void StartAlarm(final Context context, int fiAlarmSound, final String fsTimeWavPath, int fiVolume, boolean fbVolumeUp, final int fiFadeInSpeed, boolean fbAlarmCombination, final int fiAlarmCombiSound, boolean fbAlarmEvenSilentMode) {
        final int iStreamType = (mAlarmStreamType == 1) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;

        mMpContext = context;
        synchronized (mParameterLockObject) {
            mbTimeWavSpeakingFlag = false;
            mTimeWavUpdateState = 0;
        }

        synchronized (mTTSspeechStatus_LockObject) {
            mTTSspeechStatus = 0;
        }

        // Any earlier player is released before a new one is built.
        if (mMp != null) {
            mMp.release();
            mMp = null;
        }
        mMp = new MediaPlayer();
        VoiceTimeSignalLib.SetMediaPlayerStreamType(mMp, iStreamType);
        SetParametersOfAlarmTTSEngine(true, iStreamType, false, 1.0f);

        // Fade-in tick in seconds is 6 minus speed: speed 5 gives 1 s, speed 3 gives 3 s (about 60
        // s to full over 20 ticks), speed 1 gives 5 s.
        int iVonUpSpeed = 6 - fiFadeInSpeed;
        if (iVonUpSpeed < 1) {
            iVonUpSpeed = 1;
        }
        long fVolumeUpInterval = 1000 * iVonUpSpeed;

        // Get Current Volume
        AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an audio service it returns before any clip is prepared, so the alarm stays
        // silent.
        if (audiomanager == null) {
            return;
        }
        mVolumeSave = audiomanager.getStreamVolume(iStreamType);

        // Get Alarm Sound
        int iResId = VoiceTimeSignalLib.ConvertAlarmSoundCodeToResourceId(context, fiAlarmSound);

        // Resource id 0 and four listed clips map to codes 1301..1305, which take the spoken-time
        // path below; any other resource keeps the stored code, so stored codes of 1301 or more
        // also take that path.
        int iAlarmSoundCode = -1;
        switch (iResId) {
            case 0:
                iAlarmSoundCode = 1301;
                break;
            case R.raw.dayo:
                iAlarmSoundCode = 1302;
                break;
            case R.raw.deesu:
                iAlarmSoundCode = 1303;
                break;
            case R.raw.desu_01:
                iAlarmSoundCode = 1304;
                break;
            case R.raw.desu_02:
                iAlarmSoundCode = 1305;
                break;
            default:
                iAlarmSoundCode = fiAlarmSound;
                break;
        }

        // Setup Volume
        int iNewVolume = audiomanager.getStreamMaxVolume(iStreamType);
        // -1 sets the stream to its maximum; any other value, including 0, is applied as is.
        if (fiVolume != -1) {
            iNewVolume = fiVolume;
        }
        audiomanager.setStreamVolume(iStreamType, iNewVolume, 0);

        // Fade-in starts the player at 0.01 of stream volume; without it playback is at full
        // ratio.
        if (fbVolumeUp) {
            mfAlarmVolumeRatio = 0.01f;
        } else {
            mfAlarmVolumeRatio = 1.0f;
        }

        ThreadSleep(1000);

        // Volume Up
        if (fbVolumeUp) {
            // The thread only schedules the tick timer and ends; it is started after the first
            // clip begins, so the first tick arrives one interval after playback starts.
            final int fVolumeUpStreamType = iStreamType;

            Runnable VolumeUpProcessRun = new Runnable() {
                @Override
                public void run() {
                    synchronized (mTimerLockObject) {
                        mVolumeUpTimer = new Timer(false);
                    }
                    mVolumeUpTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            VolumeUpProcess(mMpContext, fVolumeUpStreamType);
                        }
                    }, fVolumeUpInterval, fVolumeUpInterval);
                }
            };

            mVolumeUpThread = new Thread(VolumeUpProcessRun);
            mVolumeUpThread.setDaemon(false);
        }

        // TimeWav
        if (iAlarmSoundCode >= 1301) {
            // Set Time Wav
            int iTimeWavRes = -1;
            // The lists are cleared and then replaced by the builders' return values; speech mode
            // fills mTimeTextList, other modes fill mTimeWavList.
            synchronized (mParameterLockObject) {
                mTimeWavList.clear();
                mTimeTextList.clear();
                if (mVoiceEngine != 1) {
                    mTimeWavList = VoiceTimeSignalLib.CreateNowTimeWavSoundTableForAlarm(iAlarmSoundCode, mTimeWavList, mZeroOrTwelve, mTimeFormat, mbJapaneseLocale, mZeroPronunciation, mVoiceInterval);
                } else {
                    mTimeTextList = VoiceTimeSignalLib.CreateNowTimeSpeechTextTable(context, iAlarmSoundCode, mTimeTextList, mZeroOrTwelve, mTimeFormat, mbJapaneseLocale);
                }
                mTimeWavUpdateState = 0;

                // With a combination sound, the alarm clip is appended after the spoken time.
                if (fbAlarmCombination) {
                    // Set Alarm File
                    iTimeWavRes = VoiceTimeSignalLib.ConvertAlarmSoundCodeToResourceId(context, fiAlarmCombiSound);
                    mTimeWavList.add(iTimeWavRes);
                }
            }

            // Set Update Process
            Date dateNow = new Date();
            Calendar calendarNow = Calendar.getInstance();
            Calendar calendarNext = Calendar.getInstance();
            calendarNow.setTime(dateNow);
            calendarNext.setTime(dateNow);
            calendarNext.add(Calendar.MINUTE, 1);
            calendarNext.set(Calendar.SECOND, 0);
            calendarNext.set(Calendar.MILLISECOND, 0);

            // Delay to the next whole minute; adding a minute and zeroing seconds gives the same
            // boundary as zeroing first. At 07:05:42.300 this is 17,700 ms, then the rebuild
            // repeats every 60,000 ms.
            final long lnextUpdateTime = calendarNext.getTimeInMillis() - calendarNow.getTimeInMillis();
            final int fiSoundCode = iAlarmSoundCode;
            final boolean fbCombination = fbAlarmCombination;
            final int fiCombiSound = fiAlarmCombiSound;
            // The thread only schedules the rebuild timer; the timer's own thread runs
            // TimeWavUpdateProcess.
            Runnable TimeWavUpdateProcessRun = new Runnable() {
                @Override
                public void run() {
                    synchronized (mTimerLockObject) {
                        mTimeWavUpdateTimer = new Timer(false);
                    }
                    mTimeWavUpdateTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            TimeWavUpdateProcess(mMpContext, fiSoundCode, fbCombination, fiCombiSound);
                        }
                    }, lnextUpdateTime, 60000);
                }
            };
            mTimeWavUpdateThread = new Thread(TimeWavUpdateProcessRun);
            mTimeWavUpdateThread.setDaemon(false);
            mTimeWavUpdateThread.start();
        } else {
            // A plain sound plays as a one-entry list holding its resource, plus the optional
            // combination clip.
            int iTimeWavRes = -1;
            synchronized (mParameterLockObject) {
                mTimeWavList.clear();
                mTimeTextList.clear();
                // Set Alarm File
                iTimeWavRes = iResId;
                mTimeWavList.add(iTimeWavRes);

                if (fbAlarmCombination) {
                    // Set Alarm File
                    iTimeWavRes = VoiceTimeSignalLib.ConvertAlarmSoundCodeToResourceId(context, fiAlarmCombiSound);
                    mTimeWavList.add(iTimeWavRes);
                }
            }
        }

        // With both lists empty nothing can play and the method returns. In speech mode with no
        // clips, a 300 ms silent clip is queued so a player exists whose completion launches
        // speech.
        boolean bError = false;
        synchronized (mParameterLockObject) {
            if (mTimeWavList.size() < 1) {
                if (mTimeTextList.size() < 1) {
                    bError = true;
                } else {
                    mTimeWavList.add(R.raw.silence_300ms);
                }
            }
        }
        if (bError) {
            return;
        }

        try {
            int iTimeWavRes;
            synchronized (mParameterLockObject) {
                mWavCounter = 0;
                iTimeWavRes = mTimeWavList.get(mWavCounter);
            }
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + Integer.toString(iTimeWavRes));

            synchronized (mMediaPlayerLockObject) {
                if (mMp != null) {
                    try {
                        mMp.setDataSource(context, uri);
                        mMp.prepare();
                        mMp.setVolume(mfAlarmVolumeRatio, mfAlarmVolumeRatio);
                        SetParametersOfAlarmTTSEngine(true, iStreamType, true, mfAlarmVolumeRatio);
                        mMp.setLooping(false);
                        mMp.seekTo(0);
                        // The completion listener drives every later clip, speech hand-off and
                        // repeat.
                        mMp.setOnCompletionListener(AlarmMediaPlayerCompletionListener);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            boolean bAlarmPausing = false;
            synchronized (mParameterLockObject) {
                bAlarmPausing = mbAlarmPausing;
            }

            // While paused the player stays prepared but unstarted; RestartAlarmSound starts it
            // later.
            if (!bAlarmPausing) {
                synchronized (mParameterLockObject) {
                    mbTimeWavSpeakingFlag = true;
                }

                synchronized (mMediaPlayerLockObject) {
                    if (mMp != null) {
                        mMp.start();
                    }
                }
            }

            // Fade-in begins only after the first clip has been started.
            if (fbVolumeUp) {
                if (mVolumeUpThread != null) {
                    mVolumeUpThread.start();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the rebuild timer each minute. It marks the rebuild, waits up to 600 × 100 ms, 60 s,
     * for the current sequence to finish, then rebuilds both lists for the new time and marks them
     * ready with state 2.
     */
    private void TimeWavUpdateProcess(final Context context, final int fiAlarmSound, final boolean fbAlarmCombination, final int fiAlarmCombiSound) {
        synchronized (mParameterLockObject) {
            mTimeWavUpdateState = 1;
        }

        boolean bTimeSpeakingFlag = false;
        synchronized (mParameterLockObject) {
            bTimeSpeakingFlag = mbTimeWavSpeakingFlag;
        }

        int iCounter = 0;
        while (bTimeSpeakingFlag && (++iCounter <= 600)) {
            ThreadSleep(100);
            synchronized (mParameterLockObject) {
                bTimeSpeakingFlag = mbTimeWavSpeakingFlag;
            }
        }

        synchronized (mParameterLockObject) {
            mTimeWavList.clear();
            mTimeTextList.clear();
            if (mVoiceEngine != 1) {
                mTimeWavList = VoiceTimeSignalLib.CreateNowTimeWavSoundTableForAlarm(fiAlarmSound, mTimeWavList, mZeroOrTwelve, mTimeFormat, mbJapaneseLocale, mZeroPronunciation, mVoiceInterval);
            } else {
                mTimeTextList = VoiceTimeSignalLib.CreateNowTimeSpeechTextTable(context, fiAlarmSound, mTimeTextList, mZeroOrTwelve, mTimeFormat, mbJapaneseLocale);
            }

            if (fbAlarmCombination) {
                // Set Alarm File
                int iTimeWavRes = VoiceTimeSignalLib.ConvertAlarmSoundCodeToResourceId(context, fiAlarmCombiSound);
                mTimeWavList.add(iTimeWavRes);
            } else {
                // Without a combination clip, an empty table gets a 300 ms silent clip so the
                // chain still has something to play.
                if (mTimeWavList.size() < 1) {
                    mTimeWavList.add(R.raw.silence_300ms);
                }
            }

            mTimeWavUpdateState = 2;
        }
    }

    /**
     * Plays a 100 ms silent clip through the normal completion listener; while speech status is 1
     * each completion lands here again, so the chain polls about every 100 ms until speech ends.
     */
    private void PlayShortSilentWav() {
        synchronized (mMediaPlayerLockObject) {
            if (mMp != null) {
                mMp.release();
                mMp = null;
            }

            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + Integer.toString(R.raw.silence_100ms));

            mMp = new MediaPlayer();

            int streamType = (mAlarmStreamType == 1) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
            try {
                VoiceTimeSignalLib.SetMediaPlayerStreamType(mMp, streamType);
                mMp.setDataSource(mContext, uri);
                mMp.prepare();
                mMp.setVolume(mfAlarmVolumeRatio, mfAlarmVolumeRatio);
                mMp.setLooping(false);
                mMp.seekTo(0);
                mMp.setOnCompletionListener(AlarmMediaPlayerCompletionListener);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A paused alarm keeps the silent clip prepared but unstarted.
            boolean bAlarmPausing = false;
            synchronized (mParameterLockObject) {
                bAlarmPausing = mbAlarmPausing;
            }

            if (!bAlarmPausing) {
                synchronized (mMediaPlayerLockObject) {
                    if (mMp != null) {
                        mMp.start();
                    }
                }
            }
        }
    }

    /**
     * Each completion runs its logic on a new thread so the interval sleep and waits below do not
     * hold up the player callback.
     */
    private MediaPlayer.OnCompletionListener AlarmMediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            new Thread(new Runnable() {
                @Override
                public void run() {
            try {
                synchronized (mMediaPlayerLockObject) {
                    if (mMp != null) {
                        // Stop followed by prepare leaves the finished player prepared, so later
                        // stop calls in PrepareFinish still find a valid state.
                        mMp.stop();
                        mMp.prepare();
                    }
                }

                int iTTSSpeechStatus = 0;
                synchronized (mTTSspeechStatus_LockObject) {
                    iTTSSpeechStatus = mTTSspeechStatus;
                }

                // Speech still in progress: keep looping short silence.
                if (iTTSSpeechStatus == 1) {
                    PlayShortSilentWav();
                } else {
                    boolean bChange = false;
                    boolean bRestart = false;
                    int iSize = 0;
                    int iWavCounter = 0;

                    // After speech has finished the counter is not advanced; status 2 forces the
                    // sequence end below.
                    if (iTTSSpeechStatus == 2) {
                        synchronized (mParameterLockObject) {
                            iWavCounter = mWavCounter;
                            iSize = mTimeWavList.size();
                        }
                    } else {
                        // Advances to the next clip; with 3 clips the counter goes 1, 2, then 3,
                        // which equals the size and ends the sequence.
                        synchronized (mParameterLockObject) {
                            ++mWavCounter;
                            iWavCounter = mWavCounter;
                            iSize = mTimeWavList.size();
                        }
                    }

                    if (iWavCounter >= iSize) {
                        bChange = true;
                    }

                    // Finished speech resets the status to 0 and skips relaunching speech, going
                    // straight to the interval wait.
                    if (iTTSSpeechStatus == 2) {
                        bChange = true;
                        bRestart = true;
                    }

                    if (bChange) {
                        if (bRestart) {
                            synchronized (mTTSspeechStatus_LockObject) {
                                mTTSspeechStatus = 0;
                            }
                        } else {
                            // In speech mode the end of the clip list hands over to the speech
                            // engine: status becomes 1, a thread speaks the text and sets status
                            // 2, and this worker returns after starting the silent loop.
                            final ArrayList<String> fworkTextList;
                            synchronized (mParameterLockObject) {
                                fworkTextList = mTimeTextList;
                            }

                            if (fworkTextList.size() > 0) {
                                if (mTTSAlarmSpeechThread != null) {
                                    mTTSAlarmSpeechThread.interrupt();
                                    mTTSAlarmSpeechThread = null;
                                }

                                synchronized (mTTSspeechStatus_LockObject) {
                                    mTTSspeechStatus = 1;
                                }

                                mTTSAlarmSpeechThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String sInputText = VoiceTimeSignalLib.makeTextFromArrayString(fworkTextList);
                                        ArrayList<String> workArray = new ArrayList<String>();
                                        ArrayList<String> timeWavList = VoiceTimeSignalLib.SeparateSpeechText(mContext, sInputText, workArray);
                                        if (timeWavList.size() > 0) {
                                            SpeechWithAlarmTTSEngine(mContext, timeWavList, mVoiceRate, mVoicePitch);
                                        }

                                        synchronized (mTTSspeechStatus_LockObject) {
                                            mTTSspeechStatus = 2;
                                        }
                                        // The speech thread clears its own reference once done, so
                                        // the next hand-off starts from null.
                                        mTTSAlarmSpeechThread.interrupt();
                                        mTTSAlarmSpeechThread = null;
                                    }
                                });

                                mTTSAlarmSpeechThread.start();

                                PlayShortSilentWav();
                                return;
                            }
                        }

                        // Clearing the flag lets a pending minute rebuild proceed during the
                        // interval wait.
                        synchronized (mParameterLockObject) {
                            mbTimeWavSpeakingFlag = false;
                        }

                        long waitTime = 0;
                        synchronized (mParameterLockObject) {
                            waitTime = mAlarmIntervalMilliSec;
                        }

                        // Blocks this worker thread for the whole interval.
                        ThreadSleep(waitTime);

                        // Waits while a rebuild is in progress, up to 100 × 100 ms, 10 s, then
                        // continues regardless.
                        int wait4TimeWav = 0;
                        synchronized (mParameterLockObject) {
                            wait4TimeWav = mTimeWavUpdateState;
                        }

                        int workCounter = 0;
                        while (wait4TimeWav == 1) {
                            ++workCounter;

                            if (workCounter <= 100) {
                                ThreadSleep(100);
                                synchronized (mParameterLockObject) {
                                    wait4TimeWav = mTimeWavUpdateState;
                                }
                            } else {
                                break;
                            }
                        }

                        // State 2, or 1 after the wait timed out, is reset to 0 for the next
                        // minute.
                        if (wait4TimeWav != 0) {
                            synchronized (mParameterLockObject) {
                                mTimeWavUpdateState = 0;
                            }
                        }

                        // The next sequence restarts from the first clip and is marked as playing.
                        synchronized (mParameterLockObject) {
                            mWavCounter = 0;
                            iWavCounter = mWavCounter;
                            mbTimeWavSpeakingFlag = true;
                        }
                    }

                    boolean bAlarmRunning = false;
                    synchronized (mParameterLockObject) {
                        bAlarmRunning = mbAlarmRunning;
                    }

                    // After a stop, nothing more is played.
                    if (bAlarmRunning) {
                        int iTimeWavRes;
                        Uri uri;
                        synchronized (mParameterLockObject) {
                            // The list may have been rebuilt shorter during the wait, so an
                            // out-of-range counter wraps to 0.
                            if (iWavCounter >= mTimeWavList.size()) {
                                iWavCounter = 0;
                                mWavCounter = iWavCounter;
                            }
                            iTimeWavRes = mTimeWavList.get(iWavCounter);
                            uri = Uri.parse("android.resource://" + getPackageName() + "/" + Integer.toString(iTimeWavRes));
                        }

                        synchronized (mMediaPlayerLockObject) {
                            // A stop released the player while this worker waited, so no new
                            // one is made.
                            if (mMp == null) {
                                return;
                            }
                            if (mMp != null) {
                                mMp.release();
                                mMp = null;
                            }
                            mMp = new MediaPlayer();

                            int streamType = (mAlarmStreamType == 1) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
                            VoiceTimeSignalLib.SetMediaPlayerStreamType(mMp, streamType);
                            mMp.setDataSource(mContext, uri);
                            mMp.prepare();
                            mMp.setVolume(mfAlarmVolumeRatio, mfAlarmVolumeRatio);
                            SetParametersOfAlarmTTSEngine(true, streamType, true, mfAlarmVolumeRatio);
                            mMp.setLooping(false);
                            mMp.seekTo(0);
                            mMp.setOnCompletionListener(AlarmMediaPlayerCompletionListener);
                        }

                        boolean bAlarmPausing = false;
                        synchronized (mParameterLockObject) {
                            bAlarmPausing = mbAlarmPausing;
                        }

                        // A pause that began during the wait leaves the new player prepared but
                        // unstarted.
                        if (!bAlarmPausing) {
                            synchronized (mParameterLockObject) {
                                mbTimeWavSpeakingFlag = true;
                            }

                            synchronized (mMediaPlayerLockObject) {
                                if (mMp != null) {
                                    mMp.start();
                                }
                            }
                        }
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

    /**
     * Runs on the fade-in timer thread. During a call the tick is skipped, so fade-in pauses. Once
     * the ratio reaches 1.0 the next tick cancels the timer; otherwise the ratio rises by 0.05,
     * capped at 1.0, and is applied to the player and the speech parameters.
     */
    private void VolumeUpProcess(final Context context, final int fiStreamType) {
        int iPhoneState = 0;
        synchronized (mParameterLockObject) {
            iPhoneState = mPhoneState;
        }
        if (iPhoneState != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }

        if (mfAlarmVolumeRatio >= 1.0f) {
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
            mfAlarmVolumeRatio += mfVolumeUpUnit;
            if (mfAlarmVolumeRatio > 1.0f) {
                mfAlarmVolumeRatio = 1.0f;
            }
            synchronized (mMediaPlayerLockObject) {
                if (mMp != null) {
                    mMp.setVolume(mfAlarmVolumeRatio, mfAlarmVolumeRatio);
                }

                SetParametersOfAlarmTTSEngine(true, fiStreamType, true, mfAlarmVolumeRatio);
            }
        }
    }

    /**
     * Sleeps on whichever thread calls it. PrepareFinish silences everything first; the saved
     * volume is restored after 1 s; then, if sound is playable and fbSpoke is true, a spoken-time
     * broadcast may follow, with at least 1 s passing after the stop before it is sent.
     */
    private void StopAlarm(final Context context, boolean fbSpoke) {
        int iStreamType = (mAlarmStreamType == 1) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;

        PrepareFinish();

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean b1000msAfter = false;
        if (am != null) {
            if (mVolumeSave >= 0) {
                ThreadSleep(1000);
                b1000msAfter = true;
                am.setStreamVolume(iStreamType, mVolumeSave, 0);
            }
        }

        // The volume is already restored here, so returning skips only the spoken-time broadcast.
        boolean bAlarmSoundFlag = CheckPlayableAlarmSound(mbAlarmEvenSilentMode);
        // Spoken time happens only when sound is playable now, using the same test as at start.
        if (!bAlarmSoundFlag) {
            return;
        }

        if (fbSpoke) {
            SharedPreferences pref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
            boolean bSpokeAlarmStop = pref.getBoolean("Pref_SpeakTimeAtAlarmStop", true);
            if (bSpokeAlarmStop) {
                // SpeakTimeOnAlarmStop
                boolean bSpokeWhileUsingPhone = pref.getBoolean("Pref_SpeakWhileUsingPhone", false);
                // Call state is queried fresh rather than taken from mPhoneState; speaking during
                // a call requires "Pref_SpeakWhileUsingPhone".
                int phoneState = GetCurrentPhoneState(context);
                boolean bEnableSpeak = true;
                if (phoneState != TelephonyManager.CALL_STATE_IDLE) {
                    if (!bSpokeWhileUsingPhone) {
                        bEnableSpeak = false;
                    }
                }

                if (bEnableSpeak) {
                    // When no volume restore happened, this still leaves 1 s between the stop and
                    // the broadcast.
                    if (!b1000msAfter) {
                        ThreadSleep(1000);
                    }

                    SendSpeakNowTimeOnAlarmStop();
                }
            }
        }
    }

    /**
     * Restricted to this app's package; the speaking itself happens in the receiver of this
     * action.
     */
    private void SendSpeakNowTimeOnAlarmStop() {
        Intent intent = new Intent();
        intent.setPackage(this.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIME_ONALARMSTOP");
        sendBroadcast(intent);
    }

    /**
     * Cancels the flash, stopper, fade-in and minute-rebuild timers and their threads, removes
     * notification 100, stops vibration, releases the player, stops speech and interrupts the
     * sound-start thread. Nulling mMp is what tells a waiting completion worker to stop.
     */
    private void PrepareFinish() {
        synchronized (mAlarmStopByScreenFlashLockObject) {
            if (mAlarmStopByScreenFlashTimer != null) {
                mAlarmStopByScreenFlashTimer.cancel();
                mAlarmStopByScreenFlashTimer.purge();
                mAlarmStopByScreenFlashTimer = null;
            }
        }

        synchronized (mTimerLockObject) {
            if (mAlarmStopperTimer != null) {
                mAlarmStopperTimer.cancel();
                mAlarmStopperTimer.purge();
                mAlarmStopperTimer = null;
            }
        }

        if (mAlarmStopperThread != null) {
            mAlarmStopperThread.interrupt();
            mAlarmStopperThread = null;
        }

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

        NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationMgr != null) {
            notificationMgr.cancel(100);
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
                    mMp = null;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // Also raises mbTTSStopFlag so a speaking loop ends on its next poll.
            StopSpeechTTSEngine(mContext);
        }

        if (mStartAlarmSoundThread != null) {
            mStartAlarmSoundThread.interrupt();
            mStartAlarmSoundThread = null;
        }
    }

    /**
     * The lock is created once per activity and acquired with a 30-minute timeout, 1000 × 60 × 30
     * = 1,800,000 ms, so it lapses even if onDestroy never runs.
     */
    private void WakeUpScreenOn(final Context context) {
        if (mPmWakeLock == null) {
            mPmWakeLock = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? WakeUpScreenOn_UnderJ(context) : WakeUpScreenOn_OverJ(context);
        }

        if (mPmWakeLock != null) {
            mPmWakeLock.setReferenceCounted(false);
            mPmWakeLock.acquire(1000 * 60 * 30);
        }
    }

    /**
     * Builds the wake lock and also keeps the screen on through the window flag and lets the
     * activity show over the lock screen.
     */
    private PowerManager.WakeLock WakeUpScreenOn_OverJ(final Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wkLock = null;

        if (pm != null) {
            wkLock = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? pm.newWakeLock(getPMLevelAndFlagOverTiramisu(), DEF_ALARMWAKEUP_STRING_TAG) : pm.newWakeLock(getPMLevelAndFlagOverJellyBean(), DEF_ALARMWAKEUP_STRING_TAG);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            SetShowWhenLockedAndDismissKeyGuard();
        }
        return wkLock;
    }

    private void SetShowWhenLockedAndDismissKeyGuard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            SetShowWhenLockedAndDismissKeyGuard_OverOMR1();
        } else {
            SetShowWhenLockedAndDismissKeyGuard_UnderOMR1();
        }
    }

    /**
     * Shows over the lock screen, turns the screen on and asks the keyguard to dismiss, with no
     * result callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    private void SetShowWhenLockedAndDismissKeyGuard_OverOMR1() {
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardManager.requestDismissKeyguard(this, null);
    }

    private void SetShowWhenLockedAndDismissKeyGuard_UnderOMR1() {
        Window window = getWindow();

        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Undoes the show-when-locked and turn-screen-on settings in onDestroy, matching the API level
     * used to set them.
     */
    private void ClearShowWhenLockedAndDismissKeyGuard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ClearShowWhenLockedAndDismissKeyGuard_OverOMR1();
        } else {
            ClearShowWhenLockedAndDismissKeyGuard_UnderOMR1();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    private void ClearShowWhenLockedAndDismissKeyGuard_OverOMR1() {
        setShowWhenLocked(false);
        setTurnScreenOn(false);
    }

    private void ClearShowWhenLockedAndDismissKeyGuard_UnderOMR1() {
        Window window = getWindow();

        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Below Jelly Bean a full wake lock is used, with the lock-screen window flags set directly.
     */
    private PowerManager.WakeLock WakeUpScreenOn_UnderJ(final Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wkLock = null;

        if (pm != null) {
            wkLock = pm.newWakeLock(getPMLevelAndFlagUnderJellyBean(), DEF_ALARMWAKEUP_STRING_TAG);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        return wkLock;
    }

    /**
     * The lock is released only if still held, since its timeout may already have released it;
     * clearing the keep-screen-on flag is posted to the main thread.
     */
    private void ReleaseScreenOn() {
        if (mPmWakeLock != null) {
            if (mPmWakeLock.isHeld()) {
                mPmWakeLock.release();
            }
            mPmWakeLock = null;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    private void DisableKeyGuard(final Context context) {
        SetShowWhenLockedAndDismissKeyGuard();
    }

    /**
     * Both variants cancel notification 100 first and post a new one under the same id, which
     * PrepareFinish later removes.
     */
    public void MakeNotificationBar(final Context context, final String fTitle, final String fText_1, final String fText_2, final int fLedColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MakeNotificationBar_OverO(context, fTitle, fText_1, fText_2, fLedColor);
        } else {
            MakeNotificationBar_UnderO(context, fTitle, fText_1, fText_2, fLedColor);
        }
    }

    /**
     * The tap broadcasts EVENT_ALARM_STOP to this package with a request code derived from the
     * alarm number. On API 26+ priority comes from the channel, so the priority helper's result is
     * not used.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void MakeNotificationBar_OverO(final Context context, final String fTitle, final String fText_1, final String fText_2, final int fLedColor) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Notification notification = null;

        try {
            Intent intent = new Intent();
            intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP");
            int iPendingIntentRequestCode = VoiceTimeSignalLib.makePendingIntentRequestCode(context, "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP", mAlarmNo);
            intent.setPackage(context.getPackageName());

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, iPendingIntentRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            GetAvailableNotificationPriority();
            int iIconResId_Small = GetAlarmNotification_SmallIconRedId();

            final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_alarm_notify);

            notification = new NotificationCompat.Builder(context, "NOTIFCHID_ALARM")
                    .setContentTitle(fText_1)
                    .setContentText(fText_2)
                    .setSmallIcon(iIconResId_Small)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(largeIcon)
                    .setTicker(fTitle)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .build();

            if (notification != null) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.notify(100, notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void MakeNotificationBar_UnderO(final Context context, final String fTitle, final String fText_1, final String fText_2, final int fLedColor) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // LED blinks 500 ms on and 1000 ms off in the chosen color; color code 0 sets both times
        // to 0, so no light.
        int LED_ON = 500;
        int LED_OFF = 1000;
        int iLEDColor = Color.BLACK;

        if (fLedColor != 0) {
            iLEDColor = VoiceTimeSignalLib.GetColorFromColorCodeForLED(fLedColor);
        } else {
            LED_ON = 0;
            LED_OFF = 0;
        }

        Notification notification = null;

        try {
            Intent intent = new Intent();
            intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP");
            int iPendingIntentRequestCode = VoiceTimeSignalLib.makePendingIntentRequestCode(context, "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_STOP", mAlarmNo);
            intent.setPackage(context.getPackageName());
            PendingIntent pendingIntent;
            pendingIntent = PendingIntent.getBroadcast(context, iPendingIntentRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            int iNotificationPriority = GetAvailableNotificationPriority();
            int iIconResId_Small = GetAlarmNotification_SmallIconRedId();

            final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_alarm_notify);

            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(fText_1)
                    .setContentText(fText_2)
                    .setSmallIcon(iIconResId_Small)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setContentIntent(pendingIntent)
                    .setPriority(iNotificationPriority)
                    .setLargeIcon(largeIcon)
                    .setTicker(fTitle)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setLights(iLEDColor, LED_ON, LED_OFF)
                    .build();

            if (notification != null) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.notify(100, notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int GetAlarmNotification_SmallIconRedId() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? GetAlarmNotification_SmallIconRedId_UnderL() : GetAlarmNotification_SmallIconRedId_OverL();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private int GetAlarmNotification_SmallIconRedId_OverL() {
        return R.drawable.ic_wakeup_notification_small;
    }

    private int GetAlarmNotification_SmallIconRedId_UnderL() {
        return R.drawable.ic_icon_alarm_notify;
    }

    private int GetAvailableNotificationPriority() {
        return Notification.PRIORITY_MAX;
    }

    /**
     * Partial wake lock that also wakes the device and keeps the screen lit briefly after release;
     * the window flag keeps the screen on.
     */
    private int getPMLevelAndFlagOverJellyBean() {
        return (PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE);
    }

    /**
     * API 33+ drops ACQUIRE_CAUSES_WAKEUP; turning the screen on relies on setTurnScreenOn.
     */
    @SuppressLint("InlinedApi")
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private int getPMLevelAndFlagOverTiramisu() {
        return (PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE);
    }

    private int getPMLevelAndFlagUnderJellyBean() {
        return (PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE);
    }

    /**
     * Acts on key release only and only while the alarm runs. Back is consumed; menu and volume
     * return true only when they snooze, otherwise they fall through to the default handling.
     * Example: back on a real alarm with "Pref_SnoozeByBackkey" off opens the stop dialog instead
     * of snoozing.
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        boolean bAlarmFlag = false;

        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    synchronized (mParameterLockObject) {
                        bAlarmFlag = mbAlarmRunning;
                    }

                    if (bAlarmFlag) {
                        SharedPreferences pref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                        boolean bSnoozeByBackKey = pref.getBoolean("Pref_SnoozeByBackkey", true);

                        // On a test ring, back always stops; the preference chooses only whether
                        // the time is spoken afterwards.
                        if (mbAlarmTest) {
                            if (bSnoozeByBackKey) {
                                StopAlarm(mContext, true);
                            } else {
                                StopAlarm(mContext, false);
                            }

                            synchronized (mParameterLockObject) {
                                mbAlarmRunning = false;
                            }

                            ActivityFinishAndRemoveTask(mContext);
                        } else {
                            if (bSnoozeByBackKey) {
                                synchronized (mParameterLockObject) {
                                    mShakeDetectable = false;
                                }

                                if (mbSnooze) {
                                    Snooze(mContext, mAlarmNo);
                                } else {
                                    StopAlarm(mContext, true);

                                    synchronized (mParameterLockObject) {
                                        mbAlarmRunning = false;
                                    }

                                    ActivityFinishAndRemoveTask(mContext);
                                }
                            } else {
                                AskAlarmStop();
                            }
                        }

                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    synchronized (mParameterLockObject) {
                        bAlarmFlag = mbAlarmRunning;
                    }

                    if (bAlarmFlag) {
                        // SnoozeByMenuKey
                        SharedPreferences pref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                        boolean bSnoozeByMenuKey = pref.getBoolean("Pref_SnoozeByMenukey", true);

                        // On a test ring with this key preference off, nothing happens here and
                        // the key gets its default handling.
                        if (mbAlarmTest) {
                            if (bSnoozeByMenuKey) {
                                StopAlarm(mContext, true);
                                synchronized (mParameterLockObject) {
                                    mbAlarmRunning = false;
                                }

                                ActivityFinishAndRemoveTask(mContext);
                            }
                        } else {
                            if (bSnoozeByMenuKey) {
                                synchronized (mParameterLockObject) {
                                    mShakeDetectable = false;
                                }

                                if (mbSnooze) {
                                    Snooze(mContext, mAlarmNo);
                                    return true;
                                } else {
                                    StopAlarm(mContext, true);
                                    synchronized (mParameterLockObject) {
                                        mbAlarmRunning = false;
                                    }
                                    ActivityFinishAndRemoveTask(mContext);
                                }
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    synchronized (mParameterLockObject) {
                        bAlarmFlag = mbAlarmRunning;
                    }

                    if (bAlarmFlag) {
                        SharedPreferences pref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                        boolean bSnoozeByVolumeKey = pref.getBoolean("Pref_SnoozeByVolumekey", true);

                        if (mbAlarmTest) {
                            if (bSnoozeByVolumeKey) {
                                StopAlarm(mContext, true);
                                synchronized (mParameterLockObject) {
                                    mbAlarmRunning = false;
                                }

                                ActivityFinishAndRemoveTask(mContext);
                            }
                        } else {
                            if (bSnoozeByVolumeKey) {
                                synchronized (mParameterLockObject) {
                                    mShakeDetectable = false;
                                }

                                if (mbSnooze) {
                                    Snooze(mContext, mAlarmNo);
                                    return true;
                                } else {
                                    StopAlarm(mContext, true);

                                    synchronized (mParameterLockObject) {
                                        mbAlarmRunning = false;
                                    }

                                    ActivityFinishAndRemoveTask(mContext);
                                }
                            }
                        }
                    }
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; "Yes" stops with spoken time and
     * finishes, "No" leaves the alarm ringing.
     */
    private void AskAlarmStop() {
        String sTitle = getResources().getString(R.string.txt_AlarmWakeUp_StopAndExit_Title);
        String sMessage = getResources().getString(R.string.txt_AlarmWakeUp_StopAndExit_Message);
        String sButton1 = getResources().getString(R.string.txt_Yes);
        String sButton2 = getResources().getString(R.string.txt_No);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(sTitle);
        dlgBuilder.setMessage(sMessage);
        dlgBuilder.setIcon(android.R.drawable.ic_menu_help);
        dlgBuilder.setPositiveButton(sButton1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                StopAlarm(mContext, true);
                synchronized (mParameterLockObject) {
                    mbAlarmRunning = false;
                }

                ActivityFinishAndRemoveTask(mContext);
            }
        });
        dlgBuilder.setNegativeButton(sButton2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // nop
            }
        });

        dlgBuilder.setCancelable(false);
        AlertDialog dlg = dlgBuilder.create();
        dlg.show();
    }

    /**
     * Sent to this app's package only; onCreate skips it for test rings.
     */
    private void SendCPURelease() {
        Intent intent = new Intent();
        intent.setPackage(this.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_CPU_RELEASE");
        sendBroadcast(intent);
    }

    /**
     * Holds the speech engine callbacks and helpers. onInit may run on another thread; it records
     * availability, writes it to "Pref_Temp_TTSEngine_Available" with a synchronous commit, and
     * sets mbTTSListenerInitDone last so a waiter sees the final availability.
     */
    class AlarmTTSInitListener implements TextToSpeech.OnInitListener {
        @Override
        public synchronized void onInit(int status) {
            synchronized (mAlarmTTSParam_LockObject) {
                mbTTSListenerInitDone = false;
            }

            if (status == TextToSpeech.SUCCESS) {
                Locale locale = Locale.ENGLISH;
                if (mbJapaneseLocale) {
                    locale = Locale.JAPANESE;
                }
                // Any result at or above LANG_AVAILABLE, including country and variant matches,
                // counts as usable.
                if (mAlarmTextToSpeech.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                    mAlarmTextToSpeech.setLanguage(locale);
                    synchronized (mAlarmTTSParam_LockObject) {
                        mbAlarmTTSavailable = true;
                    }
                } else {
                    synchronized (mAlarmTTSParam_LockObject) {
                        mbAlarmTTSavailable = false;
                    }
                }

                SetUtteranceProgressListener();
            } else {
                synchronized (mAlarmTTSParam_LockObject) {
                    mbAlarmTTSavailable = false;
                }
            }

            boolean bAvailable = true;
            synchronized (mAlarmTTSParam_LockObject) {
                bAvailable = mbAlarmTTSavailable;
            }

            SharedPreferences prefs = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("Pref_Temp_TTSEngine_Available", bAvailable);
            editor.commit();

            synchronized (mAlarmTTSParam_LockObject) {
                mbTTSListenerInitDone = true;
            }
        }

        /**
         * On API 21+ finished utterances raise the counter and errors set it to Integer.MAX_VALUE;
         * on API 15..20 only completions are counted; below that no listener is set, so the
         * speaking loop can end only by timeout or a stop condition.
         */
        private void SetUtteranceProgressListener() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAlarmTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onDone(String utteranceId) {
                        synchronized (mAlarmTTSParam_LockObject) {
                            ++mAlarmTTSspeakCompletedCounter;
                        }
                    }

                    @Override
                    public void onError(String utteranceId, int errorCode) {
                        super.onError(utteranceId, errorCode);
                        synchronized (mAlarmTTSParam_LockObject) {
                            mAlarmTTSspeakCompletedCounter = Integer.MAX_VALUE;
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        synchronized (mAlarmTTSParam_LockObject) {
                            mAlarmTTSspeakCompletedCounter = Integer.MAX_VALUE;
                        }
                    }

                    @Override
                    public void onStart(String utteranceId) {

                    }
                });
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                SetUtteranceProgressListenerUnderICS();
            }
        }

        private void SetUtteranceProgressListenerUnderICS() {
            mAlarmTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    synchronized (mAlarmTTSParam_LockObject) {
                        ++mAlarmTTSspeakCompletedCounter;
                    }
                }
            });
        }

        /**
         * An empty text returns -1 without speaking. Flush mode stops current speech and replaces
         * the queue; otherwise the text is queued after what is already pending.
         */
        private synchronized int SpeechText(final String fText, boolean bFlush) {
            int iResult = -1;

            if (mAlarmTextToSpeech != null) {
                if (fText.length() > 0) {
                    int iQueueMode = TextToSpeech.QUEUE_ADD;
                    if (bFlush) {
                        if (mAlarmTextToSpeech.isSpeaking()) {
                            mAlarmTextToSpeech.stop();
                        }
                        iQueueMode = TextToSpeech.QUEUE_FLUSH;
                    }

                    iResult = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? SpeechTextOverLollipop(fText, iQueueMode) : SpeechTextUnderLollipop(fText, iQueueMode);
                }
            }
            return iResult;
        }

        /**
         * The utterance id lets the progress listener report completion; the parameter bundle is
         * used only when SetTTSParam has filled it.
         */
        private int SpeechTextOverLollipop(final String fText, int iQueueMode) {
            int iResult = 0;
            if (mAlarmTTSParamBundle.size() > 0) {
                iResult = mAlarmTextToSpeech.speak(fText, iQueueMode, mAlarmTTSParamBundle, "VoiceTimeSignal_AlarmTTS");
            } else {
                iResult = mAlarmTextToSpeech.speak(fText, iQueueMode, null, "VoiceTimeSignal_AlarmTTS");
            }
            return iResult;
        }

        private int SpeechTextUnderLollipop(final String fText, int iQueueMode) {
            int iResult = 0;
            if (mAlarmTTSParamHashMap.size() > 0) {
                iResult = mAlarmTextToSpeech.speak(fText, iQueueMode, mAlarmTTSParamHashMap);
            } else {
                iResult = mAlarmTextToSpeech.speak(fText, iQueueMode, null);
            }
            return iResult;
        }

        /**
         * Rebuilds both parameter sets from scratch on each call, so a call without volume removes
         * a previously set volume; the legacy map stores the values as strings.
         */
        private synchronized void SetTTSParam(boolean fUseStreamType, int fiStreamType, boolean fUseVolume, float ffVolume) {
            mAlarmTTSParamBundle.clear();
            mAlarmTTSParamHashMap.clear();

            mAlarmTTSParamHashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "VoiceTimeSignal_AlarmTTS");

            if (fUseStreamType) {
                mAlarmTTSParamHashMap.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(fiStreamType));
                mAlarmTTSParamBundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, fiStreamType);
            }
            if (fUseVolume) {
                mAlarmTTSParamHashMap.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(ffVolume));
                mAlarmTTSParamBundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, ffVolume);
            }
        }

        /**
         * Non-positive durations are skipped, which matters for rates of 2.0 or more in
         * SpeechWithAlarmTTSEngine.
         */
        private synchronized void SilentTime(long fSilentTime) {
            if (fSilentTime > 0) {
                mAlarmTextToSpeech.playSilentUtterance(fSilentTime, TextToSpeech.QUEUE_ADD, null);
            }
        }

        private synchronized void StopSpeech() {
            if (mAlarmTextToSpeech != null) {
                if (mAlarmTextToSpeech.isSpeaking()) {
                    mAlarmTextToSpeech.stop();
                }
            }
        }
    }

    private void SetParametersOfAlarmTTSEngine(boolean fUseStreamType, int fiStreamType, boolean fUseVolume, float ffVolume) {
        if (mAlarmTTSInitListener != null) {
            mAlarmTTSInitListener.SetTTSParam(fUseStreamType, fiStreamType, fUseVolume, ffVolume);
        }
    }

    /**
     * Sets rate and pitch from tenths, flushes in the first text, queues the rest with silent gaps
     * of 300 × (2 - rate) ms (rate 1.0 → 300 ms, 1.5 → 150 ms), then polls up to 600 × 100 ms, 60
     * s. Returns SUCCESS when all utterances are counted or on timeout, 1 when stopped by a stop,
     * pause, call or the stop flag, -1 on a speech error, or the engine's failure code.
     */
    private int SpeechWithAlarmTTSEngine(final Context context, final ArrayList<String> fTextList, final int fiVoiceRate, final int fiVoicePitch) {
        int iResult = 0;
        int iSize = fTextList.size();

        if (mAlarmTTSInitListener != null && iSize > 0) {
            float ffVoiceRate = (float) fiVoiceRate / 10;
            mAlarmTextToSpeech.setSpeechRate(ffVoiceRate);

            float ffVoicePitch = (float) fiVoicePitch / 10;
            mAlarmTextToSpeech.setPitch(ffVoicePitch);

            synchronized (mAlarmTTSParam_LockObject) {
                mAlarmTTSspeakCompletedCounter = 0;
                mbTTSStopFlag = false;
            }

            // The do-while(false) blocks serve as breakable scopes; neither repeats.
            do {
                String sText = fTextList.get(0);
                iResult = mAlarmTTSInitListener.SpeechText(sText, true);
                if (iResult != TextToSpeech.SUCCESS) {
                    break;
                }

                // Speech Process
                do {
                    for (int ix = 1; ix < iSize; ++ix) {
                        mAlarmTTSInitListener.SilentTime((long) (300.0f * (2.0f - ffVoiceRate)));

                        sText = fTextList.get(ix);
                        iResult = mAlarmTTSInitListener.SpeechText(sText, false);
                        if (iResult != TextToSpeech.SUCCESS) {
                            break;
                        }
                    }

                    if (iResult != TextToSpeech.SUCCESS) {
                        break;
                    }

                    int iCounter = 0;
                    while (iCounter < 600) {
                        boolean bAlarmRunning = false;
                        boolean bAlarmPausing = false;
                        synchronized (mParameterLockObject) {
                            bAlarmRunning = mbAlarmRunning;
                            bAlarmPausing = mbAlarmPausing;
                        }
                        if (!bAlarmRunning) {
                            mAlarmTTSInitListener.StopSpeech();
                            iResult = 1;
                            break;
                        }
                        if (bAlarmPausing) {
                            mAlarmTTSInitListener.StopSpeech();
                            iResult = 1;
                            break;
                        }

                        int iSpeakCount = 0;
                        boolean bTTSStopFlag = false;
                        synchronized (mAlarmTTSParam_LockObject) {
                            iSpeakCount = mAlarmTTSspeakCompletedCounter;
                            bTTSStopFlag = mbTTSStopFlag;
                        }

                        // Completion is counted against the number of texts; the Integer.MAX_VALUE
                        // error sentinel also passes this check and is reported as -1.
                        if (iSpeakCount >= iSize) {
                            if (iSpeakCount >= Integer.MAX_VALUE) {
                                // Speech Error
                                iResult = -1;
                            }
                            // Speech Finished
                            break;
                        }

                        if (bTTSStopFlag) {
                            iResult = 1;
                            break;
                        }

                        // Phone State Check
                        int iPhoneState = TelephonyManager.CALL_STATE_IDLE;
                        synchronized (mParameterLockObject) {
                            iPhoneState = mPhoneState;
                        }
                        if (iPhoneState != TelephonyManager.CALL_STATE_IDLE) {
                            mAlarmTTSInitListener.StopSpeech();
                            iResult = 1;
                            break;
                        }

                        ThreadSleep(100);

                        ++iCounter;
                    }
                } while (false);
                break;
            } while (false);
        }
        return iResult;
    }

    /**
     * Stops current speech and raises the flag that the speaking loop checks on its next 100 ms
     * poll.
     */
    private void StopSpeechTTSEngine(final Context context) {
        if (mAlarmTTSInitListener != null) {
            mAlarmTTSInitListener.StopSpeech();
            synchronized (mAlarmTTSParam_LockObject) {
                mbTTSStopFlag = true;
            }
        }
    }

    /**
     * An interrupt only ends the current sleep early and is swallowed, so callers carry on and
     * rely on their own flags, such as mbAlarmRunning or a null mMp, to stop.
     */
    private void ThreadSleep(long fTime) {
        try {
            Thread.sleep(fTime);
        } catch (Exception e) {

        }
    }
}
