/*
 * Serializable video record that pairs a key and a URL with a FormatoVideo.
 */
package com.garledex.lam_dew.source.Models.Categorias;

import java.io.Serializable;

public class Video implements Serializable {

    private long cve = 0;
    /**
     * Starts as an empty FormatoVideo, so getFormatoVideo returns an object with key 0 until the
     * setter replaces it.
     */
    private FormatoVideo formatoVideo = new FormatoVideo();
    private String url = "";

    public long getCve() {
        return cve;
    }

    public void setCve(long cve) {
        this.cve = cve;
    }

    public FormatoVideo getFormatoVideo() {
        return formatoVideo;
    }

    public void setFormatoVideo(FormatoVideo formatoVideo) {
        this.formatoVideo = formatoVideo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
