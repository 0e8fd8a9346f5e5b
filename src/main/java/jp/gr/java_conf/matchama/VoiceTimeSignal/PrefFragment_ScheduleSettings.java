/*
 * Builds and runs the settings screen for one numbered schedule, whose number comes from the
 * hosting activity's intent extra PARAM_SCHEDULE_NO. onCreate loads the XML preferences and
 * registers a receiver, and onCreateView calls CreatePreferenceProc, which reads that schedule's
 * values from the VoiceTimeSignal_Pref store into fields, pushes them into the widgets and
 * attaches listeners. Most listeners update the matching field, write it back with commit under a
 * key ending in the schedule number, and may broadcast a change event limited to this app's
 * package. Voice-timer items are built in code and are added or removed as the schedule type moves
 * to or from 1, and a clear broadcast for this schedule reloads every value.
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
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;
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
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * The m-prefixed fields hold the in-memory copy of one schedule's stored settings. Every listener
 * writes its field first and then persists it, so the rest of the code (summaries, the voice-timer
 * test intent) reads these fields and not the store.
 */
public class PrefFragment_ScheduleSettings extends PreferenceFragmentCompat {
    private Context mContext = null;
    private Handler mHandler = null;
    private int mScheduleNo = 0;								//スケジュール番号

    /**
     * These initial values are placeholders only: LoadGlobalPreferenceValue overwrites all of them
     * before any widget is filled, using its own defaults (false for every day flag, 0 for hour
     * and minute).
     */
    private int mHour = 0;										//時間指定
    private int mMinute = 0;									//分指定
    private boolean mbMon = true;								//曜日指定
    private boolean mbTue = true;								//曜日指定
    private boolean mbWed = true;								//曜日指定
    private boolean mbThu = true;								//曜日指定
    private boolean mbFri = true;								//曜日指定
    private boolean mbSat = true;								//曜日指定
    private boolean mbSun = true;								//曜日指定
    private boolean mbHoliday = false;							//曜日指定
    private boolean mbExHoliday = false;						//曜日指定
    private int mScheduleType = -1;     						//スケジュールの種類：ボイスタイマー[1]

    /**
     * -1 means no voice-timer sound has been picked yet; the test item refuses to start the
     * service and both sound summaries show the no-sound text in that case.
     */
    private int mVoiceTimerSound = -1;							//ボイスタイマー音声
    private int mVoiceTimerCount = 1;							//ボイスタイマーカウント
    private boolean mbVoiceTimerSetVol = false;					//ボイスタイマーボリューム設定を行うかどうかフラグ
    private int mVoiceTimerVolume = 1;							//ボイスタイマーボリューム

    private boolean mbRingNotification = false;					//通知するかどうかフラグ
    /**
     * 32 is the same fallback LoadGlobalPreferenceValue uses when no notification sound is stored
     * for this schedule.
     */
    private int mNotificationSound = 32;						//通知時に鳴らす音
    private boolean mbSetNotificationVol = false;				//通知音ボリューム設定を行うかどうかフラグ
    private int mNotificationVolume = 1;						//通知音ボリューム

    private boolean mbEnableScheduleName = false;				//スケジュール名をつけるかどうかフラグ
    private String mstrScheduleName = "";						//スケジュール名

    private TimePickerDialog mtimePickerDialog;

    //Spinner
    private Spinner mSpn_TimeSelector_ForGalaxy_Hour = null;
    /**
     * Both spinners are looked up only after the fallback time dialog has been shown, and they are
     * read back in its OK handler; they stay null when the layout has no such view.
     */
    private Spinner mSpn_TimeSelector_ForGalaxy_Minute = null;

    /**
     * Shown just before the sound selection activity is launched and dismissed when the
     * EVENT_FINISH_WAITSPINNER broadcast reaches SettingsEventReceiver.
     */
    private ProgressFragment mWaitProgressDialog = null;		//待機用プログレスダイアログ

    /**
     * Routes dialog requests by preference key: Pref_TimerType goes to the image list dialog and
     * the two volume keys go to the seek bar dialog. When a CustomDialogLib helper returns true
     * the dialog counts as handled and the default path is skipped; any other key falls through to
     * the base class.
     */
    @Override
    public void onDisplayPreferenceDialog(@NonNull Preference preference) {
        String[] ImageListDialogTargetKeyNames = {"Pref_TimerType"};
        String[] SeekBarDialogTargetKeyNames = {
                "Pref_NotificationVolume"
                , "Pref_VoiceTimerVolume"};
        String key = null;
        key = preference.getKey();
        if (CustomDialogLib.DisplayImageListDialogFragment(this, preference, key,
                                                           ImageListDialogTargetKeyNames)) {
            return;
        } else if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, key,
                                                                SeekBarDialogTargetKeyNames)) {
            return;
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Left empty because the preference tree is already loaded in onCreate through
     * addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_schedulesettings);

        // mContext is the hosting activity. Every later SharedPreferences access, broadcast and
        // receiver registration goes through it, so the fragment must be attached when onCreate
        // runs.
        mContext = getActivity();
        mHandler = new Handler(Looper.getMainLooper());
        // Selects which schedule this screen edits; 0 is used when the extra is absent. Every
        // stored key is this number appended to a fixed prefix, e.g. schedule 3 uses
        // Pref_Schedule_hour_3.
        mScheduleNo = getActivity().getIntent().getIntExtra("PARAM_SCHEDULE_NO", 0);
        // Listens for two in-app events: a clear of some schedule's settings, and the signal to
        // dismiss the wait spinner. The registration made here is undone in onDestroy, so the two
        // calls must stay paired.
        IntentFilter EventIntentfilter = new IntentFilter();
        EventIntentfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CLEARED");
        EventIntentfilter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        VoiceTimeSignalLib.MyRegisterReceiver(mContext, SettingsEventReceiver, EventIntentfilter);
        // Created once and reused by every sound-selection launch, and checked again in onPause.
        mWaitProgressDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);
    }

    @Override
    public void onDestroy() {
        // Must match the registration in onCreate; unregistering a receiver that was never
        // registered makes the platform throw.
        mContext.unregisterReceiver(SettingsEventReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // When leaving while the wait spinner is still up,
        // VoiceTimeSignalLib.WaitForAWhileForWaitDialog is called before the base pause continues.
        if (null != mWaitProgressDialog && mWaitProgressDialog.isShowing()) {
            VoiceTimeSignalLib.WaitForAWhileForWaitDialog();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Widgets are filled here rather than in onCreatePreferences, so each new view re-reads
        // the stored values. The broadcast that follows tells the receiver to dismiss a wait
        // spinner left showing by an earlier sound-selection launch.
        CreatePreferenceProc(mContext);
        SendFinishWaitSpinnerIntent();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void CreatePreferenceProc(final Context context) {
        mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

        // Must run first: every widget set up below is filled from the fields this call loads.
        LoadGlobalPreferenceValue(mContext);

        //1.スケジュール名を付けるかどうか
        CheckBoxPreference checkBoxPf = (CheckBoxPreference) findPreference(
                "Pref_Set_ScheduleName");
        if (!mbEnableScheduleName) {
            checkBoxPf.setChecked(false);
        } else {
            checkBoxPf.setChecked(true);
        }

        // Stores the flag that says whether the schedule uses a custom name, then broadcasts the
        // change under the Pref_Schedule_Enable_Name_ prefix.
        checkBoxPf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                mbEnableScheduleName = (boolean) newValue;
                sp.edit().putBoolean("Pref_Schedule_Enable_Name_" + Integer.toString(
                        mScheduleNo), mbEnableScheduleName).commit();
                SendSettingChangeEvent("Pref_Schedule_Enable_Name_", mScheduleNo);
                return true;
            }
        });

        EditTextPreference EditTextPreference = (EditTextPreference) findPreference(
                "Pref_Set_EditScheduleName");
        // The summary is set through the main-thread handler, so it shows after the current work
        // finishes; the text and default value are applied at once so the edit dialog opens with
        // the stored name.
        ShowScheduleNameSummary(mstrScheduleName);
        EditTextPreference.setDefaultValue(mstrScheduleName);
        EditTextPreference.setText(mstrScheduleName);
        EditTextPreference.setPersistent(true);
        // The typed text is stored as the schedule name. Note the stored key spells the prefix
        // Pref_Schedule_ScheuldeName_; LoadGlobalPreferenceValue reads the same spelling, so both
        // places must change together.
        EditTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                mstrScheduleName = (String) newValue;
                ShowScheduleNameSummary(mstrScheduleName);
                sp.edit().putString("Pref_Schedule_ScheuldeName_" + Integer.toString(mScheduleNo),
                                    mstrScheduleName).commit();
                SendSettingChangeEvent("Pref_Schedule_ScheuldeName_", mScheduleNo);
                return true;
            }
        });

        //2.スケジュール種別選択
        ImageListDialogPreference listPf;

        listPf = (ImageListDialogPreference) findPreference("Pref_TimerType");
        // The image list gets one Drawable per entry of pref_List_ScheduleType_Images in array
        // order, so that array has to line up with the type entries and values arrays used in
        // ShowTypeSummary.
        TypedArray ta = getResources().obtainTypedArray(R.array.pref_List_ScheduleType_Images);
        int size = ta.length();
        if (size > 0) {
            Drawable[] drawables = new Drawable[size];
            for (int i = 0; i < size; i++) {
                drawables[i] = ta.getDrawable(i);
            }
            listPf.setImages(drawables);
        }
        listPf.setBigImages(false);
        ShowTypeSummary(mScheduleType);
        // The chosen value arrives as a string and is parsed to the type code. After storing it
        // and broadcasting, ChangePreferenceDisplay adds or removes the voice-timer items so the
        // screen matches the new type at once.
        listPf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                int key = Integer.parseInt((String) newValue);
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                mScheduleType = key;
                ShowTypeSummary(mScheduleType);
                sp.edit().putInt("Pref_Schedule_type_" + Integer.toString(mScheduleNo),
                                 mScheduleType).commit();
                SendSettingChangeEvent("Pref_Schedule_type_", mScheduleNo);

                ChangePreferenceDisplay(mContext, mScheduleType);

                return true;
            }
        });

        //3.時間指定
        Preference timePf = findPreference("Pref_Time");
        // Zero-padded 24-hour text, e.g. hour 7 and minute 5 give 07:05; Locale.US keeps the
        // digits Western whatever the device locale is.
        String myTimeSummary = String.format(Locale.US, "%02d:%02d", mHour, mMinute);
        if (null != timePf) {
            timePf.setSummary(myTimeSummary);
            RegisterTimePrefClickListener(timePf);
        }

        //4.通知のするしない
        CheckBoxPreference checkboxPF4;
        checkboxPF4 = (CheckBoxPreference) findPreference("Pref_RingNotification");
        checkboxPF4.setChecked(mbRingNotification);

        // Only stores the flag; unlike the name, type, time and day listeners, this one sends no
        // change broadcast.
        checkboxPF4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                mbRingNotification = (boolean) newValue;
                String strPrefName = "Pref_Schedule_RingNotification_" + Integer.toString(
                        mScheduleNo);
                sp.edit().putBoolean(strPrefName, mbRingNotification).commit();
                return true;
            }
        });

        Preference notiSoundPf = findPreference("Pref_Notification_Sound");
        ShowNotificationSoundSummary(mNotificationSound);

        // Opens the sound selection activity with request code 13 and the current sound. The
        // result callback uses code 13 to store the choice as the notification sound.
        notiSoundPf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                StartSoundSelectActivity(mContext, 13,
                                         mNotificationSound);

                return true;
            }
        });

        CheckBoxPreference CheckBoxPreference4 = (CheckBoxPreference) findPreference(
                "Pref_SetNotificationVolume");
        CheckBoxPreference4.setChecked(mbSetNotificationVol);
        CheckBoxPreference4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                mbSetNotificationVol = (boolean) newValue;
                sp.edit().putBoolean("Pref_Schedule_SetNotificationVol_" + Integer.toString(
                                             mScheduleNo), mbSetNotificationVol)
                        .commit();
                return true;
            }
        });

        SeekBarDialogPreference myDialogPf4;

        //SeekBarの段階数
        int MediaVolMax = VoiceTimeSignalLib.getStreamMaxVolume(context,
                                                                AudioManager.STREAM_MUSIC);

        myDialogPf4 = (SeekBarDialogPreference) findPreference("Pref_NotificationVolume");
        myDialogPf4.setMin(1);
        myDialogPf4.setMax(MediaVolMax);
        myDialogPf4.setSummary(Integer.toString(mNotificationVolume));
        myDialogPf4.setPersistent(true);
        myDialogPf4.setDefault(mNotificationVolume);
        // The new seek bar position arrives as an Integer and becomes both the summary text and
        // the stored notification volume.
        myDialogPf4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                int progress = (int) newValue;
                preference.setSummary(Integer.toString(progress));
                mNotificationVolume = progress;
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                String strPrefName = "Pref_Schedule_NotificationVolume_" + Integer.toString(
                        mScheduleNo);
                sp.edit().putInt(strPrefName, mNotificationVolume).commit();

                return true;
            }
        });

        //7.曜日指定
        MultiSelectListPreference DayOfTheWeekPf;
        DayOfTheWeekPf = (MultiSelectListPreference) findPreference("Pref_dayOfTheWeek2");
        // The selected days are shown as one summary string and loaded into the multi-select as a
        // set of index strings built by MakeDayOfTheWeekPrefValues from the nine flags.
        ShowDayOfTheWeekSummary(mbMon, mbTue, mbWed, mbThu, mbFri, mbSat, mbSun, mbHoliday,
                                mbExHoliday);
        ArrayList<String> alarmdaykey4Arraylist = new ArrayList<String>();
        VoiceTimeSignalLib.MakeDayOfTheWeekPrefValues(alarmdaykey4Arraylist, mbMon,
                                                      mbTue, mbWed, mbThu, mbFri, mbSat, mbSun,
                                                      mbHoliday, mbExHoliday);
        Set<String> alarmday4 = new HashSet<String>();
        alarmday4.addAll(alarmdaykey4Arraylist);
        if (null != DayOfTheWeekPf) {
            DayOfTheWeekPf.setValues(alarmday4);
        }

        // Rebuilds all nine day flags from the selected index strings: 0 to 6 are Monday to
        // Sunday, 7 is holiday and 8 is ex-holiday. Each flag is cleared first, so an unselected
        // day ends up false; null entries are skipped and unknown numbers ignored. hs collects
        // only the recognised indexes.
        DayOfTheWeekPf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue2) {
                HashSet<String> newValue = (HashSet<String>) newValue2;
                Iterator it4 = newValue.iterator();
                HashSet<String> hs = new HashSet<String>();
                mbMon = mbTue = mbWed = mbThu = mbFri = mbSat = mbSun = mbHoliday = mbExHoliday =
                        false;
                while (it4.hasNext()) {
                    String obj = (String) it4.next();
                    if (obj == null) {
                        continue;
                    }
                    switch (Integer.parseInt(obj)) {
                        case 0:
                            mbMon = true;
                            hs.add(Integer.toString(0));
                            break;
                        case 1:
                            mbTue = true;
                            hs.add(Integer.toString(1));
                            break;
                        case 2:
                            mbWed = true;
                            hs.add(Integer.toString(2));
                            break;
                        case 3:
                            mbThu = true;
                            hs.add(Integer.toString(3));
                            break;
                        case 4:
                            mbFri = true;
                            hs.add(Integer.toString(4));
                            break;
                        case 5:
                            mbSat = true;
                            hs.add(Integer.toString(5));
                            break;
                        case 6:
                            mbSun = true;
                            hs.add(Integer.toString(6));
                            break;
                        case 7:
                            mbHoliday = true;
                            hs.add(Integer.toString(7));
                            break;
                        case 8:
                            mbExHoliday = true;
                            hs.add(Integer.toString(8));
                            break;
                        default:
                            break;
                    }
                }
                // Two combinations are refused: holiday together with ex-holiday, and ex-holiday
                // with no weekday. For example the selection 0, 7, 8 takes the first branch and
                // the selection 8 alone takes the second. Either way ex-holiday is cleared, a
                // toast explains why, and index 8 is removed from the widget.
                if (mbHoliday && mbExHoliday) {
                    mbExHoliday = false;
                    Toast toast = Toast.makeText(mContext, R.string.msg_Alarm_Set_HolidaysWrong,
                                                 Toast.LENGTH_LONG);
                    toast.show();
                    DeleteExHolidayFromDayOfTheWeekMultiSelectListPreference(
                            (MultiSelectListPreference) preference, newValue, hs);
                } else if (mbExHoliday && !mbMon && !mbTue && !mbWed && !mbThu && !mbFri
                        && !mbSat && !mbSun) {
                    mbExHoliday = false;
                    Toast toast = Toast.makeText(mContext, R.string.msg_Alarm_Set_OnlyExholidays,
                                                 Toast.LENGTH_LONG);
                    toast.show();
                    DeleteExHolidayFromDayOfTheWeekMultiSelectListPreference(
                            (MultiSelectListPreference) preference, newValue, hs);
                }
                // All nine flags are written even if only one changed, so the stored set always
                // matches the last selection. The single broadcast uses only the
                // Pref_Schedule_mon_ prefix to stand for the whole day group.
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                String strScheduleNo = Integer.toString(mScheduleNo);
                String PrefName = "Pref_Schedule_mon_" + strScheduleNo;
                sp.edit().putBoolean(PrefName, mbMon).commit();
                PrefName = "Pref_Schedule_tue_" + strScheduleNo;
                sp.edit().putBoolean(PrefName, mbTue).commit();
                PrefName = "Pref_Schedule_wed_" + strScheduleNo;
                sp.edit().putBoolean(PrefName, mbWed).commit();
                PrefName = "Pref_Schedule_thu_" + strScheduleNo;
                sp.edit().putBoolean(PrefName, mbThu).commit();
                PrefName = "Pref_Schedule_fri_" + strScheduleNo;
                sp.edit().putBoolean(PrefName, mbFri).commit();
                PrefName = "Pref_Schedule_sat_" + strScheduleNo;
                sp.edit().putBoolean(PrefName, mbSat).commit();
                PrefName = "Pref_Schedule_sun_" + strScheduleNo;
                sp.edit().putBoolean(PrefName, mbSun).commit();
                PrefName = "Pref_Schedule_holiday_" + strScheduleNo;
                sp.edit().putBoolean(PrefName, mbHoliday).commit();
                PrefName = "Pref_Schedule_exholiday_" + strScheduleNo;
                sp.edit().putBoolean(PrefName, mbExHoliday).commit();
                preference.setSummary(
                        VoiceTimeSignalLib.getRepeatDayOfTheWeekString(mContext, mbMon, mbTue,
                                                                       mbWed, mbThu, mbFri, mbSat,
                                                                       mbSun, mbHoliday,
                                                                       mbExHoliday));
                SendSettingChangeEvent("Pref_Schedule_mon_", mScheduleNo);
                return true;
            }
        });

        /*
         *ボイスタイマー設定画面項目
         */
        //9.ボイスタイマー音声設定
        CreateVoiceTimerSoundPref(mContext);
        //10.ボイスタイマーカウント設定
        CreateVoiceTimerCountPref(mContext);
        //11.ボイスタイマーカウント時ボリューム設定を行うかどうか
        CreateVoiceTimerSetVolPref(mContext);
        //12.ボイスタイマーボリューム設定
        CreateVoiceTimerVolumePref(mContext);
        //13.ボイスタイマーテスト画面
        CreateVoiceTimerTestPref(mContext);

        // Removes the items just built when the loaded type is not 1, so a non-voice-timer
        // schedule shows none of them.
        ChangePreferenceDisplay(mContext, mScheduleType);
    }

    /**
     * Drops index 8 from both sets and puts hs into the widget. newValue is the same set the
     * listener received, so editing it as well keeps what the preference applies after the
     * listener returns true free of 8. Nothing happens if the widget is null or 8 is not selected.
     */
    private void DeleteExHolidayFromDayOfTheWeekMultiSelectListPreference(MultiSelectListPreference pf, HashSet<String> newValue, Set<String> hs) {
        String unselectvalue4 = Integer.toString(8);
        if (null != pf && hs.contains(unselectvalue4)) {
            hs.remove(unselectvalue4);
            newValue.remove(unselectvalue4);
            pf.setValues(hs);
        }
    }

    /**
     * The parameter shadows the field of the same name, so this acts only on the value passed in;
     * ClearTimerSettings depends on that when it passes -1. For type 1 each voice-timer item is
     * created only if the category does not already hold its key, so repeated calls add no
     * duplicates.
     */
    private void ChangePreferenceDisplay(Context context, int mScheduleType) {
        PreferenceCategory pfc;
        pfc = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule_Type");

        //ボイスタイマー[1]以外ではボイスタイマー用項目を削除する
        if (mScheduleType != 1) {
            // Each removal looks the item up in the category again and does nothing when it is
            // already gone, so calling this path twice in a row is harmless.
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule_Type",
                                   "Pref_VoiceTimerSound");
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule_Type",
                                   "Pref_VoiceTimerCount");
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule_Type",
                                   "Pref_VoiceTimerSetVolume");
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule_Type",
                                   "Pref_VoiceTimerVolume");
            DeletePrefFromCategory(context, "Pref_Category_Set_Schedule_Type",
                                   "Pref_VoiceTimerTest");
        } else {
            Preference VoiceTimerSoundPF = pfc.findPreference("Pref_VoiceTimerSound");
            if (null == VoiceTimerSoundPF) {
                CreateVoiceTimerSoundPref(context);
            }

            Preference VoiceTimerCountPF = pfc.findPreference("Pref_VoiceTimerCount");
            if (null == VoiceTimerCountPF) {
                CreateVoiceTimerCountPref(context);
            }

            Preference VoiceTimerSetVolPF = pfc.findPreference(
                    "Pref_VoiceTimerSetVolume");
            if (null == VoiceTimerSetVolPF) {
                CreateVoiceTimerSetVolPref(context);
            }

            Preference VoiceTimerVolumePF = pfc.findPreference("Pref_VoiceTimerVolume");
            if (null == VoiceTimerVolumePF) {
                CreateVoiceTimerVolumePref(context);
            }

            Preference VoiceTimerTestPF = pfc.findPreference("Pref_VoiceTimerTest");
            if (null == VoiceTimerTestPF) {
                CreateVoiceTimerTestPref(context);
            }
        }
    }

    /**
     * Returns true only when the category exists, holds a preference with the key, and
     * removePreference reports success; in every other case it returns false without changing
     * anything.
     */
    private boolean DeletePrefFromCategory(Context context, String CategoryName, String key) {
        PreferenceCategory pfc = (PreferenceCategory) findPreference(CategoryName);
        if (null != pfc) {
            Preference pf = pfc.findPreference(key);
            if (null != pf) {
                return (pfc.removePreference(pf));
            } else {
                return (false);
            }
        } else {
            return (false);
        }
    }

    /**
     * Adds a plain clickable item under the schedule type category, shows the current sound, and
     * on click opens sound selection with request code 3. The result callback uses code 3 to store
     * the choice as the voice-timer sound and broadcast it. It returns early if the item could not
     * be added because the category is missing.
     */
    private void CreateVoiceTimerSoundPref(Context context) {
        CreateDynamicVoiceTimerSoundListPreference(context);

        Preference VoiceTimerSoundPF = findPreference("Pref_VoiceTimerSound");
        if (null == VoiceTimerSoundPF) {
            return;
        }

        ShowVoiceTimerSoundSummary(mVoiceTimerSound);

		VoiceTimerSoundPF.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				StartSoundSelectActivity(mContext, 3, mVoiceTimerSound);
				return true;
			}
		});
	}

    private void CreateDynamicVoiceTimerSoundListPreference(Context context) {
        Preference VoiceTimerSoundPF = new Preference(context);
        VoiceTimerSoundPF.setKey("Pref_VoiceTimerSound");
        VoiceTimerSoundPF.setTitle(getString(R.string.txt_schedule_VoiceTimer_Sound));
        PreferenceCategory pfc = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule_Type");
        if (null != pfc) {
            pfc.addPreference(VoiceTimerSoundPF);
        }
    }

    /**
     * The stored count is matched against the numeric values array. A count from 1 to 10 selects
     * the entry whose parsed value is equal to it, and any other count (for example 0 or 15) falls
     * back to the first entry in the widget without rewriting the stored count.
     */
    private void CreateVoiceTimerCountPref(Context context) {
        CreateDynamicVoiceTimerCountListPreference(context);

        ListPreference VoiceTimerCountPF = (ListPreference)
                findPreference("Pref_VoiceTimerCount");
        if (null == VoiceTimerCountPF) {
            return;
        }

        ShowVoiceTimerCountSummary(mVoiceTimerCount);

        String[] ListEntries = getResources().getStringArray(R.array.pref_list_VoiceTimerCount_Entries);
        String[] listValue = getResources().getStringArray(R.array.pref_list_VoiceTimerCount_Values);
        if (1 <= mVoiceTimerCount && mVoiceTimerCount <= 10) {
            for (int i = 0; i < listValue.length; ++i) {
                if (Integer.parseInt(listValue[i]) == mVoiceTimerCount)//Stringで取っているため数値に変換して比較
                {
                    VoiceTimerCountPF.setDefaultValue(listValue[i]);
                    VoiceTimerCountPF.setValue(listValue[i]);
                    VoiceTimerCountPF.setPersistent(true);
                    break;
                }
            }
        } else {
            VoiceTimerCountPF.setDefaultValue(listValue[0]);
            VoiceTimerCountPF.setValue(listValue[0]);
            VoiceTimerCountPF.setPersistent(true);
        }

        // The picked value is clamped into 1..10, so 12 would become 10 and 0 would become 1,
        // before it updates the summary, the field and the stored Pref_Schedule_VoiceTimer_Count_
        // key.
        VoiceTimerCountPF.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int count;
                count = Integer.parseInt((String) newValue);
                if (count < 1) {
                    count = 1;
                } else if (count > 10) {
                    count = 10;
                }
                ShowVoiceTimerCountSummary(count);
                mVoiceTimerCount = count;
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                String strPrefName = "Pref_Schedule_VoiceTimer_Count_" + Integer.toString(
                        mScheduleNo);
                sp.edit().putInt(strPrefName, mVoiceTimerCount).commit();
                return true;
            }
        });
    }

    private void CreateDynamicVoiceTimerCountListPreference(Context context) {
        ListPreference VoiceTimerCountPF = new ListPreference(context);
        VoiceTimerCountPF.setKey("Pref_VoiceTimerCount");
        VoiceTimerCountPF.setTitle(getString(R.string.txt_schedule_VoiceTimer_Count));
        VoiceTimerCountPF.setDialogTitle(
                getString(R.string.txt_schedule_VoiceTimer_DialogTitle_Count));
        // Entries are the texts shown and values are the strings stored; both arrays must have the
        // same length and order because index i of one names index i of the other.
        String[] ListEntries = getResources()
                .getStringArray(R.array.pref_list_VoiceTimerCount_Entries);
        String[] listValue = getResources()
                .getStringArray(R.array.pref_list_VoiceTimerCount_Values);
        VoiceTimerCountPF.setEntries(ListEntries);
        VoiceTimerCountPF.setEntryValues(listValue);

        PreferenceCategory pfc = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule_Type");
        if (null != pfc) {
            pfc.addPreference(VoiceTimerCountPF);
        }
    }

    private void CreateVoiceTimerSetVolPref(Context context) {
        CreateDynamicVoiceTimerSetVolCheckBoxPreference(context);

        CheckBoxPreference VoiceTimerSetVolPF = (CheckBoxPreference)
                findPreference("Pref_VoiceTimerSetVolume");
        if (null == VoiceTimerSetVolPF) {
            return;
        }

        // Fills the checkbox from the loaded flag. The listener stores each change, which in turn
        // enables or disables the volume item that depends on this key.
        if (mbVoiceTimerSetVol) {
            VoiceTimerSetVolPF.setChecked(true);
        } else {
            VoiceTimerSetVolPF.setChecked(false);
        }

        VoiceTimerSetVolPF.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mbVoiceTimerSetVol = (boolean) newValue;
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                String strPrefName = "Pref_Schedule_VoiceTimer_SetVol_" + Integer.toString(
                        mScheduleNo);
                sp.edit().putBoolean(strPrefName, mbVoiceTimerSetVol).commit();
                return true;
            }
        });
    }

    private void CreateDynamicVoiceTimerSetVolCheckBoxPreference(Context context) {
        CheckBoxPreference VoiceTimerSetVolPF = new CheckBoxPreference(context);
        VoiceTimerSetVolPF.setKey("Pref_VoiceTimerSetVolume");
        VoiceTimerSetVolPF.setTitle(getString(R.string.txt_schedule_VoiceTimer_SetVol));
        VoiceTimerSetVolPF.setSummaryOn(R.string.txt_schedule_VoiceTimer_SetVol_Summary_On);
        VoiceTimerSetVolPF.setSummaryOff(R.string.txt_schedule_VoiceTimer_SetVol_Summary_Off);
        PreferenceCategory pfc = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule_Type");
        if (null != pfc) {
            pfc.addPreference(VoiceTimerSetVolPF);
        }
    }

    private void CreateVoiceTimerVolumePref(Context context) {
        CreateDynamicVoiceTimerVolumeSeekBarPreference(context);

        SeekBarDialogPreference VoiceTimerVolumePF = (SeekBarDialogPreference)
                findPreference("Pref_VoiceTimerVolume");
        if (null == VoiceTimerVolumePF) {
            return;
        }

        // A stream maximum of zero or less disables the item instead of giving the seek bar an
        // empty range; otherwise the maximum is set again here, after creation.
        int MediaVolMax = VoiceTimeSignalLib.getStreamMaxVolume(context,
                                                                AudioManager.STREAM_MUSIC);
        if (MediaVolMax <= 0) {
            VoiceTimerVolumePF.setEnabled(false);
        } else {
            VoiceTimerVolumePF.setMax(MediaVolMax);
        }
        VoiceTimerVolumePF.setSummary(Integer.toString(mVoiceTimerVolume));

        VoiceTimerVolumePF.setPersistent(true);
        VoiceTimerVolumePF.setDefault(mVoiceTimerVolume);

        VoiceTimerVolumePF.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                int progress = (int) newValue;
                preference.setSummary(Integer.toString(progress));
                mVoiceTimerVolume = progress;
                SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                     Context.MODE_PRIVATE);
                String strPrefName = "Pref_Schedule_VoiceTimer_Volume_" + Integer.toString(
                        mScheduleNo);
                sp.edit().putInt(strPrefName, mVoiceTimerVolume).commit();
                return true;
            }
        });
    }

    /**
     * The seek bar preference is built from the attribute set of a layout resource, because its
     * constructor takes a context plus attributes. Its range is 1 to the music stream maximum and
     * its text uses the accent colour.
     */
    private void CreateDynamicVoiceTimerVolumeSeekBarPreference(Context context) {
        AttributeSet attrSet = Xml.asAttributeSet(
                context.getResources().getLayout(R.layout.layout_preference_dialog_seekbar));
        SeekBarDialogPreference VoiceTimerVolumePF = new SeekBarDialogPreference(context,
                                                                                 attrSet);
        VoiceTimerVolumePF.setKey("Pref_VoiceTimerVolume");
        VoiceTimerVolumePF.setTitle(getString(R.string.txt_schedule_VoiceTimer_Volume));
        VoiceTimerVolumePF.setDialogTitle(getString(R.string.txt_schedule_VoiceTimer_DialogTitle_Volume));
        VoiceTimerVolumePF.setDialogMessage(getString(R.string.txt_schedule_VoiceTimer_DialogMessage_Volume));
        VoiceTimerVolumePF.setMax(VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC));
        VoiceTimerVolumePF.setMin(1);
        VoiceTimerVolumePF.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        PreferenceCategory pfc = (PreferenceCategory)
                findPreference("Pref_Category_Set_Schedule_Type");
        if (null != pfc) {
            pfc.addPreference(VoiceTimerVolumePF);
            // The dependency is set only after the item has joined the category, so the set-volume
            // checkbox key can be found; the volume item is then disabled while that checkbox is
            // unchecked.
            VoiceTimerVolumePF.setDependency("Pref_VoiceTimerSetVolume");
        }
    }

    private void CreateVoiceTimerTestPref(final Context fcontext) {
        CreateDynamicVoiceTimerTestScreenPreference(fcontext);

        Preference VoiceTimerTestPF = findPreference("Pref_VoiceTimerTest");
        if (null == VoiceTimerTestPF) {
            return;
        }

        // With no sound chosen (-1) a short toast is shown and nothing starts. Otherwise the
        // current in-memory voice-timer settings are sent straight to VoiceTimeSignalService as
        // intent extras with the test flag set, so unsaved state is not involved, since every
        // change is committed when it is made.
        VoiceTimerTestPF.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mVoiceTimerSound == -1) {
                    Toast toast = Toast.makeText(mContext,
                                                 R.string.msg_schedule_voicetimer_soundnotspecified,
                                                 Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Intent MyServiceIntent = new Intent(fcontext, VoiceTimeSignalService.class);
                    MyServiceIntent.putExtra("PARAM_SERVICE_TRIGGER",
                                             10);
                    MyServiceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_SOUND",
                                             mVoiceTimerSound);
                    MyServiceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_COUNT",
                                             mVoiceTimerCount);
                    MyServiceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_SETVOL",
                                             mbVoiceTimerSetVol);
                    MyServiceIntent.putExtra("PARAM_SCHEDULE_VOICETIMER_VOLUME",
                                             mVoiceTimerVolume);
                    MyServiceIntent
                            .putExtra("PARAM_SCHEDULE_VOICETIMER_TEST", true);
                    MyServiceIntent.putExtra("PARAM_SCHEDULE_NO", mScheduleNo);
                    fcontext.startService(MyServiceIntent);
                }
                return true;
            }
        });
    }

    private void CreateDynamicVoiceTimerTestScreenPreference(Context context) {
        Preference VoiceTimerTestPF = new Preference(context);
        VoiceTimerTestPF.setKey("Pref_VoiceTimerTest");
        VoiceTimerTestPF.setTitle(getString(R.string.txt_schedule_VoiceTimer_Test));
        PreferenceCategory pfc = (PreferenceCategory) findPreference("Pref_Category_Set_Schedule_Type");
        if (null != pfc) {
            pfc.addPreference(VoiceTimerTestPF);
        }

    }

    /**
     * Registered as a field initializer, that is while the fragment is being constructed, which is
     * when the activity result API allows registration. Only RESULT_OK with data counts; a missing
     * PARAM_SOUNDSELECTION_CODE is treated as 3 and a missing selected sound becomes -1. Code 3
     * also broadcasts a change, while code 13 only stores it.
     */
    ActivityResultLauncher<Intent> LauncherSoundSelectActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                                                                                   new ActivityResultCallback<ActivityResult>() {
                                                                                                       @Override
                                                                                                       public void onActivityResult(ActivityResult activityResult) {
                                                                                                           if (activityResult.getResultCode() == Activity.RESULT_OK) {
                                                                                                               Intent intent = activityResult.getData();
                                                                                                               if (null != intent) {
                                                                                                                   SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                                                                                                                   int selectionCode = intent.getIntExtra("PARAM_SOUNDSELECTION_CODE", 3);
                                                                                                                   switch (selectionCode) {
                                                                                                                       case 3:
                                                                                                                           mVoiceTimerSound = intent.getIntExtra("PARAM_SELECTEDSOUND_CODE", -1);
                                                                                                                           ShowVoiceTimerSoundSummary(mVoiceTimerSound);
                                                                                                                           String strPrefName = "Pref_Schedule_VoiceTimer_Sound_" + Integer.toString(mScheduleNo);
                                                                                                                           sp.edit().putInt(strPrefName, mVoiceTimerSound).commit();
                                                                                                                           SendSettingChangeEvent("Pref_Schedule_VoiceTimer_Sound_", mScheduleNo);
                                                                                                                           break;
                                                                                                                       case 13:
                                                                                                                           mNotificationSound = intent.getIntExtra("PARAM_SELECTEDSOUND_CODE", -1);
                                                                                                                           ShowNotificationSoundSummary(mNotificationSound);
                                                                                                                           strPrefName = "Pref_Schedule_NotificationSound_" + Integer.toString(mScheduleNo);
                                                                                                                           sp.edit().putInt(strPrefName, mNotificationSound).commit();
                                                                                                                           break;
                                                                                                                       default:
                                                                                                                           break;
                                                                                                                   }
                                                                                                               }
                                                                                                           }
                                                                                                       }
                                                                                                   }
    );


    /**
     * The wait spinner is shown first and dismissed later by the finish-wait broadcast that
     * onCreateView sends. The current sound is passed so the selection screen can start on it, and
     * the request code comes back in the result to say which field to update.
     */
    private void StartSoundSelectActivity(Context context, int CallActionCode,
                                          int CurrentSelectedSound) {
        VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity) this.getActivity(),
                                             mWaitProgressDialog);
        Intent mIntent = new Intent(context, Activity_SoundSelect.class);
        mIntent.putExtra("PARAM_SOUNDSELECTION_CODE", CallActionCode);
        mIntent.putExtra("PARAM_SELECTEDSOUND_CODE", CurrentSelectedSound);

        LauncherSoundSelectActivity.launch(mIntent);
    }

    /**
     * Runs when another part of the app broadcasts that this schedule's settings were cleared. It
     * reloads every value from the store and refills each widget that CreatePreferenceProc filled.
     */
    void ClearTimerSettings() {
        LoadGlobalPreferenceValue(mContext);
        ShowTypeSummary(mScheduleType);
        ShowTimeSummary(mHour, mMinute);
        ShowDayOfTheWeekSummary(mbMon, mbTue, mbWed, mbThu, mbFri, mbSat, mbSun, mbHoliday,
                                mbExHoliday);
        CheckBoxPreference CheckBoxPF;
        CheckBoxPF = (CheckBoxPreference) findPreference("Pref_RingNotification");
        CheckBoxPF.setChecked(mbRingNotification);
        CheckBoxPF = (CheckBoxPreference) findPreference("Pref_SetNotificationVolume");
        CheckBoxPF.setChecked(mbSetNotificationVol);
        SeekBarDialogPreference myDialogPf4;
        myDialogPf4 = (SeekBarDialogPreference) findPreference("Pref_NotificationVolume");
        myDialogPf4.setSummary(Integer.toString(mNotificationVolume));
        myDialogPf4.setPersistent(true);
        myDialogPf4.setDefault(mNotificationVolume);

        CheckBoxPF = (CheckBoxPreference) findPreference("Pref_Set_ScheduleName");
        CheckBoxPF.setChecked(mbEnableScheduleName);
        EditTextPreference EditTextPF;
        EditTextPF = (EditTextPreference) findPreference("Pref_Set_EditScheduleName");
        ShowScheduleNameSummary(mstrScheduleName);
        EditTextPF.setDefaultValue(mstrScheduleName);
        EditTextPF.setText(mstrScheduleName);
        MultiSelectListPreference DayOfTheWeekPF;
        DayOfTheWeekPF = (MultiSelectListPreference) findPreference("Pref_dayOfTheWeek2");
        ArrayList<String> arraylist = new ArrayList<String>();
        VoiceTimeSignalLib.MakeDayOfTheWeekPrefValues(arraylist, mbMon, mbTue, mbWed, mbThu, mbFri,
                                                      mbSat, mbSun, mbHoliday, mbExHoliday);
        Set<String> DayOfTheWeek = new HashSet<String>();
        DayOfTheWeek.addAll(arraylist);
        if (null != DayOfTheWeekPF) {
            DayOfTheWeekPF.setValues(DayOfTheWeek);
        }
        ShowNotificationSoundSummary(mNotificationSound);
        // Passing -1 first removes every voice-timer item; passing the reloaded type then
        // re-creates them only for type 1. This way the re-created items are bound to the fresh
        // values instead of the old ones.
        ChangePreferenceDisplay(mContext, -1);
        ChangePreferenceDisplay(mContext, mScheduleType);
    }

    /**
     * Reads every setting for this schedule into the fields and repairs stored values that break
     * the rules the listeners enforce, writing the repaired value back with commit.
     */
    private void LoadGlobalPreferenceValue(Context context) {
        SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        String strScheduleNo = Integer.toString(mScheduleNo);
        mHour = sp.getInt("Pref_Schedule_hour_" + strScheduleNo, 0);
        mMinute = sp.getInt("Pref_Schedule_minute_" + strScheduleNo, 0);
        mbMon = sp.getBoolean("Pref_Schedule_mon_" + strScheduleNo, false);
        mbTue = sp.getBoolean("Pref_Schedule_tue_" + strScheduleNo, false);
        mbWed = sp.getBoolean("Pref_Schedule_wed_" + strScheduleNo, false);
        mbThu = sp.getBoolean("Pref_Schedule_thu_" + strScheduleNo, false);
        mbFri = sp.getBoolean("Pref_Schedule_fri_" + strScheduleNo, false);
        mbSat = sp.getBoolean("Pref_Schedule_sat_" + strScheduleNo, false);
        mbSun = sp.getBoolean("Pref_Schedule_sun_" + strScheduleNo, false);
        mbHoliday = sp.getBoolean("Pref_Schedule_holiday_" + strScheduleNo, false);
        mbExHoliday = sp.getBoolean(("Pref_Schedule_exholiday_" + strScheduleNo), false);
        String subPrefName;
        // Applies the same day rules as the day listener. If both holiday and ex-holiday are
        // stored, or ex-holiday is stored with no weekday, ex-holiday is cleared in memory and in
        // the store.
        if (mbHoliday && mbExHoliday) {
            mbExHoliday = false;
            subPrefName = "Pref_Schedule_exholiday_" + strScheduleNo;
            sp.edit().putBoolean(subPrefName, false).commit();
        } else if (mbExHoliday && !(mbMon || mbTue || mbWed || mbThu || mbFri || mbSat || mbSun)) {
            mbExHoliday = false;
            subPrefName = "Pref_Schedule_exholiday_" + strScheduleNo;
            sp.edit().putBoolean(subPrefName, false).commit();
        }

        mScheduleType = sp.getInt("Pref_Schedule_type_" + strScheduleNo, -1);

        mVoiceTimerSound = sp.getInt("Pref_Schedule_VoiceTimer_Sound_" + strScheduleNo, -1);

        mbRingNotification = sp.getBoolean("Pref_Schedule_RingNotification_" + strScheduleNo, false);
        mNotificationSound = sp.getInt("Pref_Schedule_NotificationSound_" + strScheduleNo, 32);
        mbSetNotificationVol = sp.getBoolean(
                "Pref_Schedule_SetNotificationVol_" + strScheduleNo, false);
        // A zero or negative stream maximum is raised to 1, so the clamps below keep a floor of 1.
        // Example: with a maximum of 15 and a stored volume of 20, 15 is used and written back;
        // when nothing is stored, the maximum itself becomes the default.
        int MediaVolMax = VoiceTimeSignalLib.getStreamMaxVolume(mContext,
                                                                AudioManager.STREAM_MUSIC);
        if (MediaVolMax <= 0) {
            MediaVolMax = 1;
        }
        String strPrefName = "Pref_Schedule_NotificationVolume_" + strScheduleNo;
        mNotificationVolume = sp.getInt(strPrefName, MediaVolMax);
        if (mNotificationVolume > MediaVolMax) {
            mNotificationVolume = MediaVolMax;
            sp.edit().putInt(strPrefName, mNotificationVolume).commit();
        }

        mVoiceTimerCount = sp.getInt("Pref_Schedule_VoiceTimer_Count_" + strScheduleNo, 1);
        mbVoiceTimerSetVol = sp.getBoolean("Pref_Schedule_VoiceTimer_SetVol_" + strScheduleNo, false);
        strPrefName = "Pref_Schedule_VoiceTimer_Volume_" + strScheduleNo;
        mVoiceTimerVolume = sp.getInt(strPrefName, MediaVolMax);
        if (mVoiceTimerVolume > MediaVolMax) {
            mVoiceTimerVolume = MediaVolMax;
            sp.edit().putInt(strPrefName, mVoiceTimerVolume).commit();
        }

        mbEnableScheduleName = sp
                .getBoolean("Pref_Schedule_Enable_Name_" + strScheduleNo, false);
        // When no name is stored the default comes from GetDefaultScheduleName for this schedule
        // number; it is not written to the store here.
        mstrScheduleName = sp.getString("Pref_Schedule_ScheuldeName_" + strScheduleNo,
                                        VoiceTimeSignalLib.GetDefaultScheduleName(context,
                                                                                  mScheduleNo));
    }

    /**
     * Looks up the type in the values array, but compares against the field mScheduleType; every
     * caller passes that same field. On a match the summary is the entry text at that index and
     * the widget value is the matching value string. If no entry matches, the widget falls back to
     * the first value while the summary keeps the no-schedule text.
     */
    private void ShowTypeSummary(int scheduleType) {
        ImageListDialogPreference pf = (ImageListDialogPreference) findPreference("Pref_TimerType");
        String str = getString(R.string.txt_schedule_noschedule);
        int i;
        boolean f = false;
        String[] ez = getResources().getStringArray(R.array.pref_List_ScheduleType_Entries);
        String[] evz = getResources().getStringArray(R.array.pref_List_ScheduleType_Values);
        for (i = 0; i < evz.length; i++) {
            if (Integer.parseInt(evz[i]) == mScheduleType) {
                str = ez[i];
                pf.setDefaultValue(evz[i]);
                pf.setValue(evz[i]);
                pf.setPersistent(true);
                f = true;
                break;
            }
        }
        if (!f) {
            pf.setDefaultValue(evz[0]);
            pf.setValue(evz[0]);
            pf.setPersistent(true);
        }
        pf.setSummary(str);
    }

    private void ShowTimeSummary(int hour, int minute) {
        String myTimeSummary = String.format(Locale.US, "%02d:%02d", hour, minute);
        findPreference("Pref_Time").setSummary(myTimeSummary);
    }

    /**
     * The summary text comes from VoiceTimeSignalLib, with the same nine flags in the same order
     * that the day listener uses.
     */
    private void ShowDayOfTheWeekSummary(boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun, boolean holi, boolean exhol) {
        String RepeatDayOfTheWeekStr = VoiceTimeSignalLib.getRepeatDayOfTheWeekString(mContext,
                                                                                      mon, tue,
                                                                                      wed, thu,
                                                                                      fri, sat,
                                                                                      sun, holi,
                                                                                      exhol);
        MultiSelectListPreference pf = (MultiSelectListPreference) findPreference(
                "Pref_dayOfTheWeek2");
        pf.setSummary(RepeatDayOfTheWeekStr);
    }

    /**
     * The entry texts depend on the stored Pref_VoiceEngine setting: 1 selects the TTS entries
     * array and any other value the regular one. Both are indexed through one shared values array,
     * so both entry arrays must follow its order. A code not found in the values array leaves the
     * summary empty.
     */
    private void ShowVoiceTimerSoundSummary(int soundSelectionCode) {
        Preference pf = findPreference("Pref_VoiceTimerSound");
        if (null == pf) {
            return;
        }
        String[] VoiceSoundList;
        int i;
        String ListStr = "";
        if (soundSelectionCode != -1) {
            SharedPreferences sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref",
                                                                 Context.MODE_PRIVATE);
            int voiceTypeCode = sp.getInt("Pref_VoiceEngine",
                                          0);
            if (voiceTypeCode == 1) {
                VoiceSoundList = getResources()
                        .getStringArray(R.array.pref_List_VoiceTimerSound_TTS_Entries);
            } else {
                VoiceSoundList = getResources()
                        .getStringArray(R.array.pref_List_VoiceTimerSound_Entries);
            }
            String[] VoiceSoundListInt = getResources().getStringArray(R.array.pref_List_VoiceTimerSound_Values);
            for (i = 0; i < VoiceSoundListInt.length; ++i) {
                if (Integer.parseInt(VoiceSoundListInt[i]) == soundSelectionCode) {
                    ListStr = VoiceSoundList[i];
                    break;
                }
            }
        } else {
            ListStr = getResources().getString(R.string.txt_schedule_VoiceTimer_No_Sound);
        }
        pf.setSummary(ListStr);
    }

    /**
     * Matches the code against the combined-sound values array and shows the entry at the same
     * index; -1 shows the no-sound text and an unknown code shows an empty summary.
     */
    private void ShowNotificationSoundSummary(int soundSelectionCode) {
        int i;
        Preference pf = findPreference("Pref_Notification_Sound");
        if (null == pf) {
            return;
        }
        String[] SoundList;
        String[] SoundListInt;
        String ListStr = "";
        if (soundSelectionCode != -1) {
            SoundList = getResources()
                    .getStringArray(R.array.pref_List_VoiceTimeSignalCombiSound_Entries);
            SoundListInt = getResources()
                    .getStringArray(R.array.pref_List_VoiceTimeSignalCombiSound_Values);
            for (i = 0; i < SoundListInt.length; ++i) {
                if (Integer.parseInt(SoundListInt[i]) == soundSelectionCode) {
                    ListStr = SoundList[i];
                    break;
                }
            }
        } else {
            ListStr = getResources().getString(R.string.txt_schedule_VoiceTimer_No_Sound);
        }
        pf.setSummary(ListStr);
    }

    /**
     * A count found in the values array is wrapped in the pre and post summary strings and also
     * becomes the widget default; a count not found leaves the summary empty.
     */
    private void ShowVoiceTimerCountSummary(int Count) {
        ListPreference pf = (ListPreference) findPreference("Pref_VoiceTimerCount");
        if (null == pf) {
            return;
        }
        String ListStr = "";
        String[] VoiceCountList = getResources()
                .getStringArray(R.array.pref_list_VoiceTimerCount_Entries);

        String[] VoiceCountListInt = getResources().getStringArray(R.array.pref_list_VoiceTimerCount_Values);
        for (int i = 0; i < VoiceCountListInt.length; ++i) {
            if (Integer.parseInt(VoiceCountListInt[i]) == Count) {
                ListStr = VoiceCountList[i];
                ListStr = getString(R.string.txt_schedule_VoiceTimer_Summary_Pre) + ListStr + getString(R.string.txt_schedule_VoiceTimer_Summary_Post);
                pf.setDefaultValue(VoiceCountListInt[i]);
                break;
            }
        }
        pf.setSummary(ListStr);
    }

    private void ShowScheduleNameSummary(String strScheduleName) {
        Preference pf = findPreference("Pref_Set_EditScheduleName");
        PrefSummaryHandler(pf, strScheduleName);
    }

    /**
     * On devices where IsSamsungMarshmallow returns true, the spinner-based dialog is shown;
     * elsewhere the standard 24-hour TimePickerDialog opens on the current hour and minute, and
     * onTimeSetListener saves the result.
     */
    private void RegisterTimePrefClickListener(final Preference pf) {
        pf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (VoiceTimeSignalLib.IsSamsungMarshmallow()) {
                    ShowTimePickerOnGalaxyM(pf);
                } else {
                    String titleText = getString(R.string.txt_schedule_set_time_dialogtitle);
                    mtimePickerDialog = new TimePickerDialog(mContext, onTimeSetListener, mHour,
                                                             mMinute, true);
                    mtimePickerDialog.setMessage(titleText);
                    mtimePickerDialog.show();
                }
                return true;
            }
        });
    }

    /**
     * Saves the picked time to the fields, summary and store, hour first and then minute, each in
     * its own commit. A single broadcast under the Pref_Schedule_hour_ prefix then covers both
     * values.
     */
    private TimePickerDialog.OnTimeSetListener onTimeSetListener
            = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, final int hour, final int minute) {
            SharedPreferences sp;
            mHour = hour;
            mMinute = minute;
            ShowTimeSummary(mHour, mMinute);
            sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
            sp.edit().putInt("Pref_Schedule_hour_" + Integer.toString(mScheduleNo), mHour)
                    .commit();
            sp.edit().putInt("Pref_Schedule_minute_" + Integer.toString(mScheduleNo), mMinute)
                    .commit();
            SendSettingChangeEvent("Pref_Schedule_hour_", mScheduleNo);
        }
    };

    /********************************************************************************
     * @brief Samsung製Android 6.0端末向けに、TimePickerDialogの代わりに
     * 時・分をSpinnerで選択するAlertDialogを表示する。
     */
    private void ShowTimePickerOnGalaxyM(final Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(R.layout.layout_dialog_timeselector);
        builder.setTitle(R.string.txt_schedule_set_time_dialogtitle);
        builder.setNegativeButton(R.string.txt_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                return;
            }
        });
        builder.setPositiveButton(R.string.txt_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Spinner positions become times by parsing the entry text at that position, so
                // the hour and minute entry arrays must hold plain numbers. Any position that is
                // missing or out of range leaves -1, and then nothing is saved.
                SharedPreferences sp;
                int hour = -1, minute = -1, selectedHourIndex = -1, selectedMinuteIndex = -1;
                if (null != mSpn_TimeSelector_ForGalaxy_Hour) {
                    selectedHourIndex = mSpn_TimeSelector_ForGalaxy_Hour.getSelectedItemPosition();
                }
                if (null != mSpn_TimeSelector_ForGalaxy_Minute) {
                    selectedMinuteIndex = mSpn_TimeSelector_ForGalaxy_Minute.getSelectedItemPosition();
                }
                String[] hourList = getResources()
                        .getStringArray(R.array.pref_List_TimeSelector_Hour_Entries);
                String[] minuteList = getResources()
                        .getStringArray(R.array.pref_List_TimeSelector_Minute_Entries);
                if (0 <= selectedHourIndex && selectedHourIndex < hourList.length) {
                    hour = Integer.parseInt(hourList[selectedHourIndex]);
                }
                if (0 <= selectedMinuteIndex && selectedMinuteIndex < minuteList.length) {
                    minute = Integer.parseInt(minuteList[selectedMinuteIndex]);
                }
                if (hour >= 0 && minute >= 0) {
                    mHour = hour;
                    mMinute = minute;
                    ShowTimeSummary(mHour, mMinute);
                    sp = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                    sp.edit().putInt("Pref_Schedule_hour_" + Integer.toString(mScheduleNo), mHour)
                            .commit();
                    sp.edit().putInt("Pref_Schedule_minute_" + Integer.toString(mScheduleNo),
                                     mMinute).commit();
                    SendSettingChangeEvent("Pref_Schedule_hour_", mScheduleNo);
                }
                return;
            }
        });
        AlertDialog dlg = builder.create();
        // The spinners are looked up only after show(), because the dialog's content view, and so
        // the spinners inside it, exists only once the dialog has been shown.
        dlg.show();
        mSpn_TimeSelector_ForGalaxy_Hour = (Spinner) dlg.findViewById(R.id.spinnrt_hour);
        String[] txtAry = getResources().getStringArray(R.array.pref_List_TimeSelector_Hour_Entries);
        ArrayAdapter<?> arrayAdapter = new ArrayAdapter<Object>(getContext(),
                                                                R.layout.layout_dialog_timeselector_spinner_item, txtAry);
        arrayAdapter.setDropDownViewResource(R.layout.layout_dialog_timeselector_spinner_dropdown_item);
        if (null != mSpn_TimeSelector_ForGalaxy_Hour) {
            mSpn_TimeSelector_ForGalaxy_Hour.setAdapter(arrayAdapter);
            // The current hour is used directly as the spinner position, so entry i of the hour
            // array has to be hour i; an out-of-range value starts at position 0. The minute
            // spinner below follows the same rule.
            if (0 <= mHour && mHour < txtAry.length) {
                mSpn_TimeSelector_ForGalaxy_Hour.setSelection(mHour);
            } else {
                mSpn_TimeSelector_ForGalaxy_Hour.setSelection(0);
            }
        }
        mSpn_TimeSelector_ForGalaxy_Minute = (Spinner) dlg.findViewById(R.id.spinnrt_minute);
        txtAry = getResources().getStringArray(R.array.pref_List_TimeSelector_Minute_Entries);
        ArrayAdapter<?> arrayAdapter2 = new ArrayAdapter<Object>(getContext(),
                                                                 R.layout.layout_dialog_timeselector_spinner_item, txtAry);
        arrayAdapter2.setDropDownViewResource(R.layout.layout_dialog_timeselector_spinner_dropdown_item);
        if (null != mSpn_TimeSelector_ForGalaxy_Minute) {
            mSpn_TimeSelector_ForGalaxy_Minute.setAdapter(arrayAdapter2);
            if (0 <= mMinute && mMinute < txtAry.length) {
                mSpn_TimeSelector_ForGalaxy_Minute.setSelection(mMinute);
            } else {
                mSpn_TimeSelector_ForGalaxy_Minute.setSelection(0);
            }
        }
    }

    /**
     * The broadcast is limited to this app's package and carries the key prefix plus the schedule
     * number, so a receiver can tell which schedule and which setting group changed.
     */
    private void SendSettingChangeEvent(final String param, int ScheduleNo) {
        Intent eventintent = new Intent();
        eventintent.setPackage(mContext.getPackageName());
        eventintent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CHANGED");
        eventintent.putExtra("PARAM_SCHEDULESETTINGS_NAME", param);
        eventintent.putExtra("PARAM_SCHEDULE_NO", ScheduleNo);

        mContext.sendBroadcast(eventintent);
    }

    /**
     * The summary change is posted to the main looper, so it runs after the current main-thread
     * work, even when called from the main thread.
     */
    private void PrefSummaryHandler(final Preference fpf, final String fstrSummary) {
        //メインスレッドにタスク登録
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                fpf.setSummary(fstrSummary);
            }
        });
    }

    /**
     * A clear event is acted on only when its schedule number matches this screen (a missing
     * number reads as -1). A finish-wait event dismisses the spinner whatever schedule sent it.
     */
    private BroadcastReceiver SettingsEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String Action = intent.getAction();
            if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SCHEDULESETTING_CLEARED".equals(Action)) {
                int ChangedScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", -1);
                if (ChangedScheduleNo == mScheduleNo) {
                    ClearTimerSettings();
                }
            } else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(Action)) {
                VoiceTimeSignalLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }

    };

    /**
     * Sent from onCreateView; with the app's own package set on the intent, it reaches
     * SettingsEventReceiver, which dismisses any wait spinner that is still showing.
     */
    private void SendFinishWaitSpinnerIntent() {
        Intent MyIntent = new Intent();
        MyIntent.setPackage(mContext.getPackageName());
        MyIntent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(MyIntent);
    }
}
