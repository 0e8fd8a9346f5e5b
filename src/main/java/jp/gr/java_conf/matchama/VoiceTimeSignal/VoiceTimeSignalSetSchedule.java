/*
 * Edits one numbered voice time-signal schedule on a preference screen. Its fields are read from
 * and written to the "VoiceTimeSignal_Pref" file under keys of the form
 * "Pref_Schedule_<field>_<number>"; for example, schedule 3's hour is stored as
 * "Pref_Schedule_hour_3". onCreate loads every field into the member variables, repairs
 * contradictory holiday and volume values, builds the summaries and attaches listeners. Each
 * listener updates its field and commits it at once, and type, day, time and sound changes also
 * broadcast a setting-changed event carrying the key prefix and the schedule number. The sound,
 * count, set-volume, volume and test entries are built in code and stay in the schedule category
 * only while the schedule type is 1. A wait spinner shown before the sound picker opens is
 * dismissed by a broadcast this activity also listens for, and the Clear button resets the whole
 * schedule and broadcasts a cleared event.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * The member fields mirror the stored schedule, and every listener sets its field before
 * committing it. The summaries, the test action and the sound picker all read these fields rather
 * than the file.
 */
public class VoiceTimeSignalSetSchedule extends PreferenceActivity {
    /**
     * Rebuilt on every click on the time entry, so the picker always opens on the current mHour
     * and mMinute.
     */
    private TimePickerDialog mtimePickerDialog;
    private Context mContext = null;

    /**
     * Set from the PARAM_SCHEDULE_NO extra, or 0 when that extra is absent. It is the suffix of
     * every preference key this screen uses and the number sent with each broadcast.
     */
    private int mScheduleNo = 0;
    private int mHour = 0;
    private int mMinute = 0;
    /**
     * These initial values are overwritten in onCreate, where a missing key reads as false for all
     * nine day and holiday flags.
     */
    private boolean mMon = true;
    private boolean mTue = true;
    private boolean mWed = true;
    private boolean mThu = true;
    private boolean mFri = true;
    private boolean mSat = true;
    private boolean mSun = true;
    private boolean mHoliday = false;
    /**
     * Forced to false when mHoliday is also set or when no weekday is set, both at load time and
     * in the day listener.
     */
    private boolean mExHoliday = false;
    /**
     * -1 means no schedule, and only type 1 shows the voice timer entries.
     */
    private int mScheduleType = -1;
    /**
     * -1 means no sound has been chosen, and the test entry will not start the service while it
     * holds -1.
     */
    private int mVoiceTimerSound = -1;
    /**
     * The count listener keeps this within 1 to 10.
     */
    private int mVoiceTimerCount = 1;
    private boolean mVoiceTimerSetVol = false;
    /**
     * onCreate lowers this to the music stream's maximum, reading that maximum as at least 1.
     */
    private int mVoiceTimerVolume = 1;

    /**
     * Shown just before the sound picker opens, and dismissed only when the receiver sees a
     * finish-spinner broadcast.
     */
    private ProgressDialog mWaitSpinnerDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Registered first so that the finish broadcast sent at the end of onCreate, and any later
        // one, reaches the receiver. onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        registerReceiver(VoiceTimeSignalSetScheduleEventReceiver, filter);

        mWaitSpinnerDialog = new ProgressDialog(this); 
        mWaitSpinnerDialog.setMessage(getString(R.string.msg_PleaseWait)); 
        mWaitSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated view is kept in a local because the Clear button is looked up on it further
        // down.
        View SetScheduleView = layoutInflater.inflate(R.layout.setschedule, null, false);

        setContentView(SetScheduleView);
        addPreferencesFromResource(R.xml.setschedulepref);

        Intent intent = getIntent();
        mScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);

        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

        String strScheduleNo = Integer.toString(mScheduleNo);
        String strKey = "";
        // Each key is the field prefix plus the schedule number. A missing key yields 0 for the
        // time and false for every day flag.
        strKey = "Pref_Schedule_hour_" + strScheduleNo;
        mHour = VoiceTimeSignalPref.getInt(strKey, 0);
        strKey = "Pref_Schedule_minute_" + strScheduleNo;
        mMinute = VoiceTimeSignalPref.getInt(strKey, 0);
        strKey = "Pref_Schedule_mon_" + strScheduleNo;
        mMon = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Schedule_tue_" + strScheduleNo;
        mTue = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Schedule_wed_" + strScheduleNo;
        mWed = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Schedule_thu_" + strScheduleNo;
        mThu = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Schedule_fri_" + strScheduleNo;
        mFri = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Schedule_sat_" + strScheduleNo;
        mSat = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Schedule_sun_" + strScheduleNo;
        mSun = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Schedule_holiday_" + strScheduleNo;
        mHoliday = VoiceTimeSignalPref.getBoolean(strKey, false);
        strKey = "Pref_Schedule_exholiday_" + strScheduleNo;
        mExHoliday = VoiceTimeSignalPref.getBoolean(strKey, false);

        //祝日＋除く祝日が設定されていれば除く祝日を除く
        if((mHoliday == true) && (mExHoliday == true)) {
            // Holiday combined with except-holiday is contradictory, so the except flag is cleared
            // and written back. Stored holiday=true and exholiday=true therefore load as holiday
            // only.
            mExHoliday = false;
            strKey = "Pref_Schedule_exholiday_" + strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, mExHoliday).commit();
        }
        //除く祝日のみ設定されていたら除く祝日を除く
        else if((mExHoliday == true)
                &&(mMon == false) && (mTue == false) && (mWed == false) && (mThu == false) && (mFri == false)
                && (mSat == false) && (mSun == false)
        ) {
            // With no weekday selected, except-holiday has nothing to exclude from, so it is
            // cleared and committed as well. Because of the else, only one rule runs, and both
            // leave the same result.
            mExHoliday = false;
            strKey = "Pref_Schedule_exholiday_" + strScheduleNo;
            VoiceTimeSignalPref.edit().putBoolean(strKey, mExHoliday).commit();
        }

        //アラームタイプ
        strKey = "Pref_Schedule_type_" + strScheduleNo;
        // Reads -1 when the type was never set. ShowTypeSummary then shows the no-schedule text,
        // and ChangePreferenceDisplay treats it like any type other than 1.
        mScheduleType = VoiceTimeSignalPref.getInt(strKey, -1);

        strKey = "Pref_Schedule_VoiceTimer_Sound_" + strScheduleNo;
        mVoiceTimerSound = VoiceTimeSignalPref.getInt(strKey, -1);
        strKey = "Pref_Schedule_VoiceTimer_Count_" + strScheduleNo;
        mVoiceTimerCount = VoiceTimeSignalPref.getInt(strKey, 1);
        strKey = "Pref_Schedule_VoiceTimer_SetVol_" + strScheduleNo;
        mVoiceTimerSetVol = VoiceTimeSignalPref.getBoolean(strKey, false);
        // This value serves as both the default volume and its upper bound. A reported maximum of
        // 0 or less becomes 1, so the default and the clamp stay positive.
        int iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(mContext, AudioManager.STREAM_MUSIC);
        if(iVolumeMax <= 0) { iVolumeMax = 1; }
        strKey = "Pref_Schedule_VoiceTimer_Volume_" + strScheduleNo;
        mVoiceTimerVolume = VoiceTimeSignalPref.getInt(strKey, iVolumeMax);
        // A stored volume above the current maximum is lowered and saved back; for example, 20
        // against a maximum of 15 becomes 15.
        if(mVoiceTimerVolume > iVolumeMax) {
            mVoiceTimerVolume = iVolumeMax;
            VoiceTimeSignalPref.edit().putInt(strKey, mVoiceTimerVolume).commit();
        }

        //アラームタイプ設定
        ImageListPreference pref_Type = (ImageListPreference )findPreference("Pref_TimerType");
  
        //Summaryの設定
        ShowTypeSummary(mScheduleType);

        //リスナーの設定
        pref_Type.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object value){
                // The new value arrives as an entry value String and is parsed into the numeric
                // schedule type.
                int iNewValue = Integer.parseInt((String )value);

                SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
                //値の設定
                mScheduleType = iNewValue;
                //Summaryの設定     
                ShowTypeSummary(mScheduleType);
                //設定を保存
                String strKey = "Pref_Schedule_type_" + Integer.toString(mScheduleNo);
                // The field and summary are updated before the commit, and the commit comes before
                // the broadcast, so the file already holds the new type when the event goes out.
                VoiceTimeSignalPref.edit().putInt(strKey, mScheduleType).commit();
                //SettingChangeEventの送信
                SendSettingChangeEvent("Pref_Schedule_type_", mScheduleNo);
                //Preference表示の変更
                ChangePreferenceDisplay(mContext, mScheduleType);

                // Returning true lets the preference keep the newly chosen entry.
                return(true);
            }
        });

        // The stored time is shown as zero-padded hour and minute, so 7 and 5 become "07:05".
        // Clicking the entry opens the time picker.
        Preference pref_time = (Preference )findPreference("Pref_Time");
        String strSummary = String.format("%02d:%02d", mHour, mMinute);
        pref_time.setSummary(strSummary);
        pref_time.setOnPreferenceClickListener(onPreferenceClickListener);

        // The multi-select value is rebuilt from the nine flags as a comma-joined list of codes,
        // so its dialog opens with the stored days checked.
        ListPreferenceMultiSelect pref_dayoftheweek = (ListPreferenceMultiSelect )findPreference("Pref_dayOfTheWeek");
        ShowDayOfTheWeekSummary(mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
        ArrayList<String> values = new ArrayList<String>();
        MakeDayOfTheWeekPrefValues(values, mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
        String strPrefValue = ListPreferenceMultiSelect.join(values, ",");
        pref_dayoftheweek.setValue(strPrefValue);
        pref_dayoftheweek.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This listener receives the selection as a List of code strings, not as the
                // joined string.
                @SuppressWarnings("unchecked")
                List<String> weekdayvalues = (List<String> )newValue;

                // All nine flags are reset first, so any day missing from the new list ends up
                // false. Codes 0 to 6 set mMon through mSun, 7 sets mHoliday and 8 sets
                // mExHoliday; any other code is ignored.
                mMon = mTue = mWed = mThu = mFri = mSat = mSun = mHoliday = mExHoliday = false;
                for(int i = 0; i < weekdayvalues.size(); i++) {
                    String strVal = weekdayvalues.get(i);
                    int iVal = Integer.parseInt(strVal);
                    switch(iVal) {
                    case 0:
                        mMon = true;
                        break;
                    case 1:
                        mTue = true;
                        break;
                    case 2:
                        mWed = true;
                        break;
                    case 3:
                        mThu = true;
                        break;
                    case 4:
                        mFri = true;
                        break;
                    case 5:
                        mSat = true;
                        break;
                    case 6:
                        mSun = true;
                        break;
                    case 7:
                        mHoliday = true;
                        break;
                    case 8:
                        mExHoliday = true;
                        break;
                    }
                }

                //祝日＋除く祝日
                if((mHoliday == true) && (mExHoliday == true)) {
                    // Applies the same rule as at load time, but here a toast tells the user, and
                    // item 8 is unchecked so the dialog matches the saved flags.
                    mExHoliday = false;

                    Toast toast = Toast.makeText(getApplicationContext(), (int )R.string.msg_Alarm_Set_HolidaysWrong, Toast.LENGTH_LONG);
                    toast.show();

                    ((ListPreferenceMultiSelect )preference).setChecked(8, false);
                }
                //除く祝日のみ
                if((mExHoliday == true)
                        &&(mMon == false) && (mTue == false) && (mWed == false) && (mThu == false) && (mFri == false)
                        && (mSat == false) && (mSun == false)
                ) {
                    // Runs after the first rule, so when that rule has already cleared
                    // except-holiday, this check is false and no second toast appears.
                    mExHoliday = false;

                    Toast toast = Toast.makeText(getApplicationContext(), (int )R.string.msg_Alarm_Set_OnlyExholidays, Toast.LENGTH_LONG);
                    toast.show();

                    ((ListPreferenceMultiSelect )preference).setChecked(8, false);
                }

                // Each of the nine flags gets its own commit, including flags that did not change.
                SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
                //設定の保存
                String strScheduleNo = Integer.toString(mScheduleNo);
                String strKey = "";
                strKey = "Pref_Schedule_mon_" + strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, mMon).commit();
                strKey = "Pref_Schedule_tue_" + strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, mTue).commit();
                strKey = "Pref_Schedule_wed_" + strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, mWed).commit();
                strKey = "Pref_Schedule_thu_" + strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, mThu).commit();
                strKey = "Pref_Schedule_fri_" + strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, mFri).commit();
                strKey = "Pref_Schedule_sat_" + strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, mSat).commit();
                strKey = "Pref_Schedule_sun_" + strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, mSun).commit();
                strKey = "Pref_Schedule_holiday_" + strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, mHoliday).commit();
                strKey = "Pref_Schedule_exholiday_" + strScheduleNo;
                VoiceTimeSignalPref.edit().putBoolean(strKey, mExHoliday).commit();

                // The summary is built from the corrected flags and applied to this preference
                // directly.
                String strSummary = VoiceTimeSignalSchedule.GetScheduleMessage(getApplicationContext(),
                        mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
                preference.setSummary(strSummary);

                // One event covers all nine day keys, with the "Pref_Schedule_mon_" prefix
                // standing for the whole group.
                SendSettingChangeEvent("Pref_Schedule_mon_", mScheduleNo);

                return(true); 
            }  
        });

        // All five voice timer entries are added here, whatever the type. The set-volume checkbox
        // comes before the volume bar that depends on it. ChangePreferenceDisplay at the end of
        // onCreate removes them again unless the type is 1.
        CreateVoiceTimerSoundPref(mContext);
        CreateVoiceTimerCountPref(mContext);
        CreateVoiceTimerSetVolPref(mContext);
        CreateVoiceTimerVolumePref(mContext);
        CreateVoiceTimerTestPref(mContext);

        // The confirmation dialog is built once and reused for every press of Clear. Only Yes
        // clears; No or cancelling leaves everything unchanged.
        String strAlertTitle = getResources().getString(R.string.txt_Alarm_Set_ClearDialog_Title);
        String strAlertMessage = getResources().getString(R.string.txt_Alarm_Set_ClearDialog_Message);
        String strBtnYes = getResources().getString(R.string.txt_Button_Yes);
        String strBtnNo = getResources().getString(R.string.txt_Button_No);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(strAlertTitle);
        alertDialogBuilder.setMessage(strAlertMessage);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setPositiveButton(strBtnYes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClearTimerSettings();
            }
        });
        alertDialogBuilder.setNegativeButton(strBtnNo, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialogBuilder.setCancelable(true);
        // Declared final so the Clear button's click listener can capture it.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        Button btnClear = (Button )SetScheduleView.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.show();
            }
        });

        // Runs after all the entries exist, so any type other than 1 strips the voice timer
        // entries that were just added.
        ChangePreferenceDisplay(mContext, mScheduleType);

        // Broadcasts the same finish-spinner action registered above, so the receiver dismisses
        // the wait spinner.
        SendFinishWaitSpinnerIntent();
    }

    /**
     * For type 1, each voice timer entry is recreated only if the category lacks it, so repeated
     * calls add no duplicates. For every other type, including -1, all five are removed, and
     * removing one that is already gone does nothing.
     */
    private void ChangePreferenceDisplay(Context context, int iScheduleType) {
        PreferenceCategory pref_category = (PreferenceCategory )findPreference("Pref_Category_Set_Schedule");

        switch(iScheduleType) {
            case 1:
                // VoiceTimerサウンド
                if(pref_category.findPreference("Pref_VoiceTimerSound") == null) {
                    CreateVoiceTimerSoundPref(context);
                }
                // VoiceTimerカウント
                if(pref_category.findPreference("Pref_VoiceTimerCount") == null) {
                    CreateVoiceTimerCountPref(context);
                }
                // VoiceTimerボリューム設定
                if(pref_category.findPreference("Pref_VoiceTimerSetVolume") == null) {
                    // The set-volume checkbox is restored before the volume entry because the
                    // volume bar names it as its dependency.
                    CreateVoiceTimerSetVolPref(context);
                }
                // VoiceTimerボリューム
                if(pref_category.findPreference("Pref_VoiceTimerVolume") == null) {
                    CreateVoiceTimerVolumePref(context);
                }
                // VoiceTimerテスト
                if(pref_category.findPreference("Pref_VoiceTimerTest") == null) {
                    CreateVoiceTimerTestPref(context);
                }
                break;
            default:
            // VoiceTimerサウンド削除
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_VoiceTimerSound");
            // VoiceTimerカウント削除
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_VoiceTimerCount");
            // VoiceTimerボリューム設定削除
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_VoiceTimerSetVolume");
            // VoiceTimerボリューム削除
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_VoiceTimerVolume");
            // VoiceTimerテスト削除
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule", "Pref_VoiceTimerTest");
            break;
        }

        return;
    }

    /**
     * Looks up the category by key and removes the child only when both are found. Returns true
     * only when a preference was actually removed.
     */
    private boolean DeletePrefFromCategory(Context context, String strParentPref, String strPrefName) {
        boolean bDeleted = false;

        PreferenceCategory pref_category = (PreferenceCategory )findPreference(strParentPref);
        if(pref_category != null) {
            Preference pref = pref_category.findPreference(strPrefName);
            //Preferenceを削除
            if(pref != null) {
                bDeleted = pref_category.removePreference(pref);
            }
        }

        return(bDeleted);
    }

    /**
     * Adds a plain entry for the sound. Clicking it opens the sound picker with selection code 3
     * and the current sound, and the choice comes back through onActivityResult.
     */
    private void CreateVoiceTimerSoundPref(Context context) {
        CreateDynamicVoiceTimerSoundListPreference(context);

        Preference pref_sound = (Preference )findPreference("Pref_VoiceTimerSound");
        // This is null when the category is missing, because the entry was then never added; in
        // that case nothing is wired.
        if(pref_sound != null) {
            //Summaryの設定
            ShowVoiceTimerSoundSummary(mVoiceTimerSound);
            //リスナーの設定
            pref_sound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    //音選択画面の起動
                    StartSoundSelectActivity(mContext, 3, mVoiceTimerSound);

                    return(true);
                }
            });
        }

        return;
    }

    /**
     * Only creates and adds the entry. CreateVoiceTimerSoundPref attaches its summary and click
     * listener afterwards.
     */
    private void CreateDynamicVoiceTimerSoundListPreference(Context context) {
        //インスタンスを作成
        Preference pref_sound = new Preference(context);
        //キー
        pref_sound.setKey("Pref_VoiceTimerSound");
        //タイトル
        String strTitle = getString(R.string.txt_schedule_VoiceTimer_Sound);
        pref_sound.setTitle(strTitle);

        //タイマーによる音声スケジュール画面に追加
        PreferenceCategory pref_category = (PreferenceCategory )findPreference("Pref_Category_Set_Schedule");
        if(pref_category != null) {
            pref_category.addPreference(pref_sound);
        }

        return;
    }

    /**
     * Adds the count list, selects the entry for the current count and saves each new count the
     * user picks.
     */
    private void CreateVoiceTimerCountPref(Context context) {
        CreateDynamicVoiceTimerCountListPreference(context);

        ListPreference pref_count = (ListPreference )findPreference("Pref_VoiceTimerCount");
        if(pref_count != null) {
            //Summaryの設定
            ShowVoiceTimerCountSummary(mVoiceTimerCount);
            //デフォルト値
            String[] entries = getResources().getStringArray(R.array.pref_list_VoiceTimerCount_Entries);
            String[] values = getResources().getStringArray(R.array.pref_list_VoiceTimerCount_Values);
            // An out-of-range count, such as 0 or 11, selects the first entry instead. A count in
            // range is selected only if some value string parses to that count.
            if((mVoiceTimerCount < 1) || (mVoiceTimerCount > 10)) {
                pref_count.setDefaultValue(values[0]);
                pref_count.setValue(values[0]);
                pref_count.setPersistent(true);
            } else {
                for(int i = 0; i < values.length; i++) {
                    // parseInt throws if a value string in the array is not a plain integer.
                    int priority = Integer.parseInt(values[i]);
                    if(priority == mVoiceTimerCount) {
                        pref_count.setDefaultValue(values[i]);
                        pref_count.setValue(values[i]);
                        pref_count.setPersistent(true);
                        break;
                    }
                }
            }

            //リスナーの設定
            pref_count.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int iNewValue = Integer.parseInt((String )newValue);
                    // New values are clamped to 1 to 10, so "12" is stored as 10 and "0" as 1, and
                    // the summary shows the clamped number.
                    if(iNewValue < 1) { iNewValue = 1; } else if(iNewValue > 10) { iNewValue = 10; }

                    ShowVoiceTimerCountSummary(iNewValue);
                    mVoiceTimerCount = iNewValue;

                    SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
                    //設定を保存
                    String strKey = "Pref_Schedule_VoiceTimer_Count_" + Integer.toString(mScheduleNo);
                    VoiceTimeSignalPref.edit().putInt(strKey, mVoiceTimerCount).commit();

                    return(true);
                }
            });
        }

        return;
    }

    /**
     * Builds the count list from the entries and values arrays. The two arrays are paired by
     * index, here and in ShowVoiceTimerCountSummary, so they must share length and order.
     */
    private void CreateDynamicVoiceTimerCountListPreference(Context context) {
        //インスタンスを作成
        ListPreference pref_count = new ListPreference(context);
        //キー
        pref_count.setKey("Pref_VoiceTimerCount");
        //タイトル
        String strTitle = getString(R.string.txt_schedule_VoiceTimer_Count);
        pref_count.setTitle(strTitle);
        //ダイアログのタイトル
        String strDialogTitle = getString(R.string.txt_schedule_VoiceTimer_DialogTitle_Count);
        pref_count.setDialogTitle(strDialogTitle);
        //エントリ
        String[] strEntries = getResources().getStringArray(R.array.pref_list_VoiceTimerCount_Entries);
        String[] strValues = getResources().getStringArray(R.array.pref_list_VoiceTimerCount_Values);
        pref_count.setEntries(strEntries);
        pref_count.setEntryValues(strValues);

        //タイマーによる音声スケジュール画面に追加
        PreferenceCategory pref_category = (PreferenceCategory )findPreference("Pref_Category_Set_Schedule");
        if(pref_category != null) {
            pref_category.addPreference(pref_count);
        }

        return;
    }

    /**
     * The checkbox starts from mVoiceTimerSetVol, and its listener stores each new state. The
     * volume bar depends on this checkbox.
     */
    private void CreateVoiceTimerSetVolPref(Context context) {
        CreateDynamicVoiceTimerSetVolCheckBoxPreference(context);

        CheckBoxPreference pref_setvol = (CheckBoxPreference )findPreference("Pref_VoiceTimerSetVolume");
        if(pref_setvol != null) {
            //デフォルト値
            if(mVoiceTimerSetVol == true) {
                pref_setvol.setChecked(true);
            } else {
                pref_setvol.setChecked(false);
            }
            //リスナーの設定
            pref_setvol.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The checkbox passes a Boolean, which this cast unboxes.
                    boolean bFlag = (boolean )newValue;

                    mVoiceTimerSetVol = bFlag;

                    SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
                    //設定を保存
                    String strKey = "Pref_Schedule_VoiceTimer_SetVol_" + Integer.toString(mScheduleNo);
                    VoiceTimeSignalPref.edit().putBoolean(strKey, mVoiceTimerSetVol).commit();

                    return(true);
                }
            });
        }

        return;
    }

    /**
     * The summary switches between the on and off strings as the checked state changes.
     */
    private void CreateDynamicVoiceTimerSetVolCheckBoxPreference(Context context) {
        //インスタンスを作成
        CheckBoxPreference pref_setvol = new CheckBoxPreference(context);
        //キー
        pref_setvol.setKey("Pref_VoiceTimerSetVolume");
        //タイトル
        String strTitle = getString(R.string.txt_schedule_VoiceTimer_SetVol);
        pref_setvol.setTitle(strTitle);
        //Summary
        pref_setvol.setSummaryOn(R.string.txt_schedule_VoiceTimer_SetVol_Summary_On);
        pref_setvol.setSummaryOff(R.string.txt_schedule_VoiceTimer_SetVol_Summary_Off);

        //タイマーによる音声スケジュール画面に追加
        PreferenceCategory pref_category = (PreferenceCategory )findPreference("Pref_Category_Set_Schedule");
        if(pref_category != null) {
            pref_category.addPreference(pref_setvol);
        }

        return;
    }

    /**
     * Sizes the volume bar to the music stream's maximum, shows the current volume as its summary
     * and saves each new position.
     */
    private void CreateVoiceTimerVolumePref(Context context) {
        CreateDynamicVoiceTimerVolumeSeekBarPreference(context);

        SeekBarPreference pref_volume = (SeekBarPreference )findPreference("Pref_VoiceTimerVolume");
        if(pref_volume != null) {
            //最大値設定
            int iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            // A maximum of 0 or less disables the bar instead of giving it a non-positive maximum.
            if(iVolumeMax <= 0) {
                pref_volume.setEnabled(false);
            } else {
                pref_volume.setMax(iVolumeMax);
            }
            //Summaryの設定
            String strVolume = Integer.toString(mVoiceTimerVolume);
            pref_volume.setSummary(strVolume);
            //デフォルト値
            pref_volume.setPersistent(true);
            // The initial position is the volume clamped in onCreate, or the maximum set by
            // ClearTimerSettings.
            pref_volume.setDefault(mVoiceTimerVolume);

            //リスナーの設定
            pref_volume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The bar reports an Integer, unboxed here. The summary shows the plain
                    // number, for example "7".
                    int iVolume = (int )newValue;
                    String strVolume = Integer.toString(iVolume);
                    ((SeekBarPreference )preference).setSummary(strVolume);

                    mVoiceTimerVolume = iVolume;

                    SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
                    //設定を保存
                    String strKey = "Pref_Schedule_VoiceTimer_Volume_" + Integer.toString(mScheduleNo);
                    VoiceTimeSignalPref.edit().putInt(strKey, mVoiceTimerVolume).commit();

                    return(true);
                }
            });
        }

        return;
    }

    /**
     * The attribute set parsed from the seekbar dialog layout is passed to the constructor. The
     * minimum is fixed at 1 and the maximum is the stream maximum read here.
     */
    private void CreateDynamicVoiceTimerVolumeSeekBarPreference(Context context) {
        XmlPullParser parser = context.getResources().getLayout(R.layout.preference_dialog_seekbar);
        AttributeSet attr = Xml.asAttributeSet(parser);

        //インスタンスを作成
        SeekBarPreference pref_volume = new SeekBarPreference(context, attr);
        //キー
        pref_volume.setKey("Pref_VoiceTimerVolume");
        //タイトル
        String strTitle = getString(R.string.txt_schedule_VoiceTimer_Volume);
        pref_volume.setTitle(strTitle);
        //DialogTitle
        String strDialogTitle = getString(R.string.txt_schedule_VoiceTimer_DialogTitle_Volume);
        pref_volume.setDialogTitle(strDialogTitle);
        //DialogMessage
        String strDialogMessage = getString(R.string.txt_schedule_VoiceTimer_DialogMessage_Volume);
        pref_volume.setDialogMessage(strDialogMessage);
        //最大値設定
        int iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
        pref_volume.setMax(iVolumeMax);
        pref_volume.setMin(1);

        //タイマーによる音声スケジュール画面に追加
        PreferenceCategory pref_category = (PreferenceCategory )findPreference("Pref_Category_Set_Schedule");
        if(pref_category != null) {
            pref_category.addPreference(pref_volume);
            // setDependency needs the named key to already be in the hierarchy, so it runs only
            // after the bar is added and only works if the set-volume checkbox was created first.
            // While that checkbox is unchecked, the volume bar is disabled.
            pref_volume.setDependency("Pref_VoiceTimerSetVolume");
        }

        return;
    }

    /**
     * Clicking the test entry runs the current voice timer fields through VoiceTimeSignalService,
     * passing them as extras.
     */
    private void CreateVoiceTimerTestPref(Context context) {
        CreateDynamicVoiceTimerTestScreenPreference(context);

        Preference pref_test = (Preference )findPreference("Pref_VoiceTimerTest");
        if(pref_test != null) {
            final Context fcontext= context;
            pref_test.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // With no sound chosen there is nothing to test, so a short toast appears and
                    // no service starts.
                    if(mVoiceTimerSound == -1) {
                        Toast toast = Toast.makeText(getApplicationContext(), (int )R.string.msg_schedule_voicetimer_soundnotspecified, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        //サービスの起動
                        Intent serviceIntent = new Intent(fcontext, VoiceTimeSignalService.class);
                        // Uses trigger 10 with the test flag set, and sends the schedule number
                        // along with the sound, count, set-volume flag and volume.
                        serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", 10);
                        serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_SOUND", mVoiceTimerSound);
                        serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_COUNT", mVoiceTimerCount);
                        serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_SETVOL", mVoiceTimerSetVol);
                        serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_VOLUME", mVoiceTimerVolume);
                        serviceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_TEST", true);
                        serviceIntent.putExtra("PARAM_SCHEDULE_NO", mScheduleNo);
                        fcontext.startService(serviceIntent);
                    }

                    return(true);
                }
            });
        }

        return;
    }

    /**
     * Creates a plain entry with only a key and a title. CreateVoiceTimerTestPref gives it its
     * click behavior.
     */
    private void CreateDynamicVoiceTimerTestScreenPreference(Context context) {
        //インスタンスを作成
        Preference pref_test = new Preference(context);
        //キー
        pref_test.setKey("Pref_VoiceTimerTest");
        //タイトル
        String strTitle = getString(R.string.txt_schedule_VoiceTimer_Test);
        pref_test.setTitle(strTitle);

        //タイマーによる音声スケジュール画面に追加
        PreferenceCategory pref_category = (PreferenceCategory )findPreference("Pref_Category_Set_Schedule");
        if(pref_category != null) {
            pref_category.addPreference(pref_test);
        }

        return;
    }

    /**
     * The spinner is shown before the picker is launched. Request code 103 ties the result to
     * onActivityResult, and the selection code is sent to the picker and read back from its
     * result.
     */
    private void StartSoundSelectActivity(Context context, int iSoundSelectionCode, int iSoundCode) {
        mWaitSpinnerDialog.show();
        
        Intent intent = new Intent(context, VoiceTimeSignalSoundSelect.class);
        intent.putExtra("PARAM_SOUNDSELECTION_CODE", iSoundSelectionCode);
        intent.putExtra("PARAM_SELECTEDSOUND_CODE", iSoundCode);
        startActivityForResult(intent, 103);

        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 103) {
            if(resultCode == RESULT_OK) {
                // A missing selection code reads as 3 and a missing sound as -1. mVoiceTimerSound
                // is updated for any selection code, but only code 3 refreshes the summary, saves
                // and broadcasts.
                int iSelectionCode = data.getIntExtra("PARAM_SOUNDSELECTION_CODE", 3);
                mVoiceTimerSound = data.getIntExtra("PARAM_SELECTEDSOUND_CODE", -1);
                switch(iSelectionCode) {
                    case 3:
                        ShowVoiceTimerSoundSummary(mVoiceTimerSound);
                        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
                        String strKey = "Pref_Schedule_VoiceTimer_Sound_" + Integer.toString(mScheduleNo);
                        VoiceTimeSignalPref.edit().putInt(strKey, mVoiceTimerSound).commit();
                        SendSettingChangeEvent("Pref_Schedule_VoiceTimer_Sound_", mScheduleNo);
                        break;
                    default:
                        break;
                }
            }
        }

        // The superclass call runs for every request code and result.
        super.onActivityResult(requestCode, resultCode, data);

        return;
    }

    /**
     * Rebuilds the list from scratch, adding each set flag's code in ascending order; Monday,
     * Friday and holiday give "0", "4", "7". The flags must be passed in the order Mon to Sun,
     * holiday, except-holiday.
     */
    private void MakeDayOfTheWeekPrefValues(ArrayList<String> values, boolean bMon, boolean bTue, boolean bWed, boolean bThu,
        boolean bFri, boolean bSat, boolean bSun, boolean bHoliday, boolean bExHoliday) {

        values.clear();

        if(bMon == true)
            values.add(Integer.toString(0));
        if(bTue == true)
            values.add(Integer.toString(1));
        if(bWed == true)
            values.add(Integer.toString(2));
        if(bThu == true)
            values.add(Integer.toString(3));
        if(bFri == true)
            values.add(Integer.toString(4));
        if(bSat == true)
            values.add(Integer.toString(5));
        if(bSun == true)
            values.add(Integer.toString(6));
        if(bHoliday == true)
            values.add(Integer.toString(7));
        if(bExHoliday == true)
            values.add(Integer.toString(8));
    }

    /**
     * Resets this schedule to the unset state: type -1, 00:00, no days, no sound, count 1,
     * set-volume off, and volume at the stream maximum (at least 1).
     */
    void ClearTimerSettings() {
        SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
        String strScheduleNo = "";
        mScheduleType = -1; //スケジュール未設定に変更
        mHour = 0;
        mMinute = 0;
        mMon = false;
        mTue = false;
        mWed = false;
        mThu = false;
        mFri = false;
        mSat = false;
        mSun = false;
        mHoliday = false;
        mExHoliday = false;
        mVoiceTimerSound = -1;
        mVoiceTimerCount = 1;
        mVoiceTimerSetVol = false;
        int iVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(mContext, AudioManager.STREAM_MUSIC);
        if(iVolumeMax <= 0) { iVolumeMax = 1; }
        mVoiceTimerVolume = iVolumeMax;

        // All sixteen keys are rewritten, one commit each, before any display is refreshed.
        strScheduleNo = Integer.toString(mScheduleNo);
        VoiceTimeSignalPref.edit().putInt("Pref_Schedule_type_" + strScheduleNo, mScheduleType).commit();
        VoiceTimeSignalPref.edit().putInt("Pref_Schedule_hour_" + strScheduleNo, mHour).commit();
        VoiceTimeSignalPref.edit().putInt("Pref_Schedule_minute_" + strScheduleNo, mMinute).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_mon_" + strScheduleNo, mMon).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_tue_" + strScheduleNo, mTue).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_wed_" + strScheduleNo, mWed).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_thu_" + strScheduleNo, mThu).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_fri_" + strScheduleNo, mFri).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_sat_" + strScheduleNo, mSat).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_sun_" + strScheduleNo, mSun).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_holiday_" + strScheduleNo, mHoliday).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_exholiday_" + strScheduleNo, mExHoliday).commit();
        VoiceTimeSignalPref.edit().putInt("Pref_Schedule_VoiceTimer_Sound_" + strScheduleNo, mVoiceTimerSound).commit();
        VoiceTimeSignalPref.edit().putInt("Pref_Schedule_VoiceTimer_Count_" + strScheduleNo, mVoiceTimerCount).commit();
        VoiceTimeSignalPref.edit().putBoolean("Pref_Schedule_VoiceTimer_SetVol_" + strScheduleNo, mVoiceTimerSetVol).commit();
        VoiceTimeSignalPref.edit().putInt("Pref_Schedule_VoiceTimer_Volume_" + strScheduleNo, mVoiceTimerVolume).commit();
        //Summaryの設定
        ShowTypeSummary(mScheduleType);
        // The type summary above shows the no-schedule text if -1 matches no type value. Here the
        // time shows as 00:00.
        ShowTimeSummary(mHour, mMinute);
        ShowDayOfTheWeekSummary(mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
        //曜日
        ListPreferenceMultiSelect pref_dayoftheweek = (ListPreferenceMultiSelect )findPreference("Pref_dayOfTheWeek");
        ArrayList<String> values = new ArrayList<String>();
        MakeDayOfTheWeekPrefValues(values, mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
        String strPrefValue = ListPreferenceMultiSelect.join(values, ",");
        // Reset from the all-false flags, so the day dialog opens with nothing checked.
        pref_dayoftheweek.setValue(strPrefValue);
        //Preference表示の変更
        ChangePreferenceDisplay(getApplicationContext(), mScheduleType);
        //SettingClearEventの送信
        SendSettingClearEvent(mScheduleNo);
    }

    /**
     * Finds the entry whose value equals the schedule type field and uses its label as the summary
     * and its value as the selection. With no match, the first value is selected but the summary
     * keeps the no-schedule text.
     */
    private void ShowTypeSummary(int iScheduleType) {
        ImageListPreference pref_Type = (ImageListPreference )findPreference("Pref_TimerType");

        String strSummary = getString(R.string.txt_schedule_noschedule);
        String[] lentries = getResources().getStringArray(R.array.pref_List_ScheduleType_Entries);
        String[] lvalues = getResources().getStringArray(R.array.pref_List_ScheduleType_Values);

        //値と一致するSummaryを設定
        boolean bFound = false;
        for(int i = 0; i < lvalues.length; i++) {
            int priority = Integer.parseInt(lvalues[i]);
            if(priority == mScheduleType) {
                strSummary = lentries[i];
                pref_Type.setDefaultValue(lvalues[i]);
                pref_Type.setValue(lvalues[i]);
                pref_Type.setPersistent(true);
                bFound = true;
                break;
            }
        }

        //一致するSummaryが見つからない場合
        if(bFound == false) {
            // Reading index 0 assumes the values array has at least one element.
            pref_Type.setDefaultValue(lvalues[0]);
            pref_Type.setValue(lvalues[0]);
            pref_Type.setPersistent(true);
        }

        pref_Type.setSummary(strSummary);

        return;
    }

    /**
     * Zero-pads both parts, so hour 9 and minute 0 show as "09:00".
     */
    private void ShowTimeSummary(int iHour, int iMinute) {
        Preference pref_time = (Preference )findPreference("Pref_Time");

        String strSummary = String.format("%02d:%02d", iHour, iMinute);
        pref_time.setSummary(strSummary);

        return;
    }

    /**
     * The text comes from VoiceTimeSignalSchedule.GetScheduleMessage; this method only applies it
     * to the day preference.
     */
    private void ShowDayOfTheWeekSummary(boolean bMon, boolean bTue, boolean bWed, boolean bThu,
        boolean bFri, boolean bSat, boolean bSun, boolean bHoliday, boolean bExHoliday) {
        String strSummary = VoiceTimeSignalSchedule.GetScheduleMessage(getApplicationContext(),
                bMon, bTue, bWed, bThu, bFri, bSat, bSun, bHoliday, bExHoliday);
        ListPreferenceMultiSelect pref_dayoftheweek = (ListPreferenceMultiSelect )findPreference("Pref_dayOfTheWeek");
        pref_dayoftheweek.setSummary(strSummary);

        return;
    }

    /**
     * -1 shows the no-sound text. Any other code shows the label of the entry whose value matches
     * it, and a code with no matching entry leaves the summary at its initial value.
     */
    private void ShowVoiceTimerSoundSummary(int iSound) {
        String strSummary = "";
        Preference pref_sound = (Preference )findPreference("Pref_VoiceTimerSound");
        if(pref_sound != null) {
            //値と一致するSummaryを設定
            if(iSound != -1) {
                String[] entries = getResources().getStringArray(R.array.pref_List_VoiceTimerSound_Entries);
                String[] values = getResources().getStringArray(R.array.pref_List_VoiceTimerSound_Values);
                for(int i = 0; i < values.length; i++) {
                    int priority = Integer.parseInt(values[i]);
                    if(priority == iSound) {
                        strSummary = entries[i];
                        break;
                    }
                }
            } else {
                strSummary = getResources().getString(R.string.txt_schedule_VoiceTimer_No_Sound);
            }

            pref_sound.setSummary(strSummary);
        }

        return;
    }

    /**
     * Builds the summary as prefix text, the matching entry label and suffix text, and also sets
     * that entry's value as the default. If no value matches, the summary keeps its initial value.
     */
    private void ShowVoiceTimerCountSummary(int iCount) {
        String strSummary = "";
        ListPreference pref_count = (ListPreference )findPreference("Pref_VoiceTimerCount");
        if(pref_count != null) {
            //値と一致するSummaryを設定
            String[] entries = getResources().getStringArray(R.array.pref_list_VoiceTimerCount_Entries);
            String[] values = getResources().getStringArray(R.array.pref_list_VoiceTimerCount_Values);
            for(int i = 0; i < values.length; i++) {
                int priority = Integer.parseInt(values[i]);
                if(priority == iCount) {
                    String strCount = entries[i];
                    strSummary = getString(R.string.txt_schedule_VoiceTimer_Summary_Pre)
                                    + strCount
                                    + getString(R.string.txt_schedule_VoiceTimer_Summary_Post);
                    pref_count.setDefaultValue(values[i]);
                    break;
                }
            }

            pref_count.setSummary(strSummary);
        }

        return;
    }

    /**
     * The key prefix names which setting group changed and is sent with the schedule number.
     * Callers pass the type, day ("mon"), hour and voice timer sound prefixes.
     */
    private void SendSettingChangeEvent(String strPrefKey, int iScheduleNo) {
        Intent intent = new Intent();
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CHANGED");
        intent.putExtra("PARAM_SCHEDULESETTINGS_NAME", strPrefKey);
        intent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
        sendBroadcast(intent);

        return;
    }

    /**
     * Carries only the schedule number, because every field of that schedule was reset.
     */
    private void SendSettingClearEvent(int iScheduleNo) {
        Intent intent = new Intent();
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CLEARED");
        intent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
        sendBroadcast(intent);

        return;
    }

    /**
     * Created as a field initializer. Each click builds a new 24-hour dialog preset to the current
     * mHour and mMinute.
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            mtimePickerDialog = new TimePickerDialog(VoiceTimeSignalSetSchedule.this, onTimeSetListener, mHour, mMinute, true); 
            mtimePickerDialog.show(); 

            return(true);
        }
    };

    /**
     * The hour and minute get separate commits, and a single event named with the hour prefix
     * covers both.
     */
    private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            //値を設定
            mHour = hourOfDay;
            mMinute = minute;
            //Summaryの設定
            ShowTimeSummary(mHour, mMinute);
            SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
            VoiceTimeSignalPref.edit().putInt("Pref_Schedule_hour_" + Integer.toString(mScheduleNo), mHour).commit();
            VoiceTimeSignalPref.edit().putInt("Pref_Schedule_minute_" + Integer.toString(mScheduleNo), mMinute).commit();
            //SettingChangeEventの送信
            SendSettingChangeEvent("Pref_Schedule_hour_", mScheduleNo);
        }
    };

    /**
     * Reacts only to the finish-spinner action. The null check covers the gap between registering
     * the receiver and creating the dialog.
     */
    private BroadcastReceiver VoiceTimeSignalSetScheduleEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(strAction) == true) {
                if(mWaitSpinnerDialog != null) { mWaitSpinnerDialog.dismiss(); }
            }
        }
    };

    /**
     * Overwrites the "Pref_dayOfTheWeek" entry in the default preferences file, which shares the
     * day preference's key but does not hold the per-schedule flags. Then it unregisters the
     * receiver before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preference.edit().putString("Pref_dayOfTheWeek", "").commit();
        // Matches registerReceiver in onCreate; a receiver still registered when the activity is
        // destroyed is reported as leaked.
        unregisterReceiver(VoiceTimeSignalSetScheduleEventReceiver);

        super.onDestroy();
    }

    /**
     * Sent as an ordinary broadcast with no extras. Delivery is asynchronous, so the receiver runs
     * after onCreate has returned.
     */
    private void SendFinishWaitSpinnerIntent() {
        Intent intent = new Intent();
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        sendBroadcast(intent);

        return;
    }
}
