package com.quadator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;

import com.quadator.activities.BaseActivity;
import com.quadator.activities.CommonIntentService;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the Robolectric device, as README says: launches the manifest's MAIN/LAUNCHER
 * activity, presses the action-bar buttons named in -Dpress (menu, back, web_back; comma
 * separated) and saves a picture of each screen into target/. -Dregister=ID sends a registration
 * ID to the backend; -Dpush=type,title,message,extra delivers a push message. The device's part:
 * it reports a WebView's page as loaded, takes "navigate up" to the manifest's parent, and runs the
 * services that the app starts. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	final Deque<Activity> screens = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		int step = 0;
		save(++step, "start");
		String regId = System.getProperty("register");
		if (regId != null) {
			BaseActivity.sendRegistrationIdToBackend(regId);
			RegistrationTest.finishPosts();
			System.out.println("Stored registration ID: \"" + ((BaseActivity) screens.peek()).getRegistrationId(app) + "\"");
		}
		String push = System.getProperty("push");
		if (push != null) {
			deliver(app, push.split(",", -1));
		}
		for (String name : System.getProperty("press", "").split(",")) {
			if (name.isEmpty()) {
				continue;
			}
			Activity screen = screens.peek();
			View button = screen.findViewById(R.id.class.getField("action_bar_" + name + "_btn").getInt(null));
			if (button.getVisibility() != View.VISIBLE) {
				System.out.println("The " + name + " button is not shown on " + screen.getLocalClassName());
				continue;
			}
			BaseActivityTest.touch(button, MotionEvent.ACTION_DOWN);
			BaseActivityTest.touch(button, MotionEvent.ACTION_UP);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null && name.equals("back") && !screen.isFinishing()) {
				// Up ends the screens back to the parent's, and starts the parent again.
				next = screen.getParentActivityIntent();
				String parent = next.getComponent().getClassName();
				while (!screens.isEmpty() && !screens.pop().getClass().getName().equals(parent)) {
				}
			}
			if (next != null) {
				open(next);
			} else if (screen.isFinishing()) {
				screens.pop();
			}
			if (screens.isEmpty()) {
				System.out.println("Pressed " + name + ": the app has closed");
				return;
			}
			save(++step, name);
		}
	}

	/** Delivers a push message (type, title, message, extra parameter) and runs the service it starts. */
	static void deliver(Context app, String[] message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		int[] keys = {R.string.notification_type, R.string.notification_title,
				R.string.notification_message, R.string.notification_extra_param};
		for (int i = 0; i < message.length && i < keys.length; i++) {
			intent.putExtra(app.getString(keys[i]), message[i]);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf((Application) app).getNextStartedService();
		Robolectric.buildIntentService(CommonIntentService.class, service).create().handleIntent();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			Bundle extras = posted.getNotification().extras;
			System.out.println("Notification " + posted.getId() + ": " + extras.get(Notification.EXTRA_TITLE) + " / "
					+ extras.get(Notification.EXTRA_TEXT) + " / " + extras.get(Notification.EXTRA_SUB_TEXT));
		}
	}

	void open(Intent intent) throws Exception {
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().visible().get();
		WebView web = screen.findViewById(R.id.main_menu_webview);
		if (web != null) {
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		}
		screens.push(screen);
	}

	void save(int step, String name) throws Exception {
		Activity screen = screens.peek();
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		String file = "target/screen-" + step + "-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen.getLocalClassName() + " is shown: saved " + file);
	}
}
