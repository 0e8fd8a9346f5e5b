/*
 * Each test seeds a schedule's type, hour, days and sounds in preferences, switches it on through
 * the list's toggle and takes the alarm the service armed from the shadow AlarmManager. run() and
 * settle() wait out the work the app does on its own threads, and stand in for audio by completing
 * each started MediaPlayer at once while recording its source in played. fire() reads back the
 * service start the receiver asked for; where a test goes on, that intent is fed to the service
 * controller created in setUp. Preferences, players and broadcasts are shared across helper calls
 * within one test.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

// Schedules at their time: switched on in the list that the main menu opens, armed by
// the running service, fired by sending the armed alarm's PendingIntent as the AlarmManager does.
@RunWith(RobolectricTestRunner.class)
public class ScheduleFiringTest {
    /**
     * Prefix of the app's broadcast actions; event names are appended to it.
     */
    private static final String EV = "jp.gr.java_conf.matchama.VoiceTimeSignal.";
    /**
     * Nine day keys: the first seven are weekdays starting Monday, the last two the holiday flags.
     */
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun", "holiday", "exholiday"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
    /**
     * Every MediaPlayer the app creates, in creation order; an index into it marks the players
     * that belong to one action.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Data source of each clip that started, in order.
     */
    private final List<DataSource> played = new ArrayList<DataSource>();
    /**
     * Created in setUp but not started; tests start it with the intents the receiver asked for.
     */
    private ServiceController<VoiceTimeSignalService> service;

    @Before
    public void setUp() {
        // Every source reports a 1000 ms duration, so the shadow players can be prepared and
        // started without real media.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Guarded because players may be created on the app's threads while the test thread reads
        // the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> { synchronized (players) { players.add(player); } });
        service = Robolectric.buildService(VoiceTimeSignalService.class).create();
    }

    /**
     * Maps Calendar's Sunday=1..Saturday=7 onto DAYS: Monday 2 gives (2+5)%7=0, "mon"; Sunday 1
     * gives 6, "sun".
     */
    private static String today() { return DAYS[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7]; }

    /**
     * The raw resource URI as a DataSource, comparable with what the players were given.
     */
    private DataSource clip(int res) { return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + res)); }

    private MediaPlayer playing(int from) {
        synchronized (players) {
            // Only players made after index from count, so clips from earlier actions are never
            // picked; the first in STARTED state is returned, else null.
            for (MediaPlayer player : players.subList(from, players.size())) {
                if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) return player;
            }
        }
        return null;
    }

    // The host's part until the app's threads started after `before` end: each clip that starts on a
    // player made after the first `from` ends at once.
    private void settle(Set<Thread> before, int from) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            MediaPlayer player = playing(from);
            if (player != null) {
                played.add(shadowOf(player).getDataSource());
                // Completing the clip at once lets the app move to its next clip or finish.
                shadowOf(player).invokeCompletionListener();
            }
            // Unnamed Java threads are named "Thread-N"; a live one that did not exist before the
            // action counts as the app's work.
            Thread busy = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> !before.contains(t) && t.getName().startsWith("Thread-") && t.isAlive()).findFirst().orElse(null);
            // Done only when one round finds neither a playing clip nor a busy thread.
            if (busy == null && player == null) break;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Waits briefly on the busy thread, then loops to idle again, since the thread may
            // have posted work.
            if (busy != null) busy.join(10);
        }
    }

    private void run(Runnable action) throws InterruptedException {
        // Threads and the player count are snapshotted before the action so settle ignores older
        // ones.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        int from = players.size();
        action.run();
        settle(before, from);
    }

    private void setDays(int no, String... days) {
        SharedPreferences.Editor editor = prefs.edit();
        // All nine keys are written, so unnamed days are cleared; setDays(no) with no days turns
        // every day off.
        for (String day : DAYS) editor.putBoolean("Pref_Schedule_" + day + "_" + no, Arrays.asList(days).contains(day));
        editor.commit();
    }

    // Schedule `no` of the given type at 07:00 on the given days, switched on in the list; returns the
    // alarm that the service armed for it.
    private PendingIntent switchOn(int no, int type, String... days) throws InterruptedException {
        prefs.edit().putInt("Pref_Schedule_type_" + no, type).putInt("Pref_Schedule_hour_" + no, 7).commit();
        setDays(no, days);
        Activity_TimerScheduleList[] list = new Activity_TimerScheduleList[1];
        // Built inside run so the list's own threads settle before the tap; the array hands the
        // activity out of the lambda.
        run(() -> list[0] = Robolectric.buildActivity(Activity_TimerScheduleList.class).setup().get());
        // The toggle's id is looked up by name, tb_schedule_ followed by the number.
        run(() -> list[0].findViewById(app.getResources().getIdentifier("tb_schedule_" + no, "id", app.getPackageName())).performClick());
        assertTrue(prefs.getBoolean("Pref_Schedule_onoff_" + no, false));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmManager).getScheduledAlarms().stream().map(alarm -> alarm.operation)
                .filter(operation -> ("SCHEME://VOICETIMESIGNAL/" + no + "/").equals(shadowOf(operation).getSavedIntent().getDataString()))
                .findFirst().orElse(null);
    }

    // Sends the PendingIntent as the system does and waits for the receiver; returns the service start
    // the receiver asked for (null when none).
    private Intent fire(PendingIntent operation) throws InterruptedException {
        // Cleared so the service start read afterwards can only come from this firing.
        shadowOf(app).clearStartedServices();
        run(() -> {
            // A cancelled PendingIntent fails the test.
            try { operation.send(); } catch (PendingIntent.CanceledException e) { throw new AssertionError(e); }
        });
        return shadowOf(app).getNextStartedService();
    }

    private Intent lastBroadcast(String event) {
        Intent found = null;
        // The last matching broadcast wins; null when none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if ((EV + event).equals(intent.getAction())) found = intent;
        return found;
    }

    @Test
    public void onItsDayTheScheduleRingsItsSoundSwitchesItsSettingAndAnnouncesIt() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so that the shake setting has a sensor; once the service
        // starts, exactly one listener is expected.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Schedule 2 rings notification sound 31 when it fires; the assertion below expects the
        // snd_31_notify_chime clip.
        prefs.edit().putBoolean("Pref_Schedule_RingNotification_2", true).putInt("Pref_Schedule_NotificationSound_2", 31).commit();
        // Type 8, which turns Pref_SpeakTimeByDeviceShake on, set for today only.
        PendingIntent alarm = switchOn(2, 8, today());
        assertNotNull(alarm);

        Intent start = fire(alarm);
        assertEquals(Collections.singletonList(clip(R.raw.snd_31_notify_chime)), played);
        assertTrue(prefs.getBoolean("Pref_SpeakTimeByDeviceShake", false));
        assertEquals("Pref_SpeakTimeByDeviceShake", lastBroadcast("EVENT_SETTING_CHANGED_BYTIMER").getStringExtra("PARAM_SETTING_NAME"));
        assertEquals(9, start.getIntExtra("PARAM_SERVICE_TRIGGER", -1));
        // Handing the receiver's start to the service is what leads to the shake listener being
        // registered.
        service.withIntent(start).startCommand(0, 1);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // a schedule with days stays on and is announced again, so the service arms its next day
        assertTrue(prefs.getBoolean("Pref_Schedule_onoff_2", false));
        assertTrue(lastBroadcast("EVENT_SCHEDULE_TIMER_ONOFF").getBooleanExtra("PARAM_SCHEDULE_STATE", false));

        // every other type writes its own setting and names it
        Object[][] types = {{2, "Pref_VoiceTimeSignal", true}, {3, "Pref_VoiceTimeSignal", false}, {4, "Pref_SpeakTimeAtScreenOn", true},
                {5, "Pref_SpeakTimeAtScreenOn", false}, {6, "Pref_SpeakTimeByMediaButton", true}, {7, "Pref_SpeakTimeByMediaButton", false},
                {9, "Pref_SpeakTimeByDeviceShake", false}, {26, "Pref_VoiceEngine", 0}, {27, "Pref_VoiceEngine", 1}};
        // The ring is switched off so the loop's firings play nothing; the final size of 1
        // confirms it.
        prefs.edit().putBoolean("Pref_Schedule_RingNotification_2", false).commit();
        for (Object[] type : types) {
            // The same armed alarm is reused; only schedule 2's stored type changes between
            // firings.
            prefs.edit().putInt("Pref_Schedule_type_2", (Integer) type[0]).commit();
            assertEquals(type[1], fire(alarm).getStringExtra("PARAM_SETTING_NAME"));
            // Compared with the raw stored value, so Boolean rows expect a stored boolean and the
            // Pref_VoiceEngine rows an Integer.
            assertEquals(type[2], prefs.getAll().get(type[1]));
            assertEquals(type[1], lastBroadcast("EVENT_SETTING_CHANGED_BYTIMER").getStringExtra("PARAM_SETTING_NAME"));
        }
        assertEquals(1, played.size());
    }

    @Test
    public void days_weekdayAndHolidayRules_andNoDayRunsOnceThenSwitchesOff() throws Exception {
        prefs.edit().putString("Pref_Alarm_holidaylocale", "JP").commit();
        // Holiday flags are judged with the JP calendar, and today's status is computed the same
        // way so the expectations hold on any date.
        boolean holiday = Holidays.isHoliday(app, 0, Calendar.getInstance());
        // The weekday after today, wrapping within the seven: "sun" (6) gives "mon" (0).
        String otherDay = DAYS[(Arrays.asList(DAYS).indexOf(today()) + 1) % 7];
        PendingIntent alarm = switchOn(0, 2, otherDay);
        // Not its day: no service start, and the schedule stays on.
        assertNull(fire(alarm));
        assertTrue(prefs.getBoolean("Pref_Schedule_onoff_0", false));
        setDays(0, today());
        assertNotNull(fire(alarm));
        setDays(0, "holiday");
        // Holiday only: fires just when today is a holiday.
        assertEquals(holiday, fire(alarm) != null);
        setDays(0, today(), "exholiday");
        // Today except holidays: fires just when today is not a holiday.
        assertEquals(!holiday, fire(alarm) != null);
        setDays(0, today(), "holiday", "exholiday");   // both: except-holidays is dropped
        assertNotNull(fire(alarm));

        // No days: fires once and switches itself off, after which a firing starts nothing.
        setDays(0);
        assertNotNull(fire(alarm));
        assertFalse(prefs.getBoolean("Pref_Schedule_onoff_0", true));
        assertNull(fire(alarm));
    }

    @Test
    public void voiceTimerPlaysItsCount_andItsNotificationStopsIt() throws Exception {
        // Schedule 4 plays voice sound 1101, with a count of 3.
        prefs.edit().putInt("Pref_Schedule_VoiceTimer_Sound_4", 1101).putInt("Pref_Schedule_VoiceTimer_Count_4", 3).commit();
        PendingIntent alarm = switchOn(4, 1, today());
        Intent start = fire(alarm);
        // Type 1 makes the receiver ask for a service start with trigger 10 and the schedule
        // number.
        assertEquals(10, start.getIntExtra("PARAM_SERVICE_TRIGGER", -1));
        assertEquals(4, start.getIntExtra("PARAM_SCHEDULE_NO", -1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Wrapped in run so all three clips start and complete before the checks.
        run(() -> service.withIntent(start).startCommand(0, 1));
        assertEquals(Collections.nCopies(3, clip(R.raw.snd_1101_voice_okite)), played);
        // The stop notification is gone once the count is done.
        assertNull(shadowOf(notifications).getNotification(304));

        // again, and the user taps the notification during the first clip
        played.clear();
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        int from = players.size();
        // Started without run, so the clips keep playing while the test looks at the notification.
        service.withIntent(fire(alarm)).startCommand(0, 1);
        // Waits up to 15 s for the first clip to start.
        for (long end = System.currentTimeMillis() + 15000; playing(from) == null; Thread.sleep(10)) assertTrue(System.currentTimeMillis() < end);
        Notification notification = shadowOf(notifications).getNotification(304);
        // The title shows schedule 4 as 5, after the stop title and before the sound's name.
        assertEquals(app.getString(R.string.txt_SoundStop_Title_TimerSchedule) + "5 - "
                + VoiceTimeSignalLib.getVoiceTimerSoundName(app, 1101), notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        // Tapping the notification sends its content PendingIntent; the receiver then asks for a
        // service start with trigger 13.
        Intent stop = fire(notification.contentIntent);
        assertEquals(13, stop.getIntExtra("PARAM_SERVICE_TRIGGER", -1));
        service.withIntent(stop).startCommand(0, 1);
        // Settles against the snapshot taken before this firing, so only the clip already playing
        // completes; a count of 1 shows the other two never started.
        settle(before, from);
        assertEquals(1, played.size());
        assertNull(shadowOf(notifications).getNotification(304));
    }
}
