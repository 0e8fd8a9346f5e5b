/*
 * Builds a preference screen from an XML resource, shows a wait spinner, then runs further
 * preference setup on a background thread that dismisses the spinner when it finishes. The fields
 * hold each setting's starting default, with separate _30 copies for the half-hour signal.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Settings screen for the voice time signal feature.
 */
public class VoiceTimeSignalSettings extends PreferenceActivity 
{	
	private int mSpeakTimeAsSetVolume;
	private Handler mHandler = null;					//handlerクラス

    //Parameter value
	//VoiceTimeSignal
    private int mSelectedSoundCode = -1;
	private int mVoiceTimeSignalTail = 3;			
	private boolean mbSpeakChoudoVoice = true;		
	private int mTimeSignalSoundCount = 1;			
	private boolean mbVoiceTimeSignalPre3Sec = false;	
	private boolean mbVoiceTimeSignalLed = true;			
	private int mVoiceTimeSignalLedColor = 2;				
	private boolean mbVoiceTimeSignalScrTurnOn = false;	
	private int mVoiceTimeSignalShowClock = 1;				
	private boolean mbTimeSignalSpeakHalfHour = false;		
    /**
     * The half-hour fields start with the same defaults as their hourly counterparts, except the
     * LED color, which is 6 here against 2.
     */
    private int mSelectedSoundCode_30 = -1;
	private boolean mbTimeSignalSpecify30minSound = false;	
	private boolean mb30Pronunciation = false;				
	private boolean mbVoiceTimeSignalLed_30= true;			
	private int mVoiceTimeSignalLedColor_30 = 6;			
	private boolean mbVoiceTimeSignalScrTurnOn_30 = false;	//true : exec ScreenTurnOn when Talk 30
	private int mVoiceTimeSignalShowClock_30 = 1;



	private int mAlarmStreamType = 0;						//アラームストリームタイプ


	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

		// The preference entries are loaded before the spinner and worker thread start.
		addPreferencesFromResource(R.xml.preferences);

		
		
		//ウエイトスピナー表示
        mWaitSpinnerDialog = new ProgressDialog(this);
        mWaitSpinnerDialog.setMessage(getString(R.string.msg_PleaseWait));
        mWaitSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitSpinnerDialog.show();

		//Context代わりに自身を渡す
		VoiceTimeSignalSettings	settings = this;	//for Thread
		Thread PrefThread = new Thread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
				    	// Prepares a Looper so code on this thread can use classes that need one;
				    	// it can be called only once per thread.
				    	Looper.prepare();
	
				        CreatePreferenceProc(settings);		//PreferenceActivityの作成
        					        				
        				// Runs only after CreatePreferenceProc returns, so the spinner stays up
        				// for the whole setup.
        				mWaitSpinnerDialog.dismiss();

					}
				}
			);
		// onCreate returns right after starting the thread and does not wait for setup to finish.
		PrefThread.start();	

    }

}
