/*
 * Persists call history in a SQLite table, with one database file per own CID; for example, CID
 * abc uses call_abc.db. add inserts a row and then trims the oldest when the count exceeds
 * DATA_MAX. getList returns every row, newest first. Each method opens the database through the
 * helper and closes it in its finally block.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class CallInfoCache {
  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_NAME_PREFIX = "call_";
  private static final String DATABASE_NAME_EXTENSION = ".db";
  private static final String TABLE_NAME = "call";
  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_CID = "cid";
  private static final String COLUMN_DATE = "date";

  private final Context context;
  private final DatabaseHelper dbHelper;

  /**
   * Row limit; add deletes at most one row per call, so the table stays at this size only if it
   * started at or below it.
   */
  static final int DATA_MAX = 50;

  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(final Context context, final String ownCid) {
      super(context, (DATABASE_NAME_PREFIX + ownCid + DATABASE_NAME_EXTENSION), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
      db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_CID + " TEXT NOT NULL," + COLUMN_DATE + " INTEGER)" + ";");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      // Any version change discards stored history and recreates an empty table.
      onCreate(db);
    }
  }

  public CallInfoCache(final Context context, final String ownCid) {
    this.context = context;
    this.dbHelper = new DatabaseHelper(context, ownCid);
  }

  void cleanup() {
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Drops the table only; the helper's onCreate does not run again for an existing database
    // file.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
  }

  public void add(CallInfo info) {
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
    Cursor cursor = null;
    try {
      ContentValues values = new ContentValues();
      values.put(COLUMN_CID, info.getCid());
      values.put(COLUMN_DATE, info.getTime());
      db.insert(TABLE_NAME, null, values);

      // 件数が上限を超えたら最も古い履歴を削除
      cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_DATE + " ");
      if ((cursor != null) && (cursor.getCount() > DATA_MAX)) {
        cursor.moveToFirst();
        // Column 0 is _id because a null projection returns every column in CREATE TABLE order.
        int id = cursor.getInt(0);
        db.delete(TABLE_NAME, String.format("%s = %d", COLUMN_ID, id), null);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      db.close();
    }
  }

  public List<CallInfo> getList() {
    List<CallInfo> list = new ArrayList<CallInfo>();
    final SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_DATE + " DESC");

      if (cursor != null) {
        while (cursor.moveToNext()) {
          // Indices 1 and 2 are cid and date, following the table's column order.
          list.add(new CallInfo(cursor.getString(1), cursor.getLong(2)));
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      db.close();
    }
    return list;
  }
}
