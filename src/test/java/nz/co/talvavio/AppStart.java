package nz.co.talvavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import nz.co.talvavio.ui.AEMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher does, in Robolectric, its host here: `mvn -q test -Dtest=AppStart`.
 * Robolectric creates AEApplication; this plays Android's part of running the services that the
 * app starts, then prints the title and the contents drawer's chapters and writes
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<AEMainActivity> controller = Robolectric.buildActivity(AEMainActivity.class, launch).setup();
        AEMainActivity activity = controller.get();

        // Android's part: run each service that the app started.
        Intent service;
        int startId = 1;
        while ((service = shadowOf(application).getNextStartedService()) != null) {
            Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
            Robolectric.buildService((Class) serviceClass, service).create().startCommand(0, startId++);
        }
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView chapters = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < chapters.getAdapter().getCount(); i++) {
            System.out.println("Chapter: " + chapters.getAdapter().getItem(i));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
