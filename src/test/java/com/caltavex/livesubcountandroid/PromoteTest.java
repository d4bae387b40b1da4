/*
 * Robolectric tests cover the Promote tab and the screen for promoting a friend: how the slider's
 * range follows the coins, the premium rate and first-timer status, campaign creation and its
 * charge, periodic progress refresh, and retry dialogs after failed server calls. The slider and
 * friendScreen helpers reset the app, sign in a new user and write the stored fields before the
 * screen opens, so the screen reads them. promoteTab and friendScreen then wait until the title
 * ends with "Coins]", which marks the slider as set. Campaign rows are read through REST by user
 * pointer.
 */
package com.caltavex.livesubcountandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.caltavex.constant.SettingToggle;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Promote own channel, promote for a friend, and the slider rules they rest on. */
public class PromoteTest extends AppTest {

	@Test
	public void promoteOwnChannelStartsCampaignThatRefreshesAndTogglesPush() throws Exception {
		ParseUser user = signIn("Promo Owner");
		// The fields are written on the server before the tab opens, so the screen loads them.
		updateUser(user.getObjectId(), "{\"availableCoins\":1000,\"Subscribers\":12,\"posts\":3}");
		PromoteActivity promote = promoteTab();
		View root = promote.getWindow().getDecorView();
		assertEquals("Promo Owner", text(root, R.id.txtPromoteUsername));
		assertEquals("12", text(root, R.id.txtPromoteUserSubsribers));
		assertEquals("3", text(root, R.id.txtPromoteUserPosts));
		assertEquals(View.GONE, root.findViewById(R.id.imgPromteProfilePremium).getVisibility());
		SeekBar seek = (SeekBar) root.findViewById(R.id.seekPromote);
		assertTrue(seek.isEnabled());
		// The slider counts from 10 subscribers: with 1000 coins at 5 each, 200 are affordable but
		// 100 are allowed, so the maximum is 100 - 10 = 90.
		assertEquals(90, seek.getMax());

		seek.setProgress(15);
		// Progress 15 plus the base 10 gives 25 subscribers.
		assertEquals("Get 25 Subscribers", text(root, R.id.txtPromoteSubscib));
		Dialog confirm = confirm(root);
		// 25 subscribers at 5 coins cost 125, leaving 1000 - 125 = 875.
		assertTrue(text(confirm.getWindow().getDecorView(), R.id.txtErnMessage).contains("25 Subscribers. This will cost 125 coins"));
		confirm.findViewById(R.id.btnErnOk).performClick();
		waitFor("running campaign", () -> root.findViewById(R.id.layout_Promote_Done).getVisibility() == View.VISIBLE);
		assertEquals(875, rest("GET", "users/" + user.getObjectId(), null).getInt("availableCoins"));
		assertEquals("875", text(TabbedActivity.actionBarLayout, R.id.txtActionbarCoins).trim());
		assertEquals("0/25", text(root, R.id.txtPromoteSeekProgressDone));

		Thread.sleep(1000); // the first refresh, sent at the start, is answered
		String campaign = campaignOf(user).getString("objectId");
		// The usedPromotions change is made on the server, and three seconds of looper time later
		// the refreshed progress shows it.
		rest("PUT", "classes/Campaigns/" + campaign, "{\"usedPromotions\":7}");
		idleFor(3000);
		waitFor("refreshed progress", () -> text(root, R.id.txtPromoteSeekProgressDone).equals("7/25"));

		SettingToggle push = (SettingToggle) root.findViewById(R.id.settings1);
		// The toggle shows a progress dialog while the isPush flag is saved on the campaign, and
		// closes it once saved.
		push.performClick();
		Dialog progress = latestDialog();
		waitFor("push flag saved", () -> !progress.isShowing());
		assertTrue(campaignOf(user).getBoolean("isPush"));
		assertTrue(push.getStatus());
	}

	@Test
	public void promoteForFriendSearchesPicksAndStartsCampaign() throws Exception {
		// A unique name makes the search below find exactly one user.
		String friendName = unique("Friend");
		ParseUser friend = signIn(friendName);
		rest("PUT", "users/" + friend.getObjectId(), "{\"featureType\":{\"__op\":\"Delete\"}}");
		ParseUser payer = signIn("Paying Person");
		// isFirstTime false makes the payer follow the normal 50-coin minimum.
		updateUser(payer.getObjectId(), "{\"availableCoins\":1000,\"isFirstTime\":false}");
		PromoteActivity promote = promoteTab();
		promote.findViewById(R.id.layout_Promote_Buy_Coin).performClick();
		Intent intent = nextStarted(promote, PromoteOtherUserActivity.class);

		PromoteOtherUserActivity other = pickFriend(intent, friendName);
		ListView found = latestDialog().findViewById(R.id.lvblkSearch);
		assertEquals("@" + friend.getUsername(), text(found.getAdapter().getView(0, null, found), R.id.txtFollowListUsername));
		View root = other.getWindow().getDecorView();
		assertEquals(friendName, text(root, R.id.txtPromoteOtherUsername));
		assertEquals(View.GONE, root.findViewById(R.id.imgPromteOtherProfilePremium).getVisibility());
		SeekBar seek = (SeekBar) root.findViewById(R.id.seekPromoteOther);
		assertEquals(90, seek.getMax());
		// Progress 5 means 15 subscribers at 5 coins, which is 75 coins: 1000 - 75 = 925, and the
		// campaign requests 15.
		seek.setProgress(5);
		root.findViewById(R.id.layout_PromoteOther_Subscibers).performClick();
		waitFor("screen closed", other::isFinishing);
		assertEquals(925, rest("GET", "users/" + payer.getObjectId(), null).getInt("availableCoins"));
		assertEquals("925", text(TabbedActivity.actionBarLayout, R.id.txtActionbarCoins).trim());
		assertEquals(15, campaignOf(friend).getInt("requestedPromotions"));

		// a second campaign for the same friend is refused with the server's message
		other = pickFriend(intent, friendName);
		// A second campaign for the same friend is refused, and the screen stays open.
		other.findViewById(R.id.layout_PromoteOther_Subscibers).performClick();
		waitFor("refusal", () -> latestDialog().findViewById(R.id.txtDialogMessage) != null);
		assertEquals("This user already has a running campaign.", text(latestDialog().getWindow().getDecorView(), R.id.txtDialogMessage));
		assertFalse(other.isFinishing());
	}

	@Test
	public void sliderLimitsFollowCoinsMasterDataAndPremiumRates() throws Exception {
		// non-premium: the affordable count (300 / 5 = 60) is below the allowed 100
		assertEquals(50, seek(slider("{\"availableCoins\":300,\"isFirstTime\":false}")).getMax());
		// premium: allowed 200, 3 coins a subscriber (600 / 3 = 200), the mark shown, the cost at that rate
		View root = slider("{\"availableCoins\":600,\"isFirstTime\":false,\"featureType\":\"Premium\"}");
		// 600 coins at 3 each buy 200, which equals the premium allowance, so the maximum is 200 -
		// 10 = 190.
		assertEquals(190, seek(root).getMax());
		assertEquals(View.VISIBLE, root.findViewById(R.id.imgPromteProfilePremium).getVisibility());
		assertTrue(text(root, R.id.txtPromoteTitle).endsWith("[1 subscriber = 3 Coins]"));
		Dialog confirm = confirm(root);
		// At progress 0 the request is 10 subscribers at 3 coins, which is 30, leaving 600 - 30 =
		// 570 on the cached user.
		assertTrue(text(confirm.getWindow().getDecorView(), R.id.txtErnMessage).contains("10 Subscribers. This will cost 30 coins"));
		confirm.findViewById(R.id.btnErnOk).performClick();
		waitFor("running campaign", () -> root.findViewById(R.id.layout_Promote_Done).getVisibility() == View.VISIBLE);
		assertEquals(570, ParseUser.getCurrentUser().getInt("availableCoins"));
	}

	@Test
	public void friendScreenSliderFollowsThePayersCoinsAndRate() throws Exception {
		String friendName = unique("Friend");
		signIn(friendName);
		View root = friendScreen(friendName, "{\"availableCoins\":49,\"isFirstTime\":false}").getWindow().getDecorView();
		// 49 coins fall below the 10 × 5 = 50 minimum, so the promote button is disabled.
		assertFalse(root.findViewById(R.id.layout_PromoteOther_Subscibers).isEnabled());
		assertEquals("50 coins required to promote. [1 Subscriber = 5 Coins]", text(root, R.id.txtPromoteOtherTitle));
		root = friendScreen(friendName, "{\"availableCoins\":600,\"isFirstTime\":false,\"featureType\":\"Premium\"}").getWindow().getDecorView();
		assertTrue(root.findViewById(R.id.layout_PromoteOther_Subscibers).isEnabled());
		assertEquals(190, ((SeekBar) root.findViewById(R.id.seekPromoteOther)).getMax());
		assertTrue(text(root, R.id.txtPromoteOtherTitle).endsWith("[1 subscriber = 3 Coins]"));
	}

	@Test
	public void tooFewCoinsDisableTheSliderExceptAFirstTimerWithOneSubscribersWorth() throws Exception {
		// 49 coins as a non-first-timer and 4 coins as a first-timer, which is below one
		// subscriber's worth of 5, both disable the slider.
		for (String coins : new String[] { "{\"availableCoins\":49,\"isFirstTime\":false}", "{\"availableCoins\":4}" }) {
			View root = slider(coins);
			assertFalse(seek(root).isEnabled());
			assertEquals("50 coins required to promote. [1 Subscriber = 5 Coins]", text(root, R.id.txtPromoteTitle));
		}
		// a first-timer needs only one subscriber's worth to start, and the server then refuses
		View root = slider("{\"availableCoins\":20}");
		assertTrue(seek(root).isEnabled());
		confirm(root).findViewById(R.id.btnErnOk).performClick();
		waitFor("refusal", () -> latestDialog().findViewById(R.id.txtDialogMessage) != null);
		assertEquals("You don't have enough coins for this campaign.", text(latestDialog().getWindow().getDecorView(), R.id.txtDialogMessage));
		assertEquals(20, rest("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null).getInt("availableCoins"));
	}

	@Test
	public void failedCampaignCallsOfferTryAgain() throws Exception {
		View root = slider("{\"availableCoins\":100,\"isFirstTime\":false}");
		ParseUser user = ParseUser.getCurrentUser();
		// With the sessions ended, the campaign call fails and the retry dialog appears; after
		// renewal, "Try again" succeeds and charges 50 of the 100 coins.
		endSessions(user);
		confirm(root).findViewById(R.id.btnErnOk).performClick();
		Dialog retry = retryDialog();
		renewSession(user);
		retry.findViewById(R.id.btnDialogDissmiss).performClick();
		waitFor("campaign after retry", () -> campaignOf(user) != null);
		assertEquals(50, rest("GET", "users/" + user.getObjectId(), null).getInt("availableCoins"));

		// the same on the friend screen, which closes once the retry succeeds
		String friendName = unique("Friend");
		signIn(friendName);
		PromoteOtherUserActivity other = friendScreen(friendName, "{\"availableCoins\":100,\"isFirstTime\":false}");
		ParseUser payer = ParseUser.getCurrentUser();
		// a request that cannot be built (no feature type) closes the progress as well
		updateUser(payer.getObjectId(), "{\"featureType\":{\"__op\":\"Delete\"}}");
		other.findViewById(R.id.layout_PromoteOther_Subscibers).performClick();
		retry = retryDialog();
		// No progress dialog may be left showing once the retry dialog is up.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}
		// With the feature type restored, a retry still fails while the sessions are ended, then
		// succeeds after renewal and closes the screen.
		updateUser(payer.getObjectId(), "{\"featureType\":\"nonPremium\"}");
		endSessions(payer);
		retry.findViewById(R.id.btnDialogDissmiss).performClick();
		retry = retryDialog();
		renewSession(payer);
		retry.findViewById(R.id.btnDialogDissmiss).performClick();
		waitFor("friend screen closed", other::isFinishing);
	}

	@Test
	public void campaignReadsWaitWhileAwayAndAFailedReadIsRepeatedAfterThreeSeconds() throws Exception {
		ParseUser user = signIn("Away Person");
		// The campaign is created directly on the server with 3 of 25 used, so the tab shows a
		// running campaign on open.
		String campaign = rest("POST", "classes/Campaigns", "{\"user\":" + pointer(user.getObjectId())
				+ ",\"requestedPromotions\":25,\"usedPromotions\":3,\"isFinished\":false,\"isDisable\":false,\"isPush\":false}").getString("objectId");
		TabbedActivity tabbed = openTabs();
		tabbed.setCurrentTab(0);
		View root = tabbed.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView();
		waitFor("running campaign", () -> text(root, R.id.txtPromoteSeekProgressDone).equals("3/25"));
		// While the Settings tab is shown, two 3-second refresh periods pass and the shown
		// progress stays at 3/25.
		tabbed.setCurrentTab(3);
		settle();
		rest("PUT", "classes/Campaigns/" + campaign, "{\"usedPromotions\":7}");
		idleFor(6000);
		settle();
		assertEquals("3/25", text(root, R.id.txtPromoteSeekProgressDone));
		// Coming back reads the campaign at once.
		tabbed.setCurrentTab(0);
		waitFor("read on return", () -> text(root, R.id.txtPromoteSeekProgressDone).equals("7/25"));
		// A finished campaign shows the before-done layout, while the refreshes keep running.
		rest("PUT", "classes/Campaigns/" + campaign, "{\"usedPromotions\":25,\"isFinished\":true}");
		idleFor(3000);
		waitFor("refresh goes on", () -> root.findViewById(R.id.layout_Promote_Before_Done).getVisibility() == View.VISIBLE);

		// With the sessions ended, the read on return fails; a new campaign is then posted and the
		// sessions renewed.
		endSessions(user);
		tabbed.setCurrentTab(3);
		tabbed.setCurrentTab(0);
		settle();
		rest("POST", "classes/Campaigns", "{\"user\":" + pointer(user.getObjectId())
				+ ",\"requestedPromotions\":30,\"usedPromotions\":0,\"isFinished\":false,\"isDisable\":false,\"isPush\":false}");
		renewSession(user);
		settle();
		assertEquals(View.VISIBLE, root.findViewById(R.id.layout_Promote_Before_Done).getVisibility());
		// The failed read is repeated three seconds later and finds the new 0/30 campaign.
		idleFor(3000);
		waitFor("read again", () -> text(root, R.id.txtPromoteSeekProgressDone).equals("0/30"));
	}

	/** Runs the main looper for a second, so that the answers under way arrive. */
	private static void settle() {
		// Uses the wall clock rather than looper time, because the server answers arrive in real
		// time.
		long until = System.currentTimeMillis() + 1000;
		waitFor("a second", () -> System.currentTimeMillis() > until);
	}

	private static Dialog retryDialog() {
		// The retry dialog is recognised by its dismiss button, labelled "Try again".
		waitFor("retry dialog", () -> latestDialog().findViewById(R.id.btnDialogDissmiss) != null);
		assertEquals("Try again", text(latestDialog().getWindow().getDecorView(), R.id.btnDialogDissmiss));
		return latestDialog();
	}

	/** Signs in a new user with the given stored fields and returns the Promote tab's slider, once set. */
	private View slider(String fields) throws Exception {
		// Resetting first lets one test call this several times, each with a fresh app and a new
		// user.
		resetApp();
		ParseUser user = signIn("Slider Person");
		updateUser(user.getObjectId(), fields);
		return promoteTab().getWindow().getDecorView();
	}

	private static SeekBar seek(View root) {
		return (SeekBar) root.findViewById(R.id.seekPromote);
	}

	/** A new payer with the given stored fields opens the friend screen (master data not loaded yet) and picks the friend. */
	private PromoteOtherUserActivity friendScreen(String friendName, String fields) throws Exception {
		resetApp();
		ParseUser payer = signIn("Payer");
		updateUser(payer.getObjectId(), fields);
		// The screen is built from a plain intent, not through the Promote tab.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromoteOtherUserActivity.class);
		PromoteOtherUserActivity other = pickFriend(intent, friendName);
		waitFor("slider set", () -> text(other.getWindow().getDecorView(), R.id.txtPromoteOtherTitle).endsWith("Coins]"));
		return other;
	}

	private PromoteActivity promoteTab() {
		TabbedActivity tabbed = openTabs();
		tabbed.setCurrentTab(0);
		PromoteActivity promote = (PromoteActivity) tabbed.getLocalActivityManager().getCurrentActivity();
		// The title ends with a rate text such as "[1 Subscriber = 5 Coins]" only once the slider
		// has been set.
		waitFor("slider set", () -> text(promote.getWindow().getDecorView(), R.id.txtPromoteTitle).endsWith("Coins]"));
		return promote;
	}

	private static Dialog confirm(View root) {
		// Opens the confirmation dialog and returns it without confirming.
		root.findViewById(R.id.layout_Promote_Subscibers).performClick();
		return latestDialog();
	}

	private PromoteOtherUserActivity pickFriend(Intent intent, String name) {
		PromoteOtherUserActivity other = Robolectric.buildActivity(PromoteOtherUserActivity.class, intent).setup().get();
		Dialog picker = latestDialog();
		EditText search = (EditText) picker.findViewById(R.id.edtblkSearch);
		ListView list = (ListView) picker.findViewById(R.id.lvblkSearch);
		// A one-letter query shows the not-found alert before the real name is typed.
		search.setText("F");
		assertEquals("Username not found. Please try again.", text(picker.getWindow().getDecorView(), R.id.txtblkAlert));
		search.setText(name);
		// The list is still hidden 700 ms after typing, and the results are awaited only after a
		// further 100 ms.
		idleFor(700);
		assertEquals(View.INVISIBLE, list.getVisibility());
		idleFor(100);
		waitFor("search results", () -> list.getAdapter().getCount() == 1);
		// Picking the single result closes the picker.
		shadowOf(list).performItemClick(0);
		assertFalse(picker.isShowing());
		return other;
	}

	private static JSONObject campaignOf(ParseUser user) {
		try {
			// optJSONObject returns null when the user has no campaign, which the wait on a
			// campaign after a retry relies on.
			return records("classes/Campaigns", "{\"user\":" + pointer(user.getObjectId()) + "}").optJSONObject(0);
		} catch (Exception e) {
			// Checked exceptions are wrapped so this can be called inside waitFor lambdas.
			throw new RuntimeException(e);
		}
	}
}
