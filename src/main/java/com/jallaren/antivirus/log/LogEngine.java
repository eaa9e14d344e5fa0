package com.jallaren.antivirus.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jallaren.contact.ContactCommon;

import java.io.File;
import java.util.Vector;

/**
 * The log store: one SQLite table of items, each with a category, a type, a text and a time.
 * Category 5 holds the operation log.
 */
public class LogEngine {
	private static final int CATEGORY_OPERATE = 5;

	private SQLiteDatabase mDB;

	public void openDB(String dir) {
		mDB = SQLiteDatabase.openOrCreateDatabase(new File(dir, "log.db"), null);
		mDB.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " category INTEGER, type INTEGER, descript TEXT, time TEXT)");
	}

	public void closeDB() {
		mDB.close();
	}

	/** Adds an operation log item of the given type. */
	public void insertItem(int type, String descript) {
		ContentValues values = new ContentValues();
		values.put("category", CATEGORY_OPERATE);
		values.put("type", type);
		values.put("descript", descript);
		values.put("time", ContactCommon.getPresentTime());
		mDB.insert("log", null, values);
	}

	public static void insertOperationItemLog(int type, String descript, String dir) {
		LogEngine engine = new LogEngine();
		engine.openDB(dir);
		engine.insertItem(type, descript);
		engine.closeDB();
	}

	/** The operation log, newest first. */
	public Vector<LogItem> getOperateItem() {
		Vector<LogItem> items = new Vector<LogItem>();
		Cursor c = mDB.query("log", new String[] {"type", "descript", "time"}, "category = ?",
				new String[] {String.valueOf(CATEGORY_OPERATE)}, null, null, "_id DESC");
		while (c.moveToNext()) {
			LogItem item = new LogItem();
			item.category = CATEGORY_OPERATE;
			item.type = c.getInt(0);
			item.descript = c.getString(1);
			item.time = c.getString(2);
			items.add(item);
		}
		c.close();
		return items;
	}

	public void clearLogsByCategory(int category) {
		mDB.delete("log", "category = ?", new String[] {String.valueOf(category)});
	}
}
