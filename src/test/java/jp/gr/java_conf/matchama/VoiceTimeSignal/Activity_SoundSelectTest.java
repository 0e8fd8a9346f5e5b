/*
 * Checks the sound selection screen both on its own and as the settings and schedule pages use it.
 * A caller starts it with a selection code and the current sound code; the screen fills its list
 * on a worker thread, and OK returns the same selection code with the chosen sound's value. The
 * helpers open and choose are static so the other screens' tests can reuse them.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Activity_SoundSelectTest {
    /**
     * Application context used to reach resources and the preferences file the screen writes.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    /** Starts the screen with the intent a page built; waits for its worker thread to fill the list. */
    static Activity_SoundSelect open(Intent intent) throws InterruptedException {
        Activity_SoundSelect a = Robolectric.buildActivity(Activity_SoundSelect.class, intent).setup().get();
        ListView lv = a.findViewById(R.id.lv_soundlist);
        // Polls up to 200 times, 10 ms apart (about 2 s), until the worker thread has set an
        // adapter; it returns even if none was set, and the caller's checks then fail.
        for (int i = 0; i < 200 && lv.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    /** Taps row `pos`, then OK; returns the result the page receives. */
    static Intent choose(Activity_SoundSelect a, int pos) {
        // A tap marks the row; the idle lets any posted update run before OK reads the selection.
        ListView lv = a.findViewById(R.id.lv_soundlist);
        lv.performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_ok).performClick();
        // OK must set RESULT_OK before the result intent can be checked.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void chosenSoundReachesThePageThatAsked_everySelectionCode() throws Exception {
        // Codes 1 and 4 through the time-signal page (page 2), as the app starts them.
        PreferenceFragmentCompat page = Activity_Settings_BaseTest.openPage(2);
        // Entries are the texts shown and values the codes saved, with matching indices.
        String[] entries = res.getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
        String[] values = res.getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);
        // Each row gives the preference to tap, the key its sound is saved under and the list row
        // to choose.
        String[][] rows = {{"pref_VoiceTimeSignal_Sound", "Pref_TimeSignal_Sound", "2"},
                {"pref_VoiceTimeSignal_30minSound", "Pref_TimeSignal_30minsound", "3"}};
        // The 3-second box is switched before the sounds are chosen, so the later check proves the
        // rebuild after a sound change keeps it.
        page.findPreference("Pref_Settings_TimeSignal_Pre3Sec").performClick();
        for (String[] row : rows) {
            int pos = Integer.parseInt(row[2]);
            page.findPreference(row[0]).performClick();
            ShadowActivity host = shadowOf(page.requireActivity());
            // The request the page started, whose extras the selection screen reads.
            Intent request = host.getNextStartedActivityForResult().intent;
            Intent result = choose(open(request), pos);
            // The result goes back through the host activity, as the system would deliver it to
            // the page.
            host.receiveResult(request, Activity.RESULT_OK, result);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(entries[pos], page.findPreference(row[0]).getSummary().toString());
            // -9 is no value in the array, so a missing key fails the check.
            assertEquals(Integer.parseInt(values[pos]), app.getSharedPreferences("VoiceTimeSignal_Pref", 0).getInt(row[1], -9));
            // Activity_Settings_BaseTest.lastSettingChanged must report the key that was just
            // written.
            assertEquals(row[1], Activity_Settings_BaseTest.lastSettingChanged());
        }
        // The new hourly sound rebuilt its items; the 3-second box shows the state it was given.
        assertTrue(((TwoStatePreference) page.findPreference("Pref_Settings_TimeSignal_Pre3Sec")).isChecked());

        // Codes 2, 3 and 13 with the extras the alarm and schedule pages pass; engine 1 names the
        // alarm and voice-timer sounds by their text-to-speech entries.
        app.getSharedPreferences("VoiceTimeSignal_Pref", 0).edit().putInt("Pref_VoiceEngine", 1).commit();
        // Each row: selection code, expected title, expected entries array and values array.
        int[][] codes = {{2, R.string.txt_Alarm_Set_DialogTitle_Sound, R.array.pref_list_AlarmSound_TTS_Entries, R.array.pref_list_AlarmSound_Values},
                {3, R.string.txt_schedule_VoiceTimer_DialogTitle_Sound, R.array.pref_List_VoiceTimerSound_TTS_Entries, R.array.pref_List_VoiceTimerSound_Values},
                {13, R.string.txt_schedule_Notification_DialogTitle_Sound, R.array.pref_List_VoiceTimeSignalCombiSound_Entries, R.array.pref_List_VoiceTimeSignalCombiSound_Values}};
        for (int[] c : codes) {
            // -1 marks no current sound, so no row starts out selected.
            Intent intent = new Intent(app, Activity_SoundSelect.class)
                    .putExtra("PARAM_SOUNDSELECTION_CODE", c[0]).putExtra("PARAM_SELECTEDSOUND_CODE", -1);
            Activity_SoundSelect a = open(intent);
            assertEquals(res.getString(c[1]), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
            ListView lv = a.findViewById(R.id.lv_soundlist);
            // Row 1 shows the text-to-speech entry because Pref_VoiceEngine was set to 1 above.
            assertEquals(res.getStringArray(c[2])[1], lv.getAdapter().getItem(1));
            Intent result = choose(a, 1);
            assertEquals(c[0], result.getIntExtra("PARAM_SOUNDSELECTION_CODE", 0));
            // Row 1 chosen, the returned code is the value at index 1 of that code's values array.
            assertEquals(Integer.parseInt(res.getStringArray(c[3])[1]), result.getIntExtra("PARAM_SELECTEDSOUND_CODE", 0));
        }
    }

    @Test
    public void okWithNothingSelected_asksForASoundAndStaysOpen() throws Exception {
        // A new alarm has no sound (-1): no row is marked until one is tapped.
        Intent intent = new Intent(app, Activity_SoundSelect.class)
                .putExtra("PARAM_SOUNDSELECTION_CODE", 2).putExtra("PARAM_SELECTEDSOUND_CODE", -1);
        Activity_SoundSelect a = open(intent);
        // OK is pressed before any row has been tapped.
        a.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(res.getString(R.string.msg_soundselect_notselected), ShadowToast.getTextOfLatestToast());
        // The screen neither finishes nor sets a result, so the caller gets nothing back.
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());
    }
}
