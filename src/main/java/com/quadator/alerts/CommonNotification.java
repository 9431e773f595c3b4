package com.quadator.alerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quadator.R;
import com.quadator.activities.BaseActivity;
import com.quadator.activities.MainMenuActivity;

/**
 * Posts a push message as a notification that opens the main menu when tapped.
 */
public class CommonNotification {
	/**
	 * The type is the notification's id, so a newer message of the same type replaces the older
	 * one. A null extra_param leaves the notification without sub text.
	 */
	public static void notify(Context context, int type, String title, String message, String extra_param) {
		Intent main_menu = new Intent(context, MainMenuActivity.class);
		PendingIntent on_tap = PendingIntent.getActivity(context, type, main_menu,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(message)
				.setSubText(extra_param)
				.setSound(BaseActivity.getRingtoneSelected(context))
				.setContentIntent(on_tap)
				.setAutoCancel(true);
		if (BaseActivity.isNotificationVibrateRequired(context)) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(type, builder.build());
	}
}
