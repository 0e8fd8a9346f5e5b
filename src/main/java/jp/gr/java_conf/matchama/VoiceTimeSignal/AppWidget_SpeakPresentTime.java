/*
 * Home-screen widget that, on each widget update broadcast, starts VoiceTimeSignalService with a
 * trigger value of 6 and widget type 0, then rebuilds the widget views. The service is started
 * through a PendingIntent on Android 12 and later, as a foreground service on API 26 and later,
 * and with startService on older versions. Each rebuilt widget gets a click PendingIntent that
 * broadcasts EVENT_SPEAKTIMEWIDGET_TAP to this package.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class AppWidget_SpeakPresentTime extends AppWidgetProvider {
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only widget-update broadcasts start the service. Every broadcast, including this one, is
		// still passed to super.onReceive, which dispatches it to onUpdate and the other
		// callbacks.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			// 時報出力処理。
			Intent task_intent = new Intent(context, VoiceTimeSignalService.class);
			task_intent.putExtra("PARAM_SERVICE_TRIGGER", 6);
			task_intent.putExtra("PARAM_APPWIDGET_TYPE", 0); // 0：今の時刻読み上げ

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android12以降はPendingIntent経由でサービスを起動する
				// The request code comes from the shared library, keyed on the event name, so this
				// PendingIntent does not collide with the app's other PendingIntents.
				int nRequestCode	 = VoiceTimeSignalLib.makePendingIntentRequestCode(context, Events.EVENT_HEADER + "EVENT_SERVICE_START_FROM_APPWIDGET", 0);
				PendingIntent pendingIntent	 = PendingIntent.getService(context, nRequestCode, task_intent, PendingIntent.FLAG_MUTABLE);
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(task_intent);
				} else {
					context.startService(task_intent);
				}
			}
		}

		super.onReceive(context, intent);
	}

	/**
	 * Each widget instance gets a fresh RemoteViews with the click handler attached, so handlers
	 * are restored whenever the system requests an update.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void updateAppWidget(Context context,
								AppWidgetManager appWidgetManager,
								int appWidgetId
	) {
		RemoteViews appWidgetViews	 = new RemoteViews(context.getPackageName(), R.layout.layout_appwidgetspeakpresenttime);
		RegisterAppWidgetClickPendingIntent(context, appWidgetViews);

		appWidgetManager.updateAppWidget(appWidgetId, appWidgetViews);
	}

	/**
	 * Request code 0 with a fixed action means every widget instance shares one broadcast
	 * PendingIntent. A tap sends only the action, with no widget id.
	 */
	public static void RegisterAppWidgetClickPendingIntent(Context context, RemoteViews appWidgetViews) {
		final Intent					intent = new Intent(Events.EVENT_HEADER + "EVENT_SPEAKTIMEWIDGET_TAP");
		intent.setPackage(context.getPackageName());

		// Widget押下時処理（即時時報出力依頼）
		final PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
		// Widgetタップ時処理の設定。
		appWidgetViews.setOnClickPendingIntent(R.id.ib_SpeakTimeWidget, pending_intent);
	}
}
