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
	private int							mSpeakTimeAsSetVolume;
	private int							mAlarmStreamType;
	
	private Context						mContext = null;

	//=============================================================================================== 
	//		SetSpeakTimeAsSetVolumeSeekBar								: 時刻読上げ強制時の音量設定を行う
	//=============================================================================================== 
	private void SetSpeakTimeAsSetVolumeSeekBar(Context context, int iSpeakTimeAsSetVolume, int iStreamType, boolean bFirst)
	{
		int	iVolumeMax;

		// A stream type of 1 selects the alarm stream. Any other value selects the music stream.
		if (iStreamType == 1)
		{
			iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_ALARM);
		}
		else
		{
			iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
		}

		// シークバーの最大値をストリームの最大音量に変更
		SeekBarPreference sb_SpeakTimeAsSetVolume = (SeekBarPreference) ((PreferenceActivity) context).findPreference("pref_SpeakTimeAtAlarmStop_SetVolume");

		// If the stream reports no usable maximum, the seek bar is disabled and keeps its old
		// maximum.
		if (iVolumeMax <= 0)
		{
			sb_SpeakTimeAsSetVolume.setEnabled(false);
		}
		else
		{
			sb_SpeakTimeAsSetVolume.setMax(iVolumeMax);
		}

		// Clamp the stored volume into 0..maximum before showing it as the summary and default.
		if (iSpeakTimeAsSetVolume > iVolumeMax)
		{
			iSpeakTimeAsSetVolume = iVolumeMax;
		}
		else if (iSpeakTimeAsSetVolume < 0)
		{
			iSpeakTimeAsSetVolume = 0;
		}
		
		String strSpeakTimeAsSetVolume = Integer.toString(iSpeakTimeAsSetVolume);
		
		SeekBarPreferenceSetSummaryhandler(sb_SpeakTimeAsSetVolume, strSpeakTimeAsSetVolume);
		
		SeekBarPreferenceSetPersistenthandler(sb_SpeakTimeAsSetVolume, true);
	    
		SeekBarPreferenceSetDefaulthandler(sb_SpeakTimeAsSetVolume, iSpeakTimeAsSetVolume);

		// The listener is attached only on the first call. Later refreshes, such as the one after
		// a conversion, only update the maximum, summary and default.
		if (bFirst)
		{
			final  Context fcontext = context;
			sb_SpeakTimeAsSetVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					mSpeakTimeAsSetVolume = (Integer) newValue;

					String strSpeakTimeAsSetVolume = Integer.toString(mSpeakTimeAsSetVolume);
					((SeekBarPreference) preference).setSummary(strSpeakTimeAsSetVolume);
					
					// 設定の永続化
					SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
					// The value is written to the app's own preference file as well as the field,
					// then the change is announced under the same key.
					VoiceTimeSignalPref.edit().putInt("Pref_SpeakTime_As_SetVolume", mSpeakTimeAsSetVolume).commit();

					SendSettingChangeEvent(fcontext, "Pref_SpeakTime_As_SetVolume");

					// Returning true lets the preference accept the new value.
					return true;
				}
			});
		}
	}

	private void ChangeViewControlBySpeakCodeInSilentMode(int iSpeakCodeInSilentMode)
	{
		CheckBoxPreference cb_VibOnVibMode = (CheckBoxPreference)findPreference("pref_VibOnVibMode"); 

		switch (iSpeakCodeInSilentMode)
		{
		// Speak codes 1 and 3 disable the vibrate-in-vibrate-mode option. Every other code enables
		// it.
		case 1:
		case 3:
			cb_VibOnVibMode.setEnabled(false);
			break;

		default:
			cb_VibOnVibMode.setEnabled(true);
		}
	}

	private int							mSelectedSoundCode = -1;
	private boolean						mbTimeSignalSpeakHalfHour;

	private int							mSelectedSoundCode_30 = -1;
	private boolean						mbTimeSignalSpecify30minSound;

	private void ShowChangeAlarmVolumeDialog(Context context, int iStream)
	{
		final int fiStream = iStream;
		
		String strTitle = context.getString(R.string.txt_AlarmVolumeChange_Title);
		String strMessage = context.getString(R.string.txt_AlarmVolumeChange_Message);
		String strOK = context.getString(R.string.txt_Button_OK);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		
		dialogBuilder.setTitle(strTitle);
		dialogBuilder.setMessage(strMessage);
		
		final Context fcontext = context;
		
		dialogBuilder.setPositiveButton(strOK,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						ChangeAlarmVolumesMain(fcontext, fiStream);
					}
			   });
					
		// The dialog has only an OK button and cannot be cancelled, so once it is shown the
		// conversion always runs.
		dialogBuilder.setCancelable(false);
		
		AlertDialog delteDialog = dialogBuilder.create();
		delteDialog.show();
	}

	private void ChangeAlarmVolumesMain(Context context, int iStream)
	{
		final ProgressDialog dlg = new ProgressDialog(context);

		dlg.setTitle(context.getString(R.string.txt_AlarmVolumeChange_Progress_Title));
		dlg.setMessage(context.getString(R.string.msg_PleaseWait));
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.show();

		final Context fcontext = context;
		final int fiStream = iStream;

	    Thread thread = new Thread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	        	// This worker thread gets a Looper so that code it runs which needs one, such as
	        	// building a Handler, does not throw.
	        	Looper.prepare();
	            ChangeAlarmVolumes(fcontext, fiStream);
	    		// This runs after the conversion, so the seek bar is rebuilt from the freshly
	    		// stored mSpeakTimeAsSetVolume. The progress dialog is closed only after both
	    		// steps finish.
	    		SetSpeakTimeAsSetVolumeSeekBar(mContext, mSpeakTimeAsSetVolume, mAlarmStreamType, false);
	        	dlg.dismiss();
	        }
	    });
	    
	    thread.start();
	}

	private void ChangeAlarmVolumes(Context context, int iStream)
	{
		AudioManager AudioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		if (AudioMan != null)
		{
			// 変更前、変更後の最大音量を取得
			int iOldVolMax, iNewVolMax;

			// A stream of 1 means moving from the music stream to the alarm stream; any other
			// value means the reverse.
			if (iStream == 1)
			{
				iOldVolMax = AudioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				iNewVolMax = AudioMan.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			}
			else
			{
				iOldVolMax = AudioMan.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				iNewVolMax = AudioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}

			// 変換率を求める
			float fConvRatio = (float)iNewVolMax / iOldVolMax;

			// アラーム音量を変換(個別設定も含む)
			SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

			for (int i = 0; i < 10; ++i)
			{
				String strKey = "Pref_Alarm_volume_" + Integer.toString(i);
				int iVolume = VoiceTimeSignalPref.getInt(strKey, -1);
				
				// 設定されているときのみ変換
				if (iVolume > 0)
				{
					int iNewVol = Math.round((float)iVolume * fConvRatio);
					
					// Keep the result within 1..new maximum, so a set volume never rounds down to
					// silence.
					if (iNewVol > iNewVolMax)
					{
						iNewVol = iNewVolMax;
					}
					else if (iNewVol <= 0)
					{
						iNewVol = 1;
					}
						
					VoiceTimeSignalPref.edit().putInt(strKey, iNewVol).commit();
				}
			}
			
			// 強制読み上げ音量を変換
			String strKey = "Pref_SpeakTime_As_SetVolume";
			// When unset, this defaults to the old maximum, so it falls into the branch below and
			// becomes the new maximum.
			int iSpeakTimeAsSetVolume = VoiceTimeSignalPref.getInt(strKey, iOldVolMax);
			
			// 最大値以上のときは、強制的に変換後の最大値とする
			if (iSpeakTimeAsSetVolume >= iOldVolMax)
			{
				// 最大値とする
				mSpeakTimeAsSetVolume = iNewVolMax;
			}
			else
			{
				// 変換率に応じて音量を変換
				mSpeakTimeAsSetVolume = Math.round((float)iSpeakTimeAsSetVolume * fConvRatio);
			}
							
			VoiceTimeSignalPref.edit().putInt(strKey, mSpeakTimeAsSetVolume).commit();
		}
	}

	//-----------------------------------------------------------------------------------------------
	//		時報の設定に応じて本体設定内容表示を変更する
	//-----------------------------------------------------------------------------------------------
	private void ChangeAllPreferenceDisplay(Context context)
	{
		ChangeTimeSignalPreferenceDisplay(context);			// 「時報」に関する本体設定表示を変更
		ChangeTimeSignal30MinPreferenceDisplay(context);	// 「30分の音」に関する本体設定表示を変更
	}

	private void ChangeTimeSignalPreferenceDisplay(Context context)
	{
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

		// Every item is removed first and then re-created below, so repeated calls never duplicate
		// entries. Removing an item that is absent does nothing.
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
		
		// Mode 0 tells the shared creators to build the hourly items. Mode 1 builds the 30-minute
		// ones.
		CreateTimeSignalPre3SecPref(mContext, iMode);
		CreateTimeSignalLedLightPref(mContext, iMode);
		CreateTimeSignalLedColorPref(mContext, iMode);
		CreateTimeSignalScrTurnOnPref(mContext, iMode);
		CreateTimeSignalShowClockPref(mContext, iMode);
	}

	private void ChangeTimeSignal30MinPreferenceDisplay(Context context)
	{
		int iMode = 1;

		final String strCategory							= "pref_Category_VoiceTimeSignal_30Sound";
		final String strPrefKey_TimeSignal_30Pronunc			= "pref_Settings_TimeSignal_30Pronunc";
		final String strPrefKey_TimeSignal_LedLight_30		= "Pref_Settings_TimeSignal_LedLight30";
		final String strPrefKey_TimeSignal_LedColor_30		= "Pref_Settings_TimeSignal_LedColor30";
		final String strPrefKey_TimeSignal_ScrTurnOn_30		= "Pref_Settings_TimeSignal_ScrTurnOn30";
		final String strPrefKey_TimeSignal_ShowClock_30		= "Pref_Settings_TimeSignal_ShowClock30";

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
		
		PreferenceCategory pref_category = (PreferenceCategory) findPreference(strParentPref);

		if (pref_category != null)
		{
			Preference pref = pref_category.findPreference(strPrefName);
			
			if (pref != null)
			{
				bDeleted = pref_category.removePreference(pref);
			}
		}
		
		// Returns false when either the category or the item is not found.
		return bDeleted;
	}
}
