/*
 * Builds the voice time-signal settings screen at run time. Each setting gets a preference object
 * created in code and added to a category that must already exist on the screen. It is then looked
 * up again by key to set its starting state from a member field and to attach a change listener.
 * Each listener copies the new choice back into its field and commits it to the private
 * SharedPreferences file "VoiceTimeSignal_Pref" under a separate stored name. It then calls
 * SendSettingChangeEvent with that name. The LED setting is built in two variants chosen by a mode
 * number: 1 for the 30 variant, anything else for the plain one.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

/**
 * タイムシグナル設定画面Activity
 */
@SuppressWarnings("deprecation")
public class VoiceTimeSignalSettings extends PreferenceActivity
{
//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//メンバ変数宣言
	private int					mVoiceTimeSignalTail					=	3;
	/**
	 * Starting checked state of the choudo checkbox; its listener overwrites it with each new
	 * value, mirroring what is stored as "Pref_SpeakChoudoVoice".
	 */
	private boolean				mbSpeakChoudoVoice						=	true;
	/**
	 * Repeat count used to pick the initial summary label of the count list; its starting value 1
	 * equals the list's default value set in CreateDynamicTimeSignalSoundCountListPreference.
	 */
	private int					mTimeSignalSoundCount					=	1;
	/**
	 * Starting state of the Pre3Sec checkbox, kept in step with "Pref_TimeSignal_Pre3Sec" by that
	 * checkbox's listener.
	 */
	private boolean				mbVoiceTimeSignalPre3Sec				=	false;
	/**
	 * Starting state of the plain LED checkbox, used for mode 0 and for any mode other than 1; its
	 * listener writes each new value back here.
	 */
	private boolean				mbVoiceTimeSignalLed					=	true;
	/**
	 * Starting state of the mode 1 LED checkbox in the 30Sound category, written back by its
	 * listener and stored as "Pref_TimeSignal_Led30".
	 */
	private boolean				mbVoiceTimeSignalLed_30					=	true;

	
/**=======================================================================================================
 =＝＝＝＝　タイムシグナル読み上げ後尾フレーズ設定　＝＝＝＝＝＝
========================================================================================================*/
	private void CreateTimeSignalTailPref(Context context)
	{
		//Local定数
		final String	strPrefKey			=	"pref_Settings_TimeSignal_Tail";
		
		//Local定数
		final Context fcontext			=	context;
		
		//リストプリファレンスを作成してカテゴリに追加
		CreateDynamicTimeSignalTailListPreference( context );
	
		// Snapshot of the tail code used only for the initial summary label; the listener below
		// works from its own parsed value instead.
		final int iTailCode;
		iTailCode	= mVoiceTimeSignalTail;
		
		//プリファレンスを更新
		final ListPreference	pref_tail;
		// findPreference only finds a preference attached to the screen, so this is null when the
		// category lookup failed and the list was never added; the null check then skips the
		// summary and the listener.
		pref_tail = (ListPreference)findPreference(strPrefKey);
		
		//定義時、新しい値コントロールに対してFindPreferenceすっとぬるぽになるからチェック
		if( pref_tail != null )
		{
			//Listの選択されているエントリの文字列を設定
			ShowTimeSignalTailSummary(iTailCode);
			
			//値変更イベントリスナーを設定
			pref_tail.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() 
			{
				// Runs when the user picks an entry; newValue is the chosen string from
				// pref_List_SpeakTimeTail_Values.
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Always true, so the list accepts every new value.
					boolean	bRet = true;

					// Entry values must be decimal integer strings, otherwise parseInt throws
					// NumberFormatException; for example "3" gives 3.
					final int 			iTailCode 			= Integer.parseInt( (String) newValue );
					// The shared file stores the value under this name, not under the preference
					// key "pref_Settings_TimeSignal_Tail".
					final String		strPrefName 		= "Pref_TimeSignal_Tail";

					// Keeps the field in step with the choice, so a later rebuild of the screen in
					// this activity shows the new code.
					mVoiceTimeSignalTail	= iTailCode;
					
					// Opens the named private file on each change rather than keeping a reference
					// between calls.
					SharedPreferences VoiceTimeSignalPref	= fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					
					//アクション実体
					//Listの選択された文字列を設定
					ShowTimeSignalTailSummary(iTailCode);
					
					// commit writes synchronously, so the new code is already stored when
					// SendSettingChangeEvent runs below.
					VoiceTimeSignalPref
					.edit()
					.putInt(
							strPrefName,
							iTailCode //変更された値
							)
					.commit();
					
					SendSettingChangeEvent(fcontext,strPrefName );
					// Only the two list listeners make this call; the checkbox listeners stop
					// after the change event.
					SendStopTimeSignalSoundTest();
					
					return bRet;
				}
			});
		}	
	}
	
	/**-------------------------------------------------------------------------------
	 *Timesignal読み上げ後尾フレーズ設定 List プリファレンス作成
	 -------------------------------------------------------------------------------*/
	private void CreateDynamicTimeSignalTailListPreference(Context context)
	{
		//Local定数
		final String		strKey				=	"pref_Settings_TimeSignal_Tail" ;
		final int			iTitleId			=	R.string.txt_List_VoiceTimeSignal_Tail;
		// The dialog reuses the title string as its heading.
		final int			iDialogTitleId		=	R.string.txt_List_VoiceTimeSignal_Tail;
		final String		strCategory			=	"pref_Category_VoiceTimeSignal";

			// Default "3" matches the starting value of mVoiceTimeSignalTail, and it needs to be
			// one of the strings in the values array for the list to mark an entry as selected.
			final int		iDefaultValue		=	3;
			final String	strDefaultVal		=	Integer.toString( iDefaultValue );
			
		//Local定義
		final ListPreference	pref_tail = new ListPreference(context);
		// Labels shown to the user and the strings stored are paired by index, so the two arrays
		// must be in the same order, with at least as many entries as values.
		final String	strEntries[]	=	getResources().getStringArray( R.array.pref_List_SpeakTimeTail_Entries );
		final String	strValues[]		=	getResources().getStringArray( R.array.pref_List_SpeakTimeTail_Values );
		
		
		//プロパティ設定
		pref_tail.setKey( strKey );		//キーを指定する 一意にすること
		
		final String strTitle = getString( iTitleId );
		pref_tail.setTitle( strTitle );
		
		final String strDialogTitle = getString( iDialogTitleId );
		pref_tail.setDialogTitle( strDialogTitle );
		
		pref_tail.setEntries(strEntries);
		pref_tail.setEntryValues(strValues);

		// This default is replaced later by ShowTimeSignalTailSummary with whichever value string
		// matches the shown code.
		pref_tail.setDefaultValue(strDefaultVal);
		
		//カテゴリにプリファレンスを追加
		final PreferenceCategory pref_category;
		// The category must already be defined in the screen hierarchy; this method never creates
		// it.
		pref_category = (PreferenceCategory)findPreference( strCategory );
		
		// If the category is missing, the list is silently left out and the callers'
		// findPreference returns null.
		if ( pref_category != null )
		{
			pref_category.addPreference(pref_tail);
		}	
	}
	
	/**-------------------------------------------------------------------------------
	 * Timesignal読み上げ後尾フレーズ・サマリーにラベル表示
	 -------------------------------------------------------------------------------*/
	private void ShowTimeSignalTailSummary(int iTailCode)
	{
		// Stays empty when no value matches, so an unknown code clears the summary.
		String strSummary = "";
		final String strPrefKey	=	"pref_Settings_TimeSignal_Tail";
		final ListPreference	pref_tail;

		pref_tail = (ListPreference)findPreference(strPrefKey);

		//定義時、新しい値コントロールに対してFindPreferenceすっとぬるぽになるからチェック
		if( pref_tail != null )
		{
			// Re-read on every call, so the labels and values come from the current resources,
			// paired by index as when the list was built.
			final String[]	entries = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
			final String[]	values = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);

			// Linear search: each value string is parsed and compared with the code, and the first
			// match wins. For example, with values {"1","2","3"} and code 3, the loop stops at i =
			// 2 and shows entries[2].
			for ( int i = 0 ; i < values.length ; i++ )
			{
				if ( Integer.parseInt(values[i]) == iTailCode )
				{
					strSummary = entries[i];
					// Also moves the list's default value to the matched string, so the default
					// follows the code last shown.
					pref_tail.setDefaultValue(values[i]);
					break;
				}
			 }
			// Runs whether or not a match was found.
			pref_tail.setSummary(strSummary);
		}	
	}
	
	
/**=======================================================================================================
 =＝＝＝＝　タイムシグナル調どう読み上げ　＝＝＝＝＝＝
========================================================================================================*/
	private void CreateTimeSignalChoudoPref(Context context)
	{
		//Local定数
		final String strPrefKey										=	"pref_Settings_TimeSignal_Choudo";
		
		// Snapshot of the field, applied once the checkbox has been found.
		final boolean bSetChecked										= mbSpeakChoudoVoice;
		
		//Local定数
		final Context fcontext			=	context;
		
		//チェックボックスプリファレンスを作成してカテゴリに追加
		CreateDynamicTimeSignalChoudoCheckBoxPreference( context );
	
		//プリファレンスを更新
		final CheckBoxPreference	pref_choudo;
		// Null here means the category was missing and the checkbox was never added, as with the
		// list settings.
		pref_choudo = (CheckBoxPreference)findPreference(strPrefKey);
		
		//定義時、新しい値コントロールに対してFindPreferenceすっとぬるぽになるからチェック
		if( pref_choudo != null )
		{
			// The initial tick comes from the field, not from anything the preference itself may
			// have saved.
			pref_choudo.setChecked( bSetChecked );
			
			//値変更イベントリスナーを設定
			pref_choudo.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean	bRet = true;

					// CheckBoxPreference hands its new state over as a Boolean, which is unboxed
					// here.
					final boolean 	bChecked 				= (Boolean) newValue;
					final String	strPrefName 			= "Pref_SpeakChoudoVoice";

					// Keeps the field in step for any later rebuild of this checkbox.
					mbSpeakChoudoVoice						=	bChecked;
					
					SharedPreferences VoiceTimeSignalPref	= fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					
					//アクション実体
					VoiceTimeSignalPref
					.edit()
					.putBoolean(
							strPrefName,
							bChecked //変更された値
							)
					.commit();
					
					// Called after the commit above, so the stored flag is already current.
					SendSettingChangeEvent(fcontext,strPrefName );
					return bRet;
				}
			});
			
			//日本ロケール以外の場合、調どう読み上げはできないので無効にする
			boolean bIsDefaultLocaleJapan = VoiceTimeSignalLib.isDefaultLocaleJapan();
			// Enabled only for a Japanese default locale; elsewhere the checkbox stays visible
			// with its state and listener, but the user cannot change it.
			if ( bIsDefaultLocaleJapan == true )
			{
				pref_choudo.setEnabled(true);
			}
			else
			{
				pref_choudo.setEnabled(false);
			}
		}	
	}


	
	/**-------------------------------------------------------------------------------
	 *Timesignal調どう読み上げ CheckBox プリファレンス作成
	 -------------------------------------------------------------------------------*/
	private void CreateDynamicTimeSignalChoudoCheckBoxPreference(Context context)
	{
		//Local定数
		final String		strKey				=	"pref_Settings_TimeSignal_Choudo" ;
		final int			iTitleId			=	R.string.txt_CheckBox_VoiceTimeSignal_SpeakChoudo;
		// Summary texts are given as resource ids, so the checkbox itself swaps the text when
		// ticked or cleared.
		final int			iSummaryOn			=	R.string.txt_CheckBox_Summary_TimeSignalSpeakChoudo_On;
		final int			iSummaryOff			=	R.string.txt_CheckBox_Summary_TimeSignalSpeakChoudo_Off;
		final String		strCategory			=	"pref_Category_VoiceTimeSignal";
			
		//Local定義
		final CheckBoxPreference	pref_choudo = new CheckBoxPreference(context);
		
		//プロパティ設定
		pref_choudo.setKey( strKey );		//キーを指定する 一意にすること
		
		final String strTitle = getString( iTitleId );
		pref_choudo.setTitle( strTitle );
		pref_choudo.setSummaryOn( iSummaryOn );
		pref_choudo.setSummaryOff( iSummaryOff );
		
		//カテゴリにプリファレンスを追加
		final PreferenceCategory pref_category;
		// The choudo checkbox shares the main category with the tail and count lists.
		pref_category = (PreferenceCategory)findPreference( strCategory );
		
		if ( pref_category != null )
		{
			pref_category.addPreference(pref_choudo);
		}	
	}
	

	
	
/**=======================================================================================================
 =＝＝＝＝　タイムシグナル読み上げ回数　＝＝＝＝＝＝
========================================================================================================*/
	private void CreateTimeSignalSoundCountPref(Context context)
	{
		//Local定数
		final String	strPrefKey			=	"pref_Settings_TimeSignal_Count";
		
		//Local定数
		final Context fcontext			=	context;
		
		//リストプリファレンスを作成してカテゴリに追加
		CreateDynamicTimeSignalSoundCountListPreference( context );
	
		final int iSoundCount;
		// Snapshot of the count used only for the initial summary label.
		iSoundCount	= mTimeSignalSoundCount;
		
		//プリファレンスを更新
		final ListPreference	pref_soundcount;
		pref_soundcount = (ListPreference)findPreference(strPrefKey);
		
		//定義時、新しい値コントロールに対してFindPreferenceすっとぬるぽになるからチェック
		if( pref_soundcount != null )
		{
			//Listの選択されているエントリの文字列を設定
			ShowTimeSignalSoundCountSummary(iSoundCount);
			
			//値変更イベントリスナーを設定
			pref_soundcount.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean	bRet = true;

					// Count value strings must be integers too; for example "1" gives 1.
					final int 			iSoundCount = Integer.parseInt( (String) newValue );
					final String		strPrefName 		= "Pref_TimeSignal_SoundCount";

					// Keeps the field in step with the choice for later rebuilds.
					mTimeSignalSoundCount	= iSoundCount;
					
					SharedPreferences VoiceTimeSignalPref		= fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					
					//アクション実体
					//Listの選択された文字列を設定
					ShowTimeSignalSoundCountSummary(iSoundCount);
					
					// Committed before the change event and the sound-test stop are called.
					VoiceTimeSignalPref
					.edit()
					.putInt(
							strPrefName,
							iSoundCount //変更された値
							)
					.commit();
					
					SendSettingChangeEvent(fcontext,strPrefName );
					SendStopTimeSignalSoundTest();
					
					return bRet;
				}
			});
		}	
	}
	
	/**-------------------------------------------------------------------------------
	 *Timesignal読み上げ回数 List プリファレンス作成
	 -------------------------------------------------------------------------------*/
	private void CreateDynamicTimeSignalSoundCountListPreference(Context context)
	{
		//Local定数
		final String		strKey				=	"pref_Settings_TimeSignal_Count" ;
		final int			iTitleId			=	R.string.txt_List_VoiceTimeSignal_SoundCount;
		final int			iDialogTitleId		=	R.string.txt_List_VoiceTimeSignal_SoundCount;
		final String		strCategory			=	"pref_Category_VoiceTimeSignal";

			// Default "1" matches the starting value of mTimeSignalSoundCount.
			final int		iDefaultValue		=	1;
			final String	strDefaultVal		=	Integer.toString( iDefaultValue );
			
		//Local定義
		final ListPreference	pref_soundcount = new ListPreference(context);
		// Paired by index like the tail arrays, so the order and length must agree.
		final String	strEntries[]	=	getResources().getStringArray( R.array.pref_List_SpeakTimeSoundCount_Entries );
		final String	strValues[]		=	getResources().getStringArray( R.array.pref_List_SpeakTimeSoundCount_Values );
		
		
		//プロパティ設定
		pref_soundcount.setKey( strKey );		//キーを指定する 一意にすること
		
		final String strTitle = getString( iTitleId );
		pref_soundcount.setTitle( strTitle );
		
		final String strDialogTitle = getString( iDialogTitleId );
		pref_soundcount.setDialogTitle( strDialogTitle );
		
		pref_soundcount.setEntries(strEntries);
		pref_soundcount.setEntryValues(strValues);

		pref_soundcount.setDefaultValue(strDefaultVal);
		
		//カテゴリにプリファレンスを追加
		final PreferenceCategory pref_category;
		pref_category = (PreferenceCategory)findPreference( strCategory );
		
		if ( pref_category != null )
		{
			pref_category.addPreference(pref_soundcount);
		}	
	}
	
	/**-------------------------------------------------------------------------------
	 * Timesignal読み上げ回数 サマリーにラベル表示
	 -------------------------------------------------------------------------------*/
	private void ShowTimeSignalSoundCountSummary(int iSoundCount)
	{
		String strSummary = "";
		final String strPrefKey	=	"pref_Settings_TimeSignal_Count";
		final ListPreference	pref_soundcount;

		pref_soundcount = (ListPreference)findPreference(strPrefKey);

		//定義時、新しい値コントロールに対してFindPreferenceすっとぬるぽになるからチェック
		if( pref_soundcount != null )
		{
			final String[]	entries = getResources().getStringArray(R.array.pref_List_SpeakTimeSoundCount_Entries);
			final String[]	values = getResources().getStringArray(R.array.pref_List_SpeakTimeSoundCount_Values);

			// Same first-match search as the tail summary; for example, count 1 selects the label
			// paired with the first value string that parses to 1.
			for ( int i = 0 ; i < values.length ; i++ )
			{
				if ( Integer.parseInt(values[i]) == iSoundCount )
				{
					strSummary = entries[i];
					pref_soundcount.setDefaultValue(values[i]);
					break;
				}
			 }
			// An unmatched count leaves the summary empty.
			pref_soundcount.setSummary(strSummary);
		}	
	}

	
	
	
	
/**=======================================================================================================
 =＝＝＝＝　タイムシグナル3秒前の音を出力　＝＝＝＝＝＝
========================================================================================================*/
	private void CreateTimeSignalPre3SecPref(Context context, int iProcMode)
	{
		//Local定数
		final String strPrefKey							=	"Pref_Settings_TimeSignal_Pre3Sec";
		
		// Snapshot of the Pre3Sec field for the initial tick.
		final boolean bSetChecked						= mbVoiceTimeSignalPre3Sec;
		
		//Local定数
		final Context fcontext			=	context;
		
		//チェックボックスプリファレンスを作成してカテゴリに追加
		CreateDynamicTimeSignalPre3SecCheckBoxPreference( context, iProcMode );
	
		//プリファレンスを更新
		final CheckBoxPreference	pref_pre3sec;
		// This key starts with "Pref_" unlike the list keys and must match the key set in
		// CreateDynamicTimeSignalPre3SecCheckBoxPreference exactly.
		pref_pre3sec = (CheckBoxPreference)findPreference(strPrefKey);
		
		//定義時、新しい値コントロールに対してFindPreferenceすっとぬるぽになるからチェック
		if( pref_pre3sec != null )
		{
			pref_pre3sec.setChecked( bSetChecked );
			
			//値変更イベントリスナーを設定
			pref_pre3sec.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean	bRet = true;

					final boolean 	bChecked 								= (Boolean) newValue;
					final String	strPrefName 							= "Pref_TimeSignal_Pre3Sec";

					// Keeps the field in step for later rebuilds.
					mbVoiceTimeSignalPre3Sec								=	bChecked;
					
					SharedPreferences VoiceTimeSignalPref					= fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					
					//アクション実体
					VoiceTimeSignalPref
					.edit()
					.putBoolean(
							strPrefName,
							bChecked //変更された値
							)
					.commit();
					
					// The flag is committed before the event is sent.
					SendSettingChangeEvent(fcontext,strPrefName );
					return bRet;
				}
			});
		}	
	}


	
	/**-------------------------------------------------------------------------------
	 *Timesignal3秒前の音 CheckBox プリファレンス作成
	 -------------------------------------------------------------------------------*/
	private void CreateDynamicTimeSignalPre3SecCheckBoxPreference(Context context, int iProcMode)
	{
		//Local定数
		final String		strKey				=	"Pref_Settings_TimeSignal_Pre3Sec" ;
		final int			iTitleId			=	R.string.txt_CheckBox_VoiceTimeSignal_Pre3Sec;
		final int			iSummaryOn			=	R.string.txt_CheckBox_Summary_TimeSignal_Pre3Sec_On;
		final int			iSummaryOff			=	R.string.txt_CheckBox_Summary_TimeSignal_Pre3Sec_Off;
		// Pre3Sec always goes into the main category.
		final String		strCategory			=	"pref_Category_VoiceTimeSignal";
			
		//Local定義
		final CheckBoxPreference	pref_pre3sec = new CheckBoxPreference(context);
		
		//プロパティ設定
		pref_pre3sec.setKey( strKey );		//キーを指定する 一意にすること
		
		final String strTitle = getString( iTitleId );
		pref_pre3sec.setTitle( strTitle );
		pref_pre3sec.setSummaryOn( iSummaryOn );
		pref_pre3sec.setSummaryOff( iSummaryOff );
		
		//カテゴリにプリファレンスを追加
		final PreferenceCategory pref_category;
		pref_category = (PreferenceCategory)findPreference( strCategory );
		
		if ( pref_category != null )
		{
			pref_category.addPreference(pref_pre3sec);
		}	
	}
	

	
/**=======================================================================================================
 =＝＝＝＝　タイムシグナルLED点灯設定　＝＝＝＝＝＝
========================================================================================================*/
	private void CreateTimeSignalLedLightPref(Context context, int iProcMode)
	{
		//Local定数
		final String strPrefKey;
		// Mode 1 selects the 30 key; 0 and any other number fall to the plain key. This split must
		// match the one in CreateDynamicTimeSignalLedLightCheckBoxPreference, or findPreference
		// returns null and the checkbox gets no starting state or listener.
		switch( iProcMode ) {
		case 1:
			strPrefKey									=	"Pref_Settings_TimeSignal_LedLight30";
			break;
		case 0:
		default:
			strPrefKey									=	"Pref_Settings_TimeSignal_LedLight";
			break;
		}
		
		final boolean bSetChecked;
		// The same mode split picks which field supplies the initial tick.
		switch( iProcMode ) {
		case 1:
			bSetChecked									= mbVoiceTimeSignalLed_30;
			break;
		case 0:
		default:
			bSetChecked									= mbVoiceTimeSignalLed;
			break;
		}
		
		//Local定数
		final Context fcontext			=	context;
		// Final copy so the anonymous listener can read the mode later and branch on it again.
		final int fiProcMode			=	iProcMode;
		
		//チェックボックスプリファレンスを作成してカテゴリに追加
		CreateDynamicTimeSignalLedLightCheckBoxPreference( context, iProcMode );
	
		//プリファレンスを更新
		final CheckBoxPreference	pref_ledlight;
		pref_ledlight = (CheckBoxPreference)findPreference(strPrefKey);
		
		//定義時、新しい値コントロールに対してFindPreferenceすっとぬるぽになるからチェック
		if( pref_ledlight != null )
		{
			pref_ledlight.setChecked( bSetChecked );
			
			//値変更イベントリスナーを設定
			pref_ledlight.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean	bRet = true;

					final boolean 	bChecked 								= (Boolean) newValue;
					final String	strPrefName;
					// For example, mode 1 writes mbVoiceTimeSignalLed_30 and stores under
					// "Pref_TimeSignal_Led30", while mode 0 or 5 writes mbVoiceTimeSignalLed under
					// "Pref_TimeSignal_Led".
					switch( fiProcMode ) {
					case 1:
						mbVoiceTimeSignalLed_30							=	bChecked;
						strPrefName										= "Pref_TimeSignal_Led30";
						break;
					case 0:
					default:
						mbVoiceTimeSignalLed							=	bChecked;
						strPrefName										= "Pref_TimeSignal_Led";
						break;
					}

					SharedPreferences VoiceTimeSignalPref					= fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					
					//アクション実体
					VoiceTimeSignalPref
					.edit()
					.putBoolean(
							strPrefName,
							bChecked //変更された値
							)
					.commit();
					
					// The flag is committed under the mode's stored name before that name is sent
					// with the event.
					SendSettingChangeEvent(fcontext,strPrefName );
					return bRet;
				}
			});
		}	
	}


	
	/**-------------------------------------------------------------------------------
	 *TimesignalLED点灯 CheckBox プリファレンス作成
	 -------------------------------------------------------------------------------*/
	private void CreateDynamicTimeSignalLedLightCheckBoxPreference(Context context, int iProcMode)
	{
		//Local定数
		final String		strKey;
		final int			iTitleId;
		final int			iSummaryOn;
		final int			iSummaryOff;
		final String		strCategory;
			
			// Mode 1 puts its checkbox in "pref_Category_VoiceTimeSignal_30Sound" and every other
			// mode uses the main category, so each mode needs only its own category to exist.
			switch( iProcMode ) {
			case 1:
				strKey				=	"Pref_Settings_TimeSignal_LedLight30" ;
				iTitleId			=	R.string.txt_CheckBox_VoiceTimeSignal_LedLlight30;
				iSummaryOn			=	R.string.txt_CheckBox_Summary_TimeSignal_LedLight30_On;
				iSummaryOff			=	R.string.txt_CheckBox_Summary_TimeSignal_LedLight30_Off;
				strCategory		=	"pref_Category_VoiceTimeSignal_30Sound";
				break;
			case 0:
			default:
				strKey				=	"Pref_Settings_TimeSignal_LedLight" ;
				iTitleId			=	R.string.txt_CheckBox_VoiceTimeSignal_LedLlight;
				iSummaryOn			=	R.string.txt_CheckBox_Summary_TimeSignal_LedLight_On;
				iSummaryOff			=	R.string.txt_CheckBox_Summary_TimeSignal_LedLight_Off;
				strCategory		=	"pref_Category_VoiceTimeSignal";
				break;
			}
			
		//Local定義
		final CheckBoxPreference	pref_ledlight = new CheckBoxPreference(context);
		
		//プロパティ設定
		pref_ledlight.setKey( strKey );		//キーを指定する 一意にすること
		
		final String strTitle = getString( iTitleId );
		pref_ledlight.setTitle( strTitle );
		pref_ledlight.setSummaryOn( iSummaryOn );
		pref_ledlight.setSummaryOff( iSummaryOff );
		
		//カテゴリにプリファレンスを追加
		final PreferenceCategory pref_category;
		// If the chosen category is absent, this mode's checkbox is not added and the caller skips
		// its setup.
		pref_category = (PreferenceCategory)findPreference( strCategory );
		
		if ( pref_category != null )
		{
			pref_category.addPreference(pref_ledlight);
		}	
	}
	

}
