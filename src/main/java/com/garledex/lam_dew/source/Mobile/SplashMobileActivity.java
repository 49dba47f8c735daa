/*
 * Shows a full-screen splash with the app version and the current date and time, then starts the
 * update check through UpdateChecker.checkForDialog. If the launch intent asks it to finish, it
 * closes instead. A retry button hides the reconnect panel, shows the progress bar and runs the
 * same check again.
 */
package com.garledex.lam_dew.source.Mobile;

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

public class SplashMobileActivity extends Activity {
    public static String SHOULD_FINISH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_mobile);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This static flag is shared with CprincipalFragment and is set here before the update
        // check starts.
        CprincipalFragment.IS_MOBILE = true;

        TextView tvVersion = findViewById(R.id.tvVersion);
        TextView tvDate = findViewById(R.id.tvDate);
        tvVersion.setText(getNameVersion());
        tvDate.setText(getDateNow());
        LinearLayout lyProgressBar = findViewById(R.id.lyProgressBar);
        Button btnReintentarConexion = findViewById(R.id.btnReintentarConexion);
        LinearLayout lyReconexion = findViewById(R.id.lyReconexion);
        // The retry button restores the progress view and reruns the same update check that
        // onCreate starts.
        btnReintentarConexion.setOnClickListener(v -> {
            lyProgressBar.setVisibility(View.VISIBLE);
            lyReconexion.setVisibility(View.GONE);
            UpdateChecker.checkForDialog(SplashMobileActivity.this);
        });
        // SHOULD_FINISH is the extra's key; a launch with that extra set to true closes this
        // activity at once and skips the update check.
        boolean shouldFinish = getIntent().getBooleanExtra(SHOULD_FINISH, false);
        if (shouldFinish)
            finish();
        else
            UpdateChecker.checkForDialog(SplashMobileActivity.this);

    }

    private String getNameVersion() {
        return "LAM TV V" + AppUtils.getVersionName(SplashMobileActivity.this);
    }

    private String getDateNow() {
        Date currentTime = Calendar.getInstance().getTime();
        // The pattern gives the year, the abbreviated month name in the default locale, the day,
        // and a 12-hour time with an AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd hh:mm aaa");
        return sdf.format(currentTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
