/*
 * Full-screen home activity. On creation it loads the auth token into the shared User instance and
 * loads the user agent. It then fills a header with the user name, app version and subscription
 * end date, coloured by how that date is judged in Utils. The back key does not close the screen
 * normally. It ends the session and returns to a splash screen: the mobile one when
 * CprincipalFragment.IS_MOBILE is set, otherwise the TV one.
 */
package com.garledex.lam_dew.source.UI.Principal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.HttpHelper.Auth;
import com.garledex.lam_dew.source.Mobile.SplashMobileActivity;
import com.garledex.lam_dew.source.Models.LiveTV.UserAgent;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.Login.SplashActivity;
import com.garledex.lam_dew.source.Utils.Utils;
import com.garledex.lam_dew.source.checkUpdate.AppUtils;

import org.json.JSONException;

public class CprincipalActivity extends FragmentActivity {
    private TextView tvUsername, tvDateEnd, tvVersionName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cprincipal);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The token is loaded before the header is filled. A JSONException is only printed, so the
        // header is still set from whatever User holds.
        loadToken(CprincipalActivity.this, User.getInstance(CprincipalActivity.this));
        UserAgent.loadUserAgent(CprincipalActivity.this);
        tvUsername = findViewById(R.id.tvUsername);
        tvDateEnd = findViewById(R.id.tvDateEnd);
        tvVersionName = findViewById(R.id.tvVersion);
        setDataHeader();
    }

    private void loadToken(Context context, User user){
        try {
            Auth.loadToken(context, user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void setDataHeader(){
        User me = User.getInstance(CprincipalActivity.this);
        // The version name is appended after "LAM TV V"; a version name of 2.1 shows "LAM TV
        // V2.1".
        String version_name = "LAM TV V"+ AppUtils.getVersionName(CprincipalActivity.this);
        String date_end = " Vencimiento: "+ Utils.formatEndDate(me.getFechaVencimiento());
        tvUsername.setText(me.getUserName());
        tvVersionName.setText(version_name);
        tvDateEnd.setText(date_end);
        // The colour is derived from the same end date shown in the text.
        tvDateEnd.setTextColor(Utils.getColorText(me.getFechaVencimiento(), this));
    }



    /**
     * super is not called, so back never just pops this activity; it always logs out.
     */
    @Override
    public void onBackPressed() {
        onFinishClick();
    }

    /**
     * Closes the session before navigating. CLEAR_TOP removes the activities above an existing
     * splash instance in the task. Both splash screens receive the SHOULD_FINISH key defined on
     * SplashMobileActivity.
     */
    private void onFinishClick() {
        User.closeSession(this);
        Intent intent;
        if (CprincipalFragment.IS_MOBILE) {
            intent = new Intent(this, SplashMobileActivity.class);
        } else {
            intent = new Intent(this, SplashActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SplashMobileActivity.SHOULD_FINISH, true);
        startActivity(intent);
    }

}
