/*
 * Static one-line helpers that each build a platform object or call one platform method on the
 * instance passed in. Callers in the app reach those APIs through this single class. The overloads
 * share the name m and are told apart only by their parameter types.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.os.VibrationAttributes;

import java.util.concurrent.Executor;

public final class PermissionsLib$$ExternalSyntheticApiModelOutline0 {
    public static final /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
    public static final /* synthetic */ ComponentName m(VoiceTimeSignal voiceTimeSignal, Intent intent) {
        // Returns the ComponentName that startForegroundService reports for the started service.
        return voiceTimeSignal.startForegroundService(intent);
    }
    public static /* synthetic */ AudioFocusRequest.Builder m(int i) { return new AudioFocusRequest.Builder(i); }
    public static /* synthetic */ VibrationAttributes.Builder m() { return new VibrationAttributes.Builder(); }
    /**
     * Returns the executor that runs tasks on the activity's main thread.
     */
    public static /* synthetic */ Executor m(Activity_AlarmWakeUp activity_AlarmWakeUp) { return activity_AlarmWakeUp.getMainExecutor(); }
    public static /* synthetic */ Executor m(VoiceTimeSignalService voiceTimeSignalService) { return voiceTimeSignalService.getMainExecutor(); }
    public static /* synthetic */ void m_2() {}
    /**
     * setShowWhenLocked and setTurnScreenOn take the same parameter types, so the second call
     * needs the separate name m$1.
     */
    public static /* synthetic */ void m(Activity_AlarmWakeUp activity_AlarmWakeUp, boolean z) { activity_AlarmWakeUp.setShowWhenLocked(z); }
    public static /* synthetic */ void m(Activity_Dummy_ScreenOn activity_Dummy_ScreenOn, boolean z) { activity_Dummy_ScreenOn.setTurnScreenOn(z); }
    public static /* synthetic */ void m(VoiceTimeSignalService voiceTimeSignalService, int i) { voiceTimeSignalService.stopForeground(i); }
    /**
     * Passes the notification id, the notification and the foreground service type through
     * unchanged.
     */
    public static /* synthetic */ void m(VoiceTimeSignalService voiceTimeSignalService, int i, Notification notification, int i2) { voiceTimeSignalService.startForeground(i, notification, i2); }
    public static /* synthetic */ void m$1(Activity_AlarmWakeUp activity_AlarmWakeUp, boolean z) { activity_AlarmWakeUp.setTurnScreenOn(z); }
}
