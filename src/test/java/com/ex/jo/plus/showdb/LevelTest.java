/*
 * Checks how a level becomes the readout number, its description and the gauge colours, by driving
 * MainActivity with a tone and calling its display methods directly. Gauge colours are checked by
 * drawing the view into a bitmap and reading single pixels, so each such test needs a laid-out
 * view of nonzero size.
 */
package com.ex.jo.plus.showdb;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.ex.jo.showdb.view.MyView2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LevelTest extends ActivityTestBase {

    /**
     * Renders the view at its current laid-out size; a view that was never laid out has zero width
     * or height, and Bitmap.createBitmap rejects that.
     */
    private static Bitmap draw(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /**
     * Resolves a colour resource to the ARGB int that Bitmap.getPixel returns, so the two compare
     * directly.
     */
    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    @Test
    public void aToneShowsItsLevelItsDescriptionAndItsSectorOnTheGauge() throws Exception {
        launchWithTone(3277);

        waitForText(R.id.text_show_decibel, "68 dB");
        assertEquals(activity.getString(R.string.db6070), text(R.id.text_show_state));

        // 68 of 130 sweeps from the bottom past the left: the ring's left point has the band's colour.
        MyView2 gauge = activity.findViewById(R.id.view_my1);
        int base = Math.min(gauge.getWidth(), gauge.getHeight());
        // Takes the middle radius of the ring's two edges; for a 200-pixel base that is ((100 - 5)
        // + (100 - 40)) / 2 = 77, with integer division throughout.
        int ringRadius = ((base / 2 - base / 40) + (base / 2 - base / 5)) / 2;
        assertEquals(color(R.color.colorDB5), draw(gauge).getPixel(gauge.getWidth() / 2 - ringRadius, gauge.getHeight() / 2));
    }

    @Test
    public void descriptionBandsEndAtTheirUpperEdges() {
        launchWithTone(3277);
        // Each pair is a level and its expected description; 0 and 20 both give db20, and 40 still
        // gives db2040, so each band includes its upper edge.
        int[][] edges = {{0, R.string.db20}, {20, R.string.db20}, {40, R.string.db2040}, {50, R.string.db4050},
                {60, R.string.db5060}, {70, R.string.db6070}, {80, R.string.db7080}, {90, R.string.db8090},
                {100, R.string.db90100}, {120, R.string.db100120}, {140, R.string.db120140}};

        for (int[] edge : edges) {
            activity.showNoiseState(edge[0]);
            assertEquals("at " + edge[0], activity.getString(edge[1]), text(R.id.text_show_state));
        }
        // Levels past the last edge stay in the top band.
        activity.showNoiseState(141);
        assertEquals(activity.getString(R.string.db120140), text(R.id.text_show_state));
        // A negative level shows this fixed placeholder text instead of a band.
        activity.showNoiseState(-1);
        assertEquals("     .     ", text(R.id.text_show_state));
    }

    @Test
    public void gaugeColourBandsStartEveryTenFromThirtyToNinety() {
        MyView2 gauge = new MyView2(RuntimeEnvironment.getApplication(), null);
        // 29 lies below the first edge and gets colorDB1; 70 expects colorDB7, so no colorDB6 band
        // is checked.
        int[][] bands = {{29, R.color.colorDB1}, {30, R.color.colorDB2}, {40, R.color.colorDB3}, {50, R.color.colorDB4},
                {60, R.color.colorDB5}, {70, R.color.colorDB7}, {80, R.color.colorDB8}, {90, R.color.colorDB9}};

        for (int[] band : bands) {
            assertEquals("at " + band[0], color(band[1]), gauge.getColorByDbValue(band[0]));
        }
    }

    @Test
    public void clearCanvasBlanksTheGaugeBackground() {
        MyView2 gauge = new MyView2(RuntimeEnvironment.getApplication(), null);
        // Without this layout the gauge has no size to draw into.
        gauge.layout(0, 0, 200, 200);
        // A point of the ring between two spokes.
        assertEquals(color(R.color.colorOutCicleBackground2), draw(gauge).getPixel(180, 107));

        // After clearing, the same ring point is expected to read black.
        gauge.clearCanvas();
        assertEquals(Color.BLACK, draw(gauge).getPixel(180, 107));
    }
}
