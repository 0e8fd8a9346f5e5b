/*
 * Shows and edits the settings of one alarm, whose number comes from the intent. The Test button
 * starts the alarm wake-up screen only if a sound is stored for this alarm. The Clear button opens
 * a confirm dialog, built once in onCreate, whose Yes resets every stored key of the alarm and
 * then broadcasts the clear event. Creating the screen also broadcasts a request to close the wait
 * spinner.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings screen for one alarm, chosen by the zero-based PARAM_ALARM_NO extra (default 0). Its
 * layout holds PrefFragment_AlarmSettings, which reads the same extra from this activity's intent;
 * this screen adds the title and the Test and Clear buttons.
 */
public class Activity_AlarmSettings extends AppCompatActivity {
	private Context					mContext			 = null;
	/**
	 * Zero-based alarm number, fixed in onCreate. It is the decimal suffix of every preference
	 * key, so 3 gives keys such as Pref_Alarm_sound_3. It is also passed on in the test intent and
	 * the clear broadcast.
	 */
	private int						mAlarmNo			 = 0;
	/**
	 * Kept in a field so onDestroy can dismiss it if it is still showing.
	 */
	private AlertDialog				mClearConfirmDialog	 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_alarmsettings);
		mContext			 = this;
		Intent intent		 = getIntent();
		// A missing extra gives alarm 0. The value is used as given for both the title and the
		// keys.
		mAlarmNo			 = intent.getIntExtra("PARAM_ALARM_NO", 0);

		TextView tv_Title	 = (TextView)findViewById(R.id.tv_title);
		// The title is set only when the view is found. The buttons below are used without this
		// check.
		if (tv_Title != null) {
			// Shown one-based: extra 0 is displayed as 1.
			String strView	 = getString(R.string.txt_Alarm_Set_Title_AlarmNo) + Integer.toString(mAlarmNo + 1);
			tv_Title.setText(strView);
		}

		//---
	    Button btn_AlarmTest = (Button)findViewById(R.id.btn_Alarm_Test);
	    btn_AlarmTest.setOnClickListener(new View.OnClickListener()
	    {
	    	// アラームテスト
	    	public void onClick(View v)
	    	{
	    		// A test needs a sound, and -1 means none is chosen. PrefFragment_AlarmSettings
	    		// stores the sound, so it is read back from storage.
	    		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
	    		// The -1 default also covers a key that was never written. Clearing writes -1 too,
	    		// so after a clear the test only shows the toast.
	    		if (VoiceTimeSignalPref.getInt("Pref_Alarm_sound_" + Integer.toString(mAlarmNo), -1) == -1)
	    		{
		    		Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_Alarm_Set_AlarmSoundNotSet, Toast.LENGTH_LONG);
		    		toast.show();
	    		}
	    		else
	    		{
					// テスト用アラームの起動
	    			Intent intent = new Intent(getApplicationContext(), Activity_AlarmWakeUp.class);
	    			intent.putExtra("PARAM_ALARM_NO", mAlarmNo);
	    			// Marks the started alarm as a test run of this alarm number.
	    			intent.putExtra("PARAM_ALARM_TEST", true);
	    			// Needed because the activity is started from the application context rather
	    			// than from an Activity.
	    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			startActivity(intent);
	    		}
	    	}
	    });
	    
		// アラーム設定消去の確認ダイアログの作成
		String strAlertTitle = getResources().getString(R.string.txt_Alarm_Set_ClearDialog_Title);
		String strAlertMessage = getResources().getString(R.string.txt_Alarm_Set_ClearDialog_Message);
		String strBtnYes = getResources().getString(R.string.txt_Button_Yes);
		String strBtnNo = getResources().getString(R.string.txt_Button_No);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    alertDialogBuilder.setTitle(strAlertTitle);
	    alertDialogBuilder.setMessage(strAlertMessage);

	    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
	    alertDialogBuilder.setPositiveButton(strBtnYes, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	    		// アラーム設定消去
	    		ClearAlarmSettings();
	        }
	    });
	    alertDialogBuilder.setNegativeButton(strBtnNo, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	            // 何もしない
	        }
	    });

	    // Back or a touch outside closes the dialog like No, and nothing is cleared.
	    alertDialogBuilder.setCancelable(true);
	    // Built once here and shown each time the clear button is tapped.
	    mClearConfirmDialog = alertDialogBuilder.create();

	    //---
	    Button btnClear = (Button)findViewById(R.id.btn_clear);
	    btnClear.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
				// Reuses the one dialog built above, so every tap shows the same instance.
				mClearConfirmDialog.show();
	    	}
	    });

		ActionBar actionbar	 = getSupportActionBar();
		// With no action bar there is no Up arrow, and the home case below is never reached.
		if (actionbar != null)
			actionbar.setDisplayHomeAsUpEnabled(true);

		// プログレス用画面を閉じさせる。
		SendFinishWaitSpinnerIntent();
	}

	@Override
	protected void onDestroy() {
		// Dismissing first keeps the showing dialog from leaking its window when the activity goes
		// away.
		if (mClearConfirmDialog != null && mClearConfirmDialog.isShowing())
			mClearConfirmDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up simply finishes, so the user returns to whatever screen is below in the back
				// stack.
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// アラーム削除
	void ClearAlarmSettings()
	{
		// Resets this alarm to its defaults and writes each key with its own synchronous commit.
		// It then broadcasts EVENT_ALARMSETTING_CLEARED, on which PrefFragment_AlarmSettings and
		// Activity_AlarmList reload the alarm from storage.
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
		String strAlarmNo = Integer.toString(mAlarmNo);
		// Each key gets its own edit and commit, so the writes happen in order. A failed commit
		// does not stop the later ones, and the broadcast is still sent.
		VoiceTimeSignalPref.edit().putInt("Pref_Alarm_sound_" + strAlarmNo, -1).commit();
		VoiceTimeSignalPref.edit().putInt("Pref_Alarm_hour_" + strAlarmNo, 0).commit();
		VoiceTimeSignalPref.edit().putInt("Pref_Alarm_minute_" + strAlarmNo, 0).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_mon_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_tue_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_wed_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_thu_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_fri_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_sat_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_sun_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_holiday_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_exholiday_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_fadein_" + strAlarmNo, false).commit();
		// Non-boolean defaults restored here: fade-in speed 3, volume -1, LED colour 2, snooze 10
		// minutes and interval code 2.
		VoiceTimeSignalPref.edit().putInt("Pref_Alarm_fadeinspeed_" + strAlarmNo, 3).commit();
		VoiceTimeSignalPref.edit().putInt("Pref_Alarm_volume_" + strAlarmNo, -1).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_vibrate_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_ledlight_" + strAlarmNo, false).commit();
		VoiceTimeSignalPref.edit().putInt("Pref_Alarm_ledcolor_" + strAlarmNo, 2).commit();
		VoiceTimeSignalPref.edit().putInt("Pref_Alarm_snoozetime_" + strAlarmNo, 10).commit();
		VoiceTimeSignalPref.edit().putInt("Pref_Alarm_intervalcode_" + strAlarmNo, 2).commit();
		
		// 設定値がクリアされたことを通知
		SendSettingClearEvent(mAlarmNo);
	}

	// VoiceTimeSignal設定値クリアの通知
	//  ---引数---
	//  iAlarmNo  : 通知元のアラーム番号
	private void SendSettingClearEvent(int iAlarmNo)
	{
		// An empty intent that is addressed only by package and action, with no component.
		Intent intent = new Intent();
		// setPackage limits delivery to this app's receivers.
		intent.setPackage(getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CLEARED");
    	// Receivers use this number to tell which alarm was cleared.
    	intent.putExtra("PARAM_ALARM_NO", iAlarmNo);
    	sendBroadcast(intent);
	}

	private void SendFinishWaitSpinnerIntent() {
		// 進行中の画面を閉じさせるIntentを発行する。
		final Intent broadIntent	 = new Intent();
		broadIntent.setPackage(getPackageName());
		// The action is Events.EVENT_HEADER followed by the event name. It goes only to receivers
		// in this package, and is sent on every onCreate, including after recreation.
		broadIntent.setAction(Events.EVENT_HEADER + "EVENT_FINISH_WAITSPINNER");

		sendBroadcast(broadIntent);
	}
}
