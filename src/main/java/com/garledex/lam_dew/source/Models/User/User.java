/*
 * Holds the signed-in user's account fields and keeps one copy of them in the local SQLite table
 * "user". The static methods build request URLs from the device's ANDROID_ID and app version name
 * and hand them to ExecuteTask. JSON replies pass through loadUser, which fills a User, replaces
 * the stored row through Insert and returns the user. startAPP and validUserTask then choose
 * between Login.initApp, Login.loginView and CprincipalActivity. getInstance reads the stored row
 * back, so it returns a filled user only after Insert has stored one; with no row it returns the
 * defaults.
 */
package com.garledex.lam_dew.source.Models.User;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.DB.DbHelper;
import com.garledex.lam_dew.source.Models.Login.Login;
import com.garledex.lam_dew.source.UI.Principal.CprincipalActivity;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.Utils.Utils;
import com.garledex.lam_dew.source.checkUpdate.AppUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    /**
     * Server key of the user; 0 means no user, and startAPP sends any value not above 0 to the
     * login screen.
     */
    private long id = 0;
    private String userName = "";
    private String password = "";
    /**
     * Expiry date text as received; stays null when the reply has it as null or the stored row has
     * none.
     */
    private String fechaVencimiento;
    /**
     * Holds the server's "error" text, or its "mensaje" text when there is no error and that text
     * is not empty.
     */
    private String message = "";
    private boolean adultos = false;
    private boolean active;
    private boolean block;
    private boolean esDemo;

    public User() { }

    /**
     * The boxed Long is unboxed into the primitive id, so passing null throws
     * NullPointerException.
     */
    public User(Long cve, String usuario, String passwd) {
        this.id = cve;
        this.userName = usuario;
        this.password = passwd;
    }

    public long getId() { return this.id; }
    public void setId(long mId) { this.id = mId; }

    public String getUserName() { return this.userName; }
    public void setUserName(String mUserName) { this.userName = mUserName; }

    public String getPassword() { return this.password; }
    public void setPassword(String mPassword) { this.password = mPassword; }

    public boolean isAdultos() { return adultos; }
    public void setAdultos(boolean mAdultos) { adultos = mAdultos; }

    public String getFechaVencimiento() { return fechaVencimiento; }
    /**
     * Private, so only loadUser and getInstance set the expiry date.
     */
    private void setFechaVencimiento(String mFechaVencimiento) { this.fechaVencimiento = mFechaVencimiento; }

    public String getMessage() { return message; }
    public void setMessage(String mMessage) { this.message = mMessage; }

    public boolean isActive() { return active; }
    public void setActive(boolean mActive) { this.active = mActive; }

    public boolean isBlock() { return block; }
    public void setBlock(boolean mBlock) { this.block = mBlock; }

    public boolean isEsDemo() { return esDemo; }
    public void setEsDemo(boolean esDemo) { this.esDemo = esDemo; }

    /*====================================== START PROCESS ==============================================================*/

    public static void login(String user, String passwd, Context context){
        // The ANDROID_ID identifies this device to the server in every request built in this
        // class.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String name = AppUtils.getVersionName(context);
        // User name and password are URL-encoded so that characters such as & or spaces cannot
        // split the query; a version name of "1.2" becomes nameDevice=Android_V1.2.
        String urlObtienePeliculas = Constantes.URL_USUARIO_LOGIN + Uri.encode(user) + "&password=" + Uri.encode(passwd) + "&nameDevice=" + "Android_V" + name +
                "&idDevice=" + androidId;
        // ExecuteTask's login-view path handles the reply; nothing comes back to this method.
        new ExecuteTask().getJsonObjectLoginView(urlObtienePeliculas, context);
    }

    public static void closeSession(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device id is appended without encoding, as the only value in the query.
        String url = Constantes.URL_USUARIO_CLOSE_SESSION + androidId;
        new ExecuteTask().getJsonObjectLogin(url, context);
    }

    /**
     * Asks the server which user is bound to this device. A reply with no "error" goes to
     * startAPP; otherwise the method sleeps 10 s on the calling thread and calls itself with the
     * count raised by one. Started with 0, it makes requests with counts 0, 1, 2 and 3, which is
     * four requests and three waits, before it hands the error to Login.
     */
    public static void getForIduDevice(Context context, final int numIntentos){
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String name = AppUtils.getVersionName(context);
        String urlObtienePeliculas = Constantes.URL_USUARIO_IDU_DISPOSITIVO + androidId + "&nameDevice=" + "Android_V" + name;
        JSONObject object = new ExecuteTask().getJsonObjectLogin(urlObtienePeliculas, context);
        // A missing or null "error" key counts as success.
        if(object.isNull("error")){
            startAPP(object, context);
        } else{
            try {

                int attempts = numIntentos;
                if (attempts < 3) {
                    // espera 10 segundos antes de reintentar, hasta 3 intentos
                    attempts++;
                    Thread.sleep(10000);
                    getForIduDevice(context, attempts);
                } else {
                    // Once the retries are used up, the server's error text goes to the login
                    // screen.
                    Login.setErrorConnection(context, object.getString("error"));
                }

            } catch (JSONException | InterruptedException e) {
                // An interrupted sleep, or an "error" value that cannot be read as a string, ends
                // the retries with a toast.
                Utils.showToast(context, e.getMessage());
            }

        }
    }

    /**
     * Polls the user bound to this device. Each reply is stored through loadUser. Seven seconds
     * later the method either starts CprincipalActivity, if the user is active, or repeats the
     * whole request. A reply that is null, empty or carries "error" ends the polling with no
     * message.
     */
    public static void validUserTask(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String name = AppUtils.getVersionName(context);
        String urlObtienePeliculas = Constantes.URL_USUARIO_IDU_DISPOSITIVO + androidId + "&nameDevice=" + "Android_V" + name;
        JSONObject object = new ExecuteTask().getJsonObjectLogin(urlObtienePeliculas, context);
        if(object!=null){
            if(object.length()>0) {
                try {
                    //Verificar si el usuario no tiene error
                    if (object.isNull("error")) {
                        // loadUser also replaces the stored row, so each poll refreshes the local
                        // copy.
                        User user = User.loadUser(object, context);
                        // Checks again 7 s later without holding the main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!user.isActive()) {
                            validUserTask(context);
                        } else{
                            context.startActivity(new Intent(context, CprincipalActivity.class));
                        }
                        }, 7000);
                    }
                } catch (JSONException e) {
                    // A reply that lacks any field loadUser reads with a getX call ends up here,
                    // and the polling stops.
                    Utils.showToast(context, e.getMessage() );
                }
            }
        }
    }

    /*======================================= METODOS PRIVADOS ===========================================================*/

    private static void startAPP(JSONObject object, Context context) {
        // A null or empty reply goes straight to the login screen.
        if (object != null && object.length() > 0) {
            try {
                User user = User.loadUser(object, context);
                // A server key of 0 or below means the device has no bound user; for example, a
                // reply with "cve": 0 opens the login view.
                if (user.getId() > 0) {
                    Login.initApp(user, context);
                } else {
                    //inicia la pantalla de login
                    Login.loginView(context);
                }
            } catch (JSONException e) {
                Utils.showToast(context, e.getMessage() );
            }
        } else {
            Login.loginView(context);
        }
    }

    /**
     * Fills a User from a server reply and saves it. status, adultos, cve, usuario, passwordStr,
     * bloqueo and esDemo must be present, and so must "mensaje" when "error" is null. Otherwise a
     * JSONException is thrown before Insert runs, and the stored row stays unchanged.
     */
    public static User loadUser(JSONObject userJson, Context context) throws JSONException {

        User user = new User();
        //Verificar si el usuario no tiene error
        if (!userJson.isNull("error")) {
            user.setMessage(userJson.getString("error"));
        } else {
            // An empty "mensaje" leaves the default empty message in place.
            if (!userJson.getString("mensaje").equals("")) {
                user.setMessage(userJson.getString("mensaje"));
            }
        }

        //Load all data
        user.setActive(userJson.getBoolean("status"));
        user.setAdultos(userJson.getBoolean("adultos"));
        // getInt reads the key as an int, which then widens into the long id.
        user.setId(userJson.getInt("cve"));
        user.setUserName(userJson.getString("usuario"));
        user.setPassword(userJson.getString("passwordStr"));

        if (!userJson.isNull("fecha_vencimiento")) {
            user.setFechaVencimiento(userJson.getString("fecha_vencimiento"));
        }
        // block and esDemo are only ever set to true here, so they stay false on a new User when
        // the reply says false.
        if (userJson.getBoolean("bloqueo")) {
            user.setBlock(true);
        }
        if (userJson.getBoolean("esDemo")) {
            user.setEsDemo(true);
        }

        //Inserta el usuario
        User.Insert(context, user);
        return user;

    }

    /**
     * Keeps at most one user: every row is deleted before the new one is inserted. Only id, name,
     * adult flag, expiry date and password are stored; message, active, block and esDemo are not
     * saved, so getInstance cannot restore them.
     */
    public static void Insert(Context context, User user) {
        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            db.delete("user", null, null);
            ContentValues cValues = new ContentValues();
            cValues.put("cve_user", user.getId());
            cValues.put("username", user.getUserName());
            // The boolean goes into ContentValues as is; getInstance reads it back as an int and
            // compares it with 1.
            cValues.put("adults", user.isAdultos());
            cValues.put("date_end", user.getFechaVencimiento());
            cValues.put("password", user.getPassword());
            db.insert("user", null, cValues);
        } catch (SQLiteException sqle) {
            // SQLite errors are only printed. The caller gets no signal, and loadUser still
            // returns the user.
            sqle.printStackTrace();
        } finally {
            helper.close();
            db.close();
        }
    }

    /**
     * Clears the stored user, so a later getInstance returns a default User with id 0.
     */
    public static void delete(Context context) {

        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            db.delete("user", null, null);
        } catch (Exception e) {
            Utils.showToast(context,"Problema al borrar usuario : " + e.getMessage());
        } finally {
            helper.close();
            db.close();
        }
    }

    /**
     * Reads the first stored row into a new User. With no row, the defaults come back: id 0, empty
     * name and password, null expiry and adults false.
     */
    public static User getInstance(Context context){

        DbHelper dbHelper = new DbHelper(context);
        User user = new User();
        SQLiteDatabase db = null;
        Cursor c = null;
        // Order matters because the reads below go by index: 0 is _id, which is not read, then 1
        // cve_user, 2 username, 3 password, 4 date_end and 5 adults.
        String[] selectColumns = {"_id", "cve_user",
                "username", "password", "date_end", "adults"};

        try {
            db = dbHelper.getReadableDatabase();
            c = db.query("user", selectColumns, null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                    if (c.getCount() > 0) {
                        // getInt limits the stored key to the int range.
                        user.setId(c.getInt(1));
                        user.setUserName(c.getString(2));
                        user.setPassword(c.getString(3));
                        user.setFechaVencimiento(c.getString(4));
                        // The stored flag comes back as 1 or 0, and only 1 counts as true.
                        user.setAdultos(c.getInt(5) == 1 );
                    }
                c.close();
            }
        } catch (SQLiteException e) {
            dbHelper.close();
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }

        return user;
    }

    /**
     * Builds the form fields of an OAuth2 password grant from the current name and password.
     */
    public Map<String, Object> paramsUserBasicAuth() {
        Map<String, Object> body = new HashMap<>();
        body.put("username", this.userName);
        body.put("password", this.password);
        body.put("grant_type", "password");
        return body;
    }


}
