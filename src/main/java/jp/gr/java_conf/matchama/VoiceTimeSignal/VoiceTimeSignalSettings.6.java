/*
 * Builds the voice time signal settings screen in code: an LED colour list, a screen turn-on
 * checkbox and a clock display list, each in a normal variant and a half-hour variant chosen by
 * iProcMode 1, plus one half-hour pronunciation checkbox. Each Create...Pref method first calls
 * its CreateDynamic... helper, which builds the preference and adds it to a category found by key,
 * then finds it again by the same key, seeds it from a member field and attaches a change
 * listener. Each listener updates that field, writes the value to the private SharedPreferences
 * file "VoiceTimeSignal_Pref" under a separate key, and passes that key to SendSettingChangeEvent.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

/**
 * Field defaults 2, 6 and 1 match the default values the CreateDynamic helpers give their lists,
 * so an untouched list and the summary built from the field agree.
 */
public class VoiceTimeSignalSettings extends PreferenceActivity {
  // LED 発光色
  private int mVoiceTimeSignalLedColor = 2;

  // 画面点灯フラグ
  private boolean mbVoiceTimeSignalScrTurnOn = false;

  // 時刻表示
  private int mVoiceTimeSignalShowClock = 1;

  // 30分発声
  private boolean mb30Pronunciation = false;

  // LED 発光色(30分)
  private int mVoiceTimeSignalLedColor_30 = 6;

  // 画面点灯フラグ(30分)
  private boolean mbVoiceTimeSignalScrTurnOn_30 = false;

  // 時刻表示(30分)
  private int mVoiceTimeSignalShowClock_30 = 1;

  // 時報 LED 発光色一覧表示用ダイアログ作成
  private void CreateTimeSignalLedColorPref(Context context, int iProcMode) {
    // Final copies so the anonymous listener below can capture the context and mode.
    final Context  fcontext = context;
    final int      fiProcMode = iProcMode;
    int            iLedColor;

    // Must run first: it creates and adds the list whose key is looked up below; if its category
    // is absent, the lookup returns null and no listener is attached.
    CreateDynamicTimeSignalLedColorListPreference(context, iProcMode);

    String  strPrefKey;

    // iProcMode 1 selects the half-hour key and field; any other value, e.g. 0 or 2, falls to the
    // normal ones.
    switch(iProcMode) {
      // 30分モード
      case 1:
      {
        strPrefKey = "Pref_Settings_TimeSignal_LedColor30";
        iLedColor = mVoiceTimeSignalLedColor_30;
        break;
      }

      // 通常モード
      default:
      {
        strPrefKey = "Pref_Settings_TimeSignal_LedColor";
        iLedColor = mVoiceTimeSignalLedColor;
        break;
      }
    }

    // Null here means the helper could not attach the list to its category.
    final ListPreference pref_ledcolor = (ListPreference)findPreference(strPrefKey);
    if ( pref_ledcolor == null )
       return;

    // Shows the label for the field's current value before any user change, e.g. field 2 shows the
    // entry paired with value "2".
    ShowTimeSignalLedColorSummary( iLedColor, iProcMode );

    pref_ledcolor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // ListPreference passes its entry value as a String; parseInt throws NumberFormatException
        // if the values array holds a non-integer.
        int   iLedColor = Integer.parseInt((String)newValue);
        String  strPrefName;

        switch(fiProcMode) {
          // 30分モード
          case 1:
          {
            mVoiceTimeSignalLedColor_30 = iLedColor;
            strPrefName = "Pref_TimeSignal_LedColor30";
            break;
          }

          // 通常モード
          default:
          {
            mVoiceTimeSignalLedColor = iLedColor;
            strPrefName = "Pref_TimeSignal_LedColor";
            break;
          }
        }

        // The file "VoiceTimeSignal_Pref" uses keys such as "Pref_TimeSignal_LedColor", distinct
        // from the "Pref_Settings_..." key under which the preference itself persists.
        SharedPreferences VoiceTimeSignalPref =
          fcontext.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

        ShowTimeSignalLedColorSummary( iLedColor, fiProcMode );

        // commit() writes synchronously, so the new value is saved before SendSettingChangeEvent
        // runs.
        VoiceTimeSignalPref.edit().putInt(strPrefName, iLedColor).commit();

        SendSettingChangeEvent( fcontext, strPrefName );

        // Returning true accepts the change, so the ListPreference also stores and shows the new
        // value.
        return true;
      }
    });
  }

  // 時報 LED 発光色一覧表示オブジェクト作成
  private void CreateDynamicTimeSignalLedColorListPreference(Context context, int iProcMode) {
    String   strKey, strDialogTitle, strTitle;
    String   strDependency, strDefaultVal;
    String[] strEntries, strValues;
    String   strCategory;
    int      iTitleId, iDialogTitleId;

    switch(iProcMode) {
      // 30分モード
      case 1:
      {
        strKey        = "Pref_Settings_TimeSignal_LedColor30";
        iTitleId      = R.string.txt_List_VoiceTimeSignal_LedLightColor30;
        iDialogTitleId = R.string.txt_List_VoiceTimeSignal_DialogLedLightColor30;
        strCategory    = "pref_Category_VoiceTimeSignal_30Sound";
        strDependency = "Pref_Settings_TimeSignal_LedLight30";
        strDefaultVal = Integer.toString( 6 );
        break;
      }

      // 通常モード
      default:
      {
        strKey        = "Pref_Settings_TimeSignal_LedColor";
        iTitleId      = R.string.txt_List_VoiceTimeSignal_LedLightColor;
        iDialogTitleId = R.string.txt_List_VoiceTimeSignal_DialogLedLightColor;
        strCategory    = "pref_Category_VoiceTimeSignal";
        strDependency = "Pref_Settings_TimeSignal_LedLight";
        strDefaultVal =Integer.toString( 2 );
        break;
      }
    }

    // setKey must match the key that CreateTimeSignalLedColorPref and
    // ShowTimeSignalLedColorSummary look up for the same mode.
    ListPreference pref_ledcolor = new ListPreference( context );
    pref_ledcolor.setKey( strKey );
    strTitle = getString( iTitleId );
    pref_ledcolor.setTitle( strTitle );
    strDialogTitle = getString( iDialogTitleId );
    pref_ledcolor.setDialogTitle( strDialogTitle );
    // Entries and values are parallel arrays: the entry at index i is the label for the value at
    // index i.
    strEntries = getResources().getStringArray( R.array.pref_list_color_entries );
    strValues  = getResources().getStringArray( R.array.pref_list_color_values );
    pref_ledcolor.setEntries( strEntries );
    pref_ledcolor.setEntryValues( strValues );
    // A string default because entry values are strings; "2" for normal and "6" for half-hour,
    // matching the field defaults.
    pref_ledcolor.setDefaultValue( strDefaultVal );

    // If the category key is not found, the new list is never added and later lookups by its key
    // return null.
    PreferenceCategory pref_category = (PreferenceCategory)findPreference(strCategory);
    if ( pref_category != null ) {
      // Added before setDependency so the dependency key is resolved inside the attached
      // hierarchy; the list's enabled state then follows the preference keyed strDependency.
      pref_category.addPreference(pref_ledcolor);

       //LED発光フラグと連動
       pref_ledcolor.setDependency(strDependency);
    }
  }


  // 時報 画面点灯 チェックリストダイアログ作成
  private void CreateTimeSignalScrTurnOnPref(Context context, int iProcMode) {
    final Context  fcontext = context;
    final int      fiProcMode = iProcMode;
    boolean        bSetChecked;

    // Same order as the LED list: create and attach first, then look up and wire.
    CreateDynamicTimeSignalScrTurnOnCheckBoxPreference(context, iProcMode);

    String  strPrefKey;

    switch(iProcMode) {
      // 30分モード
      case 1:
      {
        strPrefKey = "Pref_Settings_TimeSignal_ScrTurnOn30";
        bSetChecked = mbVoiceTimeSignalScrTurnOn_30;
        break;
      }

      // 通常モード
      default:
      {
        strPrefKey = "Pref_Settings_TimeSignal_ScrTurnOn";
        bSetChecked = mbVoiceTimeSignalScrTurnOn;
        break;
      }
    }

    final CheckBoxPreference pref_ScrTurnOn =
                              (CheckBoxPreference)findPreference(strPrefKey);
    if ( pref_ScrTurnOn == null )
       return;

    // The checked state comes from the field, e.g. mbVoiceTimeSignalScrTurnOn false shows the box
    // unchecked.
    pref_ScrTurnOn.setChecked(bSetChecked);

    pref_ScrTurnOn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // CheckBoxPreference delivers its new state as a Boolean, unboxed here.
        boolean bChecked = (Boolean)newValue;
        String  strPrefName;

        switch(fiProcMode) {
          // 30分モード
          case 1:
          {
            mbVoiceTimeSignalScrTurnOn_30 = bChecked;
            strPrefName = "Pref_TimeSignal_ScrTurnOn30";
            break;
          }

          // 通常モード
          default:
          {
            mbVoiceTimeSignalScrTurnOn = bChecked;
            strPrefName = "Pref_TimeSignal_ScrTurnOn";
            break;
          }
        }

        SharedPreferences VoiceTimeSignalPref =
          fcontext.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

        // No summary refresh is needed here because setSummaryOn and setSummaryOff already switch
        // the text with the checked state.
        VoiceTimeSignalPref.edit().putBoolean( strPrefName, bChecked).commit();

        SendSettingChangeEvent( fcontext, strPrefName );

        return true;
      }
    });
  }

  // 時報 画面点灯 チェックリスト表示オブジェクト作成
  private void CreateDynamicTimeSignalScrTurnOnCheckBoxPreference(Context context, int iProcMode) {
    String   strKey;
    String   strCategory;
    int      iTitleId, iSummaryOn, iSummaryOff;

    switch(iProcMode) {
      // 30分モード
      case 1:
      {
        strKey         = "Pref_Settings_TimeSignal_ScrTurnOn30";
        iTitleId       = R.string.txt_CheckBox_VoiceTimeSignal_ScrTurnOn30;
        iSummaryOn     = R.string.txt_CheckBox_Summary_TimeSignal_ScrTurnOn30_On;
        iSummaryOff    = R.string.txt_CheckBox_Summary_TimeSignal_ScrTurnOn30_Off;
        strCategory    = "pref_Category_VoiceTimeSignal_30Sound";
        break;
      }

      // 通常モード
      default:
      {
        strKey         = "Pref_Settings_TimeSignal_ScrTurnOn";
        iTitleId       = R.string.txt_CheckBox_VoiceTimeSignal_ScrTurnOn;
        iSummaryOn     = R.string.txt_CheckBox_Summary_TimeSignal_ScrTurnOn_On;
        iSummaryOff    = R.string.txt_CheckBox_Summary_TimeSignal_ScrTurnOn_Off;
        strCategory    = "pref_Category_VoiceTimeSignal";
        break;
      }
    }

    CheckBoxPreference pref_ScrTurnOn = new CheckBoxPreference( context );
    pref_ScrTurnOn.setKey( strKey );
    String strTitle = getString( iTitleId );
    pref_ScrTurnOn.setTitle( strTitle );
    // Separate on and off summary resources let the shown text follow the checkbox without a
    // listener.
    pref_ScrTurnOn.setSummaryOn( iSummaryOn );
    pref_ScrTurnOn.setSummaryOff( iSummaryOff );

    // Without the category the checkbox is not added, and CreateTimeSignalScrTurnOnPref returns
    // before wiring a listener.
    PreferenceCategory pref_category = (PreferenceCategory)findPreference(strCategory);
    if ( pref_category != null ) {
      pref_category.addPreference(pref_ScrTurnOn);
    }
  }

  // LED 発光色 概要表示
  private void ShowTimeSignalLedColorSummary( int iLedColor, int iProcMode ) {
    // Stays empty if iLedColor matches no value, so the summary is cleared rather than left
    // showing an old label.
    String strSummary = "";
    String strPrefKey;

    switch(iProcMode) {
      // 30分モード
      case 1:
      {
        strPrefKey = "Pref_Settings_TimeSignal_LedColor30";
        break;
      }

      // 通常モード
      default:
      {
        strPrefKey = "Pref_Settings_TimeSignal_LedColor";
        break;
      }
    }

    // Returns without effect if the list was never added to its category.
    ListPreference pref_ledcolor = (ListPreference)findPreference(strPrefKey);
    if ( pref_ledcolor == null )
      return;

    String[] entries, values;
    entries = getResources().getStringArray( R.array.pref_list_color_entries );
    values = getResources().getStringArray( R.array.pref_list_color_values );

    // Linear search over the parallel arrays: for iLedColor 6 it finds the index whose value
    // parses to 6 and takes the label at that index.
    for( int i = 0; i < values.length; i++ ) {
      if( Integer.parseInt( values[i] ) == iLedColor ) {
        strSummary = entries[i];
        // Also makes the matched value the list's default.
        pref_ledcolor.setDefaultValue(values[i]);
        break;
      }
    }

    pref_ledcolor.setSummary(strSummary);
  }

  // 30分発声 設定用チェックリストダイアログ作成
  private void CreateTimeSignal30PronunciationPref(Context context) {
    // Final copy for the listener; there is no mode here, only one pronunciation setting.
    final Context  fcontext = context;

    CreateDynamicTimeSignal30PronunciationCheckBoxPreference(context);

    String  strPrefKey;
    boolean bSetChecked;

    // This lower-case "pref_" key must equal the key set in
    // CreateDynamicTimeSignal30PronunciationCheckBoxPreference, or the lookup finds nothing.
    strPrefKey = "pref_Settings_TimeSignal_30Pronunc";
    bSetChecked = mb30Pronunciation;

    final CheckBoxPreference pref_30pronunc =
                              (CheckBoxPreference)findPreference(strPrefKey);
    if ( pref_30pronunc == null )
       return;

    // Seeded from mb30Pronunciation, e.g. false shows the box unchecked.
    pref_30pronunc.setChecked(bSetChecked);

    pref_30pronunc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean bChecked = (Boolean)newValue;
        String  strPrefName;

        mb30Pronunciation = bChecked;
        // Saved under "Pref_TimeSignal_30pronunciation", a different string from the preference's
        // own key.
        strPrefName = "Pref_TimeSignal_30pronunciation";

        SharedPreferences VoiceTimeSignalPref =
          fcontext.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

        VoiceTimeSignalPref.edit().putBoolean( strPrefName, bChecked).commit();

        SendSettingChangeEvent( fcontext, strPrefName );

        return true;
      }
    });
  }

  // 30分発声 設定用チェックリスト表示オブジェクト作成
  private void CreateDynamicTimeSignal30PronunciationCheckBoxPreference(Context context) {
    String   strKey;
    String   strCategory;
    int      iTitleId, iSummaryOn, iSummaryOff;

    // Changing this key without the matching lookup string leaves the checkbox without its
    // listener.
    strKey         = "pref_Settings_TimeSignal_30Pronunc";
    iTitleId       = R.string.txt_CheckBox_VoiceTimeSignal_30minPronunciation;
    iSummaryOn     = R.string.txt_CheckBox_Summary_TimeSignal30minPronunciation_On;
    iSummaryOff    = R.string.txt_CheckBox_Summary_TimeSignal30minPronunciation_Off;
    // Always placed in the half-hour category, whatever mode the other settings use.
    strCategory    = "pref_Category_VoiceTimeSignal_30Sound";

    CheckBoxPreference pref_30pronunc = new CheckBoxPreference( context );
    pref_30pronunc.setKey( strKey );
    String strTitle = getString( iTitleId );
    pref_30pronunc.setTitle( strTitle );
    pref_30pronunc.setSummaryOn( iSummaryOn );
    pref_30pronunc.setSummaryOff( iSummaryOff );

    PreferenceCategory pref_category = (PreferenceCategory)findPreference(strCategory);
    if ( pref_category != null ) {
      pref_category.addPreference(pref_30pronunc);
    }
  }

  // 時刻表示 リスト一覧表示
  private void CreateTimeSignalShowClockPref(Context context, int iProcMode) {
    final Context  fcontext = context;
    final int      fiProcMode = iProcMode;
    int            iShowClock;

    // Builds and attaches the clock list before the lookup below, as for the other settings.
    CreateDynamicTimeSignalShowClockListPreference( context, iProcMode );

    String  strPrefKey;

    switch(iProcMode) {
      // 30分モード
      case 1:
      {
        strPrefKey = "Pref_Settings_TimeSignal_ShowClock30";
        iShowClock = mVoiceTimeSignalShowClock_30;
        break;
      }

      // 通常モード
      default:
      {
        strPrefKey = "Pref_Settings_TimeSignal_ShowClock";
        iShowClock = mVoiceTimeSignalShowClock;
        break;
      }
    }

    final ListPreference pref_showclock =
                              (ListPreference)findPreference(strPrefKey);
    if ( pref_showclock == null )
      return;

    // Gives ShowTimeSignalShowClockSummary the field value before any user change, as the LED list
    // gets its summary.
    ShowTimeSignalShowClockSummary( iShowClock, iProcMode );

    pref_showclock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Same String-to-int conversion as the LED listener, with the same exception on a
        // non-integer value.
        int iShowClock = Integer.parseInt((String)newValue);
        String  strPrefName;

        switch(fiProcMode) {
          // 30分モード
          case 1:
          {
            mVoiceTimeSignalShowClock_30 = iShowClock;
            strPrefName = "Pref_TimeSignal_ShowClock30";
            break;
          }

          // 通常モード
          default:
          {
            mVoiceTimeSignalShowClock = iShowClock;
            strPrefName = "Pref_TimeSignal_ShowClock";
            break;
          }
        }

        SharedPreferences TimeSignalPref =
          fcontext.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);

       // Summary is refreshed before the commit, in the same order as the LED listener.
       ShowTimeSignalShowClockSummary( iShowClock, fiProcMode );

       TimeSignalPref.edit().putInt(strPrefName, iShowClock).commit();

       // The event carries the file key, e.g. "Pref_TimeSignal_ShowClock30" in half-hour mode.
       SendSettingChangeEvent( fcontext, strPrefName );

       return true;
      }
    });
  }

  // 時刻表示 リスト一覧表示オブジェクト作成
  private void CreateDynamicTimeSignalShowClockListPreference(Context context, int iProcMode) {
    String   strKey, strDialogTitle, strTitle;
    String   strDefaultVal;
    String[] strEntries, strValues;
    String   strCategory;
    int      iTitleId, iDialogTitleId;

    switch(iProcMode) {
      // 30分モード
      case 1:
      {
        strKey        = "Pref_Settings_TimeSignal_ShowClock30";
        iTitleId      = R.string.txt_List_VoiceTimeSignal_ShowClock30;
        iDialogTitleId = R.string.txt_List_VoiceTimeSignal_DialogShowClock30;
        strCategory    = "pref_Category_VoiceTimeSignal_30Sound";
        strDefaultVal = Integer.toString( 1 );
        // Half-hour mode reads its own entry and value arrays, so its choices can differ from the
        // normal clock list.
        strEntries    = getResources().getStringArray( R.array.pref_list_timesignal30_showclock_entries );
        strValues     = getResources().getStringArray( R.array.pref_list_timesignal30_showclock_values );
        break;
      }

      // 通常モード
      default:
      {
        strKey        = "Pref_Settings_TimeSignal_ShowClock";
        iTitleId      = R.string.txt_List_VoiceTimeSignal_ShowClock;
        iDialogTitleId = R.string.txt_List_VoiceTimeSignal_DialogShowClock;
        strCategory    = "pref_Category_VoiceTimeSignal";
        // Both modes default to "1", matching the ShowClock field defaults.
        strDefaultVal = Integer.toString( 1 );
        strEntries    = getResources().getStringArray( R.array.pref_list_timesignal_showclock_entries );
        strValues     = getResources().getStringArray( R.array.pref_list_timesignal_showclock_values );
    break;
      }
    }

    ListPreference pref_showclock = new ListPreference( context );
    pref_showclock.setKey( strKey );
    strTitle = getString( iTitleId );
    pref_showclock.setTitle( strTitle );
    strDialogTitle = getString( iDialogTitleId );
    pref_showclock.setDialogTitle( strDialogTitle );
    pref_showclock.setEntries( strEntries );
    pref_showclock.setEntryValues( strValues );
    pref_showclock.setDefaultValue( strDefaultVal );

    // If this category is not found, the clock list is not added and CreateTimeSignalShowClockPref
    // returns without wiring it.
    PreferenceCategory pref_category = (PreferenceCategory)findPreference(strCategory);
    if ( pref_category != null ) {
      pref_category.addPreference(pref_showclock);
    }
  }

}
