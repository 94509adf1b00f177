/*
 * Checks the app's cold start under Robolectric and saves a picture of the main screen it ends on.
 * The splash activity must finish and name MainActivity in the intent it started. MainActivity is
 * then built from that intent after AppHarness has made the client service bindable. The test
 * checks that the application holds that service's binder, with MainActivity's listener as its
 * callback. Finally the window is laid out at 1080x1920, drawn with native graphics, overlaid with
 * the matrix surface's bitmap and written to target/main-screen.png.
 */
package com.renvonia.matrix64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.activity.StartingActivity;
import com.renvonia.matrix64.version2.release.R;
import com.renvonia.matrix64.view.BatteryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.thread.ThreadPoolManager;

import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes Bitmap and Canvas draw real pixels, which the PNG written at the end
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void splashHandsOverToMainWhoseServiceIsBound() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Robolectric creates the application before the test body runs, so this checks that the
        // thread pool's static instance is already set by then.
        assertNotNull(ThreadPoolManager.instance);
        // Granted before any activity is built, so permission checks made while the splash and
        // main screens set up see them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        StartingActivity splash = Robolectric.buildActivity(StartingActivity.class).setup().get();
        // The splash has to finish itself within the 3000 given to AppHarness.await before its
        // started intent is read; if it started nothing, next is null and the assert below fails
        // with a NullPointerException.
        AppHarness.await(splash::isFinishing, 3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Made bindable before MainActivity is built, so the bind MainActivity makes during setup
        // reaches this service instance.
        com.renvonia.matrix64.net.ClientService service = AppHarness.bindableService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling the main looper runs posted work, such as the service connection callback, before
        // the asserts read app.clientService.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service.binder, app.clientService);
        assertSame(main.connectionListener, app.clientService.callback);
        assertEquals(64, main.matrixView.gridSize);
        assertEquals(View.GONE, main.findViewById(R.id.layout_menu).getVisibility());
        assertEquals(100, ((BatteryView) main.findViewById(R.id.view_battery)).getPower());
        // Java and the surefire fork run in their own network namespace: only loopback and the scan pair
        assertTrue(java.net.NetworkInterface.networkInterfaces().allMatch(i -> i.getName().matches("lo|scan[01]")));

        // The start: the main screen as a PNG, the matrix's surface drawn where the view is
        View root = main.getWindow().getDecorView();
        // An exact 1080x1920 pass gives every view, matrixView included, a real size; without it
        // getWidth below would give 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap matrix = AppHarness.giveSurface(main.matrixView, main.matrixView.getWidth());
        AppHarness.await(() -> main.matrixView.screenshot != null, 3000);
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        int[] at = new int[2];
        main.matrixView.getLocationInWindow(at);
        // getLocationInWindow gives the view's top-left in window pixels, which match the bitmap's
        // because the window was laid out from 0,0 at the bitmap's size.
        canvas.drawBitmap(matrix, at[0], at[1], null);
        // The path is relative to the working directory and the file is overwritten on each run.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
