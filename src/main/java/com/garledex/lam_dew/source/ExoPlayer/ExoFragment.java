/*
 * Plays an HLS stream from url in a PlayerView taken from the host activity's layout, and animates
 * that view between its normal size and the size of the root layout. onActivityCreated configures
 * the view and, once url is set, calls initializePlayer. That method releases any old player,
 * builds an HLS source whose requests carry a user agent read through UserAgent, and prepares a
 * new SimpleExoPlayer. releasePlayer saves playback state into fields that the next
 * initializePlayer hands on. setFullScreen records the size that minimize later animates back to.
 */
package com.garledex.lam_dew.source.ExoPlayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.LiveTV.UserAgent;

import java.util.Objects;

public class ExoFragment extends Fragment
        implements PlaybackPreparer {
    private static final String TAG = "ExoFragment";
    /**
     * Null when no player exists. initializePlayer creates it and releasePlayer sets it back to
     * null, so a repeated release does nothing.
     */
    private SimpleExoPlayer player;
    private PlayerView playerView;
    /**
     * Playback state carried across player rebuilds: releasePlayer writes these fields from the
     * old player and initializePlayer reads them for the new one.
     */
    private boolean playWhenReady = true;
    private int currentWindow = 0;
    private long playbackPosition = 0;

    public SimpleExoPlayer getPlayer() { return player;}
    public void setPlayer(SimpleExoPlayer player) {  this.player = player;}
    public PlayerView getPlayerView() {return playerView;}
    public void setPlayerView(PlayerView playerView) {this.playerView = playerView;}


    /**
     * Tells whether setFullScreen or minimize ran last; read through isFullscreen.
     */
    private boolean fullscreen = false;
    /**
     * Empty until setUrl is called, and while it is empty onActivityCreated does not start
     * playback.
     */
    private String url = "";
    /**
     * Used to build the player and read the user agent; set by the one-argument constructor, else
     * (a fragment the system recreated) by onActivityCreated.
     */
    private Context context;

    /**
     * Read by onActivityCreated to choose the controller settings, so it must be set before the
     * fragment's activity is created.
     */
    private boolean isMobile;
    /**
     * Layout width and height the player view had when setFullScreen began. minimize animates back
     * to them, and both stay 0 until setFullScreen has run.
     */
    private int currentVideoWidth;
    private int currentVideoHeight;

    public ExoFragment() {}

    public ExoFragment(Context context){
        this.context = context;
    }


    public boolean isMobile() {
        return isMobile;
    }

    public void setMobile(boolean mobile) {
        isMobile = mobile;
    }

    public boolean isFullscreen(){return fullscreen; }

    public String getUrl() {return url;}

    public void setUrl(String url) {this.url = url; }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view is looked up in the activity rather than in this fragment's own view, so the
        // activity layout must contain player_epg; requireActivity throws IllegalStateException if
        // the fragment is not attached.
        playerView = requireActivity().findViewById(R.id.player_epg);
        // A fragment built with the no-argument constructor arrives here without a context, so the
        // activity is used instead.
        if (context == null) {
            context = requireActivity();
        }

        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.setVisibility(PlayerView.VISIBLE);
        playerView.setControllerAutoShow(true);
        // Non-mobile turns the controls off. Mobile uses a show timeout of 0, which keeps the
        // controller from hiding on its own, and stops touches from hiding it.
        if (!isMobile()){
            playerView.setUseController(false);
        }else{
            playerView.setControllerShowTimeoutMs(0);
            playerView.setControllerHideOnTouch(false);
        }
        playerView.setUseController(false);
        // Playback starts here only when a url is already set; otherwise initializePlayer or
        // preparePlayback has to be called after setUrl.
        if (!getUrl().equals("")) {
            initializePlayer();
        }
    }

    @Override
    public void preparePlayback() {
        initializePlayer();
    }


    /**
     * Precondition: playerView is set, by onActivityCreated or setPlayerView, and context is not
     * null. Any existing player is released first, so its state is saved and only one player holds
     * the view. The listener is added before prepare so that errors raised during preparation
     * reach it.
     */
    public void initializePlayer(){
        if ( player != null ) {
            releasePlayer();
        }
        HlsMediaSource mediaSource = buildMediaSource(getUrl());

        player = ExoPlayerFactory.newSimpleInstance(context);

        player.addListener(new PlayerEventListener());
        // Applies the state saved by releasePlayer. On a first start these values are true, window
        // 0 and position 0.
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(currentWindow, playbackPosition);
        player.prepare(mediaSource, true, true);
        playerView.setPlayer(player);
    }

    /**
     * Requests use the default connect and read timeouts and no transfer listener, and the final
     * true allows redirects that switch between http and https.
     */
    private HlsMediaSource buildMediaSource(String uri) {
        String userAgent = UserAgent.getUserAgentDB(context);

        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true );

        return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri));
    }

    @Override
    public void onPause() {
        super.onPause();

        // On API 23 and below the player is released at pause as well; on later levels it stays
        // alive until onStop.
        if (Util.SDK_INT <= Build.VERSION_CODES.M)  {
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releasing again after onStop does nothing, because releasePlayer returns at once when
        // player is null.
        releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        releasePlayer();
    }

    /**
     * Reads the window, position and play-when-ready flag before calling release, so the saved
     * values come from the live player.
     */
    public void releasePlayer(){
        if ( player != null ){
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();

            player.release();
            player = null;
        }
    }

    /**
     * Precondition: the player view's layout params are ConstraintLayout params, otherwise the
     * cast throws ClassCastException.
     */
    public void setFullScreen() {
        fullscreen = true;

        final ConstraintLayout root = requireActivity().findViewById(R.id.programguide_constraint_root);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
        currentVideoWidth = params.width;
        currentVideoHeight = params.height;
        // Example: a 1920x1080 root and a 960x540 view give deltas of 960 and 540. At
        // interpolatedTime 0.5 the view is 1440x810, and at 1.0 it fills the root.
        final int widthDelta = root.getWidth() - currentVideoWidth;
        final int heightDelta =  root.getHeight() - currentVideoHeight;
        // On each frame the Animation rewrites the same params object, clears the right margin,
        // ties the bottom edge to the parent and applies the params again. The animation runs on
        // the parent view for 300 ms.
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                params.width = (int)(currentVideoWidth + (widthDelta * interpolatedTime));
                params.height = (int)(currentVideoHeight + (heightDelta * interpolatedTime));
                params.rightMargin = 0;
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                playerView.setLayoutParams(params);
            }
        };
        a.setDuration(300);
        ((View)playerView.getParent()).startAnimation(a);

    }

    /**
     * Shrinks the view back to the size saved by the last setFullScreen; if setFullScreen never
     * ran, the target size is 0x0.
     */
    public void minimize() {

        fullscreen = false;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
        final int videoWidth = params.width;
        final int videoHeight = params.height;
        // Example: going from 1920x1080 back to 960x540 gives deltas of 960 and 540, so at
        // interpolatedTime 0.25 the view is 1680x945.
        final int widthDelta = videoWidth - currentVideoWidth;
        final int heightDelta = videoHeight - currentVideoHeight;
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                params.width = (int)(videoWidth - (widthDelta * interpolatedTime));
                params.height = (int)(videoHeight - (heightDelta * interpolatedTime));
                // Ties the bottom edge to top_detail instead of the parent; this animation runs
                // for 400 ms.
                params.bottomToBottom = R.id.top_detail;
                playerView.setLayoutParams(params);
            }
        };
        a.setDuration(400);
        ((View)playerView.getParent()).startAnimation(a);

    }

    /**
     * Turns a playback error into the text the PlayerView shows, starting from the error_404
     * string as the default.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_404);

            if (Objects.requireNonNull(e.getMessage()).contains("404")) {
                errorString = getString(R.string.error_404);
            }
            // Only a decoder initialization failure in a renderer gets its own message: a failed
            // decoder query, a missing secure decoder, no decoder for the MIME type, or, when a
            // codec was found, a failure to instantiate it.
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.codecInfo);
                    }
                }
            }
            // The integer in the returned pair is 0 for every message.
            return Pair.create(0, errorString);
        }

    }

    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Only a live stream that fell behind its window rebuilds the player, which starts
            // again at the live edge. Any other error stays on the player, which shows it.
            if (isBehindLiveWindow(error)) {
                releasePlayer();
                initializePlayer();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Only logs the reason and leaves playback unchanged.
            switch (reason) {
                case Player.DISCONTINUITY_REASON_AUTO_TRANSITION:
                    Log.d(TAG, "DISCONTINUITY_REASON_PERIOD_TRANSITION");
                    break;
                case Player.DISCONTINUITY_REASON_SEEK:
                    Log.d(TAG, "DISCONTINUITY_REASON_SEEK");
                    break;
                case Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT:
                    Log.d(TAG, "DISCONTINUITY_REASON_SEEK_ADJUSTMENT");
                    break;
                case Player.DISCONTINUITY_REASON_INTERNAL:
                    Log.d(TAG, "DISCONTINUITY_REASON_INTERNAL");
                    break;
                default:
                    Log.d(TAG, "defaul value "+reason);
                    break;
            }
        }
    };

    /**
     * Returns true only for source errors whose cause chain, followed to its end, holds a
     * BehindLiveWindowException at any depth. Every other error type returns false at once.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }
}
