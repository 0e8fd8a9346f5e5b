/*
 * Builds the settings screen for speaking the time from a media button, and keeps its widgets in
 * step with the "VoiceTimeSignal_Pref" SharedPreferences file. onCreate loads the preference tree
 * and stores the activity as mContext. Each onCreateView then reads every stored value, pushes it
 * into the matching list, checkbox or seekbar along with its summary, and attaches a change
 * listener. Each listener saves the new value with commit and then broadcasts a setting-changed
 * event naming the stored key. The lookups and broadcasts depend on that tree and on mContext, so
 * onCreate must run before onCreateView.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

/**
 * メディアボタンによる時刻読み上げの設定を行うフラグメントクラス
 *
 */
public class PrefFragment_Settings_SpeakTimeMediaButton extends PreferenceFragmentCompat {
	// コンテキスト
	private Context mContext = null;

	/**
	 * Left empty because the preference tree is loaded in onCreate with
	 * addPreferencesFromResource, and every findPreference call below depends on that having run.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// DialogPreferenceを継承したクラスで表示設定する
		String[] keys = {"pref_SpeakTimeByMediaButton_SetVolume", "Pref_SpeakTimeByMediaButton_Priority"};
		// The two keys are the volume and priority seekbars. When the helper returns true it has
		// taken care of the dialog and the superclass is not asked, while every other preference
		// falls through to the default dialog handling. The priority key starts with a capital
		// letter, matching the key used with findPreference below.
		if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), keys))
			return;

		// DialogPreferenceを継承したクラスの表示処理をスーパークラスへ依頼する
		super.onDisplayPreferenceDialog(preference);
	}

	/**
	 * Loads the preference tree and captures the activity as the context used by the setup code
	 * and the broadcasts; both must be in place before onCreateView runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// プリファレンス画面をXMLから読み込む
		addPreferencesFromResource(R.xml.pref_speaktimemediabutton);

		// コンテキストを取得
		mContext = getActivity();
	}

	/**
	 * The preferences are reconfigured on every view creation, so returning to this screen
	 * re-reads the stored values and re-attaches all listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// プリファレンスオブジェクトの作成と設定処理
		CreatePreferenceProc(mContext);

		// 実行中のスピナー表示を終了依頼
		SendFinishWaitSpinnerIntent();

		// The superclass builds the view only after the preferences are configured and the spinner
		// event has gone out.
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
		int iSpeakTimeMbTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Tail", 1);
		boolean bSpeakTimeMbVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_VolumeControl", false);
		// An unset volume starts at the stream maximum. A stored value above it is pulled down,
		// for example 20 with a maximum of 15 becomes 15; values are only clamped from above.
		int iSpeakTimeMbSetVolume = VoiceTimeSignalPref.getInt( "Pref_SpeakTime_Mb_SetVolume", iMaxVolume );
		if (iMaxVolume > 0 && iSpeakTimeMbSetVolume > iMaxVolume) {
			iSpeakTimeMbSetVolume = iMaxVolume;
		}
		boolean bSpeakTimeMbShowClock = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_ShowClock", false);
		// The default of 106 must match the fallback in the button-code handler. It also needs to
		// be one of pref_List_SpeakTimeButtonCode_Values, or the list starts with no summary.
		int iSpeakTimeMbButtonCode = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_ButtonCode", 106);
		// Read here but only applied to the priority seekbar, which is removed from the screen
		// later on API 14 and above.
		int iSpeakTimeMbPriority = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Priority", 1);
		boolean bSpeakTimeMbHeadSetPlug = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_HeadsetPlug", false);
		// A maximum of zero or less disables the volume seekbar rather than giving it a zero maximum.
		int iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
		// Scratch variables shared by the three list blocks; each block resets strSummary and
		// reloads entries and values before its loop.
		String[] entries;
		String[] values;
		int i = 0;
		String strSummary = "";

		// 通知方式プルダウンリストプリファレンス
		int iSpeakTimeMbNoticeMethod = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_NoticeMethod", 0);
		ListPreference lp_SpeakTimeMbNoticeMethod = (ListPreference)findPreference("pref_SpeakTimeByMediaButton_NoticeMethod");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Values);
		// The entries and values arrays are parallel, and each value must parse as an int. The
		// first value equal to the stored number supplies the summary and the list's selection. If
		// none matches, the summary stays empty and the list's selection is left as it was.
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iSpeakTimeMbNoticeMethod ) {
				strSummary = entries[i];
				// ListPreference holds its value as a string, so the matching string from the
				// array is used rather than the stored int.
				lp_SpeakTimeMbNoticeMethod.setDefaultValue(values[i]);
				lp_SpeakTimeMbNoticeMethod.setValue(values[i]);
				lp_SpeakTimeMbNoticeMethod.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeMbNoticeMethod.setSummary( strSummary );
		// Notice method 1 disables the tail list both here on change and at the end of setup on
		// load.
		lp_SpeakTimeMbNoticeMethod.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// リストにない値の場合は既定値(0)に戻す
				String strSummary = "";
				int iNoticeMethod = 0;
				String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Entries);
				String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Values);
				// Only a value found in the list replaces the 0 fallback. For example, if the
				// choice parses to 1 and 1 is in the values array, 1 is saved and the tail list is
				// disabled.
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
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Mb_NoticeMethod", iNoticeMethod).commit();
				// 通知方式に応じて読み上げ範囲の有効/無効を切り替え
				findPreference("pref_SpeakTimeByMediaButton_Tail").setEnabled(iNoticeMethod != 1);

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Mb_NoticeMethod");

				// Returning true lets the list accept the new selection as its value.
				return true;
			}
		});

		// メディアボタンによる時刻案内の余韻設定
		ListPreference lp_SpeakTimeMbTail = (ListPreference)findPreference("pref_SpeakTimeByMediaButton_Tail");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
		// Same matching as the notice-method list, against the tail arrays; with nothing stored,
		// the value 1 is looked for.
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iSpeakTimeMbTail ) {
				strSummary = entries[i];
				lp_SpeakTimeMbTail.setDefaultValue(values[i]);
				lp_SpeakTimeMbTail.setValue(values[i]);
				lp_SpeakTimeMbTail.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeMbTail.setSummary( strSummary );
		lp_SpeakTimeMbTail.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// This fallback must match the load default for Pref_SpeakTime_Mb_Tail.
				int iSpeakTimeMbTail = 1;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
				// A chosen value missing from the tail values leaves iSpeakTimeMbTail at 1, which
				// is then saved with an empty summary.
				for (int i=0;i<lvalues.length;i++) {
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iSpeakTimeMbTail = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Mb_Tail", iSpeakTimeMbTail).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Mb_Tail");

				return true;
			}
		});

		// 音声再生時に音量を設定値に合わせるかどうかが変更された時に呼ばれるリスナを登録する
		final CheckBoxPreference cb_SpeakTimeMbVolumeControl = (CheckBoxPreference)findPreference("pref_SpeakTimeByMediaButton_VolumeControl");
		// The box is set from the stored flag each time the view is built, and the listener below
		// writes changes back under the Pref_SpeakTime_Mb_ key.
		cb_SpeakTimeMbVolumeControl.setChecked( bSpeakTimeMbVolumeControl );
		cb_SpeakTimeMbVolumeControl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// newValue is a Boolean for a checkbox. commit writes synchronously, so the value
				// is already saved when the broadcast below goes out.
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTime_Mb_VolumeControl", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Mb_VolumeControl");

				return true;
			}
		});

		// 音声再生時にセットする音量を設定する
		SeekBarDialogPreference sb_SpeakTimeMbSetVolume = (SeekBarDialogPreference)findPreference("pref_SpeakTimeByMediaButton_SetVolume");
		// iVolumeMax is the raw maximum, not the floored iMaxVolume. On a device that reports 0,
		// the seekbar is disabled while its summary still shows the stored value or, when none is
		// stored, 1.
		if (iVolumeMax <= 0) {
			sb_SpeakTimeMbSetVolume.setEnabled(false);
		} else {
			sb_SpeakTimeMbSetVolume.setMax( iVolumeMax );
		}
		// The summary and the seekbar's starting value both use the clamped value. A stored 20
		// shows as 15 when the maximum is 15, but storage keeps 20 until the user picks a new
		// value.
		String strSpeakTimeMbSetVolume =Integer.toString(  iSpeakTimeMbSetVolume );
		sb_SpeakTimeMbSetVolume.setSummary( strSpeakTimeMbSetVolume );
		sb_SpeakTimeMbSetVolume.setPersistent( true );
		sb_SpeakTimeMbSetVolume.setDefault( iSpeakTimeMbSetVolume );
		sb_SpeakTimeMbSetVolume.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SeekBarの値を取得する
				int iSpeakTimeMbSetVolume = (Integer)newValue;

				// 値をサマリとして設定する
				String strSpeakTimeMbSetVolume = Integer.toString ( iSpeakTimeMbSetVolume );
				((SeekBarDialogPreference)preference).setSummary( strSpeakTimeMbSetVolume );

				// 変更された値をSharedPreferenceに保存
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// The value is saved as the seekbar reports it, with no further clamp, so its
				// range comes only from the setMax call above.
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Mb_SetVolume", iSpeakTimeMbSetVolume).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Mb_SetVolume");

				return true;
			}
		});

		// 時刻案内時に時刻表示を行うかどうかが変更された時に呼ばれるリスナを登録する
		final CheckBoxPreference cb_SpeakTimeMbShowClock = (CheckBoxPreference)findPreference("pref_SpeakTimeByMediaButton_ShowClock");
		cb_SpeakTimeMbShowClock.setChecked( bSpeakTimeMbShowClock );
		cb_SpeakTimeMbShowClock.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				// Saved under Pref_SpeakTime_Mb_ShowClock, which differs from the screen key
				// pref_SpeakTimeByMediaButton_ShowClock; the broadcast names the stored key.
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTime_Mb_ShowClock", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Mb_ShowClock");

				return true;
			}
		});

		// 処理するメディアボタンのキーコード
		ListPreference lp_SpeakTimeMbButtonCode = (ListPreference)findPreference("pref_SpeakTimeByMediaButton_ButtonCode");
		strSummary = "";
		entries = context.getResources().getStringArray(R.array.pref_List_SpeakTimeButtonCode_Entries);
		values = context.getResources().getStringArray(R.array.pref_List_SpeakTimeButtonCode_Values);
		// Matching against the button-code arrays works as for the other lists; a stored code
		// outside the list leaves the summary empty.
		for (i=0;i<values.length;i++) {
			if (Integer.parseInt(values[i]) == iSpeakTimeMbButtonCode ) {
				strSummary = entries[i];
				lp_SpeakTimeMbButtonCode.setDefaultValue(values[i]);
				lp_SpeakTimeMbButtonCode.setValue(values[i]);
				lp_SpeakTimeMbButtonCode.setPersistent(true);
				break;
			}
		}
		lp_SpeakTimeMbButtonCode.setSummary( strSummary );
		lp_SpeakTimeMbButtonCode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// 選択された値を取得する
				int iNewValue = Integer.parseInt((String) newValue);

				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// サマリを取得するための準備
				String strSummary = "";
				// An unknown button code is saved as 106, which is the same value a first run
				// reads.
				int iSpeakTimeMbButtonCode = 106;

				// 設定値に応じたsummary取得
		        String[] lentries = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeButtonCode_Entries);
		        String[] lvalues = fcontext.getResources().getStringArray(R.array.pref_List_SpeakTimeButtonCode_Values);
				for (int i=0;i<lvalues.length;i++) {
					// For example, picking a value that parses to 106 saves 106 and shows its
					// entry. A value absent from the list also saves 106, but with an empty
					// summary.
					if (Integer.parseInt(lvalues[i]) == iNewValue ) {
						strSummary = lentries[i];
						iSpeakTimeMbButtonCode = iNewValue;
						// 変更された値でPreferenceを強制的に永続化
						preference.setPersistent( true );
						break;
					}
				}

				// サマリにセット
				((ListPreference)preference).setSummary( strSummary );
				// 変更された値をSharedPreferenceに保存
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Mb_ButtonCode", iSpeakTimeMbButtonCode).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Mb_ButtonCode");

				return true;
			}
		});

		// メディアボタンを処理する優先度
		SeekBarDialogPreference sb_SpeakTimeMbPriority = (SeekBarDialogPreference)findPreference("Pref_SpeakTimeByMediaButton_Priority");
		// Unlike the volume seekbars, no maximum is set here, so the range is whatever the widget
		// defines.
		sb_SpeakTimeMbPriority.setSummary( Integer.toString(iSpeakTimeMbPriority) );
		// The seekbar starts from the stored priority, which is 1 when nothing has been saved.
		sb_SpeakTimeMbPriority.setDefault( iSpeakTimeMbPriority );
		sb_SpeakTimeMbPriority.setGravity( Gravity.CENTER_HORIZONTAL );
		sb_SpeakTimeMbPriority.setPersistent( true );
		sb_SpeakTimeMbPriority.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SeekBarの値を取得する
				int iSpeakTimeMbPriority = (Integer)newValue;

				// 値をサマリとして設定する
				String strSpeakTimeMbPriority = Integer.toString ( iSpeakTimeMbPriority );
				((SeekBarDialogPreference)preference).setSummary( strSpeakTimeMbPriority );

				// 変更された値をSharedPreferenceに保存
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// Saved as the seekbar reports it; no clamp is applied here.
				VoiceTimeSignalPref.edit().putInt( "Pref_SpeakTime_Mb_Priority", iSpeakTimeMbPriority).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Mb_Priority");

				return true;
			}
		});

		// API 14以上では優先度の項目を取り除く
		if (Build.VERSION.SDK_INT >= 14) {
    		// Both checks for null let a layout without the category or item pass through.
    		PreferenceCategory pref_category = (PreferenceCategory)findPreference("Category_Title_SpeakTimeByMediaButton_MediaButton");
    		if (pref_category != null) {
    			Preference pref = pref_category.findPreference("Pref_SpeakTimeByMediaButton_Priority");
    			if (pref != null) {
    				// The priority seekbar was configured above, before this removal, so its
    				// earlier lookup still finds it. Removing it takes it off the screen but
    				// leaves Pref_SpeakTime_Mb_Priority in storage as it was.
    				pref_category.removePreference(pref);
    			}
    		}
		}

		// ヘッドセットの接続に連動させるか
		final CheckBoxPreference cb_SpeakTimeMbHeadSetPlug = (CheckBoxPreference)findPreference("pref_SpeakTimeByMediaButton_HeadSetPlugConjunction");
		// The screen key ends in HeadSetPlugConjunction, while reads and writes use the stored key
		// Pref_SpeakTime_Mb_HeadsetPlug; keep that exact spelling when editing either place.
		cb_SpeakTimeMbHeadSetPlug.setChecked( bSpeakTimeMbHeadSetPlug );
		cb_SpeakTimeMbHeadSetPlug.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// SharedPreferenceのインスタンス取得
				SharedPreferences VoiceTimeSignalPref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

				// 変更された値をSharedPreferenceに保存
				boolean bFlag = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean( "Pref_SpeakTime_Mb_HeadsetPlug", bFlag).commit();

				// 設定が変更されたことを通知するイベントを送信する
				SendSettingChangeEvent(fcontext, "Pref_SpeakTime_Mb_HeadsetPlug");

				// Returning true lets the checkbox show the new state.
				return true;
			}
		});

		// 通知方式がミニッツリピーター(1)のときは読み上げ範囲を使わない
		findPreference("pref_SpeakTimeByMediaButton_Tail").setEnabled(iSpeakTimeMbNoticeMethod != 1);
	}

	/**
	 * 設定値変更通知を送信
	 * @param context コンテキスト
	 * @param settingname パラメータ名
	 */
	private void SendSettingChangeEvent(Context context, String settingname) {
		// 結果通知送信
		Intent intent = new Intent();
		// setPackage limits delivery to receivers in this app. PARAM_SETTING_NAME carries the
		// SharedPreferences key, not the screen's preference key.
		intent.setPackage(context.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
		intent.putExtra("PARAM_SETTING_NAME", settingname);
		// Each handler calls this after its commit, so a receiver handling the event finds the new
		// value already saved.
		context.sendBroadcast(intent);
	}

	/**
	 * 設定アクティビティの待機スピナー表示終了通知送信
	 */
	private void SendFinishWaitSpinnerIntent() {
		// 結果通知送信
		Intent intent = new Intent();
		// This is sent on every view creation, so receivers see it more than once per session.
		intent.setPackage(mContext.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		// Uses mContext from onCreate. It is sent after CreatePreferenceProc, so the screen is
		// fully configured before the spinner is told to finish.
		mContext.sendBroadcast(intent);
	}
}
