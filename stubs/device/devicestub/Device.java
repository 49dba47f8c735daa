/*
 * Stand-in for the Android device (TV or phone) on Robolectric: it launches the app's activities as
 * the system would (from a launcher intent, then each one the app starts), keeps their back stack,
 * runs the main looper in real time while the app's background tasks talk to the stub server, and
 * tells which activity is resumed and what it shows. Intents for other apps (the package installer)
 * are kept in externalIntents().
 */
package devicestub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class Device {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> externalIntents = new ArrayList<>();
    /** Real time of the last step: the device's clock follows it, so delayed posts run when due. */
    private long clock = System.currentTimeMillis();

    /** Starts the activity that handles a MAIN intent of the given launcher category. */
    public Activity launch(String category) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        android.content.pm.ResolveInfo info =
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(intent);
    }

    /** Starts an activity of the app from an explicit intent, on top of the current one. */
    public Activity start(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            clearTop(intent.getComponent().getClassName());
        }
        ActivityController<? extends Activity> top = topController();
        if (top != null && !top.get().isFinishing()) {
            top.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        stack.add(controller);
        controller.setup();
        return controller.get();
    }

    /** Runs the device for the given time, following what the app starts and finishes. */
    public void run(long millis) {
        runUntil(activity -> false, millis);
    }

    /** Runs the device until the resumed activity satisfies the condition, or the time is up. */
    public boolean runUntil(Predicate<Activity> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            Activity top = top();
            if (top != null && condition.test(top)) {
                return true;
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Presses back on the resumed activity. */
    public void back() {
        top().onBackPressed();
        step();
    }

    public Activity top() {
        ActivityController<? extends Activity> top = topController();
        return top == null ? null : top.get();
    }

    public List<Intent> externalIntents() {
        return externalIntents;
    }

    private void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(next);
            } else {
                externalIntents.add(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() || controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
                ActivityController<? extends Activity> below = topController();
                if (wasTop && below != null && !below.get().isFinishing()) {
                    below.restart().resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clearTop(String className) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass().getName().equals(className)) {
                while (stack.size() > i) {
                    ActivityController<? extends Activity> removed = stack.remove(stack.size() - 1);
                    if (!removed.get().isDestroyed()) {
                        removed.pause().stop().destroy();
                    }
                }
                return;
            }
        }
    }

    private ActivityController<? extends Activity> topController() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The activity's name, then the text of each visible text view, one a line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('\n').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
