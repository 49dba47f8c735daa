/*
 * Stand-in for ExoPlayer's old ExoPlayerFactory, which ExoPlayer 2.14.2 (the line served) no longer has.
 * It hands on to 2.14.2's SimpleExoPlayer.Builder.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
