/*
 * Shows an ImageListDialogPreference's entries as an image list in a dialog and saves the value of
 * the row tapped. newInstance puts the preference key in the arguments, which the base class uses
 * to find the preference. onPrepareDialogBuilder builds the list with the current value's row
 * checked, and onDialogClosed saves the tapped value if the change listener accepts it.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * イメージ付きリスト選択フラグメントクラス
 * <p>ImageListDialogPreference のリストを表示し、選んだ値を保存する
 */
public class ImageListDialogFragment extends PreferenceDialogFragmentCompat {
    // 選択されたリストの位置 (-1: 未選択)
    private int mClickedIndex = -1;

    /**
     * ダイアログを表示するインスタンス生成
     * @param key プリファレンスのキーを指定
     * @return 生成したインスタンスを返す
     */
    public static ImageListDialogFragment newInstance(String key) {
        final ImageListDialogFragment fragment = new ImageListDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);

        return fragment;
    }

    private ImageListDialogPreference getImageListDialogPreference() {
        return (ImageListDialogPreference) getPreference();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ImageListDialogPreference pref = getImageListDialogPreference();
        // findIndexOfValue gives -1 if the value is not among the entry values.
        int index = pref.findIndexOfValue(pref.getmStrSelected());

        ListAdapter listAdapter = new ImageArrayAdapter(getContext(), R.layout.imagelistpreferencelayout, pref.getDialogEntries(), pref.getImages(), index);

        // A row click chooses the item and closes the list, so the OK button is removed.
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored in a field because onDialogClosed reads it after the dialog is gone;
                // treating the tap as a positive button click makes positiveResult true.
                mClickedIndex = which;
                ImageListDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ImageListDialogPreference pref = getImageListDialogPreference();
        // Back or an outside touch gives positiveResult false, and without a tap mClickedIndex
        // stays -1, so nothing is saved in either case.
        if (positiveResult && mClickedIndex >= 0) {
            String value = pref.getDialogEntryValues()[mClickedIndex].toString();
            // Lets the preference's change listener reject the value before it is stored.
            if (pref.callChangeListener(value)) {
                pref.saveValueName(value);
            }
        }
    }
}
