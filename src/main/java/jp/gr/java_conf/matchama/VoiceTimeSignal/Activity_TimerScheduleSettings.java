/*
 * Lets the user clear one timer schedule's settings, identified by the schedule number passed in
 * the launching intent. A confirmation dialog is built once in onCreate and shown by the Clear
 * button. Confirming it erases the stored preferences for that schedule and broadcasts a cleared
 * event carrying the same number. On creation, the screen also broadcasts an event that tells a
 * progress spinner to close.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Activity_TimerScheduleSettings extends AppCompatActivity {
	private Context					mContext			 = null;
	/**
	 * Zero-based schedule index read from PARAM_SCHEDULE_NO, defaulting to 0 when the extra is
	 * absent.
	 */
	private int						mScheduleNo			 = 0;
	private AlertDialog				mClearConfirmDialog	 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_schedulesettings);
		mContext			 = this;
		Intent intent		 = getIntent();
		mScheduleNo			 = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);

		Resources res		 = getResources();

		// "クリア"の確認ダイアログ
		String strTitle		 = res.getString(R.string.txt_Alarm_Set_ClearDialog_Title);
		String strMessage	 = res.getString(R.string.txt_Alarm_Set_ClearDialog_Message);
		String strYes		 = res.getString(R.string.txt_Yes);
		String strNo		 = res.getString(R.string.txt_No);

		// Built once and kept in mClearConfirmDialog, so each press of Clear reshows the same
		// dialog, and onDestroy can dismiss it.
		AlertDialog.Builder builder	 = new AlertDialog.Builder(this);
		builder.setTitle(strTitle);
		builder.setMessage(strMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClearTimerSettings();
			}
		});
		builder.setNegativeButton(strNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(true);
		mClearConfirmDialog		 = builder.create();

		TextView tv_Title	 = (TextView)findViewById(R.id.tv_title);
		if (tv_Title != null) {
			// The title shows the number plus one, so index 0 appears as "1" after the title text.
			String strView	 = getString(R.string.txt_schedule_Set_Title_ScheduleNo) + Integer.toString(mScheduleNo + 1);
			tv_Title.setText(strView);
		}

		// "クリア"ボタン押下処理
		Button btn_clear	 = (Button)findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mClearConfirmDialog.show();
			}
		});

		ActionBar actionbar	 = getSupportActionBar();
		if (actionbar != null)
			actionbar.setDisplayHomeAsUpEnabled(true);

		// プログレス用画面を閉じさせる。
		SendFinishWaitSpinnerIntent();
	}

	@Override
	protected void onDestroy() {
		// Dismissed if it is still showing, so the dialog does not outlive its window when the
		// activity is destroyed.
		if (mClearConfirmDialog != null && mClearConfirmDialog.isShowing())
			mClearConfirmDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The stored settings are erased before the broadcast, so receivers that reload the schedule
	 * see the cleared values.
	 */
	void ClearTimerSettings() {
		VoiceTimeSignalLib.ClearTimerSettingsPreference(mContext, mScheduleNo);
		SendSettingClearEvent(mScheduleNo);
	}

	private void SendSettingClearEvent(int nScheduleNo) {
		final Intent broadIntent	 = new Intent();
		// Limited to this package, so only the app's own receivers get the cleared event.
		broadIntent.setPackage(getPackageName());
		broadIntent.setAction(Events.EVENT_HEADER + "EVENT_SCHEDULESETTING_CLEARED");

		// スケジュール番号を指定
		broadIntent.putExtra("PARAM_SCHEDULE_NO", nScheduleNo);

		sendBroadcast(broadIntent);
	}

	/**
	 * Sent at the end of onCreate, after the layout is set up, so any waiting-spinner screen
	 * listening for EVENT_FINISH_WAITSPINNER closes once this screen is ready.
	 */
	private void SendFinishWaitSpinnerIntent() {
		// 進行中の画面を閉じさせるIntentを発行する。
		final Intent broadIntent	 = new Intent();
		broadIntent.setPackage(getPackageName());
		broadIntent.setAction(Events.EVENT_HEADER + "EVENT_FINISH_WAITSPINNER");

		sendBroadcast(broadIntent);
	}
}
