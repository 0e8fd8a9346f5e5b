/*
 * Robolectric tests of the app's custom dialog preferences. Each test builds one preference in
 * code, adds it to a bare settings page hosted in an AppCompatActivity, taps it and works the
 * dialog the page shows. HostPage hands each key to the CustomDialogLib display methods in turn
 * and falls back to the default handling only when none of the four takes it. A change listener
 * records every value a dialog hands on. The tests check both that list and the value stored in
 * the default shared preferences, which shows the type each preference stores.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomPreferencesTest {
    /** A settings page as the PrefFragment_* pages are: its dialog keys go to CustomDialogLib first. */
    public static class HostPage extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // An empty screen; each test adds its own single preference.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            String key = preference.getKey();
            // A true result means that helper recognised the key from its array and showed its
            // dialog, so handling stops there.
            if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, key, new String[]{"pref_Volume"})) return;
            if (CustomDialogLib.DisplayStepSeekBarDialogFragment(this, preference, key, new String[]{"Pref_SnoozingTime"})) return;
            if (CustomDialogLib.DisplayColorSelectDialogFragment(this, preference, key, new String[]{"pref_DisplayColor_AlarmList_On"})) return;
            if (CustomDialogLib.DisplayImageListDialogFragment(this, preference, key, new String[]{"Pref_TimerType"})) return;
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * This is the activity itself, used to build preferences and read resources.
     */
    private Context context;
    private SharedPreferences prefs;
    private HostPage page;
    private AttributeSet seekBarAttrs;
    /**
     * The values passed to the change listener, in order. The listener returns ArrayList.add's
     * result, true, so each change is accepted and persisted.
     */
    private final List<Object> newValues = new ArrayList<>();

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        context = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        page = new HostPage();
        // commitNow runs onCreatePreferences at once, so the screen exists before a test adds to
        // it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // As the pages build their seek-bar items in code
        seekBarAttrs = Xml.asAttributeSet(context.getResources().getLayout(R.layout.layout_preference_dialog_seekbar));
    }

    /** Adds the preference to the page with a listener that records what it hands on, then taps it. */
    private AlertDialog tap(Preference pref, String key) {
        // The key is set before adding, so the preference reads and writes that shared-preference
        // entry.
        pref.setKey(key);
        pref.setOnPreferenceChangeListener((p, newValue) -> newValues.add(newValue));
        page.getPreferenceScreen().addPreference(pref);
        // The click routes through HostPage.onDisplayPreferenceDialog; idling lets the dialog
        // fragment show.
        pref.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up under the tag PreferenceFragmentCompat gives its dialog
        // fragments.
        return (AlertDialog) ((DialogFragment) page.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
    }

    private void pressOk(AlertDialog dialog) {
        // Confirming is what hands the value to the listener and persists it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickRow(AlertDialog dialog, int position) {
        // A row click on a list dialog commits its choice without an OK press.
        shadowOf(dialog.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seekBarDialog_movedAndConfirmed_setsVolumeAsInteger() {
        // Min 1 and max 15: progress 9 shows and stores 10, so the bar's progress is offset by the
        // minimum.
        SeekBarDialogPreference volume = new SeekBarDialogPreference(context, seekBarAttrs);
        volume.setMin(1);
        volume.setMax(15);
        AlertDialog dialog = tap(volume, "pref_Volume");
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(9);
        assertEquals("10", ((TextView) dialog.findViewById(R.id.seekbar_value)).getText().toString());
        pressOk(dialog);

        assertEquals(Arrays.asList((Object) 10), newValues);
        assertEquals(10, prefs.getInt("pref_Volume", 0));
    }

    @Test
    public void stepSeekBarDialog_prevAndNextStepWithinRange() {
        StepSeekBarDialogPreference snooze = new StepSeekBarDialogPreference(context, seekBarAttrs);
        snooze.setMin(1);
        snooze.setMax(30);
        // Starting at 29 of at most 30: next gives 30, a second next stays at 30, and two prevs
        // give 28, shown as 28 with bar progress 27.
        snooze.setDefault(29);
        AlertDialog dialog = tap(snooze, "Pref_SnoozingTime");
        dialog.findViewById(R.id.button_next).performClick();
        dialog.findViewById(R.id.button_next).performClick();   // already at the maximum
        dialog.findViewById(R.id.button_prev).performClick();
        dialog.findViewById(R.id.button_prev).performClick();
        assertEquals(27, ((SeekBar) dialog.findViewById(R.id.seekbar)).getProgress());
        assertEquals("28", ((TextView) dialog.findViewById(R.id.seekbar_value)).getText().toString());
        pressOk(dialog);

        assertEquals(Arrays.asList((Object) 28), newValues);
    }

    @Test
    public void colorRow_setsListColorAsString() {
        // Entries and values come from the app's colour arrays; row 1 stores the second value as a
        // string.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.entries, "@array/pref_List_DisplayColor_List_Entries")
                .addAttribute(android.R.attr.entryValues, "@array/pref_List_DisplayColor_List_Values").build();
        clickRow(tap(new ColorSelectListDialogPreference(context, attrs), "pref_DisplayColor_AlarmList_On"), 1);

        String color = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values)[1];
        assertEquals(Arrays.asList((Object) color), newValues);
        assertEquals(color, prefs.getString("pref_DisplayColor_AlarmList_On", ""));
    }

    @Test
    public void imageRow_setsScheduleTypeAsString() {
        ImageListDialogPreference type = new ImageListDialogPreference(context);
        type.setEntries(new CharSequence[]{"Voice timer", "On", "Off"});
        type.setEntryValues(new CharSequence[]{"1", "2", "3"});
        // One image per entry; row 2 stores "3" as a string.
        type.setImages(new Drawable[]{new ColorDrawable(1), new ColorDrawable(2), new ColorDrawable(3)});
        clickRow(tap(type, "Pref_TimerType"), 2);

        assertEquals(Arrays.asList((Object) "3"), newValues);
        assertEquals("3", prefs.getString("Pref_TimerType", ""));
    }
}
