/*
 * Serializable value object for one live TV channel and its current program guide entry, filled
 * from a JSON array by setupList. Each array element supplies the channel fields at its top level
 * and the schedule fields inside a nested "epg" object. The guide's "titulo" and "descripcion" are
 * stored as ahora and sinopsis, and the other guide keys map to fields of matching meaning. Every
 * field starts as an empty string, so a channel only holds null if a setter is given one.
 */
package com.garledex.lam_dew.source.Models.LiveTV;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class LiveChannel implements Serializable {

    private String cve;
    private String nombre;
    private String ahora;
    private String despues;
    private String poster;
    private String url_video;
    private String icono;
    private String hora_inicio;
    private String hora_fin;
    private String horario;
    private String sinopsis;
    private String hora_actual;
    private String avance;

    /**
     * Chained assignment sets all thirteen fields to the empty string, so getters on a fresh
     * object return "" rather than null.
     */
    public LiveChannel(){
        this.cve = this.nombre = this.ahora = this.despues = this.poster = this.url_video = "";
        this.icono = this.hora_inicio = this.hora_fin = this.horario = this.sinopsis = "";
        this.hora_actual = this.avance = "";
    }

    public String getHoraInicio() {
        return hora_inicio;
    }

    public void setHoraInicio(String hora_inicio) {
        this.hora_inicio = hora_inicio;
    }

    public String getHoraFin() {
        return hora_fin;
    }

    public void setHoraFin(String hora_fin) {
        this.hora_fin = hora_fin;
    }

    public String getHorario() {
        return horario;
    }

    public void setHorario(String horario) {
        this.horario = horario;
    }

    public String getSinopsis() {
        return sinopsis;
    }

    public void setSinopsis(String sinopsis) {
        this.sinopsis = sinopsis;
    }

    public String getHora_actual() {
        return hora_actual;
    }

    public void setHora_actual(String hora_actual) {
        this.hora_actual = hora_actual;
    }

    public String getAvance() {
        return avance;
    }

    public void setAvance(String avance) {
        this.avance = avance;
    }

    public String getCve() {
        return cve;
    }

    public void setCve(String cve) {
        this.cve = cve;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getAhora() {
        return ahora;
    }

    public void setAhora(String ahora) {
        this.ahora = ahora;
    }

    public String getDespues() {
        return despues;
    }

    public void setDespues(String despues) {
        this.despues = despues;
    }

    public String getUrl_video() {
        return url_video;
    }

    public void setUrl_video(String url_video) {
        this.url_video = url_video;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getIcono() {
        return icono;
    }

    public void setIcono(String icono) {
        this.icono = icono;
    }

    /**
     * Each element must have string keys "cve", "nombre", "poster", "icono" and "url_video" plus
     * an "epg" object with eight string keys. Some of those keys are camelCase ("horaInicio",
     * "horaFin") and some are snake_case ("hora_actual"). getString throws when any key is
     * missing.
     */
    public static List<LiveChannel> setupList(JSONArray jsonArray) {
        List<LiveChannel> list = new ArrayList<>();
        int i = 0;

        // The catch sits outside the while loop, so the first failing element stops parsing and
        // the list built so far is returned. With elements 0 and 1 valid and element 2 lacking
        // "epg", the result holds two channels. A null jsonArray is also caught and yields an
        // empty list.
        try {
            while (i < jsonArray.length()) {
                JSONObject object = jsonArray.getJSONObject(i);
                // "epg" is read before the channel is created, so an element without it fails
                // before any field is set.
                JSONObject epg = object.getJSONObject("epg");
                LiveChannel liveChannel = new LiveChannel();
                liveChannel.setCve(object.getString("cve"));
                liveChannel.setNombre(object.getString("nombre"));
                liveChannel.setPoster(object.getString("poster"));
                liveChannel.setIcono(object.getString("icono"));
                liveChannel.setUrl_video(object.getString("url_video"));
                liveChannel.setAhora(epg.getString("titulo"));
                liveChannel.setSinopsis(epg.getString("descripcion"));
                liveChannel.setHorario(epg.getString("horario"));
                liveChannel.setHoraInicio(epg.getString("horaInicio"));
                liveChannel.setHoraFin(epg.getString("horaFin"));
                liveChannel.setAvance(epg.getString("avance"));
                liveChannel.setDespues(epg.getString("despues"));
                liveChannel.setHora_actual(epg.getString("hora_actual"));

                // Added only after every field has been read, so the list never holds a partly
                // filled channel.
                list.add(liveChannel);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Lists all thirteen fields with padded labels, one name and value pair each, for logging.
     */
    @Override
    public String toString() {
        return "LiveChannel {" +
                ", cve         ='" + cve          + '\'' +
                ", nombre      ='" + nombre       + '\'' +
                ", ahora       ='" + ahora        + '\'' +
                ", despues     ='" + despues      + '\'' +
                ", poster      ='" + poster       + '\'' +
                ", url_video   ='" + url_video    + '\'' +
                ", icono       ='" + icono        + '\'' +
                ", hora_inicio ='" + hora_inicio  + '\'' +
                ", hora_fin    ='" + hora_fin     + '\'' +
                ", horario     ='" + horario      + '\'' +
                ", sinopsis    ='" + sinopsis     + '\'' +
                ", hora_actual ='" + hora_actual  + '\'' +
                ", avance      ='" + avance       + '\'' +
                '}';
    }
}
