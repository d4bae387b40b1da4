package com.caltavex.livesubcountandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltavex.constant.ConstantKey;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the backend stand-ins of stubs/ (started by the build).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final String SERVER = "http://localhost:1337/parse/";

	@Before
	public void resetApp() {
		ParseUser.logOut();
		ConstantKey.objAppType = null;
		ConstantKey.arrFreeGiftAppList.clear();
		ConstantKey.arrFreeGiftUserAppList.clear();
		MainActivity.isLogout = false;
	}

	/** Runs the main looper until the condition holds (Parse answers on it), at most 20 s. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Makes a Google account known to the backend (as the sign-in does) and caches it as the
	 * current Parse user, as a person who signed in before has it.
	 */
	static ParseUser signIn(String name) throws Exception {
		Map<String, Object> params = new HashMap<>();
		params.put("id", unique("test-"));
		params.put("displayName", name);
		params.put("avatarUrl", "http://localhost:1337/images/app_icon.png?sz=50");
		params.put("accessToken", "token");
		params.put("refreshToken", "refresh");
		params.put("coins", 20);
		params.put("bundleId", "com.caltavex.livesubcountandroid");
		String token = ParseCloud.callFunction(ConstantKey.kLBFunctionLoginWithYouTube, params);
		return ParseUser.become(token);
	}

	/** Changes stored fields of a user with the master key, as the backend's operators can. */
	static void updateUser(String objectId, String json) throws Exception {
		rest("PUT", "users/" + objectId, json);
		ParseUser.getCurrentUser().fetch();
	}

	static JSONObject rest(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "livesubcount");
		c.setRequestProperty("X-Parse-Master-Key", "livesubcount-master");
		c.setRequestProperty("Content-Type", "application/json");
		if (json != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** The server forgets the user's sessions, so the next call with the cached one fails. */
	static void endSessions(ParseUser user) throws Exception {
		JSONArray sessions = records("sessions", "{\"user\":" + pointer(user.getObjectId()) + "}");
		for (int i = 0; i < sessions.length(); i++) {
			rest("DELETE", "sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
		}
	}

	/** The user signs in again and gets a new session. */
	static void renewSession(ParseUser user) throws Exception {
		ParseUser.become(rest("POST", "loginAs", "{\"userId\":\"" + user.getObjectId() + "\"}").getString("sessionToken"));
	}

	/** A pointer to a user, as the backend stores it. */
	static String pointer(String objectId) {
		return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + objectId + "\"}";
	}

	/** The stored rows under a REST path (e.g. classes/Report) that match a where clause, oldest first. */
	static JSONArray records(String path, String where) throws Exception {
		return rest("GET", path + "?order=createdAt&where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
	}

	/** Launches the app with a cached user, as a person does, and returns the tab host it opens. */
	static TabbedActivity openTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent tabs = nextStarted(main, TabbedActivity.class);
		return Robolectric.buildActivity(TabbedActivity.class, tabs).setup().get();
	}

	static Intent nextStarted(Activity activity, Class<?> screen) {
		waitFor(screen.getSimpleName() + " started", () -> {
			Intent next = shadowOf(activity).peekNextStartedActivity();
			while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(screen.getName()))) {
				shadowOf(activity).getNextStartedActivity();
				next = shadowOf(activity).peekNextStartedActivity();
			}
			return next != null;
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	static boolean started(Activity activity, Class<?> screen) {
		for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
				return true;
			}
		}
		return false;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static WebView waitForBrowser() {
		waitFor("sign-in dialog", () -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.webView1) != null);
		return (WebView) latestDialog().findViewById(R.id.webView1);
	}

	/** The Google page redirects to the app's redirect URI with the code that the person's consent gives. */
	static void redirect(WebView browser, String query) {
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://localhost/?" + query);
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
