/*
 * Draws a circular level gauge. A static background is rendered once into an offscreen bitmap: a
 * filled circle split into 36 ten-degree wedges. Each onDraw then paints that bitmap, a solid arc
 * sized to the latest value, a faint arc for the previous value, and a black inner disc that turns
 * the arcs into a ring. setPoint only stores a value; the next onDraw shows it. The bitmap is
 * built lazily, on the first onDraw in which the view has a nonzero height.
 */
package com.ex.jo.showdb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.ex.jo.plus.showdb.MainActivity;
import com.ex.jo.plus.showdb.R;

public class MyView2 extends View{
    private static final String TAG = "MyView2";
    private AnimationDrawable ad;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    private Rect mSrcRect, mDstRect;
    /**
     * mPointValue is drawn as the solid arc. mBeforePointValue holds the value drawn on the
     * previous pass, which is used for the faint arc.
     */
    private int mPointValue = 0;
    private int mBeforePointValue = 0;
    private static final int FACTOR_DB_PLUS = -20;

    //for making spectrum
    public static final int GAP_ANGLE_UNIT = 1;
    private WindowManager wm;
    private Point mScreenPoint = null;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    /**
     * Value that maps to a full 360-degree sweep, so 65 gives 180 degrees.
     */
    public static final int MAX_POINT_VALUE = 130;
    private boolean mIsSetCanvas = false;
    private int mInnerCircleRadius = 0;
    private int mOutCircleRadius = 0;
    private RectF mOutCircleRectf = null;
    private RectF mInnerCircleRectf = null;


    public MyView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIsSetCanvas = false;
        // The screen size is read through the static MainActivity.self. When that is null, wm and
        // mScreenPoint stay null.
        if (MainActivity.self != null) {
            wm = (WindowManager) MainActivity.self.getSystemService(Context.WINDOW_SERVICE);

            Display dp = wm.getDefaultDisplay();
            mScreenPoint = new Point();
            dp.getSize(mScreenPoint);

            Log.e(TAG, "w: " + mScreenPoint.x + ", h: " + mScreenPoint.y);
        } else {
            Log.e(TAG, "Error. MainActivity.self is null");
        }

        mOutCircleRectf = new RectF();
        mInnerCircleRectf = new RectF();
    }

    public void setPoint(int pointValue) {
        mPointValue = pointValue;

    }

    public void clearCanvas() {
        Log.i(TAG, "clearCanvas()");

        // Requires initBitmap to have run, since mCanvas is created there. onDraw rebuilds the
        // background only while mBitmap is null, so after this call the gauge draws over a black
        // bitmap.
        mCanvas.drawARGB(255, 0, 0, 0);
        mIsSetCanvas = false;
        refreshDrawableState();
        invalidate();
    }

    public void initBitmap(int viewWidth, int viewHeight) {
        Log.e(TAG, "initBitmap() - viewWidth(" + viewWidth + ") viewHeight(" + viewHeight + ")");

        // The bitmap has the view's size, so the source and destination rectangles are equal and
        // drawBitmap copies it pixel for pixel.
        mBitmap = Bitmap.createBitmap( viewWidth,  viewHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        mSrcRect = new Rect(0,0,mBitmap.getWidth(),mBitmap.getHeight());
        mDstRect = new Rect(0,0,viewWidth,viewHeight);

        //x축 방향으로는 바꾸지 않고, y축 방향으로만 변환
        mCanvas.scale( 1, -1, mBitmap.getWidth()/2f,mBitmap.getHeight()/2f);
    }

    /**
     * Chooses a color by 10-unit bands. Below 30 gives colorDB1, each band up to 80-89 gives the
     * next listed color, and 90 or more gives colorDB9. For example, 72 falls in the 70-79 band
     * and gets colorDB7.
     */
    public int getColorByDbValue(int pointValue) {
        int colorId = R.color.colorDB9;

        if (pointValue < 30) {
            colorId = R.color.colorDB1;
        } else if (pointValue < 40) {
            colorId = R.color.colorDB2;
        } else if (pointValue < 50) {
            colorId = R.color.colorDB3;
        } else if (pointValue < 60) {
            colorId = R.color.colorDB4;
        } else if (pointValue < 70) {
            colorId = R.color.colorDB5;
        } else if (pointValue < 80) {
            colorId = R.color.colorDB7;
        } else if (pointValue < 90) {
            colorId = R.color.colorDB8;
        }

        return getResources().getColor(colorId);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        //View의 getHeight()가 0이면 참조 할 수 없는 상태이다.
        if (mBitmap == null) {
            Log.e(TAG, "onDraw() getHeight(): " + getHeight());
            // A height of 0 means layout has not happened yet, so the draw is skipped and setup is
            // retried on the next draw.
            if (getHeight() == 0 || mIsSetCanvas)
                return;

            mIsSetCanvas = true;

            mViewWidth = getWidth();
            mViewHeight = getHeight();

            initBitmap(getWidth(), getHeight());

            try {
                //background 구성
                //outer circle
                int chartBaseSize = mViewHeight;
                if (chartBaseSize > mViewWidth) chartBaseSize = mViewWidth;
                // Both radii come from the smaller side of the view. For a 1080x800 view the base
                // is 800, so the outer radius is 400-20=380 and the inner radius is 400-160=240.
                mOutCircleRadius = (chartBaseSize / 2) - (chartBaseSize / 40);

                //inner circle
                mInnerCircleRadius = (chartBaseSize / 2) - (chartBaseSize / 5);

                // Small views can give a zero inner radius; a base of 4 gives 2-0=2, but a base of
                // 1 gives 0. In that case the radius falls back to 50 px.
                if (mInnerCircleRadius<=0)
                    mInnerCircleRadius = 50;

                if (mPaint == null)
                    mPaint = new Paint();

                mPaint.setColor(0xee444444);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(2);

                Log.e(TAG, "w: " + mViewWidth + ", h: " + mViewHeight);

                mOutCircleRectf.set((mViewWidth / 2) - mOutCircleRadius, (mViewHeight / 2) - mOutCircleRadius,
                        (mViewWidth / 2) + mOutCircleRadius, (mViewHeight / 2) + mOutCircleRadius);

                //sector color
                mPaint.setColor(getResources().getColor(R.color.colorOutCicleBackground2));
                mPaint.setStyle(Paint.Style.FILL);
                mCanvas.drawCircle((mViewWidth / 2), (mViewHeight / 2), mOutCircleRadius, mPaint);

                mPaint.setColor(getResources().getColor(R.color.colorBoundaryLine2));

                Log.d(TAG, "OutCircleRectf: " + mOutCircleRectf.left + ", " + mOutCircleRectf.top + ", " + mOutCircleRectf.right + ", " + mOutCircleRectf.bottom);

                mPaint.setStyle(Paint.Style.STROKE);
                int i, gapDivide;
                gapDivide = 10;
                RectF   tempRectF = new RectF();
                tempRectF.set(mOutCircleRectf.left+2, mOutCircleRectf.top+2, mOutCircleRectf.right-2, mOutCircleRectf.bottom-2);
                // Draws 36 ten-degree wedges as outlines from the center. They are inset 2 px so
                // the strokes stay inside the filled circle.
                for (i = 0; i <360; i += gapDivide) {

                    mCanvas.drawArc(tempRectF, i, gapDivide, true, mPaint);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(0xee444444);
        }

        try {
            //background 와 Circle 및 선을 그린다.
            canvas.drawARGB(255,0,0,0);
            canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, mPaint);


            //inner boundary 를 그린다.
            mPaint.setColor(getResources().getColor(R.color.colorBoundaryLine2));
            mPaint.setStyle(Paint.Style.STROKE);
            // This ring is one pixel wider than the black disc drawn last, so a thin boundary edge
            // stays visible around the disc.
            canvas.drawCircle((mViewWidth / 2), (mViewHeight / 2), mInnerCircleRadius + 1, mPaint);


            //draw spectrum
            if (mPointValue > 0) {
                // The previous value is drawn at alpha 0x1e (30 of 255) behind the current arc. It
                // shows only where the previous value was larger.
                if (mBeforePointValue > 0) {
                    //pre point spectrum
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(getColorByDbValue(mBeforePointValue));
                    mPaint.setAlpha(0x1e);
                    // Sweep is value * 360 / 130 in integer math, so 100 gives 276 degrees. Each
                    // arc starts at 90 degrees and sweeps clockwise.
                    int calBeforeEndAngle = ((mBeforePointValue * 360) ) / (MAX_POINT_VALUE );
                    canvas.drawArc(mOutCircleRectf, 90, calBeforeEndAngle, true, mPaint);
                }

                //current point spectrum
                mPaint.setColor(getColorByDbValue(mPointValue));
                mPaint.setStyle(Paint.Style.FILL);
                int calEndAngle = ((mPointValue * 360) ) / (MAX_POINT_VALUE );
                canvas.drawArc(mOutCircleRectf, 90, calEndAngle, true, mPaint);
                // Updated only when the current value is positive. A zero or negative value
                // therefore hides both arcs, but keeps the last positive value for the next faint
                // arc.
                mBeforePointValue = mPointValue;
            }

            //draw inner circle
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((mViewWidth / 2), (mViewHeight / 2), mInnerCircleRadius, mPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //end of onDraw()
} //end of class
