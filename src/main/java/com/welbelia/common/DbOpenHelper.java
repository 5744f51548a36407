/*
 * Opens the SQLite database file "persistant.save" at schema version 1 and, when it is first
 * created, adds a savedValues table of key and value pairs keyed by key.
 */
package com.welbelia.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

    private static final int _dbVersion = 1;
    private static final String _dbName = "persistant.save";

    public DbOpenHelper(Context context) {
		super(context, _dbName, null, _dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS savedValues (key char(32) primary key, value char(32))");
	}

	/**
	 * Runs only if _dbVersion is raised above the version stored in an existing database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
