/*
 * Full-screen screen that shows a rows fragment beside a details header fragment, with no headers
 * panel. onCreate reads the "TypeContent" and "TypeFilter" intent extras into fields.
 * setupFragments then hands both values to the rows fragment and attaches both fragments in a
 * single transaction.
 */
package com.garledex.lam_dew.source.UI.BasicView;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.UI.CustomView.CustomRowsFragment;
import com.garledex.lam_dew.source.UI.GlobalViews.DetailsHeaderFragment;

public class BasicActivity extends Activity {
    /**
     * Created along with the activity, but configured and attached only in setupFragments.
     */
    private final CustomRowsFragment rowsFragment = new CustomRowsFragment();
    private DetailsHeaderFragment detailsFragment = new DetailsHeaderFragment();
    private String TypeContent = "";
    private String TypeFilter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_basic);

        // If an extra is absent, getSerializableExtra returns null, which replaces the "" default.
        this.TypeContent = (String) this.getIntent().getSerializableExtra("TypeContent");
        this.TypeFilter = (String) this.getIntent().getSerializableExtra("TypeFilter");

        this.setupFragments();
    }

    /**
     * This only swaps the field; the attached fragment stays in place until setupFragments runs
     * again.
     */
    public void updateCurrentDetailsFragment(DetailsHeaderFragment detailsFragment) {
        this.detailsFragment = detailsFragment;
    }

    public void setupFragments() {
        this.rowsFragment.setTypeFilter(this.TypeFilter);
        this.rowsFragment.setTypeContent(this.TypeContent);
        // The flag is false here, while CustomActivity passes true.
        this.rowsFragment.setCustomActivity(false);

        // Both containers are filled by one commit, so the two fragments appear together.
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(R.id.rows_container_basic, this.rowsFragment, "CustomRowsFragment")
                .replace(R.id.detailsBasicActivity, this.detailsFragment, "CustomRowsFragment");
        transaction.commit();
    }
}
