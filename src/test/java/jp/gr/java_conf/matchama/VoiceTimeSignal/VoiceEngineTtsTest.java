/*
 * Tests speech through the device's text-to-speech engine, Pref_VoiceEngine 1, with Robolectric's
 * TTS shadow in place of a real engine. Each test writes the preference file, starts the service,
 * and then calls the engine's init callback itself with the chosen status. It then drives the
 * service with the app's broadcasts and checks what the shadow recorded: spoken text, voice,
 * language and engine parameters. The list of created MediaPlayers shows whether any clip was
 * played instead. The default time zone and locale are changed per test and put back afterwards.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import androidx.preference.PreferenceFragmentCompat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The device's text-to-speech engine chosen on the voice-engine page (Pref_VoiceEngine 1), played by the TTS shadow. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTtsTest {
    /**
     * Prefix of the app's broadcast actions; each test appends the event name.
     */
    private static final String EV = "jp.gr.java_conf.matchama.VoiceTimeSignal.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service reads this file when it starts, so values are committed before startService.
     */
    private final SharedPreferences pref = app.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);
    private final TimeZone savedZone = TimeZone.getDefault();
    private final Locale savedLocale = Locale.getDefault();
    /**
     * Filled by the MediaPlayer create listener from any thread, hence the lock; an empty list
     * means no clip was played.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private VoiceTimeSignalService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> { synchronized (players) { players.add(player); } });
        // Registers English and Japanese as languages the shadow engine can take, which the
        // language tests below switch between.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
    }

    @After
    public void restore() {
        // Both defaults are JVM-wide, so without this the clock and locale of one test would carry
        // into the next.
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    // A zone is chosen whose wall clock now reads hh:mm:30 (as VoiceTimeSignalLibTest does).
    private static void clockAt(int iHour, int iMinute) {
        long lDay = 86400000L;
        // Example: at 10:00:00 UTC (36,000,000 ms into the day), clockAt(15, 5) targets 54,330,000
        // ms, giving +18,330,000 ms (UTC+5:05:30). clockAt(7, 5) targets 25,530,000 ms; floorMod
        // gives 75,930,000, which is over half a day, so the zone becomes -10,470,000 ms. Offsets
        // stay within ±12 hours, and the 30 seconds leave half a minute before the minute changes.
        long lOffset = Math.floorMod((iHour * 3600L + iMinute * 60L + 30) * 1000L - System.currentTimeMillis(), lDay);
        TimeZone.setDefault(new SimpleTimeZone((int) (lOffset > lDay / 2 ? lOffset - lDay : lOffset), "Test"));
    }

    // Runs the main looper (broadcasts, the engine's callbacks) until the condition holds.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the looper first, so callbacks posted from other threads are delivered
        // before the check; the rounds are 20 ms apart and give up after 15 s.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static boolean broadcastSent(String event) {
        // The shadow keeps every broadcast sent in the test, so this tells whether one was ever
        // sent, not whether it was sent recently.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> (EV + event).equals(i.getAction()));
    }

    // Starts the service as the app does (not in the foreground) and lets its engine report in with the status.
    private ShadowTextToSpeech startService(int status) {
        pref.edit().putInt("Pref_ForegroundService", 0).commit();
        // create(), then onStartCommand with flags 0 and start id 1; get() returns the service
        // instance used by sendAndWaitForSpeech.
        service = Robolectric.buildService(VoiceTimeSignalService.class, new Intent(app, VoiceTimeSignalService.class)).create().startCommand(0, 1).get();
        // The service's engine is the last TextToSpeech constructed at this point.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(status);
        shadowOf(Looper.getMainLooper()).idle();
        return tts;
    }

    // Sends the app's event and waits until the service has finished speaking.
    private void sendAndWaitForSpeech(String event) throws InterruptedException {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(EV + event).setPackage(app.getPackageName()));
        // The broadcast is delivered by the first idle inside waitFor, and the wait ends as soon
        // as IsSpeakingTimeNow reports false.
        waitFor(() -> !service.IsSpeakingTimeNow());
    }

    @Test
    public void reloadButtonOfPage1_recreatesTheServiceEngine_andThePageEnablesItsEngineList() throws Exception {
        // With ERROR the service stores the engine as unavailable and announces the reload's
        // return; both are checked before the page opens.
        startService(TextToSpeech.ERROR);
        TextToSpeech serviceTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(pref.getBoolean("Pref_Temp_TTSEngine_Available", true));
        assertTrue(broadcastSent("EVENT_OSTTSENGINE_RELOADRETURN"));

        // The page probes the engines with its own instance first.
        PreferenceFragmentCompat page = Activity_Settings_BaseTest.openPage(1);
        // Waits until an instance other than the service's exists, which is the page's probe.
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != serviceTts);
        TextToSpeech pageTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(pageTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor(() -> broadcastSent("EVENT_OSTTSENGINE_SETTING_INITDONE"));
        // The engine list stays disabled because the availability flag is still false from the
        // service's failed start.
        assertFalse(page.findPreference("pref_VoiceEngine").isEnabled());

        // The reload builds a new engine and shuts down the service's old one; its successful init
        // then sets the flag to true, and the page enables the list.
        page.findPreference("pref_VoiceEngine_ReloadEngine").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech reloaded = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(pageTts, reloaded);
        assertTrue(shadowOf(serviceTts).isShutdown());
        shadowOf(reloaded).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(pref.getBoolean("Pref_Temp_TTSEngine_Available", false));
        assertTrue(page.findPreference("pref_VoiceEngine").isEnabled());
    }

    @Test
    public void voiceTest_speaksTheTimeWithTheSetRatePitchAndVoice() throws Exception {
        // The voice is stored by its toString() form, and the assertion below shows that the
        // service picks the registered Voice object back by it.
        Voice voice = new Voice("en-us-x-test", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, new HashSet<String>());
        ShadowTextToSpeech.addVoice(voice);
        pref.edit().putInt("Pref_VoiceEngine", 1).putInt("Pref_VoiceRate", 15).putInt("Pref_VoicePitch", 5)
                .putString("Pref_VoiceEngine_VoiceName", voice.toString()).commit();
        clockAt(15, 5);
        ShadowTextToSpeech tts = startService(TextToSpeech.SUCCESS);
        sendAndWaitForSpeech("EVENT_OSTTSENGINE_VOICETEST");
        assertEquals(Arrays.asList("3:05 PM"), tts.getSpokenTextList());
        assertSame(voice, tts.getCurrentVoice());
        Bundle engineParams = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        // TextToSpeech keeps rate and pitch in its params as hundredths, so the stored 15 arrives
        // as 1.5 (150) and the stored 5 as 0.5 (50).
        assertEquals(150, engineParams.getInt("rate"));
        assertEquals(50, engineParams.getInt("pitch"));
        // With engine 1 the time is spoken as text, so no MediaPlayer is created.
        assertTrue(players.isEmpty());
    }

    @Test
    public void speakNow_withEngine1_speaksTheTimeTextWithItsTail_insteadOfTheClips() throws Exception {
        Locale.setDefault(Locale.JAPAN);
        // Tail 5 is the same ending that selects the deshita clip in VoiceTimeSignalLibTest.
        pref.edit().putInt("Pref_VoiceEngine", 1).putInt("Pref_SpeakTime_PushButton_Tail", 5).commit();
        clockAt(7, 5);
        ShadowTextToSpeech tts = startService(TextToSpeech.SUCCESS);
        sendAndWaitForSpeech("EVENT_SPEAKTIMEPUSHBUTTON_TAP");
        // The engine's language follows the Japanese default locale at the service's start.
        assertEquals(Locale.JAPANESE, tts.getCurrentLanguage());
        assertEquals(Arrays.asList("午前7時5分でした"), tts.getSpokenTextList());
        assertTrue(players.isEmpty());
    }

    @Test
    public void deviceLanguageChange_setsTheEnginesLanguage() throws Exception {
        Locale.setDefault(Locale.US);
        ShadowTextToSpeech tts = startService(TextToSpeech.SUCCESS);
        // Only the language part reaches the engine: Locale.US gives ENGLISH.
        assertEquals(Locale.ENGLISH, tts.getCurrentLanguage());
        Locale.setDefault(Locale.JAPAN);
        // The system's locale-changed broadcast makes the running service set the engine's
        // language again, without restarting it.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Locale.JAPANESE, tts.getCurrentLanguage());
    }
}
