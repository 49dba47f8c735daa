/*
 * Persists one VLC flag as the row keyed ISVLC in the app_params table and reads it back. The
 * writer clears the table before it inserts, and the reader takes whichever row comes first. The
 * reader therefore sees the value written last, as long as nothing else inserts into app_params.
 */
package com.garledex.lam_dew.source.Models.Configuraciones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garledex.lam_dew.source.DB.DbHelper;

public class AppParams {
    public static void InsertAppParamVlc(Context context, Boolean flag) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Removing every row first leaves a single row after the insert, and getFlagVLC relies
            // on that because it reads only the first row.
            db.delete("app_params", null, null);
            ContentValues values = new ContentValues();
            values.put("key_params", "ISVLC");
            values.put("value_params", flag);
            db.insert("app_params", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }

    public static Boolean getFlagVLC(Context context) {
        Boolean result = false;
        DbHelper dbHelper = new DbHelper(context);
        String[] columns = {"_id", "key_params", "value_params"};
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("app_params", columns, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    // Index 2 is value_params in the columns array. SQLite stores the Boolean as 1
                    // or 0, so 1 means true; an empty table or any exception keeps the default
                    // false.
                    result = cursor.getInt(2) == 1;
                }
                cursor.close();
            }
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return result;
    }
}
