/*
 * Manages the user-agent string kept in the local auth_media table. loadUserAgent fetches the
 * value from the API, stores it through InsertUserAgent and returns it, and getUserAgentDB reads
 * the stored copy back later. Each store empties the table first, so after it the table holds
 * exactly the latest value.
 */
package com.garledex.lam_dew.source.Models.LiveTV;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.DB.DbHelper;
import com.garledex.lam_dew.source.Utils.Constantes;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class UserAgent {

    /**
     * Returns the empty string if the request or parsing fails. Because the value is stored before
     * it is returned, a successful call also refreshes the cached copy.
     */
    public static String loadUserAgent(Context context) {
        String userAgent = "";
        try {
            JSONObject object = new ExecuteTask().getJsonObject(Constantes.GARLEDEX_API_DEV + "livetv/getUserAgent", context);
            InsertUserAgent(context, object.getString("user-agent"));
            userAgent = object.getString("user-agent");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userAgent;
    }

    /**
     * Deletes every row and then inserts one. A failure is only logged, so loadUserAgent still
     * returns the fetched value.
     */
    private static void InsertUserAgent(Context context, String userAgent) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            db.delete("auth_media", null, null);

            ContentValues values = new ContentValues();
            values.put("userAgent", userAgent);

            db.insert("auth_media", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }

    /**
     * Returns null, not "", when the table is empty or the query fails. This differs from
     * loadUserAgent, which returns the empty string on failure.
     */
    public static String getUserAgentDB(Context context) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = null;
        String userAgent = null;

        String[] columns = {
                "_id",
                "userAgent"
        };

        try {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(
                    "auth_media",
                    columns, null, null, null, null, null
            );

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    // Index 1 is the userAgent column because the projection lists _id first.
                    userAgent = cursor.getString(1);
                }

                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return userAgent;
    }
}
