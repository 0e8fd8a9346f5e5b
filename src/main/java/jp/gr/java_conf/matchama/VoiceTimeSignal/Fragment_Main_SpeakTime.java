/*
 * Drives the main screen's time-announcement controls: three toggles that turn on speaking the
 * time at screen-on, on a media button press and on a device shake, a button that asks for the
 * time to be spoken now, and spinners for the notice method and the on-the-hour ending. Each
 * control takes its start state from the VoiceTimeSignal_Pref store in onCreateView and commits
 * changes straight back. Toggle and notice-method changes are also announced by an in-package
 * EVENT_SETTING_CHANGED broadcast. A receiver registered in onCreate and released in onDestroy
 * keeps the widgets in step with changes made elsewhere, redraws icons, and runs the stop-all
 * handshake before a settings file is loaded. A flag guarded by a lock lets that handshake switch
 * toggles off without their listeners announcing it.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

/**
 * The Context taken from the activity in onCreate is used for every preference read and broadcast,
 * so onCreate must run before onCreateView and before the receiver gets any event.
 */
public class Fragment_Main_SpeakTime extends Fragment {
    // コンテキスト
    private Context mContext                    = null;

    // メインビュー
    private View mMainView                      = null;

    // ボタン定義
    private ToggleButton mTg_SpeakTimeAtScreenOn = null;            // ユーザの画面オン時に時刻読み上げるトグルボタン
    private ToggleButton mTg_SpeakTimeByMediaButton = null;         // メディアボタン押下時に時刻読み上げるトグルボタン
    private ToggleButton mTg_SpeakTimeByDeviceShake = null;         // デバイス揺れ時に時刻読み上げるトグルボタン

    private ImageButton mBtn_SpeakNowTime       = null;             // 現在時刻読み上げるボタン
    private ImageButton mBtn_AlarmSettings      = null;             // アラーム設定ボタン

    private Spinner mSpn_Tail                   = null;             // 「00分丁度」のつけかた

    private Spinner mSpn_NoticeMethod           = null;             // 報知方法
    /**
     * Stored tail value, which defaults to 1 when unset. It is loaded in onCreateView and
     * overwritten each time the tail spinner selection matches an entry.
     */
    private int mSpeakTimeButtonTail;
    /**
     * Display labels for the tail spinner. Pref_VoiceEngine 1 selects the TTS label set and any
     * other value selects the default set. ReCreateTailSpinner swaps the set when the engine
     * changes.
     */
    private String[] mTailEentries;
    /**
     * Stored values that pair with mTailEentries by index. This array is loaded only in
     * onCreateView and serves both label sets, so both label arrays must keep its order and
     * length.
     */
    private String[] mTailValues;


    // サービスへの設定変更通知可否フラグと、フラグアクセス排他用のロックオブジェクト
    private boolean mbSendInfoToService         = true;
    /**
     * Guards mbSendInfoToService. The three toggle listeners read the flag, and the stop-all
     * handler clears it and then sets it again.
     */
    private Object mSendInfoToServiceLockObject = new Object();

    // アダプタ
    private ArrayAdapter<String> mTailAdapter = null;       // 「00分丁度」のつけかた

    // ProgressDialogFragment
    private ProgressFragment   mWaitProgressDialog = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コンテキストの取得
        mContext = getActivity();
        // ブロードキャスト登録
        IntentFilter filter = new IntentFilter();
        // The receiver handles exactly these six actions. The fragment itself sends
        // EVENT_SETTING_CHANGED and EVENT_FINISH_WAITSPINNER, so it also receives its own
        // broadcasts.
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED_BYTIMER");             // タイマーによる設定値変更済みイベント
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STATUS_CHANGED_BYEVENT");              // 通知イベントによる状態変更イベント
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");                  // 待ちスピナー終了イベント
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_NOTIFY_ALLSTOP_FORLOADSETTINGS");      // 設定ファイル読込のための全停止要求イベント
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_UPDATE_TOGGLE_BUTTONS");               // トグルボタン状態更新要求イベント
        filter.addAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");                     // 設定値変更済みイベント

        // Registration goes through the library helper, but onDestroy unregisters directly on
        // mContext. Both calls must use this same receiver instance and Context.
        VoiceTimeSignalLib.MyRegisterReceiver(mContext, VoiceTimeSignalEventReceiver, filter);

        // 処理待ちスピナー・ダイアログ
        mWaitProgressDialog = VoiceTimeSignalLib.MakeWaitSpinnerDialog(mContext);
    }

    @Override
    public void onDestroy() {
        // ブロードキャストの登録解除
        mContext.unregisterReceiver(VoiceTimeSignalEventReceiver);
        super.onDestroy();
    }


    @Override
    public void onPause() {

        // 待ちスピナー表示中はしばらく待つ
        if( mWaitProgressDialog != null && mWaitProgressDialog.isShowing() ){
            // Holds up the pause through the library's wait helper, but only while the wait
            // spinner is actually showing.
            VoiceTimeSignalLib.WaitForAWhileForWaitDialog();
        }
        super.onPause();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_fragment_main_speaktime, container, false);

        // メインビュー
        mMainView = view;

        // All start values are read once here. When a key is missing, the defaults apply: toggles
        // off, notice method 0, tail 1, engine 0.
        SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        boolean isScreenOnReadAloudClock = pref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
        boolean isMediaButtonReadAloudClock = pref.getBoolean("Pref_SpeakTimeByMediaButton", false);
        boolean isDeviceShakeReadAloudClock = pref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
        int nVoiceNoticeMethod = pref.getInt("Pref_SpeakTime_PushButton_NoticeMethod", 0);
        mSpeakTimeButtonTail = pref.getInt("Pref_SpeakTime_PushButton_Tail", 1);
        int nVoiceEngine = pref.getInt("Pref_VoiceEngine", 0);


        // トグルボタンの準備
        mTg_SpeakTimeAtScreenOn     = (ToggleButton) view.findViewById(R.id.tg_SpeakTimeAtScreenOn);
        mTg_SpeakTimeByMediaButton = (ToggleButton) view.findViewById(R.id.tg_SpeakTimeByMediaButton);
        mTg_SpeakTimeByDeviceShake  = (ToggleButton) view.findViewById(R.id.tg_SpeakTimeByDeviceShake);

        // トグルボタンの状態初期化
        if(isScreenOnReadAloudClock){
            // The saved state is applied before the listener below is attached, so restoring it
            // writes nothing back and sends no event.
            mTg_SpeakTimeAtScreenOn.setChecked(true);
        }
        else{
            mTg_SpeakTimeAtScreenOn.setChecked(false);
        }

        // トグルボタンのリスナ設定・トグル時は設定保存・変更通知イベント
        mTg_SpeakTimeAtScreenOn.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // 設定の変更
                        SharedPreferences.Editor pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit();
                        // commit writes synchronously, so any receiver of the event sent below
                        // already finds the new value in the store.
                        pref.putBoolean("Pref_SpeakTimeAtScreenOn", isChecked).commit();
                        boolean isSetting = false;
                        // The flag is copied under the lock and the broadcast is sent outside it.
                        // During the stop-all handshake the flag is false, so a forced toggle-off
                        // is still saved but is not announced.
                        synchronized (mSendInfoToServiceLockObject) {
                            isSetting = mbSendInfoToService;
                        }
                        if(isSetting) {
                            // Only the preference key is sent; receivers re-read the value from
                            // the shared store.
                            SendSettingChangeEvent(mContext, "Pref_SpeakTimeAtScreenOn");
                        }
                    }
                }
        );

        // トグルボタンの状態初期化
        if(isMediaButtonReadAloudClock){
            // Same pattern as the screen-on toggle: the state is set while no listener exists yet.
            mTg_SpeakTimeByMediaButton.setChecked(true);
        }
        else{
            mTg_SpeakTimeByMediaButton.setChecked(false);
        }

        // トグルボタンのリスナ設定・トグル時は設定保存・変更通知イベント
        mTg_SpeakTimeByMediaButton.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // 設定の変更
                        SharedPreferences.Editor pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit();
                        // The value is saved whether or not the event below is sent.
                        pref.putBoolean("Pref_SpeakTimeByMediaButton", isChecked).commit();
                        boolean isSetting = false;
                        synchronized (mSendInfoToServiceLockObject) {
                            isSetting = mbSendInfoToService;
                        }

                        if(isSetting) {
                            SendSettingChangeEvent(mContext, "Pref_SpeakTimeByMediaButton");
                        }
                    }
                }
        );

        // トグルボタンの状態初期化
        if(isDeviceShakeReadAloudClock){
            mTg_SpeakTimeByDeviceShake.setChecked(true);
        }
        else{
            mTg_SpeakTimeByDeviceShake.setChecked(false);
        }

        // トグルボタンのリスナ設定・トグル時は設定保存・変更通知イベント
        mTg_SpeakTimeByDeviceShake.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // 設定の変更
                        SharedPreferences.Editor pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit();
                        // As with the other toggles, the value is saved first and the event
                        // depends on the flag.
                        pref.putBoolean("Pref_SpeakTimeByDeviceShake", isChecked).commit();
                        boolean isSetting = false;
                        synchronized (mSendInfoToServiceLockObject) {
                            isSetting = mbSendInfoToService;
                        }

                        if(isSetting) {
                            SendSettingChangeEvent(mContext, "Pref_SpeakTimeByDeviceShake");
                        }
                    }
                }
        );


        // 現在時刻読み上げボタンの準備
        mBtn_SpeakNowTime = (ImageButton) view.findViewById(R.id.btn_SpeakNowTime);

        // 現在時刻読み上げボタンのリスナ設定
        mBtn_SpeakNowTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 時刻読み上げサービス指示
                SendSpeakNowTime();

            }
        });

        // 報知方法の設定
        mSpn_NoticeMethod = (Spinner) view.findViewById(R.id.spn_SpeakTime_NoticeMethod);
        // Entries are added in array order, so adapter position i pairs with typeValues[i].
        final ArrayAdapter<String> strTypeAdapter = new ArrayAdapter<String>(mContext , R.layout.layout_spinner_item);
        strTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final String[] typeEntries = getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Entries);
        final String[] typeValues = getResources().getStringArray(R.array.pref_List_SpeakTimeNoticeMethod_Values);

        // 表示項目
        for(int i=0; i<typeEntries.length; i++){
            String entry = typeEntries[i];
            strTypeAdapter.add(entry);
        }

        // 保存項目の位置
        mSpn_NoticeMethod.setAdapter(strTypeAdapter);

        // Maps the stored number to a spinner position by scanning the values. For example, if the
        // stored method equals typeValues[2], position 2 is selected; with no match, position 0
        // stays. Every value must parse as an int, or parseInt throws.
        int voiceNoticeMethodIndex = 0;
        for (int i = 0; i < typeValues.length; i++) {
            if (Integer.parseInt(typeValues[i]) == nVoiceNoticeMethod) {
                voiceNoticeMethodIndex = i;
                break;
            }
        }

        mSpn_NoticeMethod.setSelection(voiceNoticeMethodIndex);

        // プロンプトをセット
        mSpn_NoticeMethod.setPrompt(getString(R.string.txt_List_VoiceTimeSignal_Type));

        // Spinnerのアイテムが選択された時
        mSpn_NoticeMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value is found by label text rather than by position. The loop has no break,
                // so every entry whose text equals the item saves, redraws the icon and
                // broadcasts.
                String item = strTypeAdapter.getItem(position);

                for(int i=0; i<typeEntries.length; i++){
                    if(item.equals(typeEntries[i])){
                        int value = Integer.parseInt(typeValues[i]);
                        SharedPreferences.Editor pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit();
                        pref.putInt("Pref_SpeakTime_PushButton_NoticeMethod", value).commit();
                        // 1: ミニッツリピーター
                        if(value == 1){
                            // Notice method 1 disables the tail spinner and any other value
                            // enables it, the same rule applied at the end of onCreateView.
                            mSpn_Tail.setEnabled(false);
                        }
                        else{
                            mSpn_Tail.setEnabled(true);
                        }
                        // アイコン変更
                        ChangeTimeSpeakButtonIcon(mMainView, value);

                        // 設定変更通知イベント送信
                        SendSettingChangeEvent(mContext, "Pref_SpeakTime_PushButton_NoticeMethod");
                    }
                }

            }
            //アイテムが選択されなかった
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // 現在時刻読み上げ「00分丁度」のつけかた設定
        mSpn_Tail = (Spinner) view.findViewById(R.id.spn_SpeakTime_Tail);
        // Kept in a field because ReCreateTailSpinner refills this same adapter when the voice
        // engine changes.
        mTailAdapter = new ArrayAdapter<String>(mContext , R.layout.layout_spinner_item);
        mTailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Engine 1 picks the TTS label set and any other value picks the default labels. Both sets
        // share mTailValues.
        if(nVoiceEngine == 1){
            mTailEentries = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_TTS_Entries);
        }
        else {
            mTailEentries = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
        }
        mTailValues = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);

        // 表示項目
        for(int i=0; i<mTailEentries.length; i++){
            String entry = mTailEentries[i];
            mTailAdapter.add(entry);
        }

        // 保存項目の位置
        mSpn_Tail.setAdapter(mTailAdapter);


        // Same lookup as for the notice method. For example, with the default tail 1, the first
        // position whose value parses to 1 is chosen; otherwise position 0 stays.
        int voiceTailIndex = 0;
        for (int i = 0; i < mTailValues.length; i++) {
            if (Integer.parseInt(mTailValues[i]) == mSpeakTimeButtonTail) {
                voiceTailIndex = i;
                break;
            }
        }

        mSpn_Tail.setSelection(voiceTailIndex);

        // プロンプトをセット
        mSpn_Tail.setPrompt(getString(R.string.txt_List_VoiceTimeSignal_Tail));

        // Spinnerのアイテムが選択された時
        mSpn_Tail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only stores the choice; no change event is broadcast for the tail.
                String item = mTailAdapter.getItem(position);

                for(int i=0; i<mTailEentries.length; i++){
                    if(item.equals(mTailEentries[i])){
                        mSpeakTimeButtonTail = Integer.parseInt(mTailValues[i]);
                        SharedPreferences.Editor pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit();
                        pref.putInt("Pref_SpeakTime_PushButton_Tail", mSpeakTimeButtonTail).commit();
                    }
                }
            }

            //アイテムが選択されなかった
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Sets the initial enabled state from the saved notice method. The notice spinner listener
        // reapplies this rule on each selection.
        if(nVoiceNoticeMethod == 1){
            mSpn_Tail.setEnabled(false);
        }
        else{
            mSpn_Tail.setEnabled(true);
        }

        // 「画面オン時」テキストへのリスナ
        TextView tv_SpeakTimeAtScreenOn = (TextView) view.findViewById(R.id.tv_SpeakTimeAtScreenOn);
        // Tapping the label opens a dialog with its title and description.
        tv_SpeakTimeAtScreenOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayExplain(mContext, R.string.txt_Title_SpeakTimeAtScreenOn, R.string.txt_Title_SpeakTimeAtScreenOn_Desc);
            }
        });

        // 「画面オン時」アイコン画像に画面オン時設定へジャンプ
        ImageButton tv_SpeakTimeScreenOn_ImageIcon = (ImageButton) view.findViewById(R.id.tv_SpeakTimeScreenOn_ImageIcon);
        tv_SpeakTimeScreenOn_ImageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait spinner is shown before the settings activity starts and stays until an
                // EVENT_FINISH_WAITSPINNER broadcast reaches this fragment's receiver.
                VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                Intent intent = new Intent(mContext, Activity_Settings_Base.class);
                // The number selects which page Activity_Settings_Base opens; the three icons pass
                // 4, 5 and 6.
                intent.putExtra("PARAM_SETTINGSFRAGMENT_NO", 4);
                startActivity(intent);
            }
        });

        // 「メディアボタン押下時」テキストへのリスナ
        TextView tv_SpeakTimeByMediaButton = (TextView) view.findViewById(R.id.tv_SpeakTimeByMediaButton);
        tv_SpeakTimeByMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayExplain(mContext, R.string.txt_Title_SpeakTimeByMediaButton, R.string.txt_Title_SpeakTimeByMediaButton_Desc);
            }
        });

        // 「メディアボタン押下時」アイコン画像にメディアボタン押下時設定へジャンプ
        ImageButton tv_SpeakTimeMediaButton_ImageIcon = (ImageButton) view.findViewById(R.id.tv_SpeakTimeMediaButton_ImageIcon);
        tv_SpeakTimeMediaButton_ImageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                Intent intent = new Intent(mContext, Activity_Settings_Base.class);
                intent.putExtra("PARAM_SETTINGSFRAGMENT_NO", 5);
                startActivity(intent);
            }
        });

        // 「デバイス揺れ時」テキストへのリスナ
        TextView tv_SpeakTimeByDeviceShake = (TextView) view.findViewById(R.id.tv_SpeakTimeByDeviceShake);
        tv_SpeakTimeByDeviceShake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayExplain(mContext, R.string.txt_Title_SpeakTimeByDeviceShake, R.string.txt_Title_SpeakTimeByDeviceShake_Desc);
            }
        });

        // 「デバイス揺れ時」アイコン画像にデバイス揺れ時設定へジャンプ
        ImageButton tv_SpeakTimeDeviceShake_ImageIcon = (ImageButton) view.findViewById(R.id.tv_SpeakTimeDeviceShake_ImageIcon);
        tv_SpeakTimeDeviceShake_ImageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceTimeSignalLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                Intent intent = new Intent(mContext, Activity_Settings_Base.class);
                intent.putExtra("PARAM_SETTINGSFRAGMENT_NO", 6);
                startActivity(intent);
            }
        });

        // 現在時刻読み上げボタンのアイコン更新
        ChangeTimeSpeakButtonIcon(view, nVoiceNoticeMethod);
        // 画面オン時アイコン更新
        ChangeTimeSpeakScreenOnIcon(view);
        // メディアボタン押下時アイコン更新
        ChangeTimeSpeakMediaButtonIcon(view);
        // デバイス揺れ時アイコン更新
        ChangeTimeSpeakDeviceShakeIcon(view);


        // 処理待ちスピナー終了依頼
        SendFinishWaitSpinnerIntent();

        return view;
    }

    /**
     * 備考表示処理
     *
     * @param context
     * @param nTitleStringID        ダイアログに表示するタイトル文字列ID
     * @param nExplainStringID      ダイアログに表示する説明文字列ID
     */
    private void DisplayExplain(Context context, int nTitleStringID, int nExplainStringID){
        // アラートを出す

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the shared explain layout against mMainView's explaindialog container, then
        // fills the title and text views with the given string IDs.
        View layout = inflater.inflate(R.layout.layout_explaindialog,
                (ViewGroup) mMainView.findViewById(R.id.explaindialog));

        ((TextView)layout.findViewById(R.id.txt_title)).setText(nTitleStringID);
        ((TextView)layout.findViewById(R.id.txt_explain)).setText(nExplainStringID);

        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setView(layout);
        // The empty handler keeps the default button behaviour, so OK just closes the dialog.
        ad.setPositiveButton(R.string.txt_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        AlertDialog dialog = ad.create();
        dialog.show();
    }


    /**
     * 現在時刻読み上げボタンのアイコン更新
     *
     * @param view
     * @param nNoticeMethod     報知方法(1: ミニッツリピーター)
     */
    private void ChangeTimeSpeakButtonIcon(View view, int nNoticeMethod){
        Drawable drawable = null;
        // Value 1 picks the minute-repeater icon and anything else picks the default. For example,
        // 0 gives ic_speaktimewidget.
        if(nNoticeMethod == 1) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_speaktimewidget_minuterepeater, null);
        }
        else{
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_speaktimewidget, null);
        }

        ImageButton widget = (ImageButton)view.findViewById(R.id.btn_SpeakNowTime);
        // The null check lets this be called with any view; it does nothing when the button is
        // absent.
        if(widget != null){
            widget.setImageDrawable(drawable);
        }
    }

    /**
     * 画面オン時アイコン更新
     *
     * @param view
     */
    private void ChangeTimeSpeakScreenOnIcon(View view){
        Drawable drawable = null;
        SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // Reads Pref_SpeakTime_NoticeMethod, a different key from the push-button method. This
        // fragment never writes that key, so the icon follows a value saved elsewhere.
        int nNoticeMethod = pref.getInt("Pref_SpeakTime_NoticeMethod", 0);
        if(nNoticeMethod == 1) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_speaktimescreenon_minuterepeater, null);
        }
        else{
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_speaktimescreenon, null);
        }

        // 「画面オン時」アイコン画像更新
        ImageButton tv_SpeakTimeScreenOn_ImageIcon = (ImageButton) view.findViewById(R.id.tv_SpeakTimeScreenOn_ImageIcon);
        if(tv_SpeakTimeScreenOn_ImageIcon != null){
            tv_SpeakTimeScreenOn_ImageIcon.setImageDrawable(drawable);
        }
    }

    /**
     * メディアボタン押下時アイコン更新
     *
     * @param view
     */
    private void ChangeTimeSpeakMediaButtonIcon(View view){
        Drawable drawable = null;
        SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // Reads the media-button notice method, another key this fragment only reads. Value 1
        // selects the minute-repeater icon.
        int nMb_NoticeMethod = pref.getInt("Pref_SpeakTime_Mb_NoticeMethod", 0);
        if(nMb_NoticeMethod == 1) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_speaktimemediabutton_minuterepeater, null);
        }
        else{
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_speaktimemediabutton, null);
        }

        // 「メディアボタン押下時」アイコン画像更新
        ImageButton tv_SpeakTimeMediaButton_ImageIcon = (ImageButton) view.findViewById(R.id.tv_SpeakTimeMediaButton_ImageIcon);
        if(tv_SpeakTimeMediaButton_ImageIcon != null){
            tv_SpeakTimeMediaButton_ImageIcon.setImageDrawable(drawable);
        }
    }

    /**
     * デバイス揺れ時アイコン更新
     *
     * @param view
     */
    private void ChangeTimeSpeakDeviceShakeIcon(View view){
        Drawable drawable = null;
        SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // Same rule for the device-shake key: 1 selects the minute-repeater icon and anything else
        // the default.
        int nDs_NoticeMethod = pref.getInt("Pref_SpeakTime_Ds_NoticeMethod", 0);
        if(nDs_NoticeMethod == 1) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_speaktimedeviceshake_minuterepeater, null);
        }
        else{
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_speaktimedeviceshake, null);
        }

        // 「デバイス揺れ時」アイコン画像更新
        ImageButton tv_SpeakTimeDeviceShake_ImageIcon = (ImageButton) view.findViewById(R.id.tv_SpeakTimeDeviceShake_ImageIcon);
        if(tv_SpeakTimeDeviceShake_ImageIcon != null){
            tv_SpeakTimeDeviceShake_ImageIcon.setImageDrawable(drawable);
        }
    }


    /**
     * ブロードキャストレシーバ
     */
    private BroadcastReceiver VoiceTimeSignalEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action. The setting-name branches expect the sender to supply
            // PARAM_SETTING_NAME.
            String strIntentAction = intent.getAction();

            if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED_BYTIMER".equals(strIntentAction)) {
                SharedPreferences pref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                String strSettingName = intent.getStringExtra("PARAM_SETTING_NAME");

                // Names are compared ignoring case. setChecked fires the toggle listener only when
                // the state actually changes; that listener then commits the same value again and,
                // while the flag is true, broadcasts EVENT_SETTING_CHANGED.
                if(strSettingName.equalsIgnoreCase("Pref_SpeakTimeAtScreenOn")) {
                    // 「画面オン時」設定の変更
                    boolean isScreenOnReadAloudClock = pref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
                    if(mTg_SpeakTimeAtScreenOn != null) {
                        mTg_SpeakTimeAtScreenOn.setChecked(isScreenOnReadAloudClock);
                    }
                }
                else if(strSettingName.equalsIgnoreCase("Pref_SpeakTimeByMediaButton")) {
                    // 「メディアボタン押下時」設定の変更
                    boolean isMediaButtonReadAloudClock = pref.getBoolean("Pref_SpeakTimeByMediaButton", false);
                    if(mTg_SpeakTimeByMediaButton != null) {
                        mTg_SpeakTimeByMediaButton.setChecked(isMediaButtonReadAloudClock);
                    }
                }
                else if(strSettingName.equalsIgnoreCase("Pref_SpeakTimeByDeviceShake")) {
                    // 「デバイス揺れ時」設定の変更
                    boolean isDeviceShakeReadAloudClock = pref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
                    if(mTg_SpeakTimeByDeviceShake != null) {
                        mTg_SpeakTimeByDeviceShake.setChecked(isDeviceShakeReadAloudClock);
                    }
                }
                // 音声エンジンの変更
                else if(strSettingName.equalsIgnoreCase("Pref_VoiceEngine")) {
                    // tail再生成
                    SettingsChanged(context, strSettingName);
                }
            }
            else if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_STATUS_CHANGED_BYEVENT".equals(strIntentAction)) {
                // Only the screen-on and media-button toggles are handled here; a device-shake
                // name arriving on this action changes nothing.
                SharedPreferences pref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                String strSettingName = intent.getStringExtra("PARAM_SETTING_NAME");

                if(strSettingName.equalsIgnoreCase("Pref_SpeakTimeAtScreenOn")) {
                    // 「画面オン時」設定の変更
                    boolean isScreenOnReadAloudClock = pref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
                    if(mTg_SpeakTimeAtScreenOn != null) {
                        mTg_SpeakTimeAtScreenOn.setChecked(isScreenOnReadAloudClock);
                    }
                }
                else if(strSettingName.equalsIgnoreCase("Pref_SpeakTimeByMediaButton")) {
                    // 「メディアボタン押下時」設定の変更
                    boolean isMediaButtonReadAloudClock = pref.getBoolean("Pref_SpeakTimeByMediaButton", false);
                    if(mTg_SpeakTimeByMediaButton != null) {
                        mTg_SpeakTimeByMediaButton.setChecked(isMediaButtonReadAloudClock);
                    }
                }
            }
            else if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER".equals(strIntentAction)) {
                // 待ちスピナー消去
                VoiceTimeSignalLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
            else if("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_NOTIFY_ALLSTOP_FORLOADSETTINGS".equals(strIntentAction)){
                // The flag is cleared first, so the forced toggle-offs below save false but send
                // no EVENT_SETTING_CHANGED.
                synchronized (mSendInfoToServiceLockObject){
                    mbSendInfoToService = false;
                }
                // 全処理停止
                // 全トグルをオフにしてから設定ファイル読込準備完了を通知
                if(mTg_SpeakTimeAtScreenOn != null){
                    mTg_SpeakTimeAtScreenOn.setChecked(false);
                }

                if(mTg_SpeakTimeByMediaButton != null){
                    mTg_SpeakTimeByMediaButton.setChecked(false);
                }

                if(mTg_SpeakTimeByDeviceShake != null){
                    mTg_SpeakTimeByDeviceShake.setChecked(false);
                }

                synchronized (mSendInfoToServiceLockObject){
                    // The flag is restored before the ready signal, so toggle changes made after
                    // loading are announced again.
                    mbSendInfoToService = true;
                }

                // Tells listeners for EVENT_READY_TO_LOAD_APPSETTINGFILE that every toggle is now
                // off and saved.
                Intent crlLoadSettingIntent = new Intent();
                crlLoadSettingIntent.setPackage(context.getPackageName());
                crlLoadSettingIntent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_READY_TO_LOAD_APPSETTINGFILE");
                context.sendBroadcast(crlLoadSettingIntent);
            }
            else {
                if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_UPDATE_TOGGLE_BUTTONS".equals(strIntentAction)) {
                    // Resyncs all three toggles and the tail selection from the store, for example
                    // after new settings have been loaded.
                    SharedPreferences pref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
                    boolean isScreenOnReadAloudClock = pref.getBoolean("Pref_SpeakTimeAtScreenOn", false);
                    if (mTg_SpeakTimeAtScreenOn != null) {
                        mTg_SpeakTimeAtScreenOn.setChecked(isScreenOnReadAloudClock);
                    }

                    boolean isMediaButtonReadAloudClock = pref.getBoolean("Pref_SpeakTimeByMediaButton", false);
                    if (mTg_SpeakTimeByMediaButton != null) {
                        mTg_SpeakTimeByMediaButton.setChecked(isMediaButtonReadAloudClock);
                    }

                    boolean isDeviceShakeReadAloudClock = pref.getBoolean("Pref_SpeakTimeByDeviceShake", false);
                    if (mTg_SpeakTimeByDeviceShake != null) {
                        mTg_SpeakTimeByDeviceShake.setChecked(isDeviceShakeReadAloudClock);
                    }

                    int speakTimeButtonTail = pref.getInt("Pref_SpeakTime_PushButton_Tail", 1);
                    int speakTimeButtonTailIndex = 0;
                    // Only the values array is needed to find the position; the label set already
                    // in the adapter is left as it is.
                    String[] entries = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values);
                    for(int i=0; i< entries.length; i++){
                        if(Integer.parseInt(entries[i]) == speakTimeButtonTail){
                            speakTimeButtonTailIndex = i;
                            break;
                        }
                    }
                    if (mSpn_Tail != null) {
                        mSpn_Tail.setSelection(speakTimeButtonTailIndex);
                    }
                } else if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED".equals(strIntentAction)) {
                    // Includes events this fragment sent itself. SettingsChanged ignores names it
                    // does not list, such as the three toggle keys and
                    // Pref_SpeakTime_PushButton_NoticeMethod.
                    String strSettingName = intent.getStringExtra("PARAM_SETTING_NAME");
                    SettingsChanged(context, strSettingName);
                }
            }

        }
    };

    /**
     * 設定変更の監視・その時の各種設定項目の動的反映
     *
     * @param context
     * @param strSettingName    変更された設定名
     */
    private void SettingsChanged(Context context, String strSettingName){
        SharedPreferences pref = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
        // Each branch refreshes only the widget tied to that key. For example,
        // Pref_SpeakTime_Mb_NoticeMethod redraws just the media-button icon.
        if(strSettingName.equalsIgnoreCase("Pref_VoiceEngine")){
            // tail再生成
            ReCreateTailSpinner(context, pref.getInt("Pref_VoiceEngine", 0));
        }
        else if(strSettingName.equalsIgnoreCase("Pref_SpeakTime_NoticeMethod")){
            // mMainView is the last inflated view, so this needs onCreateView to have run.
            ChangeTimeSpeakScreenOnIcon(mMainView);
        }
        else if(strSettingName.equalsIgnoreCase("Pref_SpeakTime_Mb_NoticeMethod")){
            ChangeTimeSpeakMediaButtonIcon(mMainView);
        }
        else if(strSettingName.equalsIgnoreCase("Pref_SpeakTime_Ds_NoticeMethod")){
            ChangeTimeSpeakDeviceShakeIcon(mMainView);
        }
    }

    /**
     * 00ちょうどスピナーのアイテム再作成
     *
     * @param context
     * @param nVoiceEngine
     */
    private void ReCreateTailSpinner(Context context, int nVoiceEngine){
        // Clears and refills the existing adapter in place, so the spinner keeps the same adapter.
        // mTailValues is not reloaded because both label sets map onto it by index.
        mTailAdapter.clear();
        if(nVoiceEngine == 1){
            mTailEentries = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_TTS_Entries);
        }
        else {
            mTailEentries = getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Entries);
        }
        // 表示項目
        for(int i=0; i<mTailEentries.length; i++){
            String entry = mTailEentries[i];
            mTailAdapter.add(entry);
        }

        // Tells the spinner to redraw with the new labels.
        mTailAdapter.notifyDataSetChanged();
    }


    /**
     * 設定変更通知イベント送信
     *
     * @param context
     * @param strParam
     */
    private void SendSettingChangeEvent(Context context, String strParam){
        Intent intent = new Intent();
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SETTING_CHANGED");
        // Only the key travels. Receivers read the new value from VoiceTimeSignal_Pref, which
        // every caller commits before sending.
        intent.putExtra("PARAM_SETTING_NAME", strParam);
        context.sendBroadcast(intent);
    }

    /**
     * 現在時刻読み上げボタン押下・現在時刻読み上げ要求をサービスに送信
     *
     */
    private void SendSpeakNowTime(){
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        // Carries no extras, so the broadcast itself is the whole request.
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SPEAKTIMEPUSHBUTTON_TAP");
        mContext.sendBroadcast(intent);
    }

    /**
     * 待ちスピナー終了イベント送信
     *
     */
    private void SendFinishWaitSpinnerIntent(){
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        // This fragment is registered for this action, so it both sends and handles it.
        intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }

}
