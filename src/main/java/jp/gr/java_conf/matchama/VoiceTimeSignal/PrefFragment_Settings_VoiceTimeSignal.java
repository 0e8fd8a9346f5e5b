/*
 * Shows and edits the time-signal settings, using preference widgets backed by the
 * "VoiceTimeSignal_Pref" SharedPreferences file. Each change is written back at once with commit,
 * and a package-local EVENT_SETTING_CHANGED broadcast carries the changed key; most sound-related
 * changes also broadcast a stop of any running sound test. The call order matters: onCreate loads
 * the XML, keeps the activity as mContext, registers the receiver and builds the wait dialog, and
 * only then can onCreateView run CreatePreferenceProc, which needs all of these. Sound choices go
 * through Activity_SoundSelect and come back through the result launcher, with selection code 1
 * for the hourly sound and 4 for the half-hour sound. Items that depend on those codes and on the
 * half-hour switches are created in code, then deleted and rebuilt in two categories, where mode 0
 * selects the hourly keys and mode 1 the half-hour keys.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Calendar;

public class PrefFragment_Settings_VoiceTimeSignal extends PreferenceFragmentCompat
{
    /**
     * Holds the hosting activity from onCreate onward, and is null before it. Listeners,
     * broadcasts and the toast handler all use it, so none of them may run before onCreate.
     */
    private Context mContext = null;

    /**
     * Holds the most recent toast so that the handler can cancel it before showing the next one,
     * letting a new message replace a visible one at once.
     */
    private android.widget.Toast mSettingsToast = null;
    /**
     * Holds the toast duration passed to SettingsShowMessage. It is read only when the handler
     * runs, so every queued message uses the last value stored.
     */
    private int miSettingsToastLength = 0;

    // TimeSignal関係パラメータ
    private int mSelectedSoundCode = -1;
    /**
     * These hourly fields mirror the stored values and are overwritten in CreatePreferenceProc.
     * The rebuild methods read them, so each listener must update its field before any rebuild for
     * the widget to show the new state.
     */
    private int mVoiceTimeSignalTail = 3;
    private boolean mbSpeakChoudoVoice = true;
    private int mTimeSignalSoundCount = 1;
    private boolean mbVoiceTimeSignalPre3Sec = false;
    private boolean mbVoiceTimeSignalLed = true;
    /**
     * The default colour value 2 matches the default entry given to the hourly LED colour list.
     */
    private int mVoiceTimeSignalLedColor = 2;
    private boolean mbVoiceTimeSignalScrTurnOn = false;
    private int mVoiceTimeSignalShowClock = 1;

    // TimeSignal関係パラメータ（３０分）
    private boolean mbTimeSignalSpeakHalfHour = false;
    /**
     * -1 is replaced on load by the stored value or 1. Together with
     * mbTimeSignalSpecify30minSound, it decides whether the half-hour pronunciation checkbox
     * exists.
     */
    private int mSelectedSoundCode_30 = -1;
    private boolean mbTimeSignalSpecify30minSound = false;
    private boolean mb30Pronunciation = false;
    private boolean mbVoiceTimeSignalLed_30 = true;
    /**
     * The default colour value 6 matches the default entry given to the half-hour LED colour list.
     */
    private int mVoiceTimeSignalLedColor_30 = 6;
    private boolean mbVoiceTimeSignalScrTurnOn_30 = false;
    private int mVoiceTimeSignalShowClock_30 = 1;

    /**
     * Only the value 1 changes behaviour: it selects the TTS labels for the tail list and, outside
     * a Japanese default locale, keeps the Choudo and half-hour pronunciation checkboxes enabled.
     */
    private int mVoiceEngine = 0;

    // パラメータを変更する場合に確保するオブジェクト
    private Object mParameterLockObject = new Object();

    // 待機ダイアログ
    private ProgressFragment mWaitProgressDialog = null;

    // 待機ダイアログを消すブロードキャスト受信インスタンス
    private BroadcastReceiver SettingsEventReceiver = new BroadcastReceiver()
    {
        // Registered for this single action in onCreate. It runs when onCreateView, or anything
        // else in the package, broadcasts the finish action, and it hides the spinner shown by
        // StartSoundSelectActivity.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strAction = intent.getAction();

            // The constant is on the left, so an intent with a null action gives false instead of
            // throwing.
            if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(strAction) == true)
            {
                // 待機ダイアログが表示されている場合は消す．
                // 表示されていないときは特に何もしない
                VoiceTimeSignalLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };

    // 音種選択アクティビティ画面からの結果を受け取るランチャー
    ActivityResultLauncher<Intent> LauncherSoundSelectActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
            {
                // Receives what Activity_SoundSelect returns. A cancelled result or one without
                // data changes nothing, so the stored code, the summary and the layout all stay as
                // they were.
                @Override
                public void onActivityResult(ActivityResult ActivityResult)
                {
                    // Any result code other than RESULT_OK, including a cancel, skips the whole
                    // update.
                    if (ActivityResult.getResultCode() == android.app.Activity.RESULT_OK)
                    {
                        android.content.Intent intent = ActivityResult.getData();

                        if (intent != null)
                        {
                            // 時報の音種選択ボタンが押されたのか，３０分の音種選択ボタンが押されたのか
                            int iSelectionCode = intent.getIntExtra("PARAM_SOUNDSELECTION_CODE", 1);
                            // 選択された音種のデータ
                            int iSelectedSoundCode = intent.getIntExtra("PARAM_SELECTEDSOUND_CODE", -1);

                            // This is the same file that CreatePreferenceProc reads, so the value
                            // written here is the one loaded the next time the view is built.
                            android.content.SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                            // The entry and value arrays are parallel. The summary is the entry at
                            // the index whose value parses to the chosen code, for example code 2
                            // with values {"0","1","2"} shows entries[2].
                            String[] strAryEntryList = getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
                            String[] strAryValueList = getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);
                            // If no value matches, for example for the default code -1 when no
                            // sound code came back, the summary stays empty.
                            String strSummary = "";

                            // The code 1 is the one the hourly sound item passes to
                            // StartSoundSelectActivity, and the activity sends it back. Any code
                            // other than 1 or 4 is ignored.
                            if (iSelectionCode == 1)
                            {
                                // The field is set before the rebuild calls below because both
                                // rebuild methods read mSelectedSoundCode to choose their layout.
                                mSelectedSoundCode = iSelectedSoundCode;

                                for (int ii = 0; ii < strAryValueList.length; ii++)
                                {
                                    // Each value string must parse as an integer, or
                                    // Integer.parseInt throws NumberFormatException here.
                                    if (Integer.parseInt(strAryValueList[ii]) == mSelectedSoundCode)
                                    {
                                        strSummary = strAryEntryList[ii];
                                        break;
                                    }
                                }

                                ((androidx.preference.PreferenceScreen) findPreference("pref_VoiceTimeSignal_Sound")).setSummary(strSummary);

                                // 値が変更されたのでPrefに変更後の値を保存する
                                pref.edit().putInt("Pref_TimeSignal_Sound", mSelectedSoundCode).commit();

                                // 値が変更されたことを通知
                                SendSettingChangeEvent(mContext, "Pref_TimeSignal_Sound");

                                // 音種テストを停止する
                                SendStopTimeSignalSoundTest();

                                // 現在選択されている音種によって表示するPreferenceを変える
                                ChangeTimeSignalPreferenceDisplay(mContext);
                                // When mbTimeSignalSpecify30minSound is false, the half-hour
                                // rebuild tests mSelectedSoundCode, so a change of the hourly
                                // sound alone can add or remove the half-hour pronunciation
                                // checkbox.
                                ChangeTimeSignal30MinPreferenceDisplay(mContext); //「30＊＊」の方の発声の有無が変更になる場合があるので変更しないといけない。
                            }
                            else if (iSelectionCode == 4)
                            {
                                // Only the half-hour category is rebuilt in this branch, because
                                // the hourly layout depends on mSelectedSoundCode alone and not on
                                // the half-hour code.
                                mSelectedSoundCode_30 = iSelectedSoundCode;

                                for (int ii = 0; ii < strAryValueList.length; ii++)
                                {
                                    // The lookup is the same parallel-array search as in the
                                    // hourly branch, here keyed by the half-hour code.
                                    if (Integer.parseInt(strAryValueList[ii]) == mSelectedSoundCode_30)
                                    {
                                        strSummary = strAryEntryList[ii];
                                        break;
                                    }
                                }

                                ((androidx.preference.PreferenceScreen) findPreference("pref_VoiceTimeSignal_30minSound")).setSummary(strSummary);

                                // 値が変更されたのでPrefに変更後の値を保存する
                                pref.edit().putInt("Pref_TimeSignal_30minsound", mSelectedSoundCode_30).commit();

                                // 値が変更されたことを通知
                                SendSettingChangeEvent(mContext, "Pref_TimeSignal_30minsound");

                                // 音種テストを停止する
                                SendStopTimeSignalSoundTest();

                                // 現在選択されている音種によって表示するPreferenceを変える
                                ChangeTimeSignal30MinPreferenceDisplay(mContext); //「30発声」のCheckBoxの有無が変わる場合がある
                            }
                        }
                    }
                }
            }
    );

    // 処理完了後にトースト表示するためのハンドラ
    private final Handler SettingsToastMsghandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
    {
        // Runs on the main looper, so the toast is created on the UI thread even if
        // SettingsShowMessage is called from elsewhere. Returning true marks every message as
        // handled.
        @Override
        public boolean handleMessage(Message msg)
        {
            // When the screen is off, the message is dropped and not kept for later.
            if (msg != null)
            {
                // 画面が点灯していないときは表示しない
                if (VoiceTimeSignalLib.IsScreenOn(mContext) == false)
                    return true;

                // Cancelling the previous toast first keeps quick messages from piling up one
                // behind another.
                if (mSettingsToast != null)
                    mSettingsToast.cancel();

                if (msg.getData() != null)
                {
                    // The key "errormsg" must match the one SettingsShowMessage puts into the
                    // bundle.
                    String strMessage = msg.getData().getString("errormsg");

                    // The duration is read from the field at handling time, not from the message
                    // itself.
                    mSettingsToast = android.widget.Toast.makeText(mContext, strMessage, miSettingsToastLength);
                    mSettingsToast.show();
                }
            }

            return true;
        }
    });

    /**
     * Left empty because onCreate adds the XML itself with addPreferencesFromResource after
     * super.onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }

    /**
     * Routes the two volume keys to the seek-bar dialog from CustomDialogLib. When that call
     * reports true, the default dialog is skipped; any other key, such as a list preference, falls
     * through to the superclass.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        String[] strAryPrefKeyList =
                {
                        "pref_VoiceTimeSignal_SetVolume"
                        , "pref_VoiceTimeSignal_EarphoneSetVolume"
                };

        if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), strAryPrefKeyList))
            return;

        super.onDisplayPreferenceDialog(preference);
    }

    /**
     * The order matters. super.onCreate sets up the preference manager, the XML must be loaded
     * before any findPreference, and mContext must be set before the receiver is registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_voicetimesignal);

        // The activity is kept as the context for the lifetime of the fragment, and onDestroy
        // unregisters through it.
        mContext = getActivity();

        // ブロードキャスト受信設定
        android.content.IntentFilter filter = new android.content.IntentFilter();
        // Only the spinner-finish action is listened for. Setting-change and sound-test broadcasts
        // are sent from here but handled elsewhere.
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        VoiceTimeSignalLib.MyRegisterReceiver(mContext, SettingsEventReceiver, filter);

        // 待機ダイアログ作成（ダイアログ自身はshowが呼び出されるまで表示されない）
        mWaitProgressDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);
    }

    /**
     * The receiver is unregistered through the same mContext used to register it in onCreate,
     * before super.onDestroy tears down the fragment.
     */
    @Override
    public void onDestroy()
    {
        // ブロードキャスト受信解除
        mContext.unregisterReceiver(SettingsEventReceiver);

        super.onDestroy();
    }

    /**
     * While the wait dialog is still showing, the library wait runs before super.onPause.
     */
    @Override
    public void onPause()
    {
        // 待機ダイアログ表示中であればしばらく待つ．
        if ((mWaitProgressDialog != null) && mWaitProgressDialog.isShowing() == true)
        {
            VoiceTimeSignalLib.WaitForAWhileForWaitDialog();
        }

        super.onPause();
    }

    /**
     * CreatePreferenceProc runs each time the view is created. It deletes dynamic items before
     * re-adding them, so repeated calls do not duplicate them.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        // This must run before the finish broadcast so that the spinner stays up until the
        // preferences are built.
        CreatePreferenceProc(mContext);

        // 待機ダイアログを終了させる．
        SendFinishWaitSpinnerIntent();

        // The view is created by the superclass from the preference tree that was filled in just
        // above.
        return(super.onCreateView(inflater, container, savedInstanceState));
    }

    /**
     * Preference画面生成
     *
     * @param fcontext 問い合わせもとの画面コンテキスト
     */
    private void CreatePreferenceProc(final Context fcontext)
    {
        // Prefファイルからパラメータ取得
        android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);
        // A missing key gives 0 for the hourly sound and 1 for the half-hour sound, which differ
        // from the -1 field initialisers. The other defaults match their fields.
        mSelectedSoundCode = pref.getInt("Pref_TimeSignal_Sound", 0);
        mVoiceTimeSignalTail = pref.getInt("Pref_TimeSignal_Tail", 3);
        mbSpeakChoudoVoice = pref.getBoolean("Pref_SpeakChoudoVoice", true);
        mTimeSignalSoundCount = pref.getInt("Pref_TimeSignal_SoundCount", 1);
        mbVoiceTimeSignalPre3Sec = pref.getBoolean("Pref_TimeSignal_Pre3Sec", false);
        mbVoiceTimeSignalLed = pref.getBoolean("Pref_TimeSignal_Led", true);
        mVoiceTimeSignalLedColor = pref.getInt("Pref_TimeSignal_LedColor", 2);
        mbVoiceTimeSignalScrTurnOn = pref.getBoolean("Pref_TimeSignal_ScrTurnOn", false);
        mVoiceTimeSignalShowClock = pref.getInt("Pref_TimeSignal_ShowClock", 1);
        mbTimeSignalSpeakHalfHour = pref.getBoolean("Pref_TimeSignal_SpeakHalfHour", false);
        mbTimeSignalSpecify30minSound = pref.getBoolean("Pref_TimeSignal_Specify30minsound", false);
        mSelectedSoundCode_30 = pref.getInt("Pref_TimeSignal_30minsound", 1);
        mb30Pronunciation = pref.getBoolean("Pref_TimeSignal_30pronunciation", false);
        mbVoiceTimeSignalLed_30 = pref.getBoolean("Pref_TimeSignal_Led30", true);
        mVoiceTimeSignalLedColor_30 = pref.getInt("Pref_TimeSignal_LedColor30", 6);
        mbVoiceTimeSignalScrTurnOn_30 = pref.getBoolean("Pref_TimeSignal_ScrTurnOn30", false);
        mVoiceTimeSignalShowClock_30 = pref.getInt("Pref_TimeSignal_ShowClock30", 1);

        // VolumeControl, StopByScreenOnOff and ShowNotification are kept in locals only: they set
        // the initial checkbox state, and their listeners write straight to the file.
        boolean bVolumeControl = pref.getBoolean("Pref_TimeSignal_VolumeControl", false);

        // 最大音量は最小１とする。
        int iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(fcontext, android.media.AudioManager.STREAM_MUSIC);
        // The floor of 1 keeps the default volume at least 1. For example, a reported maximum of 0
        // gives a default of 1, and a stored value of 7 is then clamped to 1.
        if(iMaxVolume < 1)
            iMaxVolume = 1;

        // The stored volume falls back to the clamped maximum when the key is missing.
        int iVolume = pref.getInt("Pref_TimeSignal_SetVolume", iMaxVolume);

        // 保存値が最大音量を超えていれば最大音量に合わせる
        if(iMaxVolume > 0)
        {
            // A stored value above the current maximum is reduced, for example 20 becomes 15 when
            // the maximum is 15. A value below the maximum, even a negative one, is left
            // unchanged.
            if(iVolume > iMaxVolume)
                iVolume = iMaxVolume;
        }

        boolean bStopByScreenOnOff = pref.getBoolean("Pref_TimeSignal_StopByScreenOnOff", false);
        boolean bShowNotification = pref.getBoolean("Pref_TimeSignal_ShowNotification", false);

        // mVoiceEngine must be read before ChangeAllPreferenceDisplay at the end of this method,
        // which uses it for the tail labels and the enabled states.
        mVoiceEngine = pref.getInt("Pref_VoiceEngine", 0);

        // 音種（時報の音種選択部分）
        final int iCurrentSoundCode = mSelectedSoundCode;

        // This screen item only acts as a button. Its summary is the only place the chosen hourly
        // sound is shown.
        androidx.preference.PreferenceScreen VoiceTimeSignalSoundScreen = findPreference("pref_VoiceTimeSignal_Sound");
        String[] strAryEntryList = fcontext.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
        String[] strAryValueList = fcontext.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);
        String strSummary = "";

        // This is the same parallel-array lookup as in the launcher, run once at build time with
        // the loaded code.
        for (int ii = 0; ii < strAryValueList.length; ii++)
        	if (Integer.parseInt(strAryValueList[ii]) == iCurrentSoundCode)
            {
            	strSummary = strAryEntryList[ii];
                break;
            }

        VoiceTimeSignalSoundScreen.setSummary(strSummary);

        // Pref項目：選択する処理
        VoiceTimeSignalSoundScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            // The click passes the live field mSelectedSoundCode rather than the captured
            // iCurrentSoundCode, so after a selection the activity opens on the latest choice.
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Selection code 1 sends the result to the hourly branch of the launcher callback.
                StartSoundSelectActivity(mContext, 1, mSelectedSoundCode);

                return true;
            }
        });

        // 発声する？音種（３０分）
        androidx.preference.CheckBoxPreference CheckPref_30 = (androidx.preference.CheckBoxPreference) findPreference("pref_VoiceTimeSignal_SpeakHalfHour");

        // The checked state is set from the loaded value before the listener is attached, so
        // loading it does not send a change event.
        CheckPref_30.setChecked(mbTimeSignalSpeakHalfHour);

        // Pref項目：選択する処理
        CheckPref_30.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            // Each listener returns true so that the widget accepts the value. Here the field is
            // set before the half-hour rebuild because that rebuild returns early while
            // mbTimeSignalSpeakHalfHour is false, which removes all half-hour items.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                // A CheckBoxPreference delivers its new state as a Boolean, so the cast cannot
                // fail here.
                boolean bParam = (Boolean) newValue;

                // メンバ変数にセット
                mbTimeSignalSpeakHalfHour = bParam;

                // 値が変更されたのでPrefに変更後の値を保存する
                pref.edit().putBoolean("Pref_TimeSignal_SpeakHalfHour", bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_SpeakHalfHour");

                // 音種テストを停止する
                SendStopTimeSignalSoundTest();

                // 現在設定されているパラメータにより表示するPreferenceを変える
                ChangeTimeSignal30MinPreferenceDisplay(mContext);

                return true;
            }
        });

        // 音種（３０分）
        CheckPref_30 = (androidx.preference.CheckBoxPreference) findPreference("pref_VoiceTimeSignal_Specify30minSound");

        // When this flag is set, the half-hour sound code decides whether the pronunciation
        // checkbox appears; when it is clear, the hourly code decides.
        CheckPref_30.setChecked(mbTimeSignalSpecify30minSound);

        // Pref項目：選択する処理
        CheckPref_30.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            // The flag is set before the rebuild because ChangeTimeSignal30MinPreferenceDisplay
            // branches on it.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                boolean bParam = (Boolean) newValue;

                // メンバ変数にセット
                mbTimeSignalSpecify30minSound = bParam;

                // 値が変更されたのでPrefに変更後の値を保存する
                pref.edit().putBoolean("Pref_TimeSignal_Specify30minsound", bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_Specify30minsound");

                // 音種テストを停止する
                SendStopTimeSignalSoundTest();

                // 現在設定されているパラメータにより表示するPreferenceを変える
                ChangeTimeSignal30MinPreferenceDisplay(mContext); //「30＊＊」の「30発声」の方のCheckBoxの有無が変化する

                return true;
            }
        });

        // Pref項目：選択する処理
        final int iCurrentSoundCode_30 = mSelectedSoundCode_30;

        // This is the half-hour sound item, filled the same way as the hourly one but keyed by
        // mSelectedSoundCode_30.
        androidx.preference.PreferenceScreen VoiceTimeSignalPref = findPreference("pref_VoiceTimeSignal_30minSound");
        strAryEntryList = fcontext.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
        strAryValueList = fcontext.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);
        strSummary = "";

        for (int ii = 0; ii < strAryValueList.length; ii++)
            if (Integer.parseInt(strAryValueList[ii]) == iCurrentSoundCode_30)
            {
                strSummary = strAryEntryList[ii];
                break;
            }

        VoiceTimeSignalPref.setSummary(strSummary);

        // Clicking passes selection code 4, which sends the result to the half-hour branch of the
        // launcher callback.
        VoiceTimeSignalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The current half-hour code is passed so that the selection activity can start
                // from it.
                StartSoundSelectActivity(mContext, 4, mSelectedSoundCode_30);

                return true;
            }
        });

        // 音量調節するかどうか
        androidx.preference.CheckBoxPreference CheckPref = (androidx.preference.CheckBoxPreference) findPreference("pref_VoiceTimeSignal_VolumeControl");

        // The box is checked from the value read at load time. The listener below saves the change
        // without keeping a field.
        CheckPref.setChecked(bVolumeControl);

        // Pref項目：選択する処理
        CheckPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                boolean bParam = (Boolean) newValue;
                // The change is committed before the broadcast so that a receiver reading the file
                // sees the new value.
                pref.edit().putBoolean("Pref_TimeSignal_VolumeControl", bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_VolumeControl");

                // 音種テストを停止する
                SendStopTimeSignalSoundTest();

                return true;
            }
        });

        // 設定音量
        SeekBarDialogPreference VolumePref = findPreference("pref_VoiceTimeSignal_SetVolume");

        // 最大音量が取得できなければ無効にする
        int iCurrentMax = VoiceTimeSignalLib.getStreamMaxVolume(fcontext, android.media.AudioManager.STREAM_MUSIC);

        // A maximum of 0 or less disables the seek bar. Otherwise its upper bound is the maximum
        // just queried, which may differ from the iMaxVolume read earlier.
        if(iCurrentMax <= 0)
            VolumePref.setEnabled(false);
        else
            VolumePref.setMax(iCurrentMax);

        // The summary shows the clamped volume as a bare number and is updated by the listener on
        // each change.
        VolumePref.setSummary(Integer.toString(iVolume));

        VolumePref.setPersistent(true);
        // The clamped iVolume is handed to the seek bar as its starting value.
        VolumePref.setDefault(iVolume);

        // Pref項目：選択する処理
        VolumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            // The seek bar reports an Integer. The summary, the stored key
            // "Pref_TimeSignal_SetVolume", the broadcast and the sound-test stop all follow from
            // each change.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                int iParam = (Integer) newValue;
                preference.setSummary(Integer.toString(iParam));

                pref.edit().putInt("Pref_TimeSignal_SetVolume", iParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_SetVolume");

                // 音種テストを停止する
                SendStopTimeSignalSoundTest();

                return true;
            }
        });

        // 画面ＯＮＯＦＦで中断するかどうか
        CheckPref = (androidx.preference.CheckBoxPreference) findPreference("pref_VoiceTimeSignal_StopByScreenOnOff");

        // The box starts in the loaded state of the screen on/off stop option.
        CheckPref.setChecked(bStopByScreenOnOff);

        // Pref項目：選択する処理
        CheckPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            // The change is saved and announced, and any running sound test is stopped.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                boolean bParam = (Boolean) newValue;
                pref.edit().putBoolean("Pref_TimeSignal_StopByScreenOnOff", bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_StopByScreenOnOff");
                // 音種テストを停止する
                SendStopTimeSignalSoundTest();

                return true;
            }
        });

        // 通知を表示するかどうか
        CheckPref = (androidx.preference.CheckBoxPreference) findPreference("pref_VoiceTimeSignal_ShowNotification");

        // The box starts in the loaded state of the notification option.
        CheckPref.setChecked(bShowNotification);

        // Pref項目：選択する処理
        CheckPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            // Unlike the sound options, this change only saves and broadcasts; it sends no
            // sound-test stop.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                boolean bParam = (Boolean) newValue;
                pref.edit().putBoolean("Pref_TimeSignal_ShowNotification", bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_ShowNotification");

                return true;
            }
        });

        //--------------------------------------------
        // 音種テストボタンのイベント処理登録
        //--------------------------------------------
        androidx.preference.PreferenceScreen PreferenceBtn = findPreference("Pref_VoiceTimeSignal_SoundTest");

        // Pref項目：押された場合の処理
        PreferenceBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            // The mode becomes 16 only when half-hour speech is on and the minute is 0 to 29;
            // otherwise it stays 3. For example, 10:15 with half-hour on gives 16, while 10:45, or
            // 10:15 with half-hour off, gives 3.
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // 押されたことを他に通知（３０分の発声ありで現在が０～２９分ならモードを切り替える）
                int iMode = 3;

                if(mbTimeSignalSpeakHalfHour)
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // The minute comes from the default time zone of the Calendar instance.
                    int iminute = calendar.get(Calendar.MINUTE);

                    if((iminute >= 0) && (iminute < 30))
                        iMode = 16;
                }

                // The mode travels in the broadcast as PARAM_SOUNDTEST_MODE.
                SendStartTimeSignalSoundTest(iMode);

                return true;
            }
        });

        //--------------------------------------------
        // 各Preferenceの表示／非表示・有効／無効切り替え
        //--------------------------------------------
        ChangeAllPreferenceDisplay(mContext);
    }

    /**
     * 時報・３０分関係のPreferenceを全て切り替える
     */
    private void ChangeAllPreferenceDisplay(android.content.Context fcontext)
    {
        // The hourly items are rebuilt before the half-hour items, and each rebuild ends by
        // re-applying the locale and engine enabled states.
        ChangeTimeSignalPreferenceDisplay(fcontext);
        ChangeTimeSignal30MinPreferenceDisplay(fcontext);
    }

    /**
     * 時報の所有しているPreferenceを全て切り替える
     */
    private void ChangeTimeSignalPreferenceDisplay(android.content.Context fcontext)
    {
        // まずは今の時報関係の表示を全て削除する
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal", "pref_Settings_TimeSignal_Tail");
        // All eight hourly dynamic keys are removed first, whether or not they exist. A switch
        // between code 0 and other codes then leaves no items from the old layout, and a repeat
        // call adds no duplicates.
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal", "pref_Settings_TimeSignal_Choudo");
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal", "pref_Settings_TimeSignal_Count");
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal", "Pref_Settings_TimeSignal_LedLight");
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal", "Pref_Settings_TimeSignal_LedColor");
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal", "Pref_Settings_TimeSignal_ScrTurnOn");
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal", "Pref_Settings_TimeSignal_ShowClock");
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal", "Pref_Settings_TimeSignal_Pre3Sec");

        // 現在設定されている音種に従って再構築する
        if(mSelectedSoundCode == 0) // 音種コード0の場合は報知継続時間と「ちょうど」発声
        {
            // Sound code 0 gets the tail list and the Choudo checkbox and no count list. Any other
            // code gets only the count list.
            CreateTimeSignalTailPref(mContext);
            CreateTimeSignalChoudoPref(mContext);
        } else // それ以外の場合は音が鳴る回数
        {
            // The count list replaces the tail and Choudo items for every non-zero code.
            CreateTimeSignalSoundCountPref(mContext);
        }

        // Mode 0 makes each shared builder use the hourly keys, fields and category. The Pre3Sec
        // item is built only here, never in the half-hour rebuild.
        CreateTimeSignalPre3SecPref(mContext, 0);
        // LedLight is created before LedColor because the colour list declares a dependency on the
        // LED checkbox of the same mode.
        CreateTimeSignalLedLightPref(mContext, 0);
        CreateTimeSignalLedColorPref(mContext, 0);
        CreateTimeSignalScrTurnOnPref(mContext, 0);
        CreateTimeSignalShowClockPref(mContext, 0);
        // New Choudo and half-hour pronunciation checkboxes start out enabled, so each rebuild
        // re-applies the engine and locale state.
        ChangeDependVoiceEngineAndLocaleControlEnabled(fcontext);
    }

    /**
     * ３０分の所有しているPreferenceを全て切り替える
     */
    private void ChangeTimeSignal30MinPreferenceDisplay(android.content.Context fcontext)
    {
        // まずは今の３０分関係の表示を全て削除する
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal_30Sound", "pref_Settings_TimeSignal_30Pronunc");
        // Only these five half-hour keys are dynamic, so removing them resets the category to its
        // XML-defined items.
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal_30Sound", "Pref_Settings_TimeSignal_LedLight30");
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal_30Sound", "Pref_Settings_TimeSignal_LedColor30");
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal_30Sound", "Pref_Settings_TimeSignal_ScrTurnOn30");
        DeletePrefFromCategory(fcontext, "pref_Category_VoiceTimeSignal_30Sound", "Pref_Settings_TimeSignal_ShowClock30");

        // 30分の発声をするようになっていなければ何もしない
        if (mbTimeSignalSpeakHalfHour == false)
            return;

        // For example, with the flag off and hourly code 0, the pronunciation checkbox appears
        // whatever the half-hour code is. With the flag on, only half-hour code 0 shows it.
        if (mbTimeSignalSpecify30minSound)
        {
            // 現在設定されている３０分の音種に従って再構築する
            if (mSelectedSoundCode_30 == 0)
                CreateTimeSignal30PronunciationPref(mContext);
        }
        else
        {
            // 現在設定されている時報の音種に従って再構築する
            if (mSelectedSoundCode == 0)
                CreateTimeSignal30PronunciationPref(mContext);
        }

        // 通常モードとの共通のPrefを作り直す
        CreateTimeSignalLedLightPref(mContext, 1);
        // Mode 1 makes the shared builders use the 30-suffixed keys, the half-hour fields and the
        // half-hour category. As in the hourly rebuild, the LED checkbox is added before the
        // colour list that depends on it.
        CreateTimeSignalLedColorPref(mContext, 1);
        CreateTimeSignalScrTurnOnPref(mContext, 1);
        CreateTimeSignalShowClockPref(mContext, 1);
        ChangeDependVoiceEngineAndLocaleControlEnabled(fcontext);
    }

    /**
     * 音声エンジンとロケールに応じてPreferenceの有効／無効を切り替える
     */
    private void ChangeDependVoiceEngineAndLocaleControlEnabled(android.content.Context fcontext)
    {
        // These lookups return null when the dynamic item is not in the tree, for example no
        // Choudo item while the hourly code is non-zero, hence the checks below.
        androidx.preference.CheckBoxPreference ChoudoPref = (androidx.preference.CheckBoxPreference) findPreference("pref_Settings_TimeSignal_Choudo");
        androidx.preference.CheckBoxPreference SpeakHalfHourPref = (androidx.preference.CheckBoxPreference) findPreference("pref_Settings_TimeSignal_30Pronunc");
        androidx.preference.ListPreference obj = (androidx.preference.ListPreference) findPreference("pref_Settings_OtherSettings_ZeroPronuncication");
        int iVoiceEngine;

        // In a Japanese default locale all three items are enabled whatever the engine. Otherwise
        // the zero-pronunciation list is disabled, and the other two are enabled only for engine
        // 1; for example, a non-Japanese locale with engine 0 disables both checkboxes.
        if(VoiceTimeSignalLib.isDefaultLocaleJapan())
        {
            if(ChoudoPref != null)
                ChoudoPref.setEnabled(true);

            if(SpeakHalfHourPref != null)
                SpeakHalfHourPref.setEnabled(true);

            if(obj != null)
                obj.setEnabled(true);
        }
        else
        {
            if(obj != null)
                obj.setEnabled(false);

            // mVoiceEngine is copied under mParameterLockObject, and the copy is what gets tested.
            synchronized (mParameterLockObject)
            {
                iVoiceEngine = mVoiceEngine;
            }

            if(iVoiceEngine == 1)
            {
                if(ChoudoPref != null)
                    ChoudoPref.setEnabled(true);

                if(SpeakHalfHourPref != null)
                    SpeakHalfHourPref.setEnabled(true);
            }
            else
            {
                if(ChoudoPref != null)
                    ChoudoPref.setEnabled(false);

                if(SpeakHalfHourPref != null)
                    SpeakHalfHourPref.setEnabled(false);
            }
        }
    }

    /**
     * 指定されたカテゴリから指定された項目を削除する。
     */
    private boolean DeletePrefFromCategory(android.content.Context fcontext, String strPrefCategoryKey, String strPrefKey)
    {
        // The category is looked up from the fragment root, and the item within that category
        // only, so a key with the same name elsewhere is not touched.
        PreferenceCategory pref_category = (PreferenceCategory) findPreference(strPrefCategoryKey);

        // A missing category gives false and no change.
        if(pref_category == null)
            return false;

        Preference pref = pref_category.findPreference(strPrefKey);

        // The result is what removePreference reports. An item that is absent gives false, and
        // callers ignore the result.
        if(pref != null)
            return pref_category.removePreference(pref);

        return false;
    }


    /**
     * Ｐｒｅｆｅｒｅｎｃｅに「報知継続時間」のリストを追加する
     */
    private void CreateTimeSignalTailPref(final android.content.Context fcontext)
    {
        // The list is added before the lookup just below, so findPreference finds the new object.
        // If the category is missing the list is never added, the lookup gives null and the method
        // returns.
        CreateDynamicTimeSignalTailListPreference(fcontext);

        final int iCurrentVoiceTimeSignalTail = mVoiceTimeSignalTail;

        androidx.preference.ListPreference obj = (androidx.preference.ListPreference) findPreference("pref_Settings_TimeSignal_Tail");

        if(obj == null)
            return; // ないはず

        // The summary comes from the value captured at build time. The listener later refreshes it
        // with the chosen value.
        ShowTimeSignalTailSummary(iCurrentVoiceTimeSignalTail);

        obj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // List values are strings, so a value that does not parse as an integer throws
                // here before anything is saved.
                int iParam = Integer.parseInt((String)newValue);

                // The field is updated so that a later rebuild, which creates a fresh list, shows
                // this choice.
                mVoiceTimeSignalTail = iParam;

                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                ShowTimeSignalTailSummary(iParam);

                // 値が変更されたのでPrefに変更後の値を保存する　（取り込み元のリストの値はテキストなのでこっちに単に合わせる）
                pref.edit().putInt("Pref_TimeSignal_Tail", iParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_Tail");

                // 音種テストを停止する
                SendStopTimeSignalSoundTest();

                return true;
            }
        });
    }

    private void CreateDynamicTimeSignalTailListPreference(final android.content.Context fcontext)
    {
        // The default "3" matches the field default for the tail, but the displayed choice comes
        // from ShowTimeSignalTailSummary.
        String value = Integer.toString(3);

        androidx.preference.ListPreference lpref = new androidx.preference.ListPreference(fcontext);
        lpref.setKey("pref_Settings_TimeSignal_Tail");
        lpref.setTitle(getString(R.string.txt_List_VoiceTimeSignal_Tail));
        lpref.setDialogTitle(getString(R.string.txt_List_VoiceTimeSignal_Tail));
        String[] entries;

        // Engine 1 uses the TTS labels while the value array is shared, so both entry arrays must
        // line up index by index with pref_List_SpeakTimeTail_Values.
        if(mVoiceEngine == 1)
            entries = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_TTS_Entries);
        else
            entries = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);

        String[] values = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);

        lpref.setEntries(entries);
        lpref.setEntryValues(values);
        lpref.setDefaultValue(value);

        PreferenceCategory pref_category = (PreferenceCategory) findPreference("pref_Category_VoiceTimeSignal");

        if(pref_category != null)
            pref_category.addPreference(lpref);
    }

    /**
     * Finds the index whose value parses to the given tail and shows its label. On a match, the
     * string value also becomes the default; on no match, the summary is empty and the default is
     * left unchanged.
     */
    private void ShowTimeSignalTailSummary(int iCurrentVoiceTimeSignalTail)
    {
        androidx.preference.ListPreference obj = (androidx.preference.ListPreference) findPreference("pref_Settings_TimeSignal_Tail");

        if(obj == null)
            return; // ないはず

        String[] strEntryList;
        String[] strValueList;

        // The labels follow the same engine choice as the list builder, so the summary text
        // matches the list.
        if(mVoiceEngine == 1)
            strEntryList = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_TTS_Entries);
        else
            strEntryList = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);

        strValueList = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);

        String strSummary = "";

        for(int ii = 0; ii < strValueList.length; ii++)
        {
            if(Integer.parseInt(strValueList[ii]) == iCurrentVoiceTimeSignalTail)
            {
                strSummary = strEntryList[ii];
                obj.setDefaultValue(strValueList[ii]);
                break;
            }
        }

        obj.setSummary(strSummary);
    }

    /**
     * Ｐｒｅｆｅｒｅｎｃｅに「ちょうど」発声のチェックボックスを追加する
     */
    private void CreateTimeSignalChoudoPref(final android.content.Context fcontext)
    {
        // The checkbox is created before the lookup. Its checked state comes from
        // mbSpeakChoudoVoice, not from the file.
        CreateDynamicTimeSignalChoudoCheckBoxPreference(fcontext);

        final boolean bSpeakChoudoVoice = mbSpeakChoudoVoice;

        androidx.preference.CheckBoxPreference obj = (androidx.preference.CheckBoxPreference) findPreference("pref_Settings_TimeSignal_Choudo");

        if(obj == null)
            return; // ないはず

        obj.setChecked(bSpeakChoudoVoice);

        obj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The field is kept in sync so that the next rebuild, which creates a new
                // checkbox, shows the saved state. This change sends no sound-test stop.
                boolean bParam = (boolean)newValue;

                mbSpeakChoudoVoice = bParam; // コピー

                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                // 値が変更されたのでPrefに変更後の値を保存する
                pref.edit().putBoolean("Pref_SpeakChoudoVoice", bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_SpeakChoudoVoice");

                return true;
            }
        });
    }

    private void CreateDynamicTimeSignalChoudoCheckBoxPreference(final android.content.Context fcontext)
    {
        // No default value is given. The caller sets the checked state right after the item is
        // added.
        androidx.preference.CheckBoxPreference lpref = new androidx.preference.CheckBoxPreference(fcontext);
        lpref.setKey("pref_Settings_TimeSignal_Choudo");
        lpref.setTitle(getString(R.string.txt_CheckBox_VoiceTimeSignal_SpeakChoudo));
        lpref.setSummaryOn(R.string.txt_CheckBox_Summary_TimeSignalSpeakChoudo_On);
        lpref.setSummaryOff(R.string.txt_CheckBox_Summary_TimeSignalSpeakChoudo_Off);

        PreferenceCategory pref_category = (PreferenceCategory) findPreference("pref_Category_VoiceTimeSignal");

        if(pref_category != null)
            pref_category.addPreference(lpref);
    }

    /**
     * Ｐｒｅｆｅｒｅｎｃｅに「音が繰返される回数」のリストを追加する
     */
    private void CreateTimeSignalSoundCountPref(final android.content.Context fcontext)
    {
        // This is the same create-then-find pattern as the tail list, used for every non-zero
        // hourly sound code.
        CreateDynamicTimeSignalSoundCountListPreference(fcontext);

        final int iCurrentTimeSignalSoundCount = mTimeSignalSoundCount;

        androidx.preference.ListPreference obj = (androidx.preference.ListPreference) findPreference("pref_Settings_TimeSignal_Count");

        if(obj == null)
            return; // ないはず

        // The summary and the selected entry come from the value captured at build time.
        ShowTimeSignalSoundCountSummary(iCurrentTimeSignalSoundCount);

        obj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The choice is parsed and stored in the field before the summary and save, so a
                // later rebuild starts from it.
                int iParam = Integer.parseInt((String)newValue);

                mTimeSignalSoundCount = iParam;
                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                ShowTimeSignalSoundCountSummary(iParam);

                // 値が変更されたのでPrefに変更後の値を保存する
                pref.edit().putInt("Pref_TimeSignal_SoundCount", iParam).commit();
                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_SoundCount");

                // 音種テストを停止する
                SendStopTimeSignalSoundTest();

                return true;
        }
        });
    }

    private void CreateDynamicTimeSignalSoundCountListPreference(final android.content.Context fcontext)
    {
        // The default "1" matches the field default for the count.
        String value = Integer.toString(1);

        androidx.preference.ListPreference lpref = new androidx.preference.ListPreference(fcontext);
        lpref.setKey("pref_Settings_TimeSignal_Count");
        lpref.setTitle(getString(R.string.txt_List_VoiceTimeSignal_SoundCount));
        lpref.setDialogTitle(getString(R.string.txt_List_VoiceTimeSignal_SoundCount));

        String[] entries = getResources().getStringArray(R.array.pref_List_SpeakTimeSoundCount_Entries);
        String[] values = getResources().getStringArray(R.array.pref_List_SpeakTimeSoundCount_Values);

        lpref.setEntries(entries);
        lpref.setEntryValues(values);
        lpref.setDefaultValue(value);

        PreferenceCategory pref_category = (PreferenceCategory) findPreference("pref_Category_VoiceTimeSignal");

        if(pref_category != null)
            pref_category.addPreference(lpref);
    }

    /**
     * Unlike the tail and colour summaries, a match here also selects the entry with
     * setValueIndex. For example, count 2 with values {"1","2","3"} selects index 1, so the list
     * dialog opens on it.
     */
    private void ShowTimeSignalSoundCountSummary(int iCurrentTimeSignalSoundCount)
    {
        androidx.preference.ListPreference obj = (androidx.preference.ListPreference) findPreference("pref_Settings_TimeSignal_Count");

        if(obj == null)
            return; // ないはず

        String[] strEntryList;
        String[] strValueList;

        strEntryList = getResources().getStringArray(R.array.pref_List_SpeakTimeSoundCount_Entries);
        strValueList = getResources().getStringArray(R.array.pref_List_SpeakTimeSoundCount_Values);

        String strSummary = "";
        // Each value must parse as an integer, and the loop stops at the first match.
        for(int ii=0; ii<strValueList.length; ii++)
        {
            if(Integer.parseInt(strValueList[ii]) == iCurrentTimeSignalSoundCount)
            {
                strSummary = strEntryList[ii];
                obj.setDefaultValue(strValueList[ii]);
                obj.setValueIndex(ii);
                obj.setPersistent(true);
                break;
            }
        }

        obj.setSummary(strSummary);
    }

    /**
     * Ｐｒｅｆｅｒｅｎｃｅに「時報３秒前から」のチェックボックスを追加する
     */
    private void CreateTimeSignalPre3SecPref(final android.content.Context fcontext, final int fiProcMode)
    {
        // The mode is passed through, but the builder always uses the hourly key and category.
        CreateDynamicTimeSignalPre3SecCheckBoxPreference(fcontext, fiProcMode);

        final boolean iCurrentVoiceTimeSignalPre3Sec = mbVoiceTimeSignalPre3Sec;

        androidx.preference.CheckBoxPreference obj = (androidx.preference.CheckBoxPreference) findPreference("Pref_Settings_TimeSignal_Pre3Sec");

        if(obj == null)
            return; // ないはず

        // The checked state comes from the loaded field, and the listener is attached afterwards.
        obj.setChecked(iCurrentVoiceTimeSignalPre3Sec);

        obj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                // This change saves and broadcasts but sends no sound-test stop.
                boolean bParam = (Boolean) newValue;
                mbVoiceTimeSignalPre3Sec = bParam;
                pref.edit().putBoolean("Pref_TimeSignal_Pre3Sec", bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_Pre3Sec");

                // The Pre3Sec state is written to mbVoiceTimeSignalPre3Sec and to the preferences
                // file, so a later rebuild of this checkbox shows the new state.
                return true;
            }
        });
    }

    private void CreateDynamicTimeSignalPre3SecCheckBoxPreference(final android.content.Context fcontext, final int fiProcMode)
    {
        // The key, strings and category are fixed. fiProcMode is not consulted in this builder.
        String strKey = "Pref_Settings_TimeSignal_Pre3Sec";
        int iResourceId1 = R.string.txt_CheckBox_VoiceTimeSignal_Pre3Sec;
        int iResourceId2 = R.string.txt_CheckBox_Summary_TimeSignal_Pre3Sec_On;
        int iResourceId3 = R.string.txt_CheckBox_Summary_TimeSignal_Pre3Sec_Off;
        String strCategory = "pref_Category_VoiceTimeSignal";

        androidx.preference.CheckBoxPreference lpref = new androidx.preference.CheckBoxPreference(fcontext);
        lpref.setKey(strKey);
        lpref.setTitle(getString(iResourceId1));
        lpref.setSummaryOn(iResourceId2);
        lpref.setSummaryOff(iResourceId3);

        PreferenceCategory pref_category = (PreferenceCategory) findPreference(strCategory);

        if(pref_category != null)
            pref_category.addPreference(lpref);
    }

    /**
     * Ｐｒｅｆｅｒｅｎｃｅに「ＬＥＤをつける」のチェックボックスを追加する
     */
    private void CreateTimeSignalLedLightPref(final android.content.Context fcontext, final int fiProcMode)
    {
        // The widget is created for the given mode, then its key and starting value are picked by
        // mode. Mode 1 uses the half-hour field and key, and any other mode uses the hourly ones.
        CreateDynamicTimeSignalLedLightCheckBoxPreference(fcontext, fiProcMode);

        boolean iCurrentVoiceTimeSignalLed = mbVoiceTimeSignalLed;
        String strKey = "Pref_Settings_TimeSignal_LedLight";

        if(fiProcMode == 1)
        {
            iCurrentVoiceTimeSignalLed = mbVoiceTimeSignalLed_30;
            strKey = "Pref_Settings_TimeSignal_LedLight30";
        }

        androidx.preference.CheckBoxPreference obj = (androidx.preference.CheckBoxPreference) findPreference(strKey);

        if(obj == null)
            return; // ないはず

        // The checkbox is set from the field of the chosen mode.
        obj.setChecked(iCurrentVoiceTimeSignalLed);

        // Pref項目：選択する処理
        obj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean bParam = (Boolean) newValue;
                // strPrefKey is the SharedPreferences key and the broadcast name. It differs from
                // the widget key, which starts with "Pref_Settings_".
                String strPrefKey = "Pref_TimeSignal_Led"; // 値変更での通知の方

                // The listener captures fiProcMode, so each checkbox writes only the field and key
                // of its own mode.
                if(fiProcMode == 1)
                {
                    mbVoiceTimeSignalLed_30 = bParam;
                    strPrefKey = "Pref_TimeSignal_Led30";
                }
                else
                    mbVoiceTimeSignalLed = bParam;

                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                // 値が変更されたのでPrefに変更後の値を保存する
                pref.edit().putBoolean(strPrefKey, bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, strPrefKey);

                return true;
            }
        });
    }

    private void CreateDynamicTimeSignalLedLightCheckBoxPreference(final android.content.Context fcontext, final int fiProcMode)
    {
        String strKey = "Pref_Settings_TimeSignal_LedLight";
        int iResourceId1 = R.string.txt_CheckBox_VoiceTimeSignal_LedLlight;
        int iResourceId2 = R.string.txt_CheckBox_Summary_TimeSignal_LedLight_On;
        int iResourceId3 = R.string.txt_CheckBox_Summary_TimeSignal_LedLight_Off;
        String strCategory = "pref_Category_VoiceTimeSignal";

        // Mode 1 swaps the key, title, summaries and category together. Any other mode keeps the
        // hourly ones.
        if(fiProcMode == 1)
        {
            strKey = "Pref_Settings_TimeSignal_LedLight30";
            iResourceId1 = R.string.txt_CheckBox_VoiceTimeSignal_LedLlight30;
            iResourceId2 = R.string.txt_CheckBox_Summary_TimeSignal_LedLight30_On;
            iResourceId3 = R.string.txt_CheckBox_Summary_TimeSignal_LedLight30_Off;
            strCategory = "pref_Category_VoiceTimeSignal_30Sound";
        }

        androidx.preference.CheckBoxPreference lpref = new androidx.preference.CheckBoxPreference(fcontext);
        lpref.setKey(strKey);
        lpref.setTitle(getString(iResourceId1));
        lpref.setSummaryOn(iResourceId2);
        lpref.setSummaryOff(iResourceId3);

        PreferenceCategory pref_category = (PreferenceCategory) findPreference(strCategory);

        if(pref_category != null)
            pref_category.addPreference(lpref);
    }

    /**
     * Ｐｒｅｆｅｒｅｎｃｅに「ＬＥＤの色」のリストを追加する
     */
    private void CreateTimeSignalLedColorPref(final android.content.Context fcontext, final int fiProcMode)
    {
        // The list is created first, then the value and key are picked by mode in the same way as
        // the LED checkbox.
        CreateDynamicTimeSignalLedColorListPreference(fcontext, fiProcMode);

        int iCurrentVoiceTimeSignalLedColor = mVoiceTimeSignalLedColor;
        String strKey = "Pref_Settings_TimeSignal_LedColor";

        if(fiProcMode == 1)
        {
            iCurrentVoiceTimeSignalLedColor = mVoiceTimeSignalLedColor_30;
            strKey = "Pref_Settings_TimeSignal_LedColor30";
        }

        androidx.preference.ListPreference obj = (androidx.preference.ListPreference) findPreference(strKey);

        if(obj == null)
            return; // ないはず

        // The summary is filled from the current field for this mode before the listener is
        // attached.
        ShowTimeSignalLedColorSummary(iCurrentVoiceTimeSignalLedColor, fiProcMode);

        obj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The chosen value is parsed as an integer and stored in the field and key that
                // match the mode.
                int iParam = Integer.parseInt((String)newValue);
                String strPrefKey = "Pref_TimeSignal_LedColor";

                if(fiProcMode == 1)
                {
                    mVoiceTimeSignalLedColor_30 = iParam;
                    strPrefKey = "Pref_TimeSignal_LedColor30";
                }
                else
                    mVoiceTimeSignalLedColor = iParam;

                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                ShowTimeSignalLedColorSummary(iParam, fiProcMode);

                // 値が変更されたのでPrefに変更後の値を保存する
                pref.edit().putInt(strPrefKey, iParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, strPrefKey);

                return true;
            }
        });
    }

    private void CreateDynamicTimeSignalLedColorListPreference(final android.content.Context fcontext, final int fiProcMode)
    {
        // The defaults "2" and "6" match the hourly and half-hour field initialisers.
        String value = Integer.toString(2);
        String strKey = "Pref_Settings_TimeSignal_LedColor";
        int iResourceId1 = R.string.txt_List_VoiceTimeSignal_LedLightColor;
        int iResourceId2 = R.string.txt_List_VoiceTimeSignal_DialogLedLightColor;
        String strCategory = "pref_Category_VoiceTimeSignal";
        // The colour list depends on the LED checkbox of the same mode, so it is disabled while
        // that checkbox is off.
        String strDependKey = "Pref_Settings_TimeSignal_LedLight";

        if(fiProcMode == 1)
        {
            value = Integer.toString(6);
            strKey = "Pref_Settings_TimeSignal_LedColor30";
            iResourceId1 = R.string.txt_List_VoiceTimeSignal_LedLightColor30;
            iResourceId2 = R.string.txt_List_VoiceTimeSignal_DialogLedLightColor30;
            strCategory = "pref_Category_VoiceTimeSignal_30Sound";
            strDependKey = "Pref_Settings_TimeSignal_LedLight30";
        }

        androidx.preference.ListPreference lpref = new androidx.preference.ListPreference(fcontext);
        lpref.setKey(strKey);
        lpref.setTitle(getString(iResourceId1));
        lpref.setDialogTitle(getString(iResourceId2));

        String[] entries = getResources().getStringArray(R.array.pref_list_color_entries);
        String[] values = getResources().getStringArray(R.array.pref_list_color_values);

        lpref.setEntries(entries);
        lpref.setEntryValues(values);
        lpref.setDefaultValue(value);

        PreferenceCategory pref_category = (PreferenceCategory) findPreference(strCategory);

        if(pref_category != null)
        {
            pref_category.addPreference(lpref);

            // setDependency resolves its key in the hierarchy, which is why it comes after
            // addPreference and why both rebuild methods create the LED checkbox before this list.
            lpref.setDependency(strDependKey); // 追加後に「ＬＥＤをつける」に連動させる
        }
    }

    /**
     * The key is picked by mode, but both modes share the same colour arrays. With no match the
     * summary is empty and the default is left unchanged.
     */
    private void ShowTimeSignalLedColorSummary(int iCurrentVoiceTimeSignalLedColor, final int fiProcMode)
    {
        String strKey = "Pref_Settings_TimeSignal_LedColor";

        if(fiProcMode == 1)
            strKey = "Pref_Settings_TimeSignal_LedColor30";

        androidx.preference.ListPreference obj = (androidx.preference.ListPreference) findPreference(strKey);

        if(obj == null)
            return; // ないはず

        String[] strEntryList = getResources().getStringArray(R.array.pref_list_color_entries);
        String[] strValueList = getResources().getStringArray(R.array.pref_list_color_values);
        String strSummary = "";

        for(int ii=0; ii<strValueList.length; ii++)
        {
            if(Integer.parseInt(strValueList[ii]) == iCurrentVoiceTimeSignalLedColor)
            {
                strSummary = strEntryList[ii];
                obj.setDefaultValue(strValueList[ii]);
                break;
            }
        }

        obj.setSummary(strSummary);
    }

    /**
     * Ｐｒｅｆｅｒｅｎｃｅに「画面を点灯させる」のチェックボックスを追加する
     */
    private void CreateTimeSignalScrTurnOnPref(final android.content.Context fcontext, final int fiProcMode)
    {
        // This follows the same mode switch as the LED checkbox, with the screen-on field and
        // keys.
        CreateDynamicTimeSignalScrTurnOnCheckBoxPreference(fcontext, fiProcMode);

        boolean iCurrentVoiceTimeSignalScrTurnOn = mbVoiceTimeSignalScrTurnOn;
        String strKey = "Pref_Settings_TimeSignal_ScrTurnOn";

        if(fiProcMode == 1)
        {
            iCurrentVoiceTimeSignalScrTurnOn = mbVoiceTimeSignalScrTurnOn_30;
            strKey = "Pref_Settings_TimeSignal_ScrTurnOn30";
        }

        androidx.preference.CheckBoxPreference obj = (androidx.preference.CheckBoxPreference) findPreference(strKey);

        if(obj == null)
            return; // ないはず

        obj.setChecked(iCurrentVoiceTimeSignalScrTurnOn);

        // Pref項目：選択する処理
        obj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The new state is stored in the field of the checkbox's own mode, then saved
                // under the matching SharedPreferences key.
                boolean bParam = (Boolean) newValue;
                String strPrefKey = "Pref_TimeSignal_ScrTurnOn";

                if(fiProcMode == 1)
                {
                    mbVoiceTimeSignalScrTurnOn_30 = bParam;
                    strPrefKey = "Pref_TimeSignal_ScrTurnOn30";
                }
                else
                    mbVoiceTimeSignalScrTurnOn = bParam;

                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                // 値が変更されたのでPrefに変更後の値を保存する
                pref.edit().putBoolean(strPrefKey, bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, strPrefKey);

                return true;
            }
        });
    }

    private void CreateDynamicTimeSignalScrTurnOnCheckBoxPreference(final android.content.Context fcontext, final int fiProcMode)
    {
        // Mode 1 swaps in the 30-suffixed key, strings and the half-hour category.
        String strKey = "Pref_Settings_TimeSignal_ScrTurnOn";
        int iResourceId1 = R.string.txt_CheckBox_VoiceTimeSignal_ScrTurnOn;
        int iResourceId2 = R.string.txt_CheckBox_Summary_TimeSignal_ScrTurnOn_On;
        int iResourceId3 = R.string.txt_CheckBox_Summary_TimeSignal_ScrTurnOn_Off;
        String strCategory = "pref_Category_VoiceTimeSignal";

        if(fiProcMode == 1)
        {
            strKey = "Pref_Settings_TimeSignal_ScrTurnOn30";
            iResourceId1 = R.string.txt_CheckBox_VoiceTimeSignal_ScrTurnOn30;
            iResourceId2 = R.string.txt_CheckBox_Summary_TimeSignal_ScrTurnOn30_On;
            iResourceId3 = R.string.txt_CheckBox_Summary_TimeSignal_ScrTurnOn30_Off;
            strCategory = "pref_Category_VoiceTimeSignal_30Sound";
        }

        androidx.preference.CheckBoxPreference lpref = new androidx.preference.CheckBoxPreference(fcontext);
        lpref.setKey(strKey);
        lpref.setTitle(getString(iResourceId1));
        lpref.setSummaryOn(iResourceId2);
        lpref.setSummaryOff(iResourceId3);

        PreferenceCategory pref_category = (PreferenceCategory) findPreference(strCategory);

        if(pref_category != null)
            pref_category.addPreference(lpref);
    }

    /**
     * Ｐｒｅｆｅｒｅｎｃｅに「時刻表示」のリストを追加する
     */
    private void CreateTimeSignalShowClockPref(final android.content.Context fcontext, final int fiProcMode)
    {
        // The list is created first, then the current value and key are chosen for the mode.
        CreateDynamicTimeSignalShowClockListPreference(fcontext, fiProcMode);

        int iCurrentVoiceTimeSignalShowClock = mVoiceTimeSignalShowClock;
        String strKey = "Pref_Settings_TimeSignal_ShowClock";

        if(fiProcMode == 1)
        {
            iCurrentVoiceTimeSignalShowClock = mVoiceTimeSignalShowClock_30;
            strKey = "Pref_Settings_TimeSignal_ShowClock30";
        }

        androidx.preference.ListPreference obj = (androidx.preference.ListPreference) findPreference(strKey);

        if(obj == null)
            return; // ないはず

        ShowTimeSignalShowClockSummary(iCurrentVoiceTimeSignalShowClock, fiProcMode);

        obj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The parsed value is kept in the field of its mode before the summary is redrawn
                // and the value saved.
                int iParam = Integer.parseInt((String)newValue);
                String strPrefKey = "Pref_TimeSignal_ShowClock";

                if(fiProcMode == 1)
                {
                    mVoiceTimeSignalShowClock_30 = iParam;
                    strPrefKey = "Pref_TimeSignal_ShowClock30";
                }
                else
                    mVoiceTimeSignalShowClock = iParam;

                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                ShowTimeSignalShowClockSummary(iParam, fiProcMode);

                // 値が変更されたのでPrefに変更後の値を保存する
                pref.edit().putInt(strPrefKey, iParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, strPrefKey);

                return true;
            }
        });
    }

    private void CreateDynamicTimeSignalShowClockListPreference(final android.content.Context fcontext, final int fiProcMode)
    {
        // Both modes default to "1", but mode 1 also swaps in its own entry and value arrays.
        String value = Integer.toString(1);
        String[] entries = getResources().getStringArray(R.array.pref_list_timesignal_showclock_entries);
        String[] values = getResources().getStringArray(R.array.pref_list_timesignal_showclock_values);
        String strKey = "Pref_Settings_TimeSignal_ShowClock";
        int iResourceId1 = R.string.txt_List_VoiceTimeSignal_ShowClock;
        int iResourceId2 = R.string.txt_List_VoiceTimeSignal_DialogShowClock;
        String strCategory = "pref_Category_VoiceTimeSignal";

        if(fiProcMode == 1)
        {
            value = Integer.toString(1);
            entries = getResources().getStringArray(R.array.pref_list_timesignal30_showclock_entries);
            values = getResources().getStringArray(R.array.pref_list_timesignal30_showclock_values);
            strKey = "Pref_Settings_TimeSignal_ShowClock30";
            iResourceId1 = R.string.txt_List_VoiceTimeSignal_ShowClock30;
            iResourceId2 = R.string.txt_List_VoiceTimeSignal_DialogShowClock30;
            strCategory = "pref_Category_VoiceTimeSignal_30Sound";
        }

        androidx.preference.ListPreference lpref = new androidx.preference.ListPreference(fcontext);
        lpref.setKey(strKey);
        lpref.setTitle(getString(iResourceId1));
        lpref.setDialogTitle(getString(iResourceId2));

        lpref.setEntries(entries);
        lpref.setEntryValues(values);
        lpref.setDefaultValue(value);

        PreferenceCategory pref_category = (PreferenceCategory) findPreference(strCategory);

        if(pref_category != null)
            pref_category.addPreference(lpref);
    }

    /**
     * The arrays are picked by mode to match the ones the builder gave the list, so the summary
     * label matches what the dialog shows.
     */
    private void ShowTimeSignalShowClockSummary(int iCurrentVoiceTimeSignalShowClock, final int fiProcMode)
    {
        String[] strEntryList;
        String[] strValueList;
        String strKey = "Pref_Settings_TimeSignal_ShowClock";

        if(fiProcMode == 1)
        {
            strEntryList = getResources().getStringArray(R.array.pref_list_timesignal30_showclock_entries);
            strValueList = getResources().getStringArray(R.array.pref_list_timesignal30_showclock_values);
            strKey = "Pref_Settings_TimeSignal_ShowClock30";
        }
        else
        {
            strEntryList = getResources().getStringArray(R.array.pref_list_timesignal_showclock_entries);
            strValueList = getResources().getStringArray(R.array.pref_list_timesignal_showclock_values);
        }

        androidx.preference.ListPreference obj = (androidx.preference.ListPreference) findPreference(strKey);

        if(obj == null)
            return; // ないはず

        String strSummary = "";

        // Each value must parse as an integer. On a match the label becomes the summary and the
        // string value the default.
        for(int ii=0; ii<strValueList.length; ii++)
        {
            if(Integer.parseInt(strValueList[ii]) == iCurrentVoiceTimeSignalShowClock)
            {
                strSummary = strEntryList[ii];
                obj.setDefaultValue(strValueList[ii]);
                break;
            }
        }

        obj.setSummary(strSummary);
    }

    /**
     * Built only when the half-hour rebuild finds the deciding sound code to be 0. Its checked
     * state comes from mb30Pronunciation.
     */
    private void CreateTimeSignal30PronunciationPref(final android.content.Context fcontext)
    {
        CreateDynamicTimeSignal30PronunciationCheckBoxPreference(fcontext);

        final boolean bCurrentVoiceTimeSignal30Pronounz = mb30Pronunciation;

        androidx.preference.CheckBoxPreference obj = (androidx.preference.CheckBoxPreference) findPreference("pref_Settings_TimeSignal_30Pronunc");

        if(obj == null)
            return; // ないはず

        obj.setChecked(bCurrentVoiceTimeSignal30Pronounz);

        obj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The field is updated so that the next rebuild shows this state. This change
                // sends no sound-test stop.
                boolean bParam = (boolean)newValue;

                mb30Pronunciation = bParam; // 単に設定

                android.content.SharedPreferences pref = fcontext.getSharedPreferences("VoiceTimeSignal_Pref", android.content.Context.MODE_PRIVATE);

                // 値が変更されたのでPrefに変更後の値を保存する
                pref.edit().putBoolean("Pref_TimeSignal_30pronunciation", bParam).commit();

                // 値が変更されたことを通知
                SendSettingChangeEvent(fcontext, "Pref_TimeSignal_30pronunciation");

                return true;
            }
        });
    }

    private void CreateDynamicTimeSignal30PronunciationCheckBoxPreference(final android.content.Context fcontext)
    {
        // The key must match the one ChangeTimeSignal30MinPreferenceDisplay deletes and the one
        // the enable-state method looks up.
        androidx.preference.CheckBoxPreference lpref = new androidx.preference.CheckBoxPreference(fcontext);
        lpref.setKey("pref_Settings_TimeSignal_30Pronunc");
        lpref.setTitle(getString(R.string.txt_CheckBox_VoiceTimeSignal_30minPronunciation));
        lpref.setSummaryOn(R.string.txt_CheckBox_Summary_TimeSignal30minPronunciation_On);
        lpref.setSummaryOff(R.string.txt_CheckBox_Summary_TimeSignal30minPronunciation_Off);

        PreferenceCategory pref_category = (PreferenceCategory) findPreference("pref_Category_VoiceTimeSignal_30Sound");

        if(pref_category != null)
            pref_category.addPreference(lpref);
    }

    /**
     * 音種を選択する画面を開く
     */
    private void StartSoundSelectActivity(final android.content.Context fcontext, int iSelectionCode, int iCurrentSoundCode)
    {
        // 待機ダイアログ表示
        VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity)getActivity(), mWaitProgressDialog);

        // The selection code and current sound go out as extras. The launcher callback reads the
        // same extra names, and a missing selection code is treated as 1.
        android.content.Intent intent = new android.content.Intent(fcontext, Activity_SoundSelect.class);
        intent.putExtra("PARAM_SOUNDSELECTION_CODE", iSelectionCode);
        intent.putExtra("PARAM_SELECTEDSOUND_CODE", iCurrentSoundCode);

        // The result arrives later in the launcher callback. The spinner is hidden when a
        // finish-spinner broadcast reaches SettingsEventReceiver.
        LauncherSoundSelectActivity.launch(intent);
    }

    /**
     * 音種テストの開始を通知するブロードキャストを送信する．
     */
    private void SendStartTimeSignalSoundTest(int iMode)
    {
        // The broadcast is limited to this app's package and carries the test mode chosen by the
        // click handler.
        android.content.Intent intent = new android.content.Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_START_TIMESIGNALSOUNDTEST");
        intent.putExtra("PARAM_SOUNDTEST_MODE", iMode);
        mContext.sendBroadcast(intent);
    }

    private void SendStopTimeSignalSoundTest()
    {
        // Sent by most sound-related listeners so that a test started earlier does not keep
        // playing after a setting changes.
        android.content.Intent intent = new android.content.Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STOP_TIMESIGNALSOUNDTEST");
        mContext.sendBroadcast(intent);
    }

    /**
     * メッセージ（トースト）表示
     *
     * @param strMessage      表示文字列
     * @param iMessageLength  表示する長さ（LENGTH_SHORTかLENGTH_LONG）
     */
    private void SettingsShowMessage(String strMessage, int iMessageLength)
    {
        // トースト表示の設定用のメッセージを生成
        Message msg = new Message();

        // 表示文字をセット
        Bundle data = new Bundle();
        // The text goes in under "errormsg", the key the handler reads back.
        data.putString("errormsg", strMessage);
        msg.setData(data);

        // トースト表示時間
        this.miSettingsToastLength = iMessageLength;

        // ハンドラにメッセージを送る
        SettingsToastMsghandler.sendMessage(msg);
    }

    /**
     * パラメータが変更されたことを通知するブロードキャストを送信する．
     */
    private void SendSettingChangeEvent(android.content.Context fcontext, String strChangedPrefName)
    {
        // The extra PARAM_SETTING_NAME holds the SharedPreferences key that was just committed, so
        // receivers can read the new value from the file.
        android.content.Intent intent = new android.content.Intent();
        intent.setPackage(fcontext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
        intent.putExtra("PARAM_SETTING_NAME", strChangedPrefName);
        fcontext.sendBroadcast(intent);
    }

    /**
     * 待機ダイアログを終了させるブロードキャストを送信する．
     */
    private void SendFinishWaitSpinnerIntent()
    {
        // Sent at the end of onCreateView and picked up by SettingsEventReceiver, which dismisses
        // any wait spinner.
        android.content.Intent intent = new android.content.Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }
}
