/*
 * Content subclass whose only addition is holding the Context it receives at construction.
 */
package com.garledex.lam_dew.source.Models.Favoritos;

import android.content.Context;

import com.garledex.lam_dew.source.Models.Contenido.Contenido;

public class Favoritos extends Contenido {

    private Context context;
    public Favoritos(Context context){
        this.context = context;
    }

}
