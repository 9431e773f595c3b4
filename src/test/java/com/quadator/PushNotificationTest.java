/*
 * Sends push messages through the app's broadcast receiver and CommonIntentService, then checks
 * the notification that results. push() broadcasts the receive intent and idles the main looper so
 * the receiver starts the service. It then runs that service's intent by hand, because Robolectric
 * records started services without running them.
 */
package com.quadator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.quadator.activities.BaseActivity;
import com.quadator.activities.CommonIntentService;
import com.quadator.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Delivers a push message as the device does, and runs the service that it starts. */
	void push(String type, String title, String message, String extra) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra(app.getString(R.string.notification_type), type)
				.putExtra(app.getString(R.string.notification_title), title)
				.putExtra(app.getString(R.string.notification_message), message)
				.putExtra(app.getString(R.string.notification_extra_param), extra);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CommonIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(CommonIntentService.class, started).create().handleIntent();
	}

	@Test
	public void pushMessageBecomesNotificationThatOpensMainMenu() {
		// The type "3" becomes notification id 3, with the selected ringtone, vibration, and a tap
		// that opens MainMenuActivity; the latest wake lock is no longer held once the work ends.
		push("3", "Meeting", "Starts at ten", "Room 4");
		Notification n = shadowOf(notifications).getNotification(3);
		// Exactly one notification is posted for the one message.
		assertEquals(1, shadowOf(notifications).size());
		assertEquals("Meeting", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Starts at ten", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Room 4", n.extras.getString(Notification.EXTRA_SUB_TEXT));
		assertEquals(BaseActivity.getRingtoneSelected(app), n.sound);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(MainMenuActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void nonNumericTypeIsPostedAsZeroAndEmptyExtraHasNoSubText() {
		// A type that is not a number is posted under id 0, and an empty extra gives no sub text
		// at all.
		push("news", "Title", "Text", "");
		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertNull(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
	}

	@Test
	public void vibrationTurnedOffIsRespected() {
		// With vibration stored as off, DEFAULT_VIBRATE is left out, and a null extra is accepted.
		BaseActivity.storeVibrationSetting(false, app);
		push("5", "Title", "Text", null);
		assertEquals(0, shadowOf(notifications).getNotification(5).defaults & Notification.DEFAULT_VIBRATE);
	}
}
