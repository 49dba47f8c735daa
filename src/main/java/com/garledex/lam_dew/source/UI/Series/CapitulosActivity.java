/*
 * Shows the activity_capitulos layout as its whole screen and adds no behavior of its own.
 */
package com.garledex.lam_dew.source.UI.Series;

import android.app.Activity;
import android.os.Bundle;

import com.garledex.lam_dew.R;

public class CapitulosActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capitulos);
    }

}
