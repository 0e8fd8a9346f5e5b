/*
 * Checks the settings screen for one schedule number, passed in PARAM_SCHEDULE_NO, whose fragment
 * writes each change to the keys ending in that number. Changes go through the preferences' change
 * listeners, which save the value, update summaries and add or remove the voice timer items by
 * type. Sounds are picked on the sound selection screen and come back as activity results, and the
 * test item starts the service with the chosen sound and count.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The settings screen of one schedule; its layout hosts PrefFragment_ScheduleSettings.
@RunWith(RobolectricTestRunner.class)
public class Activity_TimerScheduleSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
    private Activity_TimerScheduleSettings screen;
    /**
     * The fragment in R.id.fragment_schedulesettings, looked up after setup so it already exists.
     */
    private PreferenceFragmentCompat page;

    // Schedule 3, as row 3 of the list opens it.
    private void open() {
        // Schedule 3 is used, so every saved key ends in _3.
        Intent intent = new Intent(app, Activity_TimerScheduleSettings.class).putExtra("PARAM_SCHEDULE_NO", 3);
        screen = Robolectric.buildActivity(Activity_TimerScheduleSettings.class, intent).setup().get();
        page = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_schedulesettings);
    }

    private Preference pref(String key) {
        return page.findPreference(key);
    }

    private void choose(String key, Object value) {
        // callChangeListener runs the listener as a user change would; it must return true,
        // meaning the change was accepted.
        assertTrue(pref(key).callChangeListener(value));
    }

    @Test
    public void editNameTypeTimeSoundsCountVolumesAndTest() {
        open();
        // The title numbers from 1, so schedule 3 is shown as No. 4.
        assertEquals("Schedule No. 4", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        choose("Pref_Set_ScheduleName", true);
        choose("Pref_Set_EditScheduleName", "Gym");
        // The name switch and the name text are saved under separate keys.
        assertTrue(prefs.getBoolean("Pref_Schedule_Enable_Name_3", false) && "Gym".equals(prefs.getString("Pref_Schedule_ScheuldeName_3", "")));

        // The count item is absent until type 1 is chosen.
        assertNull(pref("Pref_VoiceTimerCount"));
        choose("Pref_TimerType", "1");
        assertEquals(1, prefs.getInt("Pref_Schedule_type_3", -1));
        choose("Pref_VoiceTimerCount", "3");
        // The summary is rebuilt from the chosen count.
        assertEquals("Plays 3 times.", pref("Pref_VoiceTimerCount").getSummary().toString());
        // The volume items get integers, unlike the list items, which get strings.
        choose("Pref_VoiceTimerVolume", 2);
        choose("Pref_NotificationVolume", 1);
        assertEquals(3, prefs.getInt("Pref_Schedule_VoiceTimer_Count_3", 0));
        assertEquals(2, prefs.getInt("Pref_Schedule_VoiceTimer_Volume_3", 0));
        assertEquals(1, prefs.getInt("Pref_Schedule_NotificationVolume_3", 0));

        // The time item opens a TimePickerDialog; its OK saves hour and minute.
        pref("Pref_Time").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Compared as total minutes: 6 * 60 + 45 = 405.
        assertEquals(6 * 60 + 45, prefs.getInt("Pref_Schedule_hour_3", 0) * 60 + prefs.getInt("Pref_Schedule_minute_3", 0));
        assertEquals("06:45", pref("Pref_Time").getSummary().toString());

        // Both sounds come back from the sound selection screen under their own codes.
        String[] keys = {"Pref_VoiceTimerSound", "Pref_Notification_Sound"};
        int[] codes = {3, 13};
        // The notification sound gets this value plus 1, so the two saved sounds can be told
        // apart.
        int sound = Integer.parseInt(app.getResources().getStringArray(R.array.pref_List_VoiceTimerSound_Values)[0]);
        for (int i = 0; i < 2; i++) {
            pref(keys[i]).performClick();
            // peek leaves the request queued, and receiveResult matches the result to it.
            Intent select = shadowOf(screen).peekNextStartedActivityForResult().intent;
            assertTrue(select.getComponent().getClassName().endsWith(".Activity_SoundSelect"));
            assertEquals(codes[i], select.getIntExtra("PARAM_SOUNDSELECTION_CODE", -1));
            // Each result carries its own selection code, which tells the screen which sound it
            // answers.
            shadowOf(screen).receiveResult(select, Activity.RESULT_OK, new Intent()
                    .putExtra("PARAM_SOUNDSELECTION_CODE", codes[i]).putExtra("PARAM_SELECTEDSOUND_CODE", sound + i));
        }
        assertEquals(sound, prefs.getInt("Pref_Schedule_VoiceTimer_Sound_3", -1));
        assertEquals(sound + 1, prefs.getInt("Pref_Schedule_NotificationSound_3", -1));

        // With type 1, a sound and a count saved, the test item starts the service.
        pref("Pref_VoiceTimerTest").performClick();
        Intent test = shadowOf(app).getNextStartedService();
        // The intent must carry the test flag and trigger 10.
        assertTrue(test.getBooleanExtra("PARAM_SCHEDULE_VOICETIMER_TEST", false) && test.getIntExtra("PARAM_SERVICE_TRIGGER", -1) == 10);
        assertEquals(sound, test.getIntExtra("PARAM_SCHEDULE_VOICETIMER_SOUND", -1));
        assertEquals(3, test.getIntExtra("PARAM_SCHEDULE_VOICETIMER_COUNT", -1));

        // Type 8 is no voice timer, so the voice timer items are removed.
        choose("Pref_TimerType", "8");   // another type takes the voice timer items away
        assertNull(pref("Pref_VoiceTimerTest"));
    }

    @Test
    public void daysRefuseHolidaysWithNotHolidaysAndNotHolidaysAlone_testNeedsSound() {
        open();
        // Choosing 7 and 8 together is refused: the holiday flag is kept and the not-holiday flag
        // left false.
        choose("Pref_dayOfTheWeek2", new HashSet<>(Arrays.asList("7", "8")));
        assertEquals(app.getString(R.string.msg_Alarm_Set_HolidaysWrong), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("Pref_Schedule_holiday_3", false) && !prefs.getBoolean("Pref_Schedule_exholiday_3", true));
        // 8 alone is refused with a different toast.
        choose("Pref_dayOfTheWeek2", new HashSet<>(Arrays.asList("8")));
        assertEquals(app.getString(R.string.msg_Alarm_Set_OnlyExholidays), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("Pref_Schedule_exholiday_3", true));

        // The toast count proves that the next, valid choice shows no message.
        int toasts = ShadowToast.shownToastCount();
        // 0 and 6 set Monday and Sunday, and 8 with weekdays is accepted.
        choose("Pref_dayOfTheWeek2", new HashSet<>(Arrays.asList("0", "6", "8")));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(prefs.getBoolean("Pref_Schedule_mon_3", false) && prefs.getBoolean("Pref_Schedule_sun_3", false));
        assertTrue(prefs.getBoolean("Pref_Schedule_exholiday_3", false) && !prefs.getBoolean("Pref_Schedule_holiday_3", true));

        // Type 1 without a chosen sound makes the test item show a toast and start no service.
        choose("Pref_TimerType", "1");
        pref("Pref_VoiceTimerTest").performClick();
        assertEquals(app.getString(R.string.msg_schedule_voicetimer_soundnotspecified), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void clearButtonResetsScheduleAndPage() {
        // Schedule 3 starts as a voice timer at hour 9 on Tuesdays, so the clear has values to
        // reset.
        prefs.edit().putInt("Pref_Schedule_type_3", 1).putInt("Pref_Schedule_hour_3", 9).putBoolean("Pref_Schedule_tue_3", true).commit();
        open();
        assertNotNull(pref("Pref_VoiceTimerCount"));
        // The clear button asks for confirmation before anything is reset.
        screen.findViewById(R.id.btn_clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Type goes to -1 and days to false, as a long press in the list does.
        assertEquals(-1, prefs.getInt("Pref_Schedule_type_3", 0));
        assertFalse(prefs.getBoolean("Pref_Schedule_tue_3", true));
        // The page is redrawn at once: no-schedule title, 00:00, and no voice timer items.
        assertEquals(app.getString(R.string.txt_schedule_noschedule), pref("Pref_TimerType").getSummary().toString());
        assertEquals("00:00", pref("Pref_Time").getSummary().toString());
        assertNull(pref("Pref_VoiceTimerCount"));
    }
}
