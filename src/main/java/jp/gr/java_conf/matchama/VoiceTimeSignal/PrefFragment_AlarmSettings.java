/*
 * Lets the user edit the settings of one numbered alarm on a preference screen, and stores them
 * under per-alarm keys in the private "VoiceTimeSignal_Pref" store. onCreate reads the alarm
 * number from the host activity's intent and registers a receiver. onCreateView then loads every
 * stored value into the fields and wires up each preference. Each change listener updates its
 * field, commits the key with the alarm number appended, refreshes the summary and, for many
 * settings, broadcasts a package-local change event. The fields are the shared in-memory copy that
 * the listeners, the summary helpers, the two time dialogs and the sound picker result all read
 * and write. A clear event for the same alarm reloads storage and redraws the screen, and a wait
 * spinner covers the launch of the sound picker until a finish broadcast dismisses it.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Call order matters here. onCreate must run before onCreateView, because CreatePreferenceProc
 * needs mContext, mHandler and mAlarmNo to be set. The result launcher is a field so that it
 * exists before the fragment reaches onCreate.
 */
public class PrefFragment_AlarmSettings extends PreferenceFragmentCompat {

    /**
     * The host activity, taken in onCreate. It is used for storage, broadcasts, toasts and dialogs
     * for the rest of the fragment's life.
     */
    private Context mContext = null;
    /**
     * Main-looper handler; only PrefSummaryHandler posts to it.
     */
    private Handler mHandler = null;

    /**
     * Alarm number from the intent extra PARAM_ALARM_NO, or 0 if the extra is absent. It is
     * appended to every per-alarm key, so alarm 3's hour is stored under Pref_Alarm_hour_3.
     */
    private int mAlarmNo = 0;

    /**
     * Alarm time as hour and minute; shown as HH:MM and written by both time dialogs.
     */
    private int mHour = 0;
    private int mMinute = 0;

    /**
     * Repeat flags for the seven weekdays plus the two holiday options. LoadGlobalPreferenceValue
     * overwrites these defaults and reads false for any missing key. mbHoliday and mbExHoliday are
     * not left both true, and mbExHoliday is not left true while every weekday is false.
     */
    private boolean mbMon = true;
    private boolean mbTue = true;
    private boolean mbWed = true;
    private boolean mbThu = true;
    private boolean mbFri = true;
    private boolean mbSat = true;
    private boolean mbSun = true;
    private boolean mbHoliday = false;
    private boolean mbExHoliday = false;

    /**
     * Sound code chosen in the sound picker; -1 means no sound and shows txt_Alarm_No_Sound.
     */
    private int mAlarmSound = -1;
    private boolean mbFadein = false;
    /**
     * Fade-in speed code, clamped to 1-5 when loaded.
     */
    private int mFadeinSpeed = 3;

    /**
     * Chosen volume step, or -1 for the stream maximum. Any step at or above the maximum is turned
     * into -1 before it is stored.
     */
    private int mVolume = -1;

    private boolean mbVibrate = false;
    private boolean mbLedLight = false;
    /**
     * LED color code, matched against pref_list_color_values to pick the list entry and the
     * summary.
     */
    private int mLedColor = 2;
    private boolean mbSnooze = true;
    /**
     * Snooze length in minutes, kept within 1-30.
     */
    private int mSnoozeTime = 10;
    private boolean mbUseSliderbar = true;

    /**
     * Code matched against pref_List_AlarmInterval_Values, kept within 0-4 to fit the seek bar
     * range.
     */
    private int mAlarmIntervalCode = 2;

    /**
     * Global stream choice read from Pref_AlarmStreamType. A value of 1 takes the volume range
     * from STREAM_ALARM; any other value takes it from STREAM_MUSIC.
     */
    private int mAlarmStreamType = 0;

    private boolean mbEnableAlarmName = false;
    /**
     * Alarm name. When no key is stored, it falls back to VoiceTimeSignalLib.GetDefaultAlarmName
     * for this alarm number.
     */
    private String mstrAlarmName = "";

    /**
     * Standard time picker, built anew on every click of the time preference.
     */
    private TimePickerDialog mtimePickerDialog;

    /**
     * Spinners of the alternative time dialog. They are looked up after that dialog is shown and
     * read by its OK button; if the layout lacks them they stay null.
     */
    private Spinner mSpn_TimeSelector_ForGalaxy_Hour = null;
    private Spinner mSpn_TimeSelector_ForGalaxy_Minute = null;

    /**
     * Wait spinner built in onCreate. It is shown before the sound picker launches and dismissed
     * on EVENT_FINISH_WAITSPINNER.
     */
    private ProgressFragment mWaitProgressDialog = null;

    /**
     * Nothing to do here, because onCreate adds the hierarchy itself through
     * addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }


    /**
     * Sends preferences whose keys appear in the two arrays below to the custom seek bar dialogs
     * in CustomDialogLib. A helper returns true when it has shown the dialog for the key. Any
     * other preference falls through to the base class.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference){

        // Keys that get the plain seek bar dialog.
        String[] SeekBarDialogName =
                {
                        "Pref_Sound_Interval",
                        "pref_Volume",
                        "Pref_FadeinSpeed",
                };
        // Key that gets the stepped seek bar dialog.
        String[] StepSeekBarDialogName = {
                "Pref_SnoozingTime",
        };

        // The key decides the dialog, so a new seek bar preference needs its key added to one of
        // the arrays above.
        String strKey = preference.getKey();

        if(CustomDialogLib.DisplaySeekBarDialogFragment(this,preference,strKey,SeekBarDialogName)) return;
        if(CustomDialogLib.DisplayStepSeekBarDialogFragment(this,preference,strKey,StepSeekBarDialogName)) return;

        super.onDisplayPreferenceDialog(preference);
    }

    /**
     * Handles the two package events added to the filter in onCreate. It stays registered until
     * onDestroy.
     */
    private BroadcastReceiver SettingsEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CLEARED".equals(strAction)) {
                // The clear event carries the alarm number, with -1 read when the extra is
                // missing. Only a clear for the alarm being edited reloads this screen; events for
                // other alarms are ignored.
                int nAlarmNo = intent.getIntExtra("PARAM_ALARM_NO",-1);
                if(nAlarmNo == mAlarmNo) {

                    ClearAlarmSettings();
                }
            }
            else if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(strAction)) {
                // Any finish event in the package dismisses the spinner, including the one this
                // fragment sends from onCreateView.
                VoiceTimeSignalLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hierarchy is inflated here so that findPreference returns the preferences when
        // onCreateView runs CreatePreferenceProc.
        addPreferencesFromResource(R.xml.pref_alarmsettings);

        // The activity serves as the context for everything that follows, including the receiver
        // registration below.
        mContext = this.getActivity();
        // Bound to the main looper, so posted summary updates run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        Intent intent = getActivity().getIntent();
        // Defaults to alarm 0 when the intent carries no PARAM_ALARM_NO.
        mAlarmNo = intent.getIntExtra("PARAM_ALARM_NO", 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CLEARED");
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        // Registered through the library wrapper on mContext; onDestroy unregisters it on that
        // same context.
        VoiceTimeSignalLib.MyRegisterReceiver(mContext, SettingsEventReceiver, filter);

        // Built once and reused for every launch of the sound picker.
        mWaitProgressDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so events stop reaching the fragment as it is torn
        // down.
        mContext.unregisterReceiver(SettingsEventReceiver);

        super.onDestroy();
    }


    @Override
    public void onPause(){

        // If the wait spinner is still showing when the fragment pauses,
        // VoiceTimeSignalLib.WaitForAWhileForWaitDialog runs before the pause continues.
        if(mWaitProgressDialog != null){
            if(mWaitProgressDialog.isShowing())
                VoiceTimeSignalLib.WaitForAWhileForWaitDialog();
        }

        super.onPause();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Values are loaded and listeners wired before the view is built, so the list first
        // appears with the stored state and summaries.
        CreatePreferenceProc(mContext);

        // Signals that the screen is ready. The receiver registered in onCreate takes this same
        // broadcast and dismisses the wait spinner.
        SendFinishWaitSpinnerIntent();
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    /**
     * Each preference gets its displayed state from the fields before its listener is attached, so
     * the setup calls write nothing back. Every listener follows the same path: cast newValue,
     * update the field, commit the key built from its prefix plus mAlarmNo, refresh the summary,
     * and in many cases call SendSettingChangeEvent. Returning true lets the preference keep the
     * new value. The context parameter is used only for the volume maximum; the rest goes through
     * mContext.
     */
    private void CreatePreferenceProc(final Context context){
        // Kept for the volume reset further down, which writes through this handle.
        SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // Must run first, because every setting below reads the fields this call fills.
        LoadGlobalPreferenceValue(mContext);


        //******************************************************
        //  アラーム名の使用設定
        //******************************************************
        final CheckBoxPreference Pref_Set_AlarmName = (CheckBoxPreference) findPreference("Pref_Set_AlarmName");
        // The checkbox mirrors the stored flag.
        if(mbEnableAlarmName == false)  Pref_Set_AlarmName.setChecked(false);
        else                            Pref_Set_AlarmName.setChecked(true);
        Pref_Set_AlarmName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                // A CheckBoxPreference delivers newValue as a Boolean.
                mbEnableAlarmName = ((Boolean) newValue).booleanValue();

                // commit writes synchronously, so the key is stored before the change broadcast
                // that follows goes out.
                pref.edit().putBoolean("Pref_Alarm_enable_alarmname_" + Integer.toString(mAlarmNo), mbEnableAlarmName).commit();
                SendSettingChangeEvent("Pref_Alarm_enable_alarmname_", mAlarmNo);

                return true;
            }
        });


        //******************************************************
        //  アラーム名設定
        //******************************************************
        EditTextPreference Pref_Set_EditAlarmName = (EditTextPreference) findPreference("Pref_Set_EditAlarmName");
        // The summary update is posted to the main handler, so it shows up after this method
        // returns.
        ShowAlarmNameSummary(mstrAlarmName);
        // The default and the text are both set to the loaded name, so the edit dialog opens with
        // it.
        Pref_Set_EditAlarmName.setDefaultValue(mstrAlarmName);
        Pref_Set_EditAlarmName.setText(mstrAlarmName);
        Pref_Set_EditAlarmName.setPersistent(true);
        Pref_Set_EditAlarmName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                // An EditTextPreference delivers newValue as a String.
                mstrAlarmName = (String) newValue;
                ShowAlarmNameSummary(mstrAlarmName);
                pref.edit().putString("Pref_Alarm_alarmname_" + Integer.toString(mAlarmNo), mstrAlarmName).commit();
                SendSettingChangeEvent("Pref_Alarm_alarmname_", mAlarmNo);

                return true;
            }
        });


        // ボイス設定
        final PreferenceScreen Pref_Sound = (PreferenceScreen) findPreference("Pref_Sound");
        // The summary shows the name of the stored sound code, or the no-sound text for -1.
        ShowAlarmSoundSummary(mAlarmSound);
        Pref_Sound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Selection code 2 marks this as the alarm sound choice. The result callback acts
                // only on results that carry the same code.
                StartSoundSelectActivity(mContext, 2, mAlarmSound);
                return true;
            }
        });

        //******************************************************
        // アラーム繰り返し間隔設定
        //******************************************************
        SeekBarDialogPreference Pref_Sound_Interval = (SeekBarDialogPreference) findPreference("Pref_Sound_Interval");
        // Entries and values are parallel arrays. The seek bar range 0-4 matches the clamp on
        // mAlarmIntervalCode, and the summary shows the entry whose value equals the code.
        Pref_Sound_Interval.setEntryAndValueArray(getResources().getStringArray(R.array.pref_List_AlarmInterval_Entries), getResources().getStringArray(R.array.pref_List_AlarmInterval_Values));
        Pref_Sound_Interval.setShowEntryString(true);
        Pref_Sound_Interval.setMin(0);
        Pref_Sound_Interval.setMax(4);
        ShowAlarmIntervalSummary(mAlarmIntervalCode);
        // Opens the dialog at the stored code.
        Pref_Sound_Interval.setDefault(mAlarmIntervalCode);
        Pref_Sound_Interval.setPersistent(true);

        Pref_Sound_Interval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The seek bar dialog delivers an Integer, which is clamped to 0-4 again before it
                // is used.
                mAlarmIntervalCode = (int) newValue;

                if(mAlarmIntervalCode < 0) mAlarmIntervalCode = 0;
                else if(mAlarmIntervalCode > 4) mAlarmIntervalCode = 4;

                ShowAlarmIntervalSummary(mAlarmIntervalCode);

                // Stored under Pref_Alarm_intervalcode_ plus the alarm number, the same key
                // LoadGlobalPreferenceValue reads.
                mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit()
                        .putInt("Pref_Alarm_intervalcode_" + Integer.toString(mAlarmNo), mAlarmIntervalCode).commit();
                return true;
            }
        });

        //******************************************************
        // アラーム設定時刻
        //******************************************************
        Preference pref_time = (Preference) findPreference("Pref_Time");
        // Formatted with Locale.US so the digits stay ASCII; hour 7 and minute 5 give 07:05.
        String strPreferenceValue = String.format(Locale.US, "%02d:%02d", mHour, mMinute );
        // The click handler is attached only when the Pref_Time key exists in the XML.
        if(pref_time != null) {
            pref_time.setSummary(strPreferenceValue);
            RegisterTimePrefClickListener(pref_time);
        }

        final MultiSelectListPreference Pref_MultiSelectDayOfTheWeek = (MultiSelectListPreference) findPreference("Pref_DayOfTheWeek2");

        ShowDayOfTheWeekSummary(mbMon, mbTue, mbWed, mbThu, mbFri, mbSat, mbSun, mbHoliday, mbExHoliday);
        ArrayList<String> tempArray = new ArrayList<>();
        // Turns the nine flags into the list of selected value strings. The HashSet below is the
        // form that MultiSelectListPreference.setValues takes.
        VoiceTimeSignalLib.MakeDayOfTheWeekPrefValues(tempArray, mbMon,mbTue, mbWed, mbThu, mbFri, mbSat, mbSun, mbHoliday, mbExHoliday);

        Set<String> SelectedList = new HashSet<>();
        SelectedList.addAll(tempArray);
        if(Pref_MultiSelectDayOfTheWeek != null)
            Pref_MultiSelectDayOfTheWeek.setValues(SelectedList);
        Pref_MultiSelectDayOfTheWeek.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue arrives as the set of selected value strings. Each string is mapped to
                // its flag and copied into a fresh set that holds only the codes 0-8.
                HashSet NewSelectedMultiValues = (HashSet) newValue;
                Iterator<String> it = NewSelectedMultiValues.iterator();
                Set<String> ReNewSelectedMultiValues = new HashSet<String>();

                // All nine flags are reset first, so any day missing from the new selection ends
                // up false.
                mbMon = mbTue = mbWed = mbThu = mbFri = mbSat = mbSun = mbHoliday = mbExHoliday = false;
                while ( it.hasNext() ) {
                    String strVal = it.next();
                    // Null entries are skipped; a non-numeric string would make parseInt below
                    // throw.
                    if(null == strVal) continue;

                    // Monday is 0 through Sunday 6, 7 is mbHoliday and 8 is mbExHoliday. Numbers
                    // outside 0-8 match no case and are dropped.
                    switch(Integer.parseInt(strVal)) {
                        case 0:
                            mbMon = true;
                            ReNewSelectedMultiValues.add(Integer.toString(0));
                            break;
                        case 1:
                            mbTue = true;
                            ReNewSelectedMultiValues.add(Integer.toString(1));
                            break;
                        case 2:
                            mbWed = true;
                            ReNewSelectedMultiValues.add(Integer.toString(2));
                            break;
                        case 3:
                            mbThu = true;
                            ReNewSelectedMultiValues.add(Integer.toString(3));
                            break;
                        case 4:
                            mbFri = true;
                            ReNewSelectedMultiValues.add(Integer.toString(4));
                            break;
                        case 5:
                            mbSat = true;
                            ReNewSelectedMultiValues.add(Integer.toString(5));
                            break;
                        case 6:
                            mbSun = true;
                            ReNewSelectedMultiValues.add(Integer.toString(6));
                            break;
                        case 7:
                            mbHoliday = true;
                            ReNewSelectedMultiValues.add(Integer.toString(7));
                            break;
                        case 8:
                            mbExHoliday = true;
                            ReNewSelectedMultiValues.add(Integer.toString(8));
                            break;
                    }
                }

                // Holiday and exholiday together are rejected: exholiday is turned off with a
                // toast and code 8 is removed from both sets. For example, selecting 0, 7 and 8
                // leaves Monday and holiday set, and the preference shows 0 and 7.
                if(mbHoliday == true && mbExHoliday == true) {
                    mbExHoliday = false;
                    Toast.makeText(mContext, R.string.msg_Alarm_Set_HolidaysWrong, Toast.LENGTH_LONG).show();
                    DeleteExHolidayFromDayOfTheWeekMultiSelectListPreference((MultiSelectListPreference) preference, NewSelectedMultiValues, ReNewSelectedMultiValues);
                } else if(mbExHoliday == true && (mbMon == false && mbTue == false && mbWed == false && mbThu == false && mbFri == false && mbSat == false && mbSun == false)) {
                    mbExHoliday = false;
                    Toast.makeText(mContext, R.string.msg_Alarm_Set_OnlyExholidays, Toast.LENGTH_LONG).show();
                    DeleteExHolidayFromDayOfTheWeekMultiSelectListPreference((MultiSelectListPreference) preference, NewSelectedMultiValues, ReNewSelectedMultiValues);
                }

                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                // Suffix shared by the nine day keys below.
                String Extension = Integer.toString(mAlarmNo);

                // All nine keys are written on every change, each with its own commit, so storage
                // always holds the complete corrected selection.
                pref.edit().putBoolean("Pref_Alarm_mon_" + Extension, mbMon).commit();
                pref.edit().putBoolean("Pref_Alarm_tue_" + Extension, mbTue).commit();
                pref.edit().putBoolean("Pref_Alarm_wed_" + Extension, mbWed).commit();
                pref.edit().putBoolean("Pref_Alarm_thu_" + Extension, mbThu).commit();
                pref.edit().putBoolean("Pref_Alarm_fri_" + Extension, mbFri).commit();
                pref.edit().putBoolean("Pref_Alarm_sat_" + Extension, mbSat).commit();
                pref.edit().putBoolean("Pref_Alarm_sun_" + Extension, mbSun).commit();
                pref.edit().putBoolean("Pref_Alarm_holiday_" + Extension, mbHoliday).commit();
                pref.edit().putBoolean("Pref_Alarm_exholiday_" + Extension, mbExHoliday).commit();

                // The summary is built from the corrected flags, not from the raw selection.
                preference.setSummary(VoiceTimeSignalLib.getRepeatDayOfTheWeekString(mContext, mbMon, mbTue, mbWed, mbThu, mbFri, mbSat, mbSun, mbHoliday, mbExHoliday));

                // One event carrying the Monday key stands for the whole day group.
                SendSettingChangeEvent("Pref_Alarm_mon_", mAlarmNo);
                return true;
            }
        });


        //******************************************************
        // フェードイン設定
        //******************************************************
        final CheckBoxPreference Pref_Fadein = (CheckBoxPreference) findPreference("Pref_Fadein");
        // The checkbox mirrors the stored flag.
        if (mbFadein == false)  Pref_Fadein.setChecked(false);
        else                    Pref_Fadein.setChecked(true);
        Pref_Fadein.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                mbFadein = ((Boolean) newValue).booleanValue();

                pref.edit().putBoolean("Pref_Alarm_fadein_" + Integer.toString(mAlarmNo), mbFadein).commit();
                SendSettingChangeEvent("Pref_Alarm_fadein_", mAlarmNo);

                return true;
            }
        });

        // Fade-in speed codes run 1-5, the same bounds LoadGlobalPreferenceValue clamps to.
        SeekBarDialogPreference Pref_FadeinSpeed =(SeekBarDialogPreference) findPreference("Pref_FadeinSpeed");
        Pref_FadeinSpeed.setEntryAndValueArray(getResources().getStringArray(R.array.pref_list_FadeInSpeed_Entries), getResources().getStringArray(R.array.pref_list_FadeInSpeed_Values));
        Pref_FadeinSpeed.setShowEntryString(true);
        Pref_FadeinSpeed.setMin(1);
        Pref_FadeinSpeed.setMax(5);
        ShowFadeinSpeedSummary(mFadeinSpeed);
        // Opens the dialog at the stored speed.
        Pref_FadeinSpeed.setDefault(mFadeinSpeed);
        Pref_FadeinSpeed.setPersistent(true);
        Pref_FadeinSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The seek bar dialog delivers an Integer, which goes to the summary lookup and to
                // storage as delivered.
                mFadeinSpeed = (int) newValue;
                ShowFadeinSpeedSummary(mFadeinSpeed);
                mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit()
                        .putInt("Pref_Alarm_fadeinspeed_" + Integer.toString(mAlarmNo), mFadeinSpeed).commit();

                SendSettingChangeEvent("Pref_Alarm_fadeinspeed_", mAlarmNo);

                return true;
            }
        });


        //******************************************************
        // 音量設定
        //******************************************************
        SeekBarDialogPreference Pref_Volume = (SeekBarDialogPreference) findPreference("pref_Volume");

        int IfVolumeMax;
        // Alarm stream type 1 takes its range from STREAM_ALARM; anything else takes it from
        // STREAM_MUSIC.
        if(mAlarmStreamType == 1) IfVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_ALARM);
        else                       IfVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);

        // With no usable maximum, the volume preference is disabled.
        if(IfVolumeMax <= 0)
            Pref_Volume.setEnabled(false);
        else
            Pref_Volume.setMax(IfVolumeMax);
        // The seek bar spans from step 1 up to the stream maximum.
        Pref_Volume.setMin(1);
        Pref_Volume.setMax(IfVolumeMax);

        // A stored step at or above the maximum becomes -1 (maximum) and is written back. With a
        // maximum of 7, a stored 7 or 9 becomes -1.
        if(mVolume >= IfVolumeMax) {
            mVolume = -1;
            String strKey = "Pref_Alarm_volume_" + Integer.toString(mAlarmNo);
            pref.edit().putInt(strKey, mVolume).commit();
        }

        ShowVolumeSummary(mVolume);
        // For -1 the dialog opens at the top step.
        if(mVolume == -1) Pref_Volume.setDefault(IfVolumeMax);
        else              Pref_Volume.setDefault(mVolume);

        Pref_Volume.setPersistent(true);
        Pref_Volume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Picking the top step stores -1, so the summary shows the maximum text instead of
                // the number.
                mVolume = (int) newValue;
                if(mVolume >= IfVolumeMax) mVolume = -1;
                ShowVolumeSummary(mVolume);

                mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit()
                        .putInt("Pref_Alarm_volume_" + Integer.toString(mAlarmNo), mVolume).commit();

                SendSettingChangeEvent("Pref_Alarm_volume_", mAlarmNo);

                return true;
            }
        });

        //******************************************************
        // バイブレーション設定
        //******************************************************
        final CheckBoxPreference Pref_Vibrate = (CheckBoxPreference) findPreference("Pref_Vibrate");
        // The checkbox mirrors the stored flag.
        if(mbVibrate == false)  Pref_Vibrate.setChecked(false);
        else                    Pref_Vibrate.setChecked(true);
        Pref_Vibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                mbVibrate = ((Boolean) newValue).booleanValue();

                pref.edit().putBoolean("Pref_Alarm_vibrate_" + Integer.toString(mAlarmNo), mbVibrate).commit();
                SendSettingChangeEvent("Pref_Alarm_vibrate_", mAlarmNo);

                return true;
            }
        });


        //******************************************************
        // LEDライト設定
        //******************************************************
        CheckBoxPreference Pref_HaloLight = (CheckBoxPreference) findPreference("Pref_Light");
        // The checkbox mirrors the stored flag.
        if(mbLedLight == false)  Pref_HaloLight.setChecked(false);
        else                    Pref_HaloLight.setChecked(true);
        Pref_HaloLight.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                mbLedLight = ((Boolean) newValue).booleanValue();

                // Stored under Pref_Alarm_ledlight_ plus the alarm number.
                pref.edit().putBoolean("Pref_Alarm_ledlight_" + Integer.toString(mAlarmNo), mbLedLight).commit();

                return true;
            }
        });

        // Selects the list entry whose value parses to mLedColor. If none matches, the list keeps
        // whatever value it already had.
        ListPreference Pref_HaloLightColor = (ListPreference) findPreference("Pref_LightColor");
        String[] ColorValues = getResources().getStringArray(R.array.pref_list_color_values);
        for(int i = 0; i < ColorValues.length; ++i) {
            if(Integer.parseInt(ColorValues[i]) == mLedColor) {
                Pref_HaloLightColor.setDefaultValue(ColorValues[i]);
                Pref_HaloLightColor.setValue(ColorValues[i]);
                Pref_HaloLightColor.setPersistent(true);
                break;
            }
        }
        // An unmatched color code leaves the summary empty.
        ShowLedColorSummary(mLedColor);
        Pref_HaloLightColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // ListPreference delivers the chosen value string, and parseInt turns it back into
                // the int code that is stored.
                String Value = (String) newValue;
                int ColorVal = Integer.parseInt(Value);

                ShowLedColorSummary(ColorVal);
                mLedColor = ColorVal;

                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                String strKey = "Pref_Alarm_ledcolor_" + Integer.toString(mAlarmNo);
                pref.edit().putInt(strKey, mLedColor).commit();

                return true;
            }
        });


        //******************************************************
        // アラームスヌーズ機能設定
        //******************************************************
        final CheckBoxPreference Pref_Snooze = (CheckBoxPreference) findPreference("Pref_Snooze");
        // The checkbox mirrors the stored flag.
        if(mbSnooze == false)   Pref_Snooze.setChecked(false);
        else                    Pref_Snooze.setChecked(true);
        Pref_Snooze.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                mbSnooze = ((Boolean) newValue).booleanValue();

                pref.edit().putBoolean("Pref_Alarm_snooze_" + Integer.toString(mAlarmNo), mbSnooze).commit();

                return true;
            }
        });

        //******************************************************
        //	スライダ使用スヌーズ停止機能
        //******************************************************
        CheckBoxPreference Pref_UseSliderbarToStop = (CheckBoxPreference) findPreference("Pref_UseSliderbarToStop");
        // The checkbox mirrors the stored flag.
        if(mbUseSliderbar == false) Pref_UseSliderbarToStop.setChecked(false);
        else                        Pref_UseSliderbarToStop.setChecked(true);
        Pref_UseSliderbarToStop.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                mbUseSliderbar = ((Boolean) newValue).booleanValue();
                pref.edit().putBoolean("Pref_Alarm_usesliderbartostop_" + Integer.toString(mAlarmNo), mbUseSliderbar).commit();

                return true;
            }
        });

        //******************************************************
        //	スヌーズ時間
        //******************************************************
        StepSeekBarDialogPreference Pref_SnoozingTime = (StepSeekBarDialogPreference) findPreference("Pref_SnoozingTime");
        // The range of 1-30 minutes matches the clamps in the listener below and in
        // LoadGlobalPreferenceValue.
        Pref_SnoozingTime.setMin(1);
        Pref_SnoozingTime.setMax(30);
        Pref_SnoozingTime.setPersistent(true);
        // Opens the dialog at the stored snooze length.
        Pref_SnoozingTime.setDefault(mSnoozeTime);
        ShowSnoozeTimeSummary(mSnoozeTime);
        Pref_SnoozingTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int Value = (int) newValue;
                // A delivered 0 becomes 1 and a delivered 45 becomes 30.
                if(Value < 1) Value = 1;
                else if(Value > 30) Value = 30;
                mSnoozeTime = Value;
                ShowSnoozeTimeSummary(mSnoozeTime);
                mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit()
                        .putInt("Pref_Alarm_snoozetime_" + Integer.toString(mAlarmNo), mSnoozeTime).commit();

                return true;
            }
        });

    }

    /**
     * Removes code 8 from both sets. The raw set is edited too, because MultiSelectListPreference
     * stores that same newValue object once the listener returns true. Does nothing when the
     * preference is null or the new set has no 8.
     */
    private void DeleteExHolidayFromDayOfTheWeekMultiSelectListPreference(MultiSelectListPreference MultiSelectPref, HashSet OldMultiSelectedValues, Set<String> NewSelectedValues) {
        String strExDay = Integer.toString(8);
        if(MultiSelectPref != null) {
            if (NewSelectedValues.contains(strExDay)) {
                NewSelectedValues.remove(strExDay);
                OldMultiSelectedValues.remove(strExDay);
                // Shows the corrected selection at once.
                MultiSelectPref.setValues(NewSelectedValues);
            }
        }
    }

    /**
     * Shows the wait spinner, then launches Activity_SoundSelect with the selection code and the
     * current sound. The answer arrives in the callback of LauncherSoundSelectActivity.
     */
    private  void StartSoundSelectActivity(Context context, int nSoundSelectionCode, int nSelectedSoundCode){

        // The spinner stays up until some EVENT_FINISH_WAITSPINNER broadcast reaches the receiver.
        VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity)getActivity(), mWaitProgressDialog);

        Intent intent=new Intent(context, Activity_SoundSelect.class);
        intent.putExtra("PARAM_SOUNDSELECTION_CODE", nSoundSelectionCode);
        intent.putExtra("PARAM_SELECTEDSOUND_CODE", nSelectedSoundCode);
        LauncherSoundSelectActivity.launch(intent);
    }

    /**
     * Registered in a field initializer, so registration happens before the fragment is created,
     * as the activity result API requires.
     */
    ActivityResultLauncher<Intent> LauncherSoundSelectActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Cancelled results and results without data leave the sound unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        if (data != null) {
                            // With these defaults, an OK result that lacks the sound extra is
                            // taken as a no-sound choice (-1) for the alarm.
                            int SelectionCode = data.getIntExtra("PARAM_SOUNDSELECTION_CODE", 2);
                            int nSoundCode = data.getIntExtra("PARAM_SELECTEDSOUND_CODE", -1);
                            // Only selection code 2, the code StartSoundSelectActivity sends,
                            // updates the alarm sound.
                            if (SelectionCode == 2) {
                                ShowAlarmSoundSummary(nSoundCode);
                                mAlarmSound = nSoundCode;
                                SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                                String strKey = "Pref_Alarm_sound_" + Integer.toString(mAlarmNo);
                                // Committed under Pref_Alarm_sound_ plus the alarm number before
                                // the change event goes out.
                                pref.edit().putInt(strKey, mAlarmSound).commit();

                                SendSettingChangeEvent("Pref_Alarm_sound_", mAlarmNo);
                            }
                        }
                    }
                }
            });






    /**
     * Called from the receiver when a clear event names this alarm. It reloads all fields from
     * storage and pushes them into the preferences. The checkbox, text and set setters used here
     * do not call change listeners, so refreshing neither writes back nor broadcasts for those
     * preferences.
     */
    void ClearAlarmSettings(){

        // Repopulates every field, including the holiday repair, before any summary is redrawn.
        LoadGlobalPreferenceValue(mContext);


        ShowAlarmSoundSummary(mAlarmSound);
        ShowTimeSummary(mHour, mMinute);
        ShowDayOfTheWeekSummary(mbMon, mbTue, mbWed, mbThu, mbFri, mbSat, mbSun, mbHoliday, mbExHoliday);
        ShowFadeinSpeedSummary(mFadeinSpeed);

        ShowVolumeSummary(mVolume);

        ShowLedColorSummary(mLedColor);

        ShowSnoozeTimeSummary(mSnoozeTime);

        ShowAlarmIntervalSummary(mAlarmIntervalCode);


        CheckBoxPreference Pref_Fadein = (CheckBoxPreference) findPreference("Pref_Fadein");
        // Each checkbox takes its flag directly.
        Pref_Fadein.setChecked(mbFadein);

        CheckBoxPreference Pref_Vibrate = (CheckBoxPreference) findPreference("Pref_Vibrate");
        Pref_Vibrate.setChecked(mbVibrate);

        CheckBoxPreference Pref_HaloLight = (CheckBoxPreference) findPreference("Pref_Light");
        Pref_HaloLight.setChecked(mbLedLight);
        CheckBoxPreference Pref_Snooze = (CheckBoxPreference) findPreference("Pref_Snooze");
        Pref_Snooze.setChecked(mbSnooze);

        CheckBoxPreference Pref_UseSliderbarToStop = (CheckBoxPreference) findPreference("Pref_UseSliderbarToStop");
        Pref_UseSliderbarToStop.setChecked(mbUseSliderbar);

        final CheckBoxPreference Pref_Set_AlarmName = (CheckBoxPreference) findPreference("Pref_Set_AlarmName");
        Pref_Set_AlarmName.setChecked(mbEnableAlarmName);


        EditTextPreference Pref_Set_EditAlarmName = (EditTextPreference) findPreference("Pref_Set_EditAlarmName");
        ShowAlarmNameSummary(mstrAlarmName);
        // The default and the text both take the reloaded name, matching the initial setup.
        Pref_Set_EditAlarmName.setDefaultValue(mstrAlarmName);
        Pref_Set_EditAlarmName.setText(mstrAlarmName);

        MultiSelectListPreference Pref_MultiSelectDayOfTheWeek = (MultiSelectListPreference) findPreference("Pref_DayOfTheWeek2");
        ArrayList<String> tempArray = new ArrayList<>();
        // Rebuilds the day selection from the reloaded flags, the same way as in
        // CreatePreferenceProc.
        VoiceTimeSignalLib.MakeDayOfTheWeekPrefValues(tempArray, mbMon, mbTue, mbWed, mbThu, mbFri, mbSat, mbSun, mbHoliday, mbExHoliday);
        Set<String> SelectedList = new HashSet<>();
        SelectedList.addAll(tempArray);
        if(Pref_MultiSelectDayOfTheWeek != null)
            Pref_MultiSelectDayOfTheWeek.setValues(SelectedList);

        SeekBarDialogPreference Pref_Volume = (SeekBarDialogPreference) findPreference("pref_Volume");
        // For -1 the seek bar needs the real stream maximum as its position, which is computed
        // with the same stream rule as in CreatePreferenceProc.
        if(mVolume == -1) {
            int MaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(mContext, mAlarmStreamType == 1 ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC);
            Pref_Volume.setDefault(MaxVolume);
        } else {
            Pref_Volume.setDefault(mVolume);
        }

    }

    /**
     * Reads every key for mAlarmNo into the fields, using a default when a key is missing and
     * clamping the numeric ranges. It also repairs a stored holiday conflict by writing exholiday
     * back as false, so storage follows the same rule as the day listener.
     */
    private void LoadGlobalPreferenceValue(Context context){

        SharedPreferences pref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

        //******************************************************
        // アラーム設定の基本
        //******************************************************
        String Extension = Integer.toString(mAlarmNo);
        // Missing time keys give 00:00.
        mHour = pref.getInt("Pref_Alarm_hour_" + Extension, 0);
        mMinute = pref.getInt("Pref_Alarm_minute_" + Extension, 0);

        //******************************************************
        // 曜日設定
        //******************************************************
        mbMon = pref.getBoolean("Pref_Alarm_mon_" + Extension, false);
        mbTue = pref.getBoolean("Pref_Alarm_tue_" + Extension, false);
        mbWed = pref.getBoolean("Pref_Alarm_wed_" + Extension, false);
        mbThu = pref.getBoolean("Pref_Alarm_thu_" + Extension, false);
        mbFri = pref.getBoolean("Pref_Alarm_fri_" + Extension, false);
        mbSat = pref.getBoolean("Pref_Alarm_sat_" + Extension, false);
        mbSun = pref.getBoolean("Pref_Alarm_sun_" + Extension, false);
        mbHoliday = pref.getBoolean("Pref_Alarm_holiday_" + Extension, false);
        mbExHoliday = pref.getBoolean("Pref_Alarm_exholiday_" + Extension, false);
        // Stored holiday and exholiday both true: exholiday becomes false in the field and in
        // storage.
        if(mbHoliday == true && mbExHoliday == true) {
            mbExHoliday = false;
            pref.edit().putBoolean("Pref_Alarm_exholiday_" + Extension, false).commit();
        } else if(mbExHoliday == true && (mbMon == false && mbTue == false && mbWed == false && mbThu == false && mbFri == false && mbSat == false && mbSun == false)) {
            mbExHoliday = false;
            pref.edit().putBoolean("Pref_Alarm_exholiday_" + Extension, false).commit();
        }

        // ボイス設定
        String strKey = "Pref_Alarm_sound_" + Integer.toString(mAlarmNo);
        // A missing key gives -1, which is shown as no sound.
        mAlarmSound = pref.getInt(strKey, -1);

        // ボイスフェードイン設定
        mbFadein = pref.getBoolean("Pref_Alarm_fadein_" + Extension, false);

        // ボイスフェードイン速度設定
        mFadeinSpeed = pref.getInt("Pref_Alarm_fadeinspeed_" + Extension, 3);
        // A stored 0 becomes 1 and a stored 8 becomes 5.
        if(mFadeinSpeed < 1) mFadeinSpeed = 1;
        else if(mFadeinSpeed > 5) mFadeinSpeed = 5;


        // 音量設定
        mVolume = pref.getInt("Pref_Alarm_volume_" + Extension, -1);


        // バイブレーション設定
        mbVibrate = pref.getBoolean("Pref_Alarm_vibrate_" + Extension, false);

        // LEDライト設定
        mbLedLight = pref.getBoolean("Pref_Alarm_ledlight_" + Extension, false);
        // A missing key gives color code 2.
        mLedColor = pref.getInt("Pref_Alarm_ledcolor_" + Extension, 2);

        // アラームスヌーズ機能設定
        mbSnooze = pref.getBoolean("Pref_Alarm_snooze_" + Extension, true);

        mSnoozeTime = pref.getInt("Pref_Alarm_snoozetime_" + Extension, 10);

        // A stored 0 becomes 1 and a stored 45 becomes 30; a missing key gives 10.
        if(mSnoozeTime < 1) mSnoozeTime = 1;
        else if(mSnoozeTime > 30) mSnoozeTime = 30;

        mbUseSliderbar = pref.getBoolean("Pref_Alarm_usesliderbartostop_" + Extension, true);


        // A missing key gives code 2, and stored values are clamped to 0-4.
        mAlarmIntervalCode = pref.getInt("Pref_Alarm_intervalcode_" + Extension, 2);
        if(mAlarmIntervalCode < 0) mAlarmIntervalCode = 0;
        else if(mAlarmIntervalCode > 4) mAlarmIntervalCode = 4;

        // Global key without an alarm suffix; it is shared by all alarms.
        mAlarmStreamType = pref.getInt("Pref_AlarmStreamType", 0);

        mbEnableAlarmName = pref.getBoolean("Pref_Alarm_enable_alarmname_" + Extension, false);
        // The default name depends on the alarm number and is produced by VoiceTimeSignalLib.
        mstrAlarmName = pref.getString("Pref_Alarm_alarmname_" + Extension, VoiceTimeSignalLib.GetDefaultAlarmName(context, mAlarmNo));
    }


    /*****************************************************************************
     * サマリ表示
     *****************************************************************************/
    private void ShowAlarmSoundSummary(int nSoundNo){

        PreferenceScreen TempPreference = (PreferenceScreen) findPreference("Pref_Sound");
        String strSummary = "";

        if(nSoundNo != -1) {
            String[] AlarmSound_EntriesString;
            // Global engine choice read from storage, with 0 when the key is missing.
            int EngineType = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).getInt("Pref_VoiceEngine", 0);
            if(EngineType == 1) {
                AlarmSound_EntriesString = getResources().getStringArray(R.array.pref_list_AlarmSound_TTS_Entries);
            } else {
                AlarmSound_EntriesString = getResources().getStringArray(R.array.pref_list_AlarmSound_Entries);
            }
            String[] AlarmSound_ValuesString = getResources().getStringArray(R.array.pref_list_AlarmSound_Values);
            for(int i = 0; i < AlarmSound_ValuesString.length; ++i) {
                if(Integer.parseInt(AlarmSound_ValuesString[i]) == nSoundNo) {
                    strSummary = AlarmSound_EntriesString[i];
                    // The default value follows the matched entry.
                    TempPreference.setDefaultValue(AlarmSound_ValuesString[i]);
                    break;
                }
            }
        } else {
            strSummary = getResources().getString(R.string.txt_Alarm_No_Sound);
        }


        TempPreference.setSummary(strSummary);
    }



    /**
     * Finds the value equal to the code and shows the entry at the same index; an unknown code
     * gives an empty summary. The matched value also becomes the default value.
     */
    private void ShowAlarmIntervalSummary(int nAlarmIntervalCode){

        SeekBarDialogPreference TempPreference = (SeekBarDialogPreference) findPreference("Pref_Sound_Interval");
        String strSummary = "";

        String[] AlarmInterval_EntriesString;
        AlarmInterval_EntriesString = getResources().getStringArray(R.array.pref_List_AlarmInterval_Entries);

        String[] AlarmInterval_ValuesString = getResources().getStringArray(R.array.pref_List_AlarmInterval_Values);
        for(int i = 0; i < AlarmInterval_ValuesString.length; ++i) {
            if(Integer.parseInt(AlarmInterval_ValuesString[i]) == nAlarmIntervalCode) {
                strSummary = AlarmInterval_EntriesString[i];
                TempPreference.setDefaultValue(AlarmInterval_ValuesString[i]);
                break;
            }
        }

        TempPreference.setSummary(strSummary);
    }



    /**
     * Same lookup as for the interval: the value equal to the code picks the entry at the same
     * index. Speed 3 shows the fourth entry only if the values array maps it that way, so entries
     * and values must stay aligned.
     */
    private void ShowFadeinSpeedSummary(int nFadeinSpeedCode){

        SeekBarDialogPreference TempPreference = (SeekBarDialogPreference) findPreference("Pref_FadeinSpeed");
        String strSummary = "";

        String[] Entries;
        String[] Values;
        Entries = getResources().getStringArray(R.array.pref_list_FadeInSpeed_Entries);
        Values = getResources().getStringArray(R.array.pref_list_FadeInSpeed_Values);

        for(int i = 0; i < Values.length; ++i) {
            if(Integer.parseInt(Values[i]) == nFadeinSpeedCode) {
                strSummary = Entries[i];
                TempPreference.setDefaultValue(Values[i]);
                break;
            }
        }

        TempPreference.setSummary(strSummary);
    }




    /**
     * Same HH:MM format as the initial summary in CreatePreferenceProc.
     */
    private void ShowTimeSummary(int Hour, int Minute){
        Preference temp = (Preference) findPreference("Pref_Time");
        String strPreferenceValue = String.format(Locale.US, "%02d:%02d", Hour, Minute);
        temp.setSummary(strPreferenceValue);
    }



    /**
     * The summary text comes from VoiceTimeSignalLib.getRepeatDayOfTheWeekString for the nine
     * flags.
     */
    private void ShowDayOfTheWeekSummary(boolean bMon, boolean bTue, boolean bWed, boolean bThu, boolean bFri, boolean bSat, boolean bSun, boolean bHoliday, boolean bExHoliday){

        String dispstr = VoiceTimeSignalLib.getRepeatDayOfTheWeekString(mContext, bMon, bTue, bWed, bThu, bFri, bSat, bSun, bHoliday, bExHoliday);

        MultiSelectListPreference Pref_MultiSelectDayOfTheWeek = (MultiSelectListPreference) findPreference("Pref_DayOfTheWeek2");
        Pref_MultiSelectDayOfTheWeek.setSummary(dispstr);
    }


    /**
     * Shows the color entry whose value parses to the code. An unmatched code leaves the summary
     * empty.
     */
    private void ShowLedColorSummary(int nLedColorValue){

        ListPreference TempPreference = (ListPreference) findPreference("Pref_LightColor");
        String strSummary = "";

        String[] Entries;
        String[] Values;
        Entries = getResources().getStringArray(R.array.pref_list_color_entries);
        Values = getResources().getStringArray(R.array.pref_list_color_values);

        for(int i = 0; i < Values.length; ++i) {
            if(Integer.parseInt(Values[i]) == nLedColorValue) {
                strSummary = Entries[i];
                TempPreference.setDefaultValue(Values[i]);
                break;
            }
        }

        TempPreference.setSummary(strSummary);

    }



    /**
     * Callers pass mVolume. The -1 test reads the field, while the printed number comes from the
     * argument; -1 shows txt_Volume_Max.
     */
    private void ShowVolumeSummary(int nVolumeValue){
        SeekBarDialogPreference TempPreference = (SeekBarDialogPreference) findPreference("pref_Volume");
        String strSummary = "";

        if(mVolume == -1) strSummary = getResources().getString(R.string.txt_Volume_Max);
        else              strSummary = Integer.toString(nVolumeValue);

        TempPreference.setSummary(strSummary);
    }



    private void ShowSnoozeTimeSummary(int nSnoozeValueVal){
        StepSeekBarDialogPreference TempPreference = (StepSeekBarDialogPreference) findPreference("Pref_SnoozingTime");
        // A value of 10 shows as 10 followed by txt_Unit_Minute.
        String strSummary = Integer.toString(nSnoozeValueVal) + getString(R.string.txt_Unit_Minute);
        TempPreference.setSummary(strSummary);
    }


    /**
     * Posted through the handler, so the summary changes on the main thread after the current call
     * returns.
     */
    private void ShowAlarmNameSummary(String strAlarmName){
        PrefSummaryHandler(findPreference("Pref_Set_EditAlarmName"), strAlarmName);
    }

    //******************************************************
    //  TimePickerDialogの定義
    //******************************************************
    private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The hour arrives as 0-23, because the dialog is built in 24-hour mode.
            mHour = hourOfDay;
            mMinute = minute;
            ShowTimeSummary(mHour, mMinute);

            SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
            String Extension = Integer.toString(mAlarmNo);
            // Hour and minute are committed separately; one event carrying the hour key covers
            // both.
            pref.edit().putInt("Pref_Alarm_hour_" + Extension, mHour).commit();
            pref.edit().putInt("Pref_Alarm_minute_" + Extension, mMinute).commit();

            SendSettingChangeEvent("Pref_Alarm_hour_", mAlarmNo);
        }
    };


    /**
     * Installs the click handler for the time preference. It picks the spinner dialog or the
     * standard TimePickerDialog on each click, and both save through the same keys and event.
     */
    private void RegisterTimePrefClickListener(Preference temp){

        temp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // When VoiceTimeSignalLib.IsSamsungMarshmallow() returns true, the spinner dialog
                // replaces TimePickerDialog.
                if(VoiceTimeSignalLib.IsSamsungMarshmallow()){    // Samsung(Marshmallow)用の時刻選択ダイアログ
                    ShowTimePickerOnGalaxyM(preference);
                } else {
                    String strRemoteTitle = getString(R.string.txt_Alarm_Set_Time_DialogTitle);


                    // true selects the 24-hour view, and the picker opens at the current mHour and
                    // mMinute.
                    mtimePickerDialog = new TimePickerDialog(mContext, onTimeSetListener, mHour, mMinute, true);

                    mtimePickerDialog.setMessage(strRemoteTitle);

                    mtimePickerDialog.show();
                }

                return true;
            }
        });
    }



    /**
     * Builds a dialog with hour and minute spinners. The spinners are looked up only after show(),
     * because the layout set by resource id becomes part of the dialog when it is shown.
     */
    private void ShowTimePickerOnGalaxyM(final Preference preference){

        AlertDialog.Builder BTF_dialog = new AlertDialog.Builder(mContext);
        BTF_dialog.setView(R.layout.layout_dialog_timeselector);

        BTF_dialog.setTitle(R.string.txt_Alarm_Set_Time_DialogTitle);

        // Cancel only closes the dialog; the stored time is unchanged.
        BTF_dialog.setNegativeButton(R.string.txt_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 他には何もしない（戻るだけで可）

            }
        });


        BTF_dialog.setPositiveButton(R.string.txt_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // -1 marks a missing spinner and stops the save below.
                int nHourPosition = -1;
                if(mSpn_TimeSelector_ForGalaxy_Hour != null) {
                    nHourPosition = mSpn_TimeSelector_ForGalaxy_Hour.getSelectedItemPosition();
                }

                int nMinutePosition = -1;
                if(mSpn_TimeSelector_ForGalaxy_Minute != null) {
                    nMinutePosition = mSpn_TimeSelector_ForGalaxy_Minute.getSelectedItemPosition();
                }

                // The selected positions index the same entry arrays that fill the spinners, and
                // each entry is parsed as the number.
                String[] Hour_Values = getResources().getStringArray(R.array.pref_List_TimeSelector_Hour_Entries);
                String[] Min_Values = getResources().getStringArray(R.array.pref_List_TimeSelector_Minute_Entries);

                int nSelectedHour = -1;
                if(0 <= nHourPosition && nHourPosition < Hour_Values.length) {
                    String strSelectHour = Hour_Values[nHourPosition];
                    nSelectedHour = Integer.parseInt(strSelectHour);
                }

                int nSelectedMinute = -1;
                if(0 <= nMinutePosition && nMinutePosition < Min_Values.length) {
                    String strSelectMinute = Min_Values[nMinutePosition];
                    nSelectedMinute = Integer.parseInt(strSelectMinute);
                }

                // Saves only when both parts resolved, using the same keys and event as
                // onTimeSetListener.
                if(0 <= nSelectedHour && 0 <= nSelectedMinute) {
                    mHour = nSelectedHour;
                    mMinute = nSelectedMinute;
                    ShowTimeSummary(mHour, mMinute);

                    SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                    String Extension = Integer.toString(mAlarmNo);
                    pref.edit().putInt("Pref_Alarm_hour_" + Extension, mHour).commit();
                    pref.edit().putInt("Pref_Alarm_minute_" + Extension, mMinute).commit();

                    SendSettingChangeEvent("Pref_Alarm_hour_", mAlarmNo);
                }
            }
        });

        // Created and shown before the spinners are filled, so the views below can be found.
        AlertDialog dialog = BTF_dialog.create();
        dialog.show();

        mSpn_TimeSelector_ForGalaxy_Hour = (Spinner)dialog.findViewById(R.id.spinnrt_hour);
        String[] TimeValues = getResources().getStringArray(R.array.pref_List_TimeSelector_Hour_Entries);
        ArrayAdapter<String> hourAdapter = new ArrayAdapter<String>(getContext(), R.layout.layout_dialog_timeselector_spinner_item, TimeValues);
        hourAdapter.setDropDownViewResource(R.layout.layout_dialog_timeselector_spinner_dropdown_item);
        if(mSpn_TimeSelector_ForGalaxy_Hour != null) {
            mSpn_TimeSelector_ForGalaxy_Hour.setAdapter(hourAdapter);
            // Positions are taken as equal to values, so hour 7 selects position 7. Out-of-range
            // values fall back to position 0.
            if (0 <= mHour && mHour < TimeValues.length)
                mSpn_TimeSelector_ForGalaxy_Hour.setSelection(mHour);
            else
                mSpn_TimeSelector_ForGalaxy_Hour.setSelection(0);
        }

        mSpn_TimeSelector_ForGalaxy_Minute = (Spinner)dialog.findViewById(R.id.spinnrt_minute);
        String[] MinuteValues = getResources().getStringArray(R.array.pref_List_TimeSelector_Minute_Entries);
        ArrayAdapter<String> minuteAdapter = new ArrayAdapter<String>(getContext(), R.layout.layout_dialog_timeselector_spinner_item, MinuteValues);
        minuteAdapter.setDropDownViewResource(R.layout.layout_dialog_timeselector_spinner_dropdown_item);
        if(mSpn_TimeSelector_ForGalaxy_Minute != null) {
            mSpn_TimeSelector_ForGalaxy_Minute.setAdapter(minuteAdapter);
            // Minute 30 selects position 30 under the same rule; out-of-range values fall back to
            // position 0.
            if (0 <= mMinute && mMinute < MinuteValues.length)
                mSpn_TimeSelector_ForGalaxy_Minute.setSelection(mMinute);
            else
                mSpn_TimeSelector_ForGalaxy_Minute.setSelection(0);
        }
    }



    /**
     * Broadcasts EVENT_ALARMSETTING_CHANGED, restricted to this package by setPackage, with the
     * key prefix that changed and the alarm number. One prefix can stand for a group of keys, such
     * as Pref_Alarm_hour_ for both hour and minute.
     */
    private void  SendSettingChangeEvent(String strKey, int nAlarmNo){
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CHANGED");
        intent.putExtra("PARAM_ALARMSETTINGS_NAME", strKey);
        intent.putExtra("PARAM_ALARM_NO", nAlarmNo);
        mContext.sendBroadcast(intent);
    }


    /**
     * Posts the summary change to the main looper instead of setting it inline, so it runs on the
     * UI thread in a later message.
     */
    private void PrefSummaryHandler(final Preference preference, final String strMsg){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                preference.setSummary(strMsg);
            }
        });
    }

    /**
     * Package-local broadcast with no extras. Every receiver in the app that listens for this
     * action takes it, this fragment's own receiver included.
     */
    private void SendFinishWaitSpinnerIntent(){
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }
}
