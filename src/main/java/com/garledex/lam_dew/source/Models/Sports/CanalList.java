/*
 * Parses channel JSON arrays into Canal lists along two paths: regular channels with a nested
 * category, and fixed channels with only an icon. Each parser assigns a new list to one static
 * field, fills it, and returns it. size() therefore reports the count from whichever parser or
 * constructor ran last, not from the instance it is called on. Lists returned earlier keep their
 * contents, because each call makes a new list instead of clearing the old one.
 */
package com.garledex.lam_dew.source.Models.Sports;

import com.garledex.lam_dew.source.Models.Categorias.Categoria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CanalList implements Serializable {
    /**
     * Static, so it is shared by every instance and by both parsers. The constructor resets it to
     * empty for all of them.
     */
    private static List<Canal> list;

    //constructor
    public CanalList() {
        list = new ArrayList<>();
    }

    //instance
    public int size() {
        // Counts the shared static list, not anything that belongs to this instance.
        return list.size();
    }

    /**
     * The list is reset first, so a null array or a malformed element ends the loop and the catch
     * returns only the channels parsed so far, or an empty list. descripcion, id, poster, ahora,
     * liga and categoria are required. idCanal, url and the category's icono and poster are
     * optional.
     */
    public static List<Canal> setupChannels(JSONArray array) {
        try {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String descripcion = jsonObject.getString("descripcion");
                long id = jsonObject.getLong("id");
                String poster = jsonObject.getString("poster");
                String ahora = jsonObject.getString("ahora");
                String liga = jsonObject.getString("liga");
                JSONObject jsonObjectCategoria = jsonObject.getJSONObject("categoria");

                // idCanal becomes the channel's idFijo, with 0 marking it absent, e.g.
                // {"idCanal":null} gives idFijo 0.
                int idCanal = 0;
                if (!jsonObject.isNull("idCanal"))
                    idCanal = jsonObject.getInt("idCanal");

                String url = null;
                if (!jsonObject.isNull("url"))
                    url = jsonObject.getString("url");

                // The category's "categoria" key becomes its descripcion, and its "poster" key is
                // stored as portada.
                Categoria categoria = new Categoria();
                categoria.setCve(jsonObjectCategoria.getInt("cve"));
                categoria.setDescripcion(jsonObjectCategoria.getString("categoria"));
                if (!jsonObjectCategoria.isNull("icono"))
                    categoria.setIcono(jsonObjectCategoria.getString("icono"));

                if (!jsonObjectCategoria.isNull("poster"))
                    categoria.setPortada(jsonObjectCategoria.getString("poster"));

                list.add(buildCanalInfo(id, descripcion, poster, liga, ahora, categoria, idCanal, url));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Fixed channels need descripcion, id and icono, and url is optional. Each result has esFijo
     * true, with poster, liga, ahora and categoria left unset.
     */
    public static List<Canal> setupFijos(JSONArray array) {
        try {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String descripcion = jsonObject.getString("descripcion");
                long id = jsonObject.getLong("id");
                String icono = jsonObject.getString("icono");

                String url = null;
                if (!jsonObject.isNull("url"))
                    url = jsonObject.getString("url");
                list.add(buildCanalInfoFijos(id, descripcion, icono, url));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Arguments are positional: title receives the JSON descripcion and idFijo receives idCanal,
     * so the order at the call site must match this signature.
     */
    private static Canal buildCanalInfo(long id, String title, String poster, String liga, String ahora,
                                       Categoria categoria, int idFijo, String url) {
        Canal canal = new Canal();
        canal.setId(id);
        canal.setTitle(title);
        canal.setCategoria(categoria);
        canal.setPoster(poster);
        canal.setLiga(liga);
        canal.setAhora(ahora);
        canal.setIdFijo(idFijo);
        canal.setUrl(url);
        return canal;
    }

    private static Canal buildCanalInfoFijos(long id, String title, String icono, String url) {
        Canal canal = new Canal();
        canal.setId(id);
        canal.setTitle(title);
        canal.setIcono(icono);
        canal.setEsFijo(true);
        canal.setUrl(url);
        return canal;
    }
}
