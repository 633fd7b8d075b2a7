// Stands in for LiteOrm's (com.litesuits.orm, not served by any registry) SQLiteHelper: opens the
// database file and tells the listener when the stored version differs from the wanted one.
package com.litesuits.orm.db.assit;

import android.database.sqlite.SQLiteDatabase;

import com.litesuits.orm.db.DataBaseConfig;

import java.io.File;

public class SQLiteHelper {

    public interface OnUpdateListener {
        void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final DataBaseConfig config;
    private SQLiteDatabase db;

    public SQLiteHelper(DataBaseConfig config) {
        this.config = config;
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (db == null || !db.isOpen()) {
            File file = config.dbName.startsWith(File.separator)
                    ? new File(config.dbName) : config.context.getDatabasePath(config.dbName);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            int old = db.getVersion();
            if (old != config.dbVersion) {
                if (old != 0 && config.onUpdateListener != null) {
                    config.onUpdateListener.onUpdate(db, old, config.dbVersion);
                }
                db.setVersion(config.dbVersion);
            }
        }
        return db;
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
