/*
 * Category record with key, description, icon and cover image, plus a static parser that builds a
 * list of categories from a JSON array. The text fields default to empty strings, and listar keeps
 * those defaults when the optional keys are absent.
 */
package com.garledex.lam_dew.source.Models.Categorias;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Categoria implements Serializable {
    private long cve = 0;
    private String descripcion = "";
    private String icono = "";
    private String portada = "";

    public Categoria() {
        super();
    }

    public Categoria(long cve) {
        super();
        this.cve = cve;
    }

    public Categoria(long cve, String categoria) {
        super();
        this.cve = cve;
        this.descripcion = categoria;
    }

    public long getCve() {
        return cve;
    }

    public void setCve(long cve) {
        this.cve = cve;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getIcono() {
        return icono;
    }

    public void setIcono(String icono) {
        this.icono = icono;
    }

    public String getPortada() {
        return portada;
    }

    public void setPortada(String portada) {
        this.portada = portada;
    }

    /**
     * cve and categoria are required keys: if either is missing, the JSON exception leaves the
     * method and no list is returned, unlike the per-entry skipping in ListContenido. The JSON key
     * poster fills portada. isNull is true both for a missing key and for an explicit JSON null,
     * so in either case the field stays empty.
     */
    public static ArrayList<Categoria> listar(JSONArray jsonArrayData) throws Exception {
        ArrayList<Categoria> arrayList = new ArrayList<>();
        for (int i = 0; i < jsonArrayData.length(); i++) {
            JSONObject jsonObject = jsonArrayData.getJSONObject(i);
            Categoria categoria = new Categoria();
            categoria.setCve(jsonObject.getLong("cve"));
            categoria.setDescripcion(jsonObject.getString("categoria"));
            if (!jsonObject.isNull("poster"))
                categoria.setPortada(jsonObject.getString("poster"));
            if (!jsonObject.isNull("icono"))
                categoria.setIcono(jsonObject.getString("icono"));
            arrayList.add(categoria);
        }
        return arrayList;
    }
}
