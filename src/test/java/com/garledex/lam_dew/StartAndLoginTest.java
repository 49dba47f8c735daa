/*
 * Robolectric tests of app start and sign-in: the TV and phone splash screens, the update check
 * and the APK install intent, the device lookup with its retries and reconnect panel, the login
 * requests with their refusal toast, the blocked-device screen and the locally stored user. Most
 * tests launch the app through Device by launcher category and wait with runUntil for the next
 * screen. They start the stub server through AppTestSupport.stub(), or call
 * StubServer.start().stop() so that requests fail. Every test that stops the server starts it
 * again in a finally block, so later tests find it running. toLogin, panelShown and text are
 * shared by several tests.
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
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garledex.lam_dew.source.DB.DbHelper;
import com.garledex.lam_dew.source.Mobile.SplashMobileActivity;
import com.garledex.lam_dew.source.Models.Login.Login;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.CuentaLigada.BloqueoEquipoActivity;
import com.garledex.lam_dew.source.UI.Login.LoginActivity;
import com.garledex.lam_dew.source.UI.Login.SplashActivity;
import com.garledex.lam_dew.source.UI.Principal.CprincipalFragment;
import com.garledex.lam_dew.source.Utils.Utils;
import com.garledex.lam_dew.source.checkUpdate.ApkUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import devicestub.Device;
import stubserver.StubServer;

/** Jobs 1 to 5: TV and phone start, update, login, blocked device. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    /**
     * The refusal the stub answers for the demo credentials; the stored-user test also builds a
     * lookup answer carrying this message.
     */
    private static final String REFUSAL = "Cuenta inactiva, favor de contactar a su proveedor.";

    private final Device device = new Device();

    /**
     * Launches by the given launcher category and waits up to 15 seconds for the login screen; it
     * returns the splash activity, not the login one.
     */
    private Activity toLogin(String launcher) {
        Activity splash = device.launch(launcher);
        assertTrue(device.runUntil(a -> a instanceof LoginActivity, 15000));
        return splash;
    }

    /**
     * True while the reconnect panel, lyReconexion, is visible.
     */
    private static boolean panelShown(Activity activity) {
        return activity.findViewById(R.id.lyReconexion).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tvStartShowsVersionAndDateThenNoLinkedUserOpensLogin() throws Exception {
        StubServer stub = AppTestSupport.stub();
        // The flag is set to true first, so the assertion below proves the TV splash resets it to
        // false.
        CprincipalFragment.IS_MOBILE = true;
        Activity splash = device.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
        assertTrue(splash instanceof SplashActivity);
        assertFalse(CprincipalFragment.IS_MOBILE);
        assertEquals("LAM TV V1.0", text(splash, R.id.tvVersion));
        // The shown date is parsed with the pattern "yyyy MMM dd hh:mm aaa" in the default locale
        // and must lie within two minutes of now.
        long shown = new SimpleDateFormat("yyyy MMM dd hh:mm aaa").parse(text(splash, R.id.tvDate)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 120_000);

        assertTrue(device.runUntil(a -> a instanceof LoginActivity, 15000));
        List<String> requests = stub.requests();
        // The update check must come before the device lookup. If either is missing, indexOf gives
        // -1 and the check fails: the empty fallback string matches no request.
        int update = requests.indexOf("GET /updates/version_prod.json");
        int lookup = requests.indexOf(requests.stream().filter(r -> r.contains("/usuario/dispositivo?idDevice=")).findFirst().orElse(""));
        assertTrue(requests.toString(), update >= 0 && update < lookup);
    }

    @Test
    public void phoneStartMarksPhoneModeAndBackFromLoginClosesThroughPhoneSplash() {
        AppTestSupport.stub();
        // Set to false so the assertion after launch proves the phone splash sets it to true.
        CprincipalFragment.IS_MOBILE = false;
        Activity splash = toLogin(Intent.CATEGORY_LAUNCHER);
        assertTrue(splash instanceof SplashMobileActivity);
        assertTrue(CprincipalFragment.IS_MOBILE);
        assertEquals("LAM TV V1.0", text(splash, R.id.tvVersion));

        device.run(300); // the login screen's background load starts 100 ms after it opens
        device.back();
        // A null top means no activity is left: back from login goes through the phone splash,
        // which finishes.
        assertNull("the phone splash is restarted over the task and finishes", device.top());
    }

    @Test
    public void connectionErrorShowsReconnectPanelAfterThreeRetriesAndItsButtonRetries() {
        // Starts and stops the stub at once so the app's requests fail with a connection error.
        StubServer.start().stop();
        try {
            long start = System.currentTimeMillis();
            Activity splash = device.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
            assertTrue(device.runUntil(StartAndLoginTest::panelShown, 45000));
            // The panel must not appear before 30 seconds, that is three waits of 10 seconds.
            assertTrue("three 10 s retries first", System.currentTimeMillis() - start >= 30000);
            assertEquals("Error de conexión\n", text(splash, R.id.tvErrorConexion));
            assertEquals(View.GONE, splash.findViewById(R.id.lyProgressBar).getVisibility());

            StubServer stub = AppTestSupport.stub();
            splash.findViewById(R.id.btnReintentarConexion).performClick();
            // The retry button hides the panel and shows the progress bar at once, before any
            // answer arrives.
            assertFalse(panelShown(splash));
            assertEquals(View.VISIBLE, splash.findViewById(R.id.lyProgressBar).getVisibility());
            assertTrue(device.runUntil(a -> a instanceof LoginActivity, 15000));
            assertTrue(requested(stub, "/usuario/dispositivo"));
        } finally {
            // Restarted so later tests find the server up.
            StubServer.start();
        }
    }

    @Test
    public void deviceLookupRetriesUntilTheServerAnswers() throws Exception {
        StubServer.start().stop();
        Thread main = Thread.currentThread();
        // The server comes back while the lookup waits after its first refused attempt.
        Thread restart = new Thread(() -> {
            // The helper gives up watching after 20 seconds and starts the server anyway, so the
            // test cannot hang.
            long end = System.currentTimeMillis() + 20000;
            while (!waitingInLookup(main) && System.currentTimeMillis() < end) {
                pause(50);
            }
            StubServer.start();
        });
        restart.start();
        try {
            long start = System.currentTimeMillis();
            device.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
            assertTrue(device.runUntil(a -> a instanceof LoginActivity, 25000));
            // At least one 10-second wait passed between the refused lookup and the one that
            // reached the server.
            assertTrue("one 10 s wait", System.currentTimeMillis() - start >= 10000);
            restart.join();
            // Only requests the server received are listed: the update check went out while it was
            // down, and exactly one lookup got through.
            List<String> served = StubServer.start().requests();
            assertFalse("the update check was refused", served.contains("GET /updates/version_prod.json"));
            assertEquals(1, served.stream().filter(r -> r.contains("usuario/dispositivo")).count());
        } finally {
            restart.join();
            StubServer.start();
        }
    }

    /**
     * Reads another thread's stack: its top frame must be a sleep method and some frame
     * getForIduDevice, meaning the main thread is waiting between lookup attempts. The length
     * check covers an empty stack.
     */
    private static boolean waitingInLookup(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        boolean sleeping = stack.length > 0 && stack[0].getMethodName().startsWith("sleep");
        return sleeping && Arrays.stream(stack).anyMatch(e -> e.getMethodName().equals("getForIduDevice"));
    }

    private static void pause(long millis) {
        try {
            // The interrupt flag is restored so the caller can still see it.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void newerVersionShowsDialogAndDownloadsApkForTheInstaller() throws Exception {
        StubServer stub = AppTestSupport.stub();
        // The stub now offers version code 2, so the app is expected to find an update.
        stub.setUpdateVersionCode(2);
        device.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
        assertTrue(device.runUntil(a -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hay una nueva versión de LAM TV disponible.", shadowOf(dialog).getMessage().toString());
        // While the dialog is open, the device lookup must not have been sent.
        assertFalse("the dialog stands instead of the device lookup", requested(stub, "usuario/dispositivo"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Device records intents that leave the app; the install intent is expected among them
        // within 10 seconds.
        assertTrue(device.runUntil(a -> !device.externalIntents().isEmpty(), 10000));
        assertTrue(requested(stub, "GET /updates/lam_dew.apk"));
        Intent install = device.externalIntents().get(0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        // On current platforms the APK is handed over as a content URI from the app's own provider
        // authority, with read permission granted through the flag checked next.
        assertEquals("com.garledex.lam_dew.update.provider", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The download is saved as update.apk in the files directory; its first zip entry must be
        // stub.txt, the stub's file.
        assertEquals("stub.txt", zipEntry(new File(AppTestSupport.context().getFilesDir(), "update.apk")));
    }

    @Test
    public void olderPlatformGetsTheApkReadableButNotWritableByOthers() throws Exception {
        Path apk = new File(AppTestSupport.context().getFilesDir(), "update.apk").toPath();
        Files.write(apk, new byte[]{1});
        // The file starts readable and writable by its owner only.
        Files.setPosixFilePermissions(apk, PosixFilePermissions.fromString("rw-------"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 23 through reflection and restored in finally, so other tests see
        // the real level. At this level the intent must carry a plain file URI.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            assertEquals(Uri.fromFile(apk.toFile()), ApkUtils.getApkInstallIntent(AppTestSupport.context(), apk.toFile()).getData());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Polls for up to 5 seconds, 100 rounds of 50 ms, since the permission change may land
        // after the call returns.
        for (int i = 0; i < 100 && !Files.getPosixFilePermissions(apk).contains(PosixFilePermission.OTHERS_READ); i++) {
            pause(50);
        }
        // The APK must end up readable by group and others but writable only by its owner.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(apk)));
    }

    private static String zipEntry(File file) throws Exception {
        try (InputStream in = new java.io.FileInputStream(file); ZipInputStream zip = new ZipInputStream(in)) {
            // Only the first entry is read; an archive with no entries would make getNextEntry
            // return null and this line throw.
            return zip.getNextEntry().getName();
        }
    }

    @Test
    public void loginSendsTypedCredentialsByButtonAndEnterAndShowsTheRefusal() {
        StubServer stub = AppTestSupport.stub();
        toLogin(Intent.CATEGORY_LEANBACK_LAUNCHER);
        Activity login = device.top();
        EditText user = login.findViewById(R.id.editTextUser);
        EditText password = login.findViewById(R.id.editTextPassword);

        user.setText("demo");
        password.setText("demo123");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(device.runUntil(a -> ShadowToast.shownToastCount() == 1, 5000));
        // The query must end with "&" after the password, as sent for the typed values.
        assertTrue(requested(stub, "/usuario/login?usuario=demo&password=demo123&"));
        assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());

        // An empty user name and a password with a space test both empty input and encoding.
        user.setText("");
        password.setText("a b");
        // Enter in the password field must send the login, just as the button does.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(device.runUntil(a -> ShadowToast.shownToastCount() == 2, 5000));
        // The space is encoded as %20.
        assertTrue(requested(stub, "/usuario/login?usuario=&password=a%20b&"));
        // The key down and up together must send only one request.
        assertEquals(1, stub.requests().stream().filter(r -> r.contains("password=a%20b")).count());
        assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof LoginActivity);

        device.back();
        // Back from login goes through the splash, which is restarted over the task and finishes,
        // leaving no activity.
        assertNull("the splash is restarted over the task and finishes", device.top());
    }

    @Test
    public void loginConnectionErrorShowsReconnectPanelWhoseButtonSendsAgain() {
        toLogin(Intent.CATEGORY_LEANBACK_LAUNCHER);
        Activity login = device.top();
        ((EditText) login.findViewById(R.id.editTextUser)).setText("demo");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("demo123");
        // The server stops only after the login screen has opened, so only the login request
        // fails.
        StubServer.start().stop();
        try {
            login.findViewById(R.id.btnLogin).performClick();
            assertTrue(device.runUntil(StartAndLoginTest::panelShown, 5000));
            assertEquals("Error de conexión\n", text(login, R.id.tvErrorConexion));

            StubServer stub = AppTestSupport.stub();
            login.findViewById(R.id.btnReintentarConexion).performClick();
            // After the retry, the refusal toast shows the request reached the restarted server.
            assertTrue(device.runUntil(a -> ShadowToast.shownToastCount() == 1, 5000));
            assertFalse(panelShown(login));
            assertTrue(requested(stub, "/usuario/login?usuario=demo&password=demo123&"));
            assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void blockedUserSeesMessageIsCheckedAgainAfterTenSecondsAndCloses() {
        StubServer stub = AppTestSupport.stub();
        toLogin(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // A blocked user with id 1001 is passed straight to initApp, so the block screen opens
        // without a server answer.
        User blocked = new User(1001L, "demo", "demo123");
        blocked.setBlock(true);
        blocked.setMessage("Equipo bloqueado por adeudo.");
        Login.initApp(blocked, device.top());
        assertTrue(device.runUntil(a -> a instanceof BloqueoEquipoActivity, 2000));
        Activity block = device.top();
        String shown = text(block, R.id.txtBloqueoEquipo);
        // The screen is expected to show the server's message followed by the contact line, with
        // no full stop between them.
        assertTrue(shown, shown.contains("Equipo bloqueado por adeudo, favor de contactar a tu proveedor."));
        assertTrue(shown, shown.contains("Usuario: demo"));

        stub.clearRequests();
        long start = System.currentTimeMillis();
        assertTrue(device.runUntil(a -> requested(stub, "usuario/dispositivo"), 15000));
        // The lookup must come back no sooner than 9 seconds after the clear, matching a check
        // every 10 seconds.
        assertTrue(System.currentTimeMillis() - start >= 9000);
        device.run(200);
        // The lookup finds no user, so the block screen stays on top.
        assertTrue("no user: the block screen stays", device.top() == block);

        block.findViewById(R.id.btnCloseAPP).performClick();
        device.run(100);
        assertNull("the splash is restarted over the task and finishes", device.top());
    }

    @Test
    public void databaseOfTheVersionBeforeOpensWithItsUser() throws Exception {
        AppTestSupport.storeUser(AppTestSupport.DEMO_ID, "demo", "demo123", false, "2099-12-31");
        SQLiteDatabase db = new DbHelper(AppTestSupport.context()).getWritableDatabase();
        // Marks the database with schema version 12, so the next open goes through
        // SQLiteOpenHelper's version handling; the stored user must still read back.
        db.setVersion(12);
        db.close();
        assertEquals("demo", User.getInstance(AppTestSupport.context()).getUserName());
    }

    @Test
    public void userStoredByLoginIsReadBackAndTheLookupAnswerReplacesIt() throws Exception {
        AppTestSupport.storeUser(1002, "adulto", "adulto123", true, "2099-12-31");
        User read = User.getInstance(AppTestSupport.context());
        assertEquals(1002, read.getId());
        assertEquals("adulto", read.getUserName());
        assertEquals("adulto123", read.getPassword());
        assertEquals("2099-12-31", read.getFechaVencimiento());
        assertTrue(read.isAdultos());
        // A stored user with an expiry far ahead passes the local check.
        assertTrue(Utils.confirmUserLocal(read));

        // A lookup answer for an unknown device: status false, cve 0, no expiry date and the
        // refusal as its message.
        JSONObject noUser = new JSONObject().put("status", false).put("adultos", false).put("cve", 0)
                .put("usuario", "").put("passwordStr", "").put("fecha_vencimiento", JSONObject.NULL)
                .put("bloqueo", false).put("esDemo", false).put("mensaje", REFUSAL);
        // Loading this answer also replaces the stored user, so the next getInstance returns id 0
        // with no adult access.
        User answer = User.loadUser(noUser, AppTestSupport.context());
        assertEquals(REFUSAL, answer.getMessage());
        assertFalse(answer.isActive());
        User after = User.getInstance(AppTestSupport.context());
        assertEquals(0, after.getId());
        assertFalse(after.isAdultos());
        assertFalse("no expiry date: the check refuses", Utils.confirmUserLocal(after));
    }
}
