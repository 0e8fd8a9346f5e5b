package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Settings screen for the voice time signal feature.
 */
public class VoiceTimeSignalSettings extends PreferenceActivity 
{	
    //use menu
    private static final int DEF_MENU_ID_SAVE = 1;		//Option menu "save setting" id
    private static final int DEF_MENU_ID_DELETE= 2;		//Option menu "delete setting" id
    private static final int DEF_MENU_ID_LOAD = 3;		//Option menu "load setting" id

	/**
	 * Rejected in file names for saved settings.
	 */
	private static final String[] mstrWrongFileCharList	// characters not allowed in file names
					= {"<", ">", ":", "*", "?", "/", "\\", "|", "\""};
	
	private int mSpeakTimeAsSetVolume;
	private Context mContext = null;					//Context保存用
	private Handler mHandler = null;					//handlerクラス
	private Toast mSettingsToast = null;				//Toast
	private int miSettingsToastLength = 0;				//SettingsToast length
	

    //Parameter value
	//VoiceTimeSignal
    private int mSelectedSoundCode = -1;
	private int mVoiceTimeSignalTail = 3;			
	private boolean mbSpeakChoudoVoice = true;		
	private int mTimeSignalSoundCount = 1;			
	private boolean mbVoiceTimeSignalPre3Sec = false;	
	private boolean mbVoiceTimeSignalLed = true;			
	private int mVoiceTimeSignalLedColor = 2;				
	private boolean mbVoiceTimeSignalScrTurnOn = false;	
	private int mVoiceTimeSignalShowClock = 1;				
	private boolean mbTimeSignalSpeakHalfHour = false;		
    private int mSelectedSoundCode_30 = -1;
	private boolean mbTimeSignalSpecify30minSound = false;	
	private boolean mb30Pronunciation = false;				
	private boolean mbVoiceTimeSignalLed_30= true;			
	private int mVoiceTimeSignalLedColor_30 = 6;			
	private boolean mbVoiceTimeSignalScrTurnOn_30 = false;	//true : exec ScreenTurnOn when Talk 30
	private int mVoiceTimeSignalShowClock_30 = 1;



	private int mAlarmStreamType = 0;						//アラームストリームタイプ


	//WaitSpinnerのためのダイアログ
	private ProgressDialog mWaitSpinnerDialog = null;


	//フラグ状態保持用
	private boolean mbDontSendToService = false;		//true : stop to send preferences. During Loading.
	private boolean mbReadyToLoad = false;				//true : ready to load settings. 

	//パラメータロック用オブジェクト
	private Object mParameterLockObject = new Object();


	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		//Main_context保持
		this.mContext =this;
		//handlerクラスインスタンス化
		mHandler = new Handler();
		
		//受信broadcastを登録 (ウエイトスピナー終了・ロード可能通知)
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		// The action string must match the sender's exactly, including its package prefix.
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignalPro.EVENT_READY_TO_LOAD_APPSETTINGFILE");
		// Registered before the worker thread starts, so the finish broadcast it sends cannot
		// arrive before a receiver exists.
		this.registerReceiver(VoiceTimeSignalSettingsEventReceiver, filter);
		
		//ウエイトスピナー表示
        mWaitSpinnerDialog = new ProgressDialog(this);
        mWaitSpinnerDialog.setMessage(getString(R.string.msg_PleaseWait));
        mWaitSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitSpinnerDialog.show();

		//Context代わりに自身を渡す
		VoiceTimeSignalSettings	settings = this;	//for Thread
		// Builds the preferences off the UI thread so the spinner can keep drawing meanwhile.
		Thread PrefThread = new Thread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
				    	// Gives this worker thread a message queue so Handlers created during
				    	// preference setup do not throw; loop() is not called here, so messages
				    	// sent to such Handlers would not run.
				    	Looper.prepare();
	
				        CreatePreferenceProc(settings);		//PreferenceActivityの作成
        					        				
        				// The finish broadcast sent next also reaches the receiver, which
        				// dismisses the spinner again.
        				mWaitSpinnerDialog.dismiss();

                    	//ウエイトスピナーの終わりをsendする
                    	SendFinishWaitSpinnerIntent();
					}
				}
			);
		PrefThread.start();	

    }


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
        
        return super.onCreateOptionsMenu(menu);
    }

	//メニュー表示準備
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
       		// All three items are shown every time the menu opens.
       		menu.findItem(DEF_MENU_ID_SAVE).setVisible(true);
       		menu.findItem(DEF_MENU_ID_DELETE).setVisible(true);
       		menu.findItem(DEF_MENU_ID_LOAD).setVisible(true);
	      		  	        	        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //メニューアイテムを取得
        int iSelectedId = item.getItemId();
        switch (iSelectedId)
        {
        	//設定の保存?
        	case DEF_MENU_ID_SAVE:
            	{
                	SaveSettings(mContext);		//設定の保存
        			break;
            	}
        	

        	//設定の削除?
	       	case DEF_MENU_ID_DELETE:
	        	{
                	LoadOrDeleteSettings(mContext, DEF_MENU_ID_DELETE);		//設定の削除
			        break;
	        	}
        
        	//ロード選択?
	       	case DEF_MENU_ID_LOAD:
	        	{
                	LoadOrDeleteSettings(mContext, DEF_MENU_ID_LOAD);		//設定のロード処理
				break;
       		}
        }

		// Each handled item still falls through to the base class, whose result is returned.
		return super.onOptionsItemSelected(item);
    }


	//Broadcast Receiver
	private BroadcastReceiver VoiceTimeSignalSettingsEventReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intentから情報を取得
			String strAction = intent.getAction();

			//WaitSpinnerを消す
             if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(strAction))
             {
		         if(mWaitSpinnerDialog != null)
				{
					mWaitSpinnerDialog.dismiss();
				}
			}
			else if("jp.gr.java_conf.matchama.VoiceTimeSignalPro.EVENT_READY_TO_LOAD_APPSETTINGFILE".equals(strAction))	//load可能になった
			{
				// Written from the receiver under the same lock other threads take to read it.
				synchronized (mParameterLockObject)
				{
					mbReadyToLoad = true;
				}
			}
		}
	};

    //Toast表示のためのHandler
	private final Handler SettingsToastMsghandler = new Handler()
	{
		// Created as a field of the activity, so this runs on the thread that built it (the UI
		// thread), even when a worker thread sends the message.
		@Override
		public void handleMessage(Message msg)
		{
			//ScreenOn状態の場合トーストを表示する?
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);	//PowerManager取得
		
			// Toasts are dropped while the screen is off.
			if (pm.isScreenOn() == true)		//画面ON中?
		    {
				//トーストが表示されている場合、キャンセルする
				if (null != mSettingsToast) 
				{
				    // Cancels the previous toast so a new message replaces it rather than queueing
				    // behind it.
				    mSettingsToast.cancel();
				}		
				
				//トーストを表示
				String strMsg = msg.getData().get("errormsg").toString();			//メッセージ取り出し

				// A length of 0 matches Toast.LENGTH_SHORT.
				mSettingsToast = Toast.makeText(mContext, strMsg, miSettingsToastLength);
				mSettingsToast.show();
	    	}
		}
	};

}
