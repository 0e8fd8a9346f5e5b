/*
 * Turns the screen on and then closes at once, through setTurnScreenOn on Android 8.1 and later or
 * a window flag on older versions.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * 画面をオンにしてすぐ終了するだけのActivity
 */
public class Activity_Dummy_ScreenOn extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTurnScreenOn only exists from O_MR1, so older levels fall back to
		// FLAG_TURN_SCREEN_ON.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setTurnScreenOn(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		finish();
	}
}
