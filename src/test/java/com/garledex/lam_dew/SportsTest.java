package com.garledex.lam_dew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones;
import com.garledex.lam_dew.source.UI.SportsTv.SportsTvActivity;
import com.garledex.lam_dew.source.Utils.Constantes;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import devicestub.Device;
import stubserver.StubServer;

/** The sports screen, on TV and in phone mode. */
@RunWith(RobolectricTestRunner.class)
public class SportsTest {
    private static final Pattern STREAM = Pattern.compile("(sports/evento\\?cve=\\d+|livetv/canal\\?cve=\\d+|\\w+\\.m3u8)");
    private StubServer stub;
    private final Device device = new Device();
    private Activity screen;

    @Before
    public void signIn() throws Exception {
        stub = AppTestSupport.stub();
        // A fresh image loader, so each image this test shows is fetched from the stub.
        Glide.tearDown();
        AppTestSupport.signIn();
    }

    /** Opened as the main menu opens its SPORTS item: TypeContent and the item's background. */
    private void open() {
        screen = device.start(new Intent(AppTestSupport.context(), SportsTvActivity.class)
                .putExtra("TypeContent", "Lam_Tv_Sports")
                .putExtra("background", "http://" + Constantes.SERVER + ":83/resources/menu/fondo_deportes.jpg"));
        assertTrue(device.runUntil(a -> AppTestSupport.requested(stub, "/resources/menu/fondo_deportes.jpg"), 5000));
        // The first event of "Todos" (all events) plays: its stream is asked for, then its playlist.
        awaitStreams("sports/evento?cve=901", "evento_901.m3u8");
    }

    @Test
    public void sportsScreenPlaysEventsOfCategoriesAndFixedChannels() {
        AppTestSupport.onTv();
        open();
        assertEquals(List.of("Todos", "Fútbol", "Básquetbol", "Box"), texts(R.id.tvCatSports));
        assertEquals(5, events().getCount());
        assertEquals("América vs Chivas", CatalogueTest.text(screen, R.id.tvLVNowSports));

        // A click plays the event; this one is on live channel 604.
        click(2);
        awaitStreams("livetv/canal?cve=604", "canal_604.m3u8");

        // A long click plays full screen and hides the lists.
        events().getChildAt(1).performLongClick();
        awaitStreams("sports/evento?cve=902", "evento_902.m3u8");
        View player = screen.findViewById(R.id.player_epg);
        View root = screen.findViewById(R.id.programguide_constraint_root);
        assertTrue(device.runUntil(a -> player.getTop() == 0 && player.getWidth() == root.getWidth()
                && player.getHeight() == root.getHeight(), 3000));
        assertEquals(View.GONE, screen.findViewById(R.id.list_channels_sports).getVisibility());
        // The fixed channels button hides with the strip, so OK reaches the player and plays the event again.
        assertFalse(screen.findViewById(R.id.tvTodosSports).isShown());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        awaitStreams("evento_902.m3u8");

        // Down changes the event; menu leaves full screen.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        awaitStreams("livetv/canal?cve=604", "canal_604.m3u8");
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(device.runUntil(a -> player.getWidth() < root.getWidth(), 3000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_channels_sports).getVisibility());

        // A category of the strip lists its events and plays the first.
        stub.clearRequests();
        views(R.id.tvCatSports).get(3).performClick();
        assertTrue(device.runUntil(a -> AppTestSupport.requested(stub, "sports/eventos?categoria=803"), 5000));
        awaitStreams("sports/evento?cve=904", "evento_904.m3u8");
        assertEquals(1, events().getCount());

        // Its button lists the fixed channels, whose streams are live channels.
        assertEquals("Canales Fijos", CatalogueTest.text(screen, R.id.tvTodosSports));
        screen.findViewById(R.id.tvTodosSports).performClick();
        awaitStreams("livetv/canal?cve=603", "canal_603.m3u8");
        assertEquals(2, events().getCount());
        assertEquals("Canales Fijos", CatalogueTest.text(screen, R.id.tvLVTitleSports));
        click(1);
        awaitStreams("livetv/canal?cve=604", "canal_604.m3u8");

        // Back twice leaves.
        device.back();
        assertFalse(screen.isFinishing());
        device.back();
        assertTrue(screen.isFinishing());
    }

    /**
     * Up and down in full screen wrap around the list, and each change asks for the event's stream
     * before playing it: by event id, or by live channel when the event is on one.
     */
    @Test
    public void upAndDownWrapAroundAndPlayEachStreamOnce() {
        AppTestSupport.onTv();
        open();
        longPress(0); // plays full screen once: the release is no click
        assertTrue(device.runUntil(a -> streams().contains("evento_901.m3u8"), 10000));
        device.run(300);
        assertEquals(List.of("sports/evento?cve=901", "evento_901.m3u8"), streams());
        stub.clearRequests();

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        awaitStreams("sports/evento?cve=902", "evento_902.m3u8");
        key(KeyEvent.KEYCODE_DPAD_UP);
        awaitStreams("sports/evento?cve=901", "evento_901.m3u8");
        key(KeyEvent.KEYCODE_DPAD_UP);
        awaitStreams("livetv/canal?cve=603", "canal_603.m3u8");
        assertEquals("Monterrey vs Toluca", CatalogueTest.text(screen, R.id.tvLVNowSports_bottom));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        awaitStreams("sports/evento?cve=901", "evento_901.m3u8");
    }

    /** Menu twice before the list has loaded: full screen and back with nothing playing, then the list plays. */
    @Test
    public void menuTwiceBeforeTheListLoads() {
        AppTestSupport.onTv();
        screen = device.start(new Intent(AppTestSupport.context(), SportsTvActivity.class).putExtra("TypeContent", "Lam_Tv_Sports"));
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_MENU);
        awaitStreams("sports/evento?cve=901", "evento_901.m3u8");
    }

    /** Phone mode (stored by the settings): the phone layout, touch for full screen and its buttons. */
    @Test
    public void phoneLayoutTouchAndButtons() throws Exception {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-mdpi");
        Configuraciones.InsertParam(AppTestSupport.context(), true);
        open();
        View next = screen.findViewById(R.id.btn_next);
        View player = screen.findViewById(R.id.player_epg);

        touch(player);
        assertEquals(View.GONE, screen.findViewById(R.id.list_channels_sports).getVisibility());
        touch(player);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        awaitStreams("sports/evento?cve=902", "evento_902.m3u8");
        screen.findViewById(R.id.btn_prev).performClick();
        awaitStreams("sports/evento?cve=901", "evento_901.m3u8");
        screen.findViewById(R.id.btnCloseFullScreen).performClick();
        device.run(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_channels_sports).getVisibility());
        assertEquals(View.GONE, next.getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** Waits for the playlist, then checks that the stream requests since the last call began so. */
    private void awaitStreams(String... expected) {
        String playlist = expected[expected.length - 1];
        boolean played = device.runUntil(a -> streams().contains(playlist), 10000);
        List<String> streams = streams();
        assertTrue("not played: " + playlist + " in " + streams, played);
        assertEquals(List.of(expected), streams.subList(0, Math.min(expected.length, streams.size())));
        stub.clearRequests();
    }

    private List<String> streams() {
        List<String> found = new ArrayList<>();
        for (String line : stub.requests()) {
            Matcher m = STREAM.matcher(line);
            if (m.find()) {
                found.add(m.group(1));
            }
        }
        return found;
    }

    private ListView events() {
        return screen.findViewById(R.id.listViewChannelsSports);
    }

    private void click(int position) {
        events().performItemClick(events().getChildAt(position), position, events().getItemIdAtPosition(position));
    }

    private void key(int code) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A finger held on the event's row for a second. */
    private void longPress(int position) {
        View row = events().getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        events().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        device.run(1000);
        events().dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        device.run(100);
    }

    private List<TextView> views(int id) {
        List<TextView> found = new ArrayList<>();
        for (TextView view : CatalogueTest.views(screen.getWindow().getDecorView(), TextView.class)) {
            if (view.getId() == id) {
                found.add(view);
            }
        }
        return found;
    }

    private List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(id)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }
}
