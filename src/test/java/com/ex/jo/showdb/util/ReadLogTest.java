/*
 * Sets the calibration factor, which AppConfig logs, then expects ReadLog's text to contain that
 * line in "D/tag: message" form.
 */
package com.ex.jo.showdb.util;

import static org.junit.Assert.assertTrue;

import com.ex.jo.showdb.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadLogTest {

    @Test
    public void logTextHoldsALineThatTheAppLogged() {
        AppConfig.setFactorDbCalibrate(123);

        assertTrue(new ReadLog().getLogText().contains("D/AppConfig: factorDbCalibrate: 123"));
    }
}
