package jp.gr.java_conf.matchama.VoiceTimeSignal;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceActivity;

/**
 * Settings screen built on PreferenceActivity. AnalyzeSettingRecord turns one text line into an
 * entry in the "VoiceTimeSignal_Pref" preferences. Each value is coerced, clamped or rejected
 * according to its key.
 */
public class VoiceTimeSignalSettings extends PreferenceActivity {

    // Parses one "key=value" line (lines starting with '#' are comments) and stores the value in the preferences
    private void AnalyzeSettingRecord(Context context,String  strOneLine) {
        String strRecord,strPrefKey,strValue;
        int index;

        // A null line throws NullPointerException here, before anything is read or written.
        strRecord=strOneLine.trim();

        // The check runs after trimming, so indented comment lines are skipped too. A '#' that
        // appears after the '=' is kept as part of the value.
        if (strRecord.startsWith("#")) return;

        strPrefKey="";
        strValue="";
        // Splits at the first '=', so "Pref_Alarm_holidaylocale=a=b" gives the key
        // "Pref_Alarm_holidaylocale" and the value "a=b". The index>0 test drops lines with no '='
        // (index -1) as well as lines that begin with '=' (index 0).
        index=strRecord.indexOf("=");
        if (index>0) {
            // Neither part is trimmed after the split. "Pref_TimeFormat = 24" yields the key
            // "Pref_TimeFormat " with a trailing space, which matches none of the exact names
            // below, and a value of " 24" would make Integer.parseInt throw.
            strPrefKey=strRecord.substring(0, index);
            strValue=strRecord.substring(index+1);
        }
        // Empty and blank lines also end here. Trimming leaves "", indexOf then returns -1, and
        // the key stays "".
        if (strPrefKey.equalsIgnoreCase("")) return;

        // The preferences come from this activity, not from the context argument; mode 0 is
        // Context.MODE_PRIVATE. Each branch opens its own editor and calls commit(), which writes
        // synchronously. Every accepted line is therefore saved before the method returns, and the
        // boolean result of commit() is not looked at.
        SharedPreferences
                VoiceTimeSignalPref=getSharedPreferences("VoiceTimeSignal_Pref", 0);
        AudioManager
                systemService=(AudioManager)context.getSystemService(AUDIO_SERVICE);

        // Exact names are matched ignoring case, but the key is stored as spelled in the line. So
        // "pref_timeformat=24" is written under "pref_timeformat", not "Pref_TimeFormat". A key
        // that matches no branch falls through every test and is ignored without error.
        if (strPrefKey.equalsIgnoreCase("Pref_Display_Page")) {
            // A value that is not a plain decimal integer makes Integer.parseInt throw
            // NumberFormatException out of this method. The same holds for every numeric branch
            // below, and nothing is stored for that line. Any page number other than 2 or 3 is
            // stored as 1, so both "7" and "0" become 1.
            int iPage=Integer.parseInt(strValue);
            if ((iPage!=2)&&(iPage!=3)) iPage=1;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iPage).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_VoiceTimeSignal")) {
            // Anything other than "true", in any letter case, stores false, including "1", "yes"
            // or an empty value. Every boolean branch below follows the same rule, so a malformed
            // flag turns the setting off rather than leaving it unchanged.
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTimeAtScreenOn")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTimeByMediaButton")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTimeByDeviceShake")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeFormat")) {
            int iTimeFormat=Integer.parseInt(strValue);
            // Every value other than 24 is stored as 12, so "13" or "0" both become 12.
            if (iTimeFormat!=24) iTimeFormat=12;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iTimeFormat).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Sound")) {
            // List-checked keys are written only when the value passes the check against the given
            // resource array. Otherwise the line is ignored and the previous preference stays
            // unchanged. Integer.parseInt runs only after the check has passed.
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_VoiceTimeSignalSound_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SoundCount")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeSoundCount_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SpeakHalfHour")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Specify30minsound")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_30minsound")) {
            // This key shares its allowed values with Pref_TimeSignal_Sound. The LED colour keys
            // likewise share pref_list_color_values with the per-alarm ledcolor entries.
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_VoiceTimeSignalSound_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_30pronunciation")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SetVolume")) {
            int iMaxVolume, iVolume;
            // The volume is clamped to the range from 0 to the maximum returned for STREAM_MUSIC
            // at import time. With a maximum of 15, "20" becomes 15 and "-3" becomes 0. Every
            // volume key in this method uses the STREAM_MUSIC maximum, so a device with a
            // different maximum can store a different value from the same line.
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,
                    AudioManager.STREAM_MUSIC);
            iVolume = Integer.parseInt(strValue);
            if (iVolume < 0) iVolume = 0;
            else if (iVolume > iMaxVolume) iVolume = iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Pre3Sec")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Led")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_LedColor")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_color_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Led30")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_LedColor30")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_color_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ScrTurnOn")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ScrTurnOn30")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ShowClock")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_timesignal_showclock_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ShowClock30")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_timesignal30_showclock_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_PushButton_Tail")) {
            // All the Tail keys are checked against the same pref_List_SpeakTimeTail_Values array,
            // so changing that array changes what each of them accepts.
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_SetVolume")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,
                    AudioManager.STREAM_MUSIC);
            iVolume = Integer.parseInt(strValue);
            if (iVolume < 0) iVolume = 0;
            else if (iVolume > iMaxVolume) iVolume = iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_ShowClock")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakCodeInSilentMode")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakCodeInSilentMode_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_Vib_On_VibMode")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakWhileUsingPhone")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakChoudoVoice")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_AlarmStreamType")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_AlarmStreamType_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_AlarmEvenSilentMode")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SnoozeByBackkey")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SnoozeByMenukey")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SnoozeByVolumekey")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SnoozeByScreenFlash")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ForegroundService")) {
            int iForegroundService=Integer.parseInt(strValue);
            // Unlike the page and time-format keys, values other than 0 or 1 are not coerced here.
            // The line is skipped and the stored value stays as it was.
            if ((iForegroundService==1)||(iForegroundService==0)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey, iForegroundService).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ZeroPronunciation")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_ZeroPronunciation_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_AudioFocus")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_AudioFocus_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ColorCode_TimerScheduleList_On")) {
            // Display colour codes are checked as strings and stored with putString, unlike the
            // int-list keys above. A key stored this way has to be read back with getString,
            // because getInt on a string entry throws ClassCastException.
            if (VoiceTimeSignalLib.IsStringValueInList(context,
                    R.array.pref_List_DisplayColor_List_Values, strValue)) {
                VoiceTimeSignalPref.edit().putString(strPrefKey,
                        strValue).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ColorCode_TimerScheduleList_Off")) {
            if (VoiceTimeSignalLib.IsStringValueInList(context,
                    R.array.pref_List_DisplayColor_List_Values, strValue)) {
                VoiceTimeSignalPref.edit().putString(strPrefKey,
                        strValue).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ColorCode_AlarmList_On")) {
            if (VoiceTimeSignalLib.IsStringValueInList(context,
                    R.array.pref_List_DisplayColor_List_Values, strValue)) {
                VoiceTimeSignalPref.edit().putString(strPrefKey,
                        strValue).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_ColorCode_AlarmList_Off")) {
            if (VoiceTimeSignalLib.IsStringValueInList(context,
                    R.array.pref_List_DisplayColor_List_Values, strValue)) {
                VoiceTimeSignalPref.edit().putString(strPrefKey,
                        strValue).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTimeAtAlarmStop")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_SetVolume")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_SetVolume")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_ShowClock")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_ButtonCode")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeButtonCode_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_Priority")) {
            int iPriority=Integer.parseInt(strValue);
            // Clamped to the range 0 to Short.MAX_VALUE, so "40000" is stored as 32767 and "-5" as
            // 0.
            if (iPriority<0) iPriority=0;
            else if (iPriority>Short.MAX_VALUE) iPriority=Short.MAX_VALUE;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iPriority).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_HeadsetPlug")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_Tail")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_SpeakTimeTail_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_VolumeControl")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_SetVolume")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_ShowClock")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_ShakeLevel")) {
            // Shake level is kept within 1..20, so "0" becomes 1 and "25" becomes 20.
            int iSpeakTimeDsShakeLevel=Integer.parseInt(strValue);
            if (iSpeakTimeDsShakeLevel<1) iSpeakTimeDsShakeLevel=1;
            else if (iSpeakTimeDsShakeLevel>20) iSpeakTimeDsShakeLevel=20;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iSpeakTimeDsShakeLevel).commit();
        }else if (strPrefKey.equalsIgnoreCase("Pref_Alarm_holidaylocale")) {
            // Stored as given, with no check against any list; an empty value is stored as an
            // empty string.
            VoiceTimeSignalPref.edit().putString(strPrefKey, strValue).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_onoff_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_hour_")) {
            // Hours are clamped to 0..23 and the minutes below to 0..59. "24" is stored as 23
            // rather than wrapping to 0, and "75" minutes become 59.
            int iHour=Integer.parseInt(strValue);
            if (iHour<0) iHour=0;
            else if (iHour>23) iHour=23;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iHour).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_minute_")) {
            int iMinute=Integer.parseInt(strValue);
            if (iMinute<0) iMinute=0;
            else if (iMinute>59) iMinute=59;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iMinute).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_mon_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_tue_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_wed_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_thu_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_fri_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_sat_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_sun_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_holiday_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_exholiday_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_sound_")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_AlarmSound_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_fadein_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_fadeinspeed_")) {
            // Fade-in speed is kept within 1..5, so "9" is stored as 5.
            int iFadeInSpeed=Integer.parseInt(strValue);
            if (iFadeInSpeed<1) iFadeInSpeed=1;
            else if (iFadeInSpeed>5) iFadeInSpeed=5;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iFadeInSpeed).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_vibrate_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_volume_")) {
            int iMaxVolume, iVolume;
            iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_ledlight_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_ledcolor_")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_list_color_values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_snooze_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_snoozetime_")) {
            // Snooze time is kept within 1..30, so "45" becomes 30 and "0" becomes 1.
            int iSnoozeTime=Integer.parseInt(strValue);
            if (iSnoozeTime<1) iSnoozeTime=1;
            else if (iSnoozeTime>30) iSnoozeTime=30;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iSnoozeTime).commit();
        }else if (strPrefKey.startsWith("Pref_Alarm_usesliderbartostop_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Alarm_intervalcode_")) {
            // The interval code is clamped to 0..4 instead of being rejected, so "7" is stored as
            // 4.
            int iAlarmIntervalCode=Integer.parseInt(strValue);
            if (iAlarmIntervalCode<0) iAlarmIntervalCode=0;
            else if (iAlarmIntervalCode>4) iAlarmIntervalCode=4;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iAlarmIntervalCode).commit();
        }else if (strPrefKey.startsWith("Pref_Schedule_onoff_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_hour_")) {
            // Schedule hours use the same 0..23 clamp as alarm hours, and the schedule minutes
            // below use 0..59.
            int iHour=Integer.parseInt(strValue);
            if (iHour<0) iHour=0;
            else if (iHour>23) iHour=23;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iHour).commit();
        }else if (strPrefKey.startsWith("Pref_Schedule_minute_")) {
            int iMinute=Integer.parseInt(strValue);
            if (iMinute<0) iMinute=0;
            else if (iMinute>59) iMinute=59;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iMinute).commit();
        }else if (strPrefKey.startsWith("Pref_Schedule_mon_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_tue_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_wed_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_thu_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_fri_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_sat_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_sun_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_holiday_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_exholiday_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_type_")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_ScheduleType_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_VoiceTimer_Sound_")) {
            if (VoiceTimeSignalLib.IsIntValueInList(context,
                    R.array.pref_List_VoiceTimerSound_Values, strValue)) {
                VoiceTimeSignalPref.edit().putInt(strPrefKey,
                        Integer.parseInt(strValue)).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_VoiceTimer_Count_")) {
            // The voice timer count is kept within 1..10, so "0" becomes 1 and "12" becomes 10.
            int iCount=Integer.parseInt(strValue);
            if (iCount<1) iCount=1;
            else if (iCount>10) iCount=10;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iCount).commit();
        }else if (strPrefKey.startsWith("Pref_Schedule_VoiceTimer_SetVol_")) {
            if (strValue.equalsIgnoreCase("true")) {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, true).commit();
            }else {
                VoiceTimeSignalPref.edit().putBoolean(strPrefKey, false).commit();
            }
        }else if (strPrefKey.startsWith("Pref_Schedule_VoiceTimer_Volume_")) {
            int iMaxVolume, iVolume;
            iMaxVolume=VoiceTimeSignalLib.getStreamMaxVolume(context, AudioManager.STREAM_MUSIC);
            iVolume=Integer.parseInt(strValue);
            if (iVolume<0) iVolume=0;
            else if (iVolume>iMaxVolume) iVolume=iMaxVolume;
            VoiceTimeSignalPref.edit().putInt(strPrefKey, iVolume).commit();
        }
    }
}
