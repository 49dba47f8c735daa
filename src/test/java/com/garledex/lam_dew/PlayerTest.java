/*
 * Robolectric tests of playback progress, driven through a Device stub and a StubServer that
 * records every request. Each test starts a screen and waits with runUntil until the player has
 * asked for its HLS playlist and knows the duration. It then presses the remote's fast-forward
 * key, leaves with back, and checks the progress row that UserContent stored and how the movie
 * details or the episode card react to it. The helpers find a button by its text, the season 1
 * episode 1 card by its title, and the ExoPlayer held by the player fragment.
 */
package com.garledex.lam_dew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.garledex.lam_dew.source.ExoPlayer.ExoFragment;
import com.garledex.lam_dew.source.ExoPlayer.ExoPlayerActivity;
import com.garledex.lam_dew.source.Models.DataUser.UserContent;
import com.garledex.lam_dew.source.Models.Movies.Movie;
import com.garledex.lam_dew.source.Models.Series.Capitulo;
import com.garledex.lam_dew.source.UI.Movies.DetailsMovieActivity;
import com.garledex.lam_dew.source.UI.Series.CustomSerieActivity;
import com.garledex.lam_dew.source.Utils.Constantes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devicestub.Device;
import stubserver.StubServer;

/** The player stores progress when left, the details offer resume from it, episodes get coloured. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Replaced before each test by AppTestSupport.stub(); clearRequests empties its log, so a
     * later requested() check sees only requests made after that point.
     */
    private StubServer stub;
    private final Device device = new Device();

    /**
     * Order matters: TV configuration, then a fresh stub, then the signed-in demo user whose
     * DEMO_ID the stored progress must carry.
     */
    @Before
    public void signIn() throws Exception {
        AppTestSupport.onTv();
        stub = AppTestSupport.stub();
        AppTestSupport.signIn();
    }

    @Test
    public void movieProgressIsStoredAndResumedFromThere() {
        Movie movie = new Movie();
        movie.setCve(1);
        movie.setTitulo("El Último Guardián");
        device.start(new Intent(AppTestSupport.context(), DetailsMovieActivity.class)
                .putExtra(DetailsMovieActivity.MOVIE, movie));
        String watch = AppTestSupport.context().getString(R.string.watch_movie);
        String resume = AppTestSupport.context().getString(R.string.reload_movie);
        // Waits up to 5 s for the watch button, since the details screen builds its buttons after
        // it starts; a fresh user has no resume button.
        assertTrue(device.runUntil(a -> button(a, watch) != null, 5000));
        assertNull("nothing to resume yet", button(device.top(), resume));

        // Watch: the player fetches the movie's video url, then its playlist; the remote's
        // fast-forward key moves 15 s on, and back leaves the player.
        button(device.top(), watch).performClick();
        awaitPlayer("/resources/hls/pelicula_1.m3u8");
        // A single fast-forward moves 15 s, which gives the 15000 ms stored below; status stays 0
        // here, while the episode test, skipped twice, stores 1.
        fastForward();
        device.back();
        assertTrue(AppTestSupport.requested(stub, "movies/detalle?cve=1"));
        // Looked up by content id 1 and type 1, the movie type that getCveTypeContent repeats
        // below.
        UserContent stored = new UserContent(AppTestSupport.context()).cargarPorIdContenido(1, 1);
        assertEquals(15000, stored.getCurrentPosition());
        assertEquals(0, stored.getStatus());
        assertEquals(1, stored.getCveTypeContent());
        assertEquals(AppTestSupport.DEMO_ID, stored.getCveUsuario());

        // Back on the details, resume is offered and starts the player at the stored position.
        assertTrue(device.runUntil(a -> a instanceof DetailsMovieActivity && button(a, resume) != null, 5000));
        // Clears the first playback's requests, so awaitPlayer can only be satisfied by the
        // playlist request of the resumed playback.
        stub.clearRequests();
        button(device.top(), resume).performClick();
        assertEquals(15000, awaitPlayer("/resources/hls/pelicula_1.m3u8").getCurrentPosition());
    }

    @Test
    public void episodePlayedToItsEndIsStoredWatchedAndColouredSo() {
        // The series id travels as a String extra, "21", not as an int.
        device.start(new Intent(AppTestSupport.context(), CustomSerieActivity.class).putExtra("CveSerie", "21"));
        // Episode ids are serie*100 + season*10 + number: 2111 is season 1, episode 1.
        assertTrue(device.runUntil(a -> episodeCard(a) != null, 10000));
        episodeCard(device.top()).performClick();
        awaitPlayer("/resources/hls/capitulo_2111.m3u8");
        fastForward();
        // The second skip reaches 30000 ms, and the stored row then has status 1; it is keyed by
        // the episode id 2111 with type 2, while getCveContent holds the series id 21.
        fastForward();
        device.back();

        UserContent stored = new UserContent(AppTestSupport.context()).cargarPorIdContenido(2111, 2);
        assertEquals(21, stored.getCveContent());
        assertEquals(30000, stored.getCurrentPosition());
        assertEquals(1, stored.getStatus());
        assertEquals(2, stored.getCveTypeContent());
        // The card background is read as a ColorDrawable, and the check passes once its colour
        // equals green_transparent after returning to the series screen.
        int watched = AppTestSupport.context().getColor(R.color.green_transparent);
        assertTrue("episode coloured watched", device.runUntil(a -> a instanceof CustomSerieActivity
                && episodeCard(a) != null
                && ((ColorDrawable) episodeCard(a).getBackground()).getColor() == watched, 5000));
    }

    /** A video the server does not have: the player stays on its error and shows it. */
    @Test
    public void missingVideoStaysOnItsError() {
        Capitulo capitulo = new Capitulo();
        capitulo.setCve(2111);
        // A file on the server's port 83 that the stub does not serve, so loading fails.
        capitulo.setVideoUrl("http://" + Constantes.SERVER + ":83/resources/hls/perdido.mp4");
        device.start(new Intent(AppTestSupport.context(), ExoPlayerActivity.class)
                .putExtra("isSerie", true).putExtra("Capitulo", capitulo).putExtra("cveSerie", "21"));
        assertTrue(device.runUntil(a -> player(a).getPlayerError() != null, 10000));
        // The player's error view must show the error_404 text, not a generic message.
        assertEquals(AppTestSupport.context().getString(R.string.error_404),
                ((TextView) device.top().findViewById(R.id.exo_error_message)).getText().toString());
    }

    /** Runs until the player has loaded the playlist (its duration is known), and returns it. */
    private SimpleExoPlayer awaitPlayer(String playlist) {
        // All three conditions must hold together: the player screen is on top, the stub has seen
        // the playlist path, and the duration is no longer C.TIME_UNSET, which means the playlist
        // was parsed.
        assertTrue("player never loaded " + playlist, device.runUntil(a -> a instanceof ExoPlayerActivity
                && AppTestSupport.requested(stub, playlist)
                && player(a) != null && player(a).getDuration() != C.TIME_UNSET, 10000));
        return player(device.top());
    }

    private static SimpleExoPlayer player(Activity activity) {
        // The instanceof check in awaitPlayer runs before this cast; the fragment found under
        // player_epg is null until it is attached, and then null is returned.
        ExoFragment fragment = (ExoFragment) ((ExoPlayerActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.player_epg);
        return fragment == null ? null : fragment.getPlayer();
    }

    private void fastForward() {
        // A down and an up event are sent as a pair, as a remote sends them, because a handler may
        // act on either one.
        device.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        device.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
    }

    private static Button button(Activity activity, String text) {
        // Searches every Button under the decor view and returns the first whose text matches
        // exactly; null lets callers wait for or assert the absence of a button.
        for (Button button : CatalogueTest.views(activity.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        return null;
    }

    /** The card (ItemPresenter's view) of season 1, episode 1. */
    private static View episodeCard(Activity activity) {
        for (TextView title : CatalogueTest.views(activity.getWindow().getDecorView(), TextView.class)) {
            // Both the id and the "Capítulo 1:" prefix must match, so other text views and other
            // episodes are ignored; the card is the title's grandparent view.
            if (title.getId() == R.id.title && title.getText().toString().startsWith("Capítulo 1:")) {
                return (View) title.getParent().getParent();
            }
        }
        return null;
    }
}
