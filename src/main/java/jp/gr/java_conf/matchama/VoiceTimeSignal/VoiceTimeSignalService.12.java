package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VoiceTimeSignalService extends Service {

	private Context mContext = null;
	private View mAnalogClockView = null;
	private final Object mAnalogClockView_LockObject = new Object();

	private Handler mHandler = null;

	private Bitmap mbmpAnalogClockBack = null;
	private Bitmap mbmpLongHand = null;
	private Bitmap mbmpShortHand = null;
	private Bitmap mbmpAnalogClockBase = null;

	private Runnable mEraseClockRunnable = null;
	private Handler mEraseAnalogClockHandler = null;

	private NotificationManager mNM;
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	@SuppressWarnings("deprecation")
	private void DisplayAnalogClock(final Context context,
			final int iHour,
			final int iMinute,
			int iShowClockTime,
			int iShowClockTransparency,
			final boolean bPre3SecMode)
	{
		// The display time is clamped to 1..30 seconds.
		if(iShowClockTime < 1) {
			iShowClockTime = 1;
		}else if(iShowClockTime > 30) {
			iShowClockTime = 30;
		}

		// Transparency is clamped to 0..99 so that alpha is never 0. For example, 30 gives an
		// alpha of 0.70.
		if(iShowClockTransparency < 0) {
			iShowClockTransparency = 0;
		}else if(iShowClockTransparency > 99) {
			iShowClockTransparency = 99;
		}

		// 時計を格納するビュー・レイアウトを一旦削除
		// （この処理により、mAnalogClockViewがnullになる可能性がある）
		HideAnalogClock(context);

		synchronized (mAnalogClockView_LockObject) {
			final WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);

			// レイアウト情報のインスタンスを取得
			final WindowManager.LayoutParams AbalogClocklayoutParam = new WindowManager.LayoutParams(
					// 幅
					android.view.WindowManager.LayoutParams.WRAP_CONTENT,
					// 高さ
					android.view.WindowManager.LayoutParams.WRAP_CONTENT,
					// ウィンドウの種類
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					// フラグ
					//  FLAG_NOT_FOCUSABLE : フォーカスしない
					//  FLAG_NOT_TOUCH_MODAL : モーダルな入力方式を受け付けない。
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
					// 半透明
					PixelFormat.TRANSLUCENT);

			// ウィンドウの表示位置を指定
			AbalogClocklayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
			AbalogClocklayoutParam.x = 0;
			AbalogClocklayoutParam.y = 0;

			// 透過値を設定
			final float fAlpha = (100-iShowClockTransparency) / 100f;
			AbalogClocklayoutParam.alpha = fAlpha;

			// アナログ時計の文字盤（目盛り）の表示
			final int iAnalogClockBackResId = R.drawable.analogclock_00;
			mbmpAnalogClockBack = BitmapFactory.decodeResource(getResources(),
					iAnalogClockBackResId);
			final int iAnalogClockWidth = mbmpAnalogClockBack.getWidth();
			final int iAnalogClockHeight = mbmpAnalogClockBack.getHeight();

			// アナログ時計の針の角度を算出
			final float flonghandandle = GetLongHandAngle(context, iMinute);
			final float fshorthandandle = GetShortHandAngle(context,
					iHour, iMinute);

			// アナログ時計の針ファイルの参照ID
			final int iLongHandResId = jp.gr.java_conf.matchama.VoiceTimeSignal.R.drawable.longhand_00;
			final int iShortHandResId = jp.gr.java_conf.matchama.VoiceTimeSignal.R.drawable.shorthand_00;

			try {
				mbmpLongHand   = BitmapFactory.decodeResource(getResources(), iLongHandResId);
				mbmpShortHand  = BitmapFactory.decodeResource(getResources(), iShortHandResId);
			}catch(OutOfMemoryError ex) {
				// HideAnalogClock has already removed any earlier clock, so on out-of-memory no
				// clock is left on screen.
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}

			final int iLongHandWidth  = mbmpLongHand.getWidth();
			final int iLongHandHeight = mbmpLongHand.getHeight();

			final int iShortHandWidth  = mbmpShortHand.getWidth();
			final int iShortHandHeight = mbmpShortHand.getHeight();

			// アナログ時計の針ファイルの回転
			final Matrix mtxRotateLong  = new Matrix();
			final Matrix mtxRotateShort = new Matrix();

			// Each hand is rotated about the centre of its own image. Because the hands are later
			// drawn at (0,0) on the dial, the hand images are assumed to be the dial's size so
			// that their centres coincide.
			mtxRotateLong.postRotate(flonghandandle,   iLongHandWidth/2f,  iLongHandHeight/2f);
			mtxRotateShort.postRotate(fshorthandandle,  iShortHandWidth/2f, iShortHandHeight/2f);

			try {
				// Rotating by an angle that is not a multiple of 90 enlarges the bitmap bounds.
				// For example, a 100x100 hand at 45 degrees becomes about 142x142.
				mbmpLongHand  = Bitmap.createBitmap( mbmpLongHand,  0, 0,  iLongHandWidth,  iLongHandHeight,   mtxRotateLong, true);
				mbmpShortHand = Bitmap.createBitmap( mbmpShortHand, 0, 0,  iShortHandWidth, iShortHandHeight,  mtxRotateShort, true);
			}catch(OutOfMemoryError ex) {
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}

			// アナログ時計の針ファイルの回転後の幅と高さを取得
			final int  iRotateLongHandWidth   = mbmpLongHand.getWidth();
			final int  iRotateLongHandHeight  = mbmpLongHand.getHeight();
			final int  iRotateShortHandWidth  = mbmpShortHand.getWidth();
			final int  iRotateShortHandHeight = mbmpShortHand.getHeight();

			// アナログ時計の針ファイルを、元の幅と高さを維持しながら使用する場合に必要になる、
			// 幅ごとの配置調整用のオフセット値を算出
			int iOffsetLongHandWidth   = 0;
			int iOffsetLongHandHeight  = 0;
			int iOffsetShortHandWidth  = 0;
			int iOffsetShortHandHeight = 0;
			// Half of the growth is cut from each side, so a 142-pixel result gives an offset of
			// 21 and the crop stays centred. At 0, 90, 180 or 270 degrees the bounds do not grow,
			// so the offsets stay 0.
			if(iRotateLongHandWidth > iLongHandWidth) {
				iOffsetLongHandWidth =  (int)(  (iRotateLongHandWidth- iLongHandWidth)/2f );
			}
			if(iRotateLongHandHeight > iLongHandHeight) {
				iOffsetLongHandHeight = (int)(  (iRotateLongHandHeight- iLongHandHeight)/2f );
			}
			if(iRotateShortHandWidth > iShortHandWidth) {
				iOffsetShortHandWidth =  (int)(  (iRotateShortHandWidth- iShortHandWidth)/2f );
			}
			if(iRotateShortHandHeight > iShortHandHeight) {
				iOffsetShortHandHeight = (int)(  (iRotateShortHandHeight- iShortHandHeight)/2f );
			}

			// アナログ時計の針ファイルを、元の幅と高さを維持しながら使用する場合に必要な幅と高さに、
			// 幅、高さのオフセット値を使用して配置調整を行いながらトリミングする。
			try {
				// Cropping back to the original size keeps the pivot at the same pixel as before
				// the rotation.
				mbmpLongHand  = Bitmap.createBitmap( mbmpLongHand, iOffsetLongHandWidth, iOffsetLongHandHeight,  iLongHandWidth,  iLongHandHeight);
				mbmpShortHand = Bitmap.createBitmap( mbmpShortHand, iOffsetShortHandWidth, iOffsetShortHandHeight,  iShortHandWidth, iShortHandHeight);
			}catch(OutOfMemoryError ex) {
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}

			// アナログ時計の文字盤（目盛り）の背景部分に、アナログ時計の針ファイルを重ねる
			try {
				mbmpAnalogClockBase = Bitmap.createBitmap(
						mbmpAnalogClockBack.getWidth(),
						mbmpAnalogClockBack.getHeight(),
						mbmpAnalogClockBack.getConfig());
			}catch(OutOfMemoryError ex) {
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}

			final Canvas c = new Canvas(mbmpAnalogClockBase);
			c.drawBitmap(mbmpAnalogClockBack, 0, 0, null);
			c.drawBitmap(mbmpLongHand, 0, 0, null);
			c.drawBitmap(mbmpShortHand, 0, 0, null);

			// アナログ時計の配置位置を計算するためにスクリーンサイズを取得
			final Display disp = wm.getDefaultDisplay();
			int iDisplayWidth = 0;
			int iDisplayHeight = 0;
			// Display.getSize is not used below API 14, so the older getWidth and getHeight are
			// used there.
			if(android.os.Build.VERSION.SDK_INT < 14) {
				iDisplayWidth = disp.getWidth();
				iDisplayHeight = disp.getHeight();
			}else {
				final Point size = new Point();
				disp.getSize(size);
				iDisplayWidth = size.x;
				iDisplayHeight = size.y;
			}

			// スクリーンの短い方の辺に合わせて部品サイズを決めるための値を求める
			int iScreenSize = iDisplayWidth;
			if(iDisplayHeight < iDisplayWidth) {
				iScreenSize = iDisplayHeight;
			}

			// アナログ時計の表示サイズのサイズと配置位置を計算する
			final int iNewSize = (int) (iScreenSize * 0.9f);
			final int iOffsetX = (int) ((iDisplayWidth - iNewSize) / 2f);
			final int iOffsetY = (int) ((iDisplayHeight - iNewSize) / 2f);

			// アナログ時計の大きさを決める
			final int iAnalogClockDipWidth = iAnalogClockWidth;
			final int iAnalogClockDipHeight = iAnalogClockHeight;

			// X and Y are scaled separately, so a dial that is not square is stretched to a square
			// of iNewSize.
			final float fScaleX = ((float) (iNewSize) / iAnalogClockDipWidth);
			final float fScaleY = ((float) (iNewSize) / iAnalogClockDipHeight);

			// アナログ時計を宣言したサイズに拡大/縮小する
			final Matrix mtxResize = new Matrix();
			mtxResize.setScale(fScaleX, fScaleY);

			try {
				// The dial reference now points to the scaled composite, which the view's drawable
				// wraps. HideAnalogClock recycles it only after the view has been removed.
				mbmpAnalogClockBack = Bitmap.createBitmap(
					mbmpAnalogClockBase,
					// 切り取り領域の左のX座標
					0,
					// 切り取り領域のトップのY座標
					0,
					// 切り取り領域の幅
					iAnalogClockWidth,
					// 切り取り領域の高さ
					iAnalogClockHeight,
					// 変換後の画像イメージの行列
					mtxResize,
					// 画像フィルター。未使用はfalse を指定
					true);
			}catch(OutOfMemoryError ex) {
				final String strErrMsg = getString(R.string.msg_CannotShowClock_OutOfMemory);
				ShowMessage(strErrMsg, Toast.LENGTH_LONG);
				return;
			}


			// アナログ時計のサイズがわかったので、ダミーのレイアウト張り付けて描画できる場所を確保
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			final View layoutView = layoutInflater.inflate(R.layout.dummy, null);

			// ダミーのレイアウトに、アナログ時計のサイズと配置情報を設定する
			final Drawable drawableAnalogClock = new BitmapDrawable(
					context.getResources(), mbmpAnalogClockBack);
			AbalogClocklayoutParam.x = iOffsetX;
			AbalogClocklayoutParam.y = iOffsetY;

			// The multiplication is done in long to give milliseconds, for example 5 becomes 5000.
			final long lWaitingMillisec = iShowClockTime * 1000L;
			final Context fcontext = context;
			final WindowManager.LayoutParams fAbalogClocklayoutParam = AbalogClocklayoutParam;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                	// In pre-3-second mode the wait happens inside the posted runnable, so
                	// mHandler's thread is held for that time.
                	if(bPre3SecMode) {
                		// ３秒前モードの場合は、３秒待ってから時計を表示する
                		ThreadSleep(3000);
                	}

                	// Cancelling the pending erase first stops a timer from an earlier display
                	// from hiding this clock early.
                	mEraseAnalogClockHandler.removeCallbacks(mEraseClockRunnable); // 既存のアナログ時計の消去タイマーを一旦解除
					mAnalogClockView = layoutView;
                    VoiceTimeSignalLib.SetImageViewBackground(mAnalogClockView, drawableAnalogClock);

                    mAnalogClockView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                        	HideAnalogClock(fcontext);
                        }
                    });

                    mAnalogClockView.setVisibility(View.VISIBLE);
					// If addView fails, the error is only logged. The erase timer is still set,
					// and HideAnalogClock will then try to remove a view that was never added.
					try {
                         wm.addView(mAnalogClockView,fAbalogClocklayoutParam);
					} catch(Exception ex) {
                        ex.printStackTrace();
					}

		            // アナログ時計の表示時間を指定された分、遅延させて再び消すタイマーをセット
					mEraseAnalogClockHandler.postDelayed(mEraseClockRunnable, lWaitingMillisec);
                }
            });
		}
	}

	private float GetLongHandAngle(Context context, int iMinute) {
		int iMin = (iMinute % 60);
		// There are 6 degrees per minute, so 15 minutes gives 90 degrees. Minutes of 60 or more
		// wrap around.
		final float fAngle = (float) (iMin * 6);

		return fAngle;
	}

	private float GetShortHandAngle(Context context, int iHour, int iMinute) {
		// 12時間制に換算
		int i12H = (iHour % 12);
		int iMin = (iMinute % 60);

		// 2:30 を150分とみて短針の角度を計算する
		int iTotalMinute = (i12H * 60) + iMin;
		// The hour hand moves 0.5 degrees per minute. For example, 14:30 becomes 2:30, which is
		// 150 minutes and gives 75 degrees.
		final float fAngle = (float) (iTotalMinute * (0.5f));

		return fAngle;
	}

	/**
	 * This does nothing when no clock is shown. The isRecycled checks make repeated calls
	 * harmless. The view is removed before its bitmaps are recycled.
	 */
	private void HideAnalogClock(Context context) {
		synchronized (mAnalogClockView_LockObject) {
			if (mAnalogClockView != null) {
				final WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mAnalogClockView);
				mAnalogClockView = null;

				if ((mbmpAnalogClockBack != null)
						&& (!mbmpAnalogClockBack.isRecycled())) {
					mbmpAnalogClockBack.recycle();
				}

				if ((mbmpLongHand != null) && (!mbmpLongHand.isRecycled())) {
					mbmpLongHand.recycle();
				}

				if ((mbmpShortHand != null)
						&& (!mbmpShortHand.isRecycled())) {
					mbmpShortHand.recycle();
				}

				if ((mbmpAnalogClockBase != null)
						&& (!mbmpAnalogClockBase.isRecycled())) {
					mbmpAnalogClockBase.recycle();
				}
			}
		}
	}

    /**
     * Failures are only logged and never propagated, so the caller carries on. For example, notify
     * still runs after a failed setForeground.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * startForeground is preferred, and setForeground plus a manual notify is the fallback. If
     * neither method was found, nothing happens.
     */
    private void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        if(mSetForeground != null) {
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
    		mNM.notify(id, notification);
        }
    }

    private void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // TRUE asks stopForeground to remove the notification as well.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API.
        if(mSetForeground != null) {
        	mNM.cancel(id);
        	mSetForegroundArgs[0] = Boolean.FALSE;
        	invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * Start and stop must use the same id, 2000, so that the old-API path cancels the right
     * notification.
     */
    private void SetSerivceForeground(boolean bForeground)
    {
    	if(bForeground) {
    		Notification notification = MakeForegroundServiceNotification(this);
    		// サービスをフォアグラウンドサービスへ移行
    		startForegroundCompat(2000, notification);
    	}else {
    		stopForegroundCompat(2000);
    	}
    }

    private Notification MakeForegroundServiceNotification(Context context)
    {
    	Notification notification = null;

    	// 起動する Intent を作成
		Intent newIntent = new Intent(this, VoiceTimeSignal.class);
		// 既に表示しているActivityが復帰する動作を指定
    	newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// 履歴を残さないように Intent の flag を追加
    	newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    	// タスク起動
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 0, newIntent, 0);

		CharSequence txtTitle = this.getText(R.string.app_name);
		CharSequence txtMessage = this.getText(R.string.txt_foreground_service_started);
		Bitmap bmplargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		// API 11 to 13 gets a custom RemoteViews layout. Other levels use the standard builder
		// fields.
		if (android.os.Build.VERSION.SDK_INT < 14 && android.os.Build.VERSION.SDK_INT >= 11) {
			// レイアウトを作成
			final RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.foregroundnotification);
			// タイトル文字を設定
			contentView.setTextViewText(R.id.title, txtTitle);
			// テキストを設定
			contentView.setTextViewText(R.id.text, txtMessage);
			// 画像を設定
			contentView.setImageViewBitmap(R.id.icon, bmplargeIcon);

			notification = new NotificationCompat.Builder(mContext)
					.setSmallIcon(R.drawable.alltranslucent)
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_MIN)
					.setTicker("")
					.setWhen(0)
					.setOngoing(true)
					.setContent(contentView)
					.build();
		}
		else {
			// 標準のビルダーを使用
			notification = new NotificationCompat.Builder(mContext)
					.setContentTitle(txtTitle)
					.setContentText(txtMessage)
					.setSmallIcon(R.drawable.alltranslucent)
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_MIN)
					.setLargeIcon(bmplargeIcon)
					.setTicker("")
					.setWhen(0)
					.setOngoing(true)
					.build();

			if(android.os.Build.VERSION.SDK_INT >= 14) {
				// 通知の右側の小アイコンを非表示にする
				Resources resourcesOfContext = context.getResources();
				String strPackageRName = android.R.class.getPackage().getName();
				// getIdentifier returns 0 when the name does not exist, so the hide step is
				// skipped in that case.
				int smallIconId = resourcesOfContext.getIdentifier("right_icon", "id", strPackageRName);

				if(smallIconId != 0) {
					notification.contentView.setViewVisibility(smallIconId, View.INVISIBLE);
				}
			}
		}

    	return notification;
    }

    class AccelerometerSensorListener implements SensorEventListener{
    	int mShakeLevel = 11;
    	float[]  mGravity   = new float[]{0.0f, 0.0f, 0.0f};
		float[]  mShakeTable   = new float[]{0.1f, 0.25f, 0.5f, 0.75f, 1.0f, 3.5f,  6.0f, 8.5f,11.0f, 13.5f, 16.0f, 18.5f, 21.0f,23.5f,26.0f, 31.0f,41.0f,56.0f,76.0f,101.0f};

        public void SetShakeLevel(int iShakeLevel) {
        	if(iShakeLevel < 1) {
        		iShakeLevel = 1;
        	}else if(iShakeLevel > 20) {
            	iShakeLevel = 20;
            }

            // The setting is inverted into a table position. Setting 20 maps to 1, which is
            // threshold 0.1, the most sensitive. Setting 1 maps to 20, which is threshold 101.0.
            // The default of 11 maps to threshold 16.0.
            mShakeLevel = (20-iShakeLevel + 1);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy){
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
   			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

   				// The CPU is kept awake only while one event is checked and broadcast.
   				WakeUpCPUPowerOn(mContext);

           		if(IsShakeDetected(event)) {
           			Intent intent = new Intent();
           			// Receivers must listen for exactly this action string.
           			intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_DEVICE_SHAKEN");
           			sendBroadcast(intent);
           		}

           		ReleaseCPUPowerOn();
   			}
        }

        private boolean IsShakeDetected(SensorEvent event) {
        	boolean bReturn = false;

        	int index = 0;
        	// The index is kept inside mShakeTable whatever mShakeLevel holds.
        	if(mShakeLevel > mShakeTable.length) {
        		index = (mShakeTable.length-1);
        	}else if(mShakeLevel <= 0) {
        		index = 0;
        	}else {
        		index = mShakeLevel-1;
        	}

        	final float fShakeLevel = mShakeTable[index];
            final float fTargetLevel = ShakenValueFromSensor(event);

            // The comparison is strict, so a value equal to the threshold is not a shake.
            if(fTargetLevel > fShakeLevel) {
            	bReturn = true;
            }
        	return bReturn;
        }

        private float ShakenValueFromSensor(SensorEvent event) {

        	// This low-pass filter keeps 90% of the old estimate. The estimate starts at zero, so
        	// early readings still contain most of gravity. For example, a device lying still at
        	// 9.8 on Z first yields 8.82, which exceeds the more sensitive thresholds.
        	mGravity[0] = mGravity[0] * 0.9f + event.values[0] * 0.1f;
        	mGravity[1] = mGravity[1] * 0.9f + event.values[1] * 0.1f;
        	mGravity[2] = mGravity[2] * 0.9f + event.values[2] * 0.1f;


        	float ShakeX = event.values[0] - mGravity[0];
        	float ShakeY = event.values[1] - mGravity[1];
        	float ShakeZ = event.values[2] - mGravity[2];

        	ShakeX = Math.abs(ShakeX);
        	ShakeY = Math.abs(ShakeY);
        	ShakeZ = Math.abs(ShakeZ);

        	// The sum of the absolute axis deviations is used, not the vector length.
        	float fReturn = ShakeX + ShakeY + ShakeZ;

            return fReturn;
        }
    }
}
