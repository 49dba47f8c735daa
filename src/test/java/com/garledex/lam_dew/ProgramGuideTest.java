/*
 * Robolectric tests of the live TV guide, driven through a Device stub and a StubServer. Most
 * tests open ProgramGuideActivity with a TypeContent extra through open, which waits until the
 * favourites row "Noticias 24" is shown and channel 601 has played. They then click categories in
 * the filter strip, focus or click the programme on air, send remote keys or phone taps, and check
 * which detail panels are visible. "Played" only means the stub saw the channel's HLS playlist
 * path, so each test clears the request log before expecting a channel to play again. The last
 * test hosts a ProgramGuideFragment subclass with fixed data, to check which schedules are shown
 * and in what order.
 */
package com.garledex.lam_dew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.SpannedString;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.example.epg_lib.ProgramGuideFragment;
import com.example.epg_lib.entity.ProgramGuideSchedule;
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones;
import com.garledex.lam_dew.source.UI.LiveTV.EpgFragment;
import com.garledex.lam_dew.source.UI.LiveTV.ProgramGuideActivity;
import com.jakewharton.threetenabp.AndroidThreeTen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import devicestub.Device;
import stubserver.StubServer;

/** The live TV guide (ProgramGuideActivity + EpgFragment on the epg_lib guide). */
@RunWith(RobolectricTestRunner.class)
public class ProgramGuideTest {
    /**
     * Recreated before each test; its request log is the only evidence of which channel plays.
     */
    private StubServer stub;
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.onTv();
        stub = AppTestSupport.stub();
        AppTestSupport.signIn();
    }

    /** As the main menu opens it: channels, playback, detail, full screen, keys, favourites. */
    @Test
    public void liveGuide() {
        // Opened as from the main menu; the "LIVE_TV" name leads to a categories request of
        // content type 6.
        Activity guide = open("LIVE_TV");
        assertTrue(AppTestSupport.requested(stub, "livetv/categorias?tipoContenido=6"));
        // The detail title reads as "<channel> - …" for the channel that is playing or focused.
        assertTrue(text(guide, R.id.programguide_detail_title).startsWith("Noticias 24 - "));

        stub.clearRequests();
        category(guide, "Entretenimiento").performClick();
        // Entretenimiento holds, in order, 601, 602 (Cine Clásico, 24/7) and 605 (Infantil), which
        // the key moves below rely on.
        assertTrue(device.runUntil(a -> row(a, "Infantil") != null, 10000));
        View infantil = onAir(guide, "Infantil");
        // Focusing alone moves the detail title to Infantil; the click then plays canal_605.
        assertTrue(infantil.requestFocus());
        assertTrue(text(guide, R.id.programguide_detail_title).startsWith("Infantil - "));
        infantil.performClick();
        assertTrue(device.runUntil(a -> played("canal_605"), 5000));

        // A long click on the playing programme goes full screen; the 100 ms run lets the grid
        // area become GONE.
        infantil.performLongClick();
        device.run(100);
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_grid_area).getVisibility());
        stub.clearRequests();
        key(guide, KeyEvent.KEYCODE_DPAD_DOWN); // the last channel wraps to the first
        assertTrue(device.runUntil(a -> played("canal_601"), 5000));
        // In full screen only the normal metadata panel carries the channel, while the guide's own
        // detail title is hidden.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_detail_metadata_container).getVisibility());
        assertTrue(text(guide, R.id.programguide_detail_metadata_title).startsWith("Noticias 24 - "));
        assertFalse(guide.findViewById(R.id.programguide_detail_title).isShown()); // only the player and the panel
        stub.clearRequests();
        // Up from 601 wraps to the last channel, 605; the next up moves to 602.
        key(guide, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(device.runUntil(a -> played("canal_605"), 5000));
        // Between a normal and a 24/7 channel, the panel is the one of the channel moved to.
        key(guide, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(device.runUntil(a -> played("canal_602"), 5000));
        // Moving onto the 24/7 channel swaps panels: the normal one is GONE and the 24/7 one is
        // shown with that channel's title.
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_detail_metadata_container).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_detail_metadata_container_247).getVisibility());
        assertTrue(text(guide, R.id.programguide_detail_metadata_title_247).startsWith("Cine Clásico - "));
        assertFalse(guide.findViewById(R.id.programguide_detail_title_247).isShown());
        stub.clearRequests();
        key(guide, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(device.runUntil(a -> played("canal_605"), 5000));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_detail_metadata_container).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_detail_metadata_container_247).getVisibility());
        assertTrue(text(guide, R.id.programguide_detail_metadata_title).startsWith("Infantil - "));
        stub.clearRequests();
        key(guide, KeyEvent.KEYCODE_DPAD_CENTER); // plays the channel again
        assertTrue(device.runUntil(a -> played("canal_605"), 5000));
        // Right adds the playing channel to favourites: the request carries channel 605, the demo
        // user 1001 and content type 6, and a toast names the channel.
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(AppTestSupport.requested(stub, "favoritos/insertar?cveContenido=605&cveUsuario=1001&cveTipoContenido=6"));
        assertEquals("Infantil Se Agregó a Favoritos", ShadowToast.getTextOfLatestToast());
        // Menu leaves full screen and brings the grid back.
        key(guide, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_grid_area).getVisibility());

        // Favourites (cve 218) now list it; the new list plays from its first channel.
        stub.clearRequests();
        category(guide, "Favoritos").performClick();
        // The favourites list now has Infantil but not Cine Clásico, and playback restarts on its
        // first channel, 601.
        assertTrue(device.runUntil(a -> row(a, "Infantil") != null && row(a, "Cine Clásico") == null, 10000));
        assertTrue(device.runUntil(a -> played("canal_601"), 5000));
    }

    /** Menu goes full screen, right removes a favourite; back: full screen → guide → categories → leaves. */
    @Test
    public void favouriteRemovedAndThreeStepBack() {
        Activity guide = open("LIVE_TV");
        // Menu pressed from the guide also goes full screen, on the playing favourite, 601.
        key(guide, KeyEvent.KEYCODE_MENU);
        device.run(100);
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_grid_area).getVisibility());
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right on a channel that is already a favourite removes it; the toast text is matched
        // exactly, including its trailing space.
        assertEquals("Noticias 24 Se Elimino de Favoritos ", ShadowToast.getTextOfLatestToast());

        // The first back only leaves full screen.
        device.back();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_grid_area).getVisibility());
        category(guide, "Favoritos").performClick();
        // After the removal the favourites category is empty, and the guide shows its message
        // instead of rows.
        assertTrue(device.runUntil(a -> text(a, R.id.programguide_message).equals("No hay canales en esta categoría")
                && a.findViewById(R.id.programguide_message).isShown(), 10000));
        // The second back moves focus to the category strip and keeps the activity; the third
        // finishes it.
        device.back();
        assertTrue(((ViewGroup) guide.findViewById(R.id.programguide_time_of_day_filter)).hasFocus());
        assertFalse(guide.isFinishing());
        device.back();
        assertTrue(guide.isFinishing());
    }

    /** Phone mode: a tap on the player goes full screen (24/7 panel), buttons change channel with wrap and show its panel, close. */
    @Test
    public void phoneButtons() {
        // Phone mode comes from both a small landscape screen and InsertParam(…, true), set before
        // the guide opens.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-mdpi");
        Configuraciones.InsertParam(AppTestSupport.context(), true);
        Activity guide = open("LIVE_TV");
        stub.clearRequests();
        category(guide, "Entretenimiento").performClick();
        assertTrue(device.runUntil(a -> row(a, "Cine Clásico") != null, 10000));
        onAir(guide, "Cine Clásico").performClick();
        assertTrue(device.runUntil(a -> played("canal_602"), 5000));
        // A 24/7 channel's title in the guide is the exact text "Cine Clásico - Cine Clásico".
        assertEquals("Cine Clásico - Cine Clásico", text(guide, R.id.programguide_detail_title_247));

        View player = guide.findViewById(R.id.player_epg);
        tap(guide, player); // the first touch already goes full screen
        // Waits 500 ms so the full-screen layout change, with its mobile controls, has finished
        // before it is checked.
        device.run(500);
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_grid_area).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_mobile_controls).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_detail_metadata_container_247).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_detail_metadata_container).getVisibility());

        // Next from 602 goes to 605 and swaps back to the normal panel.
        guide.findViewById(R.id.btn_next).performClick();
        assertTrue(device.runUntil(a -> played("canal_605"), 5000));
        assertFalse(guide.findViewById(R.id.programguide_detail_title).isShown()); // the buttons stay clear
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_detail_metadata_container).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_detail_metadata_container_247).getVisibility());
        assertTrue(text(guide, R.id.programguide_detail_metadata_title).startsWith("Infantil - "));
        stub.clearRequests();
        guide.findViewById(R.id.btn_next).performClick(); // wraps to the first
        assertTrue(device.runUntil(a -> played("canal_601"), 5000));
        guide.findViewById(R.id.btn_prev).performClick(); // wraps to the last
        assertTrue(device.runUntil(a -> played("canal_605"), 5000));
        guide.findViewById(R.id.btn_prev).performClick(); // back onto the 24/7 channel
        assertTrue(device.runUntil(a -> played("canal_602"), 5000));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_detail_metadata_container_247).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_detail_metadata_container).getVisibility());
        assertEquals("Cine Clásico - Cine Clásico", text(guide, R.id.programguide_detail_metadata_title_247));
        // Closing full screen restores the grid and hides the mobile controls.
        guide.findViewById(R.id.btnCloseFullScreen).performClick();
        device.run(100);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.programguide_grid_area).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_mobile_controls).getVisibility());
    }

    /** A key pressed while another category loads acts on the channels still shown, then the new list plays. */
    @Test
    public void keyWhileAnotherCategoryLoads() {
        Activity guide = open("LIVE_TV");
        category(guide, "Entretenimiento").performClick();
        assertTrue(device.runUntil(a -> row(a, "Infantil") != null, 10000));
        // Infantil is the third channel of Entretenimiento, while favourites has a single channel,
        // so acting on the wrong list would show.
        onAir(guide, "Infantil").performClick(); // the third channel
        stub.clearRequests();
        category(guide, "Favoritos").performClick(); // a single channel
        // Waiting for the favourites request means the key below arrives while that category is
        // still loading.
        assertTrue(device.runUntil(a -> AppTestSupport.requested(stub, "livetv/epgFavoritos"), 5000));
        key(guide, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, guide.findViewById(R.id.programguide_grid_area).getVisibility());
        // Once the favourites list arrives, its first channel, 601, plays.
        assertTrue(device.runUntil(a -> played("canal_601"), 5000));
    }

    /** A 24/7 channel with no programme now plays under its name; a guide left while loading plays nothing. */
    @Test
    public void channelWithoutProgrammeAndGuideLeftWhileLoading() {
        Activity guide = open("LIVE_TV");
        category(guide, "Entretenimiento").performClick();
        assertTrue(device.runUntil(a -> row(a, "Cine Clásico") != null, 10000));
        // The 24/7 channel is selected first, so the 24/7 panel is in use when Deportes loads.
        assertTrue(onAir(guide, "Cine Clásico").requestFocus()); // a 24/7 channel selected
        category(guide, "Deportes").performClick(); // its first channel is 24/7, without programmes
        assertTrue(device.runUntil(a -> played("canal_606"), 10000));
        // With no programme on air, the 24/7 panel shows the channel name on its own.
        assertEquals("Deportes 24/7", text(guide, R.id.programguide_detail_metadata_title_247));

        stub.clearRequests();
        category(guide, "Entretenimiento").performClick();
        // 219 is the Entretenimiento category; the guide is finished while that request is
        // pending.
        assertTrue(device.runUntil(a -> AppTestSupport.requested(stub, "livetv/epg?categoria=219"), 5000));
        guide.finish();
        device.run(2000);
        // Entretenimiento's first channel is 601, so a request for canal_601 would mean the left
        // guide still started playback.
        assertFalse(played("canal_601"));
    }

    /** TypeContent: a number is a content type, another name shows a notice and asks nothing. */
    @Test
    public void contentTypeOfTheExtra() {
        device.start(guideIntent("Favoritos"));
        // "Favoritos" is not a number and not a known name, so only a notice is shown and no
        // categories are requested.
        device.run(300);
        assertEquals("Tipo de contenido no válido", text(device.top(), R.id.programguide_message));
        assertFalse(AppTestSupport.requested(stub, "livetv/categorias"));
        device.start(guideIntent("6"));
        // A plain number is taken as the content type itself.
        assertTrue(device.runUntil(a -> AppTestSupport.requested(stub, "livetv/categorias?tipoContenido=6"), 10000));
    }

    /** The guide shows a channel's schedules of the chosen date only, in time order. */
    @Test
    public void schedulesOfTheDateInTimeOrder() throws Exception {
        // Loads ThreeTenABP's time-zone data, which LocalDate.now and ZoneId.systemDefault in Host
        // need.
        AndroidThreeTen.init(AppTestSupport.context());
        Host host = new Host();
        host.setContent("LIVE_TV");
        // A bare FragmentActivity hosts the fragment; commitNow attaches it synchronously, before
        // the wait below.
        FragmentActivity activity = (FragmentActivity) device.start(
                new Intent(AppTestSupport.context(), FragmentActivity.class));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        assertTrue(device.runUntil(a -> row(a, "Canal") != null, 10000));

        // One categories call, with type 6 for "LIVE_TV", and one guide request, for category 218,
        // the only category Host returns.
        assertEquals(Collections.singletonList(6L), host.types);
        assertEquals(Collections.singletonList(218L), host.asked);
        ViewGroup strip = row(activity, "Canal").findViewById(R.id.programguide_channel_schedules);
        List<String> titles = new ArrayList<>();
        // Reads titles in the order of the strip's children, skipping children that have no
        // schedule title view.
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView title = strip.getChildAt(i).findViewById(R.id.programguide_schedule_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        // Of the five schedules, only those overlapping today are expected: "from yesterday"
        // (23:30 to 00:30) comes first, and the 21:00 programme of the day before and tomorrow's
        // programme are left out.
        assertEquals(List.of("from yesterday", "morning", "evening"), titles);
    }

    /** A guide host with fixed categories and one channel whose schedules are out of order. */
    public static class Host extends ProgramGuideFragment<String> {
        /**
         * Record each argument that the guide passes to the overridden calls, for the assertions
         * in the test.
         */
        final List<Long> types = new ArrayList<>();
        final List<Long> asked = new ArrayList<>();

        @Override
        public JSONArray loadCategories(long typeContent) {
            types.add(typeContent);
            try {
                // JSONObject.put declares a checked JSONException, so it is rethrown unchecked.
                return new JSONArray().put(new JSONObject().put("cve", 218).put("categoria", "Favoritos"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void requestingProgramGuideFor(long cveCategory) {
            asked.add(cveCategory);
            LocalDate today = LocalDate.now();
            // Deliberately out of order, so that the shown order must come from sorting by start
            // time.
            List<ProgramGuideSchedule<String>> schedules = List.of(
                    schedule(today.plusDays(1).atTime(0, 0), 60, "tomorrow"),
                    schedule(today.atTime(20, 0), 60, "evening"),
                    schedule(today.minusDays(1).atTime(21, 0), 60, "yesterday"),
                    schedule(today.atTime(8, 0), 60, "morning"),
                    schedule(today.minusDays(1).atTime(23, 30), 60, "from yesterday"));
            // Data is set first, then the Content state, then onSchedulesUpdated, so the grid is
            // drawn from data already in place; one channel, "7", named "Canal", with today as the
            // date shown.
            setData(List.of(new EpgFragment.SimpleChannel("7", new SpannedString("Canal"), null, null, false,
                    new JSONArray(), "")), Map.of("7", schedules), today);
            setState(State.Content.INSTANCE);
            onSchedulesUpdated();
        }

        private static ProgramGuideSchedule<String> schedule(LocalDateTime start, int minutes, String title) {
            // Local start and end times are converted with the system zone, so the schedules' day
            // boundaries match LocalDate.now above.
            ZoneId zone = ZoneId.systemDefault();
            return ProgramGuideSchedule.createScheduleWithProgram(7, start.atZone(zone).toInstant(),
                    start.plusMinutes(minutes).atZone(zone).toInstant(), true, title, title);
        }

        @Override
        public void onScheduleSelected(ProgramGuideSchedule<String> schedule) {
        }

        @Override
        public void onScheduleClicked(ProgramGuideSchedule<String> schedule) {
        }
    }

    // ------------------------------------------------------------------------------------------

    private static Intent guideIntent(String typeContent) {
        // TypeContent is a String: either a name such as "LIVE_TV" or a content-type number.
        return new Intent(AppTestSupport.context(), ProgramGuideActivity.class).putExtra("TypeContent", typeContent);
    }

    /** Opens the guide; it shows the favourites (the demo user's channel 601) and plays it. */
    private Activity open(String typeContent) {
        // Up to 20 s, since opening loads categories, then the favourites guide, then starts
        // playback.
        device.start(guideIntent(typeContent));
        assertTrue(device.runUntil(a -> row(a, "Noticias 24") != null && played("canal_601"), 20000));
        return device.top();
    }

    private boolean played(String channel) {
        // True if the playlist was requested at any time since the last clearRequests, not only
        // just now.
        return AppTestSupport.requested(stub, "/resources/hls/" + channel + ".m3u8");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Taps the centre of the view in window coordinates, where the activity's touch dispatch
        // expects them.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, at the same point, so it registers as a tap and
        // not a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View category(Activity activity, String name) {
        ViewGroup strip = activity.findViewById(R.id.programguide_time_of_day_filter);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((TextView) strip.getChildAt(i)).getText().toString().equals(name)) {
                return strip.getChildAt(i);
            }
        }
        // A missing category fails the test here rather than returning null.
        throw new AssertionError("no category " + name);
    }

    /** The grid row of the channel, or null. */
    private static View row(Activity activity, String channel) {
        ViewGroup grid = activity.findViewById(R.id.programguide_grid);
        // Returns null while the grid is hidden (for example in full screen), so waits on a row
        // also wait for the grid to be visible.
        if (grid == null || !grid.isShown()) {
            return null;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (((TextView) row.findViewById(R.id.programguide_channel_name)).getText().toString().equals(channel)) {
                return row;
            }
        }
        return null;
    }

    /** The channel's programme on air (the one showing its progress). */
    private static View onAir(Activity activity, String channel) {
        ViewGroup strip = row(activity, channel).findViewById(R.id.programguide_channel_schedules);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View progress = strip.getChildAt(i).findViewById(R.id.programguide_schedule_progress);
            if (progress != null && progress.getVisibility() == View.VISIBLE) {
                return strip.getChildAt(i);
            }
        }
        throw new AssertionError("nothing on air on " + channel);
    }
}
