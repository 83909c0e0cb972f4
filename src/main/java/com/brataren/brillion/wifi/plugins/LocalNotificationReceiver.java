/*
 * Turns a fired alarm into alerts the user can see. onReceive builds an auto-cancelling
 * notification whose text is the intent's "message" extra, with vibration, the default
 * notification sound and a tap action that opens rangeActivity, then shows a toast. Exceptions
 * thrown in these steps are caught and dropped.
 */
package com.brataren.brillion.wifi.plugins;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.brataren.brillion.wifi.R;
import com.brataren.brillion.wifi.rangeActivity;

public class LocalNotificationReceiver extends BroadcastReceiver {

	private static final String TAG_LOG = "[PGP] LocalNotificationReceiver";

	private static final String APP_TITLE = "GE Brillion";

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(APP_TITLE)
					.setContentText(intent.getStringExtra("message"));

			mBuilder.setAutoCancel(true);

			// The pattern alternates off and on in milliseconds, starting with a 500 ms wait,
			// which gives four 500 ms buzzes.
			long[] pattern = { 500, 500, 500, 500, 500, 500, 500, 500, 500 };
			mBuilder.setVibrate(pattern);
			mBuilder.setStyle(new NotificationCompat.InboxStyle());

			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(alarmSound);

			Intent resultIntent = new Intent(context, rangeActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// With request code 0 and no flags, every notification gets the same tap intent.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context, 0, resultIntent, 0);

			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Because the id is fixed, each new alert replaces the previous notification instead
			// of adding another.
			int id = 0;
			mNotificationManager.notify(id, mBuilder.build());

			showToastMessage(intent, context);
		} catch (Exception ex) {
			// failures are ignored
		}
	}

	private void showToastMessage(Intent intent, Context context) {
		String toastText;
		// The wording depends on whether the message contains "cook". The match is case-sensitive.
		if (intent.getStringExtra("message").contains("cook"))
			toastText = "Your oven cook timer has been achieved.";
		else
			toastText = "Your oven timer has been achieved.";

		Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
	}
}
