/*
 * Stand-in for ExoPlayer's old SimpleExoPlayerView, which ExoPlayer 2.14.2 (the line served) no longer has.
 * It is 2.14.2's PlayerView under the old name.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;

public class SimpleExoPlayerView extends PlayerView {

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
