/*
 * Robolectric tests that open the series detail screen, CustomSerieActivity, against the stub
 * server through a Device helper and check what it shows and requests. Before each test, signIn
 * switches the app to TV mode, starts the stub, resets Glide and signs the demo user in. Each test
 * opens the screen either with a Serie fetched the way the catalogue fetches it or with only a
 * series id. It then reads the labels, the season headers and the episode cards. The helpers at
 * the end store viewing progress, wait for the episode pane to load, and find episode cards and
 * their background colours.
 */
package com.garledex.lam_dew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.app.HeadersFragment;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.RowHeaderView;

import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.ExoPlayer.ExoPlayerActivity;
import com.garledex.lam_dew.source.Models.DataUser.UserContent;
import com.garledex.lam_dew.source.Models.Series.Capitulo;
import com.garledex.lam_dew.source.Models.Series.Serie;
import com.garledex.lam_dew.source.UI.Series.CustomSerieActivity;
import com.garledex.lam_dew.source.Utils.UrlHelper;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import devicestub.Device;
import stubserver.StubServer;

/** The series screen, with its seasons and episodes. */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest {
    /**
     * Set in signIn before every test; the tests check through it which paths the screen asked
     * for.
     */
    private StubServer stub;
    /**
     * JUnit makes a new instance for each test method, so each test drives its own Device.
     */
    private final Device device = new Device();

    @Before
    public void signIn() throws Exception {
        AppTestSupport.onTv();
        stub = AppTestSupport.stub();
        // A fresh image loader, so each image this test shows is fetched from the stub.
        Glide.tearDown();
        AppTestSupport.signIn();
    }

    /** Opened as the catalogue opens it: the Serie of the content list and its background. */
    @Test
    public void seriesScreenShowsSeasonsEpisodesFavouritesAndPlaysAnEpisode() throws Exception {
        // Fetches the full series list as the catalogue does and keeps its first entry; the
        // assertions below expect it to be series 21, titled Ríos Profundos.
        Serie serie = Serie.setupSeries(new ExecuteTask().getJSONArray(
                UrlHelper.createURL("Series", "Todos", null), AppTestSupport.context())).get(0);
        // Progress as the player stores it: episode 1 of season 1 watched, episode 2 in progress.
        storeProgress(21, 2111, 1);
        // Status 0 stores position 12000 and status 1 stores 30000, so episode 2111 counts as
        // watched and 2112 as in progress.
        storeProgress(21, 2112, 0);
        // The extra keys "Serie" and "mBackgroundUri" are the ones the catalogue puts on its
        // intent, so the screen is opened exactly as it is in use.
        Activity screen = device.start(new Intent(AppTestSupport.context(), CustomSerieActivity.class)
                .putExtra("Serie", serie).putExtra("mBackgroundUri", serie.getFondo()));

        // Every label except the title carries a Spanish prefix, and the episode count reads 5.
        assertEquals(List.of("Ríos Profundos", "Año: 2020", "Clasificación: B", "Capitulos: 5",
                        "Categorías: Drama, Suspenso",
                        "Sinopsis: Un pueblo ribereño guarda un secreto desde hace treinta años."),
                List.of(CatalogueTest.text(screen, R.id.tvTitleSerie), CatalogueTest.text(screen, R.id.tvYearSerie),
                        CatalogueTest.text(screen, R.id.tvClasificationSerie),
                        CatalogueTest.text(screen, R.id.tvNumCapitulosSerie),
                        CatalogueTest.text(screen, R.id.tvGenerosSerie), CatalogueTest.text(screen, R.id.tvSinopsisSerie)));
        assertEquals(List.of("Temporada 1", "Temporada 2"), seasons(screen));
        // The background passed as mBackgroundUri must actually be requested from the stub within
        // 5 seconds.
        assertTrue(device.runUntil(a -> AppTestSupport.requested(stub, "/resources/series/21/fondo.jpg"), 5000));

        // The first season's episodes, coloured by the stored progress.
        RowsFragment episodes = awaitEpisodes(2111);
        // Only the first two cards are compared: green for the watched 2111, yellow for the
        // in-progress 2112; later cards are not checked.
        assertEquals(List.of(color(R.color.green_transparent), color(R.color.yellow_transparent)),
                colours(episodes).subList(0, 2));

        // The favourites button toggles the series in the user's favourites.
        screen.findViewById(R.id.btnAddFavorites).performClick();
        assertEquals("Ríos Profundos Se Agregó a Favoritos", ShadowToast.getTextOfLatestToast());
        // The favourites list is fetched with the demo user's id appended to its URL, and its
        // first series must now be 21.
        assertEquals(21, Serie.setupSeries(new ExecuteTask().getJSONArray(UrlHelper.createURL("Series", "Series_Fav", null)
                + AppTestSupport.DEMO_ID, AppTestSupport.context())).get(0).getCve());

        // Another season lists its episodes; a click opens the player on the episode.
        CatalogueTest.views(screen.findViewById(R.id.temporadas_container), RowHeaderView.class).get(1).performClick();
        // Clicking the second season header must replace the pane with season 2, whose first
        // episode is 2121.
        episodes = awaitEpisodes(2121);
        assertTrue(AppTestSupport.requested(stub, "series/capitulos?cveSerie=21&temporada=2"));
        // Season 2 has no stored progress, so its first card keeps the plain
        // transparent_menu_series colour.
        assertEquals(color(R.color.transparent_menu_series), (int) colours(episodes).get(0));
        // Focus is given before the click, as it would be on a TV remote; the card at index 1 is
        // episode 2122.
        View second = episodeViews(episodes).get(1);
        second.requestFocus();
        second.performClick();
        // Robolectric records each activity the app starts, and this call takes the next one from
        // that record.
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("isSerie", false));
        assertEquals(2122, ((Capitulo) player.getSerializableExtra("Capitulo")).getCve());
        // The series id and the season number travel as strings, not numbers.
        assertEquals("21", player.getStringExtra("cveSerie"));
        assertEquals("2", player.getStringExtra("temporada"));
        assertEquals("Ríos Profundos", player.getStringExtra("tituloSerie"));
    }

    /** Opened from search, with only the series id. */
    @Test
    public void seriesScreenOpenedBySeriesIdLoadsTheSeries() {
        // Only the id "23" is passed as a string, so the screen must fetch the series itself.
        Activity screen = device.start(new Intent(AppTestSupport.context(), CustomSerieActivity.class)
                .putExtra("CveSerie", "23"));
        assertTrue(AppTestSupport.requested(stub, "contenido/lista?tipo=Series&filtro=Por_Id&cve=23"));
        assertEquals("Sombras del Puerto", CatalogueTest.text(screen, R.id.tvTitleSerie));
        assertEquals("Capitulos: 5", CatalogueTest.text(screen, R.id.tvNumCapitulosSerie));
        assertEquals(List.of("Temporada 1", "Temporada 2"), seasons(screen));
        // The returned fragment is not needed: awaitEpisodes fails the test if season 1 never
        // shows episode 2311 first.
        awaitEpisodes(2311);
    }

    /** A series id the server does not know: the screen closes instead of crashing. */
    @Test
    public void seriesScreenOpenedByUnknownIdCloses() {
        Activity screen = device.start(new Intent(AppTestSupport.context(), CustomSerieActivity.class)
                .putExtra("CveSerie", "99"));
        // The screen is expected to be finishing already when start returns.
        assertTrue(screen.isFinishing());
    }

    /** A series whose seasons do not load: the series shows, with no seasons. */
    @Test
    public void seriesScreenWithoutSeasonsShowsTheSeries() {
        Serie serie = Serie.setupSeries(new ExecuteTask().getJSONArray(
                UrlHelper.createURL("Series", "Todos", null), AppTestSupport.context())).get(0);
        // Changing the id to 99 makes the season request ask for a series the stub does not know,
        // while the title and other fields still come from the object.
        serie.setCve(99);
        Activity screen = device.start(new Intent(AppTestSupport.context(), CustomSerieActivity.class)
                .putExtra("Serie", serie));
        assertEquals("Ríos Profundos", CatalogueTest.text(screen, R.id.tvTitleSerie));
        assertEquals(List.of(), seasons(screen));
    }

    // ---------------------------------------------------------------- helpers

    private static void storeProgress(long serie, long episode, int status) {
        UserContent progress = new UserContent(AppTestSupport.context());
        progress.setCveUsuario(AppTestSupport.DEMO_ID);
        progress.setCveContent(serie);
        progress.setCveSubContent(episode);
        progress.setCveTypeContent(2);
        // A finished episode (status 1) gets position 30000, any other status gets 12000.
        progress.setCurrentPosition(status == 1 ? 30000 : 12000);
        progress.setStatus(status);
        progress.Insert();
    }

    private static List<String> seasons(Activity screen) {
        // The seasons live in a framework HeadersFragment inside temporadas_container, so the
        // Activity's own fragment manager is used, not a support one.
        HeadersFragment headers = (HeadersFragment) screen.getFragmentManager().findFragmentById(R.id.temporadas_container);
        return CatalogueTest.headerNames(headers.getAdapter());
    }

    /** Runs until the episodes pane shows the episode with the given id first, and returns it. */
    private RowsFragment awaitEpisodes(long firstEpisode) {
        // A one-element array lets the lambda hand the fragment back, because a lambda can only
        // capture effectively final locals.
        RowsFragment[] found = new RowsFragment[1];
        assertTrue("episodes never loaded", device.runUntil(a -> {
            found[0] = (RowsFragment) a.getFragmentManager().findFragmentById(R.id.capitulos_container);
            // The checks run in order and stop at the first false. Matching the first episode's id
            // matters after a season change, when the old season's cards are still showing until
            // the new rows arrive.
            return found[0] != null && found[0].getAdapter() != null && found[0].getView() != null
                    && !episodeViews(found[0]).isEmpty() && ((Capitulo) ((androidx.leanback.widget.ListRow)
                    found[0].getAdapter().get(0)).getAdapter().get(0)).getCve() == firstEpisode;
        }, 10000));
        // Holds the fragment found on the last, successful poll.
        return found[0];
    }

    /** The episode cards (item_capitulo_serie), in list order. */
    private static List<View> episodeViews(RowsFragment episodes) {
        List<View> found = new ArrayList<>();
        for (TextView title : CatalogueTest.views(episodes.getView(), TextView.class)) {
            if (title.getId() == R.id.title) {
                // The title TextView sits two levels inside the card, so its grandparent is the
                // card whose background carries the colour.
                found.add((View) title.getParent().getParent());
            }
        }
        return found;
    }

    private static List<Integer> colours(RowsFragment episodes) {
        List<Integer> colours = new ArrayList<>();
        for (View card : episodeViews(episodes)) {
            // Each card's background must be a ColorDrawable; any other drawable makes this cast
            // throw.
            colours.add(((ColorDrawable) card.getBackground()).getColor());
        }
        return colours;
    }

    private static int color(int id) {
        // A null theme reads the colour value straight from the resources.
        return AppTestSupport.context().getResources().getColor(id, null);
    }
}
