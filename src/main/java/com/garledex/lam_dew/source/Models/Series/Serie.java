/*
 * Parses series listings from JSON into Serie objects, which add season and episode counts to the
 * shared content fields. setupSeries and cargarPorId both go through loadSerie, which throws on
 * any missing required key. setupSeries catches once around its whole loop, while cargarPorId
 * returns null on failure.
 */
package com.garledex.lam_dew.source.Models.Series;

import com.garledex.lam_dew.source.Models.Contenido.Contenido;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serie extends Contenido implements Serializable {

    //campos
    private String temporadas = "";
    /**
     * temporadas and numCapitulos are kept as the text read by getString, not parsed into numbers.
     */
    private String numCapitulos = "";


    public Serie() {
    }

    public String getTemporadas() {
        return temporadas;
    }

    public void setTemporadas(String temporadas) {
        this.temporadas = temporadas;
    }

    public String getNumCapitulos() {
        return numCapitulos;
    }

    public void setNumCapitulos(String numCapitulos) {
        this.numCapitulos = numCapitulos;
    }

    /**
     * A null array gives an empty list. An element that fails in loadSerie ends the loop, and only
     * the series parsed before it are returned.
     */
    public static List<Serie> setupSeries(JSONArray array) {
        List<Serie> listSeries = new ArrayList<>();
        try {
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    listSeries.add(loadSerie(array.getJSONObject(i)));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return listSeries;
    }

    /**
     * Unlike Movie.buildMovie, a parse failure here yields null instead of a partly filled object,
     * so callers must check for null.
     */
    public static Serie cargarPorId(JSONObject jsonObject) {
        try {
            return loadSerie(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Serie loadSerie(JSONObject jsonObject) throws JSONException {
        Serie serie = new Serie();
        serie.setCve(jsonObject.getInt("cve"));
        serie.setTitulo(jsonObject.getString("titulo"));
        serie.setTitulo_latino(jsonObject.getString("titulo_latino"));
        serie.setClasificacion("Clasificación: " + jsonObject.getString("clasificacion"));
        serie.setCategorias(jsonObject.getString("categorias"));
        serie.setPoster(jsonObject.getString("poster"));
        // fondo is the only optional key: when it is null or absent, the inherited value is left
        // unchanged.
        if (!jsonObject.isNull("fondo"))
            serie.setFondo(jsonObject.getString("fondo"));
        serie.setAnio("Año: " + jsonObject.getString("anio"));
        serie.setSinopsis("Sinopsis: " + jsonObject.getString("sinopsis"));
        serie.setTemporadas(jsonObject.getString("temporadas"));
        serie.setNumCapitulos(jsonObject.getString("numCapitulos"));
        return serie;
    }
}
