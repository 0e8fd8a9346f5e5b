/*
 * Lets the user pick one sound from a list chosen by the selection code in the starting intent,
 * and returns the chosen sound's numeric code to the caller. onCreate registers a receiver for
 * play-image broadcasts, reads the intent and the voice engine setting, then starts a worker
 * thread that runs CreateScreenProc. That method loads the label and value arrays, finds the row
 * of the initially selected code, and posts the title and the list adapter to the main thread
 * through mHandler. After the screen is built, a wait-spinner finish broadcast is sent. OK returns
 * RESULT_OK with both codes, Cancel returns RESULT_CANCELED, and onDestroy unregisters the
 * receiver.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Activity_SoundSelect extends Activity
{
	/**
	 * Which list is shown (1, 2, 3, 4 or 13); it is also put back unchanged in the result so the
	 * caller can tell which list the sound code came from.
	 */
	private int mSoundSelectionCode;
	/**
	 * Sound code to mark at start; the intent default of -1 marks no row.
	 */
	private int mSelectedSoundCode;
	private int mVoiceEngine = 0;
	/**
	 * Parallel arrays: mValues[i] holds, as a decimal string, the sound code of the label
	 * mEntries[i]. Both are set on the worker thread and read later on the main thread by the
	 * adapter and the OK button.
	 */
	private String	mEntries[] = null;
	private String  mValues[] = null;
	/**
	 * Created on the main thread by a posted runnable, so it is null until that runnable runs;
	 * item clicks, the OK button and the broadcast receiver all go through it.
	 */
	private SoundSelectArrayAdapter	mlistAdapter = null;
	/**
	 * The toast showing now, cancelled before the next one is shown; miToastLength carries the
	 * toast length from SoundSelectShowMessage to the handler.
	 */
	private Toast				mToast = null ;
	private int					miToastLength = 0 ;
	/**
	 * Worker that builds the screen; it sets this field back to null itself when it finishes.
	 */
	private Thread 				mMakeScreenThread = null;
	/**
	 * Created in onCreate on the main thread, so runnables posted from the worker thread run on
	 * the main thread.
	 */
	private Handler 			mHandler = null;
	private Context 			mContext = null;
	
	/**
	 * Adds nothing to the default state; onCreate rebuilds the list from the intent each time.
	 */
	@Override 
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soundselection);

		// Register Broadcast Receiver
		IntentFilter	intentFilter = new IntentFilter();
		intentFilter.addAction( "jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUNDPLAY_IMAGECHANGE" );
		// Lets the adapter switch its play image when a sample starts or stops; the receiver is
		// unregistered in onDestroy.
		registerReceiver(VoiceTimeSignalSoundSelectEventReceiver, intentFilter);

		// Get Intent Data
		Intent		intent = getIntent();
		// Codes 1 and 4 share one sound list and differ only in title, 2 is the alarm list, 3
		// the voice timer list and 13 the schedule notification list; a missing code falls back to 1.
		mSoundSelectionCode = intent.getIntExtra("PARAM_SOUNDSELECTION_CODE", 1);
		mSelectedSoundCode = intent.getIntExtra("PARAM_SELECTEDSOUND_CODE", -1);
		// Engine 1 names the alarm and voice timer sounds by their text-to-speech entries, as the
		// calling pages' summaries do.
		mVoiceEngine = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).getInt("Pref_VoiceEngine", 0);

		// Kept so the worker runnable and the toast handler can use the activity as a Context.
		mContext = this;

		mHandler = new Handler();
		// The lists are loaded off the main thread; the title and adapter changes made from it are
		// posted back through mHandler.
		mMakeScreenThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				CreateScreenProc(mContext, mSoundSelectionCode, mSelectedSoundCode);
				// Sent after CreateScreenProc has queued all its posts, so the wait spinner is
				// told to close only once the screen setup is in the queue.
				SendFinishWaitSpinnerIntent();

				if (null != mMakeScreenThread)
				{
					mMakeScreenThread.interrupt();
					mMakeScreenThread = null;
				}
			}
		});
		mMakeScreenThread.setDaemon(false); 
		mMakeScreenThread.start();
	}

	/**
	 * Runs on the worker thread. Picks the title and arrays for iSelectionCode, searches the
	 * values for iInitialSoundCode, and posts the title and a new adapter to the main thread, then
	 * sets up item clicks, OK and Cancel. A code other than 1, 2, 3, 4 or 13 matches no case, so
	 * no title or list is set. context must be the activity, since views are found through it.
	 */
	private void CreateScreenProc(final Context context, int iSelectionCode, int iInitialSoundCode)
	{
		final Context fcontext = context;
		final TextView tv_title = (TextView)((Activity)context).findViewById(R.id.tv_title);
		final ListView lv_soundselect = (ListView)((Activity)context).findViewById(R.id.lv_soundlist);


		// Set List Items
		switch(iSelectionCode)
		{
			case 1:
			case 4:
			{
				final int findex;
				final String strTitle;
				if (4 == iSelectionCode)
				{
					strTitle = getString(R.string.txt_List_VoiceTimeSignal_30minSound);
				}
				else
				{
					strTitle = getString(R.string.txt_List_VoiceTimeSignal_Sound);
				}
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						tv_title.setText(strTitle);
					}
				});
				mEntries = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Entries);
				mValues = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalSound_Values);
				// Stays -1 when no value matches, for example the default -1: no entry is marked
				// and OK asks for a selection.
				int index = -1;
				// Linear search, first match wins: with values {"0","1","2"} and initial code 2,
				// index is 2. A value that is not a decimal integer makes parseInt throw
				// NumberFormatException on this thread.
				for (int i = 0; i < mValues.length; i++)
				{
					int iSound = Integer.parseInt(mValues[i]);
					if (iSound == iInitialSoundCode)
					{
						index = i;
						break;
					}
				}
				// The posted runnable can only capture a final local, and index changes inside the
				// loop.
				findex = index;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The adapter takes findex as its marked row; mEntries and mValues are
						// read when this runnable runs, by which time this case has already set
						// them.
						mlistAdapter = new SoundSelectArrayAdapter(fcontext, R.layout.soundselectlist, mEntries, mValues, findex);
						lv_soundselect.setAdapter(mlistAdapter);
						// Scrolls the marked row into view; with -1 there is no row to show.
						if (findex >= 0)
						{
							lv_soundselect.setSelection(findex);
						}
					}
				});
				break;
			}

			case 2:
			{
				final int findex;
				final String strTitle2 = getString(R.string.txt_Alarm_Set_DialogTitle_Sound);
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						tv_title.setText(strTitle2);
					}
				});
				// Only the labels depend on the engine; the values always come from the same
				// array, so the returned code means the same sound with either engine.
				mEntries = context.getResources().getStringArray((1 == mVoiceEngine) ? R.array.pref_list_AlarmSound_TTS_Entries : R.array.pref_list_AlarmSound_Entries);
				mValues = context.getResources().getStringArray(R.array.pref_list_AlarmSound_Values);
				int index = -1;
				for (int i = 0; i < mValues.length; i++)
				{
					int iSound = Integer.parseInt(mValues[i]);
					if (iSound == iInitialSoundCode)
					{
						index = i;
						break;
					}
				}
				findex = index;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mlistAdapter = new SoundSelectArrayAdapter(fcontext, R.layout.soundselectlist, mEntries, mValues, findex);
						lv_soundselect.setAdapter(mlistAdapter);
						if (findex >= 0)
						{
							lv_soundselect.setSelection(findex);
						}
					}
				});
				break;
			}

			case 3:
			{
				final int findex;
				final String strTitle3 = getString(R.string.txt_schedule_VoiceTimer_DialogTitle_Sound);
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						tv_title.setText(strTitle3);
					}
				});
				mEntries = context.getResources().getStringArray((1 == mVoiceEngine) ? R.array.pref_List_VoiceTimerSound_TTS_Entries : R.array.pref_List_VoiceTimerSound_Entries);
				mValues = context.getResources().getStringArray(R.array.pref_List_VoiceTimerSound_Values);
				int index = -1;
				for (int i = 0; i < mValues.length; i++)
				{
					int iSound = Integer.parseInt(mValues[i]);
					if (iSound == iInitialSoundCode)
					{
						index = i;
						break;
					}
				}
				findex = index;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mlistAdapter = new SoundSelectArrayAdapter(fcontext, R.layout.soundselectlist, mEntries, mValues, findex);
						lv_soundselect.setAdapter(mlistAdapter);
						if (findex >= 0)
						{
							lv_soundselect.setSelection(findex);
						}
					}
				});
				break;
			}

			case 13:
			{
				final int findex;
				final String strTitle13 = getString(R.string.txt_schedule_Notification_DialogTitle_Sound);
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						tv_title.setText(strTitle13);
					}
				});
				// Code 13 uses the combined time-signal list, with no engine switch.
				mEntries = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalCombiSound_Entries);
				mValues = context.getResources().getStringArray(R.array.pref_List_VoiceTimeSignalCombiSound_Values);
				int index = -1;
				for (int i = 0; i < mValues.length; i++)
				{
					int iSound = Integer.parseInt(mValues[i]);
					if (iSound == iInitialSoundCode)
					{
						index = i;
						break;
					}
				}
				findex = index;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mlistAdapter = new SoundSelectArrayAdapter(fcontext, R.layout.soundselectlist, mEntries, mValues, findex);
						lv_soundselect.setAdapter(mlistAdapter);
						if (findex >= 0)
						{
							lv_soundselect.setSelection(findex);
						}
					}
				});
				break;
			}
		}


		// A tap only moves the marked row in the adapter; nothing is returned until OK reads it.
		lv_soundselect.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id)
			{
				final int iPosition = position;

				mHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											mlistAdapter.setIndex(iPosition);
											// Redraws the rows so the check mark moves to the
											// tapped position.
											mlistAdapter.notifyDataSetChanged();
										}
									});
			}
		});

		Button  btnOK = (Button) ((Activity)context).findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int index = mlistAdapter.getIndex();

				// An index outside the value array, such as -1 when no row was ever marked, shows
				// the not-selected toast instead of finishing.
				if ((0 <= index) && (index < mValues.length))
				{
					String strSoundCode = mValues[index];
					int iSoundCode = Integer.parseInt(strSoundCode);

					Intent	intent = new Intent();
					// The selection code is echoed back so the caller knows which list this sound
					// code belongs to.
					intent.putExtra("PARAM_SOUNDSELECTION_CODE", mSoundSelectionCode);
					intent.putExtra("PARAM_SELECTEDSOUND_CODE", iSoundCode);
					((Activity)fcontext).setResult(RESULT_OK, intent);
					((Activity)fcontext).finish();
				}
				else
				{
					String strMsg = fcontext.getString(R.string.msg_soundselect_notselected);
					SoundSelectShowMessage(strMsg, Toast.LENGTH_SHORT);
				}
			}
		});


		Button  btnCancel = (Button) ((Activity)context).findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((Activity)fcontext).setResult(RESULT_CANCELED);
				((Activity)fcontext).finish();
			}
		});
	}



	// BroadcastReceiver
	private BroadcastReceiver VoiceTimeSignalSoundSelectEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction = intent.getAction();
			if ("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUNDPLAY_IMAGECHANGE".equals(strAction))
			{
				// A missing extra reads as false.
				boolean	bPlaySample = intent.getBooleanExtra("PARAM_SOUNDPLAY_IMAGEONOFF", false);

				mlistAdapter.changePlayImage(bPlaySample);
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		// Pairs with registerReceiver in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(VoiceTimeSignalSoundSelectEventReceiver);
		
		super.onDestroy();
	}
	
	//---------------------
	// Toast message
	//---------------------
	private final Handler ToastMsghandler = new Handler() {
		// Runs on the main thread, where this handler was created when the activity was
		// constructed.
		public void handleMessage(Message msg) {
			// The do/while(false) lets break skip the toast when the screen is off.
			do
			{
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				if(!pm.isScreenOn())
				{
					break;
				}
				if (null != mToast)
				{
					// Cancels the previous toast so repeated OK presses replace it instead of
					// stacking up.
					mToast.cancel();
				}

				String	strMsg;
				strMsg = msg.getData().get("errormsg").toString();
				mToast = Toast.makeText(mContext, strMsg, miToastLength);
				mToast.show();

			} while (false);
		}
	};
	
	/**
	 * The text travels in the message bundle under "errormsg", which handleMessage reads back; the
	 * length is set in miToastLength before the message is sent.
	 */
	private void SoundSelectShowMessage(String strMsg, int iToastLength)
	{
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("errormsg", strMsg);
		message.setData(bundle);
		miToastLength = iToastLength;
		ToastMsghandler.sendMessage(message);
	}

	//---------------------------------
	// WaitSpinner Dialog Control
	//---------------------------------
	private void SendFinishWaitSpinnerIntent()
	{

		Intent	intent = new Intent();
		intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_FINISH_WAITSPINNER");

		sendBroadcast(intent);
	}
}
