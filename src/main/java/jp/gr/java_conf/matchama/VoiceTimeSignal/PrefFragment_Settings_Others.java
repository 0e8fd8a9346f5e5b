/*
 * Builds the "other settings" screen. onCreate inflates the preference hierarchy from XML, and
 * onCreateView then calls CreatePreferenceProc. That method loads each value from the app's
 * private "VoiceTimeSignal_Pref" store, shows it as the list's selected value and summary, and
 * attaches change listeners. Most listeners check the new value, write it back to the same store
 * with commit, and broadcast a setting-changed intent carrying the key name. The activity captured
 * in onCreate is used by every later step, so onCreate must run before onCreateView. Seek-bar and
 * color dialogs are routed to CustomDialogLib, and two click handlers open the system battery
 * settings and a holiday list dialog.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//==========================================================================================
// 設定画面用のフラグメント(その他設定)
//==========================================================================================
public class PrefFragment_Settings_Others extends PreferenceFragmentCompat {

	/**
	 * Activity captured in onCreate and reused by onCreateView, the activity-result callback, the
	 * spinner broadcast and the holiday dialog. It stays null until onCreate runs, so every one of
	 * those paths depends on that lifecycle order.
	 */
	private Context mContext = null;


	//------------------------------------------------------------------------------------------
	// [LauncherShowBatteryOptimizationActivity]Activity関連 ボタンの処理
	//------------------------------------------------------------------------------------------
	ActivityResultLauncher<Intent> LauncherShowBatteryOptimizationActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		// The launcher is created in a field initializer, so it exists before the fragment starts,
		// as the AndroidX result API requires. When the battery settings chooser returns, the
		// result code is ignored and the summary is recomputed, because the user may have changed
		// the exemption there.
		@Override
		public void onActivityResult(ActivityResult result) {
			//----- 状態を画面にも反映
			ShowBatteryOptimizationSummary(mContext);
		}
	});


	//------------------------------------------------------------------------------------------
	// ダイアログ用の情報をセットする
	//------------------------------------------------------------------------------------------
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		//----- 画面に時刻表示用
		final String dpdInput_StepSeekBar[] =
				{"pref_ShowClock_Time",		// 画面に時刻表示～表示時間
						"pref_ShowClock_Transparency",	// 画面に時刻表示～背景の透明度
				};

		//----- 色を選択
		final String dpdInput_ColorSelect[] =
				{"pref_DisplayColor_TimerScheduleList_On",		// 画面表示の色～タイマー のリスト ON状態
						"pref_DisplayColor_TimerScheduleList_Off",	//                               OFF状態
						"pref_DisplayColor_AlarmList_On",			//                   アラーム のリスト ON状態
						"pref_DisplayColor_AlarmList_Off",          //                               OFF状態
				};

		//----- Preferenceデータの取得
		final String dpdKey = preference.getKey();

		//----- 対応するダイアログを起動させる
		if ( CustomDialogLib.DisplayStepSeekBarDialogFragment(this, preference, dpdKey, dpdInput_StepSeekBar) ) {
			// Each helper is given the key and its own key list. A true result means that helper
			// has already shown its custom dialog for this key, so the framework dialog must not
			// open as well.
			return;
		}

		// Checked only after the seek-bar helper declined, so a key listed in both arrays would
		// always get the seek-bar dialog.
		if ( CustomDialogLib.DisplayColorSelectDialogFragment(this, preference, dpdKey, dpdInput_ColorSelect) ) {
			return;
		}


		// Keys claimed by neither helper, such as the plain list preferences, fall through to the
		// default dialog handling of the superclass.
		super.onDisplayPreferenceDialog(preference);
	}


	//------------------------------------------------------------------------------------------
	// onCreate
	//------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate sets up the fragment's preference manager, which
		// addPreferencesFromResource needs, so it has to come first. mContext is only assigned
		// afterwards, so nothing before this point may use it.
		super.onCreate(savedInstanceState);

		//----- PreferenceFragmentCompatのxmlを設定する
		addPreferencesFromResource(R.xml.pref_others);

		//----- 変数に保存
		mContext = getActivity();
	}

	/**
	 * Adds no teardown of its own; the listeners attached in CreatePreferenceProc and mContext are
	 * left as they are.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//------------------------------------------------------------------------------------------
	// onCreateView
	//------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		//----- 設定項目の読み込み
		CreatePreferenceProc(mContext);

		//----- [情報提供]メッセージ処理取得中のスピニングをMainActivityで終了させる為のイベント送信
		SendFinishWaitSpinnerIntent();

		//----- PreferenceFragmentCompat のcreateView呼び出し
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	//------------------------------------------------------------------------------------------
	// Preference View の作成
	//------------------------------------------------------------------------------------------
	private void CreatePreferenceProc(final Context context){

		//----- プレファレンスデータの取得
		final SharedPreferences pref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		//----- 色の変換用にデフォルトでONの場合の色を取得
		String DefaultOnColorString = VoiceTimeSignalLib.GetDefaultOnColorString(context);

		//----- 変数に取得
		final int pref_TimeFormat = pref.getInt("Pref_TimeFormat", 12);
		// Values come from the private "VoiceTimeSignal_Pref" file, and each getter supplies the
		// default used when the key was never saved. Those defaults are 12 for both time-format
		// codes, 5 seconds for the clock display, 0 percent transparency, and 0 for the
		// silent-mode and audio-focus codes.
		final int pref_ZeroOrTwelve = pref.getInt("Pref_ZeroOrTwelve", 12);
		// Left non-final because it is clamped into the seek bar range further down before it is
		// shown; the transparency value below is handled the same way.
		int pref_ShowClock_Time = pref.getInt("Pref_ShowClock_Time", 5);				// 画面に時刻表示～表示時間
		int pref_ShowClock_Transparency = pref.getInt("Pref_ShowClock_Transparency", 0);	// 画面に時刻表示～背景の透明度
		final int pref_SpeakCodeInSilentMode = pref.getInt("Pref_SpeakCodeInSilentMode", 0);	// サイレントモード時の発声制御コード
		final boolean pref_Vib_On_VibMode = pref.getBoolean("Pref_Vib_On_VibMode", true);	// バイブレーション～バイブ時にタイマー
		final boolean pref_SpeakWhileUsingPhone = pref.getBoolean("Pref_SpeakWhileUsingPhone", false);	// 音声の再生～通話中でも読み上げる
		final int pref_AudioFocus = pref.getInt("Pref_AudioFocus", 0);	// 音声の再生～音声フォーカス
		final String pref_ColorCode_TimerScheduleList_On = pref.getString("Pref_ColorCode_TimerScheduleList_On", DefaultOnColorString);
		final String pref_ColorCode_TimerScheduleList_Off = pref.getString("Pref_ColorCode_TimerScheduleList_Off", "#FF888888");
		final String pref_ColorCode_AlarmList_On = pref.getString("Pref_ColorCode_AlarmList_On", DefaultOnColorString);
		final String pref_ColorCode_AlarmList_Off = pref.getString("Pref_ColorCode_AlarmList_Off", "#FF888888");
		// The default locale code comes from the library and is used only when no holiday locale
		// has been saved yet.
		final String pref_default_localecode = VoiceTimeSignalLib.getDefaultLocaleCode();
		final String pref_alarm_holidaylocale = pref.getString("Pref_Alarm_holidaylocale", pref_default_localecode);

		//----- 表示用に文字列を変換
		final int color_DefaultOnColor = VoiceTimeSignalLib.GetDefaultOnColorCode(context);
		// Stored color strings are converted to integer colors so the setup loops below can match
		// list entries by color value rather than by spelling. ON colors use the default ON color
		// as the second argument and OFF colors use Color.GRAY, the same arguments later used when
		// converting each list value.
		final int color_TimerScheduleListOn = VoiceTimeSignalLib.ConvertColorStringToCode(pref_ColorCode_TimerScheduleList_On, color_DefaultOnColor);
		final int color_TimerScheduleListOff = VoiceTimeSignalLib.ConvertColorStringToCode(pref_ColorCode_TimerScheduleList_Off, Color.GRAY);
		final int color_AlarmListOn = VoiceTimeSignalLib.ConvertColorStringToCode(pref_ColorCode_AlarmList_On, color_DefaultOnColor);
		final int color_AlarmListOff = VoiceTimeSignalLib.ConvertColorStringToCode(pref_ColorCode_AlarmList_Off, Color.GRAY);

		//=====  Android6以上の場合、[ShowBatteryOptimizationSetting] 省電力化の除外設定の確認(Activity呼び出し)
		final Preference preference_ShowBatteryOptimizationSetting = findPreference("pref_ShowBatteryOptimization");
		// Sets the current exemption status as the summary first. On API levels below 23 the block
		// further down replaces it with a fixed message.
		ShowBatteryOptimizationSummary(context);

		// A click opens the system battery-optimization exemption list through the result
		// launcher, so the summary is refreshed when the user comes back.
		preference_ShowBatteryOptimizationSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try{
					//----- 「設定アプリの設定」画面を表示する
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					// The settings intent is wrapped in a chooser with an empty title, and it is
					// this wrapper that the launcher starts.
					Intent launchIntent = Intent.createChooser(intent, "");
					LauncherShowBatteryOptimizationActivity.launch(launchIntent);
				}catch(Exception e){
					// Any exception from launching, for instance when no activity handles the
					// action, is turned into a long toast instead of ending the screen.
					String message = getResources().getString( R.string.msg_CannotOpenBatteryOptimizationSettings );
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
				// Returning true marks the click as handled even when the launch failed.
				return true;
			}
		});

		//=====  Android6以下の場合、[ShowBatteryOptimizationSetting] 省電力化の除外設定の確認(意味ないので無効にする）
		if (Build.VERSION.SDK_INT < 23) {
			// Battery optimization exemptions exist only from API 23 (Android 6.0), so on older
			// systems the item gets a fixed explanation and is disabled. The click listener stays
			// attached, but a disabled preference receives no clicks.
			preference_ShowBatteryOptimizationSetting.setSummary(R.string.txt_Pref_ShowBatteryOptimization_UnderM);
			preference_ShowBatteryOptimizationSetting.setEnabled(false);
		}

		//=====  [TimeFormat] 時刻表示の切り替え
		String strSummary = "";
		// Reverse lookup: each entry of the values array is parsed and compared with the stored
		// integer code, and the entry text at the same index becomes the summary. For example, if
		// the values were "12" and "24" and 24 were stored, index 1 would be chosen, so both
		// arrays must stay the same length and order.
		ListPreference listPreferenceTimeFormat = (ListPreference)findPreference("pref_TimeFormat");
		String[] TimeFormat_Entries_List = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Entries);
		String[] TimeFormat_Values_List = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Values);
		for(int i2=0;i2<TimeFormat_Values_List.length;i2++) {
			if ( Integer.parseInt(TimeFormat_Values_List[i2]) == pref_TimeFormat ) {
				strSummary = TimeFormat_Entries_List[i2];
				// setValue makes the list dialog open with the stored entry checked.
				// setPersistent(true) lets the preference also keep its own copy when it changes.
				listPreferenceTimeFormat.setDefaultValue( TimeFormat_Values_List[i2] );
				listPreferenceTimeFormat.setValue( TimeFormat_Values_List[i2] );
				listPreferenceTimeFormat.setPersistent(true);
				break;
			}
		}
		// If no value matched, for instance a stored code missing from the array, the summary
		// stays empty and the list value is left untouched.
		listPreferenceTimeFormat.setSummary( strSummary );	// コードに対応する文字列に変換して、summaryに表示させる。
		listPreferenceTimeFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// List values arrive as strings and are parsed; a non-numeric value would throw
				// NumberFormatException here, before anything is saved.
				int newValue_Int = Integer.parseInt( ((String)newValue) );

				final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				String strSummary = "";
				// Both arrays are read again from resources on every change rather than captured
				// from the setup code above.
				String[] TimeFormat_Entries_List = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Entries);
				String[] TimeFormat_Values_List = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Values);
				for(int i2=0;i2<TimeFormat_Values_List.length;i2++) {
					if ( Integer.parseInt(TimeFormat_Values_List[i2]) == newValue_Int ) {
						strSummary = TimeFormat_Entries_List[i2];
						preference.setPersistent(true);
						break;
					}
				}

				// An unmatched code is replaced by 12 before saving. The summary is still set to
				// the empty string, so in that case the stored value and the shown text differ.
				if (strSummary.length()==0) {
					newValue_Int = 12;
				}

				preference.setSummary( strSummary );
				// commit writes synchronously, so the new value is on disk before the broadcast
				// below is sent.
				prefs.edit().putInt("Pref_TimeFormat", newValue_Int).commit();

				//----- 音声読み上げエンジンに設定を反映させる
				SendSettingChangeEvent(context, "Pref_TimeFormat");

				//----- 24時/12時 での 0:00表記 切替部分の制御
				{
					// The 0:00/12:00 choice only applies to 12-hour display, so it is enabled only
					// when the saved code is exactly 12 and disabled for any other code. An
					// unknown code was already forced to 12 above, so it also enables the item;
					// the null check skips this if the key is absent from the XML.
					ListPreference listPref_ZeroOrTwelve = (ListPreference) findPreference("pref_ZeroOrTwelve");
					if ( listPref_ZeroOrTwelve != null ) {
						if ( newValue_Int == 12 ) {
							listPref_ZeroOrTwelve.setEnabled(true);
						} else {
							listPref_ZeroOrTwelve.setEnabled(false);
						}
					}
				}

				// Returning true lets the ListPreference accept the new value and update its own
				// checked entry.
				return true;
			}
		});

		//=====  [ZeroOrTwelve] 12時00分を0時00分/0時00分の12時制での表示切り替え
		strSummary = "";
		// Same lookup pattern as the time format, reading the "Pref_ZeroOrTwelve" code and its own
		// entry and value arrays.
		ListPreference listPreferenceZeroOrTwelve = (ListPreference)findPreference("pref_ZeroOrTwelve");
		String[] ZeroOrTwelve_Entries_List = context.getResources().getStringArray(R.array.pref_List_ZeroOrTwelve_Entries);
		String[] ZeroOrTwelve_Values_List = context.getResources().getStringArray(R.array.pref_List_ZeroOrTwelve_Values);
		for(int i2=0;i2<ZeroOrTwelve_Values_List.length;i2++) {
			if ( Integer.parseInt(ZeroOrTwelve_Values_List[i2]) == pref_ZeroOrTwelve ) {
				strSummary = ZeroOrTwelve_Entries_List[i2];
				listPreferenceZeroOrTwelve.setDefaultValue( ZeroOrTwelve_Values_List[i2] );
				listPreferenceZeroOrTwelve.setValue( ZeroOrTwelve_Values_List[i2] );
				listPreferenceZeroOrTwelve.setPersistent(true);
				break;
			}
		}
		listPreferenceZeroOrTwelve.setSummary( strSummary );	// コードに対応する文字列に変換して、summaryに表示させる。
		listPreferenceZeroOrTwelve.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int newValue_Int = Integer.parseInt( ((String)newValue) );

				final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				String strSummary = "";
				String[] ZeroOrTwelve_Entries_List = context.getResources().getStringArray(R.array.pref_List_ZeroOrTwelve_Entries);
				String[] ZeroOrTwelve_Values_List = context.getResources().getStringArray(R.array.pref_List_ZeroOrTwelve_Values);
				for(int i2=0;i2<ZeroOrTwelve_Values_List.length;i2++) {
					if ( Integer.parseInt(ZeroOrTwelve_Values_List[i2]) == newValue_Int ) {
						strSummary = ZeroOrTwelve_Entries_List[i2];
						preference.setPersistent(true);
						break;
					}
				}

				// An unknown code is saved as 12, the same default used when the key was never
				// stored, while the summary is left empty.
				if (strSummary.length()==0) {
					newValue_Int = 12;
				}

				preference.setSummary( strSummary );
				prefs.edit().putInt("Pref_ZeroOrTwelve", newValue_Int).commit();

				//----- 音声読み上げエンジンに設定を反映させる
				SendSettingChangeEvent(context, "Pref_ZeroOrTwelve");

				return true;
			}
		});

		//----- 12時制の場合のみ変更可能にする
		if ( pref_TimeFormat == 12 ) {
			// The initial enabled state follows the same rule as the time-format listener, so the
			// screen is consistent before the user changes anything.
			listPreferenceZeroOrTwelve.setEnabled(true);
		} else {
			listPreferenceZeroOrTwelve.setEnabled(false);
		}

		//=====  [画面に時刻表示～表示時間 ] ～表示時間
		//----- 設定するときの上限、下限
		final int pref_screenclock_time_min = 1;
		// Clock display time in seconds runs from 1 to 30. The same bounds are given to the seek
		// bar and enforced again in the listener.
		final int pref_screenclock_time_max = 30;

		StepSeekBarDialogPreference stepSeekBarDialogPreference_ShowClock_Time = (StepSeekBarDialogPreference) findPreference("pref_ShowClock_Time");
		stepSeekBarDialogPreference_ShowClock_Time.setMin(pref_screenclock_time_min);
		stepSeekBarDialogPreference_ShowClock_Time.setMax(pref_screenclock_time_max);

		// Out-of-range stored values are clamped for display only and the file is not rewritten.
		// For example, a stored 0 is shown as 1 plus the seconds unit and seeds the dialog at 1,
		// while 0 stays saved.
		if ( pref_ShowClock_Time < pref_screenclock_time_min ) {
			pref_ShowClock_Time = pref_screenclock_time_min;
		} else if ( pref_ShowClock_Time > pref_screenclock_time_max ) {
			pref_ShowClock_Time = pref_screenclock_time_max;
		}

		stepSeekBarDialogPreference_ShowClock_Time.setSummary( Integer.toString(pref_ShowClock_Time) + getString(R.string.txt_Unit_Second) );
		stepSeekBarDialogPreference_ShowClock_Time.setPersistent(true);	// 値が変わった時も更新されるように変更
		// setDefault seeds the seek bar dialog with the clamped value, so the dialog opens at the
		// value shown in the summary.
		stepSeekBarDialogPreference_ShowClock_Time.setDefault( pref_ShowClock_Time );   // ダイアログ表示のために呼び出される

		//----- 設定変更処理を設定する
		stepSeekBarDialogPreference_ShowClock_Time.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//----- 範囲設定
				int newValue_Int = (int)newValue ;
				// The dialog delivers an Integer, which is clamped again before the summary and
				// the store are updated. For example, 45 becomes 30 and 0 becomes 1.
				if ( newValue_Int < pref_screenclock_time_min ) {
					newValue_Int = pref_screenclock_time_min;
				} else if ( newValue_Int > pref_screenclock_time_max ) {
					newValue_Int = pref_screenclock_time_max;
				}

				preference.setSummary( Integer.toString(newValue_Int) +  getString(R.string.txt_Unit_Second) );

				final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// The key written here is the same string that the broadcast below carries, so a
				// receiver can tell which value to reload.
				prefs.edit().putInt("Pref_ShowClock_Time", newValue_Int).commit();

				//----- 音声読み上げエンジンに設定を反映させる
				SendSettingChangeEvent(context, "Pref_ShowClock_Time");

				return true;
			}
		});

		//=====  [画面に時刻表示～背景の透明度] ～背景の透明度
		//----- 設定するときの上限、下限
		final int pref_screenclock_transparency_min = 0;
		// Transparency is a percentage from 0 to 99, clamped both here on load and in the
		// listener.
		final int pref_screenclock_transparency_max = 99;

		StepSeekBarDialogPreference stepSeekBarDialogPreference_ShowClock_Transparency = (StepSeekBarDialogPreference) findPreference("pref_ShowClock_Transparency");
		stepSeekBarDialogPreference_ShowClock_Transparency.setMin(pref_screenclock_transparency_min);
		stepSeekBarDialogPreference_ShowClock_Transparency.setMax(pref_screenclock_transparency_max);

		// Same display-only clamping as the display time; for example, a stored 120 is shown as 99
		// percent while 120 stays in the file.
		if ( pref_ShowClock_Transparency < pref_screenclock_transparency_min ) {
			pref_ShowClock_Transparency = pref_screenclock_transparency_min;
		} else if ( pref_ShowClock_Transparency > pref_screenclock_transparency_max ) {
			pref_ShowClock_Transparency = pref_screenclock_transparency_max;
		}

		stepSeekBarDialogPreference_ShowClock_Transparency.setSummary( Integer.toString(pref_ShowClock_Transparency) + getString(R.string.txt_Unit_Percent) );
		stepSeekBarDialogPreference_ShowClock_Transparency.setPersistent(true);	// 値が変わった時も更新されるように変更
		stepSeekBarDialogPreference_ShowClock_Transparency.setDefault( pref_ShowClock_Transparency );   // ダイアログ表示のために呼び出される

		//----- 設定変更処理を設定する
		stepSeekBarDialogPreference_ShowClock_Transparency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//----- 範囲設定
				int newValue_Int = (int)newValue ;
				// Clamp example: -5 becomes 0 and 150 becomes 99 before saving.
				if ( newValue_Int < pref_screenclock_transparency_min ) {
					newValue_Int = pref_screenclock_transparency_min;
				} else if ( newValue_Int > pref_screenclock_transparency_max ) {
					newValue_Int = pref_screenclock_transparency_max;
				}

				preference.setSummary( Integer.toString(newValue_Int) +  getString(R.string.txt_Unit_Percent) );

				final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				prefs.edit().putInt("Pref_ShowClock_Transparency", newValue_Int).commit();

				//----- 音声読み上げエンジンに設定を反映させる
				SendSettingChangeEvent(context, "Pref_ShowClock_Transparency");

				return true;
			}
		});

		//=====  [SpeakCodeInSilentMode] サイレントモード時の発声制御コード
		strSummary = "";
		// Summaries come from the _Desc array and codes from the _Values array, matched index by
		// index, so the two arrays must stay aligned.
		ListPreference listPreferenceSpeakCodeInSilentMode = (ListPreference)findPreference("pref_SpeakCodeInSilentMode");
		String[] SpeakCodeInSilentMode_Entries_List = context.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Desc);
		String[] SpeakCodeInSilentMode_Values_List = context.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Values);
		for(int i2=0;i2<SpeakCodeInSilentMode_Values_List.length;i2++) {
			if ( Integer.parseInt(SpeakCodeInSilentMode_Values_List[i2]) == pref_SpeakCodeInSilentMode ) {
				strSummary = SpeakCodeInSilentMode_Entries_List[i2];
				listPreferenceSpeakCodeInSilentMode.setDefaultValue( SpeakCodeInSilentMode_Values_List[i2] );
				listPreferenceSpeakCodeInSilentMode.setValue( SpeakCodeInSilentMode_Values_List[i2] );
				listPreferenceSpeakCodeInSilentMode.setPersistent(true);
				break;
			}
		}
		listPreferenceSpeakCodeInSilentMode.setSummary( strSummary );	// コードに対応する文字列に変換して、summaryに表示させる。
		listPreferenceSpeakCodeInSilentMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int newValue_Int = Integer.parseInt( ((String)newValue) );

				final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				String strSummary = "";
				String[] SpeakCodeInSilentMode_Entries_List = context.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Desc);
				String[] SpeakCodeInSilentMode_Values_List = context.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Values);
				for(int i2=0;i2<SpeakCodeInSilentMode_Values_List.length;i2++) {
					if ( Integer.parseInt(SpeakCodeInSilentMode_Values_List[i2]) == newValue_Int ) {
						strSummary = SpeakCodeInSilentMode_Entries_List[i2];
						preference.setPersistent(true);
						break;
					}
				}

				if (strSummary.length()==0) {
					// An unknown code falls back to 0, the same default used when the key was
					// never saved.
					newValue_Int = 0;
				}

				preference.setSummary( strSummary );
				// After saving and broadcasting, the vibration checkbox is enabled or disabled
				// from the final code, including the 0 fallback.
				prefs.edit().putInt("Pref_SpeakCodeInSilentMode", newValue_Int).commit();

				//----- 音声読み上げエンジンに設定を反映させる
				SendSettingChangeEvent(context, "Pref_SpeakCodeInSilentMode");

				//----- スイッチ類に対して、「バイブする」で振動データの出し分けを行う項目の制御をする。
				ChangeViewControlBySpeakCodeInSilentMode(newValue_Int);

				return true;
			}
		});

		//=====  [Vib_On_VibMode] バイブレーション～バイブ時にタイマーと読み上げの音声を出すか
		CheckBoxPreference CheckBoxPreference_Pref_Vib_On_VibMode = (CheckBoxPreference) findPreference("pref_VibOnVibMode");
		// The checkbox state is taken from the private store value, which defaults to true, and
		// not from the checkbox's own persisted state.
		CheckBoxPreference_Pref_Vib_On_VibMode.setChecked(pref_Vib_On_VibMode);
		CheckBoxPreference_Pref_Vib_On_VibMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(Preference preference, Object newValue) {
				final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// Checkbox changes deliver a Boolean, which is written unchanged and then
				// announced by the broadcast below.
				boolean newValue_Boolean = (Boolean)newValue;
				prefs.edit().putBoolean("Pref_Vib_On_VibMode", newValue_Boolean).commit();

				//----- 音声読み上げエンジンに設定を反映させる
				SendSettingChangeEvent(context, "Pref_Vib_On_VibMode");

				return true;
			}
		});

		//=====  [SpeakWhileUsingPhone] 通話中でも読み上げるか
		CheckBoxPreference CheckBoxPreference_Pref_SpeakWhileUsingPhone = (CheckBoxPreference) findPreference("pref_SpeakWhileUsingPhone");
		// Defaults to false when never saved, and the listener below follows the same
		// save-then-broadcast order.
		CheckBoxPreference_Pref_SpeakWhileUsingPhone.setChecked(pref_SpeakWhileUsingPhone);
		CheckBoxPreference_Pref_SpeakWhileUsingPhone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(Preference preference, Object newValue) {

				final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				boolean newValue_Boolean = (Boolean)newValue;
				prefs.edit().putBoolean("Pref_SpeakWhileUsingPhone", newValue_Boolean).commit();

				//----- 音声読み上げエンジンに設定を反映させる
				SendSettingChangeEvent(context, "Pref_SpeakWhileUsingPhone");

				return true;
			}
		});

		//=====  [AudioFocus] 音声フォーカスの設定
		strSummary = "";
		// Same lookup pattern again, using the audio-focus _Desc and _Values arrays; the default
		// code is 0.
		ListPreference listPreferenceAudioFocus = (ListPreference)findPreference("pref_AudioFocus");
		String[] AudioFocus_Entries_List = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Desc);
		String[] AudioFocus_Values_List = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Values);
		for(int i2=0;i2<AudioFocus_Values_List.length;i2++) {
			if ( Integer.parseInt(AudioFocus_Values_List[i2]) == pref_AudioFocus ) {
				strSummary = AudioFocus_Entries_List[i2];
				listPreferenceAudioFocus.setDefaultValue( AudioFocus_Values_List[i2] );
				listPreferenceAudioFocus.setValue( AudioFocus_Values_List[i2] );
				listPreferenceAudioFocus.setPersistent(true);
				break;
			}
		}
		listPreferenceAudioFocus.setSummary( strSummary );	// コードに対応する文字列に変換して、summaryに表示させる。
		listPreferenceAudioFocus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int newValue_Int = Integer.parseInt( ((String)newValue) );

				final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				String strSummary = "";
				String[] AudioFocus_Entries_List = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Desc);
				String[] AudioFocus_Values_List = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Values);
				for(int i2=0;i2<AudioFocus_Values_List.length;i2++) {
					if ( Integer.parseInt(AudioFocus_Values_List[i2]) == newValue_Int ) {
						strSummary = AudioFocus_Entries_List[i2];
						preference.setPersistent(true);
						break;
					}
				}

				// An unknown audio-focus code is saved as 0, with an empty summary.
				if (strSummary.length()==0) {
					newValue_Int = 0;
				}

				preference.setSummary( strSummary );
				prefs.edit().putInt("Pref_AudioFocus", newValue_Int).commit();

				//----- 音声読み上げエンジンに設定を反映させる
				SendSettingChangeEvent(context, "Pref_AudioFocus");

				return true;
			}
		});

		//----- 常にtrueとする。
		{
			// Enabled unconditionally; no other setting on this screen changes this item.
			listPreferenceAudioFocus.setEnabled(true);
		}

		//=====  [DisplayColor_TimerScheduleList_On] 画面表示の色～タイマー のリスト  ON状態
		strSummary = "";
		// Each list value is converted with the same second argument as the stored ON color and
		// compared as an integer. A stored string and a list value that convert to the same color
		// therefore select that entry even if they are spelled differently.
		ListPreference listPreferenceDisplayColor_TimerScheduleList_On = (ListPreference)findPreference("pref_DisplayColor_TimerScheduleList_On");
		String[] DisplayColor_List_Entries_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		String[] DisplayColor_List_Values_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for(int i2=0;i2<DisplayColor_List_Values_List.length;i2++) {
			int ColorCode = VoiceTimeSignalLib.ConvertColorStringToCode(DisplayColor_List_Values_List[i2].toString(), color_DefaultOnColor);
			if ( ColorCode == color_TimerScheduleListOn ) {
				strSummary = DisplayColor_List_Entries_List[i2];
				listPreferenceDisplayColor_TimerScheduleList_On.setDefaultValue( DisplayColor_List_Values_List[i2] );
				listPreferenceDisplayColor_TimerScheduleList_On.setValue( DisplayColor_List_Values_List[i2] );
				listPreferenceDisplayColor_TimerScheduleList_On.setPersistent(true);
				break;
			}
		}
		// The summary stays empty when the stored color equals none of the list colors, for
		// instance a custom color; the list value is then left unset.
		listPreferenceDisplayColor_TimerScheduleList_On.setSummary( strSummary );	// コードに対応する文字列に変換して、summaryに表示させる。
		listPreferenceDisplayColor_TimerScheduleList_On.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Unlike setup, the listener matches by string, comparing the new value with each
				// list value and ignoring letter case.
				String newValue_String = newValue.toString();

				final String[] DisplayColor_List_Entries_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
				final String[] DisplayColor_List_Values_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);

				//----- コードに対応した、文字列に変換する。
				String strSummary = "";
				boolean bFound = false;
				for (int i=0; i<DisplayColor_List_Values_List.length; i++) {
					if (newValue_String.equalsIgnoreCase(DisplayColor_List_Values_List[i])) {
						strSummary = DisplayColor_List_Entries_List[i];
						preference.setPersistent(true);
						bFound = true;
						break;
					}
				}

				// Only a value found in the list is shown and saved. Anything else is skipped, but
				// true is still returned, so the ListPreference itself accepts the value.
				if (bFound == true) {
					//----- summaryに表示させる。
					preference.setSummary(strSummary);

					//----- 保存する 値が設定された時の処理なのでセットで行う
					final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// No setting-changed broadcast is sent for color keys; only the private store
					// is updated.
					prefs.edit().putString("Pref_ColorCode_TimerScheduleList_On", newValue_String).commit();
				}

				return true;
			}
		});

		//=====  [DisplayColor_TimerScheduleList_Off] 画面表示の色～タイマー のリスト  OFF状態
		strSummary = "";
		ListPreference listPreferenceDisplayColor_TimerScheduleList_Off = (ListPreference)findPreference("pref_DisplayColor_TimerScheduleList_Off");
		String[] DisplayColor_List_Off_Entries_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		String[] DisplayColor_List_Off_Values_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for(int i2=0;i2<DisplayColor_List_Off_Values_List.length;i2++) {
			// OFF colors are converted with Color.GRAY as the second argument, matching how the
			// stored OFF string was converted above.
			int ColorCode = VoiceTimeSignalLib.ConvertColorStringToCode(DisplayColor_List_Off_Values_List[i2], Color.GRAY);
			if ( ColorCode == color_TimerScheduleListOff ) {
				strSummary = DisplayColor_List_Off_Entries_List[i2];
				listPreferenceDisplayColor_TimerScheduleList_Off.setDefaultValue( DisplayColor_List_Off_Values_List[i2] );
				listPreferenceDisplayColor_TimerScheduleList_Off.setValue( DisplayColor_List_Off_Values_List[i2] );
				listPreferenceDisplayColor_TimerScheduleList_Off.setPersistent(true);
				break;
			}
		}
		listPreferenceDisplayColor_TimerScheduleList_Off.setSummary( strSummary );	// コードに対応する文字列に変換して、summaryに表示させる。
		listPreferenceDisplayColor_TimerScheduleList_Off.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newValue_String = newValue.toString();

				final String[] DisplayColor_List_Entries_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
				final String[] DisplayColor_List_Values_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);

				//----- コードに対応した、文字列に変換する。
				String strSummary = "";
				boolean bFound = false;
				for (int i=0; i<DisplayColor_List_Values_List.length; i++) {
					if (newValue_String.equalsIgnoreCase(DisplayColor_List_Values_List[i])) {
						strSummary = DisplayColor_List_Entries_List[i];
						preference.setPersistent(true);
						bFound = true;
						break;
					}
				}

				if (bFound == true) {
					//----- summaryに表示させる。
					preference.setSummary(strSummary);

					//----- 保存する 値が設定された時の処理なのでセットで行う
					final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// Saved under the timer schedule list OFF key, only when the value was found
					// in the list.
					prefs.edit().putString("Pref_ColorCode_TimerScheduleList_Off", newValue_String).commit();
				}

				return true;
			}
		});

		//=====  [DisplayColor_AlarmList_On] 画面表示の色～アラーム のリスト  ON状態
		strSummary = "";
		ListPreference listPreferenceDisplayColor_AlarmList_On = (ListPreference)findPreference("pref_DisplayColor_AlarmList_On");
		String[] DisplayColor_List_AlarmOn_Entries_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		String[] DisplayColor_List_AlarmOn_Values_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for(int i2=0;i2<DisplayColor_List_AlarmOn_Values_List.length;i2++) {
			// The alarm list ON color is matched the same way as the timer list ON color, by
			// converted color value.
			int ColorCode = VoiceTimeSignalLib.ConvertColorStringToCode(DisplayColor_List_AlarmOn_Values_List[i2].toString(), color_DefaultOnColor);
			if ( ColorCode == color_AlarmListOn ) {
				strSummary = DisplayColor_List_AlarmOn_Entries_List[i2];
				listPreferenceDisplayColor_AlarmList_On.setDefaultValue( DisplayColor_List_AlarmOn_Values_List[i2] );
				listPreferenceDisplayColor_AlarmList_On.setValue( DisplayColor_List_AlarmOn_Values_List[i2] );
				listPreferenceDisplayColor_AlarmList_On.setPersistent(true);
				break;
			}
		}
		listPreferenceDisplayColor_AlarmList_On.setSummary( strSummary );	// コードに対応する文字列に変換して、summaryに表示させる。
		listPreferenceDisplayColor_AlarmList_On.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newValue_String = newValue.toString();

				final String[] DisplayColor_List_Entries_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
				final String[] DisplayColor_List_Values_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);

				//----- コードに対応した、文字列に変換する。
				String strSummary = "";
				boolean bFound = false;
				for (int i=0; i<DisplayColor_List_Values_List.length; i++) {
					if (newValue_String.equalsIgnoreCase(DisplayColor_List_Values_List[i])) {
						strSummary = DisplayColor_List_Entries_List[i];
						preference.setPersistent(true);
						bFound = true;
						break;
					}
				}

				if (bFound == true) {
					//----- summaryに表示させる。
					preference.setSummary(strSummary);

					//----- 保存する 値が設定された時の処理なのでセットで行う
					final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// Saved under the alarm list ON key; as with the other colors, no broadcast
					// follows.
					prefs.edit().putString("Pref_ColorCode_AlarmList_On", newValue_String).commit();
				}

				return true;
			}
		});

		//=====  [DisplayColor_AlarmList_Off] 画面表示の色～アラーム のリスト  OFF状態
		strSummary = "";
		ListPreference listPreferenceDisplayColor_AlarmList_Off = (ListPreference)findPreference("pref_DisplayColor_AlarmList_Off");
		String[] DisplayColor_List_AlarmOff_Entries_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		String[] DisplayColor_List_AlarmOff_Values_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for(int i2=0;i2<DisplayColor_List_AlarmOff_Values_List.length;i2++) {
			// The alarm list OFF color is converted with Color.GRAY, matching the stored OFF
			// value.
			int ColorCode = VoiceTimeSignalLib.ConvertColorStringToCode(DisplayColor_List_AlarmOff_Values_List[i2], Color.GRAY);
			if ( ColorCode == color_AlarmListOff ) {
				strSummary = DisplayColor_List_AlarmOff_Entries_List[i2];
				listPreferenceDisplayColor_AlarmList_Off.setDefaultValue( DisplayColor_List_AlarmOff_Values_List[i2] );
				listPreferenceDisplayColor_AlarmList_Off.setValue( DisplayColor_List_AlarmOff_Values_List[i2] );
				listPreferenceDisplayColor_AlarmList_Off.setPersistent(true);
				break;
			}
		}
		listPreferenceDisplayColor_AlarmList_Off.setSummary( strSummary );	// コードに対応する文字列に変換して、summaryに表示させる。
		listPreferenceDisplayColor_AlarmList_Off.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newValue_String = newValue.toString();

				final String[] DisplayColor_List_Entries_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
				final String[] DisplayColor_List_Values_List = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);

				//----- コードに対応した、文字列に変換する。
				String strSummary = "";
				boolean bFound = false;
				for (int i=0; i<DisplayColor_List_Values_List.length; i++) {
					if (newValue_String.equalsIgnoreCase(DisplayColor_List_Values_List[i])) {
						strSummary = DisplayColor_List_Entries_List[i];
						preference.setPersistent(true);
						bFound = true;
						break;
					}
				}

				if (bFound == true) {
					//----- summaryに表示させる。
					preference.setSummary(strSummary);

					//----- 保存する 値が設定された時の処理なのでセットで行う
					final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// Saved under the alarm list OFF key, only for a value present in the list.
					prefs.edit().putString("Pref_ColorCode_AlarmList_Off", newValue_String).commit();
				}

				return true;
			}
		});

		//=====  [オプション～祝日ロケール] 日本かUSなどを選択
		{
			// Locale codes are compared as strings, ignoring case. The summary stays empty and no
			// value is set when the stored code is not in the array.
			ListPreference listpref_holidaylocale = (ListPreference) findPreference("pref_Option_HolidayLocale");
			String[] entries_array = context.getResources().getStringArray(R.array.pref_list_holidaylocale_entries);
			String[] values_array = context.getResources().getStringArray(R.array.pref_list_holidaylocale_values);
			String summary_work = "";
			for (int i = 0; i < values_array.length; i++) {
				if (pref_alarm_holidaylocale.equalsIgnoreCase(values_array[i])) {
					summary_work = entries_array[i];
					listpref_holidaylocale.setValue(values_array[i]);
					break;
				}
			}
			listpref_holidaylocale.setSummary(summary_work);
			listpref_holidaylocale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String newValue_String = (String)newValue;

					final SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

					final String pref_default_localecode = VoiceTimeSignalLib.getDefaultLocaleCode();
					String [] alarm_holidaylocale_Entries_List = context.getResources().getStringArray(R.array.pref_list_holidaylocale_entries);
					String [] alarm_holidaylocale_Values_List = context.getResources().getStringArray(R.array.pref_list_holidaylocale_values);

					String strSummary ="";
					// The saved code starts as the default locale code, so an unknown selection is
					// stored as that default while the summary is left empty.
					String alarm_holidaylocale_code = pref_default_localecode;
					for(int i=0; i<alarm_holidaylocale_Values_List.length; i++){
						if ( newValue_String.equalsIgnoreCase(alarm_holidaylocale_Values_List[i]) ){
							strSummary = alarm_holidaylocale_Entries_List[i];
							alarm_holidaylocale_code = newValue_String;
							break;
						}
					}

					preference.setSummary(strSummary);
					// Saved without a broadcast. ShowNationalHolidays reads this key directly each
					// time it runs, so the dialog always reflects the latest choice.
					prefs.edit().putString("Pref_Alarm_holidaylocale", alarm_holidaylocale_code).commit();

					return true;
				}
			});

		}

		//=====  [オプション～祝日表示] 設定画面に祝日を表示させる
		{
			// This screen item is used only as a button; its click opens the holiday dialog, and
			// returning true marks the click as handled.
			PreferenceScreen preferenceScreen_option_showholidays = (PreferenceScreen) findPreference("pref_Option_ShowHolidays");
			preferenceScreen_option_showholidays.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					//----- 祝日をダイアログで表示する。
					ShowNationalHolidays(context);

					return true;
				}
			});
		}

		//----- スイッチ類に対して、「バイブする」で振動データの出し分けを行う項目の制御をする。
		ChangeViewControlBySpeakCodeInSilentMode(pref_SpeakCodeInSilentMode);

	}

	//------------------------------------------------------------------------------------------
	// [ShowBatteryOptimizationSetting] 省電力化の除外設定をPreferenceに表示させる
	//------------------------------------------------------------------------------------------
	private void ShowBatteryOptimizationSummary(Context context) {
		//----- preferenceオブジェクトを取得する
		Preference preference_ShowBatteryOptimizationSetting = findPreference("pref_ShowBatteryOptimization");

		//----- 現在の設定を取得する
		int nStatus = VoiceTimeSignalLib.CheckIfIgnoringBatteryOptimizations(context);

		//----- 状態に応じたメッセージ(番号)を取得する
		int msgId = R.string.txt_Pref_ShowBatteryOptimization_Unknown;
		// Maps the library's status code: 0 selects the "No" text, 1 selects the "Yes" text, and
		// any other value keeps the "Unknown" text set above.
		switch (nStatus) {
			case 0:
				msgId = R.string.txt_Pref_ShowBatteryOptimization_No;
				break;
			case 1:
				msgId = R.string.txt_Pref_ShowBatteryOptimization_Yes;
				break;
			default:
				break;
		}

		//----- Summaryを表示する
		if (preference_ShowBatteryOptimizationSetting != null) {
			// The null check skips the update when the key is absent from the hierarchy. This runs
			// both at setup and from the activity-result callback.
			preference_ShowBatteryOptimizationSetting.setSummary(msgId);
		}

	}

	//------------------------------------------------------------------------------------------
	// スイッチ類に対して、「バイブする」で振動データの出し分けを行う項目の制御をする。
	//------------------------------------------------------------------------------------------
	private void ChangeViewControlBySpeakCodeInSilentMode(int newValue_Int){
		// Codes 1 and 3 disable the vibration checkbox and every other code enables it; for
		// example, code 0 or 2 leaves it usable. The test uses the value after any fallback
		// applied by the caller.
		CheckBoxPreference CheckBoxPreference_Pref_Vib_On_VibMode = (CheckBoxPreference) findPreference("pref_VibOnVibMode");
		if ( (newValue_Int == 1) || (newValue_Int == 3) ) {
			// Both branches tolerate a missing checkbox, so this can run before or without the key
			// in the XML.
			if ( CheckBoxPreference_Pref_Vib_On_VibMode != null ) {
				CheckBoxPreference_Pref_Vib_On_VibMode.setEnabled(false);
			}
		} else {
			if ( CheckBoxPreference_Pref_Vib_On_VibMode != null ) {
				CheckBoxPreference_Pref_Vib_On_VibMode.setEnabled(true);
			}
		}
	}

	//------------------------------------------------------------------------------------------
	// 祝日に関する表示
	//------------------------------------------------------------------------------------------
	private void ShowNationalHolidays(Context context) {
		final String AppTitle = context.getString(R.string.txt_option_dialogtitle_showholidays);
		final String Txt_OK = context.getString(R.string.txt_Ok);

		// Set type passed to Holidays.HolidayList: 0 when the locale code is "JP" and 1 for every
		// other code.
		final int holiday_set_type_japan = 0;
		final int holiday_set_type_master = 1;

		List<Calendar> holiday_list_currentyear;
		List<Calendar> holiday_list_nextyear;

		String dialog_holiday_str = "";
		List<String> holiday_list_currentyear_name = new ArrayList<String>();
		List<String> holiday_list_nextyear_name = new ArrayList<String>();

		// The current year comes from the device clock in the default time zone.
		Calendar workcalendar = Calendar.getInstance();
		Date dateNow = new Date();
		workcalendar.setTime(dateNow);

		final int currentyear = workcalendar.get(Calendar.YEAR);
		// The next year is simply the current year plus one, so the dialog always covers two
		// consecutive calendar years.
		final int nextyear = currentyear + 1;

		{
			//----- プレファレンスよりロケールコードを取得する。（ロケールコードは JP/US/CA など内部で使い分けをしているコードで、地域言語を識別する値として使用している。）
			final String pref_default_localecode = VoiceTimeSignalLib.getDefaultLocaleCode();
			// Reads the locale through mContext rather than the context argument; from the click
			// listener both refer to the same activity.
			final SharedPreferences prefs = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
			String pref_holiday_locale_code = prefs.getString("Pref_Alarm_holidaylocale", pref_default_localecode);

			// Cleared before HolidayList receives them. Names are later read from these lists by
			// the same index as the returned dates, so name i must belong to date i.
			holiday_list_currentyear_name.clear();
			holiday_list_nextyear_name.clear();

			//----- 今年と次の年の祝日リストを取得する。
			if ( pref_holiday_locale_code.equalsIgnoreCase("JP") ) {
				holiday_list_currentyear = Holidays.HolidayList(context, holiday_set_type_japan, currentyear, holiday_list_currentyear_name);
				holiday_list_nextyear = Holidays.HolidayList(context, holiday_set_type_japan, nextyear, holiday_list_nextyear_name);
			} else {
				holiday_list_currentyear = Holidays.HolidayList(context, holiday_set_type_master, currentyear, holiday_list_currentyear_name);
				holiday_list_nextyear = Holidays.HolidayList(context, holiday_set_type_master, nextyear, holiday_list_nextyear_name);
			}

			//----- 今年の祝日名称のみを表示するように加工。
			{
				String tmp_year_str = "";
				for (int i = 0; i < holiday_list_currentyear.size(); i++) {
					Calendar work_calendarela = holiday_list_currentyear.get(i);
					// Calendar.MONTH is zero-based, hence the +1, and Locale.US keeps the digits
					// ASCII whatever the device locale. For example, month index 0 and day 5 give
					// "/01/05" after the year.
					tmp_year_str = String.format(Locale.US, "%04d/%02d/%02d", work_calendarela.get(Calendar.YEAR), work_calendarela.get(Calendar.MONTH) + 1, work_calendarela.get(Calendar.DAY_OF_MONTH));
					tmp_year_str = tmp_year_str + " " + holiday_list_currentyear_name.get(i) + "\n";
					dialog_holiday_str = dialog_holiday_str + tmp_year_str;
				}
			}

			// A dashed line separates this year's holidays from next year's.
			dialog_holiday_str = dialog_holiday_str + "--------------------------------------------------\n";

			//----- 次の年の祝日名称のみを表示するように加工。
			{
				String tmp_year_str = "";
				for (int i = 0; i < holiday_list_nextyear.size(); i++) {
					Calendar work_calendarela = holiday_list_nextyear.get(i);
					tmp_year_str = String.format(Locale.US, "%04d/%02d/%02d", work_calendarela.get(Calendar.YEAR), work_calendarela.get(Calendar.MONTH) + 1, work_calendarela.get(Calendar.DAY_OF_MONTH));
					tmp_year_str = tmp_year_str + " " + holiday_list_nextyear_name.get(i) + "\n";
					dialog_holiday_str = dialog_holiday_str + tmp_year_str;
				}
			}

		}

		//----- スクロール可能な、テキスト表示させる View を生成する。
		TextView textview = new TextView(context);
		// Text size is given in dp so it scales with screen density.
		textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
		textview.setText(dialog_holiday_str);

		// The text is wrapped in a ScrollView so a long two-year list can scroll inside the
		// dialog.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(textview);
		// setPadding takes pixel values, so this padding does not scale with density.
		scrollView.setPadding(10, 5, 10, 5);
		scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // 外に重ねる

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(AppTitle);
		builder.setView(scrollView);

		// The OK handler is empty; AlertDialog dismisses itself after any of its buttons is
		// clicked.
		builder.setPositiveButton(Txt_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Lets the back key or a touch outside close the dialog as well.
		builder.setCancelable(true); // 「戻る」キーをキャンセルと同一視する
		builder.create().show();
	}

	//------------------------------------------------------------------------------------------
	// 設定変更を音声読み上げエンジンに通知する。
	//------------------------------------------------------------------------------------------
	private void SendSettingChangeEvent(Context context, String strPrefType) {
		//----- インテントの作成
		Intent intent = new Intent();
		// setPackage restricts delivery to receivers in this app's own package.
		intent.setPackage(context.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
		// The extra carries the key that changed, for example "Pref_TimeFormat", which is the same
		// string written to the store.
		intent.putExtra("PARAM_SETTING_NAME", strPrefType);
		context.sendBroadcast(intent);
	}

	//------------------------------------------------------------------------------------------
	// [情報提供]メッセージ処理取得中のスピニングをMainActivityで終了させる為のイベント送信
	//------------------------------------------------------------------------------------------
	private void SendFinishWaitSpinnerIntent() {
		//----- インテントの作成
		Intent intent = new Intent();
		// Uses the same package restriction and depends on mContext; it is sent each time
		// onCreateView builds the view.
		intent.setPackage(mContext.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		mContext.sendBroadcast(intent);
	}

	//------------------------------------------------------------------------------------------
	// 未使用(空実装) ダミー関数
	//------------------------------------------------------------------------------------------
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}
}
