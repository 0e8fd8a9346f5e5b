/*
 * Shows a snooze screen for one alarm. It reads that alarm's time, sound and snooze length from
 * the shared preferences, schedules a one-shot wakeup broadcast for the end of the snooze, and
 * shows the current clock, refreshed each minute. The pending intent in mSnoozeTimeUpPendingIntent
 * is the shared state: the cancel button, the back-key dialog and onDestroy all clear it through
 * CancelSnooze, and the back key asks for confirmation only while it is non-null. A receiver
 * registered in onCreate and unregistered in onDestroy finishes the screen on a snooze-time-up
 * broadcast. Exact alarm methods for newer API levels are looked up by reflection, with the plain
 * set call as the fallback.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_AlarmSnoozing extends Activity {
	Context mContext = null;
	PendingIntent mSnoozeTimeUpPendingIntent = null;
	AlertDialog mAskDialog = null;
	private Timer mTimeDisplayTimer = null;
	private Handler mHandler = null;
	/**
	 * Both reflected methods stay null until a lookup succeeds. While null, SetAlarmProc falls
	 * back to the plain AlarmManager calls.
	 */
	private Method mSetExact = null;
	private Method mSetExactAndAllowWhileIdle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String strKey = "";

		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmsnoozing);

		mContext = this;

		mHandler = new Handler();

		// Doing the lookup up front lets SetAlarmProc usually find the method already cached. API
		// 23 and up looks up only setExactAndAllowWhileIdle, and API 19 to 22 looks up only
		// setExact.
		if (Build.VERSION.SDK_INT >= 23) {
			// AndroidM以降しか使用できないメソッドにアクセスする
			InitialAndroidMAlarmManager(getApplicationContext());
		} else if (Build.VERSION.SDK_INT >= 19) {
			// KitKat以降しか使用できないメソッドにアクセスする
			InitialKitKatAlarmManager(getApplicationContext());
		}

		// イベント応答レシーバーを登録する
		IntentFilter eventfilter = new IntentFilter();
		eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_SNOOZE_TIMEUP");
		registerReceiver(AlarmSnoozingEventReceiver, eventfilter);

		Intent intent = getIntent();
		// A missing extra gives alarm 0. The number is the suffix of every preference key, so
		// alarm 3 reads Pref_Alarm_hour_3, Pref_Alarm_minute_3 and so on.
		int iAlarmNo = intent.getIntExtra("PARAM_ALARM_NO", 0);
		String strAlarmNo = Integer.toString(iAlarmNo);
		final SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", 0);
		strKey = "Pref_Alarm_hour_" + strAlarmNo;
		int iHour = VoiceTimeSignalPref.getInt(strKey, 0);
		strKey = "Pref_Alarm_minute_" + strAlarmNo;
		int iMinute = VoiceTimeSignalPref.getInt(strKey, 0);
		// For example, hour 7 and minute 5 give " [07:05]", with the leading space kept before the
		// title.
		String strAlarmTime = String.format(" [%02d:%02d]", iHour, iMinute);


		// 現在時刻を表示し、毎分表示更新するタイマーを開始する。
		TimeDisplay(mContext);
		Calendar calendar = Calendar.getInstance();
		Date Now = new Date();
		calendar.setTime(Now);
		Calendar calendarTimer = Calendar.getInstance();
		calendarTimer.setTime(Now);
		calendarTimer.set(Calendar.SECOND, 0);
		calendarTimer.set(Calendar.MILLISECOND, 0);
		calendarTimer.add(Calendar.MINUTE, 1);
		// lDiff is the delay to the next whole minute. At 10:15:42.300 the target is 10:16:00.000,
		// so lDiff is 17700 ms, and the later 60000 ms repeats then land on minute boundaries.
		long lDiff = calendarTimer.getTimeInMillis() - calendar.getTimeInMillis();
		// The Timer runs its task on its own thread, not the UI thread, which is why TimeDisplay
		// posts its text through mHandler. onDestroy cancels the Timer.
		mTimeDisplayTimer = new Timer(false);
		mTimeDisplayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimeDisplay(mContext);
			}
		}, lDiff, 60 * 1000);

		strKey = "Pref_Alarm_sound_" + strAlarmNo;
		// -1 means no sound is stored, and it is passed on unchanged to the name lookup.
		int iAlarmSound = VoiceTimeSignalPref.getInt(strKey, -1);
		TextView tv_AlarmSnooze_Name = (TextView)findViewById(R.id.tv_AlarmSnooze_Name);
		String strSoundName = Activity_AlarmList.getSoundNameFromAlarmSoundCode(mContext, iAlarmSound);
		String strAlarmTitle = strAlarmTime + " - " + strSoundName;
		tv_AlarmSnooze_Name.setText(strAlarmTitle);

		// スヌーズ時間タイマーをセットする
		String strSnoozeTime = SetSnoozeTime(this, iAlarmNo);
		TextView tv_AlarmSnooze_NextTime = (TextView)findViewById(R.id.tv_AlarmSnooze_NextTime);
		String strNextTime = getString(R.string.txt_Title_AlarmSnooze_Wakeup_Pre) + strSnoozeTime
				+ getString(R.string.txt_Title_AlarmSnooze_Wakeup_Post);
		tv_AlarmSnooze_NextTime.setText(strNextTime);

		// スヌーズ操作のボタンイベント
		Button btn_CancelSnooze = (Button)findViewById(R.id.btn_CancelSnooze);
		btn_CancelSnooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The snooze is cancelled before finishing. onDestroy calls CancelSnooze again,
				// which does nothing then because the field is already null.
				CancelSnooze(mContext);
				finish();
			}
		});

	}

	// textviewをハンドラ経由でテキスト変更するための小手先の手法
	private void SetTextViaHandler(final TextView textView, final String strText) {
		final String fstrText = strText;
		final TextView ftextView = textView;

		// A null view is skipped, so nothing is posted for it.
		if (ftextView != null) {
			mHandler.post(new Runnable() {
				public void run() {
					ftextView.setText(fstrText);
				}
			});
		}
	}
	
	/**
	 * Called once on the UI thread from onCreate and then from the timer thread every minute. Only
	 * the posted text is used; neither caller reads the returned string.
	 */
	private String TimeDisplay(Context context) {
		String strNowTime = "";

		final SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", 0);
		// Any stored value other than 24, including the default of 12, selects the 12-hour form.
		int iTimeFormat = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12);
		Date Now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Now);
		if (iTimeFormat != 24) {
			// Calendar.HOUR runs from 0 to 11, so 12:30 PM shows as 00:30 inside the PM prefix and
			// suffix strings.
			String strTime = String.format("%02d:%02d", calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE));
			if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
				strNowTime = getString(R.string.txt_Am_Pre) + strTime + getString(R.string.txt_Am_Post);
			} else {
				strNowTime = getString(R.string.txt_Pm_Pre) + strTime + getString(R.string.txt_Pm_Post);
			}
		} else {
			strNowTime = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		}
		
		TextView tv_AlarmSnooze_Time = (TextView)findViewById(R.id.tv_AlarmSnooze_Time);
		SetTextViaHandler(tv_AlarmSnooze_Time, strNowTime);

		return strNowTime;
	}

	@Override
	protected void onDestroy() {
		// システム時刻表示タイマーを停止する。
		if (mTimeDisplayTimer != null) {
			mTimeDisplayTimer.cancel();
			mTimeDisplayTimer.purge();
			mTimeDisplayTimer = null;
		}

		// The dialog is dismissed here so it does not outlive its window when the activity is
		// destroyed while it is showing.
		if ((mAskDialog != null) && (mAskDialog.isShowing())) {
			mAskDialog.dismiss();
		}

		// The snooze alarm is cancelled however the screen closes, so it does not outlive the
		// screen.
		CancelSnooze(mContext);

		// イベント応答レシーバーを解除する
		unregisterReceiver(AlarmSnoozingEventReceiver);

		super.onDestroy();
	}

	private String SetSnoozeTime(Context context, int iAlarmNo) {
		String strAlarmNo = Integer.toString(iAlarmNo);
		final SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", 0);
		String strKey = "Pref_Alarm_snoozetime_" + strAlarmNo;
		// The default is 10 minutes, and the value is clamped to 1 through 30: a stored 45 becomes
		// 30, and 0 becomes 1.
		int iSnoozeTime = VoiceTimeSignalPref.getInt(strKey, 10);
		if (iSnoozeTime < 1) {
			iSnoozeTime = 1;
		} else if (iSnoozeTime > 30) {
			iSnoozeTime = 30;
		}

		// The field is set before scheduling so that CancelSnooze and the back-key check can see
		// the pending snooze.
		mSnoozeTimeUpPendingIntent = makeAlarmTimerSnoozePendingIntent(context, iAlarmNo);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MINUTE, iSnoozeTime);
		// Calendar.add rolls over the hour and day. For example, 23:55:20 plus 10 minutes shows as
		// 00:05:20.
		String strSnoozeTime = String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
		// The alarm is one-shot, so bRepeat is false and the interval of 0 is never used.
		SetAlarmProc(context, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mSnoozeTimeUpPendingIntent, false, 0);
		return strSnoozeTime;
	}

	@SuppressLint("NewApi")
	private void SetAlarmProc(Context context, int iType, long lTriggerTime, PendingIntent pendingIntent, boolean bRepeat, long lIntervalTime) {
		// This flag is set on every path that could not use an exact-alarm method, and it sends
		// the call to set or setRepeating below.
		boolean bDoSetOrSetRepeat = false;

		AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				// The lookup is retried here in case it failed earlier, so that a later call can
				// still succeed.
				if (mSetExactAndAllowWhileIdle == null) {
					// AndroidM以降しか使用できないメソッドにアクセスする
					InitialAndroidMAlarmManager(context);
				}
				if (mSetExactAndAllowWhileIdle != null) {
					mSetExactAndAllowWhileIdle.invoke(am, iType, lTriggerTime, pendingIntent);
				} else {
					bDoSetOrSetRepeat = true;
				}
			} else if (Build.VERSION.SDK_INT >= 19) {
				if (mSetExact == null) {
					// KitKat以降しか使用できないメソッドにアクセスする
					InitialKitKatAlarmManager(context);
				}
				if (mSetExact != null) {
					mSetExact.invoke(am, iType, lTriggerTime, pendingIntent);
				} else {
					bDoSetOrSetRepeat = true;
				}
			} else {
				bDoSetOrSetRepeat = true;
			}
		} catch (IllegalArgumentException e) {
			bDoSetOrSetRepeat = true;
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			bDoSetOrSetRepeat = true;
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			bDoSetOrSetRepeat = true;
			e.printStackTrace();
		} catch (Exception e) {
			bDoSetOrSetRepeat = true;
			e.printStackTrace();
		}
		// Below API 19 this path is always taken.
		if (bDoSetOrSetRepeat) {
			if (bRepeat) {
				am.setRepeating(iType, lTriggerTime, lIntervalTime, pendingIntent);
			} else {
				am.set(iType, lTriggerTime, pendingIntent);
			}
		}
	}

	// KitKat以降のみの機能を遅延時にアクセスするためにリフレクションする。
	@SuppressLint("NewApi")
	private void InitialKitKatAlarmManager(Context context) {
		// After a successful lookup the Method is cached for this activity instance. A failed
		// lookup leaves it null, so the next call tries again.
		if (mSetExact == null) {
			try {
				final Class<?> classAlarmManager = Class.forName("android.app.AlarmManager");
				final Class[] paramSet = new Class[] { int.class, long.class, PendingIntent.class };
				// The parameter types must match the declared signature (int, long, PendingIntent)
				// exactly, or NoSuchMethodException is thrown and the field stays null.
				mSetExact = classAlarmManager.getDeclaredMethod("setExact", paramSet);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// AndroidM以降のみの機能を遅延時にアクセスするためにリフレクションする。
	@SuppressLint("NewApi")
	private void InitialAndroidMAlarmManager(Context context) {
		// This follows the same cache-and-retry pattern as the KitKat lookup, for the idle-allowed
		// exact alarm.
		if (mSetExactAndAllowWhileIdle == null) {
			try {
				final Class<?> classAlarmManager = Class.forName("android.app.AlarmManager");
				final Class[] paramSet = new Class[] { int.class, long.class, PendingIntent.class };
				mSetExactAndAllowWhileIdle = classAlarmManager.getDeclaredMethod("setExactAndAllowWhileIdle", paramSet);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Nulling the field makes repeat calls do nothing, and it also turns off the back-key
	 * confirmation.
	 */
	private void CancelSnooze(Context context) {
		if (mSnoozeTimeUpPendingIntent != null) {
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			am.cancel(mSnoozeTimeUpPendingIntent);
			mSnoozeTimeUpPendingIntent = null;
		}
	}

	/**
	 * The request code is always 0 and the action is fixed. The per-alarm data URI therefore keeps
	 * each alarm's snooze intent from matching another alarm's under Intent.filterEquals.
	 */
	PendingIntent makeAlarmTimerSnoozePendingIntent(Context context, int iAlarmNo) {
		PendingIntent pendingIntent;
		{
			Intent intent = new Intent(context, TimerAlarmBroadcastReceiver.class);
			intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_ALARM");
			intent.putExtra("PARAM_ALARM_NO", iAlarmNo);
			intent.putExtra("PARAM_ALARM_MODE", 1);
			intent.setData(makeAlarmTimerSnoozeUriData(iAlarmNo));
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}
		return pendingIntent;
	}

	private Uri makeAlarmTimerSnoozeUriData(int iAlarmNo) {
		StringBuffer sb = new StringBuffer();
		sb.append("SCHEME://VOICETIMESIGNAL_SNOOZE/");
		sb.append(Integer.toString(iAlarmNo));
		sb.append("/");
		Uri uri = Uri.parse(sb.toString());
		return uri;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bRet = true;

		// スヌーズ中のバックキーは停止確認ダイアログを表示する
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (mSnoozeTimeUpPendingIntent != null) {
					AskSnoozeStop();
					return bRet;
				}
				break;
			default:
				break;
			}
		}

		bRet = super.dispatchKeyEvent(event);
		return bRet;
	}

	private void AskSnoozeStop() {
		String strAlertTitle = getResources().getString(R.string.txt_AlarmSnooze_StopAndExit_Title);
		String strAlertMessage = getResources().getString(R.string.txt_AlarmSnooze_StopAndExit_Message);
		String strBtnYes = getResources().getString(R.string.txt_Button_Yes);
		String strBtnNo = getResources().getString(R.string.txt_Button_No);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(strAlertTitle);
		alertDialogBuilder.setMessage(strAlertMessage);
		alertDialogBuilder.setIcon(android.R.drawable.ic_menu_help);

		// 「はい」ボタンの処理
		alertDialogBuilder.setPositiveButton(strBtnYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				CancelSnooze(mContext);
				finish();
			}
		});

		// 「いいえ」ボタンの処理
		alertDialogBuilder.setNegativeButton(strBtnNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// The dialog cannot be dismissed by back or an outside touch, so the user must pick a
		// button. "No" only closes it and leaves the snooze running.
		alertDialogBuilder.setCancelable(false);
		mAskDialog = alertDialogBuilder.create();
		mAskDialog.show();
	}

	BroadcastReceiver AlarmSnoozingEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			// The action is checked even though the filter registers only this one action, so no
			// other broadcast reaches here through that filter.
			if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_SNOOZE_TIMEUP".equals(action)) {
				finish();
			}
		}
	};

}
