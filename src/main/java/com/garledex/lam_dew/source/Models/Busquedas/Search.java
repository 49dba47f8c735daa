/*
 * A Contenido used as a search result. It adds only a toString that prints the key, title,
 * content-type key, background and poster through the inherited getters.
 */
package com.garledex.lam_dew.source.Models.Busquedas;

import com.garledex.lam_dew.source.Models.Contenido.Contenido;

import java.io.Serializable;

public class Search extends Contenido implements Serializable {

    @Override
    public String toString() {
        return "Search{" +
                "  cve=" + getCve() +
                ", titulo='" + getTitulo() + '\'' +
                ", cat_tipo_contenido='" + getTipoContenido().getCve() + '\'' +
                ", fondo='" + getFondo() + '\'' +
                ", url_portada='" + getPoster() + '\'' +
                '}';
    }
}
