/*
 * Robolectric tests of how the activity turns outside links into map links. A viewed link, or a
 * link found in shared text, is sent to the local conversion server, and its answer is loaded into
 * the map view with the channel parameters appended. The server starts once for the class and
 * stops after all its tests. Shared text with no link is searched on the map instead, once the map
 * page finishes.
 */
package hk.galvizo.lmap;

import static hk.galvizo.lmap.MainActivityTest.MAP;
import static hk.galvizo.lmap.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import gmap2lsv.Gmap2LsvServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Opened and shared links go through the conversion stand-in, which the hosts file puts on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LinkConversionTest {
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binds port 80 on the loopback address; if the port is taken or needs privileges, start
		// throws and every test in the class fails.
		server = Gmap2LsvServer.start(80);
	}

	@AfterClass
	public static void stopServer() {
		// A delay of 0 closes the server without waiting for exchanges still in progress.
		server.stop(0);
	}

	/** Lets the server's answer reach the main looper, then gives what the view loaded. */
	private static String awaitLoad(WebView view) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds, and the loop ends as soon as any URL
		// has loaded; if none loads in time it returns null, and the caller's assertEquals fails.
		for (int i = 0; i < 100 && shadowOf(view).getLastLoadedUrl() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(view).getLastLoadedUrl();
	}

	private static Intent send(String text) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	@Test
	public void viewLinksOfGoogleAreConvertedAndMapLinksLoadAsTheyAre() throws Exception {
		// The @LAT,LNG in the link is found by the server, and its answer comes back with
		// /&channel=lmap&media=android&v=1.0 appended.
		MainActivity google = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/@22.2783,114.1747,15z")));
		assertEquals("http://map.geoview.example/lmap/?ll=22.2783,114.1747/&channel=lmap&media=android&v=1.0", awaitLoad(google.wv));

		// A link already on the map's own host is loaded without the server, so the next line
		// reads the result at once.
		MainActivity map = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://map.geoview.example/lmap/?ll=1,2")));
		assertEquals("http://map.geoview.example/lmap/?ll=1,2/&channel=lmap&media=android&v=1.0", shadowOf(map.wv).getLastLoadedUrl());
	}

	@Test
	public void sharedLinkIsResolvedOnceItsPageFinishes() throws Exception {
		String link = "https://maps.google.com/?q=22.3,114.17";
		MainActivity a = launch(send("Look here: " + link));
		// The link pulled out of the shared text goes to wv_process first, not to the map view.
		assertEquals(link, shadowOf(a.wv_process).getLastLoadedUrl());
		assertNull(shadowOf(a.wv_process).getJavascriptInterface("classNameBeExposedInJs"));	// a page of any site
		// Robolectric loads no pages, so the finish is fired by hand; only after it does the
		// activity ask the server.
		shadowOf(a.wv_process).getWebViewClient().onPageFinished(a.wv_process, link);
		assertEquals("http://map.geoview.example/lmap/?ll=22.3,114.17/&channel=lmap&media=android&v=1.0", awaitLoad(a.wv));

		String noPosition = "https://goo.gl/maps/abc";
		MainActivity b = launch(send(noPosition));
		// The server finds no position in this link and answers ERROR, so the test expects the
		// plain map and a toast.
		shadowOf(b.wv_process).getWebViewClient().onPageFinished(b.wv_process, noPosition);
		assertEquals(MAP, awaitLoad(b.wv));
		assertEquals("The link is not a valid Google Maps link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharedTextIsSearchedOnceTheMapHasLoaded() {
		// Text with no link is not converted: the map page is loaded as is, and the search waits
		// for that page to finish.
		MainActivity a = launch(send("Victoria Peak"));
		assertEquals("https://secure.geoview.example/lmap/", shadowOf(a.wv).getLastLoadedUrl());
		shadowOf(a.wv).getWebViewClient().onPageFinished(a.wv, "https://secure.geoview.example/lmap/");
		// The shared text is passed quoted inside a JavaScript call to the page.
		assertEquals("javascript:searchByText(\"Victoria Peak\");", shadowOf(a.wv).getLastLoadedUrl());
	}
}
