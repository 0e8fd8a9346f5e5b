/*
 * Shows the alarm page: a button that opens the alarm list screen, a label that shows an
 * explanation dialog, and an icon that opens Activity_Settings_Base with number 8. Before either
 * screen is launched, a wait spinner is shown. The spinner is closed by the receiver when an
 * EVENT_FINISH_WAITSPINNER broadcast arrives. The receiver is registered in onCreate and
 * unregistered in onDestroy, so the two must stay paired. onCreateView sends that same broadcast
 * at its end, so rebuilding the view closes a spinner that is still showing.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class Fragment_Main_Alarm extends Fragment {

	private Context mContext = null;
	private View mMainView = null;

	private ImageButton mBtn_AlarmSettings = null;

	/**
	 * Created once in onCreate and shared by both launch handlers, onPause and the receiver.
	 */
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
		// The only action this page listens for; the time signal page registers the same action.
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");

		// Registered on mContext, which is the activity; onDestroy must unregister from the same
		// context.
		VoiceTimeSignalLib.MyRegisterReceiver(mContext, VoiceTimeSignalEventReceiver, filter);

		//---------------------------------------------------------------------------
		// WaitDialogを生成する
		//---------------------------------------------------------------------------
		mWaitProgressDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);
	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreate.
		mContext.unregisterReceiver(VoiceTimeSignalEventReceiver);
		super.onDestroy();
	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		// If the spinner is still up when the page pauses, for example while a launched screen is
		// opening, WaitForAWhileForWaitDialog is called before the pause completes.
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
		View view = inflater.inflate(R.layout.layout_fragment_main_alarm, container, false);
		mMainView = view;

		//---------------------------------------------------------------------------------------
		mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		//---------------------------------------------------------------------------------------
		mBtn_AlarmSettings = view.findViewById(R.id.btn_AlarmSettings);
		mBtn_AlarmSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//---------------------------------------------------------------------------------------------
				// アラームリストの編集画面を表示する。
				//---------------------------------------------------------------------------------------------
				VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity)getActivity(), mWaitProgressDialog);
				//---------------------------------------------------------------------------------------------
				Intent intent = new Intent(mContext, Activity_AlarmList.class);
				// The spinner stays up until some component sends EVENT_FINISH_WAITSPINNER.
				startActivity(intent);
			}
		});

		//---------------------------------------------------------------------------------------
		TextView txt_AlarmSettings = view.findViewById(R.id.tv_AlarmSettings);
		txt_AlarmSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DisplayExplain(mContext, R.string.txt_Title_AlarmSettings, R.string.txt_Title_AlarmSettings_Desc);
			}
		});

		//---------------------------------------------------------------------------------------
		ImageButton Tv_AlarmSettings_ImageIcon = view.findViewById(R.id.tv_AlarmSettings_ImageIcon);
		Tv_AlarmSettings_ImageIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//---------------------------------------------------------------------------------------------
				// アラームリスト設定の画面を表示する。
				//---------------------------------------------------------------------------------------------
				VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity)getActivity(), mWaitProgressDialog);
				//---------------------------------------------------------------------------------------------
				Intent intent = new Intent(mContext, Activity_Settings_Base.class);
				// Passes 8 under PARAM_SETTINGSFRAGMENT_NO; the time signal page passes 2 under
				// the same key.
				intent.putExtra("PARAM_SETTINGSFRAGMENT_NO", 8);
				startActivity(intent);
			}
		});

		// Sent last, once all listeners are set. Every receiver registered for this action gets
		// it, not only this page's receiver.
		SendFinishWaitSpinnerIntent();

		return view;
	}
	//--------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------
	private void DisplayExplain(Context context, int strTitleResId, int sttExplainResId){
		// Builds a dialog from layout_explaindialog, fills the title and text from the two
		// resource IDs, and shows it with a single OK button. It looks up the root in mMainView,
		// so onCreateView must have run first.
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
				// Left empty on purpose; the builder's positive button already closes the dialog.
				;
			}
		});
		builder.create().show();		

	}
	//--------------------------------------------------------------------------------------------------------------------
	private BroadcastReceiver VoiceTimeSignalEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			//------------------------------------------------------------------------------------------
			if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(intent.getAction())) {
				VoiceTimeSignalLib.DismissSpinnerDialog(mWaitProgressDialog);
			}
		}
	};
	//--------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------
	private void SendFinishWaitSpinnerIntent(){
		// setPackage keeps the broadcast within this app's own package.
		Intent intent = new Intent();
		intent.setPackage(mContext.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		mContext.sendBroadcast(intent);
	}
	//--------------------------------------------------------------------------------------------------------------------

	//====================================================================================================================
}
