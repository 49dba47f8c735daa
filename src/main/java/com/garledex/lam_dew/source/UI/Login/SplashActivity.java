/*
 * Full-screen start screen that marks the app as running in non-mobile mode, shows the version
 * name and the current date and time, and starts UpdateChecker.checkForDialog. When launched with
 * a true SHOULD_FINISH extra, it finishes at once instead. The retry button shows the progress
 * bar, hides the reconnect panel and runs the update check again.
 */
package com.garledex.lam_dew.source.UI.Login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.UI.Principal.CprincipalFragment;
import com.garledex.lam_dew.source.checkUpdate.AppUtils;
import com.garledex.lam_dew.source.checkUpdate.UpdateChecker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SplashActivity extends Activity {
    public static String SHOULD_FINISH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Other screens read this flag; for example, LoginActivity's back handling picks this
        // splash over the mobile one when it is false.
        CprincipalFragment.IS_MOBILE = false;

        TextView tvNameVersion = findViewById(R.id.tvVersion);
        TextView tvDate = findViewById(R.id.tvDate);

        tvNameVersion.setText(getNameVersion());
        tvDate.setText(getDateNow());

        LinearLayout lyProgressBar = findViewById(R.id.lyProgressBar);
        Button btnReintentarConexion = findViewById(R.id.btnReintentarConexion);
        LinearLayout lyReconexion = findViewById(R.id.lyReconexion);

        btnReintentarConexion.setOnClickListener(v -> {
            lyProgressBar.setVisibility(View.VISIBLE);
            lyReconexion.setVisibility(View.GONE);
            UpdateChecker.checkForDialog(this);
        });

        if(getIntent().getBooleanExtra(SHOULD_FINISH, false)){
            finish();
        } else{
            UpdateChecker.checkForDialog(this);
        }
    }

    private String getNameVersion() {
        return  "LAM TV V" + AppUtils.getVersionName(this);
    }

    private String getDateNow(){
        Date ahora= Calendar.getInstance().getTime();
        // Year first, then a 12-hour clock with an AM/PM marker; the month name follows the
        // device's default locale.
        SimpleDateFormat fechaHora=new SimpleDateFormat("yyyy MMM dd hh:mm aaa");
        return fechaHora.format(ahora);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
