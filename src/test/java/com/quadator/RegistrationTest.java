/*
 * Checks registration and last-access posts against RegistrationBackend, an HTTP server on
 * loopback port 8765, the port the app's backend URL uses. Each test starts a new server and a
 * BaseActivity, and stops the server afterwards so the port is free for the next test.
 */
package com.quadator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.quadator.activities.BaseActivity;

import backend.RegistrationBackend;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	Application app = RuntimeEnvironment.getApplication();
	BaseActivity screen;
	RegistrationBackend backend;

	@Before
	public void start() throws Exception {
		backend = new RegistrationBackend(8765);
		screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	@After
	public void stop() {
		backend.stop();
	}

	/** Waits until the app's background posts have finished. */
	static void finishPosts() throws InterruptedException {
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so the latch counts down only
		// after every earlier post; idling then runs their main-thread results.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptedRegistrationIsStoredForThisAppVersion() throws Exception {
		BaseActivity.sendRegistrationIdToBackend("device-1");
		finishPosts();
		assertTrue(backend.registered(app.getString(R.string.notification_sender_id)).contains("device-1"));
		assertEquals("device-1", screen.getRegistrationId(app));

		// The stored ID belongs to the app version it was stored under, so at version 2 it reads
		// as empty.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		assertEquals("", screen.getRegistrationId(app));
	}

	@Test
	public void unreachableBackendStoresNothing() throws Exception {
		backend.stop();
		BaseActivity.sendRegistrationIdToBackend("device-1");
		finishPosts();
		assertEquals("", screen.getRegistrationId(app));
	}

	@Test
	public void lastAccessIsPostedToBackend() throws Exception {
		BaseActivity.updateLastAccess("device-2");
		finishPosts();
		// Only /register adds IDs, so this shows that the last-access post reached that path.
		assertTrue(backend.registered(app.getString(R.string.notification_sender_id)).contains("device-2"));
	}
}
