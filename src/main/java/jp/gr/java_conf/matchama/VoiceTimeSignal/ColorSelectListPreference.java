/*
 * Shows a list preference whose dialog rows come from ColorSelectArrayAdapter, built from the
 * entries, entry values and stored color, with opaque white used when nothing is stored. The
 * adapter is handed this preference, through which SaveColor can store a chosen color and close
 * the dialog.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ColorSelectListPreference extends ListPreference {
	static final String DEF_WHITE_COLOR = "#FFFFFFFF";

	public ColorSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		String strValue = getSharedPreferences().getString(this.getKey(), DEF_WHITE_COLOR);

		ColorSelectArrayAdapter adapter = new ColorSelectArrayAdapter(getContext(), R.layout.colorselectlistpreferencelayout, getEntries(),
				getEntryValues(), this, strValue);
		builder.setAdapter(adapter, this);

		super.onPrepareDialogBuilder(builder);
	}

	public void SaveColor(String color) {
		// The color is written only if the change listener accepts it, but the dialog is dismissed
		// either way.
		if (callChangeListener("" + color)) {
			String preferenceDataStoreName = getPreferenceManager().getSharedPreferencesName();
			SharedPreferences preferences = getContext().getSharedPreferences(preferenceDataStoreName, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(getKey(), "" + color);
			edit.commit();
		}
		getDialog().dismiss();
	}

}
