/*
 * Obtains an access token and keeps it in the local auth_user table for later requests. loadToken
 * asks ExecuteTask for a token response. It either shows that response's error_description as a
 * toast or hands access_token to InsertToken, which replaces any stored row. getToken reads that
 * value back, and HttpManager.getCon puts it in the Bearer header of each request it builds, so
 * loadToken must succeed before those requests carry a token.
 */
package com.garledex.lam_dew.source.HttpHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.DB.DbHelper;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth {

    private String message;

    public Auth() {
        message = "";
    }

    public String getMessage() {
        return message;
    }

    public static void loadToken(Context context, User user) throws JSONException {
        ExecuteTask executeTask = new ExecuteTask();
        JSONObject jsonObject = executeTask.getTokenWithAuthUser(context, user);
        // A response carrying error_description is treated as a refusal. In the else branch,
        // getString throws JSONException if access_token is absent, and that propagates to the
        // caller.
        if (!jsonObject.isNull("error_description")) {
            Utils.showToast(context, jsonObject.getString("error_description"));
        } else {
            InsertToken(context, jsonObject.getString("access_token"));
        }
    }

    private static void InsertToken(Context context, String token) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db;
        db = dbHelper.getReadableDatabase();
        try {
            // Deleting every row before the insert keeps the table to a single token, which
            // getToken relies on when it reads only the first row.
            db.delete("auth_user", null, null);
            ContentValues values = new ContentValues();
            values.put("token", token);
            db.insert("auth_user", null, values);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }

    static String getToken(Context context) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db;
        String token = null;
        // Index 1 in the getString call below refers to "token" because of this column order.
        String[] columns = {"_id", "token"};
        try {
            db = dbHelper.getReadableDatabase();
            Cursor c = db.query(
                    "auth_user",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null);


            if (c != null) {
                c.moveToFirst(); // move first result, we use moveToFirst because we only check one row
                // An empty table leaves token null, and any exception is printed and also yields
                // null.
                if (c.getCount() > 0) {
                    token = c.getString(1);
                }
                c.close();
                db.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }

        return token;
    }
}
