/*
 * Drives the app from its launcher intent through the splash's permission, overlay and battery
 * prompts to the main screen, then checks each of the main screen's three tabs under Robolectric.
 * The helpers share one pattern: act on a view, then idle the main looper so posted work runs
 * before anything is asserted. The shadow application only records the screens the app starts, so
 * open() and the start test build the recorded activity themselves. Setting changes are checked in
 * two places: the shared preference file and the EVENT_SETTING_CHANGED broadcasts the shadow
 * application records.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start (splash, main screen, service) and the main screen's three tabs, built as the launcher
 * builds them; the screens the tabs open are built for real.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Prefix of the app's broadcast actions; event names are appended to it, as in EV +
     * "EVENT_SETTING_CHANGED".
     */
    private static final String EV = "jp.gr.java_conf.matchama.VoiceTimeSignal.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened by the name the assertions expect the app to use; tests seed values here before a
     * screen is built and read back what a tap stored.
     */
    private final SharedPreferences pref = app.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

    /**
     * Runs every task queued on the main looper; without it, posted UI work and dialogs stay
     * pending under Robolectric's paused looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity_Splash launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the package's launcher intent, so the test starts where the home screen
        // would, and taken through create, start and resume.
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class, launcher).setup().get();
        idle();
        return splash;
    }

    /** The user answers the splash's permission request: the first `granted` are allowed. */
    private static ShadowActivity.PermissionsRequest answer(Activity_Splash splash, int granted) {
        // Only the latest request is answered, so this must follow the splash's permission
        // request.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // With two requested permissions and granted 1, the results are {GRANTED, DENIED};
            // granted ones are also granted in the shadow application so later permission checks
            // see them.
            results[i] = i < granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (i < granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions[i]);
        }
        // Calls the splash's callback directly, as the system would after the user answers.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
        return asked;
    }

    private static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AndroidX AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The settings screen that the splash opened (through a chooser) returns to it. */
    private static String settingsScreen(Activity_Splash splash) {
        idle();
        // The splash started a chooser for a result; answering it with RESULT_OK hands control
        // back to the splash as if the user returned from settings.
        Intent chooser = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(splash).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        // The chooser wraps the real settings intent in EXTRA_INTENT, and that intent's action
        // tells which settings screen was asked for.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction();
    }

    /** The next screen of the app's own that was started (the system's screens, with no component, skipped). */
    private Intent nextAppScreen() {
        // Each call consumes the intents it skips from the shadow's queue, and it returns null
        // once nothing of the app's is left.
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(app).getNextStartedActivity();
        return next;
    }

    /** The main screen as the splash starts it. */
    private ActivityController<VoiceTimeSignal> main() {
        // Built from an explicit intent without the splash, so tab tests start straight on the
        // main screen.
        ActivityController<VoiceTimeSignal> main = Robolectric.buildActivity(VoiceTimeSignal.class, new Intent(app, VoiceTimeSignal.class)).setup();
        idle();
        return main;
    }

    private static void page(Activity main, int index) {
        ((ViewPager2) main.findViewById(R.id.pager)).setCurrentItem(index, false);
        // The false argument turns the page without animation, so this idle completes the change.
        idle();
    }

    /** Taps the view; returns the text of the explanation dialog it opens. */
    private static String explain(Activity main, int id) {
        main.findViewById(id).performClick();
        idle();
        // Reads the title view inside the dialog's own layout, not the standard alert title.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_title)).getText().toString();
    }

    /** Taps the view or menu item; builds the screen it opens and returns it, once the wait spinner it showed has gone. */
    private Activity open(Activity main, int id) throws InterruptedException {
        // Tapped as a view when the id is on screen; otherwise the id is taken as an options menu
        // item.
        if (main.findViewById(id) != null) main.findViewById(id).performClick();
        else shadowOf(main).clickMenuItem(id);
        idle();
        // The wait spinner, a fragment found by this tag, must already be showing before the new
        // screen is built.
        assertNotNull(((VoiceTimeSignal) main).getSupportFragmentManager().findFragmentByTag("VoiceTimeSignal:ProgressFragment"));
        // The start is only recorded, so the screen is built here from the recorded intent and the
        // class named by its component.
        Intent intent = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity opened = Robolectric.buildActivity((Class<? extends Activity>) classOf(intent), intent).setup().get();
        // Some screens send the dismiss from their loading thread.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            // Polls every 20 ms for up to 10 s, idling each round so a dismiss posted from another
            // thread runs on the main looper.
            idle();
            if (((VoiceTimeSignal) main).getSupportFragmentManager().findFragmentByTag("VoiceTimeSignal:ProgressFragment") == null) break;
            assertTrue("the wait spinner is still shown", System.currentTimeMillis() < end);
        }
        return opened;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // An unknown class name fails the test as an AssertionError rather than a checked
            // exception.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Fragment settingsPage(Activity opened) {
        // The settings screen hosts its page as the fragment in the window's content container.
        return ((Activity_Settings_Base) opened).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private String lastSettingChanged() {
        // Scans every recorded broadcast, so the last matching one wins; null when no setting
        // change was broadcast.
        String key = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ((EV + "EVENT_SETTING_CHANGED").equals(i.getAction())) key = i.getStringExtra("PARAM_SETTING_NAME");
        return key;
    }

    // ---- 1. the start -----------------------------------------------------------------------

    @Test
    public void start_gatesThenOpensTheSavedPageWithThreeTabsAndStartsTheService() throws InterruptedException {
        // A stored page of 3 is expected to show pager item 2, the alarm tab: the stored value is
        // one more than the item index.
        pref.edit().putInt("Pref_Display_Page", 3).commit();
        Activity_Splash splash = launch();
        // Granting both permissions means no refusal dialog, so the overlay prompt comes next.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE),
                List.of(answer(splash, 2).requestedPermissions));

        assertEquals(app.getString(R.string.txt_GrantOverlayPermission_Title), text(dialog(), androidx.appcompat.R.id.alertTitle));
        // Set before the tap so that when the settings screen returns, the splash's check finds
        // the permission and moves on.
        ShadowSettings.setCanDrawOverlays(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settingsScreen(splash));

        // The battery exemption is likewise set before its settings screen returns.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        dialog().findViewById(R.id.btn_show_batteryoption).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settingsScreen(splash));
        // Advances the clock 50 ms so a delayed finish can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(splash.isFinishing());

        // The splash's start of the main screen, past the settings intents the shadow also
        // recorded.
        Intent next = nextAppScreen();
        VoiceTimeSignal main = Robolectric.buildActivity(VoiceTimeSignal.class, next).setup().get();
        idle();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(app.getString(R.string.txt_Tab_Title_Alarm), tabs.getTabAt(2).getText());
        assertEquals(2, ((ViewPager2) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(main.findViewById(R.id.btn_AlarmSettings).isShown());

        // Opening the main screen is expected to start the service with a trigger value of 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VoiceTimeSignalService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("PARAM_SERVICE_TRIGGER", 0));

        // The page turned to is the one the next start opens; the menu opens the settings and the schedules.
        page(main, 0);
        // Item 0 is stored as 1, following the one-more rule above.
        assertEquals(1, pref.getInt("Pref_Display_Page", 0));
        // Each open consumes the next recorded start, so the menu items are opened one after the
        // other.
        assertTrue(open(main, R.id.menu_settings) instanceof Activity_Settings_Main);
        assertTrue(open(main, R.id.menu_timerschedule) instanceof Activity_TimerScheduleList);
    }

    @Test
    public void refusedPermission_explainsWhy_okClosesTheApp() {
        Activity_Splash splash = launch();
        answer(splash, 1);      // notifications allowed, phone refused
        AlertDialog dialog = dialog();
        assertEquals(app.getString(R.string.txt_PermissionAlertDialog_Title), text(dialog, androidx.appcompat.R.id.alertTitle));
        // The message joins the phone explanation and the missing-permission note, each followed
        // by a newline.
        assertEquals(app.getString(R.string.msg_PermissionExplain_Phone) + "\n" + app.getString(R.string.msg_DoesnotHave_Permissions) + "\n",
                text(dialog, android.R.id.message));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // OK closes the splash, and no screen of the app's is started after it.
        assertTrue(splash.isFinishing());
        assertNull(nextAppScreen());
    }

    // ---- 2. the time-signal tab -------------------------------------------------------------

    @Test
    public void timeSignalTab_switchLabelAndIcon() throws InterruptedException {
        Activity main = main().get();
        ToggleButton toggle = main.findViewById(R.id.tg_VoiceTimeSignal);
        // With nothing stored the switch shows on; one tap stores false and broadcasts the key.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(pref.getBoolean("Pref_VoiceTimeSignal", true));
        assertEquals("Pref_VoiceTimeSignal", lastSettingChanged());

        // Tapping the label opens an explanation titled with the setting's name; tapping the icon
        // opens that setting's page.
        assertEquals(app.getString(R.string.txt_Title_VoiceTimeSignal), explain(main, R.id.tv_VoiceTimeSignal));
        Activity opened = open(main, R.id.tv_VoiceTimeSignal_ImageIcon);
        assertTrue(settingsPage(opened) instanceof PrefFragment_Settings_VoiceTimeSignal);
    }

    @Test
    public void toggle_keepsItsValueWhenTheScreenIsRecreated() {
        ActivityController<VoiceTimeSignal> controller = main();
        ((ToggleButton) controller.get().findViewById(R.id.tg_VoiceTimeSignal)).performClick();
        // Recreates the activity as a configuration change would; the new toggle must show the
        // stored false.
        controller.recreate();
        idle();
        assertFalse(((ToggleButton) controller.get().findViewById(R.id.tg_VoiceTimeSignal)).isChecked());
        assertFalse(pref.getBoolean("Pref_VoiceTimeSignal", true));
    }

    // ---- 3. the speak-time tab --------------------------------------------------------------

    @Test
    public void speakTimeTab_buttonSpinnersSwitchesLabelsAndIcons() throws InterruptedException {
        Activity main = main().get();
        page(main, 1);
        main.findViewById(R.id.btn_SpeakNowTime).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked for the tap event.
        assertEquals(EV + "EVENT_SPEAKTIMEPUSHBUTTON_TAP", sent.get(sent.size() - 1).getAction());

        Spinner tail = main.findViewById(R.id.spn_SpeakTime_Tail);
        tail.setSelection(0);
        idle();
        // The spinner stores the numeric value of the chosen entry, the first of the values array,
        // not its position.
        assertEquals(Integer.parseInt(app.getResources().getStringArray(R.array.pref_List_SpeakTimeTail_Values)[0]),
                pref.getInt("Pref_SpeakTime_PushButton_Tail", -1));
        ((Spinner) main.findViewById(R.id.spn_SpeakTime_NoticeMethod)).setSelection(1);
        idle();
        assertEquals(1, pref.getInt("Pref_SpeakTime_PushButton_NoticeMethod", 0));
        // Choosing notice method 1 disables the tail spinner.
        assertFalse(tail.isEnabled());
        assertEquals("Pref_SpeakTime_PushButton_NoticeMethod", lastSettingChanged());

        // The six arrays run in parallel: index i pairs a toggle with its key, label, expected
        // title, icon and settings page class.
        int[] toggles = {R.id.tg_SpeakTimeAtScreenOn, R.id.tg_SpeakTimeByMediaButton, R.id.tg_SpeakTimeByDeviceShake};
        String[] keys = {"Pref_SpeakTimeAtScreenOn", "Pref_SpeakTimeByMediaButton", "Pref_SpeakTimeByDeviceShake"};
        int[] labels = {R.id.tv_SpeakTimeAtScreenOn, R.id.tv_SpeakTimeByMediaButton, R.id.tv_SpeakTimeByDeviceShake};
        int[] titles = {R.string.txt_Title_SpeakTimeAtScreenOn, R.string.txt_Title_SpeakTimeByMediaButton, R.string.txt_Title_SpeakTimeByDeviceShake};
        int[] icons = {R.id.tv_SpeakTimeScreenOn_ImageIcon, R.id.tv_SpeakTimeMediaButton_ImageIcon, R.id.tv_SpeakTimeDeviceShake_ImageIcon};
        Class<?>[] pages = {PrefFragment_Settings_SpeakTimeScreenOn.class, PrefFragment_Settings_SpeakTimeMediaButton.class,
                PrefFragment_Settings_SpeakTimeDeviceShake.class};
        for (int i = 0; i < 3; i++) {
            main.findViewById(toggles[i]).performClick();
            // Each of these toggles starts off, since one tap stores true.
            assertTrue(keys[i], pref.getBoolean(keys[i], false));
            assertEquals(keys[i], lastSettingChanged());
            assertEquals(app.getString(titles[i]), explain(main, labels[i]));
            assertEquals(pages[i], settingsPage(open(main, icons[i])).getClass());
        }
    }

    // ---- 4. the alarm tab -------------------------------------------------------------------

    @Test
    public void alarmTab_opensTheAlarmListAndItsOptions() throws InterruptedException {
        Activity main = main().get();
        // Turns to item 2 first so the alarm tab's views exist and are on screen.
        page(main, 2);
        assertTrue(open(main, R.id.btn_AlarmSettings) instanceof Activity_AlarmList);
        // The image icon opens the settings screen on the alarm options page, while the button
        // opens the alarm list itself.
        assertTrue(settingsPage(open(main, R.id.tv_AlarmSettings_ImageIcon)) instanceof PrefFragment_Settings_AlarmOptions);
        assertEquals(app.getString(R.string.txt_Title_AlarmSettings), explain(main, R.id.tv_AlarmSettings));
    }
}
