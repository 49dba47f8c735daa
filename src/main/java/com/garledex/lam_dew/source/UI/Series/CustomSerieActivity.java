/*
 * Shows the detail screen of one series: a title block filled from a Serie, a temporada headers
 * pane and a chapters pane, all over a background image. onCreate takes the Serie from the intent
 * or, failing that, fetches it by its key. initElements then fills the views, builds the temporada
 * map, commits both fragments and wires the favourites button. TemporadasFragment later reads that
 * map through getFragments and reports header clicks back through getCveSerie, getTitleSerie and
 * updateCurrentRowsFragment. The background is loaded once, a short delay after creation, by a
 * timer task that hands the Glide request to the main thread.
 */
package com.garledex.lam_dew.source.UI.Series;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.leanback.app.BackgroundManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.Models.Categorias.Categoria;
import com.garledex.lam_dew.source.Models.Series.Serie;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.Utils.UrlHelper;
import com.garledex.lam_dew.source.Utils.Utils;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomSerieActivity extends Activity {
    private static final int BACKGROUND_UPDATE_DELAY = 100;
    /**
     * Keys are temporada strings in the order the server lists them, each mapped to its own
     * CapitulosFragment. TemporadasFragment turns each key into one header, so this map must be
     * filled before that fragment's onActivityCreated runs.
     */
    private LinkedHashMap<String, CapitulosFragment> fragments = new LinkedHashMap<>();
    private TemporadasFragment temporadasFragment = new TemporadasFragment();
    /**
     * The chapters fragment placed in capitulos_container; it starts on the first temporada and is
     * swapped for a new one each time a header is clicked.
     */
    private CapitulosFragment capitulosFragment = new CapitulosFragment();
    private DisplayMetrics mMetrics;
    /**
     * Key of the shown series as text, taken either from the CveSerie extra or from the Serie's
     * cve.
     */
    private String cveSerie = "";
    /**
     * Holds the first object returned by the lookup by key; stays null when the Serie came in the
     * intent or the lookup failed.
     */
    public JSONObject jsonObject = null;
    private Serie serie = new Serie();
    private String mBackgroundUri;
    /**
     * Created on the main thread, so runnables posted here run there; the timer task uses it to
     * leave its own thread.
     */
    private final Handler mHandler = new Handler();
    private Timer mBackgroundTimer;
    private BackgroundManager mBackgroundManager = null;
    private Drawable mDefaultBackground;
    Button btnAddFavorites;
    private WeakReference<Activity> mActivityWeakReference;
    TextView tvTitleSerie, tvYearSerie, tvClasificationSerie, tvNumCapitulosSerie, tvGenerosSerie, tvSinopsisSerie;
    private Utils utils;

    /**
     * Returns an empty title rather than null when no series is loaded.
     */
    public String getTitleSerie() {
        if(serie != null){
            return serie.getTitulo();
        }
        return "";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_custom_serie);

        getWindow().setBackgroundDrawableResource( R.drawable.fondos_dentro_livetv );

        // A full Serie passed by the caller skips the network lookup below.
        serie = (Serie) getIntent().getSerializableExtra("Serie");

        if(serie == null ){
            try {

                // Only the key came in. It is parsed as a long, so a null or non-numeric value
                // throws and ends in the toast, leaving jsonObject null.
                cveSerie = (String) getIntent().getSerializableExtra("CveSerie");
                String url = UrlHelper.createURL("Series", "Por_Id", new Categoria(Long.parseLong(cveSerie), ""));
                // Only the first element of the returned array is used; an empty array throws here
                // and is reported the same way.
                jsonObject = new ExecuteTask().getJSONArray(url, getApplication()).getJSONObject(0);
            } catch (Exception e) {
                Utils.showToast(getApplication(), e.getMessage());
            }

            if (jsonObject != null){
                serie = Serie.cargarPorId(jsonObject);
            }
            if (serie == null) {
                // The lookup failed or gave no series: there is nothing to show.
                finish();
                return;
            }
        } else {
            // Keeps the key in text form for TemporadasFragment; for example, cve 42 gives "42".
            cveSerie = String.valueOf(serie.getCve());
        }

        // Views are looked up only after setContentView, and only once a Serie is known, since
        // setValuesElements reads it straight away.
        initElements();
        prepareBackgroundManager();
        startBackgroundTimer();
    }

    private void initElements(){
        tvTitleSerie = findViewById(R.id.tvTitleSerie);
        tvYearSerie = findViewById(R.id.tvYearSerie);
        tvClasificationSerie = findViewById(R.id.tvClasificationSerie);
        tvNumCapitulosSerie = findViewById(R.id.tvNumCapitulosSerie);
        tvGenerosSerie = findViewById(R.id.tvGenerosSerie);
        tvSinopsisSerie = findViewById(R.id.tvSinopsisSerie);
        btnAddFavorites = findViewById(R.id.btnAddFavorites);

        // loadFragments must finish before setupFragments commits TemporadasFragment, because that
        // fragment builds its headers from the map when its activity is created.
        setValuesElements();
        loadFragments();
        setupFragments();
        addListeners();
    }

    private void addListeners(){
        btnAddFavorites.setOnClickListener(v -> {
            utils = new Utils(CustomSerieActivity.this);
            // Each click builds a fresh Utils bound to this activity and stores the series' cve
            // and title as a favourite.
            utils.insertFav(serie.getCve(), "2", serie.getTitulo());
        });

        // Focus is shown only through the button's background: player_background_color while
        // focused, transparent otherwise.
        btnAddFavorites.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                btnAddFavorites.setBackgroundColor(getResources().getColor(R.color.player_background_color));
            }else {
                btnAddFavorites.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

        });
    }

    private void setValuesElements(){
        // For example, 12 chapters gives "Capitulos: 12".
        String numCapitulos = "Capitulos: " + serie.getNumCapitulos();
        tvTitleSerie.setText(serie.getTitulo());
        tvYearSerie.setText(serie.getAnio());
        tvClasificationSerie.setText(serie.getClasificacion());
        tvNumCapitulosSerie.setText(numCapitulos);
        // A list such as "Drama,Accion" is split into ["Drama", "Accion"] and passed to
        // Utils.cleanCategories; text without a comma is shown unchanged.
        tvGenerosSerie.setText((serie.getCategorias().contains(",")) ? Utils.cleanCategories(serie.getCategorias().split(",")) : serie.getCategorias());
        tvSinopsisSerie.setText(serie.getSinopsis());
    }

    public void loadFragments(){
        try {
            // Asks for the series' temporadas by appending its cve to URL_TEMP_SERIES; the
            // returned array is used directly below.
            JSONArray temporadas = new ExecuteTask().getJSONArray(Constantes.URL_TEMP_SERIES + serie.getCve(), getApplicationContext());
            capitulosFragment.setCveSerie(String.valueOf(serie.getCve()));
            // The initial chapters fragment opens on the first listed temporada. An empty array
            // throws here, before the map is replaced, so fragments stays the empty map it started
            // as and no headers appear.
            capitulosFragment.setTemporada(temporadas.getString(0));
            capitulosFragment.setTituloSerie(serie.getTitulo());
            // A fresh map for each call; LinkedHashMap keeps the array order, and a repeated
            // temporada string keeps only one entry.
            fragments = new LinkedHashMap<>();
            for (int i = 0; i < temporadas.length(); i++)
            {
                fragments.put(temporadas.getString(i), new CapitulosFragment());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareBackgroundManager() {
        try{
            // The weak reference is what updateBackground checks before starting a load.
            mActivityWeakReference = new WeakReference<Activity>(this);
            mBackgroundManager = BackgroundManager.getInstance(this);
            if (!mBackgroundManager.isAttached()) {
                mBackgroundManager.attach(getWindow());
            }
            // Used as Glide's error and fallback image; it is the same drawable set as the window
            // background in onCreate.
            mDefaultBackground = getResources().getDrawable(R.drawable.fondos_dentro_livetv, null);
            mMetrics = new DisplayMetrics();
            // The screen size read here sets the pixel size Glide decodes the background to.
            getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void startBackgroundTimer() {
        // Cancels any earlier timer so at most one background task is pending.
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        // One-shot: the task runs once after 100 ms and is not repeated.
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    // Loads the background image on the main thread once the timer fires
    private class UpdateBackgroundTask extends TimerTask {

        @Override
        public void run() {
            // The URI is read from the intent's mBackgroundUri extra, not from the mBackgroundUri
            // field. TimerTask.run executes on the timer's thread, so the work is posted to the
            // main thread through mHandler.
            mHandler.post(() -> updateBackground((String) getIntent().getSerializableExtra("mBackgroundUri")));
        }
    }

    private void updateBackground(String uri) {
        // A load starts only while the activity is still referenced.
        if(mActivityWeakReference.get() != null) {
            int width = mMetrics.widthPixels;
            int height = mMetrics.heightPixels;

            // centerCrop fills the screen-sized target; a failed load, or a null uri through
            // fallback, shows mDefaultBackground instead.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .error(mDefaultBackground);

            Glide.with(CustomSerieActivity.this)
                    .asBitmap()
                    .load(uri)
                    .fallback(mDefaultBackground)
                    .apply(options)
                    .into(new SimpleTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            // The decoded bitmap replaces the window background through
                            // BackgroundManager.
                            mBackgroundManager.setBitmap(bitmap);
                        }
                    });
        }

        // Ends the timer after its single task; the Glide request already started carries on by
        // itself.
        if (null != mBackgroundManager) {
            mBackgroundTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No background load is posted after the screen is gone.
        if (mBackgroundTimer != null) {
            mBackgroundTimer.cancel();
        }
    }

    /**
     * Both replaces go in one transaction, so the two panes are committed together under the tags
     * "temporadas" and "capitulos".
     */
    public void setupFragments() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.temporadas_container, temporadasFragment, "temporadas");
        fragmentTransaction.replace(R.id.capitulos_container, capitulosFragment, "capitulos");
        fragmentTransaction.commit();
    }

    public LinkedHashMap<String, CapitulosFragment> getFragments() {
        return fragments;
    }

    /**
     * Called by TemporadasFragment after it swaps in a new chapters fragment, so this field tracks
     * the one on screen.
     */
    public void updateCurrentRowsFragment(CapitulosFragment capitulosFragment){
        this.capitulosFragment = capitulosFragment;
    }

    public String getCveSerie(){
        return cveSerie;
    }
}
