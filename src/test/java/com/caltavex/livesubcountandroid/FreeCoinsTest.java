/*
 * Robolectric tests drive the Free Coins tab, the Instagram share screen and the store screen, and
 * check the views as well as what reached the backend through REST reads. Each test signs in a
 * user, opens the tabbed screen, clicks views, confirms dialogs and waits for asynchronous
 * results. The helpers at the bottom switch tabs, install fake apps in the shadow package manager,
 * tap a share button, confirm it and capture the sent intent, and read the "FreeCoin_Dates"
 * preferences that hold the next allowed share times. Failure paths are reached by ending the
 * user's sessions before a server call and renewing them afterwards.
 */
package com.caltavex.livesubcountandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caltavex.constant.ConstantKey;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Free coins, free gift apps, share on Instagram, store. */
public class FreeCoinsTest extends AppTest {

	/**
	 * Same 24-hour pattern is used to parse the stored next-share date and to write test dates
	 * into the preferences; a 12-hour "hh" pattern would misread afternoon hours, which the hourly
	 * loop in shareWaitsUntilTheStoredTimeAtAnyHourOfTheDay checks.
	 */
	private static final SimpleDateFormat DATES = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	@Test
	public void followUsAndRateRewardOnceAlsoAfterRestart() throws Exception {
		ParseUser user = signIn("Free Person");
		FreeCoinsActivity free = freeCoinsTab();
		View root = free.getWindow().getDecorView(), follow = free.findViewById(R.id.txt_Free_Coin_Header_Follow_us);
		// The header texts carry the reward per action; the share rewards 8 and 9 come back later
		// as coinsEarned in the saved share records.
		assertEquals("Get 20", text(root, R.id.txt_Free_Coin_Header_Follow_us));
		assertEquals("Get 15", text(root, R.id.txt_Free_Coin_Header_Rate));
		assertEquals("Get 8", text(root, R.id.txt_Free_Coin_Header_Share_Twitter));
		assertEquals("Get 9", text(root, R.id.txt_Free_Coin_Header_Share_Facebook));
		assertEquals("Get 10", text(root, R.id.txt_Free_Coin_Header_Share_Instagram));

		follow.performClick();
		// The reward is granted asynchronously, and the follow header is disabled once it is done,
		// so the wait ends there.
		waitFor("follow reward", () -> !follow.isEnabled());
		// A new account holds 20 coins (the balance the store and tab tests show), so following
		// for 20 gives 40.
		assertEquals(40, storedCoins(user));
		assertEquals("40", text(TabbedActivity.actionBarLayout, R.id.txtActionbarCoins).trim());

		free.findViewById(R.id.txt_Free_Coin_Header_Rate).performClick();
		// The rate link opens at once, before the reward arrives.
		assertEquals(ConstantKey.kLinkToRateApp, shadowOf(free).getNextStartedActivity().getDataString());
		// After the 15-coin reward is stored, the header reads "Review" and the balance is 40 + 15
		// = 55.
		waitFor("review reward", () -> text(root, R.id.txt_Free_Coin_Header_Rate).equals("Review"));
		assertEquals(55, storedCoins(user));

		// A second tabbed screen is built here, so the disabled follow button and the "Review"
		// label must come from stored state rather than from the first screen's views.
		FreeCoinsActivity again = freeCoinsTab();
		assertFalse(again.findViewById(R.id.txt_Free_Coin_Header_Follow_us).isEnabled());
		assertEquals("Review", text(again.getWindow().getDecorView(), R.id.txt_Free_Coin_Header_Rate));
		// After the restart the rate header still opens the store link, but no second reward is
		// checked.
		again.findViewById(R.id.txt_Free_Coin_Header_Rate).performClick();
		assertEquals(ConstantKey.kLinkToRateApp, shadowOf(again).getNextStartedActivity().getDataString());
	}

	@Test
	public void giftOpensTransferInGiftMode() throws Exception {
		signIn("Gift Person");
		FreeCoinsActivity free = freeCoinsTab();
		free.findViewById(R.id.txt_Free_Coin_Header_Gift).performClick();
		Intent gift = nextStarted(free, SpamUserActivity.class);
		// The extra defaults to false here, so an intent without it fails the check.
		assertTrue(gift.getBooleanExtra("isComeFromFreegift", false));
	}

	@Test
	public void twitterAndFacebookShareSaveRecordSendToAppsAndWaitADay() throws Exception {
		ParseUser user = signIn("Share Person");
		// Each app is installed with a share target of a different type: an image share for
		// Twitter and a text share for Facebook.
		installApp("com.twitter.android", new Intent(Intent.ACTION_SEND).setType("image/*"));
		installApp("com.facebook.katana", new Intent(Intent.ACTION_SEND).setType("text/plain"));
		// Storage permission is granted before the tabs open, because the Twitter share sends an
		// image saved under /Subscribers.
		TabbedActivity tabbed = grantStorageAndOpenTabs();
		FreeCoinsActivity free = freeCoinsTab(tabbed);

		Intent tweet = share(free, R.id.txt_Free_Coin_Header_Share_Twitter);
		assertEquals("com.twitter.android", tweet.getPackage());
		// Twitter receives the share text together with the saved share.png as a stream.
		assertEquals(ConstantKey.kShareActivity, tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Subscribers/share.png"));
		Intent post = share(free, R.id.txt_Free_Coin_Header_Share_Facebook);
		assertEquals("com.facebook.katana", post.getPackage());
		// Facebook receives only the store link as text.
		assertEquals("https://play.google.com/store/apps/details?id=com.caltavex.livesubcountandroid", post.getStringExtra(Intent.EXTRA_TEXT));

		// Records are checked in the order the shares were made: Twitter first, then Facebook.
		JSONArray records = shareRecords(user);
		assertEquals("Twitter", records.getJSONObject(0).getString("shareType"));
		assertEquals(8, records.getJSONObject(0).getInt("coinsEarned"));
		assertEquals("Facebook", records.getJSONObject(1).getString("shareType"));
		assertEquals(9, records.getJSONObject(1).getInt("coinsEarned"));
		// igUserId holds the user's "userId" field, not the objectId used to find the records.
		assertEquals(user.getString("userId"), records.getJSONObject(1).getString("igUserId"));

		// Leaving the tab and coming back makes the screen reread the stored dates, which now
		// block both share buttons.
		tabbed.setCurrentTab(3);
		tabbed.setCurrentTab(1);
		assertFalse(free.findViewById(R.id.txt_Free_Coin_Header_Share_Twitter).isClickable());
		assertFalse(free.findViewById(R.id.txt_Free_Coin_Header_Share_Facebook).isClickable());
		// The stored next allowed Twitter share is one day from now, within a minute to allow for
		// the time the test takes.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		Date next = DATES.parse(dates().getString(ConstantKey.kRecentDateTwitter, ""));
		assertEquals(tomorrow.getTimeInMillis(), next.getTime(), 60000);
	}

	@Test
	public void shareWithoutAppsGoesToTheWebAndCancelSignedOutOrUnrecordedSavesNothing() throws Exception {
		ParseUser user = signIn("Web Person");
		FreeCoinsActivity free = freeCoinsTab(grantStorageAndOpenTabs());
		// No share apps are installed in this test, so the shares fall back to web links further
		// down.
		free.findViewById(R.id.txt_Free_Coin_Header_Share_Twitter).performClick();
		Dialog dialog = latestDialog();
		dialog.findViewById(R.id.btnErnCancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancelling the confirmation stores no next-share date.
		assertFalse(dates().contains(ConstantKey.kRecentDateTwitter));

		// With nobody signed in, confirming stores no date either.
		ParseUser.logOut();
		free.findViewById(R.id.txt_Free_Coin_Header_Share_Twitter).performClick();
		latestDialog().findViewById(R.id.btnErnOk).performClick();
		assertFalse(dates().contains(ConstantKey.kRecentDateTwitter));
		// Renewing and then ending the sessions leaves the user signed in while server calls fail.
		renewSession(user);
		endSessions(user);
		free.findViewById(R.id.txt_Free_Coin_Header_Share_Twitter).performClick();
		latestDialog().findViewById(R.id.btnErnOk).performClick();
		waitFor("error shown", () -> latestDialog().findViewById(R.id.txtDialogMessage) != null);
		// When the record cannot be saved, nothing is sent and no date is stored.
		assertNull(shadowOf(free).getNextStartedActivity());
		assertFalse(dates().contains(ConstantKey.kRecentDateTwitter));
		renewSession(user);

		// The web fallback puts the share text into the tweet link's text parameter.
		assertEquals("https://twitter.com/intent/tweet?text=" + ConstantKey.kShareActivity,
				share(free, R.id.txt_Free_Coin_Header_Share_Twitter).getDataString());
		assertTrue(share(free, R.id.txt_Free_Coin_Header_Share_Facebook).getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
		// Only the two successful web shares left records; the cancelled, signed-out and failed
		// attempts saved none.
		assertEquals(2, shareRecords(user).length());
	}

	@Test
	public void shareWaitsUntilTheStoredTimeAtAnyHourOfTheDay() throws Exception {
		signIn("Clock Person");
		TabbedActivity tabbed = grantStorageAndOpenTabs();
		FreeCoinsActivity free = freeCoinsTab(tabbed);
		ActivityController<FreeCoinsShareInstagramActivity> insta = instagramScreen(free);
		View twitter = free.findViewById(R.id.txt_Free_Coin_Header_Share_Twitter);
		View instagram = insta.get().findViewById(R.id.layout_free_coin_share_insta);
		assertTrue(twitter.isClickable() && instagram.isClickable());
		// every hour of today, at its first and its last second: a 12-hour clock misreads some of them
		Calendar stored = Calendar.getInstance();
		// Runs 48 cases: hour i / 2, with even i at :00:00 and odd i at :59:59; for example, i =
		// 27 gives 13:59:59.
		for (int i = 0; i < 48; i++) {
			stored.set(Calendar.HOUR_OF_DAY, i / 2);
			stored.set(Calendar.MINUTE, i % 2 * 59);
			stored.set(Calendar.SECOND, i % 2 * 59);
			String date = DATES.format(stored.getTime());
			// commit writes synchronously, so the screens read the new dates when they refresh
			// below.
			dates().edit().putString(ConstantKey.kRecentDateTwitter, date).putString(ConstantKey.kRecentDateInstagram, date).commit();
			// The tab switch refreshes the Free Coins tab, and pause/resume refreshes the
			// Instagram screen.
			tabbed.setCurrentTab(3);
			tabbed.setCurrentTab(1);
			insta.pause().resume();
			// A stored time that is not after now has been reached, so the buttons must be
			// clickable; any later hour today must leave them unclickable.
			boolean reached = !stored.getTime().after(new Date());
			// The formatted date is the assertion message, so a failure names the hour that was
			// misread.
			assertEquals(date, reached, twitter.isClickable());
			assertEquals(date, reached, instagram.isClickable());
		}
	}

	@Test
	public void giftAppsListLeavesOutInstalledAndSavesOneRecordPerApp() throws Exception {
		ParseUser user = signIn("Download Person");
		// The server lists three gift apps and gifttwo is installed beforehand, so only Gift One
		// and Gift Three are expected.
		installApp("com.example.gifttwo", null);
		TabbedActivity tabbed = openTabs();
		FreeCoinsActivity free = freeCoinsTab(tabbed);
		ListView list = free.findViewById(R.id.lv_Free_Coins);
		ListAdapter rows = list.getAdapter();
		// The adapter count includes the list's header views, so rows are awaited beyond the
		// headers and indexed from the header count.
		waitFor("gift apps", () -> rows.getCount() > list.getHeaderViewsCount());
		assertEquals(2, rows.getCount() - list.getHeaderViewsCount());
		View first = rows.getView(list.getHeaderViewsCount(), null, list);
		assertEquals("Gift One", text(first, R.id.txt_LV_Free_Coin_App_title));
		assertEquals("Install and Run to get 10 Coins for FREE!", text(first, R.id.txt_LV_Free_Coin_Alert));
		assertEquals("Gift Three", text(rows.getView(list.getHeaderViewsCount() + 1, null, list), R.id.txt_LV_Free_Coin_App_title));
		assertEquals(View.GONE, free.findViewById(R.id.txt_Free_Coin_Header_No_Gifts).getVisibility());
		// installed while listed: each row shows its own app's state, also in a reused row
		installApp("com.example.giftthree", null);
		View row = rows.getView(list.getHeaderViewsCount() + 1, null, list);
		assertEquals("Downloaded", text(row, R.id.txt_LV_Free_Coin_Install));
		// The Gift Three row is passed back as the recycled view for Gift One, which must reset
		// the label to "Download FREE".
		assertEquals("Download FREE", text(rows.getView(list.getHeaderViewsCount(), row, list), R.id.txt_LV_Free_Coin_Install));
		assertEquals(1f, row.findViewById(R.id.txt_LV_Free_Coin_Install).getAlpha(), 0);

		// a gift record the server did not save is made again on the next tap
		endSessions(user);
		first.findViewById(R.id.txt_LV_Free_Coin_Install).performClick();
		waitFor("gift link", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		renewSession(user);
		// Each of the two taps after renewal opens the link again; peek waits without consuming,
		// then get removes it so the next tap is seen.
		for (int tap = 0; tap < 2; tap++) {
			first.findViewById(R.id.txt_LV_Free_Coin_Install).performClick();
			waitFor("gift link", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			assertEquals("https://example.com/apps/giftone", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		}
		JSONArray gifts = records("classes/FreeGiftUser", "{\"user\":" + pointer(user.getObjectId()) + "}");
		// A single record shows that the first tap's failed save was redone and the second
		// successful tap added none.
		assertEquals(1, gifts.length());
		assertEquals("gift1", gifts.getJSONObject(0).getString("appId"));
		assertEquals("com.example.giftone", gifts.getJSONObject(0).getString("appUrlSchema"));

		// Once giftone is installed as well, every listed app is present, so a tab refresh leaves
		// only the headers and shows the no-gifts text.
		installApp("com.example.giftone", null);
		tabbed.setCurrentTab(3);
		tabbed.setCurrentTab(1);
		assertEquals(list.getHeaderViewsCount(), rows.getCount());
		assertEquals(View.VISIBLE, free.findViewById(R.id.txt_Free_Coin_Header_No_Gifts).getVisibility());
	}

	@Test
	public void instagramShareNeedsTheAppThenSavesRecordSendsImageAndWaitsADay() throws Exception {
		ParseUser user = signIn("Insta Person");
		ActivityController<FreeCoinsShareInstagramActivity> controller = instagramScreen();
		FreeCoinsShareInstagramActivity insta = controller.get();
		// Shows the same 10-coin Instagram reward as the Free Coins header.
		assertEquals("10 FREE", text(insta.getWindow().getDecorView(), R.id.txt_free_coin_share_coins));
		View share = insta.findViewById(R.id.layout_free_coin_share_insta);
		share.performClick();
		// Without Instagram installed, confirming leads to an "Instagram share" dialog; idleFor(0)
		// lets the pending main-looper tasks run first.
		latestDialog().findViewById(R.id.btnErnOk).performClick();
		idleFor(0);
		assertEquals("Instagram share", text(latestDialog().getWindow().getDecorView(), R.id.txtDialogTitle));
		assertFalse(dates().contains(ConstantKey.kRecentDateInstagram));

		installApp("com.instagram.android", new Intent(Intent.ACTION_SEND).setType("image/*"));
		endSessions(user);
		share.performClick();
		Dialog confirm = latestDialog();
		confirm.findViewById(R.id.btnErnOk).performClick();
		// The check on a different dialog from the confirmation keeps the wait from passing on the
		// confirmation itself.
		waitFor("error shown", () -> latestDialog() != confirm && latestDialog().findViewById(R.id.txtDialogTitle) != null);
		assertEquals("Instagram share", text(latestDialog().getWindow().getDecorView(), R.id.txtDialogTitle));
		assertNull(shadowOf(insta).getNextStartedActivity());
		assertFalse(dates().contains(ConstantKey.kRecentDateInstagram));
		renewSession(user);
		// With Instagram installed and the sessions renewed, the share goes through.
		Intent sent = share(insta, R.id.layout_free_coin_share_insta);
		assertEquals("com.instagram.android", sent.getPackage());
		assertEquals(ConstantKey.kCaptionText, sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Subscribers/shareInsta.png"));
		JSONArray records = shareRecords(user);
		// The failed attempts saved nothing, so only this share's record exists.
		assertEquals(1, records.length());
		assertEquals("Instagram", records.getJSONObject(0).getString("shareType"));
		assertEquals(10, records.getJSONObject(0).getInt("coinsEarned"));
		// Pause and resume reread the stored date, which now blocks the button for a day.
		controller.pause().resume();
		assertFalse(share.isClickable());
	}

	@Test
	public void balanceOpensStoreAndBackReturnsAlsoWithoutStoragePermission() throws Exception {
		signIn("Store Person");
		// The tabs are opened without granting storage here, unlike the share tests.
		FreeCoinsShareInstagramActivity insta = instagramScreen(freeCoinsTab()).get();
		insta.findViewById(R.id.txt_Promte_AvilableCoins).performClick();
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, nextStarted(insta, StoreActivity.class)).setup().get();
		// The store shows the new account's balance of 20.
		assertEquals("20", text(store.getWindow().getDecorView(), R.id.txt_Promte_AvilableCoins).trim());
		store.findViewById(R.id.layout_Promte_Back).performClick();
		assertTrue(store.isFinishing());
		insta.findViewById(R.id.layout_Promte_Back).performClick();
		assertTrue(insta.isFinishing());
	}

	private static FreeCoinsActivity freeCoinsTab() {
		// Opens a fresh tabbed screen each time.
		return freeCoinsTab(openTabs());
	}

	private static FreeCoinsActivity freeCoinsTab(TabbedActivity tabbed) {
		// Index 1 is the Free Coins tab, per the tab order checked in MainActivityTest.
		tabbed.setCurrentTab(1);
		return (FreeCoinsActivity) tabbed.getLocalActivityManager().getCurrentActivity();
	}

	/** Opens the Instagram share screen from the Free Coins tab, storage granted. */
	private static ActivityController<FreeCoinsShareInstagramActivity> instagramScreen() {
		return instagramScreen(freeCoinsTab(grantStorageAndOpenTabs()));
	}

	private static ActivityController<FreeCoinsShareInstagramActivity> instagramScreen(FreeCoinsActivity free) {
		free.findViewById(R.id.txt_Free_Coin_Header_Share_Instagram).performClick();
		// The click's started intent is captured and replayed into a built activity; the
		// controller is returned so callers can pause and resume it.
		return Robolectric.buildActivity(FreeCoinsShareInstagramActivity.class, nextStarted(free, FreeCoinsShareInstagramActivity.class)).setup();
	}

	private static TabbedActivity grantStorageAndOpenTabs() {
		// The permission must be granted before openTabs, because the screens read it as they
		// start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return openTabs();
	}

	/** Installs an app; with an intent, the app also answers it. */
	private static void installApp(String packageName, Intent answers) {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Installing the package makes the app count as present to installed-app checks; a null
		// intent installs it with no share target.
		shadowOf(context.getPackageManager()).installPackage(info);
		if (answers != null) {
			ResolveInfo resolve = new ResolveInfo();
			resolve.activityInfo = new ActivityInfo();
			resolve.activityInfo.packageName = packageName;
			// Only the package is asserted on sent intents; the activity name just completes the
			// resolve entry.
			resolve.activityInfo.name = packageName + ".Share";
			shadowOf(context.getPackageManager()).addResolveInfoForIntent(answers, resolve);
		}
	}

	/** Taps a share button, confirms, and returns what is sent. */
	private static Intent share(Activity screen, int button) {
		screen.findViewById(button).performClick();
		latestDialog().findViewById(R.id.btnErnOk).performClick();
		// Peek waits without consuming; get then removes the intent, so a later share in the same
		// test finds an empty queue.
		waitFor("share sent", () -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	private static SharedPreferences dates() {
		// Key-value store where the screens keep the next allowed share time for each network,
		// under the ConstantKey.kRecentDate keys.
		return RuntimeEnvironment.getApplication().getSharedPreferences("FreeCoin_Dates", Context.MODE_PRIVATE);
	}

	private static int storedCoins(ParseUser user) throws Exception {
		// Reads the balance from the server rather than from the cached ParseUser.
		return rest("GET", "users/" + user.getObjectId(), null).getInt("availableCoins");
	}

	/** The share records of the user: the share is sent only once its record is saved. */
	private static JSONArray shareRecords(ParseUser user) throws Exception {
		// The records store the user's objectId as a plain string "userId", not as a pointer.
		return records("classes/SharePhotoEarnCoins", "{\"userId\":\"" + user.getObjectId() + "\"}");
	}
}
