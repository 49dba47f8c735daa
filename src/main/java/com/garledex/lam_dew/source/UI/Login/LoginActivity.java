/*
 * Full-screen login screen that sends the typed user name and password to User.login from three
 * triggers: the login card, the retry button of the reconnect panel, and Enter pressed in the
 * password field. A fixed background image from the server is loaded through a one-shot Timer, the
 * Handler and Glide into the leanback BackgroundManager, and the app's version name is shown. Back
 * returns to the splash screen chosen by CprincipalFragment.IS_MOBILE.
 */
package com.garledex.lam_dew.source.UI.Login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.leanback.app.BackgroundManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Mobile.SplashMobileActivity;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.Principal.CprincipalFragment;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.checkUpdate.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity {
    private EditText etUser;
    private EditText etPassword;
    private TextView tvVersionName;
    private Timer mBackgroundTimer;
    /**
     * Bound to the creating thread's looper; the timer task posts here so Glide and the
     * BackgroundManager are not called from the Timer thread.
     */
    private final Handler mHandler = new Handler();
    private BackgroundManager mBackgroundManager = null;
    private DisplayMetrics mMetrics;
    private WeakReference<Activity> mActivityWeakReference;

    private String mBackgroundUri;
    private static final int BACKGROUND_UPDATE_DELAY = 100;

    public LoginActivity() {
        // A timer exists from construction, so startBackgroundTimer always has one to cancel
        // before scheduling a new one.
        mBackgroundTimer = new Timer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        etUser = findViewById(R.id.editTextUser);
        etPassword = findViewById(R.id.editTextPassword);
        tvVersionName = findViewById(R.id.tvVersionLogin);
        CardView btnLogin = findViewById(R.id.btnLogin);

        prepareBackgroundManager();

        btnLogin.setOnClickListener(v -> {
            User.login(etUser.getText().toString(), etPassword.getText().toString(), this);
        });

        // Retry after a connection error hides the reconnect panel and sends the login again.
        findViewById(R.id.btnReintentarConexion).setOnClickListener(v -> {
            findViewById(R.id.lyReconexion).setVisibility(android.view.View.GONE);
            User.login(etUser.getText().toString(), etPassword.getText().toString(), this);
        });

        // The image URL is built from Constantes.SERVER with port 83 and a fixed path.
        // startBackgroundTimer loads it after BACKGROUND_UPDATE_DELAY, which is 100 ms.
        mBackgroundUri = "http://" + Constantes.SERVER + ":83/resources/login/fondo_login.png";
        startBackgroundTimer();
        setVersionName();

        etPassword.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down event of Enter triggers login, so one press sends one request;
            // every other key returns false and reaches the field as usual.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                User.login(etUser.getText().toString(), etPassword.getText().toString(), this);
                return true;
            }
            return false;
        });
    }

    private void prepareBackgroundManager() {
        // Errors are printed and swallowed, so the login form still works when the background
        // cannot be set up.
        try {
            mActivityWeakReference = new WeakReference<>(this);
            mBackgroundManager = BackgroundManager.getInstance(this);
            // Attaching an already attached BackgroundManager throws, so it is attached only when
            // not yet bound to this window.
            if(!mBackgroundManager.isAttached()) {
                mBackgroundManager.attach(getWindow());
            }
            mMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startBackgroundTimer() {
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    /**
     * Loads the image as a bitmap at the display's pixel size and sets it as the window background
     * once ready. The load is skipped if the activity reference is cleared. Cancelling the
     * one-shot timer afterward ends its thread.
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

    private void setVersionName(){
        tvVersionName.setText("LAM TV V" + AppUtils.getVersionName(this));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does not simply finish this screen. Instead,
        // the splash for the current platform is started with FLAG_ACTIVITY_CLEAR_TOP, which
        // closes activities above an existing splash instance in the task. The intent carries a
        // true flag under SplashMobileActivity.SHOULD_FINISH.
        Intent intentSplash;
        if(CprincipalFragment.IS_MOBILE) {
            intentSplash = new Intent(this, SplashMobileActivity.class);
        } else {
            intentSplash = new Intent(this, SplashActivity.class);
        }
        intentSplash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentSplash.putExtra(SplashMobileActivity.SHOULD_FINISH, true);
        startActivity(intentSplash);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the Timer thread and only posts the update to mHandler; mBackgroundUri is read when
     * the posted work runs.
     */
    private class  UpdateBackgroundTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(() -> updateBackground(mBackgroundUri));
        }
    }
}
