/*
 * Backs the calibration dialog's list. Alongside its string rows, it owns one set of widgets: a
 * label for the current level, a colored offset label, a picker, and up/down buttons. getView
 * looks those widgets up from the first row it builds and caches them in fields, and every later
 * setter and refresh targets the cached views. Picker and button changes write the new offset
 * through to AppConfig and recolor the label, yellow for zero or more and red below zero.
 * refreshDbText shows the incoming level minus the stored offset.
 */
package com.ex.jo.showdb.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ex.jo.plus.showdb.R;
import com.ex.jo.showdb.AppConfig;

import java.util.ArrayList;

public class ListAdapterDialogCalibrate extends BaseAdapter {
    private static final String TAG = "ListAdapterDialogCalibrate";
    private Activity mContext;
    private LayoutInflater mInflater;
    private ArrayList<String> mStrList;
    /**
     * Counts refreshDbText calls so that the level label is redrawn only on every second call. The
     * count resets to 0 after each redraw.
     */
    private int mInvalidCount = 0;
    private int mLayout;

    //views
    private LinearLayout mLeftLinearLayout;
    private TextView mTextView1, mTextView2, mTextView3;
    private NumberPicker mNumberPicker;
    private Button mButtonUp, mButtonDown;
    /**
     * Level with the AppConfig offset removed. It is shown only when it is zero or more.
     */
    private int mDbValue = 0;
    /**
     * Offset being edited. It starts from the constructor argument, and each later change is also
     * written to AppConfig.
     */
    private int mFactorDbCalibrate = 0;



    public ListAdapterDialogCalibrate(Activity context, int layout, ArrayList<String> strList, int currentDbValue, int factorDbCalibrate ) {
        mContext = context;

        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        mStrList = strList;
        mLayout = layout;
        // Subtracts the stored offset, not the factorDbCalibrate argument. With a current value of
        // 70 and a stored offset of 5, the label starts at 65.
        mDbValue = currentDbValue - AppConfig.getFactorDbCalibrate();
        mFactorDbCalibrate = factorDbCalibrate;
    }

    public void refreshDbText(int dbValue) {

        try {
            mInvalidCount++;

            // The count is incremented before this test, so call 1 leaves it at 1 and call 2
            // reaches 2, redraws and resets. The pattern then repeats.
            if (mInvalidCount > 1) {
                mInvalidCount = 0;

                mDbValue = dbValue - AppConfig.getFactorDbCalibrate();

                if (mDbValue>=0) {
                    mTextView1.setText("(" + mDbValue);
                }
            }
        } catch (Exception e) {
            // Before the first getView, mTextView1 is null. The resulting exception is caught
            // here, so level updates that arrive that early are dropped.
            e.printStackTrace();
        }
    }

    public int getFactorDbCalibrate(){
        return mFactorDbCalibrate;
    }

    public void setFactorDbCalibrate( int value) {
        Log.d(TAG, "setFactorDbCalibrate() - " + value);

        try {
            mFactorDbCalibrate = value;
            AppConfig.setFactorDbCalibrate(mFactorDbCalibrate);
            // Picker index = offset + 200, so index 0..400 covers -200..200. The field and
            // AppConfig are set first, so they are kept even when the views do not exist yet and a
            // call throws.
            mTextView2.setTextColor(mFactorDbCalibrate >= 0 ? Color.YELLOW : Color.RED);
            mTextView2.setText((mFactorDbCalibrate >= 0 ? "+" : "") + mFactorDbCalibrate);
            mNumberPicker.setValue(mFactorDbCalibrate - AppConfig.MIN_DB_VALUE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return mStrList.size();
    }

    @Override
    public Object getItem(int position) {
        return mStrList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * These step the offset by one and, like a picker move, write it to AppConfig, the label and
     * the picker.
     */
    public void upFactorDbCalibrate() {
        mFactorDbCalibrate++;
        Log.d(TAG, "factorDbCalibrate: " + mFactorDbCalibrate);
        setFactorDbCalibrate(mFactorDbCalibrate);
    }

    public void downFactorDbCalibrate() {
        mFactorDbCalibrate--;
        Log.d(TAG, "factorDbCalibrate: " + mFactorDbCalibrate);
        setFactorDbCalibrate(mFactorDbCalibrate);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Reuses the recycled row when the list passes one in. Otherwise a new row is inflated
            // from the layout given to the constructor.
            convertView = mInflater.inflate(mLayout, parent, false);
        }

        // Each widget is looked up only while its field is null, so all of them come from the
        // first row built. Later rows return without binding their own views.
        if (mLeftLinearLayout ==null) {
            mLeftLinearLayout = convertView.findViewById(R.id.linearlayout1);
        }

        if (mTextView1==null) {
            mTextView1 = convertView.findViewById(R.id.text1);
            mTextView2 = convertView.findViewById(R.id.text2);
            mTextView3 = convertView.findViewById(R.id.text3);

            //description text
            if (mDbValue>=0) {
                mTextView1.setText("(" + mDbValue);
            }

            if (mFactorDbCalibrate>=0) {
                mTextView2.setTextColor(Color.YELLOW);
                mTextView2.setText("+" + mFactorDbCalibrate);
            } else {
                mTextView2.setTextColor(Color.RED);
                mTextView2.setText("" + mFactorDbCalibrate);
            }
        }

        if (mNumberPicker ==null) {

            // Builds one label per whole value from MIN to MAX. For example, index 0 shows "-200"
            // and index 200 shows "0".
            String[] values = new String[AppConfig.MAX_DB_VALUE - AppConfig.MIN_DB_VALUE + 1];
            for (int i= 0; i<values.length; i++)
                values[i] = "" + (i + AppConfig.MIN_DB_VALUE);

            //spinner
            mNumberPicker = convertView.findViewById(R.id.numberPicker);
            mNumberPicker.setMinValue(0);
            mNumberPicker.setMaxValue(values.length-1);
            mNumberPicker.setWrapSelectorWheel(false);
            mNumberPicker.setDisplayedValues(values);
            mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // Maps the picker index back to an offset; index 205 gives 5. The field
                    // changes at once, and AppConfig and the label are updated in the posted task.
                    mFactorDbCalibrate = newVal + AppConfig.MIN_DB_VALUE;

                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppConfig.setFactorDbCalibrate(mFactorDbCalibrate);

                            if (mFactorDbCalibrate>=0) {
                                mTextView2.setTextColor(Color.YELLOW);
                                mTextView2.setText("+" + mFactorDbCalibrate);
                            } else {
                                mTextView2.setTextColor(Color.RED);
                                mTextView2.setText("" + mFactorDbCalibrate);
                            }
                        }
                    });
                }
            });

            // Positions the picker on the starting offset; an offset of -3 selects index 197.
            mNumberPicker.setValue(mFactorDbCalibrate - AppConfig.MIN_DB_VALUE);
            Log.e(TAG, "getView() - factorDbCalibrate: " + mFactorDbCalibrate);
        }

        if( mButtonUp==null) {
            mButtonUp = convertView.findViewById(R.id.btn_up);
            mButtonUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upFactorDbCalibrate();
                            // Makes the list call getView again. Because the views are already
                            // cached, that call only passes the null checks and returns the row.
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        if( mButtonDown==null) {
            mButtonDown = convertView.findViewById(R.id.btn_down);
            mButtonDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downFactorDbCalibrate();
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        return convertView;
    }


}
