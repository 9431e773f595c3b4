/*
 * Sends each broadcast it receives on to CommonIntentService, aimed explicitly at that service,
 * and holds a wake lock until the service releases it.
 */
package com.quadator.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class CommonReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), CommonIntentService.class
				.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Sets the broadcast's result code to RESULT_OK.
		setResultCode(Activity.RESULT_OK);
	}
}
