/*
 * Handles an alarm broadcast whose extras carry "notification" text and an optional "promotion"
 * URL. When the URL is present, it posts a notification whose tap opens About with that URL as the
 * "message" extra. In both branches it ends by calling Utilities.register with the same context.
 */
package com.prisator.halloweenfireflieshdlwp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String notificationText = intent.getExtras().getString("notification");
		String promotion_url = intent.getExtras().getString("promotion");

		if (promotion_url != null) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification mNotification = null;
			Intent notificationIntent = new Intent(context, About.class);
			notificationIntent.putExtra("message", promotion_url);
			// CLEAR_TOP clears anything above an existing About, and SINGLE_TOP reuses that
			// instance instead of creating another.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT lets a later alarm overwrite the extras of
			// the pending intent, so a tap opens the newest URL.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Before Honeycomb the legacy constructor and setLatestEventInfo are used, since
			// Notification.Builder is not available there.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				mNotification = new Notification(R.drawable.launcher, context.getResources().getString(R.string.appName), System.currentTimeMillis());
				mNotification.setLatestEventInfo(context, context.getResources().getString(R.string.appName), notificationText, contentIntent);
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // Clear notification when selected
			}
			else {
				Notification.Builder builder = new Notification.Builder(context);
				builder.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.launcher)
					.setTicker(notificationText)
					.setContentText(notificationText)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
				    .setContentTitle(context.getResources().getString(R.string.appName));
				mNotification = builder.build();
			}
			
			// The fixed id 0 makes each new promotion replace the previous notification rather
			// than add another.
			mNotificationManager.notify(0, mNotification);

			Utilities.register(context);
		}
	 	else
	 		Utilities.register(context);
	}
}
