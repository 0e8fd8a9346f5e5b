/*
 * Receives media-button broadcasts and passes on the key code of each key-down event to the rest
 * of the app as an in-package EVENT_MEDIA_BUTTON_PUSHED broadcast. Any other action, a missing
 * extras bundle, a missing key event, or any action other than key-down is ignored.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String strIntentAction = intent.getAction();
        // リモートコントロールイベント受信の場合
        if (Intent.ACTION_MEDIA_BUTTON.equals(strIntentAction)) {

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            KeyEvent event = VoiceTimeSignalLib.GetKeyEvent(intent, Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            } else if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            // イベントデータを読み込む
            int keycode = event.getKeyCode();

            // アプリ内にリモートコントロールイベント通知を送信
            Intent rc_intent = new Intent();
            // Delivery is limited to this app's own receivers. The key code travels as an int
            // extra.
            rc_intent.setPackage(context.getPackageName());
            rc_intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_MEDIA_BUTTON_PUSHED");
            rc_intent.putExtra("PARAM_MEDIA_BUTTON_CODE", keycode);
            context.sendBroadcast(rc_intent);

        }
    }
}
