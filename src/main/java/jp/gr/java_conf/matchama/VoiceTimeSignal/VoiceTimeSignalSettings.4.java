/*
 * Loads the voice time-signal settings from the private SharedPreferences file
 * "VoiceTimeSignal_Pref" and pushes them into the preference widgets of a PreferenceActivity.
 * ResetPreferenceProc first reads every value, capping volumes at the stream maximum and clamping
 * other numbers to their seek bar's range. It then finds each widget by key and sets its checked
 * state, list value, seek bar range and default, and summary. List summaries come from scanning a
 * values resource array for the stored code and taking the entry at the same index. The method
 * ends by passing the loaded state to the display adjustment calls.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

//=================================================================
///
///@package jp.gr.java_conf.matchama.VoiceTimeSignal
///@class VoiceTimeSignalSettings
///@brief ボイス時報の設定を行うクラス
///
//=================================================================
@SuppressWarnings("deprecation")
public class VoiceTimeSignalSettings extends PreferenceActivity
{
	//===================================
	///メンバ定義
	//===================================
	// 設定関連
	//-----------------------------------
	private Context  mContext               = null;          // アプリケーションコンテキスト
	/**
	 * Starts at -1, but ResetPreferenceProc replaces it with the stored code, or 0 when none is
	 * stored; the time-signal sound summary is chosen by matching this code.
	 */
	private int      mSelectedSoundCode     = -1;            // 選択された音声コード
	/**
	 * This field and the others down to mAlarmStreamType start at the same values as the
	 * getInt/getBoolean defaults used when loading, except the two sound codes, which start at -1.
	 */
	private int      mVoiceTimeSignalTail   = 3;             // 時報の末尾
	private boolean  mbSpeakChoudoVoice     = true;          // "ちょうど"を読み上げるかどうか
	private int      mTimeSignalSoundCount  = 1;             // 時報効果音の回数
	private boolean  mbVoiceTimeSignalPre3Sec = false;       // 3秒前に時報通知
	private boolean  mbVoiceTimeSignalLed   = true;          // LED通知
	private int      mVoiceTimeSignalLedColor   = 2;         // LED色
	private boolean  mbVoiceTimeSignalScrTurnOn = false;     // スクリーン点灯
	private int      mVoiceTimeSignalShowClock = 1;          // 時計表示
	private boolean  mbTimeSignalSpeakHalfHour = false;      // 30分時報を通知するかどうか
	/**
	 * Starts at -1 but is loaded with a default of 1, unlike the hourly code whose load default is
	 * 0; the 30-minute sound summary is matched against this value.
	 */
	private int      mSelectedSoundCode_30  = -1;            // 30分のときの音声コード
	private boolean  mbTimeSignalSpecify30minSound = false;  // 30分のときの音声コードを指定するかどうか
	private boolean  mb30Pronunciation = false;              // 「30分」と読み上げるかどうか
	private boolean  mbVoiceTimeSignalLed_30   = true;       // 30分時報: LED通知
	private int      mVoiceTimeSignalLedColor_30   = 6;      // 30分時報: LED色
	private boolean  mbVoiceTimeSignalScrTurnOn_30 = false;  // 30分時報: スクリーン点灯
	private int      mVoiceTimeSignalShowClock_30 = 1;       // 30分時報: 時計表示
	/**
	 * Only the value 1 changes behaviour in this method: it makes the alarm-stop volume use the
	 * alarm stream's maximum, while every other value uses the music stream's maximum.
	 */
	private int      mAlarmStreamType = 0;                   // アラームの音量ストリーム
	/**
	 * Has no initializer, so it is 0 until ResetPreferenceProc runs; it is then capped at the
	 * maximum of whichever stream mAlarmStreamType selects and handed to the alarm-stop volume
	 * seek bar setup.
	 */
	private int      mSpeakTimeAsSetVolume;                  // アラーム停止時の読み上げ音量
	
	//===================================
	///設定値をセットアップ
	//引数: context アプリケーションコンテキスト
	//===================================
	private void ResetPreferenceProc(Context context)
	{
		// Final copy of the parameter so the anonymous change listener created further down can
		// capture it; the listener runs later, after this method has returned.
		final Context fcontext = context;
		
		// アプリケーション設定のSharedPreferencesを取得
		SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
		// 値を読み取り
		mSelectedSoundCode  = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_Sound", 0 );
		mVoiceTimeSignalTail  = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_Tail", 3 );
		mbSpeakChoudoVoice    = VoiceTimeSignalPref.getBoolean( "Pref_SpeakChoudoVoice", true );
		mTimeSignalSoundCount = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_SoundCount", 1 );
		mbVoiceTimeSignalPre3Sec = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_Pre3Sec", false );
		mbVoiceTimeSignalLed  = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_Led", true );
		mVoiceTimeSignalLedColor   = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_LedColor", 2 );
		mbVoiceTimeSignalScrTurnOn = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_ScrTurnOn", false );
		mVoiceTimeSignalShowClock  = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_ShowClock", 1 );
		mbTimeSignalSpeakHalfHour = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_SpeakHalfHour", false );
		mbTimeSignalSpecify30minSound = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_Specify30minsound", false );
		mSelectedSoundCode_30  = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_30minsound", 1 );
		mb30Pronunciation      = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_30pronunciation", false );
		mbVoiceTimeSignalLed_30 = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_Led30", true );
		mVoiceTimeSignalLedColor_30 = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_LedColor30", 6 );
		mbVoiceTimeSignalScrTurnOn_30 = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_ScrTurnOn30", false );
		mVoiceTimeSignalShowClock_30 = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_ShowClock30", 1 );
		
		// The time-signal volume checkbox is set from this flag; no listener is attached to it in
		// this method.
		boolean bTimeSignalVolumeControl = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_VolumeControl", false );
		// 音量最大値取得 (3: 音楽ストリーム)
		int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, 3);
		// A reported maximum below 1 is raised to 1 so it can serve both as a cap and as the
		// default for unset volumes; after this raise the iMaxVolume > 0 tests below always hold.
		// Example: a reported maximum of 0 gives 1, so a stored volume of 7 is cut to 1.
		if( iMaxVolume < 1 )  iMaxVolume = 1;
		// When the key is absent the volume defaults to the stream maximum, so the seek bar starts
		// at full.
		int iTimeSignalSetVolume = VoiceTimeSignalPref.getInt( "Pref_TimeSignal_SetVolume", iMaxVolume );
		// Only the upper bound is enforced: with a maximum of 15 a stored 20 becomes 15, while a
		// stored value of 0 or below passes unchanged.
		if( iMaxVolume > 0 && iTimeSignalSetVolume > iMaxVolume )  iTimeSignalSetVolume = iMaxVolume;
		boolean bTimeSignalStopByScreenOnOff = VoiceTimeSignalPref.getBoolean( "Pref_TimeSignal_StopByScreenOnOff", false );
		// 画面点灯時の読み上げ
		int iSpeakTimeAtScreenOnTail = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Tail", 1 );
		boolean bSpeakTimeVolumeControl = VoiceTimeSignalPref.getBoolean( "Pref_SpeakTime_VolumeControl", false );
		// Same capping as the time-signal volume, against the music-stream maximum; the
		// media-button and shake volumes below follow the same rule.
		int iSpeakTimeSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_SetVolume", iMaxVolume );
		if( iMaxVolume > 0 && iSpeakTimeSetVolume > iMaxVolume )  iSpeakTimeSetVolume = iMaxVolume;
		boolean bSpeakTimeSpeakShowClock = VoiceTimeSignalPref.getBoolean( "Pref_SpeakTime_ShowClock", false );
		// メディアボタンでの読み上げ
		int iSpeakTimeMbTail = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Mb_Tail", 1 );
		boolean bSpeakTimeMbVolumeControl = VoiceTimeSignalPref.getBoolean( "Pref_SpeakTime_Mb_VolumeControl", false );
		int iSpeakTimeMbSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Mb_SetVolume", iMaxVolume );
		if( iMaxVolume > 0 && iSpeakTimeMbSetVolume > iMaxVolume )  iSpeakTimeMbSetVolume = iMaxVolume;
		boolean bSpeakTimeSpeakMbShowClock = VoiceTimeSignalPref.getBoolean( "Pref_SpeakTime_Mb_ShowClock", false );
		// When unset the button code is 106; the button-code list summary stays empty if the code
		// is not among that list's values.
		int iSpeakTimeMbButtonCode = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Mb_ButtonCode", 106 );
		// Shown only if the priority seek bar exists in the hierarchy.
		int iSpeakTimeMbPriority = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Mb_Priority", 1 );
		boolean bSpeakTimeMbHeadSetPlug = VoiceTimeSignalPref.getBoolean( "Pref_SpeakTime_Mb_HeadsetPlug", false );
		// デバイス振動での読み上げ
		int iSpeakTimeDsTail = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Ds_Tail", 1 );
		boolean bSpeakTimeDsVolumeControl = VoiceTimeSignalPref.getBoolean( "Pref_SpeakTime_Ds_VolumeControl", false );
		int iSpeakTimeDsSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Ds_SetVolume", iMaxVolume );
		if( iMaxVolume > 0 && iSpeakTimeDsSetVolume > iMaxVolume )  iSpeakTimeDsSetVolume = iMaxVolume;
		boolean bSpeakTimeSpeakDsShowClock = VoiceTimeSignalPref.getBoolean( "Pref_SpeakTime_Ds_ShowClock", false );
		// Defaults to 11 before clamping.
		int iSpeakTimeDsShakeLevel = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Ds_ShakeLevel", 11 );
		// Clamped to 1..20, the same range given to the shake-level seek bar below; for example 0
		// becomes 1 and 25 becomes 20.
		if( iSpeakTimeDsShakeLevel < 1 )  iSpeakTimeDsShakeLevel = 1;
		else if( iSpeakTimeDsShakeLevel > 20 )  iSpeakTimeDsShakeLevel = 20;
		// アラーム停止時の読み上げ
		mAlarmStreamType = VoiceTimeSignalPref.getInt( "Pref_AlarmStreamType", 0 );
		boolean bAlarmEvenSilentMode = VoiceTimeSignalPref.getBoolean( "Pref_AlarmEvenSilentMode", true );
		boolean bSpeakTimeAtAlarmStop = VoiceTimeSignalPref.getBoolean( "Pref_SpeakTimeAtAlarmStop", true );
		int iSpeakTimeAsTail = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_As_Tail", 1 );
		boolean bSpeakTimeAsVolumeControl = VoiceTimeSignalPref.getBoolean( "Pref_SpeakTime_As_VolumeControl", false );
		// Chooses which stream's maximum caps the alarm-stop volume: type 1 uses stream 4 (alarm),
		// any other type the music maximum read above. Example: alarm maximum 7, music maximum 15,
		// stored 12 gives 7 for type 1 and keeps 12 for type 0.
		if( mAlarmStreamType == 1 ) {
			// 4: アラームストリーム
			int iAlarmStreamMax = VoiceTimeSignalLib.getStreamMaxVolume(context, 4);
			// Same raise-to-1 rule as for the music stream, so the cap and the default are never
			// below 1.
			if( iAlarmStreamMax < 1 )  iAlarmStreamMax = 1;
			mSpeakTimeAsSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_As_SetVolume", iAlarmStreamMax );
			if( mSpeakTimeAsSetVolume > iAlarmStreamMax )  mSpeakTimeAsSetVolume = iAlarmStreamMax;
		}
		else {
			// In this branch the default for an unset volume is the music-stream maximum, and the
			// cap uses it too.
			mSpeakTimeAsSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_As_SetVolume", iMaxVolume );
			if( mSpeakTimeAsSetVolume > iMaxVolume )  mSpeakTimeAsSetVolume = iMaxVolume;
		}
		// アラームのスヌーズ
		boolean bSnoozeByBackKey = VoiceTimeSignalPref.getBoolean( "Pref_SnoozeByBackkey", true );
		boolean bSnoozeByMenuKey = VoiceTimeSignalPref.getBoolean( "Pref_SnoozeByMenukey", true );
		boolean bSnoozeByVolumeKey = VoiceTimeSignalPref.getBoolean( "Pref_SnoozeByVolumekey", true );
		boolean bSnoozeByScreenFlash = VoiceTimeSignalPref.getBoolean( "Pref_SnoozeByScreenFlash", false );
		// オプション
		int iTimeFormat = VoiceTimeSignalPref.getInt( "Pref_TimeFormat", 12 );
		// Clamped to 1..30 further down, just before its seek bar is set.
		int iShowClockTime = VoiceTimeSignalPref.getInt( "Pref_ShowClock_Time", 5 );
		// Clamped to 0..99 further down, matching the transparency seek bar.
		int iShowClockTransparency = VoiceTimeSignalPref.getInt( "Pref_ShowClock_Transparency", 0 );
		int iSpeakCodeInSilentMode = VoiceTimeSignalPref.getInt( "Pref_SpeakCodeInSilentMode", 0 );
		boolean bVibOnVibMode = VoiceTimeSignalPref.getBoolean( "Pref_Vib_On_VibMode", true );
		boolean bSpeakWhileUsingPhone = VoiceTimeSignalPref.getBoolean( "Pref_SpeakWhileUsingPhone", false );
		int iZeroPronunciation = VoiceTimeSignalPref.getInt( "Pref_ZeroPronunciation", 0 );
		int iAudioFocus = VoiceTimeSignalPref.getInt( "Pref_AudioFocus", 0 );
		// The default color strings are the same colors as the fallback codes used in the
		// conversions below.
		String strColor_TimerScheduleList_On = VoiceTimeSignalPref.getString( "Pref_ColorCode_TimerScheduleList_On", "#FFFFFFFF" );
		String strColor_TimerScheduleList_Off = VoiceTimeSignalPref.getString( "Pref_ColorCode_TimerScheduleList_Off", "#FF888888" );
		String strColor_AlarmList_On = VoiceTimeSignalPref.getString( "Pref_ColorCode_AlarmList_On", "#FFFFFFFF" );
		String strColor_AlarmList_Off = VoiceTimeSignalPref.getString( "Pref_ColorCode_AlarmList_Off", "#FF888888" );
		String strDefaultLocale = VoiceTimeSignalLib.getDefaultLocaleCode();
		// Falls back to the default locale code when no holiday locale is stored; the later match
		// against the list ignores case.
		String strLocale = VoiceTimeSignalPref.getString( "Pref_Alarm_holidaylocale", strDefaultLocale );
		// 常駐サービス (未設定ならAndroid5.0以上はデフォルトTrue)
		int iForegroundService = VoiceTimeSignalPref.getInt( "Pref_ForegroundService", -1 );
		if( iForegroundService != 1
			&& iForegroundService != 0 ) {
			// LOLLIPOP is API level 21; for example, an unset value on API 23 becomes 1 and the
			// foreground-service box shows checked, while on API 19 it becomes 0.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {	// Android5.0以後かどうか
				iForegroundService = 1;
			}
			else {
				iForegroundService = 0;
			}
		}
		// 色文字列から色コードへ変換 (-1: 白, -7829368: 灰色)
		int iColor_TimerScheduleList_On = VoiceTimeSignalLib.ConvertColorStringToCode( strColor_TimerScheduleList_On,
																					   -1 );
		// The fallbacks match the default strings: -1 is 0xFFFFFFFF and -7829368 is 0xFF888888 as
		// a signed 32-bit int, so On lists fall back to white and Off lists to grey.
		int iColor_TimerScheduleList_Off = VoiceTimeSignalLib.ConvertColorStringToCode( strColor_TimerScheduleList_Off,
																						-7829368 );
		int iColor_AlarmList_On = VoiceTimeSignalLib.ConvertColorStringToCode( strColor_AlarmList_On, -1 );
		int iColor_AlarmList_Off = VoiceTimeSignalLib.ConvertColorStringToCode( strColor_AlarmList_Off, -7829368 );
		
		
		// 時報音声
		PreferenceScreen ps_TimeSignalSound = (PreferenceScreen)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_Sound");
		// The context must be a PreferenceActivity whose inflated hierarchy holds every key used
		// here; apart from the priority seek bar, the widgets found are used without a null check.
		// The entries and values arrays are parallel, index for index.
		String[] entries = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
		String[] values  = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);
		String strSummary = "";
		// Linear search in which each values[i] is parsed to an int and compared with the stored
		// code; the first match wins and supplies entries[i] as the summary. If no value matches,
		// the summary stays empty, and a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == mSelectedSoundCode ) {
				strSummary = entries[i];
				break;
			}
		}
		// This widget is a PreferenceScreen, so only its summary is set; no list value is
		// selected.
		ps_TimeSignalSound.setSummary(strSummary);
		// 30分時報を行うかどうか
		CheckBoxPreference cb_TimeSignalSpeakHalfHour = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_SpeakHalfHour");
		cb_TimeSignalSpeakHalfHour.setChecked(mbTimeSignalSpeakHalfHour);
		// 30分は別ファイルを使用するかどうか
		CheckBoxPreference cb_TimeSignalSpecify30minSound = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_Specify30minSound");
		cb_TimeSignalSpecify30minSound.setChecked(mbTimeSignalSpecify30minSound);
		// 30分時報音声
		PreferenceScreen lp_TimeSignal30minSound = (PreferenceScreen)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_30minSound");
		// The same arrays are read again for the 30-minute sound; with the load default of 1, the
		// summary shows whichever entry has the value 1.
		entries = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);
		strSummary = "";
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == mSelectedSoundCode_30 ) {
				strSummary = entries[i];
				break;
			}
		}
		lp_TimeSignal30minSound.setSummary(strSummary);
		// Chk:音量コントロールするかどうか
		CheckBoxPreference cb_TimeSignalVolumeControl = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_VolumeControl");
		cb_TimeSignalVolumeControl.setChecked(bTimeSignalVolumeControl);
		// SB:音声時報再生時の音量
		SeekBarPreference sb_TimeSignalSetVolume = (SeekBarPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_SetVolume");
		// Read again without the raise to 1, so a reported maximum of 0 or less disables the seek
		// bar instead of giving it a range; this value also governs the screen-on, media-button
		// and shake volume seek bars.
		int iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, 3);
		if( iVolumeMax <= 0 ) {
			sb_TimeSignalSetVolume.setEnabled(false);
		}
		else {
			sb_TimeSignalSetVolume.setMax(iVolumeMax);
		}
		// The summary shows the capped number as plain text, for example "15".
		String strTimeSignalSetVolume = Integer.toString(iTimeSignalSetVolume);
		sb_TimeSignalSetVolume.setSummary( strTimeSignalSetVolume );
		sb_TimeSignalSetVolume.setPersistent(true);
		// setDefault receives the capped value, so the seek bar starts at the stored volume.
		sb_TimeSignalSetVolume.setDefault(iTimeSignalSetVolume);
		// 音声時報画面ON/OFFにあわせて自動停止
		CheckBoxPreference cb_TimeSignalStopByScreenOnOff = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VoiceTimeSignal_StopByScreenOnOff");
		cb_TimeSignalStopByScreenOnOff.setChecked(bTimeSignalStopByScreenOnOff);
		// 画面点灯時に時刻を読み上げる_秒数
		ListPreference lp_SpeakTimeTail = (ListPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtScreenOn_Tail");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
		// Unlike the sound lookups, a match here also selects the list value and marks it
		// persistent; with no match the list keeps whatever value it had, and only the summary is
		// cleared.
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == iSpeakTimeAtScreenOnTail ) {
				strSummary = entries[i];
				lp_SpeakTimeTail.setDefaultValue(values[i]);
				lp_SpeakTimeTail.setValue(values[i]);
				lp_SpeakTimeTail.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeTail.setSummary(strSummary);
		// Chk:音量コントロールするかどうか
		CheckBoxPreference cb_SpeakTimeVolumeControl = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtScreenOn_VolumeControl");
		cb_SpeakTimeVolumeControl.setChecked(bSpeakTimeVolumeControl);
		// The only change listener attached in this method: the new state is written under the
		// same key the loader reads, and then SendSettingChangeEvent receives that key.
		cb_SpeakTimeVolumeControl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// 設定をセットアップ
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
				
				// The checkbox's new value arrives as a Boolean and is unboxed here.
				boolean bFlag = ((Boolean)newValue).booleanValue();
				// commit writes synchronously, so the stored value is in place before the change
				// event is sent.
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTime_VolumeControl", bFlag ).commit();
				
				SendSettingChangeEvent(fcontext,"Pref_SpeakTime_VolumeControl");
				// Returning true lets the checkbox accept and show the new state.
				return true;
			}
		});
		// SB:読み上げ再生時の音量
		SeekBarPreference sb_SpeakTimeSetVolume = (SeekBarPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtScreenOn_SetVolume");
		if( iVolumeMax <= 0 ) {
			sb_SpeakTimeSetVolume.setEnabled(false);
		}
		else {
			sb_SpeakTimeSetVolume.setMax(iVolumeMax);
		}
		String strSpeakTimeSetVolume = Integer.toString(iSpeakTimeSetVolume);
		sb_SpeakTimeSetVolume.setSummary( strSpeakTimeSetVolume );
		sb_SpeakTimeSetVolume.setPersistent(true);
		sb_SpeakTimeSetVolume.setDefault(iSpeakTimeSetVolume);
		// Chk:読み上げ時に時計表示するかどうか
		CheckBoxPreference cb_SpeakTimeSpeakShowClock = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtScreenOn_ShowClock");
		cb_SpeakTimeSpeakShowClock.setChecked(bSpeakTimeSpeakShowClock);
		// メディアボタンで時刻を読み上げる_秒数
		ListPreference lp_SpeakTimeMbTail = (ListPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByMediaButton_Tail");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == iSpeakTimeMbTail ) {
				strSummary = entries[i];
				lp_SpeakTimeMbTail.setDefaultValue(values[i]);
				lp_SpeakTimeMbTail.setValue(values[i]);
				lp_SpeakTimeMbTail.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeMbTail.setSummary(strSummary);
		// Chk:音量コントロールするかどうか@SpeakTimeByMediaButton
		CheckBoxPreference cb_SpeakTimeMbVolumeControl = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByMediaButton_VolumeControl");
		cb_SpeakTimeMbVolumeControl.setChecked(bSpeakTimeMbVolumeControl);
		// SB:読み上げ再生時の音量@SpeakTimeByMediaButton
		SeekBarPreference sb_SpeakTimeMbSetVolume = (SeekBarPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByMediaButton_SetVolume");
		if( iVolumeMax <= 0 ) {
			sb_SpeakTimeMbSetVolume.setEnabled(false);
		}
		else {
			sb_SpeakTimeMbSetVolume.setMax(iVolumeMax);
		}
		String strSpeakTimeMbSetVolume = Integer.toString(iSpeakTimeMbSetVolume);
		sb_SpeakTimeMbSetVolume.setSummary( strSpeakTimeMbSetVolume );
		sb_SpeakTimeMbSetVolume.setPersistent(true);
		sb_SpeakTimeMbSetVolume.setDefault(iSpeakTimeMbSetVolume);
		// Chk:読み上げ時に時計表示するかどうか@SpeakTimeByMediaButton
		CheckBoxPreference cb_SpeakTimeSpeakMbShowClock = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByMediaButton_ShowClock");
		cb_SpeakTimeSpeakMbShowClock.setChecked(bSpeakTimeSpeakMbShowClock);
		// ボタンコード@SpeakTimeByMediaButton
		ListPreference lp_SpeakTimeMbButtonCode = (ListPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByMediaButton_ButtonCode");
		strSummary = "";
		// Button codes are matched by number against this list's own values, not the tail list's.
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeButtonCode_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_SpeakTimeButtonCode_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == iSpeakTimeMbButtonCode ) {
				strSummary = entries[i];
				lp_SpeakTimeMbButtonCode.setDefaultValue(values[i]);
				lp_SpeakTimeMbButtonCode.setValue(values[i]);
				lp_SpeakTimeMbButtonCode.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeMbButtonCode.setSummary(strSummary);
		// 優先順位@SpeakTimeByMediaButton
		SeekBarPreference sb_SpeakTimeMbPriority = (SeekBarPreference)((PreferenceActivity)context).findPreference("Pref_SpeakTimeByMediaButton_Priority");
		// Only this lookup is null-checked; if no preference has this key, the priority is simply
		// not shown. Its key begins with "Pref_", unlike the "pref_" keys of the other widgets.
		if( null != sb_SpeakTimeMbPriority ) {
			sb_SpeakTimeMbPriority.setSummary(Integer.toString(iSpeakTimeMbPriority));
			sb_SpeakTimeMbPriority.setDefault(iSpeakTimeMbPriority);
			sb_SpeakTimeMbPriority.setGravity(1);
			sb_SpeakTimeMbPriority.setPersistent(true);
		}
		// ヘッドセット接続時に連動
		CheckBoxPreference cb_SpeakTimeMbHeadSetPlug = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByMediaButton_HeadSetPlugConjunction");
		cb_SpeakTimeMbHeadSetPlug.setChecked(bSpeakTimeMbHeadSetPlug);
		// デバイス振動で時刻を読み上げる_秒数
		ListPreference lp_SpeakTimeDsTail = (ListPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByDeviceShake_Tail");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == iSpeakTimeDsTail ) {
				strSummary = entries[i];
				lp_SpeakTimeDsTail.setDefaultValue(values[i]);
				lp_SpeakTimeDsTail.setValue(values[i]);
				lp_SpeakTimeDsTail.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeDsTail.setSummary(strSummary);
		// Chk:音量コントロールするかどうか@SpeakTimeByDeviceShake
		CheckBoxPreference cb_SpeakTimeDsVolumeControl = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByDeviceShake_VolumeControl");
		cb_SpeakTimeDsVolumeControl.setChecked(bSpeakTimeDsVolumeControl);
		// SB:読み上げ再生時の音量@SpeakTimeByDeviceShake
		SeekBarPreference sb_SpeakTimeDsSetVolume = (SeekBarPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByDeviceShake_SetVolume");
		if( iVolumeMax <= 0 ) {
			sb_SpeakTimeDsSetVolume.setEnabled(false);
		}
		else {
			sb_SpeakTimeDsSetVolume.setMax(iVolumeMax);
		}
		String strSpeakTimeDsSetVolume = Integer.toString(iSpeakTimeDsSetVolume);
		sb_SpeakTimeDsSetVolume.setSummary( strSpeakTimeDsSetVolume );
		sb_SpeakTimeDsSetVolume.setPersistent(true);
		sb_SpeakTimeDsSetVolume.setDefault(iSpeakTimeDsSetVolume);
		// Chk:読み上げ時に時計表示するかどうか@SpeakTimeByDeviceShake
		CheckBoxPreference cb_SpeakTimeSpeakDsShowClock = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByDeviceShake_ShowClock");
		cb_SpeakTimeSpeakDsShowClock.setChecked(bSpeakTimeSpeakDsShowClock);
		// デバイス振動レベル@SpeakTimeByDeviceShake
		SeekBarPreference sb_SpeakTimeDsShakeLevel = (SeekBarPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeByDeviceShake_ShakeLevel");
		// The range 1..20 matches the clamp applied on load, so the default always falls inside
		// it.
		sb_SpeakTimeDsShakeLevel.setMin(1);	// 1から
		sb_SpeakTimeDsShakeLevel.setMax(20);	// 20段階
		String strSpeakTimeDsShakeLevel = Integer.toString(iSpeakTimeDsShakeLevel);
		sb_SpeakTimeDsShakeLevel.setSummary( strSpeakTimeDsShakeLevel );
		sb_SpeakTimeDsShakeLevel.setPersistent(true);
		sb_SpeakTimeDsShakeLevel.setDefault(iSpeakTimeDsShakeLevel);
		
		// 表示形式をセットアップ
		ListPreference lp_TimeFormat = (ListPreference)((PreferenceActivity)context).findPreference("pref_TimeFormat");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_TimeFormat_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == iTimeFormat ) {
				strSummary = entries[i];
				lp_TimeFormat.setDefaultValue(values[i]);
				lp_TimeFormat.setValue(values[i]);
				lp_TimeFormat.setPersistent(true);
				break;
			}
		}
		lp_TimeFormat.setSummary(strSummary);
		
		// 文字色設定
		// ・TimerScheduleList:ON
		ListPreference lp_ColorCode_TimerScheduleList_On = (ListPreference)((PreferenceActivity)context).findPreference("pref_DisplayColor_TimerScheduleList_On");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for( int i =0;i < values.length;i++ ) {
			// Colors are compared as converted int codes, not as strings, using the same fallback
			// as the stored string's conversion, so spellings that convert to the same code select
			// the same entry.
			int n = VoiceTimeSignalLib.ConvertColorStringToCode( values[i].toString(), -1 );
			if( n == iColor_TimerScheduleList_On ) {
				strSummary = entries[i];
				lp_ColorCode_TimerScheduleList_On.setDefaultValue(values[i]);
				lp_ColorCode_TimerScheduleList_On.setValue(values[i]);
				lp_ColorCode_TimerScheduleList_On.setPersistent(true);
				break;
			}
		}
		lp_ColorCode_TimerScheduleList_On.setSummary(strSummary);
		// ・TimerScheduleList:OFF
		ListPreference lp_ColorCode_TimerScheduleList_Off = (ListPreference)((PreferenceActivity)context).findPreference("pref_DisplayColor_TimerScheduleList_Off");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for( int i =0;i < values.length;i++ ) {
			// Off lists use the grey fallback, matching how their stored strings were converted.
			int n = VoiceTimeSignalLib.ConvertColorStringToCode( values[i].toString(), -7829368 );
			if( n == iColor_TimerScheduleList_Off ) {
				strSummary = entries[i];
				lp_ColorCode_TimerScheduleList_Off.setDefaultValue(values[i]);
				lp_ColorCode_TimerScheduleList_Off.setValue(values[i]);
				lp_ColorCode_TimerScheduleList_Off.setPersistent(true);
				break;
			}
		}
		lp_ColorCode_TimerScheduleList_Off.setSummary(strSummary);
		// ・AlarmList:ON
		ListPreference lp_ColorCode_AlarmList_On = (ListPreference)((PreferenceActivity)context).findPreference("pref_DisplayColor_AlarmList_On");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = VoiceTimeSignalLib.ConvertColorStringToCode( values[i].toString(), -1 );
			if( n == iColor_AlarmList_On ) {
				strSummary = entries[i];
				lp_ColorCode_AlarmList_On.setDefaultValue(values[i]);
				lp_ColorCode_AlarmList_On.setValue(values[i]);
				lp_ColorCode_AlarmList_On.setPersistent(true);
				break;
			}
		}
		lp_ColorCode_AlarmList_On.setSummary(strSummary);
		// ・AlarmList:OFF
		ListPreference lp_ColorCode_AlarmList_Off = (ListPreference)((PreferenceActivity)context).findPreference("pref_DisplayColor_AlarmList_Off");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_DisplayColor_List_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = VoiceTimeSignalLib.ConvertColorStringToCode( values[i].toString(), -7829368 );
			if( n == iColor_AlarmList_Off ) {
				strSummary = entries[i];
				lp_ColorCode_AlarmList_Off.setDefaultValue(values[i]);
				lp_ColorCode_AlarmList_Off.setValue(values[i]);
				lp_ColorCode_AlarmList_Off.setPersistent(true);
				break;
			}
		}
		lp_ColorCode_AlarmList_Off.setSummary(strSummary);
		
		// 消音モード時の対応設定
		ListPreference lp_SpeakCodeInSilentMode = (ListPreference)((PreferenceActivity)context).findPreference("pref_SpeakCodeInSilentMode");
		strSummary = "";
		// For this list the description strings, not short entries, become the summary.
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Desc);
		values  = context.getResources().getStringArray(R.array.pref_List_SpeakCodeInSilentMode_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == iSpeakCodeInSilentMode ) {
				strSummary = entries[i];
				lp_SpeakCodeInSilentMode.setDefaultValue(values[i]);
				lp_SpeakCodeInSilentMode.setValue(values[i]);
				lp_SpeakCodeInSilentMode.setPersistent(true);
				break;
			}
		}
		lp_SpeakCodeInSilentMode.setSummary(strSummary);
		// マナーモード時に振動するか否か
		CheckBoxPreference cb_VibOnVibMode = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_VibOnVibMode");
		cb_VibOnVibMode.setChecked(bVibOnVibMode);
		// 通話/着信応答時も読み上げるか否か
		CheckBoxPreference cb_SpeakWhileUsingPhone = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakWhileUsingPhone");
		cb_SpeakWhileUsingPhone.setChecked(bSpeakWhileUsingPhone);
		// 「0」の発音について
		ListPreference lp_ZeroPronunciation = (ListPreference)((PreferenceActivity)context).findPreference("pref_ZeroPronunciation");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == iZeroPronunciation ) {
				strSummary = entries[i];
				lp_ZeroPronunciation.setDefaultValue(values[i]);
				lp_ZeroPronunciation.setValue(values[i]);
				lp_ZeroPronunciation.setPersistent(true);
				break;
			}
		}
		lp_ZeroPronunciation.setSummary(strSummary);
		// 日本語ロケールでないと無効にする
		if( VoiceTimeSignalLib.isDefaultLocaleJapan() == false ) {
			lp_ZeroPronunciation.setEnabled(false);
		}
		// 時計表示時間設定
		StepSeekBarPreference sb_ShowClock_Time = (StepSeekBarPreference)((PreferenceActivity)context).findPreference("pref_ShowClock_Time");
		sb_ShowClock_Time.setMin(1);	// 1秒から
		sb_ShowClock_Time.setMax(30);	// 30秒まで
		// Clamped to the seek bar's 1..30 range; for example, a stored 45 becomes 30 and the
		// summary reads "30" followed by the seconds unit string.
		if( iShowClockTime < 1 )  iShowClockTime = 1;
		else if( iShowClockTime > 30 )  iShowClockTime = 30;
		String strShowClockTime = Integer.toString(iShowClockTime);
		// getString here uses this activity's resources, whereas the other resource lookups go
		// through the context argument.
		strSummary = strShowClockTime + getString(R.string.txt_Unit_Second);
		sb_ShowClock_Time.setSummary(strSummary);
		sb_ShowClock_Time.setPersistent(true);
		sb_ShowClock_Time.setDefault(iShowClockTime);
		// 時計表示透明度設定
		StepSeekBarPreference sb_ShowClock_Transparency = (StepSeekBarPreference)((PreferenceActivity)context).findPreference("pref_ShowClock_Transparency");
		sb_ShowClock_Transparency.setMin(0);	// 0%から
		sb_ShowClock_Transparency.setMax(99);	// 99%まで
		// Same rule for 0..99; for example, -5 becomes 0 and the summary is "0" plus the percent
		// unit string.
		if( iShowClockTransparency < 0 )  iShowClockTransparency = 0;
		else if( iShowClockTransparency > 99 )  iShowClockTransparency = 99;
		String strShowClockTransparency = Integer.toString(iShowClockTransparency);
		strSummary = strShowClockTransparency + getString(R.string.txt_Unit_Percent);
		sb_ShowClock_Transparency.setSummary(strSummary);
		sb_ShowClock_Transparency.setPersistent(true);
		sb_ShowClock_Transparency.setDefault(iShowClockTransparency);
		
		// 再生時オーディオフォーカス制御方法
		ListPreference lp_AudioFocus = (ListPreference)((PreferenceActivity)context).findPreference("pref_AudioFocus");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Desc);
		values  = context.getResources().getStringArray(R.array.pref_List_AudioFocus_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == iAudioFocus ) {
				strSummary = entries[i];
				lp_AudioFocus.setDefaultValue(values[i]);
				lp_AudioFocus.setValue(values[i]);
				lp_AudioFocus.setPersistent(true);
				break;
			}
		}
		lp_AudioFocus.setSummary(strSummary);
		// アラームの音量ストリーム
		ListPreference lp_AlarmStreamType = (ListPreference)((PreferenceActivity)context).findPreference("pref_AlarmStreamType");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_AlarmStreamType_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_AlarmStreamType_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			// Matched against the field mAlarmStreamType, which also chose the stream that capped
			// the alarm-stop volume.
			if( n == mAlarmStreamType ) {
				strSummary = entries[i];
				lp_AlarmStreamType.setDefaultValue(values[i]);
				lp_AlarmStreamType.setValue(values[i]);
				lp_AlarmStreamType.setPersistent(true);
				break;
			}
		}
		lp_AlarmStreamType.setSummary(strSummary);
		// アラームは消音モードでもならす
		CheckBoxPreference cb_AlarmEvenSilentMode = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_AlarmEvenSilentMode");
		cb_AlarmEvenSilentMode.setChecked(bAlarmEvenSilentMode);
		// アラーム停止時に現在時刻を読み上げる
		CheckBoxPreference cb_SpeakTimeAtAlarmStop = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtAlarmStop");
		cb_SpeakTimeAtAlarmStop.setChecked(bSpeakTimeAtAlarmStop);
		// 読み上げ秒数@SpeakTimeAtAlarmStop
		ListPreference lp_SpeakTimeAsTail = (ListPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtAlarmStop_Tail");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		values  = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
		for( int i =0;i < values.length;i++ ) {
			int n = Integer.parseInt(values[i]);
			if( n == iSpeakTimeAsTail ) {
				strSummary = entries[i];
				lp_SpeakTimeAsTail.setDefaultValue(values[i]);
				lp_SpeakTimeAsTail.setValue(values[i]);
				lp_SpeakTimeAsTail.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeAsTail.setSummary(strSummary);
		// 音量コントロールするかどうか@SpeakTimeAtAlarmStop
		CheckBoxPreference cb_SpeakTimeAsVolumeControl = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SpeakTimeAtAlarmStop_VolumeControl");
		cb_SpeakTimeAsVolumeControl.setChecked(bSpeakTimeAsVolumeControl);
		// 読み上げ再生時の音量@SpeakTimeAtAlarmStop
		SetSpeakTimeAsSetVolumeSeekBar( context, mSpeakTimeAsSetVolume, mAlarmStreamType, false);
		// アラームのスヌーズ_戻るキー
		CheckBoxPreference cb_SnoozeByBackKey = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SnoozeAlarm_ByBackKey");
		cb_SnoozeByBackKey.setChecked(bSnoozeByBackKey);
		// アラームのスヌーズ_メニューキー
		CheckBoxPreference cb_SnoozeByMenuKey = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SnoozeAlarm_ByMenuKey");
		cb_SnoozeByMenuKey.setChecked(bSnoozeByMenuKey);
		// アラームのスヌーズ_音量キー
		CheckBoxPreference cb_SnoozeByVolumeKey = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SnoozeAlarm_ByVolumeKey");
		cb_SnoozeByVolumeKey.setChecked(bSnoozeByVolumeKey);
		// アラームのスヌーズ_タップ
		CheckBoxPreference cb_SnoozeByScreenFlash = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_SnoozeAlarm_ByScreenFlash");
		cb_SnoozeByScreenFlash.setChecked(bSnoozeByScreenFlash);
		// 休日の判定を行うロケールのリスト
		ListPreference pref_Option_HolidayLocale = (ListPreference)((PreferenceActivity)context).findPreference("pref_Option_HolidayLocale");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_list_holidaylocale_entries);
		values  = context.getResources().getStringArray(R.array.pref_list_holidaylocale_values);
		for( int i =0;i < values.length;i++ ) {
			// Locale codes are compared ignoring case; a match sets only the value and summary,
			// without the setDefaultValue and setPersistent calls the numeric lists make. If the
			// locale is not in the list, the summary is empty.
			if( strLocale.equalsIgnoreCase(values[i]) ) {
				strSummary = entries[i];
				pref_Option_HolidayLocale.setValue(values[i]);
				break;
			}
		}
		pref_Option_HolidayLocale.setSummary(strSummary);
		// アラーム&アシスタント待機を常駐させる
		CheckBoxPreference cb_ForegroundService = (CheckBoxPreference)((PreferenceActivity)context).findPreference("pref_ForegroundService");
		// Only 1 checks the box; after the normalization above, the value here is always 0 or 1.
		if( iForegroundService == 1 ) {
			cb_ForegroundService.setChecked(true);
		}
		else {
			cb_ForegroundService.setChecked(false);
		}
		
		//--------------
		// 各部表示調整
		//--------------
		// 消音モード時の対応設定に応じて表示を調整
		ChangeViewControlBySpeakCodeInSilentMode( iSpeakCodeInSilentMode );
		// 全設定の表示を更新
		ChangeAllPreferenceDisplay( context );
	}

}
