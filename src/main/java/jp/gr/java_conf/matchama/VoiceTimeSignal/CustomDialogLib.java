package jp.gr.java_conf.matchama.VoiceTimeSignal;

import java.util.Arrays;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Shows the dialogs of the custom preferences for a settings page's onDisplayPreferenceDialog.
 * Each method handles the preference only when its key is in the page's key list and it is of
 * the right class, and returns whether it did.
 */
final class CustomDialogLib {
    // The tag PreferenceFragmentCompat gives its own preference dialogs
    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    private CustomDialogLib() {
    }

    static boolean DisplaySeekBarDialogFragment(PreferenceFragmentCompat fragment, Preference preference, String key, String[] targetKeys) {
        if (!(preference instanceof SeekBarDialogPreference) || !IsTargetKey(key, targetKeys)) return false;
        ShowDialogFragment(fragment, SeekBarDialogFragment.newInstance(key));
        return true;
    }

    static boolean DisplayStepSeekBarDialogFragment(PreferenceFragmentCompat fragment, Preference preference, String key, String[] targetKeys) {
        if (!(preference instanceof StepSeekBarDialogPreference) || !IsTargetKey(key, targetKeys)) return false;
        ShowDialogFragment(fragment, StepSeekBarDialogFragment.newInstance(key));
        return true;
    }

    static boolean DisplayColorSelectDialogFragment(PreferenceFragmentCompat fragment, Preference preference, String key, String[] targetKeys) {
        if (!(preference instanceof ColorSelectListDialogPreference) || !IsTargetKey(key, targetKeys)) return false;
        ShowDialogFragment(fragment, ColorSelectDialogFragment.newInstance(key));
        return true;
    }

    static boolean DisplayImageListDialogFragment(PreferenceFragmentCompat fragment, Preference preference, String key, String[] targetKeys) {
        if (!(preference instanceof ImageListDialogPreference) || !IsTargetKey(key, targetKeys)) return false;
        ShowDialogFragment(fragment, ImageListDialogFragment.newInstance(key));
        return true;
    }

    private static boolean IsTargetKey(String key, String[] targetKeys) {
        return Arrays.asList(targetKeys).contains(key);
    }

    /**
     * The dialog finds its preference through the target fragment. A dialog already showing (a
     * second tap) keeps the new one from opening, as PreferenceFragmentCompat does.
     */
    private static void ShowDialogFragment(PreferenceFragmentCompat fragment, PreferenceDialogFragmentCompat dialog) {
        FragmentManager fm = fragment.getParentFragmentManager();
        if (fm.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) return;
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fm, DIALOG_FRAGMENT_TAG);
    }
}
