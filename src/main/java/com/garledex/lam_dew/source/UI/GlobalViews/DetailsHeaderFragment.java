/*
 * Fills a details header for either a movie or a series. The caller sets a Movie or Serie through
 * the setters before the fragment's view is created. onCreateView then looks up the text views in
 * the hosting activity's layout rather than inflating its own, writes the item's fields into them,
 * and returns an empty TextView as the fragment's view. When both are set, the movie is shown and
 * the series is ignored.
 */
package com.garledex.lam_dew.source.UI.GlobalViews;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.Movies.Movie;
import com.garledex.lam_dew.source.Models.Series.Serie;
import com.garledex.lam_dew.source.Utils.Utils;

public class DetailsHeaderFragment extends Fragment {
    private Movie movie;
    private Serie serie;
    TextView tvTitle, tvDesc, tvAnio, tvAudio, tvDuration,
            tvClasificacionMovie, tvGenerosMovie;


    public Movie getMovie() {
        return movie;
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
    }

    public Serie getSerie() {
        return serie;
    }

    public void setSerie(Serie serie) {
        this.serie = serie;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The views are looked up in the activity, so the activity's content view must already
        // hold these ids when this fragment is created; the fragment itself draws nothing.
        tvTitle = getActivity().findViewById(R.id.tvTitleMovie);
        tvDesc = getActivity().findViewById(R.id.tvDescMovie);
        tvAnio= getActivity().findViewById(R.id.tvYearMovie);
        tvAudio= getActivity().findViewById(R.id.tvLenguageMovie);
        tvDuration = getActivity().findViewById(R.id.tvDurationMovie);
        tvClasificacionMovie= getActivity().findViewById(R.id.tvClasificacionMovie);
        tvGenerosMovie= getActivity().findViewById(R.id.tvGenerosMovie);
        if(movie != null) {
            String generos = movie.getCategorias();
            // A comma-separated category list is split and passed through Utils.cleanCategories; a
            // single category is shown exactly as stored.
            if(generos.contains(",")) {
                generos = Utils.cleanCategories(movie.getCategorias().split(","));
            } else {
                generos = movie.getCategorias();
            }
            tvTitle.setText(movie.getTitulo());
            tvDesc.setText(movie.getSinopsis());
            tvAnio.setText(movie.getAnio());
            tvDuration.setText(movie.getDuracion());
            tvAudio.setText(movie.getAudio().getAudio());
            tvClasificacionMovie.setText(movie.getClasificacion());
            tvGenerosMovie.setText(generos);

        } else if(serie != null) {
            // A series has no duration, so the duration view shows the season count instead: 3
            // seasons gives "Temporadas: 3". The audio and genre views are left untouched for
            // series.
            String temporadas = "Temporadas: " + serie.getTemporadas();
            tvTitle.setText(serie.getTitulo());
            tvDesc.setText(serie.getSinopsis());
            tvAnio.setText(serie.getAnio());
            tvDuration.setText(temporadas);
            tvClasificacionMovie.setText(serie.getClasificacion());
        }

        return new TextView(getActivity());
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


}
