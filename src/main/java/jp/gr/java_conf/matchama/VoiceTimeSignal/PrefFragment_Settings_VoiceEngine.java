/*
 * Settings screen for the voice engine, built on the AndroidX preference framework. onCreate loads
 * stored values from the "VoiceTimeSignal_Pref" store and registers a receiver. onCreateView then
 * builds the screen and starts a background thread that creates a TextToSpeech instance to
 * enumerate installed engines and voices. When that thread finishes it broadcasts an init-done
 * intent, and the receiver rebuilds the dynamic parameter category from the fresh engine and voice
 * tables. Every user change is written back with commit() and announced to the rest of the app
 * through an EVENT_SETTING_CHANGED broadcast that names the changed key. A wait spinner covers the
 * initialisation and is dismissed by another broadcast sent from the worker thread.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PrefFragment_Settings_VoiceEngine extends PreferenceFragmentCompat
{
    /**
     * Set to the hosting activity in onCreate. It is used by listeners, the receiver and the
     * worker thread, so it must be assigned before onCreateView starts the TTS thread.
     */
    private Context mContext = null;
    /**
     * Engine choice as an integer taken from the value strings of
     * R.array.pref_List_VoiceEngine_Values. Value 1 selects the engine, voice, rate and pitch
     * controls; any other value selects the interval and zero-pronunciation controls. It is forced
     * to 0 when no TTS engine is flagged available.
     */
    private int mVoiceEngine = 0;
    /**
     * Speech rate and pitch share the seek bar range 1 to 20 set on their preferences, with 10 as
     * the stored default.
     */
    private int mVoiceRate = 10;
    private int mVoicePitch = 10;
    /**
     * Interval and zero-pronunciation values are matched against their resource value arrays; 0 is
     * both the stored default and the fallback for unknown values.
     */
    private int mVoiceInterval = 0;
    private int mZeroPronunciation = 0;
    /**
     * Engine package passed to the TextToSpeech constructor. It is reset to empty when a chosen
     * package is not in the engine table.
     */
    private String mStrVoiceEnginePkgName = "";
    /**
     * Parallel lists: index i in the label table and in the name table describe the same engine.
     * CreateDynamicVoiceEnginePkgNameListPreference rebuilds both lists each time the category is
     * rebuilt.
     */
    private List<String> mStrVoiceEnginePkgLabelTable = new ArrayList<String>();
    private List<String> mStrVoiceEnginePkgNameTable = new ArrayList<String>();
    /**
     * Package and label of the system default engine. The label is used as the summary whenever a
     * package name has no match in the table.
     */
    private String mStrVoiceEngineDefaultPkgName = "";
    private String mStrVoiceEngineDefaultPkgLabel = "";
    /**
     * Stored voice choice, holding a Voice.toString() result rather than Voice.getName(), because
     * the full string is what the voice list uses as its entry values.
     */
    private String mStrVoiceEngineVoiceName = "";

    /**
     * Voices that passed the locale filter, in the same order as the voice list entries. The
     * worker thread clears it on every re-initialisation.
     */
    private List<Voice> mVoiceTable = new ArrayList<Voice>();

    /**
     * Replaced by each initialisation. Creating and shutting down the instance happens under
     * mTTSforSettings_LockObject.
     */
    private TextToSpeech mTTSforSettings = null;
    /**
     * Held while checking and assigning mTTSInitializeThread, so only one initialisation worker is
     * started at a time.
     */
    private final Object mInitializeTTSLockObject = new Object();
    private final Object mTTSforSettings_LockObject = new Object();
    /**
     * Guards mbTTSListenerInitDone, which is written by the init listener and polled by the worker
     * thread.
     */
    private final Object mParameterLockObject = new Object();
    /**
     * Becomes true only when onInit reports SUCCESS. InitializeTTS resets it to false before each
     * new worker starts.
     */
    private boolean mbTTSListenerInitDone = false;
    private TTSInitListener mTTSInitListener = new TTSInitListener();
    /**
     * Non-null while a worker runs; InitializeTTS ignores calls made during that time.
     */
    private Thread mTTSInitializeThread = null;

    /**
     * Cached copy of "Pref_Temp_TTSEngine_Available", read in LoadPreferenceValues; it decides
     * whether the engine, rate and pitch controls are enabled.
     */
    private boolean mbTTSEngineAvailable = true;

    /**
     * Default voice of the current TTS instance, captured by the worker; set to null when
     * getDefaultVoice throws.
     */
    private Voice mDefaultVoiceObj = null;

    /**
     * Created once in onCreate, shown by InitializeTTS and dismissed when EVENT_FINISH_WAITSPINNER
     * arrives.
     */
    private ProgressFragment mWaitProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The XML hierarchy is added here because onCreatePreferences is left empty; the dynamic
        // category entries are added later into "pref_Category_VoiceEngine_Param".
        addPreferencesFromResource(R.xml.pref_voiceengine);

        mContext = getActivity();

        // These three actions are sent by this fragment's own worker and buttons, or by the
        // component that reloads the engine. The registration is undone in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_RELOADRETURN");
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_SETTING_INITDONE");
        VoiceTimeSignalLib.MyRegisterReceiver(mContext, SettingsEventReceiver, filter);

        // Must run before onCreateView, because CreatePreferenceProc builds the summaries and
        // controls from the fields loaded here.
        LoadPreferenceValues(mContext);

        mWaitProgressDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);
    }

    @Override
    public void onDestroy()
    {
        // Matches the registration made in onCreate; the receiver would otherwise keep a reference
        // to this fragment after it is gone.
        mContext.unregisterReceiver(SettingsEventReceiver);

        // Shutting down under the same lock the worker uses to replace the instance keeps shutdown
        // from running in the middle of a replacement.
        synchronized (mTTSforSettings_LockObject)
        {
            if (mTTSforSettings != null)
            {
                mTTSforSettings.shutdown();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Only applies while an initialisation spinner is still on screen; the library helper is
        // called before the fragment pauses.
        if ((mWaitProgressDialog != null) && (mWaitProgressDialog.isShowing()))
        {
            VoiceTimeSignalLib.WaitForAWhileForWaitDialog();
        }

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The screen is built before TTS initialisation, so on the first pass mTTSforSettings is
        // still null. The engine and voice lists are therefore skipped and appear only after the
        // init-done broadcast rebuilds the category.
        CreatePreferenceProc(mContext);

        InitializeTTS(mContext);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Keys listed here get the custom seek bar dialog. When CustomDialogLib reports it has
        // shown that dialog, the default dialog handling is skipped.
        String[] strSeekBarPrefKeys = {
                "pref_Settings_OtherSettings_VoiceRate",
                "pref_Settings_OtherSettings_VoicePitch",
        };
        if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), strSeekBarPrefKeys)) {
            return;
        }

        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }

    /**
     * Reads every value this screen edits from the private "VoiceTimeSignal_Pref" store. Missing
     * keys fall back to the defaults given in each call.
     */
    private void LoadPreferenceValues(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

        //VoiceEngine
        mVoiceEngine = sharedPref.getInt("Pref_VoiceEngine", 0);
        // A missing availability flag counts as unavailable. In that case the engine choice is
        // reset to 0, persisted immediately and broadcast, so other listeners of
        // EVENT_SETTING_CHANGED see the same value.
        mbTTSEngineAvailable = sharedPref.getBoolean("Pref_Temp_TTSEngine_Available", false);
        if (!mbTTSEngineAvailable)
        {
            mVoiceEngine = 0;
            sharedPref.edit().putInt("Pref_VoiceEngine", mVoiceEngine).commit();
            SendSettingChangeEvent(context, "Pref_VoiceEngine");
        }

        mVoiceRate = sharedPref.getInt("Pref_VoiceRate", 10);
        mVoicePitch = sharedPref.getInt("Pref_VoicePitch", 10);
        mVoiceInterval = sharedPref.getInt("Pref_VoiceInterval", 0);
        mZeroPronunciation = sharedPref.getInt("Pref_ZeroPronunciation", 0);

        mStrVoiceEnginePkgName = sharedPref.getString("Pref_VoiceEngine_PkgName", "");
        mStrVoiceEngineVoiceName = sharedPref.getString("Pref_VoiceEngine_VoiceName", "");
    }

    /**
     * Sets up the engine list and the reload button, then builds the dynamic category and applies
     * the availability state.
     */
    private void CreatePreferenceProc(Context context)
    {
        // The summary is the entry whose parsed value equals mVoiceEngine. For example, with
        // mVoiceEngine 1 and "1" at index 1 of the values array, the summary becomes entries[1];
        // when no value matches, the summary stays empty.
        ListPreference listPref = (ListPreference)findPreference("pref_VoiceEngine");

        String[] strVoiceEngineEntries = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Entries);
        String[] strVoiceEngineValues = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Values);
        String strSummary = "";
        for (int i = 0; i < strVoiceEngineValues.length; i++)
        {
            if (Integer.parseInt(strVoiceEngineValues[i]) == mVoiceEngine)
            {
                strSummary = strVoiceEngineEntries[i];

                listPref.setDefaultValue(strVoiceEngineValues[i]);
                listPref.setValue(strVoiceEngineValues[i]);

                listPref.setPersistent(true);

                break;
            }
        }
        listPref.setSummary(strSummary);

        // On change, the new value is validated against the resource array, stored as
        // mVoiceEngine, committed, broadcast, and the category is rebuilt for the new engine.
        // Returning true lets the ListPreference keep the new value as well.
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                int nVoiceEngine = Integer.parseInt((String)newValue);

                SharedPreferences sharedPrefence = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                String[] strVoiceEngineEntries = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Entries);
                String[] strVoiceEngineValues = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Values);
                String strSummary = "";
                boolean bFound = false;
                for (int i = 0; i < strVoiceEngineValues.length; i++)
                {
                    if (Integer.parseInt(strVoiceEngineValues[i]) == nVoiceEngine)
                    {
                        strSummary = strVoiceEngineEntries[i];

                        preference.setPersistent(true);

                        bFound = true;
                        break;
                    }
                }
                // When no entry matched, strSummary is still empty at this point, so the summary
                // is cleared while 0 is stored.
                if (!bFound)
                {
                    // Unknown value falls back to the system default engine
                    nVoiceEngine = 0;
                }

                mVoiceEngine = nVoiceEngine;

                preference.setSummary(strSummary);

                sharedPrefence.edit().putInt("Pref_VoiceEngine", mVoiceEngine).commit();
                SendSettingChangeEvent(context, "Pref_VoiceEngine");

                // Swaps the parameter entries between the value-1 set and the other set to match
                // the engine just chosen.
                ChangeVoiceEngineSettingsPreferenceDisplay(context);

                return true;
            }
        });

        //TTS Engine Reload Button
        PreferenceScreen pre_screen_VoiceEngine_ReloadEngine = (PreferenceScreen)findPreference("pref_VoiceEngine_ReloadEngine");
        // Pressing the button only sends an in-app RELOADENGINE broadcast. This fragment reacts to
        // the RELOADRETURN action in its receiver by calling TTSReloadCompleteProcess.
        pre_screen_VoiceEngine_ReloadEngine.setSummary(R.string.txt_Preference_ReloadEngine_Summary);
        pre_screen_VoiceEngine_ReloadEngine.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent();
                intent.setPackage(mContext.getPackageName());
                intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_RELOADENGINE");
                mContext.sendBroadcast(intent);

                return true;
            }
        });

        // The category must exist before ChangeVoiceEnginControls runs, because that method
        // enables or disables the rate and pitch seek bars and, when unavailable, replaces the
        // engine summary set above.
        ChangeAllPreferenceDisplay(mContext);

        ChangeVoiceEnginControls(mbTTSEngineAvailable);
    }

    /**
     * The availability flag is re-read from storage rather than from mbTTSEngineAvailable, which
     * is only loaded in onCreate. Only the engine list is refreshed and enabled or disabled here;
     * the rate and pitch seek bars are left untouched.
     */
    private void TTSReloadCompleteProcess(Context context)
    {
        SharedPreferences sharedPref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        boolean bTTSEngineAvailable = sharedPref.getBoolean("Pref_Temp_TTSEngine_Available", false);

        ListPreference listPref = (ListPreference)findPreference("pref_VoiceEngine");
        if (listPref != null)
        {
            // When available, the summary and value are restored from mVoiceEngine in the same way
            // as CreatePreferenceProc; otherwise the not-available message replaces the summary.
            if (bTTSEngineAvailable)
            {
                String[] strVoiceEngineEntries = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Entries);
                String[] strVoiceEngineValues = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Values);
                String strSummary = "";
                for (int i = 0; i < strVoiceEngineValues.length; i++)
                {
                    if (Integer.parseInt(strVoiceEngineValues[i]) == mVoiceEngine)
                    {
                        strSummary = strVoiceEngineEntries[i];

                        listPref.setDefaultValue(strVoiceEngineValues[i]);
                        listPref.setValue(strVoiceEngineValues[i]);

                        listPref.setPersistent(true);

                        break;
                    }
                }
                listPref.setSummary(strSummary);
            }
            else
            {
                listPref.setSummary(getString(R.string.msg_TTSVoiceEngine_NotAbvailable));
            }

            listPref.setEnabled(bTTSEngineAvailable);
        }
    }

    /**
     * Each lookup is null-checked because the rate and pitch seek bars exist only while
     * mVoiceEngine is 1.
     */
    private void ChangeVoiceEnginControls(boolean bSetting)
    {
        ListPreference listPref = (ListPreference)findPreference("pref_VoiceEngine");
        if (listPref != null)
        {
            // A disabled engine list keeps the not-available message as its summary; an enabled
            // one keeps whatever summary was already set.
            if (!bSetting)
            {
                listPref.setSummary(getString(R.string.msg_TTSVoiceEngine_NotAbvailable));
            }
            listPref.setEnabled(bSetting);
        }

        SeekBarDialogPreference seekbarPref_VoiceRate = (SeekBarDialogPreference)findPreference("pref_Settings_OtherSettings_VoiceRate");
        if (seekbarPref_VoiceRate != null)
        {
            seekbarPref_VoiceRate.setEnabled(bSetting);
        }

        SeekBarDialogPreference seekbarPref_VoicePitch = (SeekBarDialogPreference)findPreference("pref_Settings_OtherSettings_VoicePitch");
        if (seekbarPref_VoicePitch != null)
        {
            seekbarPref_VoicePitch.setEnabled(bSetting);
        }
    }

    private void ChangeAllPreferenceDisplay(Context context)
    {
        ChangeVoiceEngineSettingsPreferenceDisplay(context);
    }

    /**
     * Rebuilds the parameter category from scratch, removing all seven dynamic keys before adding
     * the set for the current engine, so repeated calls from the receiver and the engine listener
     * do not create duplicates.
     */
    private void ChangeVoiceEngineSettingsPreferenceDisplay(Context context)
    {
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_OtherSettings_VoiceInterval");
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_OtherSettings_VoiceRate");
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_OtherSettings_VoicePitch");
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_OtherSettings_VoiceText");
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_OtherSettings_ZeroPronuncication");
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_VoiceEngine_EnginePkgName");
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_VoiceEngine_EngineVoiceName");

        // Value 1 gets engine package, voice, rate and pitch controls; every other value gets
        // interval and zero-pronunciation. Both branches end with the voice test entry.
        if (mVoiceEngine == 1)
        {
            CreateVoiceEnginePkgNamePref(mContext);
            CreateVoiceEngineVoiceNamePref(mContext);
            CreateVoiceRatePref(mContext);
            CreateVoicePitchPref(mContext);

            CreateVoiceTestPref(mContext);
        }
        else
        {
            CreateVoiceIntervalPref(mContext);
			CreateZeroPronunciationPref(mContext);
			
			CreateVoiceTestPref(mContext);
        }
    }

    /**
     * Returns true only when the category exists, holds the key and the removal succeeds. Absent
     * entries are not an error, which lets callers remove keys that were never added.
     */
    private boolean DeletePrefFromCategory(Context context, String strCategoryKey, String strPrefKey)
    {
        PreferenceCategory prefCategory = (PreferenceCategory)findPreference(strCategoryKey);
        if (prefCategory != null)
        {
            Preference preference = prefCategory.findPreference(strPrefKey);
            if (preference != null)
            {
                return prefCategory.removePreference(preference);
            }
            else
            {
                return false;
            }
        }

        return false;
    }

    /**
     * When the TTS instance is not ready, the builder adds nothing and the lookup returns null, so
     * no listener is attached until a later rebuild.
     */
    private void CreateVoiceEnginePkgNamePref(Context context)
    {
        CreateDynamicVoiceEnginePkgNameListPreference(context);

        ListPreference listPref = (ListPreference)findPreference("pref_Settings_VoiceEngine_EnginePkgName");
        if (listPref == null)
        {
            return;
        }
        ShowVoiceEnginePkgNameSummary(mStrVoiceEnginePkgName);

        // A case-insensitive match with the current package means nothing to do. Otherwise the
        // package is validated against the engine table, persisted, broadcast, and TTS is
        // re-initialised with it. The voice list then reflects the new engine once the init-done
        // broadcast triggers a rebuild.
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String strPkgName = (String)newValue;

                if (strPkgName.equalsIgnoreCase(mStrVoiceEnginePkgName))
                {
                    return true;
                }

                String strLabel = "";
                int nCount = mStrVoiceEnginePkgNameTable.size();
                for (int i = 0; i < nCount; i++)
                {
                    if (mStrVoiceEnginePkgNameTable.get(i).equalsIgnoreCase(strPkgName))
                    {
                        strLabel = mStrVoiceEnginePkgLabelTable.get(i);
                        mStrVoiceEnginePkgName = strPkgName;
                        break;
                    }
                }
                // An empty label means the package was not found in the table. The stored package
                // becomes empty, and the summary falls back to the default engine label.
                if (strLabel.equals(""))
                {
                    mStrVoiceEnginePkgName = "";
                }

                ShowVoiceEnginePkgNameSummary(mStrVoiceEnginePkgName);

                SharedPreferences sharedPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                sharedPref.edit().putString("Pref_VoiceEngine_PkgName", mStrVoiceEnginePkgName).commit();
                SendSettingChangeEvent(context, "Pref_VoiceEngine_PkgName");

                // InitializeTTS ignores this call if a worker is already running, so a change made
                // during initialisation is only picked up by a later initialisation.
                InitializeTTS(mContext);

                return true;
            }
        });
    }

    /**
     * Reads the engines from the live TTS instance, refills the parallel label and name tables,
     * and adds a new list preference whose entries are labels and whose values are package names.
     */
    private void CreateDynamicVoiceEnginePkgNameListPreference(Context context)
    {
        if (mTTSforSettings == null)
        {
            return;
        }

        mStrVoiceEngineDefaultPkgName = mTTSforSettings.getDefaultEngine();
        List<TextToSpeech.EngineInfo> TTSengineInformationTable = mTTSforSettings.getEngines();
        boolean bSpeechEngineExist = false;

        mStrVoiceEnginePkgLabelTable.clear();
        mStrVoiceEnginePkgNameTable.clear();
        for (TextToSpeech.EngineInfo engineInfo: TTSengineInformationTable)
        {
            mStrVoiceEnginePkgLabelTable.add(engineInfo.label);
            mStrVoiceEnginePkgNameTable.add(engineInfo.name);

            // Records whether the stored package is among the installed engines, comparing names
            // without regard to case.
            if (engineInfo.name.equalsIgnoreCase(mStrVoiceEnginePkgName))
            {
                bSpeechEngineExist = true;
            }

            if (engineInfo.name.equalsIgnoreCase(mStrVoiceEngineDefaultPkgName))
            {
                mStrVoiceEngineDefaultPkgLabel = engineInfo.label;
            }
        }

        String[] arrPkgLabel = mStrVoiceEnginePkgLabelTable.toArray(new String[mStrVoiceEnginePkgLabelTable.size()]);
        String[] arrPkgName = mStrVoiceEnginePkgNameTable.toArray(new String[mStrVoiceEnginePkgNameTable.size()]);

        ListPreference voiceEnginePkgNameListPref = new ListPreference(context);
        voiceEnginePkgNameListPref.setKey("pref_Settings_VoiceEngine_EnginePkgName");
        voiceEnginePkgNameListPref.setTitle(R.string.txt_List_VoiceEnginePkgName);
        voiceEnginePkgNameListPref.setDialogTitle(R.string.txt_List_VoiceEnginePkgNameDialogTitle);
        voiceEnginePkgNameListPref.setEntries(arrPkgLabel);
        voiceEnginePkgNameListPref.setEntryValues(arrPkgName);
        // The default value is the stored package when it is installed, otherwise the package
        // reported as the system default engine.
        if (bSpeechEngineExist == true)
        {
            voiceEnginePkgNameListPref.setDefaultValue(mStrVoiceEnginePkgName);
        }
        else
        {
            voiceEnginePkgNameListPref.setDefaultValue(mTTSforSettings.getDefaultEngine());
        }

        PreferenceCategory voiceEngineParamCategory = (PreferenceCategory)findPreference("pref_Category_VoiceEngine_Param");
        if (voiceEngineParamCategory != null)
        {
            voiceEngineParamCategory.addPreference(voiceEnginePkgNameListPref);
        }
    }

    /**
     * Looks up the label for a package name without regard to case. When nothing matches, for
     * example when the name is empty or was uninstalled, the default engine's label is shown
     * instead.
     */
    private void ShowVoiceEnginePkgNameSummary(String strPkgName)
    {
        ListPreference listPref = (ListPreference)findPreference("pref_Settings_VoiceEngine_EnginePkgName");
        if (listPref == null)
        {
            return;
        }

        String strLabel = "";
        String[] labelArray = mStrVoiceEnginePkgLabelTable.toArray(new String[mStrVoiceEnginePkgLabelTable.size()]);
        String[] pkgNameArray = mStrVoiceEnginePkgNameTable.toArray(new String[mStrVoiceEnginePkgNameTable.size()]);
        for (int i = 0; i < pkgNameArray.length; i++)
        {
            if (pkgNameArray[i].equalsIgnoreCase(strPkgName))
            {
                strLabel = labelArray[i];
                break;
            }
        }
        if (strLabel.equals(""))
        {
            strLabel = mStrVoiceEngineDefaultPkgLabel;
        }

        listPref.setSummary(strLabel);
    }

    /**
     * Like the package list, this returns without a listener when the voice list could not be
     * built: no TTS yet, no voices, or no voice passing the locale filter.
     */
    private void CreateVoiceEngineVoiceNamePref(Context context)
    {
        CreateDynamicVoiceEngineVoiceNameListPreference(context);

        ListPreference listPref = (ListPreference)findPreference("pref_Settings_VoiceEngine_EngineVoiceName");
        if (listPref == null)
        {
            return;
        }

        ShowVoiceEngineVoiceNameSummary(mStrVoiceEngineVoiceName);

        // The chosen value is a Voice.toString() string taken from the entry values. It is stored
        // as given and broadcast; the TTS instance is not re-created for a voice change.
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String strVoiceName = (String)newValue;

                if (strVoiceName.equalsIgnoreCase(mStrVoiceEngineVoiceName))
                {
                    return true;
                }

                mStrVoiceEngineVoiceName = strVoiceName;

                ShowVoiceEngineVoiceNameSummary(mStrVoiceEngineVoiceName);

                SharedPreferences sharedPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                sharedPref.edit().putString("Pref_VoiceEngine_VoiceName", mStrVoiceEngineVoiceName).commit();
                SendSettingChangeEvent(context, "Pref_VoiceEngine_VoiceName");

                return true;
            }
        });

        return;
    }

    /**
     * Builds the voice list from the voices reported by the current TTS instance, keeping only
     * allowed locales and pairing each entry with a Voice in mVoiceTable.
     */
    private void CreateDynamicVoiceEngineVoiceNameListPreference(Context context)
    {
        if (mTTSforSettings == null)
        {
            return;
        }

        String strDefultVoiceName = "";

        mVoiceTable.clear();
        Set<Voice> systemVoiceTable = null;
        // getVoices is wrapped because the engine call can throw. On failure the set stays null,
        // and the method returns before adding any list.
        try
        {
            systemVoiceTable = mTTSforSettings.getVoices();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Japanese locale lists only Japanese voices; others list the default locale and US English
        boolean bLimitedLocale = false;
        // Locales are compared as full toString values. With a Japanese default only "ja_JP"
        // voices pass, so a voice whose locale is plain "ja" is dropped. A default of fr_FR keeps
        // fr_FR and en_US voices.
        String strLimitedLocale = "";
        if (VoiceTimeSignalLib.isDefaultLocaleJapan())
        {
            bLimitedLocale = true;
            strLimitedLocale = Locale.JAPAN.toString();
        }
        else
        {
            bLimitedLocale = false;
            strLimitedLocale = Locale.getDefault().toString();
        }
        String strLimitedUSLocale = Locale.US.toString();

        if ((systemVoiceTable == null) || (systemVoiceTable.size() <= 0))
        {
            return;
        }

        // Three parallel lists indexed like mVoiceTable: display name, full toString used as the
        // entry value, and the locale display name.
        List<String> voiceNameTable = new ArrayList<String>();
        List<String> voiceFullNameTable = new ArrayList<String>();
        List<String> voiceLocaleTable = new ArrayList<String>();

        for (Voice voice : systemVoiceTable)
        {
            String strVoiceLocale = "";
            String strVoiceLocaleDisplayName = "";

            strVoiceLocale = voice.getLocale().toString();

            if (bLimitedLocale)
            {
                if (!strLimitedLocale.equalsIgnoreCase(strVoiceLocale))
                {
                    continue;
                }
            }
            else
            {
                if ((!strLimitedLocale.equalsIgnoreCase(strVoiceLocale)) &&
                    (!strLimitedUSLocale.equalsIgnoreCase(strVoiceLocale)))
                {
                    continue;
                }
            }

            mVoiceTable.add(voice);

            String strVoiceName = voice.getName();
            voiceNameTable.add(strVoiceName);

            strVoiceLocaleDisplayName = voice.getLocale().getDisplayName();
            voiceLocaleTable.add(strVoiceLocaleDisplayName);

            String strVoiceFullName = voice.toString();
            voiceFullNameTable.add(strVoiceFullName);

            // Finds the stored choice among the filtered voices, so an earlier selection stays the
            // default.
            if (strVoiceFullName.equalsIgnoreCase(mStrVoiceEngineVoiceName))
            {
                strDefultVoiceName = strVoiceFullName;
            }
        }
        if (voiceFullNameTable.size() <= 0)
        {
            return;
        }

        // Default selection order: the stored voice if it passed the filter, else the engine's
        // default voice, else the first filtered voice.
        if (strDefultVoiceName.equalsIgnoreCase(""))
        {
            if (mDefaultVoiceObj != null)
            {
                strDefultVoiceName = mDefaultVoiceObj.toString();
            }
            else
            {
                strDefultVoiceName = voiceFullNameTable.get(0);
            }
        }

        // A voice with an empty name gets a null span, so its entry slot stays null in the array.
        CharSequence[] listEntries = new CharSequence[voiceNameTable.size()];
        String[] listEntryValues = voiceFullNameTable.toArray(new String[voiceFullNameTable.size()]);
        for (int i = 0; i < voiceNameTable.size(); i++)
        {
            String strVoiceName = voiceNameTable.get(i);
            String strVoiceLocale = "";
            if (i < voiceLocaleTable.size())
            {
                strVoiceLocale = voiceLocaleTable.get(i);
            }
            SpannableString spannableVoiceName = getVoiceNameSpannableString(strVoiceName, strVoiceLocale, false);
            if (spannableVoiceName != null)
            {
                listEntries[i] = spannableVoiceName;
            }
        }

        ListPreference voice_EngineVoiceNameListPreference = new ListPreference(context);
        voice_EngineVoiceNameListPreference.setKey("pref_Settings_VoiceEngine_EngineVoiceName");
        voice_EngineVoiceNameListPreference.setTitle(R.string.txt_List_VoiceEngineVoiceName);
        voice_EngineVoiceNameListPreference.setDialogTitle(R.string.txt_List_VoiceEngineVoiceNameDialogTitle);

        voice_EngineVoiceNameListPreference.setEntries(listEntries);
        voice_EngineVoiceNameListPreference.setEntryValues(listEntryValues);

        voice_EngineVoiceNameListPreference.setDefaultValue(strDefultVoiceName);

        PreferenceCategory voiceEngineParamCategory = (PreferenceCategory)findPreference("pref_Category_VoiceEngine_Param");
        if (voiceEngineParamCategory != null)
        {
            voiceEngineParamCategory.addPreference(voice_EngineVoiceNameListPreference);
        }
    }

    /**
     * Formats "name [locale]". For name "abc" and locale "English" the text is "abc [English]", 13
     * chars. In list mode, chars 0 to 3 get the normal size and chars 4 to 13 ("[English]") get
     * the small size in gray. In summary mode only the bracket part is styled.
     */
    private SpannableString getVoiceNameSpannableString(String strVoiceName, String strVoiceLocaleDisplayName, boolean bSummary)
    {
        int nNormalTextSize = (int)getResources().getDimension(R.dimen.text_size_medium);
        int nSmallTextSize = (int)getResources().getDimension(R.dimen.text_size_verysmall);

        int nVoiceNameLen = strVoiceName.length();
        // An empty name yields null, which callers either skip or pass on as the summary.
        if (nVoiceNameLen < 1)
        {
            return null;
        }

        int nVoiceLocaleLen = strVoiceLocaleDisplayName.length();
        String strLocaleString = "";
        if (nVoiceLocaleLen > 0)
        {
            strLocaleString = " [" + strVoiceLocaleDisplayName + "]";

            // Adds the three bracket and space chars; after this the value is only tested for
            // being greater than zero.
            nVoiceLocaleLen += 3;
        }

        String strVoiceNameLocale = strVoiceName + strLocaleString;

        SpannableString spannableVoiceName = new SpannableString(strVoiceNameLocale);
        if (!bSummary)
        {
            if (nVoiceNameLen > 0)
            {
                // Dimension values are pixel sizes truncated to int, and AbsoluteSizeSpan treats
                // them as pixels.
                AbsoluteSizeSpan sizeSpanNormal = new AbsoluteSizeSpan(nNormalTextSize);
                spannableVoiceName.setSpan(sizeSpanNormal, 0, nVoiceNameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (nVoiceLocaleLen > 0)
            {
                AbsoluteSizeSpan sizeSpanSmall = new AbsoluteSizeSpan(nSmallTextSize);
                // The span starts at nVoiceNameLen + 1, past the separating space, so it begins at
                // the opening bracket.
                spannableVoiceName.setSpan(sizeSpanSmall, nVoiceNameLen + 1, spannableVoiceName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan foregroundSpanSmall = new ForegroundColorSpan(Color.GRAY);
                spannableVoiceName.setSpan(foregroundSpanSmall, nVoiceNameLen + 1, spannableVoiceName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        else
        {
            if (nVoiceLocaleLen > 0)
            {
                AbsoluteSizeSpan sizeSpanSmall = new AbsoluteSizeSpan(nSmallTextSize);
                spannableVoiceName.setSpan(sizeSpanSmall, nVoiceNameLen + 1, spannableVoiceName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan foregroundSpanSmall = new ForegroundColorSpan(Color.GRAY);
                spannableVoiceName.setSpan(foregroundSpanSmall, nVoiceNameLen + 1, spannableVoiceName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannableVoiceName;
    }

    /**
     * Resolves the summary and the selected value for the voice list from a full voice name,
     * falling back to the default voice and then to the first listed voice.
     */
    private void ShowVoiceEngineVoiceNameSummary(String strSelectedVoiceFullName)
    {
        ListPreference listPref = (ListPreference)findPreference("pref_Settings_VoiceEngine_EngineVoiceName");
        if (listPref == null)
        {
            return;
        }

        CharSequence strVoiceName = "";
        String strVoiceFullName = "";

        String strDefaultVoiceFullName = "";
        CharSequence strDefaultVoiceName = "";
        boolean bSelectedVoiceName = false;

        // The default voice's full name and formatted label are prepared first, so they can be
        // used if the selected name is not found.
        if (mDefaultVoiceObj != null)
        {
            strDefaultVoiceFullName = mDefaultVoiceObj.toString();
            strDefaultVoiceName = getVoiceNameSpannableString(mDefaultVoiceObj.getName(), mDefaultVoiceObj.getLocale().getDisplayName(), true);
        }

        if (mVoiceTable.size() > 0)
        {
            // A match on the selected name stops the loop. bSelectedVoiceName is also set when the
            // default voice is seen before that point, which tells the code below that the default
            // voice is in the filtered table.
            for (Voice voice : mVoiceTable)
            {
                String strObjVoiceFullName = "";
                strObjVoiceFullName = voice.toString();

                if (strObjVoiceFullName.equalsIgnoreCase(strSelectedVoiceFullName))
                {
                    strVoiceName = getVoiceNameSpannableString(voice.getName(), voice.getLocale().getDisplayName(), true);

                    bSelectedVoiceName = true;
                    break;
                }

                if (strDefaultVoiceFullName.equalsIgnoreCase(strObjVoiceFullName))
                {
                    bSelectedVoiceName = true;
                }
            }
        }

        // An empty value still here means the selected name was not in the table.
        if (strVoiceName.equals(""))
        {
            if (bSelectedVoiceName == true)
            {
                strVoiceName = strDefaultVoiceName;
                strVoiceFullName = strDefaultVoiceFullName;
            }
            else
            {
                // This fallback reads index 0, relying on mVoiceTable still holding the voices the
                // list was built from; the list exists only when at least one voice passed the
                // filter.
                strVoiceName = getVoiceNameSpannableString(mVoiceTable.get(0).getName(), mVoiceTable.get(0).getLocale().getDisplayName(), true);
                strVoiceFullName = mVoiceTable.get(0).toString();
            }
        }
        else
        {
            strVoiceFullName = strSelectedVoiceFullName;
        }

        listPref.setSummary(strVoiceName);
        // Setting the value keeps the list's checked item in line with the summary, even when a
        // fallback voice was chosen.
        listPref.setValue(strVoiceFullName);
    }

    /**
     * Builds the interval list. Its change listener validates against the resource arrays and
     * commits the result to "Pref_VoiceInterval".
     */
    private void CreateVoiceIntervalPref(Context context)
    {
        CreateDynamicVoiceIntervalListPreference(context);

        ListPreference listPref = (ListPreference)findPreference("pref_Settings_OtherSettings_VoiceInterval");
        if (listPref == null)
        {
            return;
        }

        ShowVoiceIntervalSummary(mVoiceInterval);

        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                int nVoiceInterval = Integer.parseInt((String)newValue);

                SharedPreferences sharedPrefence = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                String[] strVoiceIntervalEntries = context.getResources().getStringArray(R.array.pref_List_VoiceInterval_Entries);
                String[] strVoiceIntervalValues = context.getResources().getStringArray(R.array.pref_List_VoiceInterval_Values);
                String strSummary = "";
                boolean bFound = false;
                for (int i = 0; i < strVoiceIntervalValues.length; i++)
                {
                    if (Integer.parseInt(strVoiceIntervalValues[i]) == nVoiceInterval)
                    {
                        strSummary = strVoiceIntervalEntries[i];

                        preference.setPersistent(true);

                        bFound = true;
                        break;
                    }
                }
                // Unknown values are stored as 0, while the summary stays empty because no entry
                // matched.
                if (!bFound)
                {
                    nVoiceInterval = 0;
                }

                preference.setSummary(strSummary);

                sharedPrefence.edit().putInt("Pref_VoiceInterval", nVoiceInterval).commit();
                SendSettingChangeEvent(context, "Pref_VoiceInterval");

                return true;
            }
        });
    }

    /**
     * The entries and values come straight from resources, with "0" as the default value.
     */
    private void CreateDynamicVoiceIntervalListPreference(Context context)
    {
        String strVoiceIntervalDefaultValues = Integer.toString(0);

        ListPreference voiceIntervalListPreference = new ListPreference(context);
        voiceIntervalListPreference.setKey("pref_Settings_OtherSettings_VoiceInterval");
        voiceIntervalListPreference.setTitle(getString(R.string.txt_List_VoiceInterval));
        voiceIntervalListPreference.setDialogTitle(getString(R.string.txt_List_VoiceIntervalDialogTitle));
        String[] listEntries = getResources().getStringArray(R.array.pref_List_VoiceInterval_Entries);
        String[] listEntryValues = getResources().getStringArray(R.array.pref_List_VoiceInterval_Values);
        voiceIntervalListPreference.setEntries(listEntries);
        voiceIntervalListPreference.setEntryValues(listEntryValues);
        voiceIntervalListPreference.setDefaultValue(strVoiceIntervalDefaultValues);

        PreferenceCategory voiceEngineParamCategory = (PreferenceCategory)findPreference("pref_Category_VoiceEngine_Param");
        if (voiceEngineParamCategory != null)
        {
            voiceEngineParamCategory.addPreference(voiceIntervalListPreference);
        }
    }

    /**
     * Summary and default value both come from the first value equal to the given interval; no
     * match leaves an empty summary and an unchanged default.
     */
    private void ShowVoiceIntervalSummary(int nVoiceIntervalValue)
    {
        ListPreference listPref = (ListPreference)findPreference("pref_Settings_OtherSettings_VoiceInterval");
        if (listPref == null)
        {
            return;
        }

        String[] strVoiceIntervalEntries = getResources().getStringArray(R.array.pref_List_VoiceInterval_Entries);
        String[] strVoiceIntervalValues = getResources().getStringArray(R.array.pref_List_VoiceInterval_Values);
        String strSummary = "";
        for (int i = 0; i < strVoiceIntervalValues.length; i++)
        {
            if (Integer.parseInt(strVoiceIntervalValues[i]) == nVoiceIntervalValue)
            {
                strSummary = strVoiceIntervalEntries[i];

                listPref.setDefaultValue(strVoiceIntervalValues[i]);

                break;
            }
        }
        listPref.setSummary(strSummary);
    }

    /**
     * Same pattern as the interval list, but the listener also updates mZeroPronunciation so later
     * rebuilds show the new summary.
     */
    private void CreateZeroPronunciationPref(Context context)
    {
        CreateDynamicZeroPronunciationListPreference(context);

        ListPreference listPref = (ListPreference)findPreference("pref_Settings_OtherSettings_ZeroPronuncication");
        if (listPref == null)
        {
            return;
        }

        ShowZeroPronunciationSummary(mZeroPronunciation);

        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                int nZeroPronuncication = Integer.parseInt((String)newValue);

                SharedPreferences sharedPrefence = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

                String[] strZeroPronuncicationEntries = context.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Entries);
                String[] strZeroPronuncicationValues = context.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Values);
                String strSummary = "";
                boolean bFound = false;
                for (int i = 0; i < strZeroPronuncicationValues.length; i++)
                {
                    if (Integer.parseInt(strZeroPronuncicationValues[i]) == nZeroPronuncication)
                    {
                        strSummary = strZeroPronuncicationEntries[i];

                        preference.setPersistent(true);

                        bFound = true;
                        break;
                    }
                }
                // An unrecognised value is stored and kept in the field as 0.
                if (!bFound)
                {
                    nZeroPronuncication = 0;
                }

                mZeroPronunciation = nZeroPronuncication;

                preference.setSummary(strSummary);

                sharedPrefence.edit().putInt("Pref_ZeroPronunciation", mZeroPronunciation).commit();
                SendSettingChangeEvent(context, "Pref_ZeroPronunciation");

                return true;
            }
        });
    }

    /**
     * Dialog title reuses the preference title string.
     */
    private void CreateDynamicZeroPronunciationListPreference(Context context)
    {
        String strZeroPronuncicationDefaultValues = Integer.toString(0);

        ListPreference zeroPronunciationListPreference = new ListPreference(context);
        zeroPronunciationListPreference.setKey("pref_Settings_OtherSettings_ZeroPronuncication");
        zeroPronunciationListPreference.setTitle(getString(R.string.txt_List_ZeroPronunciation));
        zeroPronunciationListPreference.setDialogTitle(getString(R.string.txt_List_ZeroPronunciation));
        String[] listEntries = getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Entries);
        String[] listEntryValues = getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Values);
        zeroPronunciationListPreference.setEntries(listEntries);
        zeroPronunciationListPreference.setEntryValues(listEntryValues);
        zeroPronunciationListPreference.setDefaultValue(strZeroPronuncicationDefaultValues);
        
        PreferenceCategory voiceEngineParamCategory = (PreferenceCategory)findPreference("pref_Category_VoiceEngine_Param");
        if (voiceEngineParamCategory != null)
        {
            voiceEngineParamCategory.addPreference(zeroPronunciationListPreference);
        }
    }

    /**
     * Matches the stored value against the resource values to set the summary and default; no
     * match leaves an empty summary.
     */
    private void ShowZeroPronunciationSummary(int nZeroPronuncication)
    {
        ListPreference listPref = (ListPreference)findPreference("pref_Settings_OtherSettings_ZeroPronuncication");
        if (listPref == null)
        {
            return;
        }

        String[] strZeroPronuncicationEntries = getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Entries);
        String[] strZeroPronuncicationValues = getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Values);
        String strSummary = "";
        for (int i = 0; i < strZeroPronuncicationValues.length; i++)
        {
            if (Integer.parseInt(strZeroPronuncicationValues[i]) == nZeroPronuncication)
            {
                strSummary = strZeroPronuncicationEntries[i];

                listPref.setDefaultValue(strZeroPronuncicationValues[i]);

                break;
            }
        }
        listPref.setSummary(strSummary);
    }

    /**
     * Builds the rate seek bar and, if it was added, shows the stored rate and installs a listener
     * that persists changes.
     */
    private void CreateVoiceRatePref(Context context)
    {
        CreateDynamicVoiceRateSeekbarPreference(context);

        SeekBarDialogPreference seekbarPref = (SeekBarDialogPreference)findPreference("pref_Settings_OtherSettings_VoiceRate");
        if (seekbarPref == null)
        {
            return;
        }

        ShowVoiceRateSummary(mVoiceRate);

        seekbarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The custom seek bar preference reports its value as an Integer, so a direct
                // unboxing cast is used.
                int nValue = (Integer)newValue;

                preference.setSummary(Integer.toString(nValue));

                // setDefault is updated as well, so reopening the dialog starts from the value
                // just chosen.
                preference.setPersistent(true);
                ((SeekBarDialogPreference)preference).setDefault(nValue);

                mVoiceRate = nValue;

                SharedPreferences sharedPrefence = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                sharedPrefence.edit().putInt("Pref_VoiceRate", mVoiceRate).commit();
                SendSettingChangeEvent(context, "Pref_VoiceRate");

                return true;
            }
        });
    }

    private void CreateDynamicVoiceRateSeekbarPreference(Context context)
    {
        // The attribute set is parsed from the seek bar layout resource because
        // SeekBarDialogPreference is constructed with one.
        AttributeSet attSet = Xml.asAttributeSet(context.getResources().getLayout(R.layout.layout_preference_dialog_seekbar));

        SeekBarDialogPreference voiceRateSeekbarPref = new SeekBarDialogPreference(context, attSet);

        voiceRateSeekbarPref.setKey("pref_Settings_OtherSettings_VoiceRate");
        voiceRateSeekbarPref.setTitle(getString(R.string.txt_SeekBar_VoiceRate));
        voiceRateSeekbarPref.setDialogTitle(getString(R.string.txt_SeekBar_VoiceRate_DialogTitle));
        voiceRateSeekbarPref.setDialogMessage(getString(R.string.txt_SeekBar_VoiceRate_DialogMessage));
        voiceRateSeekbarPref.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        // Rate range is 1 to 20, which holds the stored default of 10.
        voiceRateSeekbarPref.setMin(1);
        voiceRateSeekbarPref.setMax(20);

        PreferenceCategory voiceEngineParamCategory = (PreferenceCategory)findPreference("pref_Category_VoiceEngine_Param");
        if (voiceEngineParamCategory != null)
        {
            voiceEngineParamCategory.addPreference(voiceRateSeekbarPref);
        }
    }

    /**
     * Shows the number as plain text and makes it the dialog's starting position.
     */
    private void ShowVoiceRateSummary(int nVoiceRate)
    {
        SeekBarDialogPreference seekbarPref = (SeekBarDialogPreference)findPreference("pref_Settings_OtherSettings_VoiceRate");
        if (seekbarPref == null)
        {
            return;
        }

        seekbarPref.setSummary(Integer.toString(nVoiceRate));
        seekbarPref.setDefault(nVoiceRate);
    }

    /**
     * Same flow as the rate control, writing to "Pref_VoicePitch" instead.
     */
    private void CreateVoicePitchPref(Context context)
    {
        CreateDynamicVoicePitchSeekbarPreference(context);

        SeekBarDialogPreference seekbarPref = (SeekBarDialogPreference)findPreference("pref_Settings_OtherSettings_VoicePitch");
        if (seekbarPref == null)
        {
            return;
        }

        ShowVoicePitchSummary(mVoicePitch);

        seekbarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Unboxed the same way as the rate value.
                int nValue = (Integer)newValue;

                preference.setSummary(Integer.toString(nValue));

                preference.setPersistent(true);
                ((SeekBarDialogPreference)preference).setDefault(nValue);

                mVoicePitch = nValue;

                SharedPreferences sharedPrefence = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                sharedPrefence.edit().putInt("Pref_VoicePitch", mVoicePitch).commit();
                SendSettingChangeEvent(context, "Pref_VoicePitch");

                return true;
            }
        });
    }


    private void CreateDynamicVoicePitchSeekbarPreference(Context context)
    {
        // Built from the same seek bar layout as the rate control.
        AttributeSet attSet = Xml.asAttributeSet(context.getResources().getLayout(R.layout.layout_preference_dialog_seekbar));

        SeekBarDialogPreference voicePitchSeekbarPref = new SeekBarDialogPreference(context, attSet);

        voicePitchSeekbarPref.setKey("pref_Settings_OtherSettings_VoicePitch");
        voicePitchSeekbarPref.setTitle(getString(R.string.txt_SeekBar_VoicePitch));
        voicePitchSeekbarPref.setDialogTitle(getString(R.string.txt_SeekBar_VoicePitch_DialogTitle));
        voicePitchSeekbarPref.setDialogMessage(getString(R.string.txt_SeekBar_VoicePitch_DialogMessage));
        voicePitchSeekbarPref.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        // Pitch uses the same 1 to 20 range as rate.
        voicePitchSeekbarPref.setMin(1);
        voicePitchSeekbarPref.setMax(20);

        PreferenceCategory voiceEngineParamCategory = (PreferenceCategory)findPreference("pref_Category_VoiceEngine_Param");
        if (voiceEngineParamCategory != null)
        {
            voiceEngineParamCategory.addPreference(voicePitchSeekbarPref);
        }
    }

    /**
     * Mirrors ShowVoiceRateSummary for pitch.
     */
    private void ShowVoicePitchSummary(int nVoicePitch)
    {
        SeekBarDialogPreference seekbarPref = (SeekBarDialogPreference)findPreference("pref_Settings_OtherSettings_VoicePitch");
        if (seekbarPref == null)
        {
            return;
        }

        seekbarPref.setSummary(Integer.toString(nVoicePitch));
        seekbarPref.setDefault(nVoicePitch);
    }

    /**
     * The test entry only sends an in-app VOICETEST broadcast. No speech is produced by this
     * fragment, so the test uses whatever the receiving component has loaded from the committed
     * settings.
     */
    private void CreateVoiceTestPref(Context context)
    {
        CreateDynamicVoiceTestPreference(context);

        PreferenceScreen pre_screen_Voice_Test = (PreferenceScreen)findPreference("pref_Settings_OtherSettings_VoiceText");
        if (pre_screen_Voice_Test == null)
        {
            return;
        }
        pre_screen_Voice_Test.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent();
                intent.setPackage(mContext.getPackageName());
                intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_VOICETEST");
                mContext.sendBroadcast(intent);

                return true;
            }
        });
    }

    private void CreateDynamicVoiceTestPreference(Context context)
    {
        // Created as a PreferenceScreen so it acts as a clickable row without a stored value.
        PreferenceScreen voiceTestPreference = getPreferenceManager().createPreferenceScreen(mContext);
        voiceTestPreference.setKey("pref_Settings_OtherSettings_VoiceText");
        voiceTestPreference.setTitle(getString(R.string.txt_Preference_VoiceTest));

        PreferenceCategory voiceEngineParamCategory = (PreferenceCategory)findPreference("pref_Category_VoiceEngine_Param");
        if (voiceEngineParamCategory != null)
        {
            voiceEngineParamCategory.addPreference(voiceTestPreference);
        }
    }

    /**
     * Interruptions and other exceptions are swallowed, so the polling loops just continue after
     * an early wake-up.
     */
    private void ThreadSleep(long sleepTime)
    {
        try
        {
            Thread.sleep(sleepTime);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts at most one worker. Later calls return at once while mTTSInitializeThread is set. The
     * completion flag is reset before the spinner is shown.
     */
    private void InitializeTTS(Context context)
    {
        synchronized (mInitializeTTSLockObject)
        {
            if (mTTSInitializeThread != null)
            {
                return;
            }

            synchronized(mParameterLockObject)
            {
                mbTTSListenerInitDone = false;
            }

            // The spinner stays up until the worker sends EVENT_FINISH_WAITSPINNER, which the
            // receiver turns into a dismissal.
            VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity)getActivity(), mWaitProgressDialog);

            mTTSInitializeThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // The old instance is shut down and the voice table cleared under the lock
                    // before the new instance is created, so readers never see a stale table
                    // paired with a new engine.
                    synchronized (mTTSforSettings_LockObject)
                    {
                        if (mTTSforSettings != null)
                        {
                            mTTSforSettings.shutdown();
                            mTTSforSettings = null;
                        }
                        if (mVoiceTable != null)
                        {
                            mVoiceTable.clear();
                        }

                        // mStrVoiceEnginePkgName selects the engine. The listener's onInit reports
                        // when the new instance is ready.
                        mTTSforSettings = new TextToSpeech(mContext, mTTSInitListener, mStrVoiceEnginePkgName);
                    }

                    // Wait up to 30 seconds for the init listener
                    for (int i = 0; i < 60; i++)
                    {
                        // The flag is polled every 500 ms, 60 times at most. Only a SUCCESS from
                        // onInit stops the loop early; a failed init runs the full wait and
                        // continues anyway.
                        boolean bDone = false;

                        synchronized (mParameterLockObject)
                        {
                            bDone = mbTTSListenerInitDone;
                        }

                        if (bDone == true)
                        {
                            break;
                        }
                        else
                        {
                            ThreadSleep(500);
                        }
                    }

                    // Japanese when the default locale is Japan, otherwise English. Results of 0
                    // or more from isLanguageAvailable mean the language is supported at some
                    // level, so it is applied.
                    Locale localeSpeech = Locale.ENGLISH;
                    if (VoiceTimeSignalLib.isDefaultLocaleJapan())
                    {
                        localeSpeech = Locale.JAPANESE;
                    }

                    if (mTTSforSettings.isLanguageAvailable(localeSpeech) >= 0)
                    {
                        mTTSforSettings.setLanguage(localeSpeech);
                    }

                    try
                    {
                        // getDefaultVoice is guarded because the engine call can throw;
                        // mDefaultVoiceObj then stays null and the voice lists fall back to the
                        // first voice.
                        mDefaultVoiceObj = mTTSforSettings.getDefaultVoice();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        mDefaultVoiceObj = null;
                    }

                    // The receiver rebuilds the category on this broadcast, which is how the
                    // engine and voice lists appear once their data is ready.
                    Intent intent = new Intent();
                    intent.setPackage(mContext.getPackageName());
                    intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_SETTING_INITDONE");
                    mContext.sendBroadcast(intent);

                    SendFinishWaitSpinnerIntent();

                    // Clearing the field lets the next InitializeTTS call start a new worker.
                    mTTSInitializeThread.interrupt();
                    mTTSInitializeThread = null;
                }
            });

            mTTSInitializeThread.start();
        }
    }

    /**
     * Init callback shared by every TTS instance this fragment creates. It applies the speech
     * language and signals the waiting worker.
     */
    class TTSInitListener implements TextToSpeech.OnInitListener
    {
        @Override
        public synchronized void onInit(int status)
        {
            int nCount = 0;

            // onInit can arrive before the constructor's result is stored in mTTSforSettings, so
            // it waits up to 60 × 50 ms = 3 s for the field to be set.
            while (mTTSforSettings == null)
            {
                nCount++;
                if (nCount > 60)
                {
                    break;
                }
                else
                {
                    ThreadSleep(50);
                }
            }

            // Only success sets the completion flag. Any other status leaves the worker polling
            // until its 30 s limit.
            if (status == TextToSpeech.SUCCESS)
            {
                Locale localeSpeech = Locale.ENGLISH;
                if (VoiceTimeSignalLib.isDefaultLocaleJapan())
                {
                    localeSpeech = Locale.JAPANESE;
                }

                // Language setup takes the same lock as instance replacement, so it cannot run
                // while the worker swaps instances.
                synchronized (mTTSforSettings_LockObject)
                {
                    if (mTTSforSettings.isLanguageAvailable(localeSpeech) >= 0)
                    {
                        mTTSforSettings.setLanguage(localeSpeech);
                    }
                }

                synchronized(mParameterLockObject)
                {
                    mbTTSListenerInitDone = true;
                }
            }
        }
    }

    /**
     * Dispatches the three actions registered in onCreate. Other actions are ignored.
     */
    private BroadcastReceiver SettingsEventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_RELOADRETURN".equals(action))
            {
                // A reload result refreshes only the engine list's summary and enabled state.
                TTSReloadCompleteProcess(context);
            }
            else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_OSTTSENGINE_SETTING_INITDONE".equals(action))
            {
                // Init done: the parameter category is rebuilt, now with access to the new engine
                // and voice data.
                ChangeAllPreferenceDisplay(mContext);
            }
            else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(action))
            {
                VoiceTimeSignalLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };

    /**
     * Package-scoped broadcast naming the stored key that changed, for example "Pref_VoiceRate",
     * so listeners can reload only that value.
     */
    private void SendSettingChangeEvent(Context context, String strSettingName)
    {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
        intent.putExtra("PARAM_SETTING_NAME", strSettingName);
        context.sendBroadcast(intent);
    }

    /**
     * Sent from the worker thread, so the dialog is dismissed by the receiver rather than touched
     * directly from that thread.
     */
    private void SendFinishWaitSpinnerIntent()
    {
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }
}
