/*
 * Holds one live TV channel category as a numeric key and a display name, and builds lists of
 * categories from a JSON array whose objects carry "cve" and "categoria". setupList can put a
 * synthetic entry with key -1 ahead of the parsed ones, so a caller can offer an all-categories
 * choice.
 */
package com.garledex.lam_dew.source.Models.LiveTV;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class LiveCatChannels {

    private long cve;
    private String categoria;

    public LiveCatChannels() {
        this.categoria = "";
    }

    public LiveCatChannels(long cve, String categoria) {
        this.cve = cve;
        this.categoria = categoria;
    }

    /**
     * Parses the key from text, so a non-numeric string throws NumberFormatException to the
     * caller.
     */
    public LiveCatChannels(String cve, String categoria) {
        this.cve = Long.parseLong(cve);
        this.categoria = categoria;
    }

    public long getCve() {
        return cve;
    }

    public void setCve(long cve) {
        this.cve = cve;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    /**
     * The try wraps the whole loop, so the first bad element ends parsing but keeps what was
     * built: if element 2 lacks "cve", the result is the optional -1 entry plus elements 0 and 1.
     * A null jsonArray is caught the same way and yields an empty list, or just the -1 entry.
     */
    public static List<LiveCatChannels> setupList(JSONArray jsonArray, boolean todos) {
        List<LiveCatChannels> list = new ArrayList<>();
        try {
            if (todos)
                list.add(new LiveCatChannels(-1, "Todos"));

            for (int i = 0; i < jsonArray.length(); i++) {
                LiveCatChannels catChannels = new LiveCatChannels();
                JSONObject object = jsonArray.getJSONObject(i);
                catChannels.setCve(object.getLong("cve"));
                catChannels.setCategoria(object.getString("categoria"));
                list.add(catChannels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public String toString() {
        return "LiveChannel { " +
                "cve='" + cve + '\'' +
                ", categoria='" + categoria + '\'' +
                '}';
    }
}
