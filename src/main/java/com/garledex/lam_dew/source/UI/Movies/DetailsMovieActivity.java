/*
 * Full-screen host activity for the movie details screen: it inflates its layout and hides the
 * status bar. Its constants are the shared-element name and intent-extra keys used to pass a
 * movie, stored user content and a reload flag between screens.
 */
package com.garledex.lam_dew.source.UI.Movies;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.garledex.lam_dew.R;

public class DetailsMovieActivity extends Activity {

    public static final String SHARED_ELEMENT_NAME = "hero";
    public static final String MOVIE = "Movie";
    public static final String USER_CONTENT="UserContent";
    public static final String IS_RELOAD="Reload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_movie);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
