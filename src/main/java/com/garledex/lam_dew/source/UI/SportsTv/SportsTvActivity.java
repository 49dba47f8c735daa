package com.garledex.lam_dew.source.UI.SportsTv;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.BackgroundManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.ExoPlayer.ExoFragment;
import com.garledex.lam_dew.source.Models.Configuraciones.AppParams;
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones;
import com.garledex.lam_dew.source.Utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SportsTvActivity extends FragmentActivity {
    private final String TAG="SportsTvActivity";
    private CategoryChannelSportsFragment categoryChannelsFragment=new CategoryChannelSportsFragment();
    private ListEventsFragment listEventsFragment=new ListEventsFragment();
    public ExoFragment exoFragment;
    private TextView tvCanalesFijos;
    private boolean showDetailsBottom;

    private ImageButton prev_button,next_button,btnCloseFullScreen;

    public boolean isVLC() {
        return isVLC;
    }

    public void setVLC(boolean VLC) {
        isVLC = VLC;
    }

    private boolean isVLC;
    private int currentPosition;
    private int intentos;
    public int getIntentos() {
        return intentos;
    }
    public void setIntentos(int intentos) {
        this.intentos = intentos;
    }
    public int getCurrentPosition() {
        return currentPosition;
    }
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }


    private Timer mBackgroundTimer = new Timer();
    private String mBackgroundUri;
    private WeakReference<FragmentActivity> mActivityWeakReference;
    private static final int BACKGROUND_UPDATE_DELAY = 100;
    private final Handler mHandler = new Handler();
    private DisplayMetrics mMetrics;

    private BackgroundManager mBackgroundManager = null;
    private LinearLayout linearLayoutDataInfo;
    private ConstraintLayout framePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentViewSports(), because Android rejects window features
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        /**
         * Define si se carga el layout de celular
         */
        setContentViewSports();
        /**
         * Definir el background manager para las imagenes
         */
        prepareBackgroundManager();
        /**
         * Recibe como parametro el el background de las categorias
         */
        getIntentParams();
        // Must follow getIntentParams(), because the scheduled task reads mBackgroundUri. It also
        // relies on prepareBackgroundManager() having set mMetrics and mBackgroundManager.
        startBackgroundTimer();
        // getIntentParams() has already passed the category type to categoryChannelsFragment, so the
        // fragment has it before it is attached here.
        setupFragments();
        loadCanalesFijosEvent();
        initPlayer();
        // This reads isVLC. Nothing in onCreate sets it, so it keeps its current value (false
        // unless setVLC was called first).
        setStyleInfo();
    }
    /**
     * Este metodo indica cual layout se cargara de acuerdo a si es celular o no
     */
    private void setContentViewSports()
    {
        if(Configuraciones.getIsMobile(this))
        {
            setContentView(R.layout.activity_sports_tv_mobile);
            // This must follow setContentView, since it looks up the mobile-only buttons in the
            // layout just inflated.
            initMobileComponents();
        }
        else
        {
            setContentView(R.layout.activity_sports_tv);
        }
    }

    private void getIntentParams() {
        String categoriaEventos = (String) this.getIntent().getSerializableExtra("TypeContent");
        categoryChannelsFragment.setTypeCat(categoriaEventos);
        mBackgroundUri=(String) this.getIntent().getSerializableExtra("background");
    }

    private void loadFlagVLC()
    {
        setVLC(AppParams.getFlagVLC(this));
    }

    private void initMobileComponents(){
        prev_button = findViewById(R.id.btn_prev);
        next_button = findViewById(R.id.btn_next);
        btnCloseFullScreen = findViewById(R.id.btnCloseFullScreen);
        prev_button.setOnClickListener(view -> {
            listEventsFragment.eventUp();
        });
        next_button.setOnClickListener(view -> {
            listEventsFragment.eventDown();
        });
        btnCloseFullScreen.setOnClickListener(v -> minimize());
    }

    private void initPlayer()
    {
        exoFragment = new ExoFragment(this);
        setupExoFragment();
    }

    private void setStyleInfo(){
        linearLayoutDataInfo = findViewById(R.id.lytLayout);
        ConstraintLayout.LayoutParams lytParams = (ConstraintLayout.LayoutParams) linearLayoutDataInfo.getLayoutParams();
        if(!isVLC){
            lytParams.rightToLeft=R.id.player_epg;
            setStyleExoPlayer();
        }else{
            lytParams.rightToLeft=R.id.framePlayer;
            setStyleVLCPlayer();
        }
        linearLayoutDataInfo.setLayoutParams(lytParams);
    }

    private void setStyleExoPlayer(){
        SimpleExoPlayerView playerView = findViewById(R.id.player_epg);
        ConstraintLayout.LayoutParams playerParams = (ConstraintLayout.LayoutParams )playerView.getLayoutParams();
        playerParams.bottomToBottom=R.id.top_detail;
        playerParams.bottomMargin = Utils.dpToPx(0,this);
        playerParams.leftMargin=Utils.dpToPx(0,this);
        playerParams.rightMargin=Utils.dpToPx(0,this);
        playerParams.topMargin=Utils.dpToPx(0,this);
        playerView.setLayoutParams(playerParams);
    }

    private void setStyleVLCPlayer(){
        framePlayer = findViewById(R.id.framePlayer);
        ConstraintLayout.LayoutParams framePlayerParams = (ConstraintLayout.LayoutParams ) framePlayer.getLayoutParams();
        framePlayerParams.bottomToBottom=R.id.top_detail;
        framePlayerParams.bottomMargin = Utils.dpToPx(0,this);
        framePlayerParams.leftMargin=Utils.dpToPx(0,this);
        framePlayerParams.rightMargin=Utils.dpToPx(0,this);
        framePlayerParams.topMargin=Utils.dpToPx(0,this);
        framePlayer.setLayoutParams(framePlayerParams);
    }

    private void loadCanalesFijosEvent()
    {
        tvCanalesFijos = findViewById(R.id.tvTodosSports);
        tvCanalesFijos.setOnClickListener(view -> {
            ListEventsFragment listEventsFragment= new ListEventsFragment();
            listEventsFragment.updateCurrentChannel();
            updateCurrentEventFragment(listEventsFragment);
        });
    }

    /**
     * The fragment commits from onCreate have run by the time onStart finishes, so the player view
     * should exist here but not earlier.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(Configuraciones.getIsMobile(this))
        {
            setTouchEventExoPlayer();
        }
    }
    /**
     * Configura los touch de la lista de canales
     */
    private void setTouchEventExoPlayer()
    {
        exoFragment.getPlayerView().setOnTouchListener((v, event) -> {
            if (exoFragment.getPlayer() != null && !exoFragment.isFullscreen()) {
                // disabling all the descriptions
                listEventsFragment.enableAll(false);
                setFullScreen();
            }else if (exoFragment.isFullscreen()) {

                // When already fullscreen, each touch shows or hides the bottom details,
                // alternating on every tap.
                showDetailsBottom = !showDetailsBottom;
                listEventsFragment.updateCurrentChannel();
                listEventsFragment.controlElementsDetailsBottom(showDetailsBottom);

            }
            // Returning false leaves the touch unconsumed, so the player view still gets its own
            // handling.
            return false;
        });
    }
    /**
     * Prepara el background Manager de la aplicación
     */
    private void prepareBackgroundManager() {

        try{
            mActivityWeakReference=new WeakReference<FragmentActivity>(this);
            mBackgroundManager = BackgroundManager.getInstance(this);
            // BackgroundManager allows only one attach per activity, so it is skipped when this
            // activity's instance is already attached.
            if (!mBackgroundManager.isAttached()) {
                mBackgroundManager.attach(getWindow());
            }

            mMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Timer que inicia el temporizador del background Manager
     */
    private void startBackgroundTimer() {
        // The field already holds a Timer from its initializer. It is cancelled here so only one
        // background timer exists at a time.
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }
    /**
     * Task del backgroundManager que actualiza el background con la imagen recibida
     */
    private class UpdateBackgroundTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask runs on the timer's own thread. Glide and BackgroundManager are driven
            // from the main thread, so the work is posted to the main handler.
            mHandler.post(() -> {
                updateBackground(mBackgroundUri);
            });
        }
    }
    /**
     * Carga la imagen desde la url o archivo y lo coloca en el background Manager
     * @param uri
     */
    private void updateBackground(String uri) {
        // The bitmap is decoded at the full screen size taken from mMetrics. This throws if
        // prepareBackgroundManager failed before setting mMetrics.
        int width = mMetrics.widthPixels;
        int height = mMetrics.heightPixels;
        if(mActivityWeakReference.get()!=null){
            Glide.with(mActivityWeakReference.get())
                    .asBitmap()
                    .load(uri)
                    .into(new SimpleTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            mBackgroundManager.setBitmap(resource);
                        }
                    });
        }


        // The background loads once per startBackgroundTimer() call, so the timer is stopped after
        // its single run.
        mBackgroundTimer.cancel();
    }

    /**
     * Permite cargar los layout al fragmento de Categorias para listas de canales
     */
    private void setupFragments(){
        // Defina un FragmentTransaction para incluir fragmentos
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Colocar los fragmentos de categorias y eventos en sus contenedores
        transaction.replace(R.id.listViewCatsSports, categoryChannelsFragment, "CategoryChannelsFragment")
                .replace(R.id.list_channels_sports,listEventsFragment,"ListEventsFragment");


        // Hacer un commit para aplicar los cambios
        transaction.commit();
    }

    private void setupExoFragment()
    {
        // Defina un FragmentTransaction para incluir fragmentos
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Colocar el reproductor en su contenedor
        transaction.replace(R.id.player_epg,exoFragment);
        // Hacer un commit para aplicar los cambios
        transaction.commit();
    }

    /**
     * Permite cambiar la lista de canales al seleccionar un grupo de canales diferentes
     */
    public void updateCurrentEventFragment(ListEventsFragment eventsFragment,int currentPosition) {
        // Defina un FragmentTransaction para incluir fragmentos
        setIntentos(0);
        // This is the position backPressedExoplayer() restores in categoryChannelsFragment on the
        // first back press.
        setCurrentPosition(currentPosition);
        listEventsFragment=eventsFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.list_channels_sports, listEventsFragment,"ListEventsFragment");
        // Hacer un commit para aplicar los cambios
        transaction.commit();
    }

    public void updateCurrentEventFragment(ListEventsFragment eventsFragment) {
        // Defina un FragmentTransaction para incluir fragmentos
        setIntentos(0);
        listEventsFragment=eventsFragment;
        // Marks this list as the fixed channels list, reached from tvCanalesFijos.
        listEventsFragment.setFijos(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.list_channels_sports, listEventsFragment,"ListEventsFragment");
        // Hacer un commit para aplicar los cambios
        transaction.commit();
    }



    public ListEventsFragment getListEventsFragment() {
        return listEventsFragment;
    }



    @Override
    public void onBackPressed() {
        backPressedEvent();
    }
    /**
     * Permite definir acciones cuando se presiona el boton back del control o SO del dispositivo
     */
    public void backPressedEvent()
    {
        backPressedExoplayer();
    }

    /**
     * Outside fullscreen, back needs two presses. The first restores the category position and
     * counts one attempt. The second closes the activity.
     */
    private void backPressedExoplayer(){
        if(exoFragment.isFullscreen()) {
           minimize();
        }else {

            if(getIntentos()<1) {
                categoryChannelsFragment.setPosition(getCurrentPosition());
                setIntentos(getIntentos()+1);
            }else{
                finish();
            }
        }
    }

    /**
     * The order is: shrink the player first, then hide the bottom details, re-enable the list
     * items and restore the list position.
     */
    public void minimize() {

        minimizeExoPlayer();
        listEventsFragment.controlElementsDetailsBottom(false);
        listEventsFragment.enableAll(true);
        listEventsFragment.setPosition();
    }
    private void minimizeExoPlayer(){
        exoFragment.minimize();
    }

    public void setFullScreen()
    {
        exoFragment.setFullScreen();
    }

    public void playChannel(String channelUrl)
    {
        exoFragment.setUrl(channelUrl);
        exoFragment.initializePlayer();
    }
    /**
     * The same as playChannel, but it then switches the player to fullscreen after initializing
     * it.
     */
    public void playChannelAndFullScreen(String channelUrl){
        exoFragment.setUrl(channelUrl);
        exoFragment.initializePlayer();
        setFullScreen();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasePlayer() is called on pause, stop and destroy alike. The player is released
        // whenever the activity leaves the foreground, and playChannel() must initialize it again.
        exoFragment.releasePlayer();
    }
    @Override
    protected void onStop() {
        super.onStop();
        /*
            executes when the application goes to the background screen
         */
        exoFragment.releasePlayer();
    }

    /**
     * Permite controlar los botones del control remoto cuando se encuentra reproduciendo un tvChannel
     * o cuando se encuentra en la lista de canales
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is forwarded to the current event list. The super result is still returned, so
        // default handling, such as back, continues.
        listEventsFragment.onKeyEvent(keyCode);
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onPause() {
        super.onPause();
        exoFragment.releasePlayer();
    }



}
