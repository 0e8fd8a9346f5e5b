/*
 * Shows a ColorSelectListDialogPreference's colors as a tappable list and saves the tapped color.
 * newInstance puts only the preference key in the arguments, and the base class looks up the
 * preference from it. onPrepareDialogBuilder builds the rows from the preference's entries and
 * current value. A row tap records its position and closes the dialog as an OK press, and
 * onDialogClosed turns that position back into an entry value.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * 色選択フラグメントクラス
 * <p>ColorSelectListDialogPreference の色リストを表示し、選んだ色を保存する
 */
public class ColorSelectDialogFragment extends PreferenceDialogFragmentCompat {
    // 選択されたリストの位置 (-1: 未選択)
    private int mClickedIndex = -1;

    /**
     * ダイアログを表示するインスタンス生成
     * @param key プリファレンスのキーを指定
     * @return 生成したインスタンスを返す
     */
    public static ColorSelectDialogFragment newInstance(String key) {
        final ColorSelectDialogFragment fragment = new ColorSelectDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);

        return fragment;
    }

    private ColorSelectListDialogPreference getColorSelectListDialogPreference() {
        return (ColorSelectListDialogPreference) getPreference();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ColorSelectListDialogPreference pref = getColorSelectListDialogPreference();
        // With no preference passed, the adapter adds no click listener of its own, so taps reach
        // the builder's listener below.
        ColorSelectArrayAdapter adapter = new ColorSelectArrayAdapter(getContext(), R.layout.colorselectlistpreferencelayout,
                pref.getDialogEntries(), pref.getDialogEntryValues(), null, pref.getmStrSelected());

        // A row click chooses the color and closes the list, so the OK button is removed.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mClickedIndex = which;
                // Marks the positive button as the one clicked. The list dialog then dismisses
                // itself after the item tap, and the base class calls onDialogClosed(true).
                ColorSelectDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ColorSelectListDialogPreference pref = getColorSelectListDialogPreference();
        // Back or cancel gives false, and a close without a row tap leaves the index at -1, so
        // nothing is saved.
        if (positiveResult && mClickedIndex >= 0) {
            String value = pref.getDialogEntryValues()[mClickedIndex].toString();
            // The change listener can reject the value. Only an accepted value is saved.
            if (pref.callChangeListener(value)) {
                pref.saveValueName(value);
            }
        }
    }
}
