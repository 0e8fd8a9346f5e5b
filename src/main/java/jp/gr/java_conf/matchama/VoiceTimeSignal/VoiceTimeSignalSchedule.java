/*
 * Shows the ten timer schedule slots (0 to 9) kept in the "VoiceTimeSignal_Pref" preferences, each
 * row with its time, title, repeat days, icon and an on/off toggle. onCreate reads every slot's
 * keys ("Pref_Schedule_<field>_<n>"), corrects inconsistent stored values, fills the views, then
 * attaches row-click and toggle listeners. Toggling writes the on/off key and broadcasts the new
 * state; tapping a row opens the per-slot settings activity, first asking to switch the timer off
 * if it is on. A registered receiver handles settings-changed and settings-cleared broadcasts by
 * rereading preferences on a worker thread and posting view updates through mHandler. The same
 * receiver closes the wait spinner.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class VoiceTimeSignalSchedule extends Activity {
	
	/**
	 * Every view array below holds one entry per slot, indexed 0 to 9; the index is also the
	 * numeric suffix of that slot's preference keys.
	 */
	private ToggleButton[] mTb = null;
	private TextView[] mTv_time = null;
	private TextView[] mTv_title = null;
	private TextView[] mTv_message = null;
	private ImageView[] mIv_icon = null;	
	/**
	 * Created in onCreate, so it posts to the main thread's looper; every *handler method goes
	 * through it so that SettingsChanged, which runs on worker threads, never touches a view
	 * directly.
	 */
	private Handler mHandler = null;
	/**
	 * Slot whose row was tapped while its timer was on; the single confirm dialog reads it in its
	 * Yes handler to know which slot to switch off.
	 */
	private int mScheduleNo;
	/**
	 * Guards mScheduleNo between the row click that writes it and the dialog button that reads it.
	 */
	private Object miScheduleNoObjectLock = new Object();
	/**
	 * Shown by CallScheduleSettingActivity and dismissed only when the finish-wait-spinner
	 * broadcast reaches ScheduleSettingEventReceiver.
	 */
	private ProgressDialog mWaitSpinnerDialog = null;
	/**
	 * Initial values only; onCreate replaces both with the colors stored in preferences.
	 */
	private int mTextColor_On = Color.WHITE;
	private int mTextColor_Off = Color.GRAY;
	
	/**
	 * Builds the whole screen in a fixed order: receiver, spinner, preference snapshot of all
	 * slots, view lookup, initial display, confirm dialog, then listeners. Listeners are attached
	 * last, so the setChecked calls made while filling the rows neither write preferences nor
	 * broadcast.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedules);
        
        // Must exist before the first ListDisplayChange call below, because that method posts
        // through this handler.
        mHandler = new Handler();
        
        // EventReceiver
        IntentFilter eventfilter = new IntentFilter();
		eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CHANGED");
		eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CLEARED");
	    eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        // Registered here and unregistered in onDestroy; it must be in place before
        // SendFinishWaitSpinnerIntent at the end of this method, which it receives.
        this.registerReceiver(this.ScheduleSettingEventReceiver, eventfilter);
    	
        mWaitSpinnerDialog = new ProgressDialog(VoiceTimeSignalSchedule.this);
        mWaitSpinnerDialog.setMessage(getString(R.string.msg_PleaseWait));
        mWaitSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    	String strPref_Schedule_onoff;
    	String strPref_Schedule_type;
    	String strPref_Schedule_hour;
    	String strPref_Schedule_minute;
    	String strPref_Schedule_mon;
    	String strPref_Schedule_tue;
    	String strPref_Schedule_wed;
    	String strPref_Schedule_thu;
    	String strPref_Schedule_fri;
    	String strPref_Schedule_sat;
    	String strPref_Schedule_sun;
    	String strPref_Schedule_holiday;
    	String strPref_Schedule_exholiday;
    	String strPref_Schedule_VoiceTimer_Sound;
    	
        // Temporary snapshot of the ten slots, used only to fill the rows in this method.
        List<TimerSchedulesTable> ScheduleTable = new ArrayList<TimerSchedulesTable>();
        SharedPreferences VoiceTimeSignalPref = this.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
        
        // TextColor Get from Preference
        String	strColorCode_On;
		strColorCode_On = VoiceTimeSignalPref.getString("Pref_ColorCode_TimerScheduleList_On", "#FFFFFFFF");
		String	strColorCode_Off;
		strColorCode_Off = VoiceTimeSignalPref.getString("Pref_ColorCode_TimerScheduleList_Off", "#FF888888");
		// The second argument matches each field's initial value, and it is passed in case the
		// stored color text cannot be used.
		mTextColor_On = VoiceTimeSignalLib.ConvertColorStringToCode(strColorCode_On, Color.WHITE);
		mTextColor_Off = VoiceTimeSignalLib.ConvertColorStringToCode(strColorCode_Off, Color.GRAY);
        
		int iNumber;
		// Reads each slot from its keys; a type of -1 means no type set, a sound of -1 means no
		// sound chosen, and absent day flags read as false.
		for (iNumber = 0; iNumber < 10; iNumber++) {
        	TimerSchedulesTable item = new TimerSchedulesTable();
        	String strNumber;
        	
        	item.id = iNumber;
        	strNumber = Integer.toString(iNumber);
        	
        	strPref_Schedule_onoff = "Pref_Schedule_onoff_" + strNumber;
        	item.bOnOff = VoiceTimeSignalPref.getBoolean(strPref_Schedule_onoff, false);
        	
        	strPref_Schedule_type = "Pref_Schedule_type_" + strNumber;
        	item.iScheduleType = VoiceTimeSignalPref.getInt(strPref_Schedule_type, -1);
        	
        	strPref_Schedule_hour = "Pref_Schedule_hour_" + strNumber;
        	item.iHour = VoiceTimeSignalPref.getInt(strPref_Schedule_hour, 0);
        	
        	strPref_Schedule_minute = "Pref_Schedule_minute_" + strNumber;
        	item.iMinute = VoiceTimeSignalPref.getInt(strPref_Schedule_minute, 0);
        	
        	strPref_Schedule_mon = "Pref_Schedule_mon_" + strNumber;
        	item.bMon = VoiceTimeSignalPref.getBoolean(strPref_Schedule_mon, false);
        	
        	strPref_Schedule_tue = "Pref_Schedule_tue_" + strNumber;
        	item.bTue = VoiceTimeSignalPref.getBoolean(strPref_Schedule_tue, false);
        	
        	strPref_Schedule_wed = "Pref_Schedule_wed_" + strNumber;
        	item.bWed = VoiceTimeSignalPref.getBoolean(strPref_Schedule_wed, false);
        	
        	strPref_Schedule_thu = "Pref_Schedule_thu_" + strNumber;
        	item.bThu = VoiceTimeSignalPref.getBoolean(strPref_Schedule_thu, false);
        	
        	strPref_Schedule_fri = "Pref_Schedule_fri_" + strNumber;
        	item.bFri = VoiceTimeSignalPref.getBoolean(strPref_Schedule_fri, false);
        	
        	strPref_Schedule_sat = "Pref_Schedule_sat_" + strNumber;
        	item.bSat = VoiceTimeSignalPref.getBoolean(strPref_Schedule_sat, false);
        	
        	strPref_Schedule_sun = "Pref_Schedule_sun_" + strNumber;
        	item.bSun = VoiceTimeSignalPref.getBoolean(strPref_Schedule_sun, false);
        	
        	strPref_Schedule_holiday = "Pref_Schedule_holiday_" + strNumber;
        	item.bHoliday = VoiceTimeSignalPref.getBoolean(strPref_Schedule_holiday, false);
        	
        	strPref_Schedule_exholiday = "Pref_Schedule_exholiday_" + strNumber;
        	item.bExHoliday = VoiceTimeSignalPref.getBoolean(strPref_Schedule_exholiday, false);
            
            // Holiday and exclude-holiday are treated as exclusive: when both are stored, exclude
            // wins and the holiday key is rewritten to false. For example, holiday=true and
            // exholiday=true becomes holiday=false, so the row later reads with the
            // exclude-holiday label.
            if ((item.bHoliday == true) && (item.bExHoliday == true)) {
            	item.bHoliday = false;
            	strPref_Schedule_holiday = "Pref_Schedule_holiday_" + strNumber;
            	VoiceTimeSignalPref.edit().putBoolean(strPref_Schedule_holiday, false).commit();
            }
            
            strPref_Schedule_VoiceTimer_Sound = "Pref_Schedule_VoiceTimer_Sound_" + strNumber;
        	item.iVoiceTimerSound = VoiceTimeSignalPref.getInt(strPref_Schedule_VoiceTimer_Sound, -1);

        	ScheduleTable.add(item);
        }
        
        // ToggleButton
        mTb = new ToggleButton[10];
        // Each index must match the layout id with the same number, because slot n's preference
        // keys and every other array use index n.
        mTb[0] = (ToggleButton)findViewById(R.id.tb_schedule_0);
        mTb[1] = (ToggleButton)findViewById(R.id.tb_schedule_1);
        mTb[2] = (ToggleButton)findViewById(R.id.tb_schedule_2);
        mTb[3] = (ToggleButton)findViewById(R.id.tb_schedule_3);
        mTb[4] = (ToggleButton)findViewById(R.id.tb_schedule_4);
        mTb[5] = (ToggleButton)findViewById(R.id.tb_schedule_5);
        mTb[6] = (ToggleButton)findViewById(R.id.tb_schedule_6);
        mTb[7] = (ToggleButton)findViewById(R.id.tb_schedule_7);
        mTb[8] = (ToggleButton)findViewById(R.id.tb_schedule_8);
        mTb[9] = (ToggleButton)findViewById(R.id.tb_schedule_9);

        // TextView (Time)
        mTv_time = new TextView[10];
    	mTv_time[0] = (TextView)findViewById(R.id.tv_schedule_0_time);
    	mTv_time[1] = (TextView)findViewById(R.id.tv_schedule_1_time);
    	mTv_time[2] = (TextView)findViewById(R.id.tv_schedule_2_time);
    	mTv_time[3] = (TextView)findViewById(R.id.tv_schedule_3_time);
    	mTv_time[4] = (TextView)findViewById(R.id.tv_schedule_4_time);
    	mTv_time[5] = (TextView)findViewById(R.id.tv_schedule_5_time);
    	mTv_time[6] = (TextView)findViewById(R.id.tv_schedule_6_time);
    	mTv_time[7] = (TextView)findViewById(R.id.tv_schedule_7_time);
    	mTv_time[8] = (TextView)findViewById(R.id.tv_schedule_8_time);
    	mTv_time[9] = (TextView)findViewById(R.id.tv_schedule_9_time);

    	// TextView (Title)
        mTv_title = new TextView[10];
    	mTv_title[0] = (TextView)findViewById(R.id.tv_schedule_0_title);
    	mTv_title[1] = (TextView)findViewById(R.id.tv_schedule_1_title);
    	mTv_title[2] = (TextView)findViewById(R.id.tv_schedule_2_title);
    	mTv_title[3] = (TextView)findViewById(R.id.tv_schedule_3_title);
    	mTv_title[4] = (TextView)findViewById(R.id.tv_schedule_4_title);
    	mTv_title[5] = (TextView)findViewById(R.id.tv_schedule_5_title);
    	mTv_title[6] = (TextView)findViewById(R.id.tv_schedule_6_title);
    	mTv_title[7] = (TextView)findViewById(R.id.tv_schedule_7_title);
    	mTv_title[8] = (TextView)findViewById(R.id.tv_schedule_8_title);
    	mTv_title[9] = (TextView)findViewById(R.id.tv_schedule_9_title);

        // TextView (Message)
        mTv_message = new TextView[10];
        mTv_message[0] = (TextView)findViewById(R.id.tv_schedule_0_message);
        mTv_message[1] = (TextView)findViewById(R.id.tv_schedule_1_message);
        mTv_message[2] = (TextView)findViewById(R.id.tv_schedule_2_message);
        mTv_message[3] = (TextView)findViewById(R.id.tv_schedule_3_message);
        mTv_message[4] = (TextView)findViewById(R.id.tv_schedule_4_message);
        mTv_message[5] = (TextView)findViewById(R.id.tv_schedule_5_message);
        mTv_message[6] = (TextView)findViewById(R.id.tv_schedule_6_message);
        mTv_message[7] = (TextView)findViewById(R.id.tv_schedule_7_message);
        mTv_message[8] = (TextView)findViewById(R.id.tv_schedule_8_message);
        mTv_message[9] = (TextView)findViewById(R.id.tv_schedule_9_message);

        // ImageView (Icon)
        mIv_icon = new ImageView[10];
        mIv_icon[0] = (ImageView)findViewById(R.id.iv_schedule_0_icon);
        mIv_icon[1] = (ImageView)findViewById(R.id.iv_schedule_1_icon);
        mIv_icon[2] = (ImageView)findViewById(R.id.iv_schedule_2_icon);
        mIv_icon[3] = (ImageView)findViewById(R.id.iv_schedule_3_icon);
        mIv_icon[4] = (ImageView)findViewById(R.id.iv_schedule_4_icon);
        mIv_icon[5] = (ImageView)findViewById(R.id.iv_schedule_5_icon);
        mIv_icon[6] = (ImageView)findViewById(R.id.iv_schedule_6_icon);
        mIv_icon[7] = (ImageView)findViewById(R.id.iv_schedule_7_icon);
        mIv_icon[8] = (ImageView)findViewById(R.id.iv_schedule_8_icon);
        mIv_icon[9] = (ImageView)findViewById(R.id.iv_schedule_9_icon);

        for (iNumber = 0; iNumber < ScheduleTable.size(); iNumber++) {
        	TimerSchedulesTable	item;
        	
        	item = ScheduleTable.get(iNumber);
        	// A slot can be switched on only if it has a type and, for type 1, a sound. For
        	// example, type 1 with sound -1 fails and is forced off; type 3 with sound -1 passes.
        	if ((item.iScheduleType != -1) && ((item.iScheduleType != 1) || (item.iVoiceTimerSound != -1))) {
	        	mTb[iNumber].setChecked(item.bOnOff);
	        	mTb[iNumber].setEnabled(true);
        	}
        	else {
        		// Schedule Type未設定 もしくは Voice Timer で音源未設定ならOFF状態に戻す
            	item.bOnOff = false;
            	strPref_Schedule_onoff = "Pref_Schedule_onoff_" + Integer.toString(iNumber);
            	// Stores the forced-off state so that preferences agree with the disabled toggle
            	// shown.
            	VoiceTimeSignalPref.edit().putBoolean(strPref_Schedule_onoff, false).commit();

            	mTb[iNumber].setChecked(false);
	        	mTb[iNumber].setEnabled(false);
	        	// Greys the row now; the listener loop below applies the same color again from the
	        	// toggle state.
	        	ListDisplayChange(iNumber, false);
        	}
        	
        	String strTime = GetScheduleTime(this, item.iHour, item.iMinute);
        	mTv_time[iNumber].setText(strTime);
        	
        	String	strTitle = GetScheduleTitle(this, item.iScheduleType, item.iVoiceTimerSound);
        	mTv_title[iNumber].setText(strTitle);
        	
        	// The day flags passed here already reflect the holiday correction made above.
        	String strMessage = GetScheduleMessage(getApplicationContext(), 
								item.bMon, item.bTue, item.bWed, item.bThu, item.bFri, 
								item.bSat, item.bSun, item.bHoliday, item.bExHoliday);
        	mTv_message[iNumber].setText(strMessage);
        	
        	// Uses item.bOnOff, which the branch above may have set to false, so a forced-off slot
        	// gets the disabled icon.
        	int icon_resouce = GetScheduleIcon(this, item.iScheduleType, item.bOnOff);
        	mIv_icon[iNumber].setImageResource(icon_resouce);
        }
		
		// One confirm dialog serves all ten rows; the slot it acts on comes from mScheduleNo.
		String strAlertTitle = (String)(getResources().getString(R.string.txt_schedule_timeroffdialog_title));
		String strAlertMessage = (String)(getResources().getString(R.string.txt_schedule_timeroffdialog_message));
		String strBtnYes = (String)(getResources().getString(R.string.txt_Button_Yes));
		String strBtnNo = (String)(getResources().getString(R.string.txt_Button_No));
        
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setTitle(strAlertTitle)
			.setMessage(strAlertMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(strBtnYes, new DialogInterface.OnClickListener() {
		               // Switches the chosen slot off and then opens its settings, so a timer is
		               // never left on while it is being edited. The slot is read under the lock
		               // that the row click used to write it.
		               public void onClick(DialogInterface dialog, int which) {
		            	   
		            	   int iScheduleNo;
		            	   
		            	   SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
		            	   
		            	   synchronized(miScheduleNoObjectLock) {
		            		   iScheduleNo = mScheduleNo;
		            	   }

		            	   String strPref_Schedule_onoff = "Pref_Schedule_onoff_" + Integer.toString(iScheduleNo);
		            	   VoiceTimeSignalPref.edit().putBoolean(strPref_Schedule_onoff, false).commit();

		            	   // Broadcasts the off state before the view changes below.
		            	   TimerOnOffChanged(iScheduleNo, false);
		            	   
		            	   // The change listener attached later also runs on this uncheck; it
		            	   // writes the same key again, rebroadcasts, and is the path that redraws
		            	   // the icon, since this handler does not set the icon itself.
		            	   mTb[iScheduleNo].setChecked(false);
		            	   ListDisplayChange(iScheduleNo, false);
		            	   
		            	   // Shows the spinner and starts the settings activity for this slot.
		            	   CallScheduleSettingActivity(getApplicationContext(), iScheduleNo);
		               }
		           }
		   )
		   .setNegativeButton(strBtnNo,new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		                // 何もしない
		               }
		           }
		   )
		   .setCancelable(true);
		
		// Final so that each row's click listener can capture the same dialog.
		final AlertDialog alertDialog = alertDialogBuilder.create();
        
    	// Clickable row containers, in the same slot order as the other view arrays.
    	LinearLayout[] llayouttitles = new LinearLayout[10];
    	llayouttitles[0] = (LinearLayout)findViewById(R.id.ll_schedule_0);
    	llayouttitles[1] = (LinearLayout)findViewById(R.id.ll_schedule_1);
    	llayouttitles[2] = (LinearLayout)findViewById(R.id.ll_schedule_2);
    	llayouttitles[3] = (LinearLayout)findViewById(R.id.ll_schedule_3);
    	llayouttitles[4] = (LinearLayout)findViewById(R.id.ll_schedule_4);
    	llayouttitles[5] = (LinearLayout)findViewById(R.id.ll_schedule_5);
    	llayouttitles[6] = (LinearLayout)findViewById(R.id.ll_schedule_6);
    	llayouttitles[7] = (LinearLayout)findViewById(R.id.ll_schedule_7);
    	llayouttitles[8] = (LinearLayout)findViewById(R.id.ll_schedule_8);
    	llayouttitles[9] = (LinearLayout)findViewById(R.id.ll_schedule_9);
    	
    	// Schedule List Setting
    	for (iNumber = 0; iNumber < 10; iNumber++) {
    		// Final copy of the loop index so that each listener keeps its own slot number.
    		final int iScheduleNo = iNumber;
    		
    		// Schedule List text color On/Off
    		ListDisplayChange(iScheduleNo, mTb[iScheduleNo].isChecked());
    		
    		// Schedule List click
    		llayouttitles[iScheduleNo].setOnClickListener(new View.OnClickListener() {

	            public void onClick(View arg0) {
	            	// An active timer needs confirmation, because opening its settings switches it
	            	// off; an inactive one opens its settings at once.
	            	if (mTb[iScheduleNo].isChecked() == true) {
	            		// TimerがOFFになります。
	            		synchronized(miScheduleNoObjectLock) {
	            			mScheduleNo = iScheduleNo;
	            		}
	            		alertDialog.show();
	            	}
	            	else {
	            		CallScheduleSettingActivity(getApplicationContext(), iScheduleNo);
	            	}
	            }
    		});


    		// ToggleButton Setting
    		mTb[iNumber].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    				// The slot is found by matching the button against mTb, not by a captured
    				// index.
    				int iScheduleNo = getScheduleNoFromToggleButton(buttonView);
    				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

    				String strPref_Schedule_type = "Pref_Schedule_type_" + Integer.toString(iScheduleNo);
    				int iScheduleType = VoiceTimeSignalPref.getInt(strPref_Schedule_type, -1);

    				// Only warns when no type is set; the on/off write and broadcast below still
    				// happen.
    				if (iScheduleType == -1) {
    					Toast toast;
    					toast = Toast.makeText(getApplicationContext(), R.string.msg_schedule_doesnt_set_type, Toast.LENGTH_LONG);
    					toast.show();
    				}

    				String strPref_Schedule_onoff = "Pref_Schedule_onoff_" + Integer.toString(iScheduleNo);
    				// commit writes synchronously, so the stored state is updated before the
    				// broadcast is sent.
    				VoiceTimeSignalPref.edit().putBoolean(strPref_Schedule_onoff, isChecked).commit();

    				// ScheduleSetting ON/OFF 状態を伝える
    				TimerOnOffChanged(iScheduleNo, isChecked);

    				// ICON
    				int icon_resouce = GetScheduleIcon(getApplicationContext(), iScheduleType, isChecked);
    				ImageView	iv;
    				iv = mIv_icon[iScheduleNo];
    				
    				// Icon, then text color, are posted through mHandler, so they are applied
    				// after this callback returns.
    				ImageViewSetImagehandler(iv, icon_resouce);

    				// Schedule List text color On/Off
    				ListDisplayChange(iScheduleNo, isChecked);
				}
            });
    	}
    	
    	// Reaches the receiver registered above, which dismisses the spinner if it is non-null.
    	SendFinishWaitSpinnerIntent();
	}

	/**
	 * Applies the on or off text color to the time, title and message of one row. It only posts
	 * through mHandler, so both the UI thread and SettingsChanged's worker thread can call it.
	 */
	private void ListDisplayChange(int iNumber, boolean bOnOff) {
		if (bOnOff == true) {
			TextViewSetTextColorhandler(mTv_time[iNumber], mTextColor_On);
			TextViewSetTextColorhandler(mTv_title[iNumber], mTextColor_On);
			TextViewSetTextColorhandler(mTv_message[iNumber], mTextColor_On);
		}
		else {
			TextViewSetTextColorhandler(mTv_time[iNumber], mTextColor_Off);
			TextViewSetTextColorhandler(mTv_title[iNumber], mTextColor_Off);
			TextViewSetTextColorhandler(mTv_message[iNumber], mTextColor_Off);
		}
	}

	/**
	 * Shows the wait spinner, then starts VoiceTimeSignalSetSchedule with the slot number as
	 * "PARAM_SCHEDULE_NO" and request code 102. The spinner stays up until the finish-wait-spinner
	 * broadcast is received.
	 */
	private void CallScheduleSettingActivity(Context context, int iScheduleNo) {
		mWaitSpinnerDialog.show();
		
		Intent intent = new Intent(context, VoiceTimeSignalSetSchedule.class);
    	intent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
    	startActivityForResult(intent, 102);
	}
	
	/**
	 * Broadcasts the slot number and its new on/off state; this is how the rest of the app learns
	 * of toggle changes made on this screen.
	 */
	private void TimerOnOffChanged(int iScheduleNo, boolean bOnOff) {
		// ScheduleSetting ON/OFF 状態を伝える
    	Intent intent = new Intent();
    	intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULE_TIMER_ONOFF");
    	intent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
    	intent.putExtra("PARAM_SCHEDULE_STATE", bOnOff);
    	sendBroadcast(intent);
	}

	/**
	 * Returns the index of the toggle that fired, by reference comparison over the ten entries, or
	 * -1 when none matches.
	 */
	private int getScheduleNoFromToggleButton(CompoundButton buttonView) {
		int i;

		for (i = 0; i < 10; i++) {
			if (mTb[i] == (ToggleButton)buttonView) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * One slot's stored settings as read in onCreate; the fields mirror the
	 * "Pref_Schedule_<field>_<n>" keys one to one.
	 */
	public class TimerSchedulesTable {
		int			id;
		boolean		bOnOff;
		/**
		 * -1 when no type is stored; the title, icon and enable checks in this activity handle the
		 * values 1 to 9.
		 */
		int			iScheduleType;
		int			iHour;
		int			iMinute;
		boolean		bMon;
		boolean		bTue;
		boolean		bWed;
		boolean		bThu;
		boolean		bFri;
		boolean		bSat;
		boolean		bSun;
		boolean		bHoliday;
		boolean		bExHoliday;
		/**
		 * -1 when no sound is stored; a type-1 slot with -1 cannot be switched on.
		 */
		int			iVoiceTimerSound;
    }

	/**
	 * Unregisters the receiver registered in onCreate; it must run before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		// EventReceiver解除
		this.unregisterReceiver(this.ScheduleSettingEventReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Formats the row time with two-digit fields and a trailing separator, for example hour 7 and
	 * minute 5 give "07:05 - ".
	 */
	static String GetScheduleTime(Context context, int iHour, int iMinute) {
		String strTime;
		strTime = String.format("%02d:%02d - ", iHour, iMinute);
		return strTime;
	}
	
	/**
	 * Maps a schedule type to the row title. Type 1 shows the chosen sound name, with a no-sound
	 * label as fallback; 2 and 3, 4 and 5, 6 and 7, and 8 and 9 share a title per pair; any other
	 * value, including -1, gives the no-schedule label.
	 */
	static String GetScheduleTitle(Context context, int iScheduleType, int iVoiceTimerSound) {
		String strScheduletype;
		
		switch (iScheduleType) {
		case 1:
			String	strSound;
        	strSound = VoiceTimeSignalLib.getVoiceTimerSoundName(context, iVoiceTimerSound);
        	if (strSound.equalsIgnoreCase("")) {
        		strSound = context.getString(R.string.txt_schedule_VoiceTimer_No_Sound);
        	}
			strScheduletype = strSound;
			break;
		case 2:
			strScheduletype = context.getString(R.string.txt_Title_VoiceTimeSignal);
			break;
		case 3:
			strScheduletype = context.getString(R.string.txt_Title_VoiceTimeSignal);
			break;
		case 4:
			strScheduletype = context.getString(R.string.txt_Title_SpeakTimeAtScreenOn);
			break;
		case 5:
			strScheduletype = context.getString(R.string.txt_Title_SpeakTimeAtScreenOn);
			break;
		case 6:
			strScheduletype = context.getString(R.string.txt_Title_SpeakTimeByMediaButton);
			break;
		case 7:
			strScheduletype = context.getString(R.string.txt_Title_SpeakTimeByMediaButton);
			break;
		case 8:
			strScheduletype = context.getString(R.string.txt_Title_SpeakTimeByDeviceShake);
			break;
		case 9:
			strScheduletype = context.getString(R.string.txt_Title_SpeakTimeByDeviceShake);
			break;
		default:
			strScheduletype = context.getString(R.string.txt_schedule_noschedule);
			break;
		}
		return strScheduletype;
	}
	
	/**
	 * Builds the repeat text from the day flags. All seven days give "every day", plus the
	 * exclude-holiday label when that flag is set (the holiday flag is ignored here). No days and
	 * no holiday give the no-repeat label. Otherwise the chosen days are joined with commas in Mon
	 * to Sun order.
	 */
	static String GetScheduleMessage(Context context, 
			boolean bMon, boolean bTue, boolean bWed, boolean bThu, boolean bFri, 
			boolean bSat, boolean bSun, boolean bHoliday, boolean bExHoliday) {
		String strReturn;
		strReturn = "";
		if ((bMon == true) && (bTue == true) && (bWed == true) && 
				(bThu == true) && (bFri == true) && (bSat == true) && (bSun == true)) {
			strReturn = context.getResources().getString(R.string.txt_Alarm_Everyday);
			if (bExHoliday == true) {
				strReturn += ",";
				strReturn += context.getResources().getString(R.string.txt_Alarm_ExHoliday);
			}
		}
		else if ((bMon == false) && (bTue == false) && (bWed == false) && 
				(bThu == false) && (bFri == false) && (bSat == false) && (bSun == false) && (bHoliday == false)) {
			strReturn = context.getResources().getString(R.string.txt_Alarm_NoRepeat);
		}
		else {
			// True until the first label is appended, so commas go only between labels; for
			// example Mon, Wed and holiday give Mon label, Wed label, holiday label, separated by
			// commas.
			boolean bFirst = true;
			if (bMon == true) {
				strReturn = context.getResources().getString(R.string.txt_Alarm_Mon);
				bFirst = false;
			}
			
			if (bTue == true) {
				if (bFirst != true) {
					strReturn+=",";
				}
				strReturn += context.getResources().getString(R.string.txt_Alarm_Tue);
				
				bFirst = false;
			}
			
			if (bWed == true) {
				if (bFirst != true) {
					strReturn+=",";
				}
				strReturn += context.getResources().getString(R.string.txt_Alarm_Wed);
				
				bFirst = false;
			}
			
			if (bThu == true) {
				if (bFirst != true) {
					strReturn+=",";
				}
				strReturn += context.getResources().getString(R.string.txt_Alarm_Thu);
				
				bFirst = false;
			}
			
			if (bFri == true) {
				if (bFirst != true) {
					strReturn+=",";
				}
				strReturn += context.getResources().getString(R.string.txt_Alarm_Fri);
				
				bFirst = false;
			}
			
			if (bSat == true) {
				if (bFirst != true) {
					strReturn+=",";
				}
				strReturn += context.getResources().getString(R.string.txt_Alarm_Sat);
				
				bFirst = false;
			}
			
			if (bSun == true) {
				if (bFirst != true) {
					strReturn+=",";
				}
				strReturn += context.getResources().getString(R.string.txt_Alarm_Sun);
				
				bFirst = false;
			}
			
			// Exclude-holiday takes precedence over holiday. With no weekday chosen, which here
			// only happens when the holiday flag is set too, the result becomes the no-repeat
			// label followed directly by the exclude-holiday label, with no comma between them.
			if (bExHoliday == true) {
				if (bFirst == true) {
					strReturn = context.getResources().getString(R.string.txt_Alarm_NoRepeat);
				}
				else {
					strReturn+=",";
				}
				strReturn += context.getResources().getString(R.string.txt_Alarm_ExHoliday);
			}
			else if (bHoliday == true) {
				if (bFirst != true) {
					strReturn+=",";
				}
				strReturn += context.getResources().getString(R.string.txt_Alarm_Holiday);
			}
		}
		return strReturn;
	}
	
	/**
	 * Picks the row icon from type and state. Type 1 has its own pair of icons; even types 2 to 8
	 * use the "on" pair and odd types 3 to 9 the "off" pair, the enabled or disabled one by
	 * bOnOff. For example, type 5 switched on gives the "off" enabled icon, and -1 or any unknown
	 * value gives the not-set icon.
	 */
	static int GetScheduleIcon(Context context, int iScheduleType, boolean bOnOff) {
		int iResource;
		switch (iScheduleType) {
		case 1:
			if (bOnOff == true) {
				iResource = R.drawable.ic_schedule_voicetimer_enable;
			}
			else {
				iResource = R.drawable.ic_schedule_voicetimer_disable;
			}
			break;
			
		case 2:
		case 4:
		case 6:
		case 8:
			if (bOnOff == true) {
				iResource = R.drawable.ic_schedule_on_enable;
			}
			else {
				iResource = R.drawable.ic_schedule_on_disable;
			}
			break;
			
		case 3:
		case 5:
		case 7:
		case 9:
			if (bOnOff == true) {
				iResource = R.drawable.ic_schedule_off_enable;
			}
			else {
				iResource = R.drawable.ic_schedule_off_disable;
			}
			break;
			
		case -1:
		default:
			iResource = R.drawable.ic_schedule_noset;
			break;
		}
		
		return iResource;
	}
	
    /**
     * Called on the main thread. Changed and cleared events are handed to new threads that run
     * SettingsChanged, so the preference reads and commits there happen off the main thread.
     */
    private final BroadcastReceiver ScheduleSettingEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
        	
        	if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CHANGED".equals(intent.getAction())) {
        		final String	strPrefKey = intent.getStringExtra("PARAM_SCHEDULESETTINGS_NAME");
        		// A missing slot extra reads as 0, and the key name extra decides which group of
        		// views SettingsChanged refreshes.
        		final int iScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);
        		final Context	fcontext = context;
        		
        		Thread SettingChangedThread = new Thread(new Runnable(){
            		public void run() {
            			// THREAD
            			SettingsChanged(fcontext, strPrefKey, iScheduleNo);
                		}
            	});
            	SettingChangedThread.start();
        	}
        	else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CLEARED".equals(intent.getAction())) {
        		final int iScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);
        		final Context	fcontext = context;
        		
        		Thread SettingClearThread = new Thread(new Runnable(){
            		public void run() {
            			// THREAD
            			SettingsChanged(fcontext, "Pref_Schedule_type_", iScheduleNo);
            			
        				SettingsChanged(fcontext, "Pref_Schedule_mon_", iScheduleNo);
                		}
            	});
            	SettingClearThread.start();
        	}
        	else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(intent.getAction())) {
        		// Also fires for this activity's own broadcast at the end of onCreate.
        		if (mWaitSpinnerDialog != null) {
		        	mWaitSpinnerDialog.dismiss();
        		}
        	}
        }
    };

	/**
	 * Rereads one slot's preferences for the group named by strPrefKey and posts the matching view
	 * updates. Runs on a worker thread, so every view change goes through a *handler method. Slot
	 * numbers outside 0 to 9 are ignored, which keeps the array indexing below in range.
	 */
	private void SettingsChanged(Context context, String strPrefKey, int iScheduleNo) {
		// schedule arrays hold 10 entries (0-9)
		if ((iScheduleNo < 0) || (iScheduleNo >= 10)) {
			return;
		}
		int iHour;
		int iMinute;
		boolean bMon = false, bTue = false, bWed = false, bThu = false, bFri = false, bSat = false, bSun = false, bHoliday = false, bExHoliday = false;
		int iScheduleType = -1;
		int iVoiceTimerSound = -1;
		boolean bOnOff;
		int icon_resouce;
		
		String strTime;
		String strTitle;
		String strMessage;
		TextView tv_time;
		TextView tv_title;
		TextView tv_message;
		ImageView iv_icon;
		ToggleButton tb_onoff;

		String strScheduleNo = Integer.toString(iScheduleNo);
		SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

		tv_time = mTv_time[iScheduleNo];
		tv_title = mTv_title[iScheduleNo];
		tv_message = mTv_message[iScheduleNo];
		iv_icon = mIv_icon[iScheduleNo];
		tb_onoff = mTb[iScheduleNo];

		// Single-pass block: exactly one branch, or none, runs for the given key.
		do {
			// Type, hour and sound keys all refresh the same group; minute is read here along with
			// hour.
			if ((strPrefKey.equalsIgnoreCase("Pref_Schedule_type_") == true) || 
					(strPrefKey.equalsIgnoreCase("Pref_Schedule_hour_") == true) || 
					(strPrefKey.equalsIgnoreCase("Pref_Schedule_VoiceTimer_Sound_") == true)) {
						String	strPref_Schedule_onoff;
						
						String	strPref_Schedule_type;
						String	strPref_Schedule_hour;
						String	strPref_Schedule_minute;
						String	strPref_Schedule_VoiceTimer_Sound;
	    					
						strPref_Schedule_type = "Pref_Schedule_type_" + strScheduleNo;
						iScheduleType = VoiceTimeSignalPref.getInt(strPref_Schedule_type, -1);
						
						strPref_Schedule_hour = "Pref_Schedule_hour_" + strScheduleNo;
						iHour = VoiceTimeSignalPref.getInt(strPref_Schedule_hour, 0);
						
						strPref_Schedule_minute = "Pref_Schedule_minute_" + strScheduleNo;
						iMinute = VoiceTimeSignalPref.getInt(strPref_Schedule_minute, 0);
						
						strPref_Schedule_VoiceTimer_Sound = "Pref_Schedule_VoiceTimer_Sound_" + strScheduleNo;
						iVoiceTimerSound = VoiceTimeSignalPref.getInt(strPref_Schedule_VoiceTimer_Sound, -1);
						
						// Time
						strTime = GetScheduleTime(context, iHour, iMinute);
						TextViewSetTexthandler(tv_time, strTime);
						
						// Title
						strTitle = GetScheduleTitle(context, iScheduleType, iVoiceTimerSound);
						TextViewSetTexthandler(tv_title, strTitle);
						
						// ICON
						strPref_Schedule_onoff = "Pref_Schedule_onoff_" + strScheduleNo;
						bOnOff = VoiceTimeSignalPref.getBoolean(strPref_Schedule_onoff, false);
						
						icon_resouce = GetScheduleIcon(context, iScheduleType, bOnOff);
						ImageViewSetImagehandler(iv_icon, icon_resouce);
						
						// Same enable rule as onCreate: a type must be set, and for type 1 a sound
						// as well.
						if ((iScheduleType != -1) && ((iScheduleType != 1) || (iVoiceTimerSound != -1))) {
							ToggleButtonEnabledHandler(tb_onoff, true);
						}
						else {
							strPref_Schedule_onoff = "Pref_Schedule_onoff_" + strScheduleNo;
							// Forces the stored state off when the slot can no longer be enabled.
							VoiceTimeSignalPref.edit().putBoolean(strPref_Schedule_onoff, false).commit();
							
							// The posted uncheck runs the toggle listener on the UI thread when
							// the state changes, and that listener redraws the icon computed above
							// from the old on/off value.
							ToggleButtonCheckedHandler(tb_onoff, false);
							ToggleButtonEnabledHandler(tb_onoff, false);
							ListDisplayChange(iScheduleNo, false);
						}
			} 
			else if ((strPrefKey.equalsIgnoreCase("Pref_Schedule_mon_") == true)) {
						String	strPref_Schedule_mon;
						String	strPref_Schedule_tue;
						String	strPref_Schedule_wed;
						String	strPref_Schedule_thu;
						String	strPref_Schedule_fri;
						String	strPref_Schedule_sat;
						String	strPref_Schedule_sun;
						String	strPref_Schedule_holiday;
						String	strPref_Schedule_exholiday;
						
						// Repeat (Message)
						strPref_Schedule_mon = "Pref_Schedule_mon_" + strScheduleNo;
						bMon = VoiceTimeSignalPref.getBoolean(strPref_Schedule_mon, false);
	
						strPref_Schedule_tue = "Pref_Schedule_tue_" + strScheduleNo;
						bTue = VoiceTimeSignalPref.getBoolean(strPref_Schedule_tue, false);
						
						strPref_Schedule_wed = "Pref_Schedule_wed_" + strScheduleNo;
						bWed = VoiceTimeSignalPref.getBoolean(strPref_Schedule_wed, false);
						
						strPref_Schedule_thu = "Pref_Schedule_thu_" + strScheduleNo;
						bThu = VoiceTimeSignalPref.getBoolean(strPref_Schedule_thu, false);
						
						strPref_Schedule_fri = "Pref_Schedule_fri_" + strScheduleNo;
						bFri = VoiceTimeSignalPref.getBoolean(strPref_Schedule_fri, false);
						
						strPref_Schedule_sat = "Pref_Schedule_sat_" + strScheduleNo;
						bSat = VoiceTimeSignalPref.getBoolean(strPref_Schedule_sat, false);
						
						strPref_Schedule_sun = "Pref_Schedule_sun_" + strScheduleNo;
						bSun = VoiceTimeSignalPref.getBoolean(strPref_Schedule_sun, false);
						
						strPref_Schedule_holiday = "Pref_Schedule_holiday_" + strScheduleNo;
						bHoliday = VoiceTimeSignalPref.getBoolean(strPref_Schedule_holiday, false);
						
						strPref_Schedule_exholiday = "Pref_Schedule_exholiday_" + strScheduleNo;
						bExHoliday = VoiceTimeSignalPref.getBoolean(strPref_Schedule_exholiday, false);
	
				        // Same holiday and exclude-holiday correction as in onCreate, written back
				        // to preferences before the message is built.
				        if ((bHoliday == true) && (bExHoliday == true)) {
				        	bHoliday = false;
			            	strPref_Schedule_holiday = "Pref_Schedule_holiday_" + strScheduleNo;
			            	VoiceTimeSignalPref.edit().putBoolean(strPref_Schedule_holiday, false).commit();
				        }
	
				        strMessage = GetScheduleMessage(context, bMon, bTue, bWed, bThu, bFri, bSat, bSun, bHoliday, bExHoliday);
						TextViewSetTexthandler(tv_message, strMessage);
			} 
			else if ((strPrefKey.equalsIgnoreCase("Pref_Schedule_onoff_") == true)) {
						String	strPref_Schedule_onoff;
						String	strPref_Schedule_type;
						
						// ToggleButton
						strPref_Schedule_onoff = "Pref_Schedule_onoff_" + strScheduleNo;
						bOnOff = VoiceTimeSignalPref.getBoolean(strPref_Schedule_onoff, false);
						
						ToggleButtonCheckedHandler(tb_onoff, bOnOff);
						
						// ICON
						strPref_Schedule_type = "Pref_Schedule_type_" + strScheduleNo;
						iScheduleType = VoiceTimeSignalPref.getInt(strPref_Schedule_type, -1);
						
						icon_resouce = GetScheduleIcon(context, iScheduleType, bOnOff);
						ImageViewSetImagehandler(iv_icon, icon_resouce);
						
						// Schedule List text color On/Off
						ListDisplayChange(iScheduleNo, bOnOff);
			} 
		} while (false);
	}

	/**
	 * Posts the check change to the main thread; the change happens later, in post order, not
	 * before this method returns.
	 */
	private void ToggleButtonCheckedHandler(ToggleButton tb, boolean bFlag) {
		final ToggleButton ftb = tb;
		final boolean fbFlag = bFlag; 
		
		mHandler.post(new Runnable() {
			public void run() {
		    	ftb.setChecked(fbFlag);
			}
		});
	}
	
	/**
	 * Posts the enabled change to the main thread, queued after any earlier posts.
	 */
	private void ToggleButtonEnabledHandler(ToggleButton tb, boolean bFlag) {
		final ToggleButton ftb = tb;
		final boolean fbFlag = bFlag; 
		
		mHandler.post(new Runnable() {
			public void run() {
		    	ftb.setEnabled(fbFlag);
			}
		});
	}
	
	/**
	 * Posts the text change to the main thread; the string is captured at call time.
	 */
	private void TextViewSetTexthandler(TextView tv, String strText) {
		final TextView ftv = tv;
		final String fstrText = strText; 
		
		mHandler.post(new Runnable() {
			public void run() {
		        ftv.setText(fstrText);
			}
		});
	}
	
	/**
	 * Posts the image change to the main thread; the resource id is captured at call time.
	 */
	private void ImageViewSetImagehandler(ImageView iv, int iResourceId) {
		final ImageView fiv = iv;
		final int fiResourceId = iResourceId; 
		
		mHandler.post(new Runnable() {
			public void run() {
		        fiv.setImageResource(fiResourceId);
			}
		});
	}

	/**
	 * Posts the text color change to the main thread; ListDisplayChange uses this for every row
	 * color.
	 */
	private void TextViewSetTextColorhandler(TextView tv, int iColor) {
		final TextView ftv = tv;
		final int fcolor = iColor;
		
		mHandler.post(new Runnable() {
			public void run() {
				ftv.setTextColor(fcolor);
			}
		});
	}
	
	/**
	 * Sends the broadcast that makes ScheduleSettingEventReceiver dismiss the wait spinner.
	 */
	private void SendFinishWaitSpinnerIntent() {
		Intent intent = new Intent();
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		sendBroadcast(intent);
	}

}
