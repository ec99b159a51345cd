/*
 * Connects database.xml to SQLiteOpenHelper: the config supplies the file name and version, and
 * the params supply the tables created on open.
 */
package com.tormerix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerix.database.exception.BwDatabaseException;

import java.util.Map;

/** Opens the database named in database.xml and creates its tables; a new version adds missing tables. */
public class DataBaseHelper extends SQLiteOpenHelper {
	private final DataBaseParams params;

	public DataBaseHelper(Context context, DataBaseParams params, DataBaseConfig config) throws BwDatabaseException {
		// getVersion can throw before the helper exists; SQLiteOpenHelper compares this version
		// with the file's to choose onCreate or onUpgrade.
		super(context, config.getName(), null, config.getVersion());
		this.params = params;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Map.Entry<String, String> table : params.getTables().entrySet()) {
			// The columns are the raw trimmed text of the table element, so it must be valid SQL
			// column definitions.
			db.execSQL("create table if not exists " + table.getKey() + " (" + table.getValue() + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reruns the creates; with if not exists, existing tables are untouched, so only newly
		// listed tables appear and column changes to old tables are not applied.
		onCreate(db);
	}
}
