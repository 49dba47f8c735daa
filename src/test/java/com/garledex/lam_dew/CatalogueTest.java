/*
 * Robolectric tests drive the catalogue screens against a stub server through a Device helper.
 * Each screen test starts an activity with the extras a menu item would send, waits for the
 * leanback rows to load, and then checks headers, row sizes, details text, requested URLs and the
 * activity a click opens. signIn runs before every test, so each one starts signed in with a fresh
 * stub request log and an empty image loader. The row layout and URL tests skip the screens: they
 * call the private layout method by reflection, or build URLs and parse the stub's answers. The
 * static helpers at the end walk adapters and view trees for all of these checks.
 */
package com.garledex.lam_dew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.leanback.app.HeadersFragment;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.RowHeaderView;

import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.ExoPlayer.ExoPlayerActivity;
import com.garledex.lam_dew.source.Models.Categorias.Categoria;
import com.garledex.lam_dew.source.Models.DataUser.UserContent;
import com.garledex.lam_dew.source.Models.Movies.Movie;
import com.garledex.lam_dew.source.Models.Series.Serie;
import com.garledex.lam_dew.source.UI.BasicView.BasicActivity;
import com.garledex.lam_dew.source.UI.CustomView.CustomActivity;
import com.garledex.lam_dew.source.UI.CustomView.CustomRowsFragment;
import com.garledex.lam_dew.source.UI.Movies.DetailsMovieActivity;
import com.garledex.lam_dew.source.UI.Series.CustomSerieActivity;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.Utils.UrlHelper;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import devicestub.Device;
import stubserver.StubServer;

/** Jobs 8, 9 and 10: the catalogues with and without category headers, and the movie details. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Reassigned in signIn for each test; tests read its request log to prove which URLs a screen
     * fetched.
     */
    private StubServer stub;
    /**
     * Its runUntil takes a condition on the current activity and a limit in milliseconds, and
     * returns whether the condition came true in time.
     */
    private final Device device = new Device();

    /**
     * Runs before every test, in this order: TV mode, stub, image loader reset, then sign-in.
     */
    @Before
    public void signIn() throws Exception {
        AppTestSupport.onTv();
        stub = AppTestSupport.stub();
        // A fresh image loader, so each image this test shows is fetched from the stub.
        Glide.tearDown();
        AppTestSupport.signIn();
    }

    /**
     * The catalogue with categories, opened as TypeFilterFragment opens the menu's Movies CUSTOM
     * item (id 12, filter Categoria).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps, which refuse to be compared once recycled
    public void categoriesCatalogueShowsRowsDetailsAndSwitchesCategory() {
        // The three extras match what the Movies CUSTOM item sends: content type, filter, and the
        // category list URL built on the API base.
        Activity screen = device.start(new Intent(AppTestSupport.context(), CustomActivity.class)
                .putExtra("TypeContent", "Movies").putExtra("TypeFilter", "Categoria")
                .putExtra("Category", Constantes.GARLEDEX_API_DEV + "categorias?tipo=Movies"));
        // Waits up to ten seconds of device time until the first category's cards exist.
        RowsFragment rows = awaitRows(R.id.rows_container);

        // Leanback's framework fragments live in the platform fragment manager, not the support
        // one.
        HeadersFragment headers = (HeadersFragment) screen.getFragmentManager().findFragmentById(R.id.header_container);
        assertEquals(List.of("Acción", "Comedia", "Drama"), headerNames(headers.getAdapter()));
        // Acción holds movies 1 to 11: a row of ten, then one.
        assertEquals(List.of(10, 1), rowSizes(rows.getAdapter()));
        // Before any card is focused, the details panel already shows the first movie of the first
        // row.
        assertEquals("El Último Guardián", text(screen, R.id.tvTitleMovie));

        // Selecting the second card (a movie without audio data) fills the details and loads its background.
        cards(rows.getView()).get(1).requestFocus();
        // Both conditions are polled together because the title change and the background request
        // may finish in either order.
        assertTrue(device.runUntil(a -> text(a, R.id.tvTitleMovie).equals("Noche de Tormenta")
                && AppTestSupport.requested(stub, "/resources/peliculas/2/fondo.jpg"), 5000));
        assertEquals("Sinopsis: Dos hermanos quedan atrapados en una cabaña durante una tormenta.",
                text(screen, R.id.tvDescMovie));

        // Another header loads its category: Comedia holds movies 4, 8 and 12.
        views(headers.getView(), RowHeaderView.class).get(1).performClick();
        // Clicking a header replaces the rows fragment, so the new fragment is looked up again
        // instead of reusing rows.
        RowsFragment comedy = awaitRows(R.id.rows_container);
        // The category switch is confirmed through the stub's log, by the list request that
        // carries the Comedia key.
        assertTrue(AppTestSupport.requested(stub, "contenido/lista?tipo=Movies&filtro=Categoria&cve=102"));
        assertEquals(List.of(3), rowSizes(comedy.getAdapter()));
        // The background keeps changing after the switch (the replaced fragment's images are gone).
        device.run(3000);

        // A click opens the movie's details.
        ImageCardView card = cards(comedy.getView()).get(2);
        card.requestFocus();
        assertTrue(device.runUntil(a -> AppTestSupport.requested(stub, "/resources/peliculas/12/fondo.jpg"), 5000));
        // The extra half second lets the layout settle before window positions are read.
        device.run(500);
        // The closed drawer's strip leaves the details text clear.
        int[] title = new int[2], drawer = new int[2];
        View headerContainer = screen.findViewById(R.id.header_container);
        screen.findViewById(R.id.tvTitleMovie).getLocationInWindow(title);
        headerContainer.getLocationInWindow(drawer);
        // The drawer starts left of the window (negative x), and the title must start at or right
        // of its right edge: with a drawer at x = -200 and width 240 the edge is at 40, so the
        // title needs x >= 40.
        assertTrue(drawer[0] < 0 && title[0] >= drawer[0] + headerContainer.getWidth());
        card.performClick();
        assertTrue(device.runUntil(a -> a instanceof DetailsMovieActivity, 5000));
        // The Movie extra is read back from the intent, which shows that the clicked card's own
        // object, key 12, was passed on.
        assertEquals(12, ((Movie) device.top().getIntent().getSerializableExtra("Movie")).getCve());
    }

    /**
     * The basic catalogue, opened as TypeFilterFragment opens the Series BASIC item (id 21, filter
     * Todos): no headers.
     */
    @Test
    public void basicCatalogueShowsRowsDetailsAndOpensSeries() {
        // No Category extra is sent: a BASIC item opens the screen with only type and filter.
        Activity screen = device.start(new Intent(AppTestSupport.context(), BasicActivity.class)
                .putExtra("TypeContent", "Series").putExtra("TypeFilter", "Todos"));
        // The basic screen uses its own rows container id.
        RowsFragment rows = awaitRows(R.id.rows_container_basic);
        assertEquals(List.of(3), rowSizes(rows.getAdapter()));
        assertEquals("Ríos Profundos", text(screen, R.id.tvTitleMovie));
        // For series, the duration field holds the season count.
        assertEquals("Temporadas: 2", text(screen, R.id.tvDurationMovie));

        ImageCardView card = cards(rows.getView()).get(2);
        card.requestFocus();
        assertTrue(device.runUntil(a -> text(a, R.id.tvTitleMovie).equals("Sombras del Puerto")
                && AppTestSupport.requested(stub, "/resources/series/23/fondo.jpg"), 5000));
        // The rating field reflects the focused series, not the first one.
        assertEquals("Clasificación: B15", text(screen, R.id.tvClasificacionMovie));

        // A click opens the series screen with the series and its background.
        card.performClick();
        assertTrue(device.runUntil(a -> a instanceof CustomSerieActivity, 5000));
        Intent opened = device.top().getIntent();
        assertEquals(23, ((Serie) opened.getSerializableExtra("Serie")).getCve());
        // Only the path suffix is checked, so the stub's host and port do not matter here.
        assertTrue(opened.getStringExtra("mBackgroundUri").endsWith("/resources/series/23/fondo.jpg"));
    }

    /** The basic catalogue, left right after a selection: the selection's details are not put on the gone screen. */
    @Test
    public void basicCatalogueLeftRightAfterASelection() throws Exception {
        // An ActivityController is used instead of device so that the lifecycle can be driven
        // straight to destroy.
        ActivityController<BasicActivity> controller = Robolectric.buildActivity(BasicActivity.class,
                new Intent(AppTestSupport.context(), BasicActivity.class)
                        .putExtra("TypeContent", "Series").putExtra("TypeFilter", "Todos")).setup();
        // Two seconds of main looper time let the rows load before the fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RowsFragment rows = (RowsFragment) controller.get().getFragmentManager().findFragmentById(R.id.rows_container_basic);
        cards(rows.getView()).get(2).requestFocus();
        // The screen is destroyed right after the focus change, before the selection's follow-up
        // work can run.
        controller.pause().stop().destroy();
        // The short sleep and the idle that follows let any work the selection queued reach the
        // main looper after the destroy; the test passes if that work leaves the destroyed
        // activity without throwing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isDestroyed());
    }

    /** The actions of the movie details, with progress stored for the movie. */
    @Test
    public void movieDetailsResumeWatchAndToggleFavourite() {
        // The movie is fetched from the stub by key 13 through the app's own URL builder and
        // parser, so it carries the server's fields.
        Movie movie = Movie.setupMovies(new ExecuteTask().getJSONArray(UrlHelper.createURL("Movies", "Por_Id",
                new Categoria(13)), AppTestSupport.context())).get(0);
        // The stored progress is for the signed-in user, content 13 and content type 1, saved
        // before the screen opens so that the details offer to resume.
        UserContent progress = new UserContent(AppTestSupport.context());
        progress.setCveUsuario(AppTestSupport.DEMO_ID);
        progress.setCveContent(13);
        progress.setCveTypeContent(1);
        // 42000 is checked again later, on the UserContent extra of the resume intent.
        progress.setCurrentPosition(42000);
        progress.Insert();
        device.start(new Intent(AppTestSupport.context(), DetailsMovieActivity.class).putExtra("Movie", movie));
        // The third action appears only once the stored progress has been found.
        assertTrue(device.runUntil(a -> actions(a).size() == 3, 5000));
        assertEquals(List.of("Continuar viendo", "Ver película", "Agregar a favoritos"), actionTexts(device.top()));

        // Favourites: added, listed by the favourites filter, then removed.
        actions(device.top()).get(2).performClick();
        // Each favourites toggle is confirmed twice: by its toast and by reading the stub's
        // favourites list back.
        assertEquals("Cartas al Mar Se Agregó a Favoritos", ShadowToast.getTextOfLatestToast());
        // 13 joins the stub's existing favourites 1 and 3.
        assertEquals(List.of(1L, 3L, 13L), favouriteMovies());
        actions(device.top()).get(2).performClick();
        assertEquals("Cartas al Mar Se Elimino de Favoritos ", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(1L, 3L), favouriteMovies());

        // Resume and watch open the player on the movie, resume with the stored position.
        Intent resume = clickAction(0);
        assertEquals(ExoPlayerActivity.class.getName(), resume.getComponent().getClassName());
        assertFalse(resume.getBooleanExtra("isSerie", true));
        assertEquals(13, ((Movie) resume.getSerializableExtra("Movie")).getCve());
        // Reload separates the two intents: true for resume, false for watch.
        assertTrue(resume.getBooleanExtra("Reload", false));
        assertEquals(42000, ((UserContent) resume.getSerializableExtra("UserContent")).getCurrentPosition());
        Intent watch = clickAction(1);
        assertEquals(13, ((Movie) watch.getSerializableExtra("Movie")).getCve());
        assertFalse(watch.getBooleanExtra("Reload", true));
    }

    /**
     * The favourites filter: an empty list shows the crdFavoritos card and no rows; a list with
     * items hides it. Details of a movie with no stored progress offer no resume.
     */
    @Test
    public void favouritesFilterShowsMessageWhenEmpty() {
        Activity series = device.start(new Intent(AppTestSupport.context(), BasicActivity.class)
                .putExtra("TypeContent", "Series").putExtra("TypeFilter", "Series_Fav"));
        // With no Series favourites, the crdFavoritos card appears instead of rows.
        assertTrue(device.runUntil(a -> a.findViewById(R.id.crdFavoritos).getVisibility() == View.VISIBLE, 5000));
        assertTrue(AppTestSupport.requested(stub, "filtro=Series_Fav&cveUsuario=" + AppTestSupport.DEMO_ID));
        // The loading indicator is hidden again once the empty answer has been handled.
        assertEquals(View.INVISIBLE, series.findViewById(R.id.pbLoading).getVisibility());

        Activity movies = device.start(new Intent(AppTestSupport.context(), BasicActivity.class)
                .putExtra("TypeContent", "Movies").putExtra("TypeFilter", "Movies_Fav"));
        RowsFragment rows = awaitRows(R.id.rows_container_basic);
        assertEquals(List.of(2), rowSizes(rows.getAdapter()));
        assertEquals(View.GONE, movies.findViewById(R.id.crdFavoritos).getVisibility());

        // This first favourite has no stored progress, so its details show only two actions.
        cards(rows.getView()).get(0).performClick();
        assertTrue(device.runUntil(a -> a instanceof DetailsMovieActivity && actions(a).size() > 0, 5000));
        assertEquals(List.of("Ver película", "Agregar a favoritos"), actionTexts(device.top()));
    }

    /** Rows of ten (CustomRowsFragment.layOutInRows): 25 items give 10, 10 and 5. */
    @Test
    public void itemsAreLaidOutInRowsOfTen() throws Exception {
        // layOutInRows is private, so it is reached by reflection.
        Method layout = CustomRowsFragment.class.getDeclaredMethod("layOutInRows", List.class);
        layout.setAccessible(true);
        // In each case the first number is the item count and the rest are the expected row sizes:
        // 101 items give ten rows of 10 and one of 1.
        int[][] cases = {{1, 1}, {9, 9}, {10, 10}, {11, 10, 1}, {20, 10, 10}, {25, 10, 10, 5},
                {99, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9}, {101, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 1}};
        for (int[] c : cases) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < c[0]; i++) {
                items.add(new Movie());
            }
            // A new fragment for each case keeps rows from one case out of the next.
            CustomRowsFragment fragment = new CustomRowsFragment();
            // The method receives a one-element list whose only entry is the list of movies.
            layout.invoke(fragment, List.<Object>of(items));
            List<Integer> expected = new ArrayList<>();
            for (int i = 1; i < c.length; i++) {
                expected.add(c[i]);
            }
            // The failure message names the item count of the failing case.
            assertEquals(c[0] + " items", expected, rowSizes(fragment.getAdapter()));
        }
    }

    /** Content URLs per type and filter (UrlHelper), as the stub answers them. */
    @Test
    public void contentUrlsPerTypeAndFilter() {
        String list = Constantes.GARLEDEX_API_DEV + "contenido/lista?tipo=";
        assertEquals(list + "Movies&filtro=Categoria&cve=102", UrlHelper.createURL("Movies", "Categoria", new Categoria(102)));
        assertEquals(list + "Series&filtro=Todos", UrlHelper.createURL("Series", "Todos", null));
        // Por_Id takes the category's key as cve for any type string.
        assertEquals(list + "XXX&filtro=Por_Id&cve=52", UrlHelper.createURL("XXX", "Por_Id", new Categoria(52)));
        // For a favourites filter the category is left out and the URL ends at cveUsuario=;
        // callers append the user id, as favouriteMovies does.
        assertEquals(list + "Movies&filtro=Movies_Fav&cveUsuario=", UrlHelper.createURL("Movies", "Movies_Fav", new Categoria(101)));

        // The keys come back in the stub's order, which is not sorted.
        assertEquals(List.of(11L, 9L, 6L, 12L, 3L, 1L), cves(UrlHelper.createURL("Movies", "Estrenos", null)));
        assertEquals(List.of(51L, 53L), cves(UrlHelper.createURL("XXX", "Categoria", new Categoria(121))));
        assertEquals(List.of(51L), cves(UrlHelper.createURL("XXX", "Movies_Fav", null) + AppTestSupport.ADULT_ID));
    }

    /**
     * Fetches the URL, parses the answer into movies and returns their keys in the order received.
     */
    private static List<Long> cves(String url) {
        List<Long> cves = new ArrayList<>();
        for (Movie movie : Movie.setupMovies(new ExecuteTask().getJSONArray(url, AppTestSupport.context()))) {
            cves.add(movie.getCve());
        }
        return cves;
    }

    /**
     * Appends the demo user's id to the favourites URL, so it reflects that user's list as stored
     * in the stub.
     */
    private static List<Long> favouriteMovies() {
        return cves(UrlHelper.createURL("Movies", "Movies_Fav", null) + AppTestSupport.DEMO_ID);
    }

    /** Clicks a details action and takes the activity it starts (the player is not run here). */
    private Intent clickAction(int index) {
        actions(device.top()).get(index).performClick();
        // Robolectric's shadow removes the intent from its queue when returning it, so each call
        // returns the next newer start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Collects every Button in the window in tree order, so indexes follow the on-screen order of
     * the actions.
     */
    static List<Button> actions(Activity details) {
        return views(details.getWindow().getDecorView(), Button.class);
    }

    static List<String> actionTexts(Activity details) {
        List<String> texts = new ArrayList<>();
        for (Button button : actions(details)) {
            texts.add(button.getText().toString());
        }
        return texts;
    }

    // ---------------------------------------------------------------- helpers shared by the tests

    /** Runs until the rows fragment in the container has rows, and returns it. */
    RowsFragment awaitRows(int container) {
        // A one-slot array lets the lambda hand the fragment it found back out.
        RowsFragment[] found = new RowsFragment[1];
        assertTrue("rows never loaded", device.runUntil(a -> {
            found[0] = (RowsFragment) a.getFragmentManager().findFragmentById(container);
            // All four checks are needed: the fragment, its adapter and its view can each be
            // missing until the fragment is attached and loaded.
            return found[0] != null && found[0].getAdapter() != null && found[0].getView() != null
                    && !cards(found[0].getView()).isEmpty();
        }, 10000));
        return found[0];
    }

    /**
     * Every row is cast to ListRow, so any other row type throws ClassCastException.
     */
    static List<String> headerNames(ObjectAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) {
            names.add(((ListRow) adapter.get(i)).getHeaderItem().getName());
        }
        return names;
    }

    /**
     * Each entry is the item count of one row's own adapter, in row order.
     */
    static List<Integer> rowSizes(ObjectAdapter adapter) {
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) {
            sizes.add(((ListRow) adapter.get(i)).getAdapter().size());
        }
        return sizes;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<ImageCardView> cards(View root) {
        return views(root, ImageCardView.class);
    }

    /**
     * Returns matches in depth-first pre-order, each parent before its children.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /**
     * The root itself is tested first, then each child in index order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
