package nz.co.talvavio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.ui.AEMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part in the app's tests: starting the launcher activity, running the services that
 * the app starts and delivering what their threads post to the UI thread.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** A new process: the app's database helper, kept in a static, is opened anew. */
    static void newProcess() throws Exception {
        Field helper = AEApplication.class.getDeclaredField("sDbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    static ActivityController<AEMainActivity> launch(Intent intent) {
        ActivityController<AEMainActivity> controller = Robolectric.buildActivity(AEMainActivity.class, intent).setup();
        runServices();
        return controller;
    }

    static ActivityController<AEMainActivity> launch() {
        Application application = RuntimeEnvironment.getApplication();
        return launch(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
    }

    /** Runs each started service until it stops itself, then delivers what it posted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runServices() {
        Application application = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            try {
                Class serviceClass = Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
                for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                    Thread.sleep(10);
                }
                assertTrue(intent.getComponent().getShortClassName() + " did not finish", shadowOf(service.get()).isStoppedBySelf());
                service.destroy();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames for a second, so that animations such as the drawer's settle. */
    static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }
}
