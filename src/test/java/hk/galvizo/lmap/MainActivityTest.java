package hk.galvizo.lmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String MAP = "https://secure.geoview.example/lmap//&channel=lmap&media=android&v=1.0";

	static MainActivity launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static MainActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void launchShowsTheMapAndAsksForTheLocationUntilTried() {
		MainActivity first = launch();
		assertEquals(MAP, shadowOf(first.wv).getLastLoadedUrl());
		assertEquals("v1.0", first.tv_version.getText().toString());
		assertEquals(View.GONE, first.fab_voice.getVisibility());
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1, first.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		first.HM.SaveToPref(first, "SHAREPREF_TRIEDGEOLOCATION", "TRUE");
		MainActivity again = launch();
		assertEquals(View.VISIBLE, again.fab_voice.getVisibility());
		assertNull(shadowOf(again).getLastRequestedPermission());
	}
}
