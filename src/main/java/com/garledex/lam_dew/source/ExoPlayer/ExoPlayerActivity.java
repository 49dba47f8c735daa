package com.garledex.lam_dew.source.ExoPlayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones;
import com.garledex.lam_dew.source.Models.DataUser.UserContent;
import com.garledex.lam_dew.source.Models.Movies.Movie;
import com.garledex.lam_dew.source.Models.Series.Capitulo;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.Movies.DetailsMovieActivity;
import com.garledex.lam_dew.source.Utils.Utils;

/**
 * Plays a movie (isSerie false, with the Movie, UserContent and Reload extras of DetailsMovieFragment)
 * or a series episode (isSerie true, with the Capitulo and cveSerie extras of CapitulosFragment) full
 * screen through ExoFragment. Leaving the screen stores the progress in user_content: type 1 keyed by
 * the movie, type 2 by the series and the episode; status 1 once the video reached its end, else 0.
 */
public class ExoPlayerActivity extends FragmentActivity {
    private ExoFragment exoFragment;
    private boolean isSerie;
    private Movie movie;
    private Capitulo capitulo;
    private String cveSerie;
    private String url = "";
    /**
     * Where the next player starts, in ms: the stored position on resume, then the position saved
     * when the screen was last left.
     */
    private long startPosition = 0;
    private boolean ended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        isSerie = intent.getBooleanExtra("isSerie", false);
        if (isSerie) {
            capitulo = (Capitulo) intent.getSerializableExtra("Capitulo");
            cveSerie = intent.getStringExtra("cveSerie");
            if (capitulo != null) {
                url = capitulo.getVideoUrl();
            }
        } else {
            movie = (Movie) intent.getSerializableExtra(DetailsMovieActivity.MOVIE);
            if (movie != null) {
                // Fills movie.getVideo() from the movie detail call; on failure its url stays "".
                movie.loadDataMovie(this);
                url = movie.getVideo().getUrl();
            }
            UserContent userContent = (UserContent) intent.getSerializableExtra(DetailsMovieActivity.USER_CONTENT);
            if (intent.getBooleanExtra(DetailsMovieActivity.IS_RELOAD, false) && userContent != null) {
                startPosition = userContent.getCurrentPosition();
            }
        }
        if (url == null || url.isEmpty()) {
            Utils.showToast(this, "No se pudo obtener el video");
            finish();
            return;
        }

        exoFragment = new ExoFragment(this);
        exoFragment.setMobile(Configuraciones.getIsMobile(this));
        // The url is only set in onStart, so the fragment does not build a player of its own when
        // it is attached.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.player_epg, exoFragment)
                .commit();
    }

    @Override
    protected void onStart() {
        // super.onStart attaches ExoFragment to player_epg (onActivityCreated) the first time.
        super.onStart();
        if (exoFragment == null) {
            return;
        }
        // ExoFragment drops its player in onStop and does not rebuild it, so every start builds one.
        exoFragment.setUrl(url);
        exoFragment.initializePlayer();
        SimpleExoPlayer player = exoFragment.getPlayer();
        // ExoFragment prepares with resetPosition true, which discards its own seekTo, so the start
        // position is applied after prepare; the player keeps it until the playlist is loaded.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    ended = true;
                    finish();
                }
            }
        });
        // ExoFragment turns the controls off (they suit the guide); a movie or episode needs them.
        exoFragment.getPlayerView().setUseController(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Remote keys reach the player's controls first (play/pause, seek), then the activity (back).
        return (exoFragment != null && exoFragment.getPlayerView() != null
                && exoFragment.getPlayerView().dispatchKeyEvent(event))
                || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause, which pauses ExoFragment (up to API 23 it drops the player
        // there), and before the screen underneath resumes and reads user_content back.
        saveProgress();
        super.onPause();
    }

    /**
     * Stores the player's position as DetailsMovieFragment (cargarPorIdContenido by the movie, type 1)
     * and ItemPresenter (contentList by the series, matched by cve_sub_content) read it back.
     */
    private void saveProgress() {
        if (exoFragment == null || exoFragment.getPlayer() == null) {
            return;
        }
        SimpleExoPlayer player = exoFragment.getPlayer();
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        if (player.getPlaybackState() == Player.STATE_ENDED
                || (duration != C.TIME_UNSET && position >= duration)) {
            ended = true;
        }
        startPosition = position;

        UserContent userContent = new UserContent(this);
        userContent.setCveUsuario(User.getInstance(this).getId());
        if (isSerie) {
            userContent.setCveContent(Long.parseLong(cveSerie));
            userContent.setCveSubContent(capitulo.getCve());
            userContent.setCveTypeContent(2);
        } else {
            userContent.setCveContent(movie.getCve());
            userContent.setCveTypeContent(1);
        }
        userContent.setCurrentPosition(position);
        userContent.setStatus(ended ? 1 : 0);
        userContent.Insert();
    }
}
