/*
 * Serializable content-type record holding a numeric key and a label, which default to 0 and an
 * empty string.
 */
package com.garledex.lam_dew.source.Models.Categorias;

import java.io.Serializable;

public class TipoContenido implements Serializable {

    private long cve = 0;
    private String tipo_contenido = "";

    public TipoContenido() {
    }

    /**
     * Sets only the key. ListContenido builds each entry's type this way from its tipo value,
     * which leaves the label empty.
     */
    public TipoContenido(long cve) {
        this.cve = cve;
    }

    public TipoContenido(long cve, String tipo_contenido) {
        this.cve = cve;
        this.tipo_contenido = tipo_contenido;
    }

    public long getCve() {
        return cve;
    }

    public void setCve(long cve) {
        this.cve = cve;
    }

    public String getTipo_contenido() {
        return tipo_contenido;
    }

    public void setTipo_contenido(String tipo_contenido) {
        this.tipo_contenido = tipo_contenido;
    }
}
