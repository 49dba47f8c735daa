/*
 * Turns catalog JSON into Movie objects, then fills in a movie's playable video and subtitles with
 * a second request. setupMovies walks a JSON array and hands each element to buildMovie, which
 * copies the listing fields onto the inherited Contenido properties and prefixes several of them
 * with Spanish display labels. The Video starts empty, so loadDataMovie has to run after cve is
 * set before getVideo yields a URL. Parse failures are printed and swallowed, so callers get
 * partly filled objects or shorter lists instead of exceptions.
 */
package com.garledex.lam_dew.source.Models.Movies;

import android.content.Context;

import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.Models.Categorias.Audio;
import com.garledex.lam_dew.source.Models.Categorias.FormatoVideo;
import com.garledex.lam_dew.source.Models.Categorias.TipoContenido;
import com.garledex.lam_dew.source.Models.Categorias.Video;
import com.garledex.lam_dew.source.Models.Contenido.Contenido;
import com.garledex.lam_dew.source.Utils.Constantes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Movie extends Contenido implements Serializable {
    /**
     * Starts as an empty Video, so getVideo returns a non-null object until loadDataMovie or
     * setVideo replaces it.
     */
    private Video video = new Video();
    private String subtitulo = "";

    public Movie() {
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public String getSubtitulo() {
        return subtitulo;
    }

    public void setSubtitulo(String subtitulo) {
        this.subtitulo = subtitulo;
    }

    /**
     * A null array yields an empty list. buildMovie handles its own JSONException, so only
     * getJSONObject on a non-object element reaches this catch. That catch wraps the whole loop,
     * so the movies added before that element are returned and the rest are dropped.
     */
    public static List<Movie> setupMovies(JSONArray array) {
        List<Movie> listMovies = new ArrayList<>();
        try {
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    listMovies.add(buildMovie(array.getJSONObject(i)));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return listMovies;
    }

    /**
     * Fields are read in order with strict getters. A missing key throws, and the catch below
     * keeps every field set before it, leaving defaults for the rest. "audio" is optional: isNull
     * is true for both an absent key and JSON null, so either case skips it.
     */
    public static Movie buildMovie(JSONObject jsonObject) {
        Movie movie = new Movie();
        try {
            if (!jsonObject.isNull("audio")) {
                JSONObject jsonAudio = jsonObject.getJSONObject("audio");
                // The label is prepended, e.g. {"cve":3,"audio":"Latino"} becomes an Audio with
                // cve 3 and text "Audio: Latino".
                movie.setAudio(new Audio(jsonAudio.getInt("cve"), "Audio: " + jsonAudio.getString("audio")));
            }
            movie.setCve(jsonObject.getInt("cve"));
            movie.setTitulo(jsonObject.getString("titulo"));
            movie.setTitulo_latino(jsonObject.getString("titulo_latino"));
            movie.setPoster(jsonObject.getString("poster"));
            movie.setPoster_eng(jsonObject.getString("poster_eng"));
            movie.setFondo(jsonObject.getString("fondo"));
            // anio, clasificacion and sinopsis are stored as labelled display strings, e.g. anio
            // "1999" becomes "Año: 1999", so code that needs the raw value must strip the prefix.
            movie.setAnio("Año: " + jsonObject.getString("anio"));
            movie.setClasificacion("Clasificación: " + jsonObject.getString("clasificacion"));
            movie.setDuracion(jsonObject.getString("duracion"));
            movie.setPais(jsonObject.getString("pais"));
            movie.setDirector(jsonObject.getString("director"));
            movie.setReparto(jsonObject.getString("reparto"));
            movie.setPedir_pin(jsonObject.getInt("pedir_pin"));
            movie.setTipoContenido(new TipoContenido(jsonObject.getLong("tipoContenido")));
            movie.setFecha(jsonObject.getString("fecha"));
            movie.setCategorias(jsonObject.getString("categorias"));
            movie.setSinopsis("Sinopsis: " + jsonObject.getString("sinopsis"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return movie;
    }

    /**
     * Requests the detail record by appending cve to the detail URL, e.g. cve 42 gives
     * Constantes.URL_DETALLE_MOVIES + "42". The Video is built in full before setVideo, so a
     * missing video key leaves the earlier Video in place. Subtitles are read last, so a missing
     * "subtitulos" still keeps the new Video. A null response fails on the first getJSONObject,
     * and that NullPointerException is caught like any other.
     */
    public void loadDataMovie(Context context) {
        try {
            JSONObject jsonObject = new ExecuteTask().getJsonObject(Constantes.URL_DETALLE_MOVIES + getCve(), context);

            JSONObject jsonVideo = jsonObject.getJSONObject("video");
            JSONObject jsonFormato = jsonVideo.getJSONObject("formatoVideo");
            Video video = new Video();
            FormatoVideo formatoVideo = new FormatoVideo();
            video.setCve(jsonVideo.getLong("cve"));
            formatoVideo.setCve(jsonFormato.getLong("cve"));
            formatoVideo.setFormato_video(jsonFormato.getString("formato_video"));
            video.setUrl(jsonVideo.getString("url"));
            video.setFormatoVideo(formatoVideo);
            setVideo(video);

            setSubtitulo(jsonObject.getString("subtitulos"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
