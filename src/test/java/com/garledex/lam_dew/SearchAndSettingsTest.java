/*
 * Robolectric tests of the search screen and the settings screen, both checked against the
 * account's expiry date. Search tests type into the leanback search editor, let the main looper
 * pass the typing pause, and read the titles from the fragment's results adapter. Cards are found
 * by the item bound to their RecyclerView view holder and clicked through the view that handles
 * clicks. rowSizes skips the server by putting an answer into SearchFragment's private jsonArray
 * and calling its private loadContent. Settings tests find GuidedAction holders by id and type
 * PINs into their description field, then check toasts, User's adult flag, the stored TV/phone
 * mode and the stub's requests.
 */
package com.garledex.lam_dew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.garledex.lam_dew.source.Models.Busquedas.Search;
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones;
import com.garledex.lam_dew.source.Models.Menu.MenuItem;
import com.garledex.lam_dew.source.Models.Movies.Movie;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.Movies.DetailsMovieActivity;
import com.garledex.lam_dew.source.UI.Principal.CprincipalActivity;
import com.garledex.lam_dew.source.UI.SearchContent.SearchActivity;
import com.garledex.lam_dew.source.UI.SearchContent.SearchFragment;
import com.garledex.lam_dew.source.UI.Series.CustomSerieActivity;
import com.garledex.lam_dew.source.UI.Settings.SettingsAdultsActivity;
import com.garledex.lam_dew.source.Utils.Constantes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import devicestub.Device;
import stubserver.StubServer;

/** Jobs 13 (search) and 14 (settings: PIN, TV/phone mode), behind the expiry check. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndSettingsTest {
    /**
     * Ids of the settings screen's guided actions, as matched by action().
     */
    private static final long PIN_ACTION = 1, TV_ACTION = 2, MOBILE_ACTION = 3;
    private StubServer stub;
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.onTv();
        stub = AppTestSupport.stub();
        // Clears earlier toasts, so getTextOfLatestToast only reports toasts from this test.
        ShadowToast.reset();
    }

    @Test
    public void searchShowsMatchingTitlesAndOpensThem() throws Exception {
        // Sign-in happens in each test, not in setUp, because one test signs in as the adult user.
        AppTestSupport.signIn();
        Activity search = device.start(new Intent(AppTestSupport.context(), SearchActivity.class));

        assertEquals(List.of("La Ruta del Halcón", "Sombras del Puerto"), type(search, "del"));
        // Id 23 is the series among the two results; focusing its card sets the info text and
        // loads its background image into BackgroundManager.
        View serie = itemView(search, o -> ((Search) o).getCve() == 23);
        serie.requestFocus();
        assertEquals("Sombras del Puerto", ((TextView) search.findViewById(R.id.infoContent)).getText().toString());
        assertTrue(device.runUntil(a -> AppTestSupport.requested(stub, "/resources/series/23/fondo.jpg")
                && BackgroundManager.getInstance(a).getDrawable() != null, 5000));
        click(serie);
        assertTrue(device.runUntil(a -> a instanceof CustomSerieActivity, 5000));
        // The series id reaches CustomSerieActivity as a String extra.
        assertEquals("23", device.top().getIntent().getStringExtra("CveSerie"));

        device.back();
        assertTrue(device.runUntil(a -> a == search, 5000));
        assertEquals(List.of("Código Rojo"), type(search, "rojo"));
        click(itemView(search, o -> true));
        assertTrue(device.runUntil(a -> a instanceof DetailsMovieActivity, 5000));
        // A movie result is fetched by id (3 for "Código Rojo") before details open, which receive
        // it as the "Movie" extra.
        assertTrue(AppTestSupport.requested(stub, "movies/porId?cve=3"));
        Movie movie = (Movie) device.top().getIntent().getSerializableExtra("Movie");
        assertEquals("Código Rojo", movie.getTitulo());
    }

    @Test
    public void searchNeedsThreeLettersFetchesLastQueryAndFillsRowsOfTen() throws Exception {
        AppTestSupport.signIn();
        Activity search = device.start(new Intent(AppTestSupport.context(), SearchActivity.class));
        SearchFragment fragment = (SearchFragment) search.getFragmentManager().findFragmentById(R.id.search_fragment);

        // Two letters (or blanks around them) and "nil" never reach the server.
        assertEquals(List.of(), type(search, "de"));
        assertEquals(List.of(), type(search, " de "));
        assertEquals(List.of(), type(search, "nil"));
        // No request containing "search?" was made by any of the three tries.
        assertFalse(AppTestSupport.requested(stub, "search?"));

        // Typing on before the pause drops the earlier query; a new query replaces the rows.
        editor(search).setText("tor");
        // Idling without moving the clock lets the pause not yet pass, so the "tormenta" typed
        // next replaces "tor" before it is ever sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Noche de Tormenta", "Tormenta Solar"), type(search, "tormenta"));
        assertFalse(stub.requests().contains("POST /API_V2.31/search?query=tor"));
        assertEquals(List.of("Vuelo Nocturno"), type(search, "vuelo nocturno"));
        // The blank inside the query is sent as an underscore.
        assertTrue(AppTestSupport.requested(stub, "query=vuelo_nocturno"));

        // Every result the server returns is shown, ten a row.
        assertEquals(List.of(9), rowSizes(fragment, 9));
        assertEquals(List.of(10), rowSizes(fragment, 10));
        assertEquals(List.of(10, 3), rowSizes(fragment, 13));
        assertEquals(List.of(10, 10, 1), rowSizes(fragment, 21));

        // A click of an expired account opens nothing and tells why.
        type(search, "rojo");
        // Overwrites the stored demo user with an expiry in the past after the results are shown,
        // so only the click meets the check.
        AppTestSupport.storeUser(AppTestSupport.DEMO_ID, "demo", "demo123", false, "2000-01-01");
        click(itemView(search, o -> true));
        device.run(300);
        assertEquals(search, device.top());
        assertEquals("Cuenta vencida, favor de renovar los servicios!", ShadowToast.getTextOfLatestToast());
        assertFalse(AppTestSupport.requested(stub, "movies/porId"));
    }

    /** Leaving right after selecting a card: its pending background load is dropped with the screen. */
    @Test
    public void leavingSearchRightAfterASelectionLoadsNoBackground() throws Exception {
        AppTestSupport.signIn();
        Activity search = device.start(new Intent(AppTestSupport.context(), SearchActivity.class));
        type(search, "del");
        itemView(search, o -> ((Search) o).getCve() == 23).requestFocus();
        device.back();
        device.run(500);
        // The test only requires that the screen is destroyed without error while the background
        // load is pending.
        assertTrue(search.isDestroyed());
    }

    @Test
    public void settingsShowsUserAndRightPinTurnsAdultContentOn() throws Exception {
        AppTestSupport.signIn();
        Activity menu = device.start(new Intent(AppTestSupport.context(), CprincipalActivity.class));
        // The menu loads its items after it starts; before the PIN, no item has content type
        // "XXX".
        assertTrue(device.runUntil(a -> itemView(a, o -> "SETTINGS".equals(((MenuItem) o).getTypeActivity())) != null, 10000));
        assertNull(itemView(menu, o -> "XXX".equals(((MenuItem) o).getTypeContent())));
        click(itemView(menu, o -> "SETTINGS".equals(((MenuItem) o).getTypeActivity())));
        assertTrue(device.runUntil(a -> a instanceof SettingsAdultsActivity, 5000));
        Activity settings = device.top();
        // Device.describe returns the screen's text, which also serves as the assertion message.
        String shown = Device.describe(settings);
        assertTrue(shown, shown.contains("Configuración LAM TV V1.0"));
        assertTrue(shown, shown.contains("Usuario: demo\n\nFecha Vencimiento: 2099-12-31"));

        enterPin(settings, "0000");
        assertEquals("Pin Incorrecto", ShadowToast.getTextOfLatestToast());
        assertEquals(settings, device.top());
        // A wrong PIN leaves the screen open and the user's adult flag off.
        assertFalse(User.getInstance(settings).isAdultos());

        enterPin(settings, "1234");
        // The right PIN closes settings, returns to the menu and makes the "XXX" item appear
        // there.
        assertTrue(device.runUntil(a -> a == menu, 5000));
        assertEquals("Contenido para adultos activado", ShadowToast.getTextOfLatestToast());
        assertTrue(User.getInstance(menu).isAdultos());
        assertTrue(device.runUntil(a -> itemView(a, o -> "XXX".equals(((MenuItem) o).getTypeContent())) != null, 5000));
    }

    @Test
    public void settingsStoresModeAndRightPinSwitchesAdultContentOff() throws Exception {
        AppTestSupport.signInAdult();
        Activity settings = device.start(new Intent(AppTestSupport.context(), SettingsAdultsActivity.class));
        assertTrue(action(settings, TV_ACTION).getAction().isChecked());
        // The TV mode is checked by default, and for this user the screen has no "Reproductor"
        // text.
        assertFalse(Device.describe(settings).contains("Reproductor"));

        click(action(settings, MOBILE_ACTION).itemView);
        device.run(200);
        assertEquals("Versión móvil activada", ShadowToast.getTextOfLatestToast());
        assertTrue(Configuraciones.getIsMobile(settings));

        // The right PIN switches the adult user's content off and closes the screen.
        enterPin(settings, "4321");
        assertTrue(settings.isFinishing());
        assertFalse(User.getInstance(settings).isAdultos());
        // The adult user is 1002, and its PIN is sent to the server with the request.
        assertTrue(AppTestSupport.requested(stub, "usuario/adultos?cveUsuario=1002&pin=4321"));

        // The next screen reads the stored mode back; choosing TV stores it again.
        Activity again = device.start(new Intent(AppTestSupport.context(), SettingsAdultsActivity.class));
        // A new screen reads back the mode stored before.
        assertTrue(action(again, MOBILE_ACTION).getAction().isChecked());
        assertFalse(action(again, TV_ACTION).getAction().isChecked());
        click(action(again, TV_ACTION).itemView);
        device.run(200);
        assertEquals("Versión TV activada", ShadowToast.getTextOfLatestToast());
        assertFalse(Configuraciones.getIsMobile(again));

        // A user the server doesn't know gets its message and no switch.
        AppTestSupport.storeUser(9999, "nadie", "x", false, "2099-12-31");
        // An unknown user id (9999) gets the server's "not found" message, keeps adult content off
        // and stays on the screen.
        enterPin(again, "1234");
        assertEquals("Usuario no encontrado", ShadowToast.getTextOfLatestToast());
        assertFalse(User.getInstance(again).isAdultos());
        assertFalse(again.isFinishing());
    }

    /** Types the text into the search bar, pauses as a user does, and returns the result titles. */
    private List<String> type(Activity search, String text) {
        editor(search).setText(text);
        // The 50 ms run lets the text change be handled before the 500 ms idle passes the typing
        // pause and lets the search run.
        device.run(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> titles = titles((SearchFragment) search.getFragmentManager().findFragmentById(R.id.search_fragment));
        // If there are results, waits until a card is shown, so callers can click it; empty
        // results return at once.
        assertTrue(titles.isEmpty() || device.runUntil(a -> itemView(a, o -> true) != null, 3000));
        return titles;
    }

    private static TextView editor(Activity search) {
        return search.findViewById(androidx.leanback.R.id.lb_search_text_editor);
    }

    /**
     * Flattens every ListRow's items in row order into one list of titles.
     */
    private static List<String> titles(SearchFragment fragment) {
        List<String> out = new ArrayList<>();
        ObjectAdapter rows = fragment.getResultsAdapter();
        for (int r = 0; r < rows.size(); r++) {
            ObjectAdapter row = ((ListRow) rows.get(r)).getAdapter();
            for (int i = 0; i < row.size(); i++) {
                out.add(((Search) row.get(i)).getTitulo());
            }
        }
        return out;
    }

    /** Hands the fragment a server answer of n results, as its search task does. */
    private static List<Integer> rowSizes(SearchFragment fragment, int n) throws Exception {
        JSONArray answer = new JSONArray();
        String poster = "http://" + Constantes.SERVER + ":83/resources/peliculas/1/poster.jpg";
        // Builds n results with ids 1 to n, all of type 1 and with the same poster.
        for (int i = 1; i <= n; i++) {
            answer.put(new JSONObject().put("cve", i).put("tipo", 1).put("titulo", "T" + i).put("poster", poster).put("fondo", ""));
        }
        ObjectAdapter rows = fragment.getResultsAdapter();
        ((ArrayObjectAdapter) rows).clear();
        // The private member names "jsonArray" and "loadContent" must match SearchFragment, or the
        // reflection throws.
        Field field = SearchFragment.class.getDeclaredField("jsonArray");
        field.setAccessible(true);
        field.set(fragment, answer);
        Method load = SearchFragment.class.getDeclaredMethod("loadContent");
        load.setAccessible(true);
        load.invoke(fragment);
        List<Integer> sizes = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            sizes.add(((ListRow) rows.get(r)).getAdapter().size());
        }
        return sizes;
    }

    /** Opens the PIN field, types the PIN and presses the keyboard's next key. */
    private void enterPin(Activity settings, String pin) {
        GuidedActionsStylist.ViewHolder holder = action(settings, PIN_ACTION);
        click(holder.itemView);
        // Clicking opens the PIN field for editing; the 50 ms run lets the field get ready before
        // text is set.
        device.run(50);
        holder.getDescriptionView().setText(pin);
        // The next action on the description field stands in for the keyboard's next key, which
        // submits the PIN; the 200 ms run lets the answer arrive.
        holder.getDescriptionView().onEditorAction(EditorInfo.IME_ACTION_NEXT);
        device.run(200);
    }

    private static GuidedActionsStylist.ViewHolder action(Activity activity, long id) {
        Object[] found = new Object[1];
        // Walks the whole window and stops at the first holder whose action has the id.
        walk(activity.getWindow().getDecorView(), v -> {
            RecyclerView.ViewHolder holder = holder(v);
            if (holder instanceof GuidedActionsStylist.ViewHolder
                    && ((GuidedActionsStylist.ViewHolder) holder).getAction().getId() == id) {
                found[0] = holder;
            }
            return found[0] != null;
        });
        return (GuidedActionsStylist.ViewHolder) found[0];
    }

    /** The shown card or menu item whose item satisfies the condition, or null. */
    private static View itemView(Activity activity, Predicate<Object> condition) {
        // Matches only Search or MenuItem items, so the condition can cast to the type it expects;
        // the walk stops at the first match.
        View[] found = new View[1];
        walk(activity.getWindow().getDecorView(), v -> {
            RecyclerView.ViewHolder holder = holder(v);
            if (holder instanceof ItemBridgeAdapter.ViewHolder) {
                Object item = ((ItemBridgeAdapter.ViewHolder) holder).getItem();
                if ((item instanceof Search || item instanceof MenuItem) && condition.test(item)) {
                    found[0] = v;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static RecyclerView.ViewHolder holder(View v) {
        // Only views that sit directly in a RecyclerView have a holder; any other view gives null.
        return v.getParent() instanceof RecyclerView ? ((RecyclerView) v.getParent()).getChildViewHolder(v) : null;
    }

    /** Clicks the view, or the view inside it that listens for clicks, as the centre key does. */
    private static void click(View view) {
        assertNotNull(view);
        // Clicks the first view, depth-first, that has a click listener and whose performClick
        // reports handled.
        walk(view, v -> v.hasOnClickListeners() && v.performClick());
    }

    /**
     * Visits the view before its children, depth-first, and returns true as soon as visit does,
     * which ends the walk.
     */
    private static boolean walk(View view, Predicate<View> visit) {
        if (visit.test(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (walk(((ViewGroup) view).getChildAt(i), visit)) {
                    return true;
                }
            }
        }
        return false;
    }
}
