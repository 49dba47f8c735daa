package com.garledex.lam_dew;

import android.content.Context;

import com.garledex.lam_dew.source.HttpHelper.Auth;
import com.garledex.lam_dew.source.Models.LiveTV.UserAgent;
import com.garledex.lam_dew.source.Models.User.User;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * What the tests share. Tests start behind the expiry check: signIn stores a user of the stub's data
 * with a future expiry, as a login would have, and fetches the token and user agent as the main menu
 * does. Screens are driven through devicestub.Device, which follows the activities the app starts.
 */
public final class AppTestSupport {
    public static final long DEMO_ID = 1001;
    public static final long ADULT_ID = 1002;

    private AppTestSupport() {
    }

    /** The stub server (started once per JVM), back at its data's state. */
    public static StubServer stub() {
        StubServer stub = StubServer.start();
        stub.reset();
        return stub;
    }

    /** The screen of a television (960 x 540 dp, landscape). */
    public static void onTv() {
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-mdpi");
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The regular user "demo" (not adult, PIN 1234), signed in. */
    public static User signIn() throws Exception {
        return signIn(DEMO_ID, "demo", "demo123", false, "2099-12-31");
    }

    /** The adult user "adulto" (PIN 4321), signed in. */
    public static User signInAdult() throws Exception {
        return signIn(ADULT_ID, "adulto", "adulto123", true, "2099-12-31");
    }

    public static User signIn(long id, String name, String password, boolean adults, String expiry) throws Exception {
        User user = storeUser(id, name, password, adults, expiry);
        Auth.loadToken(context(), user);
        UserAgent.loadUserAgent(context());
        return User.getInstance(context());
    }

    /** Stores a user in the local database through the app's own login parser. */
    public static User storeUser(long id, String name, String password, boolean adults, String expiry) throws Exception {
        JSONObject json = new JSONObject()
                .put("status", true).put("adultos", adults).put("cve", id).put("usuario", name)
                .put("passwordStr", password).put("fecha_vencimiento", expiry).put("bloqueo", false)
                .put("esDemo", false).put("mensaje", "");
        return User.loadUser(json, context());
    }

    /** True when the stub served a request whose path and query contain the text. */
    public static boolean requested(StubServer stub, String text) {
        return stub.requests().stream().anyMatch(line -> line.contains(text));
    }
}
