package com.renbevik.dhvac.unosense.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps the one mapping table. open must be called before insert, update or any query, and close
 * only after open.
 */
public class MappingDatabase {
	/**
	 * Same names as the columns created in onCreate.
	 */
	public static String[] columns = { "_id", "id", "alias", "verid", "status" };
	private static final String DATABASE_NAME = "uno_sense.db";
	private static final String TABLE_NAME = "MAPPING_TABLE";

	/**
	 * Static, so all instances share the handle from the most recent open.
	 */
	private static SQLiteDatabase database;
	private DatabaseHelper helper;
	private Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// (Context, 資料庫名稱, 游標, 資料庫版本)
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// 建立SQL指令後，執行
			String sql = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_NAME
					+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "id TEXT, " // UNOSENSE ID
					+ "alias TEXT, " // alias name
					+ "verid TEXT, " // switch version
					+ "status TEXT" // status
					+ ");";
			// IF NOT EXISTS lets this run again without failing when the table is already there.
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 資料庫版本異動
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	public MappingDatabase(Context context) {
		this.context = context;
	}

	/**
	 * close connection
	 */
	public void close() {
		helper.close();
	}

	/**
	 * open connection
	 */
	public MappingDatabase open() {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
		return this;
	}

	/**
	 * add new data
	 * @param values
	 */
	public long insert(ContentValues values) {
		// 新增一筆資料並返回編號
		return database.insert(TABLE_NAME, null, values);
	}

	/**
	 * Reads the alias column of the current row, or null if the column is missing.
	 */
	public String getAlias(Cursor cursor) {
		// getColumnIndex gives -1 when the cursor lacks the column. The cursor must already be on
		// a row.
		int index = cursor.getColumnIndex("alias");
		if (index > -1) {
			return cursor.getString(index);
		}
		return null;
	}

	/**
	 * Reads the id column of the current row, or null if the column is missing.
	 */
	public String getId(Cursor cursor) {
		int index = cursor.getColumnIndex("id");
		if (index > -1) {
			return cursor.getString(index);
		}
		return null;
	}

	/**
	 * update exist data
	 * @param rowId
	 * @param values
	 */
	public boolean update(long rowId, ContentValues values) {
		// 修改指定編號的資料
		return database.update(TABLE_NAME, values, "_id=" + rowId, null) > 0;
	}

	/**
	 * query data via UNO-Sense ID.
	 * @param id
	 */
	public Cursor queryById(String id) {
		// The id is bound as an argument, so quotes inside it need no escaping.
		return database.rawQuery("select * from " + TABLE_NAME + " where id=?", new String[] {id});
	}

	/**
	 * query data via UNO-Sense alias.
	 * @param alias
	 */
	public Cursor queryByAlias(String alias) {
		return database.rawQuery("select * from " + TABLE_NAME + " where alias=?", new String[] {alias});
	}
}
