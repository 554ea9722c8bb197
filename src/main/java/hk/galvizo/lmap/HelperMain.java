/*
 * Keeps string settings in one private preferences file, checks whether any app can handle speech
 * recognition, reads the installed version name, and tests text: it pulls out the web links it
 * holds, or tells whether it is all ASCII.
 */
package hk.galvizo.lmap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelperMain {
	private static final Pattern WEB_LINK = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);
	
	public HelperMain(Context c) {
	}
	
	public String LoadFromPref(Context c, String n) {
		// Gives null for a key that was never saved.
		return c.getSharedPreferences("LStreetViewSettings", Context.MODE_PRIVATE).getString(n, null);
	}
	
	public void SaveToPref(Context c, String n, String v) {
		// commit writes before returning; its success result is ignored.
		c.getSharedPreferences("LStreetViewSettings", Context.MODE_PRIVATE).edit().putString(n, v).commit();
	}
	
	public boolean checkVoiceRecognition(Context c) {
		return !c.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}
	
	public String getAppVersion(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// When the package lookup fails, the caller gets an empty version instead of an
			// exception.
			return "";
		}
	}
	
	public void Toast(Context c, String t, String l) {
		MainActivity.theToast(c, t, l);
	}
	
	public String[] extractLinks(String text) {
		ArrayList<String> links = new ArrayList<String>();
		Matcher m = WEB_LINK.matcher(text);
		// Each match runs up to the next whitespace, so a sentence's final dot right after a link
		// stays part of that link.
		while (m.find()) {
			links.add(m.group());
		}
		return links.toArray(new String[0]);
	}
	
	public boolean isEng(String text) {
		// An empty string counts as ASCII.
		return text.matches("\\p{ASCII}*");
	}
}
