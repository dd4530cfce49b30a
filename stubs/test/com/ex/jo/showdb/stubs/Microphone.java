/*
 * Stand-in for the phone's microphone, a device that these machines lack. Every AudioRecord that
 * the app makes under Robolectric reads from it: it plays the given 16-bit samples (for example a
 * raw little-endian PCM file turned into samples by Util.byte2short) in a loop, and with no samples
 * it leaves Robolectric's silence. Like a device, it gives no samples while the app lacks
 * RECORD_AUDIO.
 */
package com.ex.jo.showdb.stubs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final short[] mSamples;
    private int mPosition = 0;

    private Microphone(short[] samples) {
        mSamples = samples;
    }

    /** Makes every recorder read these samples from now on, from their start. */
    public static void play(short[] samples) {
        // Robolectric asks the provider on every read, so one stateful source serves them all.
        Microphone microphone = new Microphone(samples);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        for (int i = 0; i < sizeInShorts && mSamples.length > 0; i++) {
            audioData[offsetInShorts + i] = mSamples[mPosition];
            mPosition = (mPosition + 1) % mSamples.length;
        }
        return sizeInShorts;
    }
}
