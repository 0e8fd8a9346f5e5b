/*
 * Runs the nested Launch test through JUnitCore so that Robolectric's runner, not a device, hosts
 * the app. Launch plays each step a user and the system would play, in the order the splash needs
 * them: it grants a requested permission, allows the overlay, switches off battery optimisation,
 * and then follows the intents the splash and the main screen start. The main looper is idled
 * after each step so that work the app posted is run before the next check. The started activities
 * and services are read from the application's shadow queues, and each entry can be taken only
 * once.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start command (README, "Start"): runs the launcher activity under Robolectric as the host,
 * answers what the splash asks as a user would, starts what the app starts, then prints the texts
 * of the screen it reaches and writes a PNG of it to target/start.png. It does no job itself.
 */
public class StartApp {

    /**
     * The exit code is 0 only when the run had no failures; each failure's stack trace goes to
     * stderr first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Robolectric's threads outlive the run and would keep exec:java waiting.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics makes drawing the decor view onto a Bitmap render real pixels, which the PNG
     * at the end depends on.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        /**
         * The Robolectric application of this run; its shadow records the permissions granted and
         * the activities and services started.
         */
        private final Application app = RuntimeEnvironment.getApplication();

        @Test
        public void start() throws Exception {
            // The launch intent is built from the manifest's launcher entry; if the package had
            // none, this is null and the next line throws, failing the run.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("launcher: " + launcher.getComponent().getShortClassName());
            // setup() takes the splash through create, start, resume and visible, so any
            // permission request or dialog it makes on the way is already recorded; the idle after
            // it runs what it posted.
            Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class, launcher).setup().get();
            ShadowActivity host = shadowOf(splash);
            idle();

            // null when the splash asked for no permission, and then this step is skipped.
            ShadowActivity.PermissionsRequest asked = host.getLastRequestedPermission();
            if (asked != null) {
                System.out.println("the splash asks for " + Arrays.toString(asked.requestedPermissions) + ": granted");
                // The shadow grants the permissions first, so that a later permission check by the
                // splash sees them granted, and then the result callback is delivered as the
                // system would deliver it.
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // One result per requested permission, each PERMISSION_GRANTED, in the same order
                // as the request.
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                idle();
            }
            AlertDialog dialog = showing();
            // The two dialogs are told apart by the battery button: a showing dialog without
            // btn_show_batteryoption is taken as the overlay question.
            if (dialog != null && dialog.findViewById(R.id.btn_show_batteryoption) == null) {
                System.out.println("the splash asks for the overlay: allowed");
                // The overlay permission is set before the click, so the splash finds it allowed
                // when it checks again after the settings screen returns.
                ShadowSettings.setCanDrawOverlays(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                answer(host);
                // The dialog is looked up again, because answering the overlay can lead the splash
                // to show the battery dialog next.
                dialog = showing();
            }
            if (dialog != null && dialog.findViewById(R.id.btn_show_batteryoption) != null) {
                System.out.println("the splash asks for the battery setting: not optimised");
                // The power manager's shadow reports the app as ignoring battery optimisations
                // before the button opens the setting, matching what the user would have chosen
                // there.
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                dialog.findViewById(R.id.btn_show_batteryoption).performClick();
                answer(host);
            }
            // Unlike idle(), this advances the main looper's clock by 50 ms, so tasks the splash
            // posted with a delay up to that long also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component are skipped; if the queue runs out, next is null and the
            // print below throws.
            while (next != null && next.getComponent() == null)     // the system's screens answered above
                next = shadowOf(app).getNextStartedActivity();
            System.out.println("the splash starts " + next.getComponent().getShortClassName() + (splash.isFinishing() ? " and finishes" : ""));
            // The main screen is built with the splash's own intent, so it receives whatever
            // extras the splash put there.
            Activity main = Robolectric.buildActivity(VoiceTimeSignal.class, next).setup().get();
            Intent service = shadowOf(app).getNextStartedService();
            System.out.println("the main screen starts " + service.getComponent().getShortClassName());
            // The service gets the main screen's intent, flags 0 and start id 1, as the first
            // start the system would hand it.
            Robolectric.buildService(VoiceTimeSignalService.class, service).create().startCommand(0, 1);
            idle();

            View decor = main.getWindow().getDecorView();
            System.out.println("screen " + main.getClass().getSimpleName() + ":");
            // The texts are printed before drawing, from the same decor view the picture is taken
            // of.
            print(decor);
            // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws for a
            // width or height of 0, so this needs the layout made by setup().
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png.getPath());
        }

        private static void idle() {
            // Runs every task due now on the main looper without moving its clock.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The settings screen that the splash opened returns to it. */
        private static void answer(ShadowActivity host) {
            idle();
            // The first idle lets the pending start for a result be recorded; receiveResult then
            // returns RESULT_OK with no data for that intent's request code, and the second idle
            // runs what the splash does in response. If nothing was started for a result, the
            // intent lookup fails here.
            host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            idle();
        }

        private static AlertDialog showing() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // null both when the latest dialog has been dismissed and when it is not an androidx
            // AlertDialog, so the callers skip their step in either case.
            return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
        }

        private static void print(View view) {
            // A view that is not shown or has no visible area on screen is skipped together with
            // everything inside it.
            if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
                return;
            // Buttons are TextViews too, so their labels are printed along with plain texts,
            // indented two spaces in depth-first order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i));
        }
    }
}
