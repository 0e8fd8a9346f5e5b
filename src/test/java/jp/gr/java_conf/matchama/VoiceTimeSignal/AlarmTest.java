/*
 * Robolectric tests drive the alarm feature from stored settings to ringing. Each test writes
 * alarm settings straight into the preference file the app reads. It then either delivers intents
 * to TimerAlarmBroadcastReceiver as the alarm manager would, or builds the app's activities and
 * services directly. Finally it checks what they show, play, schedule and broadcast. Shared
 * fixtures hold the application, that preference file, the alarm manager and a list of every
 * MediaPlayer created, which a shadow listener installed in setUp fills. Helpers join the
 * receiver's new threads and poll with a timeout, then idle the main looper, so assertions see
 * work done off the main thread and posted back to it.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Prefix of the app's broadcast action names; fireAlarm and broadcastSent append the bare
     * event name to it.
     */
    private static final String EV = "jp.gr.java_conf.matchama.VoiceTimeSignal.";
    /**
     * The order must match today(): Monday is index 0 and Sunday 6. "holiday" and "exholiday" sit
     * at 7 and 8, the same numbers the settings test sends as "7" and "8" through the day
     * multi-select.
     */
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun", "holiday", "exholiday"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file name the alarm code under test reads, so values written here take effect
     * without any settings screen.
     */
    private final SharedPreferences pref = app.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Every MediaPlayer created during the test, in creation order; it is guarded by its own
     * monitor because players can be created on a worker thread while the test thread reads the
     * list.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // Every data source reports a 60 000 ms duration with no preparation delay, so playback
        // starts at once and does not run out during a test.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The listener runs on whatever thread creates the player, hence the lock.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> { synchronized (players) { players.add(player); } });
        // The host's part: the phone is locked when an alarm goes off.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    // An alarm switched on, with sound 201 (Bell), a time and the days named ("mon" .. "exholiday").
    private void setAlarm(int no, int hour, int minute, String... days) {
        // The stored sound code 201 is the one the tests later expect to be shown as "Bell".
        SharedPreferences.Editor editor = pref.edit().putBoolean("Pref_Alarm_onoff_" + no, true)
                .putInt("Pref_Alarm_sound_" + no, 201).putInt("Pref_Alarm_hour_" + no, hour).putInt("Pref_Alarm_minute_" + no, minute);
        // All nine day keys are written, true or false, so no flag survives from an earlier call
        // for the same number. With no days given, all nine are false, which is the "no day" case
        // that rings once and then switches itself off.
        for (String day : DAYS) editor.putBoolean("Pref_Alarm_" + day + "_" + no, Arrays.asList(days).contains(day));
        // commit writes synchronously, so a receiver or activity built right after reads these
        // values.
        editor.commit();
    }

    private static String today() {
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7; adding 5 and taking mod 7 gives Monday (2) → 0
        // and Sunday (1) → 6. For example, Wednesday is 4, (4+5)%7 = 2, which is "wed".
        return DAYS[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms; once 15 s have passed with the condition still false, the assertion
        // fails the test.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    // Hands the intent to the receiver as the alarm manager does, waits for its worker and returns
    // the activity it started (null when none).
    private Intent receive(Intent intent) throws InterruptedException {
        // A snapshot taken before onReceive, so that only threads started by the receiver are
        // waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new TimerAlarmBroadcastReceiver().onReceive(app, intent);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name prefix are joined, each for at most
            // 15 s; new framework threads with other names are not waited on.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(15000);
        }
        // getNextStartedActivity removes the entry it returns, so null means nothing was started
        // since the previous call.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent fireAlarm(int no) throws InterruptedException {
        // The receiver reads the alarm number from PARAM_ALARM_NO.
        return receive(new Intent(app, TimerAlarmBroadcastReceiver.class).setAction(EV + "EVENT_ALARM_ALARM").putExtra("PARAM_ALARM_NO", no));
    }

    private MediaPlayer player() {
        // The newest player, which is the one the latest ring created, or null before any player
        // exists.
        synchronized (players) { return players.isEmpty() ? null : players.get(players.size() - 1); }
    }

    // Builds the wake-up screen, lets its speech engine report in, and waits for the sound.
    private ActivityController<Activity_AlarmWakeUp> ring(Intent intent) throws InterruptedException {
        // setup() takes the screen through create, start and resume with the given intent.
        ActivityController<Activity_AlarmWakeUp> controller = Robolectric.buildActivity(Activity_AlarmWakeUp.class, intent).setup();
        // Reporting TextToSpeech.ERROR lets the screen go on without speech; the wait below then
        // needs the newest player to be playing.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        waitFor(() -> player() != null && player().isPlaying());
        // Runs tasks the screen posted to the main thread, such as view updates, before the caller
        // asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast the application has sent since the test began, not just the latest
        // one.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> (EV + action).equals(intent.getAction()));
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled(String uri) {
        // Alarms are told apart by the data URI of the intent saved in each PendingIntent. Returns
        // the first match, or null when that alarm is not scheduled.
        return shadowOf(alarmManager).getScheduledAlarms().stream()
                .filter(alarm -> uri.equals(shadowOf(alarm.operation).getSavedIntent().getDataString())).findFirst().orElse(null);
    }

    private boolean vibrating() {
        // Vibration is read from the shadow of the default vibrator.
        return shadowOf(((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()).isVibrating();
    }

    @Test
    public void alarmList_showsEachAlarm_andItsSwitchArmsAndCancelsTheAlarmInTheService() throws Exception {
        setAlarm(0, 7, 5, "mon", "wed");
        // Alarm 0 is stored switched off, with fast fade-in, vibration, volume 7 and a name, which
        // feed the title, message, volume text and icons checked below.
        pref.edit().putBoolean("Pref_Alarm_onoff_0", false).putBoolean("Pref_Alarm_fadein_0", true).putInt("Pref_Alarm_fadeinspeed_0", 5)
                .putBoolean("Pref_Alarm_vibrate_0", true).putInt("Pref_Alarm_volume_0", 7)
                .putBoolean("Pref_Alarm_enable_alarmname_0", true).putString("Pref_Alarm_alarmname_0", "Work").commit();
        // Creating the service first lets the list's switch arm and cancel the alarm through it.
        Robolectric.buildService(VoiceTimeSignalService.class).create();
        Activity_AlarmList list = Robolectric.buildActivity(Activity_AlarmList.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The title joins the name, the time as "HH:mm" and the name of sound 201; the message
        // lists the chosen days.
        assertEquals("Work\n07:05 - Bell", text(list, R.id.tv_alarm_0_title));
        assertEquals("Mon,Wed", text(list, R.id.tv_alarm_0_message));
        assertEquals("Volume: 7", text(list, R.id.tv_alarm_0_volume));
        // Fade-in speed 5 maps to the fast fade-in icon.
        assertEquals(R.drawable.ic_alarm_fadein_fast, shadowOf(((ImageView) list.findViewById(R.id.iv_alarm_0_iconfadein)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_alarm_vibrate, shadowOf(((ImageView) list.findViewById(R.id.iv_alarm_0_iconvibrate)).getDrawable()).getCreatedFromResId());
        // Alarm 1 has no stored settings, so it reads "Not set" and its switch cannot be used.
        assertEquals("Not set", text(list, R.id.tv_alarm_1_title));
        assertFalse(list.findViewById(R.id.tb_alarm_1).isEnabled());

        // Tapping the row opens the settings screen and passes the alarm number.
        list.findViewById(R.id.ll_alarm_0).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_AlarmSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(0, settings.getIntExtra("PARAM_ALARM_NO", -1));

        // The first tap switches the alarm on: the flag is saved and the service schedules it. The
        // trigger must fall at 07:05 within the next day.
        list.findViewById(R.id.tb_alarm_0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref.getBoolean("Pref_Alarm_onoff_0", false));
        waitFor(() -> scheduled("SCHEME://VOICETIMESIGNAL_ALARM/0/") != null);
        Calendar armed = Calendar.getInstance();
        armed.setTimeInMillis(scheduled("SCHEME://VOICETIMESIGNAL_ALARM/0/").getTriggerAtMs());
        assertEquals(7 * 60 + 5, armed.get(Calendar.HOUR_OF_DAY) * 60 + armed.get(Calendar.MINUTE));
        assertTrue(armed.getTimeInMillis() - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);

        // The second tap switches it off again; the wait ends once the scheduled alarm is gone.
        list.findViewById(R.id.tb_alarm_0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> scheduled("SCHEME://VOICETIMESIGNAL_ALARM/0/") == null);

        // a sound removed behind the list's back: switching on warns, and the switch still saves
        pref.edit().putInt("Pref_Alarm_sound_0", -1).commit();
        // With the sound code set to -1 (no sound), switching on still saves the flag but shows a
        // warning toast.
        list.findViewById(R.id.tb_alarm_0).performClick();
        assertEquals(app.getString(R.string.msg_Alarm_Doesnt_Set_Sound), ShadowToast.getTextOfLatestToast());
        assertTrue(pref.getBoolean("Pref_Alarm_onoff_0", false));
    }

    @Test
    public void alarmSettings_storeTheSoundFromTheSoundList_refuseWrongHolidayDays_andClear() throws Exception {
        // Alarm number 2 is titled "Alarm 3" because titles count from one.
        Intent intent = new Intent(app, Activity_AlarmSettings.class).putExtra("PARAM_ALARM_NO", 2);
        Activity_AlarmSettings activity = Robolectric.buildActivity(Activity_AlarmSettings.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_alarmsettings);
        assertEquals("Alarm 3", text(activity, R.id.tv_title));

        // Sound opens the sound list for a result, with the alarm number as
        // PARAM_SOUNDSELECTION_CODE. The returned PARAM_SELECTEDSOUND_CODE 201 is stored and
        // becomes the summary.
        fragment.findPreference("Pref_Sound").performClick();
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2, select.getIntExtra("PARAM_SOUNDSELECTION_CODE", 0));
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK,
                new Intent().putExtra("PARAM_SOUNDSELECTION_CODE", 2).putExtra("PARAM_SELECTEDSOUND_CODE", 201));
        assertEquals(201, pref.getInt("Pref_Alarm_sound_2", -1));
        assertEquals("Bell", fragment.findPreference("Pref_Sound").getSummary().toString());

        MultiSelectListPreference days = fragment.findPreference("Pref_DayOfTheWeek2");
        // Holiday and except-holidays chosen together give a warning. Holiday stays on and
        // except-holidays is left off.
        days.callChangeListener(new HashSet<String>(Arrays.asList("7", "8")));
        assertEquals(app.getString(R.string.msg_Alarm_Set_HolidaysWrong), ShadowToast.getTextOfLatestToast());
        assertTrue(pref.getBoolean("Pref_Alarm_holiday_2", false) && !pref.getBoolean("Pref_Alarm_exholiday_2", true));
        // Except-holidays with no weekday gets its own warning and is not stored.
        days.callChangeListener(new HashSet<String>(Arrays.asList("8")));
        assertEquals(app.getString(R.string.msg_Alarm_Set_OnlyExholidays), ShadowToast.getTextOfLatestToast());
        assertFalse(pref.getBoolean("Pref_Alarm_exholiday_2", true));
        // Paired with a weekday, except-holidays is accepted.
        days.callChangeListener(new HashSet<String>(Arrays.asList("0", "8")));
        assertTrue(pref.getBoolean("Pref_Alarm_mon_2", false) && pref.getBoolean("Pref_Alarm_exholiday_2", false));

        // A non-default hour and interval code make the clear visible. Once the confirm dialog's
        // positive button is pressed, the sound goes back to -1, days to off, the interval code to
        // 2 and the time to 00:00.
        pref.edit().putInt("Pref_Alarm_hour_2", 6).putInt("Pref_Alarm_intervalcode_2", 4).commit();
        activity.findViewById(R.id.btn_clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref.getInt("Pref_Alarm_sound_2", 0) == -1 && !pref.getBoolean("Pref_Alarm_mon_2", true));
        assertEquals(2, pref.getInt("Pref_Alarm_intervalcode_2", 0));
        assertEquals("No sound", fragment.findPreference("Pref_Sound").getSummary().toString());
        assertEquals("00:00", fragment.findPreference("Pref_Time").getSummary().toString());
    }

    @Test
    public void alarmAtItsTime_ringsVibratesAndNotifies_andStopSpeaksTheTime() throws Exception {
        // Today's weekday, so the weekday check lets the alarm ring now.
        setAlarm(0, 7, 5, today());
        pref.edit().putBoolean("Pref_Alarm_vibrate_0", true).putBoolean("Pref_Alarm_enable_alarmname_0", true)
                .putString("Pref_Alarm_alarmname_0", "Work").commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume before ringing, which stopping must restore.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A release first, so that no CPU lock is left from an earlier alarm.
        receive(new Intent(app, TimerAlarmBroadcastReceiver.class).setAction(EV + "EVENT_CPU_RELEASE"));
        Intent started = fireAlarm(0);
        // The latest wake lock is the one the receiver acquired while handling the alarm.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        assertEquals(Activity_AlarmWakeUp.class.getName(), started.getComponent().getClassName());
        // A weekday alarm stays switched on after ringing, unlike the no-day case.
        assertTrue(pref.getBoolean("Pref_Alarm_onoff_0", false));

        ActivityController<Activity_AlarmWakeUp> controller = ring(started);
        Activity_AlarmWakeUp wakeUp = controller.get();
        MediaPlayer player = player();
        assertEquals("Work", text(wakeUp, R.id.tv_AlarmWakeUp_Title));
        assertEquals("[07:05] - Bell", text(wakeUp, R.id.tv_AlarmWakeUp_Name));
        assertFalse(text(wakeUp, R.id.tv_AlarmWakeUp_Time).isEmpty());
        // The expected source is the raw resource URI for sound code 201 in this package.
        Uri bell = Uri.parse("android.resource://" + app.getPackageName() + "/" + VoiceTimeSignalLib.ConvertAlarmSoundCodeToResourceId(app, 201));
        assertEquals(DataSource.toDataSource(app, bell), shadowOf(player).getDataSource());
        // With no volume stored for alarm 0, the music stream is expected at its maximum while
        // ringing.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ringing alarm posts notification id 100, which stopping removes.
        assertNotNull(shadowOf(notifications).getNotification(100));
        assertTrue(vibrating());
        assertTrue(broadcastSent("EVENT_CPU_RELEASE"));
        // The release reaches a new receiver, which frees the lock the alarm's receiver took.
        assertFalse(cpu.isHeld());

        ((SeekBar) wakeUp.findViewById(R.id.sb_EnableStop)).setProgress(20);
        // Stop, pressed after the sb_EnableStop bar is moved to 20, must finish the screen,
        // release the player, end vibration and the notification, restore the saved volume and ask
        // for the time to be spoken.
        wakeUp.findViewById(R.id.btn_AlarmStop).performClick();
        assertTrue(wakeUp.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(vibrating());
        assertNull(shadowOf(notifications).getNotification(100));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(broadcastSent("EVENT_SPEAKTIME_ONALARMSTOP"));
        // Finishes the lifecycle so the screen's teardown runs before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void snooze_stopsTheSound_showsTheNextTime_ringsAgainWhenUp_andCancelEndsIt() throws Exception {
        // An alarm with no days, given a 5-minute snooze time.
        setAlarm(1, 6, 30);
        pref.edit().putInt("Pref_Alarm_snoozetime_1", 5).commit();
        ActivityController<Activity_AlarmWakeUp> controller = ring(new Intent(app, Activity_AlarmWakeUp.class).putExtra("PARAM_ALARM_NO", 1));
        // The snooze note on the wake-up screen mentions the snooze length.
        assertTrue(text(controller.get(), R.id.tv_AlarmWakeUp_Snooze_Note).contains("5"));
        // Snooze finishes the screen, releases the player and starts the snoozing screen.
        controller.get().findViewById(R.id.btn_AlarmSnooze).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        Intent snoozing = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_AlarmSnoozing.class.getName(), snoozing.getComponent().getClassName());
        controller.pause().stop().destroy();

        // Taken before the snoozing screen schedules, so the trigger is expected 5 minutes later,
        // with 5 s allowed for run time.
        long now = System.currentTimeMillis();
        Activity_AlarmSnoozing screen = Robolectric.buildActivity(Activity_AlarmSnoozing.class, snoozing).setup().get();
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled("SCHEME://VOICETIMESIGNAL_SNOOZE/1/");
        assertEquals(now + 5 * 60000, alarm.getTriggerAtMs(), 5000);
        assertTrue(text(screen, R.id.tv_AlarmSnooze_NextTime).startsWith("Rings again at "));
        assertTrue(text(screen, R.id.tv_AlarmSnooze_Name).endsWith("[06:30] - Bell"));

        // Delivering the snooze alarm's own intent to the receiver starts the wake-up screen for
        // alarm 1 again; after idling, the open snoozing screen has finished.
        Intent again = receive(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(Activity_AlarmWakeUp.class.getName() + " 1", again.getComponent().getClassName() + " " + again.getIntExtra("PARAM_ALARM_NO", -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // A fresh snoozing screen from the same intent arms the snooze again; its cancel button
        // removes it and finishes the screen.
        Activity_AlarmSnoozing second = Robolectric.buildActivity(Activity_AlarmSnoozing.class, snoozing).setup().get();
        assertNotNull(scheduled("SCHEME://VOICETIMESIGNAL_SNOOZE/1/"));
        second.findViewById(R.id.btn_CancelSnooze).performClick();
        assertTrue(second.isFinishing());
        assertNull(scheduled("SCHEME://VOICETIMESIGNAL_SNOOZE/1/"));
    }

    @Test
    public void testFromTheAlarmSettings_ringsOnceWithoutSnooze() throws Exception {
        Intent settings = new Intent(app, Activity_AlarmSettings.class).putExtra("PARAM_ALARM_NO", 3);
        Activity_AlarmSettings activity = Robolectric.buildActivity(Activity_AlarmSettings.class, settings).setup().get();
        // Alarm 3 has no sound yet, so the test button only shows a toast and starts nothing.
        activity.findViewById(R.id.btn_Alarm_Test).performClick();
        assertEquals(app.getString(R.string.msg_Alarm_Set_AlarmSoundNotSet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        setAlarm(3, 8, 0);
        // Silent-mode ringing is turned off and the volume is set to 3, so the restore after
        // stopping can be checked against 3.
        pref.edit().putBoolean("Pref_AlarmEvenSilentMode", false).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.findViewById(R.id.btn_Alarm_Test).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(3, started.getIntExtra("PARAM_ALARM_NO", -1));
        // PARAM_ALARM_TEST marks a test ring: snooze is disabled, the note explains why, and no
        // CPU release is broadcast.
        assertTrue(started.getBooleanExtra("PARAM_ALARM_TEST", false));
        ActivityController<Activity_AlarmWakeUp> controller = ring(started);
        Activity_AlarmWakeUp wakeUp = controller.get();
        assertFalse(wakeUp.findViewById(R.id.btn_AlarmSnooze).isEnabled());
        assertEquals(app.getString(R.string.txt_Title_AlarmWakeUp_Snooze_TestExplain), text(wakeUp, R.id.tv_AlarmWakeUp_Snooze_Note));
        assertFalse(broadcastSent("EVENT_CPU_RELEASE"));

        // Back snoozes a real alarm; a test only stops. The phone went to vibrate meanwhile: the
        // sound stops and the volume is set back all the same.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Back is sent as a key-up event.
        wakeUp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(wakeUp.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // No snoozing screen starts for a test ring.
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    @Test
    public void fadeIn_startsAtOnePercentOfTheAlarmVolume_andStepsUpFivePercentEachSecondAtTheFastestSpeed() throws Exception {
        setAlarm(4, 9, 0);
        // Fade-in at speed 5 with volume 6: the stream goes to 6 and the player's own volume
        // starts at 0.01.
        pref.edit().putBoolean("Pref_Alarm_fadein_4", true).putInt("Pref_Alarm_fadeinspeed_4", 5).putInt("Pref_Alarm_volume_4", 6).commit();
        ActivityController<Activity_AlarmWakeUp> controller = ring(new Intent(app, Activity_AlarmWakeUp.class).putExtra("PARAM_ALARM_NO", 4));
        MediaPlayer player = player();
        assertEquals(6, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0.01f, shadowOf(player).getLeftVolume(), 0.001f);
        // The first step lands at 0.01 + 0.05 = 0.06.
        waitFor(() -> shadowOf(player).getLeftVolume() > 0.02f);
        long step = System.currentTimeMillis();
        assertEquals(0.06f, shadowOf(player).getLeftVolume(), 0.001f);
        // The next step gives 0.11; more than 500 ms between the two steps shows they are timed
        // rather than immediate.
        waitFor(() -> shadowOf(player).getLeftVolume() > 0.07f);
        assertEquals(0.11f, shadowOf(player).getLeftVolume(), 0.001f);
        long interval = System.currentTimeMillis() - step;
        assertTrue("one step a second at speed 5, was " + interval + " ms", interval > 500);
        controller.pause().stop().destroy();
    }

    @Test
    public void alarmDays_holidaysRunOnHolidays_exceptHolidaysSkipsThem_andNoDayRunsOnceThenSwitchesOff() throws Exception {
        // JP is stored as the holiday locale, and index 0 is passed to isHoliday, the index
        // HolidaysTest uses for Japan's list.
        pref.edit().putString("Pref_Alarm_holidaylocale", "JP").commit();
        // The result depends on the real date, so the expectations follow isHoliday instead of
        // being fixed.
        boolean holiday = Holidays.isHoliday(app, 0, Calendar.getInstance());
        setAlarm(5, 7, 0, "holiday");
        // fireAlarm returns non-null only when the receiver started the wake-up screen.
        assertEquals(holiday, fireAlarm(5) != null);
        setAlarm(6, 7, 0, today(), "exholiday");
        assertEquals(!holiday, fireAlarm(6) != null);
        // Both holiday flags: except-holidays is dropped, so the weekday decides.
        setAlarm(7, 7, 0, today(), "holiday", "exholiday");
        assertNotNull(fireAlarm(7));
        // A no-day alarm rings once and then switches itself off.
        setAlarm(8, 7, 0);
        assertNotNull(fireAlarm(8));
        assertFalse(pref.getBoolean("Pref_Alarm_onoff_8", true));
        // Alarm 9 has no stored settings, so firing it starts nothing.
        assertNull(fireAlarm(9));
    }

    @Test
    public void deviceStartUp_startsTheService_whichArmsTheNextSignalAndTheAlarms() throws Exception {
        setAlarm(3, 7, 5, today());
        // The boot broadcast makes the receiver start the service with trigger code 4.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VoiceTimeSignalService.class.getName(), start.getComponent().getClassName());
        assertEquals(4, start.getIntExtra("PARAM_SERVICE_TRIGGER", 0));
        // Running the start command arms alarm 3 and the time-signal alarm; the wait covers work
        // done off the main thread.
        Robolectric.buildService(VoiceTimeSignalService.class, start).create().startCommand(0, 1);
        waitFor(() -> scheduled("SCHEME://VOICETIMESIGNAL_ALARM/3/") != null);
        Calendar signal = Calendar.getInstance();
        signal.setTimeInMillis(scheduled("SCHEME://VOICETIMESIGNAL_SERVICE/TIMESIGNAL").getTriggerAtMs());
        // The signal's alarm goes off at the next :00 or :30 (the half hour decides there).
        assertEquals(0, signal.get(Calendar.MINUTE) % 30 * 60 + signal.get(Calendar.SECOND));
        assertTrue(signal.getTimeInMillis() - System.currentTimeMillis() <= AlarmManager.INTERVAL_HALF_HOUR);
    }
}
