/*
 * Creates the app's SQLite schema on first open: a media table keyed by a unique url and the
 * Bluetooth table used by BrilevexBlueDao. Any version upgrade drops both tables and recreates
 * them, so stored rows are lost.
 */
package com.brilevex.snoppam1.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql_brilevex = "create table if not exists brilevex_media_info" +
                " (id integer primary key autoincrement, " +
                "favorite integer DEFAULT 0, " +
                "exist integer DEFAULT 1, " +
                "url VARCHAR UNIQUE);";

        // Rows inserted without an account or password get the column defaults. The UNIQUE address
        // makes a second row for the same address fail.
        String sql_blue = "create table if not exists " + BrilevexBlueDao.BRILEVEX_BLUE +
                " (" + BrilevexBlueDao.BLUE_ID + " integer primary key autoincrement, " +
                BrilevexBlueDao.BLUE_ACCOUNT + " VARCHAR DEFAULT 'BRILEVEX BLUE', " +
                BrilevexBlueDao.BLUE_PASSWORD + " VARCHAR DEFAULT '000000', " +
                BrilevexBlueDao.BLUE_ADDRESS + " VARCHAR UNIQUE);";
        sqLiteDatabase.execSQL(sql_brilevex);
        sqLiteDatabase.execSQL(sql_blue);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // For example, opening a version 2 file with DB_VERSION 3 wipes the media and Bluetooth
        // data alike.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS brilevex_media_info");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + BrilevexBlueDao.BRILEVEX_BLUE);
        onCreate(sqLiteDatabase);
    }
}
