/*
 * Shows the ten alarm slots, numbered 0 to 9, that are stored in the "VoiceTimeSignal_Pref"
 * preferences. Each slot is one row with an on/off toggle, a title, a repeat-day message, a
 * fade-in icon, a vibrate icon and a volume label. onCreate reads every slot into AlarmTable
 * objects, fills the rows and attaches listeners. Tapping a row of an alarm that is on first asks
 * whether to turn it off, and either path then opens the settings screen behind a wait spinner.
 * Change broadcasts from elsewhere reach AlarmListEventReceiver, which runs SettingsChanged on a
 * new thread. SettingsChanged rereads the preferences and posts each view update to mHandler, so
 * the views change on the main thread.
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

public class Activity_AlarmList extends Activity
{

    /**
     * The six view arrays run in parallel and are indexed by slot number. That index is also the
     * suffix of every preference key, so mTb[3] belongs to keys such as "Pref_Alarm_onoff_3". All
     * six are filled in onCreate before any listener or receiver can use them.
     */
    private ToggleButton mTb[] = null;
    private TextView mTv_title[]       = null;
    private TextView mTv_message[]     = null;
    private ImageView mIv_iconfadein[]  = null;
    private ImageView mIv_iconvibrate[] = null;
    private TextView mTv_volume[]      = null;
    /**
     * Created in onCreate on the main thread. Every *Handler helper below posts to it, so a view
     * change requested from a SettingsChanged worker thread runs on the main thread. Posts from
     * one thread run in the order they were posted.
     */
    private Handler mHandler = null;

    /**
     * The slot whose row was tapped while its alarm was on. A click listener writes it just before
     * showing the shared confirmation dialog, and the Yes button reads it back to learn which
     * alarm to turn off.
     */
    private int mAlarmNo;
    private Object mAlarmNoObjectLock = new Object();

    /**
     * Shown by CallAlarmSettingActivity. It stays up until an EVENT_FINISH_WAITSPINNER broadcast
     * reaches AlarmListEventReceiver, which dismisses it.
     */
    private ProgressDialog mWaitSpinnerDialog = null;

    /**
     * These defaults hold only until onCreate replaces them with the preference colours, which
     * happens before any row is coloured.
     */
    private int mTextColor_On  = Color.WHITE;
    private int mTextColor_Off = Color.GRAY;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voicetimealarmlist);

        //------------------------------------------------
        // ウェイトスピアダイアログ生成
        //------------------------------------------------
        mWaitSpinnerDialog = new ProgressDialog(this);
        mWaitSpinnerDialog.setMessage(getString(R.string.msg_PleaseWait));
        mWaitSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        //------------------------------------------------
        // 設定変更イベントを受け取る
        //------------------------------------------------
        IntentFilter eventfilter = new IntentFilter();
        // The receiver is registered here and unregistered in onDestroy. CHANGED and CLEARED
        // refresh one row off the main thread, and FINISH_WAITSPINNER dismisses the spinner.
        // Registering this early means the FINISH broadcast that onCreate sends at its end can
        // reach this same receiver.
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CHANGED");
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CLEARED");
        eventfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        this.registerReceiver(AlarmListEventReceiver, eventfilter);

        // This must exist before the first ListDisplayChange call below, because that method posts
        // through mHandler.
        mHandler = new Handler();


        AlarmTable item;
        List<AlarmTable> AlarmListTable = new ArrayList<AlarmTable>();

        //------------------------------------------------
        // 設定SharedPreferencesを取得
        //------------------------------------------------
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Activity.MODE_PRIVATE);
        String strColorCode_On  = VoiceTimeSignalPref.getString("Pref_ColorCode_AlarmList_On",  "#FFFFFFFF");
        String strColorCode_Off = VoiceTimeSignalPref.getString("Pref_ColorCode_AlarmList_Off", "#FF888888");
        // The stored colour strings default to "#FFFFFFFF" and "#FF888888". Color.WHITE and
        // Color.GRAY are passed as the second argument, matching the field defaults.
        mTextColor_On  = VoiceTimeSignalLib.ConvertColorStringToCode(strColorCode_On,  Color.WHITE);
        mTextColor_Off = VoiceTimeSignalLib.ConvertColorStringToCode(strColorCode_Off, Color.GRAY);


        //------------------------------------------------
        // 設定SharedPreferencesからアラーム設定を取得
        //------------------------------------------------
        for (int iNumber=0; iNumber<10; iNumber++)
        {
            // Each key is a prefix plus the slot number, so slot 3 reads "Pref_Alarm_hour_3". The
            // defaults carry meaning: sound -1 means no sound chosen, fade-in speed 3 is normal,
            // and volume -1 is shown as maximum.
            item = new AlarmTable();

            // IDを設定
            item.id = iNumber;

            // アラーム設定名を SharedPreferencesキー値の整数部に変換
            String strNumber = Integer.toString(iNumber);
            String strKey = "";

            // キー値からONOFF値を取得
            strKey = "Pref_Alarm_onoff_" + strNumber;
            item.bOnOff = VoiceTimeSignalPref.getBoolean(strKey, false);

            // キー値からアラーム音値を取得
            strKey = "Pref_Alarm_sound_" + strNumber;
            item.iAlarmSound = VoiceTimeSignalPref.getInt(strKey, -1);

            // キー値からアラーム時間値を取得
            strKey = "Pref_Alarm_hour_" + strNumber;
            item.iHour = VoiceTimeSignalPref.getInt(strKey, 0);

            // キー値からアラーム分値を取得
            strKey = "Pref_Alarm_minute_" + strNumber;
            item.iMinute = VoiceTimeSignalPref.getInt(strKey, 0);

            // キー値から曜日フラグを取得
            strKey = "Pref_Alarm_mon_" + strNumber;
            item.bMon = VoiceTimeSignalPref.getBoolean(strKey, false);
            strKey = "Pref_Alarm_tue_" + strNumber;
            item.bTue = VoiceTimeSignalPref.getBoolean(strKey, false);
            strKey = "Pref_Alarm_wed_" + strNumber;
            item.bWed = VoiceTimeSignalPref.getBoolean(strKey, false);
            strKey = "Pref_Alarm_thu_" + strNumber;
            item.bThu = VoiceTimeSignalPref.getBoolean(strKey, false);
            strKey = "Pref_Alarm_fri_" + strNumber;
            item.bFri = VoiceTimeSignalPref.getBoolean(strKey, false);
            strKey = "Pref_Alarm_sat_" + strNumber;
            item.bSat = VoiceTimeSignalPref.getBoolean(strKey, false);
            strKey = "Pref_Alarm_sun_" + strNumber;
            item.bSun = VoiceTimeSignalPref.getBoolean(strKey, false);

            // キー値から祝日フラグを取得
            strKey = "Pref_Alarm_holiday_" + strNumber;
            item.bHoliday = VoiceTimeSignalPref.getBoolean(strKey, false);

            // キー値から祝日以外フラグを取得
            strKey = "Pref_Alarm_exholiday_" + strNumber;
            item.bExHoliday = VoiceTimeSignalPref.getBoolean(strKey, false);

            // Holiday and exclude-holiday cannot both stay on. If both are stored true, holiday is
            // cleared in the item and written back, so exclude-holiday wins. SettingsChanged
            // applies the same rule when the day flags change.
            if (item.bHoliday == true)
            {
                if (item.bExHoliday == true)
                {
                    item.bHoliday = false;
                    strKey = "Pref_Alarm_holiday_" + strNumber;
                    // commit writes synchronously on the main thread. The preference is therefore
                    // already corrected before the message text is built from the item.
                    VoiceTimeSignalPref.edit().putBoolean(strKey, false).commit();
                }
            }

            // キー値からフェードイン情報を取得
            strKey = "Pref_Alarm_fadein_" +strNumber;
            item.bFadein = VoiceTimeSignalPref.getBoolean(strKey, false);
            strKey = "Pref_Alarm_fadeinspeed_" +strNumber;
            item.iFadeinSpeed = VoiceTimeSignalPref.getInt(strKey, 3);

            // キー値からバイブ情報を取得
            strKey = "Pref_Alarm_vibrate_" +strNumber;
            item.bVibrate = VoiceTimeSignalPref.getBoolean(strKey, false);

            strKey = "Pref_Alarm_volume_" +strNumber;
            item.iVolume = VoiceTimeSignalPref.getInt(strKey, -1);

            // アラーム設定リストに追加
            AlarmListTable.add(item);
        }

        //------------------------------------------------
        // ToggleButton 取得
        //------------------------------------------------
        mTb = new ToggleButton[10];
        // The array size and every loop bound of 10 assume the layout defines exactly these ten
        // ids per view kind.
        mTb[0] = (ToggleButton) findViewById(R.id.tb_alarm_0);
        mTb[1] = (ToggleButton) findViewById(R.id.tb_alarm_1);
        mTb[2] = (ToggleButton) findViewById(R.id.tb_alarm_2);
        mTb[3] = (ToggleButton) findViewById(R.id.tb_alarm_3);
        mTb[4] = (ToggleButton) findViewById(R.id.tb_alarm_4);
        mTb[5] = (ToggleButton) findViewById(R.id.tb_alarm_5);
        mTb[6] = (ToggleButton) findViewById(R.id.tb_alarm_6);
        mTb[7] = (ToggleButton) findViewById(R.id.tb_alarm_7);
        mTb[8] = (ToggleButton) findViewById(R.id.tb_alarm_8);
        mTb[9] = (ToggleButton) findViewById(R.id.tb_alarm_9);

        //------------------------------------------------
        // TextView 取得
        //------------------------------------------------
        mTv_title = new TextView[10];
        mTv_title[0] = (TextView) findViewById(R.id.tv_alarm_0_title);
        mTv_title[1] = (TextView) findViewById(R.id.tv_alarm_1_title);
        mTv_title[2] = (TextView) findViewById(R.id.tv_alarm_2_title);
        mTv_title[3] = (TextView) findViewById(R.id.tv_alarm_3_title);
        mTv_title[4] = (TextView) findViewById(R.id.tv_alarm_4_title);
        mTv_title[5] = (TextView) findViewById(R.id.tv_alarm_5_title);
        mTv_title[6] = (TextView) findViewById(R.id.tv_alarm_6_title);
        mTv_title[7] = (TextView) findViewById(R.id.tv_alarm_7_title);
        mTv_title[8] = (TextView) findViewById(R.id.tv_alarm_8_title);
        mTv_title[9] = (TextView) findViewById(R.id.tv_alarm_9_title);

        mTv_message = new TextView[10];
        mTv_message[0] = (TextView) findViewById(R.id.tv_alarm_0_message);
        mTv_message[1] = (TextView) findViewById(R.id.tv_alarm_1_message);
        mTv_message[2] = (TextView) findViewById(R.id.tv_alarm_2_message);
        mTv_message[3] = (TextView) findViewById(R.id.tv_alarm_3_message);
        mTv_message[4] = (TextView) findViewById(R.id.tv_alarm_4_message);
        mTv_message[5] = (TextView) findViewById(R.id.tv_alarm_5_message);
        mTv_message[6] = (TextView) findViewById(R.id.tv_alarm_6_message);
        mTv_message[7] = (TextView) findViewById(R.id.tv_alarm_7_message);
        mTv_message[8] = (TextView) findViewById(R.id.tv_alarm_8_message);
        mTv_message[9] = (TextView) findViewById(R.id.tv_alarm_9_message);

        mIv_iconfadein = new ImageView[10];
        mIv_iconfadein[0] = (ImageView) findViewById(R.id.iv_alarm_0_iconfadein);
        mIv_iconfadein[1] = (ImageView) findViewById(R.id.iv_alarm_1_iconfadein);
        mIv_iconfadein[2] = (ImageView) findViewById(R.id.iv_alarm_2_iconfadein);
        mIv_iconfadein[3] = (ImageView) findViewById(R.id.iv_alarm_3_iconfadein);
        mIv_iconfadein[4] = (ImageView) findViewById(R.id.iv_alarm_4_iconfadein);
        mIv_iconfadein[5] = (ImageView) findViewById(R.id.iv_alarm_5_iconfadein);
        mIv_iconfadein[6] = (ImageView) findViewById(R.id.iv_alarm_6_iconfadein);
        mIv_iconfadein[7] = (ImageView) findViewById(R.id.iv_alarm_7_iconfadein);
        mIv_iconfadein[8] = (ImageView) findViewById(R.id.iv_alarm_8_iconfadein);
        mIv_iconfadein[9] = (ImageView) findViewById(R.id.iv_alarm_9_iconfadein);

        mIv_iconvibrate = new ImageView[10];
        mIv_iconvibrate[0] = (ImageView) findViewById(R.id.iv_alarm_0_iconvibrate);
        mIv_iconvibrate[1] = (ImageView) findViewById(R.id.iv_alarm_1_iconvibrate);
        mIv_iconvibrate[2] = (ImageView) findViewById(R.id.iv_alarm_2_iconvibrate);
        mIv_iconvibrate[3] = (ImageView) findViewById(R.id.iv_alarm_3_iconvibrate);
        mIv_iconvibrate[4] = (ImageView) findViewById(R.id.iv_alarm_4_iconvibrate);
        mIv_iconvibrate[5] = (ImageView) findViewById(R.id.iv_alarm_5_iconvibrate);
        mIv_iconvibrate[6] = (ImageView) findViewById(R.id.iv_alarm_6_iconvibrate);
        mIv_iconvibrate[7] = (ImageView) findViewById(R.id.iv_alarm_7_iconvibrate);
        mIv_iconvibrate[8] = (ImageView) findViewById(R.id.iv_alarm_8_iconvibrate);
        mIv_iconvibrate[9] = (ImageView) findViewById(R.id.iv_alarm_9_iconvibrate);

        mTv_volume = new TextView[10];
        mTv_volume[0] = (TextView) findViewById(R.id.tv_alarm_0_volume);
        mTv_volume[1] = (TextView) findViewById(R.id.tv_alarm_1_volume);
        mTv_volume[2] = (TextView) findViewById(R.id.tv_alarm_2_volume);
        mTv_volume[3] = (TextView) findViewById(R.id.tv_alarm_3_volume);
        mTv_volume[4] = (TextView) findViewById(R.id.tv_alarm_4_volume);
        mTv_volume[5] = (TextView) findViewById(R.id.tv_alarm_5_volume);
        mTv_volume[6] = (TextView) findViewById(R.id.tv_alarm_6_volume);
        mTv_volume[7] = (TextView) findViewById(R.id.tv_alarm_7_volume);
        mTv_volume[8] = (TextView) findViewById(R.id.tv_alarm_8_volume);
        mTv_volume[9] = (TextView) findViewById(R.id.tv_alarm_9_volume);


        //------------------------------------------------
        // OnOff トグルボタンの設定
        //------------------------------------------------
        // 設定値からトグルボタンを設定
        for (int iNumber=0; iNumber<AlarmListTable.size(); iNumber++)
        {
            // This loop runs before the toggle listeners are attached in the later loop. The
            // setChecked calls here therefore neither write preferences nor broadcast.
            item = AlarmListTable.get(iNumber);

            // 設定アラーム音声が "No Settings" の場合は強制的に OFF にする
            if (item.iAlarmSound == -1)
            {
                // 設定アラームを無効に変換
                item.bOnOff = false;

                // 設定更新
                String strKey = "Pref_Alarm_onoff_" + Integer.toString((iNumber));
                // This keeps the stored state in step with the disabled toggle. A slot saved with
                // sound -1 and on/off true ends with on/off false both on screen and in
                // preferences.
                VoiceTimeSignalPref.edit().putBoolean(strKey, false).commit();

                // トグルボタン無効
                mTb[iNumber].setChecked(false);
                // Disabled toggles stay disabled until SettingsChanged finds a sound for this slot
                // and posts setEnabled(true).
                mTb[iNumber].setEnabled(false);

                // テキスト色も OFF 色にする
                ListDisplayChange(iNumber, false);
            }
            else
            {
                // トグルボタンに設定値を設定する
                mTb[iNumber].setChecked(item.bOnOff);
                // A slot with a sound shows its stored on/off state. Its row colour is set from
                // this checked state in the listener loop below.
                mTb[iNumber].setEnabled(true);
            }

            // TextView ( Title ) を設定する
            String strTitle = GetAlarmName(this, iNumber) + GetAlarmTitle(this, item.iAlarmSound, item.iHour, item.iMinute);
            // The optional name line comes first, then the time and sound. Example: name disabled,
            // hour 7, minute 5, sound known gives "07:05 - " followed by the sound's name. With
            // sound -1 the title is only the no-settings text.
            mTv_title[iNumber].setText(strTitle);

            // TextView ( Message ) を設定する
            String strMessage = VoiceTimeSignalLib.getRepeatDayOfTheWeekString(getApplicationContext(),
                                                item.bMon, item.bTue, item.bWed, item.bThu, item.bFri, item.bSat, item.bSun,
                                                item.bHoliday, item.bExHoliday);
            mTv_message[iNumber].setText(strMessage);

            // フェードインアイコンを設定
            int iIconId = getIconIdFromFadein(item.bFadein, item.iFadeinSpeed);
            // getIconIdFromFadein turns the flag and speed into a drawable id; for example,
            // fade-in on at speed 5 gives the fast icon.
            mIv_iconfadein[iNumber].setImageDrawable(getResources().getDrawable(iIconId));

            // バイブアイコンを設定
            iIconId = getIconIdFromVibrate(item.bVibrate);
            mIv_iconvibrate[iNumber].setImageDrawable(getResources().getDrawable(iIconId));

            // 音量ゲインを設定
            String strVolume = "";
            // A volume of -1 shows the header followed by the "Max" text. Any other value shows
            // the header followed by the number, so 8 gives the header then "8".
            if (item.iVolume == -1)
            {
                strVolume = getResources().getString(R.string.txt_Volume_Header) + getResources().getString(R.string.txt_Volume_Max);
            }
            else
            {
                strVolume = getResources().getString(R.string.txt_Volume_Header) + Integer.toString(item.iVolume);
            }
            mTv_volume[iNumber].setText(strVolume);
        }


        //------------------------------------------------
        // OFFにするかの確認Dialog 生成
        //------------------------------------------------
        // Dialog用定義読み込み
        String strAlertTitle   = getResources().getString(R.string.txt_Alarm_OffDialog_Title);
        String strAlertMessage = getResources().getString(R.string.txt_Alarm_OffDialog_Message);
        String strBtnYes = getResources().getString(R.string.txt_Button_Yes);
        String strBtnNo  = getResources().getString(R.string.txt_Button_No);

        // Dialog生成
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // One dialog is built for all forty click listeners below. The slot it acts on comes from
        // mAlarmNo, which each listener sets before calling show.
        alertDialogBuilder.setTitle(strAlertTitle);
        alertDialogBuilder.setMessage(strAlertMessage);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        // Positive Button 処理
        alertDialogBuilder.setPositiveButton(strBtnYes, new DialogInterface.OnClickListener()
        {
            // OFF処理
            public void onClick(DialogInterface dialog, int which)
            {
                SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Activity.MODE_PRIVATE);

                // アラーム設定番号をスレッドセーフに取得
                int iAlarmNo;
                // This lock pairs with the writes in the click listeners and reads the slot
                // recorded by the most recent tap on an alarm that was on.
                synchronized (mAlarmNoObjectLock)
                {
                    iAlarmNo = mAlarmNo;
                }


                //トグルボタン OFFに変更
                String strKey = "Pref_Alarm_onoff_" + Integer.toString(iAlarmNo);
                // The steps run in order: persist off, broadcast, uncheck. Because the toggle was
                // on, setChecked(false) also fires its change listener, which writes false again,
                // sends a second off broadcast and recolours the row. The explicit
                // ListDisplayChange then posts the same grey colours, and the settings screen
                // opens last.
                VoiceTimeSignalPref.edit().putBoolean(strKey, false).commit();
                AlarmOnOffChanged(iAlarmNo, false);
                mTb[iAlarmNo].setChecked(false);

                // リスト表示変更
                ListDisplayChange(iAlarmNo, false);

                // アラーム設定画面表示
                CallAlarmSettingActivity(getApplicationContext(), iAlarmNo);
            }
        });

        // NegativeButton 処理
        alertDialogBuilder.setNegativeButton(strBtnNo, new DialogInterface.OnClickListener()
        {
            // No only closes the dialog. The alarm stays on and the settings screen is not opened.
            public void onClick(DialogInterface dialog, int which)
            {
                // 何もしない
            }
        });

        // Cancelling with back runs neither button listener, so it has the same result as No.
        alertDialogBuilder.setCancelable(true);
        // create is called once here, and every show call reuses this instance.
        final AlertDialog alertDialog = alertDialogBuilder.create();


        //------------------------------------------------
        // LinearLayout（Title）の Click を設定
        //------------------------------------------------
        LinearLayout llayouttitles[] = new LinearLayout[10];
        // These are the title areas of each row. The containers just below are the notify-icon
        // areas, and both kinds get the same click behaviour.
        llayouttitles[0] = (LinearLayout) findViewById(R.id.ll_alarm_0);
        llayouttitles[1] = (LinearLayout) findViewById(R.id.ll_alarm_1);
        llayouttitles[2] = (LinearLayout) findViewById(R.id.ll_alarm_2);
        llayouttitles[3] = (LinearLayout) findViewById(R.id.ll_alarm_3);
        llayouttitles[4] = (LinearLayout) findViewById(R.id.ll_alarm_4);
        llayouttitles[5] = (LinearLayout) findViewById(R.id.ll_alarm_5);
        llayouttitles[6] = (LinearLayout) findViewById(R.id.ll_alarm_6);
        llayouttitles[7] = (LinearLayout) findViewById(R.id.ll_alarm_7);
        llayouttitles[8] = (LinearLayout) findViewById(R.id.ll_alarm_8);
        llayouttitles[9] = (LinearLayout) findViewById(R.id.ll_alarm_9);

        //------------------------------------------------
        // LinearLayout（icon）の Click を設定
        //------------------------------------------------
        LinearLayout llayouticons[] = new LinearLayout[10];
        llayouticons[0] = (LinearLayout) findViewById(R.id.ll_alarm_notify_0);
        llayouticons[1] = (LinearLayout) findViewById(R.id.ll_alarm_notify_1);
        llayouticons[2] = (LinearLayout) findViewById(R.id.ll_alarm_notify_2);
        llayouticons[3] = (LinearLayout) findViewById(R.id.ll_alarm_notify_3);
        llayouticons[4] = (LinearLayout) findViewById(R.id.ll_alarm_notify_4);
        llayouticons[5] = (LinearLayout) findViewById(R.id.ll_alarm_notify_5);
        llayouticons[6] = (LinearLayout) findViewById(R.id.ll_alarm_notify_6);
        llayouticons[7] = (LinearLayout) findViewById(R.id.ll_alarm_notify_7);
        llayouticons[8] = (LinearLayout) findViewById(R.id.ll_alarm_notify_8);
        llayouticons[9] = (LinearLayout) findViewById(R.id.ll_alarm_notify_9);


        //------------------------------------------------------------
        // リストのイベント登録
        //------------------------------------------------------------
        for (int iNumber=0; iNumber<10; iNumber++)
        {
            // Each listener captures its own final copy of the slot number. Before its listeners
            // are attached, the row is coloured from the checked state set in the earlier loop;
            // for a slot with no sound this repeats the grey set there.
            final int iAlarmNo = iNumber;

            // トグル操作があるまでは前回の OnOFF値を使って表示させる
            ListDisplayChange(iNumber, mTb[iNumber].isChecked());

            // √ Title の ClickListener 設定
            llayouttitles[iNumber].setOnClickListener(new View.OnClickListener()
            {
                // The same rule holds in all four listeners (title, notify icon, fade-in icon,
                // vibrate icon). If the alarm is on, confirm turning it off; if it is off, open
                // its settings directly.
                public void onClick(View arg0)
                {
                    // 現状 ON の場合は、OFFにするかを確認
                    if (mTb[iAlarmNo].isChecked() == true)
                    {
                        // アラーム設定番号をスレッドセーフに格納
                        synchronized (mAlarmNoObjectLock)
                        {
                            mAlarmNo = iAlarmNo;
                        }

                        // 続行は Dialog の OK を参照
                        alertDialog.show();
                    }
                    else
                    {
                        // アラーム設定画面表示
                        CallAlarmSettingActivity(getApplicationContext(), iAlarmNo);
                    }
                }
            });

            // √ Notify Icon の ClickListener 設定
            llayouticons[iNumber].setOnClickListener(new View.OnClickListener()
            {
                // This behaves the same as the title listener, but for the notify-icon area.
                public void onClick(View arg0)
                {
                    // 現状 ON の場合は、OFFにするかを確認
                    if (mTb[iAlarmNo].isChecked() == true)
                    {
                        // アラーム設定番号をスレッドセーフに格納
                        synchronized (mAlarmNoObjectLock)
                        {
                            mAlarmNo = iAlarmNo;
                        }

                        // 続行は Dialog の OK を参照
                        alertDialog.show();
                    }
                    else
                    {
                        // アラーム設定画面表示
                        CallAlarmSettingActivity(getApplicationContext(), iAlarmNo);
                    }
                }
            });

            // √ Fadein Icon の ClickListener 設定
            mIv_iconfadein[iNumber].setOnClickListener(new View.OnClickListener()
            {
                // The fade-in icon is clickable as well and follows the same on/off rule.
                @Override
                public void onClick(View v)
                {
                    // 現状 ON の場合は、OFFにするかを確認
                    if (mTb[iAlarmNo].isChecked() == true)
                    {
                        // アラーム設定番号をスレッドセーフに格納
                        synchronized (mAlarmNoObjectLock)
                        {
                            mAlarmNo = iAlarmNo;
                        }

                        // 続行は Dialog の OK を参照
                        alertDialog.show();
                    }
                    else
                    {
                        // アラーム設定画面表示
                        CallAlarmSettingActivity(getApplicationContext(), iAlarmNo);
                    }
                }
            });

            // √ Vibrate Icon の ClickListener 設定
            mIv_iconvibrate[iNumber].setOnClickListener(new View.OnClickListener()
            {
                // The vibrate icon follows the same on/off rule.
                @Override
                public void onClick(View v)
                {
                    // 現状 ON の場合は、OFFにするかを確認
                    if (mTb[iAlarmNo].isChecked() == true)
                    {
                        // アラーム設定番号をスレッドセーフに格納
                        synchronized (mAlarmNoObjectLock)
                        {
                            mAlarmNo = iAlarmNo;
                        }

                        // 続行は Dialog の OK を参照
                        alertDialog.show();
                    }
                    else
                    {
                        // アラーム設定画面表示
                        CallAlarmSettingActivity(getApplicationContext(), iAlarmNo);
                    }
                }
            });

            // トグルボタン の click 設定
            // 機能：処理したい ToggleButtonを判断するメソッドを呼び出した後、状態変化させる
            mTb[iNumber].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                // This fires on a user toggle and also on any setChecked call that changes the
                // state. That includes the dialog's Yes button and the calls posted by
                // ToggleButtonCheckedHandler.
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // buttonview のアラーム番号を取得
                    int iAlarmNo = getAlarmNoFromToggleButton(buttonView);

                    // The slot is found from the button by identity. Every listener is attached to
                    // an mTb entry, so the search returns that entry's index.
                    SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Activity.MODE_PRIVATE);

                    // アラーム音を取得、"No Settings" の場合は トースト表示
                    String strKey_Sound = "Pref_Alarm_sound_" + Integer.toString(iAlarmNo);
                    int iAlarmSound = VoiceTimeSignalPref.getInt(strKey_Sound, -1);
                    // The toast is only a warning. The new state is still written and broadcast
                    // below, even for a slot with no sound.
                    if (iAlarmSound == -1)
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_Alarm_Doesnt_Set_Sound, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    //設定書き込み
                    String strKey = "Pref_Alarm_onoff_" + Integer.toString(iAlarmNo);
                    // commit completes before the broadcast below is sent, so the preference
                    // already holds the new state when the intent goes out.
                    VoiceTimeSignalPref.edit().putBoolean(strKey, isChecked).commit();

                    // OnOff の変更情報をブロードキャストで通知
                    AlarmOnOffChanged(iAlarmNo, isChecked);

                    // リスト表示切替
                    ListDisplayChange(iAlarmNo, isChecked);
                }
            });
        }


        //------------------------------------------------
        // ウェイトスピナーOFF送出
        //------------------------------------------------
        SendFinishWaitSpinnerIntent();
    }



    /**
     * Only the title, message and volume texts are recoloured; the toggle and icons are left
     * alone. Because each change is posted, this works from worker threads. Even on the main
     * thread the colour appears only after the current message finishes.
     */
    private void ListDisplayChange(int iNumber, boolean bOnOff)
    {
        if (bOnOff)
        {
            TextViewSetTextColorhandler(mTv_title[iNumber],   mTextColor_On);
            TextViewSetTextColorhandler(mTv_message[iNumber], mTextColor_On);
            TextViewSetTextColorhandler(mTv_volume[iNumber],  mTextColor_On);
        }
        else
        {
            TextViewSetTextColorhandler(mTv_title[iNumber],   mTextColor_Off);
            TextViewSetTextColorhandler(mTv_message[iNumber], mTextColor_Off);
            TextViewSetTextColorhandler(mTv_volume[iNumber],  mTextColor_Off);
        }
    }


    /**
     * アラーム設定画面を表示する
     *
     * @param context  Context
     * @param iAlarmNo　アラームNO
     */
    private void CallAlarmSettingActivity(Context context, int iAlarmNo)
    {
        // ウェイトスピナー表示
        mWaitSpinnerDialog.show();

        // The spinner is shown before the launch. The slot number travels as PARAM_ALARM_NO, and
        // request code 101 tags the launch.
        Intent intent = new Intent(context, Activity_AlarmSettings.class);
        intent.putExtra("PARAM_ALARM_NO", iAlarmNo);
        startActivityForResult(intent, 101);
    }


    /**
     * アラームON/OFFの変更情報をブロードキャストで送る
     *
     * @param iAlarmNo   アラーム番号
     * @param bOnOff     アラームON/OFF状態
     */
    private void AlarmOnOffChanged(int iAlarmNo, boolean bOnOff)
    {
        // This is sent on every on/off change made from this screen, whether by toggle or by
        // dialog. It carries the slot number and the new state.
        Intent intent = new Intent();
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARM_TIMER_ONOFF");
        intent.putExtra("PARAM_ALARM_NO",    iAlarmNo);
        intent.putExtra("PARAM_ALARM_STATE", bOnOff);
        sendBroadcast(intent);
    }


    /**
     * アラーム情報で使う ToggleButton の Object を Index値に変換する
     *
     * @param buttonView    アラーム情報で使う ToggleButton の Object
     * @return              アラーム番号値、一致する Object がない場合は -1
     */
    private int getAlarmNoFromToggleButton(CompoundButton buttonView)
    {
        // The result stays -1 if no entry matches. Matching is by reference, not by value. The
        // cast throws ClassCastException for a button that is not a ToggleButton.
        int iReturn = -1;

        for (int iAlarmNo=0; iAlarmNo<10; iAlarmNo++)
        {
            if (mTb[iAlarmNo] == (ToggleButton) buttonView)
            {
                iReturn = iAlarmNo;
                break;
            }
        }

        return iReturn;
    }


    /**
     * フェードインプリファレンスの値から表示するアイコンIDを取得する
     *
     * @param bFadein        フェードインON/OFFフラグ
     * @param iFadeinSpeed   フェードインスピードのプリファレンス値
     * @return               アイコンリソースID
     */
    private int getIconIdFromFadein(boolean bFadein, int iFadeinSpeed)
    {
        int iIconCode;

        // When fade-in is off, the flat icon is used whatever the stored speed.
        if (bFadein == false)
        {
            //フェードイン無効の場合 -> 平是アイコンを設定
            iIconCode = R.drawable.ic_alarm_fadein_flat;
        }
        else
        {
            // 表示スピードよりアイコンを設定
            switch(iFadeinSpeed)
            {
            // Speeds map 1 to slow, 2 to slightly slow, 4 to slightly fast and 5 to fast. A speed
            // of 3, or any other value such as 0 or 6, falls through to the normal icon, and 3 is
            // also the preference default.
            case 1:
                //ゆっくり
                iIconCode = R.drawable.ic_alarm_fadein_slow;
                break;

            case 2:
                // やや遅い
                iIconCode = R.drawable.ic_alarm_fadein_slightlyslow;
                break;

            case 4:
                // やや速い
                iIconCode = R.drawable.ic_alarm_fadein_slightlyfast;
                break;

            case 5:
                // 速い
                iIconCode = R.drawable.ic_alarm_fadein_fast;
                break;

            case 3:
                // 普通
            default:
                // default 処理
                iIconCode = R.drawable.ic_alarm_fadein_normal;
                break;
            }
        }

        return iIconCode;
    }


    /**
     * バイブプリファレンスの値から表示するアイコンIDを取得する
     *
     * @param bVibrate       バイブON/OFFフラグ
     * @return               アイコンリソースID
     */
    private int getIconIdFromVibrate(boolean bVibrate)
    {
        int iIconCode;

        // Only two icons exist, so the stored vibrate flag maps directly to one of them.
        if (bVibrate == true)
        {
            //バイブあり
            iIconCode = R.drawable.ic_alarm_vibrate;
        }
        else
        {
            // バイブなし
            iIconCode = R.drawable.ic_alarm_bell_vibrate_none;
        }

        return iIconCode;
    }


    @Override
    protected void onDestroy()
    {
        // This pairs with the registerReceiver call in onCreate. After it, no further broadcasts
        // reach this activity, but worker threads already started may still post view updates.
        this.unregisterReceiver(AlarmListEventReceiver);

        super.onDestroy();
    }


    /**
     * alarm情報のプリファレンス値から、alarmのTextViewに表示させるテキストを作成する
     *
     * @param context        Context
     * @param iAlarmSound    alarm音ID
     * @param iHour          alarm時刻（時）
     * @param iMinute        alarm時刻（分）
     * @return               alarmのTextViewに表示させるテキスト
     */
    private String GetAlarmTitle(Context context, int iAlarmSound, int iHour, int iMinute)
    {
        String strReturn = "";

        // -1 is the no-sound sentinel. The time is left out entirely and only the no-settings text
        // is shown.
        if (iAlarmSound == -1)
        {
            //alarm音未登録の場合
            strReturn = context.getString(R.string.txt_Alarm_NoSettings);
        }
        else
        {
            // alarm音の名称を取得する
            String strAlarmSound = getSoundNameFromAlarmSoundCode(context, iAlarmSound);

            // 時刻のフォーマット（９9：９9）を生成する
            String strTime = String.format("%02d:%02d", iHour, iMinute);

            // title テキスト取得
            strReturn = strTime + " - " + strAlarmSound;
        }

        // %02d pads each part to two digits, so hour 7 and minute 5 give "07:05". Values are not
        // range-checked, so 123 would print as "123".
        return strReturn;
    }


    /**
     * Returns the alarm's name and a line break when the alarm's name is switched on in its
     * settings, otherwise an empty string. The name defaults as on the wake-up screen.
     *
     * @param context        Context
     * @param iAlarmNo       alarm番号
     * @return               タイトルの前に付けるアラーム名
     */
    private String GetAlarmName(Context context, int iAlarmNo)
    {
        SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Activity.MODE_PRIVATE);
        String strNumber = Integer.toString(iAlarmNo);

        if (VoiceTimeSignalPref.getBoolean("Pref_Alarm_enable_alarmname_" + strNumber, false) == false)
        {
            return "";
        }

        // When the flag is on but no name is stored, the library default for this slot is used.
        // The trailing "\n" puts the time and sound on a second line of the title.
        return VoiceTimeSignalPref.getString("Pref_Alarm_alarmname_" + strNumber, VoiceTimeSignalLib.GetDefaultAlarmName(context, iAlarmNo)) + "\n";
    }


    /**
     * プリファレンスに保管されているSoundCodeから該当する Sound Nameを取得する
     *
     * @param context       Context
     * @param iAlarmSoundCode　プリファレンス値の SoundCode
     * @return              SoundName
     */
    /* package */ static String getSoundNameFromAlarmSoundCode(Context context, int iAlarmSoundCode)
    {
        // This fallback is returned when no value in the array equals the code, for example an
        // unknown code.
        String strSoundName = context.getString(R.string.txt_Alarm_No_Sound);

        // アラーム音プリファレンスリストを取得する
        String[] entries = context.getResources().getStringArray(R.array.pref_list_AlarmSound_Entries);
        String[] values  = context.getResources().getStringArray(R.array.pref_list_AlarmSound_Values);

        // 指定 Sound Codeと一致するエントリを取得する
        for (int i=0; i<values.length; i++)
        {
            // entries and values are read as parallel arrays by index, and the first match wins.
            // Each value string is parsed on every call. A non-integer value met before a match
            // throws NumberFormatException.
            int iValue = Integer.parseInt(values[i]);

            if (iValue == iAlarmSoundCode)
            {
                strSoundName = entries[i];
                break;
            }
        }

        return strSoundName;
    }



    /**
     * 設定内容をプリファレンスから再取得し、各View情報を変更する
     * このメソッドを呼び出しは、スレッド生成して呼ぶこと
     *
     * @param  context      Context
     * @param  strPrefKey   設定内容の変更されたPrefKeyId
     * @param  iAlarmNo     変更されたアラーム設定No
     */
    private void SettingsChanged(Context context, String strPrefKey, int iAlarmNo)
    {
        // 不正なアラーム番号の場合は放棄
        if (iAlarmNo < 0
            || iAlarmNo >= mTb.length)
        {
            // With ten slots, numbers such as -1 or 10 are ignored. The receiver passes 0 when
            // PARAM_ALARM_NO is missing, so such a broadcast refreshes slot 0.
            return;
        }


        // 変更対象アラーム番号の Viewを取得
        TextView tv_title = mTv_title[iAlarmNo];
        // The views are only read here on the worker thread. Every change to them goes through the
        // mHandler post helpers.
        TextView tv_message = mTv_message[iAlarmNo];
        ToggleButton tb_onoff = mTb[iAlarmNo];
        ImageView iv_iconfadein = mIv_iconfadein[iAlarmNo];
        ImageView iv_iconvibrate = mIv_iconvibrate[iAlarmNo];
        TextView tv_volume = mTv_volume[iAlarmNo];


        // アラーム設定番号の Alarm SharedPreferencesキー値を生成
        String strAlarmNo = Integer.toString(iAlarmNo);
        String strKey = "";
        SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Activity.MODE_PRIVATE);


        // strPrefKey is a key prefix without the alarm number and is compared ignoring case; a
        // null strPrefKey throws NullPointerException here. Each branch rereads its whole group:
        // title uses sound, hour, minute and the name, and message uses all nine day flags. Any
        // prefix not listed, such as minute or tue, changes nothing.
        if (strPrefKey.equalsIgnoreCase("Pref_Alarm_sound_")
            || strPrefKey.equalsIgnoreCase("Pref_Alarm_hour_")
            || strPrefKey.equalsIgnoreCase("Pref_Alarm_enable_alarmname_")
            || strPrefKey.equalsIgnoreCase("Pref_Alarm_alarmname_"))
        {
            // TextView( Title ) の再設定 Alarm音、時刻またはアラーム名が変更された場合

            // アラーム音再取得
            strKey = "Pref_Alarm_sound_" + strAlarmNo;
            // These defaults match those used in onCreate, so a missing key gives the same display
            // as at startup.
            int iAlarmSound = VoiceTimeSignalPref.getInt(strKey, -1);

            // アラーム時刻を再取得
            strKey = "Pref_Alarm_hour_" + strAlarmNo;
            int iHour = VoiceTimeSignalPref.getInt(strKey, 0);

            strKey = "Pref_Alarm_minute_" + strAlarmNo;
            int iMinute = VoiceTimeSignalPref.getInt(strKey, 0);

            // アラーム表示Title生成
            String strTitle = GetAlarmName(context, iAlarmNo) + GetAlarmTitle(context, iAlarmSound, iHour, iMinute);

            // Title TextView 再設定
            TextViewSetTexthandler(tv_title, strTitle);

            // トグルボタンとテキスト表示を更新
            if (iAlarmSound == -1)
            {
                // 設定更新
                strKey = "Pref_Alarm_onoff_" + Integer.toString(iAlarmNo);
                // A slot whose sound was cleared is forced off, unchecked, disabled and greyed. If
                // it was on, the posted setChecked(false) fires the toggle listener, which writes
                // false again and sends an off broadcast.
                VoiceTimeSignalPref.edit().putBoolean(strKey, false).commit();

                // トグルボタン無効
                ToggleButtonCheckedHandler(tb_onoff, false);
                // Only the enabled state changes here. The checked state is left to the on/off
                // branch, so a slot that just gained a sound keeps its stored on/off.
                ToggleButtonEnabledHandler(tb_onoff, false);

                 // テキスト色も OFF 色にする
                 ListDisplayChange(iAlarmNo, false);
            }
            else
            {
                // トグルボタンは有効化のみ
                ToggleButtonEnabledHandler(tb_onoff, true);
            }
        }


        else if (strPrefKey.equalsIgnoreCase("Pref_Alarm_mon_"))
        {
            // TextView( Message ) の再設定　曜日フラグが変更された場合

            // 曜日フラグの再取得
            strKey = "Pref_Alarm_mon_"+ strAlarmNo;
            // All nine flags are reread, so the message shows the current stored state of every
            // day, not only the one that changed.
            boolean bMon = VoiceTimeSignalPref.getBoolean(strKey, false);

            strKey = "Pref_Alarm_tue_" + strAlarmNo;
            boolean bTue = VoiceTimeSignalPref.getBoolean(strKey, false);

            strKey = "Pref_Alarm_wed_" + strAlarmNo;
            boolean bWed = VoiceTimeSignalPref.getBoolean(strKey, false);

            strKey = "Pref_Alarm_thu_" + strAlarmNo;
            boolean bThu = VoiceTimeSignalPref.getBoolean(strKey, false);

            strKey = "Pref_Alarm_fri_" + strAlarmNo;
            boolean bFri = VoiceTimeSignalPref.getBoolean(strKey, false);

            strKey = "Pref_Alarm_sat_" + strAlarmNo;
            boolean bSat = VoiceTimeSignalPref.getBoolean(strKey, false);

            strKey = "Pref_Alarm_sun_" + strAlarmNo;
            boolean bSun = VoiceTimeSignalPref.getBoolean(strKey, false);

            strKey = "Pref_Alarm_holiday_" + strAlarmNo;
            boolean bHoliday = VoiceTimeSignalPref.getBoolean(strKey, false);

            strKey = "Pref_Alarm_exholiday_" + strAlarmNo;
            boolean bExHoliday = VoiceTimeSignalPref.getBoolean(strKey, false);

            // This is the same rule as in onCreate. If both flags are on, holiday is cleared and
            // persisted before the message is built.
            if (bHoliday == true)
            {
                if (bExHoliday == true)
                {
                    // 両方 ON の場合は祝日以外を優先し、祝日は無効にする
                    bHoliday = false;
                    strKey = "Pref_Alarm_holiday_" + strAlarmNo;
                    VoiceTimeSignalPref.edit().putBoolean(strKey, false).commit();
                }
            }

            // アラーム表示Message生成
            String strMessage = VoiceTimeSignalLib.getRepeatDayOfTheWeekString(context, bMon, bTue, bWed, bThu, bFri, bSat, bSun, bHoliday, bExHoliday);

            // Message TextView 再設定
            TextViewSetTexthandler(tv_message, strMessage);
        }

        else if (strPrefKey.equalsIgnoreCase("Pref_Alarm_fadein_")
                || strPrefKey.equalsIgnoreCase("Pref_Alarm_fadeinspeed_"))
        {
            // アイコン（fadein/fadeinspeed） の再設定 フェードイン情報が変更された場合

            strKey = "Pref_Alarm_fadein_" + strAlarmNo;
            // Both fade-in preferences are reread whichever one changed, because the icon depends
            // on both. The speed defaults to 3, as in onCreate.
            boolean bFadein = VoiceTimeSignalPref.getBoolean(strKey, false);

            // フェードイン表示速度の再取得
            strKey = "Pref_Alarm_fadeinspeed_" + strAlarmNo;
            int iFadeinSpeed = VoiceTimeSignalPref.getInt(strKey, 3);

            // フェードイン表示スピードよりアイコンIDを設定
            int iIconId = getIconIdFromFadein(bFadein, iFadeinSpeed);

            ImageViewSetDrawableHandler(context, iv_iconfadein, iIconId);
        }

        else if (strPrefKey.equalsIgnoreCase("Pref_Alarm_vibrate_"))
        {
            // アイコン（vibrate） の再設定　バイブ情報が変更された場合

            // バイブの再取得
            strKey = "Pref_Alarm_vibrate_" + strAlarmNo;
            boolean bVibrate = VoiceTimeSignalPref.getBoolean(strKey, false);

            // バイブアイコンIDを設定
            int iIconId = getIconIdFromVibrate(bVibrate);

            ImageViewSetDrawableHandler(context, iv_iconvibrate, iIconId);
        }


        else if (strPrefKey.equalsIgnoreCase("Pref_Alarm_onoff_"))
        {
            // ToggleButton / リストの色 の再設定　トグルボタンのOnOff情報が変更された場合

            strKey = "Pref_Alarm_onoff_" + strAlarmNo;
            // The stored value decides the toggle. The posted setChecked fires the toggle listener
            // when it changes the state, and that writes the same value back and broadcasts it.
            boolean bOnOff = VoiceTimeSignalPref.getBoolean(strKey, false);

            // トグルボタン設定
            ToggleButtonCheckedHandler(tb_onoff, bOnOff);

             // リストの色を変更
             ListDisplayChange(iAlarmNo, bOnOff);
        }

        else if (strPrefKey.equalsIgnoreCase("Pref_Alarm_volume_"))
        {
            // TextView（Volume） の再設定 音量ゲインが変更された場合

            // 音量ゲインを再取得
            strKey = "Pref_Alarm_volume_" + strAlarmNo;
            int iVolume = VoiceTimeSignalPref.getInt(strKey, -1);

            String strVolume = "";
            // As in onCreate, -1 shows the "Max" text and any other value shows the number.
            if (iVolume == -1)
            {
                strVolume = context.getResources().getString(R.string.txt_Volume_Header) + context.getResources().getString(R.string.txt_Volume_Max);
            }
            else
            {
                strVolume = context.getResources().getString(R.string.txt_Volume_Header) + Integer.toString(iVolume);
            }

            TextViewSetTexthandler(tv_volume, strVolume);
        }
    }




    //
    // ToggleButtonのON OFF切り替え Handler用　共通メソッド
    //
    private void ToggleButtonCheckedHandler(final ToggleButton tb, final boolean bFlag)
    {
        // The parameters are copied into locals that the anonymous Runnable captures. The toggle
        // is changed later on the main thread, not during this call.
        ToggleButton ftb = tb;
        boolean fbFlag = bFlag;

        // post returns at once. The change runs when the main thread's looper reaches this
        // message.
        mHandler.post( new Runnable()
        {
            public void run()
            {
                ftb.setChecked(fbFlag);
            }
        });
    }

    //
    // ToggleButtonのEnabled Handler用　共通メソッド
    //
    private void ToggleButtonEnabledHandler(final ToggleButton tb, final boolean bFlag)
    {
        ToggleButton ftb = tb;
        boolean fbFlag = bFlag;

        // Unlike setChecked, changing the enabled state fires no change listener.
        mHandler.post( new Runnable()
        {
            public void run()
            {
                ftb.setEnabled(fbFlag);
            }
        });
    }

    //
    // ImageView の Drawable 切り替え Handler用　共通メソッド
    //
    private void ImageViewSetDrawableHandler(final Context context, final ImageView iv, final int iConid)
    {
        ImageView fiv = iv;
        Context fcontext = context;
        int fiConId = iConid;

        mHandler.post(new Runnable()
        {
            public void run()
            {
                // The drawable is looked up from the passed context at run time on the main
                // thread.
                fiv.setImageDrawable(fcontext.getResources().getDrawable(fiConId));
            }
        });
    }

    //
    // TextView の Text 切り替え Handler用　共通メソッド
    //
    private void TextViewSetTexthandler(final TextView tv, final String strText)
    {
        TextView ftv = tv;
        String fstrText = strText;

        mHandler.post(new Runnable()
        {
            public void run()
            {
                // setText runs on the main thread. A null text from the caller is passed straight
                // through.
                ftv.setText(fstrText);
            }
        });
    }

    //
    // TextView の Text Color 切り替え Handler用　共通メソッド
    //
    private void TextViewSetTextColorhandler(final TextView tv, final int iColor)
    {
        TextView ftv = tv;
        int fcolor = iColor;

        mHandler.post(new Runnable()
        {
            public void run()
            {
                // Calls from ListDisplayChange come in threes, and they apply in the order posted.
                ftv.setTextColor(fcolor);
            }
        });
    }


    /**
     * ウェイトスピナー終了を送る
     */
    private void SendFinishWaitSpinnerIntent()
    {
        // This is sent at the end of onCreate. This activity's own receiver is among those that
        // get it, and it dismisses the spinner if it is showing.
        Intent intent = new Intent();
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        sendBroadcast(intent);
    }



    //------------------------------------------------------------
    // アラーム設定情報格納
    //------------------------------------------------------------
    public class AlarmTable
    {
        /**
         * A snapshot of one slot, filled from preferences in onCreate. The id equals its index in
         * the list and the slot suffix of its keys. Being a non-static inner class, each instance
         * holds a reference to the activity.
         */
        int id;             // ID ０～９
        boolean bOnOff;     // ON / OFF
        /**
         * -1 means no sound chosen; the title then shows the no-settings text and the toggle is
         * disabled.
         */
        int  iAlarmSound;   // アラーム音声
        int  iHour;         // アラーム時刻
        int  iMinute;       // アラーム分
        boolean bMon;       // 月曜アラーム に含む
        boolean bTue;       // 火曜アラーム に含む
        boolean bWed;       // 水曜アラーム に含む
        boolean bThu;       // 木曜アラーム に含む
        boolean bFri;       // 金曜アラーム に含む
        boolean bSat;       // 土曜アラーム に含む
        boolean bSun;       // 日曜アラーム に含む
        boolean bHoliday;   // 祝日アラーム に含む
        boolean bExHoliday; // 祝日以外アラーム に含む
        boolean bFadein;    // フェードイン有効
        /**
         * Read with default 3. getIconIdFromFadein maps 1, 2, 4 and 5 to their own icons and every
         * other value to normal.
         */
        int iFadeinSpeed;   // フェードインスピード
        boolean bVibrate;   // バイブレーション有効
        /**
         * Read with default -1, which the volume label shows as the maximum text.
         */
        int     iVolume;    // 音量ゲイン
    }


    //------------------------------------------------------------
    // 設定変更用ブロードキャストレシーバ
    //------------------------------------------------------------
    private BroadcastReceiver AlarmListEventReceiver = new BroadcastReceiver()
    {
        // Registered without a Handler, so onReceive runs on the main thread. Work for the changed
        // and cleared actions moves to a new thread, while the spinner is dismissed here directly.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing PARAM_ALARMSETTINGS_NAME gives a null key, which fails later inside the
            // worker thread, not here.
            if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CHANGED".equals(intent.getAction()))
            {
                // 個別の設定変更のイベント

                // 変更された設定情報を取得
                final String strPrefKey = intent.getStringExtra("PARAM_ALARMSETTINGS_NAME");

                // 変更されたアラーム設定No を取得する
                final int iAlarmNo = intent.getIntExtra("PARAM_ALARM_NO", 0);

                final Context fcontext = context;

                // スレッド生成して設定変更
                Thread SettingChangedThread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // 設定変更
                        SettingsChanged(fcontext, strPrefKey, iAlarmNo);

                    }
                });

                // Each broadcast gets its own thread. The threads are not joined or ordered, so
                // two close broadcasts can run SettingsChanged at the same time, and their posts
                // may interleave.
                SettingChangedThread.start();
            }
            else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CLEARED".equals(intent.getAction()))
            {
                // アラーム設定が Reset された場合のイベント

                // 変更されたアラーム設定番号を取得
                final int iAlarmNo = intent.getIntExtra("PARAM_ALARM_NO", 0);

                final Context fcontext = context;

                // スレッド生成して設定変更
                Thread SettingClearThread = new Thread(new Runnable()
                {
                    // One call per display group refreshes title and toggle, message, fade-in
                    // icon, vibrate icon and volume. The on/off group is not among them, so the
                    // toggle changes here only when the sound branch finds no sound.
                    public void run()
                    {
                        // Pref_Alarm_sound
                        SettingsChanged(fcontext, "Pref_Alarm_sound_",   iAlarmNo);

                        // Pref_Alarm_mon
                        SettingsChanged(fcontext, "Pref_Alarm_mon_",     iAlarmNo);

                        // Pref_Alarm_fadein
                        SettingsChanged(fcontext, "Pref_Alarm_fadein_",  iAlarmNo);

                        // Pref_Alarm_vibrate
                        SettingsChanged(fcontext, "Pref_Alarm_vibrate_", iAlarmNo);

                        // Pref_Alarm_volume
                        SettingsChanged(fcontext, "Pref_Alarm_volume_",  iAlarmNo);
                    }
                });

                SettingClearThread.start();
            }
            else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(intent.getAction()))
            {
                // ウェイトスピナーOFF
                if (mWaitSpinnerDialog != null)
                {
                    // The null check is defensive; the dialog is created at the start of onCreate.
                    mWaitSpinnerDialog.dismiss();
                }
            }
        }
    };
}
