/*
 * Stores token strings in one SQLite table, "token" (an integer primary key plus a text column),
 * inside "mps.db" at schema version 1. Methods add, count, read back and wipe those rows. Each
 * method asks SQLiteOpenHelper for a readable or writable database, which creates the table
 * through onCreate on first use and calls onUpgrade when the version passed to the constructor
 * rises.
 */
package cst.mps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "mps.db";
    public static final String TOKEN_TABLE_NAME = "token";
    public static final String TOKEN_COLUMN_NAME = "token";

    private HashMap hp;

    public DBHelper(Context context) {
        // Version 1 is compared with the version stored on the device, so raising it here runs
        // onUpgrade, which discards every stored token.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table token " +
                        "(id integer primary key,token text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and rebuilt rather than migrated, so an upgrade always starts with
        // zero rows.
        db.execSQL("DROP TABLE IF EXISTS token");
        onCreate(db);
    }

    public boolean insertToken(String token) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("token", token);
        db.insert("token", null, contentValues);
        return true;
    }

    /**
     * The caller gets the open cursor over every row and must close it, unlike getAllTokens, which
     * closes its own.
     */
    public Cursor getData() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from token", null);
    }

    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, TOKEN_TABLE_NAME);
    }

    public Integer deleteToken() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every row; the returned count is how many rows were deleted,
        // 0 on an empty table.
        return db.delete("token", null, null);
    }

    public ArrayList<String> getAllTokens() {
        ArrayList<String> array_list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from token", null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        res.moveToFirst();

        while (res.isAfterLast() == false) {
            array_list.add(res.getString(res.getColumnIndex(TOKEN_COLUMN_NAME)));
            res.moveToNext();
        }
        res.close();
        return array_list;
    }
}
