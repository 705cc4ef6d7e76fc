/*
 * Reconnects accounts flagged was_online when a broadcast arrives and no Session instance exists.
 * A boot broadcast does nothing if no account is flagged; any other broadcast in that case also
 * cancels the alarm that would fire this receiver again.
 */
package com.zenridex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zenridex.accounts.AccountProvider;

public class StartSessionReceiver extends BroadcastReceiver {
	private static void connect(Context context) {
		ContentValues values = new ContentValues();
		values.put("change_state", "connect");
		// Only rows matching was_online=true get change_state set to connect.
		context.getContentResolver().update(AccountProvider.CONTENT_URI, values, "was_online=true", null);
	}
	
	private static boolean wantToBeConnected(Context context) {
		Cursor cursor = context.getContentResolver().query(AccountProvider.CONTENT_URI,
				new String[] { "_id" },
				"was_online=true", null, null);
		
		int count = cursor.getCount();
		cursor.close();
		// True when at least one account row is flagged was_online.
		return (count > 0);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A live session means no reconnect is needed.
		if (Session.getInstance() != null) {
			return;
		}

		// Only try to reconnect automatically if the user has at least one connected account and if
		// we are currently disconnected
		String action = intent.getAction();
		if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
			if (!wantToBeConnected(context)) {
				return;
			}
		} else {
			if (!wantToBeConnected(context)) {
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		        Intent sessionIntent = new Intent(context, StartSessionReceiver.class);
		        // cancel removes any alarm whose intent matches this one: same receiver class,
		        // request code 0.
		        PendingIntent pendingSessionIntent = PendingIntent.getBroadcast(context, 0, sessionIntent, 0);

		        am.cancel(pendingSessionIntent);
				return;
			}
		}
		
		// Ask all "was_online" accounts to connect
		connect(context);
	}
}
