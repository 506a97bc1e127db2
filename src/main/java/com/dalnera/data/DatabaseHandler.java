package com.dalnera.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldeto.HashTagModel;
import com.meldeto.UserModel;

import java.util.ArrayList;

/**
 * Stores search history for users and hash tags in one table, told apart by the type column.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "historyManager";

	// History table name
	private static final String TABLE_HISTORY = "history";

	// History table column names
	private static final String KEY_FULLNAME = "uname";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PROFILE_PATH = "profilepic";
	private static final String KEY_ID = "id";
	private static final String KEY_HASHNAME = "hashname";
	private static final String KEY_HASHCOUNT = "hashcount";
	private static final String KEY_TYPE = "type";

	public DatabaseHandler(Context context) {
		// Raising the version runs onUpgrade, which drops the table and all stored history.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order is primarykey, uname, username, profilepic, id, hashname, hashcount, type
		// (indexes 0 to 7). The getAll methods read by index, so reordering columns breaks them.
		String CREATE_HISTORY_TABLE = "CREATE TABLE " + TABLE_HISTORY + "("
				+ "primarykey INTEGER PRIMARY KEY," + KEY_FULLNAME + " TEXT NOT NULL,"
				+ KEY_USERNAME + " TEXT NOT NULL UNIQUE," + KEY_PROFILE_PATH
				+ " TEXT NOT NULL," + KEY_ID + " TEXT NOT NULL,"
				+ KEY_HASHNAME + " TEXT NOT NULL UNIQUE," + KEY_HASHCOUNT + " TEXT NOT NULL,"
				+ KEY_TYPE + " TEXT NOT NULL" + ")";
		db.execSQL(CREATE_HISTORY_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);

		// Create tables again
		onCreate(db);
	}

	/**
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */

	// Adding new user
	public void addUser(UserModel user) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_HASHCOUNT, "");
		// unique placeholder so the UNIQUE hash name column is satisfied
		values.put(KEY_HASHNAME, System.currentTimeMillis() + "");
		values.put(KEY_ID, user.userId);
		values.put(KEY_PROFILE_PATH, user.thumbPath);
		values.put(KEY_TYPE, "user");
		// A repeated user name breaks the UNIQUE rule, so insert returns -1 and no row is added.
		values.put(KEY_USERNAME, user.userName);
		values.put(KEY_FULLNAME, user.fullName);

		// Inserting Row
		db.insert(TABLE_HISTORY, null, values);
		db.close(); // Closing database connection
	}

	// Adding new hash tag
	public void addHashModel(HashTagModel hashModel) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_HASHCOUNT, hashModel.imgCount + "");
		// Hash tag names are UNIQUE, so adding a stored tag again adds no row; use updateHashModel
		// to change its count.
		values.put(KEY_HASHNAME, hashModel.tagName);
		values.put(KEY_ID, "");
		values.put(KEY_PROFILE_PATH, "");
		values.put(KEY_TYPE, "hash");
		// unique placeholder so the UNIQUE user name column is satisfied
		values.put(KEY_USERNAME, System.currentTimeMillis() + "");
		values.put(KEY_FULLNAME, "");

		// Inserting Row
		db.insert(TABLE_HISTORY, null, values);
		db.close(); // Closing database connection
	}

	// Getting single user
	public UserModel getUserModel(String userName) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_HISTORY, new String[] { KEY_PROFILE_PATH,
				KEY_FULLNAME, KEY_ID }, KEY_USERNAME + "=?",
				new String[] { userName }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();

		// Arguments follow the projection order: profile path, full name, id. If no row matches,
		// the cursor has no current row and reading it throws.
		UserModel userModel = new UserModel(userName, cursor.getString(0),
				cursor.getString(1), cursor.getString(2));
		cursor.close();

		return userModel;
	}

	// Getting single hash tag
	public HashTagModel getHashModel(String hashName) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_HISTORY, new String[] { KEY_HASHCOUNT },
				KEY_HASHNAME + "=?", new String[] { hashName }, null, null,
				null, null);
		if (cursor != null)
			cursor.moveToFirst();

		// The count is stored as text and parsed back, so a non-numeric value throws
		// NumberFormatException.
		HashTagModel hashModel = new HashTagModel(hashName, Integer.parseInt(cursor.getString(0)));
		cursor.close();
		return hashModel;
	}

	// Getting all users
	public ArrayList<UserModel> getAllUserModels() {
		ArrayList<UserModel> userList = new ArrayList<UserModel>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_HISTORY;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// Index 7 is the type column; only "user" rows are returned.
				if (cursor.getString(7).equals("user")) {
					String username = cursor.getString(2);
					String fullname = cursor.getString(1);
					String id = cursor.getString(4);
					String profPath = cursor.getString(3);

					UserModel userModel = new UserModel(username, profPath, fullname, id);
					// Adding user to list
					userList.add(userModel);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return user list
		return userList;
	}

	// Getting all hash tags
	public ArrayList<HashTagModel> getAllHashModels() {
		ArrayList<HashTagModel> hashList = new ArrayList<HashTagModel>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_HISTORY;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// The type filter keeps user rows out, because their empty hashcount would fail
				// parseInt.
				if (cursor.getString(7).equals("hash")) {
					String hashName = cursor.getString(5);
					String hashCount = cursor.getString(6);

					HashTagModel hashModel = new HashTagModel(hashName,
							Integer.parseInt(hashCount));
					// Adding hash tag to list
					hashList.add(hashModel);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return hash tag list
		return hashList;
	}

	// Updating hash tag count
	public int updateHashModel(HashTagModel hashModel) {
		// Returns the number of rows changed. Because tag names are UNIQUE, this is at most 1, and
		// 0 if the tag is not stored.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_HASHCOUNT, hashModel.imgCount + "");

		// updating row
		return db.update(TABLE_HISTORY, values, KEY_HASHNAME + " = ?",
				new String[] { hashModel.tagName });
	}

	// Deleting all hash tags
	public int deleteAllHashes() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes only hash rows; user rows stay.
		return db.delete(TABLE_HISTORY, KEY_TYPE + " =?",
				new String[] { "hash" });
	}

	// Deleting all users
	public int deleteAllUsers() {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(TABLE_HISTORY, KEY_TYPE + " =?",
				new String[] { "user" });
	}
}
