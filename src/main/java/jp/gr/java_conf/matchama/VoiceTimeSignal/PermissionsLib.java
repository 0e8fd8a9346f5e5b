/*
 * Static checks for the runtime permissions and the overlay setting the app needs. Each check
 * returns true when its requirement is met or does not apply to the running Android version.
 * CheckAllNecessaryPermissions chains the checks in a fixed order and returns false at the first
 * failure. It therefore reports whether anything is missing, but not which one.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class PermissionsLib {
    /*********************************************************************************
     * 必要な実行許可等を確認
     * @param context コンテキスト
     * @return true : 全てOK, false : いずれかNG
     */
    static boolean CheckAllNecessaryPermissions(Context context){

        // Notifications are checked first, and each later check runs only if every earlier one
        // passed.
        if( !IsGrantPermisson_PostNotifications(context) ) {

            return false;
        }

        if( !IsGrantPermisson_WriteExternalStorage(context ) ) {

            return false;
        }

        if( !IsGrantPermisson_ReadPhoneState(context ) ) {

            return false;
        }

        if( !CheckOverlayPermission(context ) ) {

            return false;
        }
        return true;
    }

    /*********************************************************************************
     * SYSTEM_ALERT_WINDOW権限を持っているかチェック
     * API Level 23 (Android 6.0) 以上は Manifestに加えて「ユーザーの許可」が必要
     * @param context コンテキスト
     * @return true : 許可済み, false : 未許可
     */
    static boolean CheckOverlayPermission( Context context ) {

        // API Level 23 以上
        if( Build.VERSION.SDK_INT >= 23 ) {
            // Overlay drawing is a user-toggled setting rather than a runtime permission, so it is
            // read through Settings instead of checkSelfPermission.
            return Settings.canDrawOverlays( context );
        }
        else {
            return true;
        }
    }

    /************************************************
     * POST_NOTIFICATIONS 権限があるかをチェック
     * @param context コンテキスト
     * @return true : 許可されている
     */
    public static boolean IsGrantPermisson_PostNotifications( Context context ) {
        // Below API 33 the notification permission is not a runtime permission, so it counts as
        // granted.
        if( Build.VERSION.SDK_INT < 33 ) {
            return true;
        }

        // 通知権限が無い場合は即時返し
        if( ContextCompat.checkSelfPermission( context, Manifest.permission.POST_NOTIFICATIONS )
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /************************************************
     * WRITE_EXTERNAL_STORAGE 権限があるかをチェック
     * @param context コンテキスト
     * @return true : 許可されている
     */
    public static boolean IsGrantPermisson_WriteExternalStorage( Context context ) {
        // Android13 では非サポート
        if( Build.VERSION.SDK_INT >= 33 ) {
            // Treated as granted, so CheckAllNecessaryPermissions does not stop here on API 33 and
            // later.
            return true;
        }

        return ContextCompat.checkSelfPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                == PackageManager.PERMISSION_GRANTED;
    }

    /************************************************
     * READ_PHONE_STATE 権限があるかをチェック
     * @param context コンテキスト
     * @return true : 許可されている
     */
    public static boolean IsGrantPermisson_ReadPhoneState( Context context ) {
        // This check has no version gate, so the permission must be granted on every API level for
        // CheckAllNecessaryPermissions to pass.
        return ContextCompat.checkSelfPermission( context, Manifest.permission.READ_PHONE_STATE )
                == PackageManager.PERMISSION_GRANTED;

    }
}
