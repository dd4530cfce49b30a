/*
 * Exercises the settings list, opened from the button or the options menu, and the intents its
 * items start. Most of the file covers the calibrate dialog: its NumberPicker holds 200 plus the
 * offset, each offset step changes the main readout at once, OK stores the offset under
 * "calibrate" and Cancel returns to the stored one. The dialog's own reading follows the
 * microphone without the offset. The last test builds the calibrate row adapter directly to check
 * how often it redraws its reading.
 */
package com.ex.jo.plus.showdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ex.jo.showdb.stubs.Microphone;
import com.ex.jo.showdb.view.ListAdapterDialogCalibrate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsTest extends ActivityTestBase {

    private AlertDialog openSettings() {
        activity.findViewById(R.id.image_button1).performClick();
        // Assumes the click shows its dialog at once, so the latest dialog is the settings list.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Item labels as plain strings, so whole lists compare with equals.
     */
    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    /** Picks Calibrate in the settings list and waits for the dialog's row to be laid out. */
    private AlertDialog openCalibrate() throws InterruptedException {
        // Item 0 is Calibrate, the first label of the settings list.
        shadowOf(openSettings()).clickOnItem(0);
        AlertDialog calibrate = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's row is inflated after the dialog shows, so its views are waited for.
        waitFor(() -> calibrate.findViewById(R.id.numberPicker) != null);
        return calibrate;
    }

    /**
     * A programmatic NumberPicker.setValue does not call the change listener, so the listener is
     * called by hand with the old value before the new one is set.
     */
    private static void movePicker(NumberPicker picker, int value) {
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), value);
        picker.setValue(value);
    }

    @Test
    public void buttonAndMenuOpenTheListWithAdFreeOnlyWhileTheAdShows() {
        launchWithTone(3277);
        // Four items are expected; two of them are fixed text rather than resources.
        List<String> items = Arrays.asList(activity.getString(R.string.popup_setting_menu1),
                activity.getString(R.string.mailtodeveloper), "Please rate this app",
                "Share App \"" + activity.getString(R.string.app_name) + "\"");

        AlertDialog settings = openSettings();
        assertEquals(activity.getString(R.string.popup_setting_title), shadowOf(settings).getTitle());
        assertEquals(items, items(settings));
        settings.dismiss();

        // The options menu builds a new dialog with the same four items.
        activity.openOptionsMenu();
        AlertDialog fromMenu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(settings, fromMenu);
        assertEquals(items, items(fromMenu));
        fromMenu.dismiss();

        // With the ad view showing, a fifth item is appended.
        activity.findViewById(R.id.adView).setVisibility(View.VISIBLE);
        List<String> withAd = items(openSettings());
        assertEquals(5, withAd.size());
        assertEquals("Ad Free Version", withAd.get(4));
    }

    /**
     * Opens a fresh settings list, picks one item and takes the intent it started; each call
     * consumes one started intent.
     */
    private Intent pick(int item) {
        shadowOf(openSettings()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mailRateShareAndAdFreeStartTheirIntents() {
        launchWithTone(3277);
        // The ad view must show, or item 4 does not exist.
        activity.findViewById(R.id.adView).setVisibility(View.VISIBLE);
        String store = "market://details?id=";

        Intent mail = pick(1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.developer_info_email), mail.getDataString());

        Intent rate = pick(2);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store + activity.getString(R.string.app_playstore_id), rate.getDataString());

        Intent share = pick(3);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the ending is checked, as the text before the store id is not fixed here.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + activity.getString(R.string.app_playstore_id)));

        Intent adFree = pick(4);
        assertEquals(Intent.ACTION_VIEW, adFree.getAction());
        assertEquals(store + activity.getString(R.string.app_plus_playstore_id), adFree.getDataString());
    }

    @Test
    public void calibrateOkSavesTheOffsetThatTheNextStartLoads() throws Exception {
        launchWithTone(3277);
        waitForText(R.id.text_show_decibel, "68 dB");
        AlertDialog calibrate = openCalibrate();
        TextView reading = calibrate.findViewById(R.id.text1);
        TextView offset = calibrate.findViewById(R.id.text2);
        NumberPicker picker = calibrate.findViewById(R.id.numberPicker);
        // The dialog shows the reading after an opening bracket, and offset 0 shows as "+0".
        assertEquals("(68", reading.getText().toString());
        assertEquals("+0", offset.getText().toString());
        assertEquals(0xFFFFFF00, offset.getCurrentTextColor());
        // 200 stands for offset 0: 205 is +5, 197 is -3 and 198 is -2.
        assertEquals(200, picker.getValue());

        movePicker(picker, 205);
        assertEquals("+5", offset.getText().toString());
        // The main readout adds the offset at once: 68 + 5 = 73.
        waitForText(R.id.text_show_decibel, "73 dB");
        Microphone.play(tone(1036));
        // The dialog shows the quieter tone raw, as 58, while the main readout would show 63.
        waitFor(() -> reading.getText().toString().equals("(58"));
        calibrate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved offset is waited for rather than read at once.
        waitFor(() -> prefs().getInt("calibrate", 0) == 5);

        close();
        launchWithTone(3277);
        // A fresh start loads the offset, showing 73 dB and placing the picker at 205.
        waitForText(R.id.text_show_decibel, "73 dB");
        assertEquals(205, ((NumberPicker) openCalibrate().findViewById(R.id.numberPicker)).getValue());
    }

    @Test
    public void calibrateCancelRestoresTheSavedOffset() throws Exception {
        // Committed before launch so the first reading already uses offset 2: 68 + 2 = 70.
        prefs().edit().putInt("calibrate", 2).commit();
        launchWithTone(3277);
        waitForText(R.id.text_show_decibel, "70 dB");
        AlertDialog calibrate = openCalibrate();
        TextView offset = calibrate.findViewById(R.id.text2);
        // The dialog still shows the reading without the saved offset.
        assertEquals("(68", ((TextView) calibrate.findViewById(R.id.text1)).getText().toString());

        NumberPicker picker = calibrate.findViewById(R.id.numberPicker);
        movePicker(picker, 197);
        assertEquals("-3", offset.getText().toString());
        // Negative offsets use a different text colour than "+0" and "+5" do.
        assertEquals(0xFFFF0000, offset.getCurrentTextColor());
        waitForText(R.id.text_show_decibel, "65 dB");

        // The up button adds one to the offset and moves the picker with it: -3 becomes -2 and 197
        // becomes 198.
        calibrate.findViewById(R.id.btn_up).performClick();
        assertEquals("-2", offset.getText().toString());
        assertEquals(198, picker.getValue());
        waitForText(R.id.text_show_decibel, "66 dB");

        // Cancel returns the readout to the stored offset and leaves the stored value at 2.
        calibrate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForText(R.id.text_show_decibel, "70 dB");
        assertEquals(2, prefs().getInt("calibrate", 0));
    }

    @Test
    public void refreshDbTextChangesTheTextOnEverySecondCallOnly() {
        launchWithTone(3277);
        // One row, built with reading 50 and offset 0.
        ListAdapterDialogCalibrate adapter = new ListAdapterDialogCalibrate(activity, R.layout.c_layout_dialog_calibrate,
                new ArrayList<>(Arrays.asList("1")), 50, 0);
        // A parent view is given so the row can be inflated.
        TextView reading = adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.text1);
        assertEquals("(50", reading.getText().toString());

        // The first call leaves the text alone and the second writes it: 60 is skipped and 61
        // shown.
        adapter.refreshDbText(60);
        assertEquals("(50", reading.getText().toString());
        adapter.refreshDbText(61);
        assertEquals("(61", reading.getText().toString());
        // The fourth call is an updating turn, yet the text keeps "(61", so -5 is not written.
        adapter.refreshDbText(-5);
        adapter.refreshDbText(-5);
        assertEquals("(61", reading.getText().toString());
    }
}
