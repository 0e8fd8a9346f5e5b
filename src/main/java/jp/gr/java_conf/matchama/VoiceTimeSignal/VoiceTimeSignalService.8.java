package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class VoiceTimeSignalService extends Service {
	private Context mContext = null;
	private int miToastLength = 0;

	private boolean mbVoiceTimeSignal = true;
    private boolean mbSpeakTimeAtScreenOn = false;
    private boolean mbSpeakTimeByMediaButton = false;
    private boolean mbSpeakTimeByDeviceShake = false;
    private Object mParameterLockObject = new Object();

	//schedule test thread
	private Thread mTimeWavTestThread = null;

	//for KitKat or over
	private static Method mSetExact = null;
	private static Method mSetExactAndAllowWhileIdle = null;

	private void StopAllFunctionForLoadSettings(){
		//解除なので成否の判別はしない

		//媒体ボタン
		boolean bSpeakTimeByMediaButton = false;
		boolean bSpeakTimeByDeviceShake = false;
		// The flags are copied before they are cleared below. Otherwise the receivers registered
		// under the old settings would never be unregistered.
		synchronized ( mParameterLockObject )
			{
			bSpeakTimeByMediaButton = mbSpeakTimeByMediaButton;
			bSpeakTimeByDeviceShake = mbSpeakTimeByDeviceShake;
			}
		if ( bSpeakTimeByMediaButton )
			{
			//媒体ボタン
			unregisterMediaButtonReceiver();
			}
		if ( bSpeakTimeByDeviceShake )
			{
			//デバイスシェイク
			UnregisterShakeSensors( mContext );
			}

		//★汎用
		synchronized ( mParameterLockObject )
			{
			mbVoiceTimeSignal = false;
			}

        //★画面点灯
        synchronized ( mParameterLockObject )
            {
            mbSpeakTimeAtScreenOn = false;
            }

		//★媒体ＯＮ/ＯＦＦ
		synchronized ( mParameterLockObject )
			{
			mbSpeakTimeByMediaButton = false;
			}

		//★デバイスシェイク
		synchronized ( mParameterLockObject )
			{
			mbSpeakTimeByDeviceShake = false;
			}

        // All ten alarm and schedule slots are switched off whatever the stored settings say.
        for (int i = 0; i < 10 ; ++i)
    		{
			SetAlarmTimerOnOff( mContext, i, false);
    		}

		//★スケジューラ
		for (int i = 0; i < 10 ; ++i)
			{
			SetScheduleTimerOnOff( mContext, i, false);
			}
	}

	private void ShowMessage( String strMsg, int iToastLength ){
		Message msg = new Message();
		Bundle  bundle = new Bundle();

		bundle.putString("errormsg", strMsg);
		msg.setData(bundle);

		// The handler reads the length from this field, not from the bundle.
		miToastLength = iToastLength;
		ToastMsghandler.sendMessage(msg);
	}

	private void ThreadSleep( long lSleep )
	{
		// An interrupt ends the sleep early without notice.
		try	{
			Thread.sleep(lSleep);
		} catch (Exception e) {
		}
	}

	private void TestThreadSleep( long lSleep )
		{
		if ( mTimeWavTestThread != null )
			{
			try	{
				//wait() needs the monitor of the object waited on
				synchronized ( mTimeWavTestThread )
					{
					// Returns on notify or timeout. It does nothing while there is no test thread.
					mTimeWavTestThread.wait(lSleep);
					}
				} catch (Exception e) {
				}
			}
		}

	//kitkat alarm manager
	private void InitialKitKatAlarmManager( Context context )
		{
		// The looked-up Method is cached in a static field. On any failure it stays null, and the
		// next call tries the lookup again.
		if ( mSetExact == null )
			{
			try {
				Class<?> classAlarmManager = Class.forName("android.app.AlarmManager");
				Class[] paramSet = new Class[3];
				paramSet[0] = int.class;
				paramSet[1] = long.class;
				paramSet[2] = PendingIntent.class;
				mSetExact = classAlarmManager.getDeclaredMethod("setExact", paramSet);
				}
		    catch( ClassNotFoundException ce )
		    	{
		        ce.printStackTrace();
		    	}
		    catch ( SecurityException se )
		    	{
		        se.printStackTrace();
		    	}
		    catch( NoSuchMethodException nsme )
		    	{
		        nsme.printStackTrace();
		    	}
			catch( Exception e )
				{
				e.printStackTrace();
				}
			}
		}

	//android m alarm manager
	private void InitialAndroidMAlarmManager( Context context )
		{
		if ( mSetExactAndAllowWhileIdle == null )
			{
			try {
				Class<?> classAlarmManager = Class.forName("android.app.AlarmManager");
				Class[] paramSet = new Class[3];
				paramSet[0] = int.class;
				paramSet[1] = long.class;
				paramSet[2] = PendingIntent.class;
				mSetExactAndAllowWhileIdle = classAlarmManager.getDeclaredMethod("setExactAndAllowWhileIdle", paramSet);
				}
		    catch( ClassNotFoundException ce )
		    	{
		        ce.printStackTrace();
		    	}
		    catch ( SecurityException se )
		    	{
		        se.printStackTrace();
		    	}
		    catch( NoSuchMethodException nsme )
		    	{
		        nsme.printStackTrace();
		    	}
			catch( Exception e )
				{
				e.printStackTrace();
				}
			}
		}

	private void InitialScheduleTimerSet( Context context )
		{
		int				i;
		boolean 		onoff = false;
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		//schedule
		for (i = 0; i < 10 ; ++i)
			{
			// Keys run Pref_Schedule_onoff_0 to Pref_Schedule_onoff_9. A missing key counts as
			// off, and only slots that are on are touched.
			String key = "Pref_Schedule_onoff_" + Integer.toString( i );

			onoff = VoiceTimeSignalPref.getBoolean( key, false );
			if ( onoff )
				{
				SetScheduleTimerOnOff( context, i, true );
				}
			}

		//alarm
		for ( i = 0; i < 10; ++i)
			{
			String key = "Pref_Alarm_onoff_" + Integer.toString( i );

			onoff = VoiceTimeSignalPref.getBoolean( key, false );
			if ( onoff )
				{
				SetAlarmTimerOnOff( context, i, true );
				}
			}
		}

	private void TerminateScheduleTimerSet( Context context )
		{
		int				i;
		boolean 		onoff = false;
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		for (i = 0; i < 10 ; ++i)
			{
			String key = "Pref_Schedule_onoff_" + Integer.toString( i );

			onoff = VoiceTimeSignalPref.getBoolean( key, false );
			if ( onoff )
				{
				SetScheduleTimerOnOff( context, i, false );
				}
			}
		}

	private void TerminateAlarmTimerSet( Context context )
		{
		int				i;
		boolean 		onoff = false;
		SharedPreferences VoiceTimeSignalPref = getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		for ( i = 0; i < 10; ++i)
			{
			String key = "Pref_Alarm_onoff_" + Integer.toString( i );

			onoff = VoiceTimeSignalPref.getBoolean( key, false );
			if ( onoff )
				{
				SetAlarmTimerOnOff( context, i, false );
				}
			}
		}

	private Uri makeScheduleTimerUriData( int i )
		{
		StringBuffer sb = new StringBuffer();
		sb.append( "SCHEME://");
		sb.append( "VOICETIMESIGNAL" );
		sb.append( "/" );
		sb.append( Integer.toString( i ) );
		sb.append( "/" );
		Uri uri = Uri.parse( sb.toString() );

		return uri;
		}

	private void PrepareTimeSignal( Context context )
		{
		int				iMinute;

		//setting timer
		Intent intent = new Intent( context, VoiceTimeSignalService.class );
		//★サービスが実行されると、その際に以下のパラメタが渡される
		intent.putExtra( "PARAM_SERVICE_TRIGGER", 3 );

		//Intentの内容で異なるとみなされはぶしいから適当に
		intent.setData( Uri.parse( "SCHEME://VOICETIMESIGNAL_SERVICE/TIMESIGNAL" ) );

		// Both alarms use request code 0, and intent matching ignores extras. Only the distinct
		// data URI keeps this PendingIntent from replacing the pre-3-second one.
		PendingIntent pendingIntent = PendingIntent.getService( getApplicationContext(), 0, intent, 0 );

		//0, 30mmに鳴動するようにアラームをセットする
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);

		iMinute = calendar.get(Calendar.MINUTE);
		// The alarm lands on the next half-hour boundary: 10:17:42 gives 10:30:00.000, and
		// 10:45:10 gives 11:00:00.000. At exactly 10:30:00 the target is 11:00, so the current
		// boundary is never reused.
		if (( iMinute >= 0 ) && ( iMinute < 30 ))
			{
			calendar.set( Calendar.MINUTE, 30 );
			calendar.set( Calendar.SECOND, 0 );
			calendar.set( Calendar.MILLISECOND, 0 );
			}
		else
			{
			calendar.set( Calendar.MINUTE, 0 );
			calendar.set( Calendar.SECOND, 0 );
			calendar.set( Calendar.MILLISECOND, 0 );
			calendar.add( Calendar.HOUR_OF_DAY, 1);
			}

		SetAlarmProc(
				context,
				0,
				calendar.getTimeInMillis(),
				pendingIntent,
				true,
				1800000L
				);
		}

	private void PrepareTimeSignalPre3Sec( Context context )
		{
		//setting timer
		Intent intent = new Intent( context, VoiceTimeSignalService.class );
		//★サービスが実行されると、その際に以下のパラメタが渡される
		intent.putExtra( "PARAM_SERVICE_TRIGGER", 15 );

		//Intentの内容で異なるとみなされはぶしいから適当に
		intent.setData( Uri.parse( "SCHEME://VOICETIMESIGNAL_SERVICE/TIMESIGNAL_PRE3SEC" ) );

		PendingIntent pendingIntent = PendingIntent.getService( getApplicationContext(), 0, intent, 0 );

		Date date = new Date();
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);

		int iMinute = calendar.get(Calendar.MINUTE);
		int iSecond = calendar.get(Calendar.SECOND);

		//3 seconds before the next full hour
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add( Calendar.HOUR_OF_DAY, 1);

		// 10:20:05 gives 10:59:57. The offset is applied after moving to the next hour, so it
		// always lands on minute 59, second 57.
		calendar.add( Calendar.SECOND, -3);

		// From 10:59:55 on, 10:59:57 is at most two seconds away or already past, so the first
		// alarm moves to 11:59:57.
		if ( (iMinute >= 59) && ( iSecond >= 55) )
			{
			//too close to the hour, start from the one after
			calendar.add( Calendar.HOUR_OF_DAY, 1);
			}

		SetAlarmProc(
				context,
				0,
				calendar.getTimeInMillis(),
				pendingIntent,
				true,
				3600000L
				);
		}

}
