/*
 * Models one navigation menu entry and caches the whole menu in the local menu_items SQLite table.
 * setupItems either downloads the menu, parses it with load and replaces the cache through Insert,
 * or returns the cached top-level entries. loadForParent then reads the children of one entry, and
 * getBackgroundParent reads one entry's background URL. In memory, "absent" is an empty string or
 * zero. getValues writes those values as SQL NULL, and build(Cursor) reads rows back by column
 * position.
 */
package com.garledex.lam_dew.source.Models.Menu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.DB.DbHelper;
import com.garledex.lam_dew.source.Utils.Constantes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class MenuItem {

    private long id;
    // Empty strings and zero defaults mark absent values; getValues stores them as NULL, and an
    // idParent of 0 marks a top-level entry.
    private String url = "";
    private long idParent = 0;
    private String typeActivity = "", typeContent = "";
    private String typeFilter = "";
    private String url_category = "";
    private String url_background = "";
    private int level = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTypeActivity() {
        return typeActivity;
    }

    private void setTypeActivity(String typeActivity) {
        this.typeActivity = typeActivity;
    }

    public String getTypeContent() {
        return typeContent;
    }

    private void setTypeContent(String typeContent) {
        this.typeContent = typeContent;
    }

    public long getIdParent() {
        return idParent;
    }

    private void setIdParent(long parent) {
        this.idParent = parent;
    }

    public String getTypeFilter() {
        return typeFilter;
    }

    private void setTypeFilter(String typeFilter) {
        this.typeFilter = typeFilter;
    }

    public String getUrl_category() {
        return url_category;
    }

    private void setUrl_category(String url_category) {
        this.url_category = url_category;
    }

    public String getUrl_background() {
        return url_background;
    }

    public void setUrl_background(String url_background) {
        this.url_background = url_background;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    // The single | does not short-circuit, so loadForParentNull always queries the cache, even
    // when insert is true. The download branch returns every parsed item, children included,
    // whereas the cached branch returns only entries whose idParent is 0. A "Rows" value that is
    // not an array throws ClassCastException from the cast.
    public static ArrayList<MenuItem> setupItems(Context context, boolean insert) throws JSONException {
        ArrayList<MenuItem> menuItems;
        if (insert | loadForParentNull(context).size() == 0) {
            JSONObject object = new ExecuteTask().getJsonObject(Constantes.URL_MENU_ITEMS, context);
            menuItems = load((JSONArray) object.get("Rows"));
            Insert(context, menuItems);
        } else {
            menuItems = loadForParentNull(context);
        }

        return menuItems;
    }

    // Any malformed element throws JSONException out of the loop, so no partial list is returned.
    public static ArrayList<MenuItem> load(JSONArray jsonArray) throws JSONException {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            menuItems.add(build(jsonArray.getJSONObject(i)));
        }
        return menuItems;
    }

    // The selection is built by concatenating the number, so parent_id 5 gives "id_parent=5". No
    // orderBy is passed, so rows come back in the table's own order. A query failure is rethrown
    // as a new SQLiteException with a fixed message.
    public static ArrayList<MenuItem> loadForParent(Context context, long parent_id) throws SQLiteException {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query(
                    "menu_items", null, "id_parent=" + parent_id, null, null, null, null
            );
            if (cursor.moveToFirst()) {
                do {
                    menuItems.add(build(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e) {
            throw new SQLiteException("Error al obtener el menu en el local storage ");
        } finally {
            dbHelper.close();
            db.close();
        }

        return menuItems;
    }

    // Reads every row ordered by level, and SQLite sorts NULL levels first. Top-level entries are
    // then picked out in Java where idParent is 0. This works because a NULL id_parent is read
    // through getInt, which Android's SQLite cursor returns as 0.
    public static ArrayList<MenuItem> loadForParentNull(Context context) throws SQLiteException {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query("menu_items", null, null, null, null, null, "level");

            if (cursor.moveToFirst()) {
                do {
                    MenuItem menuItem = build(cursor);
                    if (menuItem.getIdParent() == 0) {
                        menuItems.add(menuItem);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e) {
            throw new SQLiteException("Error al obtener el menu en el local storage ");
        } finally {
            dbHelper.close();
            db.close();
        }

        return menuItems;
    }

    // Deletes every row before inserting, so the cache mirrors only the latest download. A
    // SQLiteException is only logged, so setupItems still returns the downloaded list even if
    // caching failed.
    private static void Insert(Context context, ArrayList<MenuItem> menuItems) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            db.delete("menu_items", null, null);
            for (MenuItem menuItem : menuItems) {
                db.insert("menu_items", null, getValues(menuItem));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }

    // id and url are always written. An idParent or level of 0 or less, and any empty string
    // field, is written as NULL, so a top-level item with idParent 0 gets a NULL id_parent.
    private static ContentValues getValues(MenuItem menuItem) {
        ContentValues values = new ContentValues();
        values.put("id", menuItem.getId());
        values.put("url", menuItem.getUrl());
        if (menuItem.getIdParent() > 0) {
            values.put("id_parent", menuItem.getIdParent());
        } else {
            values.putNull("id_parent");
        }

        if (!menuItem.getTypeActivity().equals("")) {
            values.put("type_activity", menuItem.getTypeActivity());
        } else {
            values.putNull("type_activity");
        }

        if (!menuItem.typeContent.equals("")) {
            values.put("type_content", menuItem.getTypeContent());
        } else {
            values.putNull("type_content");
        }

        if (!menuItem.getTypeFilter().equals("")) {
            values.put("type_filter", menuItem.getTypeFilter());
        } else {
            values.putNull("type_filter");
        }

        if (!menuItem.getUrl_background().equals("")) {
            values.put("url_background", menuItem.getUrl_background());
        } else {
            values.putNull("url_background");
        }

        if (!menuItem.getUrl_category().equals("")) {
            values.put("url_category_api", menuItem.getUrl_category());
        } else {
            values.putNull("url_category_api");
        }

        if (menuItem.getLevel() > 0) {
            values.put("level", menuItem.getLevel());
        } else {
            values.putNull("level");
        }
        return values;
    }

    // JSONObject.isNull is true for both a missing key and a JSON null, so either case keeps the
    // field's default. Only "id" and "url" are required and throw when absent.
    private static MenuItem build(JSONObject object) throws JSONException {
        MenuItem menuItem = new MenuItem();
        menuItem.setId(object.getInt("id"));
        menuItem.setUrl(object.getString("url"));

        if (!object.isNull("id_parent")) {
            menuItem.setIdParent(object.getInt("id_parent"));
        }

        if (!object.isNull("type_content")) {
            menuItem.setTypeContent(object.getString("type_content"));
        }

        if (!object.isNull("type_filter")) {
            menuItem.setTypeFilter(object.getString("type_filter"));
        }

        if (!object.isNull("type_activity")) {
            menuItem.setTypeActivity(object.getString("type_activity"));
        }

        if (!object.isNull("url_category_api")) {
            menuItem.setUrl_category(object.getString("url_category_api"));
        }

        if (!object.isNull("url_background")) {
            menuItem.setUrl_background(object.getString("url_background"));
        }

        if (!object.isNull("level")) {
            // optInt turns a non-numeric level into 0, which getValues then writes as NULL.
            menuItem.setLevel(object.optInt("level"));
        }

        return menuItem;
    }

    // Reads by fixed index, so it relies on columns arriving in the order id, url, id_parent,
    // type_content, type_filter, url category, url background, type activity, level. Both cursor
    // callers pass a null projection, which returns all columns in table order.
    private static MenuItem build(Cursor cursor) {
        MenuItem menuItem = new MenuItem();
        menuItem.setId(cursor.getInt(0));
        menuItem.setUrl(cursor.getString(1));
        menuItem.setIdParent(cursor.getInt(2));
        // Only type_content has NULL mapped to "". Other NULL text columns come back as null,
        // unlike objects built from JSON.
        menuItem.setTypeContent(cursor.getString(3) == null ? "" : cursor.getString(3));
        menuItem.setTypeFilter(cursor.getString(4));
        menuItem.setUrl_category(cursor.getString(5));
        menuItem.setUrl_background(cursor.getString(6));
        menuItem.setTypeActivity(cursor.getString(7));
        menuItem.setLevel(cursor.getInt(8));
        return menuItem;
    }

    // Returns the url_background of the row whose id equals idParent. If no row matches, it
    // returns "", the new MenuItem's default, and a stored NULL comes back as null.
    public static String getBackgroundParent(long idParent, Context context) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        MenuItem menuItem = new MenuItem();
        String[] column = {"url_background"};

        try {
            Cursor cursor = db.query("menu_items", column, "id=" + idParent, null, null, null, null);

            if (cursor != null) {
                // On an empty cursor moveToFirst just returns false, so the getCount check that
                // follows decides whether a row is read.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    menuItem.setUrl_background(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            throw new SQLiteException("Error al obtener el menu en el local storage ");
        } finally {
            dbHelper.close();
            db.close();
        }

        return menuItem.getUrl_background();
    }
}
