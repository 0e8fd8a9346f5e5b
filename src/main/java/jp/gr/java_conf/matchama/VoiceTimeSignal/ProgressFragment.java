/*
 * Shows a non-cancelable progress dialog with an optional title and message passed in as fragment
 * arguments. onCreateDialog builds a plain Dialog from a layout once and caches it until
 * onDestroy, and getDialog returns that cached instance. The overridden show, showNow and dismiss
 * keep a flag that isShowing reports.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * 処理中表示ダイアログ
 *
 */
public class ProgressFragment extends DialogFragment {
    /**
     * Argument keys shared by newInstance, which writes them, and onCreateDialog, which reads
     * them.
     */
    final String DEF_PARAM_TTILE = "title";		//	ヘッダーテキスト（タイトルパラメータ）
    final String DEF_PARAM_MESSAGE = "message";	//	メッセージテキスト（メッセージパラメータ）

    // 処理中の表示ダイアログ
    private Dialog mProgressDialog = null;
    // フラグメントの表示状態保持
    private boolean bShowing= false;

    /**
     * 表示内容の設定
     * @param title1 ヘッダー表示内容
     * @param title2 メッセージ表示内容
     * @return 処理中表示ダイアログ
     */
    public ProgressFragment newInstance (String title1, String title2) {
        // 表示中フラグを初期化
        bShowing = false;

        // newInstance is not static, so it is called on an existing instance. The bShowing reset
        // above applies to that caller, while the returned fragment starts with its own field
        // false.
        ProgressFragment fragment = new ProgressFragment();

        Bundle args = new Bundle();
        args.putString(DEF_PARAM_TTILE, title1);
        args.putString(DEF_PARAM_MESSAGE, title2);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // 表示ダイアログのインスタンスが未生成の場合のみ初期化
        if (mProgressDialog != null) {
            // A cached dialog is returned as is, so the title and message are set only on the
            // first creation.
            return mProgressDialog;
        }

        // タイトル表示
        String sTitle1 = "";
        String sTitle2 = "";
        if (getArguments() != null) {
            sTitle1 = getArguments().getString(DEF_PARAM_TTILE).trim();
            sTitle2 = getArguments().getString(DEF_PARAM_MESSAGE).trim();
        }

        // ダイアログ内容を設定
        mProgressDialog = new Dialog(getActivity());
        mProgressDialog.setContentView(R.layout.layout_progressfragment);

        // タイトル/メッセージテキストの取得
        TextView tv_title = (TextView) mProgressDialog.findViewById(R.id.title);
        TextView tv_message = (TextView) mProgressDialog.findViewById(R.id.message);

        // タイトル/メッセージテキスト設定
        if (sTitle1.equalsIgnoreCase("")) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(sTitle1);
        }
        if (sTitle2.equalsIgnoreCase("")) {
            tv_message.setVisibility(View.GONE);
        } else {
            tv_message.setVisibility(View.VISIBLE);
            tv_message.setText(sTitle2);
        }

        // Back presses and outside taps cannot close it, so the caller must close it through
        // dismiss.
        mProgressDialog.setCancelable(false);

        return mProgressDialog;
    }

    /**
     * 処理中ダイアログを取得
     * @return 処理中ダイアログ
     */
    @Override
    public Dialog getDialog()
    {
        super.getDialog();
        // Returns the cached dialog instead of the one the superclass tracks.
        return mProgressDialog;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Cleared so a recreated fragment builds a new dialog rather than reusing one tied to the
        // old activity.
        mProgressDialog = null;
    }

    /**
     * ダイアログの表示状態設定
     * @param manager ダイアログ用のFragmentManager
     * @param tag タグ文字列
     */
    @Override
    public void showNow(FragmentManager manager, String tag) {
        // ダイアログの表示状態設定
        bShowing = true;

        // The flag is set before the superclass shows the fragment.
        super.showNow(manager, tag);
    }

    /**
     * ダイアログの表示状態設定
     * @param manager ダイアログ用のFragmentManager
     * @param tag タグ文字列
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // ダイアログの表示状態設定
        bShowing = true;

        super.show(manager, tag);
    }

    /**
     * ダイアログを閉じる
     */
    @Override
    public void dismiss(){
        // ダイアログの表示状態解除
        bShowing = false;

        // Clears the flag. Dismissals that bypass this method leave the flag as it was.
        super.dismiss();
    }

    /**
     * ダイアログの表示状態を返す
     * @return true:表示中/false:非表示中
     */
    public boolean isShowing(){
        // The flag reflects only calls to show, showNow and dismiss on this instance.
        return bShowing;
    }
}
