/*
 * Builds the settings screen for the time announcement triggered by shaking the device, storing
 * values in the private "VoiceTimeSignal_Pref" store rather than the preference framework's own
 * storage. onCreate loads the screen from XML and keeps the activity as context. onCreateView then
 * reads the stored values, clamps them, pushes them into each list, checkbox and seekbar
 * preference and attaches change listeners, before the view is built and a broadcast is sent to
 * end the activity's wait spinner. Each listener writes the new value to the store with commit and
 * broadcasts a setting-changed intent naming the key. The volume and shake-level seekbar dialogs
 * are routed to a custom dialog helper.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.PreferenceFragmentCompat;

/**
 * 本体を振った時の時刻読み上げの設定を行うフラグメントクラス
 *
 */
public class PrefFragment_Settings_SpeakTimeDeviceShake extends PreferenceFragmentCompat {
	// コンテキスト
	private Context mContext = null;

	/**
	 * Left empty because the screen is loaded in onCreate with addPreferencesFromResource, not
	 * from rootKey here.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// DialogPreferenceを継承したクラスで表示設定する
		String[] keys = {"pref_SpeakTimeByDeviceShake_SetVolume", "pref_SpeakTimeByDeviceShake_ShakeLevel"};
		// Only the two seekbar keys are passed; when the helper returns true it has shown the
		// dialog itself and the superclass must not show a second one.
		if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), keys))
			return;

		// DialogPreferenceを継承したクラスの表示処理をスーパークラスへ依頼する
		super.onDisplayPreferenceDialog(preference);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the XML must be added here, before onCreateView, because
		// CreatePreferenceProc looks up every preference by key and casts it.
		super.onCreate(savedInstanceState);

		// プリファレンス画面をXMLから読み込む
		addPreferencesFromResource(R.xml.pref_speaktimedeviceshake);

		// コンテキストを取得
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// プリファレンスオブジェクトの作成と設定処理
		CreatePreferenceProc(mContext);

		// 実行中のスピナー表示を終了依頼
		SendFinishWaitSpinnerIntent();

		// Setup runs before the superclass builds the list view, so the summaries, values and
		// enabled states are already in place when it first renders.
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
		// Defaults when nothing is stored: tail 1, volume control off, volume equal to the stream
		// maximum, clock off, shake level 11, notice method 0.
		int iSpeakTimeDsTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_Tail", 1);
		boolean bSpeakTimeDsVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_VolumeControl", false);
		int iSpeakTimeDsSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Ds_SetVolume", iMaxVolume );
		// The clamp only affects what is shown; the stored value is rewritten only when the user
		// moves the seekbar. For example, a stored 20 with a maximum of 15 is shown as 15.
		if (iMaxVolume > 0 && iSpeakTimeDsSetVolume > iMaxVolume) {
			iSpeakTimeDsSetVolume = iMaxVolume;
		}
		boolean bSpeakTimeDsShowClock = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_ShowClock", false);
		int iSpeakTimeDsShakeLevel = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_ShakeLevel", 11);
		// Keeps the level within the 1 to 20 range that the seekbar below is given, so a stored 0
		// shows as 1 and a stored 25 as 20.
		if (iSpeakTimeDsShakeLevel < 1) {
			iSpeakTimeDsShakeLevel = 1;
		} else if (iSpeakTimeDsShakeLevel > 20) {
			iSpeakTimeDsShakeLevel = 20;
		}
		// A maximum of zero or less disables the volume seekbar rather than giving it a zero maximum.
		int iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
		String[] entries;
		String[] values;
		int i = 0;
		String strSummary = "";

		// 通知方式プルダウンリストプリファレンス
		int iSpeakTimeDsNoticeMethod = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_NoticeMethod", 0);
		ListPreference lp_SpeakTimeDsNoticeMethod = (ListPreference)findPreference("pref_SpeakTimeByDeviceShake_NoticeMethod");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Values);
		// The list values are numeric strings compared to the stored int. If none matches, the
		// summary stays empty and the list value is left unset; a non-numeric entry would make
		// parseInt throw.
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iSpeakTimeDsNoticeMethod ) {
				strSummary = entries[i];
				lp_SpeakTimeDsNoticeMethod.setDefaultValue(values[i]);
				lp_SpeakTimeDsNoticeMethod.setValue(values[i]);
				lp_SpeakTimeDsNoticeMethod.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeDsNoticeMethod.setSummary( strSummary );
		lp_SpeakTimeDsNoticeMethod.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// リストにない値の場合は既定値(0)に戻す
				String strSummary = "";
				// Starts at the fallback, so a chosen value that is not in the values array is
				// saved as 0 with an empty summary. For example, 7 with no matching entry stores
				// 0.
				int iNoticeMethod = 0;
				String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Entries);
				String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Values);
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iNoticeMethod = iNewValue;
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				preference.setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Ds_NoticeMethod", iNoticeMethod).commit();
				// 通知方式に応じて読み上げ範囲の有効/無効を切り替え
				findPreference("pref_SpeakTimeByDeviceShake_Tail").setEnabled(iNoticeMethod != 1);

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Ds_NoticeMethod");

				// Returning true accepts the change, so the ListPreference also updates its own
				// selected value.
				return true;
			}
		});

		// 本体を振った時の時刻案内の余韻設定
		ListPreference lp_SpeakTimeDsTail = (ListPreference)findPreference("pref_SpeakTimeByDeviceShake_Tail");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iSpeakTimeDsTail ) {
				strSummary = entries[i];
				lp_SpeakTimeDsTail.setDefaultValue(values[i]);
				lp_SpeakTimeDsTail.setValue(values[i]);
				lp_SpeakTimeDsTail.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeDsTail.setSummary( strSummary );
		lp_SpeakTimeDsTail.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// Same pattern as the notice method, but the fallback is 1, which also matches the
				// read default for this key.
				int iSpeakTimeDsTail = 1;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iSpeakTimeDsTail = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Ds_Tail", iSpeakTimeDsTail).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Ds_Tail");

				return true;
			}
		});

		// 音声再生時に音量を設定値に合わせるかどうかが変更された時に呼ばれるリスナを登録する
		final CheckBoxPreference cb_SpeakTimeDsVolumeControl = (CheckBoxPreference)findPreference("pref_SpeakTimeByDeviceShake_VolumeControl");
		// The checkbox is set from the private store, so what it shows matches what the listener
		// writes rather than any framework-persisted value.
		cb_SpeakTimeDsVolumeControl.setChecked( bSpeakTimeDsVolumeControl );
		cb_SpeakTimeDsVolumeControl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// commit writes synchronously, so the setting is already saved when the broadcast
				// below goes out.
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTime_Ds_VolumeControl", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Ds_VolumeControl");

				return true;
			}
		});

		// 音声再生時にセットする音量を設定する
		SeekBarDialogPreference sb_SpeakTimeDsSetVolume = (SeekBarDialogPreference)findPreference("pref_SpeakTimeByDeviceShake_SetVolume");
		if (iVolumeMax <= 0) {
			sb_SpeakTimeDsSetVolume.setEnabled(false);
		} else {
			// The ceiling comes from the unfloored stream maximum read above, so it can differ
			// from the floored iMaxVolume used for the default and the clamp.
			sb_SpeakTimeDsSetVolume.setMax( iVolumeMax );
		}
		String strSpeakTimeDsSetVolume =Integer.toString(  iSpeakTimeDsSetVolume );
		sb_SpeakTimeDsSetVolume.setSummary( strSpeakTimeDsSetVolume );
		sb_SpeakTimeDsSetVolume.setPersistent( true );
		// Seeds the dialog with the clamped value, the same number shown in the summary.
		sb_SpeakTimeDsSetVolume.setDefault( iSpeakTimeDsSetVolume );
		sb_SpeakTimeDsSetVolume.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SeekBarの値を取得する
				int iSpeakTimeDsSetVolume = (Integer)newValue;

				// 値をサマリとして設定する
				String strSpeakTimeDsSetVolume = Integer.toString ( iSpeakTimeDsSetVolume );
				((SeekBarDialogPreference)preference).setSummary( strSpeakTimeDsSetVolume );

				// 変更された値をSharedPreferenceに保存
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// Unlike the shake level, the volume is saved as received, with no clamp here; its
				// range comes from the seekbar's maximum.
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Ds_SetVolume", iSpeakTimeDsSetVolume).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Ds_SetVolume");

				return true;
			}
		});

		// 時刻案内時に時刻表示を行うかどうかが変更された時に呼ばれるリスナを登録する
		final CheckBoxPreference cb_SpeakTimeDsShowClock = (CheckBoxPreference)findPreference("pref_SpeakTimeByDeviceShake_ShowClock");
		// Mirrors the volume-control checkbox: the state is read from and written to the private
		// store under its own key.
		cb_SpeakTimeDsShowClock.setChecked( bSpeakTimeDsShowClock );
		cb_SpeakTimeDsShowClock.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTime_Ds_ShowClock", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Ds_ShowClock");

				return true;
			}
		});

		// スピーキングタイムを発声させるのに必要なshake level
		SeekBarDialogPreference sb_SpeakTimeDsShakeLevel = (SeekBarDialogPreference)findPreference("pref_SpeakTimeByDeviceShake_ShakeLevel");
		// The range matches the clamp applied on read and in the listener, so the dialog cannot
		// offer a level outside 1 to 20.
		sb_SpeakTimeDsShakeLevel.setMin( 1 );
		sb_SpeakTimeDsShakeLevel.setMax( 20);
		String strSpeakTimeDsShakeLevel =Integer.toString(  iSpeakTimeDsShakeLevel );
		sb_SpeakTimeDsShakeLevel.setSummary( strSpeakTimeDsShakeLevel );
		sb_SpeakTimeDsShakeLevel.setPersistent( true );
		sb_SpeakTimeDsShakeLevel.setDefault( iSpeakTimeDsShakeLevel );
		sb_SpeakTimeDsShakeLevel.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SeekBarの値を取得する
				int iSpeakTimeDsShakeLevel = (Integer)newValue;
				// Clamped again in case the dialog passes a value outside 1 to 20; for example, 0
				// is saved as 1.
				if (iSpeakTimeDsShakeLevel < 1) {
					iSpeakTimeDsShakeLevel = 1;
				} else if (iSpeakTimeDsShakeLevel > 20) {
					iSpeakTimeDsShakeLevel = 20;
				}

				// 値をサマリとして設定する
				String strSpeakTimeDsShakeLevel = Integer.toString ( iSpeakTimeDsShakeLevel );
				((SeekBarDialogPreference)preference).setSummary( strSpeakTimeDsShakeLevel );

				// 変更された値をSharedPreferenceに保存
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Ds_ShakeLevel", iSpeakTimeDsShakeLevel).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Ds_ShakeLevel");

				return true;
			}
		});

		// 通知方式がミニッツリピーター(1)のときは読み上げ範囲を使わない
		findPreference("pref_SpeakTimeByDeviceShake_Tail").setEnabled(iSpeakTimeDsNoticeMethod != 1);
	}

	/**
	 * 設定値変更通知を送信
	 * @param context コンテキスト
	 * @param settingname パラメータ名
	 */
	private void SendSettingChangeEvent(Context context, String settingname) {
		// 結果通知送信
		Intent intent = new Intent();
		// Limiting the intent to this app's own package means only receivers inside the app get
		// the notice.
		intent.setPackage(context.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
		// The extra carries the SharedPreferences key just written, for example
		// "Pref_SpeakTime_Ds_Tail", so a receiver can tell which setting to reload.
		intent.putExtra("PARAM_SETTING_NAME", settingname);
		context.sendBroadcast(intent);
	}

	/**
	 * 設定アクティビティの待機スピナー表示終了通知送信
	 */
	private void SendFinishWaitSpinnerIntent() {
		// 結果通知送信
		Intent intent = new Intent();
		// Uses the field rather than a parameter, so it depends on onCreate having set mContext;
		// it is only called from onCreateView.
		intent.setPackage(mContext.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		mContext.sendBroadcast(intent);
	}
}
