/*
 * Hosts the settings menu: tapping a list row shows a wait spinner and starts
 * Activity_Settings_Base with that row's page number, and a broadcast receiver closes the spinner
 * when the finish event comes back. The options menu saves the "VoiceTimeSignal_Pref" store to a
 * .vts text file in a VoiceTimeSignal folder on external storage, and lists those files to delete
 * one or to load one back line by line. Saving, loading and deleting each run on a worker thread
 * behind a progress dialog, and every toast goes through SettingsShowMessage to a handler on the
 * main looper. Loading clears the store, sends the service trigger 90, polls up to about 30
 * seconds for the ready broadcast to set mbReadyToLoad under mParameterLockObject, parses the
 * file, records the installed version code and then sends trigger 91.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Settings screen of the main menu. Its list opens each settings page in Activity_Settings_Base,
 * and its options menu saves, deletes and loads settings files.
 */
public class Activity_Settings_Main extends AppCompatActivity 
{	
    //use menu
    private static final int DEF_MENU_ID_SAVE = 1;		//Option menu "save setting" id
    /**
     * The value 2 is also the iMode passed to LoadOrDeleteSettings, which tests the literal 2 for
     * the write check, the delete title and the delete path. If this constant were renumbered
     * alone, a picked file would match neither 2 nor 3 there and nothing would happen.
     */
    private static final int DEF_MENU_ID_DELETE= 2;		//Option menu "delete setting" id
    /**
     * The value 3 is also the iMode that the file-list click handler compares with the literal 3
     * before it opens the load confirmation, so it must stay equal to that literal.
     */
    private static final int DEF_MENU_ID_LOAD = 3;		//Option menu "load setting" id

	/**
	 * Holds nine one-character strings. The trimmed name is rejected if any of them occurs
	 * anywhere in it: "home/set" is refused for "/" and "a:b" for ":", while "morning-2" passes
	 * and is saved as morning-2.vts.
	 */
	private static final String[] mstrWrongFileCharList	// characters not allowed in file names
					= {"<", ">", ":", "*", "?", "/", "\\", "|", "\""};
	
	/**
	 * Set to this activity in onCreate. The handler, the list listener and the save thread's call
	 * to getStreamMaxVolume use it, so it must be assigned before any of them can run.
	 */
	private Context mContext = null;					//Context保存用
	/**
	 * Holds the last toast shown, so the handler can cancel it before it shows the next one. Only
	 * the main-looper handler reads or writes it.
	 */
	private Toast mSettingsToast = null;				//Toast
	/**
	 * Written by SettingsShowMessage on whatever thread calls it and read by the handler only when
	 * the message is handled, so a queued message is shown with the length most recently set by
	 * any caller, not the length passed with it.
	 */
	private int miSettingsToastLength = 0;				//SettingsToast length
	
	//WaitSpinnerのためのダイアログ
	private ProgressFragment mWaitSpinnerDialog = null;


	//フラグ状態保持用
	private boolean mbDontSendToService = false;		//true : stop to send preferences. During Loading.
	/**
	 * Set true by the receiver when EVENT_READY_TO_LOAD_APPSETTINGFILE arrives and reset to false
	 * by the load thread just before it asks the service to prepare. Every read and write is
	 * inside synchronized blocks on mParameterLockObject, which also make the receiver's write
	 * visible to the polling thread.
	 */
	private boolean mbReadyToLoad = false;				//true : ready to load settings. 

	//パラメータロック用オブジェクト
	private Object mParameterLockObject = new Object();


	/**
	 * The receiver is registered before the list listener exists, so a finish event from a page
	 * opened here cannot arrive before anything listens. onCreate ends by broadcasting
	 * EVENT_FINISH_WAITSPINNER itself, which reaches any receiver in this package that is waiting
	 * with a spinner, this activity's own receiver included.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

		// The layout must contain a ListView with the id lv_SettingsMenu; findViewById below casts
		// it without a null check.
		setContentView(R.layout.layout_settings_main);

		//Main_context保持
		this.mContext =this;
		
		//受信broadcastを登録 (ウエイトスピナー終了・ロード可能通知)
		IntentFilter filter = new IntentFilter();
		// This literal must match, character for character, the action that the settings pages and
		// SendFinishWaitSpinnerIntent broadcast; the receiver compares the same literal in
		// onReceive.
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		// Sets the ready flag that the load thread polls while waiting before it reads a file;
		// without this action the load thread always runs to its timeout of about 30 seconds.
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_READY_TO_LOAD_APPSETTINGFILE");
		// The same receiver object is passed to unregisterReceiver in onDestroy, so the field must
		// not be replaced while the activity is alive.
		VoiceTimeSignalLib.MyRegisterReceiver(mContext, VoiceTimeSignalSettingsEventReceiver, filter);
		
		//ウエイトスピナー作成 (設定画面を開く前に表示する)
		mWaitSpinnerDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);

		//設定画面の一覧
		final String[] strPageNos = getResources().getStringArray(R.array.pref_List_SettingsMenu_Values);
		// The row labels come from pref_List_SettingsMenu_Entries, while strPageNos above holds
		// pref_List_SettingsMenu_Values; both are indexed by the clicked position.
		ListView lv_SettingsMenu = (ListView)findViewById(R.id.lv_SettingsMenu);
		// Because the row position indexes both arrays, the Entries and Values arrays must have
		// the same length and order; a row past the end of Values would throw
		// ArrayIndexOutOfBoundsException when clicked.
		lv_SettingsMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.pref_List_SettingsMenu_Entries)));
		// Each click shows the spinner first and then starts the page activity; the spinner stays
		// up until a finish broadcast reaches the receiver.
		lv_SettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The page dismisses the spinner with EVENT_FINISH_WAITSPINNER once it is up.
				VoiceTimeSignalLib.ShowSpinnerDialog(Activity_Settings_Main.this, mWaitSpinnerDialog);

				// Activity_Settings_Base maps the numbers 1, 2, 4, 5, 6, 8 and 9 to pages. For any
				// other number it broadcasts EVENT_FINISH_WAITSPINNER itself and finishes, so the
				// spinner shown here is closed in either case.
				Intent intent = new Intent(mContext, Activity_Settings_Base.class);
				// Each Values entry must be a decimal string: "4" opens the screen-on page. An
				// entry that is not a number throws NumberFormatException inside the click
				// handler, after the spinner is already showing.
				intent.putExtra("PARAM_SETTINGSFRAGMENT_NO", Integer.parseInt(strPageNos[position]));
				startActivity(intent);
			}
		});

		// The action bar can be missing when the theme has none, so the up arrow is enabled only
		// when one exists; its press arrives as android.R.id.home in onOptionsItemSelected.
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null)
			actionbar.setDisplayHomeAsUpEnabled(true);

		//ウエイトスピナーの終わりをsendする
		SendFinishWaitSpinnerIntent();
    }


	/**
	 * Unregisters the receiver registered in onCreate, before super.onDestroy, so no broadcast
	 * reaches this activity once it is torn down.
	 */
	@Override
	protected void onDestroy() {
		//broadcastReceiver 解除
		unregisterReceiver(VoiceTimeSignalSettingsEventReceiver);
		super.onDestroy();
	}
	

	//メニュー作成
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //「設定の保存」メニュー
    	menu.add(0, DEF_MENU_ID_SAVE, 0, getString(R.string.txt_Option_Setting_Save)).setIcon(R.drawable.ic_option_settings_save);
        //「設定の削除」メニュー
    	menu.add(0, DEF_MENU_ID_DELETE, 0, getString(R.string.txt_Option_Setting_Delete)).setIcon(R.drawable.ic_option_settings_delete);
        //「設定の読み込み」メニュー
    	menu.add(0, DEF_MENU_ID_LOAD, 0, getString(R.string.txt_Option_Setting_Load)).setIcon(R.drawable.ic_option_settings_load);
        
        // All three items use group 0 and order 0, so they appear in the order they are added
        // here: save, delete, load.
        return super.onCreateOptionsMenu(menu);
    }

	//メニュー表示準備
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
       		// All three items are made visible each time the menu is prepared; findItem relies on
       		// the ids added in onCreateOptionsMenu and would return null for an id not added
       		// there.
       		menu.findItem(DEF_MENU_ID_SAVE).setVisible(true);
       		menu.findItem(DEF_MENU_ID_DELETE).setVisible(true);
       		menu.findItem(DEF_MENU_ID_LOAD).setVisible(true);
	      		  	        	        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //メニューアイテムを取得
        int iSelectedId = item.getItemId();
        // Save, delete and load break out of the switch and return the superclass result; only the
        // up arrow returns true directly.
        switch (iSelectedId)
        {
        	//設定の保存?
        	case DEF_MENU_ID_SAVE:
            	{
                	// Only opens the file-name dialog; nothing is written until the user presses
                	// OK in it.
                	SaveSettings(mContext);		//設定の保存
        			break;
            	}
        	

        	//設定の削除?
	       	case DEF_MENU_ID_DELETE:
	        	{
                	// Mode 2 makes LoadOrDeleteSettings also require write access and route the
                	// picked file to ConfirmDeleteSettings.
                	LoadOrDeleteSettings(mContext, DEF_MENU_ID_DELETE);		//設定の削除
			        break;
	        	}
        
        	//ロード選択?
	       	case DEF_MENU_ID_LOAD:
	        	{
                	// Mode 3 routes the picked file to ConfirmLoadSettings, which replaces the
                	// stored preferences only after a second confirmation.
                	LoadOrDeleteSettings(mContext, DEF_MENU_ID_LOAD);		//設定のロード処理
				break;
       		}

        	//戻る
        	case android.R.id.home:
        		// The up arrow simply closes this screen and returns to whatever started it.
        		this.finish();
        		return true;
        }

		// Reached by the save, delete and load items as well as by ids not handled above.
		return super.onOptionsItemSelected(item);
    }


	//Broadcast Receiver
	private BroadcastReceiver VoiceTimeSignalSettingsEventReceiver = new BroadcastReceiver() 
	{
		// Handles only the two actions registered in onCreate; any other action falls through both
		// tests and is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intentから情報を取得
			String strAction = intent.getAction();

			//WaitSpinnerを消す
             if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(strAction))
             {
		         // The spinner is created in onCreate, so it is null only if a finish event
		         // arrives before that line has run.
		         if(mWaitSpinnerDialog != null)
				{
					// This also runs for the finish event that onCreate broadcasts itself, before
					// any row has shown the spinner.
					VoiceTimeSignalLib.DismissSpinnerDialog(mWaitSpinnerDialog);
				}
			}
			else if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_READY_TO_LOAD_APPSETTINGFILE".equals(strAction))	//load可能になった
			{
				// Same lock that the load thread takes when it resets and polls the flag, so the
				// write is seen by that thread.
				synchronized (mParameterLockObject)
				{
					// Setting the flag lets the load thread leave its polling loop at its next
					// half-second check.
					mbReadyToLoad = true;
				}
			}
		}
	};

    //Toast表示のためのHandler
	private final Handler SettingsToastMsghandler = new Handler(Looper.getMainLooper())
	{
		// Runs on the main looper whatever thread called SettingsShowMessage, which is why the
		// save, load and delete worker threads can report errors through it.
		@Override
		public void handleMessage(Message msg)
		{
			//ScreenOn状態の場合トーストを表示する?
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);	//PowerManager取得
		
			// While the screen is off the message is dropped, not held until the screen turns on,
			// so an error during a save or load with the screen off is never shown.
			if (pm.isScreenOn() == true)		//画面ON中?
		    {
				//トーストが表示されている場合、キャンセルする
				if (null != mSettingsToast) 
				{
				    // Cancelling first stops toasts from several quick errors from queueing up one
				    // after another; only the newest stays on screen.
				    mSettingsToast.cancel();
				}		
				
				//トーストを表示
				String strMsg = msg.getData().get("errormsg").toString();			//メッセージ取り出し

				// The length is read from the shared field at this moment, not carried in the
				// message.
				mSettingsToast = Toast.makeText(mContext, strMsg, miSettingsToastLength);
				mSettingsToast.show();
	    	}
		}
	};

    //***********************************************************************
    //  名前        SaveSettings
    //  機能概要    アプリで定義されたPreference値をファイルに保存する
    //  引数        context     ... [In ] コンテキスト
    //  注意事項    なし
    //***********************************************************************
    private void SaveSettings( final Context context ){
    	// The listener below runs later and needs the context; fcontext carries it into the inner
    	// class.
    	final Context fcontext = context;

    	//ファイル名入力
        final EditText editText = new EditText(context);

        //ファイル名の初期値設定
        String strFileName = MakeDefaultFileName(context);
        // The box is prefilled with MakeDefaultFileName's result, so pressing OK at once saves
        // under that name.
        editText.setText(strFileName);
        // Together with the next line this keeps the name on one line of plain text.
        editText.setMaxLines(1);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        String strTitle   = context.getString(R.string.txt_Option_Dialog_Save_Title);
        String strMessage = context.getString(R.string.txt_Option_Dialog_Save_Message);
        String strOK      = context.getString(R.string.txt_Button_OK);
        String strCancel  = context.getString(R.string.txt_Button_Cancel);

        // The dialog has an edit box, a title, a message and OK and Cancel buttons; it can also be
        // dismissed with back.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(editText);
        dialogBuilder.setTitle( strTitle );
        dialogBuilder.setMessage( strMessage );
        // The name is validated only when OK is pressed; a rejected name closes the dialog with a
        // toast and the user must open the save menu again.
        dialogBuilder.setPositiveButton(
            strOK,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The text is read when OK is pressed, not when the dialog opens, so edits
                    // made in the box are used.
                    SpannableStringBuilder sb = (SpannableStringBuilder) editText.getText();
                    // Leading and trailing blanks are dropped: "  morning  " becomes "morning",
                    // and a name of only blanks becomes empty.
                    String strFileName = sb.toString().trim();

                    // Comparing with "" ignoring case is the same as an emptiness test; an empty
                    // name goes to the else branch.
                    if (! strFileName.equalsIgnoreCase("")){
                        //禁止文字が含まれていないか検査
                        boolean bWrongFilename = false;

                        // The loop stops at the first forbidden character found, so one toast is
                        // shown however many bad characters the name holds.
                        for (int i=0, iSize=mstrWrongFileCharList.length; i<iSize; i++){
                            if (strFileName.indexOf(mstrWrongFileCharList[i]) != -1){
                                bWrongFilename = true;
                                String strMessage = fcontext.getString(R.string.msg_Option_Dialog_Save_Filename_Wrong);
                                SettingsShowMessage(strMessage, Toast.LENGTH_SHORT);
                                break;
                            }
                        }

                        // Only a non-empty name with none of the nine characters reaches the
                        // storage checks and the file write.
                        if ( ! bWrongFilename ) {
                            SaveSettingsToFileProc(fcontext, strFileName);
                        }
                    } else {
                        //ファイル名が入力されていない
                        String strMessage = fcontext.getString(R.string.msg_Option_Dialog_Save_Filename_Blank);
                        // The short length is stored in the shared field just before the message
                        // is queued.
                        SettingsShowMessage(strMessage, Toast.LENGTH_SHORT);
                    }
                }
            });

        // Cancel closes the dialog and nothing is written.
        dialogBuilder.setNegativeButton(
            strCancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    //キャンセルの場合は何もしない
                }
            });

        // Back also closes the dialog without writing.
        dialogBuilder.setCancelable(true);
        // The dialog is created before the focus listener so that the listener can capture it and
        // reach its window.
        final AlertDialog saveDialog=dialogBuilder.create();

        // When the edit box gains focus the dialog window is told to keep the soft keyboard
        // visible, so the name can be typed at once.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v,boolean hasFocus){
                if(hasFocus){
                    //ファイル名入力ダイアログのソフトキーボードをすぐに入力可能にする
                    saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // The dialog is shown without waiting; saving continues in the OK listener.
        saveDialog.show();
    }

    //***********************************************************************
    //  名前        MakeDefaultFileName
    //  機能概要    デフォルトのファイル名を作成する
    //  引数        context     ... [In ] コンテキスト
    //  戻り値      作成したファイル名
    //  注意事項    なし
    //***********************************************************************
    private String MakeDefaultFileName(Context context){
        // Starts from the package name and keeps only the part after its last dot.
        String strFileName = context.getPackageName();
        // With no dot, or a dot only at index 0, the whole package name is kept; "a.b.Clock" gives
        // "Clock".
        int index = strFileName.lastIndexOf(".");
        if (index > 0)
            strFileName = strFileName.substring(index + 1);
        // The current date is formatted with the default locale, so the name has the shape
        // "Clock-yyyy-MM-dd" with today's numbers.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("-yyyy-MM-dd");
        String strDateTime = sdf.format(date);
        // Only the base name is returned; SaveSettingsToFileProc adds the folder and the ".vts"
        // extension.
        return strFileName + strDateTime;
    }

    //***********************************************************************
    //  名前        SaveSettingsToFileProc
    //  機能概要    SD Cardにファイルとして出力する
    //  引数        context     ... [In ] コンテキスト
    //              strFileName ... [In ] 出力ファイル名（拡張子を付けない）
    //  注意事項    なし
    //***********************************************************************
    private void SaveSettingsToFileProc( final Context context, final String strFileName ){
        // The storage root must exist and be writable; each failed check shows its own long toast
        // and nothing is written.
        if (!Environment.getExternalStorageDirectory().exists()) {
            //SDカードなし
            String strMsg = context.getString(R.string.msg_Option_Dialog_Save_Sdcard_Notexist);
            SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
        } else if (!Environment.getExternalStorageDirectory().canWrite()){
            //SDカード書き込み不可
            String strMsg = context.getString(R.string.msg_Option_Dialog_Save_Sdcard_Cannotwrite);
            SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
        } else {
            // The file is built as <storage root>/VoiceTimeSignal/<name>.vts; the name "morning"
            // gives <root>/VoiceTimeSignal/morning.vts.
            String strSDroot = Environment.getExternalStorageDirectory().getPath();
            String strFileTitle = strSDroot + "/VoiceTimeSignal/" + strFileName;
            String strFilePath = strFileTitle + ".vts";
            File file = new File(strFilePath);

            // mkdirs runs only when the folder is missing, because && skips it when exists() is
            // true; a failed mkdirs shows a toast and stops the save.
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                //ディレクトリを作成できない
                String strMsg = context.getString(R.string.msg_Option_Dialog_Save_CannotMakedir);
                SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
            } else {
                // An existing file is not replaced until the user confirms in a second dialog
                // whose message ends with the plain name.
                if (file.exists()) {
                    //ファイルが存在する場合は上書き確認を行う
                    String strTitle   = context.getString(R.string.txt_Option_Dialog_Overwrite_Title);
                    String strMessage = context.getString(R.string.txt_Option_Dialog_Overwrite_Message) + strFileName;
                    String strOK      = context.getString(R.string.txt_Button_OK);
                    String strCancel  = context.getString(R.string.txt_Button_Cancel);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setTitle( strTitle );
                    dialogBuilder.setMessage( strMessage );

                    // The listener runs after this method returns, so the path, root and name are
                    // copied to finals it can capture.
                    final Context fcontext = context;
                    final String fstrFilePath = strFilePath;
                    final String fstrSDroot = strSDroot;
                    final String fstrFileName = strFileName;

                    dialogBuilder.setPositiveButton(
                        strOK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Confirming overwrite runs the same write as a new file; the
                                // stream is opened with append false, so the old text is replaced,
                                // not extended.
                                WriteSettingsToFileMain(fcontext, fstrFilePath, fstrSDroot, fstrFileName);
                            }
                        });

                    dialogBuilder.setNegativeButton(
                        strCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                                //キャンセルの場合は何もしない
                            }
                        });

                    dialogBuilder.setCancelable(true);

                    AlertDialog overwriteDialog = dialogBuilder.create();
                    overwriteDialog.show();
                } else {
	                // A new file is written at once, without confirmation.
	                WriteSettingsToFileMain(context, strFilePath, strSDroot, strFileName);
                }
            }
        }
    }

    //***********************************************************************
    //  名前        WriteSettingsToFileMain
    //  機能概要    ファイル出力の実処理
    //  引数        context     ... [In ] コンテキスト
    //              strFilePath ... [In ] 出力ファイルパス
    //              strSDroot   ... [In ] SDカードルートパス
    //              strFileName ... [In ] 出力ファイル名
    //  注意事項    なし
    //***********************************************************************
    private void WriteSettingsToFileMain(Context context, final String strFilePath, final String strSDroot, final String strFileName) {
        final Context fcontext = context;
        // The progress dialog is created and shown on the main thread before the worker starts and
        // is dismissed by the worker when it ends.
        final ProgressDialog dlg = new ProgressDialog(context);
        dlg.setTitle(context.getString(R.string.msg_Option_Dialog_Progress_Title_Save));
        dlg.setMessage(context.getString(R.string.msg_PleaseWait));
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.show();

        // The whole file write runs on this thread, so the main thread stays free while the
        // preferences are read and written.
        new Thread(new Runnable() {
            public void run() {
                // Gives this worker thread its own message queue; loop() is never called, so
                // nothing posted to that queue is ever run here.
                Looper.prepare();

                // Errors inside the write are reported by toast through the main-looper handler,
                // so this thread does not need to know whether it succeeded.
                WriteSettingsToFileThread(fcontext, strFilePath, strSDroot, strFileName);
                // The dialog is dismissed after the write finishes, whether it succeeded or
                // failed.
                dlg.dismiss();
            }
        }).start();
    }

    /* ************************************************************************ */
    // アプリの設定値をファイルに出力（バックグランド処理）
    /* ************************************************************************ */
    private void WriteSettingsToFileThread(Context context, String strFilePath, String strSDroot, String strFileName) {
        // 既存のファイルは上書きする
        File file = new File(strFilePath);
        // ファイルをオープン
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        // Holds the exception text so it can be added on a second line under the localized error
        // message.
        String strErrMsg = "";
        try {
            // append is false, so an existing file is cut to zero length and rewritten from the
            // start.
            fos = new FileOutputStream(file, false);
        } catch (FileNotFoundException e) {
            // On failure fos stays null, and that null selects the error branch below.
            strErrMsg = e.getMessage();
            e.printStackTrace();
        }
        // ファイルオープンに失敗した場合は処理中止
        if (fos == null) {
            // ファイルをオープン出来ません
            String strMsg = context.getString(R.string.msg_Option_Dialog_Save_Fileoutputstream_Openerror);
            // エラーメッセージを表示して処理中止
            strMsg = strMsg + "\n" + strErrMsg;
            // エラーメッセージを表示
            SettingsShowMessage(strMsg,Toast.LENGTH_LONG);
        } else {
            // 出力の文字コード（UTF-8）
            try {
                // The text is written as UTF-8; ReadSettingsFromFileThread reads it back with the
                // same charset.
                osw = new OutputStreamWriter(fos, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                strErrMsg = e.getMessage();
                e.printStackTrace();
            }
            // 文字コードの指定に失敗した場合
            if (osw == null){
                // Outputstream Writer が生成出来ません
                String strMsg = context.getString(R.string.msg_Option_Dialog_Save_Outputstreamwriter_Openerror);
                // エラーメッセージを表示して処理中止
                strMsg = strMsg + "\n" + strErrMsg;
                // エラーメッセージを表示
                SettingsShowMessage(strMsg,Toast.LENGTH_LONG);
                // ファイルをクローズ
                try {
                    // Only fos was opened, so only it is closed before the save gives up.
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // ファイルに書き出す
                PrintWriter pw = new PrintWriter(osw);
                // タイムシグナルの設定値を準備
                SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                // 端末の情報を取得
                String strBoard = Build.BOARD;                      //Hardware name
                // The device fields below are copied only into "#" lines, which the loader skips,
                // so they never change any setting.
                String strBrand = Build.BRAND;                      //Brand the firmware is customized for, if at all
                String strCpu_Abi = Build.CPU_ABI;                  //The name of the instruction set (CPU type + ABI convention) of native code.
                String strDevice = Build.DEVICE;                    //Name of the industrial design
                String strDisplay =  Build.DISPLAY;                 //A build ID string meant for displaying to the user
                String strMfr = Build.MANUFACTURER;                 //Manufacturer
                String strModel = Build.MODEL;                      //Build.MODEL
                String strProduct = Build.PRODUCT;                  //The name of the overall product.
                // Build.TIME is in milliseconds since the epoch; the Calendar below turns it into
                // local date and time fields.
                long lTime = Build.TIME ;                          //Build.TIME
                int iVersion_Sdk_Int = Build.VERSION.SDK_INT;       //Build.VERSION.SDK_INT
                String strVersion_Release = Build.VERSION.RELEASE;  //Build.VERSION.RELEASE
                Calendar calendar = Calendar.getInstance();
                // The build time is put into the Calendar before formatting; the same Calendar is
                // reused afterwards for the current time.
                calendar.setTimeInMillis(lTime);
                // Calendar.MONTH counts from 0, so 1 is added: January gives 0 and prints as "01".
                String strTime = String.format("%04d/%02d/%02d %02d:%02d:%02d",
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                // 現在の時刻を取得
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The same pattern is used for the current time written on the Date line.
                String strNow = String.format("%04d/%02d/%02d %02d:%02d:%02d",
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                // バッファに編集
                String strBuff;
                // 設定出力ファイルのタイトル
                strBuff = "# " + context.getResources().getString(R.string.txt_Appsettingsfile_Title) +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 設定出力ファイルの使い方の注意書き
                strBuff = "# " + context.getResources().getString(R.string.txt_Appsettingsfile_Note) +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // アプリの情報
                strBuff = "# App Information " + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // PackageName 取得
                strBuff = "# " + "PackageName=" + context.getPackageName() + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // バージョン取得
                PackageManager pm = context.getPackageManager();
                // Stays empty if the package lookup fails, giving a "Version=" line with no value.
                String strAppVersion = "";
                PackageInfo pi = null;
                try {
                    pi = pm.getPackageInfo(context.getPackageName(), 0);
                    // versionName is the human-readable version; the loader stores the installed
                    // versionCode separately after reading.
                    strAppVersion = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                strBuff = "# " + "Version=" + strAppVersion + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 現在の日時
                strBuff = "# " + "Date=" + strNow + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 端末の情報
                strBuff = "# " + "System Information " + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // ****************************************************************************
                // android.os.Build情報を設定ファイルに追加で書き込み
                // Hardware name
                strBuff = "# "+"Build.BOARD="+ strBoard +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // Brand the firmware is customized for, if at all
                strBuff = "# "+"Build.BRAND="+ strBrand +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // The name of the instruction set (CPU type + ABI convention) of native code.
                strBuff = "# "+"Build.CPU_ABI="+ strCpu_Abi +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // Name of the industrial design
                strBuff = "# "+"Build.DEVICE="+ strDevice +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // A build ID string meant for displaying to the user
                strBuff = "# "+"Build.DISPLAY="+ strDisplay +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // Manufacturer
                strBuff = "# "+"Build.MANUFACTURER="+ strMfr +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // The end-user-visible name for the end product.
                strBuff = "# "+"Build.MODEL="+ strModel +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // The name of the overall product.
                strBuff = "# "+"Build.PRODUCT="+ strProduct +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // build
                strBuff = "# "+"Build.TIME="+ strTime +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // build
                strBuff = "# "+"Build.VERSION.SDK_INT=" + Integer.toString(iVersion_Sdk_Int) + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // build
                strBuff = "# "+"Build.VERSION.RELEASE="+ strVersion_Release +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // ****************************************************************************
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 設定項目
                strBuff = "# " + "General Settings " + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // アプリのバージョン番号
                int iVersionCode = VoiceTimeSignalPref.getInt("Pref_product_versioncode", -1);
                // Written only when a code is stored, but AnalyzeSettingRecord has no branch for
                // this key, so the line is ignored on load and the loader records the installed
                // versionCode itself.
                if (iVersionCode != -1) {
                    strBuff = "Pref_product_versioncode="+ Integer.toString(iVersionCode) + "\n";
                    pw.append(strBuff);
                }
                // 最大音量をメディアストリームで取得
                int iMaxVolume = 0;
                // The media stream's maximum volume on this device is the default used for every
                // SetVolume key and for each schedule volume below.
                iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(mContext, AudioManager.STREAM_MUSIC);
                // コントロールパネルの初期画面
                int iIntValue = VoiceTimeSignalPref.getInt("Pref_Display_Page", 1);
                // From here on, most keys are written only when the stored value differs from the
                // default given to getInt, getBoolean or getString; a load clears the store first,
                // so such an omitted key is absent after loading.
                if (iIntValue != 1) {
                    strBuff = "Pref_Display_Page="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // This key is written whatever its value; the only other key always written is the
                // holiday locale further down.
                boolean bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_VoiceTimeSignal", true);
                strBuff = "Pref_VoiceTimeSignal="+ Boolean.toString(bBoolValue) + "\n";
                pw.append(strBuff);
                // 画面が点灯されたとき時刻をしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTimeAtScreenOn="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // メディアボタンを押したときに時刻をしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeByMediaButton", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTimeByMediaButton="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // デバイスのシェイクで時刻をしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTimeByDeviceShake="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 12時間⇔24時間
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12);
                // Only 24 is ever written here in practice, since the loader turns any value other
                // than 24 into 12.
                if (iIntValue != 12) {
                    strBuff = "Pref_TimeFormat="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 音を鳴らす 0:なし
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Sound", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_TimeSignal_Sound="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 音の頭だし
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Tail", 3);
                if (iIntValue != 3) {
                    strBuff = "Pref_TimeSignal_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 回数
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SoundCount", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_TimeSignal_SoundCount="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 30分にもしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_SpeakHalfHour", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_SpeakHalfHour="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 30分の音を指定する
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Specify30minsound", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_Specify30minsound="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 30分の音
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_30minsound", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_TimeSignal_30minsound="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 30分の読み方
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_30pronunciation", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_30pronunciation="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 時報の音量コントロール
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SetVolume", iMaxVolume);
                // Compared with this device's maximum: with a maximum of 15 a stored 15 is left
                // out, while a stored 10 is written as "Pref_TimeSignal_SetVolume=10".
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_TimeSignal_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 3秒前
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Pre3Sec", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_Pre3Sec="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // LEDを点灯させる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led", true);
                // Default is true, so only the value false is written for this key.
                if (bBoolValue != true) {
                    strBuff = "Pref_TimeSignal_Led="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // LEDの色
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor", 2);
                if (iIntValue != 2) {
                    strBuff = "Pref_TimeSignal_LedColor="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // LEDを点灯させる(30)
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led30", true);
                if (bBoolValue != true) {
                    strBuff = "Pref_TimeSignal_Led30="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // LEDの色(30)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor30", 6);
                if (iIntValue != 6) {
                    strBuff = "Pref_TimeSignal_LedColor30="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // スクリーンを点灯させる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn", false);
                if (bBoolValue == true) {
                    strBuff = "Pref_TimeSignal_ScrTurnOn="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // スクリーンを点灯させる(30)
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn30", false);
                if (bBoolValue == true) {
                    strBuff = "Pref_TimeSignal_ScrTurnOn30="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // スクリーンの表示を変更
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_TimeSignal_ShowClock="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // スクリーンの表示を変更(30)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock30", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_TimeSignal_ShowClock30="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // プッシュボタンで時刻を読み上げる時の音の頭だし
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_PushButton_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_PushButton_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 時刻合わせ時の音の頭だし 1:なし
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 時刻合わせ時音量コントロール
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_SetVolume", iMaxVolume);
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_SpeakTime_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 時刻合わせ時にクロックを表示する
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_ShowClock", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_ShowClock="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // サイレントモード時の動作
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakCodeInSilentMode", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_SpeakCodeInSilentMode="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // バイブレーションする
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_Vib_On_VibMode", true);
                if (!bBoolValue) {
                    strBuff = "Pref_Vib_On_VibMode="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 電話を使用しているときも読み上げる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakWhileUsingPhone", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakWhileUsingPhone="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 時刻を読み上げる前に「ちょうどです。」をしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakChoudoVoice", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SpeakChoudoVoice="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アラームのストリームタイプ
                iIntValue = VoiceTimeSignalPref.getInt("Pref_AlarmStreamType", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_AlarmStreamType="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // サイレントモードでもアラーム音を鳴らす
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_AlarmEvenSilentMode", true);
                if (!bBoolValue) {
                    strBuff = "Pref_AlarmEvenSilentMode="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アラームが鳴ってときの「戻る」キーでスヌーズ
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByBackkey", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SnoozeByBackkey="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アラームが鳴ってときの「メニュー」キーでスヌーズ
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByMenukey", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SnoozeByMenukey="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アラームが鳴ってときの「ボリューム」キーでスヌーズ
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByVolumekey", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SnoozeByVolumekey="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 画面のフラッシュでスヌーズ
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByScreenFlash", false);
                if (bBoolValue) {
                    strBuff = "Pref_SnoozeByScreenFlash="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アプリのサービスを継続的に動作させるかどうか
                iIntValue = VoiceTimeSignalPref.getInt("Pref_ForegroundService", -1);
                // -1 means nothing is stored; the loader accepts only 0 or 1 for this key and
                // ignores any other value.
                if (iIntValue != -1) {
                    strBuff = "Pref_ForegroundService="+ iIntValue + "\n";
                    pw.append(strBuff);
                }
                // 0をどう読み上げるか
                iIntValue = VoiceTimeSignalPref.getInt("Pref_ZeroPronunciation", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_ZeroPronunciation="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // AudioFocus
                iIntValue = VoiceTimeSignalPref.getInt("Pref_AudioFocus", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_AudioFocus="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // スケジュール機能の表示執行中の色
                String strValue = "";
                strValue = VoiceTimeSignalPref.getString("Pref_ColorCode_TimerScheduleList_On", "#FFFFFFFF");
                // Colour codes are compared ignoring case, so "#ffffffff" also counts as the
                // default and is left out.
                if (!strValue.equalsIgnoreCase("#FFFFFFFF")) {
                    strBuff = "Pref_ColorCode_TimerScheduleList_On="+ strValue + "\n";
                    pw.append(strBuff);
                }
                // スケジュール機能の表示非実行中の色
                strValue = VoiceTimeSignalPref.getString("Pref_ColorCode_TimerScheduleList_Off", "#FF888888");
                if (!strValue.equalsIgnoreCase("#FF888888")) {
                    strBuff = "Pref_ColorCode_TimerScheduleList_Off="+ strValue + "\n";
                    pw.append(strBuff);
                }
                // アラームの表示実行中の色
                strValue = VoiceTimeSignalPref.getString("Pref_ColorCode_AlarmList_On", "#FFFFFFFF");
                if (!strValue.equalsIgnoreCase("#FFFFFFFF")) {
                    strBuff = "Pref_ColorCode_AlarmList_On="+ strValue + "\n";
                    pw.append(strBuff);
                }
                // アラームの表示非実行中の色
                strValue = VoiceTimeSignalPref.getString("Pref_ColorCode_AlarmList_Off", "#FF888888");
                if (!strValue.equalsIgnoreCase("#FF888888")) {
                    strBuff = "Pref_ColorCode_AlarmList_Off="+ strValue + "\n";
                    pw.append(strBuff);
                }
                // アラーム停止時に時刻を読み上げる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeAtAlarmStop", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SpeakTimeAtAlarmStop="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // AS 時刻を読み上げる前に指定された音をならす 1:音をならさない(初期値)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_As_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // AS 時刻を読み上げるに音量コントロールを使う
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_As_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_As_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // AS 時刻を読み上げる時の音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_SetVolume", iMaxVolume);
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_SpeakTime_As_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げる前に指定された音をならす 1:音をならさない(初期値)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_Mb_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げるに音量コントロールを使う
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Mb_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げる時の音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_SetVolume", iMaxVolume);
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_SpeakTime_Mb_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げる時画面に時計を表示する
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_ShowClock", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Mb_ShowClock="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げるメディアボタンのキーコードの指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_ButtonCode", 106);
                if (iIntValue != 106) {
                    strBuff = "Pref_SpeakTime_Mb_ButtonCode="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げるメディアボタンの優先順位の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Priority", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_Mb_Priority="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB イヤホンに付いているボタンを時刻読み上げに使う
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_HeadsetPlug", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Mb_HeadsetPlug="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // DS 時刻を読み上げる前に指定された音をならす 1:音をならさない(初期値)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_Ds_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // DS 時刻を読み上げるに音量コントロールを使う
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Ds_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // DS 時刻を読み上げる時の音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_SetVolume", iMaxVolume);
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_SpeakTime_Ds_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // DS 時刻を読み上げる時画面に時計を表示する
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_ShowClock", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Ds_ShowClock="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // DS シェイクの感度
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_ShakeLevel", 11);
                if (iIntValue != 11) {
                    strBuff = "Pref_SpeakTime_Ds_ShakeLevel="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 休日のロケール
                String strDefaultLocale = VoiceTimeSignalLib.getDefaultLocaleCode();
                // The default comes from VoiceTimeSignalLib.getDefaultLocaleCode, so the value
                // written is either the stored locale or that code.
                strValue = VoiceTimeSignalPref.getString("Pref_Alarm_holidaylocale", strDefaultLocale);
                // Written even when equal to the default; the loader stores any value given for
                // this key without checking it.
                strBuff = "Pref_Alarm_holidaylocale="+ strValue + "\n";
                pw.append(strBuff);
                // アラーム
                for (int iPos=0 ; iPos<10 ; iPos++) {
                    // Ten alarm slots, 0 to 9, are written; each key ends with the slot number, so
                    // slot 3's hour is "Pref_Alarm_hour_3".
                    String strNumber = "";
                    strNumber = Integer.toString(iPos);
                    String strKey = "";
                    strKey = "Pref_Alarm_onoff_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_hour_"+strNumber;
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 0);
                    if (iIntValue != 0) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_minute_"+strNumber;
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 0);
                    if (iIntValue != 0) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_mon_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_tue_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_wed_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_thu_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_fri_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_sat_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_sun_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // 休日
                    strKey = "Pref_Alarm_holiday_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // 休日以外
                    strKey = "Pref_Alarm_exholiday_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // サウンド
                    strKey = "Pref_Alarm_sound_"+strNumber;
                    // -1 means no sound is stored for this slot; any stored number, including 0,
                    // is written.
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, -1);
                    if (iIntValue != -1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // サウンドのフェイドイン
                    strKey = "Pref_Alarm_fadein_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // サウンドのフェイドイン速度
                    strKey = "Pref_Alarm_fadeinspeed_"+strNumber;
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 3);
                    if (iIntValue != 3) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // バイブレーション設定
                    strKey = "Pref_Alarm_vibrate_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // 音量
                    strKey = "Pref_Alarm_volume_"+strNumber;
                    // -1 means no volume is stored for this slot; the loader clamps any value read
                    // to between 0 and the device's media maximum.
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, -1);
                    if (iIntValue != -1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // LEDを点灯させる
                    strKey = "Pref_Alarm_ledlight_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // LEDの色
                    strKey = "Pref_Alarm_ledcolor_"+strNumber;
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 2);
                    if (iIntValue != 2) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // スヌーズの有無
                    strKey = "Pref_Alarm_snooze_"+strNumber;
                    // Snooze defaults to true, so only a disabled snooze is written for this slot.
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, true);
                    if (!bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // スヌーズタイム
                    strKey = "Pref_Alarm_snoozetime_"+strNumber;
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 10);
                    if (iIntValue != 10) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // スライダーバーによるアラームのキャンセル
                    strKey = "Pref_Alarm_usesliderbartostop_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, true);
                    if (!bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // アラームの実行インターバル
                    strKey = "Pref_Alarm_intervalcode_"+strNumber;
                    // The default interval code is 2; the loader clamps values read for this key
                    // to between 0 and 4.
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 2);
                    if (iIntValue != 2) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                }
                // スケジュール
                for (int iPos=0 ; iPos<10 ; iPos++) {
                    // Ten schedule slots, 0 to 9, follow the same pattern as the alarms, using
                    // separate bBoolValue2 and iIntValue2 variables.
                    String strNumber = "";
                    strNumber = Integer.toString(iPos);
                    String strKey = "";
                    strKey = "Pref_Schedule_onoff_"+strNumber;
                    boolean bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_hour_"+strNumber;
                    int iIntValue2 = VoiceTimeSignalPref.getInt(strKey, 0);
                    if (iIntValue2 != 0) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_minute_"+strNumber;
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, 0);
                    if (iIntValue2 != 0) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_mon_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_tue_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_wed_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_thu_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_fri_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_sat_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_sun_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // 休日
                    strKey = "Pref_Schedule_holiday_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // 休日以外
                    strKey = "Pref_Schedule_exholiday_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF タイプ
                    strKey = "Pref_Schedule_type_"+strNumber;
                    // -1 means no type is stored; on load a type is kept only if it is in
                    // pref_List_ScheduleType_Values.
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, -1);
                    if (iIntValue2 != -1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF 音声
                    strKey = "Pref_Schedule_VoiceTimer_Sound_"+strNumber;
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, -1);
                    if (iIntValue2 != -1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF 音声の回数
                    strKey = "Pref_Schedule_VoiceTimer_Count_"+strNumber;
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, 1);
                    if (iIntValue2 != 1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF ボリュームセットの有無
                    strKey = "Pref_Schedule_VoiceTimer_SetVol_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF ボリューム
                    strKey = "Pref_Schedule_VoiceTimer_Volume_"+strNumber;
                    // Compared with the device's media maximum, as for the other volume keys.
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, iMaxVolume);
                    if (iIntValue2 != iMaxVolume) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                }
                // 最後に
                // 終了マークをつける
                strBuff = "# "+context.getResources().getString(R.string.txt_Appsettingsfile_Endoffile)+"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // ファイルをクローズ
                pw.close();
                // A write or close error is kept in the checkError flag; a set flag shows a message.
                if (pw.checkError()) {
                    // The message reuses the open-error string, so a failed write or close is
                    // reported with the same text as a file that could not be opened.
                    String strMsg = context.getString(R.string.msg_Option_Dialog_Save_Fileoutputstream_Openerror);
                    SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
                }
                // ファイルをクローズ
                try {
                    // pw.close above already flushes the buffered text and, by the writer chain,
                    // closes osw and then fos, so this close and the next one act on streams that
                    // are already closed. PrintWriter never throws while writing or closing. A
                    // write error, such as running out of space, is recorded only in its
                    // checkError flag, which is read after pw.close above to show a message.
                    osw.close();
                } catch (IOException e) {
                    // Any IOException from closing is only printed; the save has already been
                    // reported by then.
                    e.printStackTrace();
                }
                // ファイルをクローズ
                try {
                    // Closing fos again has no further effect once the writer chain has closed it.
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	//iMode: 2 = 削除, 3 = 読み込み
	private void LoadOrDeleteSettings(final Context context, final int iMode)
	{
		//外部ストレージの存在を確認
		if( false == Environment.getExternalStorageDirectory().exists() ){
			// Missing storage shows a long toast and returns before any dialog is built.
			String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Sdcard_Notexist);
			SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
			return;
		}
		
		//外部ストレージの読み込みを確認
		if( false == Environment.getExternalStorageDirectory().canRead() ){
			// Both load and delete need to list the folder, so both require read access.
			String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Sdcard_CannotRead);
			SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
			return;
		}
		
		//削除の場合には外部ストレージの書き込みも確認
		if( iMode == 2 ){
			// Deleting also needs write access; loading skips this check.
			if( false == Environment.getExternalStorageDirectory().canWrite() ){
				String strMsg = context.getString(R.string.msg_Option_Dialog_Save_Sdcard_Cannotwrite);
				SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
				return;
			}
		}
		
		//指定フォルダが存在することを確認
		final Context fcontext = context; 
		final int fiMode = iMode;
		// The same folder path that SaveSettingsToFileProc writes into, so every file saved here
		// can be listed.
		final String strSDroot = Environment.getExternalStorageDirectory().getPath();
		final String strFolderPath = strSDroot + "/VoiceTimeSignal/";
		final File folderPath = new File( strFolderPath );
		// A missing folder usually means nothing has been saved yet; a toast is shown and no list
		// appears.
		if( false == folderPath.exists() ){
			String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Folder_Notexit);
			SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
			return;
		}
		
		//指定フォルダ内のファイル名の取得
		final File[] files = folderPath.listFiles( getFileExtensionFilter(".vts") );
		// listFiles returns null when the folder cannot be listed and an empty array when it holds
		// no matching file; both show the same toast.
		if( files == null || files.length < 1 ){
			String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Settingfile_Notexit);
			SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
			return;
		}

		//拡張子を取り除いたファイル名一覧からなる配列を作成		
		final String[] strFiles = new String[files.length+1];
		// The list shows names without the extension, in the order listFiles returns them.
		for( int i = 0; i < files.length; ++i ){
			File file = files[i];
			String strFileName = file.getName();
			int index = strFileName.lastIndexOf( "." );
			// Only the last dot is cut: "morning.vts" shows as "morning" and "a.b.vts" as "a.b".
			if( index > 0 )
				strFileName = strFileName.substring( 0, index ); //拡張子を削除
			strFiles[i] = strFileName;
		}
		// The array has one extra slot for a Cancel row placed last: with 3 files it has 4 rows
		// and row 3 is Cancel.
		String strCancel = "【　" + context.getString(R.string.txt_Button_Cancel) + "　】";
		strFiles[files.length] = strCancel;
		
		//ダイアログ見出しの作成
		String strTitle;
		// Only mode 2 gets the delete title; every other mode gets the load title.
		if( iMode == 2 )
			strTitle = context.getString(R.string.txt_Option_Dialog_Delete_Title);
		else
			strTitle = context.getString(R.string.txt_Option_Dialog_Load_Title);

		//ファイル名一覧からなるダイアログを作成
		new AlertDialog.Builder(context).setTitle(strTitle).setItems( strFiles,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A tap on the last, Cancel row has which equal to files.length and falls
					// through doing nothing.
					if( which < files.length ) { //最後の Cancel 行の場合には何もしない
						final String strFileName = strFiles[which];
						// The path is rebuilt from the shown name plus ".vts": "morning" gives
						// <root>/VoiceTimeSignal/morning.vts.
						final String strFilePath = strSDroot + "/VoiceTimeSignal/" + strFileName + ".vts";
						// Mode 2 asks to delete and mode 3 asks to load; any other mode does
						// nothing for the picked file.
						if( fiMode == 2 ) 
							ConfirmDeleteSettings(fcontext, strFilePath, strSDroot, strFileName);
						else if( fiMode == 3 ) 
							ConfirmLoadSettings(fcontext, strFilePath, strSDroot, strFileName);
					}
				}
			}
		).show();
	}

	/**
	 * Asks the user to confirm loading, with the file name added to the message; only OK starts
	 * ReadSettingsFromFileMain.
	 */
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
						// Confirming starts the whole load sequence, which clears the current
						// settings before reading the file.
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
	
	/**
	 * Shows a progress dialog and runs the load sequence on a worker thread, so waiting for the
	 * service and parsing the file never block the main thread.
	 */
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
		// The inner fields copy the arguments the thread needs; the progress dialog is dismissed
		// from this thread when the sequence ends.
		new Thread(new Runnable() {
			final Context fconstext = fcontext;
			final String fstrFilePath = strFilePath;
			final String fstrSDroot = strSDroot;
			final String fstrFileName = strFileName;
			final ProgressDialog fdlg = dlg;
			
			public void run() {
				// Gives this thread a message queue; loop() is never called, so nothing posted to
				// it here is run.
				Looper.prepare();
				
				//①サービスへ読み込み前の準備を依頼 →　②サービスが準備完了を返信 
				mbDontSendToService = true; //サービスへの送信を禁止
				// All stored preferences are wiped before reading, when the file can be read and is
				// not empty. A key missing from the file keeps no old value.
				File loadFile = new File(fstrFilePath);
				// A file that cannot be read or is empty leaves the current settings untouched;
				// the service is still sent both triggers.
				if (loadFile.canRead() && loadFile.length() > 0)
					ClearSettingsData(fconstext);
				
				// The flag is reset before the service is started, so a true left from an earlier
				// load cannot end the wait early, and a fast reply after the start is not wiped
				// out.
				boolean bReadyToLoad = false;
				synchronized (mParameterLockObject) {
					mbReadyToLoad = false;
				}
				Intent serviceIntent = new Intent(fconstext, VoiceTimeSignalService.class);
				// Trigger 90 is sent before reading and trigger 91 after it; the service's reply
				// arrives as the ready broadcast handled by the receiver.
				serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", 90);
				fconstext.startService(serviceIntent);

				//②サービスからの準備完了を待つ
				int iWaitingCounterForReadyToLoad = 0;
				// Polls the shared flag every half second; the local copy is refreshed only under
				// the lock.
				while(false == bReadyToLoad) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// An interrupt is only printed; the loop goes on and the interrupt still
						// counts as one wait step.
						e.printStackTrace();
					}					
					iWaitingCounterForReadyToLoad++;
					// The counter rises after each sleep and the loop breaks when it reaches 61,
					// about 30.5 seconds in; the file is then read even if the service never
					// replied.
					if( iWaitingCounterForReadyToLoad > 30 * 2 ) {
						//30秒たってもダメだったら諦めて先に進む
						break;
					}
					synchronized (mParameterLockObject) {
						// The flag is copied while holding the lock the receiver uses, so its
						// write is seen here.
						bReadyToLoad = mbReadyToLoad;
					}
				}
				
				//③準備完了を受けて設定情報をファイルから読み込み
				ReadSettingsFromFileThread(fconstext, fstrFilePath, fstrSDroot, fstrFileName);
				
				//設定完了としてインストール中のバージョンコードを記録
				SharedPreferences VoiceTimeSignalPref = fconstext.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
				// The installed versionCode is stored after parsing, so it replaces nothing from
				// the file, whose Pref_product_versioncode line the parser ignores.
				PackageManager pm = getPackageManager();
				try {
					PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);					
					// commit writes synchronously on this worker thread, so the code is stored
					// before trigger 91 is sent.
					VoiceTimeSignalPref.edit().putInt("Pref_product_versioncode", pi.versionCode).commit();
				} catch (PackageManager.NameNotFoundException e) {	e.printStackTrace(); }
				
				//サービス開始
				Intent serviceStartIntent = new Intent(fconstext, VoiceTimeSignalService.class);
				// Trigger 91 is sent whether or not the ready broadcast came and whether or not
				// the file was read.
				serviceStartIntent.putExtra("PARAM_SERVICE_TRIGGER", 91);
				fconstext.startService(serviceStartIntent);

				mbDontSendToService = false; //サービスへの送信を再開
				
				//プログレスダイアログを消去
				fdlg.dismiss();
			}
		}).start();

	}
	
	/**
	 * Removes every key from the "VoiceTimeSignal_Pref" store. The store is looked up on this
	 * activity, not on the context parameter.
	 */
	private void ClearSettingsData(Context context)
	{
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
		// commit blocks until the cleared store is written, so the clear is finished before the
		// service trigger is sent.
		VoiceTimeSignalPref.edit().clear().commit();	
	}

	/**
	 * Opens the file as UTF-8 text and passes each line to AnalyzeSettingRecord; each open failure
	 * shows its own toast with the exception text.
	 */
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
		// A null stream means the open threw; the message shows the localized text with the
		// exception message on a second line.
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
			// Only the file stream is open at this point, so only it is closed.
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
						// Each line is handled on its own: a NumberFormatException skips that line
						// only, so "Pref_Alarm_hour_0=seven" is dropped and reading continues with
						// the next line.
						while ((strOneLine = buffReaderObj.readLine()) != null) {
							try {
								AnalyzeSettingRecord(context, strOneLine);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						// A read error stops the loop, but the records parsed before it stay
						// stored, since each one is committed as soon as it is parsed.
						String strMsg = context.getString(R.string.msg_Option_Dialog_Load_Filereaderror);
						strMsg += "\n" + strErrMsg;
						SettingsShowMessage(strMsg, Toast.LENGTH_LONG);
						e.printStackTrace();
					}
					try {
						// Closing the BufferedReader also closes the reader and file stream
						// beneath it; the two closes that follow act on streams that are already
						// closed.
						buffReaderObj.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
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

    // Parses one "key=value" line (lines starting with '#' are comments) and stores the value in the preferences
    private void AnalyzeSettingRecord(Context context,String  strOneLine) {
        String strRecord,strPrefKey,strValue;
        int index;

        // Spaces at both ends of the line are dropped, so an indented "#" line is still a comment.
        strRecord=strOneLine.trim();

        // Skips the title, note, separator and device lines that the save writes with a "#"
        // prefix.
        if (strRecord.startsWith("#")) return;

        strPrefKey="";
        strValue="";
        // Splits at the first "=": "Pref_X=a=b" gives key "Pref_X" and value "a=b". A line with no
        // "=" or one starting with "=" leaves the key empty and is skipped.
        index=strRecord.indexOf("=");
        if (index>0) {
            // The key and value are not trimmed again, so "Pref_TimeFormat = 24" gives the key
            // "Pref_TimeFormat " with a trailing space, which matches no branch and is ignored.
            strPrefKey=strRecord.substring(0, index);
            strValue=strRecord.substring(index+1);
        }
        if (strPrefKey.equalsIgnoreCase("")) return;

        SharedPreferences
                VoiceTimeSignalPref=getSharedPreferences("VoiceTimeSignal_Pref", 0);
        AudioManager
                systemService=(AudioManager)context.getSystemService(AUDIO_SERVICE);

        // Fixed keys are matched ignoring case, but every put uses strPrefKey as spelled in the
        // file, so "pref_display_page=2" is stored under "pref_display_page".
        if (strPrefKey.equalsIgnoreCase("Pref_Display_Page")) {
            int iPage=Integer.parseInt(strValue);
            // Only 2 and 3 are kept; any other page number, such as 7 or 0, is stored as 1.
            if ((iPage!=2)&&(iPage!=3)) iPage=1;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iPage).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_VoiceTimeSignal")) {
            // For every boolean key only "true" in any case stores true; "yes", "1" or an empty
            // value stores false.
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTimeAtScreenOn")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTimeByMediaButton")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTimeByDeviceShake")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeFormat")) {
            int iTimeFormat=Integer.parseInt(strValue);
            // Only 24 is kept; 12, 13 or any other number is stored as 12.
            if (iTimeFormat!=24) iTimeFormat=12;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iTimeFormat).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Sound")) {
            // For list-checked keys the value is stored only when IsIntValueInList accepts it, and
            // it is parsed only after that check; a rejected value leaves the key absent after the
            // clear.
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_VoiceTimeSignalSound_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SoundCount")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeSoundCount_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SpeakHalfHour")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Specify30minsound")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_30minsound")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_VoiceTimeSignalSound_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_30pronunciation")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SetVolume")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,
                    AudioManager.STREAM_MUSIC);
            // Volumes are clamped to between 0 and the device's media maximum: with a maximum of
            // 15, 20 is stored as 15 and -2 as 0.
            iVolume = Integer.parseInt(strValue);
            if (iVolume < 0) iVolume = 0;
            else if (iVolume > iMaxVolume) iVolume = iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Pre3Sec")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Led")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_LedColor")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_color_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Led30")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_LedColor30")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_color_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ScrTurnOn")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ScrTurnOn30")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ShowClock")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_timesignal_showclock_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ShowClock30")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_timesignal30_showclock_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_PushButton_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_SetVolume")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,
                    AudioManager.STREAM_MUSIC);
            iVolume = Integer.parseInt(strValue);
            if (iVolume < 0) iVolume = 0;
            else if (iVolume > iMaxVolume) iVolume = iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_ShowClock")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakCodeInSilentMode")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakCodeInSilentMode_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_Vib_On_VibMode")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakWhileUsingPhone")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakChoudoVoice")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_AlarmStreamType")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_AlarmStreamType_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_AlarmEvenSilentMode")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SnoozeByBackkey")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SnoozeByMenukey")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SnoozeByVolumekey")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SnoozeByScreenFlash")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ForegroundService")) {
            int iForegroundService=Integer.parseInt(strValue);
            // Only 0 and 1 are stored; any other number is ignored and the key stays absent.
            if ((iForegroundService==1)||(iForegroundService==0)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey, iForegroundService).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ZeroPronunciation")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_ZeroPronunciation_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_AudioFocus")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_AudioFocus_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ColorCode_TimerScheduleList_On")) {
            // Colour codes are stored as the exact string from the file, and only if
            // IsStringValueInList finds them in pref_List_DisplayColor_List_Values.
            if (VoiceTimeSignalLib.IsStringValueInList(context,
                    R.array.pref_List_DisplayColor_List_Values, strValue)) {
                VoiceTimeSignalPref.edit().putString(strPrefKey,
                        strValue).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ColorCode_TimerScheduleList_Off")) {
            if (VoiceTimeSignalLib.IsStringValueInList(context,
                    R.array.pref_List_DisplayColor_List_Values, strValue)) {
                VoiceTimeSignalPref.edit().putString(strPrefKey,
                        strValue).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ColorCode_AlarmList_On")) {
            if (VoiceTimeSignalLib.IsStringValueInList(context,
                    R.array.pref_List_DisplayColor_List_Values, strValue)) {
                VoiceTimeSignalPref.edit().putString(strPrefKey,
                        strValue).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ColorCode_AlarmList_Off")) {
            if (VoiceTimeSignalLib.IsStringValueInList(context,
                    R.array.pref_List_DisplayColor_List_Values, strValue)) {
                VoiceTimeSignalPref.edit().putString(strPrefKey,
                        strValue).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTimeAtAlarmStop")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_SetVolume")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_SetVolume")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_ShowClock")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_ButtonCode")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeButtonCode_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_Priority")) {
            // The priority is clamped to between 0 and Short.MAX_VALUE: 40000 is stored as 32767
            // and -5 as 0.
            int iPriority=Integer.parseInt(strValue);
            if (iPriority<0) iPriority=0;
            else if (iPriority>Short.MAX_VALUE) iPriority=Short.MAX_VALUE;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iPriority).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_HeadsetPlug")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_SetVolume")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_ShowClock")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_ShakeLevel")) {
            int iSpeakTimeDsShakeLevel=Integer.parseInt(strValue);
            // The shake level is clamped to between 1 and 20: 0 is stored as 1 and 25 as 20.
            if (iSpeakTimeDsShakeLevel<1) iSpeakTimeDsShakeLevel=1;
            else if (iSpeakTimeDsShakeLevel>20) iSpeakTimeDsShakeLevel=20;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iSpeakTimeDsShakeLevel).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_Alarm_holidaylocale")) {
            // The holiday locale is stored as written, with no check, so even an empty value is
            // kept.
            VoiceTimeSignalPref.edit().putString(strPrefKey, strValue).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_onoff_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_hour_")) {
            int iHour=Integer.parseInt(strValue);
            // Hours are clamped to between 0 and 23: 25 is stored as 23 and -1 as 0.
            if (iHour<0) iHour=0;
            else if (iHour>23) iHour=23;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iHour).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_minute_")) {
            int iMinute=Integer.parseInt(strValue);
            // Minutes are clamped to between 0 and 59: 75 is stored as 59.
            if (iMinute<0) iMinute=0;
            else if (iMinute>59) iMinute=59;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iMinute).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_mon_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_tue_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_wed_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_thu_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_fri_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_sat_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_sun_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_holiday_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_exholiday_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_sound_")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_AlarmSound_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_fadein_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_fadeinspeed_")) {
            // The fade-in speed is clamped to between 1 and 5: 9 is stored as 5.
            int iFadeInSpeed=Integer.parseInt(strValue);
            if (iFadeInSpeed<1) iFadeInSpeed=1;
            else if (iFadeInSpeed>5) iFadeInSpeed=5;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iFadeInSpeed).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_vibrate_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_volume_")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_ledlight_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_ledcolor_")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_color_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_snooze_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_snoozetime_")) {
            int iSnoozeTime=Integer.parseInt(strValue);
            // The snooze time is clamped to between 1 and 30: 45 is stored as 30 and 0 as 1.
            if (iSnoozeTime<1) iSnoozeTime=1;
            else if (iSnoozeTime>30) iSnoozeTime=30;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iSnoozeTime).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_usesliderbartostop_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_intervalcode_")) {
            int iAlarmIntervalCode=Integer.parseInt(strValue);
            // The interval code is clamped to between 0 and 4: 7 is stored as 4.
            if (iAlarmIntervalCode<0) iAlarmIntervalCode=0;
            else if (iAlarmIntervalCode>4) iAlarmIntervalCode=4;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iAlarmIntervalCode).commit();
        }else if (strPrefKey.startsWith("Pref_Schedule_onoff_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_hour_")) {
            int iHour=Integer.parseInt(strValue);
            // Schedule hours get the same 0 to 23 clamp as alarm hours.
            if (iHour<0) iHour=0;
            else if (iHour>23) iHour=23;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iHour).commit();
        }else if (strPrefKey.startsWith("Pref_Schedule_minute_")) {
            int iMinute=Integer.parseInt(strValue);
            if (iMinute<0) iMinute=0;
            else if (iMinute>59) iMinute=59;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iMinute).commit();
        }else if (strPrefKey.startsWith("Pref_Schedule_mon_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_tue_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_wed_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_thu_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_fri_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_sat_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_sun_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_holiday_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_exholiday_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_type_")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_ScheduleType_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_VoiceTimer_Sound_")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_VoiceTimerSound_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_VoiceTimer_Count_")) {
            int iCount=Integer.parseInt(strValue);
            // The voice count is clamped to between 1 and 10: 12 is stored as 10.
            if (iCount<1) iCount=1;
            else if (iCount>10) iCount=10;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iCount).commit();
        }else if (strPrefKey.startsWith("Pref_Schedule_VoiceTimer_SetVol_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_VoiceTimer_Volume_")) {
            int iMaxVolume, iVolume;
            iMaxVolume=VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            // Schedule volumes use the same 0-to-maximum clamp as the other volume keys.
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }
    }

	/******************/
	/* ファイルフィルタ	*/
	/******************/
	static FilenameFilter getFileExtensionFilter(String strExtension)
    {
		final String fstrExtension = strExtension;
        // Returns a filter that accepts names ending in the given text; listFiles applies it to
        // every entry in the folder.
        return new FilenameFilter()
        {
            public boolean accept(File file, String name)
            {
            	// The test is case-sensitive, so "morning.VTS" is not listed while "morning.vts"
            	// is.
            	boolean bRet = name.endsWith(fstrExtension);
                return bRet;
            }
        };
    }


    
	/**********************/
	/* 設定ファイル削除確認 */
	/**********************/
	private static void	ConfirmDeleteSettings(Context context, String strFilePath, String strSDroot, String strFileName) {
        // Asks the user to confirm deleting, with the file name added to the message; only OK
        // starts the delete.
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
        		// Confirming hands the path to DeleteSettingsInMediaMain, which deletes the file
        		// on a worker thread.
        		DeleteSettingsInMediaMain(fcontext, fstrFilePath, fstrSDroot, fstrFileName);
        	}
        });
        dialogBuilder.setNegativeButton(strCancel, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which){
        	}
        });
        dialogBuilder.setCancelable(true);

        AlertDialog delteDialog = dialogBuilder.create();
        delteDialog.show();
	}
	
	/************************************************/
	/* SDカード上の設定ファイル削除処理に要求を出す	*/
	/************************************************/
	private static void DeleteSettingsInMediaMain(Context context, String strFilePath, String strSDroot, String strFileName){
        // The progress dialog is shown on the main thread before the worker starts and is
        // dismissed by the worker when the delete returns.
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

		new Thread(new Runnable() {
		    public void run() {
		    	// Gives the worker a message queue as in the save and load threads; loop() is
		    	// never called.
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
        // Removes only the one file; the folder stays even when it ends up empty, and no toast is
        // shown.
        file.delete();
	}

	/********************/
	/* 設定画面用メッセージ表示	*/
	/********************/
	private void	SettingsShowMessage(String strMsg, int iToastLength) {

		// The text travels in a Bundle under "errormsg", the key the handler reads back.
		android.os.Message message = new android.os.Message();
        Bundle bundle = new Bundle();
        bundle.putString("errormsg", strMsg);
        message.setData(bundle);
        // The length goes into a shared field, not into the message, so the handler uses whatever
        // length is current when it handles the message.
        miSettingsToastLength = iToastLength;
		// The message is queued on the main looper, so this method can be called from the save,
		// load and delete worker threads.
		SettingsToastMsghandler.sendMessage(message);
	}

	/**************************************************************************/
	/* jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER		*/
	/* 発行																	*/
	/**************************************************************************/
	private void	SendFinishWaitSpinnerIntent() {
		Intent intent = new Intent();
		// setPackage limits delivery to receivers in this app, including this activity's own
		// receiver registered in onCreate.
		intent.setPackage(getPackageName());

		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		// The broadcast is sent without waiting; receivers handle it later on their own threads.
		sendBroadcast(intent);
	}
}
