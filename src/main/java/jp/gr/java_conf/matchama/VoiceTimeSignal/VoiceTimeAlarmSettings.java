/*
 * Edits the settings of one alarm, picked by the alarm number in the launching intent, on a
 * preference screen. onCreate reads each per-alarm value from a private SharedPreferences file
 * under keys made of a prefix plus the alarm number. It corrects combinations or ranges it does
 * not accept, shows each value on its preference, and attaches a listener. Each listener updates
 * the matching field, commits that key at once, refreshes the summary and, for several settings,
 * broadcasts a settings-changed intent. A spinner shown while the sound selection activity starts
 * is dismissed by a finish-spinner broadcast, which onCreate also sends itself at its end.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Activity;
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
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

// VoiceTimeSignal アラーム設定クラス
public class VoiceTimeAlarmSettings extends PreferenceActivity
{
	/**
	 * Holds this activity so that anonymous listeners, where this means the listener, can still
	 * pass the activity as a Context.
	 */
	private Context mContext = null;
	TimePickerDialog mtimePickerDialog;
	/**
	 * Alarm number from the intent, appended as text to every per-alarm key, so for alarm 3 the
	 * hour lives under "Pref_Alarm_hour_3".
	 */
	int mAlarmNo = 0;
	/**
	 * Alarm time in 24-hour form; shown as "%02d:%02d" and used as the start value of the time
	 * picker.
	 */
	int mHour = 0;
	int mMinute = 0;
	/**
	 * Day flags; these initial values are replaced in onCreate by stored values whose default is
	 * false. After onCreate and after the day-list listener, mExHoliday is never true together
	 * with mHoliday, nor when no weekday is set.
	 */
	boolean mMon = true;
	boolean mTue = true;
	boolean mWed = true;
	boolean mThu = true;
	boolean mFri = true; 
	boolean mSat = true;
	boolean mSun = true;
	boolean mHoliday = false;
	boolean mExHoliday = false;
	/**
	 * -1 means no alarm sound; ShowAlarmSoundSummary then shows the no-sound text instead of an
	 * entry name.
	 */
	int mAlarmSound = -1;
	boolean mFadein = false;
	/**
	 * Kept in 1..5 by the clamp in onCreate and by the seek bar range.
	 */
	int mFadeinSpeed = 3;
	/**
	 * -1 stands for the maximum volume of the chosen stream; any stored or chosen value at or
	 * above that maximum is turned into -1.
	 */
	int mVolume = -1;
	boolean mVibrate = false;
	boolean mLedLight = false;
	/**
	 * Color code compared as an integer against the strings in pref_list_color_values.
	 */
	int mLedColor = 2;
	boolean mbSnooze = true;
	/**
	 * Snooze length in minutes, kept in 1..30 by the clamp in onCreate and by the check in the
	 * text listener.
	 */
	int mSnoozeTime = 10;
	boolean mbUseSliderbar = true;
	/**
	 * Interval code kept in 0..4 and looked up among pref_List_AlarmInterval_Values for its
	 * display text.
	 */
	int mAlarmIntervalCode = 2;
	/**
	 * Read from a key with no alarm number, so all alarms share it; 1 selects STREAM_ALARM for the
	 * volume maximum, any other value STREAM_MUSIC.
	 */
	int mAlarmStreamType = 0;
	
	/**
	 * Spinner shown while the sound selection activity starts; created once in onCreate and
	 * dismissed only by the receiver at the end of the class.
	 */
	private ProgressDialog mWaitSpinnerDialog = null;
	
	// 初期化処理
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// BroadcaseReceiverの登録
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		// Registered before the finish-spinner broadcast at the end of onCreate is sent, so that
		// broadcast can reach this receiver.
		registerReceiver(VoiceTimeAlarmSettingsEventReceiver, filter);
		
		// 待ちスピナーの設定
		mWaitSpinnerDialog = new ProgressDialog(this);
		mWaitSpinnerDialog.setMessage(getString(R.string.msg_PleaseWait));
		mWaitSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
        // The inflated layout becomes the content view first; addPreferencesFromResource then
        // fills its preference list, and every findPreference call below depends on the keys in
        // that XML.
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View SetAlarmView = layoutInflater.inflate(R.layout.voicetimealarmsettings, null, false);
        setContentView(SetAlarmView);
        
        addPreferencesFromResource(R.xml.voicetimealarmsettingspref);

		// 継承情報の取得
		Intent intent = getIntent();
		// Falls back to alarm 0 when the extra is absent.
		mAlarmNo = intent.getIntExtra("PARAM_ALARM_NO", 0);
		
		// 設定情報の取得
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
		String strAlarmNo = Integer.toString(mAlarmNo);

		String strKey = "Pref_Alarm_hour_" + strAlarmNo;
		mHour = VoiceTimeSignalPref.getInt(strKey, 0);
		strKey = "Pref_Alarm_minute_" + strAlarmNo;
		mMinute = VoiceTimeSignalPref.getInt(strKey, 0);
		strKey = "Pref_Alarm_mon_" + strAlarmNo;
		mMon = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_tue_" + strAlarmNo;
		mTue = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_wed_" + strAlarmNo;
		mWed = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_thu_" + strAlarmNo;
		mThu = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_fri_" + strAlarmNo;
		mFri = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_sat_" + strAlarmNo;
		mSat = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_sun_" + strAlarmNo;
		mSun = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_holiday_" + strAlarmNo;
		mHoliday = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_exholiday_" + strAlarmNo;
		mExHoliday = VoiceTimeSignalPref.getBoolean(strKey, false);
		
		// 休日と例外を指定している場合は例外を取り消し
		if (mHoliday && mExHoliday)
		{
			mExHoliday = false;
			strKey = "Pref_Alarm_exholiday_" + strAlarmNo;
			VoiceTimeSignalPref.edit().putBoolean(strKey, mExHoliday).commit();
		}
		else if (mExHoliday && (!mMon && !mTue && !mWed && !mThu && !mFri && !mSat && !mSun))
		{
			mExHoliday = false;
			strKey = "Pref_Alarm_exholiday_" + strAlarmNo;
			VoiceTimeSignalPref.edit().putBoolean(strKey, mExHoliday).commit();
		}
		strKey = "Pref_Alarm_sound_" + strAlarmNo;
		mAlarmSound = VoiceTimeSignalPref.getInt(strKey, -1);
		strKey = "Pref_Alarm_fadein_" + strAlarmNo;
		mFadein = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_fadeinspeed_" + strAlarmNo;
		mFadeinSpeed = VoiceTimeSignalPref.getInt(strKey, 3);
		// Clamps a stored speed out of range, e.g. 7 becomes 5 and 0 becomes 1; the corrected
		// value is only held in memory, not written back.
		if (mFadeinSpeed < 1)
		{
			mFadeinSpeed = 1;
		}
		else if (mFadeinSpeed > 5)
		{
			mFadeinSpeed = 5;
		}
		strKey = "Pref_Alarm_volume_" + strAlarmNo;
		mVolume = VoiceTimeSignalPref.getInt(strKey, -1);
		strKey = "Pref_Alarm_vibrate_" + strAlarmNo;
		mVibrate = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_ledlight_" + strAlarmNo;
		mLedLight = VoiceTimeSignalPref.getBoolean(strKey, false);
		strKey = "Pref_Alarm_ledcolor_" + strAlarmNo;
		mLedColor = VoiceTimeSignalPref.getInt(strKey, 2);
		strKey = "Pref_Alarm_snooze_" + strAlarmNo;
		mbSnooze = VoiceTimeSignalPref.getBoolean(strKey, true);
		strKey = "Pref_Alarm_snoozetime_" + strAlarmNo;
		mSnoozeTime = VoiceTimeSignalPref.getInt(strKey, 10);
		// Same kind of clamp for the snooze minutes, e.g. 45 becomes 30.
		if (mSnoozeTime < 1)
		{
			mSnoozeTime = 1;
		}
		else if (mSnoozeTime > 30)
		{
			mSnoozeTime = 30;
		}
		strKey = "Pref_Alarm_usesliderbartostop_" + strAlarmNo;
		mbUseSliderbar =  VoiceTimeSignalPref.getBoolean(strKey, true);
        
		strKey = "Pref_Alarm_intervalcode_" + strAlarmNo;
		mAlarmIntervalCode = VoiceTimeSignalPref.getInt(strKey, 2);
		// Clamps the interval code to 0..4, the same range set on its seek bar below.
		if (mAlarmIntervalCode < 0)
		{
			mAlarmIntervalCode = 0;
		}
		else if (mAlarmIntervalCode > 4)
		{
			mAlarmIntervalCode = 4;
		}
		
		// アラーム音のストリーム種別の取得(音量の最大値の取得に使用)
	  	mAlarmStreamType = VoiceTimeSignalPref.getInt("Pref_AlarmStreamType", 0);

		//---
      	PreferenceScreen ps_Sound = (PreferenceScreen)findPreference("Pref_Sound");
		// Shows the current sound name; a click opens the sound selection activity with selection
		// code 2 and the current sound, and the chosen sound comes back in onActivityResult.
		ShowAlarmSoundSummary(mAlarmSound);
		ps_Sound.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference)
			{
				StartSoundSelectActivity(mContext, 2, mAlarmSound);
				return true;
			}
		});

		//---
		SeekBarPreference sbAlarmInterval = (SeekBarPreference)findPreference("Pref_Sound_Interval");
		String[] AlarmIntervalEntries = getResources().getStringArray(R.array.pref_List_AlarmInterval_Entries);
		String[] AlarmIntervalValues = getResources().getStringArray(R.array.pref_List_AlarmInterval_Values);
		sbAlarmInterval.setEntryAndValueArray(AlarmIntervalEntries, AlarmIntervalValues);
		sbAlarmInterval.setShowEntryString(true);
		sbAlarmInterval.setMin(0);
		sbAlarmInterval.setMax(4);
		ShowAlarmIntervalSummary(mAlarmIntervalCode);
		sbAlarmInterval.setDefault(mAlarmIntervalCode);
		sbAlarmInterval.setPersistent(true);
		sbAlarmInterval.setOnPreferenceChangeListener(new SeekBarPreference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// The new position is clamped again before it is shown and committed under the
				// interval key.
				mAlarmIntervalCode = (Integer)newValue;
				if (mAlarmIntervalCode < 0)
				{
					mAlarmIntervalCode = 0;
				}
				else if (mAlarmIntervalCode > 4)
				{
					mAlarmIntervalCode = 4;
				}
				
				ShowAlarmIntervalSummary(mAlarmIntervalCode);
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				VoiceTimeSignalPref.edit().putInt("Pref_Alarm_intervalcode_" + Integer.toString(mAlarmNo),
									mAlarmIntervalCode).commit();
				return true;
			}
		});
		
		//---
		Preference pref_time = findPreference("Pref_Time");
		// E.g. hour 7 and minute 5 give "07:05".
		String strSummary = String.format("%02d:%02d", mHour, mMinute);
		pref_time.setSummary(strSummary);
		pref_time.setOnPreferenceClickListener(onTimePreferenceClickListener);

		//---
		ListPreferenceMultiSelect pref_dayoftheweek = (ListPreferenceMultiSelect)findPreference("Pref_DayOfTheWeek");
		ShowDayOfTheWeekSummary(mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
		ArrayList<String> values = new ArrayList<String>();
		MakeDayOfTheWeekPrefValues(values, mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
		String strPrefValue = ListPreferenceMultiSelect.join(values, ",");
		pref_dayoftheweek.setValue(strPrefValue);
		pref_dayoftheweek.setOnPreferenceChangeListener(new ListPreferenceMultiSelect.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				@SuppressWarnings("unchecked")
				List<String> weekdayvalues = (List<String>)newValue;
				// All nine flags are reset first, so any index absent from the list ends false;
				// indexes outside 0..8 match no case and are ignored.
				mMon = mTue = mWed = mThu = mFri = mSat = mSun = mHoliday = mExHoliday = false;
				for (int i = 0; i < weekdayvalues.size(); i++)
				{
					String strVal = weekdayvalues.get(i);
					int iVal = Integer.parseInt(strVal);
					switch (iVal)
					{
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

				// 休日と例外を指定している場合は例外を取り消し
				if (mHoliday && mExHoliday)
				{
					mExHoliday = false;
					Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_Alarm_Set_HolidaysWrong, Toast.LENGTH_LONG);
					toast.show();
					((ListPreferenceMultiSelect)preference).setChecked(8, false);
				}
				else if (mExHoliday && (!mMon && !mTue && !mWed && !mThu && !mFri && !mSat && !mSun))
				{
					mExHoliday = false;
					Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_Alarm_Set_OnlyExholidays, Toast.LENGTH_LONG);
					toast.show();
					((ListPreferenceMultiSelect)preference).setChecked(8, false);
				}
				
				// All nine flags are written back, each with its own commit, whether or not it
				// changed.
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				String strAlarmNo = Integer.toString(mAlarmNo);
				String strKey = "Pref_Alarm_mon_" + strAlarmNo;
				VoiceTimeSignalPref.edit().putBoolean(strKey, mMon).commit();
				strKey = "Pref_Alarm_tue_" + strAlarmNo;
				VoiceTimeSignalPref.edit().putBoolean(strKey, mTue).commit();
				strKey = "Pref_Alarm_wed_" + strAlarmNo;
				VoiceTimeSignalPref.edit().putBoolean(strKey, mWed).commit();
				strKey = "Pref_Alarm_thu_" + strAlarmNo;
				VoiceTimeSignalPref.edit().putBoolean(strKey, mThu).commit();
				strKey = "Pref_Alarm_fri_" + strAlarmNo;
				VoiceTimeSignalPref.edit().putBoolean(strKey, mFri).commit();
				strKey = "Pref_Alarm_sat_" + strAlarmNo;
				VoiceTimeSignalPref.edit().putBoolean(strKey, mSat).commit();
				strKey = "Pref_Alarm_sun_" + strAlarmNo;
				VoiceTimeSignalPref.edit().putBoolean(strKey, mSun).commit();
				strKey = "Pref_Alarm_holiday_" + strAlarmNo;
				VoiceTimeSignalPref.edit().putBoolean(strKey, mHoliday).commit();
				strKey = "Pref_Alarm_exholiday_" + strAlarmNo;
				VoiceTimeSignalPref.edit().putBoolean(strKey, mExHoliday).commit();
				
				String strSummary = VoiceTimeAlarmList.GetAlarmMessage(getApplicationContext(), mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
				preference.setSummary(strSummary);
				// The whole day set is announced with the single prefix "Pref_Alarm_mon_".
				SendSettingChangeEvent("Pref_Alarm_mon_", mAlarmNo);
				return true;
			};
		});

		//---
		CheckBoxPreference cbpFadein = (CheckBoxPreference)findPreference("Pref_Fadein");
		// Checkbox starts from the stored fade-in flag; its listener commits the new value and
		// broadcasts the change.
		if (mFadein == false)
		{
			cbpFadein.setChecked(false);
		}
		else
		{
			cbpFadein.setChecked(true);
		}
		
		cbpFadein.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{	
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				mFadein = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_fadein_" + Integer.toString(mAlarmNo), mFadein).commit();
				SendSettingChangeEvent("Pref_Alarm_fadein_", mAlarmNo);
				return true;
			}
		});

		//---
		SeekBarPreference pref_fadeinspeed = (SeekBarPreference)findPreference("Pref_FadeinSpeed");
		String[] FadeinSpeedEntries = getResources().getStringArray(R.array.pref_list_FadeInSpeed_Entries);
		String[] FadeinSpeedValues = getResources().getStringArray(R.array.pref_list_FadeInSpeed_Values);
		pref_fadeinspeed.setEntryAndValueArray(FadeinSpeedEntries, FadeinSpeedValues);
		pref_fadeinspeed.setShowEntryString(true);
		pref_fadeinspeed.setMin(1);
		pref_fadeinspeed.setMax(5);
		ShowFadeinSpeedSummary(mFadeinSpeed);
		pref_fadeinspeed.setDefault(mFadeinSpeed);
		pref_fadeinspeed.setPersistent(true);
		pref_fadeinspeed.setOnPreferenceChangeListener(new SeekBarPreference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				mFadeinSpeed = (Integer)newValue;
				ShowFadeinSpeedSummary(mFadeinSpeed);
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				VoiceTimeSignalPref.edit().putInt("Pref_Alarm_fadeinspeed_" + Integer.toString(mAlarmNo),
									mFadeinSpeed).commit();
				SendSettingChangeEvent("Pref_Alarm_fadeinspeed_", mAlarmNo);
				return true;
			}
		});
		
		//---
		SeekBarPreference pref_volume = (SeekBarPreference)findPreference("pref_Volume");
		// Final so the volume listener below can capture it; the stream is chosen by
		// mAlarmStreamType.
		final int ifVolumeMax;
		if (mAlarmStreamType == 1)
		{
			ifVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(this, AudioManager.STREAM_ALARM);	// アラーム
		}
		else
		{
			ifVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(this, AudioManager.STREAM_MUSIC);	// メディア
		}
		// A maximum of zero or less disables the volume seek bar.
		if (ifVolumeMax <= 0)
		{
			pref_volume.setEnabled(false);
		}
		else
		{
			pref_volume.setMax(ifVolumeMax);
		}
		pref_volume.setMin(1);
		pref_volume.setMax(ifVolumeMax);
		// A stored volume at or above the maximum is turned into -1 and committed, e.g. with
		// maximum 7 a stored 7 becomes -1 and shows the maximum text.
		if (mVolume >= ifVolumeMax)
		{
			mVolume = -1;
			strKey = "Pref_Alarm_volume_" + strAlarmNo;
			VoiceTimeSignalPref.edit().putInt(strKey, mVolume).commit();
		}
		ShowVolumeSummary(mVolume);
		
		// With -1 the seek bar starts at the maximum, otherwise at the stored level.
		if (mVolume == -1)
		{
			pref_volume.setDefault(ifVolumeMax);
		}
		else
		{
			pref_volume.setDefault(mVolume);
		}
		pref_volume.setPersistent(true);
		pref_volume.setOnPreferenceChangeListener(new SeekBarPreference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				mVolume = (Integer)newValue;
				// Choosing the top position stores -1 rather than the number, so the setting keeps
				// following the stream maximum.
				if (mVolume >= ifVolumeMax)
				{
					mVolume = -1;
				}
				ShowVolumeSummary(mVolume);
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				VoiceTimeSignalPref.edit().putInt("Pref_Alarm_volume_" + Integer.toString(mAlarmNo), mVolume).commit();
				SendSettingChangeEvent("Pref_Alarm_volume_", mAlarmNo);
				return true;
			}
		});

		//---
		CheckBoxPreference cbpVibrate = (CheckBoxPreference)findPreference("Pref_Vibrate");
		if (mVibrate == false)
		{
			cbpVibrate.setChecked(false);
		}
		else
		{
			cbpVibrate.setChecked(true);
		}
		
		cbpVibrate.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				mVibrate = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_vibrate_" + Integer.toString(mAlarmNo),
										mVibrate).commit();
				SendSettingChangeEvent("Pref_Alarm_vibrate_", mAlarmNo);
				return true;
			}
		});

		//---
		CheckBoxPreference cbpLedLight = (CheckBoxPreference)findPreference("Pref_Light");
		if (mLedLight == false)
		{
			cbpLedLight.setChecked(false);
		}
		else
		{
			cbpLedLight.setChecked(true);
		}
		
		cbpLedLight.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				mLedLight = (Boolean)newValue;
				// Commits the LED flag under this alarm's key; unlike fade-in, vibrate or volume,
				// no change broadcast follows.
				VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_ledlight_" + Integer.toString(mAlarmNo), mLedLight).commit();
				return true;
			}
		});

		//---
		ListPreference pref_ledcolor = (ListPreference)findPreference("Pref_LightColor");
		// Searches the color value strings for the stored code and selects that entry; when none
		// matches, the list value is left as it is.
		String[] ColorValues = getResources().getStringArray(R.array.pref_list_color_values);
		for (int i = 0; i < ColorValues.length; i++)
		{
			if (Integer.parseInt(ColorValues[i]) == mLedColor)
			{
				pref_ledcolor.setDefaultValue(ColorValues[i]);
				pref_ledcolor.setValue(ColorValues[i]);
				pref_ledcolor.setPersistent(true);
				break;
			}
		}
		ShowLedColorSummary(mLedColor);
		pref_ledcolor.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// The selected value string is parsed to the integer code used for the summary and
				// for storage.
				int iNewValue = Integer.parseInt((String)newValue);
				ShowLedColorSummary(iNewValue);
				mLedColor = iNewValue;
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				String strKey = "Pref_Alarm_ledcolor_" + Integer.toString(mAlarmNo);
				VoiceTimeSignalPref.edit().putInt(strKey, mLedColor).commit();
				return true;
			}
		});

		//---
		CheckBoxPreference cbpUseSliderbar = (CheckBoxPreference)findPreference("Pref_UseSliderbarToStop");
		if (mbUseSliderbar == false)
		{
			cbpUseSliderbar.setChecked(false);
		}
		else
		{
			cbpUseSliderbar.setChecked(true);
		}
		
		cbpUseSliderbar.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				mbUseSliderbar = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_usesliderbartostop_" + Integer.toString(mAlarmNo), mbUseSliderbar).commit();
				return true;
			}
		});

		//---
		CheckBoxPreference cbpSnooze = (CheckBoxPreference)findPreference("Pref_Snooze");
		if (mbSnooze == false)
		{
			cbpSnooze.setChecked(false);
		}
		else
		{
			cbpSnooze.setChecked(true);
		}
		
		cbpSnooze.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				mbSnooze = (Boolean)newValue;
				VoiceTimeSignalPref.edit().putBoolean("Pref_Alarm_snooze_" + Integer.toString(mAlarmNo), mbSnooze).commit();
				return true;
			}
		});

		//---
		EditTextPreference etp_SnoozeTime = (EditTextPreference)findPreference("Pref_SnoozeTime");
		ShowSnoozeTimeSummary(mSnoozeTime);
		String strSnoozeTime = Integer.toString(mSnoozeTime);
		etp_SnoozeTime.setDefaultValue(strSnoozeTime);
		etp_SnoozeTime.setText(strSnoozeTime);
		etp_SnoozeTime.setPersistent(true);
		etp_SnoozeTime.setOnPreferenceChangeListener(new EditTextPreference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Stays false unless the text is accepted; returning false from the change
				// listener keeps the old text in the preference.
				boolean ret = false;
				SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
				String strSnoozeTime = (String)newValue;
				strSnoozeTime = strSnoozeTime.trim();
				// Text that is empty after trimming is rejected with a toast.
				if (strSnoozeTime.equals(""))
				{
					Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_Alarm_Set_SnoozeTimeWrong, Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					int iSnoozeTime;
					try
					{
						iSnoozeTime = Integer.parseInt(strSnoozeTime);
					}
					catch (NumberFormatException e)
					{
						// Non-numeric text such as "abc" becomes 0, which the range check below
						// then rejects.
						iSnoozeTime = 0;
					}
					// E.g. "45" is rejected, while " 15 " is trimmed and accepted as 15.
					if ((iSnoozeTime < 1) || (iSnoozeTime > 30))
					{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_Alarm_Set_SnoozeTimeWrong, Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						mSnoozeTime = iSnoozeTime; 
						ShowSnoozeTimeSummary(mSnoozeTime);
						VoiceTimeSignalPref.edit().putInt("Pref_Alarm_snoozetime_" + Integer.toString(mAlarmNo), mSnoozeTime).commit();
						ret = true;
					}
				}
				return ret;
			}
		});

	  	// 待ちスピナーの終了処理
	  	SendFinishWaitSpinnerIntent();
	}
	
	// サウンド選択画面の起動
	private void StartSoundSelectActivity(Context context, int iSoundSelectionCode, int iSoundCode)
	{
		// 待ちスピナーの起動
		mWaitSpinnerDialog.show();
		
		// The spinner was shown just before; it goes away when a finish-spinner broadcast is
		// received.
		Intent intent = new Intent(context, VoiceTimeSignalSoundSelect.class);
		intent.putExtra("PARAM_SOUNDSELECTION_CODE", iSoundSelectionCode);
		intent.putExtra("PARAM_SELECTEDSOUND_CODE", iSoundCode);
		// Request code 103 is the one onActivityResult checks for.
		startActivityForResult(intent, 103);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 103)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Only selection code 2, the one StartSoundSelectActivity sends from this screen,
				// is handled; a missing extra also counts as 2.
				int iSelectionCode = data.getIntExtra("PARAM_SOUNDSELECTION_CODE", 2);
				// A missing sound extra gives -1, which is stored and shown as no sound.
				int iAlarmSound = data.getIntExtra("PARAM_SELECTEDSOUND_CODE", -1);
				switch (iSelectionCode)
				{
				case 2:
					// The summary is updated from the returned code before the field and the
					// stored value are replaced.
					ShowAlarmSoundSummary(iAlarmSound);
					
					mAlarmSound = iAlarmSound;
					SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
					String strKey = "Pref_Alarm_sound_" + Integer.toString(mAlarmNo);
					VoiceTimeSignalPref.edit().putInt(strKey, mAlarmSound).commit();
					SendSettingChangeEvent("Pref_Alarm_sound_", mAlarmNo);
					
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// 選択肢をpref保存用の文字列配列に変換
	//  ---引数---
	//  values : 文字列の変換先
	//   b???  : ON/OFF
	private void MakeDayOfTheWeekPrefValues(ArrayList<String> values, boolean bMon, boolean bTue, boolean bWed, boolean bThu, boolean bFri, boolean bSat, boolean bSun, boolean bHoliday, boolean bExHoliday)
	{
		// Clears the list, then adds the index of each true flag in the order Monday to Sunday,
		// holiday, except-holidays; these are the same indexes the day-list listener maps back to
		// flags.
		values.clear();
		if (bMon)
		{
			values.add(Integer.toString(0));
		}
		if (bTue)
		{
			values.add(Integer.toString(1));
		}
		if (bWed)
		{
			values.add(Integer.toString(2));
		}
		if (bThu)
		{
			values.add(Integer.toString(3));
		}
		if (bFri)
		{
			values.add(Integer.toString(4));
		}
		if (bSat)
		{
			values.add(Integer.toString(5));
		}
		if (bSun)
		{
			values.add(Integer.toString(6));
		}
		if (bHoliday)
		{
			values.add(Integer.toString(7));
		}
		if (bExHoliday)
		{
			values.add(Integer.toString(8));
		}
	}
	
	// アラーム削除
	void ClearAlarmSettings()
	{
		// Resets the fields to their defaults and refreshes the summaries, checkboxes, day list
		// and volume seek bar; nothing is written to SharedPreferences and no broadcast is sent.
		mAlarmSound = -1;
		mHour = 0;
		mMinute = 0;
		mMon = mTue = mWed = mThu = mFri = mSat = mSun = false;
		mHoliday = mExHoliday = false;
		mFadein = false;
		mFadeinSpeed = 3;
		mVolume = -1;
		mVibrate = false;
		mLedLight = false;
		mLedColor = 2;
		mSnoozeTime = 10;
		mAlarmIntervalCode = 2;
		
		
		ShowAlarmSoundSummary(mAlarmSound);
		ShowTimeSummary(mHour, mMinute);
		ShowDayOfTheWeekSummary(mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
		ShowFadeinSpeedSummary(mFadeinSpeed);
		ShowVolumeSummary(mVolume);
		ShowLedColorSummary(mLedColor);
		ShowSnoozeTimeSummary(mSnoozeTime);
		ShowAlarmIntervalSummary(mAlarmIntervalCode);
		
		CheckBoxPreference cbpFadein = (CheckBoxPreference)findPreference("Pref_Fadein");
		cbpFadein.setChecked(mFadein);

		CheckBoxPreference cbpVibrate = (CheckBoxPreference)findPreference("Pref_Vibrate");
		cbpVibrate.setChecked(mVibrate);

		CheckBoxPreference cbpLedLight = (CheckBoxPreference)findPreference("Pref_Light");
		cbpLedLight.setChecked(mLedLight);
		
		ListPreferenceMultiSelect pref_dayoftheweek = (ListPreferenceMultiSelect)findPreference("Pref_DayOfTheWeek");
		ArrayList<String> values = new ArrayList<String>();
		MakeDayOfTheWeekPrefValues(values, mMon, mTue, mWed, mThu, mFri, mSat, mSun, mHoliday, mExHoliday);
		String strPrefValue = ListPreferenceMultiSelect.join(values, ",");
		pref_dayoftheweek.setValue(strPrefValue);
		
		SeekBarPreference pref_volume = (SeekBarPreference)findPreference("pref_Volume");
		// With -1 the seek bar is placed at the maximum of the stream chosen by mAlarmStreamType,
		// as onCreate does.
		if (mVolume == -1)
		{
			// 設定中のストリーム種別の最大音量を使用
			int ifVolumeMax;
			if (mAlarmStreamType == 1)
			{
				ifVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(this, AudioManager.STREAM_ALARM);
			}
			else
			{
				ifVolumeMax = VoiceTimeSignalLib.getStreamMaxVolume(this, AudioManager.STREAM_MUSIC);
			}
			pref_volume.setDefault(ifVolumeMax);
		}
		else
		{
			pref_volume.setDefault(mVolume);
		}
	}
	
	// アラーム音表示の更新
	private void ShowAlarmSoundSummary(int iAlarmSound)
	{
		// Summary starts empty and stays empty when the code is not -1 and matches none of the
		// sound values.
		String strSummary = "";
		PreferenceScreen pref_sound = (PreferenceScreen)findPreference("Pref_Sound");
		
		// -1 shows the no-sound text; any other code is looked up among the sound values and its
		// entry shown.
		if (iAlarmSound != -1)
		{
			String[] entries = getResources().getStringArray(R.array.pref_list_AlarmSound_Entries);
			String[] values = getResources().getStringArray(R.array.pref_list_AlarmSound_Values);
			
			for (int i = 0; i < values.length; i++)
			{
				if (Integer.parseInt(values[i]) == iAlarmSound)
				{
					strSummary = entries[i];
					pref_sound.setDefaultValue(values[i]);
					break;
				}
			}
		}
		else
		{
			strSummary = getResources().getString(R.string.txt_Alarm_No_Sound);
		}
		
		pref_sound.setSummary(strSummary);
	}

	// アラーム繰り返し表示の更新
	private void ShowAlarmIntervalSummary(int iAlarmIntervalCode)
	{
		// Looks up the entry text for the code among the interval values; with no match the
		// summary is empty.
		String strSummary = "";
		SeekBarPreference pref_AlarmInterval = (SeekBarPreference)findPreference("Pref_Sound_Interval");
		
		String[] entries = getResources().getStringArray(R.array.pref_List_AlarmInterval_Entries);
		String[] values = getResources().getStringArray(R.array.pref_List_AlarmInterval_Values);
		
		for (int i = 0; i < values.length; i++)
		{
			if (Integer.parseInt(values[i]) == iAlarmIntervalCode)
			{
				strSummary = entries[i];
				pref_AlarmInterval.setDefaultValue(values[i]);
				break;
			}
		}
		
		pref_AlarmInterval.setSummary(strSummary);
	}

	// フェードイン速度表示の更新
	private void ShowFadeinSpeedSummary(int iFedainSpeed)
	{
		// Same lookup for the fade-in speed, e.g. a speed missing from the value array leaves the
		// summary empty.
		String strSummary = "";
		SeekBarPreference pref_fadeinspeed = (SeekBarPreference)findPreference("Pref_FadeinSpeed");
		
		String[] entries = getResources().getStringArray(R.array.pref_list_FadeInSpeed_Entries);
		String[] values = getResources().getStringArray(R.array.pref_list_FadeInSpeed_Values);
		
		for (int i = 0; i < values.length; i++)
		{
			if (Integer.parseInt(values[i]) == iFedainSpeed)
			{
				strSummary = entries[i];
				pref_fadeinspeed.setDefaultValue(values[i]);
				break;
			}
		}
		
		pref_fadeinspeed.setSummary(strSummary);
	}
	
	// 時間表示の更新
	private void ShowTimeSummary(int iHour, int iMinute)
	{
		Preference pref_time = findPreference("Pref_Time");
		// Same two-digit format as onCreate, so 0 and 0 show "00:00".
		String strSummary = String.format("%02d:%02d", iHour, iMinute);
		pref_time.setSummary(strSummary);
	}

	// アラーム動作曜日の更新
	private void ShowDayOfTheWeekSummary(boolean bMon, boolean bTue, boolean bWed, boolean bThu, boolean bFri, boolean bSat, boolean bSun, boolean bHoliday, boolean bExHoliday)
	{
		// Summary text is built by VoiceTimeAlarmList.GetAlarmMessage from the nine flags, the
		// same call the day-list listener uses.
		String strSummary = VoiceTimeAlarmList.GetAlarmMessage(getApplicationContext(), bMon, bTue, bWed, bThu, bFri, bSat, bSun, bHoliday, bExHoliday);
		ListPreferenceMultiSelect pref_dayoftheweek = (ListPreferenceMultiSelect)findPreference("Pref_DayOfTheWeek");
		pref_dayoftheweek.setSummary(strSummary);
	}
	
	// LED色表示の更新
	private void ShowLedColorSummary(int iLedColor)
	{
		String strSummary = "";
		ListPreference pref_ledcolor = (ListPreference)findPreference("Pref_LightColor");
		
		String[] entries = getResources().getStringArray(R.array.pref_list_color_entries);
		String[] values = getResources().getStringArray(R.array.pref_list_color_values);
		
		for (int i = 0; i < values.length; i++)
		{
			// Values are parsed as integers, so the color value array must hold only numeric
			// strings.
			if (Integer.parseInt(values[i]) == iLedColor)
			{
				strSummary = entries[i];
				pref_ledcolor.setDefaultValue(values[i]);
				break;
			}
		}
		
		pref_ledcolor.setSummary(strSummary);
	}
	
	// ボリューム表示の更新
	private void ShowVolumeSummary(int iVolume)
	{
		SeekBarPreference pref_volume = (SeekBarPreference)findPreference("pref_Volume");
		
		String strSummary;
		// -1 shows the maximum-volume text; otherwise the level itself is shown, e.g. 5 gives "5".
		if (mVolume == -1)
		{
			strSummary = getResources().getString(R.string.txt_Volume_Max);
		}
		else
		{
			strSummary = Integer.toString(iVolume);
		}

		pref_volume.setSummary(strSummary);
	}
	
	// スヌーズ時間表示の更新
	private void ShowSnoozeTimeSummary(int iSnoozeTime)
	{
		EditTextPreference etp_SnoozeTime = (EditTextPreference)findPreference("Pref_SnoozeTime");
		// Minutes followed by the unit string, e.g. 10 plus the minute unit text.
		String strSnoozeTime = Integer.toString(iSnoozeTime) + getString(R.string.txt_Unit_Minute);
		etp_SnoozeTime.setSummary(strSnoozeTime);
	}
	
	// VoiceTimeSignalコンフィグ変更の通知
	//  ---引数---
	//  strPrefKey : 変更後の要素キー
	//  iAlarmNo   : 変更後のアラーム番号
	private void SendSettingChangeEvent(String strPrefKey, int iAlarmNo)
	{
		// The key prefix is sent without the alarm number; the alarm number travels in its own
		// extra.
		Intent intent = new Intent();
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_ALARMSETTING_CHANGED");
    	intent.putExtra("PARAM_ALARMSETTINGS_NAME", strPrefKey);
    	intent.putExtra("PARAM_ALARM_NO", iAlarmNo);
    	sendBroadcast(intent);
	}

	@Override
	protected void onDestroy()
	{
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Empties the day-list value kept under its preference key in the default
		// SharedPreferences, which is not the per-alarm file; the day flags live in that file and
		// onCreate rebuilds the list value from them each time.
		preference.edit().putString("Pref_DayOfTheWeek", "").commit();

		// BroadcaseReceiverの登録解除
		unregisterReceiver(VoiceTimeAlarmSettingsEventReceiver);

		super.onDestroy();
	}
	
	// このアクティビティの準備が完了したことを通知
	private void SendFinishWaitSpinnerIntent()
	{
		Intent intent = new Intent();
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
		// No extras are needed; the action alone tells the receiver to dismiss the spinner.
		sendBroadcast(intent);
	}
    
    // 時刻設定ダイアログの起動
    private Preference.OnPreferenceClickListener onTimePreferenceClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            // Opens the picker on the current mHour and mMinute in 24-hour mode.
            mtimePickerDialog = new TimePickerDialog( VoiceTimeAlarmSettings.this, onTimeSetListener, mHour, mMinute, true );
            mtimePickerDialog.show();
            return true;
        }
    };
    
    // 時刻設定結果取得
    private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet( TimePicker view, int hourOfDay, int minute )
        {
			// Both values are committed separately, and a single broadcast with the hour prefix
			// covers hour and minute.
			mHour = hourOfDay;
			mMinute = minute;
			ShowTimeSummary(mHour, mMinute);
			
			SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
			VoiceTimeSignalPref.edit().putInt("Pref_Alarm_hour_" + Integer.toString(mAlarmNo), mHour).commit();
			VoiceTimeSignalPref.edit().putInt("Pref_Alarm_minute_" + Integer.toString(mAlarmNo), mMinute).commit();
			SendSettingChangeEvent("Pref_Alarm_hour_", mAlarmNo);
        }
    };
    
	// アクティビティの準備終了待ちのブロードキャストデータ設定
	private BroadcastReceiver VoiceTimeAlarmSettingsEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction = intent.getAction();
			
			// Only the finish-spinner action is handled; the null check covers a broadcast that
			// arrives before the dialog is created.
			if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(strAction))
			{
				if (mWaitSpinnerDialog != null)
				{
					mWaitSpinnerDialog.dismiss();
				}
			}
		}
	};
}
