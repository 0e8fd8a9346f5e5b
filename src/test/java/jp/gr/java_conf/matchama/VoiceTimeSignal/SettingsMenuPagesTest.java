/*
 * Checks three settings pages by opening Activity_Settings_Base with a page number extra and
 * calling each preference's change listener directly, as a user's choice would. Each page shows
 * values read from stored keys that differ from the preference keys on the page. When a listener
 * returns true, the converted value is written back under the stored key, and in the first two
 * tests the key is broadcast. The alarm options test starts the service first, so a stream change
 * can be seen in the running service.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Pages 5, 6 and 8, opened in Activity_Settings_Base as the main screen's icons open them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuPagesTest {
    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VoiceTimeSignal_Pref", 0);

    private static PreferenceFragmentCompat openPage(int no) {
        // The page number extra picks which fragment the base screen shows: 5, 6 and 8 below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Settings_Base.class).putExtra("PARAM_SETTINGSFRAGMENT_NO", no);
        Activity_Settings_Base a = Robolectric.buildActivity(Activity_Settings_Base.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast fails if the content fragment is not a preference page.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The setting key of the latest EVENT_SETTING_CHANGED broadcast. */
    private static String lastSettingChanged() {
        // Last matching broadcast wins; null when no setting change was sent.
        String key = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED".equals(i.getAction())) key = i.getStringExtra("PARAM_SETTING_NAME");
        return key;
    }

    @Test
    public void mediaButtonPage_showsAndStoresTheServiceKeys() {
        prefs.edit().putInt("Pref_SpeakTime_Mb_ButtonCode", 104).putInt("Pref_SpeakTime_Mb_Tail", 3).commit();
        PreferenceFragmentCompat page = openPage(5);

        ListPreference button = page.findPreference("pref_SpeakTimeByMediaButton_ButtonCode");
        // The stored int 104 appears as the string "104", with "Next" as its summary.
        assertEquals("104", button.getValue());
        assertEquals("Next", button.getSummary());
        // The listener accepts the string "110" and stores it as the int 110.
        assertTrue(button.callChangeListener("110"));
        assertEquals(110, prefs.getInt("Pref_SpeakTime_Mb_ButtonCode", 0));
        assertEquals("Pref_SpeakTime_Mb_ButtonCode", lastSettingChanged());

        assertEquals("3", ((ListPreference) page.findPreference("pref_SpeakTimeByMediaButton_Tail")).getValue());
        CheckBoxPreference plug = page.findPreference("pref_SpeakTimeByMediaButton_HeadSetPlugConjunction");
        // Stored under Pref_SpeakTime_Mb_HeadsetPlug.
        assertTrue(plug.callChangeListener(true));
        assertTrue(prefs.getBoolean("Pref_SpeakTime_Mb_HeadsetPlug", false));
        // The priority item is taken off the page on every API the app runs on.
        assertNull(page.findPreference("Pref_SpeakTimeByMediaButton_Priority"));

        // The minute repeater (1) has no ending to choose; the main screen reads the method.
        assertTrue(((ListPreference) page.findPreference("pref_SpeakTimeByMediaButton_NoticeMethod")).callChangeListener("1"));
        assertEquals(1, prefs.getInt("Pref_SpeakTime_Mb_NoticeMethod", 0));
        assertFalse(page.findPreference("pref_SpeakTimeByMediaButton_Tail").isEnabled());
    }

    @Test
    public void deviceShakePage_keepsTheShakeLevelWithin1To20() {
        // A stored 25 lies above the range the page allows.
        prefs.edit().putInt("Pref_SpeakTime_Ds_ShakeLevel", 25).putBoolean("Pref_SpeakTime_Ds_ShowClock", true).commit();
        PreferenceFragmentCompat page = openPage(6);

        SeekBarDialogPreference level = page.findPreference("pref_SpeakTimeByDeviceShake_ShakeLevel");
        // Shown clamped to 20; a chosen 0 is stored as 1 and still accepted.
        assertEquals("20", level.getSummary());
        assertTrue(level.callChangeListener(0));
        assertEquals(1, prefs.getInt("Pref_SpeakTime_Ds_ShakeLevel", 0));
        assertEquals("Pref_SpeakTime_Ds_ShakeLevel", lastSettingChanged());
        assertTrue(((CheckBoxPreference) page.findPreference("pref_SpeakTimeByDeviceShake_ShowClock")).isChecked());
        // Tail strings are stored as ints here, as on the media-button page.
        assertTrue(((ListPreference) page.findPreference("pref_SpeakTimeByDeviceShake_Tail")).callChangeListener("5"));
        assertEquals(5, prefs.getInt("Pref_SpeakTime_Ds_Tail", 0));
    }

    @Test
    public void alarmOptionsPage_snoozeKeysAndStreamChangeConvertsVolumes() throws Exception {
        // Alarm volumes on the media scale, which has a maximum of 15.
        prefs.edit().putInt("Pref_Alarm_volume_0", 15).putInt("Pref_Alarm_volume_1", 3).commit();
        // Started with trigger 1 before the page opens, so the service is running when the stream
        // changes.
        VoiceTimeSignalService service = Robolectric.buildService(VoiceTimeSignalService.class, new Intent().putExtra("PARAM_SERVICE_TRIGGER", 1)
                .setData(Uri.parse("SCHEME://VOICETIMESIGNAL_SERVICE/NORMAL"))).create().startCommand(0, 1).get();
        PreferenceFragmentCompat page = openPage(8);

        CheckBoxPreference back = page.findPreference("pref_SnoozeAlarm_ByBackKey");
        assertTrue(back.isChecked());
        assertTrue(back.callChangeListener(false));
        assertFalse(prefs.getBoolean("Pref_SnoozeByBackkey", true));
        assertTrue(((CheckBoxPreference) page.findPreference("pref_SnoozeAlarm_ByScreenFlash")).callChangeListener(true));
        assertTrue(prefs.getBoolean("Pref_SnoozeByScreenFlash", false));
        assertTrue(((CheckBoxPreference) page.findPreference("pref_AlarmEvenSilentMode")).callChangeListener(false));
        assertFalse(prefs.getBoolean("Pref_AlarmEvenSilentMode", true));
        assertTrue(((CheckBoxPreference) page.findPreference("pref_SpeakTimeAtAlarmStop")).callChangeListener(false));
        assertFalse(prefs.getBoolean("Pref_SpeakTimeAtAlarmStop", true));

        // Media (max 15) to alarm stream (max 7): the stored alarm volumes follow the new maximum.
        assertTrue(((ListPreference) page.findPreference("pref_AlarmStreamType")).callChangeListener("1"));
        assertEquals(1, prefs.getInt("Pref_AlarmStreamType", 0));
        // The stream change asks for confirmation; the positive button starts the conversion.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The worker converts, then posts the new maximum to the alarm-stop volume's summary.
        Preference volume = page.findPreference("pref_SpeakTimeAtAlarmStop_SetVolume");
        // Polls up to 50 times, 100 ms apart, idling so the summary update posted by the worker
        // can run.
        for (int i = 0; i < 50 && !"7".equals(String.valueOf(volume.getSummary())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("7", volume.getSummary());
        // On the new scale 15 becomes 7 and 3 becomes 1, and the alarm-stop volume is set to 7 as
        // well.
        assertEquals(7, prefs.getInt("Pref_SpeakTime_As_SetVolume", -1));
        assertEquals(7, prefs.getInt("Pref_Alarm_volume_0", -1));
        assertEquals(1, prefs.getInt("Pref_Alarm_volume_1", -1));
        // The running service speaks after an alarm stop at the converted volume.
        shadowOf(Looper.getMainLooper()).idle();
        // Read by reflection from the service's private field after one more idle.
        assertEquals(7, (int) ReflectionHelpers.getField(service, "mSpeakTimeAsSetVolume"));
    }
}
