package com.ex.jo.showdb;

import java.util.Calendar;

public class Util {
    private static final String TAG = "SoundOilUtil";

    private static final float MAX_16_BIT = 32768.0f;

    private static final float FUDGE = 0.6f;

    /**
     * Returns the sample variance (mean removed) relative to 16-bit full scale, in dB plus FUDGE,
     * truncated toward zero. A steady ±3277 square wave gives about -20 + 0.6 = -19.4, so it
     * returns -19. Requires off + samples <= sdata.length. When samples is 0 the result is NaN and
     * the method returns 0. When every sample is equal, log10(0) is -Infinity and the method
     * returns Integer.MIN_VALUE.
     */
    public static int calculatePowerDb(short[] sdata, int off, int samples) {
        double sum = 0;
        double sqsum = 0;
        for (int i = 0; i < samples; i++) {
            final long v = sdata[off + i];
            sum += v;
            sqsum += v * v;
        }
        // Mean of squares minus square of mean. Subtracting the mean removes a DC offset so it
        // does not count as loudness.
        double result = (sqsum - (sum * sum / samples)) / samples;
        result /= MAX_16_BIT * MAX_16_BIT;

        result = Math.log10(result)*10+FUDGE;
        return (int) result;
    }



    /**
     * 16비트 short 파형 데이터를 byte 8비트 파형 데이터로 변환한다.
     * 변환 후 원본 short 데이터는 0으로 지워진다.
     */
    public static byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;

        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            // Little-endian, low byte first: 0x1234 becomes 0x34, 0x12.
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            // The source array is zeroed as it is read, so callers must not reuse sData
            // afterwards.
            sData[i] = 0;
        }

        return bytes;
    }

    /**
     * byte 8비트 파형 데이터를 16비트 short 파형 데이터로 변환한다.
     *
     * @return short 파형 데이터
     */
    public static short[] byte2short(byte[] bData) {
        int byteArrsize = bData.length;

        short[] shortArray = new short[byteArrsize / 2];

        for (int i = 0; i < (byteArrsize / 2); i++) {
            // Masking with 0xff stops the low byte sign-extending over the high byte. The high
            // byte keeps its sign, so 0xFF, 0x7F gives 0x7FFF. An odd trailing byte is dropped.
            shortArray[i] = (short) (bData[i * 2] & 0xff);
            shortArray[i] |= (short) (bData[(i * 2) + 1] << 8);
        }

        return shortArray;
    }

    /**
     * 캘린더를 이용하여 현재 날짜를 구한다.
     *
     * @return yyyyMMdd 형식
     */
    public static String getDateStr() {
        Calendar nowTime = Calendar.getInstance();

        return String.format("%04d%02d%02d",
                nowTime.get(Calendar.YEAR),
                (nowTime.get(Calendar.MONTH) + 1),
                nowTime.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * 캘린더를 이용하여 현재 시간을 구한다.
     *
     * @return HHmmss 형식
     */
    public static String getNowTimeHourMinSecStr() {
        Calendar nowTime = Calendar.getInstance();

        return String.format("%02d%02d%02d",
                nowTime.get(Calendar.HOUR_OF_DAY),
                nowTime.get(Calendar.MINUTE),
                nowTime.get(Calendar.SECOND)
        );
    }

    /**
     * 캘린더를 이용하여 현재 시간을 구한다.
     *
     * @return HHmmss.SSS 형식 (끝에 공백 포함)
     */
    public static String getNowTimeMillisStr() {
        Calendar nowTime = Calendar.getInstance();

        return String.format("%02d%02d%02d.%03d ",
                nowTime.get(Calendar.HOUR_OF_DAY),
                nowTime.get(Calendar.MINUTE),
                nowTime.get(Calendar.SECOND),
                nowTime.get(Calendar.MILLISECOND)
        );
    }

}
