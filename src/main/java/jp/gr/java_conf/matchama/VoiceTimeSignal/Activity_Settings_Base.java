package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Shows one settings page, chosen by the PARAM_SETTINGSFRAGMENT_NO extra
 * (VoiceTimeSignal.DEF_SETTINGSFRAGMENT_NO_*). The page itself closes the caller's wait spinner.
 */
public class Activity_Settings_Base extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null)
			actionbar.setDisplayHomeAsUpEnabled(true);

		// After a re-creation the fragment manager restores the page itself.
		if (savedInstanceState != null)
			return;

		Fragment fragment = null;
		switch (getIntent().getIntExtra("PARAM_SETTINGSFRAGMENT_NO", 0)) {
			case 1:		// DEF_SETTINGSFRAGMENT_NO_VOICEENGINE
				fragment = new PrefFragment_Settings_VoiceEngine();
				break;
			case 2:		// DEF_SETTINGSFRAGMENT_NO_VOICETIMESIGNAL
				fragment = new PrefFragment_Settings_VoiceTimeSignal();
				break;
			case 4:		// DEF_SETTINGSFRAGMENT_NO_SPEAKTIMESCREENON
				fragment = new PrefFragment_Settings_SpeakTimeScreenOn();
				break;
			case 5:		// DEF_SETTINGSFRAGMENT_NO_SPEAKTIMEMEDIABUTTON
				fragment = new PrefFragment_Settings_SpeakTimeMediaButton();
				break;
			case 6:		// DEF_SETTINGSFRAGMENT_NO_SPEAKTIMEDEVICESHAKE
				fragment = new PrefFragment_Settings_SpeakTimeDeviceShake();
				break;
			case 8:		// DEF_SETTINGSFRAGMENT_NO_ALARMOPTIONS
				fragment = new PrefFragment_Settings_AlarmOptions();
				break;
			case 9:		// DEF_SETTINGSFRAGMENT_NO_OTHERS
				fragment = new PrefFragment_Settings_Others();
				break;
			default:
				break;
		}

		if (fragment == null) {
			// No page for this number: close the caller's wait spinner, which a page would close.
			Intent intent = new Intent();
			intent.setPackage(getPackageName());
			intent.setAction(Events.EVENT_HEADER + "EVENT_FINISH_WAITSPINNER");
			sendBroadcast(intent);
			finish();
			return;
		}

		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
