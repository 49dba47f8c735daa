package com.garledex.lam_dew.source.Utils;

import com.garledex.lam_dew.source.Models.Categorias.Categoria;

public class UrlHelper {

    /**
     * The content list of a type ("Movies", "XXX", "Series") under a filter. "Por_Id" takes the
     * content's id in the category's cve; the favourites filters ("*_Fav") end with
     * "cveUsuario=", for the caller to append the user's id.
     */
    public static String createURL(String typeContent, String typeFilter, Categoria categoria) {
        String url = Constantes.GARLEDEX_API_DEV + "contenido/lista?tipo=" + typeContent + "&filtro=" + typeFilter;
        if (typeFilter != null && typeFilter.endsWith("_Fav")) {
            return url + "&cveUsuario=";
        }
        return categoria == null ? url : url + "&cve=" + categoria.getCve();
    }
}
