/*
 * A plain Serializable holder for the fields that a movie, a series and a search result share,
 * filled through setters and read through getters, with no logic of its own. Every String field
 * starts as "" and cve as 0, so a content with no setter called yields empty text rather than
 * null. The exceptions are tipoContenido, which stays null until set, and audio, which starts as
 * an empty Audio.
 */
package com.garledex.lam_dew.source.Models.Contenido;

import com.garledex.lam_dew.source.Models.Categorias.Audio;
import com.garledex.lam_dew.source.Models.Categorias.TipoContenido;

import java.io.Serializable;

/**
 * What a movie, a series and a search result share.
 */
public class Contenido implements Serializable {

    /**
     * Zero is the default until setCve is called, so a content that was never filled has cve 0.
     */
    private long cve = 0;
    private String titulo = "";
    private String titulo_latino = "";
    private String poster = "";
    private String poster_eng = "";
    private String fondo = "";
    private String anio = "";
    private String clasificacion = "";
    private String duracion = "";
    private String pais = "";
    private String director = "";
    private String reparto = "";
    /**
     * An int flag whose meaning the shown code does not fix; it defaults to 0.
     */
    private int pedir_pin = 0;
    /**
     * The only field without a starting value, so getTipoContenido returns null until
     * setTipoContenido is called. Because the class is Serializable, TipoContenido must be
     * Serializable as well, or writing a set value throws NotSerializableException.
     */
    private TipoContenido tipoContenido;
    private String fecha = "";
    private String categorias = "";
    private String sinopsis = "";
    /**
     * Starts as a fresh Audio, so getAudio is non-null unless null is passed to setAudio. Like
     * tipoContenido, it must be Serializable for this object to be serialized.
     */
    private Audio audio = new Audio();

    public long getCve() { return cve; }
    public void setCve(long cve) { this.cve = cve; }

    public String getTitulo() { return titulo; }
    public void setTitulo(String titulo) { this.titulo = titulo; }

    public void setTitulo_latino(String titulo_latino) { this.titulo_latino = titulo_latino; }

    public String getPoster() { return poster; }
    public void setPoster(String poster) { this.poster = poster; }

    public void setPoster_eng(String poster_eng) { this.poster_eng = poster_eng; }

    public String getFondo() { return fondo; }
    public void setFondo(String fondo) { this.fondo = fondo; }

    public String getAnio() { return anio; }
    public void setAnio(String anio) { this.anio = anio; }

    public String getClasificacion() { return clasificacion; }
    public void setClasificacion(String clasificacion) { this.clasificacion = clasificacion; }

    public String getDuracion() { return duracion; }
    public void setDuracion(String duracion) { this.duracion = duracion; }

    public void setPais(String pais) { this.pais = pais; }

    public void setDirector(String director) { this.director = director; }

    public void setReparto(String reparto) { this.reparto = reparto; }

    public void setPedir_pin(int pedir_pin) { this.pedir_pin = pedir_pin; }

    public TipoContenido getTipoContenido() { return tipoContenido; }
    public void setTipoContenido(TipoContenido tipoContenido) { this.tipoContenido = tipoContenido; }

    public void setFecha(String fecha) { this.fecha = fecha; }

    public String getCategorias() { return categorias; }
    public void setCategorias(String categorias) { this.categorias = categorias; }

    public String getSinopsis() { return sinopsis; }
    public void setSinopsis(String sinopsis) { this.sinopsis = sinopsis; }

    public Audio getAudio() { return audio; }
    /**
     * setAudio accepts null, and getAudio then returns null.
     */
    public void setAudio(Audio audio) { this.audio = audio; }
}
