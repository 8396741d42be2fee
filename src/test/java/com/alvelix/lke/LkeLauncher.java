/*
 * Runs the app for viewing, not for checking: start makes sure something answers on the API port,
 * starts an activity, pumps the main looper for about three seconds, then has show dump texts and
 * render images. show handles one window, first the activity's and then any open dialog's, and
 * printTexts walks the visible views of that window.
 */
package com.alvelix.lke;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvelix.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does: the stub API server on loopback (unless one answers there
 * already), then the launcher activity, or the screen named by -Dlke.screen. It lets the requests
 * answer, prints the texts the screen shows and writes it to target/screen.png (an open dialog to
 * target/screen-dialog.png). Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LkeLauncher {

    @Test
    public void start() throws Exception {
        ApiServer server = null;
        int port = AppTestSupport.port();
        // A successful connect means another server owns the port, so server stays null and is not
        // stopped at the end; any failure to connect starts one here.
        try (Socket probe = new Socket("127.0.0.1", port)) {
            System.out.println("API server already answers on port " + port);
        } catch (Exception e) {
            server = ApiServer.start(port);
        }
        String screen = System.getProperty("lke.screen", "MainActivity");
        // -Dlke.screen takes a simple class name in this package; asSubclass throws
        // ClassCastException when the class is not an Activity.
        Class<? extends Activity> cls = Class.forName("com.alvelix.lke." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, new Intent()).setup().get();
        // Thirty rounds of idling the looper, with 100 ms sleeps, give background responses time
        // to post back; the final idle runs whatever the last sleep queued.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView(), new File("target/screen.png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            show(dialog.getWindow().getDecorView(), new File("target/screen-dialog.png"));
        }
        if (server != null) {
            server.stop();
        }
    }

    private static void show(View root, File png) throws Exception {
        printTexts(root);
        // Sizes are clamped to at least 1 because createBitmap rejects a zero width or height, as
        // an unmeasured view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white fill first means areas the views leave transparent do not come out black in the
        // PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getPath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
