/*
 * Alarm options settings page: loads saved values from the VoiceTimeSignal_Pref shared preferences
 * into the preference widgets, and on each change writes the new value back there with commit.
 * onCreate inflates the XML and makes a main-looper handler; onCreateView then fills the widgets
 * and attaches their listeners. Some changes also broadcast a setting-changed event inside the
 * app. Changing the alarm stream type shows a notice with one OK button, after which a worker
 * thread rescales the stored alarm volumes and the speak-time volume from the old stream's maximum
 * to the new one's, then refreshes the volume seek bar.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.PreferenceFragmentCompat;

/**
 * アラームのオプション設定を行うフラグメントクラス
 *
 */
public class PrefFragment_Settings_AlarmOptions extends PreferenceFragmentCompat {
	/**
	 * Speak-time volume in steps of the current stream; clamped to that stream's maximum when
	 * loaded and rescaled when the stream changes.
	 */
	private int							mSpeakTimeAsSetVolume;
	/**
	 * 0 plays on the music stream and 1 on the alarm stream; STREAM_ALARM is chosen only when this
	 * is 1.
	 */
	private int							mAlarmStreamType;

	/**
	 * Set in onCreate; the listeners, the volume dialog and the spinner broadcast use it later.
	 */
	private Context						mContext = null;

	/**
	 * Bound to the main looper, so seek bar updates posted from the volume worker thread run on
	 * the UI thread.
	 */
	private Handler mHandler = null;

	/**
	 * Left empty; onCreate adds the XML instead.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	/**
	 * Only the speak-time volume key gets the seek bar dialog; any other dialog preference goes to
	 * the default handling.
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// DialogPreferenceを継承したクラスで表示設定する
		String[] keys = {"pref_SpeakTimeAtAlarmStop_SetVolume"};
		if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), keys))
			return;

		// DialogPreferenceを継承したクラスの表示処理をスーパークラスへ依頼する
		super.onDisplayPreferenceDialog(preference);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// プリファレンス画面をXMLから読み込む
		addPreferencesFromResource(R.xml.pref_alarmoptions);

		// コンテキストを取得
		mContext = getActivity();

		//handlerクラスインスタンス化
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Widgets are filled before the view is created; findPreference works here because onCreate
	 * has already added the XML.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// プリファレンスオブジェクトの作成と設定処理
		CreatePreferenceProc(mContext);

		// 実行中のスピナー表示を終了依頼
		SendFinishWaitSpinnerIntent();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	// Preference生成
	private void CreatePreferenceProc(Context context) {
		// The anonymous handlers below can only capture final locals, so they use fcontext rather
		// than the parameter.
		final Context fcontext = context;

		// 設定を保存しているセットを取得
		SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		// Preferenceの読み込み
		// Everything below that is clamped against the music stream uses this value. It is floored
		// at 1, so a device that reports 0 or less still gives a usable ceiling.
		int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
		if (iMaxVolume < 1) iMaxVolume = 1;
		// Stream type 0, the music stream, when nothing is stored.
		this.mAlarmStreamType = VoiceTimeSignalPref.getInt("Pref_AlarmStreamType", 0);
		boolean bAlarmEvenSilentMode = VoiceTimeSignalPref.getBoolean("Pref_AlarmEvenSilentMode", true);
		boolean bSpeakTimeAtAlarmStop = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeAtAlarmStop", true);
		int iSpeakTimeAsTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_Tail", 1);
		boolean bSpeakTimeAsVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_As_VolumeControl", false);
		// The saved speak-time volume defaults to the maximum of the stream in use and is capped
		// at it: with an alarm-stream maximum of 7 and a stored 15, the value becomes 7.
		if (this.mAlarmStreamType == 1) {
			int iAlarmStreamMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_ALARM);
			if (iAlarmStreamMax < 1) iAlarmStreamMax = 1;
			this.mSpeakTimeAsSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_As_SetVolume", iAlarmStreamMax );
			if (this.mSpeakTimeAsSetVolume > iAlarmStreamMax) {
				this.mSpeakTimeAsSetVolume = iAlarmStreamMax;
			}
		} else {
			this.mSpeakTimeAsSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_As_SetVolume", iMaxVolume );
			if (this.mSpeakTimeAsSetVolume > iMaxVolume) {
				this.mSpeakTimeAsSetVolume = iMaxVolume;
			}
		}
		boolean bSnoozeByBackKey = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByBackkey", true);
		boolean bSnoozeByMenuKey = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByMenukey", true);
		boolean bSnoozeByVolumeKey = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByVolumekey", true);
		boolean bSnoozeByScreenFlash = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByScreenFlash", false);
		String[] entries;
		String[] values;
		int i = 0;
		String strSummary = "";

		// アラーム[タイマー]の動作オーディオストリームタイプの選択
		ListPreference lp_AlarmStreamType = (ListPreference)findPreference("pref_AlarmStreamType");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_AlarmStreamType_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_AlarmStreamType_Values);
		// The saved type picks both the summary and the checked value; a saved type missing from
		// the array leaves an empty summary and the ListPreference value untouched.
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == this.mAlarmStreamType ) {
				strSummary = entries[i];
				lp_AlarmStreamType.setDefaultValue(values[i]);
				lp_AlarmStreamType.setValue(values[i]);
				lp_AlarmStreamType.setPersistent(true);
				break;
			}
		}
		lp_AlarmStreamType.setSummary( strSummary );
		lp_AlarmStreamType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// Stays 0 when newValue matches no entry, so an unknown value is handled as the
				// music stream.
				int iAlarmStreamType = 0;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_AlarmStreamType_Entries);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_AlarmStreamType_Values);
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iAlarmStreamType = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// Only a real change saves the type and opens the volume notice; choosing the same
				// type again does nothing more.
				if (mAlarmStreamType != iAlarmStreamType) {
					mAlarmStreamType = iAlarmStreamType;
					// 変更された値をSharedPreferenceに保存
					VoiceTimeSignalPref.edit().putInt( "Pref_AlarmStreamType", mAlarmStreamType).commit();
					// 音量変更ダイアログを表示する
					ShowChangeAlarmVolumeDialog(mContext, mAlarmStreamType);
				}
				// Returning true lets the ListPreference accept newValue as its own value.
				return true;
			}
		});

		// マナーモードの時でもアラーム[タイマー]を鳴らすかを選択(有効 or 無効)
		final CheckBoxPreference cb_AlarmEvenSilentMode = (CheckBoxPreference)findPreference("pref_AlarmEvenSilentMode");
		cb_AlarmEvenSilentMode.setChecked( bAlarmEvenSilentMode );
		// Each checkbox starts from its VoiceTimeSignal_Pref key and copies every change back to
		// that key; returning true lets the box toggle.
		cb_AlarmEvenSilentMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean( "Pref_AlarmEvenSilentMode", bFlag).commit();

				return true;
			}
		});

		// アラーム[タイマー]の停止時に時刻案内を行うかを選択する
		final CheckBoxPreference cb_SpeakTimeAtAlarmStop = (CheckBoxPreference)findPreference("pref_SpeakTimeAtAlarmStop");
		cb_SpeakTimeAtAlarmStop.setChecked( bSpeakTimeAtAlarmStop );
		cb_SpeakTimeAtAlarmStop.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTimeAtAlarmStop", bFlag).commit();

				return true;
			}
		});

		// アラーム停止時の時刻案内の余韻設定
		ListPreference lp_SpeakTimeAsTail = (ListPreference)findPreference("pref_SpeakTimeAtAlarmStop_Tail");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iSpeakTimeAsTail ) {
				strSummary = entries[i];
				lp_SpeakTimeAsTail.setDefaultValue(values[i]);
				lp_SpeakTimeAsTail.setValue(values[i]);
				lp_SpeakTimeAsTail.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeAsTail.setSummary( strSummary );
		lp_SpeakTimeAsTail.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// Default 1 when newValue matches no entry, the same default used when loading.
				int iSpeakTimeAsTail = 1;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iSpeakTimeAsTail = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_As_Tail", iSpeakTimeAsTail).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_As_Tail");

				return true;
			}
		});

		// 音声再生時に音量を設定値に合わせるかどうかが変更された時に呼ばれるリスナを登録する
		final CheckBoxPreference cb_SpeakTimeAsVolumeControl = (CheckBoxPreference)findPreference("pref_SpeakTimeAtAlarmStop_VolumeControl");
		cb_SpeakTimeAsVolumeControl.setChecked( bSpeakTimeAsVolumeControl );
		cb_SpeakTimeAsVolumeControl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTime_As_VolumeControl", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_As_VolumeControl");

				return true;
			}
		});

		// スピーキングタイムでセットする音量を設定する
		this.SetSpeakTimeAsSetVolumeSeekBar( context, this.mSpeakTimeAsSetVolume, this.mAlarmStreamType, true );

		// アラームをスヌーズするキー設定を行う
		final CheckBoxPreference cb_SnoozeByBackKey = (CheckBoxPreference)findPreference("pref_SnoozeAlarm_ByBackKey");
		// The snooze checkboxes below follow the same pattern; back, menu and volume keys default
		// to on, screen flash to off.
		cb_SnoozeByBackKey.setChecked( bSnoozeByBackKey );
		cb_SnoozeByBackKey.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SnoozeByBackkey", bFlag).commit();

				return true;
			}
		});
		final CheckBoxPreference cb_SnoozeByMenuKey = (CheckBoxPreference)findPreference("pref_SnoozeAlarm_ByMenuKey");
		cb_SnoozeByMenuKey.setChecked( bSnoozeByMenuKey );
		cb_SnoozeByMenuKey.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SnoozeByMenukey", bFlag).commit();

				return true;
			}
		});
		final CheckBoxPreference cb_SnoozeByVolumeKey = (CheckBoxPreference)findPreference("pref_SnoozeAlarm_ByVolumeKey");
		cb_SnoozeByVolumeKey.setChecked( bSnoozeByVolumeKey );
		cb_SnoozeByVolumeKey.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SnoozeByVolumekey", bFlag).commit();

				return true;
			}
		});
		final CheckBoxPreference cb_SnoozeByScreenFlash = (CheckBoxPreference)findPreference("pref_SnoozeAlarm_ByScreenFlash");
		cb_SnoozeByScreenFlash.setChecked( bSnoozeByScreenFlash );
		cb_SnoozeByScreenFlash.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SnoozeByScreenFlash", bFlag).commit();

				return true;
			}
		});
	}

	//=============================================================================================== 
	//		SetSpeakTimeAsSetVolumeSeekBar								: 時刻読上げ強制時の音量設定を行う
	//=============================================================================================== 
	private void SetSpeakTimeAsSetVolumeSeekBar(Context context, int iSpeakTimeAsSetVolume, int iStreamType, boolean bFirst)
	{
		// Sets the seek bar's range to the stream's maximum and shows the volume clamped to that
		// range. It is called on the main thread at setup with bFirst true and again from the
		// rescale worker thread with bFirst false, which is why the summary, persistence and
		// default are posted through mHandler.
		int	iVolumeMax;

		if (iStreamType == 1)
		{
			iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_ALARM);
		}
		else
		{
			iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
		}

		// シークバーの最大値をストリームの最大音量に変更
		SeekBarDialogPreference sb_SpeakTimeAsSetVolume = (SeekBarDialogPreference) findPreference("pref_SpeakTimeAtAlarmStop_SetVolume");

		// A maximum of 0 or less disables the seek bar and leaves its range as it was; the clamp
		// below then caps the value at that maximum, so a maximum of 0 and a value of 5 give 0.
		if (iVolumeMax <= 0)
		{
			sb_SpeakTimeAsSetVolume.setEnabled(false);
		}
		else
		{
			sb_SpeakTimeAsSetVolume.setMax(iVolumeMax);
		}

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

		// Only the first call adds the listener, so the refresh after a rescale leaves it in
		// place.
		if (bFirst)
		{
			final  Context fcontext = context;
			sb_SpeakTimeAsSetVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The field and the stored key both take the new value, so a later seek bar
					// refresh starts from it; the summary shows it as plain digits.
					mSpeakTimeAsSetVolume = (Integer) newValue;

					String strSpeakTimeAsSetVolume = Integer.toString(mSpeakTimeAsSetVolume);
					((SeekBarDialogPreference) preference).setSummary(strSpeakTimeAsSetVolume);
					
					// 設定の永続化
					SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					VoiceTimeSignalPref.edit().putInt("Pref_SpeakTime_As_SetVolume", mSpeakTimeAsSetVolume).commit();

					SendSettingChangeEvent(fcontext, "Pref_SpeakTime_As_SetVolume");

					return true;
				}
			});
		}
	}

	/**
	 * Shows a title and message from resources with one OK button that starts
	 * ChangeAlarmVolumesMain for iStream.
	 */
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
					
		// Back cannot dismiss the notice, so the rescale runs once OK is pressed.
		dialogBuilder.setCancelable(false);
		
		AlertDialog delteDialog = dialogBuilder.create();
		delteDialog.show();
	}

	/**
	 * Shows a spinner and runs the rescale on a new thread; after ChangeAlarmVolumes has updated
	 * mSpeakTimeAsSetVolume, the seek bar is refreshed from that field and mAlarmStreamType, and
	 * the spinner is dismissed.
	 */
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
	        	// Gives the worker thread a Looper of its own.
	        	Looper.prepare();
	            ChangeAlarmVolumes(fcontext, fiStream);
	    		SetSpeakTimeAsSetVolumeSeekBar(mContext, mSpeakTimeAsSetVolume, mAlarmStreamType, false);
	        	dlg.dismiss();
	        }
	    });
	    
	    thread.start();
	}

	/**
	 * Converts stored volumes from the old stream's scale to the new one's: for iStream 1 the old
	 * stream is music and the new one is alarm, otherwise the reverse.
	 */
	private void ChangeAlarmVolumes(Context context, int iStream)
	{
		AudioManager AudioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		if (AudioMan != null)
		{
			// 変更前、変更後の最大音量を取得
			int iOldVolMax, iNewVolMax;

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
			SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

			// Per-alarm volumes are stored under Pref_Alarm_volume_0 through Pref_Alarm_volume_9;
			// keys that are missing (-1) or hold 0 are left as they are.
			for (int i = 0; i < 10; ++i)
			{
				String strKey = "Pref_Alarm_volume_" + Integer.toString(i);
				int iVolume = VoiceTimeSignalPref.getInt(strKey, -1);
				
				// 設定されているときのみ変換
				if (iVolume > 0)
				{
					// With a music maximum of 15 and an alarm maximum of 7, the ratio is 7/15 ≈
					// 0.467, so a stored 10 becomes round(4.67) = 5. Results above the new maximum
					// are capped, and a result of 0 is raised to 1 so a set volume stays audible.
					int iNewVol = Math.round((float)iVolume * fConvRatio);
					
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
			// Defaults to the old maximum, so an unset value counts as full volume and maps to the
			// new maximum.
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
							
			// Stored and then broadcast by key name; ChangeAlarmVolumesMain refreshes the seek bar
			// afterwards.
			VoiceTimeSignalPref.edit().putInt(strKey, mSpeakTimeAsSetVolume).commit();
			SendSettingChangeEvent(context, strKey);
		}
	}

	/******************************/
	/* SeekBarDialogPreference 変更要求	*/
	/******************************/
	private void SeekBarPreferenceSetSummaryhandler(final SeekBarDialogPreference sb, final String strText) {
		final SeekBarDialogPreference fsb = sb;
		final String fstrText = strText;
		// This helper and the two below post their seek bar change to the main looper, since
		// SetSpeakTimeAsSetVolumeSeekBar is also called from the worker thread.
		mHandler.post(new Runnable() {
			public void run() {
				fsb.setSummary(fstrText);
			}
		});
	}

	/******************************/
	/* SeekBarDialogPreference 変更要求	*/
	/******************************/
	private void SeekBarPreferenceSetPersistenthandler(final SeekBarDialogPreference sb, final boolean bFlag) {
		final SeekBarDialogPreference fsb = sb;
		final boolean fbFlag = bFlag;
		mHandler.post(new Runnable() {
			public void run() {
				fsb.setPersistent(fbFlag);
			}
		});
	}

	/******************************/
	/* SeekBarDialogPreference 変更要求	*/
	/******************************/
	private void SeekBarPreferenceSetDefaulthandler(final SeekBarDialogPreference sb, final int iDefValue) {
		final SeekBarDialogPreference fsb = sb;
		final int fiDefValue = iDefValue;
		mHandler.post(new Runnable() {
			public void run() {
				fsb.setDefault(fiDefValue);
			}
		});
	}

	/**
	 * 設定値変更通知を送信
	 * @param context コンテキスト
	 * @param settingname パラメータ名
	 */
	private void SendSettingChangeEvent(Context context, String settingname) {
		// 結果通知送信
		Intent intent = new Intent();
		// setPackage limits the broadcast to this app; receivers learn which key changed from
		// PARAM_SETTING_NAME.
		intent.setPackage(context.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
		intent.putExtra("PARAM_SETTING_NAME", settingname);
		context.sendBroadcast(intent);
	}

	/**
	 * 設定アクティビティの待機スピナー表示終了通知送信
	 */
	private void SendFinishWaitSpinnerIntent() {
		// 結果通知送信
		Intent intent = new Intent();
		// Uses mContext, which onCreate has set before onCreateView calls this.
		intent.setPackage(mContext.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		mContext.sendBroadcast(intent);
	}
}
