/*
 * Shows ten timer schedules as list rows, each with a toggle button, a time, a title, a day
 * message and an icon, all read from the "VoiceTimeSignal_Pref" shared preferences under keys
 * ending in the schedule index 0–9. onCreate builds two Yes/No dialogs, shows a wait spinner and
 * starts a background thread that reads the preferences and fills every row; view changes are
 * posted to a main-looper Handler so they may be requested from any thread. Tapping a row opens
 * the settings screen, or first asks to switch an active schedule off; long-pressing asks to clear
 * the schedule; toggling stores the on/off key and broadcasts EVENT_SCHEDULE_TIMER_ONOFF. A
 * receiver refreshes single rows when settings are changed or cleared elsewhere, and dismisses the
 * spinner on EVENT_FINISH_WAITSPINNER. The click listeners write the affected row into mScheduleNo
 * under a lock, and the dialogs' Yes handlers read it back.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//--------------------------------------
// Class       : Activity_TimerScheduleList
//--------------------------------------
public class Activity_TimerScheduleList extends AppCompatActivity {

    // メンバー変数定義
    // member variable definitions.
    private Context mContext = null;
    /**
     * Bound to the main looper; every *handler helper below posts through it, so the load thread
     * and the SettingsChanged threads can change views without touching them directly.
     */
    private Handler mHandler = null;

    // ToggleButton
    private ToggleButton[] mTb = null;
    // TimeはTextView
    private TextView[] mTv_time = null;
    // TitleはTextView
    private TextView[] mTv_title = null;
    // MessageはTextView
    private TextView[] mTv_message = null;
    // アイコンはImageView
    private ImageView[] mIv_icon = null;

    /**
     * Row the open dialog acts on. The row click and long-click listeners write it just before
     * showing a dialog, and the dialogs' Yes handlers read it; both sides hold
     * miScheduleNoObjectLock.
     */
    private int mScheduleNo;
    private Object miScheduleNoObjectLock = new Object();

    /**
     * Background thread that runs PrepareScheduleListProc; the thread sets this field back to null
     * when it finishes.
     */
    private Thread mPrepareScheduleThread = null;

    /**
     * Shown when a row whose toggle is on is tapped; Yes switches that schedule off and then opens
     * its settings screen.
     */
    private AlertDialog mTimerOffAlertDialog = null;
    /**
     * Shown on a long press; Yes erases the schedule's stored settings and refreshes its row.
     */
    private AlertDialog mTimerSettingsClearAlertDialog = null;

    /**
     * Text colours for on and off rows, used by ListDisplayChange. They keep these initial values
     * until PrepareScheduleListProc replaces them from the preferences.
     */
    private int mTextColor_On = Color.BLACK;
    private int mTextColor_Off  = Color.GRAY;

    /**
     * Single spinner dialog, shown during the initial load and before opening the settings screen,
     * and dismissed by the load thread or by the EVENT_FINISH_WAITSPINNER broadcast.
     */
    private ProgressFragment mWaitProgressDialog = null;

    /**
     * Registers the receiver, builds both dialogs once, then shows the spinner and starts the load
     * thread. The rows are empty until that thread's posted updates run on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_timerschedulelist);

        mContext = Activity_TimerScheduleList.this;
        mHandler = new Handler(Looper.getMainLooper());

        // The receiver is registered before the load thread starts, so the finish broadcast that
        // thread sends at its end can reach ScheduleSettingEventReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CHANGED");
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CLEARED");
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        // Registered through the library helper; onDestroy removes it with a plain
        // unregisterReceiver call.
        VoiceTimeSignalLib.MyRegisterReceiver(mContext, ScheduleSettingEventReceiver, filter);

        mWaitProgressDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);

        // support ActionBarの設定
        // Set the ActionBar to ActionBar of support
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the Up arrow is
        // only enabled when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String dialogTitle = getResources().getString(R.string.txt_schedule_timeroffdialog_title);
        String dialogMessage = getResources().getString(R.string.txt_schedule_timeroffdialog_message);
        String strYes = getResources().getString(R.string.txt_Yes);
        String strNo = getResources().getString(R.string.txt_No);

        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
        alertDlgBuilder.setTitle(dialogTitle);
        alertDlgBuilder.setMessage(dialogMessage);
        alertDlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // Yes on the "timer off" dialog: stores the schedule as off, broadcasts the change,
        // unchecks the toggle, greys the row, and then opens the settings screen for that
        // schedule.
        alertDlgBuilder.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yesがクリックされた時、タイマーをOFFにする
                SharedPreferences prefs = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                // The index is copied once under the lock, so every step below works on the same
                // row even if a listener writes mScheduleNo again.
                int iScheduleNo;
                synchronized(miScheduleNoObjectLock) {
                    iScheduleNo = mScheduleNo;
                }
                String strKey = "Pref_Schedule_onoff_" + Integer.toString(iScheduleNo);
                // commit() writes synchronously, so the off value is already stored when the
                // broadcast in TimerOnOffChanged goes out.
                prefs.edit().putBoolean(strKey, false).commit();
                TimerOnOffChanged(iScheduleNo, false);
                // setChecked on a checked button fires that row's OnCheckedChangeListener as well,
                // which writes the same key again and updates the icon.
                mTb[iScheduleNo].setChecked(false);
                ListDisplayChange(iScheduleNo, false);
                // 現在のタイマー設定中のものは終了させ、タイマー設定画面を表示する
                CallScheduleSettingActivity(getApplicationContext(), iScheduleNo);
            }
        });

        // No leaves everything unchanged; the dialog is cancelable, so Back or an outside touch
        // behave the same way.
        alertDlgBuilder.setNegativeButton(strNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Noの場合は何もしない
            }
        });

        alertDlgBuilder.setCancelable(true);
        mTimerOffAlertDialog = alertDlgBuilder.create();

        dialogTitle = getResources().getString(R.string.txt_schedule_timersettingscleardialog_title);
        dialogMessage = getResources().getString(R.string.txt_schedule_timersettingscleardialog_message);

        alertDlgBuilder = new AlertDialog.Builder(this);
        alertDlgBuilder.setTitle(dialogTitle);
        alertDlgBuilder.setMessage(dialogMessage);
        alertDlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // Yes on the "clear settings" dialog: erases the stored settings through the library,
        // forces the on/off key to false, broadcasts it, and then redraws the row from the
        // now-cleared preferences.
        alertDlgBuilder.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yesがクリックされた時、タイマー設定をクリアする

                int fiScheduleNo;
                synchronized(miScheduleNoObjectLock) {
                    fiScheduleNo = mScheduleNo;
                }
                // Maps the schedule number to a row index clamped to 0–9 (see
                // getTableNoFromScheduleNo). The two numbers are equal for schedules 0 to 9.
                int iTableNumber = getTableNoFromScheduleNo(fiScheduleNo);

                // タイマー設定をクリアする
                VoiceTimeSignalLib.ClearTimerSettingsPreference(mContext, fiScheduleNo);
                SharedPreferences prefs = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                String strKey = "Pref_Schedule_onoff_" + Integer.toString(fiScheduleNo);
                prefs.edit().putBoolean(strKey, false).commit();
                TimerOnOffChanged(fiScheduleNo, false);
                // Posted through mHandler, so the toggle change runs after this click handler
                // returns.
                ToggleButtonCheckedHandler(mTb[iTableNumber], false);
                ListDisplayChange(iTableNumber, false);
                // Final copy so the anonymous Runnable below can capture the context.
                final Context fcontext = mContext;
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SettingsChanged(fcontext, "Pref_Schedule_type_", fiScheduleNo);
                        SettingsChanged(fcontext, "Pref_Schedule_mon_", fiScheduleNo);
                    }
                })).start();
            }
        });
        alertDlgBuilder.setNegativeButton(strNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Noの場合は何もしない
            }
        });
        alertDlgBuilder.setCancelable(true);
        mTimerSettingsClearAlertDialog = alertDlgBuilder.create();

        // The spinner is shown before the load thread starts, so it is visible for the whole time
        // the preferences are being read.
        VoiceTimeSignalLib.ShowSpinnerDialog(Activity_TimerScheduleList.this, mWaitProgressDialog);

        // The load thread fills the rows, dismisses the spinner itself and also broadcasts
        // EVENT_FINISH_WAITSPINNER, which makes the receiver dismiss it a second time on the main
        // thread.
        mPrepareScheduleThread = (new Thread(new Runnable() {
            @Override
            public void run() {
                PrepareScheduleListProc(mContext);
                // 画面処理が終わったところでスピナーダイアログを終了させる
                VoiceTimeSignalLib.DismissSpinnerDialog(mWaitProgressDialog);
                SendFinishWaitSpinnerIntent();
                if( mPrepareScheduleThread != null){
                    mPrepareScheduleThread.interrupt();
                    mPrepareScheduleThread = null;
                }
            }
        }));

        // A non-daemon thread, so it is not stopped just because it is the last thread still
        // running in the process.
        mPrepareScheduleThread.setDaemon(false);
        mPrepareScheduleThread.start();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate. Without it the receiver would outlive this
        // activity and keep changing its views.
        unregisterReceiver(ScheduleSettingEventReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // While the spinner is still up, the library wait helper is called before the activity
        // pauses.
        if ((mWaitProgressDialog != null) && mWaitProgressDialog.isShowing()) {
            VoiceTimeSignalLib.WaitForAWhileForWaitDialog();
        }
        super.onPause();
    }

    // 推されたメニュー項目を知るための呼び出し関数
    // Calling function for know the menu item.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for Home, which marks the event as handled; every other item is passed
        // to the superclass.
        boolean bRetunValue = false;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // アプリアイコン or [←]の時、この画面を閉じる
                Activity_TimerScheduleList.this.finish();
                bRetunValue = true;
                break;
            }
            default: {
                // アプリアイコン or [←]：[戻る]キー以外の時
                bRetunValue = super.onOptionsItemSelected(item);
                break;
            }
        }

        return bRetunValue;
    }

    //--------------------------------------
    // PrepareScheduleListProc()
    //--------------------------------------
    // スケジュールを表すToggleButtonを準備する
    // 各ボタンに対応する表示内容はデータをもとに表示する
    private void PrepareScheduleListProc(Context context) {
        // スケジュール１０件分のリスト
        List<TimerSchedulesTable>timerSchedulesTableList = new ArrayList<>();

        // プリファレンスからtbSchedule_?の状態などを復元する
        SharedPreferences prefs = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

        // 音声エンジンの取得
        int iVoiceEngine = prefs.getInt("Pref_VoiceEngine", 0);

        // スケジュールリストの文字色COLOR_CODE
        String strOnColorCode = prefs.getString("Pref_ColorCode_TimerScheduleList_On", VoiceTimeSignalLib.GetDefaultOnColorString(context));
        // The Off colour falls back to a fixed colour string, while the On colour falls back to a
        // string supplied by the library.
        String strOffColorCode = prefs.getString("Pref_ColorCode_TimerScheduleList_Off", "#FF888888");

        // ON/OFF時の文字色
        mTextColor_On = VoiceTimeSignalLib.ConvertColorStringToCode(strOnColorCode, VoiceTimeSignalLib.GetDefaultOnColorCode(context));
        // Color.GRAY is passed as the second argument here, the same colour the field starts with.
        mTextColor_Off = VoiceTimeSignalLib.ConvertColorStringToCode(strOffColorCode, Color.GRAY);

        timerSchedulesTableList.clear(); // TimerSchedulesTableのArrayListをクリア

        // Reads ten schedules. The loop index is both the preference key suffix and the row
        // position used for every view array below.
        for (int i = 0; i < 10; i++) {
            TimerSchedulesTable timerSchedulesTable = new TimerSchedulesTable(); // メモリ確保
            // id records the schedule index, which is equal to the position in the list.
            timerSchedulesTable.id = i;
            String strScheduleNumber = Integer.toString(i);

            // タイマーの有効化フラグ
            timerSchedulesTable.bOnOff = prefs.getBoolean("Pref_Schedule_onoff_" + strScheduleNumber, false);

            // タイマータイプ
            timerSchedulesTable.iScheduleType = prefs.getInt("Pref_Schedule_type_" + strScheduleNumber, -1);

            // 設定された時間hour / minute
            timerSchedulesTable.iHour = prefs.getInt("Pref_Schedule_hour_" + strScheduleNumber, 0);
            // Missing hour and minute keys read as 0, so an unset schedule shows "00:00 - ".
            timerSchedulesTable.iMinute = prefs.getInt("Pref_Schedule_minute_" + strScheduleNumber, 0);

            // 対応する曜日にTrueが設定されている（SUN(Sunday)-MON(Monday)-TUE(Tuesday)-WED(WednesDay)-THU(Thursday)-FRI(Friday)-SAT(Saturday)）
            timerSchedulesTable.bMon = prefs.getBoolean("Pref_Schedule_mon_" + strScheduleNumber, false);
            timerSchedulesTable.bTue = prefs.getBoolean("Pref_Schedule_tue_" + strScheduleNumber, false);
            timerSchedulesTable.bWed = prefs.getBoolean("Pref_Schedule_wed_" + strScheduleNumber, false);
            timerSchedulesTable.bThu = prefs.getBoolean("Pref_Schedule_thu_" + strScheduleNumber, false);
            timerSchedulesTable.bFri = prefs.getBoolean("Pref_Schedule_fri_" + strScheduleNumber, false);
            timerSchedulesTable.bSat = prefs.getBoolean("Pref_Schedule_sat_" + strScheduleNumber, false);
            timerSchedulesTable.bSun = prefs.getBoolean("Pref_Schedule_sun_" + strScheduleNumber, false);

            // 祝日の条件
            timerSchedulesTable.bHoliday = prefs.getBoolean("Pref_Schedule_holiday_" + strScheduleNumber, false);
            // 祝日でない日の条件
            timerSchedulesTable.bExHoliday = prefs.getBoolean("Pref_Schedule_exholiday_" + strScheduleNumber, false);
            // 祝日ではないのチェックがあるなら、祝日指定のチェックは外す
            if (timerSchedulesTable.bHoliday && timerSchedulesTable.bExHoliday){
                // When both holiday flags are set, "except holidays" wins. The cleared flag is
                // committed back so that the stored pair matches what the row shows.
                timerSchedulesTable.bHoliday = false;
                prefs.edit().putBoolean("Pref_Schedule_holiday_" + strScheduleNumber, timerSchedulesTable.bHoliday).commit();
            }

            // 時報種別が声の目覚ましタイマーの場合に利用されている変数
            // 声の目覚ましタイマーの読み上げ声の選択値
            timerSchedulesTable.iVoiceTimerSound = prefs.getInt("Pref_Schedule_VoiceTimer_Sound_" + strScheduleNumber, -1);

            // 予定表題設定フラグ / 予定表題文字列
            timerSchedulesTable.bEnableScheduleName = prefs.getBoolean("Pref_Schedule_Enable_Name_" + strScheduleNumber, false);
            // The per-index default name is used only when no name key has been stored yet.
            String strDefaultScheduleName = VoiceTimeSignalLib.GetDefaultScheduleName(context, i);
            timerSchedulesTable.strScheduleName = prefs.getString("Pref_Schedule_ScheuldeName_" + strScheduleNumber, strDefaultScheduleName);

            // TimerSchedulesTableListに登録
            timerSchedulesTableList.add(timerSchedulesTable);
        }

        // Each view array has exactly ten slots, and slot i belongs to schedule i.
        // getScheduleNoFromToggleButton and the listeners depend on this order.
        mTb = new ToggleButton[10]; // メモリ確保

        // ToggleButtonリソースと変数を関連付け
        mTb[0] = (ToggleButton) findViewById(R.id.tb_schedule_0);
        mTb[1] = (ToggleButton) findViewById(R.id.tb_schedule_1);
        mTb[2] = (ToggleButton) findViewById(R.id.tb_schedule_2);
        mTb[3] = (ToggleButton) findViewById(R.id.tb_schedule_3);
        mTb[4] = (ToggleButton) findViewById(R.id.tb_schedule_4);
        mTb[5] = (ToggleButton) findViewById(R.id.tb_schedule_5);
        mTb[6] = (ToggleButton) findViewById(R.id.tb_schedule_6);
        mTb[7] = (ToggleButton) findViewById(R.id.tb_schedule_7);
        mTb[8] = (ToggleButton) findViewById(R.id.tb_schedule_8);
        mTb[9] = (ToggleButton) findViewById(R.id.tb_schedule_9);

        mTv_time = new TextView[10];  // メモリ確保
        // Time TextViewリソースと変数を関連付け
        mTv_time[0] = (TextView) findViewById(R.id.tv_schedule_0_time);
        mTv_time[1] = (TextView) findViewById(R.id.tv_schedule_1_time);
        mTv_time[2] = (TextView) findViewById(R.id.tv_schedule_2_time);
        mTv_time[3] = (TextView) findViewById(R.id.tv_schedule_3_time);
        mTv_time[4] = (TextView) findViewById(R.id.tv_schedule_4_time);
        mTv_time[5] = (TextView) findViewById(R.id.tv_schedule_5_time);
        mTv_time[6] = (TextView) findViewById(R.id.tv_schedule_6_time);
        mTv_time[7] = (TextView) findViewById(R.id.tv_schedule_7_time);
        mTv_time[8] = (TextView) findViewById(R.id.tv_schedule_8_time);
        mTv_time[9] = (TextView) findViewById(R.id.tv_schedule_9_time);

        mTv_title = new TextView[10];  // メモリ確保
        // Title TextViewリソースと変数を関連付け
        mTv_title[0] = (TextView) findViewById(R.id.tv_schedule_0_title);
        mTv_title[1] = (TextView) findViewById(R.id.tv_schedule_1_title);
        mTv_title[2] = (TextView) findViewById(R.id.tv_schedule_2_title);
        mTv_title[3] = (TextView) findViewById(R.id.tv_schedule_3_title);
        mTv_title[4] = (TextView) findViewById(R.id.tv_schedule_4_title);
        mTv_title[5] = (TextView) findViewById(R.id.tv_schedule_5_title);
        mTv_title[6] = (TextView) findViewById(R.id.tv_schedule_6_title);
        mTv_title[7] = (TextView) findViewById(R.id.tv_schedule_7_title);
        mTv_title[8] = (TextView) findViewById(R.id.tv_schedule_8_title);
        mTv_title[9] = (TextView) findViewById(R.id.tv_schedule_9_title);

        mTv_message = new TextView[10];  // メモリ確保
        // Message TextViewリソースと変数を関連付け
        mTv_message[0] = (TextView) findViewById(R.id.tv_schedule_0_message);
        mTv_message[1] = (TextView) findViewById(R.id.tv_schedule_1_message);
        mTv_message[2] = (TextView) findViewById(R.id.tv_schedule_2_message);
        mTv_message[3] = (TextView) findViewById(R.id.tv_schedule_3_message);
        mTv_message[4] = (TextView) findViewById(R.id.tv_schedule_4_message);
        mTv_message[5] = (TextView) findViewById(R.id.tv_schedule_5_message);
        mTv_message[6] = (TextView) findViewById(R.id.tv_schedule_6_message);
        mTv_message[7] = (TextView) findViewById(R.id.tv_schedule_7_message);
        mTv_message[8] = (TextView) findViewById(R.id.tv_schedule_8_message);
        mTv_message[9] = (TextView) findViewById(R.id.tv_schedule_9_message);

        mIv_icon = new ImageView[10];  // メモリ確保
        // ImageView リソースと変数を関連付け
        mIv_icon[0] = (ImageView) findViewById(R.id.iv_schedule_0_icon);
        mIv_icon[1] = (ImageView) findViewById(R.id.iv_schedule_1_icon);
        mIv_icon[2] = (ImageView) findViewById(R.id.iv_schedule_2_icon);
        mIv_icon[3] = (ImageView) findViewById(R.id.iv_schedule_3_icon);
        mIv_icon[4] = (ImageView) findViewById(R.id.iv_schedule_4_icon);
        mIv_icon[5] = (ImageView) findViewById(R.id.iv_schedule_5_icon);
        mIv_icon[6] = (ImageView) findViewById(R.id.iv_schedule_6_icon);
        mIv_icon[7] = (ImageView) findViewById(R.id.iv_schedule_7_icon);
        mIv_icon[8] = (ImageView) findViewById(R.id.iv_schedule_8_icon);
        mIv_icon[9] = (ImageView) findViewById(R.id.iv_schedule_9_icon);

        // ToggleButtonに対してデータを適用
        for (int i = 0; i < timerSchedulesTableList.size(); i++) {
            TimerSchedulesTable timerSchedulesTable = timerSchedulesTableList.get(i);
            ToggleButton toggleButton = mTb[i];
            // 保持しているデータの中から要素種別が設定されていないものはOFFにし、ボタン非活性とする
            if ((timerSchedulesTable.iScheduleType == -1) ||
                    ((timerSchedulesTable.iScheduleType == 1)
                    && (timerSchedulesTable.iVoiceTimerSound == -1))) {
                // 要素種の設定がない場合、つまり「スケジュールなし」にあたる場合はOFFとし、使用不可にする
                timerSchedulesTable.bOnOff = false;
                // Rebuilt here because the loop variable from the first loop is out of scope.
                String strScheduleNumber = Integer.toString(i);
                prefs.edit().putBoolean("Pref_Schedule_onoff_" + strScheduleNumber, timerSchedulesTable.bOnOff).commit();
                // These helpers only post to mHandler; the actual view changes run later on the
                // main thread.
                ToggleButtonCheckedHandler(toggleButton, false);
                ToggleButtonEnabledHandler(toggleButton, false);
                ListDisplayChange(i, false);
            } else {
                ToggleButtonCheckedHandler(toggleButton, timerSchedulesTable.bOnOff);
                ToggleButtonEnabledHandler(toggleButton, true);
            }

            // 時刻のセット
            String strTimeValue = GetScheduleTime(this, timerSchedulesTable.iHour, timerSchedulesTable.iMinute);
            TextViewSetTexthandler(mTv_time[i], strTimeValue);
            // タイトルのセット
            String strTitleValue = GetScheduleTitle(this, timerSchedulesTable.iScheduleType, timerSchedulesTable.iVoiceTimerSound, iVoiceEngine, timerSchedulesTable.bEnableScheduleName, timerSchedulesTable.strScheduleName);
            TextViewSetTexthandler(mTv_title[i], strTitleValue);
            // 曜日・祝日の説明のセット
            String strMessageValue = VoiceTimeSignalLib.GetScheduleMessage(getApplicationContext(), timerSchedulesTable.bMon, timerSchedulesTable.bTue, timerSchedulesTable.bWed, timerSchedulesTable.bThu, timerSchedulesTable.bFri, timerSchedulesTable.bSat, timerSchedulesTable.bSun, timerSchedulesTable.bHoliday, timerSchedulesTable.bExHoliday, null, null);
            TextViewSetTexthandler(mTv_message[i], strMessageValue);

            // The icon depends on both the type and the possibly forced on/off value.
            int iIconResourceId = GetScheduleIcon(this, timerSchedulesTable.iScheduleType, timerSchedulesTable.bOnOff);
            ImageViewSetImagehandler(mIv_icon[i], iIconResourceId);
        }

        // The row layouts are the click targets. They are looked up here because they are only
        // needed for attaching listeners.
        LinearLayout[] ll = new LinearLayout[10];
        ll[0] = (LinearLayout) findViewById(R.id.ll_schedule_0);
        ll[1] = (LinearLayout) findViewById(R.id.ll_schedule_1);
        ll[2] = (LinearLayout) findViewById(R.id.ll_schedule_2);
        ll[3] = (LinearLayout) findViewById(R.id.ll_schedule_3);
        ll[4] = (LinearLayout) findViewById(R.id.ll_schedule_4);
        ll[5] = (LinearLayout) findViewById(R.id.ll_schedule_5);
        ll[6] = (LinearLayout) findViewById(R.id.ll_schedule_6);
        ll[7] = (LinearLayout) findViewById(R.id.ll_schedule_7);
        ll[8] = (LinearLayout) findViewById(R.id.ll_schedule_8);
        ll[9] = (LinearLayout) findViewById(R.id.ll_schedule_9);

        // Second pass: sets each row's text colour and attaches the tap, long-press and toggle
        // listeners.
        for (int i = 0; i < timerSchedulesTableList.size(); i++) {
            // リストの文字色を設定
            ListDisplayChange(i, timerSchedulesTableList.get(i).bOnOff);
            // Final copy of the loop index for the anonymous listeners; it is both the row index
            // and the schedule number.
            final int fiTableNumber = i;

            ll[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the toggle's current state, not the loaded table. An active row asks
                    // first, through the off dialog; an inactive row opens its settings screen
                    // directly.
                    if (mTb[fiTableNumber].isChecked()) {
                        // リストのタッチでONの場合、ダイアログボックス表示
                        synchronized(miScheduleNoObjectLock) {
                            mScheduleNo = fiTableNumber;
                        }
                        mTimerOffAlertDialog.show(); // YesorNo Dialog
                    } else {
                        // リストのタッチでOFFの場合、選択した予定の設定画面を表示
                        CallScheduleSettingActivity(getApplicationContext(), fiTableNumber);
                    }
                }
            });

            // Returning true consumes the long press, so the tap handler does not also run for the
            // same touch.
            ll[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    synchronized(miScheduleNoObjectLock){
                        mScheduleNo = fiTableNumber;
                    }
                    mTimerSettingsClearAlertDialog.show(); // YesorNo Dialog
                    return true;
                }
            });

            //　リストのToggleButtonに対してのコントロールの定義
            mTb[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
                    // Finds the schedule by comparing the button against mTb; the result is -1
                    // when no slot matches.
                    int iScheduleNo = getScheduleNoFromToggleButton(toggleButton);

                    SharedPreferences prefs = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                    int iElementType = prefs.getInt("Pref_Schedule_type_" + Integer.toString(iScheduleNo), -1);
                    int iVoiceTimerSound = prefs.getInt("Pref_Schedule_VoiceTimer_Sound_" + Integer.toString(iScheduleNo), -1);

                    // Switching on an unconfigured schedule shows a toast and stores off instead;
                    // switching off needs no check.
                    if( isChecked ) {
                        if (iElementType == -1) {
                            // 要素種の設定なし場合、つまり「スケジュールなし」にあたる場合はOFFとする
                            Toast.makeText(mContext, R.string.msg_schedule_doesnt_set_type, Toast.LENGTH_LONG).show();
                            isChecked = false;
                        }else if( (iElementType == 1) && (iVoiceTimerSound == -1) ) {
                            // 声の目覚ましの設定なし場合、つまり「音源設定されていない」にあたる場合はOFFとする
                            Toast.makeText(mContext, R.string.msg_schedule_doesnt_set_sound, Toast.LENGTH_LONG).show();
                            isChecked = false;
                        }
                    }

                    // リストのtoggleButton変更時の処理
                    String strKey = "Pref_Schedule_onoff_" + Integer.toString(iScheduleNo);
                    // The (possibly forced) state is committed before the broadcast, so the stored
                    // value and the broadcast value always agree.
                    prefs.edit().putBoolean(strKey, isChecked).commit();
                    TimerOnOffChanged(iScheduleNo, isChecked);

                    // Computed from the type read above, so the icon pair follows the schedule's
                    // current type.
                    int iIconResourceId = GetScheduleIcon(getApplicationContext(), iElementType, isChecked);
                    ImageView viewIcon = mIv_icon[iScheduleNo];
                    // UIスレッド以外から画面内容変更
                    ImageViewSetImagehandler(viewIcon, iIconResourceId);
                    // リストの文字色を設定
                    ListDisplayChange(iScheduleNo, isChecked);
                }
            });
        }
    }

    //--------------------------------------
    // getTableNoFromScheduleNo
    //--------------------------------------
    private int getTableNoFromScheduleNo(int iScheduleNo) {
        // The number is folded into 0–9 and then clamped. Example: 13 gives 3, and -3 % 10 is -3
        // in Java, which is clamped to 0.
        int iTableNumber = iScheduleNo % 10;
        if( iTableNumber < 0 ){
            iTableNumber = 0;
        }else if( 9 < iTableNumber ){
            iTableNumber = 9;
        }
        return iTableNumber;
    }

    //--------------------------------------
    // ListDisplayChange()
    //--------------------------------------
    private void ListDisplayChange(int iTableNumber, boolean bFlag) {
        // All three text views in the row get the same colour; the icon is changed separately by
        // the callers.
        if (bFlag) {
            // ONのリストはON時の文字色にする
            TextViewSetTextColorhandler(mTv_time[iTableNumber], mTextColor_On);
            TextViewSetTextColorhandler(mTv_title[iTableNumber], mTextColor_On);
            TextViewSetTextColorhandler(mTv_message[iTableNumber], mTextColor_On);
        } else {
            // OFFのリストはOFF時の文字色にする
            TextViewSetTextColorhandler(mTv_time[iTableNumber], mTextColor_Off);
            TextViewSetTextColorhandler(mTv_title[iTableNumber], mTextColor_Off);
            TextViewSetTextColorhandler(mTv_message[iTableNumber], mTextColor_Off);
        }
    }

    //--------------------------------------
    // CallScheduleSettingActivity()
    //--------------------------------------
    private void CallScheduleSettingActivity(Context context, int iScheduleNo) {
        // Shown before the settings activity starts; this screen's receiver dismisses it when
        // EVENT_FINISH_WAITSPINNER arrives.
        VoiceTimeSignalLib.ShowSpinnerDialog(Activity_TimerScheduleList.this, mWaitProgressDialog);
        Intent cIntent = new Intent(context, Activity_TimerScheduleSettings.class);
        // The settings screen receives the schedule index under the same extra name used by the
        // broadcasts.
        cIntent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
        startActivity(cIntent);
    }

    //--------------------------------------
    // TimerOnOffChanged()
    //--------------------------------------
    private void TimerOnOffChanged(int _scheduleNo, boolean _timerOnOffFlag) {
        // タイマースケジュールのON又はOFFの状態が変化した旨、ブロードキャストで通知する
        Intent cIntent = new Intent();
        // package は必ずつける
        cIntent.setPackage(getPackageName());
        // setPackage limits delivery to receivers in this app's own package.
        cIntent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULE_TIMER_ONOFF");
        cIntent.putExtra("PARAM_SCHEDULE_NO", _scheduleNo);
        cIntent.putExtra("PARAM_SCHEDULE_STATE", _timerOnOffFlag);

        sendBroadcast(cIntent);
    }

    //--------------------------------------
    // getScheduleNoFromToggleButton()
    //--------------------------------------
    private int getScheduleNoFromToggleButton(CompoundButton toggleButton) {
        // -1 is returned when the button is not one of the ten in mTb; the comparison is by object
        // identity.
        int iScheduleNo = -1;

        for (int i = 0; i < 10; i++) {
            if (mTb[i] == toggleButton) {
                // 見つかった。
                iScheduleNo = i;
                break;
            }
        }

        return iScheduleNo;
    }

    //--------------------------------------
    // GetScheduleTime()
    //--------------------------------------
    static String GetScheduleTime(Context context, int iHour, int iMinute) {
        // Locale.US keeps the digits ASCII and the format fixed whatever the device locale; the
        // context argument is not used.
        return String.format(Locale.US, "%02d:%02d - ", iHour, iMinute);
    }

    //--------------------------------------
    // GetScheduleTitle()
    //--------------------------------------
    static String GetScheduleTitle(Context context, int iElementType, int iVoiceTimerSound, int iVoiceEngine, boolean bEnableScheduleName, String strScheduleName) {
        // タイトル「スケジュールの種別」を表示する
        String strTitle = "";
        boolean fDefaultScheduleName = true;
        // The custom name wins only when it is enabled and not blank after trimming; for example,
        // a name of "  " falls back to the type title.
        if ( bEnableScheduleName && !strScheduleName.trim().equalsIgnoreCase("") ) {
            // スケジュール表題を設定し、かつ文字列がある時、その文字列を表示する
            strTitle = strScheduleName;
            fDefaultScheduleName = false;
        }
        if (fDefaultScheduleName) {
            // Each pair of types 2/3, 4/5, 6/7 and 8/9 shares one title, and only the icon tells
            // the two apart. Any other value, including -1, shows the "no schedule" text.
            switch (iElementType) {
                case 1: {
                    // 声の目覚まし時計文字列を表示する
                    strTitle = VoiceTimeSignalLib.getVoiceTimerSoundName(context, iVoiceTimerSound, iVoiceEngine);
                    // An empty sound name from the library is replaced by the "no sound" text, so
                    // the title is never blank.
                    if( strTitle.equalsIgnoreCase("") ) {
                        strTitle = context.getString(R.string.txt_schedule_VoiceTimer_No_Sound);
                    }
                    break;
                }
                case 2: {
                    strTitle = context.getString(R.string.txt_Title_VoiceTimeSignal); // 時報ON
                    break;
                }
                case 3: {
                    strTitle = context.getString(R.string.txt_Title_VoiceTimeSignal); // 時報OFF
                    break;
                }
                case 4: {
                    strTitle = context.getString(R.string.txt_Title_SpeakTimeAtScreenOn); // スクリーンON時の時刻読み上げON
                    break;
                }
                case 5: {
                    strTitle = context.getString(R.string.txt_Title_SpeakTimeAtScreenOn); // スクリーンON時の時刻読み上げOFF
                    break;
                }
                case 6: {
                    strTitle = context.getString(R.string.txt_Title_SpeakTimeByMediaButton); // メディアボタンでの時刻読み上げON
                    break;
                }
                case 7: {
                    strTitle = context.getString(R.string.txt_Title_SpeakTimeByMediaButton); // メディアボタンでの時刻読み上げOFF
                    break;
                }
                case 8: {
                    strTitle = context.getString(R.string.txt_Title_SpeakTimeByDeviceShake); // シェイクでの時刻読み上げON
                    break;
                }
                case 9: {
                    strTitle = context.getString(R.string.txt_Title_SpeakTimeByDeviceShake); // シェイクでの時刻読み上げOFF
                    break;
                }
                case 26: {
                    // 音声エンジンをアプリ内蔵ボイスに切り替える
                    strTitle = context.getString(R.string.txt_schedule_C_VoiceEngine_Title_AppBuiltinVoice);
                    break;
                }
                case 27: {
                    // 音声エンジンをOSのTTSエンジンに切り替える
                    strTitle = context.getString(R.string.txt_schedule_C_VoiceEngine_Title_OsTTSEngine);
                    break;
                }
                default: {
                    // no type selected
                    strTitle = context.getString(R.string.txt_schedule_noschedule);
                    break;
                }
            }
        }

        return strTitle;
    }

    //--------------------------------------
    // SettingsChanged()
    //--------------------------------------
    private void SettingsChanged(Context context, String _settingsKey, int _scheduleNo) {
        // Out-of-range numbers return without changes; the number is then used directly as the row
        // index.
        if (_scheduleNo < 0 || 10 < _scheduleNo) {
            return;
        }

        // 変更されたスケジュール番号の画面上の位置
        int iTableNumber = _scheduleNo;
        // 変更内容にあわせて、ToggleButtonと各ラベルの書き替え等を実施する
        // Label文字、説明文に設定値を反映する
        TextView viewTime = mTv_time[iTableNumber];
        TextView viewTitle = mTv_title[iTableNumber];
        TextView viewMessage = mTv_message[iTableNumber];
        ImageView viewIcon = mIv_icon[iTableNumber];
        ToggleButton toggleButton = mTb[iTableNumber];
        String strScheduleNumber = Integer.toString(_scheduleNo);

        // Reads through the context passed in, which is the activity context from the dialog or
        // the receiver's context.
        SharedPreferences prefs = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // 音声エンジンの取得
        int iVoiceEngine = prefs.getInt("Pref_VoiceEngine", 0);

        // Keys are compared ignoring case. These keys trigger a redraw of the time, title, icon
        // and enabled state; the mon key redraws the day message, the onoff key redraws the toggle
        // and colours, and any other key changes nothing.
        if (_settingsKey.equalsIgnoreCase("Pref_Schedule_type_") ||
                _settingsKey.equalsIgnoreCase("Pref_Schedule_hour_") ||
                _settingsKey.equalsIgnoreCase("Pref_Schedule_Enable_Name_") ||
                _settingsKey.equalsIgnoreCase("Pref_Schedule_ScheuldeName_") ||
                _settingsKey.equalsIgnoreCase("Pref_Schedule_VoiceTimer_Sound_")) {
            // スケジュールの種別、スケジュールの表題、声の目覚まし時計の音種ID、スケジュールの時・分の設定のいずれかの変更があった場合はリスト画面にも反映すべき要素なので画面更新を行う

            int iScheduleType = prefs.getInt("Pref_Schedule_type_" + strScheduleNumber, -1);
            int iHour = prefs.getInt("Pref_Schedule_hour_" + strScheduleNumber, 0);
            int iMinute = prefs.getInt("Pref_Schedule_minute_" + strScheduleNumber, 0);
            int iVoiceTimerSound = prefs.getInt("Pref_Schedule_VoiceTimer_Sound_" + strScheduleNumber, -1);
            boolean bEnableScheduleName = prefs.getBoolean("Pref_Schedule_Enable_Name_" + strScheduleNumber, false);
            String strDefaultScheduleName = VoiceTimeSignalLib.GetDefaultScheduleName(context, _scheduleNo);
            String strScheduleName = prefs.getString("Pref_Schedule_ScheuldeName_" + strScheduleNumber, strDefaultScheduleName);

            TextViewSetTexthandler(viewTime, GetScheduleTime(context, iHour, iMinute)); // タイム表記の変更
            String strTitle = GetScheduleTitle(context, iScheduleType, iVoiceTimerSound, iVoiceEngine, bEnableScheduleName, strScheduleName); // アラーム・時報等タイトル文字表記文字列の取得
            TextViewSetTexthandler(viewTitle, strTitle); // タイトル表記の変更

            // UIスレッド以外から画面内容変更
            boolean bOnOff = prefs.getBoolean("Pref_Schedule_onoff_" + strScheduleNumber, false);
            // The icon is chosen from the stored on/off value as it was read before the check
            // below runs.
            int iResourceId = GetScheduleIcon(context, iScheduleType, bOnOff);
            ImageViewSetImagehandler(viewIcon, iResourceId);

            // Same disabling rule as the initial load. An unconfigured schedule is forced off,
            // committed, greyed and disabled.
            if ((iScheduleType == -1) ||
                    ((iScheduleType == 1) && (iVoiceTimerSound == -1))) {
                // 要素種の設定がない場合、つまり「スケジュールなし」にあたる場合はOFFとし、使用不可にする
                bOnOff = false;
                prefs.edit().putBoolean("Pref_Schedule_onoff_" + strScheduleNumber, bOnOff).commit();
                ToggleButtonCheckedHandler(toggleButton, bOnOff);
                ToggleButtonEnabledHandler(toggleButton, false);
                // リストの文字色を設定
                ListDisplayChange(iTableNumber, bOnOff);
            } else {
                // 機能するスケジュールとして設定した場合、有効化
                ToggleButtonEnabledHandler(toggleButton, true);
            }

        } else if (_settingsKey.equalsIgnoreCase("Pref_Schedule_mon_")) {
            // スケジュールの曜日の設定のいずれかの変更があった場合はリスト画面にも反映すべき要素なので画面更新を行う
            boolean bMon = prefs.getBoolean("Pref_Schedule_mon_" + strScheduleNumber, false);
            boolean bTue = prefs.getBoolean("Pref_Schedule_tue_" + strScheduleNumber, false);
            boolean bWed = prefs.getBoolean("Pref_Schedule_wed_" + strScheduleNumber, false);
            boolean bThu = prefs.getBoolean("Pref_Schedule_thu_" + strScheduleNumber, false);
            boolean bFri = prefs.getBoolean("Pref_Schedule_fri_" + strScheduleNumber, false);
            boolean bSat = prefs.getBoolean("Pref_Schedule_sat_" + strScheduleNumber, false);
            boolean bSun = prefs.getBoolean("Pref_Schedule_sun_" + strScheduleNumber, false);
            boolean bHoliday = prefs.getBoolean("Pref_Schedule_holiday_" + strScheduleNumber, false);
            // 祝日でない日の条件
            boolean bExHoliday = prefs.getBoolean("Pref_Schedule_exholiday_" + strScheduleNumber, false);
            // 祝日ではないのチェックがあるなら、祝日指定のチェックは外す
            if( bHoliday && bExHoliday ){
                bHoliday = false;
                prefs.edit().putBoolean("Pref_Schedule_holiday_" + strScheduleNumber, bHoliday).commit();
            }

            String strMessage = VoiceTimeSignalLib.GetScheduleMessage(context, bMon, bTue, bWed, bThu, bFri, bSat, bSun, bHoliday, bExHoliday, null, null); // 日毎の設定説明文字列の取得
            TextViewSetTexthandler(viewMessage, strMessage); // 日毎の設定説明表記の変更
        } else if (_settingsKey.equalsIgnoreCase("Pref_Schedule_onoff_")) {
            // Syncs the toggle with a state stored elsewhere. setChecked fires the row's listener
            // too, so the same value is written and broadcast again.
            boolean bOnOff = prefs.getBoolean("Pref_Schedule_onoff_" + strScheduleNumber, false);
            ToggleButtonCheckedHandler(toggleButton, bOnOff); // ToggleButtonの状態の変更

            // アイコン画像の変更　iScheduleTypeに依存
            int iScheduleType = prefs.getInt("Pref_Schedule_type_" + strScheduleNumber, -1);
            // Rereads the type because the icon pair depends on it.
            int iResourceId = GetScheduleIcon(context, iScheduleType, bOnOff);
            ImageViewSetImagehandler(viewIcon, iResourceId);

            // リストの文字色を設定
            ListDisplayChange(iTableNumber, bOnOff);
        }
    }

    // UIスレッド以外から画面内容変更
    private void ToggleButtonCheckedHandler(final ToggleButton ftb, final boolean fbFlag) {
        // The Runnable always runs later on the main thread, even when the caller is already on
        // it, so updates happen in the order they were posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ftb.setChecked(fbFlag);
            }
        });
    }

    // UIスレッド以外から画面内容変更
    private void ToggleButtonEnabledHandler(final ToggleButton ftb, final boolean fbFlag) {
        // Enabled state is posted the same way; a disabled toggle ignores taps but can still be
        // changed by setChecked.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ftb.setEnabled(fbFlag);
            }
        });
    }

    // UIスレッド以外から画面内容変更
    private void TextViewSetTexthandler(final TextView ftv, final String fstrText) {
        // The text is captured as a final value, so the posted Runnable shows the string as it was
        // at the time of posting.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ftv.setText(fstrText);
            }
        });
    }

    // UIスレッド以外から画面内容変更
    private void ImageViewSetImagehandler(final ImageView fiv, final int fiResourceId) {
        // Takes a drawable resource id, as returned by GetScheduleIcon.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                fiv.setImageResource(fiResourceId);
            }
        });
    }

    // UIスレッド以外から画面内容変更
    private void TextViewSetTextColorhandler(final TextView ftv, final int fcolor) {
        // The colour is an ARGB int, such as mTextColor_On or mTextColor_Off.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ftv.setTextColor(fcolor);
            }
        });
    }

    //--------------------------------------
    // SendFinishWaitSpinnerIntent()
    //--------------------------------------
    // スピナーダイアログの終了を送信する
    private void SendFinishWaitSpinnerIntent() {
        // スピナーダイアログの終了を通知
        Intent cIntent = new Intent();
        // package は必ずつける
        cIntent.setPackage(getPackageName());
        // Delivered within this app's package; this activity's receiver dismisses the spinner when
        // it receives it.
        cIntent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        sendBroadcast(cIntent);
    }

    //--------------------------------------
    // GetScheduleIcon()
    //--------------------------------------
    static int GetScheduleIcon(Context context, int iScheduleType, boolean bOnOff) {
        // Unknown types, including -1, keep the "none" icon. Types 2, 4, 6 and 8 share one icon
        // pair, and 3, 5, 7 and 9 share another.
        int iResourceId = R.drawable.ic_list_icon_none;

        // スケジュール種別とON/OFF状態に応じたアイコンを選ぶ
        switch (iScheduleType) {
            case 1: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_voicetimer_enable : R.drawable.ic_schedule_voicetimer_disable;
                break;
            }
            case 2: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_on_enable : R.drawable.ic_schedule_on_disable;
                break;
            }
            case 3: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_off_enable : R.drawable.ic_schedule_off_disable;
                break;
            }
            case 4: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_on_enable : R.drawable.ic_schedule_on_disable;
                break;
            }
            case 5: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_off_enable : R.drawable.ic_schedule_off_disable;
                break;
            }
            case 6: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_on_enable : R.drawable.ic_schedule_on_disable;
                break;
            }
            case 7: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_off_enable : R.drawable.ic_schedule_off_disable;
                break;
            }
            case 8: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_on_enable : R.drawable.ic_schedule_on_disable;
                break;
            }
            case 9: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_off_enable : R.drawable.ic_schedule_off_disable;
                break;
            }
            case 26: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_voiceengine_appbuiltinvoice_enable : R.drawable.ic_schedule_voiceengine_appbuiltinvoice_disable;
                break;
            }
            case 27: {
                iResourceId = bOnOff ? R.drawable.ic_schedule_voiceengine_osttsengine_enable : R.drawable.ic_schedule_voiceengine_osttsengine_disable;
                break;
            }
        }

        return iResourceId;
    }

    //--------------------------------------
    // Class       : ScheduleSettingEventReceiver
    //--------------------------------------
    private BroadcastReceiver ScheduleSettingEventReceiver = new BroadcastReceiver() {
        // Runs on the main thread. Refresh work goes to new threads, because SettingsChanged reads
        // preferences and only posts its view changes.
        @Override
        public void onReceive(Context fcontext, Intent intent) {
            if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CHANGED".equals(intent.getAction())) {
                // スケジュール予定の何らかの設定値が変更された時
                final String strPrefKey = intent.getStringExtra("PARAM_SCHEDULESETTINGS_NAME");
                // A missing schedule extra defaults to 0, which refreshes row 0.
                final int iScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SettingsChanged(fcontext, strPrefKey, iScheduleNo);
                    }
                })).start();
            } else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CLEARED".equals(intent.getAction())) {
                // タイマー設定がクリアされた旨、イベントを受信する
                final int iScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);

                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A cleared schedule needs both refresh groups, the same pair the clear
                        // dialog runs.
                        SettingsChanged(fcontext, "Pref_Schedule_type_", iScheduleNo);
                        SettingsChanged(fcontext, "Pref_Schedule_mon_", iScheduleNo);
                    }
                })).start();
            } else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(intent.getAction())) {
                // スピナーダイアログの表示を終了する
                VoiceTimeSignalLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };

    //--------------------------------------
    // Class       : TimerSchedulesTable
    //--------------------------------------
    public class TimerSchedulesTable {
        /**
         * Snapshot of one schedule's stored values, used only by PrepareScheduleListProc; later
         * refreshes read the preferences directly. id is the schedule index 0–9.
         */
        int id;
        boolean bOnOff;
        /**
         * -1 means no type is set; such a row is disabled and forced off.
         */
        int iScheduleType;
        int iHour;
        int iMinute;
        boolean bMon;
        boolean bTue;
        boolean bWed;
        boolean bThu;
        boolean bFri;
        boolean bSat;
        boolean bSun;
        boolean bHoliday;
        boolean bExHoliday;
        /**
         * -1 means no sound chosen; with type 1 this also disables the row.
         */
        int iVoiceTimerSound;
        // 予定表題設定フラグ　表題文字列
        boolean bEnableScheduleName;
        /**
         * Used as the title only when bEnableScheduleName is true and the name is not blank.
         */
        String strScheduleName;
    }
}
