/*
 * Fetches the version JSON from the update server on a background thread, then compares its
 * versionCode with the installed one on the UI thread. A newer version opens the download dialog.
 * Otherwise, when showProgressDialog is true, control passes to Login.getIduDevice, the same step
 * taken after an empty reply or malformed JSON.
 */
package com.garledex.lam_dew.source.checkUpdate;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garledex.lam_dew.source.Models.Login.Login;
import com.garledex.lam_dew.source.Utils.Constantes;

import org.json.JSONException;
import org.json.JSONObject;

class CheckUpdateTask extends AsyncTask<Void, Void, String> {
    private ProgressDialog dialog;
    private Context mContext;
    private int mType;
    private boolean mShowProgressDialog;
    /**
     * Fixed plain-HTTP address on port 82 of Constantes.SERVER.
     */
    private static final String url = "http://" + Constantes.SERVER + ":82/updates/version_prod.json";

    CheckUpdateTask(Context context, int type, boolean showProgressDialog) {
        this.mContext = context;
        this.mType = type;
        this.mShowProgressDialog = showProgressDialog;
    }


    @Override
    protected void onPostExecute(String response) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (!TextUtils.isEmpty(response)) {
            parseJson(response);
        } else if (mShowProgressDialog) {
            // No answer from the update server: go on to the device lookup, whose connection
            // error shows the reconnect panel.
            Login.getIduDevice(mContext);
        }
    }

    /**
     * Expects the string keys updateMessage and url and an int versionCode. Any missing key throws
     * JSONException, which is handled like no update.
     */
    private void parseJson(String response) {
        try {
            JSONObject object = new JSONObject(response);
            String updateMessage = object.getString("updateMessage");
            String apkUrl = object.getString("url");
            int apkVersionCode = object.getInt("versionCode");

            int currentVersionCode = AppUtils.getVersionCode(mContext);
            // Only a strictly higher code prompts the user, and an equal code counts as up to
            // date. The dialog path never calls getIduDevice.
            if (apkVersionCode > currentVersionCode) {
                showDialog(mContext, updateMessage, apkUrl);
            } else if (mShowProgressDialog) {
                Login.getIduDevice(mContext);

            }
        } catch (JSONException e) {
            Log.e("UpdateChecker", "parse json error");
            if (mShowProgressDialog) {
                Login.getIduDevice(mContext);
            }
        }
    }

    private void showDialog(Context context, String updateMessage, String apkUrl) {
        UpdateDialog.show(context, updateMessage, apkUrl);
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * HttpUtils.get blocks, so it runs here off the UI thread; a failed request returns null.
     */
    @Override
    protected String doInBackground(Void... params) {
        return HttpUtils.get(url);
    }


}
