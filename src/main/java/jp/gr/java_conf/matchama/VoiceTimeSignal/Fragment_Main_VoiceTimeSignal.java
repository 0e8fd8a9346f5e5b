/*
 * Shows the time signal page: a toggle bound to the Pref_VoiceTimeSignal preference, a label that
 * shows an explanation dialog, and an icon that opens Activity_Settings_Base with number 2 behind
 * a wait spinner. When the user flips the toggle, the new value is saved and announced with an
 * EVENT_SETTING_CHANGED broadcast. Broadcasts from elsewhere in the app do the reverse: the
 * receiver reads the stored value and pushes it into the toggle. The flag mbSendInfoToService,
 * guarded by mSendInfoToServiceLockObject, lets the receiver switch the toggle off without
 * announcing that change. The receiver lives from onCreate to onDestroy, but the toggle exists
 * only after onCreateView, so each receiver branch checks it for null.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class Fragment_Main_VoiceTimeSignal extends Fragment {

	private Context mContext = null;
	private View mMainView = null;

	/**
	 * Null until onCreateView runs; every branch of the receiver checks it before use.
	 */
	private ToggleButton mTg_VoiceTimeSignal = null;

	/**
	 * True except while the ALLSTOP handler is turning the toggle off; the toggle listener sends
	 * no EVENT_SETTING_CHANGED while it is false.
	 */
	private boolean mbSendInfoToService = true;
	private Object mSendInfoToServiceLockObject = new Object();

	private ProgressFragment mWaitProgressDialog = null;

	//====================================================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();

		//---------------------------------------------------------------------------
		// ブロードキャストレシーバーを登録する
		//---------------------------------------------------------------------------
		IntentFilter filter = new IntentFilter();
		// The receiver has one branch for each of these five actions, so a new action here needs a
		// matching branch there.
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED_BYTIMER");
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STATUS_CHANGED_BYEVENT");
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_NOTIFY_ALLSTOP_FORLOADSETTINGS");
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_UPDATE_TOGGLE_BUTTONS");

		// Registered on mContext, the activity; onDestroy unregisters from that same context.
		VoiceTimeSignalLib.MyRegisterReceiver(mContext, VoiceTimeSignalEventReceiver, filter);

		//---------------------------------------------------------------------------
		// WaitDialogを生成する
		//---------------------------------------------------------------------------
		mWaitProgressDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);

	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(VoiceTimeSignalEventReceiver);
		super.onDestroy();
	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		if(mWaitProgressDialog != null){
			if(mWaitProgressDialog.isShowing() == true){
				VoiceTimeSignalLib.WaitForAWhileForWaitDialog();
			}
		}

		super.onPause();
	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_fragment_main_voicetimesignal, container, false);
		mMainView = view;

		//---------------------------------------------------------------------------------------
		SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		//---------------------------------------------------------------------------------------
		// 通常時間信号のPrefKeyを取得する
		//---------------------------------------------------------------------------------------
		String strPrefKey = "Pref_VoiceTimeSignal";
		// Defaults to true when the key is absent; every read in the receiver uses the same
		// default.
		boolean bOnOff = pref.getBoolean(strPrefKey, true);

		//---------------------------------------------------------------------------------------
		mTg_VoiceTimeSignal = view.findViewById(R.id.tg_VoiceTimeSignal);
		// The state is set before the listener is attached, so restoring the stored value is
		// neither written back nor broadcast.
		if (bOnOff == true) {
			mTg_VoiceTimeSignal.setChecked(true);
		}
		else {
			mTg_VoiceTimeSignal.setChecked(false);
		}

		// CompoundButton calls this only when the checked state actually changes, whether from a
		// tap or from setChecked in the receiver.
		mTg_VoiceTimeSignal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the new value is already stored when the
				// broadcast below is sent.
				mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE)
						.edit()
						.putBoolean("Pref_VoiceTimeSignal", isChecked)
						.commit();

				boolean bSendInfoToService = true;
				// Copies the flag under the lock and then acts on the copy.
				synchronized(mSendInfoToServiceLockObject) {
					bSendInfoToService = mbSendInfoToService;
				}
				// When the flag is false the preference is still saved, but no event is broadcast.
				if (bSendInfoToService == true) {
					//------------------------------------------------------------------------------------------
					SendSettingChangeEvent(mContext, "Pref_VoiceTimeSignal");
					//------------------------------------------------------------------------------------------
				}
			}
		});

		//---------------------------------------------------------------------------------------
		TextView txt_VoiceTimeSignal = view.findViewById(R.id.tv_VoiceTimeSignal);
		txt_VoiceTimeSignal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DisplayExplain(mContext, R.string.txt_Title_VoiceTimeSignal, R.string.txt_Title_VoiceTimeSignal_Desc);
			}});

		//---------------------------------------------------------------------------------------
		ImageButton Tv_VoiceTimeSignal_ImageIcon = view.findViewById(R.id.tv_VoiceTimeSignal_ImageIcon);
		Tv_VoiceTimeSignal_ImageIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//---------------------------------------------------------------------------------------------
				// 通常時間信号設定の画面を表示する。
				//---------------------------------------------------------------------------------------------
				VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity)getActivity(), mWaitProgressDialog);
				//---------------------------------------------------------------------------------------------
				Intent intent = new Intent(mContext, Activity_Settings_Base.class);
				// Passes 2 under PARAM_SETTINGSFRAGMENT_NO; the alarm page passes 8 under the same
				// key.
				intent.putExtra("PARAM_SETTINGSFRAGMENT_NO", 2);
				startActivity(intent);
			}
		});

		// Closes any spinner still showing, on this page and on any other receiver registered for
		// the action.
		SendFinishWaitSpinnerIntent();

		return view;
	}
	//--------------------------------------------------------------------------------------------------------------------
	private BroadcastReceiver VoiceTimeSignalEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch re-reads the stored preference rather than trusting values carried in
			// the intent.
			String action = intent.getAction();

			//------------------------------------------------------------------------------------------
			if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED_BYTIMER".equals(action)) {//タイマーで設定が変更されたイベント
				//-------------------------------------------------------------
				SharedPreferences prefSetting = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				String strKeyName = intent.getStringExtra("PARAM_SETTING_NAME");
				// Acts only when the named key is this page's toggle, compared without regard to
				// case.
				if(strKeyName.equalsIgnoreCase("Pref_VoiceTimeSignal") == true) {
					boolean bOnOff = prefSetting.getBoolean("Pref_VoiceTimeSignal", true);
					if (mTg_VoiceTimeSignal != null) {
						// If the stored value differs from the toggle, setChecked fires the
						// listener, which writes the same value back and broadcasts
						// EVENT_SETTING_CHANGED, because the flag is true here.
						mTg_VoiceTimeSignal.setChecked(bOnOff);
					}
				}
			}
			else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STATUS_CHANGED_BYEVENT".equals(action)) {//イベントでON/OFF状態が変更されたイベント
				//-------------------------------------------------------------
				SharedPreferences prefSetting = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// Handled exactly like the timer event above.
				String strKeyName = intent.getStringExtra("PARAM_SETTING_NAME");
				if(strKeyName.equalsIgnoreCase("Pref_VoiceTimeSignal") == true) {
					boolean bOnOff = prefSetting.getBoolean("Pref_VoiceTimeSignal", true);
					if (mTg_VoiceTimeSignal != null) {
						mTg_VoiceTimeSignal.setChecked(bOnOff);
					}
				}
			}
			else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(action)) {
				// Same spinner dismissal as on the alarm page.
				VoiceTimeSignalLib.DismissSpinnerDialog(mWaitProgressDialog);
			}
			else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_NOTIFY_ALLSTOP_FORLOADSETTINGS".equals(action)) {//すべての時報をOFFにせよ、というイベント（外部から設定を読み込んだ時）
				synchronized(mSendInfoToServiceLockObject){
					// Cleared so that setChecked(false) below saves false without broadcasting a
					// setting change.
					mbSendInfoToService = false;
				}

				//-------------------------------------------
				// ボタンをOFFにする
				//-------------------------------------------
				if(mTg_VoiceTimeSignal != null){
					// The listener runs inside setChecked, so its preference write is done before
					// the flag is restored. If the view does not exist yet, nothing is changed
					// here.
					mTg_VoiceTimeSignal.setChecked(false);
				}

				//-------------------------------------------
				// フラグを元に戻す
				//-------------------------------------------
				synchronized(mSendInfoToServiceLockObject){
					// Restored right away so later user taps broadcast again.
					mbSendInfoToService = true;
				}

				//---------------------------------------------
				// 設定ファイル読み込みの準備完了を通知する
				//---------------------------------------------
				Intent serviceIntent = new Intent();
				// The reply is sent even when the toggle was null and nothing was switched off.
				serviceIntent.setPackage(context.getPackageName());
				serviceIntent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_READY_TO_LOAD_APPSETTINGFILE");
				context.sendBroadcast(serviceIntent);

			}
			else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_UPDATE_TOGGLE_BUTTONS".equals(action)) {//トグルボタンの状態更新が要求された時
				//----------------------------------------------------------------
				SharedPreferences prefSetting = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				// Refreshes the toggle from storage whatever key changed, with no key check.
				boolean bOnOff = prefSetting.getBoolean("Pref_VoiceTimeSignal", true);
				if (mTg_VoiceTimeSignal != null) {
					mTg_VoiceTimeSignal.setChecked(bOnOff);
				}
			}

		}
	};	
	//--------------------------------------------------------------------------------------------------------------------
	private void DisplayExplain(Context context, int strTitleResId, int sttExplainResId){
		// Same explanation dialog as on the alarm page; mMainView must exist, so it can only run
		// after onCreateView.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dlgview = inflater.inflate(R.layout.layout_explaindialog,  (ViewGroup)mMainView.findViewById(R.id.explaindialog));
		TextView ttl = (TextView) dlgview.findViewById(R.id.txt_title);
		ttl.setText(strTitleResId);
		TextView txt = (TextView) dlgview.findViewById(R.id.txt_explain);
		txt.setText(sttExplainResId);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dlgview);
		builder.setPositiveButton(R.string.txt_Ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty; the positive button closes the dialog on its own.
				;
			}
		});
		builder.create().show();		

	}
	//--------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------
	private void SendSettingChangeEvent(Context context, String strKeyName){
		// Puts the key under PARAM_SETTING_NAME, the same extra name this page's receiver reads
		// from incoming events.
		Intent intent = new Intent();
		intent.setPackage(context.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
		intent.putExtra("PARAM_SETTING_NAME", strKeyName);
		context.sendBroadcast(intent);
	}
	//--------------------------------------------------------------------------------------------------------------------
	private void SendFinishWaitSpinnerIntent(){
		// Broadcasts EVENT_FINISH_WAITSPINNER within this app's own package.
		Intent intent = new Intent();
		intent.setPackage(mContext.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		mContext.sendBroadcast(intent);
	}
	//--------------------------------------------------------------------------------------------------------------------

	//====================================================================================================================
}
