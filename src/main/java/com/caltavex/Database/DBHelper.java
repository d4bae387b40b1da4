/*
 * Opens a writable SQLite database at an absolute path under the external storage root (folder
 * Fortest) and exposes thin pass-throughs for insert, raw query and raw SQL execution. The inner
 * SQLiteOpenHelper creates two tables with the same four columns on first open and rebuilds both
 * on a version change. The outer constructor must finish before any other method runs, because
 * every method uses the database field it sets.
 */
package com.caltavex.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class DBHelper {

    /**
     * Joined with FILE_DIR under the external storage root, so the file lives there instead of in
     * the app's own databases directory.
     */
    private static final String DATABASE_NAME = "MyFollowersDB.db";
    private static final String FILE_DIR = "Fortest";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops both tables and all their
     * rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Assigned by both the inner and outer constructors; it is null until construction completes.
     */
    public SQLiteDatabase database;

    /**
     * onCreate and onUpgrade read these table and column names when they run; changing them later
     * does not rename existing tables.
     */
    public String TABLE_FOLLOWER = "followers";
    public String TABLE_FRIEND = "friends";

    public String KEY_USER_ID = "userId";
    public String KEY_OTHER_ID = "otherId";
    public String KEY_IS_NEW = "isNew";
    public String KEY_IS_LOST = "isLost";

    public DBHelper(Context context) {
        DBHelpers db = new DBHelpers(context);
        database = db.getWritableDatabase();
    }

    /**
     * strKey is passed as insert's nullColumnHack, which matters only when cv is empty; the
     * returned row id, or -1 on error, is discarded.
     */
    public void Insert(String tblName, String strKey, ContentValues cv) {
        database.insert(tblName, strKey, cv);
    }

    /**
     * No selection arguments are bound, so values must be embedded in the query text; the caller
     * owns and must close the cursor.
     */
    public Cursor getResult(String query) {
        return database.rawQuery(query, null);
    }

    /**
     * Runs any SQL given; execSQL returns nothing, so the number of deleted rows is not reported.
     */
    public void deleteData(String strSQL) {
        database.execSQL(strSQL);
    }

    public void UpdateData(String strSQL) {
        database.execSQL(strSQL);
    }

    public class DBHelpers extends SQLiteOpenHelper {

        public DBHelpers(Context context) {
            super(context, Environment.getExternalStorageDirectory()
                    + File.separator + FILE_DIR + File.separator
                    + DATABASE_NAME, null, DATABASE_VERSION);
            // Opening here runs onCreate or onUpgrade at once and stores the handle in the outer
            // field.
            database = getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Neither table has a primary key, so duplicate user/other pairs are accepted; BOOL
            // gets numeric affinity in SQLite, with flags defaulting to 0.
            String CREATE_FOLLOWER_TABLE = "CREATE TABLE " + TABLE_FOLLOWER
                    + "(" + KEY_USER_ID + " TEXT DEFAULT (null) ,"
                    + KEY_OTHER_ID + " TEXT DEFAULT (null) ," + KEY_IS_NEW
                    + " BOOL DEFAULT 0 ," + KEY_IS_LOST + " BOOL DEFAULT 0 )";

            String CREATE_FRIEND_TABLE = "CREATE TABLE " + TABLE_FRIEND + "("
                    + KEY_USER_ID + " TEXT DEFAULT (null) ," + KEY_OTHER_ID
                    + " TEXT DEFAULT (null) ," + KEY_IS_NEW
                    + " BOOL DEFAULT 0 ," + KEY_IS_LOST + " BOOL DEFAULT 0 )";

            db.execSQL(CREATE_FOLLOWER_TABLE);
            db.execSQL(CREATE_FRIEND_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The drops ignore oldVersion and newVersion, so any version change discards all
            // stored rows before recreating the tables.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLLOWER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIEND);
            onCreate(db);

        }

    }
}
