/*
 * Checks the schedule list screen, which draws one row per schedule from the numbered
 * Pref_Schedule_*_N keys. Worker threads post the row updates, so the tests idle the main looper
 * until the wait-spinner finish broadcast or the expected view state appears. Each switch writes
 * the on or off flag and broadcasts EVENT_SCHEDULE_TIMER_ONOFF; a tap opens the schedule settings
 * screen, and a long press clears a schedule after a confirmation.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The list that the main menu's menu_timerschedule opens.
@RunWith(RobolectricTestRunner.class)
public class Activity_TimerScheduleListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
    /**
     * Set by open() in each test before any view helper runs.
     */
    private Activity_TimerScheduleList list;

    // The list's worker threads post their view changes; run them as they arrive.
    private void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // The do-while idles at least once even when the condition already holds, then loops
        // without sleeping until it holds or 10 s of wall-clock time pass.
        do shadowOf(Looper.getMainLooper()).idle(); while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // The final check turns a timeout into an assertion failure.
        assertTrue(done.getAsBoolean());
    }

    // Schedule 0 is "time signal on" at 07:05 on Mondays, switched on.
    private void open() {
        // Only schedule 0 is filled in; rows with no keys serve as empty schedules.
        prefs.edit().putBoolean("Pref_Schedule_onoff_0", true).putInt("Pref_Schedule_type_0", 2).putInt("Pref_Schedule_hour_0", 7)
                .putInt("Pref_Schedule_minute_0", 5).putBoolean("Pref_Schedule_mon_0", true).commit();
        list = Robolectric.buildActivity(Activity_TimerScheduleList.class).setup().get();
        // The finish broadcast shows the list has drawn its rows.
        waitFor(() -> lastBroadcast("EVENT_FINISH_WAITSPINNER") != null);
    }

    private Intent lastBroadcast(String event) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The last match is kept, so the newest broadcast of that event is returned.
            if (("jp.gr.java_conf.matchama.VoiceTimeSignal." + event).equals(i.getAction())) found = i;
        }
        return found;
    }

    private TextView text(int id) { return list.findViewById(id); }

    private ToggleButton toggle(int id) { return list.findViewById(id); }

    /**
     * Accepts the newest confirmation dialog and runs the work it posts.
     */
    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsShowNameTimeDaysAndTypeInOnAndOffColours() {
        // The on and off colours are colour strings; schedule 1 is switched on as a voice timer
        // without a sound, and schedule 2 has a type and an enabled name.
        prefs.edit().putString("Pref_ColorCode_TimerScheduleList_On", "#FFFF0000").putString("Pref_ColorCode_TimerScheduleList_Off", "#FF888888")
                .putBoolean("Pref_Schedule_onoff_1", true).putInt("Pref_Schedule_type_1", 1)   // a voice timer without a sound
                .putInt("Pref_Schedule_type_2", 26).putBoolean("Pref_Schedule_Enable_Name_2", true)
                .putString("Pref_Schedule_ScheuldeName_2", "Evening").commit();
        open();

        // Hour 7 and minute 5 are shown padded to two digits and followed by " - ".
        assertEquals("07:05 - ", text(R.id.tv_schedule_0_time).getText().toString());
        assertEquals(app.getString(R.string.txt_Title_VoiceTimeSignal), text(R.id.tv_schedule_0_title).getText().toString());
        // The row's message must match what VoiceTimeSignalLib.GetScheduleMessage gives for the
        // same arguments.
        assertEquals(VoiceTimeSignalLib.GetScheduleMessage(app, true, false, false, false, false, false, false, false, false, null, null),
                text(R.id.tv_schedule_0_message).getText().toString());
        // Text of a switched-on row takes the on colour parsed from the string, 0xFFFF0000.
        assertEquals(0xFFFF0000, text(R.id.tv_schedule_0_title).getCurrentTextColor());
        assertTrue(toggle(R.id.tb_schedule_0).isChecked());
        ImageView icon = list.findViewById(R.id.iv_schedule_0_icon);
        assertEquals(R.drawable.ic_schedule_on_enable, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A voice timer with no sound shows this text as its title.
        assertEquals(app.getString(R.string.txt_schedule_VoiceTimer_No_Sound), text(R.id.tv_schedule_1_title).getText().toString());
        // The row must be both unchecked and disabled, and opening the list also writes the off
        // flag back to the preferences.
        assertFalse(toggle(R.id.tb_schedule_1).isChecked() || toggle(R.id.tb_schedule_1).isEnabled());
        assertFalse(prefs.getBoolean("Pref_Schedule_onoff_1", true));
        // The off colour applies to a switched-off row's time text as well.
        assertEquals(0xFF888888, text(R.id.tv_schedule_1_time).getCurrentTextColor());
        // An enabled name replaces the type's title.
        assertEquals("Evening", text(R.id.tv_schedule_2_title).getText().toString());
    }

    @Test
    public void switchTurnsScheduleOffAndOnOrSaysWhyNot() {
        // Schedule 1 is a voice timer without a sound; schedule 3 has no keys and so no type.
        prefs.edit().putInt("Pref_Schedule_type_1", 1).commit();
        open();
        // A click flips the switch, writes the flag and broadcasts the schedule number with its
        // new state.
        toggle(R.id.tb_schedule_0).performClick();
        assertFalse(prefs.getBoolean("Pref_Schedule_onoff_0", true));
        Intent onoff = lastBroadcast("EVENT_SCHEDULE_TIMER_ONOFF");
        assertEquals(0, onoff.getIntExtra("PARAM_SCHEDULE_NO", -1));
        assertFalse(onoff.getBooleanExtra("PARAM_SCHEDULE_STATE", true));
        toggle(R.id.tb_schedule_0).performClick();
        assertTrue(lastBroadcast("EVENT_SCHEDULE_TIMER_ONOFF").getBooleanExtra("PARAM_SCHEDULE_STATE", false));

        // no type, or a voice timer without a sound, stays off
        toggle(R.id.tb_schedule_3).setChecked(true);
        // Switching on an untyped row shows this toast and leaves the flag false.
        assertEquals(app.getString(R.string.msg_schedule_doesnt_set_type), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("Pref_Schedule_onoff_3", true));
        // A voice timer with no sound is refused with its own toast.
        toggle(R.id.tb_schedule_1).setChecked(true);
        assertEquals(app.getString(R.string.msg_schedule_doesnt_set_sound), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("Pref_Schedule_onoff_1", true));
    }

    @Test
    public void rowOpensSettingsAfterTurningAnOnScheduleOff() {
        open();
        // Row 4 is empty and off, so a tap opens its settings at once with its number.
        list.findViewById(R.id.ll_schedule_4).performClick();
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_TimerScheduleSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(4, settings.getIntExtra("PARAM_SCHEDULE_NO", -1));

        // An on row asks first; after yes it is switched off, unchecked, and then its settings
        // open.
        list.findViewById(R.id.ll_schedule_0).performClick();
        yes();
        assertFalse(prefs.getBoolean("Pref_Schedule_onoff_0", true));
        assertFalse(toggle(R.id.tb_schedule_0).isChecked());
        assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("PARAM_SCHEDULE_NO", -1));
    }

    @Test
    public void longPressClearsSchedule() {
        open();
        // performLongClick returns true only if a long-click listener handled it.
        assertTrue(list.findViewById(R.id.ll_schedule_0).performLongClick());
        yes();
        // Clearing sets the type to -1 and every day and the switch to false.
        assertEquals(-1, prefs.getInt("Pref_Schedule_type_0", 0));
        assertFalse(prefs.getBoolean("Pref_Schedule_mon_0", true) || prefs.getBoolean("Pref_Schedule_onoff_0", true));
        String none = app.getString(R.string.txt_schedule_noschedule);
        // The row redraws on a worker thread, so the test waits for the empty title and the
        // disabled switch.
        waitFor(() -> none.equals(text(R.id.tv_schedule_0_title).getText().toString()) && !toggle(R.id.tb_schedule_0).isEnabled());
        // A cleared schedule shows hour 0 and minute 0.
        assertEquals("00:00 - ", text(R.id.tv_schedule_0_time).getText().toString());
    }
}
