/*
 * Data holder for a channel entry. CanalList fills it either as a regular channel (poster, liga,
 * ahora, a Categoria and idFijo) or as a fixed channel (icono, with esFijo set to true). Both
 * forms get id, title and url.
 */
package com.garledex.lam_dew.source.Models.Sports;

import com.garledex.lam_dew.source.Models.Categorias.Categoria;

import java.io.Serializable;

public class Canal implements Serializable {
    /**
     * These fields start as zero or empty strings. categoria and url start as null, and idFijo and
     * esFijo default to 0 and false. CanalList sets no categoria on fixed channels, so
     * getCategoria returns null for them.
     */
    private long id = 0;
    private String title = "";
    private String poster = "";
    private String ahora = "";
    private String liga = "";
    private long idUrl = 0;
    private String icono = "";

    /**
     * CanalList fills idFijo from the JSON "idCanal" key and leaves it 0 when that key is null or
     * absent.
     */
    private int idFijo;
    private boolean esFijo;
    private Categoria categoria;

    /**
     * Stays null when the JSON has no url value.
     */
    private String url;

    public Canal() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getAhora() {
        return ahora;
    }

    public void setAhora(String ahora) {
        this.ahora = ahora;
    }


    public String getLiga() {
        return liga;
    }

    public void setLiga(String liga) {
        this.liga = liga;
    }

    public long getIdUrl() {
        return idUrl;
    }

    public void setIdUrl(long idUrl) {
        this.idUrl = idUrl;
    }

    public int getIdFijo() {
        return idFijo;
    }

    public void setIdFijo(int idFijo) {
        this.idFijo = idFijo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEsFijo() {
        return esFijo;
    }

    public void setEsFijo(boolean esFijo) {
        this.esFijo = esFijo;
    }

    public String getIcono() {
        return icono;
    }

    public void setIcono(String icono) {
        this.icono = icono;
    }

    public Categoria getCategoria() {
        return categoria;
    }

    public void setCategoria(Categoria categoria) {
        this.categoria = categoria;
    }

    /**
     * Leaves out icono, idFijo, esFijo, categoria and url, so two channels that differ only in
     * those print the same.
     */
    @Override
    public String toString() {
        return "Canal{" +
                "  id=" + id +
                ", title='" + title + '\'' +
                ", poster='" + poster + '\'' +
                ", ahora='" + ahora + '\'' +
                ", idUrl='" + idUrl + '\'' +
                ", liga='" + liga + '\'' +
                '}';
    }
}
