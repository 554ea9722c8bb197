/*
 * Robolectric tests of the main activity as a user drives it: launching, buttons, voice search,
 * the menu, the back key, the JavaScript bridge, page errors, geolocation and link guards, the
 * rate prompt and permission answers. Most tests start through launch and then read the map view's
 * last loaded URL, where calls into the page show up as javascript: URLs. Work the app does on a
 * background thread is awaited with awaitMain. Preferences saved in a test carry over to later
 * launches in the same test only, as Robolectric resets app state between tests.
 */
package hk.galvizo.lmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * What a plain launch loads; the tests also expect it after a failed conversion, a refresh or
	 * a denied permission.
	 */
	static final String MAP = "https://secure.geoview.example/lmap//&channel=lmap&media=android&v=1.0";
	/**
	 * A map link at a fixed position, used as the page's answer and as a history entry.
	 */
	static final String LINK = "http://map.geoview.example/lmap/?ll=22.3,114.17";

	/** Starts the app as Android does; the permission screen that the launch may start is passed over. */
	static MainActivity launch(Intent intent) {
		// setup runs create, start, postCreate, resume and visible, the same steps a real launch
		// takes.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Clearing the started activities keeps the permission request from being read as the next
		// started activity by a test.
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	static MainActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static String lastLoaded(MainActivity a) {
		return shadowOf(a.wv).getLastLoadedUrl();
	}

	static MainActivity.ClassBeBindedToJS bridge(MainActivity a) {
		// Returns null when the activity registered no bridge under this name.
		return (MainActivity.ClassBeBindedToJS) shadowOf(a.wv).getJavascriptInterface("classNameBeExposedInJs");
	}

	/** Gives a background thread of the app the time it sleeps, then runs what it posted. */
	static void awaitMain(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers an activity for the speech intent, so HelperMain.checkVoiceRecognition finds one
	 * and the voice button is shown.
	 */
	static void installSpeechRecognizer() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
	}

	static Intent sharedBy(Intent chooser) {
		// Shares are wrapped in a chooser; this unwraps the intent inside it.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void launchShowsTheMapAndAsksForTheLocationUntilTried() {
		MainActivity first = launch();
		// A first launch loads the plain map, shows the version, hides the voice button because no
		// recognizer is installed, asks for fine location and counts one launch for the rate
		// prompt.
		assertEquals(MAP, lastLoaded(first));
		assertEquals("v1.0", first.tv_version.getText().toString());
		assertEquals(View.GONE, first.fab_voice.getVisibility());
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1, first.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

		installSpeechRecognizer();
		// With geolocation marked as tried, the next launch asks for no location permission.
		first.HM.SaveToPref(first, "SHAREPREF_TRIEDGEOLOCATION", "TRUE");
		MainActivity again = launch();
		assertEquals(View.VISIBLE, again.fab_voice.getVisibility());
		assertNull(shadowOf(again).getLastRequestedPermission());
	}

	@Test
	public void mapButtonsDriveThePage() {
		MainActivity a = launch();
		a.bn_screensize.performClick();
		assertEquals("javascript:ScreenSizeNext();", lastLoaded(a));
		a.bn_streetviewapp.performClick();
		assertEquals("javascript:droidLatLng();", lastLoaded(a));
		a.bn_bw.performClick();
		assertEquals("javascript:moveForward(false);", lastLoaded(a));
		a.bn_location.performClick();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

		// Nine taps on center only recenter the map; the tenth also opens the debug panel.
		for (int i = 0; i < 9; i++) a.bn_center.performClick();
		assertEquals("javascript:centerTheMap();", lastLoaded(a));
		assertEquals(View.GONE, a.findViewById(R.id.sv_debug).getVisibility());
		a.bn_center.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sv_debug).getVisibility());
	}

	@Test
	public void longPressOnForwardRepeatsUntilTheNextTap() {
		MainActivity a = launch();
		// The long press starts a repeat: after a backward step and two idle seconds, the forward
		// call has been sent again.
		a.bn_fw.performLongClick();
		assertEquals("javascript:moveForward(true);", lastLoaded(a));
		for (int i = 0; i < 2; i++) {
			a.bn_bw.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals("javascript:moveForward(true);", lastLoaded(a));
		}
		a.bn_fw.performLongClick();	// a second long press, and a tap before it repeats
		// A tap on forward after the long press stops the repeat, so after four idle seconds the
		// backward step is still the last call.
		a.bn_fw.performClick();
		a.bn_bw.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("javascript:moveForward(false);", lastLoaded(a));
	}

	@Test
	public void shareLocationWaitsForThePagesLink() throws Exception {
		MainActivity a = launch();
		a.fab_main.performClick();
		// Sharing first asks the page for its point of view and then waits for the answer on a
		// background thread.
		assertEquals("javascript:droidPOVQuery();", lastLoaded(a));
		awaitMain(1500);
		// With no answer by the end of the wait, the app shows this toast and starts no share.
		assertEquals("Location data is not ready", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		a.fab_main.performClick();
		// Answering through jsResponse01 before the wait ends makes the share text start with the
		// page's link.
		bridge(a).jsResponse01(LINK);
		awaitMain(1500);
		assertTrue(sharedBy(shadowOf(a).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT).startsWith(LINK));
	}

	@Test
	public void voiceSearchAsksForTheMicrophoneThenSearches() {
		installSpeechRecognizer();
		MainActivity a = launch();
		a.fab_voice.performClick();
		// Without the microphone permission, the tap only asks for it and starts no recognizer.
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(shadowOf(a).getNextStartedActivity());

		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a.fab_voice.performClick();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(a).getNextStartedActivity().getAction());

		// Speech that starts with a search word, in English or Chinese, opens a web search for the
		// rest.
		assertEquals("pizza", webSearchFor(a, "search pizza"));
		assertEquals("薄扶林", webSearchFor(a, "搜尋薄扶林"));
		// Other speech searches the map; 太平 山 loses its space while Victoria Peak keeps its own,
		// so spaces are dropped only from non-ASCII text.
		a.onActivityResult(1002, Activity.RESULT_OK, speechResult("Victoria Peak"));
		assertEquals("javascript:searchByText(\"Victoria Peak\");", lastLoaded(a));
		a.onActivityResult(1002, Activity.RESULT_OK, speechResult("太平 山"));
		assertEquals("javascript:searchByText(\"太平山\");", lastLoaded(a));
	}

	static Intent speechResult(String said) {
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(said)));
	}

	static String webSearchFor(MainActivity a, String said) {
		a.onActivityResult(1002, Activity.RESULT_OK, speechResult(said));
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		// trim lets the query match whatever spacing is left after the search word.
		return search.getStringExtra(SearchManager.QUERY).trim();
	}

	@Test
	public void optionsMenuItemsDoTheirJobs() throws Exception {
		MainActivity a = launch();
		// Idling runs the posted work, after which the share provider must be set.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(a.myShareActionProvider);

		// Item 10 toggles the page's menu bar, and 901 reloads the plain map with a dialog that
		// closes within 3.5 seconds.
		shadowOf(a).clickMenuItem(10);
		assertEquals("javascript:menuBarToggle();", lastLoaded(a));
		shadowOf(a).clickMenuItem(901);
		assertEquals(MAP, lastLoaded(a));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		awaitMain(3500);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The about box writes the version as "v 1.0", unlike the "v1.0" label shown at launch.
		shadowOf(a).clickMenuItem(900);
		TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(about.getText().toString().contains("Version: v 1.0"));

		// Item 903 shares the app's store page, 905 shows a dialog, and 999 finishes the activity.
		shadowOf(a).clickMenuItem(903);
		assertTrue(sharedBy(shadowOf(a).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT)
				.contains("https://play.google.com/store/apps/details?id=hk.galvizo.lmap"));

		shadowOf(a).clickMenuItem(905);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(a).clickMenuItem(999);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeyGoesBackInTheMapElseFinishes() {
		MainActivity a = launch();
		// Robolectric keeps no page history on its own, so two entries are pushed; the second back
		// press finds no earlier page and finishes the activity.
		shadowOf(a.wv).pushEntryToHistory(MAP);	// the host's part: the pages that finished loading
		shadowOf(a.wv).pushEntryToHistory(LINK);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(a.wv).getGoBackInvocations());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void bridgeLoadsToastsAndOpensStreetView() throws Exception {
		MainActivity a = launch();
		// The bridge is called off the main thread, so jsResponse02 must post its load; the map
		// stays at MAP until the looper runs it.
		Thread page = new Thread(() -> bridge(a).jsResponse02(LINK));	// the page calls the bridge on its own thread
		page.start();
		page.join();
		assertEquals(MAP, lastLoaded(a));	// a WebView is driven from the main thread only
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LINK, lastLoaded(a));
		// jsResponse03 only shows a toast, and jsResponse04 opens a view intent with cbll set to
		// the position it is given.
		bridge(a).jsResponse03();
		assertEquals("Ads Clicked", ShadowToast.getTextOfLatestToast());
		bridge(a).jsResponse04("22.3,114.17");
		Intent streetView = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, streetView.getAction());
		assertEquals("google.streetview:cbll=22.3,114.17", streetView.getDataString());
	}

	@Test
	public void pageErrorsRetryThenBlankTheMap() {
		MainActivity a = launch();
		WebViewClient client = shadowOf(a.wv).getWebViewClient();
		// The first host error reloads MAP and shows a toast; the second gives up with a blank
		// page, so the activity counts failures.
		client.onReceivedError(a.wv, WebViewClient.ERROR_HOST_LOOKUP, "no host", MAP);
		assertEquals(MAP, lastLoaded(a));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connecting "));
		client.onReceivedError(a.wv, WebViewClient.ERROR_HOST_LOOKUP, "no host", MAP);
		assertEquals("about:blank", lastLoaded(a));
		assertEquals("Please check network connection and try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guardsGrantGeolocationToTheMapAndSendTheStoreOutside() {
		MainActivity a = launch();
		boolean[] allowed = new boolean[1];
		// Geolocation is granted to the map's own origin; a look-alike host that only contains the
		// map's domain is refused.
		shadowOf(a.wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://secure.geoview.example", (origin, allow, retain) -> allowed[0] = allow);
		assertTrue(allowed[0]);
		shadowOf(a.wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://geoview.example.evil.test", (origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);

		WebViewClient client = shadowOf(a.wv).getWebViewClient();
		// Store links leave the app as a started activity, while map links load in the view and
		// start nothing.
		client.shouldOverrideUrlLoading(a.wv, "https://play.google.com/store/apps/details?id=hk.galvizo.lmap");
		assertEquals("https://play.google.com/store/apps/details?id=hk.galvizo.lmap", shadowOf(a).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(a.wv, LINK);
		assertEquals(LINK, lastLoaded(a));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void leavingSavesThePagesPosition() throws Exception {
		// Built directly rather than through launch, so any permission request stays queued, which
		// this test doesn't read.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		// Stopping the activity asks the page for its position, and the answer is saved as
		// LastPosition after the app's wait.
		controller.pause().stop();
		assertEquals("javascript:droidPOVQuery();", lastLoaded(a));
		bridge(a).jsResponse01(LINK);
		awaitMain(1500);
		assertEquals(LINK, a.getSharedPreferences("LStreetViewSettings", 0).getString("LastPosition", null));
	}

	@Test
	public void ratePromptComesAfterFiveLaunchesAndThreeDays() {
		MainActivity a = launch();
		// Launches two to five; the first was counted by launch, and five launches alone bring no
		// prompt.
		for (int i = 2; i <= 5; i++) MainActivity.AppRater.app_launched(a);
		assertNull(ShadowDialog.getLatestDialog());

		SharedPreferences prefs = a.getSharedPreferences("apprater", 0);
		prefs.edit().putLong("date_firstlaunch", prefs.getLong("date_firstlaunch", 0) - Duration.ofDays(3).toMillis()).commit();	// three days have gone by
		// With the first launch now three days back, the sixth launch shows the prompt, and rating
		// opens the store by market: link.
		MainActivity.AppRater.app_launched(a);
		rateButton("Rate L Map").performClick();
		assertEquals("market://details?id=hk.galvizo.lmap", shadowOf(a).getNextStartedActivity().getDataString());

		MainActivity.AppRater.app_launched(a);
		// After No, thanks, no further prompt appears, even once ShadowDialog.reset has cleared
		// the last dialog.
		rateButton("No, thanks").performClick();
		ShadowDialog.reset();
		MainActivity.AppRater.app_launched(a);
		assertNull(ShadowDialog.getLatestDialog());
	}

	static View rateButton(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Expects the first child of the dialog content to hold the buttons as TextViews; another
		// layout breaks this lookup.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View b = buttons.getChildAt(i);
			if (text.equals(((TextView) b).getText().toString())) return b;
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void permissionAnswersGoOnWithTheirJob() {
		MainActivity a = launch();
		String[] location = { Manifest.permission.ACCESS_FINE_LOCATION };
		// A denied location answer leaves the map as it was.
		a.onRequestPermissionsResult(1001, location, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(MAP, lastLoaded(a));

		shadowOf(a.getApplication()).grantPermissions(location);
		// A granted answer asks the page for the sensor location and marks geolocation as tried.
		a.onRequestPermissionsResult(1001, location, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("javascript:getSensorLocation();", lastLoaded(a));
		assertEquals("TRUE", a.HM.LoadFromPref(a, "SHAREPREF_TRIEDGEOLOCATION"));

		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Request code 1002 is the same one used for speech results; a granted microphone goes on
		// to start the recognizer.
		a.onRequestPermissionsResult(1002, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(a).getNextStartedActivity().getAction());
	}
}
