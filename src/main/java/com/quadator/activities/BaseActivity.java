/*
 * Gives each subclass a custom action bar with menu, back and web-back buttons, hides the status
 * bar, and sets up WebViews with a progress bar, pull-to-refresh and PDF handling. Static helpers
 * keep the registration ID, app version, vibration and ringtone choices in one private preferences
 * file. Other static helpers post the registration form to URLs from string resources on
 * background AsyncTasks. onCreate must run before the button helpers because it looks the buttons
 * up, and it sets the static curr_context that those network tasks read. The PDF download task
 * writes into a Downloads subfolder and hands the finished file to an external viewer.
 */
package com.quadator.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quadator.R;
import com.quadator.button.ButtonHighlightOnTouchListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class BaseActivity extends Activity {
	static HashMap<String, Boolean> first_load_clear_cache_map= new HashMap<String, Boolean>();
	
	/**
	 * Request code given to the Play Services error dialog in checkPlayServices, so the dialog's
	 * result comes back to onActivityResult tagged with it.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String EXTRA_MESSAGE = "message";
    /**
     * Keys inside the preferences file from getGcmPreferences; getRegistrationId reads the ID and
     * the version code together, and storeRegistrationId writes them together.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String ANNOUNCEMENT_NOTIFICATION_KEY ="IRCNXANN";
    /**
     * Vibration defaults to true when never stored; an empty ringtone string means the system
     * default notification sound (see getRingtoneSelected).
     */
    public static final String PROPERTY_VIBRATION   = "vibrateOnNotify";
    public static final String PROPERTY_RINGTONE = "ringtoneNotify";
	
	/**
	 * Shared between DownloadPDF's callbacks: onPreExecute creates the dialog, onProgressUpdate
	 * moves it, and doInBackground or onPostExecute dismisses it.
	 */
	ProgressDialog mProgressDialog;
	Handler handler = new Handler();
	/**
	 * Set true only after a download has been fully written; onPostExecute reads it to decide
	 * whether to show the failure toast.
	 */
	boolean finished_download = false;
	int id_2 = 1;
	
	/**
	 * Application context saved by every onCreate; the static network tasks read strings through
	 * it, so an activity must have been created before they run.
	 */
	static Context curr_context;
	ImageButton back_btn;
	/**
	 * Decor view of the most recently created or focused activity. hideSystemUI and showSystemUI
	 * act on that window, whichever activity calls them.
	 */
	static View mDecorView;
	/**
	 * WebView last passed to showWebBackButton; the web-back button and the PDF helpers act on it,
	 * and it stays null until a page has finished loading.
	 */
	WebView current_webview;
    ImageButton web_back_btn;
    ImageButton menu_btn;
    
    static String regid;  
    /**
     * Set true after every updateLastAccess attempt, whether it succeeded or failed.
     */
    static boolean update_last_access;
    /**
     * Retry count for updateLastAccess: reset to 0 once a request has been attempted, and raised
     * by each failure in the outer catch.
     */
    static int counter_reg =0;
    static final String TAG = "IRCNX";
    
    /**
     * Called from onPageFinished with canGoBack(), so the button appears only when the WebView has
     * history; INVISIBLE keeps its space in the action bar.
     */
    public void showWebBackButton(boolean show, final WebView web){
    	current_webview = web;
    	if(show){
    		web_back_btn.setVisibility(View.VISIBLE);
    	} else {
    		web_back_btn.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * INVISIBLE rather than GONE keeps the action bar layout from shifting, and the layout is then
     * invalidated so it redraws.
     */
    public void showBackButton(boolean show){
    	if(show){
    		back_btn.setVisibility(View.VISIBLE);
    	} else {
    		back_btn.setVisibility(View.INVISIBLE);
    	}
    	repaintLayout();
    }
    
    public void showMenuButton(boolean show){
    	if(show){
    		menu_btn.setVisibility(View.VISIBLE);
    	} else {
    		menu_btn.setVisibility(View.INVISIBLE);
    	}
    	repaintLayout();
    }
    
    void repaintLayout(){
	   	findViewById(R.id.action_bar_layout).invalidate();
    }
    
    /**
     * overridePendingTransition has to follow startActivity to replace the default animation for
     * this transition.
     */
    public void showMainMenu(final View v){
    	Intent mainMenu = new Intent(v.getContext(), MainMenuActivity.class);
		startActivity(mainMenu);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		
	    super.onCreate(savedInstanceState);
	    // The application context outlives any single activity, so the static tasks can keep using
	    // it after this activity finishes.
	    curr_context = getApplicationContext();
	    
	    // The decor view is stored before hideSystemUI, which works only on mDecorView.
	    mDecorView = getWindow().getDecorView();
	    hideSystemUI();
	    
	   	// Only DISPLAY_SHOW_CUSTOM is set, so the title and home icon are hidden and only the
	   	// custom view shows.
	   	getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.center_layout_logo);
		
		// This replaces the view set on the line above; the button lookups below depend on ids in
		// this layout.
		getActionBar().setCustomView(LayoutInflater.from(this)
				.inflate(R.layout.center_layout_logo_with_buttons, null));
		
		
		// The action bar's custom view is part of the window's decor, which is why the activity's
		// findViewById can reach these buttons.
		menu_btn = findViewById(R.id.action_bar_menu_btn);
		menu_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMainMenu(v);
							
			}
			
		});
		
	   	Resources resources = getResources();
		// The pressed and released colors are shared by all three highlight listeners.
		int highlight = resources.getColor(R.color.button_highlight_on_touch_down);
		int button_regular_bg = resources.getColor(R.color.button_highlight_on_touch_up);
	   	ButtonHighlightOnTouchListener menu_highlight =
		new ButtonHighlightOnTouchListener(menu_btn, button_regular_bg, highlight);
	   	menu_btn.setOnTouchListener(menu_highlight);

		back_btn = findViewById(R.id.action_bar_back_btn);

		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// v.getContext() is the activity that owns the button: in the main menu, back
				// navigates up and slides right; everywhere else it acts as the system back key
				// and slides left.
				if (v.getContext() instanceof MainMenuActivity) {
					onNavigateUp();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_right);
				} else {
					onBackPressed();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
				
			}
			
		});
		
	   	ButtonHighlightOnTouchListener back_highlight =
				new ButtonHighlightOnTouchListener(back_btn, button_regular_bg, highlight);
		back_btn.setOnTouchListener(back_highlight);
		
		
	    web_back_btn = findViewById(R.id.action_bar_web_back_btn);
		web_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until a page has finished and set current_webview.
				if(current_webview != null){
					current_webview.goBack();
				}
				
			}
			
		});
		

	  	ButtonHighlightOnTouchListener web_back_highlight =
				new ButtonHighlightOnTouchListener(web_back_btn, button_regular_bg, highlight);
	  	web_back_btn.setOnTouchListener(web_back_highlight);        
	}
	

	/**
	 * The home item behaves like the custom back button, with the same left slide; any other item
	 * goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		// The home icon navigates back
		switch (item.getItemId()) {
			case android.R.id.home:
					onBackPressed();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
					return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}
	
	/**
	 * Scans every network entry and returns true if any is CONNECTED; a missing service or a null
	 * array gives false.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean isnet=false;
	    if(connectivityManager!=null){
	        NetworkInfo[] allinfos = connectivityManager.getAllNetworkInfo(); 
	        if(allinfos!=null) {
	            for (int i = 0; i < allinfos.length; i++) {
	                if (allinfos[i].getState() == NetworkInfo.State.CONNECTED) {
	                    isnet = true;
	                }
	            }
	        }
	    }
	    return isnet;
	}
	
	/**
	 * Call this before loading a URL: it hides the refresh layout and the WebView until progress
	 * reaches 100, keeps links inside the WebView, updates the web-back button after each page,
	 * reloads on pull and routes .pdf downloads to a viewer.
	 */
	public void processWebViewProgressAndRefreshHandler(final ProgressBar pb1, final WebView wb, final SwipeRefreshLayout srl, final Context c){
		 	pb1.setMax(100);
	        pb1.setVisibility(View.VISIBLE);
	        wb.setWebViewClient(new WebViewClient(){
	        	 @Override
	             public boolean shouldOverrideUrlLoading(WebView view, String url) {
	             // Keep navigation inside this WebView
	             view.loadUrl(url);
	             // Returning true after loadUrl means the WebView loads the link itself instead of
	             // handing it to another app.
	             return true;
	             }
	        	 
	        	 public void onPageFinished(WebView view, String url){
	     			super.onPageFinished(view, url);
	     			// Checked after each page: on the first page canGoBack is false and the button
	     			// hides; after one followed link it is true.
	     			if(view.canGoBack()){
	     	    		showWebBackButton(true, view);
	     	    	} else {
	     	    		showWebBackButton(false, view);
	     	    	}
	        	 }
	        });
	        
	        srl.setVisibility(View.INVISIBLE);
	        wb.setVisibility(View.INVISIBLE);        
	        wb.setWebChromeClient(new WebChromeClient() {

				public void onProgressChanged(WebView view, int progress) {
					pb1.setProgress(progress);
					// Intermediate values such as 30 or 70 only move the bar; the views reappear
					// only at 100.
					if (progress == 100) {
						pb1.setVisibility(View.INVISIBLE);
						srl.setVisibility(View.VISIBLE);
						wb.setVisibility(View.VISIBLE);
					}
					super.onProgressChanged(view, progress);
				}
			});
	        Resources resources = getResources();
	        final  int color1 = resources.getColor(R.color.refresh_color_1);
	        final int color2 = resources.getColor(R.color.refresh_color_2);
	        final int color3 = resources.getColor(R.color.refresh_color_3);
	        final int color4 = resources.getColor(R.color.refresh_color_4);
	        srl.setColorSchemeColors(color1, color2, color3, color4);

	        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	// The cache is cleared only when online; offline, the reload can still be
	            	// served from the cache that LOAD_CACHE_ELSE_NETWORK below allows.
	            	if(isNetworkAvailable()){
	            		wb.clearCache(true);
	            	}
	            	pb1.setProgress(0);
	            	pb1.setVisibility(View.VISIBLE);
	            	
	            	srl.setVisibility(View.INVISIBLE);
	                wb.setVisibility(View.INVISIBLE);
		            
	                wb.reload();
	                // The spinner is stopped after a fixed 2000 ms whatever the load state;
	                // onProgressChanged reveals the views separately when loading reaches 100.
	                handler.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                        srl.setRefreshing(false);
	                    }
	                }, 2000);
	            }
	        });	        
		        
	        wb.setDownloadListener(new DownloadListener() {

	            @Override
	            public void onDownloadStart(String url, String mimetype,
	                    String contentDisposition, String userAgent,
	                    long contentLength) {
	                
	            	// Only URLs ending in lowercase ".pdf" are handled; any other download is
	            	// ignored.
	            	if (url.endsWith(".pdf")) {
	                    // Show PDFs through the Google Docs viewer
	                    String newurl = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
	                    Log.i(TAG,"Opening PDF: " + url);
	                    wb.loadUrl(newurl);
	            	}
	            }
	        });
						
	        // Used together with setUseWideViewPort below.
	        wb.setInitialScale(1);
	        WebSettings webSettings = wb.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
	        	        
	    	webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
	    	webSettings.setAllowFileAccess(true);
	    	webSettings.setAppCacheEnabled(true);
	    	// A cached copy is used whenever one exists, even if it is stale, and the network only
	    	// when none does; this is why onRefresh clears the cache first.
	    	webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
			// Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
			webSettings.setDisplayZoomControls(false);
			webSettings.setUseWideViewPort(true);
	}

    /**
     * Returns false when Play Services is unavailable: a recoverable error shows the resolution
     * dialog, and any other code finishes this activity.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
	
	/**
	 * The version code is saved with the ID so that getRegistrationId can reject the ID after an
	 * app update; commit writes synchronously.
	 */
	private static void storeRegistrationId(Context context, String regId) {

	    final SharedPreferences prefs = getGcmPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();

	}
	
    /**
     * Returns "" when no ID is stored or when the versions differ, for example an ID stored under
     * version 3 when the app is now at 4.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // A stored regID is not guaranteed to work with a newer app version,
        // so it is ignored when the app version has changed.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }
	
	/**
	 * Posts the ID and sender id to the register URL. Failures inside the inner try are caught
	 * there and still reset counter_reg. Only exceptions from creating the client or request, or
	 * from reading resources, reach the outer catch. That catch starts a new task while
	 * counter_reg is below 5, then increments it.
	 */
	public static void updateLastAccess(final String regid ){
		new AsyncTask<Void, Void, String>() {
        	   
            @Override
            protected String doInBackground(Void... params) {

                String httpResponse = "";
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    
                    HttpPost httppost = new HttpPost(curr_context.getString(R.string.notification_register_device_url));

                    try {
                    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                         nameValuePairs.add(new BasicNameValuePair(curr_context.getString(R.string.notification_form_regId), regid));
                    	 nameValuePairs.add(new BasicNameValuePair(curr_context.getString(R.string.notification_form_prjId), curr_context.getString(R.string.notification_sender_id)));
                    	 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));

                		HttpResponse response = httpclient.execute(httppost);
                        // Any non-200 status leaves the logged result empty.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            byte[] result = EntityUtils.toByteArray(response.getEntity());
                            httpResponse = new String(result, "UTF-8");
                            httpResponse = httpResponse + "\nDevice registration updated, registration ID=" + regid;
                        }
                    } catch (UnsupportedEncodingException e) {
                        httpResponse = "Error : "+e.getMessage();
                    } catch (Exception e){
                        httpResponse = "Error : "+e.getMessage();
                    }
                    counter_reg = 0;
                    
                } catch (Exception e) {
                     httpResponse = "Error :"+e.getMessage();
                     if(counter_reg < 5){
                    	 updateLastAccess(regid);
                     } else {
                    	 Log.e("updateLastAccess","stop retrying, failed too many");
                     }
                     counter_reg++;
                }

                update_last_access = true;
                return httpResponse;
            }

            @Override
            protected void onPostExecute(String httpResponse) {
            	Log.i("Post Exec updtLstAccess",httpResponse+"\n");
            }

        }.execute(null, null, null);
	}
	
	/**
	 * A missing entry for the app's own package is turned into a RuntimeException rather than a
	 * return value.
	 */
	public static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	/**
	 * One private file named after BaseActivity's simple name, so every activity and the static
	 * helpers share the same settings.
	 */
	public static SharedPreferences getGcmPreferences(Context context) {
		return context.getSharedPreferences(BaseActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	// Sends the regId to the backend server for persistence
	public static void sendRegistrationIdToBackend(final String regid ) {

        // Same form and URL as updateLastAccess, but with no retry. Only a 200 status stores the
        // ID; any other leaves the logged result empty.
        new AsyncTask<Void, Void, String>() {
        	   
            @Override
            protected String doInBackground(Void... params) {

                String httpResponse = "";
                HttpClient httpclient = new DefaultHttpClient();
                
                HttpPost httppost = new HttpPost(curr_context.getString(R.string.notification_register_device_url));

                try {
                	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	
                     nameValuePairs.add(new BasicNameValuePair(curr_context.getString(R.string.notification_form_regId), regid));
                	 nameValuePairs.add(new BasicNameValuePair(curr_context.getString(R.string.notification_form_prjId), curr_context.getString(R.string.notification_sender_id)));
                	 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));

            		HttpResponse response = httpclient.execute(httppost);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        byte[] result = EntityUtils.toByteArray(response.getEntity());
                        httpResponse = new String(result, "UTF-8");
                        storeRegistrationId(curr_context, regid);
                    }
                } catch (UnsupportedEncodingException e) {
                    httpResponse = "Error : "+e.getMessage();
                } catch (Exception e){
                    httpResponse = "Error : "+e.getMessage();
                }
                return httpResponse;
            }

            @Override
            protected void onPostExecute(String httpResponse) {
            	Log.i("PostExecsendRegIdToBEnd",httpResponse+"\n");
            }

        }.execute(null, null, null);
    }	

	
	/**
	 * Posts the same form to the unregister URL and logs the body on a 200; the ID stored in
	 * preferences is left as it is.
	 */
	private static void unRegisterAtBackend(final String regid ) {

        new AsyncTask<Void, Void, String>() {
        	   
            @Override
            protected String doInBackground(Void... params) {

                String httpResponse = "";
                HttpClient httpclient = new DefaultHttpClient();
                
                HttpPost httppost = new HttpPost(curr_context.getString(R.string.notification_unregister_device_url));

                try {
                	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                     nameValuePairs.add(new BasicNameValuePair(curr_context.getString(R.string.notification_form_regId), regid));
                	 nameValuePairs.add(new BasicNameValuePair(curr_context.getString(R.string.notification_form_prjId), curr_context.getString(R.string.notification_sender_id)));
                	 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));

            		HttpResponse response = httpclient.execute(httppost);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        byte[] result = EntityUtils.toByteArray(response.getEntity());
                        httpResponse = new String(result, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    httpResponse = "Error : "+e.getMessage();
                } catch (Exception e){
                    httpResponse = "Error : "+e.getMessage();
                }
                return httpResponse;
            }

            @Override
            protected void onPostExecute(String httpResponse) {
            	Log.i("PostExecunRegAtBEnd",httpResponse+"\n");
            }

        }.execute(null, null, null);
    }
	
	/**
	 * Returns true when the setting was never stored.
	 */
	public static boolean isNotificationVibrateRequired(Context ctx_p){
        final SharedPreferences prefs = getGcmPreferences(ctx_p);
        return prefs.getBoolean(PROPERTY_VIBRATION, true);
	}
		
	public static void storeVibrationSetting(boolean val, Context ctx_p) {
	    final SharedPreferences prefs = getGcmPreferences(ctx_p);
	    Log.i("storeNotiFeature", "Saving vibration val " + val);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(PROPERTY_VIBRATION, val);
	    editor.commit();
	}

	public static void storeRingtoneSelected(String path, Context ctx_p) {
	    final SharedPreferences prefs = getGcmPreferences(ctx_p);
	    Log.i("storeNotiFeature", "Saving ringtone name " + path);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_RINGTONE, path);
	    editor.commit();
	}
	
	/**
	 * An absent or empty value gives the system default notification sound; any other value is
	 * parsed as a URI.
	 */
	public static Uri getRingtoneSelected(Context ctx_p) {
	    final SharedPreferences prefs = getGcmPreferences(ctx_p);
	    String ringtone_path =  prefs.getString(PROPERTY_RINGTONE, "");
	    if(ringtone_path.equals("")){
	    	return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    } else{
	    	return Uri.parse(ringtone_path);	    	
	    }
	}
	
	/**
	 * Runs on every focus change, whether gained or lost: it points mDecorView at this window and
	 * hides the status bar again.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    mDecorView = getWindow().getDecorView();
	    hideSystemUI();
	}


	public static void hideSystemUI() {
		// Hide the status bar.
		mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * LAYOUT_FULLSCREEN replaces FULLSCREEN, so the status bar shows again while content stays
	 * laid out beneath it.
	 */
	public static void showSystemUI() {
		mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
	
	/**
	 * Opens Downloads/<pdf_folder_name>/<file_name>, the same folder DownloadPDF writes to, in an
	 * external viewer. The call comes from doInBackground, so the no-viewer toast is posted
	 * through runOnUiThread.
	 */
	private void loadDocInReader(String file_name) {
		File reportFile=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
												+"/"+this.getString(R.string.pdf_folder_name) + "/" + file_name);
		final PackageManager packageManager =  current_webview.getContext().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/pdf");

		List pdf_viewers = packageManager.queryIntentActivities(intent,
		        PackageManager.MATCH_DEFAULT_ONLY);
		
		Intent pdfIntent = new Intent();
		pdfIntent.setAction(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(Uri.fromFile(reportFile), "application/pdf");
		// NEW_TASK is set because the viewer may be launched from a context outside the current
		// task stack.
		pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
		    current_webview.getContext().startActivity(pdfIntent);
		} catch (ActivityNotFoundException e){
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(current_webview.getContext(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				}
			});
		}
		
	}

	/**
	 * Parameters are the URL, a parent directory and the content-disposition, in that order; the
	 * result string is unused.
	 */
	private class DownloadPDF extends AsyncTask<String, Integer, String>
	{

		/**
		 * Construction starts the task at once.
		 */
		public DownloadPDF(String fileloc, String parentDir, String content_disposition) {
			// Executing in the constructor starts the download as soon as the object is built, so
			// build it on the UI thread and use each instance only once.
			this.execute(fileloc, parentDir, content_disposition);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			finished_download = false;
			// ProgressDialog.show already shows the dialog; the setters after it make it a
			// horizontal 0–100 bar.
			mProgressDialog = ProgressDialog.show(current_webview.getContext(), "", "");
			mProgressDialog.setMessage("Downloading");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
		}

		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// If the flag is still false, the copy did not finish, or an exception was caught
			// before the dialog was dismissed.
			if (!finished_download) {
				mProgressDialog.dismiss();
				Toast.makeText(current_webview.getContext(), "Download failed", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... sUrl) {
			try {
				URL url = new URL(sUrl[0]);
				// mkdirs runs only when the folder is missing; it is the same folder that
				// loadDocInReader reads from.
				File folder=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()+"/"+BaseActivity.this.getString(R.string.pdf_folder_name));
				if(!folder.exists()){
					folder.mkdirs();
				}

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				// This is the denominator of the progress percentage below.
				int lengthOfFile = connection.getContentLength();

				String file_name = null;
				String content_disp = sUrl[2];
				// With no content-disposition, or one without a quote, the name comes from the URL
				// tail: a URL ending in /files/My%20Report.pdf gives "My Report.pdf".
				if (content_disp == null || content_disp.indexOf('"') < 0) {
					// Fallback when the content-disposition gives no quoted file name
				  	int slash=sUrl[0].lastIndexOf('/');			  	
			  	    // A last slash at index 0 gets the fixed fallback name instead.
			  	    file_name=( slash==0 )?"ircnx_report.pdf":URLDecoder.decode(sUrl[0].substring(slash+1,sUrl[0].length()),"UTF-8" );
				}

				finished_download = false;

				if (content_disp != null) {
					// Take the quoted file name from the content-disposition
					Pattern regex = Pattern.compile("\"([^\"]*)\"");
					Matcher regexMatcher = regex.matcher(content_disp);
					// Every quoted string is visited and the last one wins: attachment;
					// filename="a.pdf" gives a.pdf.
					while (regexMatcher.find()) {
						file_name = regexMatcher.group(1);
					}
				}
			
				File outputFile = new File(folder, file_name);
				// Canonical paths reject names that leave the folder, such as "../x.pdf"; the
				// IOException is caught below, and onPostExecute then shows the failure toast.
				if (!outputFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid file name: " + file_name);
				}

				InputStream input = new BufferedInputStream(connection.getInputStream());
				OutputStream output = new FileOutputStream(outputFile);

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
					// The percentage is computed in long before the cast: 300 of 1200 bytes gives
					// 25.
					publishProgress((int) (total * 100 / lengthOfFile));
				}
				connection.disconnect();

				output.flush();
				output.close();
				input.close();
				// The flag is set before loadDocInReader, so a missing viewer does not also
				// trigger the download failure toast.
				finished_download = true;
				mProgressDialog.dismiss();
				
				loadDocInReader(file_name);
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// The return value is ignored; onPostExecute relies on finished_download alone.
			return null;

		}
		

	}	
}
