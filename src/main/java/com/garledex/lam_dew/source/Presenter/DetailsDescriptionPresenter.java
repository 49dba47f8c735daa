/*
 * Fills a Leanback details description for a Movie. The title is the movie title, the subtitle is
 * the cleaned category list, and the body is a line of year, duration, audio and rating followed
 * by the synopsis on the next line.
 */
package com.garledex.lam_dew.source.Presenter;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.garledex.lam_dew.source.Models.Movies.Movie;
import com.garledex.lam_dew.source.Utils.Utils;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
    @Override
    protected void onBindDescription(ViewHolder vh, Object item) {
        // The cast throws ClassCastException for an item that is not a Movie; a null item gets
        // through and leaves the views unchanged.
        Movie video = (Movie) item;

        if (video != null) {

            String datos = video.getAnio() + " , " + video.getDuracion() + " , "
                    +  video.getAudio().getAudio() + " , " + video.getClasificacion() +
                    "\n" + video.getSinopsis();

            vh.getTitle().setText(video.getTitulo());

            // Only comma-separated categories are split and passed to Utils.cleanCategories; a
            // single category such as "Drama" is shown as it is.
            vh.getSubtitle().setText(video.getCategorias().contains(",") ?
                    Utils.cleanCategories(video.getCategorias().split(",")) : video.getCategorias());
            vh.getBody().setText(datos);
        }
    }
}
