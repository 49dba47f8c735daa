/*
 * Holds the table names, column names and DDL strings for the app's local SQLite database, with
 * one nested class per table. DbHelper runs every SQL_CREATE_ENTRIES string in onCreate, and on
 * any version increase it runs only the app_params one again. Each table except menu_items gets an
 * integer _id primary key from BaseColumns. Queries can use the column constants so that they
 * match the names the DDL creates.
 */
package com.garledex.lam_dew.source.DB;

import android.provider.BaseColumns;

public final class LocalDataContract {


    /**
     * Key/value rows. The create statement here is the only one guarded with IF NOT EXISTS, so
     * DbHelper can run it again on upgrade without failing when the table already exists.
     */
    public static class AppParamsEntry implements BaseColumns {
        public static final String TABLE_NAME                   = "app_params";

        public static final String COLUMN_NAME_KEY              = "key_params";
        public static final String COLUMN_NAME_VALUE            = "value_params";

        /**
         * The create strings are package-private, so only code in this package, such as DbHelper,
         * can run them. A declared type of BIT has no special meaning in SQLite; by its affinity
         * rules it gets NUMERIC affinity, so values such as 0 and 1 are stored as integers.
         */
        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_KEY + " TEXT," +
                        COLUMN_NAME_VALUE + " BIT" +
                        " )";

        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * One row per user, with username, end date and password as text and the adults column as an
     * integer.
     */
    public static class UserEntry implements BaseColumns {
        public static final String TABLE_NAME                   = "user";
        public static final String COLUMN_NAME_CVE              = "cve_user";
        public static final String COLUMN_NAME_USER             = "username";
        public static final String COLUMN_NAME_DATE_END         = "date_end";
        public static final String COLUMN_NAME_ADULTS           = "adults";
        public static final String COLUMN_NAME_PASSWORD         = "password";

        /**
         * Plain CREATE TABLE with no guard, like the remaining create strings below. It runs only
         * from onCreate, where the table cannot exist yet; running it against an existing table
         * makes execSQL throw SQLException.
         */
        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_CVE + " TEXT," +
                        COLUMN_NAME_USER + " TEXT," +
                        COLUMN_NAME_DATE_END + " TEXT," +
                        COLUMN_NAME_ADULTS + " INTEGER," +
                        COLUMN_NAME_PASSWORD + " TEXT" +
                        " )";

        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }


    /**
     * Single-flag table whose is_mobile column is declared BIT, so it also gets NUMERIC affinity.
     */
    public static class ConfigurationParams implements BaseColumns {
        public static final String TABLE_NAME = "conf_params";
        public static final String IS_MOBILE = "is_mobile";


        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        IS_MOBILE + " BIT" +
                        " )";

        static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * One text column for a user agent string, plus the _id key.
     */
    public static class AuthoritiesMedia implements BaseColumns {
        public static final String TABLE_NAME = "auth_media";
        public static final String USER_AGENT = "userAgent";


        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        USER_AGENT + " TEXT" +
                        " )";

        static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * One text column for a token, plus the _id key.
     */
    public static class Authorities implements BaseColumns {
        public static final String TABLE_NAME = "auth_user";
        public static final String TOKEN = "token";


        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        TOKEN + " TEXT" +
                        " )";

        static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Each row links a user key to a content key and a sub-content key, with a time, a type and a
     * status, all stored as integers.
     */
    public static class ContentEntry implements BaseColumns {
        public static final String TABLE_NAME = "user_content";

        public static final String  COLUMN_NAME_CURRENTTIME = "currentTime";
        public static final String  COLUMN_NAME_CVE_CONTENT = "cve_content";
        public static final String  COLUMN_NAME_CVE_SUB_CONTENT = "cve_sub_content";
        public static final String  COLUMN_NAME_CVE_USER = "cve_user";
        public static final String  COLUMN_NAME_TIPO_CONTENIDO = "typecontent";
        public static final String  COLUMN_NAME_ESTATUS = "estatus";

        /**
         * SQLite INTEGER columns hold 64-bit signed values, so a Java long such as a timestamp
         * fits without loss.
         */
        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    COLUMN_NAME_CVE_USER + " INTEGER," +
                    COLUMN_NAME_CVE_CONTENT + " INTEGER," +
                    COLUMN_NAME_CVE_SUB_CONTENT + " INTEGER," +
                    COLUMN_NAME_CURRENTTIME + " INTEGER, " +
                    COLUMN_NAME_TIPO_CONTENIDO + " INTEGER, " +
                    COLUMN_NAME_ESTATUS + " INTEGER"+
                    " )";

        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Menu rows keyed by their own id column rather than by BaseColumns._ID.
     */
    public static class MenuEntry implements BaseColumns {
        public static final String TABLE_NAME 				= "menu_items";

        public static final String COLUMN_NAME_ID			= "id";
        public static final String COLUMN_NAME_URL 		    = "url";
        public static final String COLUMN_NAME_ID_PARENT 	= "id_parent";
        public static final String COLUMN_NAME_TYPE_CONTENT	= "type_content";
        public static final String COLUMN_NAME_TYPE_FILTER	= "type_filter";
        public static final String COLUMN_NAME_URL_CATEGORY_API = "url_category_api";
        public static final String COLUMN_NAME_URL_BACKGROUND = "url_background";
        public static final String COLUMN_NAME_TYPE_ACTIVITY = "type_activity";
        public static final String COLUMN_NAME_LEVEL = "level";

        /**
         * No _ID column is created, so the table relies on SQLite's implicit rowid, and id has no
         * PRIMARY KEY or UNIQUE constraint: inserting the same id twice keeps both rows. id_parent
         * is a plain INTEGER with no foreign key, so nothing checks it against an existing id. The
         * level column's INT type gets INTEGER affinity, the same as INTEGER.
         */
        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_NAME_ID + " INTEGER," +
                        COLUMN_NAME_URL + " TEXT," +
                        COLUMN_NAME_ID_PARENT + " INTEGER, " +
                        COLUMN_NAME_TYPE_CONTENT + " TEXT, " +
                        COLUMN_NAME_TYPE_FILTER + " TEXT, " +
                        COLUMN_NAME_URL_CATEGORY_API + " TEXT, " +
                        COLUMN_NAME_URL_BACKGROUND + " TEXT, " +
                        COLUMN_NAME_TYPE_ACTIVITY + " TEXT, " +
                        COLUMN_NAME_LEVEL + " INT"+
                        " )";

        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * The private constructor stops anything from creating an instance, so the nested classes are
     * only reached statically.
     */
    private LocalDataContract(){
        // private constructor
    }
}
