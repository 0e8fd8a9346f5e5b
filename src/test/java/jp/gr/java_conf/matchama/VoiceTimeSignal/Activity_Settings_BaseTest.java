/*
 * Robolectric tests that open the settings screen on several pages and change preferences through
 * the same listeners, dialogs and clicks the UI uses. They then check the stored SharedPreferences
 * values, the EVENT_SETTING_CHANGED broadcast naming the changed key, enabled states and
 * summaries. openPage builds the activity and returns its page, change and seekBarDialog drive
 * single preferences, and lastBroadcast and lastSettingChanged read the broadcasts recorded by the
 * shadow application. Some tests seed a preference before opening the page, so the value is
 * already there when the page is built.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class Activity_Settings_BaseTest {
    /**
     * Broadcast actions are this prefix plus an event name, such as EV + "EVENT_SETTING_CHANGED".
     */
    private static final String EV = "jp.gr.java_conf.matchama.VoiceTimeSignal.";
    /**
     * Same file the screen writes to; the asserts read it with -9 as the default, so a key that
     * was never written fails the check instead of matching a default.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VoiceTimeSignal_Pref", 0);

    /** Opens Activity_Settings_Base as the main screen's icons do and returns the page it shows. */
    static PreferenceFragmentCompat openPage(int no) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Activity_Settings_Base.class).putExtra("PARAM_SETTINGSFRAGMENT_NO", no);
        // setup() takes the activity through create, start, resume and visible; the idle that
        // follows runs any work posted to the main looper, such as the fragment being added.
        Activity_Settings_Base a = Robolectric.buildActivity(Activity_Settings_Base.class, intent).setup().get();
        idle();
        // The page is looked up in android.R.id.content, so the cast fails if anything other than
        // a PreferenceFragmentCompat is there.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static void idle() {
        // Runs the tasks queued on the main looper; it is called after clicks whose effects are
        // posted rather than run at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The key of the latest EVENT_SETTING_CHANGED broadcast, null without one. */
    static String lastSettingChanged() {
        // The scan goes forward and keeps overwriting key, so the last matching broadcast wins.
        String key = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ((EV + "EVENT_SETTING_CHANGED").equals(i.getAction())) key = i.getStringExtra("PARAM_SETTING_NAME");
        return key;
    }

    private static Intent lastBroadcast(String event) {
        List<Intent> list = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan goes backwards, so the newest broadcast with that action is returned.
        for (int i = list.size() - 1; i >= 0; i--)
            if ((EV + event).equals(list.get(i).getAction())) return list.get(i);
        return null;
    }

    /** Opens the preference's custom seek-bar dialog, steps or moves the bar, confirms with OK. */
    private static void seekBarDialog(PreferenceFragmentCompat page, String key, int progress, boolean stepNext) {
        page.findPreference(key).performClick();
        idle();
        // PreferenceFragmentCompat shows its preference dialogs under this tag; if no dialog
        // opened, df is null and the next line throws.
        DialogFragment df = (DialogFragment) page.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) df.getDialog();
        // With stepNext the progress argument is ignored and the dialog's next button moves the
        // bar one step from where it started.
        if (stepNext) dialog.findViewById(R.id.button_next).performClick();
        else ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(progress);
        // The positive button is what saves the value; leaving the dialog another way would store
        // nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void change(PreferenceFragmentCompat page, String key, String value, String prefKey) {
        ListPreference list = page.findPreference(key);
        // callChangeListener runs the preference's change listener directly, skipping the list
        // dialog; the listener must return true for the test to go on.
        assertTrue(list.callChangeListener(value));
        // The list value is a string, but it is expected to be stored as an int under a different
        // key, for example "2" becomes 2 under Pref_TimeSignal_Tail.
        assertEquals(Integer.parseInt(value), prefs.getInt(prefKey, -9));
        // The broadcast must carry the storage key, not the preference key.
        assertEquals(prefKey, lastSettingChanged());
    }

    @Test
    public void page2_timeSignal() {
        PreferenceFragmentCompat page = openPage(2);
        change(page, "pref_Settings_TimeSignal_Tail", "2", "Pref_TimeSignal_Tail");
        change(page, "Pref_Settings_TimeSignal_LedColor", "3", "Pref_TimeSignal_LedColor");
        change(page, "Pref_Settings_TimeSignal_ShowClock", "2", "Pref_TimeSignal_ShowClock");
        // A click toggles a two-state preference, so starting from false one click should store
        // true.
        page.findPreference("Pref_Settings_TimeSignal_Pre3Sec").performClick();
        assertTrue(prefs.getBoolean("Pref_TimeSignal_Pre3Sec", false));

        // Outside a Japanese locale with the built-in voice, "exactly" and the half-hour pronunciation are greyed.
        assertFalse(page.findPreference("pref_Settings_TimeSignal_Choudo").isEnabled());
        // Turning the half hour on adds its own LED, screen and clock items.
        page.findPreference("pref_VoiceTimeSignal_SpeakHalfHour").performClick();
        assertTrue(prefs.getBoolean("Pref_TimeSignal_SpeakHalfHour", false));
        // The half-hour items are expected to exist only after the toggle.
        assertNotNull(page.findPreference("Pref_Settings_TimeSignal_LedLight30"));
        assertFalse(page.findPreference("pref_Settings_TimeSignal_30Pronunc").isEnabled());
        change(page, "Pref_Settings_TimeSignal_ShowClock30", "0", "Pref_TimeSignal_ShowClock30");

        seekBarDialog(page, "pref_VoiceTimeSignal_SetVolume", 4, false);
        assertEquals(4, prefs.getInt("Pref_TimeSignal_SetVolume", -9));
        assertEquals("Pref_TimeSignal_SetVolume", lastSettingChanged());
        // The volume summary shows the bare progress number.
        assertEquals("4", page.findPreference("pref_VoiceTimeSignal_SetVolume").getSummary().toString());
        // Saving the volume is expected to stop a running sound test as well.
        assertNotNull(lastBroadcast("EVENT_STOP_TIMESIGNALSOUNDTEST"));

        page.findPreference("Pref_VoiceTimeSignal_SoundTest").performClick();
        int mode = lastBroadcast("EVENT_START_TIMESIGNALSOUNDTEST").getIntExtra("PARAM_SOUNDTEST_MODE", 0);
        // The test mode depends on the current minute: at 10:12 it expects 16, and at 10:45 it
        // expects 3.
        assertEquals(Calendar.getInstance().get(Calendar.MINUTE) < 30 ? 16 : 3, mode);
    }

    @Test
    public void page4_speakAtScreenOn() {
        PreferenceFragmentCompat page = openPage(4);
        change(page, "pref_SpeakTimeAtScreenOn_Tail", "4", "Pref_SpeakTime_Tail");
        change(page, "pref_SpeakTimeAtScreenOn_NoticeMethod", "1", "Pref_SpeakTime_NoticeMethod");
        assertFalse(page.findPreference("pref_SpeakTimeAtScreenOn_Tail").isEnabled());
        page.findPreference("pref_SpeakTimeAtScreenOn_ShowClock").performClick();
        assertTrue(prefs.getBoolean("Pref_SpeakTime_ShowClock", false));
        seekBarDialog(page, "pref_SpeakTimeAtScreenOn_SetVolume", 6, false);
        assertEquals(6, prefs.getInt("Pref_SpeakTime_SetVolume", -9));
        assertEquals("Pref_SpeakTime_SetVolume", lastSettingChanged());
    }

    @Test
    public void page1_voiceEngine() throws Exception {
        // The page reads this flag when it is built, so it is set before openPage.
        prefs.edit().putBoolean("Pref_Temp_TTSEngine_Available", true).commit();
        PreferenceFragmentCompat page = openPage(1);
        change(page, "pref_Settings_OtherSettings_VoiceInterval", "300", "Pref_VoiceInterval");
        change(page, "pref_Settings_OtherSettings_ZeroPronuncication", "1", "Pref_ZeroPronunciation");

        // The engine check answers; then the OS engine shows rate and pitch instead.
        for (int i = 0; i < 200 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++) Thread.sleep(10);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Waits up to 300 × 10 ms = 3 s for the init-done broadcast, then idles so the page can
        // apply it.
        for (int i = 0; i < 300 && lastBroadcast("EVENT_OSTTSENGINE_SETTING_INITDONE") == null; i++) Thread.sleep(10);
        idle();
        change(page, "pref_VoiceEngine", "1", "Pref_VoiceEngine");
        seekBarDialog(page, "pref_Settings_OtherSettings_VoiceRate", 14, false);
        // Stored values are progress plus one: 14 is stored as 15, and the pitch on the next lines
        // goes from 4 to 5.
        assertEquals(15, prefs.getInt("Pref_VoiceRate", -9));
        seekBarDialog(page, "pref_Settings_OtherSettings_VoicePitch", 4, false);
        assertEquals(5, prefs.getInt("Pref_VoicePitch", -9));
        assertEquals("Pref_VoicePitch", lastSettingChanged());

        page.findPreference("pref_VoiceEngine_ReloadEngine").performClick();
        assertNotNull(lastBroadcast("EVENT_OSTTSENGINE_RELOADENGINE"));
        page.findPreference("pref_Settings_OtherSettings_VoiceText").performClick();
        assertNotNull(lastBroadcast("EVENT_OSTTSENGINE_VOICETEST"));
    }

    @Test
    public void page9_others_andThisYearsHolidays() {
        prefs.edit().putString("Pref_Alarm_holidaylocale", "JP").commit();
        PreferenceFragmentCompat page = openPage(9);
        change(page, "pref_TimeFormat", "24", "Pref_TimeFormat");
        // Choosing the 24-hour format is expected to disable the zero-or-twelve choice.
        assertFalse(page.findPreference("pref_ZeroOrTwelve").isEnabled());
        change(page, "pref_SpeakCodeInSilentMode", "1", "Pref_SpeakCodeInSilentMode");
        // Setting silent-mode speaking to 1 is expected to disable vibrate-on-vibrate-mode.
        assertFalse(page.findPreference("pref_VibOnVibMode").isEnabled());
        change(page, "pref_AudioFocus", "2", "Pref_AudioFocus");
        page.findPreference("pref_SpeakWhileUsingPhone").performClick();
        assertTrue(prefs.getBoolean("Pref_SpeakWhileUsingPhone", false));

        // One step from the starting position should store 1, shown as "1" followed by the percent
        // unit string.
        seekBarDialog(page, "pref_ShowClock_Transparency", 0, true);
        assertEquals(1, prefs.getInt("Pref_ShowClock_Transparency", -9));
        assertEquals("1" + page.getString(R.string.txt_Unit_Percent), page.findPreference("pref_ShowClock_Transparency").getSummary().toString());
        assertEquals("Pref_ShowClock_Transparency", lastSettingChanged());

        // List colours through the colour dialog: the fourth colour of the list.
        page.findPreference("pref_DisplayColor_AlarmList_Off").performClick();
        idle();
        ((AlertDialog) ((DialogFragment) page.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG"))
                .getDialog()).getListView().performItemClick(null, 3, 3);
        idle();
        // The stored value must be entry 3 of the values array, and the summary must be entry 3 of
        // the entries array.
        String red = page.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values)[3];
        assertEquals(red, prefs.getString("Pref_ColorCode_AlarmList_Off", ""));
        assertEquals(page.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries)[3],
                page.findPreference("pref_DisplayColor_AlarmList_Off").getSummary().toString());

        Preference holidays = page.findPreference("pref_Option_ShowHolidays");
        holidays.performClick();
        idle();
        // The holiday list is a platform android.app.AlertDialog, unlike the androidx dialogs
        // above. Its view is a ScrollView whose first child holds the text.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TextView text = (TextView) ((android.widget.ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // With the locale seeded as "JP", the list must start at this year's January 1 and reach
        // next year's January 1.
        assertTrue(text.getText().toString().startsWith(year + "/01/01 New Year's Day\n"));
        assertTrue(text.getText().toString().contains("\n" + (year + 1) + "/01/01 New Year's Day\n"));
    }
}
