/*
 * Hosts the dialog of a RingtoneDialogPreference without any dialog content of its own.
 * onPrepareDialogBuilder copies the type, silent and default flags and the current value from the
 * preference, launches the system ringtone picker through a chooser, and removes the dialog's
 * buttons. The result callback stores the picked URI string and calls onDialogClosed. That method
 * offers the value to the preference's change listener, saves it if the listener accepts it, and
 * dismisses the fragment.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * 通知音選択フラグメントクラス
 * <p>プリファレンスのダイアログ機能を利用して通知音を選択する
 */
public class RingtoneDialogFragment extends PreferenceDialogFragmentCompat {
    // ダイアログ内容の保持領域
    String mRingtone = "";
    /**
     * These defaults are overwritten from the preference in onPrepareDialogBuilder before the
     * picker is launched.
     */
    int mRingtoneType = RingtoneManager.TYPE_ALL;
    boolean mbShowSilent = false;
    boolean mbShowDefault = false;

    // ダイアログ機能を使って通知音を選択する為の、
    // ActivityResultLauncherを定義
    ActivityResultLauncher<Intent> LauncherRingtoneSelectActivity =
        registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only RESULT_OK with result data reports a positive result; a null picked
                        // URI is saved as silent (empty). A cancel reports false and leaves
                        // mRingtone unchanged.
                        if (result.getResultCode() == Activity.RESULT_OK){
                            // OKボタンが押された場合のみ処理
                            Intent result_intent = result.getData();
                            if (result_intent != null) {
                                // Reads the picked URI extra from the result intent through the
                                // shared helper.
                                Uri uri = VoiceTimeSignalLib.GetIntentUri(result_intent, RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                                if (uri != null) {
                                    SetRingtonPreferenceValue(uri.toString());

                                    // 成功の結果を通知
                                    onDialogClosed(true);
                                    return;
                                }
                                SetRingtonPreferenceValue("");

                                // 成功の結果を通知
                                onDialogClosed(true);
                                return;
                            }
                        }

                        // 失敗の結果を通知
                        onDialogClosed(false);
                    }
                });

    /**
     * ダイアログを表示するインスタンス生成
     * @param key プリンファレンスのキーを指定
     * @return 生成したインスタンスを返す
     */
    public static RingtoneDialogFragment newInstance(
            String key) {
        // ARG_KEY is the key the superclass uses in getPreference to find the preference this
        // dialog edits.
        final RingtoneDialogFragment
                fragment = new RingtoneDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * 通知音選択ダイアログのコントロールを取得する
     * @return コントロールのオブジェクト
     */
    private RingtoneDialogPreference getRingtoneDialogPreference() {
        // The cast assumes the preference under this key is a RingtoneDialogPreference.
        return (RingtoneDialogPreference) getPreference();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
        // xmlに設定された音声情報の読み込み
        RingtoneDialogPreference mptp = getRingtoneDialogPreference();
        // These are copied first because CallRingToneSelectionActivity builds the picker intent
        // from these fields.
        mRingtone = mptp.getRingtoneValue();
        mRingtoneType = mptp.getRingtoneType();
        mbShowSilent = mptp.getShowSilent();
        mbShowDefault = mptp.getShowDefault();

        // 通知音選択アクティビティを起動する
        CallRingToneSelectionActivity();

        // 選択処理の為、下部のボタン項目を解除する
        builder.setNegativeButton(null, this);
        // Null button texts remove both buttons, so only the picker result can close the dialog.
        builder.setPositiveButton(null, this);

        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onDialogClosed(boolean positiveResult){
        // 音声選択の結果を受け取る
        RingtoneDialogPreference mptp = getRingtoneDialogPreference();
        // A false result saves nothing, but the fragment is still dismissed.
        if (positiveResult) {
            // callChangeListener lets the preference's listener veto the value. saveValueName then
            // stores it only when it differs from the current value.
            if (mptp.callChangeListener(mRingtone)) {
                mptp.saveValueName(mRingtone);
            }
        }

        // ダイアログを閉じる
        dismiss();
    }

    /**
     * 通知音選択アクティビティ起動
     */
    private void CallRingToneSelectionActivity(){
        // 通知音再生画面選択画面へのインテント（アクティビティ起動文）の準備
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        // ここからパラメータ設定
        // 通知音の種別を設定する
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, mRingtoneType);
        // デフォルト音を含めるかを設定する
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, mbShowDefault);
        // 「サイレント」を含めるかを設定する
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, mbShowSilent);

        // 既存の設定値を読み込み項目に表示する
        if(mRingtone != null) {
            // An empty string is sent as a null existing URI, and a null value as the default
            // notification URI. Any other string is parsed as the current URI.
            if (mRingtone.length() == 0) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtone));
            }
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        // アクティビティ表示用のタイトルを設定
        Intent rt_intent = Intent.createChooser(intent, "");

        // 通知音選択アクティビティを起動
        LauncherRingtoneSelectActivity.launch(rt_intent);
    }

    /**
     * 選択した通知音をコントロールに設定する
     * @param value 通知音のURI
     */
    private void SetRingtonPreferenceValue(String value){
        // Called only from the result callback, before onDialogClosed reads mRingtone.
        mRingtone = value;
    }

    /**
     * コントロールに設定されている通知音を取得する
     * @return 通知音のURIの文字列
     */
    private String GetRingtonePreferenceValue(){
        return mRingtone;
    }
}
