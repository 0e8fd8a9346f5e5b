package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class VoiceTimeSignalSettings extends PreferenceActivity {

	private boolean mbDontSendToService = false;
	
	private boolean mbReadyToLoad = false;
	private Object mParameterLockObject = new Object();

	//iMode: 2 = 削除, 3 = 読み込み
	private void LoadOrDeleteSettings(final Context context, final int iMode)
	{
		//外部ストレージの存在を確認
		if( false == Environment.getExternalStorageDirectory().exists() ){
			String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Sdcard_Notexist);
			SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
			return;
		}
		
		//外部ストレージの読み込みを確認
		if( false == Environment.getExternalStorageDirectory().canRead() ){
			String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Sdcard_CannotRead);
			SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
			return;
		}
		
		//削除の場合には外部ストレージの書き込みも確認
		if( iMode == 2 ){
			if( false == Environment.getExternalStorageDirectory().canWrite() ){
				String strMsg = context.getString(R.string.msg_Option_Dialog_Save_Sdcard_Cannotwrite);
				SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
				return;
			}
		}
		
		//指定フォルダが存在することを確認
		final Context fcontext = context; 
		final int fiMode = iMode;
		final String strSDroot = Environment.getExternalStorageDirectory().getPath();
		final String strFolderPath = strSDroot + "/VoiceTimeSignal/";
		final File folderPath = new File( strFolderPath );
		if( false == folderPath.exists() ){
			String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Folder_Notexit);
			SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
			return;
		}
		
		//指定フォルダ内のファイル名の取得
		final File[] files = folderPath.listFiles( getFileExtensionFilter(".vts") );
		// listFiles returns null when the folder cannot be listed, so null is treated the same as
		// an empty result.
		if( files == null || files.length < 1 ){
			String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Settingfile_Notexit);
			SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
			return;
		}

		//拡張子を取り除いたファイル名一覧からなる配列を作成		
		final String[] strFiles = new String[files.length+1];
		for( int i = 0; i < files.length; ++i ){
			File file = files[i];
			String strFileName = file.getName();
			int index = strFileName.lastIndexOf( "." );
			// The extension is stripped only when the dot is not the first character. A name like
			// "a.b.vts" becomes "a.b".
			if( index > 0 )
				strFileName = strFileName.substring( 0, index ); //拡張子を削除
			strFiles[i] = strFileName;
		}
		String strCancel = "【　" + context.getString(R.string.txt_Button_Cancel) + "　】";
		strFiles[files.length] = strCancel;
		
		//ダイアログ見出しの作成
		String strTitle;
		if( iMode == 2 )
			strTitle = context.getString(R.string.txt_Option_Dialog_Delete_Title);
		else
			strTitle = context.getString(R.string.txt_Option_Dialog_Load_Title);

		//ファイル名一覧からなるダイアログを作成
		new AlertDialog.Builder(context).setTitle(strTitle).setItems( strFiles,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if( which < files.length ) { //最後の Cancel 行の場合には何もしない
						final String strFileName = strFiles[which];
						// The path is rebuilt from the stripped name, so "morning.vts" shows as
						// "morning" and resolves back to ".../VoiceTimeSignal/morning.vts".
						final String strFilePath = strSDroot + "/VoiceTimeSignal/" + strFileName + ".vts";
						// Any mode other than 2 or 3 closes the list without action.
						if( fiMode == 2 ) 
							ConfirmDeleteSettings(fcontext, strFilePath, strSDroot, strFileName);
						else if( fiMode == 3 ) 
							ConfirmLoadSettings(fcontext, strFilePath, strSDroot, strFileName);
					}
				}
			}
		).show();
	}

	private void ConfirmLoadSettings(Context context, final String strFilePath, final String strSDroot, final String strFileName)
	{

		String strTitle = context.getString(R.string.txt_Option_Dialog_Loadfile_Title);
		String strMessage = context.getString(R.string.txt_Option_Dialog_Loadfile_Message) + strFileName;
		String strOK = context.getString(R.string.txt_Button_OK);
		String strCancel = context.getString(R.string.txt_Button_Cancel);
		
		final Context fcontext = context;
		AlertDialog.Builder loadDialog = new AlertDialog.Builder(context);
		loadDialog.setTitle(strTitle);
		loadDialog.setMessage(strMessage);
		loadDialog.setPositiveButton(strOK, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ReadSettingsFromFileMain(fcontext, strFilePath, strSDroot, strFileName);
					}
				});
		loadDialog.setNegativeButton(strCancel, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//何もしない
					}
				});
		loadDialog.setCancelable(true);
		AlertDialog dlg = loadDialog.create();
		dlg.show();

	}
	
	private void ReadSettingsFromFileMain(Context context, final String strFilePath, final String strSDroot, final String strFileName) 
	{
		//進捗状況のプログレスダイアログを表示
		final ProgressDialog dlg = new ProgressDialog(context);
		dlg.setTitle(context.getString(R.string.msg_Option_Dialog_Progress_Title_Load));
		dlg.setMessage(context.getString(R.string.msg_PleaseWait));
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.show();
		
		//新しいスレッドで動作させる
		final Context fcontext = context;
		new Thread(new Runnable() {
			final Context fconstext = fcontext;
			final String fstrFilePath = strFilePath;
			final String fstrSDroot = strSDroot;
			final String fstrFileName = strFileName;
			final ProgressDialog fdlg = dlg;
			
			public void run() {
				// This worker thread gets its own Looper because message display can be reached
				// from here, and Handler-based UI helpers need one on the calling thread.
				Looper.prepare();
				
				//①サービスへ読み込み前の準備を依頼 →　②サービスが準備完了を返信 
				mbDontSendToService = true; //サービスへの送信を禁止
				// All stored preferences are wiped before reading. A key missing from the file
				// keeps no old value, and an empty or unreadable file leaves the settings cleared.
				ClearSettinsData(fconstext);
				
				boolean bReadyToLoad = false;
				synchronized (mParameterLockObject) {
					// This is reset under the lock before the trigger-90 request is sent. A ready
					// flag left over from an earlier load therefore cannot end the wait at once.
					mbReadyToLoad = false;
				}
				Intent serviceIntent = new Intent(fconstext, VoiceTimeSignalService.class);
				serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", 90);
				fconstext.startService(serviceIntent);

				//②サービスからの準備完了を待つ
				int iWaitingCounterForReadyToLoad = 0;
				while(false == bReadyToLoad) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
					iWaitingCounterForReadyToLoad++;
					// The loop sleeps 500 ms per pass, so 30 * 2 = 60 passes is about 30 seconds.
					// After that the file is read anyway, whether or not the service reported
					// ready.
					if( iWaitingCounterForReadyToLoad > 30 * 2 ) {
						//30秒たってもダメだったら諦めて先に進む
						break;
					}
					synchronized (mParameterLockObject) {
						bReadyToLoad = mbReadyToLoad;
					}
				}
				
				//③準備完了を受けて設定情報をファイルから読み込み
				ReadSettingsFromFileThread(fconstext, fstrFilePath, fstrSDroot, fstrFileName);
				
				//読み込んだ内容を画面値に反映させる
				ResetPreferenceProc(fconstext);
				
				//設定完了としてインストール中のバージョンコードを記録
				SharedPreferences VoiceTimeSignalPref = fconstext.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
				PackageManager pm = getPackageManager();
				try {
					PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);					
					// The version code is written after the cleared and reloaded settings, so it
					// survives the clear above.
					VoiceTimeSignalPref.edit().putInt("Pref_product_versioncode", pi.versionCode).commit();
				} catch (PackageManager.NameNotFoundException e) {	e.printStackTrace(); }
				
				//サービス開始
				Intent serviceStartIntent = new Intent(fconstext, VoiceTimeSignalService.class);
				serviceStartIntent.putExtra("PARAM_SERVICE_TRIGGER", 91);
				fconstext.startService(serviceStartIntent);

				// This is reached even after a timeout or a read error, because those paths only
				// show a message and never leave run() early.
				mbDontSendToService = false; //サービスへの送信を再開
				
				//プログレスダイアログを消去
				fdlg.dismiss();
			}
		}).start();

	}
	
	private void ClearSettinsData(Context context)
	{
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
		VoiceTimeSignalPref.edit().clear().commit();	
	}

	private void ReadSettingsFromFileThread(Context context, final String strFilePath, final String strSDroot, final String strFileName) 
	{
		File file = new File(strFilePath);
		FileInputStream fis = null;
		InputStreamReader isr = null;
		String strErrMsg = "";

		try {
			fis = new FileInputStream(file);
		}
		catch (FileNotFoundException e) {
			strErrMsg = e.getMessage();
			e.printStackTrace();
		}
		// A null stream means opening failed. The exception text is appended to the message.
		if (fis == null) {
			String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Fileinputstream_Openerror);
			strMsg += "\n" + strErrMsg;
			SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
		} else {
			try {
				isr = new InputStreamReader(fis, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				strErrMsg = e.getMessage();
				e.printStackTrace();
			}
			if (isr == null) {
				String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Inputstreamreader_Openerror);
				strMsg += "\n" + strErrMsg;
				SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				BufferedReader buffReaderObj = new BufferedReader(isr);
				if (buffReaderObj != null) {
					String strOneLine;
					try {
						// Each line is analysed on its own. A bad line does not stop the ones
						// after it, and only an IOException ends the loop.
						while ((strOneLine = buffReaderObj.readLine()) != null) {
							AnalyzeSettingRecord(context, strOneLine);
						}
					} catch (IOException e) {
						String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Filereaderror);
						strMsg += "\n" + strErrMsg;
						SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
						e.printStackTrace();
					}
					try {
						buffReaderObj.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				// The reader wraps these streams, so the closes that follow may act on streams
				// that are already closed, and any error is only logged.
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
