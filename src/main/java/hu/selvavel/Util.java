/*
 * Static helpers to check connectivity and to post a notification. On Android 8 and up,
 * showNotification first creates the "updater" channel, named with the notification's title,
 * because builders there need a channel id.
 */
package hu.selvavel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class Util {
	static final String CHANNEL_ID = "updater";

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no active network, which counts as offline.
		return info != null && info.isConnected();
	}

	public static void showNotification(Context context, int id, String title, String text) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_upload_done)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true);
		// Posting again with an id already shown replaces that notification.
		nm.notify(id, builder.build());
	}
}
