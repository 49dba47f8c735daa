/*
 * Builds a leanback details page for the single movie read from the host activity's intent. The
 * page has one overview row with poster, description and action buttons, over a full-screen
 * background loaded from the movie's fondo URL. onActivityCreated reads the movie and looks up
 * stored user content for it. Finding a record turns on a reload action. It then creates the
 * presenter selector and adapter that every later setupDetailsOverviewRow call depends on.
 * onResume repeats the lookup and rebuilds the row so the actions match current stored data.
 * Action clicks either start ExoPlayerActivity or save the movie as a favorite.
 */
package com.garledex.lam_dew.source.UI.Movies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.ExoPlayer.ExoPlayerActivity;
import com.garledex.lam_dew.source.Models.DataUser.UserContent;
import com.garledex.lam_dew.source.Models.Movies.Movie;
import com.garledex.lam_dew.source.Presenter.DetailsDescriptionPresenter;
import com.garledex.lam_dew.source.UI.CustomView.CustomActivity;
import com.garledex.lam_dew.source.Utils.Utils;

public class DetailsMovieFragment extends DetailsFragment {

    private static final String TAG = "DetailsSupportFragment";
    /**
     * Action ids, matched against action.getId() in the click listener set up in
     * setupDetailsOverviewRowPresenter.
     */
    private static final int ACTION_WATCH_MOVIE = 1;
    private static final int ACTION_RELOAD_MOVIE = 2;
    private static final int ACTION_ADD_FAVORITES = 3;
    /**
     * Set by loadDataMovie when stored user content with a positive id exists for this movie; adds
     * the reload action in setupDetailsOverviewRow.
     */
    private boolean isReload = false;
    /**
     * Holds the one DetailsOverviewRow; its presenter is picked by row class through
     * mPresenterSelector.
     */
    private ArrayObjectAdapter mAdapter;
    private ClassPresenterSelector mPresenterSelector;
    private BackgroundManager mBackgroundManager;
    private DisplayMetrics mMetrics;
    private Drawable mDefaultBackground;

    private Movie mSelectedMovie;

    /**
     * Result of the lookup in loadDataMovie, forwarded unchanged to the player with every watch or
     * reload action.
     */
    private UserContent userContent;
    private Utils utils;

    /**
     * Order matters: the movie must be read before loadDataMovie uses it, prepareBackgroundManager
     * must fill mMetrics and mBackgroundManager before updateBackground runs, and
     * mPresenterSelector must exist before the presenter is registered.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate DetailsFragment");
        super.onActivityCreated(savedInstanceState);


        // Null when the intent has no serializable extra under the "Movie" key, which sends
        // control to the else branch.
        mSelectedMovie =
        (Movie) getActivity()
                .getIntent()
                .getSerializableExtra(DetailsMovieActivity.MOVIE);
        loadDataMovie();
        prepareBackgroundManager();

        if (mSelectedMovie != null) {
            mPresenterSelector = new ClassPresenterSelector();
            mAdapter = new ArrayObjectAdapter(mPresenterSelector);
            setupDetailsOverviewRow();
            setupDetailsOverviewRowPresenter();
            setAdapter(mAdapter);
            updateBackground(mSelectedMovie.getFondo());
            setOnItemViewClickedListener(new ItemViewClickedListener());
        } else {
            // Without a movie no adapter or listener is installed; the user is sent to
            // CustomActivity instead.
            Intent intent = new Intent(getActivity(), CustomActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Glide decodes the image as a bitmap cropped to fill the screen and hands it to the
     * BackgroundManager. If loading fails, the error drawable is shown instead of calling
     * onResourceReady.
     */
    private void updateBackground(String fondo) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .error(mDefaultBackground);
        Glide.with(this)
                .asBitmap()
                .load(fondo)
                .apply(options)
                .into(new SimpleTarget<Bitmap>(mMetrics.widthPixels, mMetrics.heightPixels) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        mBackgroundManager.setBitmap(resource);
                    }
                });
    }

    /**
     * Attaches the activity's shared BackgroundManager to its window and records the display size
     * used for background requests.
     */
    private void prepareBackgroundManager() {
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attach(getActivity().getWindow());
        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }


    /**
     * Clearing first makes repeated calls, as from onResume, replace the row instead of stacking a
     * second one. The poster loads asynchronously, so the row first appears without an image.
     * Buttons appear in this order: reload (only when isReload), watch, add to favorites. With a
     * stored record the user sees three buttons, otherwise two.
     */
    private void setupDetailsOverviewRow() {
        Log.d(TAG, "doInBackground: " + mSelectedMovie.toString());
        mAdapter.clear();
        final DetailsOverviewRow row = new DetailsOverviewRow(mSelectedMovie);

        Glide.with(this)
                .asBitmap()
                .load(mSelectedMovie.getPoster())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        row.setImageBitmap(getActivity(), resource);
                        // The entrance transition starts only once the poster bitmap is bound, so
                        // the page animates in with its image.
                        startEntranceTransition();
                    }
                });


        ArrayObjectAdapter actionAdapter = new ArrayObjectAdapter();


        if(isReload){
            actionAdapter.add(
                    new Action(
                            ACTION_RELOAD_MOVIE,
                            getResources().getString(R.string.reload_movie))
            );
        }

        actionAdapter.add(
                new Action(
                        ACTION_WATCH_MOVIE,
                        getResources().getString(R.string.watch_movie))
        );

        actionAdapter.add(
                new Action(
                        ACTION_ADD_FAVORITES,
                        getResources().getString(R.string.add_movie_favorites))
        );


        row.setActionsAdapter(actionAdapter);

        mAdapter.add(row);
    }

    /**
     * A transparent row background lets the BackgroundManager image show through. The
     * shared-element helper links the entrance to the view named "hero" in the launching activity.
     */
    private void setupDetailsOverviewRowPresenter() {
        // Set detail background and style.
        FullWidthDetailsOverviewRowPresenter detailsPresenter =
                new FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter());
        detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));


        FullWidthDetailsOverviewSharedElementHelper sharedElementHelper = new FullWidthDetailsOverviewSharedElementHelper();
        sharedElementHelper.setSharedElementEnterTransition(getActivity(), DetailsMovieActivity.SHARED_ELEMENT_NAME);

        detailsPresenter.setListener(sharedElementHelper);
        detailsPresenter.setParticipatingEntranceTransition(true);

        // One player intent is built for every click, carrying isSerie=false, the movie and the
        // user content. Watch and reload differ only in the IS_RELOAD flag.
        detailsPresenter.setOnActionClickedListener(action -> {
            Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
            intent.putExtra("isSerie", false);
            intent.putExtra(DetailsMovieActivity.MOVIE, mSelectedMovie);
            intent.putExtra(DetailsMovieActivity.USER_CONTENT, userContent);

            if(action.getId() == ACTION_WATCH_MOVIE){
                intent.putExtra(DetailsMovieActivity.IS_RELOAD, false);
                startActivity(intent);
            }else if(action.getId() == ACTION_RELOAD_MOVIE){
                intent.putExtra(DetailsMovieActivity.IS_RELOAD, true);
                startActivity(intent);
            }else if(action.getId() == ACTION_ADD_FAVORITES){
                // A favorite is stored through a fresh Utils instance using the movie's cve and
                // title; no screen is opened.
                utils  = new Utils(getActivity());
                utils.insertFav(
                        mSelectedMovie.getCve(),
                        "1",
                        mSelectedMovie.getTitulo()
                );
            }else{
                // Any other action id only shows a toast with the action's string form.
                Toast.makeText(getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
            }
        });
        // Registered after the row was added but before setAdapter is called in onActivityCreated,
        // so the row renders with this presenter.
        mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
    }

    /**
     * Queries stored user content by the movie's cve and the literal 1. A result whose id is above
     * 0 turns isReload on; a result with id 0 or less leaves the flag as it was.
     */
    private void loadDataMovie(){
        // Nothing to load when no movie was passed in
        if (mSelectedMovie == null) {
            return;
        }
        userContent = new UserContent(getActivity().getApplication()).cargarPorIdContenido(
                mSelectedMovie.getCve(),
                1
        );

        if(userContent.getId() > 0){
            isReload = true;
        }

    }

    /**
     * Runs after onActivityCreated and again after returning from the player, so a newly stored
     * record adds the reload action on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mSelectedMovie == null) {
            return;
        }
        loadDataMovie();
        setupDetailsOverviewRow();
        updateBackground(mSelectedMovie.getFondo());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles only Movie items. It opens another DetailsMovieActivity and animates the card's main
     * image into the "hero" shared element. The clicked view must be an ImageCardView for the cast
     * to work.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item instanceof Movie) {
                Log.d(TAG, "Item: " + item.toString());
                Intent intent = new Intent(getActivity(), DetailsMovieActivity.class);
                intent.putExtra(getResources().getString(R.string.movie), (Movie) item);

                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        ((ImageCardView) itemViewHolder.view).getMainImageView(),
                        DetailsMovieActivity.SHARED_ELEMENT_NAME
                ).toBundle();

                getActivity().startActivity(intent, bundle);
            }
        }
    }
}
