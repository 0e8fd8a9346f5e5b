package jp.gr.java_conf.matchama.VoiceTimeSignal;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.widget.Toast;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * Settings screen of the app. The method here exports the values held in the VoiceTimeSignal_Pref
 * preferences file to a UTF-8 text file at strFilePath and replaces any file already there. If the
 * file or the writer cannot be opened, a long toast shows a resource message followed by the
 * exception text, and no settings are written.
 */
public class VoiceTimeSignalSettings extends PreferenceActivity {
    private Context mContext = null;

    /* ************************************************************************ */
    // アプリの設定値をファイルに出力（バックグランド処理）
    /* ************************************************************************ */
    private void WriteSettingsToFileThread(Context context, String strFilePath, String strSDroot, String strFileName) {
        // 既存のファイルは上書きする
        File file = new File(strFilePath);
        // ファイルをオープン
        FileOutputStream fos = null;
        // osw has to start as null because the check below treats null as "the writer could not be
        // created". fos follows the same rule for the file stream.
        OutputStreamWriter osw = null;
        // strErrMsg holds the caught exception's message for the toast. If nothing was caught it
        // stays empty, and the toast shows only the resource text followed by a line break.
        String strErrMsg = "";
        try {
            // Passing false truncates an existing file instead of appending to it, so a new export
            // never stacks onto an earlier one. FileNotFoundException covers a missing directory
            // as well as a path that cannot be opened for writing, and in both cases fos stays
            // null.
            fos = new FileOutputStream(file, false);
        } catch (FileNotFoundException e) {
            // getMessage may return null, and concatenating it below then shows the text null in
            // the toast.
            strErrMsg = e.getMessage();
            // The stack trace only goes to the log. The user learns of the failure through the
            // toast below.
            e.printStackTrace();
        }
        // ファイルオープンに失敗した場合は処理中止
        if (fos == null) {
            // ファイルをオープン出来ません
            String strMsg = context.getString(R.string.msg_Option_Dialog_Save_Fileoutputstream_Openerror);
            // エラーメッセージを表示して処理中止
            strMsg = strMsg + "\n" + strErrMsg;
            // エラーメッセージを表示
            SettingsShowMessage(strMsg,Toast.LENGTH_LONG);
        } else {
            // 出力の文字コード（UTF-8）
            try {
                // Every Java platform must support UTF-8, so this exception is not expected in
                // practice. The branch below still handles it by closing fos.
                osw = new OutputStreamWriter(fos, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                strErrMsg = e.getMessage();
                // osw is still null after this, which sends control to the error branch below.
                e.printStackTrace();
            }
            // 文字コードの指定に失敗した場合
            if (osw == null){
                // Outputstream Writer が生成出来ません
                String strMsg = context.getString(R.string.msg_Option_Dialog_Save_Outputstreamwriter_Openerror);
                // エラーメッセージを表示して処理中止
                strMsg = strMsg + "\n" + strErrMsg;
                // エラーメッセージを表示
                SettingsShowMessage(strMsg,Toast.LENGTH_LONG);
                // ファイルをクローズ
                try {
                    // Only fos exists at this point, so it is closed directly. The open above has
                    // already created the file or cut it to zero length, so the failure leaves an
                    // empty file behind.
                    fos.close();
                } catch (IOException e) {
                    // A failed close is only logged, because the error toast has already been
                    // shown.
                    e.printStackTrace();
                }
            } else {
                // ファイルに書き出す
                PrintWriter pw = new PrintWriter(osw);
                // タイムシグナルの設定値を準備
                SharedPreferences VoiceTimeSignalPref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                // 端末の情報を取得
                String strBoard = Build.BOARD;                      //Hardware name
                String strBrand = Build.BRAND;                      //Brand the firmware is customized for, if at all
                String strCpu_Abi = Build.CPU_ABI;                  //The name of the instruction set (CPU type + ABI convention) of native code.
                String strDevice = Build.DEVICE;                    //Name of the industrial design
                String strDisplay =  Build.DISPLAY;                 //A build ID string meant for displaying to the user
                String strMfr = Build.MANUFACTURER;                 //Manufacturer
                String strModel = Build.MODEL;                      //Build.MODEL
                String strProduct = Build.PRODUCT;                  //The name of the overall product.
                // Build.TIME is in milliseconds since the epoch, which is the unit setTimeInMillis
                // expects.
                long lTime = Build.TIME ;                          //Build.TIME
                int iVersion_Sdk_Int = Build.VERSION.SDK_INT;       //Build.VERSION.SDK_INT
                String strVersion_Release = Build.VERSION.RELEASE;  //Build.VERSION.RELEASE
                // Calendar.getInstance uses the default time zone, so both the build time and the
                // export time are written in local time rather than UTC.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lTime);
                // Calendar.MONTH counts from 0, hence the +1: January gives 0 and is written as
                // 01. Each %02d pads to two digits, so 9 h 5 min 2 s is written as 09:05:02, and
                // %04d pads the year to four digits.
                String strTime = String.format("%04d/%02d/%02d %02d:%02d:%02d",
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                // 現在の時刻を取得
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The same Calendar object is reused for the current time. strTime was formatted
                // before the reset, so this does not change the build-time line.
                String strNow = String.format("%04d/%02d/%02d %02d:%02d:%02d",
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                // バッファに編集
                String strBuff;
                // 設定出力ファイルのタイトル
                strBuff = "# " + context.getResources().getString(R.string.txt_Appsettingsfile_Title) +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 設定出力ファイルの使い方の注意書き
                strBuff = "# " + context.getResources().getString(R.string.txt_Appsettingsfile_Note) +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // アプリの情報
                strBuff = "# App Information " + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // PackageName 取得
                strBuff = "# " + "PackageName=" + context.getPackageName() + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // バージョン取得
                PackageManager pm = context.getPackageManager();
                // Stays empty if the package lookup fails, and the Version line is then written
                // with nothing after the equals sign.
                String strAppVersion = "";
                PackageInfo pi = null;
                try {
                    // Flags 0 asks for no extra package data, since only versionName is read. The
                    // lookup uses this app's own package name.
                    pi = pm.getPackageInfo(context.getPackageName(), 0);
                    // versionName can be null when the manifest declares none, and string
                    // concatenation then writes the text null.
                    strAppVersion = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // The failure is only logged. The export goes on and writes an empty version.
                    e.printStackTrace();
                }
                strBuff = "# " + "Version=" + strAppVersion + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 現在の日時
                strBuff = "# " + "Date=" + strNow + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 端末の情報
                strBuff = "# " + "System Information " + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // ****************************************************************************
                // android.os.Build情報を設定ファイルに追加で書き込み
                // Hardware name
                strBuff = "# "+"Build.BOARD="+ strBoard +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // Brand the firmware is customized for, if at all
                strBuff = "# "+"Build.BRAND="+ strBrand +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // The name of the instruction set (CPU type + ABI convention) of native code.
                strBuff = "# "+"Build.CPU_ABI="+ strCpu_Abi +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // Name of the industrial design
                strBuff = "# "+"Build.DEVICE="+ strDevice +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // A build ID string meant for displaying to the user
                strBuff = "# "+"Build.DISPLAY="+ strDisplay +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // Manufacturer
                strBuff = "# "+"Build.MANUFACTURER="+ strMfr +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // The end-user-visible name for the end product.
                strBuff = "# "+"Build.MODEL="+ strModel +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // The name of the overall product.
                strBuff = "# "+"Build.PRODUCT="+ strProduct +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // build
                strBuff = "# "+"Build.TIME="+ strTime +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // build
                strBuff = "# "+"Build.VERSION.SDK_INT=" + Integer.toString(iVersion_Sdk_Int) + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // build
                strBuff = "# "+"Build.VERSION.RELEASE="+ strVersion_Release +"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // ****************************************************************************
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 設定項目
                strBuff = "# " + "General Settings " + "\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // 区切り
                strBuff = "#------------------------------\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // アプリのバージョン番号
                int iVersionCode = VoiceTimeSignalPref.getInt("Pref_product_versioncode", -1);
                // From here on, each setting is written as a key=value line with no leading #,
                // while every title, header and device line starts with "# ". A setting is written
                // only when it differs from the default passed to getInt, getBoolean or getString.
                // A key that was never stored reads back as that default, so it is left out just
                // like a stored default. Changing a default here therefore changes which values
                // appear in the file. For the version code, -1 is that default.
                if (iVersionCode != -1) {
                    strBuff = "Pref_product_versioncode="+ Integer.toString(iVersionCode) + "\n";
                    pw.append(strBuff);
                }
                // 最大音量をメディアストリームで取得
                int iMaxVolume = 0;
                // The stream maximum is read once and used as the default for every SetVolume and
                // VoiceTimer_Volume key below. A volume equal to this device's maximum is left out
                // and any other value is written, so the same stored value can appear on one
                // device and be missing on a device with a different maximum.
                iMaxVolume = VoiceTimeSignalLib.getStreamMaxVolume(mContext, AudioManager.STREAM_MUSIC);
                // コントロールパネルの初期画面
                int iIntValue = VoiceTimeSignalPref.getInt("Pref_Display_Page", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_Display_Page="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // Unlike the settings around it, this switch is written whatever its value, as
                // true or false.
                boolean bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_VoiceTimeSignal", true);
                strBuff = "Pref_VoiceTimeSignal="+ Boolean.toString(bBoolValue) + "\n";
                pw.append(strBuff);
                // 画面が点灯されたとき時刻をしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTimeAtScreenOn="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // メディアボタンを押したときに時刻をしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeByMediaButton", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTimeByMediaButton="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // デバイスのシェイクで時刻をしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTimeByDeviceShake="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 12時間⇔24時間
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeFormat", 12);
                // 12 is the default, so only another format such as 24 is written, as
                // Pref_TimeFormat=24.
                if (iIntValue != 12) {
                    strBuff = "Pref_TimeFormat="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 音を鳴らす 0:なし
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Sound", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_TimeSignal_Sound="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 音の頭だし
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_Tail", 3);
                if (iIntValue != 3) {
                    strBuff = "Pref_TimeSignal_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 回数
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SoundCount", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_TimeSignal_SoundCount="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 30分にもしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_SpeakHalfHour", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_SpeakHalfHour="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 30分の音を指定する
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Specify30minsound", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_Specify30minsound="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 30分の音
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_30minsound", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_TimeSignal_30minsound="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 30分の読み方
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_30pronunciation", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_30pronunciation="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 時報の音量コントロール
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_SetVolume", iMaxVolume);
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_TimeSignal_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 3秒前
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Pre3Sec", false);
                if (bBoolValue) {
                    strBuff = "Pref_TimeSignal_Pre3Sec="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // LEDを点灯させる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led", true);
                // The default here is true, so only a disabled LED is written, as
                // Pref_TimeSignal_Led=false. Every other getBoolean call with a true default
                // follows the same pattern.
                if (bBoolValue != true) {
                    strBuff = "Pref_TimeSignal_Led="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // LEDの色
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor", 2);
                if (iIntValue != 2) {
                    strBuff = "Pref_TimeSignal_LedColor="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // LEDを点灯させる(30)
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_Led30", true);
                if (bBoolValue != true) {
                    strBuff = "Pref_TimeSignal_Led30="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // LEDの色(30)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_LedColor30", 6);
                if (iIntValue != 6) {
                    strBuff = "Pref_TimeSignal_LedColor30="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // スクリーンを点灯させる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn", false);
                if (bBoolValue == true) {
                    strBuff = "Pref_TimeSignal_ScrTurnOn="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // スクリーンを点灯させる(30)
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_TimeSignal_ScrTurnOn30", false);
                if (bBoolValue == true) {
                    strBuff = "Pref_TimeSignal_ScrTurnOn30="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // スクリーンの表示を変更
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_TimeSignal_ShowClock="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // スクリーンの表示を変更(30)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_TimeSignal_ShowClock30", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_TimeSignal_ShowClock30="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // プッシュボタンで時刻を読み上げる時の音の頭だし
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_PushButton_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_PushButton_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 時刻合わせ時の音の頭だし 1:なし
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 時刻合わせ時音量コントロール
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_SetVolume", iMaxVolume);
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_SpeakTime_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 時刻合わせ時にクロックを表示する
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_ShowClock", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_ShowClock="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // サイレントモード時の動作
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakCodeInSilentMode", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_SpeakCodeInSilentMode="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // バイブレーションする
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_Vib_On_VibMode", true);
                // Defaults to true, so the line appears only when vibration is turned off.
                if (!bBoolValue) {
                    strBuff = "Pref_Vib_On_VibMode="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 電話を使用しているときも読み上げる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakWhileUsingPhone", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakWhileUsingPhone="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 時刻を読み上げる前に「ちょうどです。」をしゃべる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakChoudoVoice", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SpeakChoudoVoice="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アラームのストリームタイプ
                iIntValue = VoiceTimeSignalPref.getInt("Pref_AlarmStreamType", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_AlarmStreamType="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // サイレントモードでもアラーム音を鳴らす
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_AlarmEvenSilentMode", true);
                if (!bBoolValue) {
                    strBuff = "Pref_AlarmEvenSilentMode="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アラームが鳴ってときの「戻る」キーでスヌーズ
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByBackkey", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SnoozeByBackkey="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アラームが鳴ってときの「メニュー」キーでスヌーズ
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByMenukey", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SnoozeByMenukey="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アラームが鳴ってときの「ボリューム」キーでスヌーズ
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByVolumekey", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SnoozeByVolumekey="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // 画面のフラッシュでスヌーズ
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SnoozeByScreenFlash", false);
                if (bBoolValue) {
                    strBuff = "Pref_SnoozeByScreenFlash="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // アプリのサービスを継続的に動作させるかどうか
                iIntValue = VoiceTimeSignalPref.getInt("Pref_ForegroundService", -1);
                if (iIntValue != -1) {
                    // Concatenating the int gives the same text as Integer.toString. -1 is the
                    // default, so only a stored value other than -1 is written.
                    strBuff = "Pref_ForegroundService="+ iIntValue + "\n";
                    pw.append(strBuff);
                }
                // 0をどう読み上げるか
                iIntValue = VoiceTimeSignalPref.getInt("Pref_ZeroPronunciation", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_ZeroPronunciation="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // AudioFocus
                iIntValue = VoiceTimeSignalPref.getInt("Pref_AudioFocus", 0);
                if (iIntValue != 0) {
                    strBuff = "Pref_AudioFocus="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // スケジュール機能の表示執行中の色
                String strValue = "";
                // Color codes are compared ignoring case, so #ffffffff counts as the default and
                // is not written. Any other spelling, for example one without the leading alpha
                // pair, is written exactly as stored.
                strValue = VoiceTimeSignalPref.getString("Pref_ColorCode_TimerScheduleList_On", "#FFFFFFFF");
                if (!strValue.equalsIgnoreCase("#FFFFFFFF")) {
                    strBuff = "Pref_ColorCode_TimerScheduleList_On="+ strValue + "\n";
                    pw.append(strBuff);
                }
                // スケジュール機能の表示非実行中の色
                strValue = VoiceTimeSignalPref.getString("Pref_ColorCode_TimerScheduleList_Off", "#FF888888");
                // The off-state default is #FF888888, and this key and
                // Pref_ColorCode_AlarmList_Off follow the same case-insensitive rule.
                if (!strValue.equalsIgnoreCase("#FF888888")) {
                    strBuff = "Pref_ColorCode_TimerScheduleList_Off="+ strValue + "\n";
                    pw.append(strBuff);
                }
                // アラームの表示実行中の色
                strValue = VoiceTimeSignalPref.getString("Pref_ColorCode_AlarmList_On", "#FFFFFFFF");
                if (!strValue.equalsIgnoreCase("#FFFFFFFF")) {
                    strBuff = "Pref_ColorCode_AlarmList_On="+ strValue + "\n";
                    pw.append(strBuff);
                }
                // アラームの表示非実行中の色
                strValue = VoiceTimeSignalPref.getString("Pref_ColorCode_AlarmList_Off", "#FF888888");
                if (!strValue.equalsIgnoreCase("#FF888888")) {
                    strBuff = "Pref_ColorCode_AlarmList_Off="+ strValue + "\n";
                    pw.append(strBuff);
                }
                // アラーム停止時に時刻を読み上げる
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTimeAtAlarmStop", true);
                if (!bBoolValue) {
                    strBuff = "Pref_SpeakTimeAtAlarmStop="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // AS 時刻を読み上げる前に指定された音をならす 1:音をならさない(初期値)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_As_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // AS 時刻を読み上げるに音量コントロールを使う
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_As_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_As_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // AS 時刻を読み上げる時の音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_As_SetVolume", iMaxVolume);
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_SpeakTime_As_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げる前に指定された音をならす 1:音をならさない(初期値)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_Mb_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げるに音量コントロールを使う
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Mb_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げる時の音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_SetVolume", iMaxVolume);
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_SpeakTime_Mb_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げる時画面に時計を表示する
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_ShowClock", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Mb_ShowClock="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げるメディアボタンのキーコードの指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_ButtonCode", 106);
                // Only a key code other than 106 is written.
                if (iIntValue != 106) {
                    strBuff = "Pref_SpeakTime_Mb_ButtonCode="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB 時刻を読み上げるメディアボタンの優先順位の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Mb_Priority", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_Mb_Priority="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // MB イヤホンに付いているボタンを時刻読み上げに使う
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Mb_HeadsetPlug", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Mb_HeadsetPlug="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // DS 時刻を読み上げる前に指定された音をならす 1:音をならさない(初期値)
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_Tail", 1);
                if (iIntValue != 1) {
                    strBuff = "Pref_SpeakTime_Ds_Tail="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // DS 時刻を読み上げるに音量コントロールを使う
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_VolumeControl", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Ds_VolumeControl="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // DS 時刻を読み上げる時の音量の指定
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_SetVolume", iMaxVolume);
                if (iIntValue != iMaxVolume) {
                    strBuff = "Pref_SpeakTime_Ds_SetVolume="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // DS 時刻を読み上げる時画面に時計を表示する
                bBoolValue = VoiceTimeSignalPref.getBoolean("Pref_SpeakTime_Ds_ShowClock", false);
                if (bBoolValue) {
                    strBuff = "Pref_SpeakTime_Ds_ShowClock="+ Boolean.toString(bBoolValue) + "\n";
                    pw.append(strBuff);
                }
                // DS シェイクの感度
                iIntValue = VoiceTimeSignalPref.getInt("Pref_SpeakTime_Ds_ShakeLevel", 11);
                if (iIntValue != 11) {
                    strBuff = "Pref_SpeakTime_Ds_ShakeLevel="+ Integer.toString(iIntValue) + "\n";
                    pw.append(strBuff);
                }
                // 休日のロケール
                String strDefaultLocale = VoiceTimeSignalLib.getDefaultLocaleCode();
                strValue = VoiceTimeSignalPref.getString("Pref_Alarm_holidaylocale", strDefaultLocale);
                strBuff = "Pref_Alarm_holidaylocale="+ strValue + "\n";
                pw.append(strBuff);
                // アラーム
                for (int iPos=0 ; iPos<10 ; iPos++) {
                    String strNumber = "";
                    strNumber = Integer.toString(iPos);
                    String strKey = "";
                    strKey = "Pref_Alarm_onoff_"+strNumber;
                    // Every boolean in a slot, including the weekday flags mon to sun and the
                    // holiday and exholiday flags, defaults to false unless a true default is
                    // passed. Such a flag is written only when it is true.
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_hour_"+strNumber;
                    // Hour and minute both default to 0, so an alarm set to 00:00 writes neither
                    // line. A 7:30 alarm writes hour 7 and minute 30.
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 0);
                    if (iIntValue != 0) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_minute_"+strNumber;
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 0);
                    if (iIntValue != 0) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_mon_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_tue_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_wed_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_thu_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_fri_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_sat_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Alarm_sun_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // 休日
                    strKey = "Pref_Alarm_holiday_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // 休日以外
                    strKey = "Pref_Alarm_exholiday_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // サウンド
                    strKey = "Pref_Alarm_sound_"+strNumber;
                    // -1 is the default for sound, and for volume below. Any other stored value is
                    // written, including 0.
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, -1);
                    if (iIntValue != -1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // サウンドのフェイドイン
                    strKey = "Pref_Alarm_fadein_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // サウンドのフェイドイン速度
                    strKey = "Pref_Alarm_fadeinspeed_"+strNumber;
                    // Only a fade-in speed other than 3 is written.
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 3);
                    if (iIntValue != 3) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // バイブレーション設定
                    strKey = "Pref_Alarm_vibrate_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // 音量
                    strKey = "Pref_Alarm_volume_"+strNumber;
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, -1);
                    if (iIntValue != -1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // LEDを点灯させる
                    strKey = "Pref_Alarm_ledlight_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // LEDの色
                    strKey = "Pref_Alarm_ledcolor_"+strNumber;
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 2);
                    if (iIntValue != 2) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // スヌーズの有無
                    strKey = "Pref_Alarm_snooze_"+strNumber;
                    // Snooze and slider stop both default to true, so each is written only when
                    // disabled, as false.
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, true);
                    if (!bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // スヌーズタイム
                    strKey = "Pref_Alarm_snoozetime_"+strNumber;
                    // Only a snooze time other than 10 is written. A slot 2 snooze time of 5 gives
                    // Pref_Alarm_snoozetime_2=5.
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 10);
                    if (iIntValue != 10) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                    // スライダーバーによるアラームのキャンセル
                    strKey = "Pref_Alarm_usesliderbartostop_"+strNumber;
                    bBoolValue = VoiceTimeSignalPref.getBoolean(strKey, true);
                    if (!bBoolValue) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue) + "\n";
                        pw.append(strBuff);
                    }
                    // アラームの実行インターバル
                    strKey = "Pref_Alarm_intervalcode_"+strNumber;
                    // Only an interval code other than 2 is written.
                    iIntValue = VoiceTimeSignalPref.getInt(strKey, 2);
                    if (iIntValue != 2) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue) + "\n";
                        pw.append(strBuff);
                    }
                }
                // スケジュール
                for (int iPos=0 ; iPos<10 ; iPos++) {
                    String strNumber = "";
                    strNumber = Integer.toString(iPos);
                    String strKey = "";
                    strKey = "Pref_Schedule_onoff_"+strNumber;
                    // bBoolValue2 and iIntValue2 are declared fresh in each pass, so the
                    // bBoolValue and iIntValue used earlier keep their last values.
                    boolean bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_hour_"+strNumber;
                    int iIntValue2 = VoiceTimeSignalPref.getInt(strKey, 0);
                    if (iIntValue2 != 0) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_minute_"+strNumber;
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, 0);
                    if (iIntValue2 != 0) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_mon_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_tue_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_wed_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_thu_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_fri_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_sat_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    strKey = "Pref_Schedule_sun_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // 休日
                    strKey = "Pref_Schedule_holiday_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // 休日以外
                    strKey = "Pref_Schedule_exholiday_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF タイプ
                    strKey = "Pref_Schedule_type_"+strNumber;
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, -1);
                    if (iIntValue2 != -1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF 音声
                    strKey = "Pref_Schedule_VoiceTimer_Sound_"+strNumber;
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, -1);
                    if (iIntValue2 != -1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF 音声の回数
                    strKey = "Pref_Schedule_VoiceTimer_Count_"+strNumber;
                    // Only a repeat count other than 1 is written.
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, 1);
                    if (iIntValue2 != 1) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF ボリュームセットの有無
                    strKey = "Pref_Schedule_VoiceTimer_SetVol_"+strNumber;
                    bBoolValue2 = VoiceTimeSignalPref.getBoolean(strKey, false);
                    if (bBoolValue2) {
                        strBuff = strKey + "=" + Boolean.toString(bBoolValue2) + "\n";
                        pw.append(strBuff);
                    }
                    // スケジュールタイマーEIF ボリューム
                    strKey = "Pref_Schedule_VoiceTimer_Volume_"+strNumber;
                    // This volume is compared with the device maximum read above, just like the
                    // SetVolume keys.
                    iIntValue2 = VoiceTimeSignalPref.getInt(strKey, iMaxVolume);
                    if (iIntValue2 != iMaxVolume) {
                        strBuff = strKey + "=" + Integer.toString(iIntValue2) + "\n";
                        pw.append(strBuff);
                    }
                }
                // 最後に
                // 終了マークをつける
                strBuff = "# "+context.getResources().getString(R.string.txt_Appsettingsfile_Endoffile)+"\n";
                // バッファの内容を書き込み
                pw.append(strBuff);
                // ファイルをクローズ
                pw.close();
                // ファイルをクローズ
                try {
                    // pw.close above already flushes the buffered text and, by the writer chain,
                    // closes osw and then fos, so this close and the next one act on streams that
                    // are already closed. PrintWriter never throws while writing or closing. A
                    // write error, such as running out of space, is recorded only in its
                    // checkError flag, which is not read here, so no message follows it.
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // ファイルをクローズ
                try {
                    // This follows the order of the wrapping, outermost first. A failed close is
                    // only logged.
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
