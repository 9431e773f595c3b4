/*
 * Checks MainMenuActivity's web page handling on a Robolectric device: load progress, pull to
 * refresh, the web back button, and how links and downloads are opened. open() builds a fresh
 * screen before each test and keeps its WebView, that view's shadow and the progress and refresh
 * views in fields. The tests then call the clients and listeners the shadow recorded, as the
 * device would.
 */
package com.quadator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.quadator.activities.MainMenuActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
	MainMenuActivity menu;
	WebView web;
	ShadowWebView device;
	ProgressBar progress;
	SwipeRefreshLayout refresh;

	@Before
	public void open() {
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		web = menu.findViewById(R.id.main_menu_webview);
		device = shadowOf(web);
		progress = menu.findViewById(R.id.main_menu_progress);
		refresh = menu.findViewById(R.id.main_menu_refresh);
	}

	@Test
	public void pageShowsWhenLoadedWithItsProgress() {
		assertEquals(menu.getString(R.string.main_menu_url), device.getLastLoadedUrl());
		WebChromeClient chrome = device.getWebChromeClient();
		// Below 100 the bar shows the latest progress while the page stays hidden, and at 100 the
		// two swap.
		chrome.onProgressChanged(web, 10);
		chrome.onProgressChanged(web, 30);
		chrome.onProgressChanged(web, 70);
		assertEquals(70, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());
		chrome.onProgressChanged(web, 100);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, refresh.getVisibility());
	}

	@Test
	public void pullToRefreshReloadsAndClearsCacheOnlyOnline() {
		int[] colors = {R.color.refresh_color_1, R.color.refresh_color_2, R.color.refresh_color_3, R.color.refresh_color_4};
		for (int i = 0; i < colors.length; i++) {
			colors[i] = menu.getColor(colors[i]);
		}
		// The refresh spinner's colours and its listener sit in private SwipeRefreshLayout fields,
		// so they are read through refreshField.
		assertArrayEquals(colors, ((CircularProgressDrawable) refreshField("mProgress")).getColorSchemeColors());
		pull();
		assertEquals(1, device.getReloadInvocations());
		assertTrue(device.wasClearCacheCalled());
		assertEquals(View.VISIBLE, progress.getVisibility());

		// A second open() gives a new screen and shadow, so the counts start again; offline, the
		// pull still reloads once but leaves the cache.
		open();
		ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		pull();
		assertEquals(1, device.getReloadInvocations());
		assertFalse(device.wasClearCacheCalled());
	}

	void pull() {
		((SwipeRefreshLayout.OnRefreshListener) refreshField("mListener")).onRefresh();
	}

	/**
	 * A missing field becomes an AssertionError, so the test fails instead of passing a null on.
	 */
	Object refreshField(String name) {
		try {
			Field field = SwipeRefreshLayout.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(refresh);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void webBackButtonFollowsHistory() {
		View webBack = menu.findViewById(R.id.action_bar_web_back_btn);
		// The web back button follows canGoBack each time a page finishes: it is hidden with no
		// history, shown with some, and its click calls goBack.
		device.getWebViewClient().onPageFinished(web, "file:///android_asset/main_menu.html");
		assertEquals(View.INVISIBLE, webBack.getVisibility());
		device.setCanGoBack(true);
		device.getWebViewClient().onPageFinished(web, "file:///android_asset/other.html");
		assertEquals(View.VISIBLE, webBack.getVisibility());
		webBack.performClick();
		assertEquals(1, device.getGoBackInvocations());
	}

	@Test
	public void linksStayAndOnlyPdfDownloadsOpenInDocsViewer() {
		assertTrue(device.getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/page.html"));
		assertEquals("http://localhost/page.html", device.getLastLoadedUrl());
		device.getDownloadListener().onDownloadStart("http://localhost/song.mp3", "audio/mpeg", "", "", 10);
		assertEquals("http://localhost/page.html", device.getLastLoadedUrl());
		device.getDownloadListener().onDownloadStart("http://localhost/r.pdf", "application/pdf", "", "", 10);
		assertEquals("http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Flocalhost%2Fr.pdf", device.getLastLoadedUrl());
	}
}
