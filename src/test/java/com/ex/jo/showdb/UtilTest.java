/*
 * Checks Util's plain helpers: the dB power of a slice of samples, the conversions between shorts
 * and little-endian bytes in both directions, and the date and time strings, which are compared
 * with SimpleDateFormat output.
 */
package com.ex.jo.showdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilTest {

    @Test
    public void powerDbIgnoresOffsetsAndHasValuesForSilenceAndNoSamples() {
        // A ±3277 square wave fills the first 100 of 110 samples; the trailing zeros lie outside
        // the measured range.
        short[] square = new short[110];
        for (int i = 0; i < 100; i++) {
            square[i] = (short) (i % 2 == 0 ? 3277 : -3277);
        }
        assertEquals(-19, Util.calculatePowerDb(square, 0, 100));

        // A DC offset is no loudness, and off and samples choose what is measured.
        short[] shifted = new short[110];
        for (int i = 0; i < 100; i++) {
            // The same wave moved up by 1000 and placed from index 10, with a spike at index 0
            // before the range.
            shifted[10 + i] = (short) (square[i] + 1000);
        }
        shifted[0] = 30000;
        assertEquals(-19, Util.calculatePowerDb(shifted, 10, 100));

        // A constant signal has no power and yields Integer.MIN_VALUE; no samples at all yield 0.
        assertEquals(Integer.MIN_VALUE, Util.calculatePowerDb(new short[] {5, 5, 5}, 0, 3));
        assertEquals(0, Util.calculatePowerDb(new short[0], 0, 0));
    }

    @Test
    public void shortsBecomeLittleEndianBytesAndTheSourceIsZeroed() {
        short[] samples = {0x1234, -2};
        assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xFE, (byte) 0xFF}, Util.short2byte(samples));
        // Converting also zeroes the source array.
        assertArrayEquals(new short[2], samples);
    }

    @Test
    public void bytesBecomeSignedShortsAndAnOddByteIsDropped() {
        byte[] bytes = {0x34, 0x12, (byte) 0xFF, 0x00, 0x00, (byte) 0x80, 0x7F};
        // Seven bytes give three shorts; the odd last byte is dropped, and 0x00, 0x80 becomes
        // -32768.
        assertArrayEquals(new short[] {0x1234, 0x00FF, -32768}, Util.byte2short(bytes));
    }

    @Test
    public void dateAndTimeStrings() {
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), Util.getDateStr());
        String hourMinute = new SimpleDateFormat("HHmm").format(new Date());
        assertTrue(Util.getNowTimeHourMinSecStr().matches(hourMinute + "\\d\\d"));
        // Milliseconds follow the seconds, and the string ends in a space.
        assertTrue(Util.getNowTimeMillisStr().matches(hourMinute + "\\d\\d\\.\\d{3} "));
    }
}
