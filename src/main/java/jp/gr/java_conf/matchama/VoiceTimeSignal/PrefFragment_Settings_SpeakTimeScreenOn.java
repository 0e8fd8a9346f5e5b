/*
 * Builds the settings screen for speaking the time when the screen turns on. onCreate loads the
 * preference XML and keeps the activity as context; onCreateView then reads the saved values from
 * the "VoiceTimeSignal_Pref" shared preferences, pushes them into the list, checkbox and seek bar
 * items, and attaches a change listener to each. Every listener commits the new value under its
 * own key and then broadcasts a setting-changed intent, within the app package, that names that
 * key. The notice-method choice also enables or disables the speaking-range list. A seek bar
 * dialog is used for the volume item.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Activity;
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
import androidx.preference.PreferenceFragmentCompat;

/**
 * 画面ON時に時刻読み上げの設定を行うフラグメントクラス
 *
 */
public class PrefFragment_Settings_SpeakTimeScreenOn extends PreferenceFragmentCompat {
    // コンテキスト
    private Context mContext = null;

    // 活性化されているTTSエンジンの種類
    private int mVoiceEngine = 0;

    // 読み上げ範囲指定プルダウンリストプリファレンス
    private ListPreference mlp_SpeakTimeTail = null;

    /**
     * Left empty on purpose: the preference XML is loaded in onCreate, which runs before
     * onCreateView needs the items.
     */
    @Override
    public void onCreatePreferences( Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // DialogPreferenceを継承したクラスで表示設定する
        String[] keys = {"pref_SpeakTimeAtScreenOn_SetVolume"};
        // For the volume key the helper shows the seek bar dialog, and when it returns true the
        // default handling is skipped. Any other dialog preference falls through to the
        // superclass.
        if(CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), keys))
            return;

        // DialogPreferenceを継承したクラスの表示処理をスーパークラスへ依頼する
        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // プリファレンス画面をXMLから読み込む
        addPreferencesFromResource(R.xml.pref_speaktimescreenon);

        // コンテキストを取得
        Activity activity = getActivity() ;
        // CreatePreferenceProc and SendFinishWaitSpinnerIntent both use mContext later from
        // onCreateView, so it must be set here first.
        mContext = activity ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // プリファレンスオブジェクトの作成と設定処理
        CreatePreferenceProc(mContext);

        // 実行中のスピナー表示を終了依頼
        SendFinishWaitSpinnerIntent();

        // The items already exist from onCreate, so they are filled in and wired before the
        // superclass builds the list view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * プリファレンスオブジェクトの作成と設定処理
     * @param prefContext コンテキスト
     */
    private void CreatePreferenceProc(final Context prefContext) {
        // Each listener below opens this same file by name, so keys written here and there land in
        // one store.
        final SharedPreferences sp_pref = prefContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

        // StreamTypeごとの最大音量を取得
        int MAX_VOLUME = VoiceTimeSignalLib.getStreamMaxVolume(prefContext, AudioManager.STREAM_MUSIC);
        // Forces a floor of 1 so the default volume is usable. For example, if the stream reports
        // 0, the saved volume defaults to 1 rather than 0.
        if (MAX_VOLUME < 1){
            MAX_VOLUME = 1;
        }

        // プリファレンスから読み込み
        int SpeakTimes_NoticeMethod = sp_pref.getInt("Pref_SpeakTime_NoticeMethod", 0);
        // Defaults to 1, the same value the range listener falls back to when it gets an unknown
        // value.
        int SpeakTimes_Tail = sp_pref.getInt("Pref_SpeakTime_Tail", 1);
        boolean SpeakTimes_VolumeControl = sp_pref.getBoolean("Pref_SpeakTime_VolumeControl", false);
        // The volume defaults to the stream maximum. For example, with a maximum of 15 and a
        // stored 20, the next check lowers it to 15; a stored 10 is kept.
        int SpeakTimes_SetVolume = sp_pref.getInt("Pref_SpeakTime_SetVolume", MAX_VOLUME);
        // 保存された音量が最大音量を超える場合は最大音量に丸める
        if (MAX_VOLUME > 0 && SpeakTimes_SetVolume > MAX_VOLUME){
            SpeakTimes_SetVolume = MAX_VOLUME;
        }
        boolean SpeakTimes_ShowClock = sp_pref.getBoolean("Pref_SpeakTime_ShowClock", false);
        // Kept in a field so the range listener later picks the same entry array that was chosen
        // here.
        mVoiceEngine = sp_pref.getInt("Pref_VoiceEngine", 0);

        // 通知方式プルダウンリストプリファレンス
        ListPreference lpref_SpeakTimes_NoticeMethod = (ListPreference)findPreference("pref_SpeakTimeAtScreenOn_NoticeMethod");
        // 選択リストの準備
        String res_entries[] = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Entries);
        // The entries and values arrays are matched by index. The values are numeric strings and
        // are compared as ints through parseInt.
        String res_values[] = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Values);
        // If no value matches the saved method, the summary stays empty and the list's value is
        // left as the XML had it.
        String SetString = "";
        for(int i=0; i < res_values.length; i++){
            // For example, a saved method of 0 selects the entry whose value string is "0" and
            // shows that entry's label as the summary.
            if (Integer.parseInt(res_values[i]) == SpeakTimes_NoticeMethod) {
                SetString = res_entries[i];
                lpref_SpeakTimes_NoticeMethod.setDefaultValue(res_values[i]);
                lpref_SpeakTimes_NoticeMethod.setValue(res_values[i]);
                lpref_SpeakTimes_NoticeMethod.setPersistent(true);
                break;
            }
        }
        // プルダウンリストに設定内容を反映
        lpref_SpeakTimes_NoticeMethod.setSummary(SetString);
        // 通知方式変更時のイベントを設定
        lpref_SpeakTimes_NoticeMethod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override public boolean onPreferenceChange(Preference preference, Object newValue){
                // A ListPreference passes its selected entry value as a String, which is converted
                // back to the int stored in shared preferences.
                int Pref_NoticeMethod = Integer.parseInt(((String)newValue).toString());
                SharedPreferences sp_pref = prefContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                String set_method = "";
                String[] res_entries = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Entries);
                String[] res_values = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Values);
                boolean found = false;
                for(int i=0; i < res_values.length; i++){
                    if (Integer.parseInt(res_values[i]) == Pref_NoticeMethod) {
                        set_method = res_entries[i];
                        preference.setPersistent(true);
                        found = true;
                        break;
                    }
                }
                // リストにない値の場合は既定値に戻す
                if (!found)
                    Pref_NoticeMethod = 0;
                // When the value was not found, 0 is stored but set_method is still empty, so the
                // summary is blanked.
                preference.setSummary(set_method);
                // commit finishes the write before the broadcast below is sent.
                sp_pref.edit().putInt("Pref_SpeakTime_NoticeMethod", Pref_NoticeMethod).commit();
                // Applies the enable rule for the range list at once, so it follows the new method
                // without a reload.
                ChangeSpeakTimeAtScreenOnControls(prefContext, Pref_NoticeMethod);
                // 設定変更通知を送信
                SendSettingChangeEvent(prefContext,"Pref_SpeakTime_NoticeMethod");

                // Returning true lets the ListPreference take the new value as its own.
                return true;
            }
        });

        // 読み上げ範囲指定プルダウンリストプリファレンス
        mlp_SpeakTimeTail = (ListPreference)findPreference("pref_SpeakTimeAtScreenOn_Tail");

        // 選択リストの準備
        String res_entries_tail[];
        // Local alias of the field. ChangeSpeakTimeAtScreenOnControls looks the same item up again
        // by key.
        ListPreference lpref_SpeakTimes_Tail = mlp_SpeakTimeTail;

        // TTSエンジンの種類に応じたリストを設定
        if(mVoiceEngine == 1)
            res_entries_tail = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_TTS_Entries);
        else
            res_entries_tail = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
        // Only the labels depend on the TTS engine. Both label sets share one values array, so a
        // stored int means the same range under either engine.
        String res_values_tail[] = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
        // プリファレンスにEntriesの値を設定
        lpref_SpeakTimes_Tail.setEntries(res_entries_tail);
        // プリファレンスにEntryValuesの値を設定
        lpref_SpeakTimes_Tail.setEntryValues(res_values_tail);
        // 現在の選択項目をプルダウンリストに設定
        SetString = "";
        // Same index matching as for the notice method. No match leaves the summary empty.
        for(int i = 0; i < res_values_tail.length; i++){
            if (Integer.parseInt(res_values_tail[i]) == SpeakTimes_Tail) {
                SetString = res_entries_tail[i];
                lpref_SpeakTimes_Tail.setDefaultValue(res_values_tail[i]);
                lpref_SpeakTimes_Tail.setValue(res_values_tail[i]);
                lpref_SpeakTimes_Tail.setPersistent(true);
                break;
            }
        }
        // プルダウンリストに設定内容を反映
        lpref_SpeakTimes_Tail.setSummary(SetString);
        // 読み上げパターン変更時のイベントを設定
        lpref_SpeakTimes_Tail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override public boolean onPreferenceChange(Preference preference, Object newValue){
                // プルダウンリストの変更を取り込む
                int Pref_SpeakTimes_Tail = Integer.parseInt(((String)newValue).toString());
                SharedPreferences sp_pref = prefContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                // 選択リストを取得
                String pref_entries_tail[];
                // Reads the field set when the screen was built, so the labels match those shown
                // in the list.
                if (mVoiceEngine == 1)
                    pref_entries_tail = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_TTS_Entries);
                else
                    pref_entries_tail = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
                String pref_values_tail[] = prefContext.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
                // 選択内容を設定
                String set_tail = "";
                // An unknown value is stored as 1, the same default used when the setting is first
                // read.
                boolean found = false;
                for(int i=0; i < pref_values_tail.length; i++){
                    if (Integer.parseInt(pref_values_tail[i]) == Pref_SpeakTimes_Tail ) {
                        set_tail = pref_entries_tail[i];
                        preference.setPersistent(true);
                        found = true;
                        break;
                    }
                }
                // リストにない値の場合は既定値に戻す
                if (!found)
                    Pref_SpeakTimes_Tail = 1;
                // プルダウンリストに設定内容を反映
                preference.setSummary(set_tail);
                // SharedPreferenceに設定反映
                sp_pref.edit().putInt("Pref_SpeakTime_Tail", Pref_SpeakTimes_Tail).commit();
                // 設定変更通知を送信
                SendSettingChangeEvent(prefContext, "Pref_SpeakTime_Tail");

                return true;
            }
        });

        // ボリューム変更チェックボックスプリファレンス
        CheckBoxPreference cpref_SpeakTimes_VolumeControl = (CheckBoxPreference) findPreference("pref_SpeakTimeAtScreenOn_VolumeControl");
        // Shows the saved state. The XML default is not used here.
        cpref_SpeakTimes_VolumeControl.setChecked(SpeakTimes_VolumeControl);
        // ボリューム変更チェック時のイベントを設定
        cpref_SpeakTimes_VolumeControl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            // チェック変更時イベント
            @Override public boolean onPreferenceChange(Preference preference, Object newValue){
                 SharedPreferences sp_pref = prefContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                // A CheckBoxPreference passes its new state as a Boolean.
                boolean Pref_SpeakTimes_VolumeControl = (Boolean)newValue;

                // SharedPreferenceに設定反映
                sp_pref.edit().putBoolean("Pref_SpeakTime_VolumeControl", Pref_SpeakTimes_VolumeControl).commit();
                // 設定変更通知を送信
                SendSettingChangeEvent(prefContext, "Pref_SpeakTime_VolumeControl");

                return true;
            }
        });

        // ボリューム変更プリファレンス
        SeekBarDialogPreference seek_SpeakTimes_SetVolume = (SeekBarDialogPreference)findPreference("pref_SpeakTimeAtScreenOn_SetVolume");
        // StreamTypeの最大音量を取得
        int max = VoiceTimeSignalLib.getStreamMaxVolume(prefContext, AudioManager.STREAM_MUSIC);
        // The maximum is read again here without the floor of 1. When it is 0 or less, the seek
        // bar is disabled, while the summary still shows the saved (clamped) volume.
        if (max <= 0){
            seek_SpeakTimes_SetVolume.setEnabled(false);
        }else{
            // StreamTypeの最大音量にシークバーを設定
            seek_SpeakTimes_SetVolume.setMax(max);
        }
        // SharedPreferencesに設定されている値を表示
        seek_SpeakTimes_SetVolume.setSummary(Integer.toString(SpeakTimes_SetVolume));
        // The summary and the dialog's starting value both come from the clamped saved volume.
        seek_SpeakTimes_SetVolume.setPersistent(true);
        // プレファレンスのデフォルト値を設定
        seek_SpeakTimes_SetVolume.setDefault(SpeakTimes_SetVolume);
        // ボリューム値変更時のイベントを設定
        seek_SpeakTimes_SetVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The seek bar dialog passes the chosen level as an Integer, already limited by
                // setMax when that was called.
                int set_volume_value = (Integer)newValue;
                // サマリーに選択された値を反映
                preference.setSummary(Integer.toString(set_volume_value));
                // SharedPreferenceを取得
                SharedPreferences sp_pref = prefContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                // ボリューム設定を保存
                sp_pref.edit().putInt("Pref_SpeakTime_SetVolume", set_volume_value).commit();
                // 設定変更通知を送信
                SendSettingChangeEvent(prefContext, "Pref_SpeakTime_SetVolume");

                return true;
            }
        });

        // 時刻表示チェックボックスプリファレンス
        CheckBoxPreference cpref_SpeakTimes_ShowClock = (CheckBoxPreference) findPreference("pref_SpeakTimeAtScreenOn_ShowClock");
        // Shows the saved state, as for the volume checkbox.
        cpref_SpeakTimes_ShowClock.setChecked(SpeakTimes_ShowClock);
        // 時刻表示チェック時のイベントを設定
        cpref_SpeakTimes_ShowClock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            // チェック変更時イベント
            @Override public boolean onPreferenceChange(Preference preference, Object newValue){
                SharedPreferences sp_pref = prefContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                // The new checkbox state is written to shared preferences as it arrives, with no
                // further checks.
                boolean SpeakTimes_ShowClock =(Boolean)newValue;
                // SharedPreferenceに設定反映
                sp_pref.edit().putBoolean("Pref_SpeakTime_ShowClock", SpeakTimes_ShowClock).commit();
                // 設定変更通知を送信
                SendSettingChangeEvent(prefContext, "Pref_SpeakTime_ShowClock");

                return true;
            }
        });

        // 通知方式に応じて読み上げ範囲の有効/無効を切り替え
        ChangeSpeakTimeAtScreenOnControls(prefContext, SpeakTimes_NoticeMethod);
    }

    /**
     * 読み上げ時刻コントロールの表示制御
     * @param context コンテキスト
     * @param value 通知方式
     */
    private void ChangeSpeakTimeAtScreenOnControls(Context context, int value){
        // Only notice method 1 disables the range list; any other value, including the fallback 0,
        // enables it.
        boolean enablefg = true;
        ListPreference lp_SpeakTimeAtScreenOn_Tail = (ListPreference)findPreference("pref_SpeakTimeAtScreenOn_Tail");
        if (value == 1)
            enablefg = false;
        // Called both when the screen is built and from the notice-method listener, so the list's
        // state always follows the current method.
        lp_SpeakTimeAtScreenOn_Tail.setEnabled(enablefg);
    }

    /**
     * 設定値変更通知を送信
     * @param context コンテキスト
     * @param settingname パラメータ名
     */
    private void SendSettingChangeEvent(Context context, String settingname){
        // 結果通知送信
        Intent intent = new Intent();
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
        // The extra carries the shared-preference key that changed, such as "Pref_SpeakTime_Tail",
        // so receivers can reload just that setting.
        intent.putExtra("PARAM_SETTING_NAME", settingname);
        context.sendBroadcast(intent);
    }

    /**
     * 設定アクティビティの待機スピナー表示終了通知送信
     */
    private void SendFinishWaitSpinnerIntent(){
        // 結果通知送信
        Intent intent = new Intent();
        // Uses mContext, so this must run after onCreate. It tells the settings activity that this
        // screen is built and its wait spinner can close.
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }
}
