/*
 * Fetches live TV program guide data through ExecuteTask: the channel list for one category, or
 * the category list for a content type. Category 218 is sent to the favorites endpoint keyed by
 * the current user's id instead of to the general guide endpoint.
 */
package com.garledex.lam_dew.source.Models.LiveTV;

import android.content.Context;

import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.Utils.Constantes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class LiveTv_Epg {

    /**
     * The category, or the user id for 218, is appended directly to the endpoint constant to form
     * the request URL.
     */
    public static JSONArray getChannels(long category, Context context) {
        if (category == 218) {
            return new ExecuteTask().getJSONArray(Constantes.URL_FAVORITOS_LIVETV_EPG + User.getInstance(context).getId(), context);
        } else {
            return new ExecuteTask().getJSONArray(Constantes.URL_LIVE_TV_EPG + category, context);
        }
    }

    /**
     * Only JSONException is caught, so a response without a "Rows" array returns null instead of
     * throwing.
     */
    public static JSONArray getCategories(long typeContent, Context context) {
        JSONArray array = null;

        try {
            JSONObject object = new ExecuteTask().getJsonObject(Constantes.URL_LIVE_TV_EPG_CATS + typeContent, context);
            array = object.getJSONArray("Rows");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }
}
