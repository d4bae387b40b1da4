/*
 * Drives the accounts drawer from end to end: two sign-ins through AppTest.redirect, a switch back
 * to the first account, deleting the second account, then deleting the first. Parse answers
 * asynchronously, so each step waits on the main looper until the current user or the list adapter
 * reflects the change. The helpers find a row by its AccountObject id and confirm a deletion
 * through the most recent dialog.
 */
package com.caltavex.livesubcountandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.caltavex.adapter.AccountObject;
import com.caltavex.constant.ConstantKey;
import com.caltavex.sharedprf.SharedPreference;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A second account, and the accounts drawer: switch, delete, and log out with the last one. */
public class AccountsTest extends AppTest {

	@Test
	public void secondAccountSwitchDeleteAndLastOneLogsOut() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Advances the main looper by one second so that delayed startup work has run before the
		// click.
		idleFor(1000);
		main.findViewById(R.id.btnAddAccount).performClick();
		// Each sign-in gets a fresh code, and the wait after the second one checks that it
		// produced a different userId.
		redirect(waitForBrowser(), "code=" + unique("first"));
		TabbedActivity tabbed = Robolectric.buildActivity(TabbedActivity.class, nextStarted(main, TabbedActivity.class)).setup().get();
		PromoteActivity promote = (PromoteActivity) tabbed.getLocalActivityManager().getCurrentActivity();
		String first = ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId);

		// lvAddAccount is a static on TabbedActivity, which is why the test can reach it without a
		// view lookup.
		TabbedActivity.lvAddAccount.performClick();
		redirect(waitForBrowser(), "code=" + unique("second"));
		waitFor("second account's session", () -> !first.equals(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId)));
		String second = ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId);
		ListView accounts = TabbedActivity.lvAccount;
		waitFor("both accounts listed", () -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 2);

		// Clicks by looked-up position because the order of rows in the adapter is not assumed.
		shadowOf(accounts).performItemClick(position(accounts, first));
		waitFor("switch to the first account", () -> first.equals(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId)));

		delete(accounts, second);
		assertEquals(first, ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId));
		assertNull(new SharedPreference().getFavoriteObject(main, second));

		// Deleting the last account logs the user out, sends PromoteActivity back to MainActivity
		// and leaves no saved accounts.
		delete(accounts, first);
		assertNull(ParseUser.getCurrentUser());
		Intent back = nextStarted(promote, MainActivity.class);
		MainActivity login = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.btnAddAccount).getVisibility());
		assertTrue(new SharedPreference().getFavorites(main).isEmpty());
	}

	private static void delete(ListView accounts, String id) {
		// Calls the long-click listener directly with a null row view, so the listener must not
		// rely on that view.
		accounts.getOnItemLongClickListener().onItemLongClick(accounts, null, position(accounts, id), 0);
		Dialog confirm = latestDialog();
		assertEquals("Delete Account", text(confirm.getWindow().getDecorView(), R.id.txtErnTitle));
		confirm.findViewById(R.id.btnErnOk).performClick();
		// idleFor(0) runs the tasks already queued on the main looper without moving the clock
		// forward.
		idleFor(0);
	}

	private static int position(ListView accounts, String id) {
		for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
			if (((AccountObject) accounts.getAdapter().getItem(i)).getID().equals(id)) {
				return i;
			}
		}
		// When no row has the id, the test fails here instead of returning an invalid position.
		throw new AssertionError("no account " + id);
	}
}
