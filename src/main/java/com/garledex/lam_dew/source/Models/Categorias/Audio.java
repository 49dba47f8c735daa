/*
 * Serializable pair of a numeric key and an audio label. The no-argument constructor leaves the
 * key at 0 and the label empty rather than null.
 */
package com.garledex.lam_dew.source.Models.Categorias;

import java.io.Serializable;

public class Audio implements Serializable {
    private long cve = 0;
    private String audio = "";

    public Audio() {
    }

    public Audio(long cve, String audio) {
        this.cve = cve;
        this.audio = audio;
    }

    public long getCve() {
        return cve;
    }

    public void setCve(long cve) {
        this.cve = cve;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }
}
