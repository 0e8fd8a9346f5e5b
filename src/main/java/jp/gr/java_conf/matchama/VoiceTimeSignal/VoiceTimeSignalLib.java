/*
 * Static helpers shared by the screens, the service and the receivers. The largest part turns a
 * time into an ordered list of raw clip ids: MakeTimeWavList picks hour, minute, am/pm and tail
 * clips through the add* helpers and the index tables, and the alarm variant puts silence clips
 * between words. A parallel path builds text pieces for a speech engine. Other groups map sound
 * codes to clips or list names, build the weekday summary text, reset per-schedule preferences,
 * and show or dismiss a waiting dialog on the main thread. The rest wraps OS-version differences
 * for receivers, notification channels, battery checks and parcelable extras; the class keeps no
 * mutable state.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * 画面・サービス・レシーバーで共通に使う static 関数群
 *
 * res/raw の音声クリップ（1名称1ファイル）: 日本語の時 jihou_h_00_rei / jihou_h_00_zero（0時の読み
 * れい/ぜろ）, jihou_h_01 ～ jihou_h_23、日本語の分 jihou_m_01 ～ jihou_m_59（30分は jihou_30pun）、英語の数
 * e_num_[n]_00（n = 1 ～ 59、e_num_0_01 は "o'clock", e_num_0_02 は "oh"）、語尾 dayo, deesu, desu_01, desu_02,
 * deshita、３秒前音 jihou_pre3sec_short / _long、サウンドコードのクリップ snd_[コード]_[種類]_[名前]
 * （1 ～ 100 時報音・通知音、201 ～ アラーム音、1101 ～ 声）。
 */
public class VoiceTimeSignalLib {
	/**
	 * The private constructor prevents instances, since every member is static.
	 */
	private VoiceTimeSignalLib() {
	}

	// 日本語の時（0時は「れいじ」、ゼロ読みは JP_HOUR_ZERO）
	private static final int[] JP_HOUR = {
		R.raw.jihou_h_00_rei, R.raw.jihou_h_01, R.raw.jihou_h_02, R.raw.jihou_h_03, R.raw.jihou_h_04, R.raw.jihou_h_05,
		R.raw.jihou_h_06, R.raw.jihou_h_07, R.raw.jihou_h_08, R.raw.jihou_h_09, R.raw.jihou_h_10, R.raw.jihou_h_11,
		R.raw.jihou_h_12, R.raw.jihou_h_13, R.raw.jihou_h_14, R.raw.jihou_h_15, R.raw.jihou_h_16, R.raw.jihou_h_17,
		R.raw.jihou_h_18, R.raw.jihou_h_19, R.raw.jihou_h_20, R.raw.jihou_h_21, R.raw.jihou_h_22, R.raw.jihou_h_23 };
	/**
	 * Used in place of JP_HOUR[0] only when hour 0 is asked for with the zero reading.
	 */
	private static final int JP_HOUR_ZERO = R.raw.jihou_h_00_zero;

	// 日本語の分（添字 = 分、0分は読まない）
	private static final int[] JP_MIN = {
		0, R.raw.jihou_m_01, R.raw.jihou_m_02, R.raw.jihou_m_03, R.raw.jihou_m_04, R.raw.jihou_m_05,
		R.raw.jihou_m_06, R.raw.jihou_m_07, R.raw.jihou_m_08, R.raw.jihou_m_09, R.raw.jihou_m_10, R.raw.jihou_m_11,
		R.raw.jihou_m_12, R.raw.jihou_m_13, R.raw.jihou_m_14, R.raw.jihou_m_15, R.raw.jihou_m_16, R.raw.jihou_m_17,
		R.raw.jihou_m_18, R.raw.jihou_m_19, R.raw.jihou_m_20, R.raw.jihou_m_21, R.raw.jihou_m_22, R.raw.jihou_m_23,
		R.raw.jihou_m_24, R.raw.jihou_m_25, R.raw.jihou_m_26, R.raw.jihou_m_27, R.raw.jihou_m_28, R.raw.jihou_m_29,
		R.raw.jihou_30pun, R.raw.jihou_m_31, R.raw.jihou_m_32, R.raw.jihou_m_33, R.raw.jihou_m_34, R.raw.jihou_m_35,
		R.raw.jihou_m_36, R.raw.jihou_m_37, R.raw.jihou_m_38, R.raw.jihou_m_39, R.raw.jihou_m_40, R.raw.jihou_m_41,
		R.raw.jihou_m_42, R.raw.jihou_m_43, R.raw.jihou_m_44, R.raw.jihou_m_45, R.raw.jihou_m_46, R.raw.jihou_m_47,
		R.raw.jihou_m_48, R.raw.jihou_m_49, R.raw.jihou_m_50, R.raw.jihou_m_51, R.raw.jihou_m_52, R.raw.jihou_m_53,
		R.raw.jihou_m_54, R.raw.jihou_m_55, R.raw.jihou_m_56, R.raw.jihou_m_57, R.raw.jihou_m_58, R.raw.jihou_m_59 };

	// 英語の数（添字 = 数）
	private static final int[] EN_NUM = {
		0, R.raw.e_num_1_00, R.raw.e_num_2_00, R.raw.e_num_3_00, R.raw.e_num_4_00, R.raw.e_num_5_00,
		R.raw.e_num_6_00, R.raw.e_num_7_00, R.raw.e_num_8_00, R.raw.e_num_9_00, R.raw.e_num_10_00, R.raw.e_num_11_00,
		R.raw.e_num_12_00, R.raw.e_num_13_00, R.raw.e_num_14_00, R.raw.e_num_15_00, R.raw.e_num_16_00, R.raw.e_num_17_00,
		R.raw.e_num_18_00, R.raw.e_num_19_00, R.raw.e_num_20_00, R.raw.e_num_21_00, R.raw.e_num_22_00, R.raw.e_num_23_00,
		R.raw.e_num_24_00, R.raw.e_num_25_00, R.raw.e_num_26_00, R.raw.e_num_27_00, R.raw.e_num_28_00, R.raw.e_num_29_00,
		R.raw.e_num_30_00, R.raw.e_num_31_00, R.raw.e_num_32_00, R.raw.e_num_33_00, R.raw.e_num_34_00, R.raw.e_num_35_00,
		R.raw.e_num_36_00, R.raw.e_num_37_00, R.raw.e_num_38_00, R.raw.e_num_39_00, R.raw.e_num_40_00, R.raw.e_num_41_00,
		R.raw.e_num_42_00, R.raw.e_num_43_00, R.raw.e_num_44_00, R.raw.e_num_45_00, R.raw.e_num_46_00, R.raw.e_num_47_00,
		R.raw.e_num_48_00, R.raw.e_num_49_00, R.raw.e_num_50_00, R.raw.e_num_51_00, R.raw.e_num_52_00, R.raw.e_num_53_00,
		R.raw.e_num_54_00, R.raw.e_num_55_00, R.raw.e_num_56_00, R.raw.e_num_57_00, R.raw.e_num_58_00, R.raw.e_num_59_00 };

	// 語尾（添字 = DEF_TAIL_CODE_*：なし, だよ, でーす, です1, です2, でした）
	private static final int[] TAIL = { 0, R.raw.dayo, R.raw.deesu, R.raw.desu_01, R.raw.desu_02, R.raw.deshita };
	/**
	 * Indexed by the same tail codes as TAIL. Entries 3 and 4 have the same text because only
	 * their clips differ.
	 */
	private static final String[] TTS_TAIL_JP = { "", "だよ", "でーす", "です", "です", "でした" };

	// サウンドコード → クリップ（時報音・通知音・アラーム音・声のタイマー音で共通の表、値リストの arrays_lib.xml と対応）
	private static final int[] SOUND_CODE = { 1, 2, 3, 4, 31, 32, 33, 201, 202, 203, 1101, 1102 };
	/**
	 * Parallel to SOUND_CODE: the clip at index i belongs to the code at index i, so both arrays
	 * must keep the same length and order. For example, code 31 sits at index 4 and maps to
	 * snd_31_notify_chime.
	 */
	private static final int[] SOUND_RES = {
		R.raw.snd_01_machine_hatotokei, R.raw.snd_02_machine_hashiradokei, R.raw.snd_03_bell_kane, R.raw.snd_04_electronic_pi,
		R.raw.snd_31_notify_chime, R.raw.snd_32_notify_ding, R.raw.snd_33_notify_pop,
		R.raw.snd_201_alarm_bell, R.raw.snd_202_alarm_digital, R.raw.snd_203_alarm_buzzer,
		R.raw.snd_1101_voice_okite, R.raw.snd_1102_voice_jikandayo };

	//***********************************************************************
	//  音量・ストリーム
	//***********************************************************************
	// 最大音量（取得できない場合は 0）
	static int getStreamMaxVolume(Context context, int iStreamType) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// getSystemService can return null; 0 then lets callers clamp the result, as
		// ClearTimerSettingsPreference does with Math.max(..., 1).
		return (am == null) ? 0 : am.getStreamMaxVolume(iStreamType);
	}

	// 現在の音量（取得できない場合は -1 = 復元しない）
	static int getCurrentStreamVolume(Context context, int iStreamType) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// -1 can never be a real volume, so callers can tell "unknown" apart from a muted stream
		// at 0.
		return (am == null) ? -1 : am.getStreamVolume(iStreamType);
	}

	// MediaPlayerのストリームタイプを指定されたストリームタイプと合わせる（setDataSource の前に呼ぶ）
	static void SetMediaPlayerStreamType(MediaPlayer mp, int iStreamType) {
		if (mp != null) {
			// setLegacyStreamType derives the usage and content attributes from the old stream
			// constant, so the player follows that stream's volume.
			mp.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(iStreamType).build());
		}
	}

	// 無音を再生して、メディアボタンの送り先をこのアプリにする（別スレッドで再生し、終わったら解放）
	static void SpeakSilenceToResetMediaSession(final Context context) {
		if (context == null) return;
		// prepare() blocks until the clip is loaded, so running it on a new thread keeps that wait
		// off the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaPlayer mp = new MediaPlayer();
				try {
					SetMediaPlayerStreamType(mp, AudioManager.STREAM_MUSIC);
					mp.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.silence_100ms));
					// Releasing on completion frees the player once the clip has played; if any
					// setup step throws, the catch below releases it instead.
					mp.setOnCompletionListener(MediaPlayer::release);
					mp.prepare();
					mp.start();
				} catch (Exception e) {
					mp.release();
				}
			}
		}).start();
	}

	//***********************************************************************
	//  時刻読み上げのクリップ表
	//***********************************************************************
	// 日本語の時（0 ～ 23、0時の読みは iZeroPronunciation 0:れい 1:ぜろ）
	static void addHourWavResourceId_Jp(List<Integer> list, int iHour, int iZeroPronunciation) {
		// Only hour 0 can take the zero reading. Any other hour in 0..23 uses JP_HOUR, and an hour
		// outside that range adds nothing.
		if (iHour == 0 && iZeroPronunciation == 1) list.add(JP_HOUR_ZERO);
		else if (iHour >= 0 && iHour < 24) list.add(JP_HOUR[iHour]);
	}

	// 日本語の分（1 ～ 59、0分は何も追加しない）
	static void addMinuteWavResourceId_Jp(List<Integer> list, int iMinute, int iZeroPronunciation) {
		// The range check starts at 1, so the placeholder 0 at JP_MIN[0] is never added.
		if (iMinute > 0 && iMinute < 60) list.add(JP_MIN[iMinute]);
	}

	// 英語の時（0時は "twelve"）
	static void addHourWavResourceId_En(List<Integer> list, int iHour) {
		// Hour 0 is read from EN_NUM[12]. EN_NUM goes up to 59, so in 24-hour mode hours 13..23
		// are read as their own numbers.
		if (iHour >= 0 && iHour < 24) list.add(EN_NUM[iHour == 0 ? 12 : iHour]);
	}

	// 英語の分（0分はなし、1 ～ 9分は "oh" + 数）
	static void addMinuteWavResourceId_En(List<Integer> list, int iMinute) {
		// Minute 5 adds e_num_0_02 and then EN_NUM[5], two clips in all; minute 15 adds only
		// EN_NUM[15].
		if (iMinute > 0 && iMinute < 10) list.add(R.raw.e_num_0_02);
		if (iMinute > 0 && iMinute < 60) list.add(EN_NUM[iMinute]);
	}

	// 語尾追加（DEF_TAIL_CODE_*、0 や範囲外は何も追加しない）
	static void addTailWavResourceId(List<Integer> list, int iTailCode) {
		// TAIL[0] is a placeholder, so code 0 means no tail clip.
		if (iTailCode > 0 && iTailCode < TAIL.length) list.add(TAIL[iTailCode]);
	}

	// 指定時刻の読み上げクリップ表（iAmPm 0:午前 1:午後、12時間制で 0時を 12時と読むかは iZeroOrTwelve）
	private static List<Integer> MakeTimeWavList(int iHour, int iMinute, int iAmPm, int iTimeFormat, int iTailCode,
			boolean bJapanese, int iZeroPronunciation, int iZeroOrTwelve) {
		List<Integer> list = new ArrayList<Integer>();
		// Any format value other than 24 counts as 12-hour, so an unexpected value falls back to
		// 12-hour.
		boolean b12Hour = (iTimeFormat != 24);
		// For example, 15:20 in 12-hour mode becomes hour 3. The morning/afternoon clip comes from
		// iAmPm, not from the hour.
		if (b12Hour) iHour = iHour % 12;
		if (bJapanese) {
			// Japanese puts the morning/afternoon word before the hour, whereas English adds am/pm
			// after the minutes.
			if (b12Hour) list.add(iAmPm == 0 ? R.raw.jihou_gozen : R.raw.jihou_gogo);
			// With iZeroOrTwelve 12, hour 0 in 12-hour mode is read as 12. In 24-hour mode hour 0
			// always keeps its own clip.
			addHourWavResourceId_Jp(list, (b12Hour && iHour == 0 && iZeroOrTwelve == 12) ? 12 : iHour, iZeroPronunciation);
			addMinuteWavResourceId_Jp(list, iMinute, iZeroPronunciation);
		} else {
			// In 12-hour mode both noon and midnight arrive here as 0 and are read as twelve; with
			// minute 0 the next step adds o'clock instead of a minute.
			addHourWavResourceId_En(list, iHour);
			// 0時ちょうどの場合は、「12 o'clock」と発音する
			if (iHour == 0 && iMinute == 0) list.add(R.raw.e_num_0_01);
			else addMinuteWavResourceId_En(list, iMinute);
			if (b12Hour) list.add(iAmPm == 0 ? R.raw.e_am : R.raw.e_pm);
		}
		// The tail clip always comes last, after any am/pm clip.
		addTailWavResourceId(list, iTailCode);
		return list;
	}

	// 時刻読み上げのクリップ表（0時は 12時間制で「午前0時」）
	static List<Integer> CreateTimeWavList(int iHour, int iMinute, int iAmPm, int iTimeFormat, int iTailCode,
			boolean bJapanese, int iZeroPronunciation) {
		// Passing 0 for iZeroOrTwelve keeps hour 0 as zero in Japanese 12-hour mode.
		return MakeTimeWavList(iHour, iMinute, iAmPm, iTimeFormat, iTailCode, bJapanese, iZeroPronunciation, 0);
	}

	// ミニッツリピーターのクリップ表（12時間制の時 1 ～ 12 を低音、15分ごとを二音、残りの分を高音の回数だけ）
	static List<Integer> CreateMinuteRepeaterWavList(int iHour, int iMinute) {
		List<Integer> list = new ArrayList<Integer>();
		// (iHour + 11) % 12 + 1 maps 0..23 onto 1..12: hour 0 gives 12 strikes, hour 12 gives 12,
		// and hour 13 gives 1.
		for (int n = 0; n < (iHour + 11) % 12 + 1; n++) list.add(R.raw.snd_minuterepeater_hour);
		// Minute 37 gives 2 quarter clips followed by 7 minute clips.
		for (int n = 0; n < iMinute / 15; n++) list.add(R.raw.snd_minuterepeater_quarter);
		for (int n = 0; n < iMinute % 15; n++) list.add(R.raw.snd_minuterepeater_minute);
		return list;
	}

	// アラーム用 現在時刻アナウンス（旧画面用：0時は0時、間隔なし）
	static List<Integer> CreateNowTimeWavSoundTableForAlarm(int iSoundCode, List<Integer> list, int iTimeFormat,
			boolean bJapanese, int iZeroPronunciation) {
		// Fixes iZeroOrTwelve and the word interval at 0, so clips are added back to back and hour
		// 0 stays zero.
		return CreateNowTimeWavSoundTableForAlarm(iSoundCode, list, 0, iTimeFormat, bJapanese, iZeroPronunciation, 0);
	}

	// アラーム用 現在時刻アナウンス：1301 ～ 1305（語尾 = コード - 1301）の時だけ list に追加する。
	// 語と語の間には iVoiceInterval ミリ秒分の無音（300ms と 100ms の組み合わせ）を入れる。
	static List<Integer> CreateNowTimeWavSoundTableForAlarm(int iSoundCode, List<Integer> list, int iZeroOrTwelve,
			int iTimeFormat, boolean bJapanese, int iZeroPronunciation, int iVoiceInterval) {
		// A null list is replaced by a new one; otherwise clips are appended to the caller's list,
		// which is also the list returned.
		if (list == null) list = new ArrayList<Integer>();
		// Codes outside 1301..1305 return the list unchanged.
		if (iSoundCode < 1301 || iSoundCode > 1305) return list;
		Calendar now = Calendar.getInstance();
		// The tail code is iSoundCode - 1301, so 1301 adds no tail and 1302..1305 select TAIL
		// entries 1..4. The time is read once here, at the moment of the call.
		List<Integer> words = MakeTimeWavList(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.AM_PM),
				iTimeFormat, iSoundCode - 1301, bJapanese, iZeroPronunciation, iZeroOrTwelve);
		for (int i = 0; i < words.size(); i++) {
			// Silence goes only between words, never before the first one.
			if (i > 0) {
				// 700 ms gives two 300 ms clips and one 100 ms clip. 250 ms gives no 300 ms clip
				// and two 100 ms clips; any remainder under 100 ms is dropped.
				for (int n = 0; n < iVoiceInterval / 300; n++) list.add(R.raw.silence_300ms);
				for (int n = 0; n < iVoiceInterval % 300 / 100; n++) list.add(R.raw.silence_100ms);
			}
			list.add(words.get(i));
		}
		return list;
	}

	//***********************************************************************
	//  読み上げエンジン(TTS)用のテキスト
	//***********************************************************************
	// アラーム用 現在時刻のテキスト片：1301 ～ 1305 の時だけ list に追加する（日本語は語尾付き）
	static ArrayList<String> CreateNowTimeSpeechTextTable(Context context, int iSoundCode, ArrayList<String> list,
			int iZeroOrTwelve, int iTimeFormat, boolean bJapanese) {
		if (list == null) list = new ArrayList<String>();
		// Like the clip version, codes outside 1301..1305 leave the list as it is.
		if (iSoundCode < 1301 || iSoundCode > 1305) return list;
		// The tail code is again iSoundCode - 1301, so 1301 means no tail.
		return CreateTimeSpeechTextTable(Calendar.getInstance(), iSoundCode - 1301, list, iZeroOrTwelve, iTimeFormat, bJapanese);
	}

	// 指定時刻のテキスト片（語尾 iTailCode = DEF_TAIL_CODE_*、日本語のみ）
	static ArrayList<String> CreateTimeSpeechTextTable(Calendar now, int iTailCode, ArrayList<String> list,
			int iZeroOrTwelve, int iTimeFormat, boolean bJapanese) {
		boolean b12Hour = (iTimeFormat != 24);
		boolean bAm = (now.get(Calendar.AM_PM) == Calendar.AM);
		// Calendar.HOUR runs 0..11, so in 12-hour mode noon and midnight both give 0 unless
		// iZeroOrTwelve is 12.
		int iHour = now.get(b12Hour ? Calendar.HOUR : Calendar.HOUR_OF_DAY);
		int iMinute = now.get(Calendar.MINUTE);
		if (b12Hour && iHour == 0 && iZeroOrTwelve == 12) iHour = 12;
		if (bJapanese) {
			if (b12Hour) list.add(bAm ? "午前" : "午後");
			list.add(iHour + "時");
			// Minute 0 adds no minute piece, so a full hour reads as the hour alone.
			if (iMinute > 0) list.add(iMinute + "分");
			// Only the Japanese branch adds a tail; English text never gets one.
			if (iTailCode > 0 && iTailCode < TTS_TAIL_JP.length) list.add(TTS_TAIL_JP[iTailCode]);
		} else {
			// In 12-hour mode 9:05 gives "9:05" followed by " AM". In 24-hour mode 21:05 gives
			// "21:05" and 9:05 gives "09:05". Locale.US keeps the digits ASCII whatever the device
			// locale.
			list.add(String.format(Locale.US, b12Hour ? "%d:%02d" : "%02d:%02d", iHour, iMinute));
			if (b12Hour) list.add(bAm ? " AM" : " PM");
		}
		return list;
	}

	// テキスト片をつなげる
	static String makeTextFromArrayString(ArrayList<String> list) {
		// A null list gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String s : list) sb.append(s);
		}
		return sb.toString();
	}

	// 句読点・改行の後ろで区切り、空の片を除いて list に入れて返す
	static ArrayList<String> SeparateSpeechText(Context context, String strText, ArrayList<String> list) {
		if (list == null) list = new ArrayList<String>();
		// The list is cleared first, so any earlier contents of a passed list are lost; null text
		// returns the empty list.
		list.clear();
		if (strText == null) return list;
		// The lookbehind splits after each mark and keeps the mark on its piece: "はい。次、どうぞ" gives
		// "はい。", "次、" and "どうぞ". Pieces are trimmed, and blank ones are skipped.
		for (String s : strText.split("(?<=[。、．，！？.,!?\\n])")) {
			if (s.trim().length() > 0) list.add(s.trim());
		}
		return list;
	}

	//***********************************************************************
	//  サウンドコード
	//***********************************************************************
	private static int findSoundRes(int iSoundCode) {
		// A linear search over the parallel arrays. Returning 0 means "not found", because raw
		// resource ids are never 0.
		for (int i = 0; i < SOUND_CODE.length; i++) {
			if (SOUND_CODE[i] == iSoundCode) return SOUND_RES[i];
		}
		return 0;
	}

	// 時報音（1 ～ 100）、不明なコードは鳩時計の音
	static int getTimeSignalSoundResource(int iSoundCode) {
		int iRes = findSoundRes(iSoundCode);
		// Unknown codes fall back to the hatotokei clip, so this never returns 0.
		return (iRes != 0) ? iRes : R.raw.snd_01_machine_hatotokei;
	}

	// ３秒前音（0:短い 1:長い）
	static int getTimeSignalPre3SecSoundResource(int iType) {
		// Any type other than 0 gives the long clip.
		return (iType == 0) ? R.raw.jihou_pre3sec_short : R.raw.jihou_pre3sec_long;
	}

	// 声のタイマー音・通知音・アラーム音のクリップ（-1、バイブ、ランダム、時刻読み上げ、不明なコードは 0）
	static int getVoiceTimerSoundResource(Context context, int iSoundCode) {
		// A plain lookup: codes missing from SOUND_CODE give 0, and the caller chooses the
		// fallback.
		return findSoundRes(iSoundCode);
	}

	// アラーム音のクリップ：1301 は 0、1302 ～ 1305 は語尾のクリップ（呼び出し側が時刻読み上げに戻す）、
	// 1000 はリストからランダムに選ぶ、不明なコードはベルの音
	static int ConvertAlarmSoundCodeToResourceId(Context context, int iAlarmSoundCode) {
		if (iAlarmSoundCode == 1000) {
			ArrayList<Integer> codes = new ArrayList<Integer>();
			for (String s : context.getResources().getStringArray(R.array.pref_list_AlarmSound_Values)) {
				int iCode = Integer.parseInt(s);
				// The random pick keeps list values that are not negative, are not 1000 itself,
				// and lie outside 101..103.
				if (iCode >= 0 && iCode != 1000 && (iCode < 101 || iCode > 103)) codes.add(iCode);
			}
			// If the filter leaves nothing, the code stays 1000. It then falls through to the bell
			// below, because 1000 is not in SOUND_CODE.
			if (codes.size() > 0) iAlarmSoundCode = codes.get(new Random().nextInt(codes.size()));
		}
		// 1301 returns TAIL[0], which is 0, while 1302..1305 return tail clips.
		if (iAlarmSoundCode >= 1301 && iAlarmSoundCode <= 1305) return TAIL[iAlarmSoundCode - 1301];
		int iRes = getVoiceTimerSoundResource(context, iAlarmSoundCode);
		// Any code without a clip, including one randomly picked from the list but missing from
		// SOUND_CODE, plays the bell.
		return (iRes != 0) ? iRes : R.raw.snd_201_alarm_bell;
	}

	// 値リストでコードを探し、同じ位置の名称を返す（なければ ""）
	private static String findEntry(Context context, int iEntriesId, int iValuesId, int iCode) {
		String[] entries = context.getResources().getStringArray(iEntriesId);
		// The entries and values arrays are parallel. Every value must parse as an int, or
		// parseInt throws NumberFormatException, and the first match wins.
		String[] values = context.getResources().getStringArray(iValuesId);
		for (int i = 0; i < values.length; i++) {
			if (Integer.parseInt(values[i]) == iCode) return entries[i];
		}
		// Returns "" when the code is not listed.
		return "";
	}

	// ベースにするサウンドのタイトル取得
	static String getTimeSignalSoundName(Context context, int iSoundCode) {
		return findEntry(context, R.array.pref_List_VoiceTimeSignalSound_Entries, R.array.pref_List_VoiceTimeSignalSound_Values, iSoundCode);
	}

	static String getVoiceTimerSoundName(Context context, int iSoundCode) {
		return getVoiceTimerSoundName(context, iSoundCode, 0);
	}

	// 声のタイマー音の名称（iVoiceEngine 1:OSの読み上げエンジン用の名称）
	static String getVoiceTimerSoundName(Context context, int iSoundCode, int iVoiceEngine) {
		// Engine 1 picks the speech-engine names. Both name arrays are matched against the same
		// values array, so their positions must line up.
		return findEntry(context, (iVoiceEngine == 1) ? R.array.pref_List_VoiceTimerSound_TTS_Entries : R.array.pref_List_VoiceTimerSound_Entries,
				R.array.pref_List_VoiceTimerSound_Values, iSoundCode);
	}

	//***********************************************************************
	//  ロケール・色・値の確認
	//***********************************************************************
	static boolean isDefaultLocaleJapan() {
		// Compares only the language, so "ja" counts whatever the country.
		return "ja".equals(Locale.getDefault().getLanguage());
	}

	// 国コード（JP/US/CA など）
	static String getDefaultLocaleCode() {
		return Locale.getDefault().getCountry();
	}

	// 色文字列（#AARRGGBB など）から色コードへ変換、変換できない場合は iDefaultColor
	static int ConvertColorStringToCode(String strColor, int iDefaultColor) {
		try {
			// A null string throws on trim(), and parseColor throws on an unknown format; both
			// land in the catch and return iDefaultColor.
			return Color.parseColor(strColor.trim());
		} catch (Exception e) {
			return iDefaultColor;
		}
	}

	// リストがONの時の文字色（アプリのテーマは暗色なので白）
	static String GetDefaultOnColorString(Context context) {
		return "#FFFFFFFF";
	}

	static int GetDefaultOnColorCode(Context context) {
		// The string is fixed, so parsing always succeeds; Color.WHITE is only the formal
		// fallback.
		return ConvertColorStringToCode(GetDefaultOnColorString(context), Color.WHITE);
	}

	/**
	 * Codes 1 and 3 to 7 map to fixed colours; any other code, including the default 2, gives
	 * white.
	 */
	static int GetColorFromColorCodeForLED(final int fColorIx) {
		// White is the starting value, so every code the switch does not list stays white.
		int iColor = Color.WHITE;

		switch (fColorIx) {
			case 1:
				iColor = Color.BLUE;
				break;
			case 3:
				iColor = Color.RED;
				break;
			case 4:
				iColor = Color.GREEN;
				break;
			case 5:
				iColor = Color.YELLOW;
				break;
			case 6:
				iColor = Color.CYAN;
				break;
			case 7:
				iColor = Color.MAGENTA;
				break;
		}

		return iColor;
	}

	// 値が整数で、リストのどれかの値と等しいか（前後の空白も不可）
	static boolean IsIntValueInList(Context context, int iArrayId, String strValue) {
		try {
			// Surrounding spaces make parseInt throw, so such a value returns false. List items
			// that do not match the integer pattern are skipped rather than parsed.
			int iValue = Integer.parseInt(strValue);
			for (String s : context.getResources().getStringArray(iArrayId)) {
				if (s.matches("-?\\d+") && Integer.parseInt(s) == iValue) return true;
			}
		} catch (NumberFormatException e) {
			// 整数でない
		}
		return false;
	}

	// 値がリストのどれかと等しいか（大文字小文字は区別しない）
	static boolean IsStringValueInList(Context context, int iArrayId, String strValue) {
		for (String s : context.getResources().getStringArray(iArrayId)) {
			// A null strValue makes equalsIgnoreCase return false for every item.
			if (s.equalsIgnoreCase(strValue)) return true;
		}
		return false;
	}

	//***********************************************************************
	//  曜日・名称・スケジュール
	//***********************************************************************
	// 曜日の複数選択値（"0" ～ "6" 月～日、"7" 祝日、"8" 祝日以外 = DEF_DAYOFTHEWEEK_CODE_*）
	/**
	 * Rebuilds the multi-select values from the flags, using the same 0..8 numbering the change
	 * listener parses.
	 */
	static void MakeDayOfTheWeekPrefValues(ArrayList<String> TempArray, boolean bMon, boolean bTue, boolean bWed, boolean bThu, boolean bFri, boolean bSat, boolean bSun, boolean bHoliday, boolean bExHoliday){
		// The list is cleared first, then codes are added in a fixed Monday-to-ExHoliday order, so
		// the order never depends on the caller.
		TempArray.clear();

		if(bMon) TempArray.add(Integer.toString(0));
		if(bTue) TempArray.add(Integer.toString(1));
		if(bWed) TempArray.add(Integer.toString(2));
		if(bThu) TempArray.add(Integer.toString(3));
		if(bFri) TempArray.add(Integer.toString(4));
		if(bSat) TempArray.add(Integer.toString(5));
		if(bSun) TempArray.add(Integer.toString(6));
		if(bHoliday) TempArray.add(Integer.toString(7));
		if(bExHoliday) TempArray.add(Integer.toString(8));
	}

	/**
	 * alarm 曜日情報/休日情報のプリファレンス値から、alarmのTextViewに表示させるテキストを作成する
	 *
	 * @param context        Context
	 * @param bMon           月曜日ONフラグ
	 * @param bTue           火曜日ONフラグ
	 * @param bWed           水曜日ONフラグ
	 * @param bThu           木曜日ONフラグ
	 * @param bFri           金曜日ONフラグ
	 * @param bSat           土曜日ONフラグ
	 * @param bSun           日曜日ONフラグ
	 * @param bHoliday       祝日ONフラグ
	 * @param bExHoliday     祝日以外ONフラグ
	 * @return               alarm 曜日情報/休日情報TextViewに表示させるテキスト
	 */
	static String getRepeatDayOfTheWeekString(Context context,
								boolean bMon, boolean bTue, boolean bWed, boolean bThu, boolean bFri, boolean bSat, boolean bSun,
								boolean bHoliday, boolean bExHoliday)
	{
		// Every path below assigns a text, so the empty start is never returned. For example,
		// holiday alone reaches the holiday branch with bFirst still true and gives just the
		// holiday text with no comma.
		String strReturn = "";

		// All seven days give the everyday text, with a comma and the non-holiday text appended if
		// that flag is set. Holiday is not shown in this case.
		if ( bMon &&  bTue &&  bWed &&  bThu &&  bFri &&  bSat && bSun)
		{
			//全曜日
			strReturn = context.getResources().getString(R.string.txt_Alarm_Everyday);
			if (bExHoliday == true)
			{
				//カンマ区切りで祝日以外を追加
				strReturn = strReturn + ",";
				strReturn = strReturn + context.getResources().getString(R.string.txt_Alarm_ExHoliday);
			}
		}
		else
		{
			// No day and no holiday give the no-repeat text; a non-holiday flag on its own is not
			// shown.
			if (!bMon && !bTue && !bWed && !bThu && !bFri && !bSat && !bSun && !bHoliday)
			{
				//まったく無し
				strReturn = context.getResources().getString(R.string.txt_Alarm_NoRepeat);
			}
			else
			{
				// Otherwise the selected days are joined with commas in Monday-to-Sunday order.
				// For example, Mon, Wed and holiday give the Mon, Wed and Holiday strings as
				// "Mon,Wed,Holiday".
				boolean bFirst = true;
				if(bMon == true)
				{
					strReturn = context.getResources().getString(R.string.txt_Alarm_Mon);
					bFirst = false;
				}

				if(bTue == true)
				{
					if (bFirst == false) strReturn = strReturn + ",";
					strReturn = strReturn + context.getResources().getString(R.string.txt_Alarm_Tue);
					bFirst = false;
				}

				if(bWed == true)
				{
					if (bFirst == false) strReturn = strReturn + ",";
					strReturn = strReturn + context.getResources().getString(R.string.txt_Alarm_Wed);
					bFirst = false;
				}

				if(bThu == true)
				{
					if (bFirst == false) strReturn = strReturn + ",";
					strReturn = strReturn + context.getResources().getString(R.string.txt_Alarm_Thu);
					bFirst = false;
				}

				if(bFri == true)
				{
					if (bFirst == false) strReturn = strReturn + ",";
					strReturn = strReturn + context.getResources().getString(R.string.txt_Alarm_Fri);
					bFirst = false;
				}

				if(bSat == true)
				{
					if (bFirst == false) strReturn = strReturn + ",";
					strReturn = strReturn + context.getResources().getString(R.string.txt_Alarm_Sat);
					bFirst = false;
				}

				if(bSun == true)
				{
					if (bFirst == false) strReturn =strReturn + ",";
					strReturn = strReturn + context.getResources().getString(R.string.txt_Alarm_Sun);
					bFirst = false;
				}

				// When non-holiday is set, holiday is never appended. If no day was added, the
				// no-repeat text is placed directly before the non-holiday text without a comma.
				if (bExHoliday == true)
				{
					if (bFirst == true)
					{
						// bFirst true means no day was added, so the string is still empty and is
						// replaced here, not appended to.
						strReturn = context.getResources().getString(R.string.txt_Alarm_NoRepeat);
					}
					else
					{
						strReturn = strReturn + ",";
					}

					strReturn = strReturn + context.getResources().getString(R.string.txt_Alarm_ExHoliday);
				}
				else
				{
					if (bHoliday == true)
					{
						if (bFirst == false) strReturn =strReturn + ",";
						strReturn = strReturn + context.getResources().getString(R.string.txt_Alarm_Holiday);
						bFirst = false;
					}
				}
			}
		}

		return strReturn;
	}


	// スケジュール一覧の繰り返しの説明（アラームと同じ。末尾の2引数は呼び出し元が常に null を渡すので使わない）
	static String GetScheduleMessage(Context context, boolean bMon, boolean bTue, boolean bWed, boolean bThu, boolean bFri,
			boolean bSat, boolean bSun, boolean bHoliday, boolean bExHoliday, Object unused1, Object unused2) {
		return getRepeatDayOfTheWeekString(context, bMon, bTue, bWed, bThu, bFri, bSat, bSun, bHoliday, bExHoliday);
	}

	// 既定のアラーム名・スケジュール名（番号は1から）
	static String GetDefaultAlarmName(Context context, int iAlarmNo) {
		// Numbers are shown from 1: iAlarmNo 0 gives the default name followed by 1.
		return context.getString(R.string.txt_Alarm_DefaultName) + (iAlarmNo + 1);
	}

	static String GetDefaultScheduleName(Context context, int iScheduleNo) {
		return context.getString(R.string.txt_schedule_DefaultName) + (iScheduleNo + 1);
	}

	// タイマー設定をクリアする（未設定の時に読み込まれる値を書き込み、名前は消して既定名に戻す）
	static void ClearTimerSettingsPreference(Context context, int iScheduleNo) {
		String n = Integer.toString(iScheduleNo);
		// Clamping to at least 1 means that when no AudioManager is available (max 0), the stored
		// volume is still positive.
		int iVolumeMax = Math.max(getStreamMaxVolume(context, AudioManager.STREAM_MUSIC), 1);
		// commit() writes synchronously, so the reset values are stored by the time the method
		// returns. Removing the name key makes readers fall back to the default name.
		SharedPreferences.Editor ed = context.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE).edit();
		// Type -1 and hour and minute 0 are written explicitly, so the slot looks unset.
		ed.putInt("Pref_Schedule_type_" + n, -1).putInt("Pref_Schedule_hour_" + n, 0).putInt("Pref_Schedule_minute_" + n, 0);
		for (String day : new String[] { "mon", "tue", "wed", "thu", "fri", "sat", "sun", "holiday", "exholiday" }) {
			ed.putBoolean("Pref_Schedule_" + day + "_" + n, false);
		}
		ed.putInt("Pref_Schedule_VoiceTimer_Sound_" + n, -1).putInt("Pref_Schedule_VoiceTimer_Count_" + n, 1)
				.putBoolean("Pref_Schedule_VoiceTimer_SetVol_" + n, false).putInt("Pref_Schedule_VoiceTimer_Volume_" + n, iVolumeMax)
				.putBoolean("Pref_Schedule_RingNotification_" + n, false).putInt("Pref_Schedule_NotificationSound_" + n, 32)
				.putBoolean("Pref_Schedule_SetNotificationVol_" + n, false).putInt("Pref_Schedule_NotificationVolume_" + n, iVolumeMax)
				.putBoolean("Pref_Schedule_Enable_Name_" + n, false).remove("Pref_Schedule_ScheuldeName_" + n).commit();
	}

	//***********************************************************************
	//  待機スピナー
	//***********************************************************************
	private static void RunOnMainThread(Runnable run) {
		// Runs the work inline when already on the main thread; otherwise it is posted, so it runs
		// later and the checks inside it see the state at that time.
		if (Looper.myLooper() == Looper.getMainLooper()) run.run();
		else new Handler(Looper.getMainLooper()).post(run);
	}

	// 待機ダイアログ作成（ダイアログ自身はshowが呼び出されるまで表示されない）
	static ProgressFragment MakeWaitSpinnerDialog(Context context) {
		return new ProgressFragment().newInstance("", context.getString(R.string.msg_PleaseWait));
	}

	// 待機ダイアログ表示（表示中・終了中・状態保存後は何もしない）
	static void ShowSpinnerDialog(final AppCompatActivity activity, final ProgressFragment dialog) {
		// This guard runs on the calling thread. The checks inside the runnable repeat on the main
		// thread just before show, because the state may have changed in between.
		if (activity == null || dialog == null || activity.isFinishing()) return;
		RunOnMainThread(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = activity.getSupportFragmentManager();
				// Showing after the fragment manager has saved its state would throw
				// IllegalStateException, so the call is skipped rather than queued.
				if (dialog.isAdded() || dialog.isShowing() || fm.isStateSaved()) return;
				dialog.show(fm, "VoiceTimeSignal:ProgressFragment");	// DEF_PROGRESSFRAGMENT_TAG
			}
		});
	}

	// 待機ダイアログが表示されている場合は消す（どのスレッドからでも、何度呼んでもよい）
	static void DismissSpinnerDialog(final ProgressFragment dialog) {
		if (dialog == null) return;
		RunOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (!dialog.isShowing()) return;
				// Once state is saved, a plain dismiss would throw, so dismissAllowingStateLoss is
				// used instead.
				if (dialog.isStateSaved()) dialog.dismissAllowingStateLoss();
				else dialog.dismiss();
			}
		});
	}

	// 待機ダイアログ表示中の一時停止を少し待たせる（DEF_PAUSEDELAY_TIME）
	static void WaitForAWhileForWaitDialog() {
		try {
			// Blocks the calling thread for 200 ms.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up the calling thread can still see the
			// interrupt.
			Thread.currentThread().interrupt();
		}
	}

	//***********************************************************************
	//  端末・OS
	//***********************************************************************
	// レシーバー登録（このアプリ内の送信だけを受ける、登録したコンテキストで解除する）
	static void MyRegisterReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33, registration passes RECEIVER_NOT_EXPORTED so broadcasts from other apps are
		// not delivered; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	static boolean IsScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// When no PowerManager is available the screen counts as on.
		return (pm == null) || pm.isInteractive();
	}

	static boolean IsSamsungMarshmallow() {
		// Matches only Samsung devices on exactly API 23; the manufacturer is compared without
		// case.
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
	}

	// 0: 最適化の対象外（除外済み） 1: 最適化の対象 -1: 不明
	static int CheckIfIgnoringBatteryOptimizations(Context context) {
		// Battery optimisation exemptions exist only from API 23, so older versions report 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm == null) return -1;
		return pm.isIgnoringBatteryOptimizations(context.getPackageName()) ? 0 : 1;
	}

	// 通知チャンネル作成（音はアクティビティが自分で鳴らすので無し、LEDは色コード0なら無し）
	static void CreateNotificationChannel(Context context, String strId, String strName, int iImportance, boolean bLights,
			int iLedColorCode, boolean bVibration) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) return;
		NotificationChannel channel = new NotificationChannel(strId, strName, iImportance);
		// Lights need both the flag and a nonzero colour code; the colour comes from
		// GetColorFromColorCodeForLED.
		channel.enableLights(bLights && iLedColorCode != 0);
		if (bLights && iLedColorCode != 0) channel.setLightColor(GetColorFromColorCodeForLED(iLedColorCode));
		channel.enableVibration(bVibration);
		// The null sound makes the channel silent, so notifications posted to it play nothing
		// themselves.
		channel.setSound(null, null);
		nm.createNotificationChannel(channel);
	}

	// PendingIntentのリクエストコード：イベント名ごとの DEF_PI_REQUESTCODE_* + 番号
	static int makePendingIntentRequestCode(Context context, String strAction, int iNumber) {
		// Strips the Events.EVENT_HEADER prefix when present, so both the full action and the bare
		// event name match the cases.
		String strEvent = strAction.startsWith(Events.EVENT_HEADER) ? strAction.substring(Events.EVENT_HEADER.length()) : strAction;
		switch (strEvent) {
			case "EVENT_TIMESIGNAL_ALARM": return 1000 + iNumber;
			case "EVENT_TIMER_SCHEDULE": return 2000 + iNumber;
			case "EVENT_ALARM_ALARM": return 4000 + iNumber;
			case "EVENT_SOUND_STOP_BY_NOTIFY": return 5000 + iNumber;
			case "EVENT_ALARM_STOP": return 9000 + iNumber;
			case "EVENT_SERVICE_START_FROM_APPWIDGET": return 10000 + iNumber;
			case "EVENT_MEDIA_BUTTON_PUSHED": return 11000 + iNumber;
			// The bases are at least 1000 apart, so codes stay distinct only while iNumber is
			// below 1000: for example, EVENT_ALARM_ALARM with 3 gives 4003. For other names,
			// masking the hash to 28 bits keeps the base non-negative and below 0x10000000.
			default: return (strEvent.hashCode() & 0x0FFFFFFF) + iNumber;
		}
	}

	private static <T> T GetParcelableExtra(Intent intent, String strName, Class<T> cls) {
		if (intent == null) return null;
		// API 33 and above use the typed overload. Older versions read the untyped extra and check
		// it with isInstance, so a value of the wrong type gives null instead of a
		// ClassCastException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return intent.getParcelableExtra(strName, cls);
		Object obj = intent.getParcelableExtra(strName);
		return cls.isInstance(obj) ? cls.cast(obj) : null;
	}

	static KeyEvent GetKeyEvent(Intent intent, String strName) {
		return GetParcelableExtra(intent, strName, KeyEvent.class);
	}

	static Uri GetIntentUri(Intent intent, String strName) {
		return GetParcelableExtra(intent, strName, Uri.class);
	}

	static void SetImageViewBackground(View view, Drawable drawable) {
		// A null view is ignored.
		if (view != null) view.setBackground(drawable);
	}
}
