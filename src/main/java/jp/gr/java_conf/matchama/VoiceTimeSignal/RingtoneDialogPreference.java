/*
 * A preference that holds the ringtone picker options (type, show silent, show default) and the
 * current ringtone string in fields. RingtoneDialogFragment reads these options to build the
 * picker intent and stores the result through saveValueName. The constructors only pass their
 * arguments to the superclass, so the fields change only through the setters.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.media.RingtoneManager;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * 通知音選択用のDialogPreferenceクラス
 * <p>プリファレンスのダイアログ機能を利用して通知音を選択できるようにPreferenceを継承。
 * <p>xmlに設定されたパラメータの保持/通知音選択保持領域を持つ
 */
public class RingtoneDialogPreference extends DialogPreference {
    /**
     * An empty string stands for silent, as RingtoneDialogFragment writes it when the picker
     * returns no URI.
     */
    String mRingtone = "";
    int mRingtoneType = RingtoneManager.TYPE_ALL;
    boolean mbShowSilent = false;
    boolean mbShowDefault = false;

    public RingtoneDialogPreference(final Context context)
    {
        super(context);
    }

    public RingtoneDialogPreference(
            final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * 通知音指定で"サイレント」を含めるか否かを設定する
     * @param flg true:含める/false:含めない
     */
    public void setShowSilent(boolean flg){
        mbShowSilent = flg;
    }

    /**
     * 通知音指定で"サイレント」を含めるか否かを取得する
     * @return 含めるか否かの状態を返す
     */
    public boolean getShowSilent(){
        return mbShowSilent;
    }

    /**
     * 通知音指定でデフォルト音の指定を含めるか否かを設定する
     * @param flg true:含める/false:含めない
     */
    public void setShowDefault(boolean flg){
        mbShowDefault = flg;
    }

    /**
     * 通知音指定でデフォルト音の指定を含めるか否かを取得する
     * @return 含めるか否かの状態を返す
     */
    public boolean getShowDefault(){
        return mbShowDefault;
    }

    /**
     * 通知音選択ダイアログで設定された通知音を設定する
     * @param name 通知音のファイル名
     */
    public void setRingtoneValue(String name){
        mRingtone = name;
    }

    /**
     * 通知音選択ダイアログで選択された通知音を取得する
     * @return 選択された通知音のファイル名
     */
    public String getRingtoneValue(){
        return mRingtone;
    }

    /**
     * 通知音の種別を指定する
     * @param type 種別
     */
    public void setRingtoneType(int type){mRingtoneType = type;}

    /**
     * 通知音の種別を取得する
     * @return 種別
     */
    public int getRingtoneType(){return mRingtoneType;}

    /**
     * 通知音をプリファレンスに保存する
     * @param value 通知音のファイル名
     */
    public void saveValueName(final String value)
    {
        if (!mRingtone.equalsIgnoreCase(value))
        {
            mRingtone = value;
            persistString(value);
            notifyChanged();
        }
    }
}
