package com.brilevex.snoppam1.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brilevex.snoppam1.model.BrilevexMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the media table (brilevex_media_info), keyed by url. openDataBase must run
 * before any other method. Lists come newest first: the file names are capture times.
 */
public class BrilevexMediaDBDao {

    public static final String BRILEVEX_MEDIA = "brilevex_media_info";
    public static final String MEDIA_ID = "id";
    public static final String MEDIA_FAVORITE = "favorite";
    public static final String MEDIA_EXIST = "exist";
    public static final String MEDIA_URL = "url";
    private static final String[] COLUMNS = {MEDIA_ID, MEDIA_FAVORITE, MEDIA_EXIST, MEDIA_URL};
    private static final String ORDER_DESC = MEDIA_URL + " DESC";

    private SQLiteDatabase mDatabase;
    private DBOpenHelper mDbOpenHelper;
    private Context mContext;

    public BrilevexMediaDBDao(Context context) {
        mContext = context;
    }

    public void openDataBase() {
        mDbOpenHelper = new DBOpenHelper(mContext, DBConstants.DB_NAME, null, DBConstants.DB_VERSION);
        try {
            mDatabase = mDbOpenHelper.getWritableDatabase();
        } catch (SQLException ex) {
            mDatabase = mDbOpenHelper.getReadableDatabase();
        }
    }

    public void closeDataBase() {
        if (mDatabase != null) mDatabase.close();
    }

    public long insertData(BrilevexMedia media) {
        ContentValues arg = new ContentValues();
        arg.put(MEDIA_URL, media.url);
        arg.put(MEDIA_FAVORITE, media.isFavorite);
        arg.put(MEDIA_EXIST, media.exist);
        return mDatabase.insert(BRILEVEX_MEDIA, null, arg);
    }

    public long deleteDataByUrl(String url) {
        return mDatabase.delete(BRILEVEX_MEDIA, MEDIA_URL + "=?", new String[]{String.valueOf(url)});
    }

    public long updateFavoriteByUrl(String url, int favorite) {
        ContentValues arg = new ContentValues();
        arg.put(MEDIA_FAVORITE, favorite);
        return mDatabase.update(BRILEVEX_MEDIA, arg, MEDIA_URL + "=?", new String[]{String.valueOf(url)});
    }

    public boolean queryDataIsHave(String url) {
        Cursor cursor = mDatabase.query(BRILEVEX_MEDIA, new String[]{MEDIA_ID}, MEDIA_URL + "=?",
                new String[]{String.valueOf(url)}, null, null, null);
        boolean have = cursor.getCount() > 0;
        cursor.close();
        return have;
    }

    public List<BrilevexMedia> queryAll() {
        return queryDescCommonDataList();
    }

    public List<BrilevexMedia> queryDescCommonDataList() {
        return convert(mDatabase.query(BRILEVEX_MEDIA, COLUMNS, null, null, null, null, ORDER_DESC));
    }

    public List<BrilevexMedia> queryDescFavoriteDataList() {
        return convert(mDatabase.query(BRILEVEX_MEDIA, COLUMNS, MEDIA_FAVORITE + "=?",
                new String[]{"1"}, null, null, ORDER_DESC));
    }

    private List<BrilevexMedia> convert(Cursor cursor) {
        List<BrilevexMedia> medias = new ArrayList<>();
        while (cursor.moveToNext()) {
            BrilevexMedia media = new BrilevexMedia(cursor.getString(cursor.getColumnIndex(MEDIA_URL)));
            media.id = cursor.getInt(cursor.getColumnIndex(MEDIA_ID));
            media.isFavorite = cursor.getInt(cursor.getColumnIndex(MEDIA_FAVORITE));
            media.exist = cursor.getInt(cursor.getColumnIndex(MEDIA_EXIST));
            medias.add(media);
        }
        cursor.close();
        return medias;
    }
}
