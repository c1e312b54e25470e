package com.prisator.halloweenfireflieshdlwp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connection check for About, and the promotion registration that schedules the next
 * AlarmReceiver broadcast.
 */
public class Utilities {
	/** Time from one registration to the next alarm. */
	public static final long REGISTER_INTERVAL = AlarmManager.INTERVAL_DAY;

	public static boolean isInternetConnection(Context context) {
		// getActiveNetworkInfo gives null when there is no network at all. A network that is still
		// connecting also counts as offline.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Asks the promotion server (the promotionServer preference, else the string resource) for the
	 * current promotion, a notification line then a URL line, off the calling thread, and replaces
	 * the pending alarm with one that carries it; offline or without a promotion the alarm carries
	 * none.
	 */
	public static void register(final Context context) {
		// The request runs off the caller's thread because Android refuses network access on the
		// main thread. register returns before the alarm is set, so callers must wait for it.
		new Thread(new Runnable() {
			public void run() {
				Intent intent = new Intent(context, AlarmReceiver.class);
				String notification = null;
				String promotion = null;
				if (isInternetConnection(context)) {
					String server = PreferenceManager.getDefaultSharedPreferences(context)
							.getString("promotionServer", context.getString(R.string.promotionServer));
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
						// Each limit is ten seconds. On a timeout, an IOException leaves both
						// lines null, and the alarm is still set without a promotion.
						connection.setConnectTimeout(10000);
						connection.setReadTimeout(10000);
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
						// A one-line reply leaves promotion null. An empty reply leaves both null.
						notification = reader.readLine();
						promotion = reader.readLine();
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The notification extra is always put, even as null.
				intent.putExtra("notification", notification);
				// An empty URL line counts as no promotion.
				if (promotion != null && promotion.length() > 0) {
					intent.putExtra("promotion", promotion);
				}
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// The same component, request code 0 and FLAG_UPDATE_CURRENT yield the same
				// PendingIntent with fresh extras. So this replaces the pending alarm, and at most
				// one is ever pending. Registering now fires one day later.
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REGISTER_INTERVAL,
						PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}).start();
	}
}
