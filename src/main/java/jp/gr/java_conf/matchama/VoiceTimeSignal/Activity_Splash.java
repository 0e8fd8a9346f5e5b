/*
 * Makes the app's runtime permissions and battery-optimization choice pass a series of checks
 * before the main VoiceTimeSignal activity opens. On API 23 and later, onCreate checks
 * notification, storage and phone-state permissions and requests any missing ones in a single
 * call. onRequestPermissionsResult then maps each result back through mRequestCodeList. When all
 * three are held, the overlay permission is checked, and if it is absent, a settings screen is
 * opened whose result comes back in PermissionCheckProcess. A refusal at any step ends in a
 * non-cancelable dialog whose OK finishes this activity. Success goes through StartMainActivity,
 * which may first show the doze dialog, and then ActualStartMainActivity, which opens the main
 * screen after a short delay.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Activity_Splash extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and reused by the dialogs and launcher callbacks, which run
     * later outside onCreate.
     */
    private Context mContext = null;

    /**
     * Cached grant state. The three runtime flags are combined with AND in
     * onRequestPermissionsResult and PermissionCheckProcess, so the main screen can open only once
     * all of them, plus the overlay flag, are true.
     */
    private boolean mbGrantPermission_PostNotifications = false;
    private boolean mbGrantPermission_Storage = false;
    private boolean mbGrantPermission_Phone = false;
    private boolean mbGrantPermission_SysOverlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_splash);
        mContext = this;

        // Below API 23, permissions are granted at install time, so no runtime checks are needed
        // and startup continues directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ここからパーミッションチェック処理
            CheckSelfPermissions(mContext);
        } else {
            StartMainActivity();
        }
    }

    /**
     * Builds the list of missing runtime permissions and, in parallel, a list of numeric tags in
     * the same order, so results can later be matched by position. Only when nothing is missing
     * does it move on to the overlay check.
     */
    private void CheckSelfPermissions(Context context) {
        ArrayList<String> aryPermissions = new ArrayList<>();
        aryPermissions.clear();
        // Cleared so its positions line up with the new aryPermissions list; stale tags from an
        // earlier pass would shift every mapping.
        mRequestCodeList.clear();

        mbGrantPermission_PostNotifications = PermissionsLib.IsGrantPermisson_PostNotifications(context);
        if (!mbGrantPermission_PostNotifications) {
            aryPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            mRequestCodeList.add(1006);
        }

        mbGrantPermission_Storage = PermissionsLib.IsGrantPermisson_WriteExternalStorage(context);
        if (!mbGrantPermission_Storage) {
            aryPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            mRequestCodeList.add(1002);
        }

        mbGrantPermission_Phone = PermissionsLib.IsGrantPermisson_ReadPhoneState(context);
        if (!mbGrantPermission_Phone) {
            aryPermissions.add(Manifest.permission.READ_PHONE_STATE);
            mRequestCodeList.add(1003);
        }

        // Missing permissions are requested together under request code 1000. The overlay check is
        // deferred until the result callback confirms all of them.
        if (aryPermissions.isEmpty() == false) {
            requestLocationPermission(context, aryPermissions, 1000);
        } else {
            mbGrantPermission_SysOverlay = PermissionsLib.CheckOverlayPermission(context);
            if (!mbGrantPermission_SysOverlay) {
                requestOverlayPermission();
            } else {
                StartMainActivity();
            }
        }
    }

    private void requestLocationPermission(Context context, ArrayList<String> permissions, int requestCode) {

        String[] permissions2 = permissions.toArray(new String[permissions.size()]);
        // The call returns at once; the user's answers arrive later in onRequestPermissionsResult
        // under the given request code.
        ActivityCompat.requestPermissions(this, permissions2, requestCode);        // callback -> onRequestPermissionsResult()
    }

    /**
     * Shows a non-cancelable explanation dialog whose only button opens this package's
     * overlay-permission settings through a chooser. The result returns through
     * LauncherPermissionRequestOverlayWindowActivity to PermissionCheckProcess.
     */
    private void requestOverlayPermission() {
        String message = getString(R.string.txt_GrantOverlayPermission_Message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.txt_GrantOverlayPermission_Title));
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Without a cancel option, the only way out is to go to the settings screen, so the flow
        // cannot stall with no next step.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intentOverlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                Intent overlay_chooser = Intent.createChooser(intentOverlay, "");
                LauncherPermissionRequestOverlayWindowActivity.launch(overlay_chooser);
            }
        });

        AlertDialog alertDlg = builder.create();
        alertDlg.show();
    }

    /**
     * Holds one tag per permission actually requested, in request order. The grantResults array is
     * read by the same index to find which flag each result belongs to.
     */
    private ArrayList<Integer> mRequestCodeList = new ArrayList<>();

    /**
     * Walks the grant results for request code 1000 and updates the matching flag for each one,
     * collecting an explanation line for each denial. It then goes on to the overlay step when
     * every runtime flag is true, or shows a dialog that finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String message = "";
        ArrayList<String> aryTextContent = new ArrayList<>();
        aryTextContent.clear();

        // An empty grantResults array skips all handling, so no dialog is shown and nothing is
        // started.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 1000:        // パーミッション要求した識別コードをチェック

                    int no = 0;
                    // Example: if notifications were already granted, mRequestCodeList is [1002,
                    // 1003]. A result of [granted, denied] then sets the storage flag to true,
                    // sets the phone flag to false, and adds the phone explanation.
                    for (int grantResult : grantResults) {
                        // Guards against more results than recorded tags, so get() never goes past
                        // the end of the list.
                        if (no >= mRequestCodeList.size())
                            break;

                        int nPermitRequestCode = mRequestCodeList.get(no);
                        switch (nPermitRequestCode) {
                            case 1006:
                                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                    mbGrantPermission_PostNotifications = true;
                                } else {
                                    mbGrantPermission_PostNotifications = false;
                                    aryTextContent.add(getString(R.string.msg_PermissionExplain_PostNotifications));
                                }
                                break;
                            case 1002:
                                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                    mbGrantPermission_Storage = true;
                                } else {
                                    mbGrantPermission_Storage = false;
                                    aryTextContent.add(getString(R.string.msg_PermissionExplain_Storage));
                                }
                                break;
                            case 1003:
                                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                    mbGrantPermission_Phone = true;
                                } else {
                                    mbGrantPermission_Phone = false;
                                    aryTextContent.add(getString(R.string.msg_PermissionExplain_Phone));
                                }
                                break;
                        }

                        no++;
                    }

                    // Flags for permissions that were already granted were set to true in
                    // CheckSelfPermissions and are not touched here, so they still count toward
                    // success.
                    boolean bSuccess = mbGrantPermission_Storage && mbGrantPermission_Phone && mbGrantPermission_PostNotifications;
                    if (bSuccess) {
                        mbGrantPermission_SysOverlay = PermissionsLib.CheckOverlayPermission(mContext);
                        if (!mbGrantPermission_SysOverlay)
                            requestOverlayPermission();
                        else {
                            StartMainActivity();
                        }

                    } else {
                        // The general "missing permissions" line is added last. For the example
                        // above, the message is the phone explanation, a newline, then this line,
                        // each followed by a newline.
                        aryTextContent.add(getString(R.string.msg_DoesnotHave_Permissions));
                        for (no = 0; no < aryTextContent.size(); no++) {
                            String strMessageTmp = aryTextContent.get(no);
                            message += strMessageTmp + "\n";
                        }

                        // とりあえずアプリを終了させる
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.txt_PermissionAlertDialog_Title));
                        builder.setMessage(message);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        AlertDialog alertDlg = builder.create();
                        alertDlg.show();
                    }

                    break;
            }
        }

        // Passed on to the superclass so fragments or other handlers also see the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Below API 23, the main screen opens directly. Otherwise it opens here only when
     * RequestIgnoreBatteryOptimization returns false; when it returns true, the dialog it showed
     * is responsible for starting the main screen later.
     */
    private void StartMainActivity() {
        // ここでアプリ最適化回避対応ダイアログを表示する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !RequestIgnoreBatteryOptimization(mContext))
            ActualStartMainActivity();
    }

    /**
     * Registered as a field initializer so it exists before the activity reaches the started
     * state, which registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> LauncherPermissionRequestOverlayWindowActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // The result code and data are passed along, but PermissionCheckProcess
                    // decides only by checking the overlay permission again.
                    PermissionCheckProcess(1005, result.getResultCode(), data);
                }
            });

    /**
     * Handles the return from overlay settings. If the overlay permission is now held and all
     * runtime flags are true, it starts the main flow; any other outcome shows a non-cancelable
     * dialog whose OK finishes the activity.
     */
    private void PermissionCheckProcess(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1005:
                mbGrantPermission_SysOverlay = PermissionsLib.CheckOverlayPermission(mContext);
                if (mbGrantPermission_SysOverlay) {
                    if (mbGrantPermission_Storage && mbGrantPermission_Phone && mbGrantPermission_PostNotifications) {
                        StartMainActivity();
                    } else {
                        String message = getString(R.string.msg_DoesnotHave_Permissions);

                        // とりあえずアプリを終了させる
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(getString(R.string.txt_PermissionAlertDialog_Title));
                        builder.setMessage(message);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        AlertDialog alertDlg = builder.create();
                        alertDlg.show();
                    }
                } else {
                    String message;
                    // Exactly API 26 gets the restart-app message; every other level gets the
                    // overlay explanation followed by the missing-permissions line.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
                        message = getString(R.string.msg_PermissionExplain_RestartApp);
                    else {
                        message = getString(R.string.msg_PermissionExplain_SysOverlay) + "\n" + getString(R.string.msg_DoesnotHave_Permissions);
                    }

                    // とりあえずアプリを終了させる
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getString(R.string.txt_PermissionAlertDialog_Title));
                    builder.setMessage(message);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    AlertDialog alertDlg = builder.create();
                    alertDlg.show();
                }

                break;
        }
    }

    /**
     * Returns true only when it has shown the doze dialog, which happens when the library reports
     * status 1. Status 0, or any other value, returns false, so the caller starts the main screen
     * itself.
     */
    private boolean RequestIgnoreBatteryOptimization(Context context) {
        boolean ret = false;

        int nStatus = VoiceTimeSignalLib.CheckIfIgnoringBatteryOptimizations(context);
        if (nStatus == 0)
            return ret;

        boolean bIgnoringBatteryOptimizations = (nStatus == 1);
        if (bIgnoringBatteryOptimizations) {
            // 最適化を無視していない場合
            // ダイアログを表示してアプリを判断させる
            ShowIgnoreDozeModeAppDialog();
            ret = true;
        }
        return ret;
    }

    /**
     * Builds a non-cancelable dialog from a custom layout. Its positive button continues to the
     * main screen as things stand, and an in-layout button opens the battery-optimization
     * settings. The main screen is started from this dialog or from the settings launcher's
     * callback.
     */
    private void ShowIgnoreDozeModeAppDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View view = inflater.inflate(R.layout.layout_ignoredozemodeappdialog, (ViewGroup) findViewById(R.id.ignoredozemodeappdialog));
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(view);
            dialog.setCancelable(false);

            // "推奨されない状態"
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setPositiveButton(R.string.txt_RunInNonRecommendedState, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ActualStartMainActivity();
                }
            });

            // "電池の最適化設定を開く"
            Button btnShowBatteryOption = (Button) view.findViewById(R.id.btn_show_batteryoption);
            // The settings button is wired up only if the inflated layout contains it; otherwise
            // the positive button is the only way forward.
            if (btnShowBatteryOption != null) {
                btnShowBatteryOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            Intent intent_chooser = Intent.createChooser(intent, "");
                            LauncherShowBatteryOptimizationActivity.launch(intent_chooser);
                        } catch (Exception ex) {
                            Resources res = getResources();
                            String text = res.getString(R.string.msg_CannotOpenBatteryOptimizationSettings);
                            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            AlertDialog alert = dialog.create();
            alert.show();

            // getButton is called after show(), because the dialog's buttons are available only
            // once it has been shown.
            int nColor = ContextCompat.getColor(mContext, R.color.colorNotSelectedTextColor);
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(nColor);
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        }
    }

    /**
     * On return from battery settings, the status is checked again. Only status 0 starts the main
     * screen here; otherwise nothing happens, and the doze dialog, which the settings button does
     * not dismiss, stays available.
     */
    ActivityResultLauncher<Intent> LauncherShowBatteryOptimizationActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    int nStatus = VoiceTimeSignalLib.CheckIfIgnoringBatteryOptimizations(mContext);
                    if (nStatus == 0) {
                        ActualStartMainActivity();
                    }
                }
            });

    /**
     * Posts the launch to the main looper 50 ms later instead of starting it immediately, so the
     * current dialog or callback finishes first.
     */
    private void ActualStartMainActivity() {
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new splashHandler(), 50);
    }

    /**
     * Opens the main VoiceTimeSignal activity and finishes this one, so pressing Back does not
     * return to this screen.
     */
    class splashHandler implements Runnable {

        public void run() {
            Intent intent = new Intent(getApplication(), VoiceTimeSignal.class);
            startActivity(intent);
            finish();
        }
    }
}
