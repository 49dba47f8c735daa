/*
 * Serializable pair of a numeric key and a quality label. The fields start at 0 and an empty
 * string, so a default-built instance returns an empty label, not null.
 */
package com.garledex.lam_dew.source.Models.Categorias;

import java.io.Serializable;

public class Calidad implements Serializable {
    private long cve = 0;
    private String calidad = "";

    public Calidad() {
    }

    public Calidad(long cve, String calidad) {
        this.cve = cve;
        this.calidad = calidad;
    }

    public long getCve() {
        return cve;
    }

    public void setCve(long cve) {
        this.cve = cve;
    }

    public String getCalidad() {
        return calidad;
    }

    public void setCalidad(String calidad) {
        this.calidad = calidad;
    }
}
