/*
 * Turns a JSON array of content entries into Search objects kept in one static list shared by the
 * whole class. setupContenido parses each entry through buildContentInfo and replaces that list.
 * The constructor also resets the same static list, so creating an instance empties what size and
 * getList return.
 */
package com.garledex.lam_dew.source.Models.Busquedas;

import com.garledex.lam_dew.source.Models.Categorias.TipoContenido;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ListContenido {
    private static List<Search> list ;
    public ListContenido(){
        list=new ArrayList<>();
    }

    public int  size(){
        return  list.size();
    }

    public static List<Search> getList(JSONObject jsonDatos) {
        return list;
    }

    public static List<Search> setupContenido(JSONArray jsonArray) {
        JSONObject jsonObject = null;
        // A new list is assigned here, so lists returned by earlier calls keep their old contents.
        list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObject = jsonArray.getJSONObject(i);
                String fondoString = jsonObject.getString("fondo");
                list.add(buildContentInfo(
                        jsonObject.getLong("cve"),
                        jsonObject.getLong("tipo"),
                        jsonObject.getString("titulo"),
                        jsonObject.getString("poster"),
                        fondoString
                ));
            } catch (Exception ex) {
                // An entry that lacks any of the five keys, or whose value cannot be read as the
                // needed type, is skipped here. The result can therefore be shorter than the
                // array.
                ex.printStackTrace();
            }
        }
        return list;
    }

    private static Search buildContentInfo(long cve, long tipoContenido, String titulo, String poster, String fondo) {
        Search info = new Search();
        info.setCve(cve);
        info.setTipoContenido(new TipoContenido(tipoContenido));
        info.setTitulo(titulo);
        info.setPoster(poster);
        info.setFondo(fondo);
        return info;
    }
}
