/*
 * Runs VoiceTimeSignalService end to end, with Robolectric playing the device and its system
 * services. setUp fixes the music volume at 7 and the clock at 15:10:00, then starts the service;
 * each test then moves the clock, changes settings the way a settings page does, and delivers
 * alarms by their intent data. play() is the device side of playback: it completes each started
 * MediaPlayer until the app's worker threads have ended, and collects the clips in order. The
 * players, volumes, startId and service controller are kept per test and shared by these helpers.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * VoiceTimeSignalService started as the main screen starts it (at 15:10 on the device's clock),
 * its jobs run from where the app runs them, with Robolectric playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTimeSignalServiceTest {
    private static final String EV = "jp.gr.java_conf.matchama.VoiceTimeSignal.";
    /**
     * Data of the hour and half-hour alarm; the same URI with _PRE3SEC appended is the lead-in
     * alarm 3 s before the hour.
     */
    private static final String SIGNAL = "SCHEME://VOICETIMESIGNAL_SERVICE/TIMESIGNAL";
    // The hour in English (the host's locale) with the signal's default tail, "desu".
    private static final List<String> FOUR_PM = List.of("e_num_4_00", "e_pm", "desu_01");
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Threads that exist before the test (the runner's and Robolectric's) are ignored when play()
     * looks for the app's workers.
     */
    private final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The stream volume seen while each clip was playing, in the same order as play() returns the
     * clips.
     */
    private final List<Integer> volumes = new ArrayList<>();
    private final TimeZone zone = TimeZone.getDefault();
    private ServiceController<VoiceTimeSignalService> service;
    /**
     * Each start gets the next id, as the system gives each start of a running service a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every media source reports 1000 ms of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> { synchronized (players) { players.add(player); } });
        // Baseline volume: the volume-control test checks that the service puts it back to 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The clock is set before the first start, so the alarms are armed from 15:10.
        clock(15, 10, 0);
        start(new Intent(app, VoiceTimeSignalService.class).putExtra("PARAM_SERVICE_TRIGGER", 1)
                .setData(Uri.parse("SCHEME://VOICETIMESIGNAL_SERVICE/NORMAL")));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The device's clock shows h:m:s from now on (its time zone moves; the instant stays). */
    private static void clock(int h, int m, int s) {
        long day = 86400000L;
        long offset = Math.floorMod((h * 3600L + m * 60L + s) * 1000L - System.currentTimeMillis(), day);
        // The seconds are explicit here, so for example clock(16, 0, 1) reads one second past the
        // hour.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "device"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system hands a start the app asked for to the service (creating it when it is not running). */
    private void start(Intent intent) {
        // A service is built only when none is running, so later starts reach the same instance,
        // as the system delivers them.
        if (service == null) service = Robolectric.buildService(VoiceTimeSignalService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    /** The next start of the service that the app asked for, once its worker has asked. */
    private Intent nextServiceStart() throws InterruptedException {
        Intent intent;
        // getNextStartedService removes what it returns, so each requested start is handed over
        // once; it polls every 5 ms for up to 10 s and idles the looper so the workers' posted
        // calls run.
        for (long end = System.currentTimeMillis() + 10000; (intent = shadowOf(app).getNextStartedService()) == null; Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        return intent;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
    }

    /** A settings page stores the value and announces the key, as every page does. */
    private void change(String key, Object value) {
        SharedPreferences.Editor editor = pref.edit();
        // Values other than Boolean are cast to Integer, so any other type throws here.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value); else editor.putInt(key, (Integer) value);
        editor.commit();
        broadcast(new Intent(EV + "EVENT_SETTING_CHANGED").putExtra("PARAM_SETTING_NAME", key));
        idle();
    }

    private ScheduledAlarm alarm(String data) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Matches the data URI of the intent saved in each alarm's PendingIntent and returns
            // the first match.
            if (Uri.parse(data).equals(shadowOf(a.operation).getSavedIntent().getData())) return a;
        }
        return null;
    }

    /** The device's time at which the alarm with this intent data goes off; null: none armed. */
    private String armed(String data) {
        ScheduledAlarm a = alarm(data);
        // %tT prints the trigger time as HH:MM:SS in the default zone, which clock() has set to
        // the device's wall clock.
        return a == null ? null : String.format("%tT", a.getTriggerAtMs());
    }

    /** The alarm manager delivers the service's own alarm; returns what it played. */
    private List<String> fire(String data) throws InterruptedException {
        // The alarm must be armed: with none, alarm() returns null and this line throws.
        start(shadowOf(alarm(data).operation).getSavedIntent());
        return play();
    }

    private List<String> play() throws InterruptedException {
        return play(false);
    }

    /**
     * Plays the device's part until the app's worker threads have ended: each clip handed to a
     * MediaPlayer plays to its end (or, with hold, the first one keeps playing and this returns).
     * Returns the clips in order as raw resource names; each clip's stream volume goes to volumes.
     */
    private List<String> play(boolean hold) throws InterruptedException {
        List<String> clips = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 30000; ; ) {
            idle();
            synchronized (players) {
                for (MediaPlayer p : players) {
                    ShadowMediaPlayer s = shadowOf(p);
                    if (s.getState() != ShadowMediaPlayer.State.STARTED) continue;
                    // The clip's raw resource id is the last path segment of the player's source
                    // URI, and it is turned back into its resource name.
                    clips.add(app.getResources().getResourceEntryName(Integer.parseInt(s.getSourceUri().getLastPathSegment())));
                    volumes.add(audio.getStreamVolume(s.getTheAudioStreamType()));
                    if (hold) return clips;
                    // Moving the player out of STARTED keeps the next round from recording the
                    // same clip again.
                    s.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
                }
            }
            // A thread joins its group in start(), before it runs, and leaves it when it has
            // ended, so a worker that starts the next one is never missed.
            Thread worker = null;
            // enumerate copies at most 64 threads and returns how many it copied.
            Thread[] group = new Thread[64];
            for (int i = Thread.currentThread().getThreadGroup().enumerate(group) - 1; i >= 0; i--) {
                // Unnamed threads are called "Thread-" plus a number; any match will do, and the
                // loop keeps the first in the enumeration.
                if (!before.contains(group[i]) && group[i].getName().startsWith("Thread-")) worker = group[i];
            }
            if (worker == null) break;
            // A short join, so that clips started by the worker in the meantime are picked up in
            // the next round.
            worker.join(10);
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // Runs what the last worker posted to the main looper before it ended.
        idle();
        return clips;
    }

    // ---- 1. the time signal ------------------------------------------------------------------

    @Test
    public void timeSignal_armedByTheStart_playsTheHourWithTheChosenSoundAndRearms() throws Exception {
        // At 15:10 the next signal alarm is the half hour, and the lead-in is set 3 s before
        // 16:00.
        assertEquals("15:30:00", armed(SIGNAL));
        assertEquals("15:59:57", armed(SIGNAL + "_PRE3SEC"));
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        // The running service's foreground notification has its channel registered.
        assertNotNull(notifications.getNotificationChannel(running.getChannelId()));

        // The voice; the LED (white on the hour) lights while it plays.
        clock(16, 0, 1);
        // Delivered by hand rather than with fire(), so that play(true) stops at the first clip
        // while it is still playing.
        start(shadowOf(alarm(SIGNAL).operation).getSavedIntent());
        play(true);
        // Notification 1000 is the LED; it is checked while the first clip is still playing.
        Notification led = shadowOf(notifications).getNotification(1000);
        assertNotNull(led.getSmallIcon());
        assertEquals(0xFFFFFFFF, notifications.getNotificationChannel(led.getChannelId()).getLightColor());
        // The held clip is still STARTED, so this play() records it again and the list begins with
        // it.
        assertEquals(FOUR_PM, play());
        assertNull(shadowOf(notifications).getNotification(1000));
        // After the hour, the next alarm is the following half hour.
        assertEquals("16:30:00", armed(SIGNAL));

        // A chime struck by the hour (count on), then a vibration code: one strike (count off).
        change("Pref_TimeSignal_Sound", 3);
        change("Pref_TimeSignal_SoundCount", 1);
        // The alarm armed for 16:30 is delivered while the clock still reads 16:00:01, so the
        // service treats it as hour 4 and strikes 4 times.
        assertEquals(Collections.nCopies(4, "snd_03_bell_kane"), fire(SIGNAL));
        change("Pref_TimeSignal_Sound", 101);
        change("Pref_TimeSignal_SoundCount", 0);
        // Code 101 plays no clip; it vibrates for 800 ms instead.
        assertEquals(List.of(), fire(SIGNAL));
        assertEquals(800, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void pre3SecAndHalfHour_playOnlyWhenSwitchedOn() throws Exception {
        clock(15, 30, 1);
        // The half hour is armed but stays silent until its switch is on.
        assertEquals(List.of(), fire(SIGNAL));
        change("Pref_TimeSignal_SpeakHalfHour", true);
        assertEquals(List.of("e_num_3_00", "e_num_30_00", "e_pm", "desu_01"), fire(SIGNAL));

        // The lead-in 3 seconds early speaks the coming hour; the hour itself is then not repeated.
        clock(15, 59, 58);
        // The lead-in plays nothing while its switch is off.
        assertEquals(List.of(), fire(SIGNAL + "_PRE3SEC"));
        change("Pref_TimeSignal_Pre3Sec", true);
        List<String> expected = new ArrayList<>(List.of("jihou_pre3sec_long"));
        expected.addAll(FOUR_PM);
        assertEquals(expected, fire(SIGNAL + "_PRE3SEC"));
        clock(16, 0, 1);
        // After the lead-in has spoken 4 PM, the hour alarm itself plays nothing.
        assertEquals(List.of(), fire(SIGNAL));
    }

    @Test
    public void volumeControl_playsAtTheSetVolumeAndRestoresTheFormerOne() throws Exception {
        change("Pref_TimeSignal_VolumeControl", true);
        change("Pref_TimeSignal_SetVolume", 3);
        clock(16, 0, 1);
        assertEquals(FOUR_PM, fire(SIGNAL));
        // All three clips play at the set volume 3, and the music stream returns to 7 afterwards.
        assertEquals(List.of(3, 3, 3), volumes);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void silentVibrateAndCall_signalVibratesOrKeepsQuiet_speakingSaysWhy() throws Exception {
        clock(16, 0, 1);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(List.of(), fire(SIGNAL));
        // In vibrate mode the signal vibrates 500 ms rather than speaking.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        broadcast(new Intent(EV + "EVENT_SPEAKTIMEPUSHBUTTON_TAP"));
        // The button in vibrate mode plays nothing and shows a toast saying why.
        assertEquals(List.of(), play());
        assertEquals(app.getString(R.string.msg_NoSpeakTimeInVibeMode), ShadowToast.getTextOfLatestToast());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        vibrator.cancel();
        assertEquals(List.of(), fire(SIGNAL));
        // vibrator.cancel() above marked the shadow as cancelled, and a new vibration would clear
        // that, so this shows that silent mode did not vibrate.
        assertTrue(shadowOf(vibrator).isCancelled());
        broadcast(new Intent(EV + "EVENT_SPEAKTIMEPUSHBUTTON_TAP"));
        assertEquals(List.of(), play());
        assertEquals(app.getString(R.string.msg_NoSpeakTimeInSilentMode), ShadowToast.getTextOfLatestToast());

        // "Speak even in silent mode" (3) lets it through; a call stops it all the same.
        change("Pref_SpeakCodeInSilentMode", 3);
        // Code 3 lets the signal speak in silent mode.
        assertEquals(FOUR_PM, fire(SIGNAL));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An off-hook call silences the signal even with code 3.
        assertEquals(List.of(), fire(SIGNAL));
        broadcast(new Intent(EV + "EVENT_SPEAKTIMEPUSHBUTTON_TAP"));
        // The push button plays nothing during the call either.
        assertEquals(List.of(), play());
    }

    // ---- 2. speak the time now -----------------------------------------------------------------

    @Test
    public void speakNow_button_widget_alarmStop() throws Exception {
        clock(15, 7, 0);
        // 15:07 with the button's tail: three, the one-digit-minute clip, seven, pm, dayo.
        List<String> now = List.of("e_num_3_00", "e_num_0_02", "e_num_7_00", "e_pm", "dayo");
        broadcast(new Intent(EV + "EVENT_SPEAKTIMEPUSHBUTTON_TAP"));
        assertEquals(now, play());

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(AppWidget_SpeakPresentTime.class, R.layout.layout_appwidgetspeakpresenttime);
        // The widget's button reaches the service and speaks the same words as the app's button.
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.ib_SpeakTimeWidget).performClick();
        assertEquals(now, play());

        // After an alarm, on the alarm stream when the alarm options say so.
        pref.edit().putInt("Pref_AlarmStreamType", 1).commit();
        // The stream option is committed without the settings-changed broadcast before the
        // alarm-stop event.
        broadcast(new Intent(EV + "EVENT_SPEAKTIME_ONALARMSTOP"));
        assertEquals(now, play());
        synchronized (players) {
            // The last player created is the one for the final clip, and it plays on the alarm
            // stream.
            assertEquals(AudioManager.STREAM_ALARM, shadowOf(players.get(players.size() - 1)).getTheAudioStreamType());
        }
    }

    @Test
    public void speakNow_minuteRepeater_strikesHourQuartersMinutes_andVoiceAgainWith0() throws Exception {
        clock(10, 35, 0);
        // Notice method 1 strikes the minute repeater instead of speaking.
        change("Pref_SpeakTime_PushButton_NoticeMethod", 1);
        broadcast(new Intent(EV + "EVENT_SPEAKTIMEPUSHBUTTON_TAP"));
        List<String> strikes = new ArrayList<>(Collections.nCopies(10, "snd_minuterepeater_hour"));
        strikes.addAll(Collections.nCopies(2, "snd_minuterepeater_quarter"));
        strikes.addAll(Collections.nCopies(5, "snd_minuterepeater_minute"));
        // 10:35: 10 hour strikes, 2 quarters (30 minutes), then 35 - 30 = 5 minute strikes.
        assertEquals(strikes, play());

        change("Pref_SpeakTime_PushButton_NoticeMethod", 0);
        broadcast(new Intent(EV + "EVENT_SPEAKTIMEPUSHBUTTON_TAP"));
        // Setting the method back to 0 returns to the voice.
        assertEquals(List.of("e_num_10_00", "e_num_35_00", "e_am", "dayo"), play());
    }

    @Test
    public void speakNow_screenOn_shake_mediaButton_whenTheirSwitchesAreOn() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        clock(9, 41, 0);
        // With this button code, MEDIA_NEXT speaks and PLAY_PAUSE does not, as the end of this
        // test shows.
        change("Pref_SpeakTime_Mb_ButtonCode", 104);
        String[] switches = {"Pref_SpeakTimeAtScreenOn", "Pref_SpeakTimeByDeviceShake", "Pref_SpeakTimeByMediaButton"};
        // Three triggers matched by index to the switches: the screen turning on, a shake of 30 on
        // x with gravity on z, and a media key.
        Runnable[] triggers = {() -> app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)),
                () -> shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {30f, 0f, 9.8f}).build()),
                () -> pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT)};
        for (int i = 0; i < switches.length; i++) {
            triggers[i].run();
            // With its switch off each trigger plays nothing; the same trigger then speaks once
            // the switch is on.
            assertEquals(switches[i], List.of(), play());
            change(switches[i], true);
            triggers[i].run();
            assertEquals(switches[i], List.of("e_num_9_00", "e_num_41_00", "e_am", "dayo"), play());
        }
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(List.of(), play());
    }

    /** The system hands the key to the app's MEDIA_BUTTON receiver. */
    private void pressMediaButton(int keyCode) {
        // The receiver is called directly with a key-down event, as the system would hand over the
        // MEDIA_BUTTON intent.
        new RemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    // ---- 3. sound test and sound samples ------------------------------------------------------

    @Test
    public void soundTest_playsTheNextSignal_warnsOfVolumeZero_andStops() throws Exception {
        // The toast names sound 0 and the next signal; at 15:10 with the half hour off, that is
        // 16:00.
        String title = VoiceTimeSignalLib.getTimeSignalSoundName(app, 0) + " (16:00)";
        broadcast(new Intent(EV + "EVENT_START_TIMESIGNALSOUNDTEST"));
        assertEquals(FOUR_PM, play());
        assertEquals(title, ShadowToast.getTextOfLatestToast());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        broadcast(new Intent(EV + "EVENT_START_TIMESIGNALSOUNDTEST"));
        // Idled so the volume-zero toast is shown before the check.
        idle();
        assertEquals(title + "\n\n" + app.getString(R.string.msg_CurretVolume_Zero), ShadowToast.getTextOfLatestToast());
        broadcast(new Intent(EV + "EVENT_STOP_TIMESIGNALSOUNDTEST"));
        // The stop arrives before all the clips have played, so fewer than the full three are
        // recorded.
        assertTrue(play().size() < FOUR_PM.size());
        assertEquals(app.getString(R.string.msg_StopTestSound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundSample_fromTheSoundListsPlayButton_speaksTheNextSignal() throws Exception {
        clock(11, 45, 0);
        Activity_SoundSelect select = Activity_SoundSelectTest.open(new Intent(app, Activity_SoundSelect.class)
                .putExtra("PARAM_SOUNDSELECTION_CODE", 1).putExtra("PARAM_SELECTEDSOUND_CODE", 0));
        ListView list = select.findViewById(R.id.lv_soundlist);
        // The row is found by its value "0", so the voice row is located even if the list's order
        // changes.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values)).indexOf("0");
        list.getAdapter().getView(row, null, list).findViewById(R.id.ib_soundselect_play).performClick();
        // The voice row: the next signal, noon, is "twelve o'clock PM".
        assertEquals(List.of("e_num_12_00", "e_num_0_01", "e_pm", "desu_01"), play());
        List<Boolean> images = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The play button's icon is switched by broadcasts: on while the sample plays, then
            // off.
            if ((EV + "EVENT_SOUNDPLAY_IMAGECHANGE").equals(i.getAction())) images.add(i.getBooleanExtra("PARAM_SOUNDPLAY_IMAGEONOFF", false));
        }
        assertEquals(List.of(true, false), images);
    }

    // ---- 4. schedules, alarms, voice timer (settings changes: in the tests above) --------------

    @Test
    public void scheduleVoiceTimer_armsPlaysAndStopsFromItsNotification_alarmSwitchArmsAndCancels() throws Exception {
        // Slot 4 is a voice timer at 6:45 with sound 201; alarm slot 3 is set to 16:20 but stays
        // off.
        pref.edit().putInt("Pref_Schedule_type_4", 1).putInt("Pref_Schedule_hour_4", 6).putInt("Pref_Schedule_minute_4", 45)
                .putInt("Pref_Schedule_VoiceTimer_Sound_4", 201).putInt("Pref_Schedule_VoiceTimer_Count_4", 3)
                .putBoolean("Pref_Schedule_onoff_4", true).putInt("Pref_Alarm_hour_3", 16).putInt("Pref_Alarm_minute_3", 20).commit();
        // play() waits for the worker that arms it; from 15:10 the next 6:45 is the following
        // morning.
        broadcast(new Intent(EV + "EVENT_SCHEDULE_TIMER_ONOFF").putExtra("PARAM_SCHEDULE_NO", 4).putExtra("PARAM_SCHEDULE_STATE", true));
        play();
        assertEquals("06:45:00", armed("SCHEME://VOICETIMESIGNAL/4/"));

        // The alarm receiver is called with the armed intent and asks for a service start, which
        // nextServiceStart hands to the service.
        new TimerAlarmBroadcastReceiver().onReceive(app, shadowOf(alarm("SCHEME://VOICETIMESIGNAL/4/").operation).getSavedIntent());
        start(nextServiceStart());
        assertEquals(List.of("snd_201_alarm_bell"), play(true));
        // Notification 304 is the timer's stop notification, posted while the bell is held
        // playing.
        Notification stop = shadowOf(notifications).getNotification(304);
        assertNotNull(notifications.getNotificationChannel(stop.getChannelId()));
        // Its tap: the receiver starts the service with trigger 13; the first ring ends the sound.
        new TimerAlarmBroadcastReceiver().onReceive(app, shadowOf(stop.contentIntent).getSavedIntent());
        // The tap lets the ringing bell finish and then stops, so exactly one bell is recorded,
        // and notification 304 is removed.
        start(nextServiceStart());
        assertEquals(List.of("snd_201_alarm_bell"), play());
        assertNull(shadowOf(notifications).getNotification(304));
        // Switching the schedule off cancels its alarm.
        broadcast(new Intent(EV + "EVENT_SCHEDULE_TIMER_ONOFF").putExtra("PARAM_SCHEDULE_NO", 4).putExtra("PARAM_SCHEDULE_STATE", false));
        play();
        assertNull(armed("SCHEME://VOICETIMESIGNAL/4/"));

        for (boolean on : new boolean[] {true, false}) {
            broadcast(new Intent(EV + "EVENT_ALARM_TIMER_ONOFF").putExtra("PARAM_ALARM_NO", 3).putExtra("PARAM_ALARM_STATE", on));
            play();
            // The alarm switch arms slot 3 for 16:20 and cancels it when switched off.
            assertEquals(on ? "16:20:00" : null, armed("SCHEME://VOICETIMESIGNAL_ALARM/3/"));
        }
    }

    // ---- 5. loading a settings file ------------------------------------------------------------

    @Test
    public void settingsFileLoad_roundTripThroughTheServiceAndTheMainScreen() throws Exception {
        VoiceTimeSignal main = Robolectric.buildActivity(VoiceTimeSignal.class).setup().get();
        // The main screen asks for the service start; it is delivered to the service running since
        // setUp.
        start(nextServiceStart());
        CompoundButton signalSwitch = main.findViewById(R.id.tg_VoiceTimeSignal);
        assertTrue(signalSwitch.isChecked());
        // Sound 3 is saved into the file "mine" through menu item 1, and play() waits for the save
        // to finish.
        change("Pref_TimeSignal_Sound", 3);
        Activity_Settings_Main settings = Robolectric.setupActivity(Activity_Settings_Main.class);
        shadowOf(settings).clickMenuItem(1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("mine");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play();
        // Changed after saving, so the load has to bring 3 back.
        change("Pref_TimeSignal_Sound", 0);

        // Menu "load", the file, OK: the service stops everything (trigger 90) and ends, the main
        // screen switches off and says it is ready, the file is read, and trigger 91 starts the
        // service again, which reads the values back.
        shadowOf(settings).clickMenuItem(3);
        // Picks the first file in the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent stopAll = nextServiceStart();
        assertEquals(90, stopAll.getIntExtra("PARAM_SERVICE_TRIGGER", 0));
        start(stopAll);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroyed and dropped, so the trigger-91 start builds a new service, as the system would
        // after it stopped itself.
        service.destroy();
        service = null;
        Intent restart = nextServiceStart();
        assertEquals(91, restart.getIntExtra("PARAM_SERVICE_TRIGGER", 0));
        // The file has already been read by the time the restart is requested.
        assertEquals(3, pref.getInt("Pref_TimeSignal_Sound", 0));
        start(restart);
        play();
        assertTrue(signalSwitch.isChecked());
        clock(16, 0, 1);
        // The reloaded sound 3 strikes for hour 4.
        assertEquals(Collections.nCopies(4, "snd_03_bell_kane"), fire(SIGNAL));
    }

    // ---- 6. after a stopped sound test, a headset plug, an upgrade -----------------------------

    @Test
    public void vibrationSignal_buzzesAfterAStoppedSoundTest() throws Exception {
        broadcast(new Intent(EV + "EVENT_START_TIMESIGNALSOUNDTEST"));
        // The test sound is held playing and then stopped midway.
        play(true);
        broadcast(new Intent(EV + "EVENT_STOP_TIMESIGNALSOUNDTEST"));
        play();
        change("Pref_TimeSignal_Sound", 101);
        change("Pref_TimeSignal_SoundCount", 0);
        clock(16, 0, 1);
        // A vibration code with count off still vibrates 800 ms after the stopped test.
        fire(SIGNAL);
        assertEquals(800, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void headsetPlug_withFollowTheHeadsetOn_letsTheMediaButtonSpeakWithNoMainScreen() throws Exception {
        change("Pref_SpeakTime_Mb_HeadsetPlug", true);
        change("Pref_SpeakTime_Mb_ButtonCode", 104);
        // A headset plug with state 1 turns on listening for the media button while the option is
        // on; no main screen is created in this test.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        // At 15:10 the media button speaks three, ten, pm, dayo.
        assertEquals(List.of("e_num_3_00", "e_num_10_00", "e_pm", "dayo"), play());
    }

    @Test
    public void upgradeFromBefore220_anOnTimerIsArmedAsItsScheduleAtTheStart() throws Exception {
        // The service from setUp is removed so that the start below runs the upgrade path on a
        // fresh instance.
        service.destroy();
        service = null;
        // Version code 219 with the old on-timer switch on is what makes the start convert it.
        pref.edit().putInt("Pref_product_versioncode", 219).putBoolean("Pref_SpeakTimeOnTimer", true).commit();
        start(new Intent(app, VoiceTimeSignalService.class).putExtra("PARAM_SERVICE_TRIGGER", 1));
        play();
        // The converted on-timer is armed as schedule slot 2 at 22:00.
        assertEquals("22:00:00", armed("SCHEME://VOICETIMESIGNAL/2/"));
    }
}
