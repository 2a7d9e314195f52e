package welvevex.videobackgroundchnager.Activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Starts the editor as Android would, with a cut-out PNG left in external storage, and uses it. */
class Editor {

    static final int CUT_OUT_COLOR = Color.BLUE;

    final ActivityController<InsertBackgroundActivity> controller;
    final InsertBackgroundActivity activity;
    final FrameLayout frame;

    /** A narrow cut-out (40x200), so that most of the frame is left to the background. */
    Editor() throws Exception {
        Bitmap cutOut = Bitmap.createBitmap(40, 200, Bitmap.Config.ARGB_8888);
        cutOut.eraseColor(CUT_OUT_COLOR);
        try (FileOutputStream out = new FileOutputStream(file("temporary_new_cut_out_tai.png"))) {
            cutOut.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller = Robolectric.buildActivity(InsertBackgroundActivity.class).setup();
        activity = controller.get();
        frame = activity.findViewById(welvevex.videobackgroundchnager.R.id.frameLayoutSticker);
        waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        // The storage permission request comes first; the screens opened by the editor follow it.
        shadowOf(activity).clearNextStartedActivities();
    }

    static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    boolean touch(float x, float y) {
        return touch(x, y, x, y);
    }

    /** A finger put down at (x, y), moved to (toX, toY) and lifted; returns whether the down was taken. */
    boolean touch(float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        boolean taken = frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
        return taken;
    }

    /** What the view shows once laid out, as a bitmap of its size. */
    static Bitmap render(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
