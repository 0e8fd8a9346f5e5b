package jp.gr.java_conf.matchama.VoiceTimeSignal;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager.WakeLock;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that speaks the time and plays alarm sounds or vibration. Each playback runs on its own
 * worker thread, in one of ten slots chosen by table number.
 */
public class VoiceTimeSignalService extends Service{

    private boolean mbSpeakTimeByMediaButton = false;
    private int mSpeakCodeInSilentMode = 0;
    private boolean mbSpeakWhileUsingPhone = false;
    private int mAudioFocus = 0;

    private boolean mbVoiceTimerTestRunning = false;
    private Object mVoiceTimerTestLockObject = new Object();

    private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;
    private int mRingerMode = AudioManager.RINGER_MODE_NORMAL;
    private Object mParameterLockObject = new Object();

    /**
     * One playback thread per slot (0..9); null means the slot is idle. Each worker sets its own
     * slot back to null as its last step, and callers poll that slot to wait for it.
     */
    private Thread[]  mPlaySoundThread = new Thread[10];
    private Object  mPlaySoundThreadLockObject = new Object();

    /**
     * Per-slot stop request. Once set, the worker in that slot quits before its next clip. It is
     * cleared before a new worker for the slot starts.
     */
    private boolean[] mbSoundStopFlagTable = new boolean[10];
    private Object  mSoundStopFlagObject = new Object();

    private Object mPlayWav_LockObject = new Object();

    /**
     * Negative iPlaySound does nothing. 101..103 vibrate only, below 1301 plays one sound
     * resource, and 1301 and up speaks the current time. Blocks the caller until any earlier
     * playback in the same slot has ended.
     */
    private void PlaySpecifiedSoundProcess(Context context, int iPlaySound, int iPlayCount, boolean bPlaySetVolume, int iPlayVolume, boolean bTestMode, boolean bStopable, int iTableNo, int iStreamType){

        if(iPlaySound >= 0){
            int iSpeakCodeInSilentMode;
            int iPhoneState;
            boolean bSpeakWhileUsingPhone;
            synchronized(mParameterLockObject){
                iSpeakCodeInSilentMode = mSpeakCodeInSilentMode;
                iPhoneState = mPhoneState;
                bSpeakWhileUsingPhone = mbSpeakWhileUsingPhone;
            }
            // While a call is ringing or active, nothing is played unless speaking during phone
            // use is enabled.
            if(iPhoneState == TelephonyManager.CALL_STATE_IDLE || bSpeakWhileUsingPhone ){
                // Out-of-range slots are clamped, so -3 becomes 0 and 12 becomes 9.
                if(iTableNo < 0){
                    iTableNo = 0;
                }else if(iTableNo >= mbSoundStopFlagTable.length){
                    iTableNo = mbSoundStopFlagTable.length - 1;
                }

                //アラームスレッド開始済みか?
                //電話時・消音時にはアラーム開始しない
                Thread PlayingThread;
                synchronized(mPlaySoundThreadLockObject){
                    PlayingThread = mPlaySoundThread[iTableNo];
                }
                // Asks the current worker in this slot to stop, then waits in 100 ms steps until
                // it clears its slot. There is no timeout.
                if(PlayingThread != null){
                    synchronized(mPlaySoundThreadLockObject){
                        mbSoundStopFlagTable[iTableNo] = true;
                    }
                    while(PlayingThread != null){
                        VoiceTimeSignalService.this.ThreadSleep(100);
                        synchronized(mPlaySoundThreadLockObject){
                            PlayingThread = mPlaySoundThread[iTableNo];
                        }
                    }
                }
                // Cleared only after the old worker is gone, so the new worker is not stopped at
                // its first check.
                synchronized(mSoundStopFlagObject){
                    mbSoundStopFlagTable[iTableNo] = false;
                }

                if (iPlaySound >= 101 && iPlaySound <= 103){ //バイブだけアラーム

                    if(bStopable){
                        CreateSoundStopNotification(context, iTableNo);
                    }

                    List<Long> VibList = new ArrayList<Long>();
                    VibList.clear();

                    // Each pattern is two durations in milliseconds: 1200 then 800, 400 or 200.
                    // Any other code leaves the list empty and starts nothing.
                    switch (iPlaySound){
                        case 101:
                            VibList.add(1200L);
                            VibList.add(800L);
                            break;
                        case 102:
                            VibList.add(1200L);
                            VibList.add(400L);
                            break;
                        case 103:
                            VibList.add(1200L);
                            VibList.add(200L);
                            break;
                    }

                    if(VibList.size() > 0){
                        final List<Long> fVibList = new ArrayList<Long>(VibList);
                        final Context fcontext = context;
                        final int fiPlayCount = iPlayCount;
                        final boolean fbSpeakWhileUsingPhone = bSpeakWhileUsingPhone;
                        final boolean fbTestMode = bTestMode;
                        final int fiTableNo = iTableNo;

                        // Waits again, because another caller may have filled the slot after the
                        // earlier wait.
                        synchronized(mPlaySoundThreadLockObject){
                            PlayingThread = mPlaySoundThread[iTableNo];
                        }
                        while(PlayingThread != null){
                            VoiceTimeSignalService.this.ThreadSleep(100);
                            synchronized(mPlaySoundThreadLockObject){
                                PlayingThread = mPlaySoundThread[fiTableNo];
                            }
                        }
                        mPlaySoundThread[fiTableNo] = new Thread(new Runnable(){
                            @Override
                            public void run(){
                                // Prepares a Looper so code on this worker that needs one does not
                                // throw. loop() is never called here.
                                Looper.prepare();

                                WakeLock VibPlayWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-VibPlayWakeLock", false);

                                PlaySoundVibList(fcontext, fVibList, fiPlayCount, fbSpeakWhileUsingPhone, fbTestMode, fiTableNo);
                                fVibList.clear();

                                // Clears the test-running flag so a later test can start.
                                if(fbTestMode){
                                    synchronized(mVoiceTimerTestLockObject){
                                        mbVoiceTimerTestRunning = false;
                                    }
                                }

                                //バイブ停止通知を削除⇒音だけスレッドで停止時に対応
                                RemoveSoundStopNotification(fcontext, fiTableNo);


                                LocalReleaseCPUPowerOn(VibPlayWakeLock);

                                // Releasing the slot comes last, after the notification is removed
                                // and the wake lock released. Waiters treat a null slot as
                                // "finished". interrupt() here only marks the current thread.
                                synchronized(mPlaySoundThreadLockObject){
                                    if(mPlaySoundThread[fiTableNo] != null){
                                        mPlaySoundThread[fiTableNo].interrupt();
                                        mPlaySoundThread[fiTableNo] = null;
                                    }
                                }
                            }
                        });
                        mPlaySoundThread[fiTableNo].start();
                    }
                    VibList.clear();
                }else{
                    AudioManager AudioMan = (AudioManager)context.getSystemService(Service.AUDIO_SERVICE);
                    if(AudioMan == null){
                        if(bTestMode){
                            String strMessage = getResources().getString(R.string.msg_AudioNotSupport);
                            ShowMessage(strMessage, Toast.LENGTH_LONG);

                            synchronized(mVoiceTimerTestLockObject){
                                mbVoiceTimerTestRunning = false;
                            }
                        }
                    }else{
                        // In vibrate mode, speech needs silent-mode code 1 or 3. In silent mode it
                        // needs code 3. Otherwise it returns before any notification or thread is
                        // created.
                        int iSilentMode = AudioMan.getRingerMode();
                        if(iSilentMode == AudioManager.RINGER_MODE_VIBRATE){
                            if((iSpeakCodeInSilentMode != 3 && iSpeakCodeInSilentMode != 1)){
                                if(bTestMode){
                                    String strMessage = getResources().getString(R.string.msg_NoSpeakTimeInVibeMode);
                                    ShowMessage(strMessage, Toast.LENGTH_LONG);

                                    synchronized(mVoiceTimerTestLockObject){
                                        mbVoiceTimerTestRunning = false;
                                    }
                                }
                                return;
                            }
                        }
                        else if(iSilentMode == AudioManager.RINGER_MODE_SILENT){
                            if(iSpeakCodeInSilentMode != 3){
                                if(bTestMode){
                                    String strMessage = getResources().getString(R.string.msg_NoSpeakTimeInSilentMode);
                                    ShowMessage(strMessage, Toast.LENGTH_LONG);

                                    synchronized(mVoiceTimerTestLockObject){
                                        mbVoiceTimerTestRunning = false;
                                    }
                                }
                                return;
                            }
                        }

                        // -1 tells the player to leave the stream volume as it is. A requested
                        // volume above the stream maximum is lowered to it, e.g. 20 with a maximum
                        // of 15 gives 15. It is left unchanged when the maximum is unknown (0 or
                        // less).
                        int iVolume;
                        if(!bPlaySetVolume){
                            iVolume = -1;
                        }
                        else{
                            iVolume = iPlayVolume;
                            int iMax = VoiceTimeSignalLib.getStreamMaxVolume(context, iStreamType);
                            if(iMax > 0){
                                if(iVolume > iMax){
                                    iVolume = iMax;
                                }
                            }
                        }

                        if(bStopable){
                            CreateSoundStopNotification(context, iTableNo);
                        }

                        int iSoundResouce = VoiceTimeSignalLib.getVoiceTimerSoundResource(context, iPlaySound);

                        List<Integer> WavList = new ArrayList<Integer>();
                        WavList.clear();

                        // Codes below 1301 map to one resource. Higher codes build a spoken-time
                        // list from the stored time format (default 12) and zero-pronunciation
                        // preference.
                        if(iPlaySound < 1301){
                            WavList.add(iSoundResouce);
                        }else{
                            SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                            int iTimeFormat = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12);
                            boolean bJapaneseLocale = VoiceTimeSignalLib.isDefaultLocaleJapan();
                            int iZeroPronunciation = VoiceTimeSignalPref.getInt("Pref_ZeroPronunciation", 0);

                            WavList = VoiceTimeSignalLib.CreateNowTimeWavSoundTableForAlarm(iPlaySound, WavList, iTimeFormat, bJapaneseLocale, iZeroPronunciation);
                        }
                        if(WavList.size() > 0){
                            final List<Integer> ftimeWavList = new ArrayList<Integer>(WavList);
                            final Context fcontext = context;
                            final int fiPlayCount = iPlayCount;
                            final boolean fbPlaySetVolume = bPlaySetVolume;
                            final int fiVolume = iVolume;
                            final boolean fbSpeakWhileUsingPhone = bSpeakWhileUsingPhone;
                            final boolean fbTestMode = bTestMode;
                            final int fiSpeakCodeInSilentMode = iSpeakCodeInSilentMode;

                            final int fiTableNo = iTableNo;
                            final int fiStreamType = iStreamType;

                            synchronized(mPlaySoundThreadLockObject){
                                PlayingThread = mPlaySoundThread[iTableNo];
                            }
                            while(PlayingThread != null){
                                VoiceTimeSignalService.this.ThreadSleep(100);
                                synchronized(mPlaySoundThreadLockObject){
                                    PlayingThread = mPlaySoundThread[fiTableNo];
                                }
                            }

                            mPlaySoundThread[fiTableNo] = new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    Looper.prepare();

                                    WakeLock PlaySoundWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-PlaySoundWakeLock", false);

                                    PlaySoundWavList(fcontext, ftimeWavList, fiPlayCount, fbPlaySetVolume, fiVolume, fbSpeakWhileUsingPhone, fbTestMode, fiSpeakCodeInSilentMode, fiTableNo, fiStreamType);
                                    ftimeWavList.clear();

                                    if(fbTestMode){
                                        synchronized(mVoiceTimerTestLockObject){
                                            mbVoiceTimerTestRunning = false;
                                        }
                                    }

                                    RemoveSoundStopNotification(fcontext, fiTableNo);

                                    LocalReleaseCPUPowerOn(PlaySoundWakeLock);

                                    synchronized(mPlaySoundThreadLockObject){
                                        if(mPlaySoundThread[fiTableNo] != null){
                                            mPlaySoundThread[fiTableNo].interrupt();
                                            mPlaySoundThread[fiTableNo] = null;
                                        }
                                    }
                                }
                            });
                            mPlaySoundThread[fiTableNo].start();
                        }
                        WavList.clear();
                    }
                }
            }
        }
    }

    /**
     * The synchronized method handles one media-button request at a time. The CPU wake lock is
     * released on both paths.
     */
    private synchronized void SpeakTheTimeByMediaButtonProcess(Context context){

        //CPUパワーON
        WakeLock MediaButtonWakeLock = this.LocalWakeLockCPUPowerOn(context, "VoiceTimeSignal-MediaButtonWakeLock", false);

        boolean bSpeakTimeByMediaButton;
        synchronized(mParameterLockObject){
            bSpeakTimeByMediaButton = mbSpeakTimeByMediaButton;
        }
        if(!bSpeakTimeByMediaButton){
            LocalReleaseCPUPowerOn(MediaButtonWakeLock);
            return;
        }else{
            // Speaks only when the media-button option is enabled.
            SpeakTheTimeProcess(context, false, 2);
            LocalReleaseCPUPowerOn(MediaButtonWakeLock);
        }
    }

    /**
     * At most one time-speaking worker exists at a time. TimeSpeak polls this field until the
     * previous worker has set it to null.
     */
    private Thread mTimeWavPlayThread = null;
    private Object mTimeWavPlayThreadLockObject = new Object();
    private void TimeSpeak(Context context, int iHour, int iMinute, int iAmPm ,int iTimeFormat,int iSpeakTimeTail, boolean bChangeVol, int iVolume, boolean bJpLocale, boolean bSpeakWhileUsingPhone, int iZeroPronunciation, int iSpeakCodeInSilentMode, int iStreamType){

        // An empty list starts no thread.
        List<Integer> timeWavList = VoiceTimeSignalLib.CreateTimeWavList(iHour,iMinute,iAmPm,iTimeFormat,iSpeakTimeTail,bJpLocale, iZeroPronunciation);

        if(timeWavList.size() > 0){
            Thread TimeWavPlayThread;
            synchronized(mTimeWavPlayThreadLockObject){
                TimeWavPlayThread = mTimeWavPlayThread;
            }
            while(TimeWavPlayThread != null){
                VoiceTimeSignalService.this.ThreadSleep(100);
                synchronized(mTimeWavPlayThreadLockObject){
                    TimeWavPlayThread = mTimeWavPlayThread;
                }
            }
            final List<Integer> ftimeWavList = new ArrayList<Integer>(timeWavList);
            final Context fcontext = context;
            final boolean fbChangeVol = bChangeVol;
            final int fiVolume = iVolume;
            final boolean fbSpeakWhileUsingPhone = bSpeakWhileUsingPhone;
            final int fiSpeakCodeInSilentMode = iSpeakCodeInSilentMode;
            final int fiStreamType = iStreamType;
            mTimeWavPlayThread = new Thread(new Runnable(){
                @Override
                public void run(){
                    Looper.prepare();
                    // Serializes PlayTimeWavList across time-speaking workers. The wake lock is
                    // held only while the list plays.
                    synchronized(mPlayWav_LockObject){
                        WakeLock TimeWavPlayWakeLock = LocalWakeLockCPUPowerOn(fcontext, "VoiceTimeSignal-TimeWavPlayWakeLock", false);
                        PlayTimeWavList(fcontext, ftimeWavList, fbChangeVol,fiVolume, fbSpeakWhileUsingPhone, false, fiSpeakCodeInSilentMode, fiStreamType);
                        ftimeWavList.clear();

                        LocalReleaseCPUPowerOn(TimeWavPlayWakeLock);

                        if(mTimeWavPlayThread != null){
                            mTimeWavPlayThread.interrupt();
                            synchronized(mTimeWavPlayThreadLockObject){
                                mTimeWavPlayThread = null;
                            }
                        }
                    }
                }
            });
            mTimeWavPlayThread.start();
        }
        timeWavList.clear();
    }

    /**
     * Reset to false at the start of each PlaySoundWavList. It is checked before every clip, and
     * once it is true playback ends.
     */
    private boolean mbAudioFocusLose = false;
    /**
     * Plays every resource in WavList, in order, iPlayCount times, with a 500 ms pause after each
     * pass. It blocks its thread until done. It returns at once when iPlayCount is below 1 or the
     * list is empty.
     */
    private void PlaySoundWavList(Context context, List<Integer> WavList, int iPlayCount, boolean bPlaySetVolume, int iPlayVolume, boolean bSpeakWhileUsingPhone, boolean bTestMode, int iSpeakCodeInSilentMode, int iTableNo, int iStreamType) {

        boolean bFocusGained = true;
        Object focusChangeListner = null;
        boolean bNeedChangeBackVol = false;
        if(iPlayCount >= 1){
            final int iSoundNum = WavList.size();
            if(iSoundNum >= 1){
                if(iTableNo < 0){
                    iTableNo = 0;
                }else if(iTableNo >= mbSoundStopFlagTable.length){
                    iTableNo = mbSoundStopFlagTable.length - 1;
                }
                int iAudioFocus;
                synchronized(mParameterLockObject){
                    iAudioFocus = mAudioFocus;
                    mbAudioFocusLose = false;
                }
                // Saved before any change so it can be restored afterwards. A negative value means
                // no restore.
                int iSaveVol = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);
                AudioManager AudioMan =  (AudioManager)context.getSystemService(Service.AUDIO_SERVICE);
                if(AudioMan != null){
                    // Audio focus is requested only on API 8 and up, and only when the focus
                    // setting is non-zero. If the request fails, playback still happens, but the
                    // volume is not changed and focus is not abandoned.
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
                        if(iAudioFocus != 0){
                            focusChangeListner = MakeAudioFocusListener(context);
                            if(!SendRequestAudioFocus(AudioMan, focusChangeListner, iAudioFocus, iStreamType)){
                                bFocusGained = false;
                            }
                        }
                    }
                    if(bPlaySetVolume){
                        if(iPlayVolume >= 0){
                            if(bFocusGained){
                                AudioMan.setStreamVolume(iStreamType, iPlayVolume, 0);
                                bNeedChangeBackVol = true;
                            }
                        }
                    }
                }

                boolean bPhoneOrTestBreak = false;
                List<String> UriStringArray = new ArrayList<String>();
                for(int i=0; i < iSoundNum; i++){
                    int iResId = WavList.get(i).intValue();
                    // Builds an android.resource URI from the raw resource id, e.g.
                    // ".../2131034112".
                    String strResourceId = "android.resource://" + getPackageName() + "/" + Integer.toString(iResId);
                    UriStringArray.add(strResourceId);
                }
                // Only a ringer-mode change during playback can stop it, and it is judged by the
                // same 1/3 rules as at entry. The starting mode was already checked by the caller.
                int iPrevRingerMode;
                synchronized(mParameterLockObject){
                    iPrevRingerMode = mRingerMode;
                }

                MediaPlayer Mp = new MediaPlayer();
                Mp.setAudioStreamType(iStreamType);
                Mp.setLooping(false);
                // Before each clip, playback is abandoned in this order: phone not idle (unless
                // allowed), a ringer-mode change that forbids speech, audio focus lost, a stop
                // request for this slot, or test mode cancelled.
                LOOP_PlayCount : for(int iCounter = 0; iCounter < iPlayCount; iCounter++){
                    LOOP_Number : for(int i=0; i < iSoundNum; i++){
                        int iPhoneState;
                        int iRingerMode;
                        boolean bAudioFocusLose;
                        synchronized(mParameterLockObject){
                            iPhoneState = mPhoneState;
                            iRingerMode = mRingerMode;
                            bAudioFocusLose = mbAudioFocusLose;
                        }
                        if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone){
                            bPhoneOrTestBreak = true;
                            break LOOP_PlayCount;
                        }else{
                            if(iPrevRingerMode != iRingerMode){
                                if(iRingerMode == AudioManager.RINGER_MODE_VIBRATE){
                                    if(iSpeakCodeInSilentMode != 3 && iSpeakCodeInSilentMode != 1){
                                        bPhoneOrTestBreak = true;
                                        break LOOP_PlayCount;
                                    }
                                }
                                else if(iRingerMode == AudioManager.RINGER_MODE_SILENT){
                                    if(iSpeakCodeInSilentMode != 3){
                                        bPhoneOrTestBreak = true;
                                        break LOOP_PlayCount;
                                    }
                                }
                                iPrevRingerMode = iRingerMode;
                            }
                            if(bAudioFocusLose){
                                bPhoneOrTestBreak = true;
                                break LOOP_PlayCount;
                            }else{
                                boolean bSoundStopFlag;
                                synchronized(mSoundStopFlagObject){
                                    bSoundStopFlag = mbSoundStopFlagTable[iTableNo];
                                }
                                if(bSoundStopFlag){
                                    bPhoneOrTestBreak = true;
                                    break LOOP_PlayCount;
                                }else{
                                    if(bTestMode){
                                        boolean bTestRun;
                                        synchronized(mVoiceTimerTestLockObject){
                                            bTestRun = mbVoiceTimerTestRunning;
                                        }
                                        if(!bTestRun){
                                            bPhoneOrTestBreak = true;
                                            break LOOP_PlayCount;
                                        }
                                    }
                                }

                                String strResourceId = UriStringArray.get(i);
                                // The same player is reused. reset() returns it to the idle state
                                // so the next setDataSource is allowed. A clip that fails is
                                // skipped, and the loop moves on.
                                try{
                                    Uri dataUri = Uri.parse(strResourceId);
                                    Mp.setDataSource(context, dataUri);
                                    Mp.prepare();
                                    Mp.seekTo(0);
                                    Mp.start();
                                    // Polls every 10 ms until the clip finishes. An interrupt is
                                    // ignored and does not end the wait.
                                    while(Mp.isPlaying()){
                                        try{
                                            Thread.sleep(10);
                                        }catch(InterruptedException e){
                                            e.printStackTrace();
                                        }
                                    }
                                    Mp.stop();
                                    Mp.reset();
                                }catch(IllegalStateException e){
                                    e.printStackTrace();
                                }catch(IllegalArgumentException e){
                                    e.printStackTrace();
                                }catch(SecurityException e){
                                    e.printStackTrace();
                                }catch(IOException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The 500 ms pause also follows the last pass, before cleanup.
                    if(bPhoneOrTestBreak){
                        break LOOP_PlayCount;
                    }else{
                        try{
                            Thread.sleep(500);
                        }catch(InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                }

                // Released once, after every exit from the play loops.
                Mp.release();


                UriStringArray.clear();

                if(AudioMan != null){
                    // Restore the stream volume changed for playback
                    if (bNeedChangeBackVol && iSaveVol >= 0){
                        try{
                            Thread.sleep(1000);
                        }catch(InterruptedException e){
                            e.printStackTrace();
                        }
                        AudioMan.setStreamVolume(iStreamType, iSaveVol, 0);
                    }
                    // Also reached when no focus was requested. In that case the listener is null.
                    if (bFocusGained){
                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
                            AbandonAudioFocus(AudioMan, focusChangeListner);
                        }
                    }
                }
            }else{
                return;
            }
        }else{
            return;
        }
    }

}
