/*
 * Runs the settings main screen under Robolectric and checks what its menus and list do: each list
 * row opens the base settings activity on a page number, the save menu writes a file of the shared
 * preferences to external storage, and the load and delete menus act on the first file listed.
 * Saving and loading run on a worker thread, so the tests poll the main looper until the file or
 * the service intents show the result. A load is a sequence: the screen starts the service with
 * trigger 90, waits for a ready broadcast, reads the file, then starts the service with trigger
 * 91.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as the main menu's "settings" item starts it. */
@RunWith(RobolectricTestRunner.class)
public class Activity_Settings_MainTest {
    /**
     * Prefix that makes the app's broadcast action names, such as EVENT_FINISH_WAITSPINNER.
     */
    private static final String EV = "jp.gr.java_conf.matchama.VoiceTimeSignal.";
    /**
     * The same preferences file the app reads and writes, so values committed here are what the
     * screen saves and what a load must overwrite.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VoiceTimeSignal_Pref", 0);
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, already
     * created, started and resumed.
     */
    private final Activity_Settings_Main activity = Robolectric.setupActivity(Activity_Settings_Main.class);

    /**
     * Runs every task posted to the main looper, including results the worker threads post back.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the worker thread's result shows, for at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Idles before each check so a posted result is handled first, and sleeps between checks
        // so the worker thread can progress: 100 passes of 100 ms give the 10 s limit.
        for (int i = 0; i < 100; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /**
     * Presses the positive button of the newest dialog and lets the posted work run.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Menu "save" with the given name typed into its dialog, then OK. */
    private void save(String name) {
        // Menu item 1 opens a dialog whose view is the EditText that takes the file name.
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        ok();
    }

    /** Menu "delete" (2) or "load" (3), first file of the list, then OK in the confirmation. */
    private void pickFirstFile(int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        // Clicking item 0 of the file list opens the confirmation that ok() then accepts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ok();
    }

    /**
     * getNextStartedService takes the intent off the queue, so each call looks at a new one; -1
     * stands for no intent or no trigger extra.
     */
    private int nextServiceTrigger() {
        Intent i = app.getNextStartedService();
        return i == null ? -1 : i.getIntExtra("PARAM_SERVICE_TRIGGER", -1);
    }

    @Test
    public void menuListOpensEveryPageAndEndsTheCallersSpinner() {
        boolean finished = false;
        // All broadcasts are scanned because the finish broadcast need not be the last one sent.
        for (Intent i : app.getBroadcastIntents()) finished |= (EV + "EVENT_FINISH_WAITSPINNER").equals(i.getAction());
        assertTrue(finished);

        ListView list = activity.findViewById(R.id.lv_SettingsMenu);
        List<Integer> pages = new ArrayList<>();
        // Each row is clicked once and the page number of the intent it starts is collected in row
        // order.
        for (int pos = 0; pos < list.getCount(); pos++) {
            list.performItemClick(null, pos, pos);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Activity_Settings_Base.class.getName(), started.getComponent().getClassName());
            pages.add(started.getIntExtra("PARAM_SETTINGSFRAGMENT_NO", 0));
            // The started intent is used to build the base activity, which must then host a
            // fragment in the content view.
            Activity_Settings_Base base = Robolectric.buildActivity(Activity_Settings_Base.class, started).setup().get();
            idle();
            assertNotNull(base.getSupportFragmentManager().findFragmentById(android.R.id.content));
        }
        // The page numbers are expected in this exact order for the rows as listed.
        assertEquals(List.of(1, 2, 4, 5, 6, 8, 9), pages);
    }

    @Test
    public void blankOrWrongFileNameShowsItsMessageAndSavesNothing() {
        // Only spaces count as a blank name, and a slash as a wrong one; each shows its own toast.
        save("   ");
        assertEquals(activity.getString(R.string.msg_Option_Dialog_Save_Filename_Blank), ShadowToast.getTextOfLatestToast());
        save("a/b");
        assertEquals(activity.getString(R.string.msg_Option_Dialog_Save_Filename_Wrong), ShadowToast.getTextOfLatestToast());
        // Neither rejected save may even create the app's folder on external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "VoiceTimeSignal").exists());
    }

    @Test
    public void savedSettingsLoadBackThenTheFileIsDeleted() throws Exception {
        // commit() writes synchronously, so the save already sees these three values.
        prefs.edit().putInt("Pref_TimeFormat", 24).putInt("Pref_SpeakTime_Mb_ButtonCode", 104)
                .putBoolean("Pref_SnoozeByBackkey", false).commit();
        File file = new File(Environment.getExternalStorageDirectory(), "VoiceTimeSignal/mine.vts");
        String end = activity.getString(R.string.txt_Appsettingsfile_Endoffile);
        save("mine");
        // The end-of-file text is waited for as well, since the file can exist before the worker
        // thread has written all of it.
        waitFor(() -> file.exists() && text(file).contains(end));
        // Newlines on both sides make the check match a whole key=value line, not a longer number
        // such as 240.
        assertTrue(text(file).contains("\nPref_TimeFormat=24\n"));

        // The preferences get different values so that only a load can bring back the saved ones;
        // Pref_VoiceTimeSignal is false here and must be true after the load.
        prefs.edit().clear().putInt("Pref_TimeFormat", 12).putBoolean("Pref_VoiceTimeSignal", false).commit();
        load();
        assertEquals(24, prefs.getInt("Pref_TimeFormat", 12));
        assertEquals(104, prefs.getInt("Pref_SpeakTime_Mb_ButtonCode", 106));
        assertFalse(prefs.getBoolean("Pref_SnoozeByBackkey", true));
        assertTrue(prefs.getBoolean("Pref_VoiceTimeSignal", false));
        // clear() removed this key, so the load has to write it.
        assertTrue(prefs.contains("Pref_product_versioncode"));

        // Menu 2 deletes the first listed file, which is mine.vts as the only file saved.
        pickFirstFile(2);
        waitFor(() -> !file.exists());
    }

    @Test
    public void aLineWithNoPlainNumberIsSkipped_andAnEmptyFileKeepsTheSettings() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "VoiceTimeSignal/hand.vts");
        file.getParentFile().mkdirs();
        // The space after the first equals sign makes " 24" no plain number, so only the second
        // line should be applied.
        Files.write(file.toPath(), "Pref_TimeFormat= 24\nPref_SpeakTime_Mb_ButtonCode=104\n".getBytes());
        load();
        assertEquals(104, prefs.getInt("Pref_SpeakTime_Mb_ButtonCode", 106));

        prefs.edit().putInt("Pref_TimeFormat", 24).commit();
        // An empty file has no lines, so the load must leave Pref_TimeFormat at 24.
        Files.write(file.toPath(), new byte[0]);
        load();
        assertEquals(24, prefs.getInt("Pref_TimeFormat", 12));
    }

    /** Menu "load" of the first file, answered as the main screen answers the service's stop. */
    private void load() throws InterruptedException {
        pickFirstFile(3);
        // The load stops the service's functions first (trigger 90) and waits for the main
        // screen's answer before it reads the file; trigger 91 then restarts them.
        waitFor(() -> nextServiceTrigger() == 90);
        // The test sends the ready broadcast itself between the two waits, limited to the app's
        // package.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(EV + "EVENT_READY_TO_LOAD_APPSETTINGFILE").setPackage(activity.getPackageName()));
        waitFor(() -> nextServiceTrigger() == 91);
    }

    private static String text(File file) {
        // An unreadable file reads as "" so the waitFor conditions keep polling instead of
        // throwing.
        try { return new String(Files.readAllBytes(file.toPath())); } catch (java.io.IOException e) { return ""; }
    }
}
