/*
 * Sends HTTPS requests and turns their bodies into JSON, using the socket factory and host name
 * verifier from SSLHelper on every connection. Three builders differ only in headers and body:
 * getCon adds client headers and the stored Bearer token from Auth, getConLogin adds neither, and
 * getConAuth sends a form-encoded body under a Basic header. readResponse collects the text, and
 * getReader picks the normal or error stream by status code. Failures end differently per caller:
 * getData and getDataObject restart the splash screen, getDataObjectLogin rethrows, and
 * executeQuery and authToken return false or an empty object.
 */
package com.garledex.lam_dew.source.HttpHelper;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.Login.SplashActivity;
import com.garledex.lam_dew.source.Utils.Constantes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpManager {

    private Context context;

    public HttpManager(Context context) {
        this.context = context;
    }

    /**
     * Any failure, such as a bad URL, a network error or an unparsable body, restarts
     * SplashActivity through finishAPP. It then returns the empty array created above, so callers
     * get [] instead of an exception.
     */
    public JSONArray getData(String stringUrl) {
        JSONArray jArray = new JSONArray();
        try {
            URL url = new URL(stringUrl);
            HttpsURLConnection con = getCon(url);
            jArray = new JSONArray(readResponse(con));
        } catch (Exception e) {
            finishAPP(context);
        }
        return jArray;
    }

    /**
     * Same contract as getData but for a JSON object body: a failure yields {} after the splash
     * screen is restarted.
     */
    public JSONObject getDataObject(String stringUrl) {
        JSONObject jObject = new JSONObject();
        try {
            URL url = new URL(stringUrl);
            HttpsURLConnection con = getCon(url);
            jObject = new JSONObject(readResponse(con));
        } catch (Exception e) {
            finishAPP(context);
        }
        return jObject;
    }

    /**
     * Only status 200 returns parsed JSON. The catch below replaces every exception, including the
     * two thrown here for 500 and other codes, with one fixed connection-error message, so callers
     * see that one text for all failures.
     */
    public JSONObject getDataObjectLogin(String stringUrl) throws Exception {
        try {
            URL url = new URL(stringUrl);
            HttpsURLConnection con = getConLogin(url);
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
                return new JSONObject(readResponse(con));
            else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new Exception();
            } else{
                throw new Exception(con.getResponseMessage() + " " + con.getResponseCode());
            }


        } catch (Exception e) {
            throw new Exception("Error de conexi\u00f3n");
        }
    }

    /**
     * Unlike getCon, this connection carries no Authorization or client headers.
     */
    HttpsURLConnection getConLogin(URL url) throws IOException {

        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setSSLSocketFactory(SSLHelper.buildSslSocketFactory(context));
        urlConnection.setHostnameVerifier(SSLHelper.hostnameVerifier());
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("charset", "utf-8");
        return urlConnection;
    }

    HttpsURLConnection getCon(URL url) throws IOException {
        // The token is read from the local table on each call, so a token stored by Auth.loadToken
        // is used by the next request without a restart.
        String token = Auth.getToken(context);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setSSLSocketFactory(SSLHelper.buildSslSocketFactory(context));
        urlConnection.setHostnameVerifier(SSLHelper.hostnameVerifier());
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.addRequestProperty("client_id", "YOUR_CLIENT_ID");
        urlConnection.addRequestProperty("client_secret", "YOUR_CLIENT_SECRET");
        urlConnection.setRequestProperty("Authorization", "Bearer " + token);
        urlConnection.setRequestProperty("charset", "utf-8");
        return urlConnection;
    }

    public static JSONObject authToken(User user, Context context) {
        JSONObject jObject = new JSONObject();
        try {
            HttpsURLConnection conAuth = getConAuth(user, context);
            jObject = new JSONObject(readResponse(conAuth));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * setDoOutput must be set before getOutputStream. Because the form body is written here, the
     * returned connection only needs its response read.
     */
    static HttpsURLConnection getConAuth(User user, Context context) throws IOException {
        URL url = new URL(Constantes.GARLEDEX_API_AUTH);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setSSLSocketFactory(SSLHelper.buildSslSocketFactory(context));
        urlConnection.setHostnameVerifier(SSLHelper.hostnameVerifier());
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty("Authorization", getAuthHeader());
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setDoOutput(true);
        urlConnection.getOutputStream().write(getBodyAuth(user.paramsUserBasicAuth()));

        return urlConnection;
    }

    /**
     * Lines are joined with '\n' and no trailing newline, so body lines "a" and "b" give "a\nb".
     * An empty body leaves value null, so null is returned, not "". Any read error is rethrown
     * with its message appended to a fixed prefix.
     */
    static String readResponse(HttpsURLConnection con) throws Exception {
        StringBuilder value = null;
        BufferedReader reader = null;
        try {
            String line;
            reader = getReader(con);
            while ((line = reader.readLine()) != null) {
                if (value == null) {
                    value = new StringBuilder(line);
                } else {
                    value.append('\n').append(line);
                }
            }
        } catch (Exception e) {
            throw new Exception("error al leer la respuesta del servidor" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value == null ? null : value.toString();
    }

    /**
     * Only the status code is checked and the body is never read; disconnect then releases the
     * connection. Any exception gives false, as does any status other than 200.
     */
    public boolean executeQuery(String stringUrl) {
        try {
            URL url = new URL(stringUrl);
            HttpsURLConnection con = getCon(url);
            int responseCode = con.getResponseCode();
            con.disconnect();
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Non-200 responses are read from the error stream, so readResponse returns the server's error
     * body instead of failing on getInputStream.
     */
    static BufferedReader getReader(HttpsURLConnection con) throws IOException {
        int responseCode = con.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return new BufferedReader(new InputStreamReader(con.getInputStream()));
        } else {
            return new BufferedReader(new InputStreamReader(con.getErrorStream()));
        }
    }

    private static String getAuthHeader() {
        String header = "YOUR_CLIENT_ID" + ":" + "YOUR_CLIENT_SECRET";
        byte[] headerBytes = header.getBytes();
        // NO_WRAP keeps the Base64 text on one line, since a line break inside a header value
        // would corrupt the request.
        String encoded = Base64.encodeToString(headerBytes, Base64.NO_WRAP);
        return "Basic " + encoded;
    }

    /**
     * Entries are joined as key=value with '&' in the map's iteration order, each side
     * URL-encoded: {"k1"="x y", "k2"=3} gives k1=x+y&k2=3. A null value becomes the text "null".
     */
    private static byte[] getBodyAuth(Map<String, Object> paramsAuth) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> p : paramsAuth.entrySet()) {
            if (body.length() != 0) body.append('&');
            body.append(encodeParam(p.getKey())).append('=').append((encodeParam(String.valueOf(p.getValue()))));
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the "" fallback in the catch is not
     * reached in practice.
     */
    private static String encodeParam(String unencoded) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(unencoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing SplashActivity in the task
     * and brings that instance to the front.
     */
    private void finishAPP(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
