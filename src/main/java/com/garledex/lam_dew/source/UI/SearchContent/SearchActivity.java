package com.garledex.lam_dew.source.UI.SearchContent;

import android.app.Activity;
import android.os.Bundle;

import com.garledex.lam_dew.R;

/**
 * Hosts SearchFragment beside the infoContent text it writes the selected title to.
 */
public class SearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
    }
}
