/*
 * Robolectric tests cover the launch screen and the tabbed screen it opens: the delayed login
 * button, the cached-user path, alerts for blocked users, the offline dialog, the web-view Google
 * sign-in, storage permission denial and the four tabs. Sign-in is driven by redirecting the
 * captured WebView with query strings. Results are checked in saved preferences, in the current
 * Parse user and installation, and in server rows read through REST.
 */
package com.caltavex.livesubcountandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.caltavex.adapter.AccountObject;
import com.caltavex.constant.ConstantKey;
import com.caltavex.sharedprf.SharedPreference;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** Launch, Google sign-in, storage permission, tabs. */
public class MainActivityTest extends AppTest {

	@Test
	public void launchWithoutUserShowsLoginButtonAfterOneSecond() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View login = main.findViewById(R.id.btnAddAccount);
		// The login button starts invisible and appears after one second of looper time.
		assertEquals(View.INVISIBLE, login.getVisibility());
		idleFor(1000);
		assertEquals(View.VISIBLE, login.getVisibility());
	}

	@Test
	public void launchWithCachedUserLoadsMasterDataAndOpensTabs() throws Exception {
		signIn("Cached Person");
		openTabs();
		// The master data ends up in the static ConstantKey.objAppType, and its bundle identifier
		// matches the app package.
		assertEquals("com.caltavex.livesubcountandroid", ConstantKey.objAppType.getString(ConstantKey.kLBAppTypeMasterBundleIdentifier));
	}

	@Test
	public void launchStopsReportedOrBlockedUser() throws Exception {
		// Each flag alone must stop the launch, so each case signs in a fresh user and sets only
		// that flag.
		for (String flag : new String[] { "isReportedBlocked", "isBlock" }) {
			ParseUser user = signIn("Blocked Person");
			updateUser(user.getObjectId(), "{\"" + flag + "\":true}");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor("block alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			// The message may use either case, so both spellings are accepted.
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("BLOCKED")
					|| shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("blocked"));
			idleFor(1000);
			// Even after the one-second delay, the tabs are never opened for a blocked user.
			assertFalse(started(main, TabbedActivity.class));
			// Clears the recorded alerts, so the next iteration's wait cannot pass on this one.
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void launchOfflineShowsNetworkError() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device count as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Network Error", text(latestDialog().getWindow().getDecorView(), R.id.txtDialogTitle));
		// The login button is shown along with the dialog, with no one-second delay.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnAddAccount).getVisibility());
	}

	@Test
	public void googleSignInSavesAccountMakesSessionAndOpensTabs() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(1000);
		main.findViewById(R.id.btnAddAccount).performClick();
		WebView browser = waitForBrowser();
		// The auth URL carries the stub client id, which shows that the app's own request was
		// loaded.
		assertTrue(shadowOf(browser).getLastLoadedUrl().contains("client_id=stub-client-id.apps.local"));

		// A unique code yields a distinct account, named "User " plus the code.
		String code = unique("alice");
		redirect(browser, "code=" + code + "&scope=x");
		Intent tabs = nextStarted(main, TabbedActivity.class);

		ParseUser user = ParseUser.getCurrentUser();
		// The Google id stored on the user is the key under which the account was saved locally.
		String googleId = user.getString(ConstantKey.kLBUserUserId);
		AccountObject saved = new SharedPreference().getFavoriteObject(main, googleId);
		assertEquals("User " + code, saved.getName());
		waitFor("installation saved", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
		JSONObject stored = rest("GET", "classes/_Installation/" + ParseInstallation.getCurrentInstallation().getObjectId(), null);
		assertEquals(user.getObjectId(), stored.getJSONObject("user").getString("objectId"));
		// The ACL is saved asynchronously, so read errors count as "not yet" and the wait checks
		// for a single ACL entry.
		waitFor("ACL saved", () -> {
			try {
				return rest("GET", "users/" + user.getObjectId(), null).getJSONObject("ACL").length() == 1;
			} catch (Exception e) {
				return false;
			}
		});

		TabbedActivity tabbed = Robolectric.buildActivity(TabbedActivity.class, tabs).setup().get();
		// A new account starts with 20 coins, and the first tab shown is Promote.
		assertEquals("20", text(TabbedActivity.actionBarLayout, R.id.txtActionbarCoins).trim());
		assertEquals(PromoteActivity.class, tabbed.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void redirectWithoutCodeClosesDialogAndSavesNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(1000);
		main.findViewById(R.id.btnAddAccount).performClick();
		WebView browser = waitForBrowser();
		Dialog dialog = latestDialog();
		// A redirect with an error and no code must close the dialog and leave the saved accounts
		// empty.
		redirect(browser, "error=access_denied");
		assertFalse(dialog.isShowing());
		assertTrue(new SharedPreference().getFavorites(main).isEmpty());
	}

	@Test
	public void deniedStoragePermissionOffersAppSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clears the intents started during setup, so the peek below sees only the settings
		// intent.
		shadowOf(main).clearNextStartedActivities();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// The denial is delivered directly with request code 112.
		main.onRequestPermissionsResult(112, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permissions Required", shadowOf(dialog).getTitle().toString());
		// The positive button opens this app's details page in the system settings.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		Intent settings = shadowOf(main).peekNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.caltavex.livesubcountandroid", settings.getDataString());
	}

	@Test
	public void tabsShowTheFourScreensAndTheBalance() throws Exception {
		signIn("Tab Person");
		TabbedActivity tabbed = openTabs();
		// The expected tab order is Promote, Free Coins, Messages, Settings, at indices 0 to 3.
		Class<?>[] screens = { PromoteActivity.class, FreeCoinsActivity.class, MessageActivity.class, SettingsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			tabbed.setCurrentTab(i);
			assertEquals(screens[i], tabbed.getLocalActivityManager().getCurrentActivity().getClass());
		}
		assertEquals("20", text(TabbedActivity.actionBarLayout, R.id.txtActionbarCoins).trim());
	}

}
