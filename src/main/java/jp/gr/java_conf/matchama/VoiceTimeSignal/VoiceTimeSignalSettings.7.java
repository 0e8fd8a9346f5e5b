/*
 * A preferences screen for a voice time signal that shows list summaries, opens a sound selection
 * screen and applies what it returns, and lists holidays for this year and next in a dialog.
 * StartSoundSelectActivity launches the selection screen with request code 103. onActivityResult
 * consumes that result: it keeps the chosen code in a field, writes it to the
 * "VoiceTimeSignal_Pref" shared preferences, refreshes the matching summary and broadcasts change
 * and stop-test events. Every broadcast goes through a Send method that checks mbDontSendToService
 * first.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A PreferenceActivity whose fields carry the selected sound codes, the wait spinner and the
 * broadcast switch between the launch of the selection screen and the handling of its result.
 */
public class VoiceTimeSignalSettings extends PreferenceActivity {
    //----- Constant -----------------------------------------------
    private static final String[]   mstrWrongFileCharList = {
        "<", ">", ":", "*", "?", "/", "\\", "|", "\""
    };

    //----- Member variable ----------------------------------------
    private Context mContext = null;

    /**
     * The hourly sound code last returned by the selection screen; it is -1 until a result with
     * selection code 1 arrives.
     */
    private int mSelectedSoundCode = -1;
    /**
     * The 30-minute sound code last returned by the selection screen; it is set only for selection
     * code 4.
     */
    private int mSelectedSoundCode_30 = -1;

    /**
     * Shown by StartSoundSelectActivity just before the selection screen starts, so it must be
     * created before that method runs.
     */
    private ProgressDialog  mWaitSpinnerDialog = null;

    /**
     * When true, all three Send methods skip their broadcast; preferences are still written, but
     * no receiver is told.
     */
    private boolean    mbDontSendToService = false;

    //***********************************************************************
    //  名前        ShowTimeSignalShowClockSummary
    //  機能概要    時報秒表示設定のサマリ表示を行う
    //  引数        iShowClock  ... [In ] 時報秒表示設定の設定値
    //              iProcMode   ... [In ] 処理モード（1:30分用設定）
    //  注意事項    なし
    //***********************************************************************
    private void ShowTimeSignalShowClockSummary(int iShowClock, int iProcMode) {
        // Stays empty if no value matches iShowClock, which clears the summary shown on screen.
        String strSummary = "";
        String strPrefKey;
        String[] strEntries;
        String[] strValues;

        // Only mode 1 selects the 30-minute key and arrays; any other mode falls back to the
        // hourly ones.
        switch(iProcMode) {
        case 1:
            strPrefKey = "Pref_Settings_TimeSignal_ShowClock30";
            strEntries = getResources().getStringArray(R.array.pref_list_timesignal30_showclock_entries);
            strValues = getResources().getStringArray(R.array.pref_list_timesignal30_showclock_values);
            break;
        default:
            strPrefKey = "Pref_Settings_TimeSignal_ShowClock";
            strEntries = getResources().getStringArray(R.array.pref_list_timesignal_showclock_entries);
            strValues = getResources().getStringArray(R.array.pref_list_timesignal_showclock_values);
            break;
        }

        // If the key is not in the preference hierarchy, nothing is changed.
        ListPreference pref_showclock = (ListPreference) findPreference( strPrefKey );
        if (pref_showclock != null) {
            for(int i=0; i<strValues.length; i++){
                // The entries and values arrays are parallel by index, and each value must parse
                // as an integer or parseInt throws. For example, with values {"0","1"} and
                // iShowClock 1, the summary becomes entries[1].
                if (Integer.parseInt(strValues[i]) == iShowClock) {
                    strSummary = strEntries[i];
                    //Preferenceの既定値を再設定する
                    pref_showclock.setDefaultValue(strValues[i]);
                    break;
                }
            }
            pref_showclock.setSummary(strSummary);
        }
    }

    //***********************************************************************
    //  名前        onActivityResult
    //  機能概要    別Activityから戻ってきた時の処理
    //  引数        requestCode ... [In ] リクエストコード
    //              resultCode  ... [In ] 処理結果
    //              data        ... [In ] 結果のインテント
    //  注意事項    なし
    //***********************************************************************
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        //音声素材選択画面からの結果
        if (requestCode == 103 && resultCode == RESULT_OK){
            // Missing extras default to selection code 1 (hourly) and sound code -1. A selection
            // code other than 1 or 4 matches no case, so nothing is saved. The intent must be
            // non-null whenever the result is RESULT_OK.
            int iSelectionCode = data.getIntExtra("PARAM_SOUNDSELECTION_CODE", 1);
            int iSelectedSoundCode = data.getIntExtra("PARAM_SELECTEDSOUND_CODE", -1);

            SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
            String strSummary = "";
            // Both branches map codes to names with this same pair of hourly sound arrays.
            String[] lentries = getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
            String[] lvalues = getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);

            switch (iSelectionCode){

              case 1:
                mSelectedSoundCode = iSelectedSoundCode;

                // Linear search for the entry whose value equals the chosen code; with no match
                // the summary is set to an empty string.
                for(int i=0; i<lvalues.length; i++){
                    if (Integer.parseInt(lvalues[i]) == mSelectedSoundCode) {
                        strSummary = lentries[i];

                        break;
                    }
                }

                PreferenceScreen ps_TimeSignalSound = (PreferenceScreen) findPreference( "pref_VoiceTimeSignal_Sound" );
                ps_TimeSignalSound.setSummary(strSummary);

                // commit stores the value synchronously before the change broadcast goes out, so a
                // receiver that reads this key gets the new code.
                VoiceTimeSignalPref.edit().putInt("Pref_TimeSignal_Sound", mSelectedSoundCode).commit();
                SendSettingChangeEvent( mContext, "Pref_TimeSignal_Sound" );
                // The stop-test event follows every change, so a test started from this screen
                // does not keep playing after the selection.
                SendStopTimeSignalSoundTest();

                // An hourly change refreshes both the hourly and the 30-minute displays, while a
                // 30-minute change refreshes only the 30-minute one.
                ChangeTimeSignalPreferenceDisplay(mContext);
                ChangeTimeSignal30MinPreferenceDisplay(mContext);
                break;
              case 4:
            	mSelectedSoundCode_30 = iSelectedSoundCode;

            	for(int i=0; i<lvalues.length; i++){
                    if (Integer.parseInt(lvalues[i]) == mSelectedSoundCode_30) {
                        strSummary = lentries[i];

                        break;
                    }
                }

                PreferenceScreen lp_TimeSignal30minSound = (PreferenceScreen) findPreference( "pref_VoiceTimeSignal_30minSound" );
                lp_TimeSignal30minSound.setSummary(strSummary);

                // The 30-minute code is stored under its own key, so the hourly code is left
                // untouched.
                VoiceTimeSignalPref.edit().putInt("Pref_TimeSignal_30minsound", mSelectedSoundCode_30).commit();
                SendSettingChangeEvent( mContext, "Pref_TimeSignal_30minsound" );
                SendStopTimeSignalSoundTest();

                ChangeTimeSignal30MinPreferenceDisplay(mContext);

                break;
            }
        }

        // The superclass is called for every request code and result, including ones this method
        // ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //***********************************************************************
    //  名前        SendSettingChangeEvent
    //  機能概要    サービスに変更の通知を送信する
    //  引数        context     ... [In ] コンテキスト
    //              strPrefKey  ... [In ] 変更された設定のキー
    //  注意事項    なし
    //***********************************************************************
    private void SendSettingChangeEvent( Context context, String strPrefKey ){
        //ブロードキャストを送信する
        if (! mbDontSendToService) {
            // The only payload is the changed preference key, put under PARAM_SETTING_NAME.
            Intent intent = new Intent();
            intent.setAction( "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
            intent.putExtra( "PARAM_SETTING_NAME", strPrefKey);
            context.sendBroadcast(intent);
       }

       return;
    }

    //***********************************************************************
    //  名前        ShowNationalHolidays
    //  機能概要    国民の祝日一覧を表示する
    //  引数        context     ... [In ] コンテキスト
    //  注意事項    なし
    //***********************************************************************
    private void ShowNationalHolidays( Context context ){
        String strTitle = context.getString( R.string.def_text_option_dialogtitle_showholidays );
        String strOK    = context.getString(R.string.txt_Button_OK);

        // The current year comes from the default time zone and locale calendar, and next year is
        // simply that year plus one.
        Date Now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Now);

        //今年の情報
        int iThisYear = calendar.get(Calendar.YEAR);

        //来年の情報
        int iNextYear = iThisYear + 1;

        String strDefaultLocale = VoiceTimeSignalLib.getDefaultLocaleCode();

        SharedPreferences VoiceTimeSignalPref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", MODE_PRIVATE);
        // The holiday locale is read from a preference, falling back to the library's default
        // locale code. Only "JP", compared case-insensitively, selects mode 0; every other code
        // uses mode 1.
        String strLocale = VoiceTimeSignalPref.getString("Pref_Alarm_holidaylocale", strDefaultLocale);

        List<Calendar> thisyearholidaylist = new ArrayList<Calendar>();
        List<String> thisyearnames = new ArrayList <String>();
        List<Calendar> nextyearholidaylist = new ArrayList< Calendar>();
        List<String> nextyearnames = new ArrayList< String>();

        thisyearholidaylist.clear();
        thisyearnames.clear();
        nextyearholidaylist.clear();
        nextyearnames.clear();

        //今年分と来年分の情報を取得（0:日本 1:それ以外）
        if(strLocale.equalsIgnoreCase("JP")){
            // The returned list replaces the empty one. The loops below read the names list by the
            // same index, so it must have at least as many entries as the holiday list.
            thisyearholidaylist = Holidays.HolidayList(context, 0, iThisYear, thisyearnames);
            nextyearholidaylist = Holidays.HolidayList(context, 0, iNextYear, nextyearnames);
        }
        else{
            thisyearholidaylist = Holidays.HolidayList(context, 1, iThisYear, thisyearnames);
            nextyearholidaylist = Holidays.HolidayList(context, 1, iNextYear, nextyearnames);
        }

        //表示用に整形
        String strMessage = "";

        //in case of this year
        for(int i=0; i<thisyearholidaylist.size(); i++){
            Calendar calendar1 = thisyearholidaylist.get(i);

            // Calendar.MONTH is zero-based, so 1 is added: MONTH 2 with DAY_OF_MONTH 5 prints as
            // yyyy/03/05.
            String strDate = String.format("%04d/%02d/%02d", calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH) + 1, calendar1.get(Calendar.DAY_OF_MONTH));
            String strName = thisyearnames.get(i);

            strMessage = strMessage + strDate + " " + strName + "\n";
        }

        // The separator between the two years is added even when both lists are empty.
        strMessage = strMessage + "--------------------------------------------------\n";

        //in case of next year
        for(int i=0; i<nextyearholidaylist.size(); i++){
            Calendar calendar1 = nextyearholidaylist.get(i);

            String strDate = String.format("%04d/%02d/%02d", calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH) + 1, calendar1.get(Calendar.DAY_OF_MONTH));
            String strName = nextyearnames.get(i);

            strMessage = strMessage + strDate + " " + strName + "\n";
        }

        // The text size is in dip. Wrapping the TextView in a ScrollView lets two years of
        // holidays scroll inside the dialog.
        TextView textview = new TextView(context);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textview.setText(strMessage);

        ScrollView scrollview = new ScrollView(context);
        scrollview.addView(textview);
        //通常padding
        scrollview.setPadding(10, 5, 10, 5);
        //縦スクロールバーを外側に重ねて表示
        scrollview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        //Dialog表示
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle( strTitle );
        dialogBuilder.setView(scrollview);
        // The listener is empty because AlertDialog dismisses itself when a button is clicked.
        dialogBuilder.setPositiveButton(
             strOK,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });

        // Back can also close the dialog.
        dialogBuilder.setCancelable(true);

        Dialog holidaysdialog = dialogBuilder.create();

        holidaysdialog.show();
    }

    //***********************************************************************
    //  名前        StartSoundSelectActivity
    //  機能概要    音声素材選択画面を起動する
    //  引数        context                 ... [In ] コンテキスト
    //              iSoundSelectionCode     ... [In ] 音声素材選択のモード
    //              iSoundCode              ... [In ] 選択した音声番号
    //  注意事項    なし
    //***********************************************************************
    private void StartSoundSelectActivity(Context context,
    		                              int iSoundSelectionCode,
                                          int iSoundCode) {
        //Messageを表示
        mWaitSpinnerDialog.show();

        //音声素材選択画面を起動
        Intent intent = new Intent(context, VoiceTimeSignalSoundSelect.class);
        // These extras use the same keys that onActivityResult reads back: 1 selects hourly and 4
        // selects 30 minutes.
        intent.putExtra("PARAM_SOUNDSELECTION_CODE", iSoundSelectionCode);
        intent.putExtra("PARAM_SELECTEDSOUND_CODE", iSoundCode);
        // onActivityResult handles a result only when it carries this request code 103 together
        // with RESULT_OK.
        startActivityForResult(intent, 103);
    }

    //***********************************************************************
    //  名前        SendStartTimeSignalSoundTest
    //  機能概要    サービスに時報音声テスト開始の通知を送信する
    //  引数        なし
    //  注意事項    なし
    //***********************************************************************
    private void SendStartTimeSignalSoundTest(){
        //ブロードキャストを送信する
        if (! mbDontSendToService){
            // The start-test broadcast has no extras; the receiver knows only that a test was
            // requested.
            Intent intent = new Intent();
            intent.setAction( "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_START_TIMESIGNALSOUNDTEST");
            sendBroadcast(intent);
        }

        return;
    }

    //***********************************************************************
    //  名前        SendStopTimeSignalSoundTest
    //  機能概要    サービスに時報音声テスト停止の通知を送信する
    //  引数        なし
    //  注意事項    なし
    //***********************************************************************
    private void SendStopTimeSignalSoundTest(){
        //ブロードキャストを送信する
        if (! mbDontSendToService){
            // Also sent from onActivityResult after each sound change, not only when the user
            // stops a test.
            Intent intent = new Intent();
            intent.setAction( "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STOP_TIMESIGNALSOUNDTEST");
            sendBroadcast(intent);
        }

        return;
    }

}
