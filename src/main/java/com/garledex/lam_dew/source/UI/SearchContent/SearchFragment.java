/*
 * Runs a leanback search screen that queries a remote search URL as the user types and shows the
 * hits as rows of cards. Each text change clears the results. For a query whose trimmed length is
 * over two, with a network connection, it reschedules one shared SearchRunnable 500 ms out, so
 * only the last text typed within that window is fetched. The runnable fills the jsonArray field
 * and then lays its entries out in rows. Selecting a card shows its title and, after a 100 ms
 * timer, loads its background image through Glide into the BackgroundManager. A click opens movie
 * details or a series screen by content type, for a user who passes the local check.
 */
package com.garledex.lam_dew.source.UI.SearchContent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.Models.Busquedas.ListContenido;
import com.garledex.lam_dew.source.Models.Busquedas.Search;
import com.garledex.lam_dew.source.Models.Movies.Movie;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.Presenter.ContenidoPresenter;
import com.garledex.lam_dew.source.UI.Movies.DetailsMovieActivity;
import com.garledex.lam_dew.source.UI.Series.CustomSerieActivity;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.Utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class SearchFragment extends androidx.leanback.app.SearchFragment implements androidx.leanback.app.SearchFragment.SearchResultProvider {

    /**
     * Created on the thread that builds the fragment, so the delayed search runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    /**
     * One runnable is reused for every query, which lets loadQuery cancel a pending search with
     * removeCallbacks before posting the newer text.
     */
    SearchRunnable delayedLoad;
    /**
     * Outer adapter of ListRows handed to the leanback search screen through getResultsAdapter; it
     * is cleared on each text change and refilled by layOutInRows.
     */
    private ArrayObjectAdapter mResultsAdapter;
    private Drawable mDefaultBackground;
    /**
     * Quiet time in ms after the last text change before the search request is made.
     */
    private static final int SEARCH_DELAY_MS = 500;
    /**
     * Checked in updateBackground so no image load starts once the activity has been released.
     */
    private WeakReference<Activity> mActivityWeakReference;
    private DisplayMetrics mMetrics;
    /**
     * Background URL of the most recently selected card, read when the timer task fires, so a
     * later selection replaces it before then.
     */
    private String mBackgroundUri;
    private Timer mBackgroundTimer;
    /**
     * Receives the update from the Timer thread, so the Glide load and the BackgroundManager call
     * run on this handler's thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Delay in ms between a card being selected and its background loading.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 100;
    /**
     * Results of the latest search, written by getData and read by loadContent.
     */
    private JSONArray jsonArray = null;
    private Utils utils = null;
    private BackgroundManager mBackgroundManager = null;
    TextView tvInfoContent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEventListeners();
        // The fragment is its own provider: getResultsAdapter supplies the rows, and the query
        // callbacks below drive the search.
        setSearchResultProvider(this);
        delayedLoad = new SearchRunnable();

        mResultsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        prepareBackgroundManager();
        utils = new Utils(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A search or background load still pending does not run on the destroyed screen.
        handler.removeCallbacks(delayedLoad);
        if (mBackgroundTimer != null) {
            mBackgroundTimer.cancel();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    private void prepareBackgroundManager() {
        try {
            mActivityWeakReference = new WeakReference<>(getActivity());
            mBackgroundManager = BackgroundManager.getInstance(getActivity());
            // The manager is one instance per activity and may already be bound, so it attaches to
            // the window only when not yet attached.
            if (!mBackgroundManager.isAttached())
                mBackgroundManager.attach(getActivity().getWindow());
            // Glide uses this both when a load fails and when the URL is null.
            mDefaultBackground = getResources().getDrawable(R.drawable.fondos_dentro_livetv, null);
            mMetrics = new DisplayMetrics();
            // Screen size in pixels, used later as the target size for background bitmaps.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the image at uri, center-cropped to the full screen size, and sets it as the window
     * background once the bitmap is ready. It runs on mHandler's thread after the 100 ms timer.
     */
    private void updateBackground(String uri) {
        if (mActivityWeakReference.get() != null) {
            int width = mMetrics.widthPixels;
            int height = mMetrics.heightPixels;
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .error(mDefaultBackground);
            Glide.with(this)
                    .asBitmap()
                    .load(uri)
                    .fallback(mDefaultBackground)
                    .apply(options)
                    .into(new SimpleTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            mBackgroundManager.setBitmap(resource);
                        }
                    });
        }
        // Cancels the timer whose task just ran, which ends its thread; the next selection creates
        // a new Timer.
        if (mBackgroundManager != null) {
            mBackgroundTimer.cancel();
        }
    }

    /**
     * Restarts the 100 ms delay on every selection. Moving across three cards within 100 ms
     * cancels the first two timers, so only the third card's background loads.
     */
    private void startBackgroundTimer() {
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(),
                BACKGROUND_UPDATE_DELAY);
    }

    /**
     * Runs on the Timer's own thread, so it only posts the update to mHandler instead of touching
     * views or Glide itself.
     */
    private class UpdateBackgroundTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(() -> updateBackground(mBackgroundUri));
        }
    }


    @Override
    public ObjectAdapter getResultsAdapter() {
        return mResultsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Clearing before the delay means short or offline queries leave the results empty instead
        // of showing rows for older text.
        mResultsAdapter.clear();
        loadQuery(newQuery);
        return true;
    }

    /**
     * Submitting adds nothing, because the search already runs from text changes; returning true
     * marks the action handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }


    /**
     * Passes the query through utils.removeEmpty, appends it to the search URL and stores the
     * response in jsonArray.
     */
    private void getData(String query) {
        try {
            jsonArray = new ExecuteTask().getJSONArray(Constantes.URL_SEARCH + utils.removeEmpty(query), getActivity());
        } catch (Exception e) {
            // No answer for this query: the previous query's results are not shown again.
            jsonArray = null;
            e.printStackTrace();
        }
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    /**
     * Cancels any pending search, then schedules one only if the query is non-empty, is not the
     * literal "nil" and is longer than two characters after trimming. Typing "ma" schedules
     * nothing, and "mat" followed by "matr" within 500 ms leaves only "matr" to run.
     */
    private void loadQuery(String query) {
        handler.removeCallbacks(delayedLoad);
        if (!TextUtils.isEmpty(query) && !query.equals("nil")) {
            if (query.trim().length() > 2) {
                if (Utils.isNetworkConnected(getActivity())) {
                    delayedLoad.setSearchQuery(query);
                    handler.postDelayed(delayedLoad, SEARCH_DELAY_MS);
                } else {
                    Utils.showToast(getActivity(), "Sin conexión a internet, favor de revisar su conexión a internet");
                }
            }
        }
    }

    /**
     * Adds rows only when the response holds at least one entry; otherwise the results already
     * cleared stay empty.
     */
    private void loadContent() {
        if (jsonArray != null && jsonArray.length() > 0) {
            List<Search> searches = ListContenido.setupContenido(jsonArray);
            layOutInRows(searches);
        }
    }

    // Splits the results into rows of up to ten items each
    private void layOutInRows(List<Search> searchList) {
        int rowsCounter = 0;
        final ContenidoPresenter contenidoPresenter = new ContenidoPresenter();
        // Under 10 results give one row holding all of them. From 10 up, rows take up to 10 items
        // until every result is placed: 13 results give rows of 10 and 3, and 20 give two rows of
        // 10.
        int executions = (searchList.size() <= 9) ? searchList.size() : 10;
        // maxNumbers only sets the loop bound, size / 9, which always allows enough rows of ten.
        // The inner break jumps i to that bound once the last item is placed. With 25 results the
        // bound is 2, giving rows of 10, 10 and 5.
        int maxNumbers = (searchList.size() <= 9) ? searchList.size() : 9;
        ArrayObjectAdapter rowAdapter = null;
        for (int i = 0; i <= searchList.size() / maxNumbers; i++) {
            rowAdapter = new ArrayObjectAdapter(contenidoPresenter);
            for (int x = 0; x < executions; x++) {
                // rowsCounter indexes the whole list across rows, so each row continues where the
                // previous one stopped.
                rowAdapter.add(searchList.get(rowsCounter));
                rowsCounter++;
                if (rowsCounter == searchList.size()) {
                    i = searchList.size() / maxNumbers;
                    break;
                }
            }
            // Rows have no header; each has its own adapter, and all share the one
            // ContenidoPresenter.
            mResultsAdapter.add(new ListRow(null, rowAdapter));
        }
    }

    /**
     * Posted on handler after the delay. The volatile field lets run see the latest query set by
     * loadQuery.
     */
    private class SearchRunnable implements Runnable {
        private volatile String searchQuery;

        @Override
        public void run() {
            // getData must come first, because loadContent reads the jsonArray field it sets.
            getData(searchQuery);
            loadContent();
        }

        void setSearchQuery(String query) {
            searchQuery = query;
        }
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Opening content requires the local user check to pass; otherwise only an error toast
            // is shown.
            if (Utils.confirmUserLocal(User.getInstance(getActivity()))) {
                Search search = (Search) item;
                // Content type 1 opens movie details and 2 opens the series screen; any other type
                // does nothing.
                if (search.getTipoContenido().getCve() == 1L) {
                    Intent intent = new Intent(getActivity(), DetailsMovieActivity.class);
                    // The full movie record is fetched by its key before the activity starts and
                    // is passed as the "Movie" extra.
                    Movie movie = Movie.buildMovie(new ExecuteTask().getJsonObject(Constantes.URL_MOVIES_CARGAR_POR_ID + search.getCve(), getActivity()));
                    intent.putExtra("Movie", movie);
                    // Shares the card's main image under the name "hero" for the transition; the
                    // cast requires the clicked view to be an ImageCardView.
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            getActivity(), ((ImageCardView) itemViewHolder.view).getMainImageView(), "hero").toBundle();
                    getActivity().startActivity(intent, bundle);
                } else if (search.getTipoContenido().getCve() == 2L) {
                    Intent intent = new Intent(getActivity(), CustomSerieActivity.class);
                    intent.putExtra("CveSerie", String.valueOf(search.getCve()));
                    startActivity(intent);
                }
            } else {
                Utils.showToast(getActivity(), Utils.MESSAGE_ERROR);
            }
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            // A null item arrives when no card is selected, and nothing is updated then.
            if (item != null) {
                // The title view belongs to the activity layout, not this fragment, so it is
                // looked up through the activity.
                tvInfoContent = getActivity().findViewById(R.id.infoContent);
                Search content = (Search) item;
                tvInfoContent.setText(content.getTitulo());
                try {
                    // An empty background URL keeps the current background. An exception here,
                    // such as from a null value, is shown as a toast with its message.
                    if (!content.getFondo().equals("")) {
                        mBackgroundUri = content.getFondo();
                        startBackgroundTimer();
                    }
                } catch (Exception e) {
                    Utils.showToast(getActivity(), e.getMessage());
                }
            }
        }
    }

}
