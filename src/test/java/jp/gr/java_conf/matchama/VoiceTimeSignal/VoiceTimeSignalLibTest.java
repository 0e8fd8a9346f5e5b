/*
 * Checks VoiceTimeSignalLib's static helpers one by one with Robolectric's resources and
 * preferences. Some helpers build lists of raw clip ids for the spoken time, the minute repeater
 * and alarms. Others cover text for speech, sound-code lookups, the checks used when importing
 * settings, repeat-day texts, clearing a timer slot, and the platform calls (battery setting,
 * request codes, spinner dialog). The alarm builders read the clock, so those tests move the
 * default time zone first and restore it afterwards.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.gr.java_conf.matchama.VoiceTimeSignal.VoiceTimeSignalLib.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceTimeSignalLibTest {
	/**
	 * Source of resources, string arrays and the app's preference file for the helpers under test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final TimeZone savedZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	// The alarm builders read the clock: a zone is chosen whose wall clock now reads hh:mm:30.
	private static void clockAt(int iHour, int iMinute) {
		long lDay = 86400000L;
		// Example: at 03:00:00 UTC (10,800,000 ms), clockAt(0, 0) targets 30,000 ms; floorMod
		// gives 75,630,000, over half a day, so the offset becomes -10,770,000 ms (UTC-2:59:30).
		long lOffset = Math.floorMod((iHour * 3600L + iMinute * 60L + 30) * 1000L - System.currentTimeMillis(), lDay);
		TimeZone.setDefault(new SimpleTimeZone((int) (lOffset > lDay / 2 ? lOffset - lDay : lOffset), "Test"));
	}

	private static List<Integer> clips(Integer... ids) {
		// Expected lists are compared with List.equals, so both the order and the count of clips
		// matter.
		return Arrays.asList(ids);
	}

	@Test
	public void speakTime_japaneseAndEnglishTables() {
		// 15:00, 12-hour, tail 1: gogo, 3 o'clock, dayo (no choudo outside the time signal)
		assertEquals(clips(R.raw.jihou_gogo, R.raw.jihou_h_03, R.raw.dayo), CreateTimeWavList(15, 0, 1, 12, 1, true, 0));
		// 10:30 gives the 30-minute clip, and tail 3 ends with desu_01.
		assertEquals(clips(R.raw.jihou_gozen, R.raw.jihou_h_10, R.raw.jihou_30pun, R.raw.desu_01), CreateTimeWavList(10, 30, 0, 12, 3, true, 0));
		// 24-hour: midnight read "zero"; an unknown tail 9 adds nothing
		assertEquals(clips(R.raw.jihou_h_00_zero, R.raw.jihou_m_07), CreateTimeWavList(0, 7, 0, 24, 9, true, 1));
		// 23:59 in 24-hour form has no morning or afternoon clip; tail 5 ends with deshita.
		assertEquals(clips(R.raw.jihou_h_23, R.raw.jihou_m_59, R.raw.deshita), CreateTimeWavList(23, 59, 1, 24, 5, true, 0));
		// English: hour 0 is "twelve", "o'clock" only at 0:00, "oh" before minutes 1..9
		assertEquals(clips(R.raw.e_num_12_00, R.raw.e_num_0_01, R.raw.e_am), CreateTimeWavList(0, 0, 0, 12, 0, false, 0));
		// 19:07: hour 7, the clip before a one-digit minute, 7 again for the minute, then pm.
		assertEquals(clips(R.raw.e_num_7_00, R.raw.e_num_0_02, R.raw.e_num_7_00, R.raw.e_pm), CreateTimeWavList(19, 7, 1, 12, 0, false, 0));
		// A tail clip follows the English words as well.
		assertEquals(clips(R.raw.e_num_7_00, R.raw.e_am, R.raw.dayo), CreateTimeWavList(7, 0, 0, 12, 1, false, 0));
		// 24-hour English: 13 and 59 each take one clip, with no am or pm.
		assertEquals(clips(R.raw.e_num_13_00, R.raw.e_num_59_00), CreateTimeWavList(13, 59, 1, 24, 0, false, 0));
	}

	@Test
	public void minuteRepeater_hourOn12HourDial_thenQuarters_thenMinutesPastTheQuarter() {
		// Hour 0 strikes 12 times and has no quarters or minutes.
		assertEquals(Collections.nCopies(12, R.raw.snd_minuterepeater_hour), CreateMinuteRepeaterWavList(0, 0));
		List<Integer> expected = new ArrayList<Integer>(Collections.nCopies(12, R.raw.snd_minuterepeater_hour));
		expected.add(R.raw.snd_minuterepeater_quarter);
		// 12:15: 12 hour strikes, then 1 quarter.
		assertEquals(expected, CreateMinuteRepeaterWavList(12, 15));
		expected = new ArrayList<Integer>(Collections.nCopies(9, R.raw.snd_minuterepeater_hour));
		expected.addAll(Collections.nCopies(3, R.raw.snd_minuterepeater_quarter));
		expected.addAll(Collections.nCopies(5, R.raw.snd_minuterepeater_minute));
		// 9:50: 9 hours, 3 quarters (45 minutes), then 50 - 45 = 5 minute strikes.
		assertEquals(expected, CreateMinuteRepeaterWavList(9, 50));
	}

	@Test
	public void alarmTime_zeroOrTwelve_tailCode_interval() {
		clockAt(0, 0);
		// At midnight the argument after the list decides the hour: 12 here reads jihou_h_12, and
		// 0 on the next line reads jihou_h_00_rei. Code 1304 adds desu_01, while 1301 adds no
		// tail. A null list is accepted too.
		assertEquals(clips(R.raw.jihou_gozen, R.raw.jihou_h_12, R.raw.desu_01),
				CreateNowTimeWavSoundTableForAlarm(1304, new ArrayList<Integer>(), 12, 12, true, 0, 0));
		assertEquals(clips(R.raw.jihou_gozen, R.raw.jihou_h_00_rei), CreateNowTimeWavSoundTableForAlarm(1301, null, 0, 12, true, 0, 0));
		clockAt(12, 0);
		// 500 ms between words: 300 + 100 + 100, none before the first or after the last word
		assertEquals(clips(R.raw.jihou_gogo, R.raw.silence_300ms, R.raw.silence_100ms, R.raw.silence_100ms, R.raw.jihou_h_12,
				R.raw.silence_300ms, R.raw.silence_100ms, R.raw.silence_100ms, R.raw.dayo), CreateNowTimeWavSoundTableForAlarm(1302, null, 12, 12, true, 0, 500));
		// the older screens' form reads noon as 0 with no interval
		assertEquals(clips(R.raw.jihou_gogo, R.raw.jihou_h_00_rei, R.raw.desu_02), CreateNowTimeWavSoundTableForAlarm(1305, null, 12, true, 0));
		// At 21:07 in 24-hour form with 300 ms, a single 300 ms silence goes between the hour and
		// the minute.
		clockAt(21, 7);
		assertEquals(clips(R.raw.jihou_h_21, R.raw.silence_300ms, R.raw.jihou_m_07), CreateNowTimeWavSoundTableForAlarm(1301, null, 12, 24, true, 0, 300));
		// other codes leave the list as it was
		assertEquals(clips(R.raw.dayo), CreateNowTimeWavSoundTableForAlarm(201, new ArrayList<Integer>(clips(R.raw.dayo)), 12, 12, true, 0, 0));
	}

	@Test
	public void alarmSpeechText_joinedAndSeparated() {
		clockAt(12, 5);
		ArrayList<String> list = CreateNowTimeSpeechTextTable(context, 1302, new ArrayList<String>(), 12, 12, true);
		assertEquals("午後12時5分だよ", makeTextFromArrayString(list));
		assertEquals("12:05 PM", makeTextFromArrayString(CreateNowTimeSpeechTextTable(context, 1301, null, 12, 12, false)));
		clockAt(0, 0);
		assertEquals("午前0時", makeTextFromArrayString(CreateNowTimeSpeechTextTable(context, 1301, null, 0, 12, true)));
		assertTrue(CreateNowTimeSpeechTextTable(context, 1000, null, 12, 12, true).isEmpty());
		ArrayList<String> work = new ArrayList<String>(Arrays.asList("old"));
		assertEquals(Arrays.asList("午前7時。", "起きて！", "It is 7:05."), SeparateSpeechText(context, "午前7時。起きて！ It is 7:05.\n", work));
	}

	@Test
	public void soundCodes_edgesAndListsMatchTables() {
		for (int iCode : new int[] { -1, 0, 101, 103, 1000, 1301, 1305, 9999 }) {
			// Unset, no-clip, spoken-time and unknown codes all give 0.
			assertEquals("code " + iCode, 0, getVoiceTimerSoundResource(context, iCode));
		}
		// Code 77 of the time-signal list maps to the pigeon-clock clip.
		assertEquals(R.raw.snd_01_machine_hatotokei, getTimeSignalSoundResource(77));
		// a notification code plays the same clip as its time-signal sample
		assertEquals(getTimeSignalSoundResource(32), getVoiceTimerSoundResource(context, 32));
		// every clip code of the sound lists resolves to a clip
		for (int iArray : new int[] { R.array.pref_List_VoiceTimeSignalSound_Values, R.array.pref_List_VoiceTimeSignalCombiSound_Values,
				R.array.pref_List_VoiceTimerSound_Values, R.array.pref_list_AlarmSound_Values }) {
			for (String s : context.getResources().getStringArray(iArray)) {
				int iCode = Integer.parseInt(s);
				// Codes that have no clip of their own: 0, 101..103, 1000 and 1301..1305. Every
				// other code in the four lists must give a non-zero id, so a code added to a list
				// without a clip fails here.
				boolean bNoClip = iCode == 0 || (iCode >= 101 && iCode <= 103) || iCode == 1000 || (iCode >= 1301 && iCode <= 1305);
				assertEquals("code " + iCode, bNoClip, getVoiceTimerSoundResource(context, iCode) == 0);
			}
		}
		// alarm: 1301..1305 give 0 and the tail clips (the wake-up screen turns them back into spoken time)
		assertEquals(0, ConvertAlarmSoundCodeToResourceId(context, 1301));
		// 1302 and 1305 give their tail clips, which the wake-up screen uses.
		assertEquals(R.raw.dayo, ConvertAlarmSoundCodeToResourceId(context, 1302));
		assertEquals(R.raw.desu_02, ConvertAlarmSoundCodeToResourceId(context, 1305));
		// An unset alarm code (-1) falls back to the alarm bell.
		assertEquals(R.raw.snd_201_alarm_bell, ConvertAlarmSoundCodeToResourceId(context, -1));
		List<Integer> choices = new ArrayList<Integer>();
		for (String s : context.getResources().getStringArray(R.array.pref_list_AlarmSound_Values)) {
			// 1000 itself is left out, so the choices hold only the clips of the fixed codes.
			if (!s.equals("1000")) choices.add(ConvertAlarmSoundCodeToResourceId(context, Integer.parseInt(s)));
		}
		for (int i = 0; i < 20; i++) {
			// Twenty draws show only that each random pick is one of the list's own clips; they do
			// not test how the picks are spread.
			assertTrue(choices.contains(ConvertAlarmSoundCodeToResourceId(context, 1000)));
		}
		// names: unset gives "" (callers show their no-sound text); engine 1 takes the TTS entries
		assertEquals("Ding", getTimeSignalSoundName(context, 32));
		// Unset codes give "" for both name helpers.
		assertEquals("", getTimeSignalSoundName(context, -1));
		assertEquals("", getVoiceTimerSoundName(context, -1, 1));
		// The same spoken-time code gets a different name when engine 1 is passed.
		assertNotEquals(getVoiceTimerSoundName(context, 1301), getVoiceTimerSoundName(context, 1301, 1));
	}

	@Test
	public void importChecks_valueInList() {
		assertTrue(IsIntValueInList(context, R.array.pref_List_VoiceTimeSignalSound_Values, "32"));
		// the importer parses the value itself once this is true, so untrimmed and non-numbers are rejected
		for (String s : new String[] { " 32", "abc", "99", null }) {
			// Untrimmed text, non-numbers, values missing from the list, and null are all
			// rejected.
			assertFalse(IsIntValueInList(context, R.array.pref_List_VoiceTimeSignalSound_Values, s));
		}
		assertTrue(IsStringValueInList(context, R.array.pref_list_AlarmSound_Entries, "RANDOM"));
		// The leading space is trimmed, and #ff123456 parses as ARGB 0xFF123456, a negative int.
		assertEquals(0xFF123456, ConvertColorStringToCode(" #ff123456", 0));
		// Text that does not parse gives back the default passed in.
		assertEquals(7, ConvertColorStringToCode("white-ish", 7));
	}

	@Test
	public void repeatDays_textAndMultiSelectValues() {
		// The nine flags run Mon..Sun, then holidays, then except-holidays, as the cases below
		// show.
		assertEquals("Every day,Except holidays", GetScheduleMessage(context, true, true, true, true, true, true, true, true, true, null, null));
		// With no day and no holiday flag, only "No repeat" is written; the ninth flag alone adds
		// nothing.
		assertEquals("No repeat", getRepeatDayOfTheWeekString(context, false, false, false, false, false, false, false, false, true));
		assertEquals("Mon,Wed,Holidays", getRepeatDayOfTheWeekString(context, true, false, true, false, false, false, false, true, false));
		// Holidays plus the ninth flag reads "Except holidays" instead of "Holidays".
		assertEquals("Sun,Except holidays", getRepeatDayOfTheWeekString(context, false, false, false, false, false, false, true, true, true));
		// "No repeat" and the holiday text are joined with no comma between them.
		assertEquals("No repeatExcept holidays", getRepeatDayOfTheWeekString(context, false, false, false, false, false, false, false, true, true));
		ArrayList<String> values = new ArrayList<String>(Arrays.asList("5"));
		// Each set flag adds its index as a string (Mon 0 .. Sun 6, holidays 7), and the "5"
		// already in the list is gone from the result.
		MakeDayOfTheWeekPrefValues(values, true, false, true, false, false, false, true, true, false);
		assertEquals(Arrays.asList("0", "2", "6", "7"), values);
	}

	@Test
	public void clearTimerSettings_writesUnsetValuesAndDropsName() {
		SharedPreferences sp = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
		sp.edit().putInt("Pref_Schedule_type_3", 1).putBoolean("Pref_Schedule_mon_3", true).putInt("Pref_Schedule_VoiceTimer_Sound_3", 1301)
				.putString("Pref_Schedule_ScheuldeName_3", "Gym").putInt("Pref_Schedule_type_4", 2).commit();
		// Only slot 3's keys are touched: type and sound become -1, the notification sound becomes
		// 32, the volume is at least 1, the name key is removed, and slot 4 keeps its type 2.
		ClearTimerSettingsPreference(context, 3);
		assertEquals(-1, sp.getInt("Pref_Schedule_type_3", 0));
		assertEquals(-1, sp.getInt("Pref_Schedule_VoiceTimer_Sound_3", 0));
		assertEquals(32, sp.getInt("Pref_Schedule_NotificationSound_3", 0));
		assertTrue(sp.getInt("Pref_Schedule_VoiceTimer_Volume_3", 0) >= 1);
		assertFalse(sp.contains("Pref_Schedule_ScheuldeName_3"));
		assertEquals(2, sp.getInt("Pref_Schedule_type_4", 0));
	}

	@Test
	public void platform_batteryRequestCodesAndSpinner() throws Exception {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIgnoringBatteryOptimizations(context.getPackageName(), false);
		// Returns 1 while the app is subject to battery optimisation and 0 once it is ignored.
		assertEquals(1, CheckIfIgnoringBatteryOptimizations(context));
		shadowOf(pm).setIgnoringBatteryOptimizations(context.getPackageName(), true);
		assertEquals(0, CheckIfIgnoringBatteryOptimizations(context));
		// The alarm-stop event for slot 3 gives 9003; the widget start with slot 0 gives 10000.
		assertEquals(9003, makePendingIntentRequestCode(context, Events.EVENT_HEADER + "EVENT_ALARM_STOP", 3));
		assertEquals(10000, makePendingIntentRequestCode(context, Events.EVENT_HEADER + "EVENT_SERVICE_START_FROM_APPWIDGET", 0));

		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		final ProgressFragment dialog = MakeWaitSpinnerDialog(activity);
		ShowSpinnerDialog(activity, dialog);
		shadowOf(Looper.getMainLooper()).idle();
		// ShowSpinnerDialog adds the dialog fragment through the looper, so the idle is needed
		// before it counts as added.
		assertTrue(dialog.isAdded() && dialog.isShowing());
		// the worker thread's dismiss and the receiver's dismiss both arrive for one show
		Thread worker = new Thread(() -> DismissSpinnerDialog(dialog));
		// The dismiss from another thread is joined before the second one, so both are pending on
		// the main looper when it idles.
		worker.start();
		worker.join();
		DismissSpinnerDialog(dialog);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isAdded() || dialog.isShowing());
		// After the double dismiss, the same dialog object can be shown again.
		ShowSpinnerDialog(activity, dialog);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isAdded());
	}
}
