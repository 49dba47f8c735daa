/*
 * Stores one playback record per content or sub-content in the user_content table: user key,
 * content and sub-content keys, position, type and status. Instances built with a Context own a
 * DbHelper and run the queries; instances built with no arguments carry only data and are what the
 * readers return. Insert replaces the matching record, cargarPorIdContenido loads one record, and
 * contentList loads every record of a content key. Each of these three closes the database through
 * closeDB.
 */
package com.garledex.lam_dew.source.Models.DataUser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garledex.lam_dew.source.DB.DbHelper;
import com.garledex.lam_dew.source.Utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserContent implements Serializable {
    /**
     * Null on instances built with the no-argument constructor, so the database methods need the
     * Context constructor.
     */
    private DbHelper dbHelper;
    /**
     * Used only to show a toast when contentList fails.
     */
    private Context context;
    private long id;
    private long cveUsuario;
    private long cveContent;
    private long cveSubContent;
    /**
     * Written to and read from the currentTime column.
     */
    private long currentPosition;
    private int status;
    /**
     * A value of 1 keys the record by cveContent; any other value keys it by cveSubContent.
     */
    private int cveTypeContent;

    public UserContent(Context context) {
        this.context = context;
        this.dbHelper = new DbHelper(context);

    }


    public UserContent() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCveUsuario() {
        return cveUsuario;
    }

    public void setCveUsuario(long cveUsuario) {
        this.cveUsuario = cveUsuario;
    }

    public long getCveContent() {
        return cveContent;
    }

    public void setCveContent(long cveContent) {
        this.cveContent = cveContent;
    }

    public long getCveSubContent() {
        return cveSubContent;
    }

    public void setCveSubContent(long cveSubContent) {
        this.cveSubContent = cveSubContent;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCveTypeContent() {
        return cveTypeContent;
    }

    public void setCveTypeContent(int cveTypeContent) {
        this.cveTypeContent = cveTypeContent;
    }

    /**
     * Acts as an upsert on the chosen key: rows that share the key are deleted, then the current
     * fields are inserted as one row. For example, type 1 with cveContent 42 gives cve_content=42,
     * and type 2 with cveSubContent 7 gives cve_sub_content=7. exist() builds the same clause.
     */
    public void Insert() {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String whereClause = (cveTypeContent == 1 ? "cve_content" : "cve_sub_content") + "=" + (cveTypeContent == 1 ? cveContent : cveSubContent);
            if (exist()) {
                db.delete("user_content", whereClause, null);
            }
            ContentValues content = new ContentValues();
            content.put("cve_user", this.cveUsuario);
            content.put("cve_content", this.cveContent);
            content.put("cve_sub_content", this.cveSubContent);
            content.put("currentTime", this.currentPosition);
            content.put("typecontent", this.cveTypeContent);
            content.put("estatus", this.status);
            db.insert("user_content", null, content);
            closeDB();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when at least one row matches the key clause that Insert uses. Any SQLite error yields
     * false, in which case Insert adds the row without deleting first.
     */
    private boolean exist() {
        try {
            String whereClause = "";
            String cve = "cve_content";
            if (cveTypeContent != 1) {
                cve = "cve_sub_content";
            }
            if (cveTypeContent == 1) {
                whereClause = cve + "= " + cveContent;
            } else {
                whereClause = cve + "= " + cveSubContent;
            }
            String[] columns = {"currentTime"};
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            Cursor cursor = db.query("user_content", columns, whereClause, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns every row whose cve_content equals this instance's cveContent, of any type, as
     * data-only instances. The list is empty when nothing matches or a SQLite error occurs.
     */
    public List<UserContent> contentList() {
        List<UserContent> lista = new ArrayList<>();
        try {
            String sql = "cve_content=" + cveContent;
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            Cursor cursor = db.query("user_content", null, sql, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    UserContent item = new UserContent();
                    // All columns are selected, so values are read by position. The order id,
                    // user, content, sub-content, position, type, status must match the table's
                    // column order, or values land in the wrong fields.
                    int counter = 0;
                    item.setId(cursor.getLong(counter++));
                    item.setCveUsuario(cursor.getLong(counter++));
                    item.setCveContent(cursor.getLong(counter++));
                    item.setCveSubContent(cursor.getLong(counter++));
                    item.setCurrentPosition(cursor.getLong(counter++));
                    item.setCveTypeContent(cursor.getInt(counter++));
                    item.setStatus(cursor.getInt(counter++));
                    lista.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException ex) {
            Utils.showToast(this.context, ex.getMessage());
        } finally {
            closeDB();
        }
        return lista;
    }

    /**
     * Deletes every row whose cve_content equals the given key, whatever its content type.
     */
    public void deleteContentMovie(String cveContent) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Bound argument keeps the caller's value out of the SQL text
            db.delete("user_content", "cve_content=?", new String[]{String.valueOf(cveContent)});
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the key clause from its parameters, not from the instance fields, and fills the
     * result from the first matching row only. With no match it returns an instance whose numeric
     * fields are all 0. SQLite errors are not caught here and reach the caller.
     */
    public UserContent cargarPorIdContenido(long cveContent, int cveTypeContent) {
        UserContent item = new UserContent();
        String whereClause = "";
        String cve = "cve_content";
        if (cveTypeContent != 1) {
            cve = "cve_sub_content";
        }
        whereClause = cve + "= " + cveContent;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query("user_content", null, whereClause, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int counter = 0;
                item.setId(cursor.getLong(counter++));
                item.setCveUsuario(cursor.getLong(counter++));
                item.setCveContent(cursor.getLong(counter++));
                item.setCveSubContent(cursor.getLong(counter++));
                item.setCurrentPosition(cursor.getLong(counter++));
                item.setCveTypeContent(cursor.getInt(counter++));
                item.setStatus(cursor.getInt(counter++));
            }
            cursor.close();
        }
        closeDB();
        return item;
    }


    /**
     * Gets the helper's database, which opens it if it was closed, and then closes it.
     */
    public void closeDB() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}
