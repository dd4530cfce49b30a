package com.ex.jo.plus.showdb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ex.jo.showdb.Util;
import com.ex.jo.showdb.stubs.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric, its host here: mvn -q test -Dtest=Start -Dmic=FILE -Dseconds=N.
 * FILE is raw 16-bit little-endian PCM that the microphone stand-in plays in a loop (none: silence).
 * Prints what the screen shows once a second and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String mic = System.getProperty("mic", "");
        int seconds = Integer.getInteger("seconds", 10);

        // The user allows the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.play(mic.isEmpty() ? new short[0] : Util.byte2short(Files.readAllBytes(Paths.get(mic))));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView db = activity.findViewById(R.id.text_show_decibel);
        TextView state = activity.findViewById(R.id.text_show_state);

        for (int second = 1; second <= seconds; second++) {
            // The app's own thread reads the microphone; the main looper runs what it posts.
            for (int tick = 0; tick < 20; tick++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String message = dialog != null && dialog.isShowing() ? " | dialog: " + shadowOf(dialog).getMessage() : "";
            System.out.println(second + "s: " + db.getText() + " | " + state.getText() + message);
        }

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/screen.png");

        controller.pause().stop().destroy();
    }
}
