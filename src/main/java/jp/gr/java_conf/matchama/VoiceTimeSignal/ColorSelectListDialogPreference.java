/*
 * List preference that tracks the selected entry string itself in mStrSelected instead of relying
 * on ListPreference's own value. The constructor caches the entries and values arrays. setValue
 * and onSetInitialValue only update the in-memory field, while saveValueName is the method that
 * persists a new choice and notifies listeners.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class ColorSelectListDialogPreference extends ListPreference {

	static final String DEF_WHITE_COLOR = "#FFFFFFFF";

	/**
	 * Holds the current selection in memory. It starts empty and is filled from storage in
	 * onSetInitialValue, or from setValue or saveValueName.
	 */
	String mStrSelected = "";
	int mEntryCount = 0;
	private CharSequence [] mEntries = null;
	private CharSequence [] mEntryValues = null;


	public ColorSelectListDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The attributes are obtained and released without reading them; entries and values come
		// from the ListPreference getters below.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ListPreference);
		attributes.recycle();

		// 画面に表示する文字列
		mEntries = getEntries();
		// 返却される文字列
		mEntryValues = getEntryValues();

		// All three branches give the smaller of the two lengths. Example: 5 entries and 4 values
		// give mEntryCount 4.
		if (mEntries.length == mEntryValues.length)
			mEntryCount = mEntries.length;
		else if (mEntries.length < mEntryValues.length)
			mEntryCount = mEntries.length;
		else
			mEntryCount = mEntryValues.length;
	}

	// 設定値の初期化
	@Override
	protected void onSetInitialValue( Object defaultValue) {

		// With a null default, nothing is read, and mStrSelected stays empty even if a value was
		// stored.
		if (defaultValue != null) {
			mStrSelected = getPersistedString( (String) defaultValue);
		}
	}

	// 設定値の設定
	@Override
	public void setValue(String strValue) {

		// Overrides the base setter without calling it, so the value is neither persisted nor
		// given to ListPreference; a null value is ignored.
		if (strValue != null) {
			mStrSelected = strValue;
		}
	}


	// defaultValueの属性取得
	@Override
	protected Object  onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	// 保存されている設定値の文字列を取得する
	public String retrieveValueName() {
		// Reads straight from storage and returns an empty string when nothing has been saved,
		// independent of mStrSelected.
		String strEntry = getPersistedString("");
		return strEntry;
	}

	// mStrSelectedを取得
	public String getmStrSelected() {
		return mStrSelected;
	}


	//##### リスト項目の取得 #####
	public CharSequence [] getDialogEntries() {
		return mEntries;
	}

	//##### リスト項目(Values)の取得 #####
	public CharSequence [] getDialogEntryValues() {
		return mEntryValues;
	}

	// 選択したEntryをSharedPreferencesに保存する
	public void saveValueName(String strSelectedName) {

		//##### ここで選択したEntry文字列を格納する #####
		if((strSelectedName != null) && (mStrSelected.equals(strSelectedName) == false)) {

			// 選択したEntry文字列を保存
			mStrSelected = strSelectedName;
			// Storage and notification happen only for a non-null name that differs from the
			// current one, so choosing the same name again writes nothing.
			persistString(strSelectedName);

			notifyChanged();        // Preferenceの変更を通知する
		}
	}

}
