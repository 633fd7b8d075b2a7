// Stands in for LiteOrm's (com.litesuits.orm, not served by any registry) DataBaseConfig: where
// the database file is, its version, and who hears of a version change.
package com.litesuits.orm.db;

import android.content.Context;

import com.litesuits.orm.db.assit.SQLiteHelper;

public class DataBaseConfig {
    public Context context;
    /** A file name in the app's database folder, or an absolute path. */
    public String dbName;
    public int dbVersion = 1;
    public boolean debugged = false;
    public SQLiteHelper.OnUpdateListener onUpdateListener;

    public DataBaseConfig(Context context, String dbName) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.dbName = dbName;
    }
}
