package com.garledex.lam_dew.source.ExoPlayer;

import androidx.fragment.app.FragmentActivity;

// Placeholder until the player (issue 5) is written.
public class ExoPlayerActivity extends FragmentActivity {
}
