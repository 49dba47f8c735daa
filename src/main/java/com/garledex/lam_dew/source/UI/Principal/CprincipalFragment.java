/*
 * Home menu shown as a five-column leanback grid of top-level MenuItems from MenuItem.setupItems.
 * Items of type "XXX" appear only for users with the adults flag. Moving the selection schedules a
 * background change on a Timer 100 ms later. The timer task posts back through mHandler so Glide
 * loads the image and passes it to the BackgroundManager. Clicks are dispatched on the item's
 * activity type to other screens, a PIN dialog or logout, and only when Utils.confirmUserLocal
 * accepts the user. The public static flags IS_MOBILE and IS_UPDATE are shared with other classes;
 * CprincipalActivity reads IS_MOBILE.
 */
package com.garledex.lam_dew.source.UI.Principal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garledex.lam_dew.source.Mobile.SplashMobileActivity;
import com.garledex.lam_dew.source.Models.Menu.MenuItem;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.Presenter.PrincipalPresenter;
import com.garledex.lam_dew.source.UI.GlobalViews.TypeFilterActivity;
import com.garledex.lam_dew.source.UI.LiveTV.ProgramGuideActivity;
import com.garledex.lam_dew.source.UI.Login.SplashActivity;
import com.garledex.lam_dew.source.UI.SearchContent.SearchActivity;
import com.garledex.lam_dew.source.UI.Settings.SettingsAdultsActivity;
import com.garledex.lam_dew.source.UI.SportsTv.SportsTvActivity;
import com.garledex.lam_dew.source.Utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class CprincipalFragment extends VerticalGridSupportFragment {
    private static final String TAG = "CPrincipalFragment";
    private static final int NUM_COLUMNS = 5;
    /**
     * Static and shared: IS_UPDATE is passed to MenuItem.setupItems, and IS_MOBILE picks which
     * splash screen logout opens. Both default to false.
     */
    public static boolean IS_MOBILE, IS_UPDATE;
    /**
     * Checked in updateBackground so a background request is only made while the activity is still
     * reachable.
     */
    private WeakReference<FragmentActivity> mActivityWeakReference;
    /**
     * Latest selected background URL; the timer task reads it when it fires, not when it is
     * scheduled.
     */
    private String mBackgroundUri;
    private Timer mBackgroundTimer;
    private DisplayMetrics mMetrics;
    /**
     * Debounce delay in ms. Every selection cancels the pending timer, so only an item left
     * selected for 100 ms loads its background. Scrolling across three items 50 ms apart loads
     * only the third.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 100;

    private BackgroundManager mBackgroundManager = null;


    /**
     * Bound to the looper of the thread that builds the fragment. Timer tasks run on the timer's
     * own thread, so they post through this handler before touching Glide or the
     * BackgroundManager.
     */
    private final Handler mHandler = new Handler();

    public CprincipalFragment(){
        mBackgroundTimer = new Timer();
    }

    /**
     * The entrance transition is prepared only on a fresh start, not on restore. The grid
     * presenter set in setupEventListeners is in place before loadRows installs the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        if (savedInstanceState==null){
            prepareEntranceTransition();
        }
        prepareBackgroundManager();
        setupEventListeners();
        loadRows();
    }

    /**
     * Any exception is only printed, leaving later fields such as mMetrics unset; updateBackground
     * needs mMetrics.
     */
    private void prepareBackgroundManager() {

        try {
            mActivityWeakReference = new WeakReference<>(getActivity());
            mBackgroundManager =
                    BackgroundManager.getInstance(requireActivity());
            // The manager is shared per activity and is only attached when not already attached.
            if (!mBackgroundManager.isAttached()) {
                mBackgroundManager.attach(requireActivity().getWindow());
            }

            mMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so the old one is cancelled to drop its pending
     * task and a new one is created.
     */
    private void startBackgroundTimer() {
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    /**
     * Runs on the handler's thread. It loads the image at screen size with a 15 s timeout and full
     * disk caching. It then cancels the timer, whose single task has already run.
     */
    private void updateBackground(String uri) {
        int width = mMetrics.widthPixels;
        int height = mMetrics.heightPixels;
        if (mActivityWeakReference.get() != null) {
            RequestOptions options = new RequestOptions()
                    .timeout(15000)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.NORMAL);

            Glide.with(mActivityWeakReference.get())
                    .asBitmap()
                    .load(uri)
                    .apply(options)
                    .into(new SimpleTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            mBackgroundManager.setBitmap(resource);
                        }
                    });

        }
        mBackgroundTimer.cancel();
    }



    private void setupEventListeners() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        setGridPresenter(gridPresenter);
        // The entrance transition prepared in onCreate is started 500 ms later.
        new Handler().postDelayed(this::startEntranceTransition, 500);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    /**
     * Cancelling here stops a pending background task from firing after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != mBackgroundTimer){
            Log.d(TAG, "onDestroy: " + mBackgroundTimer.toString());
            mBackgroundTimer.cancel();
        }
    }




    /**
     * A new presenter and adapter replace the current ones on each call. Because it also runs in
     * onResume, a changed adults flag or menu is picked up on return.
     */
    private void loadRows() {
        PrincipalPresenter principalPresenter = new PrincipalPresenter(getActivity());
        setAdapter(getRowAdapter(principalPresenter));

    }

    /**
     * Only items with parent id 0 are added. Items of type "XXX" are added only when the user is
     * flagged for adults. An "XXX" item with parent 0 is skipped for a non-adult user, and any
     * item with a nonzero parent is always skipped. If setupItems throws JSONException, the grid
     * gets an empty adapter.
     */
    private ArrayObjectAdapter getRowAdapter(PrincipalPresenter principalPresenter) {

        ArrayObjectAdapter arrayObjectAdapter = new ArrayObjectAdapter(principalPresenter);

        try{
            List<MenuItem> items = MenuItem.setupItems(getActivity(), IS_UPDATE);
            for (MenuItem menuItem: items) {
                if (!(menuItem.getTypeContent().equals("XXX"))){
                    if(menuItem.getIdParent() == 0){
                        arrayObjectAdapter.add(menuItem);
                    }
                }else{
                    boolean isAdultos = User.getInstance(getContext()).isAdultos();
                    if(isAdultos){
                        if(menuItem.getIdParent() == 0){
                            arrayObjectAdapter.add(menuItem);
                        }
                    }
                }
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return arrayObjectAdapter;
    }

    /**
     * Opens the program guide with TypeContent set to "LIVE_TV".
     */
    private void gotoProgramGuide(){
        Intent intent = new Intent(getActivity(), ProgramGuideActivity.class);
        intent.putExtra(
                "TypeContent",
                "LIVE_TV"
        );
        startActivity(intent);

    }

    /**
     * On a matching PIN the filter screen opens with the menu item's id as TypeContent, as the
     * FILTER case does. Otherwise the dialog is dismissed and an error message is shown.
     */
    private void validatePIN(DialogInterface dialog, String PIN, long id){
        Utils utils = new Utils(getActivity());
        if(utils.validatePin(PIN)){
            Intent intent = new Intent(getActivity(), TypeFilterActivity.class);
            intent.putExtra(
                    "TypeContent",
                    id
            );
            startActivity(intent);
        }else{
            dialog.dismiss();
            utils.showMessage(Utils.MESSAGE_ERROR);

        }
    }

    /**
     * The PIN field takes digits only, masked, and keeps at most 4 characters, so typing 12345
     * leaves 1234. The positive button passes the typed text and the menu id to validatePIN.
     */
    private void showAlertAdults(long id){

        EditText etPin = new EditText(getActivity());
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(4);
        etPin.setFilters(filterArray);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Alerta de seguridad");
        alertDialog.setMessage("Insertar pin");
        alertDialog.setView(etPin);

        alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                "Entrar",
                (dialog, which) -> validatePIN(dialog, String.valueOf(etPin.getText()), id)
        );

        alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                "Cancelar",
                (dialog, which) -> dialog.dismiss()
        );

        alertDialog.show();


    }

    @Override
    public void onResume() {
        // Rows are rebuilt before super.onResume runs.
        loadRows();
        super.onResume();
    }

    /**
     * Same logout path as CprincipalActivity.onFinishClick: it ends the session, then opens the
     * mobile or TV splash with CLEAR_TOP and SHOULD_FINISH.
     */
    private void onFinishClick() {
        User.closeSession(requireActivity());
        Intent intent;
        if (IS_MOBILE) {
            intent = new Intent(getActivity(), SplashMobileActivity.class);
        } else {
            intent = new Intent(getActivity(), SplashActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SplashMobileActivity.SHOULD_FINISH, true);
        startActivity(intent);
    }


    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Every item in the adapter is a MenuItem; item is null when the grid's selection is
            // cleared. No item, or one without a background URL, leaves the current background.
            MenuItem menuItem = (MenuItem) item;
            if (menuItem != null && menuItem.getUrl_background() != null) {
                mBackgroundUri = menuItem.getUrl_background();
                // Restarting the timer here is what debounces rapid selection changes.
                startBackgroundTimer();
            }



        }
    }

    /**
     * Every action requires Utils.confirmUserLocal to accept the current user; otherwise only an
     * error toast is shown. An empty or unlisted activity type does nothing.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener{
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if(Utils.confirmUserLocal(User.getInstance(getActivity()))){
                MenuItem menuItem = (MenuItem) item;
                if(!menuItem.getTypeActivity().equals("")){
                    switch (menuItem.getTypeActivity()){

                        case "FILTER":
                            Intent intentFilter = new Intent(getActivity(), TypeFilterActivity.class);
                            // FILTER passes the item's numeric id, while SPORTS below passes the
                            // content type string and the background URL.
                            intentFilter.putExtra("TypeContent", menuItem.getId());
                            startActivity(intentFilter);
                            break;
                        case "PROGRAMGUIDE":
                            gotoProgramGuide();
                            break;
                        case "SPORTS":
                            Intent intentSports = new Intent(getActivity(), SportsTvActivity.class);
                            intentSports.putExtra("TypeContent", menuItem.getTypeContent());
                            intentSports.putExtra("background", menuItem.getUrl_background());
                            startActivity(intentSports);
                            break;
                        case "ADULTS":
                            showAlertAdults(menuItem.getId());
                            break;
                        case "SEARCH":
                            Intent intentSearch = new Intent(getActivity(), SearchActivity.class);
                            startActivity(intentSearch);
                            break;
                        case "SETTINGS":
                            Intent intentSettings = new Intent(getActivity(), SettingsAdultsActivity.class);
                            startActivity(intentSettings);
                            break;
                        case "EXIT":
                            onFinishClick();
                            break;
                    }
                }
            }else{
                Utils.showToast(getActivity(), Utils.MESSAGE_ERROR);
            }
        }
    }

    /**
     * Runs on the Timer thread and reads mBackgroundUri only when it fires. The load itself is
     * posted to mHandler.
     */
    private class UpdateBackgroundTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(() -> updateBackground(mBackgroundUri));
        }
    }
}
