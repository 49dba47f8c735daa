/*
 * The README's start command: runs the app on the device stand-in (Robolectric) against the stub
 * server, from the TV launcher (-Dlaunch=tv) or the phone launcher (-Dlaunch=phone), for
 * -Dseconds=N seconds, then prints the resumed activity with the texts it shows and writes
 * target/screenshot-<launch>.png. Run through Maven: mvn test -Dtest=DeviceRun -Dlaunch=tv -Dseconds=15
 */
package devicestub;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
        StubServer.start();
        Device device = new Device();
        device.launch(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        device.run(Long.parseLong(System.getProperty("seconds", "15")) * 1000);
        Activity top = device.top();
        System.out.println("Resumed: " + Device.describe(top));
        File png = new File("target/screenshot-" + launch + ".png");
        Device.screenshot(top, png);
        System.out.println("Screenshot: " + png);
    }
}
