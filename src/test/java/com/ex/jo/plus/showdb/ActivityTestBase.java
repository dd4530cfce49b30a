package com.ex.jo.plus.showdb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.ex.jo.showdb.stubs.Microphone;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as Robolectric starts the app, with the microphone stand-in playing a tone. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** A 1 kHz sine in 44.1 kHz stereo: amplitude 3277 reads 68 dB, 1036 reads 58 dB, 0 is silence. */
    static short[] tone(int amplitude) {
        short[] samples = new short[2 * 4410];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 1000 * (i / 2) / 44100.0));
        }
        return samples;
    }

    /** Starts the app as a user who allowed the microphone, while it hears a tone. */
    void launchWithTone(int amplitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.play(tone(amplitude));
        launch();
    }

    void launch() {
        ShadowLog.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Runs the main looper while the app's reading thread works, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("not within 5 s", condition.getAsBoolean());
    }

    void waitForText(int id, String text) throws InterruptedException {
        waitFor(() -> text(id).equals(text));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("showdb", Context.MODE_PRIVATE);
    }

    /** The message of the dialog that closes the app, once it shows. */
    static String closeMessage() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
