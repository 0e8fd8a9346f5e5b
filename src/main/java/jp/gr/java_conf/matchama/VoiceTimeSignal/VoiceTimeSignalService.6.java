package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback runs on the calling thread and blocks it. State shared with listeners is read and
 * written only under the matching lock object.
 */
public class VoiceTimeSignalService extends Service {
	private final static int AUDIOFOCUS_NONE = 0;

	private int mAudioFocus = AUDIOFOCUS_NONE;
	private boolean mbVoiceTimerTestRunning = false;
	private Object mVoiceTimerTestLockObject = new Object();

	private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;
	private int mRingerMode = AudioManager.RINGER_MODE_NORMAL;

	private boolean mbTimeSignalStoppable = false;
	private boolean mbStopTimeSignalByScreenOnOff = false;
	private Object mParameterLockObject = new Object();

	private boolean mbPlayStopFlag = false;
	private Object mPlayStopFlagObject = new Object();
	/**
	 * Number of separate stop slots for vibration patterns; table numbers outside 0..9 are
	 * clamped.
	 */
	private static final int s_iSoundStopFlagMax = 10;
	private boolean[] mbSoundStopFlagTable = new boolean[s_iSoundStopFlagMax];
	private Object mSoundStopFlagObject = new Object();

	private boolean mbAudioFocusLose = false;

	// 振動パターンを指定回数繰り返す（電話中・停止フラグ・テスト終了で中断）
	private void PlaySoundVibList(Context context, List<Long> VibList, int iPlayCount,
			boolean bSpeakWhileUsingPhone, boolean bTestMode, int iTableNo) {
		// A count below 1 plays nothing; an empty list also plays nothing.
		if (iPlayCount < 1) {
			return;
		}

		int iVibrateNum = VibList.size();

		if (iVibrateNum >= 1) {
			Vibrator vib = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

			if (vib != null) {
				// Clamp to 0..9 so any table number picks a valid slot in mbSoundStopFlagTable.
				if (iTableNo < 0) {
					iTableNo = 0;
				}
				else if (iTableNo >= mbSoundStopFlagTable.length) {
					iTableNo = mbSoundStopFlagTable.length - 1;
				}

				boolean bOnPattern = false;
				boolean bPhoneOrTestBreak = false;

				// Stop conditions are checked only before each entry, so a stop takes effect after
				// the current wait or buzz, up to one entry's length later.
				for (int iCounter = 0; iCounter < iPlayCount; ++iCounter) {
					for (int i = 0; i < iVibrateNum; i++) {
						int iPhoneState;

						synchronized (mParameterLockObject)
						{
							iPhoneState = mPhoneState;
						}
						if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
							bPhoneOrTestBreak = true;
							break;
						}

						boolean bSoundStopFlag;

						synchronized (mSoundStopFlagObject)
						{
							bSoundStopFlag = mbSoundStopFlagTable[iTableNo];
						}
						if (bSoundStopFlag) {
							bPhoneOrTestBreak = true;
							break;
						}

						// In test mode the pattern also ends once the test-running flag is
						// cleared.
						if (bTestMode) {
							boolean bTestRun;

							synchronized (mVoiceTimerTestLockObject)
							{
								bTestRun = mbVoiceTimerTestRunning;
							}
							if (!bTestRun) {
								bPhoneOrTestBreak = true;
								break;
							}
						}

						long lVibTime = VibList.get(i);

						// Even entries are waits and odd entries are buzzes. The phase carries
						// over between repeats, so a list of odd length swaps roles on the next
						// pass: [100, 200, 300] becomes buzz 100, wait 200, buzz 300.
						if (!bOnPattern) {
							try {
								Thread.sleep(lVibTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							bOnPattern = true;
						}
						else {
							// Vibrator.vibrate returns at once, so the next entry's sleep starts
							// with the vibration, not after it. With [0, 500, 300], there is no
							// wait, a 500 ms buzz starts, then 300 ms passes from that start.
							vib.vibrate(lVibTime);
							bOnPattern = false;
						}
					}
					if (bPhoneOrTestBreak) {
						break;
					}
				}
			}
		}
	}

	// 正時音声再生処理
	private void PlayTimeWavList(Context context, List<Integer> timeWavList,  boolean bChangeVol, int iVolume, boolean bSpeakWhileUsingPhone,
			boolean bStopByScreenOnOff, int iSpeakCodeInSilentMode, int iStreamType) {
		boolean bNeedChangeBackVol = false;
		boolean bFocusGained = true;
		Object focusChangeListner = null;

		// The screen-off/on stop is armed only for this call, and the stale request is cleared
		// first so an earlier press does not cut this signal.
		if (bStopByScreenOnOff) {
			synchronized (mParameterLockObject)
			{
				mbTimeSignalStoppable = true;
				mbStopTimeSignalByScreenOnOff = false;
			}
		}
		else {
			synchronized (mParameterLockObject)
			{
				mbTimeSignalStoppable = false;
			}
		}

		int iSoundNum = timeWavList.size();

		if (iSoundNum >= 1) {
			int iAudioFocus;

			synchronized (mParameterLockObject)
			{
				iAudioFocus = mAudioFocus;
				// Clear before requesting focus so that only a loss during this playback ends it.
				mbAudioFocusLose = false;
			}

			// 変更前の音量取得
			int iSaveVol = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);

			AudioManager AudioMan = (AudioManager)context.getSystemService(Service.AUDIO_SERVICE);

			if (AudioMan != null) {
				if (Build.VERSION.SDK_INT >= 8) {
					// オーディオフォーカス要求（これで他のアプリの音を止める）
					if (iAudioFocus != AUDIOFOCUS_NONE) {
						focusChangeListner = MakeAudioFocusListener(context);
						if (!SendRequestAudioFocus(AudioMan, focusChangeListner, iAudioFocus, iStreamType)) {
							bFocusGained = false;
						}
					}
				}

				// 再生用の音量に変更
				if (bChangeVol && (iVolume >= 0) && bFocusGained) {
					AudioMan.setStreamVolume(iStreamType, iVolume, 0);
					bNeedChangeBackVol = true;
				}
			}

			List<String> UriStringArray = new ArrayList<String>();

			for (int i = 0; i < iSoundNum; ++i) {
				int iResId = timeWavList.get(i);
				String strResourceId = "android.resource://" + getPackageName() + "/" + Integer.toString(iResId);

				UriStringArray.add(strResourceId);
			}

			int iPrevRingerMode;

			synchronized (mParameterLockObject)
			{
				iPrevRingerMode = mRingerMode;
			}

			MediaPlayer Mp = new MediaPlayer();

			// 音声出力ストリームを設定する
			Mp.setAudioStreamType(iStreamType);
			Mp.setLooping(false);

			for (int i = 0; i < iSoundNum; ++i) {
				int iPhoneState;
				int iRingerMode;
				boolean bAudioFocusLose;

				synchronized (mParameterLockObject)
				{
					iPhoneState = mPhoneState;
					iRingerMode = mRingerMode;
					bAudioFocusLose = mbAudioFocusLose;
				}

				// 電話中は停止
				if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
					break;
				}

				// ｻｲﾚﾝﾄﾓｰﾄﾞ変更検出
				if (iPrevRingerMode != iRingerMode) {
					if (iRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
						if (iSpeakCodeInSilentMode != 3 && iSpeakCodeInSilentMode != 1) {
							break;
						}
					}
					else if (iRingerMode == AudioManager.RINGER_MODE_SILENT) {
						if (iSpeakCodeInSilentMode != 3) {
							break;
						}
					}
					iPrevRingerMode = iRingerMode;
				}

				// オーディオフォーカス変更検出
				if (bAudioFocusLose) {
					break;
				}

				// スクリーンのOFF/ON操作による停止検出
				if (bStopByScreenOnOff) {
					boolean bStopTimeSignalByScreenOnOff;

					synchronized (mParameterLockObject)
					{
						bStopTimeSignalByScreenOnOff = mbStopTimeSignalByScreenOnOff;
					}
					if (bStopTimeSignalByScreenOnOff) {
						break;
					}
				}

				String strResourceId = UriStringArray.get(i);

				try {
					Uri dataUri = Uri.parse(strResourceId);
					Mp.setDataSource(context, dataUri);
					Mp.prepare();
					Mp.seekTo(0);
					Mp.start();

					// Poll every 10 ms. Leaving early still falls through to stop and reset, and
					// the outer loop sees the same flag and ends.
					while (Mp.isPlaying()) {
						ThreadSleep(10);
						if (bStopByScreenOnOff) {
							boolean bStopTimeSignalByScreenOnOff;

							synchronized (mParameterLockObject)
							{
								bStopTimeSignalByScreenOnOff = mbStopTimeSignalByScreenOnOff;
							}
							if (bStopTimeSignalByScreenOnOff) {
								break;
							}
						}
					}
					// stop and reset return the player to idle so the next setDataSource is
					// accepted on the reused instance.
					Mp.stop();
					Mp.reset();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			Mp.release();
			UriStringArray.clear();

			if (AudioMan != null) {
				// 音量を戻す
				if (bNeedChangeBackVol && (iSaveVol >= 0)) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					AudioMan.setStreamVolume(iStreamType, iSaveVol, 0);
				}

				// オーディオフォーカス廃棄
				if (bFocusGained && (Build.VERSION.SDK_INT >= 8)) {
					AbandonAudioFocus(AudioMan, focusChangeListner);
				}
			}

			// Disarms the screen-off/on stop once playback ends.
			synchronized (mParameterLockObject)
			{
				mbTimeSignalStoppable = false;
			}
		}
	}

	// 正時バイブレータ再生処理
	private void PlayTimeVibrate(Context context, List<Long> timeVibList, boolean bSpeakWhileUsingPhone) {
		int iVibNum = timeVibList.size();

		if (iVibNum >= 1) {
			Vibrator vib = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

			if (vib != null) {
				boolean bOnPattern = false;

				for (int i = 0; i < iVibNum; i++) {
					int iPhoneState;

					synchronized (mParameterLockObject)
					{
						iPhoneState = mPhoneState;
					}
					// A call raises the shared stop flag as well, so other loops reading
					// mbPlayStopFlag stop too.
					if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
						synchronized (mPlayStopFlagObject)
						{
							mbPlayStopFlag = true;
						}
						break;
					}

					boolean bPlayStopFlag;

					synchronized (mPlayStopFlagObject)
					{
						bPlayStopFlag = mbPlayStopFlag;
					}
					if (bPlayStopFlag) {
						break;
					}

					long lVibTime = timeVibList.get(i);

					// Same wait/buzz alternation as PlaySoundVibList, run once. An interrupted
					// wait is logged and the pattern continues.
					if (!bOnPattern) {
						try {
							Thread.sleep(lVibTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bOnPattern = true;
					}
					else {
						vib.vibrate(lVibTime);
						bOnPattern = false;
					}
				}
			}
		}
	}

	// 正時テスト音声再生処理
	private void TestTimeWavList(Context context, List<Integer> timeWavList, int iVolume, boolean bSpeakWhileUsingPhone,
			int iSpeakCodeInSilentMode, int iStreamType) {
		boolean bNeedChangeBackVol = false;
		boolean bFocusGained = true;
		Object focusChangeListner = null;
		int iSoundNum = timeWavList.size();

		if (iSoundNum >= 1) {
			int iAudioFocus;

			synchronized (mParameterLockObject)
			{
				iAudioFocus = mAudioFocus;
				mbAudioFocusLose = false;
			}

			// 変更前の音量取得
			int iSaveVolume = VoiceTimeSignalLib.getCurrentStreamVolume(context, iStreamType);

			AudioManager AudioMan = (AudioManager)context.getSystemService(Service.AUDIO_SERVICE);

			if (AudioMan != null) {
				if (Build.VERSION.SDK_INT >= 8) {
					// オーディオフォーカス要求（これで他のアプリの音を止める）
					if (iAudioFocus != AUDIOFOCUS_NONE) {
						focusChangeListner = MakeAudioFocusListener(context);
						if (!SendRequestAudioFocus(AudioMan, focusChangeListner, iAudioFocus, iStreamType)) {
							bFocusGained = false;
						}
					}
				}
				if ((iVolume >= 0) && bFocusGained) {
					// 再生用の音量に変更
					AudioMan.setStreamVolume(iStreamType, iVolume, 0);
					bNeedChangeBackVol = true;
				}
			}

			List<String> UriStringArray = new ArrayList<String>();

			for (int i = 0; i < iSoundNum; ++i) {
				int iResId = timeWavList.get(i);
				String strResourceId = "android.resource://" + getPackageName() + "/" + Integer.toString(iResId);

				UriStringArray.add(strResourceId);
			}

			int iPrevRingerMode;

			synchronized (mParameterLockObject)
			{
				iPrevRingerMode = mRingerMode;
			}

			MediaPlayer Mp = new MediaPlayer();

			// 音声出力ストリームを設定する
			Mp.setAudioStreamType(iStreamType);
			Mp.setLooping(false);

			for (int i = 0; i < iSoundNum; ++i) {
				int iPhoneState;
				int iRingerMode;
				boolean bAudioFocusLose;

				synchronized (mParameterLockObject)
				{
					iPhoneState = mPhoneState;
					iRingerMode = mRingerMode;
					bAudioFocusLose = mbAudioFocusLose;
				}

				// 電話中は停止
				if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
					synchronized (mPlayStopFlagObject)
					{
						mbPlayStopFlag = true;
					}
					break;
				}

				// ｻｲﾚﾝﾄﾓｰﾄﾞ変更検出
				if (iPrevRingerMode != iRingerMode) {
					if (iRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
						if (iSpeakCodeInSilentMode != 3 && iSpeakCodeInSilentMode != 1) {
							synchronized (mPlayStopFlagObject)
							{
								mbPlayStopFlag = true;
							}
							break;
						}
					}
					else if (iRingerMode == AudioManager.RINGER_MODE_SILENT) {
						if (iSpeakCodeInSilentMode != 3) {
							synchronized (mPlayStopFlagObject)
							{
								mbPlayStopFlag = true;
							}
							break;
						}
					}
					iPrevRingerMode = iRingerMode;
				}

				// オーディオフォーカス変更検出
				if (bAudioFocusLose) {
					synchronized (mPlayStopFlagObject)
					{
						mbPlayStopFlag = true;
					}
					break;
				}

				// 停止検出
				boolean bPlayStopFlag;

				synchronized (mPlayStopFlagObject)
				{
					bPlayStopFlag = mbPlayStopFlag;
				}
				if (bPlayStopFlag) {
					break;
				}

				String strResourceId = UriStringArray.get(i);

				try {
					Uri dataUri = Uri.parse(strResourceId);
					Mp.setDataSource(context, dataUri);
					Mp.prepare();
					Mp.seekTo(0);
					Mp.start();

					// Checks the flag before sleeping so a stop raised elsewhere ends the clip
					// within one poll.
					while (Mp.isPlaying()) {
						synchronized (mPlayStopFlagObject)
						{
							bPlayStopFlag = mbPlayStopFlag;
						}
						if (bPlayStopFlag) {
							break;
						}
						TestThreadSleep(10);
					}
					Mp.stop();
					Mp.reset();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Mp.release();
			UriStringArray.clear();

			if (AudioMan != null) {
				// 音量を戻す
				if (bNeedChangeBackVol && (iSaveVolume >= 0)) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					AudioMan.setStreamVolume(iStreamType, iSaveVolume, 0);
				}

				// オーディオフォーカス廃棄
				if (bFocusGained && (Build.VERSION.SDK_INT >= 8)) {
					AbandonAudioFocus(AudioMan, focusChangeListner);
				}
			}
		}
	}

	// フォーカス変更イベント用リスナー作成
	@TargetApi(8)
	private Object MakeAudioFocusListener(Context context) {
		// Typed as Object so callers can hold it without naming the listener interface. Returns
		// null below API 8.
		Object returnObj = null;

		if (Build.VERSION.SDK_INT >= 8) {
			AudioManager.OnAudioFocusChangeListener focusChangeListner = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					// Only a permanent loss ends playback; transient losses and regained focus are
					// ignored.
					switch (focusChange) {
					case AudioManager.AUDIOFOCUS_LOSS:
						synchronized (mParameterLockObject)
						{
							mbAudioFocusLose = true;
						}
						break;

					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						break;

					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						break;

					case AudioManager.AUDIOFOCUS_GAIN:
						break;
					}
				}
			};

			returnObj = (Object)focusChangeListner;
		}

		return returnObj;
	}

	// オーディオフォーカス要求
	@TargetApi(8)
	private boolean SendRequestAudioFocus(AudioManager AudioMan, Object focusChangeListner, int iAudioFocusMode, int iStreamType) {
		boolean bFocusGained = false;
		int iFocusMode;

		// Mode 1 asks for full focus, 2 for transient focus, and 3 for transient focus with
		// ducking. Any other value returns false without asking, and callers then leave the volume
		// alone and skip the abandon.
		switch (iAudioFocusMode) {
		case 1:
			iFocusMode = AudioManager.AUDIOFOCUS_GAIN;
			break;

		case 2:
			iFocusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
			break;

		case 3:
			iFocusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
			break;

		default:
			return bFocusGained;
		}

		if (Build.VERSION.SDK_INT >= 8) {
			if (AudioMan.requestAudioFocus((AudioManager.OnAudioFocusChangeListener)focusChangeListner, iStreamType, iFocusMode) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				bFocusGained = true;
			}
		}
		return bFocusGained;
	}

	// オーディオフォーカス廃棄（リスナーを解除する）
	@TargetApi(8)
	private void AbandonAudioFocus(AudioManager AudioMan, Object focusChangeListner) {
		if (Build.VERSION.SDK_INT >= 8) {
			if (AudioMan != null && focusChangeListner != null) {
				AudioMan.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)focusChangeListner);
			}
		}
	}

	// 正時テストバイブレータ再生処理
	private void TestTimeVibrate(Context context, List<Long> timeVibList, boolean bSpeakWhileUsingPhone) {
		int iVibNum = timeVibList.size();

		if (iVibNum >= 1) {
			Vibrator vib = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

			if (vib != null) {
				boolean bOnPattern = false;

				for (int i = 0; i < iVibNum; i++) {
					int iPhoneState;

					synchronized (mParameterLockObject)
					{
						iPhoneState = mPhoneState;
					}
					// Same pattern as PlayTimeVibrate; a call raises the shared stop flag.
					if (iPhoneState != TelephonyManager.CALL_STATE_IDLE && !bSpeakWhileUsingPhone) {
						synchronized (mPlayStopFlagObject)
						{
							mbPlayStopFlag = true;
						}
						break;
					}

					boolean bPlayStopFlag;

					synchronized (mPlayStopFlagObject)
					{
						bPlayStopFlag = mbPlayStopFlag;
					}
					if (bPlayStopFlag) {
						break;
					}

					long lVibTime = timeVibList.get(i);

					if (!bOnPattern) {
						try {
							Thread.sleep(lVibTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bOnPattern = true;
					}
					else {
						vib.vibrate(lVibTime);
						bOnPattern = false;
					}
				}
			}
		}
	}
}
