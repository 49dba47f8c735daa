/*
 * Shows the activity_type_filter layout in a full-screen window by setting FLAG_FULLSCREEN after
 * the content view; it has no other logic.
 */
package com.garledex.lam_dew.source.UI.GlobalViews;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.garledex.lam_dew.R;

public class TypeFilterActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_filter);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
