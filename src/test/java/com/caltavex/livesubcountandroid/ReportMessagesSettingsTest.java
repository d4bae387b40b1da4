/*
 * Drives the app's report, gift, messages and settings screens under Robolectric and checks both
 * what the screens show and what the Parse backend stores, read back through AppTest's REST
 * helpers. Each test signs users in and opens TabbedActivity. It then switches to the tab it
 * needs, which is an embedded activity reached through the local activity manager. It acts on
 * views and waits for background work to settle. SpamUserActivity serves both the report flow and
 * the coin gift flow, and the "isComeFromFreegift" extra tells them apart. The private helpers
 * pick a user in the search dialog, unwrap chooser intents, post message rows and check list row
 * text and colour.
 */
package com.caltavex.livesubcountandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.MySeekBar;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Report a user / gift coins, messages, settings. */
public class ReportMessagesSettingsTest extends AppTest {

	@Test
	public void reportUserStoresReportAndBlocksTheUser() throws Exception {
		// The name is made unique so that pick() can wait for exactly one search match.
		String name = unique("Spammer ");
		ParseUser spammer = signIn(name);
		// Parse's {"__op":"Delete"} unsets avatarUrl on the spammer's record, so the report screen
		// meets a user with no avatar.
		rest("PUT", "users/" + spammer.getObjectId(), "{\"avatarUrl\":{\"__op\":\"Delete\"}}");
		// Signing in second makes Reporter the current user, and the stored report's reportedBy
		// must point at this user.
		ParseUser me = signIn("Reporter");
		TabbedActivity tabbed = openTabs();
		tabbed.findViewById(R.id.lvReportUser).performClick();
		Intent report = nextStarted(tabbed, SpamUserActivity.class);
		// The report flow starts without the gift extra, which is the only thing that separates it
		// from the gift flow in the next test.
		assertFalse(report.hasExtra("isComeFromFreegift"));
		// Robolectric only records the started intent, so the test builds the activity from it
		// itself; setup() runs create, start and resume.
		SpamUserActivity spam = Robolectric.buildActivity(SpamUserActivity.class, report).setup().get();
		// The picker dialog is open once setup returns, and choosing the user fills the username
		// field and the name labels checked below.
		pick(latestDialog(), name);
		assertEquals("@" + spammer.getUsername(), ((EditText) spam.findViewById(R.id.edtSpamDlgUser)).getText().toString());
		assertEquals(name, text(spam.getWindow().getDecorView(), R.id.txtSpamDlgSpamName));
		assertEquals("@" + spammer.getUsername(), text(spam.getWindow().getDecorView(), R.id.txtSpamDlgSpamUsername));
		spam.findViewById(R.id.txtSpamDlgSpam).performClick();
		// The activity finishing is the sign that the report round trip has completed.
		waitFor("report sent", spam::isFinishing);
		// Two server-side effects are checked: the user is flagged isReportedBlocked, and exactly
		// one Report row names the reporter in reportedBy.
		assertTrue(rest("GET", "users/" + spammer.getObjectId(), null).getBoolean("isReportedBlocked"));
		JSONArray reports = records("classes/Report", "{\"reportedUser\":" + pointer(spammer.getObjectId()) + "}");
		assertEquals(1, reports.length());
		assertEquals(me.getObjectId(), reports.getJSONObject(0).getJSONObject("reportedBy").getString("objectId"));
	}

	@Test
	public void giftModeTransfersCoinsAndBalancesFollow() throws Exception {
		String name = unique("Friend ");
		ParseUser friend = signIn(name);
		signIn("Giver");
		TabbedActivity tabbed = openTabs();
		// Tab index 1 hosts FreeCoinsActivity, which the cast on the next line depends on.
		tabbed.setCurrentTab(1);
		FreeCoinsActivity free = (FreeCoinsActivity) tabbed.getLocalActivityManager().getCurrentActivity();
		free.txtGift.performClick();
		Intent gift = nextStarted(free, SpamUserActivity.class);
		SpamUserActivity spam = Robolectric.buildActivity(SpamUserActivity.class, gift).setup().get();
		pick(latestDialog(), name);
		MySeekBar slider = spam.findViewById(R.id.seekSpamDlg);
		// The slider's maximum and its starting position are both 20. The balances asserted below
		// fit both users starting at 20 coins: 20 + 7 = 27 and 20 - 7 = 13.
		assertEquals(20, slider.getMax());
		assertEquals(20, slider.getProgress());
		assertEquals("Transfer 20 Coins", text(spam.getWindow().getDecorView(), R.id.txtSpamDlgSpam));
		// The button label follows the slider, so moving it to 7 changes the label to "Transfer 7
		// Coins".
		slider.setProgress(7);
		assertEquals("Transfer 7 Coins", text(spam.getWindow().getDecorView(), R.id.txtSpamDlgSpam));
		spam.findViewById(R.id.txtSpamDlgSpam).performClick();
		waitFor("coins sent", spam::isFinishing);
		assertEquals(27, rest("GET", "users/" + friend.getObjectId(), null).getInt("availableCoins"));
		assertEquals(13, rest("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null).getInt("availableCoins"));
		// The test relies on resuming the host again to redraw the coin count in the action bar,
		// then waits because the new balance arrives asynchronously.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabbed);
		waitFor("balance shown", () -> text(TabbedActivity.actionBarLayout, R.id.txtActionbarCoins).trim().equals("13"));
	}

	@Test
	public void pickerSearchRulesAndGiftWithoutUser() throws Exception {
		signIn("Searcher");
		// With no extras the activity opens in report mode, and its picker dialog is the latest
		// dialog.
		SpamUserActivity spam = Robolectric.buildActivity(SpamUserActivity.class).setup().get();
		Dialog picker = latestDialog();
		EditText search = picker.findViewById(R.id.edtblkSearch);
		TextView alert = picker.findViewById(R.id.txtblkAlert);
		ListView list = picker.findViewById(R.id.lvblkSearch);
		// A one-letter query shows the not-found alert at once and hides the list. Even after 800
		// ms of idle time it yields no rows.
		search.setText("S");
		assertEquals("Username not found. Please try again.", alert.getText().toString());
		assertEquals(View.INVISIBLE, list.getVisibility());
		idleFor(800);
		assertEquals(0, list.getAdapter().getCount());
		// Clearing the query switches the alert from "not found" to the hint text.
		search.setText("");
		assertEquals("Make sure the @username is in our database", alert.getText().toString());
		search.setText(unique("nobody"));
		idleFor(800);
		waitFor("not found", () -> alert.getVisibility() == View.VISIBLE);
		assertEquals("Username not found. Please try again.", alert.getText().toString());
		// With no user picked, pressing the action button leaves the screen open.
		spam.findViewById(R.id.txtSpamDlgSpam).performClick();
		assertFalse(spam.isFinishing());

		// In gift mode with nobody signed in, the activity finishes during setup itself.
		ParseUser.logOut();
		Intent gift = new Intent(RuntimeEnvironment.getApplication(), SpamUserActivity.class).putExtra("isComeFromFreegift", true);
		assertTrue(Robolectric.buildActivity(SpamUserActivity.class, gift).setup().get().isFinishing());
	}

	@Test
	public void messagesListNewestFirstInColourAndReload() throws Exception {
		ParseUser other = signIn("Other");
		// Reader signs in last and is the current user that every message row points at.
		ParseUser me = signIn("Reader");
		String mine = pointer(me.getObjectId());
		// Four ReturnCoinsTrack rows are posted. A type 1 row with user=me and returnCoins becomes
		// an "added back" line. A type 1 row with actionUser=me and userName becomes a deduction
		// naming @bob, and one without userName becomes a plain deduction. The type 0 row shows
		// its own text.
		message("{\"messageType\":1,\"user\":" + mine + ",\"returnCoins\":5}");
		message("{\"messageType\":1,\"actionUser\":" + mine + ",\"user\":" + pointer(other.getObjectId()) + ",\"userName\":\"bob\",\"deductedCoins\":3}");
		message("{\"messageType\":1,\"actionUser\":" + mine + ",\"deductedCoins\":4}");
		JSONObject newest = message("{\"messageType\":0,\"user\":" + mine + ",\"message\":\"Hello there\"}");
		TabbedActivity tabbed = openTabs();
		tabbed.setCurrentTab(2);
		Activity messages = tabbed.getLocalActivityManager().getCurrentActivity();
		ListView list = messages.findViewById(R.id.lv_Message);
		// The rows load in the background, so the test waits for all four.
		waitFor("messages", () -> list.getAdapter().getCount() == 4);
		// The list runs newest first, in the reverse order of posting. Deductions are shown in
		// red; added coins and plain messages use txt_retweets.
		assertRow(list, 0, "Hello there", R.color.txt_retweets);
		assertRow(list, 1, "We deducted 4 coins from your account because you have Unfollow after following.", R.color.red);
		assertRow(list, 2, "We deducted 3 coins from your account because you have Unfollow @bob after following.", R.color.red);
		assertRow(list, 3, "We added 5 coins back to your account because someone unfollowed you.", R.color.txt_retweets);
		// MessageActivity.arrMessage is the static list behind the adapter, and its first entry is
		// the newest row.
		Date created = MessageActivity.arrMessage.get(0).getCreatedAt();
		assertEquals(newest.getString("objectId"), MessageActivity.arrMessage.get(0).getObjectId());
		// The date column is formatted as a two-digit day, short month and four-digit year in the
		// US locale.
		assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.US).format(created),
				text(list.getAdapter().getView(0, null, list), R.id.txt_lv_Message_date));
		// After loading, the "lastDate" preference in "MessageCount" holds the newest row's
		// createdAt as Date.toString().
		assertEquals(created.toString(), messages.getSharedPreferences("MessageCount", 0).getString("lastDate", null));

		message("{\"messageType\":0,\"user\":" + mine + ",\"message\":\"Later\"}");
		// Tapping the action bar image reloads the list, which then includes the row posted just
		// before.
		TabbedActivity.actionBarLayout.findViewById(R.id.imgActionbar).performClick();
		waitFor("reloaded", () -> list.getAdapter().getCount() == 5);
		assertEquals("Later", rowText(list, 0).getText().toString());
		// No dialog is left open once the reload is done.
		assertFalse(latestDialog().isShowing());
	}

	@Test
	public void settingsShowVersionRateSupportAndShare() throws Exception {
		// Storage permission is granted up front, since the share image is expected under external
		// storage at Subscribers/share.png.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ParseUser me = signIn("Settings Person");
		TabbedActivity tabbed = openTabs();
		tabbed.setCurrentTab(3);
		Activity settings = tabbed.getLocalActivityManager().getCurrentActivity();
		// The version label is the app name followed by " Version 1.0".
		assertEquals(settings.getString(R.string.app_name) + " Version 1.0", text(settings.getWindow().getDecorView(), R.id.txt_Setting_Version));

		settings.findViewById(R.id.txt_Setting_rate).performClick();
		Intent rate = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(ConstantKey.kLinkToRateApp, rate.getDataString());

		settings.findViewById(R.id.txt_Setting_Support).performClick();
		Intent mail = chosen(settings);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { ConstantKey.kSupportEmail }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The support mail body must contain the device model, app version, Android release, the
		// signed-in display name and the user's id field.
		for (String part : new String[] { "Model Number: " + Build.MODEL, "Version: 1.0", "Android Version: " + Build.VERSION.RELEASE,
				"Channel Name: Settings Person", "UserID: " + me.getString(ConstantKey.kLBUserUserId) }) {
			assertTrue(body, body.contains(part));
		}

		File image = new File(Environment.getExternalStorageDirectory(), "Subscribers/share.png");
		// The share image is fetched in the background, so the test waits until the file is
		// non-empty before sharing.
		waitFor("share image downloaded", () -> image.length() > 0);
		settings.findViewById(R.id.txt_Setting_Share).performClick();
		Intent share = chosen(settings);
		assertEquals("image/*", share.getType());
		assertEquals(Uri.fromFile(image), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(ConstantKey.kShareActivity, share.getStringExtra(Intent.EXTRA_TEXT));

		// After logout, support mail still opens with the support address and device lines; the
		// user lines are not checked here.
		ParseUser.logOut();
		settings.findViewById(R.id.txt_Setting_Support).performClick();
		mail = chosen(settings);
		assertArrayEquals(new String[] { ConstantKey.kSupportEmail }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model Number: " + Build.MODEL));
	}

	/**
	 * Expects the name to match exactly one user. It types the name, waits 800 ms, taps the only
	 * row and checks that the dialog closed.
	 */
	private static void pick(Dialog picker, String name) {
		((EditText) picker.findViewById(R.id.edtblkSearch)).setText(name);
		idleFor(800);
		ListView list = picker.findViewById(R.id.lvblkSearch);
		waitFor("matches", () -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		assertFalse(picker.isShowing());
	}

	/**
	 * Consumes the next started activity, asserts that it is a chooser, and returns the intent
	 * wrapped inside it.
	 */
	private static Intent chosen(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Posts one row to the ReturnCoinsTrack class and returns the server's reply, whose objectId
	 * the messages test compares against.
	 */
	private static JSONObject message(String json) throws Exception {
		return rest("POST", "classes/ReturnCoinsTrack", json);
	}

	private static TextView rowText(ListView list, int i) {
		// Each call inflates a fresh row, passing no view to recycle, so the text read is for
		// position i alone.
		return list.getAdapter().getView(i, null, list).findViewById(R.id.txt_lv_Message_text);
	}

	private static void assertRow(ListView list, int i, String text, int colour) {
		TextView row = rowText(list, i);
		assertEquals(text, row.getText().toString());
		// The colour resource is resolved to its int value and compared with the row's current
		// text colour.
		assertEquals(list.getResources().getColor(colour), row.getCurrentTextColor());
	}
}
