/*
 * Opens a leanback guided-step screen whose root step is DialogExampleFragment, placed in the
 * window's content container with no layout of its own.
 */
package com.garledex.lam_dew.source.UI.Settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

/**
 * Shows DialogExampleFragment as its root guided step.
 */
public class SettingsAdultsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the step itself, and adding it again would
        // stack a second root step.
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new DialogExampleFragment(), android.R.id.content);
        }
    }
}
