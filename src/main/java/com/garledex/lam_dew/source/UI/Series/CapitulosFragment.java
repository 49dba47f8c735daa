/*
 * Shows the episodes of one series season as rows, one episode card per row, and opens the player
 * for a clicked episode. The host sets cveSerie, temporada and tituloSerie. onActivityCreated
 * shows the activity's progress bar and posts getData two seconds later; getData fetches the
 * season's episodes, builds rows through loadRows and hides the bar. onResume rebuilds the rows
 * whenever data is already held. Parsed episodes go to the static list, which every instance of
 * this fragment shares.
 */
package com.garledex.lam_dew.source.UI.Series;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.ExoPlayer.ExoPlayerActivity;
import com.garledex.lam_dew.source.Models.Series.Capitulo;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.Presenter.ItemPresenter;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.Utils.Utils;

import java.util.List;

import org.json.JSONArray;

public class CapitulosFragment extends RowsFragment {

    ItemPresenter itemPresenter;
    ArrayObjectAdapter objectAdapter;
    private static final String TAG = "CapitulosFragment";
    private JSONArray jsonArray = null;
    private Utils utils = null;
    /**
     * temporada becomes a URL parameter of the fetch, and both values are passed on to the player
     * on click.
     */
    private String temporada, tituloSerie;
    public String cveSerie;
    private ProgressBar progressBar;
    /**
     * Holds the delayed fetch, so onDestroy can drop it.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so it holds the episodes of whichever instance last ran loadRows; getList returns
     * that shared list.
     */
    public static List<Capitulo> list;

    public void setTemporada(String temporada) {
        this.temporada = temporada;
    }

    public String getTemporada() {
        return temporada;
    }

    public void setTituloSerie(String tituloSerie) {
        this.tituloSerie = tituloSerie;
    }

    public String getTituloSerie() {
        return tituloSerie;
    }

    public void setCveSerie(String cveSerie) {
        this.cveSerie = cveSerie;
    }

    public List<Capitulo> getList() {
        return list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        utils = new Utils(getActivity().getApplicationContext());
        progressBar = getActivity().findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.VISIBLE);
        // The fetch waits two seconds while the bar is visible. The setters must have run by then,
        // because getData reads cveSerie and temporada.
        handler.postDelayed(this::getData, 2000);
        setupEventListeners();
    }

    public void getData() {
        try {
            // The series key and season are appended to the episodes URL. On failure, jsonArray
            // keeps its earlier value, which is null on the first fetch.
            jsonArray = new ExecuteTask().getJSONArray(Constantes.URL_CAP_SERIES + cveSerie + "&temporada=" + temporada, getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadRows();
        // The bar is hidden whether or not rows were built.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a fresh outer adapter on each call, with one ListRow per episode holding a single
     * card, so 6 episodes give 6 rows of one card. Parse or build errors are shown as a message
     * instead of rows.
     */
    public void loadRows() {
        ArrayObjectAdapter arrayObjectRowAdapter = null;
        if (jsonArray != null) {
            try {
                objectAdapter = new ArrayObjectAdapter(new ListRowPresenter());
                itemPresenter = new ItemPresenter(getActivity().getApplicationContext());
                // The presenter also receives the series key for its cards.
                itemPresenter.setCveSerie(cveSerie);
                list = Capitulo.setupCapitulos(jsonArray);
                for (int i = 0; i < list.size(); i++) {
                    arrayObjectRowAdapter = new ArrayObjectAdapter(itemPresenter);
                    arrayObjectRowAdapter.add(list.get(i));
                    objectAdapter.add(new ListRow(null, arrayObjectRowAdapter));
                }
                setAdapter(objectAdapter);
            } catch (Exception e) {
                utils.showMessage(e.getMessage());
            }
        }
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new CapitulosFragment.ItemViewClickedListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the delayed fetch has not run yet, so nothing is built. On later
        // resumes the held JSON is parsed again into new rows.
        if (jsonArray != null) {
            loadRows();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fetch not yet run is dropped with the screen.
        handler.removeCallbacksAndMessages(null);
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Playback requires the local user check; otherwise only an error toast is shown.
            if (Utils.confirmUserLocal(User.getInstance(getActivity()))) {
                Capitulo capitulo = (Capitulo) item;
                Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
                // isSerie marks episode playback; the player also receives the episode and the
                // series key, season and title.
                intent.putExtra("isSerie", true);
                intent.putExtra("Capitulo", capitulo);
                intent.putExtra("cveSerie", cveSerie);
                intent.putExtra("temporada", getTemporada());
                intent.putExtra("tituloSerie", getTituloSerie());
                getActivity().startActivity(intent);
            } else {
                Utils.showToast(getActivity(), Utils.MESSAGE_ERROR);
            }
        }
    }
}
