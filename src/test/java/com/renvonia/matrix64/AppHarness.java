/*
 * Test helpers that do what Android itself would do around the app's screens. bindableService must
 * run before an activity binds, because the shadow application answers bindService only from the
 * mapping it has recorded. giveSurface then replaces a view's holder and calls surfaceCreated
 * itself. await keeps the main looper running while background threads work, so the handler
 * messages they post are delivered.
 */
package com.renvonia.matrix64;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.net.ClientService;
import com.renvonia.matrix64.view.MatrixView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for tests: binds ClientService as Android would, and gives a MatrixView a
 * surface that draws into a bitmap.
 */
public final class AppHarness {

    private AppHarness() {
    }

    /** Makes the next bindService of ClientService connect to a freshly created service. */
    public static ClientService bindableService() {
        // The shadow application maps this exact intent to the service's binder, so an activity's
        // bindService connects with no real system service.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        Intent intent = new Intent(app, ClientService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ClientService.class), service.onBind(intent));
        return service;
    }

    /** MainActivity created, started and resumed, with the service bound and its surface made. */
    public static ActivityController<MainActivity> startMain() {
        bindableService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the work that setup posted, such as the service connection, before the
        // surface is given.
        shadowOf(Looper.getMainLooper()).idle();
        giveSurface(controller.get().matrixView, 641);
        return controller;
    }

    /** Sizes the view and creates its surface on a bitmap of edge x edge pixels. */
    public static Bitmap giveSurface(MatrixView view, int edge) {
        Bitmap bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(edge, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(edge, android.view.View.MeasureSpec.EXACTLY));
        // Set by hand because Robolectric gives the view no real surface; surfaceCreated is then
        // called directly, as the system would call it.
        view.holder = new BitmapHolder(bitmap);
        view.surfaceCreated(view.holder);
        return bitmap;
    }

    /** Waits up to timeoutMs for a condition, running the main looper between checks. */
    public static void await(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Checked only after a failed check, so a condition that holds at once never times
            // out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            // Queued main-thread messages run between checks, because the code under test posts
            // its results there from its own threads; the sleep gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs anything posted along with the change that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A surface holder whose canvas paints into a bitmap. */
    public static final class BitmapHolder implements SurfaceHolder {
        public final Bitmap bitmap;

        BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Every lock wraps the same bitmap, so frames paint over one another and the latest one
         * can be read from bitmap.
         */
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
        /**
         * Nothing needs posting: the canvas has already drawn straight into the bitmap.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * No Surface object exists, so code that asks for one gets null.
         */
        @Override public Surface getSurface() { return null; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    }
}
