/*
 * Robolectric tests of the main menu, its sub-menus, the expiry check and the menu cache against
 * the stub server. The screen tests sign in, open the menu through the TV launcher and login flow
 * or directly, read item ids from the leanback vertical grid's adapter, and click cards through
 * the grid's view holders. started() takes intents out of Robolectric's started-activity queue, so
 * each click is checked against its own intent. The other tests call Utils and MenuItem directly
 * and count the stub's requests.
 */
package com.garledex.lam_dew;

import static com.garledex.lam_dew.AppTestSupport.requested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridView;

import com.bumptech.glide.Glide;
import com.garledex.lam_dew.source.Models.LiveTV.UserAgent;
import com.garledex.lam_dew.source.Models.Login.Login;
import com.garledex.lam_dew.source.Models.Menu.MenuItem;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.BasicView.BasicActivity;
import com.garledex.lam_dew.source.UI.CustomView.CustomActivity;
import com.garledex.lam_dew.source.UI.GlobalViews.TypeFilterActivity;
import com.garledex.lam_dew.source.UI.LiveTV.ProgramGuideActivity;
import com.garledex.lam_dew.source.UI.Login.LoginActivity;
import com.garledex.lam_dew.source.UI.Principal.CprincipalActivity;
import com.garledex.lam_dew.source.UI.SearchContent.SearchActivity;
import com.garledex.lam_dew.source.UI.Settings.SettingsAdultsActivity;
import com.garledex.lam_dew.source.UI.SportsTv.SportsTvActivity;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import devicestub.Device;
import stubserver.StubServer;

/** Jobs 6 and 7: main menu and sub-menu, with the expiry check and the menu cache. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Starts and runs the activities; runUntil takes a condition on the current activity and a
     * limit in milliseconds.
     */
    private final Device device = new Device();
    private final Context context = AppTestSupport.context();

    /** TV start, login screen, then the device lookup's active user opens the menu (Login.initApp). */
    private Activity menuThroughStart(String expiry) throws Exception {
        device.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
        assertTrue(device.runUntil(a -> a instanceof LoginActivity, 15000));
        AppTestSupport.signIn(AppTestSupport.DEMO_ID, "demo", "demo123", false, expiry);
        // The request log is emptied here, so later checks see only requests made from initApp
        // onward.
        StubServer.start().clearRequests();
        User linked = User.getInstance(context);
        // The user is marked active first, so initApp goes straight to the menu.
        linked.setActive(true);
        Login.initApp(linked, device.top());
        assertTrue(device.runUntil(a -> a instanceof CprincipalActivity, 6000));
        return device.top();
    }

    /** Images come from the stub, not from Glide's caches, which outlive a test. */
    private void clearImageCaches() throws InterruptedException {
        Glide.tearDown();
        // Glide only clears its disk cache off the main thread, so a worker thread runs it and
        // join waits for it to finish.
        Thread disk = new Thread(() -> Glide.get(context).clearDiskCache());
        disk.start();
        disk.join();
    }

    /**
     * Starts the menu directly, skipping the launcher and login; callers must have signed in
     * first.
     */
    private Activity menu() {
        device.start(new Intent(context, CprincipalActivity.class));
        return device.top();
    }

    /**
     * Returns the first grid fragment in the support manager, or fails the test if there is none.
     */
    private static VerticalGridSupportFragment grid(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof VerticalGridSupportFragment) {
                return (VerticalGridSupportFragment) f;
            }
        }
        throw new AssertionError("no grid in " + activity);
    }

    /**
     * Ids follow the adapter's order, which is the order the grid shows.
     */
    private static List<Long> ids(Activity activity) {
        List<Long> ids = new ArrayList<>();
        ObjectAdapter adapter = grid(activity).getAdapter();
        for (int i = 0; i < adapter.size(); i++) {
            ids.add(((MenuItem) adapter.get(i)).getId());
        }
        return ids;
    }

    /** Clicks the grid card of the menu item, as the remote's centre key would. */
    private void click(Activity activity, long id) {
        int position = ids(activity).indexOf(id);
        assertTrue("no item " + id, position >= 0);
        VerticalGridView view = find(grid(activity).getView(), VerticalGridView.class);
        // The grid binds holders lazily, so the test waits until one exists for the position.
        assertTrue(device.runUntil(a -> view.findViewHolderForAdapterPosition(position) != null, 2000));
        ItemBridgeAdapter.ViewHolder holder = (ItemBridgeAdapter.ViewHolder) view.findViewHolderForAdapterPosition(position);
        // The click goes to the presenter's view inside the bridge holder, the card itself.
        holder.getViewHolder().view.performClick();
    }

    /** The next activity the app asked for, taken before the device starts it. */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns the first match in depth-first order, or null when no view matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resolves a colour resource with the single-argument getColor, without a theme.
     */
    private int color(int id) {
        return context.getResources().getColor(id);
    }

    @Test
    public void mainMenuShowsHeaderAndServerItemsAndEachClickOpensItsScreen() throws Exception {
        StubServer stub = AppTestSupport.stub();
        clearImageCaches();
        Activity menu = menuThroughStart("2099-12-31");
        assertEquals("demo", text(menu, R.id.tvUsername));
        // The header prefixes the formatted date with " Vencimiento: ".
        assertEquals(" Vencimiento: " + Utils.formatEndDate("2099-12-31"), text(menu, R.id.tvDateEnd));
        // The optional dot allows for locales that abbreviate the month with or without one.
        assertTrue(Utils.formatEndDate("2099-12-31").matches("jueves, 31 dic\\.? 2099"));
        assertEquals(color(R.color.green_material), ((TextView) menu.findViewById(R.id.tvDateEnd)).getCurrentTextColor());
        assertEquals("LAM TV V1.0", text(menu, R.id.tvVersion));
        assertTrue(requested(stub, "/oauth/token"));
        assertTrue(requested(stub, "/livetv/getUserAgent"));
        assertEquals("LamDew/1.0 (stub)", UserAgent.getUserAgentDB(context));

        // Item 6 is left out for a user without adult access.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 7L, 8L, 9L), ids(menu));
        assertTrue("selection sets the background",
                device.runUntil(a -> requested(stub, "/resources/menu/fondo_peliculas.jpg"), 3000));

        click(menu, 1);
        assertTrue(device.runUntil(a -> a instanceof TypeFilterActivity, 2000));
        // For this screen TypeContent is a long, the clicked item's id.
        assertEquals(1L, device.top().getIntent().getLongExtra("TypeContent", 0));
        device.back();
        assertTrue(device.top() == menu);

        // The remaining clicks only take the intent, without running the screen it names.
        click(menu, 3);
        Intent guide = started();
        assertEquals(ProgramGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("LIVE_TV", guide.getStringExtra("TypeContent"));
        click(menu, 4);
        Intent sports = started();
        assertEquals(SportsTvActivity.class.getName(), sports.getComponent().getClassName());
        assertEquals("Lam_Tv_Sports", sports.getStringExtra("TypeContent"));
        assertTrue(sports.getStringExtra("background").endsWith("/resources/menu/fondo_deportes.jpg"));
        click(menu, 7);
        assertEquals(SearchActivity.class.getName(), started().getComponent().getClassName());
        click(menu, 8);
        assertEquals(SettingsAdultsActivity.class.getName(), started().getComponent().getClassName());

        // Clearing the log first ties the logout request to the EXIT click.
        stub.clearRequests();
        click(menu, 9);
        device.run(100);
        assertNull("EXIT restarts the splash over the task, which finishes", device.top());
        assertTrue(requested(stub, "/usuario/cerrarSesion?idDevice="));
    }

    /** A grid left with no menu items clears its selection: the screen stays. */
    @Test
    public void menuGridWithoutItemsKeepsTheScreen() throws Exception {
        AppTestSupport.stub();
        AppTestSupport.signIn();
        Activity menu = menu();
        device.run(500);
        // An empty adapter replaces the loaded items, leaving the grid with nothing to select.
        grid(menu).setAdapter(new ArrayObjectAdapter());
        device.run(500);
        assertEquals(menu, device.top());
    }

    @Test
    public void adultItemOnlyForAdultUserAndItsPinOpensTheAdultSubMenu() throws Exception {
        StubServer stub = AppTestSupport.stub();
        AppTestSupport.signInAdult();
        Activity menu = menu();
        // The adult user also sees item 6.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L), ids(menu));

        click(menu, 6);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Insertar pin", shadowOf(dialog).getMessage().toString());
        find(dialog.getWindow().getDecorView(), EditText.class).setText("1111");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Toasts are counted since the test began, so exactly one means the wrong pin produced one
        // toast.
        assertTrue(device.runUntil(a -> ShadowToast.shownToastCount() == 1, 3000));
        assertEquals("Pin Incorrecto", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(device.top() == menu);

        click(menu, 6);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(device.runUntil(a -> a instanceof TypeFilterActivity, 3000));
        // The pin check sends the stored user name and password along with the typed pin.
        assertTrue(requested(stub, "/usuario/pin?usuario=adulto&password=adulto123&pin=4321"));
        // The correct pin opens item 6's children.
        assertEquals(Arrays.asList(61L, 62L), ids(device.top()));
    }

    @Test
    public void expiredUserGetsTheExpiryMessageInsteadOfNavigationAndBackClosesTheSession() throws Exception {
        StubServer stub = AppTestSupport.stub();
        Activity menu = menuThroughStart("2020-01-01");
        assertEquals(color(R.color.red_material), ((TextView) menu.findViewById(R.id.tvDateEnd)).getCurrentTextColor());

        click(menu, 1);
        // With an expired account a click starts nothing and shows the expiry toast instead.
        assertNull(started());
        assertEquals("Cuenta vencida, favor de renovar los servicios!", ShadowToast.getTextOfLatestToast());

        stub.clearRequests();
        device.back();
        assertNull("the splash is restarted over the task and finishes", device.top());
        assertTrue(requested(stub, "/usuario/cerrarSesion?idDevice="));
    }

    @Test
    public void subMenuShowsChildrenAndOpensTheirScreensWithTheExtrasTheyRead() throws Exception {
        StubServer stub = AppTestSupport.stub();
        clearImageCaches();
        AppTestSupport.signIn();
        Activity menu = menu();

        click(menu, 1);
        assertTrue(device.runUntil(a -> a instanceof TypeFilterActivity, 2000));
        Activity movies = device.top();
        // A sub-menu lists its children in the order the adapter holds them.
        assertEquals(Arrays.asList(11L, 12L, 13L, 14L), ids(movies));
        click(movies, 11);
        Intent basic = started();
        assertEquals(BasicActivity.class.getName(), basic.getComponent().getClassName());
        assertEquals("Movies", basic.getStringExtra("TypeContent"));
        assertEquals("Todos", basic.getStringExtra("TypeFilter"));
        // The BASIC child sends no Category extra.
        assertFalse(basic.hasExtra("Category"));
        click(movies, 12);
        Intent custom = started();
        assertEquals(CustomActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals("Movies", custom.getStringExtra("TypeContent"));
        assertEquals("Categoria", custom.getStringExtra("TypeFilter"));
        // Category is the API base plus the child's relative url_category.
        assertEquals(Constantes.GARLEDEX_API_DEV + "categorias?tipo=Movies", custom.getStringExtra("Category"));
        device.back();

        click(menu, 5);
        assertTrue(device.runUntil(a -> a instanceof TypeFilterActivity, 2000));
        Activity favourites = device.top();
        assertEquals(Arrays.asList(51L, 52L, 53L, 54L), ids(favourites));
        // The sub-menu uses its parent's background image.
        assertTrue("the parent's background",
                device.runUntil(a -> requested(stub, "/resources/menu/fondo_favoritos.jpg"), 3000));
        click(favourites, 53);
        Intent guide = started();
        assertEquals(ProgramGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("LIVE_TV", guide.getStringExtra("TypeContent"));
        click(favourites, 54);
        // Item 54 opens a further sub-menu; a != favourites tells the new screen apart from the
        // current one.
        assertTrue(device.runUntil(a -> a instanceof TypeFilterActivity && a != favourites, 2000));
        assertEquals(Arrays.asList(541L, 542L), ids(device.top()));
        device.back();
        assertTrue(device.top() == favourites);
    }

    /**
     * Stores a user whose expiry is today plus days, as an ISO date string.
     */
    private User expiringIn(int days) throws Exception {
        AppTestSupport.storeUser(AppTestSupport.DEMO_ID, "demo", "demo123", false, LocalDate.now().plusDays(days).toString());
        return User.getInstance(context);
    }

    @Test
    public void expiryCheckAndHeaderColourFollowTheDaysLeft() throws Exception {
        // Past expiry fails; today passes but leaves a warning in the static MESSAGE_ERROR;
        // tomorrow passes.
        assertFalse(Utils.confirmUserLocal(expiringIn(-1)));
        assertEquals("Cuenta vencida, favor de renovar los servicios!", Utils.MESSAGE_ERROR);
        assertTrue(Utils.confirmUserLocal(expiringIn(0)));
        assertEquals("Su cuenta vence el día de hoy, favor de contactar a su proveedor!", Utils.MESSAGE_ERROR);
        assertTrue(Utils.confirmUserLocal(expiringIn(1)));

        String today = LocalDate.now().toString();
        // The colour bands by days left: up to 3 (past dates included) red, 4 to 7 yellow, 8 or
        // more green.
        assertEquals(color(R.color.red_material), Utils.getColorText(LocalDate.now().minusDays(1).toString(), context));
        assertEquals(color(R.color.red_material), Utils.getColorText(today, context));
        assertEquals(color(R.color.red_material), Utils.getColorText(LocalDate.now().plusDays(3).toString(), context));
        assertEquals(color(R.color.yellow_material), Utils.getColorText(LocalDate.now().plusDays(4).toString(), context));
        assertEquals(color(R.color.yellow_material), Utils.getColorText(LocalDate.now().plusDays(7).toString(), context));
        assertEquals(color(R.color.green_material), Utils.getColorText(LocalDate.now().plusDays(8).toString(), context));
    }

    @Test
    public void menuIsFetchedOnceThenReadFromTheCacheWithItsChildren() throws Exception {
        StubServer stub = AppTestSupport.stub();
        AppTestSupport.signIn();
        // The first call returns all 24 fetched items, across every level.
        List<MenuItem> fetched = MenuItem.setupItems(context, false);
        assertEquals(24, fetched.size());

        // The second call reads the cache; the request count below shows the stub was asked only
        // once.
        List<MenuItem> cached = MenuItem.setupItems(context, false);
        assertEquals(1, stub.requests().stream().filter(r -> r.contains("/menu/items")).count());
        List<Long> top = new ArrayList<>();
        for (MenuItem item : cached) {
            top.add(item.getId());
        }
        // The cached call returns only the nine top-level items.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L), top);
        assertEquals("FILTER", cached.get(0).getTypeActivity());
        assertEquals("Movies", cached.get(0).getTypeContent());
        assertTrue(cached.get(0).getUrl_background().endsWith("/resources/menu/fondo_peliculas.jpg"));
        assertEquals("XXX", cached.get(5).getTypeContent());
        // The SEARCH item has an empty content type, not null.
        assertEquals("", cached.get(6).getTypeContent());
        assertEquals("SEARCH", cached.get(6).getTypeActivity());

        List<MenuItem> children = MenuItem.loadForParent(context, 1);
        assertEquals(4, children.size());
        MenuItem custom = children.get(1);
        assertEquals(12, custom.getId());
        assertEquals(1, custom.getIdParent());
        assertEquals("CUSTOM", custom.getTypeActivity());
        assertEquals("Movies", custom.getTypeContent());
        assertEquals("Categoria", custom.getTypeFilter());
        assertEquals("categorias?tipo=Movies", custom.getUrl_category());
        assertEquals(2, custom.getLevel());
        // A child without a category URL gives null, which the BASIC intent leaves out.
        assertNull(children.get(0).getUrl_category());

        // Passing true forces a new fetch even though a cache exists.
        MenuItem.setupItems(context, true);
        assertEquals("an update fetches again", 2,
                stub.requests().stream().filter(r -> r.contains("/menu/items")).count());

        // The multi-line answer must still parse into the same 24 items.
        stub.setMultiLineJson(true);
        assertEquals("an answer spread over several lines", 24, MenuItem.setupItems(context, true).size());
    }

    @Test
    public void pinCheckSendsThePasswordEncoded() throws Exception {
        StubServer stub = AppTestSupport.stub();
        AppTestSupport.storeUser(AppTestSupport.ADULT_ID, "adulto", "adulto&123", true, "2099-12-31");
        // This test checks only the request: the & in the password is sent as %26, so it cannot
        // split the query.
        assertFalse(new Utils(context).validatePin("4321"));
        assertTrue(requested(stub, "/usuario/pin?usuario=adulto&password=adulto%26123&pin=4321"));
    }
}
