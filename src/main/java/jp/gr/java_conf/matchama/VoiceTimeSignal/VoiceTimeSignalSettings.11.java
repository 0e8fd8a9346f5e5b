package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import java.io.File;
import java.io.FilenameFilter;

@SuppressWarnings("deprecation")
public class VoiceTimeSignalSettings extends PreferenceActivity {

	private Handler mHandler = null;
	
	/******************/
	/* ファイルフィルタ	*/
	/******************/
	static FilenameFilter getFileExtensionFilter(String strExtension)
    {
		final String fstrExtension = strExtension;
        return new FilenameFilter()
        {
            public boolean accept(File file, String name)
            {
            	// The match is case-sensitive, so ".TXT" does not pass a ".txt" filter.
            	boolean bRet = name.endsWith(fstrExtension);
                return bRet;
            }
        };
    }


    
	/**********************/
	/* 設定ファイル削除確認 */
	/**********************/
	private static void	ConfirmDeleteSettings(Context context, String strFilePath, String strSDroot, String strFileName) {
        String strTitle   = context.getString(R.string.txt_Option_Dialog_Deletefile_Title);
        String strMessage = context.getString(R.string.txt_Option_Dialog_Deletefile_Message) + strFileName;
        String strOK      = context.getString(R.string.txt_Button_OK);
        String strCancel  = context.getString(R.string.txt_Button_Cancel);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(strTitle);
        dialogBuilder.setMessage(strMessage);

		final Context fcontext = context;
		final String fstrFilePath = strFilePath;
		final String fstrSDroot = strSDroot;
		final String fstrFileName = strFileName;

        dialogBuilder.setPositiveButton(strOK, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which){
        		DeleteSettingsInMediaMain(fcontext, fstrFilePath, fstrSDroot, fstrFileName);
        	}
        });
        dialogBuilder.setNegativeButton(strCancel, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which){
        	}
        });
        // Back or an outside tap closes the dialog without deleting, the same as Cancel.
        dialogBuilder.setCancelable(true);

        AlertDialog delteDialog = dialogBuilder.create();
        delteDialog.show();
	}
	
	/************************************************/
	/* SDカード上の設定ファイル削除処理に要求を出す	*/
	/************************************************/
	private static void DeleteSettingsInMediaMain(Context context, String strFilePath, String strSDroot, String strFileName){
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setTitle(context.getString(R.string.msg_Option_Dialog_Progress_Title_Delete));
        dlg.setMessage(context.getString(R.string.msg_PleaseWait));
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.show();

		final Context fcontext = context;
		final String fstrFilePath = strFilePath;
		final String fstrSDroot = strSDroot;
		final String fstrFileName = strFileName;
		final ProgressDialog fdlg = dlg;

		// The file delete runs off the UI thread while the spinner shows. The spinner is dismissed
		// from this worker thread once the delete returns.
		new Thread(new Runnable() {
		    public void run() {
		    	// Gives this worker thread its own Looper, so code run here may create a Handler
		    	// without throwing. Looper.loop() is never called, so nothing queued to this
		    	// thread is processed.
		    	Looper.prepare();
		    	DeleteSettingsInMediaThread(fcontext, fstrFilePath, fstrSDroot, fstrFileName);
		        fdlg.dismiss();
		    }
		}).start();
	}


	
	/************************************************/
	/* SDカード上の設定ファイル削除処理				*/
	/************************************************/
	private static void	DeleteSettingsInMediaThread(Context context, String strFilePath, String strSDroot, String strFileName) {

        // ファイル削除
        File file = new File(strFilePath);
        file.delete();
	}


	/******************************/
	/* SeekBarPreference 変更要求	*/
	/******************************/
	private void SeekBarPreferenceSetSummaryhandler(final SeekBarPreference sb, final String strText) {
		final SeekBarPreference fsb = sb;
		final String fstrText = strText;
		// mHandler starts null and must be assigned before any of these three requests, or post()
		// throws. Posting runs the preference change on the handler's thread, so callers on other
		// threads can use these.
		mHandler.post(new Runnable() {
			public void run() {
				fsb.setSummary(fstrText);
			}
		});
	}

	/******************************/
	/* SeekBarPreference 変更要求	*/
	/******************************/
	private void SeekBarPreferenceSetPersistenthandler(final SeekBarPreference sb, final boolean bFlag) {
		final SeekBarPreference fsb = sb;
		final boolean fbFlag = bFlag;
		mHandler.post(new Runnable() {
			public void run() {
				fsb.setPersistent(fbFlag);
			}
		});
	}

	/******************************/
	/* SeekBarPreference 変更要求	*/
	/******************************/
	private void SeekBarPreferenceSetDefaulthandler(final SeekBarPreference sb, final int iDefValue) {
		final SeekBarPreference fsb = sb;
		final int fiDefValue = iDefValue;
		mHandler.post(new Runnable() {
			public void run() {
				fsb.setDefault(fiDefValue);
			}
		});
	}

	/********************/
	/* 設定画面用メッセージ表示	*/
	/********************/
	private void	SettingsShowMessage(String strMsg, int iToastLength) {

		android.os.Message message = new android.os.Message();
        Bundle bundle = new Bundle();
        // The receiving handler must read the text under this same "errormsg" key.
        bundle.putString("errormsg", strMsg);
        message.setData(bundle);
        // One shared field holds the toast length for the pending message. A second call made
        // before the first message is handled overwrites it, so both toasts use the later length.
        miSettingsToastLength = iToastLength;
		SettingsToastMsghandler.sendMessage(message);
	}

	private int miSettingsToastLength = 0;

	/**************************************************************************/
	/* jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER		*/
	/* 発行																	*/
	/**************************************************************************/
	private void	SendFinishWaitSpinnerIntent() {
		Intent intent = new Intent();

		// Receivers must filter on exactly this action string, or the spinner never closes.
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		sendBroadcast(intent);
	}
}
