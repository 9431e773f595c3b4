package com.quadator.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.quadator.R;

/**
 * The main menu: a web page, with a progress bar and pull to refresh.
 */
public class MainMenuActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		WebView web = findViewById(R.id.main_menu_webview);
		processWebViewProgressAndRefreshHandler(findViewById(R.id.main_menu_progress), web,
				findViewById(R.id.main_menu_refresh), this);
		web.loadUrl(getString(R.string.main_menu_url));
	}
}
