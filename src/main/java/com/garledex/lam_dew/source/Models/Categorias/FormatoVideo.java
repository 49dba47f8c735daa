/*
 * Serializable pair of a numeric key and a video format name. It has only the default constructor,
 * so both values are set through setters after creation.
 */
package com.garledex.lam_dew.source.Models.Categorias;

import java.io.Serializable;

public class FormatoVideo implements Serializable {

    private long cve = 0;
    private String formato_video = "";

    public long getCve() {
        return cve;
    }

    public void setCve(long cve) {
        this.cve = cve;
    }

    public String getFormato_video() {
        return formato_video;
    }

    public void setFormato_video(String formato_video) {
        this.formato_video = formato_video;
    }
}
