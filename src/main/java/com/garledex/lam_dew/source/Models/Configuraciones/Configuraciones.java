/*
 * Persists one is_mobile flag in the conf_params table and reads it back. InsertParam clears the
 * table before it inserts, and getIsMobile takes the first row, so a read returns the value
 * written last.
 */
package com.garledex.lam_dew.source.Models.Configuraciones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garledex.lam_dew.source.DB.DbHelper;

public class Configuraciones {
    public static void InsertParam(Context context, Boolean flag) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Deleting every row keeps the table at one row after the insert, which is the row
            // getIsMobile reads.
            db.delete("conf_params", null, null);
            ContentValues values = new ContentValues();
            values.put("is_mobile", flag);
            db.insert("conf_params", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }

    public static Boolean getIsMobile(Context context) {
        Boolean result = false;
        DbHelper dbHelper = new DbHelper(context);
        String[] columns = {"_id", "is_mobile"};
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("conf_params", columns, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    // Index 1 is is_mobile in the columns array. The Boolean is stored as 1 or 0,
                    // so 1 means true; no row or any exception leaves false.
                    result = cursor.getInt(1) == 1;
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
