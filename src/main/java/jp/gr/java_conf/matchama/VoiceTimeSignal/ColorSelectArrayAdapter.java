package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Rows of a color list dialog: each entry with a sample of its color value in front, the row whose
 * value equals mSelected (ignoring case) checked. The row layout is a CheckedTextView.
 */
public class ColorSelectArrayAdapter extends ArrayAdapter<CharSequence> {
	private CharSequence[] mValues;					// 色の文字列 (#AARRGGBB)
	private ColorSelectListPreference mPreference;	// null: クリックはダイアログが受け取る
	private String mSelected;						// 選択中の色

	public ColorSelectArrayAdapter(Context context, int resource, CharSequence[] entries, CharSequence[] values,
			ColorSelectListPreference preference, String selected) {
		super(context, resource, entries);
		mValues = values;
		mPreference = preference;
		mSelected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
		final String strColor = mValues[position].toString();

		// 色見本 (文字の高さの正方形)
		ColorDrawable sample = new ColorDrawable(VoiceTimeSignalLib.ConvertColorStringToCode(strColor, Color.WHITE));
		int size = view.getLineHeight();
		sample.setBounds(0, 0, size, size);
		view.setCompoundDrawablesRelative(sample, null, null, null);
		view.setChecked(strColor.equalsIgnoreCase(mSelected));

		// The older list preference saves the color itself when a row is clicked.
		if (mPreference != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPreference.SaveColor(strColor);
				}
			});
		}
		return view;
	}
}
