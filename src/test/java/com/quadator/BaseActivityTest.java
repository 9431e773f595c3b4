/*
 * Drives BaseActivity and its subclass MainMenuActivity on a Robolectric device and checks the
 * shared action bar: the hidden status bar, touch highlighting, the menu, back and web back
 * buttons with their slide animations, the network and Play services checks, and the stored
 * notification settings. Each test launches its own screen, and the touch() and background()
 * helpers let a test press a view and read back the colour the highlight listener painted.
 */
package com.quadator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.quadator.activities.BaseActivity;
import com.quadator.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	Context app = RuntimeEnvironment.getApplication();

	/**
	 * Starts whatever class the manifest names as the launcher, so the tests follow the manifest
	 * rather than a fixed class; visible() also shows the window, as on a device.
	 */
	Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().visible().get();
	}

	/**
	 * Only a background set through setBackgroundColor is a ColorDrawable, so any other background
	 * fails the cast and with it the test.
	 */
	static int background(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/**
	 * Sends one event at x 1, y 1 through the view's full dispatch, so both the highlight listener
	 * and the view's own click handling see it.
	 */
	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	@Test
	public void launcherHidesStatusBarAndHighlightsTouchedButtons() throws Exception {
		Activity screen = launch();
		assertEquals(BaseActivity.class, screen.getClass());
		assertNotNull(screen.getActionBar().getCustomView().findViewById(R.id.action_bar_layout));
		// Launching leaves the status bar hidden, with the decor's flags exactly
		// SYSTEM_UI_FLAG_FULLSCREEN.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, screen.getWindow().getDecorView().getSystemUiVisibility());
		int down = app.getColor(R.color.button_highlight_on_touch_down);
		int up = app.getColor(R.color.button_highlight_on_touch_up);
		// Each of the three action-bar buttons takes the down colour on ACTION_DOWN and the up
		// colour on ACTION_UP.
		for (int id : new int[] {R.id.action_bar_menu_btn, R.id.action_bar_back_btn, R.id.action_bar_web_back_btn}) {
			View button = screen.findViewById(id);
			touch(button, MotionEvent.ACTION_DOWN);
			assertEquals(down, background(button));
			touch(button, MotionEvent.ACTION_UP);
			assertEquals(up, background(button));
		}
	}

	@Test
	public void menuButtonOpensMainMenuSlidingLeft() throws Exception {
		Activity screen = launch();
		// The highlight listener leaves the touch to the button, so the touch still clicks.
		View menu = screen.findViewById(R.id.action_bar_menu_btn);
		touch(menu, MotionEvent.ACTION_DOWN);
		touch(menu, MotionEvent.ACTION_UP);
		// A view runs its click from a runnable posted after ACTION_UP, so the main looper is
		// idled before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainMenuActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.anim.slide_in_left, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.slide_out_left, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void backButtonNavigatesUpFromMainMenuAndGoesBackElsewhere() throws Exception {
		// From MainMenuActivity the back button navigates up, so the screen is not finished here
		// and it slides to the right.
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.action_bar_back_btn).performClick();
		// The device takes navigating up to the manifest's parent, BaseActivity.
		assertEquals(BaseActivity.class.getName(), menu.getParentActivityIntent().getComponent().getClassName());
		assertFalse(menu.isFinishing());
		assertEquals(R.anim.slide_in_right, shadowOf(menu).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.slide_out_right, shadowOf(menu).getPendingTransitionExitAnimationResourceId());

		// From the launcher the back button finishes the screen instead, entering with
		// slide_in_left.
		Activity other = launch();
		other.findViewById(R.id.action_bar_back_btn).performClick();
		assertTrue(other.isFinishing());
		assertEquals(R.anim.slide_in_left, shadowOf(other).getPendingTransitionEnterAnimationResourceId());

		Activity home = launch();
		// The home item is handled as well: onOptionsItemSelected returns true and finishes the
		// screen.
		assertTrue(home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(home.isFinishing());
	}

	@Test
	public void buttonAndSystemUiCalls() throws Exception {
		BaseActivity screen = (BaseActivity) launch();
		screen.showBackButton(false);
		screen.showMenuButton(false);
		WebView web = new WebView(screen);
		// The shadow gives the WebView history, so the web back button's click has something to go
		// back to and must call goBack once.
		shadowOf(web).setCanGoBack(true);
		screen.showWebBackButton(true, web);
		// Hidden buttons are INVISIBLE, not GONE, so they keep their space in the bar.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.action_bar_back_btn).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.action_bar_menu_btn).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.action_bar_web_back_btn).getVisibility());
		screen.findViewById(R.id.action_bar_web_back_btn).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		screen.showBackButton(true);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.action_bar_back_btn).getVisibility());

		View decor = screen.getWindow().getDecorView();
		// showSystemUI is static yet changes this screen's decor to
		// SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, and regaining window focus hides the status bar again.
		BaseActivity.showSystemUI();
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.getSystemUiVisibility());
		screen.onWindowFocusChanged(true);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
	}

	@Test
	public void networkIsAvailableOnlyWhenConnected() throws Exception {
		BaseActivity screen = (BaseActivity) launch();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric starts with a connected network, so the first check is true, and marking
		// both mobile and Wi-Fi disconnected makes it false.
		assertTrue(screen.isNetworkAvailable());
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(screen.isNetworkAvailable());
	}

	@Test
	public void missingPlayServicesShowsRecoverableDialog() throws Exception {
		BaseActivity screen = (BaseActivity) launch();
		// This device has no Google Play services, so the check fails and shows the error dialog
		// but keeps the screen open.
		assertFalse(screen.checkPlayServices());
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void notificationSettingsAreStoredAndReadBack() {
		// Robolectric gives each test a fresh application, so these are the defaults: vibrate on
		// and the default notification ringtone.
		assertTrue(BaseActivity.isNotificationVibrateRequired(app));
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
				BaseActivity.getRingtoneSelected(app));
		BaseActivity.storeVibrationSetting(false, app);
		BaseActivity.storeRingtoneSelected("content://media/internal/audio/media/7", app);
		assertFalse(BaseActivity.isNotificationVibrateRequired(app));
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), BaseActivity.getRingtoneSelected(app));
	}
}
