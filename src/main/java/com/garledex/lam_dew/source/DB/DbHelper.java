package com.garledex.lam_dew.source.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens StoreReader.db; comparing the stored version with 13 decides whether onCreate or onUpgrade
 * runs on first open.
 */
public final class DbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 13;
    private static final String DATABASE_NAME = "StoreReader.db";

    public DbHelper (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate (SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. No table references another, so
        // these statements can run in any order.
        db.execSQL(LocalDataContract.UserEntry.SQL_CREATE_ENTRIES);
        db.execSQL(LocalDataContract.MenuEntry.SQL_CREATE_ENTRIES);
        db.execSQL(LocalDataContract.ContentEntry.SQL_CREATE_ENTRIES);
        db.execSQL(LocalDataContract.Authorities.SQL_CREATE_ENTRIES);
        db.execSQL(LocalDataContract.AuthoritiesMedia.SQL_CREATE_ENTRIES);
        db.execSQL(LocalDataContract.ConfigurationParams.SQL_CREATE_ENTRIES);
        db.execSQL(LocalDataContract.AppParamsEntry.SQL_CREATE_ENTRIES);
    }
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase creates only app_params, unless it exists already; the other tables
        // keep their existing schema and rows.
        if(newVersion > oldVersion){
            db.execSQL(LocalDataContract.AppParamsEntry.SQL_CREATE_ENTRIES);
        }
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The inherited implementation refuses a downgrade by throwing.
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
