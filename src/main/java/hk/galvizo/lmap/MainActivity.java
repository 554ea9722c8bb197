/*
 * Shows a web-based map page in a full-screen WebView and connects it to native Android features.
 * On start, the launching intent decides what loads first. A link on the app's own map host is
 * loaded as it is. Any other link is converted on a background task. Shared plain text is either
 * resolved in a hidden second WebView or queued as a search, and with no data the default map URL
 * loads. Native buttons, menu items and voice results drive the page by running its JavaScript
 * functions through wv.loadUrl("javascript:..."), and the page calls back through the exposed
 * ClassBeBindedToJS object with share URLs, replacement map URLs and coordinates. THELURL,
 * theURL0, connectionCount and FLAG_pendingSearchTask are shared by these paths, and a failed page
 * load in wv tries an alternate host once before giving up.
 */
package hk.galvizo.lmap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
	/**
	 * theC is the activity itself and is the Context handed to HelperMain, permission checks,
	 * toasts and dialogs; the casts to Activity in the permission requests rely on that.
	 */
	private Context theC=this;
	/**
	 * Built during field initialization, before onCreate runs, with the activity as its context;
	 * it is used here for preferences, link extraction, toasts, the voice check and the app
	 * version.
	 */
	HelperMain HM = new HelperMain(theC);
	
	/**
	 * Filled from the launching intent's data URI in onCreate; inHost selects the branch that
	 * handles the link.
	 */
	String inHost   = "";
	String inPath   = "";
	
	
	/**
	 * Relative directory for screenshots; file paths are built by appending a bare file name, so
	 * the trailing slash is needed.
	 */
	String THEIMAGEPATH = "sdcard/LMap/captured/";
	String	SERVERPATH = new String();
	
	/**
	 * Latest shareable location URL, written by jsResponse01 when the page answers droidPOVQuery;
	 * while it is empty, getUrlAndShare reports that location data is not ready.
	 */
	String theURL0 = "";		// paste URL
	/**
	 * Base map URL: it seeds THELURL in onCreate and is loaded directly when shared text carries
	 * no link.
	 */
	String THEURL1 = "https://secure.geoview.example/lmap/";
	String theURL2 = "http://map.geoview.example";
	String THEAURL = "http://map.geoview.example/gmap2lsv";
	/**
	 * THEGURL keeps an incoming link that needs conversion; THELURL is the map URL loaded into wv,
	 * later replaced by intent data, by jsResponse02 or by tryNextServer.
	 */
	String THEGURL = new String();
	String THELURL = new String();
	int connectionStatus = 0; 
	/**
	 * Load attempts since the last finished page in either WebView; checkAndLoadUrl,
	 * checkAndLoadLUrl and tryNextServer raise it, onPageFinished in wv resets it, and wv's error
	 * handler reads it to choose between retrying and giving up.
	 */
	int connectionCount = 0;

	/**
	 * Conversion endpoint prefix for openGMapUrl; the link to convert is URL-encoded and appended
	 * as the URL query value.
	 */
	static final String URL_GMAP2LSV = "http://map.geoview.example/gmap2lsv/?URL=";
	
	String strIntentUrl = new String();
	
	// DEV Mode
	int DevMode = 0;			// 0 for Production, 1 for Develop and Debug
	/**
	 * Written only by Dev_showVar when DevMode is 1, and appended to the About dialog text.
	 */
	String DEBUG_MSG = "";
	/**
	 * Counts taps on the center button; from the tenth tap on, the debug scroll view is made
	 * visible.
	 */
	private int count_debugSwitch = 0;
	/**
	 * Set when shared text has no link, so that the next page finished in wv runs that text as a
	 * search; FLAG_mapLoaded is set by the page through js_mapLoadedCallback.
	 */
	Boolean FLAG_pendingSearchTask = false;
	Boolean FLAG_mapLoaded = false;
	/* Google ADS */
	private AdView av_adview;	
	
	/**
	 * wv shows the map; wv_process follows a shared link through its redirects, and each page it
	 * finishes is handed to openGMapUrl.
	 */
	WebView wv, wv_process;
	ScrollView	sv_debug;
	TextView tv_version, tv_debug;
	ImageButton bn_screensize, bn_location, bn_center, bn_streetviewapp, bn_fw, bn_bw;
	
	/* Menu Bar */
	ShareActionProvider myShareActionProvider;
	// FAB
	FloatingActionButton fab_main, fab_voice, fab_menu_item;
	
    /**
     * Hands configuration changes straight to the superclass with no handling of its own.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    
    /* AdMob app id */
    static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Layout
        setContentView(R.layout.activity_main);
        
        // ADS by Google
        MobileAds.initialize(this, ADMOB_APP_ID);
       
        Log.w("ALEX DEBUG", "TESTING DEBUG");
        
        // Both branches set THELURL to THEURL1, so it starts the same whatever DevMode holds.
        if (DevMode == 1) {
	        THELURL = THEURL1+"";
        } else {
	        THELURL = THEURL1+"";
        }
        
        // The views are looked up after setContentView, and both WebViews are configured before
        // the intent branch below, because each branch that loads anything uses wv or wv_process.
        init_AdView();	/* Google Ads */
        init_Button();	/* All Buttons */
        init_TextView();/* All TextFields */
        init_WebView();	/* Google Maps */
        init_WebView_process();
        
        
        /* --------------------------------------------
         * 
         *  Intent Related
         * 
         * -------------------------------------------*/
        
        /** Intent Message Pass-in **/
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        
        // Plain-text sends go to handleSendText; a send with any other MIME type passes both
        // checks without loading anything.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
            	handleSendText(intent); // Handle text being sent
            }
        } else {
            // Otherwise the intent's data URI, when present, picks the source of the first map
            // URL.
            Uri myURI = intent.getData();
	        
            	if(myURI != null) {

	                // Host Name
	                inHost = myURI.getHost().toString();
	
	                // Path
	                inPath = myURI.getPath().toString();
	
	                // A link on the app's own map host over http or https is already a map URL, so
	                // it replaces THELURL and is loaded with no conversion.
	                if (inHost.equals("map.geoview.example") && isWebScheme(myURI.getScheme())) {
	                		THELURL = myURI.toString();
	                		Dev_showVar(THELURL, "From Intent map.geoview.example");
	                		checkAndLoadLUrl();		// not need to convert just load it
	                } else if (inHost.equals("www.google.com")) {
	                		Dev_showVar(THELURL, "From Intent www.google.com");
	                		THEGURL = myURI.toString();
	                		// Every other host, the named Google hosts and the short-link host
	                		// alike, takes the same path: the link is kept in THEGURL and
	                		// converted off the main thread by OpenGUrl2LUrlTask, whose
	                		// onPostExecute loads the result.
	                		new OpenGUrl2LUrlTask().execute(THEGURL);
	                } else if (inHost.equals("www.google.com.hk")) {
	                		Dev_showVar(THELURL, "From Intent www.google.com.hk");
	                		THEGURL = myURI.toString();
	                		new OpenGUrl2LUrlTask().execute(THEGURL);
	                } else if (inHost.equals("maps.google.com")) {
	                		THEGURL = myURI.toString();
	                		Dev_showVar(THELURL, "From Intent maps.google.com");
	                		new OpenGUrl2LUrlTask().execute(THEGURL);
	                } else if (inHost.equals("goo.gl")) {
	                		THEGURL = myURI.toString();
	                		Dev_showVar(THEGURL, "From Intent goo.gl");
	                		new OpenGUrl2LUrlTask().execute(THEGURL);
	                } else {
	                		THEGURL = myURI.toString();
	                		Dev_showVar(THELURL, "From Intent Other");
	                		new OpenGUrl2LUrlTask().execute(THEGURL);
	                }
            } else {
            		// No send action and no data URI: load the default map and maybe ask for the
            		// device location.
            		init_loadWebView_default();
            }
        }
    
        /* --------------------------------------------
         * 
         *  	End of Intent Related
         * 
         * -------------------------------------------*/
        
        // invoke Rater
        AppRater.app_launched(this);
    }

    
    /**
     * Loads THELURL first. It then asks for location only while the preference flag is not "TRUE",
     * and only when fine location is not yet granted. In that case gotoDeviceLocation requests the
     * permission, and the grant leads back to it. When the permission is already granted and the
     * flag is unset, no location query is made here.
     */
    void init_loadWebView_default() {
        checkAndLoadLUrl();
        
        // Ask for the device location unless it was already tried
        if (HM.LoadFromPref(theC, "SHAREPREF_TRIEDGEOLOCATION") != null
        		&& "TRUE".equals(HM.LoadFromPref(theC, "SHAREPREF_TRIEDGEOLOCATION"))) {
        	// The flag is written by gotoDeviceLocation once the page has actually been asked for
        	// the location.
        	return;
        }
        if(ContextCompat.checkSelfPermission(theC, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        	gotoDeviceLocation();
        }
    }
    

	/**
	 * Loads a banner ad with a default request into the layout's ad view.
	 */
	private void init_AdView() {
        av_adview = findViewById(R.id.av_adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        av_adview.loadAd(adRequest);
	}
    
    /**
     * Wires each map control to its listener. fab_voice is shown and wired only when
     * HM.checkVoiceRecognition reports speech recognition, and is hidden otherwise.
     */
    private void init_Button() {
        // Button Setting
        bn_screensize = findViewById(R.id.bn_screensize);
        bn_screensize.setOnClickListener(bn_screensizeLis);
        
        bn_location = findViewById(R.id.bn_location);
        bn_location.setOnClickListener(bn_locationLis);
        
        bn_center = findViewById(R.id.bn_center);
        bn_center.setOnClickListener(bn_centerLis); 
        
        bn_streetviewapp = findViewById(R.id.bn_streetviewapp);
        bn_streetviewapp.setOnClickListener(bn_streetviewappLis);
        
        bn_fw = findViewById(R.id.bn_fw);
        bn_fw.setOnClickListener(bn_fwLis);
        // Forward has a tap listener and a long-press listener; the long press starts repeated
        // steps, which a later tap cancels.
        bn_fw.setOnLongClickListener(bn_fwLongLis);
        
        bn_bw = findViewById(R.id.bn_bw);
        bn_bw.setOnClickListener(bn_bwLis); 
        
        fab_main = findViewById(R.id.fab_main);
        fab_main.setOnClickListener(fab_mainLis);
        
        fab_voice = findViewById(R.id.fab_voice);
        if (HM.checkVoiceRecognition(theC)) {
	        fab_voice.setVisibility(View.VISIBLE);
	        fab_voice.setOnClickListener(fab_voiceLis);
        } else {
        	fab_voice.setVisibility(View.GONE);
        }
    }
    
    private void init_TextView() {
        tv_version = findViewById(R.id.tv_version);
        // Shows the version reported by HelperMain with a "v" prefix.
        tv_version.setText("v"+HM.getAppVersion(theC));
        
        tv_debug = findViewById(R.id.tv_debug);
        // tv_debug starts with a header; checkAndLoadUrl and openGMapUrl append lines to it.
        tv_debug.setText("--Debug Msg--");
    }
    
    private void init_WebView() {
        wv = findViewById(R.id.wv);
        // The drawing cache is turned on so CaptureScreen can read the rendered page as a bitmap.
        wv.setDrawingCacheEnabled(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        // Html5 and Geolocation
        wv.getSettings().setDatabaseEnabled(true);
        // Web database storage goes in the app's own databases directory, built from the package
        // name.
        wv.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases");
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setGeolocationEnabled(true);
        wv.setWebChromeClient(new WebChromeClient() {
        		@SuppressLint("NewApi")
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)  {
	            	// Geolocation is granted, without being retained, only to http or https
	            	// origins whose host isAppOrigin accepts; any other origin is refused.
	            	callback.invoke(origin, isAppOrigin(origin), false);
	            }
        });
        wv.setWebViewClient(new WebViewClient() {

	        // Play Store links open outside the WebView
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		// Play Store links leave through an ACTION_VIEW intent, and any other URL
	        		// loads in the same view; returning true keeps the WebView from handling the
	        		// navigation itself.
	        		if (url.startsWith("https://play.google.com/store/")) {
	                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                startActivity(browserIntent);
	        		} else {
	        			view.loadUrl(url);
	        		}
	        		return true;
	        }
	        
	        public void onPageFinished(WebView view, final String url)  {
	            super.onPageFinished(view, url);
	            // A finished page clears the retry counter, so the next failure starts a fresh
	            // retry cycle.
	            resetConnectionCount();	// Any 200 response
	            
	            // A search queued by handleSendText runs only after the page loads, because
	            // searchByText calls a function the page defines.
	            if (FLAG_pendingSearchTask) doPending_searchTask(); 
	        }
	        
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            		super.onPageStarted(view, url, favicon);
	        }
	        
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)  {
	            String message = "Unable to connect server. Nothing will be display.";
	            Log.w(LOG_TAG, "onReceivedError");
	            // Example: checkAndLoadLUrl leaves the count at 1. An error with 1 < 2 calls
	            // tryNextServer, which raises it to 2, and its call to checkAndLoadUrl raises it
	            // to 3. A second error then sees 3 and gives up with two toasts and a blank page.
	            if (connectionCount < 2) {
	            		wv.clearView();
	            		tryNextServer();
	            } else {
	            		theToast(theC, message, "LONG");
	            		message = "Please check network connection and try again.";
	            		theToast(theC, message, "LONG");
	            		wv.clearView();
	            		wv.loadUrl("about:blank");
	            }
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }
        });
        
        ClassBeBindedToJS classBeBindedToJS = new ClassBeBindedToJS();
        wv.addJavascriptInterface(classBeBindedToJS, "classNameBeExposedInJs");
    }
    
    
    /**
     * Same settings and geolocation rule as wv. Here a finished page is sent for conversion
     * instead of touching the retry counter, and an error gives up at once with no retry.
     */
    private void init_WebView_process() {
	    	wv_process = findViewById(R.id.wv_process);
	    	
		wv_process.setDrawingCacheEnabled(true);
		wv_process.getSettings().setJavaScriptEnabled(true);
		wv_process.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		// Html5 and Geolocation
		wv_process.getSettings().setDatabaseEnabled(true);
		wv_process.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases");
		wv_process.getSettings().setDomStorageEnabled(true);
		wv_process.getSettings().setGeolocationEnabled(true);
		wv_process.setWebChromeClient(new WebChromeClient() {
			@SuppressLint("NewApi")
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)  {
				callback.invoke(origin, isAppOrigin(origin), false);
			}
		});
		wv_process.setWebViewClient(new WebViewClient() {
			
			// Play Store links open outside the WebView
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("https://play.google.com/store/")) { 
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				} else {
					view.loadUrl(url);
				}
				return true;
			}
			
			public void onPageFinished(WebView view, final String url)  {
				super.onPageFinished(view, url);
				
				// resolve the finally loaded link
				openGMapUrl(url);
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)  {
				String message = "Unable to connect server. Nothing will be display.";
				Log.w(LOG_TAG, "onReceivedError");
				theToast(theC, message, "LONG");
				message = "Please check network connection and try again.";
				theToast(theC, message, "LONG");
				wv_process.clearView();
				wv_process.loadUrl("about:blank");
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
    }

	/* --------------------------------------------
	 * 
	 *  	Button Binding
	 * 
	 * -------------------------------------------*/
    
    // bn_screensize
    public View.OnClickListener bn_screensizeLis = new View.OnClickListener() {
		public void onClick(View view) {
			// Like the other map controls, this runs a named function in the page; loadUrl with a
			// javascript: URL returns nothing to the native side.
			wv.loadUrl("javascript:ScreenSizeNext();");
		}
	};
	
	// bn_locationLis
    public View.OnClickListener bn_locationLis = new View.OnClickListener() {
		public void onClick(View view) {
			gotoDeviceLocation();
		}
	};
    
	// bn_centerLis
    @SuppressLint("SetJavaScriptEnabled")			
	public View.OnClickListener bn_centerLis = new View.OnClickListener() {
		public void onClick(View view) {
			wv.loadUrl("javascript:centerTheMap();");
			// Hidden switch: every center tap raises the count, and from the tenth tap on each tap
			// makes the debug view visible.
			count_debugSwitch++;
			if (count_debugSwitch >= 10) {
				// Show Debug Message
				sv_debug = findViewById(R.id.sv_debug);
				sv_debug.setVisibility(View.VISIBLE);
			}
		}
	};
	
	// bn_streetviewappLis
    @SuppressLint("SetJavaScriptEnabled")			
	public View.OnClickListener bn_streetviewappLis = new View.OnClickListener() {
		public void onClick(View view) {
			wv.loadUrl("javascript:droidLatLng();");
		}
	};
	
	// bn_fwLis
	public View.OnClickListener bn_fwLis = new View.OnClickListener() {
		public void onClick(View view) {
			// A tap cancels any repeat pending from a long press before taking one step forward.
			h_repeat.removeCallbacks(runnable_repeat);
			wv.loadUrl("javascript:moveForward(true);");
		}
	};
	/**
	 * Created during field initialization on the main thread, so its posted runnables run there
	 * and may call wv.
	 */
	Handler h_repeat = new Handler();
	/**
	 * Milliseconds between repeated forward steps.
	 */
	int delay_repeat = 2000;
	Runnable runnable_repeat;
	private View.OnLongClickListener bn_fwLongLis = new View.OnLongClickListener() {
    		public boolean onLongClick(View v) {
    			// The long press first cancels any earlier repeat, then steps at once and
    			// schedules a runnable that steps and re-posts itself. runnable_repeat holds the
    			// scheduled instance so removeCallbacks can cancel it. Example: a press at 0 ms
    			// steps at 0, 2000, 4000 ms and onward until forward is tapped.
    			h_repeat.removeCallbacks(runnable_repeat);
    			wv.loadUrl("javascript:moveForward(true);");
    			h_repeat.postDelayed(runnable_repeat = new Runnable() {
	    			@Override
	    			public void run() {
	    				wv.loadUrl("javascript:moveForward(true);");
	    				runnable_repeat = this;
	    				h_repeat.postDelayed(runnable_repeat, delay_repeat);
	    			}
    			}, delay_repeat);
    			return true;
    		}
    };
    
    // bn_bwLis
	public View.OnClickListener bn_bwLis = new View.OnClickListener() {
		public void onClick(View view) {
			wv.loadUrl("javascript:moveForward(false);");
		}
	};
	
	
    private View.OnClickListener fab_mainLis = new View.OnClickListener() {
		public void onClick(View view) {
			// Shares the current location through the page's POV query.
			getUrlAndShare();
			
		}
	};
	/**
	 * The flag is cleared first, so the queued search runs on one page load and not on every later
	 * one; null or empty text is skipped.
	 */
	private void doPending_searchTask() {
		FLAG_pendingSearchTask = false;
		if (temp_SHARETEXT != null) {
			if (! "".equals(temp_SHARETEXT)) searchByText(temp_SHARETEXT);
		}
	}
	
	private void searchByText(String keyword) {
		// JSONObject.quote turns the keyword into a quoted, escaped JavaScript string literal, so
		// text like say "hi" reaches the page as "say \"hi\"" and stays inside the argument.
		wv.loadUrl("javascript:searchByText(" + JSONObject.quote(keyword) + ");");
	}
	
    private View.OnClickListener fab_voiceLis = new View.OnClickListener() {
    		public void onClick(View view) {
    			// Without RECORD_AUDIO, it asks for the permission under the voice request code,
    			// and onRequestPermissionsResult starts speakSearch once it is granted.
    			if(ContextCompat.checkSelfPermission(theC, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        			ActivityCompat.requestPermissions((Activity) theC, new String[]{ Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_VOICE_RECOGNITION);
        		} else {
        			speakSearch();
        		}
    		}
    };

    
    /* --------------------------------------------
	 * 
	 *  	End of Button Binding
	 * 
	 * -------------------------------------------*/
    
    @SuppressLint("NewApi")
    private void gotoDeviceLocation() {
    		// Without the permission it requests it, and the result handler calls this method
    		// again, so the second pass takes the query branch.
    		if(ContextCompat.checkSelfPermission(theC, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        		// request auth
			ActivityCompat.requestPermissions((Activity) theC, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_location);
    		} else {
		wv.loadUrl("javascript:getSensorLocation();");
		  // Remember that the geolocation was tried
		  HM.SaveToPref(theC, "SHAREPREF_TRIEDGEOLOCATION", "TRUE");
		
    		}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through wv's history and finishes the activity when no history is left; the
	    // key is consumed in both cases.
	    if (event.getAction() == KeyEvent.ACTION_DOWN ) {
           switch (keyCode) {
        		case KeyEvent.KEYCODE_BACK:
        			if(wv.canGoBack()) {
        				wv.goBack();
        			} else {
        				finish();
        			}
        	        return true;
           }
	    }
	    return super.onKeyDown(keyCode, event);
    }
    
    /* --------------------------------------------
	 * 
	 *  	Menu Process
	 * 
	 * -------------------------------------------*/
    
    @SuppressLint("InlinedApi")
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        // The ids added here are matched in onOptionsItemSelected; the same numbers set the items'
        // order.
        menu.add(Menu.NONE, 10, 10, "Search Bar");	// show / hide search bar
        menu.add(Menu.NONE, 201, 201, "Share with Screenshot");
        menu.add(Menu.NONE, 905,905, "Rate Me");
        menu.add(Menu.NONE, 900, 900, "About");
        menu.add(Menu.NONE, 901, 901, "Refresh");
        menu.add(Menu.NONE, 903, 903, "Share to Friend");
        menu.add(Menu.NONE, 999, 999, "Exit");
        
        // Inspect the ActionProvider for R.menu.main .xml
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // The share provider from the XML menu gets a default plain-text intent; jsResponse01
        // later replaces it through setShareIntent when the page reports a URL.
        myShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        
        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_SEND);
        myIntent.putExtra(Intent.EXTRA_SUBJECT, "Share you the location");
        // theURL0 can still be empty here, in which case the default share text holds only the
        // sign-off line.
        myIntent.putExtra(Intent.EXTRA_TEXT,  theURL0+ " \n by Android App - L Map");
        myIntent.setType("text/plain");
        // set default string
        myShareActionProvider.setShareIntent(myIntent);
		myShareActionProvider.setOnShareTargetSelectedListener(
                new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                        Log.i(LOG_TAG, "onShareTargetSelected");
                        return false;
                    }
                });
        return true;
    }
    
    /**
     * The null check covers a page answer that arrives before the options menu has been created.
     */
    private void setShareIntent(Intent shareIntent) {
        if (myShareActionProvider != null) {
            myShareActionProvider.setShareIntent(shareIntent);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LOG_TAG, "onOptionsItemSelected");
        // Every item falls through to return true, so each selection counts as handled here.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case 200: 	/* Share to friends*/
			getUrlAndShare();
	        break;
	    case 10:
	    		wv.loadUrl("javascript:menuBarToggle();");
	    		break;
	    case 101:
	    		wv.loadUrl("javascript:ScreenSizeNext();");
	    		break;
	    case 111:
	        wv.loadUrl("javascript:GetSensorLocation();");
	        break;
	    case 201:	// Share to Apps
	    		String theFileName = null;
	    		try {
		    		// An IOException leaves theFileName null, which the check below turns into a
		    		// toast.
		    		theFileName = CaptureScreen(wv);
	    		} catch (IOException e) {
				e.printStackTrace();
			}
	    		if (theFileName == null) {
	    			theToast(theC, "Unable to save the screenshot", "LONG");
	    			break;
	    		}
	    		
	    	    Intent it = new Intent(Intent.ACTION_SEND); 
	            it.putExtra(Intent.EXTRA_SUBJECT, "L Map image ");
	            // The file URI is built from the relative THEIMAGEPATH plus the returned name, so
	            // it must match the path CaptureScreen wrote.
	            it.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+THEIMAGEPATH+theFileName));
	            it.putExtra(Intent.EXTRA_TEXT, theURL0+ " \n by Android App - L Map"); 
	            it.setType("image/*"); 
	            startActivity(Intent.createChooser(it, "Share...")); 
	            break;
	    case 999:
            finish();
            break;
        case 900:	
        		theAlert();
            break;
        case 901:
        		// Refresh shows a three-second loading dialog while THELURL reloads with its query
        		// suffix.
        		runLoadingDialog(3);
        		checkAndLoadLUrl();
            break; 
        case 903:	/* Share to friends*/
    	    		Intent it2 = new Intent(Intent.ACTION_SEND); 
	            it2.putExtra(Intent.EXTRA_SUBJECT, "Android App - L Map"); 
	            it2.putExtra(Intent.EXTRA_TEXT, "Please download L Map at this link:  \n https://play.google.com/store/apps/details?id=hk.galvizo.lmap");
	            it2.setType("text/plain"); 
	            startActivity(Intent.createChooser(it2, "Share to Friend...")); 
	            break;
        case 905:
        		AppRater.showRateDialog(this,null);
            break;
	    		
        case 1000:	// Save Screenshot
        		theToast(theC, "Done! \nSaved in "+THEIMAGEPATH, "LONG");
        		try {
			    	    		CaptureScreen(wv);
	    	    		} catch (IOException e) {
				e.printStackTrace();
	    	    		}
        		break;
			
        }
        return true;
    }
    
    /* --------------------------------------------
     * 
     *  End of Menu Process
     * 
     * -------------------------------------------*/
   
    /* --------------------------------------------
     * 
     *  	Methods / Functions
     * 
     * -------------------------------------------*/
	
    public void checkAndLoadUrl(String THEURL) {
    		
    		// Counts the attempt for the retry logic, logs the URL to tv_debug, and appends a
    		// fixed suffix. For example, with app version 1.0, URL X loads as X +
    		// "/&channel=lmap&media=android&v=1.0".
    		connectionCount++;
    		
    		tv_debug.setText(tv_debug.getText().toString()+"\n\ncheckAndLoadUrl: "+THEURL);
		wv.loadUrl(THEURL+"/&channel=lmap&media=android&v="+HM.getAppVersion(this));
	}
    
    public void checkAndLoadUrl_process(String THEURL) {
	    // Loads the raw link with no suffix and no change to the retry counter.
	    wv_process.loadUrl(THEURL);
	}
	
    /**
     * Same counting and suffix as checkAndLoadUrl, applied to THELURL, without the debug log line.
     */
    public void checkAndLoadLUrl() {
		connectionCount++;
		wv.loadUrl(THELURL+"/&channel=lmap&media=android&v="+HM.getAppVersion(this));
	}
	
	/**
	 * Reads wv's drawing cache, makes sure the directory exists, and writes a JPEG at quality 90
	 * under a time-stamped name. It returns only the file name, so callers prefix THEIMAGEPATH.
	 * Two captures in the same second share a name, and the second overwrites the first.
	 */
	public String CaptureScreen(WebView webView) throws IOException {

	        
	    createDirectory();
	    Bitmap image = webView.getDrawingCache();
	    Canvas canvas = new Canvas(image);
	    String theFileName = "LMap-"+RightNowTime()+".jpg";
	    File f = new File (THEIMAGEPATH + theFileName);
	    f.createNewFile();
	    FileOutputStream fos = new FileOutputStream(f);      
	    image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
	    fos.close();
	    return theFileName;
	}
	
	    private void createDirectory() {
	    	File AppDirectory = new File(THEIMAGEPATH);
	        // mkdirs creates any missing parent directories; an existing directory is fine, and
	        // the result is not checked.
	        AppDirectory.mkdirs();
	    }
	
	/**
	 * Fourteen digits with no separators: year, month, day, hour on a 24-hour clock, minute and
	 * second, in local time.
	 */
	public String RightNowTime() {
		Date rightNow= new Date();
		SimpleDateFormat theFormat = new SimpleDateFormat ("yyyyMMddHHmmss");
		String rightNowTime = theFormat.format(rightNow);
		return rightNowTime;
	}
	
	/**
	 * Returns "v " plus the package version name, or an empty string if the package lookup fails.
	 */
	private String theVersionName(){
		String versionName="";
		
		try {
	        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        versionName = "v " +packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
		return versionName;
	}
	
	/**
	 * Asks the page for its point of view, then waits one second on a background thread so
	 * jsResponse01 can update theURL0. It saves whatever theURL0 holds by then under LastPosition,
	 * which is the older value if the page has not answered yet.
	 */
	public void saveLastPosition(){
		wv.loadUrl("javascript:droidPOVQuery();");
		   new Thread(new Runnable(){
	            public void run() {
	                try {
	                    Thread.sleep(1000);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	                savePreference("LastPosition", theURL0);
	            }
	        }).start();
	}
	
	private static final String LOG_TAG = "LMAP";
	
	/**
	 * Case-insensitive check for http or https; a null scheme gives false.
	 */
	private static boolean isWebScheme(String scheme) {
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/**
	 * A null origin, a missing host or a non-web scheme gives false. Otherwise the lowercased host
	 * must equal the map domain or end with a dot followed by it. For example, map.geoview.example
	 * passes, while notgeoview.example fails because the suffix check includes the dot.
	 */
	private static boolean isAppOrigin(String origin) {
		if (origin == null) return false;
		Uri u = Uri.parse(origin);
		String host = u.getHost();
		if (host == null || !isWebScheme(u.getScheme())) return false;
		host = host.toLowerCase();
		return host.equals("geoview.example") || host.endsWith(".geoview.example");
	}
	
	
	/* --------------------------------------------
    	*		Process to get URL from Google Maps
    	*		using volley
    	* 
    	* -------------------------------------------*/
	
	void handleSendText(Intent intent) {
	    // The text is kept in temp_SHARETEXT for doPending_searchTask. If HM finds links, the
	    // first goes to wv_process to be followed and converted. With no link, the search is
	    // queued and the base URL loads so the search can run once that page finishes. Null text
	    // loads nothing.
	    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	    temp_SHARETEXT = sharedText;
	    if (sharedText != null) {
	    		HM.Toast(theC, "Received text: "+sharedText, "LONG");
	    		String[] s = HM.extractLinks(sharedText);
	    		if (s.length > 0) {
			    	HM.Toast(theC, "Resolving link: "+s[0], "LONG");
    				checkAndLoadUrl_process(s[0]);
				} else {
					FLAG_pendingSearchTask = true;
					wv.loadUrl(THEURL1);
				}
	    }
	}	
	
	private RequestQueue queue;
	/**
	 * The request queue is created on first use and reused by later calls.
	 */
	private void openGMapUrl(String mUrl) {
		// Instantiate the RequestQueue once.
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url = null;
        try {
			// The link is encoded as form data, so a space becomes "+" and "&" becomes "%26"
			// before it is appended after URL=.
			url = URL_GMAP2LSV+URLEncoder.encode(mUrl, "UTF-8");
			tv_debug.setText(tv_debug.getText().toString()+"\n\nURL_GMAP2LSV url is: "+url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                	tv_debug.setText(tv_debug.getText().toString()+"\n\nResponse is: "+ response);
                	// A reply starting with http in any case counts as a converted map URL: wv
                	// loads it with the suffix, and wv_process stops so no further redirects are
                	// sent for conversion.
                	if (response.toLowerCase().startsWith("http")) {
                		HM.Toast(theC, "Successfully resolved the provided link...", "LONG");
                		checkAndLoadUrl(response);
                		wv_process.stopLoading();
                	    tv_debug.setText(tv_debug.getText().toString()+"\n\nwv url is: "+ wv.getUrl());
                	} else {
                		// Any other reply counts as failure only when it answers for the URL
                		// wv_process currently shows; replies for earlier redirect steps are
                		// ignored, and the default map loads when the final URL fails.
                		if (mUrl.equals(wv_process.getUrl())) {
                			HM.Toast(theC, "The link is not a valid Google Maps link", "LONG");
                			wv_process.stopLoading();
                			init_loadWebView_default();
                		}
                	}	
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	// A request error replaces the whole debug log with this one line.
                	tv_debug.setText("That didn't work!");
                }
            });
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        
	}
	
	/**
	 * Asks the page to convert THEGURL and shows a progress dialog. After three seconds on a
	 * background thread it loads THELURL on the UI thread if THELURL is not empty; jsResponse02
	 * may have replaced it in the meantime.
	 */
	public void loadGMapSharedUrl() {
		wv.loadUrl("javascript:droidGUrl2LUrl(" + THEGURL + ");");
		progressDialog = ProgressDialog.show(this, "Please wait....", "Preparing THELURL");
		
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog.isShowing()) {
							if (!THELURL.equals("")) {
								wv.loadUrl(THELURL);
							}
							progressDialog.dismiss();
						}
						if (!THELURL.equals("")) {
							wv.loadUrl(THELURL);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Asks the page for its point of view, then after one second on a background thread it shares
	 * theURL0 on the UI thread through a chooser, or reports that location data is not ready. That
	 * work runs only while the progress dialog is still showing.
	 */
	public void getUrlAndShare() {
		wv.loadUrl("javascript:droidPOVQuery();");
   	    progressDialog = ProgressDialog.show(this,
   	        "Please wait....", "Preparing location content");
   	    
   	    new Thread(new Runnable() {
   	        public void run() {   
   	            try {
   	                Thread.sleep(1000);
   	            } catch (InterruptedException e) {
   	                e.printStackTrace();
   	            }
			   MainActivity.this.runOnUiThread(new Runnable() {
			      public void run() {
					// Do the real work
					if (progressDialog.isShowing()) {
						if (!theURL0.equals("")) {
							Intent it2 = new Intent(Intent.ACTION_SEND); 
				            it2.putExtra(Intent.EXTRA_SUBJECT, "Share you the location"); 
				            it2.putExtra(Intent.EXTRA_TEXT, theURL0+ " \n by Android App - L Map");
				            it2.setType("text/plain"); 
				            startActivity(Intent.createChooser(it2, "Share...")); 
						} else {
							theToast(theC, "Location data is not ready", "SHORT");
						}
						progressDialog.dismiss();
					}
			      }
			   });
			}
		   }).start();
	}
	
	private ProgressDialog progressDialog;
	/**
	 * Shows a dialog and waits three seconds on the calling thread. If the dialog still shows, it
	 * dismisses it, toasts the given view's URL and runs the callback.
	 */
	private void getWebViewUrl(WebView wv, final Runnable callback) {
		progressDialog = ProgressDialog.show(this, "Please wait....", "Preparing THELURL");
		try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		
        if (progressDialog.isShowing()) {
        		progressDialog.dismiss();
        		
			// Do the real work
			HM.Toast(theC, wv.getUrl(), "LONG");
			callback.run();
        }
   	}

	// class for ConvertgUrl2lUrl
	class OpenGUrl2LUrlTask extends AsyncTask<String, Object, String> {
		/**
		 * doInBackground runs the blocking conversion in ConvertgUrl2lUrl. onPostExecute, on the
		 * UI thread, loads a result starting with http and otherwise falls back to the default
		 * map; an empty result from a failed request takes the fallback.
		 */
		@Override
	    protected void onPreExecute() {
	      super.onPreExecute();
	    }
		
		@Override
	    protected void onPostExecute(String result) {
	      if (result.toLowerCase().startsWith("http")) {
	    	  checkAndLoadUrl(result);
	      } else {
	    	  HM.Toast(theC, "Unable to resolve the link.", "LONG");
	    	  init_loadWebView_default();
	      }
	      Dev_showVar(result, "OpenGUrl2LUrlTask");
	      super.onPostExecute(result);
	    }
	    @Override
	    protected String doInBackground(String... params) {
	    		Log.w("lllllTAG", ""+params[0]);
	    		String theURL = ConvertgUrl2lUrl(params[0]);
	    		Log.w("lllllTAG", ""+theURL);
	    		return theURL;
	    }

	}

	/**
	 * Sends the encoded link as the URL query value of an HTTP POST to the conversion endpoint.
	 * BasicResponseHandler returns the body for a success status and throws for others; both
	 * exception types are caught and leave the result empty. An "ERROR" body is only logged, and
	 * because it does not start with http the task treats it as a failure.
	 */
	public String ConvertgUrl2lUrl(String GURL) {
		Log.w("ALEX DEBUG", "TESTING DEBUG - gUrl2lUrl");
		
		String theURL = new String();
		if (DevMode == 1) {
			theURL = "http://map.geoview.example/gmap2lsv/";
		} else {
			theURL = "http://map.geoview.example/gmap2lsv/";
		}
		
		String theParam = GURL;
		
		// convert to ASCII-UTF8
		try {
			theParam = URLEncoder.encode(theParam, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		theURL = theURL+"?URL="+theParam;
		Log.w("ALEX DEBUG theURLLLLLL", theURL);
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(theURL);
	    
	    String responseBody = "";
	    try {
	    		Log.w("ALEX DEBUG", "TESTING DEBUG - gUrl2lUrl before exec http");
	    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    		Log.w("ALEX DEBUG", "TESTING DEBUG - gUrl2lUrl After BasicResponseHandler()");
	    		
	        responseBody = httpclient.execute(httppost, responseHandler);
	        Log.w("ALEX DEBUG", "TESTING DEBUG - gUrl2lUrl responseBody:"+responseBody);
	    } catch (ClientProtocolException e) {
	    		Log.w("ALEX DEBUG", "TESTING DEBUG - gUrl2lUrl catch (ClientProtocolException e)");
	    } catch (IOException e) {
	    		Log.w("ALEX DEBUG", "TESTING DEBUG - gUrl2lUrl catch (IOException e): "+e);
	    }
	    
	    if (responseBody.equals("ERROR")) {
	    		Log.w("ALEX DEBUG", "Unable to resolve the link.: "+theURL);
	    }

	    Log.w("ALEX DEBUG", "TESTING DEBUG - gUrl2lUrl responseBody: "+responseBody);
		
	    return responseBody;
	}
	
	
	/**
	 * Does nothing unless DevMode is 1; then it toasts the value and keeps the last one in
	 * DEBUG_MSG for the About dialog.
	 */
	public void Dev_showVar(String THEVAR, String MYSTRING) {
		if (DevMode == 1) {
			theToast (theC, MYSTRING+": "+THEVAR, "LONG");
			DEBUG_MSG = "["+THEVAR+"]["+MYSTRING+"]";
		}
	}
	
	public void theAlert () {
		 // Email addresses in the text are made clickable by Linkify and the link movement method
		 // set below.
		 final SpannableString s = new SpannableString("Developer:\nAlex Wong \nalex.wong@geoview.example \n\n\nVersion: "+theVersionName()+"\n\n"+DEBUG_MSG);		  
		 
		 final TextView tx1 = new TextView(this);
		  tx1.setText(s);
		  tx1.setAutoLinkMask(-1);
		  tx1.setMovementMethod(LinkMovementMethod.getInstance());
		  tx1.setPadding(50, 100, 60, 150);
		  tx1.setTextSize(20);
		  tx1.setLineSpacing(5, 1);
		  Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
		 
		AlertDialog.Builder alert = new AlertDialog.Builder(theC);
		alert.setTitle("About");
		alert.setView(tx1);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		// Canceled.
			}
		});
		alert.show();
	}
	
	/**
	 * Any length word other than "LONG" gives a short toast; l must not be null.
	 */
	public static void theToast (Context c, String t, String l) {
		int Length = Toast.LENGTH_SHORT;
		if (l.equals("LONG")) Length = Toast.LENGTH_LONG;
	  	Toast.makeText(c, t, Length).show();
	}
	
	/* --------------------------------------------
     * 
     *  Save Preferences So far set to one key only
     * 
     * -------------------------------------------*/
	private void savePreference(String n, String v) { 
	    
	// We need an Editor object to make preference changes.
	    // All objects are from android.context.Context
	    SharedPreferences LStreetViewSettings = getSharedPreferences("LStreetViewSettings", MODE_PRIVATE);
	    // commit writes synchronously; saveLastPosition calls this from its background thread.
	    LStreetViewSettings.edit().putString(n, v).commit();
	}
	
	private String restorePreference(String n) {
		SharedPreferences LStreetViewSettings = getSharedPreferences("LStreetViewSettings", MODE_PRIVATE);
		// Returns an empty string when the key has never been saved.
		String pv = LStreetViewSettings.getString(n, "");
		return pv;
	}
	
	/**
	 * True when an active network is connected or connecting; otherwise it toasts a network
	 * problem and returns false.
	 */
	public boolean isNetworked() {
	    ConnectivityManager cm =
	            (ConnectivityManager) theC.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    boolean isConnected = activeNetwork != null &&
	                          activeNetwork.isConnectedOrConnecting();
	    if (!isConnected) theToast(theC, "Network problem", "LONG");
	    return isConnected;
	}
	
	/**
	 * Shows a dialog and dismisses it on the UI thread after the given number of seconds. The
	 * dialog is stored in the shared progressDialog field, so a later dialog replaces the
	 * reference.
	 */
	private void runLoadingDialog(final int seconds) {
		progressDialog = ProgressDialog.show(this, "Please wait....", "loading...it depends on your mobile and network speed.");
		
		new Thread(new Runnable() {
			public void run() {
				try {
                    Thread.sleep(seconds*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
			}
		}).start();
	}
	
	public void resetConnectionCount(){
	    	// Called from wv's onPageFinished, ending any retry cycle.
	    	connectionCount = 0;
	}
	
	/**
     * Retry with the fallback server.
     */
	public void tryNextServer() {
		// Raises the count and swaps every "map." in THELURL for "map1.", so a host beginning map.
		// moves to map1.; a URL with no such text is retried unchanged. checkAndLoadUrl then
		// raises the count again.
		connectionCount++;
		THELURL = THELURL.replace("map.", "map1.");
		theToast(theC, "Connecting "+THELURL+" ("+connectionCount+")", "SHORT");
		checkAndLoadUrl(THELURL);
	}
	
	@Override
	protected void onStop() {
	    super.onStop(); // Always call the superclass method first
	    // Each stop saves the last position, so it is kept when the user leaves the app.
	    saveLastPosition();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy(); // Always call the superclass method first	    
	    saveLastPosition();
	}
	
	String temp_SHARETEXT;
	
	/**
	 * Counts launches and stores the first launch time in the "apprater" preferences. Once 5
	 * launches and 3 days are both reached, it shows the rating dialog on every later launch until
	 * "No, thanks" sets dontshowagain.
	 */
	public static class AppRater {
	    private final static String APP_TITLE = "L Map";
	    private final static String APP_PNAME = "hk.galvizo.lmap";
	 
	    private final static int DAYS_UNTIL_PROMPT = 3;
	    private final static int LAUNCHES_UNTIL_PROMPT = 5;
	 
	    public static void app_launched(Context mContext) {
	        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	        if (prefs.getBoolean("dontshowagain", false)) { return ; }
	         
	        SharedPreferences.Editor editor = prefs.edit();
	         
	        // Increment launch counter
	        long launch_count = prefs.getLong("launch_count", 0) + 1;
	        editor.putLong("launch_count", launch_count);
	 
	        // Get date of first launch
	        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
	        // A stored time of 0 means no first launch has been recorded, so the current time is
	        // saved once.
	        if (date_firstLaunch == 0) {
	            date_firstLaunch = System.currentTimeMillis();
	            editor.putLong("date_firstlaunch", date_firstLaunch);
	        }
	 
	        // Wait at least n days before opening
	        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
	            // The delay is int arithmetic: 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which
	            // fits in an int. Example: launch 5 on the first day shows nothing, while launch 6
	            // on the fourth day shows the dialog.
	            if (System.currentTimeMillis() >= date_firstLaunch +
	                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
	                showRateDialog(mContext, editor);
	            }
	        }
	         
	        // The counter and first-launch time are committed whether or not the dialog was shown.
	        editor.commit();
	    }   
	     
	    /**
	     * editor may be null, as when called from the menu; then "No, thanks" only dismisses the
	     * dialog and nothing is stored. "Remind me later" stores nothing either, so the next
	     * qualifying launch shows the dialog again.
	     */
	    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
	        final Dialog dialog = new Dialog(mContext);
	        dialog.setTitle("Rate " + APP_TITLE);
	 
	        LinearLayout ll = new LinearLayout(mContext);
	        ll.setOrientation(LinearLayout.VERTICAL);
	 
	        TextView tv = new TextView(mContext);
	        tv.setText("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
	        tv.setWidth(240);
	        tv.setPadding(4, 0, 4, 10);
	        ll.addView(tv);
	         
	        Button b1 = new Button(mContext);
	        b1.setText("Rate " + APP_TITLE);
	        b1.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // A market: URI opens the app's store listing in whatever app handles that
	                // scheme.
	                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
	                dialog.dismiss();
	            }
	        });        
	        ll.addView(b1);
	 
	        Button b2 = new Button(mContext);
	        b2.setText("Remind me later");
	        b2.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                dialog.dismiss();
	            }
	        });
	        ll.addView(b2);
	 
	        Button b3 = new Button(mContext);
	        b3.setText("No, thanks");
	        b3.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                if (editor != null) {
	                    editor.putBoolean("dontshowagain", true);
	                    editor.commit();
	                }
	                dialog.dismiss();
	            }
	        });
	        ll.addView(b3);
	 
	        dialog.setContentView(ll);        
	        dialog.show();        
	    }
	}
	
	/**
	 * Starts speech recognition with the web-search model and up to three results; the result
	 * comes back in onActivityResult under the same request code.
	 */
	public void speakSearch() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		int noOfMatches = 3;
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, noOfMatches);

		// This controls the length of silence (in milliseconds) that the recognizer should allow after it receives recognized speech before ending the recording 
		// This should only be used for cases where the speech cutoff time is important, like if you intend to vibrate the phone when the recognizer stops listening.
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(2000));
		// hould typically be a value larger than EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS.
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, new Long(50));

		// Silence lengths are in milliseconds: two seconds of silence ends input, and 50 ms is the
		// minimum input length.
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(2000));

		startActivityForResult(intent, REQUEST_CODE_VOICE_RECOGNITION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    //we are checking the request code that we sent in startActivityForResult
	    if (requestCode == REQUEST_CODE_VOICE_RECOGNITION) {
	    		String voiceResult = "";
	        //we must include Android.permission.RECORD_AUDIO permission on the manifest
	        if (resultCode == RESULT_OK) {
	            // Only the first, best match is used.
	            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	            if (!textMatchList.isEmpty()) {
	                // A first match containing "search", or the Chinese keyword below, has that
	                // word removed and starts a general web search instead of a map search.
	                if (textMatchList.get(0).contains("search")) {
	                    String searchQuery = textMatchList.get(0).replace("search","");
	                    Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
	                    search.putExtra(SearchManager.QUERY, searchQuery);
	                    startActivity(search);
	                } else if (textMatchList.get(0).contains("搜尋")) {
	                    String searchQuery = textMatchList.get(0).replace("搜尋","");
	                    Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
	                    search.putExtra(SearchManager.QUERY, searchQuery);
	                    startActivity(search);
	                // Voice Output
	                } else if (HM.isEng(textMatchList.get(0)) ) {
	                		voiceResult += textMatchList.get(0);
	                		searchByText(voiceResult);
	                } else {
	                		voiceResult += textMatchList.get(0).replace(" ", "");
	                		searchByText(voiceResult);
	                }
	            }
	        } else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
	            Log.e(LOG_TAG, "Audio Error");
	        } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
	            Log.e(LOG_TAG, "Client Error");
	        } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
	            Log.e(LOG_TAG, "Network Error");
	        } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
	            Log.e(LOG_TAG, "No Match");
	        } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
	            Log.e(LOG_TAG, "Server Error");
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The location and voice codes route both permission results and the speech result; the voice
	 * code serves both the RECORD_AUDIO request and startActivityForResult.
	 */
	private static final int REQUEST_CODE_VOICE_RECOGNITION = 1002;
	private static final int REQUEST_CODE_location = 1001;
	private static final int PERMISSIONS_CODE_location = 101;
	private static final int PERMISSIONS_CODE_recordaudio = 102;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_location : {
				// Only the first grant result is checked, since each request asks for one
				// permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// call
					gotoDeviceLocation();
				}
				break;
			} 
			case REQUEST_CODE_VOICE_RECOGNITION : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// call
					speakSearch();
				}
				break;
			}
		
		}
	}
	
	/**
	 * Exposed to the page as classNameBeExposedInJs. Its annotated methods run on a WebView
	 * background thread, which is why view updates are posted with runOnUiThread.
	 */
	public class ClassBeBindedToJS {
	    @JavascriptInterface
		public String jsResponse01(String THEURL) {
    			Log.i(LOG_TAG, "jsResponse01: "+THEURL);
    			
    			// theURL0 is read later by the share paths and by saveLastPosition.
    			theURL0 = THEURL;
    			Intent myIntent = new Intent();
    			myIntent.setAction(Intent.ACTION_SEND);
    			myIntent.putExtra(Intent.EXTRA_SUBJECT, "Share you the location");
    			myIntent.putExtra(Intent.EXTRA_TEXT,  theURL0+ " \n by Android App - L Map");
    			myIntent.setType("text/plain");
    			runOnUiThread(new Runnable() {
    				public void run() {
    					setShareIntent(myIntent);
    				}
    			});
    			
    			return "response from js";
		}
	    
	    @JavascriptInterface
		public String jsResponse02(String THERESULTURL) {
	    		// THELURL changes at once, and the page load is posted to the UI thread because
	    		// WebView calls must run there.
	    		THELURL = THERESULTURL;
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				wv.loadUrl(THERESULTURL);
	    			}
	    		});
	    		return "response from js";
		}
	    
	    @JavascriptInterface
		public void jsResponse03() {
	    		theToast(theC, "Ads Clicked", "LONG");
		}
	    
	    @JavascriptInterface
	    public void jsResponse04(String LatLng) {
	    	Log.w(LOG_TAG, LatLng);
	    	// open the Street View app at the given position
	    	String[] theLatLng = LatLng.split(",");
	    	String lat = theLatLng[0], lng = theLatLng[1];
	    	String strUri = "google.streetview:cbll=" + lat + "," + lng;

	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
	    	startActivity(intent);
	    }
	    
	    @JavascriptInterface
			public void js_searchByText(String LatLng) {
			}
			
			@JavascriptInterface
			public void js_mapLoadedCallback() {
				// Records that the page reported its map as loaded.
				FLAG_mapLoaded = true;
			}
	}
}
/* End of (MainActivity) */
