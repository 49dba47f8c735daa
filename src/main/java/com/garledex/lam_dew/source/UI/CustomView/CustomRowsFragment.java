/*
 * Shows movie or series cards as horizontal rows on a TV screen. When a card gets focus, it loads
 * that item's details header and switches the window background to the item's backdrop. The host
 * sets the content type, filter, category and host kind through the setters; a second after the
 * activity is created, getData fetches a JSON array from a URL built from them, turns it into
 * model objects and splits them into rows of up to ten. Selection runs LoadDetailsTask, which
 * fills mBackgroundUri and restarts a one-shot Timer whose task posts to mHandler, so
 * updateBackground loads the image through Glide. Clicks open a movie or series activity and
 * remember its backdrop in urlImageResume, which onResume shows again.
 */
package com.garledex.lam_dew.source.UI.CustomView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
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
import com.garledex.lam_dew.source.Models.Categorias.Categoria;
import com.garledex.lam_dew.source.Models.Movies.Movie;
import com.garledex.lam_dew.source.Models.Series.Serie;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.Presenter.CardPresenter;
import com.garledex.lam_dew.source.UI.BasicView.BasicActivity;
import com.garledex.lam_dew.source.UI.GlobalViews.DetailsHeaderFragment;
import com.garledex.lam_dew.source.UI.Movies.DetailsMovieActivity;
import com.garledex.lam_dew.source.UI.Series.CustomSerieActivity;
import com.garledex.lam_dew.source.Utils.UrlHelper;
import com.garledex.lam_dew.source.Utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class CustomRowsFragment extends RowsFragment {
    private static final String TAG = "MovieFragment";
    /**
     * Bound to the looper of the thread that creates the fragment; timer callbacks post through
     * it, and onDestroy clears whatever is still queued on it.
     */
    private final Handler mHandler = new Handler();
    CardView cardView;
    ProgressBar pbLoading;
    ArrayObjectAdapter rowsAdapter;
    CardPresenter cardPresenter;
    DetailsHeaderFragment detailsFragment;
    private Categoria categoria;
    private BackgroundManager mBackgroundManager = null;
    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    private Timer mBackgroundTimer;
    private String mBackgroundUri;
    /**
     * Milliseconds between a focus change and the background change; a newer focus change within
     * this time cancels the pending one.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 100;
    /**
     * Lets updateBackground skip the Glide load once the activity is gone.
     */
    private WeakReference<Activity> mActivityWeakReference;
    /**
     * Only the task for the most recent selection is held, so only that one can be cancelled in
     * onDestroy.
     */
    private LoadDetailsTask loadDetailsTask;
    /**
     * Picks which host activity class and which details container onPostExecute uses.
     */
    private boolean isCustomActivity = false;
    /**
     * Movies_Fav or Series_Fav switch loading to the user's favorites; any value also goes into
     * the URL.
     */
    private String TypeFilter = "";
    /**
     * Movies, XXX or Series pick the loader in getData; any other value loads nothing.
     */
    private String TypeContent = "";
    /**
     * Backdrop of the last clicked item, null until a click; onResume uses it as the background.
     */
    private String urlImageResume;

    /**
     * The values set by these setters are read when getData runs, one second after
     * onActivityCreated, so values set after that do not change the loaded content.
     */
    public void setTypeFilter(String typeFilter) {
        this.TypeFilter = typeFilter;
    }

    public void setCategory(Categoria categoria) {
        this.categoria = categoria;
    }

    public void setTypeContent(String typeContent) {
        this.TypeContent = typeContent;
    }

    public void setCustomActivity(boolean customActivity) {
        isCustomActivity = customActivity;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        // The progress bar and the favorites card belong to the host activity's layout, not to
        // this fragment.
        pbLoading = getActivity().findViewById(R.id.pbLoading);
        prepareBackgroundManager();
        pbLoading.setVisibility(View.VISIBLE);
        if (cardView != null) {
            cardView.setVisibility(View.GONE);
        }
        // Data loads one second later on this thread's looper, after the background manager and
        // views above are ready.
        new Handler().postDelayed(this::getData, 1000);
        setupEventListeners();
    }

    @Override
    public void setExpand(boolean expand) {
        // The argument is ignored, so the rows are always put in the expanded state.
        super.setExpand(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void prepareBackgroundManager() {
        try {
            mActivityWeakReference = new WeakReference<>(getActivity());
            mBackgroundManager = BackgroundManager.getInstance(getActivity());
            // BackgroundManager is one instance per activity, so it is attached to the window only
            // if nothing has attached it yet.
            if (!mBackgroundManager.isAttached())
                mBackgroundManager.attach(getActivity().getWindow());
            mDefaultBackground = getResources().getDrawable(R.drawable.fondos_dentro_livetv, null);
            mMetrics = new DisplayMetrics();
            // The screen size in pixels becomes the target size of background bitmaps.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The selection task and a background change still pending end with the fragment.
        if (mBackgroundTimer != null) {
            Log.d(TAG, "onDestroy: " + mBackgroundTimer.toString());
            mBackgroundTimer.cancel();
            mBackgroundManager = null;
        }
        if (loadDetailsTask != null) {
            loadDetailsTask.cancel(true);
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs from the delayed post. If a loader throws, the catch skips hiding the progress bar, so
     * it stays visible.
     */
    public void getData() {//Load Content from Api
        try {
            if (TypeContent.equals("Movies") || TypeContent.equals("XXX")) {
                loadMovies();

            } else if (TypeContent.equals("Series")) {
                loadSeries();
            }

            pbLoading.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadMovies() {
        // Favorites need the user's id appended to the URL, and an empty result shows the
        // favorites message card instead of rows.
        if (TypeFilter.equals("Movies_Fav")) {
            String url = UrlHelper.createURL(TypeContent, TypeFilter, categoria) + User.getInstance(getActivity()).getId();
            JSONArray jsonArray = new ExecuteTask().getJSONArray(url, getActivity());

            if (jsonArray.length() > 0) {
                // Results are wrapped in a one-item list because layOutInRows unpacks element
                // zero.
                layOutInRows(Collections.singletonList(Movie.setupMovies(jsonArray)));
            } else {
                showMessageFavoritos();
            }
        } else {
            // No empty check is made here; an empty array still reaches layOutInRows, which then
            // sets an empty adapter.
            String url = UrlHelper.createURL(TypeContent, TypeFilter, categoria);

            //ExecuteTask():Methods:getJsonArray, to connect at the URL, this will be parsed into a JSONArray returned
            //Movie.setupMovies(JsonArray):  adapt that JsonArray to a List<Objects> List.
            layOutInRows(Collections.singletonList(Movie.setupMovies(new ExecuteTask().getJSONArray(url, getActivity()))));

        }

    }

    public void loadSeries() {
        // Same flow as loadMovies, with Serie models and the Series_Fav filter.
        if (TypeFilter.equals("Series_Fav")) {
            String url = UrlHelper.createURL(TypeContent, TypeFilter, categoria) + User.getInstance(getActivity()).getId();
            JSONArray jsonArray = new ExecuteTask().getJSONArray(url, getActivity());

            if (jsonArray.length() > 0) {
                layOutInRows(Collections.singletonList(Serie.setupSeries(jsonArray)));
            } else {
                showMessageFavoritos();
            }
        } else {
            String url = UrlHelper.createURL(TypeContent, TypeFilter, categoria);
            layOutInRows(Collections.singletonList(Serie.setupSeries(new ExecuteTask().getJSONArray(url, getActivity()))));
        }
    }

    private void layOutInRows(List<Object> list) {
        // The single element must itself be a List, or this cast fails at runtime.
        List<Object> listArray = (List<Object>) list.get(0);
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        cardPresenter = new CardPresenter();
        // An empty list skips the loop, which matters because getRowLimit would divide by zero. An
        // empty adapter is still set.
        if (listArray.size() > 0) {
            // Rows hold ten cards, but nine or fewer items all go in one row of that size; for
            // example, 5 items give rowSize 5, fixSize 5 and rowLimit 1.
            int rowSize = 10;
            int fixSize;
            if (listArray.size() <= 9) {
                rowSize = listArray.size();
            }
            fixSize = Math.min(listArray.size(), 9);
            // rowLimit rows of rowSize always have room for every item: 99 items give 10 rows,
            // which is 100 slots. 100 items give 11 rows, and the loop ends after the tenth full
            // one.
            int rowLimit = getRowLimit(listArray.size());
            int i = 0;
            for (int x = 0; x < rowLimit; x++) {
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
                for (int j = 0; j < rowSize; j++) {
                    listRowAdapter.add(listArray.get(i));
                    // After the last item, x is set to size / fixSize, which after x++ is always
                    // at least rowLimit, so no empty trailing row is added. For 25 items, x becomes
                    // 2 and then 3, which equals rowLimit.
                    if (++i == listArray.size()) {
                        x = listArray.size() / fixSize;
                        j = rowSize;
                    }
                }
                // Rows are built with no header.
                rowsAdapter.add(new ListRow(null, listRowAdapter));
            }
        }
        setAdapter(rowsAdapter);
    }

    private void showMessageFavoritos() {
        // The card is looked up once and then reused; onActivityCreated can hide it only after it
        // has been found this way.
        if (cardView == null) {
            cardView = getActivity().findViewById(R.id.crdFavoritos);
        }
        cardView.setVisibility(View.VISIBLE);
    }

    private int getRowLimit(int listSize) {
        int res;
        // For 11 to 99 items, the row count is the leading digit plus one; for example, 47 gives 5
        // rows of ten.
        if (listSize < 100 && listSize > 10) {
            String valueString = String.valueOf(listSize);
            res = Integer.parseInt(valueString.substring(0, 1)) + 1;
        } else {
            int fixSi = Math.min(listSize, 9);
            res = listSize / fixSi;
        }
        return res;
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }


    /**
     * Loads uri as a screen-sized, center-cropped bitmap. A null uri shows the fallback and a
     * failed load shows the error drawable, and both are the default background.
     */
    private void updateBackground(String uri) {
        if (mActivityWeakReference.get() != null) {
            int width = mMetrics.widthPixels;
            int height = mMetrics.heightPixels;

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .error(mDefaultBackground);

            Glide.with(mActivityWeakReference.get())
                    .asBitmap()
                    .load(uri)
                    .fallback(mDefaultBackground)
                    .apply(options)
                    .into(new SimpleTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            // The load belongs to the activity, so it can end after this fragment
                            // is destroyed (and its BackgroundManager let go): then it is dropped.
                            if (mBackgroundManager != null) {
                                mBackgroundManager.setBitmap(bitmap);
                            }
                        }
                    });
        }
        // The timer has already run its single task, so it is cancelled to end its thread.
        if (mBackgroundManager != null) {
            mBackgroundTimer.cancel();
        }
    }

    private void startBackgroundTimer() {
        // Cancelling the previous timer drops its pending change, so rapid focus moves apply only
        // the last one.
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the last clicked item's backdrop again; before any click the value is null and the
        // default background is shown.
        mBackgroundUri = urlImageResume;
        startBackgroundTimer();
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Items open only when Utils.confirmUserLocal accepts the stored user; otherwise an
            // error toast appears.
            if (Utils.confirmUserLocal(User.getInstance(getActivity()))) {
                if (item instanceof Movie) {
                    Movie movie = (Movie) item;
                    urlImageResume = movie.getFondo();

                    Log.d(TAG, "Item: " + item.toString());
                    Intent intent = new Intent(getActivity(), DetailsMovieActivity.class);
                    intent.putExtra("Movie", movie);
                    // The card's image is passed as the shared element named hero; the cast
                    // requires the card view to be an ImageCardView.
                    Bundle bundle =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    getActivity(),
                                    ((ImageCardView) itemViewHolder.view).getMainImageView(),
                                    "hero"
                            ).toBundle();
                    getActivity().startActivity(intent, bundle);

                } else if (item instanceof Serie) {
                    Serie serie = (Serie) item;

                    // A serie without a backdrop falls back to its poster; the chosen URL also
                    // goes to the next activity as mBackgroundUri.
                    if (serie.getFondo().isEmpty()) {
                        urlImageResume = serie.getPoster();
                    } else {
                        urlImageResume = serie.getFondo();
                    }
                    Intent intent = new Intent(getActivity(), CustomSerieActivity.class);
                    intent.putExtra("Serie", serie);
                    intent.putExtra("mBackgroundUri", urlImageResume);
                    startActivity(intent);
                }
            } else {
                Utils.showToast(getActivity(), Utils.MESSAGE_ERROR);
            }
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {

        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            try {
                loadDetailsTask = new LoadDetailsTask();
                loadDetailsTask.execute(item);
            } catch (Exception ex) {
                // A failure while starting the task shows its message as a toast.
                Utils.showToast(getActivity(), ex.getMessage());
            }

        }
    }

    /**
     * Builds the details header in doInBackground and attaches it in onPostExecute on the main
     * thread; the result value is always null.
     */
    class LoadDetailsTask extends AsyncTask<Object, Object, String> {
        @Override
        protected String doInBackground(Object... objects) {
            detailsFragment = new DetailsHeaderFragment();
            if (objects[0] instanceof Movie) {
                Movie movie = (Movie) objects[0];
                detailsFragment.setMovie(movie);
                // A movie with no backdrop keeps the current background, since no timer starts,
                // while a serie falls back to its poster.
                if (!movie.getFondo().equals("")) {
                    mBackgroundUri = movie.getFondo();
                    startBackgroundTimer();
                }
            } else if (objects[0] instanceof Serie) {
                Serie serie = (Serie) objects[0];
                detailsFragment.setSerie(serie);
                if (serie.getFondo().isEmpty()) {
                    mBackgroundUri = serie.getPoster();
                } else {
                    mBackgroundUri = serie.getFondo();
                }
                startBackgroundTimer();
            }
            // Any other item, null included, leaves the header with neither a movie nor a serie
            // set, and it is still attached.
            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            // The host must be a CustomActivity when isCustomActivity is true and a BasicActivity
            // otherwise, or the cast fails.
            if (isCustomActivity) {
                getFragmentManager().beginTransaction().replace(R.id.detailsMovie, detailsFragment).commit();
                ((CustomActivity) getActivity()).updateCurrentDetailsFragment(detailsFragment);
            } else {
                getFragmentManager().beginTransaction().replace(R.id.detailsBasicActivity, detailsFragment).commit();
                ((BasicActivity) getActivity()).updateCurrentDetailsFragment(detailsFragment);
            }

        }
    }

    private class UpdateBackgroundTask extends TimerTask {
        @Override
        public void run() {
            // Timer tasks run on the timer's own thread, so the work is handed to mHandler, and
            // the Glide and BackgroundManager calls then run on the fragment's thread.
            mHandler.post(() -> updateBackground(mBackgroundUri));
        }
    }
}//END CLASS
