/*
 * Shows a live sound level from the microphone. A worker thread reads 16-bit PCM from an
 * AudioRecord and turns each buffer into a dB value with Util.calculatePowerDb plus two offsets
 * from AppConfig. It then posts the text, a noise-level label and a graph point to the UI thread.
 * onCreate builds the recorder before starting that worker; onPause, onBackPressed, onDestroy and
 * closeMikeApp free it through releaseAudioRecord, and onResume or a granted permission build it
 * again through initAudioRecord. The worker and the UI thread share mAudioRecord, mCurrentDb, the
 * counters and the mode flags as plain fields. A settings dialog leads to a calibration dialog
 * whose offset is kept in private SharedPreferences, and a tap sequence on the two text views and
 * the image button writes an ad flag to the same preferences.
 */
package com.ex.jo.plus.showdb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ex.jo.showdb.AppConfig;
import com.ex.jo.showdb.Util;
import com.ex.jo.showdb.view.ListAdapterDialogCalibrate;
import com.ex.jo.showdb.view.MyView2;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class MainActivity extends Activity
{
    private static final String TAG = "MainActivity";

    /**
     * Request code passed to requestPermissions() and matched in onRequestPermissionsResult();
     * results carrying any other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 101;

    /** 0 : loading */
    public static int flag_loading = 0;

    /**
     * Always true here, so onCreate() sets flag_loading to 2, which lets onResume() rebuild a
     * released recorder, and init() hides the ad view at start.
     */
    private static final boolean AdFreeMode = true;

    //////////////////////////////////////////////////

    private static final String SHOWDB_PREF_NAME = "showdb";

    /**
     * Preference key for the int calibration offset added to every dB reading; a missing key reads
     * as 0.
     */
    private static final String SHOWDB_PREF_KEY_FACTOR_CALIBRATE = "calibrate";

    /**
     * Preference key for the ad flag: absent reads as -1 and enables the tap check, 1 hides the ad
     * view, and 0 turns the tap check off on later launches.
     */
    private static final String SHOWDB_PREF_KEY_AD_RESULT = "adkey";

    private static final boolean DebugMode = false;

    //////////////////////////////////////////////////

    public static MainActivity self;


    /**
     * Null whenever released; the worker skips its read while it is null, and onResume() rebuilds
     * it only in that case.
     */
    private AudioRecord mAudioRecord = null;

    /**
     * Holds the single worker started by startShowDecibel(); its loop runs until mIsRunningApp
     * turns false or a close path breaks out.
     */
    private Thread mRecordingThread = null;

    /**
     * Latest calibrated reading, written by the worker and read by the UI runnables and, as a
     * starting value, by the calibration dialog.
     */
    private int mCurrentDb = 0;

    /**
     * Sample buffer the worker allocates once, sized to AppConfig's element count at the moment
     * the thread starts; each read fills it, and the dB is computed over its full length.
     */
    private short[] mData;

    /**
     * Loop condition of the worker; init() sets it true and onDestroy() sets it false, which ends
     * the loop after the current pass.
     */
    private boolean mIsRunningApp = true;

    /**
     * Guard in startShowDecibel() against starting a second worker; the worker clears it when it
     * exits.
     */
    private boolean mIsRunningShowThread = false;

    /**
     * True after startRecording() returns and false once a recorder is released; the worker's
     * close paths act only while it is true.
     */
    private boolean mIsRecording = true;

    /**
     * Set once the calibration dialog is shown and cleared by its buttons; while it is true, the
     * worker pushes each displayed value into the dialog's adapter.
     */
    private boolean mIsShowingPopupCalibrate = false;

    // <ui>

    private MyView2 mMyView2;

    private TextView mTextViewShowDb;

    private TextView mTextViewShowState;

    private TextView mTextViewShowCountry;

    /** google ads view */
    private AdView mAdView;

    /** analytics tracker */
    private Tracker mAnalTracker;

    /** size of show text */
    private int mSizeTextDb;

    // </ui>

    /** audio permission state: 1 granted, -1 denied, 0 unknown */
    private int mConfirmPermissionAudio = 0;

    /**
     * Adapter of the calibration dialog, replaced each time that dialog is built; the worker calls
     * refreshDbText() on it.
     */
    private ListAdapterDialogCalibrate mListAdapterDialogCalibrate = null;

    /**
     * Passes since the last text update; the text changes only when this count is a multiple of 4
     * on a valid reading.
     */
    private int mReadCount = 0;

    /**
     * Passes since the last graph update; the graph changes only when this count is even on a
     * valid reading.
     */
    private int mReadDrawCount = 0;

    /**
     * 0 after a successful start and -1 when building or starting the recorder threw; it appears
     * in the close message as the first bracketed code.
     */
    private int mErrorCodeStartRec = 0;

    /**
     * Text mode cycled by taps: 0 shows the number with dB at the base size, 1 shows the bare
     * number 35 larger, and 2 shows blanks.
     */
    private int mModeTextDb = 0;

    /**
     * State label mode: 0 shows the noise band and 1 blanks it; taps toggle between the two.
     */
    private int mModeTextState = 0;

    private DisplayMetrics mMetrics = null;

    /** check continuous click - Image1 */
    private int mCountImageButton1Click = 0;

    /**
     * Consecutive readings below -200 dB, cleared by any usable reading.
     */
    private int mCountGetMinusValue = 0;

    /**
     * Consecutive reads that returned zero or less; the 11th in a row can close the app with code
     * -1.
     */
    private int mCountGetMinusValueResRead = 0;

    // secret click
    private int mSecrectCountClickA = 0;
    /**
     * Taps on the dB text view, counted by its listener in init().
     */
    private int mSecrectCountClickB = 0;
    /**
     * Taps on the state text view; the check in onClickImageButton1() passes only when this count
     * and the dB-text count are both exactly 1.
     */
    private int mSecrectCountClickC = 0;

    /**
     * Allows the tap check on the first image button tap; checkSecretCode() lowers it when the
     * stored flag is 0, and the check itself lowers it after running once.
     */
    private boolean mModeSecret = true;


    //////////////////////////////////////////////////////////////////////

    private int mValidSampleRate = 8000;
    //////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        {
            // Static handle to the most recently created instance, set before anything else in
            // onCreate().
            self = this;
            flag_loading = 0;

            // With AdFreeMode on, flag_loading becomes 2; onResume() needs it to be 1 or more
            // before it rebuilds a released recorder.
            if(AdFreeMode)
            {
                flag_loading = 2;
            }
        }

        {
            mAdView = findViewById(R.id.adView);
            mMyView2 = findViewById(R.id.view_my1);
            mTextViewShowDb = findViewById(R.id.text_show_decibel);
            mTextViewShowState = findViewById(R.id.text_show_state);
            mTextViewShowCountry = findViewById(R.id.text_show_country);
        }

        Log.d(TAG, "onCreate()");

        // <get factor shared preferences>
        try
        {
            // The saved calibration offset goes into AppConfig before any reading is taken, so the
            // first displayed value already includes it.
            SharedPreferences pref = getSharedPreferences(SHOWDB_PREF_NAME, Context.MODE_PRIVATE);
            int calibrate = pref.getInt(SHOWDB_PREF_KEY_FACTOR_CALIBRATE, 0);

            Log.e(TAG, "SharedPreferences get factor calibrate: " + calibrate);
            AppConfig.setFactorDbCalibrate(calibrate);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure while reading the preferences falls back to a zero offset.
            AppConfig.setFactorDbCalibrate(0);
        }
        // </get factor shared preferences>

        if(AdFreeMode)
        {
            Log.i(TAG, "onCreate() - AdFreeMode: " + AdFreeMode);
        }

        // <init audio>
        {
            // The recorder is built before the worker starts, so the first pass usually finds
            // mAudioRecord set; if permission is not yet granted, this also raises the permission
            // prompt.
            initAudioRecord();

            // wait audio record recording start
            try
            {
                // Gives the recorder 100 ms on the UI thread to begin capturing before the views
                // and the worker are set up; an interrupt is only logged, and setup continues.
                Thread.sleep(100);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // </init audio>

        init();

        // Starts the worker only after init() has set the text size and the tap modes the worker's
        // UI updates read.
        startShowDecibel();

        // Runs in the background and only adjusts the ad view and the tap-check flag.
        checkSecretCode();
    }

    /**
     * Sets the run flag, fixes the base text size and hides the ad view in ad-free mode. It logs
     * SIM and network details when a TelephonyManager is available, and installs tap listeners on
     * the two text views. It must run before startShowDecibel(), since the worker's posted updates
     * use mSizeTextDb and both tap modes.
     */
    public void init()
    {
        Log.d(TAG, "init()");

        mIsRunningApp = true;

        mMetrics = getResources().getDisplayMetrics();
        Log.d(TAG, "init() - density: " + mMetrics.density + ", " + mMetrics.densityDpi);

        // Base size passed to setTextSize(), which treats it as scaled pixels; mode 1 adds 35,
        // giving 95.
        mSizeTextDb = 60;
        Log.d(TAG, "init() - text size1 : " + getResources().getDimension(R.dimen.text_db_size1));

        if(AdFreeMode)
        {
            mAdView.setVisibility(View.INVISIBLE);
            Log.i(TAG, "init() - AdFreeMode: " + AdFreeMode + ", skip getCountry");
        }

        {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            // The service is only used for logging, so a null one just skips it.
            if(tm != null)
            {
                Log.e(TAG, "test.device info - sim: "
                        + tm.getSimCountryIso() + ", "
                        + tm.getSimOperator() + ", "
                        + tm.getSimOperatorName());

                Log.e(TAG, "test.device info - net: "
                        + tm.getNetworkCountryIso() + ", "
                        + tm.getNetworkOperator() + ", "
                        + tm.getNetworkOperatorName());
            }
        }

        {
            mTextViewShowDb.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Each tap also feeds the tap check, and the mode cycles 0, 1, 2 and back to
                    // 0, so three taps restore the default view.
                    mSecrectCountClickB++;
                    mModeTextDb++;

                    if(mModeTextDb > 2)
                    {
                        mModeTextDb = 0;
                    }
                }
            });
        }

        {
            mTextViewShowState.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Counts the tap for the tap check and toggles the label mode between 0 and 1.
                    mSecrectCountClickC++;
                    mModeTextState++;

                    if(mModeTextState > 1)
                    {
                        mModeTextState = 0;
                    }
                }
            });
        }

        Log.d(TAG, "init() - end");
    }

    /**
     * Rebuilds the recorder from scratch. It refreshes the permission state and stops and frees
     * any existing recorder. It then picks the highest usable sample rate for stereo 16-bit input
     * and raises AppConfig's buffer element count to at least the minimum buffer size. Finally it
     * builds a microphone AudioRecord and starts it. Success sets mIsRecording and clears
     * mErrorCodeStartRec; any exception while building or starting leaves -1 there for the close
     * message. It is called from onCreate(), onResume() and a granted permission result.
     */
    public void initAudioRecord()
    {
        Log.d(TAG, "initAudioRecord() - begin()");

        // Fresh failure streaks for the new recorder, so failures of a previous recorder do not
        // carry over.
        mCountGetMinusValue = 0;
        mCountGetMinusValueResRead = 0;

        // <check permission - audio>
        // A denial (-1) is kept, so a rebuild from onResume() after the prompt does not ask again,
        // and failed reads close the app with the permission message.
        if(mConfirmPermissionAudio != -1)
        {
            mConfirmPermissionAudio = 0;
        }
        {
            // A grant found here overrides an earlier -1; only the unknown state raises the
            // prompt, which answers asynchronously while the building below goes on.
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                mConfirmPermissionAudio = 1;
                Log.i(TAG, "initAudioRecord() - Audio permission is available");
                Log.d(TAG, "initAudioRecord() - cAudioPermission(" + mConfirmPermissionAudio + ")");
            }
            else if(mConfirmPermissionAudio == 0)
            {
                requestAudioPermission();
            }
        }
        // </check permission - audio>

        // <audio init>
        try
        {
            // Clearing mIsRecording first keeps the worker's close checks off until the new
            // recorder has started.
            if(mAudioRecord != null)
            {
                Log.d(TAG, "initAudioRecord() - audioRecord.stop()");
                mIsRecording = false;

                mAudioRecord.stop();
                mAudioRecord.release();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // stop() throws on a recorder that never started; release() frees it all the same.
            if(mAudioRecord != null)
            {
                mAudioRecord.release();
            }
        }

        // Cleared here so that, if the constructor below throws, mAudioRecord stays null and the
        // worker skips its reads.
        mAudioRecord = null;

        try
        {
            //////////////////////////////////////////////////////////////////////
            int channelConfig = AudioFormat.CHANNEL_IN_STEREO;

            // Picked again on every rebuild and kept in mValidSampleRate for the min-buffer query
            // and the constructor below.
            mValidSampleRate = getValidSampleRate(channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            //////////////////////////////////////////////////////////////////////

            int minBufferSize = AudioRecord.getMinBufferSize(mValidSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            Log.e(TAG, "initAudioRecord() - mbs: " + minBufferSize + ", rate: " + mValidSampleRate);

            // The element count is only ever raised, never lowered. The recorder buffer is that
            // count times getBytesPerElement(); for example 3584 elements at 2 bytes give 7168
            // bytes. A negative minBufferSize (an error code) leaves the count unchanged.
            if(AppConfig.getBufferElementsRec() < minBufferSize)
            {
                Log.e(TAG, "initAudioRecord() - current bpe: " + AppConfig.getBufferElementsRec());
                AppConfig.setBufferElementsRec(minBufferSize);
                Log.e(TAG, "initAudioRecord() - " + AppConfig.getBufferElementsRec() + ", " + AppConfig.getBytesPerElement());
            }

            {
                Log.d(TAG, "initAudioRecord() - set bufferSizeInBytes: " + (AppConfig.getBufferElementsRec() * AppConfig.getBytesPerElement()));

                // Builds a microphone recorder with the rate, channel and encoding checked above;
                // construction can succeed yet leave the recorder uninitialized, and
                // startRecording() then reports that by throwing IllegalStateException.
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                               mValidSampleRate,
                                               channelConfig,
                                               AudioFormat.ENCODING_PCM_16BIT,
                                               AppConfig.getBufferElementsRec() * AppConfig.getBytesPerElement());
            }

            // Both state pairs are read only for the log, before and after starting.
            int arState = mAudioRecord.getState();
            int arrState = mAudioRecord.getRecordingState();
            Log.d(TAG, "initAudioRecord() - state.1.: " + arState + ", " + arrState);

            Log.d(TAG, "initAudioRecord() - startRecording");

            mAudioRecord.startRecording();

            arState = mAudioRecord.getState();
            arrState = mAudioRecord.getRecordingState();
            Log.d(TAG, "initAudioRecord() - state.2.: " + arState + ", " + arrState);

            // Re-enables the worker's close checks now that capture has started.
            mIsRecording = true;

            mErrorCodeStartRec = 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A recorder that was built but failed to start stays in mAudioRecord, so the worker
            // still reads from it; reads that return zero or less count toward the -1 close.
            mErrorCodeStartRec = -1;
        }
        // </audio init>

        Log.d(TAG, "initAudioRecord() - end()(" + mErrorCodeStartRec + ")");
    }

    /**
     * Returns the first rate, highest first, for which getMinBufferSize() gives a positive size,
     * meaning the device accepts that rate with the given channel and format; if none does, 8000
     * is returned untested. For example, if 44100 yields an error code and 22050 yields 3584, the
     * result is 22050.
     */
    public int getValidSampleRate(int channelConfig, int audioFormat)
    {
        int result = 8000;
        int[] inputRates = new int[] { 44100, 22050, 16000, 11025, 8000 };

        for(int i = 0; i < inputRates.length; i++)
        {
            int bufferSize = AudioRecord.getMinBufferSize(inputRates[i], channelConfig, audioFormat);

            if (bufferSize > 0)
            {
                Log.d(TAG, "getValidSampleRate() - rate: " + inputRates[i] + ", bs: " + bufferSize);
                result = inputRates[i];
                break;
            }
        }

        return result;
    }

    /**
     * Reads the ad flag on a new thread and applies it. A flag of 1 hides the ad view and leaves
     * mModeSecret as it is. A flag of -1, meaning nothing stored, sets mModeSecret true, and any
     * other value, such as the 0 stored by a failed check, sets it false. The thread ends after
     * this one read.
     */
    public void checkSecretCode()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                SharedPreferences pref = getSharedPreferences(SHOWDB_PREF_NAME, Context.MODE_PRIVATE);
                int res = pref.getInt(SHOWDB_PREF_KEY_AD_RESULT, -1);

                Log.e(TAG, "checkCode() - r(" + res + ")");

                if(res == 1)
                {
                    Log.e(TAG, "remove ad");
                    mAdView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if(res == -1)
                    {
                        mModeSecret = true;
                    }
                    else
                    {
                        mModeSecret = false;
                    }
                }

                Log.e(TAG, "checkCode() - res(" + res + ") " + mModeSecret);
            }
        }).start();
    }

    /**
     * Requests the RECORD_AUDIO permission; the result arrives in onRequestPermissionsResult().
     */
    private void requestAudioPermission()
    {
        Log.d(TAG, "requestAudioPermission()");

        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
        {
            // The user has denied the permission before.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_RECORD_AUDIO);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Zeroes the failure streaks and rebuilds the recorder only when it was released, as by
     * onPause(), and only once flag_loading is 1 or more; right after onCreate() the recorder
     * normally still exists, so the rebuild is skipped.
     */
    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume()");

        super.onResume();

        mCountGetMinusValue = 0;
        mCountGetMinusValueResRead = 0;

        if(mAudioRecord == null)
        {
            Log.d(TAG, "onResume() - flag_ld: " + flag_loading);

            if(flag_loading >= 1)
            {
                initAudioRecord();
            }
        }
        else
        {
            Log.d(TAG, "onResume() - initAR skipped");
        }

    }

    /**
     * Frees the microphone whenever the activity leaves the foreground; releaseAudioRecord()
     * sleeps 100 ms on the UI thread here, and the worker keeps looping but skips its reads while
     * mAudioRecord is null.
     */
    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause()");

        super.onPause();

        if(mAudioRecord != null)
        {
            releaseAudioRecord();
        }
    }

    /**
     * Releases before the default back handling, so onPause() and onDestroy() later find the
     * recorder null and skip their own release.
     */
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed() - begin");

        releaseAudioRecord();

        Log.d(TAG, "onBackPressed()");
        super.onBackPressed();
    }

    /**
     * Clearing mIsRunningApp ends the worker loop after its current pass; the recorder is released
     * here only if no earlier callback already did so.
     */
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy() - begin");

        mIsRunningApp = false;

        if(mAudioRecord != null)
        {
            releaseAudioRecord();
        }
        else
        {
            Log.d(TAG, "onDestroy() - audioRecord is already null");
        }

        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The settings dialog opens every time the options menu is prepared; the menu itself is left
     * as the superclass makes it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        showPopupSetting();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens the settings dialog and runs the tap check. When mModeSecret is set and the dB text
     * and the state text were each tapped exactly once before, the check stores flag 1 and hides
     * the ad view; otherwise it stores 0. Either way mModeSecret then turns false, so later taps
     * in this run only open the dialog.
     */
    public void onClickImageButton1(View view)
    {
        showPopupSetting();

        {
            mSecrectCountClickA++;

            Log.d(TAG, "onClickIB() - m: " + (mModeSecret) + ", " + mSecrectCountClickA);

            // mSecrectCountClickA only grows, so the check can run on the first tap of the image
            // button and never on later ones.
            if(mSecrectCountClickA == 1 && mModeSecret)
            {
                Log.d(TAG, "onClickIB() - b: " + mSecrectCountClickB + ", c: " + mSecrectCountClickC);
                if(mSecrectCountClickB == 1 && mSecrectCountClickC == 1)
                {
                    SharedPreferences pref = getSharedPreferences(SHOWDB_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt(SHOWDB_PREF_KEY_AD_RESULT, 1);
                    // commit() writes synchronously, so the flag is stored before the ad view is
                    // hidden.
                    editor.commit();

                    mAdView.setVisibility(View.INVISIBLE);
                    Log.e(TAG, "onClickIB() - secrect succeed");
                }
                else
                {
                    SharedPreferences pref = getSharedPreferences(SHOWDB_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // A stored 0 makes checkSecretCode() switch the check off on later launches.
                    editor.putInt(SHOWDB_PREF_KEY_AD_RESULT, 0);
                    editor.commit();

                    Log.e(TAG, "onClickIB() - secrect failed");
                }

                mModeSecret = false;
            }
        }

    }

    /**
     * Builds a non-cancelable list dialog with four entries, plus a fifth for the ad-free store
     * page only while the ad view is visible, so index 4 can be chosen only then. The indices are
     * 0 for the calibration dialog, 1 for mail to the developer, 2 for this app's store page, 3
     * for a plain-text share and 4 for the ad-free app's store page. Apart from choosing an entry,
     * only Cancel closes it.
     */
    public void showPopupSetting()
    {
        try
        {
            String[] items;

            // VISIBLE is the only other visibility state, so this asks whether the ad is shown.
            if(mAdView.getVisibility() != View.INVISIBLE && mAdView.getVisibility() != View.GONE)
            {
                items = new String[] {getString(R.string.popup_setting_menu1),
                        getString(R.string.mailtodeveloper),
                        "Please rate this app",
                        "Share App " + "\"" + getString(R.string.app_name) + "\"",
                        "Ad Free Version"};
            }
            else
            {
                items = new String[] {getString(R.string.popup_setting_menu1),
                        getString(R.string.mailtodeveloper),
                        "Please rate this app",
                        "Share App " + "\"" + getString(R.string.app_name) + "\""};
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            dialogBuilder.setTitle(getString(R.string.popup_setting_title))

                    .setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent it = null;
                            String textStr = null;

                            // which is the index into items, so the cases follow the order of the
                            // array above.
                            switch(which)
                            {
                                case 0:
                                    // <set calibrate dialog>
                                    {
                                        showPopupCalibrate();
                                    }
                                    // </set calibrate dialog>
                                    break;

                                case 1:
                                    // Email feedback
                                    {
                                        Uri uri = Uri.parse("mailto:" + getString(R.string.developer_info_email));
                                        // ACTION_SENDTO with a mailto URI opens a mail app
                                        // addressed to the developer email resource.
                                        it = new Intent(Intent.ACTION_SENDTO, uri);
                                        startActivity(it);
                                    }
                                    break;

                                case 2:
                                    // Rate this app
                                    {
                                        Uri uri2 = Uri.parse("market://details?id=" + getString(R.string.app_playstore_id));
                                        it = new Intent(Intent.ACTION_VIEW, uri2);
                                        startActivity(it);
                                    }
                                    break;

                                case 3:
                                    // Share
                                    {
                                        // The share text names the app and ends with the store
                                        // page built from this app's package id resource.
                                        textStr = "I really enjoy using " + getString(R.string.app_name)
                                                + ", install it from Google Play https://play.google.com/store/apps/details?id=" + getString(R.string.app_playstore_id);

                                        it = new Intent(Intent.ACTION_SEND);
                                        it.setType("text/plain");
                                        it.putExtra(Intent.EXTRA_TEXT, textStr);
                                        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                        startActivity(it);
                                    }
                                    break;

                                case 4:
                                    // Ad free version
                                    {
                                        Uri uri3 = Uri.parse("market://details?id=" + getString(R.string.app_plus_playstore_id));
                                        it = new Intent(Intent.ACTION_VIEW, uri3);
                                        startActivity(it);
                                    }
                                    break;
                            }
                        }
                    })

                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .show();
        }
        catch(Exception e)
        {
            // Catches failures while building or showing the dialog; the item handlers run later,
            // outside this try.
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable dialog whose single row comes from ListAdapterDialogCalibrate, seeded
     * with the current reading and AppConfig's current offset. OK writes the offset AppConfig
     * holds at that moment to the preferences. Cancel reloads the stored offset into AppConfig,
     * dropping any change made while the dialog was open. The flag set after show() makes the
     * worker send each new reading to the adapter.
     */
    public void showPopupCalibrate()
    {
        try
        {
            ArrayList<String> strItems = new ArrayList<>();
            // One placeholder entry, so the adapter produces a single row.
            strItems.add("1");

            mListAdapterDialogCalibrate = new ListAdapterDialogCalibrate(MainActivity.this,
                                                                         R.layout.c_layout_dialog_calibrate,
                                                                         strItems,
                                                                         mCurrentDb,
                                                                         AppConfig.getFactorDbCalibrate());

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            dialogBuilder.setTitle(getString(R.string.popup_calibrate_title))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // restore the saved calibrate factor
                            SharedPreferences pref = getSharedPreferences(SHOWDB_PREF_NAME, Context.MODE_PRIVATE);
                            // A missing key gives 0, as in onCreate().
                            int calibrate = pref.getInt(SHOWDB_PREF_KEY_FACTOR_CALIBRATE, 0);
                            Log.e(TAG, "SharedPreferences get factor calibrate: " + calibrate);
                            AppConfig.setFactorDbCalibrate(calibrate);

                            Log.e(TAG, "showPopupCalibrate() - " + getString(android.R.string.cancel));
                            mIsShowingPopupCalibrate = false;
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                SharedPreferences pref = getSharedPreferences(SHOWDB_PREF_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                // Persists AppConfig's offset as it stands when OK is pressed;
                                // onCreate() loads this value on the next launch.
                                editor.putInt(SHOWDB_PREF_KEY_FACTOR_CALIBRATE, AppConfig.getFactorDbCalibrate());
                                editor.commit();
                                Log.e(TAG, "SharedPreferences set factor calibrate: " + AppConfig.getFactorDbCalibrate());

                                Log.e(TAG, "showPopupCalibrate() - " + getString(android.R.string.ok));

                                mIsShowingPopupCalibrate = false;
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setCancelable(false)
                    .setAdapter(mListAdapterDialogCalibrate, null)
                    .show();

            // dB Calibrate
            mIsShowingPopupCalibrate = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a reading to a label by upper bounds: below 0 a dot placeholder, then bands ending at
     * 20, 40, 50, 60, 70, 80, 90, 100, 120 and 140, each including its top value. For example, 65
     * passes 60 and lands on db6070, and 20 gives db20. Above 140 no branch matches, and the label
     * keeps its previous text. Mode 1 blanks the label whatever the reading. It runs on the UI
     * thread from the worker's posted runnable.
     */
    public void showNoiseState(int db)
    {
        try
        {
            if(mModeTextState == 1)
            {
                mTextViewShowState.setText("          ");
            }
            else
            {
                if(db < 0)
                {
                    mTextViewShowState.setText("     .     ");
                }
                else if(db <= 20)
                {
                    mTextViewShowState.setText(R.string.db20);
                }
                else if(db <= 40)
                {
                    mTextViewShowState.setText(R.string.db2040);
                }
                else if(db <= 50)
                {
                    mTextViewShowState.setText(R.string.db4050);
                }
                else if(db <= 60)
                {
                    mTextViewShowState.setText(R.string.db5060);
                }
                else if(db <= 70)
                {
                    mTextViewShowState.setText(R.string.db6070);
                }
                else if(db <= 80)
                {
                    mTextViewShowState.setText(R.string.db7080);
                }
                else if(db <= 90)
                {
                    mTextViewShowState.setText(R.string.db8090);
                }
                else if(db <= 100)
                {
                    mTextViewShowState.setText(R.string.db90100);
                }
                else if(db <= 120)
                {
                    mTextViewShowState.setText(R.string.db100120);
                }
                else if(db <= 140)
                {
                    mTextViewShowState.setText(R.string.db120140);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the single worker that drives all updates. Each pass sleeps 50 ms, reads one buffer
     * when a recorder exists, tracks two failure streaks and computes the calibrated dB. On valid
     * readings it posts the text every 4th pass and the graph every 2nd. The worker exits when
     * mIsRunningApp turns false or after posting a close dialog; a second call while it runs only
     * logs.
     */
    public void startShowDecibel()
    {
        Log.d(TAG, "showDecibel() - begin");

        if(mIsRunningShowThread == true)
        {
            Log.e(TAG, "showDecibel() - Error.1");
        }
        else
        {
            mIsRunningShowThread = true;
            Log.e(TAG, "showDecibel() - c.1 " + mIsRunningApp);
            Log.e(TAG, "showDecibel() - c.2 " + mIsRunningShowThread);

            mRecordingThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // Allocated inside the thread, so the size is AppConfig's element count when
                    // the worker starts, after onCreate() has already run initAudioRecord().
                    mData = new short[AppConfig.getBufferElementsRec()];
                    mReadCount = 0;
                    mReadDrawCount = 0;

                    while(mIsRunningApp)
                    {
                        try
                        {
                            // The pause sets the pace: every pass takes at least 50 ms plus
                            // however long read() blocks.
                            Thread.sleep(50);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            if(mAudioRecord == null)
                            {
                                // Skips the whole pass while the recorder is released, as between
                                // onPause() and onResume(), without touching any counter.
                                continue;
                            }

                            // Blocking read of up to the element count into mData; the result is
                            // the number of shorts read or a negative error code.
                            int readResult = mAudioRecord.read(mData, 0, AppConfig.getBufferElementsRec());

                            if(readResult <= 0)
                            {
                                mCountGetMinusValueResRead++;
                            }
                            else
                            {
                                // Any successful read ends the failure streak, so only 11 failures
                                // in a row reach the close path.
                                mCountGetMinusValueResRead = 0;
                            }

                            if(mCountGetMinusValueResRead > 10)
                            {
                                Log.e(TAG, "showDecibel() - cgmvr " + mCountGetMinusValueResRead);
                                mCountGetMinusValueResRead = 0;

                                // A permission state of 0 means the answer is still pending, so
                                // failures during the prompt do not close the app; mIsRecording
                                // false means the recorder was released or has not started since a
                                // rebuild.
                                if(mIsRunningApp == true && mIsRecording == true && mConfirmPermissionAudio != 0)
                                {
                                    Log.d(TAG, "startShowDecibel() - cAudioPermission(" + mConfirmPermissionAudio + ")");
                                    closeMikeApp(-1);
                                    // break ends the loop right away; mIsRunningShowThread is
                                    // still cleared after the loop.
                                    break;
                                }
                            }

                            // Both pass counters rise on every read, including failed and too-low
                            // ones, but they are checked only on valid readings. The reading adds
                            // AppConfig.FACTOR_DB_BASIC_PLUS and the calibration offset to
                            // calculatePowerDb() over the whole buffer; after a failed read the
                            // previous buffer contents are used.
                            mReadCount++;
                            mReadDrawCount++;

                            // <show decibel>
                            mCurrentDb = Util.calculatePowerDb(mData, 0, mData.length) + AppConfig.FACTOR_DB_BASIC_PLUS + AppConfig.getFactorDbCalibrate();
                            // </show decibel>

                            if(mCurrentDb < -200)
                            {
                                // Readings below -200 count as no signal and are never shown.
                                Log.d(TAG, "showDecibel() - currentDb("
                                        + mCurrentDb
                                        + ") c("
                                        + mCountGetMinusValue
                                        + ") rr("
                                        + readResult
                                        + ")");

                                // A normal reading clears this counter, as do onResume() and
                                // initAudioRecord(), so 31 readings below -200 in a row close the
                                // app with code -2.
                                mCountGetMinusValue++;

                                if(mCountGetMinusValue > 30)
                                {
                                    mCountGetMinusValue = 0;
                                    Log.e(TAG, "showDecibel() - reset Audio.1");

                                    // Same conditions as the read-failure close: a pending
                                    // permission answer or a stopped recorder keeps the app open,
                                    // and the streak starts over.
                                    if(mIsRunningApp == true && mIsRecording == true && mConfirmPermissionAudio != 0)
                                    {
                                        Log.d(TAG, "startShowDecibel() - cAudioPermission(" + mConfirmPermissionAudio + ")");
                                        closeMikeApp(-2);
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                // A usable reading ends the low streak and goes on to display.
                                mCountGetMinusValue = 0;

                                // <ui>
                                {
                                    // With mReadCount at 4, the text updates and the count
                                    // restarts at 0, so the next text update needs at least four
                                    // more passes, which is at least 200 ms given the sleep.
                                    if((mReadCount % 4) == 0)
                                    {
                                        mReadCount = 0;

                                        // <update text>
                                        runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // Runs on the UI thread and reads mCurrentDb at that
                                                // moment, which the worker may already have replaced
                                                // with a newer reading.
                                                if(mModeTextDb == 1)
                                                {
                                                    mTextViewShowDb.setTextSize(mSizeTextDb + 35);
                                                    mTextViewShowDb.setText(mCurrentDb + "");
                                                }
                                                else if(mModeTextDb == 2)
                                                {
                                                    mTextViewShowDb.setText("     ");
                                                }
                                                else
                                                {
                                                    mTextViewShowDb.setTextSize(mSizeTextDb);
                                                    mTextViewShowDb.setText(mCurrentDb + " dB");
                                                }

                                                showNoiseState(mCurrentDb);

                                                // update dialog
                                                {
                                                    if(mIsShowingPopupCalibrate == true)
                                                    {
                                                        // This already runs on the UI thread, so
                                                        // runOnUiThread() executes the adapter refresh
                                                        // immediately.
                                                        runOnUiThread(new Runnable()
                                                        {
                                                            public void run()
                                                            {
                                                                if(mListAdapterDialogCalibrate != null)
                                                                {
                                                                    mListAdapterDialogCalibrate.refreshDbText(mCurrentDb);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                        // </update text>
                                    }

                                    // <update draw>
                                    {
                                        // The graph updates every second pass; readings of zero or
                                        // below are plotted as 0.
                                        if((mReadDrawCount % 2) == 0)
                                        {
                                            mReadDrawCount = 0;

                                            {
                                                if(mCurrentDb > 0)
                                                {
                                                    // setPoint() runs on the worker thread; only the
                                                    // redraw below is posted to the UI thread.
                                                    mMyView2.setPoint(mCurrentDb);
                                                }
                                                else
                                                {
                                                    mMyView2.setPoint(0);
                                                }

                                                {
                                                    runOnUiThread(new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            mMyView2.refreshDrawableState();
                                                            mMyView2.invalidate();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                    // </update draw>
                                }
                                // </ui>
                            }
                        }
                        catch(Exception e)
                        {
                            // Any exception in a pass is logged, and the loop goes on to the next
                            // pass.
                            e.printStackTrace();
                        }
                    }

                    Log.d(TAG, "showDecibel() -  thread end");
                    // Lets a later startShowDecibel() call start a new worker.
                    mIsRunningShowThread = false;
                }
            });

            mRecordingThread.start();
        }
    }

    /**
     * Called from the worker on a failure streak. It frees the recorder, builds a message and
     * posts a non-cancelable dialog whose OK finishes the activity. The message is the permission
     * text when the permission was denied (-1), else the generic start error, followed by the
     * start error code and the streak code in brackets. For example, 11 failed reads after a
     * denial give the permission text and then (0)(-1) if the recorder had started, or (-1)(-1) if
     * it had not.
     */
    public void closeMikeApp(int extraErrorCode)
    {
        {
            Log.d(TAG, "closeMikeApp() - reset Audio.2");

            Log.e(TAG, "closeMikeApp() - close App. " + mErrorCodeStartRec + ", " + extraErrorCode);

            releaseAudioRecord();

            String message = getString(R.string.record_start_error_38);

            if(mConfirmPermissionAudio < 0)
            {
                message = getString(R.string.record_start_error_permission);
            }

            final String errorString = message + "(" + mErrorCodeStartRec + ")" + "(" + extraErrorCode + ")";

            // The dialog is built on the UI thread because the caller is the worker.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    dialogBuilder.setMessage(errorString)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    MainActivity.this.finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            });
        }
    }

    /**
     * Stops and frees the recorder and clears the field, dropping mIsRecording first so the
     * worker's close checks stay quiet. If stop() throws, the recorder is still released and the
     * field still cleared. The calling thread then sleeps 100 ms even when there was nothing to
     * release; from the lifecycle callbacks that thread is the UI thread.
     */
    public void releaseAudioRecord()
    {
        Log.d(TAG, "releaseAudioRecord() - begin");

        try
        {
            if(mAudioRecord != null)
            {
                mIsRecording = false;

                mAudioRecord.stop();
                mAudioRecord.release();

                mAudioRecord = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // stop() throws on a recorder that never started; release() frees it all the same.
            if(mAudioRecord != null)
            {
                mAudioRecord.release();
            }

            mAudioRecord = null;
        }

        try
        {
            Thread.sleep(100);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "releaseAudioRecord() - end");
    }

    ///////////////////////////////////////////////////////////////////////////////
    // <Implement callback>
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d(TAG, "onRequestPermissionsResult()");

        // Only the audio request code is handled. A grant rebuilds the recorder, replacing one
        // that may have been built before the permission existed. A denial stores -1, so the next
        // rebuild does not prompt again and a later close shows the permission message.
        if(requestCode == PERMISSION_REQUEST_RECORD_AUDIO)
        {
            // Request for audio permission.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // audio permission has been granted, recording can start
                Log.e(TAG, "onRequestPermissionsResult() - Audio Permission has been granted");

                // initialize
                {
                    // initAudioRecord() sees the grant itself and sets 1, so the assignment below
                    // only confirms that value.
                    initAudioRecord();
                }

                mConfirmPermissionAudio = 1;
            }
            else
            {
                // audio permission request was denied.
                Log.e(TAG, "onRequestPermissionsResult() - Audio Permission request was denied");

                // Unlike 0, a stored -1 keeps the worker's close checks armed, so a run of failed
                // reads can close the app.
                mConfirmPermissionAudio = -1;
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////////
    // </Implement callback>
    ///////////////////////////////////////////////////////////////////////////////
}
