/*
 * Builds the voice time signal settings screen in one pass. CreatePreferenceProc reads each stored
 * value from the private "VoiceTimeSignal_Pref" store, clamps it or maps it to a list entry, and
 * shows it as the matching widget's checked state, value or summary. It then attaches a listener
 * to the widget. Each listener writes the new value back to the same store with commit; most then
 * call SendSettingChangeEvent with the key, and the time-signal listeners also stop any running
 * sound test. The method ends by setting control states for the silent-mode choice and refreshing
 * every preference display, so each widget key it looks up must exist in the loaded preference
 * hierarchy.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Gravity;

/**
 * Settings activity of the voice time signal. Reads the saved preferences
 * and wires up the preference screen widgets and their change listeners.
 */
@SuppressWarnings("deprecation")
public class VoiceTimeSignalSettings extends PreferenceActivity {
	// アラーム停止時の時刻案内でセットする音量
	private int mSpeakTimeAsSetVolume;
	// コンテキスト
	private Context mContext = null;
	// 選択されている音源コード
	private int mSelectedSoundCode = -1;
	// 時報の余韻設定
	private int mVoiceTimeSignalTail = 3;
	// 「ちょうど」の音声を発声するか
	private boolean mbSpeakChoudoVoice = true;
	// 報時音を連続して鳴らす回数
	private int mTimeSignalSoundCount = 1;
	// 時報の3秒前から鳴らすか
	private boolean mbVoiceTimeSignalPre3Sec = false;
	// 時報時に拡張LEDを点灯させるか
	private boolean mbVoiceTimeSignalLed = true;
	// 時報時に拡張LEDを点灯させる色
	private int mVoiceTimeSignalLedColor = 2;
	// 時報時にスクリーンを強制点灯させるか
	private boolean mbVoiceTimeSignalScrTurnOn = false;
	// 時報時に時刻表示させるか
	private int mVoiceTimeSignalShowClock = 1;
	// 30分の時報時に音声案内を行うか
	private boolean mbTimeSignalSpeakHalfHour = false;
	// 選択されている30分の時報音源コード
	private int mSelectedSoundCode_30 = -1;
	// 30分の時報音を個別に指定するかどうか
	private boolean mbTimeSignalSpecify30minSound = false;
	// 毎時30分発音に対応させるか
	private boolean mb30Pronunciation = false;
	// 30分の時報時に拡張LEDを点灯させるか
	private boolean mbVoiceTimeSignalLed_30 = true;
	// 30分の時報時に拡張LEDを点灯させる色
	private int mVoiceTimeSignalLedColor_30 = 6;
	// 30分の時報時にスクリーンを強制点灯させるか
	private boolean mbVoiceTimeSignalScrTurnOn_30 = false;
	// 30分の時報時に時刻表示させるか
	private int mVoiceTimeSignalShowClock_30 = 1;
	// [アラーム][タイマー]利用するオーディオストリームタイプ
	private int mAlarmStreamType = 0;

	// Preference生成
	private void CreatePreferenceProc(Context context) {
		// A final copy of the parameter, so the anonymous listeners below can capture it. It and
		// mContext refer to the same object: listeners use fcontext to reopen the store and
		// mContext for the sound-selection and display-refresh calls.
		final Context fcontext = context;
		// Set before any widget is wired, because the click listeners and the closing refresh
		// calls read mContext rather than the parameter.
		this.mContext = context;

		// 設定を保存しているセットを取得
		SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		// Preferenceの読み込み
		this.mSelectedSoundCode = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Sound", 0);
		// The second argument of each getter is the value returned when the key has never been
		// written. For example, the tail falls back to 3 and the LED colors to 2 and 6, the same
		// as the field initializers. The sound codes read above and below fall back to 0 and 1,
		// while the fields start at -1.
		this.mVoiceTimeSignalTail = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Tail", 3);
		this.mbSpeakChoudoVoice = VoiceTimeSignalPref.getBoolean("Pref_SpeakChoudoVoice", true);
		this.mTimeSignalSoundCount = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SoundCount", 1);
		this.mbVoiceTimeSignalPre3Sec = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Pre3Sec", false);
		this.mbVoiceTimeSignalLed = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led", true);
		this.mVoiceTimeSignalLedColor = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor", 2);
		this.mbVoiceTimeSignalScrTurnOn = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn", false);
		this.mVoiceTimeSignalShowClock = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock", 1);
		this.mbTimeSignalSpeakHalfHour = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_SpeakHalfHour", false);
		this.mbTimeSignalSpecify30minSound = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Specify30minsound", false);
		this.mSelectedSoundCode_30 = VoiceTimeSignalPref.getInt("Pref_TimeSignal_30minsound", 1);
		this.mb30Pronunciation = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_30pronunciation", false);
		this.mbVoiceTimeSignalLed_30 = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led30", true);
		this.mVoiceTimeSignalLedColor_30 = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor30", 6);
		this.mbVoiceTimeSignalScrTurnOn_30 = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn30", false);
		this.mVoiceTimeSignalShowClock_30 = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock30", 1);
		// Locals like this one only set up widgets and are not kept after the method returns. The
		// fields above are kept, and listeners read and update some of them.
		boolean bTimeSignalVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_VolumeControl", false);
		// The music stream maximum is both the default volume when none is stored and the upper
		// bound for stored volumes. Raising a result below 1 to 1 keeps that default at least 1;
		// for example, a result of 0 gives a default volume of 1.
		int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
		if (iMaxVolume < 1) iMaxVolume = 1;
		int iTimeSignalSetVolume = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_SetVolume", iMaxVolume );
		// A stored volume above the current maximum is lowered to it: a saved 20 with a maximum of
		// 15 becomes 15. Smaller stored values pass through unchanged.
		if (iMaxVolume > 0 && iTimeSignalSetVolume > iMaxVolume) {
			iTimeSignalSetVolume = iMaxVolume;
		}
		boolean bTimeSignalStopByScreenOnOff = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_StopByScreenOnOff", false);
		int iSpeakTimeAtScreenOnTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Tail", 1);
		boolean bSpeakTimeVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_VolumeControl", false);
		int iSpeakTimeSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_SetVolume", iMaxVolume );
		// Same upper bound for the screen-on announcement volume, with the same stream maximum as
		// its default.
		if (iMaxVolume > 0 && iSpeakTimeSetVolume > iMaxVolume) {
			iSpeakTimeSetVolume = iMaxVolume;
		}
		boolean bSpeakTimeShowClock = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_ShowClock", false);
		// Defaults to 12. It is later compared with the numeric values of the time-format list to
		// pick the summary.
		int iTimeFormat = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12);
		// Display time in seconds and transparency in percent are read raw here. They are clamped
		// to 1–30 and 0–99 where their seekbars are set up.
		int iShowClockTime = VoiceTimeSignalPref.getInt("Pref_ShowClock_Time", 5);
		int iShowClockTransparency = VoiceTimeSignalPref.getInt("Pref_ShowClock_Transparency", 0);
		int iSpeakCodeInSilentMode = VoiceTimeSignalPref.getInt("Pref_SpeakCodeInSilentMode", 0);
		boolean bVibOnVibMode = VoiceTimeSignalPref.getBoolean("Pref_Vib_On_VibMode", true);
		boolean bSpeakWhileUsingPhone = VoiceTimeSignalPref.getBoolean("Pref_SpeakWhileUsingPhone", false);
		int iZeroPronunciation = VoiceTimeSignalPref.getInt("Pref_ZeroPronunciation", 0);
		int iAudioFocus = VoiceTimeSignalPref.getInt("Pref_AudioFocus", 0);
		// Colors are stored as strings and turned into int codes below. A stored string can
		// therefore match a list entry written with a different letter case.
		String strColor_TimerScheduleList_On = VoiceTimeSignalPref.getString("Pref_ColorCode_TimerScheduleList_On", "#FFFFFFFF");
		String strColor_TimerScheduleList_Off = VoiceTimeSignalPref.getString("Pref_ColorCode_TimerScheduleList_Off", "#FF888888");
		String strColor_AlarmList_On = VoiceTimeSignalPref.getString("Pref_ColorCode_AlarmList_On", "#FFFFFFFF");
		String strColor_AlarmList_Off = VoiceTimeSignalPref.getString("Pref_ColorCode_AlarmList_Off", "#FF888888");
		String strDefaultLocale = VoiceTimeSignalLib.getDefaultLocaleCode();
		// When no holiday locale was ever saved, the device's default locale code is the value
		// matched against the locale list.
		String strLocale = VoiceTimeSignalPref.getString( "Pref_Alarm_holidaylocale", strDefaultLocale );
		// -1 means the key was never written. Only 1 and 0 count as explicit choices.
		int iForegroundService = VoiceTimeSignalPref.getInt("Pref_ForegroundService", -1);
		// 未設定の場合はAPIレベルに応じて既定値を決める
		if (iForegroundService != 1 && iForegroundService != 0) {
			// A missing or out-of-range value becomes 1 on API level 21 and above and 0 below it.
			// This default is only shown in the checkbox; it is not written back until the user
			// toggles it.
			if (Build.VERSION.SDK_INT >= 21) {
				iForegroundService = 1;
			} else {
				iForegroundService = 0;
			}
		}

		// Preferenceを変換
		int iColor_TimerScheduleList_On = VoiceTimeSignalLib.ConvertColorStringToCode(strColor_TimerScheduleList_On, 0xffffffff);
		// Each conversion gets the same code as that key's default string, white for the "on"
		// colors and grey for the "off" colors.
		int iColor_TimerScheduleList_Off = VoiceTimeSignalLib.ConvertColorStringToCode(strColor_TimerScheduleList_Off, 0xff888888);
		int iColor_AlarmList_On = VoiceTimeSignalLib.ConvertColorStringToCode(strColor_AlarmList_On, 0xffffffff);
		int iColor_AlarmList_Off = VoiceTimeSignalLib.ConvertColorStringToCode(strColor_AlarmList_Off, 0xff888888);

		// 時報音セットの選択を行う
		PreferenceScreen ps_TimeSignalSound = (PreferenceScreen)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_Sound");
		// Entries hold the display labels and values hold the numeric codes, paired by index.
		String[] entries = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
		String[] values = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);
		int i = 0;
		String strSummary = "";
		// Finds the index whose value parses to the selected code and takes the label at that
		// index. Every value must be an integer string, or Integer.parseInt throws. If nothing
		// matches, the summary stays empty.
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == this.mSelectedSoundCode ) {
				strSummary = entries[i];
				break;
			}
		}
		// Only the label is set here. The choice itself is made in a separate activity, so this
		// screen holds no list value for it.
		ps_TimeSignalSound.setSummary(strSummary);
		// The listener reads mSelectedSoundCode when the click happens, not at setup, so a later
		// change to the field is passed on. It calls StartSoundSelectActivity with code 1, and
		// returning true marks the click as handled.
		ps_TimeSignalSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// 音源選択アクティビティを表示する
				StartSoundSelectActivity(mContext, 1, mSelectedSoundCode);
				return true;
			}
		});

		// 30分の時報音での音声案内を行うかの選択を行う
		final CheckBoxPreference cb_TimeSignalSpeakHalfHour = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_SpeakHalfHour");
		// The initial state comes from the value read from the store, not from the checkbox's own
		// persisted state.
		cb_TimeSignalSpeakHalfHour.setChecked( this.mbTimeSignalSpeakHalfHour );
		cb_TimeSignalSpeakHalfHour.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// A checkbox change delivers a Boolean; unboxing a null here would throw.
				boolean bFlag = (Boolean)newValue;
				// The field is updated first, so it already holds the new flag when
				// ChangeTimeSignal30MinPreferenceDisplay is called below.
				mbTimeSignalSpeakHalfHour = bFlag;
				// commit writes synchronously, so the new value is stored before the change event
				// is sent.
				VoiceTimeSignalPref.edit().putBoolean("Pref_TimeSignal_SpeakHalfHour", bFlag).commit();
				SendSettingChangeEvent(fcontext, "Pref_TimeSignal_SpeakHalfHour");
				// Stops a sound test started before the change, so it does not keep playing with
				// the old setting.
				SendStopTimeSignalSoundTest();
				ChangeTimeSignal30MinPreferenceDisplay(mContext);
				// Returning true lets the checkbox apply the new checked state itself.
				return true;
			}
		});

		// 30分の時報音を個別に指定するかどうかを選択を行う
		final CheckBoxPreference cb_TimeSignalSpecify30minSound = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_Specify30minSound");
		// Initial state comes from the flag read at setup.
		cb_TimeSignalSpecify30minSound.setChecked( this.mbTimeSignalSpecify30minSound );
		cb_TimeSignalSpecify30minSound.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				boolean bFlag = (Boolean)newValue;
				mbTimeSignalSpecify30minSound = bFlag;
				// The key, with a lowercase "s" in "minsound", must match the key read at setup,
				// or the saved flag would not be found again.
				VoiceTimeSignalPref.edit().putBoolean("Pref_TimeSignal_Specify30minsound", bFlag).commit();
				SendSettingChangeEvent(fcontext, "Pref_TimeSignal_Specify30minsound");
				SendStopTimeSignalSoundTest();
				// Refreshes the half-hour controls after the store and the field both hold the new
				// flag.
				ChangeTimeSignal30MinPreferenceDisplay(mContext);
				return true;
			}
		});
		// 30分の時報セットの選択を行う
		PreferenceScreen lp_TimeSignal30minSound = (PreferenceScreen)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_30minSound");
		// Same label lookup as for the hourly sound, using the same arrays but the half-hour code.
		entries = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);
		strSummary = "";
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == this.mSelectedSoundCode_30 ) {
				strSummary = entries[i];
				break;
			}
		}
		lp_TimeSignal30minSound.setSummary(strSummary);
		// Works like the hourly sound listener but passes code 4 and mSelectedSoundCode_30, read
		// when the click happens.
		lp_TimeSignal30minSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// 音源選択アクティビティを表示する
				StartSoundSelectActivity(mContext, 4, mSelectedSoundCode_30);
				return true;
			}
		});

		// 音量をタイムシグナルの設定値に合わせるかどうかが変更された時に呼ばれるリスナを登録する
		final CheckBoxPreference cb_TimeSignalVolumeControl = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_VolumeControl");
		// This flag has no field; the listener only stores it and notifies.
		cb_TimeSignalVolumeControl.setChecked( bTimeSignalVolumeControl );
		cb_TimeSignalVolumeControl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// Saved before the event is sent, so the new value is already in the store when
				// the event goes out.
				VoiceTimeSignalPref.edit().putBoolean("Pref_TimeSignal_VolumeControl", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_TimeSignal_VolumeControl");

				// 音声を停止する
				SendStopTimeSignalSoundTest();

				return true;
			}
		});

		// 時報の時のメディア音量のセットを行う
		SeekBarPreference sb_TimeSignalSetVolume = (SeekBarPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_SetVolume");
		// The maximum is queried again without the raise to 1. A result of 0 or less disables the
		// volume bar instead of giving it a range.
		int iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
		if (iVolumeMax <= 0) {
			sb_TimeSignalSetVolume.setEnabled(false);
		} else {
			// The bar's top is the stream maximum. The stored value was already lowered to
			// iMaxVolume above.
			sb_TimeSignalSetVolume.setMax( iVolumeMax );
		}
		String strTimeSignalSetVolume = Integer.toString( iTimeSignalSetVolume );
		// The summary is the plain number; for example, a volume of 7 shows "7".
		sb_TimeSignalSetVolume.setSummary( strTimeSignalSetVolume );
		sb_TimeSignalSetVolume.setPersistent( true );
		// The stored volume, after the upper bound was applied, is passed to setDefault.
		sb_TimeSignalSetVolume.setDefault( iTimeSignalSetVolume );
		// newValue is cast to Integer. The listener rewrites the summary itself so it follows each
		// change.
		sb_TimeSignalSetVolume.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SeekBarの値を取得する
				int iTimeSignalSetVolume = (Integer)newValue;

				// 値をサマリとして設定する
				String strTimeSignalSetVolume = Integer.toString ( iTimeSignalSetVolume );
				((SeekBarPreference)preference).setSummary( strTimeSignalSetVolume );

				// 変更された値をSharedPreferenceに保存
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// Stored under the same key read at setup.
				VoiceTimeSignalPref.edit().putInt("Pref_TimeSignal_SetVolume", iTimeSignalSetVolume).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_TimeSignal_SetVolume");

				// 音声を停止する
				SendStopTimeSignalSoundTest();

				// Returning true accepts the new bar value.
				return true;
			}
		});

		// スクリーンのオン・オフで時報を停止させるかどうかが変更された時に呼ばれるリスナを登録する
		final CheckBoxPreference cb_TimeSignalStopByScreenOnOff = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_StopByScreenOnOff");
		// Initial state from the stored flag, which defaults to false.
		cb_TimeSignalStopByScreenOnOff.setChecked( bTimeSignalStopByScreenOnOff );
		cb_TimeSignalStopByScreenOnOff.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// Only the store is updated; there is no field for this flag.
				VoiceTimeSignalPref.edit().putBoolean( "Pref_TimeSignal_StopByScreenOnOff", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_TimeSignal_StopByScreenOnOff");

				// 音声を停止する
				SendStopTimeSignalSoundTest();

				// Returning true accepts the new checked state.
				return true;
			}
		});

		// スクリーンオン時の時刻案内の余韻設定
		ListPreference lp_SpeakTimeTail = (ListPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtScreenOn_Tail");
		strSummary = "";
		// The tail list pairs label entries with numeric values by index, in the same way as the
		// sound arrays.
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iSpeakTimeAtScreenOnTail ) {
				strSummary = entries[i];
				// On a match the row becomes both the default and the current value, so the dialog
				// opens on it. If the stored tail matches no value, none of these calls runs: the
				// list has no selection and the summary stays empty.
				lp_SpeakTimeTail.setDefaultValue(values[i]);
				lp_SpeakTimeTail.setValue(values[i]);
				lp_SpeakTimeTail.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeTail.setSummary( strSummary );
		lp_SpeakTimeTail.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// Fallback used when newValue matches no list value. The stored tail becomes 1,
				// the same default used when reading; for example, a value with no matching row
				// stores 1 and sets an empty summary.
				int iSpeakTimeTail = 1;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
				// Values are compared as integers, so two strings such as "03" and "3" would both
				// match the value 3.
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iSpeakTimeTail = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Tail", iSpeakTimeTail).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Tail");

				// Returning true lets the list keep the chosen row.
				return true;
			}
		});

		// 音声再生時に音量を設定値に合わせるかどうかが変更された時に呼ばれるリスナを登録する
		final CheckBoxPreference cb_SpeakTimeVolumeControl = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtScreenOn_VolumeControl");
		// Initial state from the stored flag. This listener and the other screen-on listeners
		// below do not stop a sound test.
		cb_SpeakTimeVolumeControl.setChecked( bSpeakTimeVolumeControl );
		cb_SpeakTimeVolumeControl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// Saved synchronously before the change event.
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTime_VolumeControl", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_VolumeControl");

				return true;
			}
		});

		// 音声再生時にセットする音量を設定する
		SeekBarPreference sb_SpeakTimeSetVolume = (SeekBarPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtScreenOn_SetVolume");
		// Uses the maximum queried for the time-signal bar above, so both volume bars are disabled
		// together when it is 0 or less.
		if (iVolumeMax <= 0) {
			sb_SpeakTimeSetVolume.setEnabled(false);
		} else {
			sb_SpeakTimeSetVolume.setMax( iVolumeMax );
		}
		// The summary shows the stored volume after the upper bound was applied.
		String strSpeakTimeSetVolume =Integer.toString(  iSpeakTimeSetVolume );
		sb_SpeakTimeSetVolume.setSummary( strSpeakTimeSetVolume );
		sb_SpeakTimeSetVolume.setPersistent( true );
		// Starting value for the announcement volume bar.
		sb_SpeakTimeSetVolume.setDefault( iSpeakTimeSetVolume );
		sb_SpeakTimeSetVolume.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SeekBarの値を取得する
				int iSpeakTimeSetVolume = (Integer)newValue;

				// 値をサマリとして設定する
				String strSpeakTimeSetVolume = Integer.toString ( iSpeakTimeSetVolume );
				((SeekBarPreference)preference).setSummary( strSpeakTimeSetVolume );

				// 変更された値をSharedPreferenceに保存
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// The value is written without clamping; its range depends only on the bar's
				// maximum set above.
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_SetVolume", iSpeakTimeSetVolume).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_SetVolume");

				// Returning true accepts the change.
				return true;
			}
		});

		// 時刻案内時に時刻表示を行うかどうかが変更された時に呼ばれるリスナを登録する
		final CheckBoxPreference cb_SpeakTimeShowClock = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtScreenOn_ShowClock");
		// Initial state from the stored flag, which defaults to false.
		cb_SpeakTimeShowClock.setChecked( bSpeakTimeShowClock );
		cb_SpeakTimeShowClock.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// Saved under the key read at setup.
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTime_ShowClock", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_ShowClock");

				return true;
			}
		});

		// 時刻表示(12時間 or 24時間)
		ListPreference lp_TimeFormat = (ListPreference)((PreferenceActivity)context).findPreference("pref_TimeFormat");
		// The time format list is matched by integer value, in the same way as the tail list.
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Values);
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iTimeFormat ) {
				strSummary = entries[i];
				// Marks the matching row as default and current. Nothing is selected if the stored
				// format matches no value.
				lp_TimeFormat.setDefaultValue(values[i]);
				lp_TimeFormat.setValue(values[i]);
				lp_TimeFormat.setPersistent(true);
				break;
			}
		}
		lp_TimeFormat.setSummary( strSummary );
		lp_TimeFormat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// Fallback of 12 when newValue matches no list value, the same as the default used
				// when reading.
				int iTimeFormat = 12;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_TimeFormat_Entries);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_TimeFormat_Values);
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iTimeFormat = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_TimeFormat", iTimeFormat).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_TimeFormat");

				return true;
			}
		});

		// タイマー・報時などスケジュール一覧表示時の配色の設定(有効・文字色)
		ListPreference lp_ColorCode_TimerScheduleList_On = (ListPreference)((PreferenceActivity)context).findPreference("pref_DisplayColor_TimerScheduleList_On");
		strSummary = "";
		// All four color lists share these entry and value arrays.
		entries = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for (i=0;i<values.length;i++) {
			// Each list value is converted with the white fallback and compared as an int code
			// with the stored color. The match therefore does not depend on how the strings are
			// written.
			int iColorValue = VoiceTimeSignalLib.ConvertColorStringToCode(values[i].toString(), 0xffffffff);
			if (iColorValue == iColor_TimerScheduleList_On) {
				strSummary = entries[i];
	        	// The matching row becomes both the default and the current value of the list.
	        	lp_ColorCode_TimerScheduleList_On.setDefaultValue(values[i]);
	        	lp_ColorCode_TimerScheduleList_On.setValue(values[i]);
	        	lp_ColorCode_TimerScheduleList_On.setPersistent(true);
	            break;
			}
        }
		lp_ColorCode_TimerScheduleList_On.setSummary( strSummary );
		lp_ColorCode_TimerScheduleList_On.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				String strNewValue = newValue.toString();

				// The listener compares strings ignoring case only; it does not convert them to
				// codes as the setup loop does.
				String strSummary = "";
				String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
				String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
				boolean bFound = false;
				for (int i=0;i<lvalues.length;i++) {
					if (strNewValue.equalsIgnoreCase( lvalues[i].toString() ) ) {
						strSummary = lentries[i];
						bFound = true;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}
				// Only a matching value updates the summary and the store. The listener returns
				// true in both cases.
				if (bFound) {
					// サマリにセット
					((ListPreference)preference).setSummary( strSummary );
					// 変更された値をSharedPreferenceに保存
					SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// The color string is stored as chosen. The color listeners send no change
					// event.
					VoiceTimeSignalPref.edit().putString( "Pref_ColorCode_TimerScheduleList_On", strNewValue ).commit();
				}
				return true;
			}
		});
		ListPreference lp_ColorCode_TimerScheduleList_Off = (ListPreference)((PreferenceActivity)context).findPreference("pref_DisplayColor_TimerScheduleList_Off");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for (i=0;i<values.length;i++) {
			// "Off" colors use the grey fallback when list values are converted.
			int iColorValue = VoiceTimeSignalLib.ConvertColorStringToCode(values[i].toString(), 0xff888888);
			if (iColorValue == iColor_TimerScheduleList_Off) {
				strSummary = entries[i];
				lp_ColorCode_TimerScheduleList_Off.setDefaultValue(values[i]);
				lp_ColorCode_TimerScheduleList_Off.setValue(values[i]);
				lp_ColorCode_TimerScheduleList_Off.setPersistent(true);
	            break;
			}
        }
		lp_ColorCode_TimerScheduleList_Off.setSummary( strSummary );
		lp_ColorCode_TimerScheduleList_Off.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				String strNewValue = newValue.toString();

				String strSummary = "";
				String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
				String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
				boolean bFound = false;
				for (int i=0;i<lvalues.length;i++) {
					if (strNewValue.equalsIgnoreCase( lvalues[i].toString() ) ) {
						strSummary = lentries[i];
						bFound = true;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}
				if (bFound) {
					// サマリにセット
					((ListPreference)preference).setSummary( strSummary );
					// 変更された値をSharedPreferenceに保存
					SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// Stored under the key read at setup for the "off" timer list color.
					VoiceTimeSignalPref.edit().putString( "Pref_ColorCode_TimerScheduleList_Off", strNewValue ).commit();
				}
				return true;
			}
		});

		// アラーム一覧表示時の配色の設定(有効・文字色)
		ListPreference lp_ColorCode_AlarmList_On = (ListPreference)((PreferenceActivity)context).findPreference("pref_DisplayColor_AlarmList_On");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for (i=0;i<values.length;i++) {
			// Alarm list "on" color, matched in the same way with the white fallback.
			int iColorValue = VoiceTimeSignalLib.ConvertColorStringToCode(values[i].toString(), 0xffffffff);
			if (iColorValue == iColor_AlarmList_On) {
				strSummary = entries[i];
				lp_ColorCode_AlarmList_On.setDefaultValue(values[i]);
				lp_ColorCode_AlarmList_On.setValue(values[i]);
				lp_ColorCode_AlarmList_On.setPersistent(true);
	            break;
			}
        }
		lp_ColorCode_AlarmList_On.setSummary( strSummary );
		lp_ColorCode_AlarmList_On.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				String strNewValue = newValue.toString();

				String strSummary = "";
				String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
				String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
				boolean bFound = false;
				for (int i=0;i<lvalues.length;i++) {
					if (strNewValue.equalsIgnoreCase( lvalues[i].toString() ) ) {
						strSummary = lentries[i];
						bFound = true;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}
				if (bFound) {
					// サマリにセット
					((ListPreference)preference).setSummary( strSummary );
					// 変更された値をSharedPreferenceに保存
					SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// Stored under the key read at setup for the alarm "on" color.
					VoiceTimeSignalPref.edit().putString( "Pref_ColorCode_AlarmList_On", strNewValue).commit();
				}
				return true;
			}
		});
		ListPreference lp_ColorCode_AlarmList_Off = (ListPreference)((PreferenceActivity)context).findPreference("pref_DisplayColor_AlarmList_Off");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for (i=0;i<values.length;i++) {
			// Alarm list "off" color, matched with the grey fallback.
			int iColorValue = VoiceTimeSignalLib.ConvertColorStringToCode(values[i].toString(), 0xff888888);
			if (iColorValue == iColor_AlarmList_Off) {
				strSummary = entries[i];
				lp_ColorCode_AlarmList_Off.setDefaultValue(values[i]);
				lp_ColorCode_AlarmList_Off.setValue(values[i]);
				lp_ColorCode_AlarmList_Off.setPersistent(true);
	            break;
			}
        }
		lp_ColorCode_AlarmList_Off.setSummary( strSummary );
		lp_ColorCode_AlarmList_Off.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				String strNewValue = newValue.toString();

				String strSummary = "";
				String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
				String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
				boolean bFound = false;
				for (int i=0;i<lvalues.length;i++) {
					if (strNewValue.equalsIgnoreCase( lvalues[i].toString() ) ) {
						strSummary = lentries[i];
						bFound = true;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}
				if (bFound) {
					// サマリにセット
					((ListPreference)preference).setSummary( strSummary );
					// 変更された値をSharedPreferenceに保存
					SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					// Stored under the alarm "off" color key; no event follows.
					VoiceTimeSignalPref.edit().putString( "Pref_ColorCode_AlarmList_Off", strNewValue).commit();
				}
				return true;
			}
		});

		// マナーモード時の発音方法
		ListPreference lp_SpeakCodeInSilentMode = (ListPreference)((PreferenceActivity)context).findPreference("pref_SpeakCodeInSilentMode");
		strSummary = "";
		// This list pairs its values with a description array instead of an entries array, so the
		// summary shows description text.
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Desc);
		values = context.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Values);
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iSpeakCodeInSilentMode ) {
				strSummary = entries[i];
				lp_SpeakCodeInSilentMode.setDefaultValue(values[i]);
				lp_SpeakCodeInSilentMode.setValue(values[i]);
				lp_SpeakCodeInSilentMode.setPersistent(true);
				break;
			}
		}
		lp_SpeakCodeInSilentMode.setSummary( strSummary );
		lp_SpeakCodeInSilentMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// Fallback of 0 when newValue matches no list value, the same as the read default.
				int iSpeakCodeInSilentMode = 0;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Desc);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Values);
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						// This matched value, not newValue itself, is saved and later passed to
						// ChangeViewControlBySpeakCodeInSilentMode. An unmatched value therefore
						// falls back to 0 in both places.
						iSpeakCodeInSilentMode = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakCodeInSilentMode", iSpeakCodeInSilentMode).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakCodeInSilentMode");

				// 関連コントロールの有効、無効状態を変更する
				ChangeViewControlBySpeakCodeInSilentMode( iSpeakCodeInSilentMode );

				return true;
			}
		});

		// バイブモードの時にバイブさせるかのcheckboxの状態をPreferenceの状態と合わせる
		final CheckBoxPreference cb_VibOnVibMode = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VibOnVibMode");
		// Initial state from the stored flag, which defaults to true.
		cb_VibOnVibMode.setChecked( bVibOnVibMode );
		cb_VibOnVibMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// Only the store is updated; no sound test is stopped.
				VoiceTimeSignalPref.edit().putBoolean( "Pref_Vib_On_VibMode", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_Vib_On_VibMode");

				return true;
			}
		});

		// 電話に出ている時に音声を発声させるかのcheckboxの状態をPreferenceの状態と合わせる
		final CheckBoxPreference cb_SpeakWhileUsingPhone = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakWhileUsingPhone");
		// Initial state from the stored flag, which defaults to false.
		cb_SpeakWhileUsingPhone.setChecked( bSpeakWhileUsingPhone );
		cb_SpeakWhileUsingPhone.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// Saved synchronously before the change event.
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakWhileUsingPhone", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakWhileUsingPhone");

				return true;
			}
		});

		// ８時、０分、のようなときの発音方法
		ListPreference lp_ZeroPronunciation = (ListPreference)((PreferenceActivity)context).findPreference("pref_ZeroPronunciation");
		strSummary = "";
		// The zero-pronunciation list is matched by integer value in the same way as the other
		// numeric lists.
		entries = context.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Values);
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iZeroPronunciation ) {
				strSummary = entries[i];
				lp_ZeroPronunciation.setDefaultValue(values[i]);
				lp_ZeroPronunciation.setValue(values[i]);
				lp_ZeroPronunciation.setPersistent(true);
				break;
			}
		}
		lp_ZeroPronunciation.setSummary( strSummary );
		lp_ZeroPronunciation.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// Fallback of 0 when newValue matches no list value.
				int iZeroPronunciation = 0;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Entries);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Values);
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iZeroPronunciation = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_ZeroPronunciation", iZeroPronunciation).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_ZeroPronunciation");

				return true;
			}
		});
		// 日本語を設定している時のみ動作する
		if (VoiceTimeSignalLib.isDefaultLocaleJapan() == false) {
			// The list is still filled and given a listener, but it is disabled when the default
			// locale is not Japanese. Its stored value is left as it is.
			lp_ZeroPronunciation.setEnabled(false);
		}

		// 時刻表示を行う場合の表示時間の設定(初期値は5秒)
		StepSeekBarPreference sb_ShowClock_Time = (StepSeekBarPreference)((PreferenceActivity)context).findPreference("pref_ShowClock_Time");
		// The bar runs from 1 to 30 seconds, and the stored value is clamped into that range: 0
		// becomes 1 and 45 becomes 30.
		sb_ShowClock_Time.setMin( 1 );
		sb_ShowClock_Time.setMax( 30 );
		if (iShowClockTime < 1) {
			iShowClockTime = 1;
		} else if (iShowClockTime > 30) {
			iShowClockTime = 30;
		}
		String strShowClockTime = Integer.toString ( iShowClockTime );
		// The summary is the number followed by the seconds unit string; for example, a time of 5
		// shows 5 followed by that unit.
		strSummary = strShowClockTime + getString( R.string.txt_Unit_Second );
		sb_ShowClock_Time.setSummary( strSummary );
		sb_ShowClock_Time.setPersistent( true );
		sb_ShowClock_Time.setDefault( iShowClockTime );
		sb_ShowClock_Time.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SeekBarの値を取得する
				int iShowClockTime = (Integer)newValue;
				// 入力値チェック
				if (iShowClockTime < 1) {
					// The listener clamps again, so a value outside 1–30 coming from the bar is
					// saved at the nearer bound.
					iShowClockTime = 1;
				} else if (iShowClockTime > 30) {
					iShowClockTime = 30;
				}
				String strSummary = Integer.toString ( iShowClockTime ) + getString( R.string.txt_Unit_Second );
				((StepSeekBarPreference)preference).setSummary( strSummary );

				// 変更された値をSharedPreferenceに保存
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// Stores the clamped value, so the range read back at setup is already valid.
				VoiceTimeSignalPref.edit().putInt( "Pref_ShowClock_Time", iShowClockTime).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_ShowClock_Time");

				return true;
			}
		});

		// 時刻表示をするときの背景部分の透明度の設定
		StepSeekBarPreference sb_ShowClock_Transparency = (StepSeekBarPreference)((PreferenceActivity)context).findPreference("pref_ShowClock_Transparency");
		// The bar runs from 0 to 99 percent.
		sb_ShowClock_Transparency.setMin( 0 );
		sb_ShowClock_Transparency.setMax( 99 );
		if (iShowClockTransparency < 0) {
			// Clamped like the display time: -5 becomes 0 and 120 becomes 99.
			iShowClockTransparency = 0;
		} else if (iShowClockTransparency > 99) {
			iShowClockTransparency = 99;
		}

		String strShowClockTransparency = Integer.toString ( iShowClockTransparency );
		strSummary = strShowClockTransparency + getString( R.string.txt_Unit_Percent );
		sb_ShowClock_Transparency.setSummary( strSummary );
		sb_ShowClock_Transparency.setPersistent( true );
		sb_ShowClock_Transparency.setDefault( iShowClockTransparency );
		sb_ShowClock_Transparency.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SeekBarの値を取得する
				int iShowClockTransparency = (Integer)newValue;
				// 入力値チェック
				if (iShowClockTransparency < 0) {
					// The same 0–99 clamp as at setup applies before the value is saved.
					iShowClockTransparency = 0;
				} else if (iShowClockTransparency > 99) {
					iShowClockTransparency = 99;
				}
				String strSummary = Integer.toString ( iShowClockTransparency ) + getString( R.string.txt_Unit_Percent );
				((StepSeekBarPreference)preference).setSummary( strSummary );

				// 変更された値をSharedPreferenceに保存
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// Stores the clamped percentage.
				VoiceTimeSignalPref.edit().putInt( "Pref_ShowClock_Transparency", iShowClockTransparency).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_ShowClock_Transparency");

				return true;
			}
		});

		// 音声再生時のオーディオフォーカスの設定
		ListPreference lp_AudioFocus = (ListPreference)((PreferenceActivity)context).findPreference("pref_AudioFocus");
		strSummary = "";
		// Like the silent-mode list, this list uses a description array for its summaries.
		entries = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Desc);
		values = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Values);
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iAudioFocus ) {
				strSummary = entries[i];
				lp_AudioFocus.setDefaultValue(values[i]);
				lp_AudioFocus.setValue(values[i]);
				lp_AudioFocus.setPersistent(true);
				break;
			}
		}
		lp_AudioFocus.setSummary( strSummary );
		lp_AudioFocus.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// Fallback of 0 when newValue matches no list value.
				int iAudioFocus = 0;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_AudioFocus_Desc);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_AudioFocus_Values);
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iAudioFocus = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_AudioFocus", iAudioFocus).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_AudioFocus");

				return true;
			}
		});
		// API level 8 and above enable the list. Below that it stays disabled, although it still
		// has a listener.
		if (Build.VERSION.SDK_INT >= 8) {
			lp_AudioFocus.setEnabled(true);		// 2.2以上の場合は有効
		} else {
			lp_AudioFocus.setEnabled(false);	// 2.1以下の場合は無効
		}

		// 時報音の試聴
		PreferenceScreen pf_TimeSignalSoundTest = (PreferenceScreen)((PreferenceActivity)context).findPreference("Pref_VoiceTimeSignal_SoundTest");
		// Clicking starts a sound test. The time-signal listeners above stop it whenever their
		// settings change.
		pf_TimeSignalSoundTest.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// 試聴を開始
				SendStartTimeSignalSoundTest();
				return true;
			}
		});

		// 祝日取得用の地域設定を選択
		ListPreference pref_Option_HolidayLocale = (ListPreference)((PreferenceActivity)context).findPreference("pref_Option_HolidayLocale");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_list_holidaylocale_entries);
		values = context.getResources().getStringArray(R.array.pref_list_holidaylocale_values);
		for (i=0;i<values.length;i++) {
			// Locale codes are compared ignoring case. Only setValue is applied, with no
			// setDefaultValue or setPersistent call.
			if (strLocale.equalsIgnoreCase( values[i] ) ) {
				strSummary = entries[i];
				pref_Option_HolidayLocale.setValue( values[i] );
				break;
			}
		}
		pref_Option_HolidayLocale.setSummary(strSummary);
		pref_Option_HolidayLocale.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// 選択された値を取得する
				String strNewValue = (String) newValue;

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// Starts from the device default locale, so a newValue that matches no list value
				// stores the default code and leaves the summary empty.
				String strLocale = VoiceTimeSignalLib.getDefaultLocaleCode();

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_list_holidaylocale_entries);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_list_holidaylocale_values);
				for (int i=0;i<lvalues.length;i++) {
					if (strNewValue.equalsIgnoreCase( lvalues[i] ) ) {
						strSummary = lentries[i];
						// A matching value is stored as chosen, in its original letter case.
						strLocale = strNewValue;
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );

				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putString( "Pref_Alarm_holidaylocale" , strLocale ).commit();
				// This listener sends no change event; only the store is updated.
				return true;
			}
		});

		// 祝日一覧を表示させる
		PreferenceScreen pref_Option_ShowHolidays = (PreferenceScreen)((PreferenceActivity)context).findPreference("pref_Option_ShowHolidays");
		// Clicking passes fcontext to ShowNationalHolidays; nothing is stored.
		pref_Option_ShowHolidays.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// 祝日一覧の表示
				ShowNationalHolidays( fcontext );
				return true;
			}
		});

		// フォアグランドサービスを利用するかのcheckboxの状態をPreferenceの状態と合わせる
		final CheckBoxPreference cb_ForegroundService = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_ForegroundService");
		// The derived value, including the API-level default for an unset key, decides the initial
		// checked state.
		if (iForegroundService == 1) {
			cb_ForegroundService.setChecked( true );
		} else {
			cb_ForegroundService.setChecked( false );
		}
		cb_ForegroundService.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// The checkbox boolean is saved as the int 1 or 0, the same encoding read at
				// setup. After a toggle, the stored value is an explicit choice in place of the -1
				// "unset" state.
				int iForegroundService;
				if (bFlag) {
					iForegroundService = 1;
				} else {
					iForegroundService = 0;
				}
				VoiceTimeSignalPref.edit().putInt( "Pref_ForegroundService", iForegroundService).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_ForegroundService");

				// Returning true accepts the change. After all listeners are attached, the method
				// finishes with the silent-mode control update and the full display refresh.
				return true;
			}
		});

		// サイレントモードの時の動作を合わせたViewの制御を行う
		ChangeViewControlBySpeakCodeInSilentMode( iSpeakCodeInSilentMode );

		// 全Preferenceの表示内容を切り替える
		ChangeAllPreferenceDisplay( this.mContext );
	}

}
