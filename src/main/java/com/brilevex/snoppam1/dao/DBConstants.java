package com.brilevex.snoppam1.dao;

/**
 * Holds the database file name and schema version; changing DB_VERSION makes
 * DBOpenHelper.onUpgrade run.
 */
public interface DBConstants {
    String DB_NAME = "brilevex.db";
    int DB_VERSION = 3;
}
