/*
 * The README's start command: runs the app on the device stand-in (Robolectric) against the stub
 * server, from the TV launcher (-Dlaunch=tv) or the phone launcher (-Dlaunch=phone), for
 * -Dseconds=N seconds, then prints the resumed activity with the texts it shows and writes
 * target/screenshot-<launch>.png. -Dupdate.version=N has the stub offer that versionCode (the update job).
 * Run through Maven: mvn test -Dtest=DeviceRun -Dlaunch=tv -Dseconds=15
 */
package devicestub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {

    @Test
    public void run() throws Exception {
        String launch = System.getProperty("launch", "tv");
        boolean tv = launch.equals("tv");
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-television-mdpi" : "w360dp-h640dp-port-mdpi");
        StubServer stub = StubServer.start();
        if (System.getProperty("update.version") != null) {
            stub.setUpdateVersionCode(Integer.getInteger("update.version"));
        }
        Device device = new Device();
        device.launch(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        device.run(Long.parseLong(System.getProperty("seconds", "15")) * 1000);
        Activity top = device.top();
        System.out.println("Resumed: " + Device.describe(top));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder("Dialog:");
            Device.texts(dialog.getWindow().getDecorView(), texts);
            System.out.println(texts);
        }
        File png = new File("target/screenshot-" + launch + ".png");
        Device.screenshot(top, png);
        System.out.println("Screenshot: " + png);
    }
}
