/*
 * Checks the app's local stores under Robolectric. These are SharedPreference's list of
 * AccountObject accounts keyed by id, the ArrayPref and ArrayReviewPref lists of followed and
 * reviewed ids, and DBHelper's SQLite database with follower and friend tables. Writes and reads
 * go through the same application context within a test, so each assertion reads back what earlier
 * calls stored.
 */
package com.caltavex.sharedprf;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.caltavex.Database.DBHelper;
import com.caltavex.adapter.AccountObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Local stores: saved accounts, followed and reviewed ids, follower/friend tables. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

	/**
	 * One application context is shared by every store the tests open.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void accountsAreAddedReplacedAndRemovedById() throws Exception {
		SharedPreference accounts = new SharedPreference();
		// An empty store returns an empty list and a null lookup by id.
		assertTrue(accounts.getFavorites(context).isEmpty());
		assertNull(accounts.getFavoriteObject(context, "a"));
		assertTrue(accounts.addFavorite(context, account("a", "Ann", 5)));
		assertTrue(accounts.addFavorite(context, account("b", "Bob", 7)));
		// Adding an id that is already stored returns false, whatever name the new object carries.
		assertFalse(accounts.addFavorite(context, account("a", "Other", 1)));
		accounts.ReplaceFavorite(context, account("a", "Ann New", 9));
		// Replacing an id that is not stored adds nothing, so the size stays 2.
		accounts.ReplaceFavorite(context, account("z", "Nobody", 0));
		assertEquals(2, accounts.getFavorites(context).size());
		// The replaced account keeps its place, so "a" is still first.
		assertEquals("a", accounts.getFavorites(context).get(0).getID());
		AccountObject ann = accounts.getFavoriteObject(context, "a");
		assertEquals("Ann New", ann.getName());
		assertEquals(9, ann.getJson().getInt("availableCoins"));
		// Removal matches on id alone; the empty name and zero coins don't matter.
		accounts.removeFavorite(context, account("a", "", 0));
		assertNull(accounts.getFavoriteObject(context, "a"));
		assertEquals("Bob", accounts.getFavorites(context).get(0).getName());
	}

	@Test
	public void followedAndReviewedIdsAreKeptApartWithoutDuplicates() {
		ArrayPref followed = new ArrayPref();
		ArrayReviewPref reviewed = new ArrayReviewPref();
		assertTrue(followed.getFavorites(context).isEmpty());
		// The two stores differ when empty: followed gives an empty list, reviewed gives null.
		assertNull(reviewed.getFavorites(context));
		assertTrue(followed.addFavorite(context, new ListObject("chan1")));
		assertFalse(followed.addFavorite(context, new ListObject("chan1")));
		assertTrue(followed.addFavorite(context, new ListObject("chan2")));
		assertTrue(reviewed.addFavorite(context, new ListObject("app1")));
		assertFalse(reviewed.addFavorite(context, new ListObject("app1")));
		assertEquals(2, followed.getFavorites(context).size());
		// The stores are kept apart, so adding "app1" to reviewed leaves followed at two ids.
		assertEquals(1, reviewed.getFavorites(context).size());
		followed.removeFavorite(context, new ListObject("chan1"));
		assertEquals("chan2", followed.getFavorites(context).get(0).getID());
		assertEquals(1, followed.getFavorites(context).size());
		assertEquals("app1", reviewed.getFavorites(context).get(0).getID());
	}

	@Test
	public void dbHelperInsertsQueriesUpdatesAndDeletesRows() {
		DBHelper db = new DBHelper(context);
		// Constructing the helper creates the database file at Fortest/MyFollowersDB.db under
		// external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Fortest/MyFollowersDB.db").exists());
		// Each table gets one row whose otherId is the table name plus "1", giving followers1 and
		// friends1.
		for (String table : new String[] { db.TABLE_FOLLOWER, db.TABLE_FRIEND }) {
			ContentValues row = new ContentValues();
			row.put(db.KEY_USER_ID, "me");
			row.put(db.KEY_OTHER_ID, table + "1");
			db.Insert(table, null, row);
		}
		db.UpdateData("UPDATE followers SET isNew = 1 WHERE otherId = 'followers1'");
		try (Cursor c = db.getResult("SELECT otherId, isNew, isLost FROM followers WHERE userId = 'me'")) {
			assertTrue(c.moveToFirst());
			assertEquals("followers1", c.getString(0));
			assertEquals(1, c.getInt(1));
			// isLost reads 0 even though the insert never set it.
			assertEquals(0, c.getInt(2));
			assertEquals(1, c.getCount());
		}
		// Deleting from followers leaves the friends row in place, as the last query shows.
		db.deleteData("DELETE FROM followers WHERE userId = 'me'");
		try (Cursor c = db.getResult("SELECT * FROM followers")) {
			assertEquals(0, c.getCount());
		}
		try (Cursor c = db.getResult("SELECT otherId FROM friends")) {
			assertTrue(c.moveToFirst());
			assertEquals("friends1", c.getString(0));
		}
		db.database.close();
	}

	private static AccountObject account(String id, String name, int coins) throws Exception {
		return new AccountObject(id, name, "http://localhost/img.png", "client", "secret",
				new JSONObject().put("availableCoins", coins));
	}
}
