/*
 * Holds one episode's metadata, playback URL and video format, and parses a JSON array of episodes
 * into a list. setupCapitulos reads each element's fields, plus its nested formatoVideo object,
 * into a new Capitulo and FormatoVideo pair. The parser does not fill subtitulo, so it stays empty
 * unless set elsewhere.
 */
package com.garledex.lam_dew.source.Models.Series;

import com.garledex.lam_dew.source.Models.Categorias.FormatoVideo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Capitulo implements Serializable {
    /**
     * Every field starts as zero, an empty string or an empty FormatoVideo, so getters return
     * non-null values until a setter stores null.
     */
    private long cve = 0;
    private String titulo = "";
    private String descripcion = "";
    private String videoUrl = "";
    private String poster = "";
    private String subtitulo = "";
    private FormatoVideo formatoVideo = new FormatoVideo();


    public Capitulo() {
    }

    public long getCve() {
        return cve;
    }

    public void setCve(long cve) {
        this.cve = cve;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getSubtitulo() {
        return subtitulo;
    }

    public void setSubtitulo(String subtitulo) {
        this.subtitulo = subtitulo;
    }

    public FormatoVideo getFormatoVideo() {
        return formatoVideo;
    }

    public void setFormatoVideo(FormatoVideo formatoVideo) {
        this.formatoVideo = formatoVideo;
    }

    /**
     * The array is not checked for null here: array.length() throws a NullPointerException, the
     * catch below takes it, and an empty list is returned. One try wraps the loop, so the first
     * element that lacks a required key, formatoVideo included, stops parsing. Episodes before it
     * are returned, and that one and all later ones are dropped.
     */
    public static List<Capitulo> setupCapitulos(JSONArray array) {
        List<Capitulo> list = new ArrayList<>();
        Capitulo capitulo;
        try {
            for (int i = 0; i < array.length(); i++) {
                capitulo = new Capitulo();
                // A new FormatoVideo for each episode stops the list entries from sharing one
                // format object.
                FormatoVideo formatoVideo = new FormatoVideo();
                JSONObject jsonObject = array.getJSONObject(i);
                JSONObject jsonFormato = jsonObject.getJSONObject("formatoVideo");
                capitulo.setCve(jsonObject.getLong("cve"));
                capitulo.setTitulo(jsonObject.getString("titulo"));
                capitulo.setDescripcion(jsonObject.getString("descripcion"));
                capitulo.setVideoUrl(jsonObject.getString("videoUrl"));
                capitulo.setPoster(jsonObject.getString("poster"));
                formatoVideo.setCve(jsonFormato.getLong("cve"));
                formatoVideo.setFormato_video(jsonFormato.getString("formato_video"));
                capitulo.setFormatoVideo(formatoVideo);
                list.add(capitulo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
