package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

/**
 * 音声時報サービス
 *
 */
public class VoiceTimeSignalService extends Service {
    // インスタンス保持用ハンドル
    private Context mContext = null;
    // アプリ設定値
    private boolean mbVoiceTimeSignal = true;
    /**
     * These initial values match the defaults passed to the getters in SettingsChanged; change
     * both together, or a missing key will read differently before and after a change.
     */
    private boolean mbSpeakTimeAtScreenOn = false;
    private boolean mbSpeakTimeByMediaButton = false;
    private boolean mbSpeakTimeByDeviceShake = false;
    private int mTimeSignalSound = 0;
    private int mTimeSignalTail = 3;
    private int mTimeSignalSoundCount = 1;
    private boolean mbTimeSignalSpeakHalfHour = false;
    private boolean mbTimeSignalSpecify30minSound = false;
    private int mTimeSignal30minSound = 1;
    private boolean mbTimeSignalVolumeControl = false;
    private int mTimeSignalSetVolume = 1;
    private boolean mbTimeSignalStopByScreenOnOff = false;
    private boolean mbTimeSignal30Pronunciation = false;
    private boolean mbTimeSignalPre3Sec = false;
    private boolean mbTimeSignalLed = true;
    private int mTimeSignalLedColor = 2;
    private boolean mbTimeSignalLed_30 = true;
    private int mTimeSignalLedColor_30 = 6;
    private boolean mbTimeSignalScrTurnOn = false;
    private boolean mbTimeSignalScrTurnOn_30 = false;
    private int mTimeSignalShowClock = 1;
    private int mTimeSignalShowClock_30 = 1;
    private int mSpeakTimeTail = 1;
    private boolean mbSpeakTimeVolumeControl = false;
    private int mSpeakTimeSetVolume = 1;
    private boolean mbSpeakTimeShowClock = false;
    private int mSpeakTimeMbTail = 1;
    private boolean mbSpeakTimeMbVolumeControl = false;
    private int mSpeakTimeMbSetVolume = 1;
    private boolean mbSpeakTimeMbShowClock = false;
    /**
     * 106 is the same value as the 0x6A default used when Pref_SpeakTime_Mb_ButtonCode is read.
     */
    private int mSpeakTimeMbButtonCode = 106;
    private int mSpeakTimeMbPriority = 1;
    private boolean mbSpeakTimeMbHeadSetPlug = false;
    private int mSpeakTimeDsTail = 1;
    private boolean mbSpeakTimeDsVolumeControl = false;
    private int mSpeakTimeDsSetVolume = 1;
    private boolean mbSpeakTimeDsShowClock = false;
    private int mSpeakTimeDsShakeLevel = 11; // 閾値は20がもっとも強い
    private int mSpeakTimeAsTail = 1;
    private boolean mbSpeakTimeAsVolumeControl = false;
    private int mSpeakTimeAsSetVolume = 1;
    private int mTimeFormat = 12;
    private int mShowClockTime = 5;
    private int mShowClockTransparency = 0;
    private int mSpeakCodeInSilentMode = 0;
    private boolean mbSpeakWhileUsingPhone = false;
    private boolean mbSpeakChoudoVoice = true;
    private int mZeroPronunciation = 0;
    private boolean mbVibOnVibMode = true;
    private int mAudioFocus = 0;
    /**
     * -1 marks the setting as unresolved; SettingsChanged replaces it with 0 or 1.
     */
    private int mForegroundService = -1;
    // アプリ設定値読み書きのためのロックオブジェクト
    private Object mParameterLockObject = new Object();
    // 加速度センサー取得のインスタンス
    private AccelerometerSensorListener mAccelerometerSensorListener = null;
    // アプリ設定変更
    private void SettingsChanged(Context context, String strPrefKey) {
        // Each call reads the current value for the one changed key from the private preferences
        // file "VoiceTimeSignal_Pref".
        SharedPreferences VoiceTimeSignalPref
            = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

        // Handles exactly one key per call; a key that matches no branch changes nothing. Keys are
        // compared case-insensitively, and strPrefKey must not be null.
        if(strPrefKey.equalsIgnoreCase("Pref_VoiceTimeSignal")) {
            // Every write to a setting field is made under mParameterLockObject, so code that
            // reads settings on other threads under the same lock sees complete updates.
            synchronized(mParameterLockObject) {
                mbVoiceTimeSignal = VoiceTimeSignalPref.getBoolean("Pref_VoiceTimeSignal", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTimeAtScreenOn")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeAtScreenOn = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTimeByMediaButton")) {
            // The new flag is copied out under the lock, and the register or unregister call runs
            // after the lock is released, so receiver work never happens while holding
            // mParameterLockObject.
            boolean bSpeakTimeByMediaButtonNow = true;
            synchronized(mParameterLockObject) {
                mbSpeakTimeByMediaButton = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeByMediaButton", false);
                bSpeakTimeByMediaButtonNow = mbSpeakTimeByMediaButton;
            }
            if(bSpeakTimeByMediaButtonNow) {
                registerMediaButtonReceiver();
            } else {
                unregisterMediaButtonReceiver();
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTimeByDeviceShake")) {
            boolean bSpeakTimeByDeviceShake = true;
            // This placeholder is always overwritten by the stored field inside the lock.
            int iSpeakTimeDsShakeLevel = 11; // 閾値は20がもっとも強い
            synchronized(mParameterLockObject) {
                mbSpeakTimeByDeviceShake = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
                bSpeakTimeByDeviceShake = mbSpeakTimeByDeviceShake;
                // The shake level used for registration is the value already stored in the field,
                // not one read from preferences here; it is kept up to date by the
                // Pref_SpeakTime_Ds_ShakeLevel branch.
                iSpeakTimeDsShakeLevel = mSpeakTimeDsShakeLevel;
            }
            if(bSpeakTimeByDeviceShake) {
                // Registration uses the mContext field, not the context argument passed to this
                // method.
                RegisterShakeSensors(mContext, iSpeakTimeDsShakeLevel);
            } else {
                UnregisterShakeSensors(mContext);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Tail")) {
            synchronized(mParameterLockObject) {
                mTimeSignalTail = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Tail", 3);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Sound")) {
            synchronized(mParameterLockObject) {
                mTimeSignalSound = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Sound", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SoundCount")) {
            synchronized(mParameterLockObject) {
                mTimeSignalSoundCount = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SoundCount", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SpeakHalfHour")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalSpeakHalfHour = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_SpeakHalfHour", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Specify30minsound")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalSpecify30minSound = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Specify30minsound", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_30minsound")) {
            synchronized(mParameterLockObject) {
                mTimeSignal30minSound = VoiceTimeSignalPref.getInt("Pref_TimeSignal_30minsound", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_30pronunciation")) {
            synchronized(mParameterLockObject) {
                mbTimeSignal30Pronunciation = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_30pronunciation", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_SetVolume")) {
            synchronized(mParameterLockObject) {
                // When no volume has been saved, the default is the music stream's maximum, raised
                // to at least 1. For example, a maximum of 15 gives 15 and a maximum of 0 gives 1.
                // The maximum is looked up even when a saved value exists.
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mTimeSignalSetVolume = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_StopByScreenOnOff")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalStopByScreenOnOff = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_StopByScreenOnOff", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Pre3Sec")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalPre3Sec = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Pre3Sec", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Led")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalLed = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_LedColor")) {
            synchronized(mParameterLockObject) {
                mTimeSignalLedColor = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor", 2);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ScrTurnOn")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalScrTurnOn = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn", false);
            }
        }  else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ShowClock")) {
            synchronized(mParameterLockObject) {
                mTimeSignalShowClock = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_Led30")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalLed_30 = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led30", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_LedColor30")) {
            synchronized(mParameterLockObject) {
                mTimeSignalLedColor_30 = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor30", 6);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ScrTurnOn30")) {
            synchronized(mParameterLockObject) {
                mbTimeSignalScrTurnOn_30 = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn30", false);
            }
        }  else if(strPrefKey.equalsIgnoreCase("Pref_TimeSignal_ShowClock30")) {
            synchronized(mParameterLockObject) {
                mTimeSignalShowClock_30 = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock30", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Tail")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Tail", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_SetVolume")) {
            synchronized(mParameterLockObject) {
                // Same default rule as the time-signal volume: the music stream maximum, never
                // below 1.
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mSpeakTimeSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_ShowClock")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeShowClock = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_ShowClock", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_Tail")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeMbTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Tail", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeMbVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_SetVolume")) {
            synchronized(mParameterLockObject) {
                // Same default rule as the time-signal volume: the music stream maximum, never
                // below 1.
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mSpeakTimeMbSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_ShowClock")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeMbShowClock = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_ShowClock", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_ButtonCode")) {
            synchronized(mParameterLockObject) {
                // Written in hex, but equal to the field's initial value of 106.
                mSpeakTimeMbButtonCode = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_ButtonCode", 0x6A);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_Priority")) {
            // The priority is stored before the receiver is re-registered, so the new registration
            // sees it.
            int iSpeakTimeMbPriority = 1;
            synchronized(mParameterLockObject) {
                iSpeakTimeMbPriority = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Priority", 1);
                mSpeakTimeMbPriority = iSpeakTimeMbPriority;
            }
            // Unregisters before registering again so the receiver picks up the new priority. This
            // runs even when media-button speaking is off, and then it leaves a registration in
            // place.
            unregisterMediaButtonReceiver();
            registerMediaButtonReceiver();
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Mb_HeadsetPlug")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeMbHeadSetPlug = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_HeadsetPlug", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_Tail")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeDsTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_Tail", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeDsVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_SetVolume")) {
            synchronized(mParameterLockObject) {
                // Same default rule as the time-signal volume: the music stream maximum, never
                // below 1.
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mSpeakTimeDsSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_ShowClock")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeDsShowClock = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_ShowClock", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_Ds_ShakeLevel")) {
            // The shake level is clamped to 1..20 before it is stored or passed on, so 0 becomes 1
            // and 25 becomes 20. The value lives in a local variable until it is assigned, so only
            // that assignment needs the lock.
            int iShakeLevel = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_ShakeLevel", 11); // 閾値は20がもっとも強い
            if(iShakeLevel < 1) {
                iShakeLevel = 1;
            } else if(iShakeLevel > 20) {
                iShakeLevel = 20;
            }
            synchronized(mParameterLockObject) {
                mSpeakTimeDsShakeLevel = iShakeLevel;
            }
            // 振動レベルの変更
            mAccelerometerSensorListener.SetShakeLevel(iShakeLevel);
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_Tail")) {
            synchronized(mParameterLockObject) {
                mSpeakTimeAsTail = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_Tail", 1);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_VolumeControl")) {
            synchronized(mParameterLockObject) {
                mbSpeakTimeAsVolumeControl = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_As_VolumeControl", false);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakTime_As_SetVolume")) {
            synchronized(mParameterLockObject) {
                // Same default rule as the time-signal volume: the music stream maximum, never
                // below 1.
                int iDefVolume = VoiceTimeSignalLib.getStreamMaxVolume(context,AudioManager.STREAM_MUSIC);
                if(iDefVolume < 1) {
                    iDefVolume = 1;
                }
                mSpeakTimeAsSetVolume = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_SetVolume", iDefVolume);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_TimeFormat")) {
            synchronized(mParameterLockObject) {
                mTimeFormat = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakCodeInSilentMode")) {
            synchronized(mParameterLockObject) {
                mSpeakCodeInSilentMode = VoiceTimeSignalPref.getInt("Pref_SpeakCodeInSilentMode", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_Vib_On_VibMode")) {
            synchronized(mParameterLockObject) {
                mbVibOnVibMode = VoiceTimeSignalPref.getBoolean("Pref_Vib_On_VibMode", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_SpeakWhileUsingPhone")) {
            synchronized(mParameterLockObject) {
                mbSpeakWhileUsingPhone = VoiceTimeSignalPref.getBoolean("Pref_SpeakWhileUsingPhone", false);
            }
        }  else if(strPrefKey.equalsIgnoreCase("Pref_SpeakChoudoVoice")) {
            synchronized(mParameterLockObject) {
                mbSpeakChoudoVoice = VoiceTimeSignalPref.getBoolean("Pref_SpeakChoudoVoice", true);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_ZeroPronunciation")) {
            synchronized(mParameterLockObject) {
                mZeroPronunciation = VoiceTimeSignalPref.getInt("Pref_ZeroPronunciation", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_ShowClock_Time")) {
            synchronized(mParameterLockObject) {
                mShowClockTime = VoiceTimeSignalPref.getInt("Pref_ShowClock_Time", 5);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_ShowClock_Transparency")) {
            synchronized(mParameterLockObject) {
                mShowClockTransparency = VoiceTimeSignalPref.getInt("Pref_ShowClock_Transparency", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_AudioFocus")) {
            synchronized(mParameterLockObject) {
                mAudioFocus = VoiceTimeSignalPref.getInt("Pref_AudioFocus", 0);
            }
        } else if(strPrefKey.equalsIgnoreCase("Pref_ForegroundService")) {
            synchronized(mParameterLockObject) {
                mForegroundService = VoiceTimeSignalPref.getInt("Pref_ForegroundService", -1);
                // 未設定・不正値の場合はAPIレベルに応じた既定値にする
                if(mForegroundService != 1 && mForegroundService != 0) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mForegroundService = 1;
                    } else {
                        mForegroundService = 0;
                    }
                }
            }

            // Sends a start request to this same service so the new foreground setting takes
            // effect. On a running service, startService delivers another onStartCommand to the
            // existing instance rather than creating a new one.
            Intent serviceIntent = new Intent(getApplicationContext(), VoiceTimeSignalService.class);
            serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", 1);
            serviceIntent.setData(Uri.parse("SCHEME://VOICETIMESIGNAL_SERVICE/" + "NORMAL"));
            startService(serviceIntent);
        }
    }
}
