/*
 * Holds app-wide recording and display constants, plus three mutable static settings that any
 * class reads and writes through static getters and setters. The calibration offset is the setting
 * the shown code shares. The calibrate dialog adapter writes it whenever its picker or buttons
 * move, and subtracts it from a level before showing that level. Each setter logs the new value
 * under the class tag.
 */
package com.ex.jo.showdb;

import android.media.AudioFormat;
import android.util.Log;

public class AppConfig {

    private static final String TAG = "AppConfig";
    private static final String mAudioFileType = "pcm";

    // 녹음 설정
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
    public static final int RECORDER_CHANNELS_OUT = AudioFormat.CHANNEL_IN_STEREO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;   //16bit
    public static final long INTERVAL_TIME_MILLIS_ONE_STEP = 59900;

    public static final long INTERVAL_TIME_MILLIS_DRAWPOINT = 150;
    public static final int FACTOR_DB_BASIC_PLUS = 90;
    /**
     * These two bounds set the calibration picker's range. It holds MAX - MIN + 1 = 401 entries,
     * and index i shows i + MIN_DB_VALUE, so index 0 shows -200 and index 400 shows 200.
     */
    public static final int MAX_DB_VALUE = 200;
    public static final int MIN_DB_VALUE = -200;

    //기본 디렉토리
    public static final String DEFAULT_PATH = "/sdcard/showDb/";

    private static int mBufferElements2Rec;
    private static int mBytesPerElement;
    private static int mFactorDbCalibrate;      //db 보정값

    static {
        // Defaults hold until a setter overrides them. The calibration offset starts at 0 and is
        // changed only through setFactorDbCalibrate, which the calibrate dialog's picker and
        // buttons call.
        mBufferElements2Rec = 1280;
        mBytesPerElement = 4;
        mFactorDbCalibrate = 0;
    }

    public static int getBufferElementsRec() {
        return mBufferElements2Rec;
    }

    public static void setBufferElementsRec(int bufferElements2Rec) {
        mBufferElements2Rec = bufferElements2Rec;
        Log.d(TAG, "mBufferElements2Rec: " + mBufferElements2Rec);
    }

    public static int getBytesPerElement() {
        return mBytesPerElement;
    }

    public static void setBytesPerElement(int bytesPerElement) {
        mBytesPerElement = bytesPerElement;
        Log.d(TAG, "mBytesPerElement: " + mBytesPerElement);
    }

    public static int getFactorDbCalibrate() {
        return mFactorDbCalibrate;
    }

    /**
     * Stores the value as given. The calibrate adapter passes either a picker value in -200..200
     * or the previous offset stepped by one.
     */
    public static void setFactorDbCalibrate(int factorDbCalibrate) {
        mFactorDbCalibrate = factorDbCalibrate;
        Log.d(TAG, "factorDbCalibrate: "+mFactorDbCalibrate);
    }
}
