/*
 * Runs raw SQL against the database file that Sugar ORM names, through one SQLiteDatabase held in
 * a static field and shared by every DBAdapter instance. getDB opens it on first use, sumQuery and
 * setColumnIntValue reuse it, and closeDB closes it so the next getDB call reopens it.
 */
package com.zalbemex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.orm.SugarConfig;

import java.io.File;

public class DBAdapter {

    /**
     * Static, so the open handle outlives any single instance until closeDB runs.
     */
    private static SQLiteDatabase _db = null;

    /**
     * Opens the Sugar database file read-write unless _db is set, and keeps it in _db until closeDB.
     * Returns null if the path is null or opening throws, after logging the message.
     */
    private SQLiteDatabase getDB(Context context) {
        SQLiteDatabase sqlite = null;
        if(_db == null) {
            try {
                File sugarDatabase = context.getDatabasePath(SugarConfig.getDatabaseName(context));
                if(sugarDatabase != null) {
                    sqlite = _db = SQLiteDatabase.openDatabase(sugarDatabase.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
            } catch (Exception ex) {
                Log.e("com.zalbemex", "database_open_ex " + ex.getMessage());
            }
        }
        else {
            sqlite = _db;
        }
        return sqlite;
    }

    public int sumQuery(Context context, String sumField, String table, String whereClause, String[] whereArgs) {
        int result = 0;
        SQLiteDatabase sqlite = getDB(context);
        // whereClause is appended after one space and no keyword is added, so it must begin with
        // WHERE: sumField "points", table "Task" and "WHERE done = ?" give SELECT SUM(points) as
        // sum FROM Task WHERE done = ?, and whereArgs fill the ? marks in order.
        String query = "SELECT SUM(" + sumField + ") as sum FROM " + table + (whereClause==null ? "" : " " + whereClause);
        Cursor cursor = sqlite.rawQuery(query, whereArgs);
        if(cursor != null) {
            try {
                result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public void setColumnIntValue(Context context, String column, int value, String table, String where, String[] whereArgs) {
        SQLiteDatabase sqlite = getDB(context);
        if(sqlite != null) {
            ContentValues args = new ContentValues();
            args.put(column, value);
            sqlite.update(table, args, where, whereArgs);
        }
    }

    public void closeDB() {
        if(_db != null) {
            _db.close();
            // Cleared so that getDB opens a new handle rather than returning a closed one.
            _db = null;
        }
    }

}
