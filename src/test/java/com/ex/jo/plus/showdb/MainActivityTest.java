/*
 * Drives MainActivity through its start, the microphone permission prompt, failing reads, taps on
 * the readouts, a hidden tap sequence stored in preferences, and pause, back and destroy. Sound
 * comes from Microphone, and results arrive from the app's reading thread, so each check goes
 * through waitFor, which idles the main looper until the condition holds. ShadowLog and
 * ShadowDialog show what the app logged and which dialog it raised. Preferences live for the whole
 * test, so a relaunch inside one test reads what the first launch stored.
 */
package com.ex.jo.plus.showdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ex.jo.showdb.stubs.Microphone;
import com.ex.jo.showdb.view.MyView2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends ActivityTestBase {

    @Test
    public void startShowsTheMeterScreenWithTheAdViewHidden() {
        launchWithTone(3277);

        assertTrue(activity.findViewById(R.id.view_my1) instanceof MyView2);
        // The dB text, the description, the country text and the settings button all start
        // visible.
        for (int id : new int[] {R.id.text_show_decibel, R.id.text_show_state, R.id.text_show_country, R.id.image_button1}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutPermissionItAsksAndAGrantRebuildsTheRecorder() throws Exception {
        // No grant here, so each Microphone read returns AudioRecord.ERROR_INVALID_OPERATION.
        Microphone.play(tone(3277));
        launch();
        // The launch asks for exactly one permission, RECORD_AUDIO.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // More than 11 failed reads: while the request is open they do not close the app.
        Thread.sleep(800);
        // Runs anything the reading thread posted, so a closing dialog would already exist if one
        // had been made.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Granting comes first because Microphone checks the permission on each read; the result
        // callback alone would leave reads failing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A 3277 tone reads 68 dB.
        waitForText(R.id.text_show_decibel, "68 dB");
    }

    @Test
    public void failedReadsAfterADenialCloseWithThePermissionMessage() throws Exception {
        Microphone.play(tone(3277));
        launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // As on a phone, the prompt pauses the activity, and it resumes after the answer.
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        controller.resume();
        // The same request object shows that resuming after a denial does not ask again.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // The two bracketed codes are part of the expected message and are compared as written.
        assertEquals(activity.getString(R.string.record_start_error_permission) + "(0)(-1)", closeMessage());
    }

    @Test
    public void readingsBelowMinus200CloseWithTheirCodesAndOkFinishes() throws Exception {
        // Amplitude 0 gives all-zero samples; UtilTest shows that a constant signal yields
        // Integer.MIN_VALUE, which is below -200.
        launchWithTone(0);

        assertEquals(activity.getString(R.string.record_start_error_38) + "(0)(-2)", closeMessage());
        // Pressing OK on the closing dialog is what leads to finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void tapsCycleTheDbTextAndToggleTheDescription() throws Exception {
        launchWithTone(3277);
        TextView db = activity.findViewById(R.id.text_show_decibel);
        waitForText(R.id.text_show_decibel, "68 dB");
        // The size before any tap, so the first tap can be shown to enlarge the text.
        float size = db.getTextSize();

        // Three taps cycle the readout: the number alone in larger text, then blank, then number
        // with unit again.
        db.performClick();
        waitForText(R.id.text_show_decibel, "68");
        assertTrue(db.getTextSize() > size);
        db.performClick();
        // Trimmed because the blank state may still hold spaces.
        waitFor(() -> text(R.id.text_show_decibel).trim().isEmpty());
        db.performClick();
        waitForText(R.id.text_show_decibel, "68 dB");

        // Two taps on the description hide it and then bring it back.
        activity.findViewById(R.id.text_show_state).performClick();
        waitFor(() -> text(R.id.text_show_state).trim().isEmpty());
        activity.findViewById(R.id.text_show_state).performClick();
        waitForText(R.id.text_show_state, activity.getString(R.string.db6070));
    }

    /** Waits until MainActivity has logged a message that holds this text. */
    private static void waitForLog(String text) throws InterruptedException {
        // launch clears ShadowLog, so lines from an earlier launch in the same test cannot satisfy
        // this wait.
        waitFor(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.contains(text)));
    }

    private static void waitForSecretCheck() throws InterruptedException {
        // The tap sequences in these tests are made only after the app has logged this check.
        waitForLog("checkCode() - res(");
    }

    /**
     * The hidden order: dB text, then description, then settings button.
     */
    private void tapDbTextStateTextThenSettings() {
        activity.findViewById(R.id.text_show_decibel).performClick();
        activity.findViewById(R.id.text_show_state).performClick();
        activity.findViewById(R.id.image_button1).performClick();
    }

    @Test
    public void hiddenCodeStoresOneAndHidesTheAdView() throws Exception {
        launchWithTone(3277);
        View adView = activity.findViewById(R.id.adView);
        // Forced visible so that hiding it can be observed.
        adView.setVisibility(View.VISIBLE);
        waitForSecretCheck();

        tapDbTextStateTextThenSettings();

        // -1 as the default tells a missing key apart from a stored 0.
        assertEquals(1, prefs().getInt("adkey", -1));
        assertEquals(View.INVISIBLE, adView.getVisibility());
    }

    @Test
    public void anyOtherOrderStoresZeroWhichTheNextStartReads() throws Exception {
        launchWithTone(3277);
        waitForSecretCheck();
        // The settings button alone, outside the sequence, stores 0.
        activity.findViewById(R.id.image_button1).performClick();
        assertEquals(0, prefs().getInt("adkey", -1));

        close();
        launchWithTone(3277);
        View adView = activity.findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        waitForSecretCheck();
        // The second launch starts with 0 stored; the correct sequence then leaves both the stored
        // 0 and the visible ad view unchanged.
        tapDbTextStateTextThenSettings();

        assertEquals(0, prefs().getInt("adkey", -1));
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void pauseAndBackReleaseTheMicrophoneResumeRebuildsItDestroyEndsTheLoop() throws Exception {
        launchWithTone(3277);
        waitForText(R.id.text_show_decibel, "68 dB");

        // While paused, a new 58 dB tone must not reach the screen, so the readout stays at 68.
        controller.pause();
        Microphone.play(tone(1036));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("68 dB", text(R.id.text_show_decibel));

        controller.resume();
        // Resuming rebuilds the recorder, and the new tone shows.
        waitForText(R.id.text_show_decibel, "58 dB");

        // Back also stops reading, so the 68 dB tone is never shown.
        activity.onBackPressed();
        Microphone.play(tone(3277));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("58 dB", text(R.id.text_show_decibel));

        close();
        // Destroying ends the reading loop, which logs this line.
        waitForLog("thread end");
    }
}
