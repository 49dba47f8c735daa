/*
 * Shows the children of one menu node as an eight-column grid of cards and opens the screen each
 * chosen card points to. The parent node id comes from the hosting activity's "TypeContent" long
 * extra. onCreate builds the grid from MenuItem.loadForParent for that id, and a click checks the
 * local user before dispatching on the item's activity type. In onResume the parent's background
 * image URI is looked up and a one-shot Timer fires after 100 ms. Its task hops to the fragment's
 * Handler, where Glide loads the image at screen size into the leanback BackgroundManager.
 */
package com.garledex.lam_dew.source.UI.GlobalViews;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garledex.lam_dew.source.Models.Menu.MenuItem;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.Presenter.PrincipalPresenter;
import com.garledex.lam_dew.source.UI.BasicView.BasicActivity;
import com.garledex.lam_dew.source.UI.CustomView.CustomActivity;
import com.garledex.lam_dew.source.UI.LiveTV.ProgramGuideActivity;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.Utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class TypeFilterFragment extends VerticalGridSupportFragment {

    private static final String TAG = "TypeFilterFragment";

    private static final int NUM_COLUMNS = 8;
    private static final int BACKGROUND_UPDATE_DELAY = 100;

    private long idParent;
    private Timer mBackgroundTimer;
    /**
     * Created with the fragment, so posted work runs on the creating thread's looper; the timer
     * task uses it to leave the Timer thread before touching Glide and the BackgroundManager.
     */
    private final Handler mHandler = new Handler();
    private BackgroundManager mBackgroundManager = null;
    private DisplayMetrics mMetrics;
    /**
     * Held weakly so the fragment does not keep the activity alive; the Glide load is skipped once
     * the reference is cleared.
     */
    private  WeakReference<FragmentActivity> mActivityWeakReference;

    private String mBackgroundUri;

    /**
     * A timer exists from construction, so onDestroy and startBackgroundTimer can cancel it even
     * if no background load was ever scheduled.
     */
    public TypeFilterFragment() {
        mBackgroundTimer = new Timer();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // If the extra is missing, the value is 0, and 0 is then used as the parent id for both
        // the grid and the background lookup.
        idParent = Objects.requireNonNull(getActivity()).getIntent().getLongExtra("TypeContent", 0);

        // The entrance transition is prepared only on a fresh start, not on restore; setupElements
        // starts it 500 ms later.
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }
        prepareBackgroundManager();
        setupElements();
        setupEventListeners();
        loadFilters(idParent);
    }

    /**
     * Cancels any earlier timer before scheduling a new one, so repeated onResume calls leave only
     * the newest timer able to fire.
     */
    private void startBackgroundTimer() {
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    private void prepareBackgroundManager() {
        // Errors are printed and swallowed, so fragment creation goes on even when the background
        // manager cannot be set up.
        try {
            mActivityWeakReference = new WeakReference<>(getActivity());
            mBackgroundManager = BackgroundManager.getInstance(Objects.requireNonNull(getActivity()));
            // Attaching an already attached BackgroundManager throws, and the manager is shared
            // per activity, so it is attached only when not yet bound to a window.
            if(!mBackgroundManager.isAttached()) {
                mBackgroundManager.attach(getActivity().getWindow());
            }
            mMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the image as a bitmap sized to the display, for example 1920 by 1080 pixels, and
     * gives it to the BackgroundManager when ready. The timer is then cancelled; since each timer
     * carries a single one-shot task, this ends its thread.
     */
    private void updateBackground(String uri) {
        int width = mMetrics.widthPixels;
        int height = mMetrics.heightPixels;
        if (mActivityWeakReference.get() != null) {
            Glide.with(mActivityWeakReference.get()).asBitmap()
                    .load(uri)
                    .into(new SimpleTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            mBackgroundManager.setBitmap(resource);
                        }
                    });
        }
        mBackgroundTimer.cancel();
    }

    private void setupElements() {
        VerticalGridPresenter presenter = new VerticalGridPresenter();
        presenter.setNumberOfColumns(NUM_COLUMNS);
        setGridPresenter(presenter);
        new Handler().postDelayed(this::startEntranceTransition, 500);
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundTimer != null) {
            Log.d(TAG, "onDestroy: " + mBackgroundTimer.toString());
            mBackgroundTimer.cancel();
        }
    }
    /**
     * Each call sets a freshly built adapter holding one card per child item, drawn by
     * PrincipalPresenter.
     */
    private void loadFilters(long idParent) {
        PrincipalPresenter cardPresenter = new PrincipalPresenter(getActivity());
        ArrayObjectAdapter filtersAdapter = getRowAdapter(cardPresenter, idParent);
        setAdapter(filtersAdapter);
    }

    private ArrayObjectAdapter getRowAdapter(PrincipalPresenter presenter, long idParent) {
        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(presenter);
        for(MenuItem nodeChild : MenuItem.loadForParent(getActivity(), idParent)) {
            rowsAdapter.add(nodeChild);
        }
        return rowsAdapter;
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Items open only for a confirmed local user; otherwise an error toast is shown and
            // nothing starts. The cast holds because getRowAdapter fills the adapter only with
            // MenuItem objects.
            if(Utils.confirmUserLocal(User.getInstance(getActivity()))) {
                MenuItem typeData = (MenuItem) item;
                openActivityForType(typeData);
            } else {
                Utils.showToast(getActivity(), Utils.MESSAGE_ERROR);
            }
        }
    }

    /**
     * Each map entry becomes a String extra under the same key on the intent.
     */
    private void startActivityWithExtras(Class<?> cls, Map<String, String> params) {
        Intent intent = new Intent(getActivity(), cls);
        for(Map.Entry<String, String> param : params.entrySet()) {
            intent.putExtra(param.getKey(), param.getValue());
        }
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // The background URI is looked up again on every resume, then loaded after the timer
        // delay.
        mBackgroundUri =  MenuItem.getBackgroundParent(idParent, getActivity());
        startBackgroundTimer();
        super.onResume();
    }

    private void openActivityForType(MenuItem typeData) {

        // Maps the type string to a screen code: BASIC 0, CUSTOM 1, PROGRAMGUIDE 2, FILTER 3. Any
        // other value leaves -1, and the click then does nothing.
        int screen = -1;

        if(typeData.getTypeActivity().equals("PROGRAMGUIDE")){
            screen = 2;
        } else {
            switch (typeData.getTypeActivity()) {
                case "BASIC":
                    screen = 0;
                    break;
                case "CUSTOM":
                    screen = 1;
                    break;
                case "FILTER":
                    screen = 3;
                    break;
                default:
                    break;
            }
        }
        switch (screen) {
            case 0:
                startActivityWithExtras(BasicActivity.class, buildParamsActivity(typeData));
                break;
            case 1:
                startActivityWithExtras(CustomActivity.class, buildParamsActivity(typeData));
                break;
            case 2:
                startActivityWithExtras(ProgramGuideActivity.class, buildParamsActivity(typeData));
                break;
            case 3:
                // A FILTER item opens another instance of this grid with the item's id under
                // "TypeContent", the key onCreate reads as the parent, so nested menus are walked
                // one level per activity.
                Intent intent = new Intent(getActivity(), TypeFilterActivity.class);
                intent.putExtra("TypeContent", typeData.getId());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * TypeContent is always put; TypeFilter and Category only when non-null. Category is the
     * item's url_category prefixed with Constantes.GARLEDEX_API_DEV.
     */
    private Map<String, String> buildParamsActivity(MenuItem data) {
        Map<String, String> params = new HashMap<>();
        params.put("TypeContent", data.getTypeContent());
        if(data.getTypeFilter() != null){
            params.put("TypeFilter", data.getTypeFilter());
        }
        if(data.getUrl_category() != null){
            params.put("Category", Constantes.GARLEDEX_API_DEV + data.getUrl_category());
        }

        return params;
    }

    /**
     * Runs on the Timer's own thread, so it only posts the update to mHandler; mBackgroundUri is
     * read when the posted work runs.
     */
    private class UpdateBackgroundTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(() -> updateBackground(mBackgroundUri));
        }
    }


}
