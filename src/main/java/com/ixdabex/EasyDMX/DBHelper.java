/*
 * Creates the app's SQLite schema the first time the database is opened and seeds every table with
 * fixed rows: one settings row, one row of playing state, eight named scenes and six named chases.
 * Screens open a helper, run one query or update, then hand the helper, the database and any
 * cursor to closeAll. onUpgrade is empty, so raising VERSION keeps the existing tables and rows
 * exactly as they are.
 */
package com.ixdabex.EasyDMX;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: settings (dmx), the playing scene and chase (one), the levels of scenes and
 * chase steps (dimmer) and the chase names (chase).
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper runs onCreate only when the database file does not exist yet.
	 */
	private static final int VERSION = 1;

	public DBHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ip is the saved controller address, NULL until one is chosen on the Home screen.
		db.execSQL("create table dmx(dmx_id integer primary key, isdmx integer, time integer, issceneedit integer, ischaseedit integer, ip text)");
		// This is the only settings row. Every screen addresses it with dmx_id=1.
		db.execSQL("insert into dmx(dmx_id,isdmx,time,issceneedit,ischaseedit) values(?,?,?,?,?)",
				new Object[] { 1, 0, 0, 0, 0 });

		// -1 matches no button, so nothing shows as playing.
		db.execSQL("create table one(one_id integer primary key, scenedone integer, chasedone integer)");
		db.execSQL("insert into one(one_id,scenedone,chasedone) values(?,?,?)",
				new Object[] { 1, -1, -1 });

		// A scene is a row with sceneid 2..9; a chase step is a row with chase_id set and
		// scenename "1".."n" (text, so that an unquoted scenename=1 still finds it).
		String dimmer = "create table dimmer(sceneid integer, scenename text, chase_id integer, holdtime integer, fadetime integer";
		// Adds the columns zhi1 to zhi36, one level per channel, each defaulting to 0 so that a
		// new row starts with every level off.
		for (int i = 1; i <= 36; i++) {
			dimmer += ", zhi" + i + " integer default 0";
		}
		db.execSQL(dimmer + ")");
		// sceneid is i+1, so "Scene 1" gets sceneid 2 and "Scene 8" gets sceneid 9. chase_id stays
		// NULL, so none of these rows counts as a chase step.
		for (int i = 1; i <= 8; i++) {
			db.execSQL("insert into dimmer(sceneid,scenename) values(?,?)",
					new Object[] { i + 1, "Scene " + i });
		}

		db.execSQL("create table chase(chase_id integer primary key, chasename text)");
		// The seeded chases get the ids 1 to 6.
		for (int i = 1; i <= 6; i++) {
			db.execSQL("insert into chase(chase_id,chasename) values(?,?)",
					new Object[] { i, "Chase " + i });
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void closeAll(DBHelper db, SQLiteDatabase sd) {
		closeAll(db, sd, null);
	}

	/**
	 * Closes in order: the cursor if there is one, then the database, then the helper. A null
	 * cursor is allowed; the two-argument form passes one.
	 */
	public void closeAll(DBHelper db, SQLiteDatabase sd, Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
		sd.close();
		db.close();
	}
}
