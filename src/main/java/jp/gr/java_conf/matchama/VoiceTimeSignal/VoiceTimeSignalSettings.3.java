/*
 * Rebuilds the settings screen for an hourly voice time signal and its optional half-hour sound.
 * The displayed entries depend on the selected sound codes and the half-hour flags. Each rebuild
 * first removes every dependent entry from its category, then re-adds only those the current state
 * allows. Hourly entries go under one category and half-hour entries under another. The shared
 * creation calls are told which category they serve by a mode number.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class VoiceTimeSignalSettings extends PreferenceActivity
{
	//-----------------------------------------------------------------------------------------------
	//		フィールド
	//-----------------------------------------------------------------------------------------------
	
	private Context						mContext = null;

	/**
	 * Codes 1 and 3 grey out the vibrate-in-vibration-mode checkbox, and any other code enables
	 * it. For example, 3 disables it and 2 enables it.
	 */
	private void ChangeViewControlBySpeakCodeInSilentMode(int iSpeakCodeInSilentMode)
	{
		CheckBoxPreference cb_VibOnVibMode = (CheckBoxPreference)findPreference("pref_VibOnVibMode"); 

		switch (iSpeakCodeInSilentMode)
		{
		case 1:
		case 3:
			cb_VibOnVibMode.setEnabled(false);
			break;

		default:
			cb_VibOnVibMode.setEnabled(true);
		}
	}

	/**
	 * Starts at -1, meaning no sound chosen. Code 0 selects the tail/exact-hour entries, and any
	 * other value selects the repeat-count entry.
	 */
	private int							mSelectedSoundCode = -1;
	private boolean						mbTimeSignalSpeakHalfHour;

	/**
	 * Consulted only when the half-hour sound is specified separately. Otherwise the hourly code
	 * decides the half-hour display.
	 */
	private int							mSelectedSoundCode_30 = -1;
	private boolean						mbTimeSignalSpecify30minSound;

	//-----------------------------------------------------------------------------------------------
	//		時報の設定に応じて本体設定内容表示を変更する
	//-----------------------------------------------------------------------------------------------
	private void ChangeAllPreferenceDisplay(Context context)
	{
		// Each call clears and refills only its own category, so the two are independent of each
		// other.
		ChangeTimeSignalPreferenceDisplay(context);			// 「時報」に関する本体設定表示を変更
		ChangeTimeSignal30MinPreferenceDisplay(context);	// 「30分の音」に関する本体設定表示を変更
	}

	private void ChangeTimeSignalPreferenceDisplay(Context context)
	{
		// Mode 0 tells the shared LED, screen and clock creation calls that they serve the hourly
		// category.
		int iMode = 0;

		final String strCategory							= "pref_Category_VoiceTimeSignal";
		final String strPrefKey_TimeSignal_Tail				= "pref_Settings_TimeSignal_Tail";
		final String strPrefKey_TimeSignal_Coudo				= "pref_Settings_TimeSignal_Choudo";
		final String strPrefKey_TimeSignal_Count				= "pref_Settings_TimeSignal_Count";
		final String strPrefKey_TimeSignal_LedLight			= "Pref_Settings_TimeSignal_LedLight";
		final String strPrefKey_TimeSignal_LedColor			= "Pref_Settings_TimeSignal_LedColor";
		final String strPrefKey_TimeSignal_ScrTurnOn			= "Pref_Settings_TimeSignal_ScrTurnOn";
		final String strPrefKey_TimeSignal_ShowClock			= "Pref_Settings_TimeSignal_ShowClock";
		final String strPrefKey_TimeSignal_Pre3Sec			= "Pref_Settings_TimeSignal_Pre3Sec";

		// All keys are removed before any are re-added, so repeated rebuilds never leave
		// duplicates. Removing a key that is absent is a no-op.
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_Tail);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_Coudo);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_Count);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_LedLight);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_LedColor);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_ScrTurnOn);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_ShowClock);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_Pre3Sec);
		
		// 選択音のコードが 0 のときは語尾・丁度の設定、それ以外は回数の設定を表示
		if (mSelectedSoundCode == 0)
		{
			CreateTimeSignalTailPref(mContext);
			CreateTimeSignalChoudoPref(mContext);
		}
		else
		{
			CreateTimeSignalSoundCountPref(mContext);
		}
		
		// These entries are added whatever the sound code is.
		CreateTimeSignalPre3SecPref(mContext, iMode);
		CreateTimeSignalLedLightPref(mContext, iMode);
		CreateTimeSignalLedColorPref(mContext, iMode);
		CreateTimeSignalScrTurnOnPref(mContext, iMode);
		CreateTimeSignalShowClockPref(mContext, iMode);
	}

	private void ChangeTimeSignal30MinPreferenceDisplay(Context context)
	{
		// Mode 1 routes the shared creation calls to the half-hour category.
		int iMode = 1;

		final String strCategory							= "pref_Category_VoiceTimeSignal_30Sound";
		final String strPrefKey_TimeSignal_30Pronunc			= "pref_Settings_TimeSignal_30Pronunc";
		final String strPrefKey_TimeSignal_LedLight_30		= "Pref_Settings_TimeSignal_LedLight30";
		final String strPrefKey_TimeSignal_LedColor_30		= "Pref_Settings_TimeSignal_LedColor30";
		final String strPrefKey_TimeSignal_ScrTurnOn_30		= "Pref_Settings_TimeSignal_ScrTurnOn30";
		final String strPrefKey_TimeSignal_ShowClock_30		= "Pref_Settings_TimeSignal_ShowClock30";

		// Removal happens before the early return, so switching the half-hour sound off leaves
		// these entries hidden.
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_30Pronunc);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_LedLight_30);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_LedColor_30);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_ScrTurnOn_30);
		DeletePrefFromCategory(context, strCategory, strPrefKey_TimeSignal_ShowClock_30);
		
		// 「30分の音」を使用しない場合は何もしない
		if (mbTimeSignalSpeakHalfHour == false)
		{
			return;
		}
			
		// 「30分の音」を個別指定の場合
		if (mbTimeSignalSpecify30minSound)
		{
			// 30分の選択音のコードが 0 のときのみ読み方の設定を表示
			if (mSelectedSoundCode_30 == 0)
			{
				// With half-hour on and separate selection off, an hourly code of 0 still shows
				// pronunciation even if mSelectedSoundCode_30 is 2.
				CreateTimeSignal30PronunciationPref(mContext);
			}
		}
		else
		{
			// 選択音のコードが 0 のときのみ読み方の設定を表示
			if (mSelectedSoundCode == 0)
			{
				CreateTimeSignal30PronunciationPref(mContext);
			}
		}

		CreateTimeSignalLedLightPref(mContext, iMode);
		CreateTimeSignalLedColorPref(mContext, iMode);
		CreateTimeSignalScrTurnOnPref(mContext, iMode);
		CreateTimeSignalShowClockPref(mContext, iMode);
	}

	private boolean DeletePrefFromCategory(Context context, String strParentPref, String strPrefName)
	{
		boolean bDeleted = false;
		
		// If the category or key is missing, the method returns false rather than failing.
		PreferenceCategory pref_category = (PreferenceCategory) findPreference(strParentPref);

		if (pref_category != null)
		{
			Preference pref = pref_category.findPreference(strPrefName);
			
			if (pref != null)
			{
				// The result is true only when the entry was found and the category reports it
				// removed.
				bDeleted = pref_category.removePreference(pref);
			}
		}
		
		return bDeleted;
	}
}
