/*
 * Reads and writes the Bluetooth table of account, password and address rows, one row per address.
 * openDataBase must be called before any other method, because it alone sets mDatabase;
 * closeDataBase ends use of it. Writes select rows by address. Both queries share
 * convertToBrilevexBlue, which turns a cursor into model objects and returns null rather than an
 * empty list when nothing matches.
 */
package com.brilevex.snoppam1.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brilevex.snoppam1.model.BrilevexBlueTooth;

import java.util.ArrayList;
import java.util.List;

public class BrilevexBlueDao {

    private SQLiteDatabase mDatabase;
    private DBOpenHelper mDbOpenHelper;
    private Context mContext;

    public static final String BRILEVEX_BLUE = "brilevex_blue_info";
    public static final String BLUE_ID = "blue_id";
    public static final String BLUE_ACCOUNT = "blue_account";
    public static final String BLUE_PASSWORD = "blue_password";
    public static final String BLUE_ADDRESS = "blue_address";

    public BrilevexBlueDao(Context context) {
        mContext = context;
    }

    public void openDataBase() {
        mDbOpenHelper = new DBOpenHelper(mContext, DBConstants.DB_NAME, null, DBConstants.DB_VERSION);
        try {
            // If the writable database cannot be opened, a read-only one is used instead, and
            // later inserts, updates and deletes would then fail.
            mDatabase = mDbOpenHelper.getWritableDatabase();
        } catch (SQLException ex) {
            mDatabase = mDbOpenHelper.getReadableDatabase();
        }
    }

    public void closeDataBase() {
        // Does nothing if openDataBase was never called.
        if (mDatabase != null) mDatabase.close();
    }

    public long insertData(BrilevexBlueTooth brilevexBlueTooth) {
        // An address that is already stored makes this return -1 without writing, the same value
        // SQLiteDatabase.insert returns on failure. Otherwise the new row id is returned.
        if (queryPasswordByAddress(brilevexBlueTooth.sp_blue_address) != null) {
            return -1;
        }
        ContentValues arg = new ContentValues();
        arg.put(BrilevexBlueDao.BLUE_ACCOUNT, brilevexBlueTooth.sp_blue_account);
        arg.put(BrilevexBlueDao.BLUE_ADDRESS, brilevexBlueTooth.sp_blue_address);
        arg.put(BrilevexBlueDao.BLUE_PASSWORD, brilevexBlueTooth.sp_blue_password);

        return mDatabase.insert(BRILEVEX_BLUE, null, arg);
    }

    public long deleteDataById(long id) {
        // The id is a long, so concatenating it into the WHERE clause yields only digits. The
        // delete methods return the number of rows removed.
        return mDatabase.delete(BRILEVEX_BLUE, BrilevexBlueDao.BLUE_ID + "=" + id, null);
    }

    public long deleteDataByAddress(String address) {
        return mDatabase.delete(BRILEVEX_BLUE, BrilevexBlueDao.BLUE_ADDRESS + "=?", new String[]{String.valueOf(address)});
    }

    /**
     * A null WHERE clause removes every row, and the count of removed rows is returned.
     */
    public long deleteAllData() {
        return mDatabase.delete(BRILEVEX_BLUE, null, null);
    }

    public long updateDataByAddress(BrilevexBlueTooth brilevexBlueTooth) {
        ContentValues arg = new ContentValues();
        arg.put(BrilevexBlueDao.BLUE_ACCOUNT, brilevexBlueTooth.sp_blue_account);
        arg.put(BrilevexBlueDao.BLUE_PASSWORD, brilevexBlueTooth.sp_blue_password);

        // Only the account and password change; the address selects the row, and the call returns
        // 0 when no row has that address.
        return mDatabase.update(BRILEVEX_BLUE, arg, BrilevexBlueDao.BLUE_ADDRESS + "=?", new String[]{String.valueOf(brilevexBlueTooth.sp_blue_address)});
    }

    public long updateAccountByAddress(String account, String address) {
        ContentValues arg = new ContentValues();
        arg.put(BrilevexBlueDao.BLUE_ACCOUNT, account);
        return mDatabase.update(BRILEVEX_BLUE, arg, BrilevexBlueDao.BLUE_ADDRESS + "=?", new String[]{String.valueOf(address)});
    }

    public long upadatePasswordByAddress(String password, String address) {
        ContentValues arg = new ContentValues();
        arg.put(BrilevexBlueDao.BLUE_PASSWORD, password);
        return mDatabase.update(BRILEVEX_BLUE, arg, BrilevexBlueDao.BLUE_ADDRESS + "=?", new String[]{String.valueOf(address)});
    }

    /**
     * Despite its name, this returns whole rows. The UNIQUE address column means at most one row
     * comes back, and null comes back when there is none. A null address is turned into the text
     * "null" by String.valueOf.
     */
    public List<BrilevexBlueTooth> queryPasswordByAddress(String address) {
        Cursor cursor = mDatabase.query(BRILEVEX_BLUE, new String[]{BLUE_ID,
                        BLUE_ACCOUNT, BLUE_PASSWORD, BLUE_ADDRESS}, BLUE_ADDRESS + "=?",
                new String[]{String.valueOf(address)}, null, null, null);
        return convertToBrilevexBlue(cursor);
    }

    public List<BrilevexBlueTooth> queryDataList() {
        Cursor cursor = mDatabase.query(BRILEVEX_BLUE, new
                        String[]{BLUE_ID, BLUE_ACCOUNT,
                        BLUE_PASSWORD, BLUE_ADDRESS},
                null, null, null, null, null);

        return convertToBrilevexBlue(cursor);
    }

    private List<BrilevexBlueTooth> convertToBrilevexBlue(Cursor cursor) {
        // Zero rows, or a cursor that cannot move to its first row, closes the cursor and returns
        // null, so callers must check for null.
        int resultCounts = cursor.getCount();
        if (resultCounts == 0 || !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        List<BrilevexBlueTooth> brilevexBlueTooths = new ArrayList<>();
        for (int i = 0; i < resultCounts; i++) {
            BrilevexBlueTooth blueTooth = new BrilevexBlueTooth();
            // Column 0 is BLUE_ID because it comes first in both projections; the other columns
            // are looked up by name.
            blueTooth.id = cursor.getInt(0);
            blueTooth.sp_blue_account = cursor.getString(cursor.getColumnIndex(BLUE_ACCOUNT));
            blueTooth.sp_blue_password = cursor.getString(cursor.getColumnIndex(BLUE_PASSWORD));
            blueTooth.sp_blue_address = cursor.getString(cursor.getColumnIndex(BLUE_ADDRESS));
            brilevexBlueTooths.add(blueTooth);
            cursor.moveToNext();
        }
        cursor.close();
        return brilevexBlueTooths;

    }

}
