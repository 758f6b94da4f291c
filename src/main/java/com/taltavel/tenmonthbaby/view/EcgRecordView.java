/*
 * Draws a recorded heart-rate trace and a toco trace from a fixed array of samples, four pixels
 * per sample, and lets the user drag it sideways to scrub a linked MediaPlayer. onLayout sizes the
 * two vertical bands and the left margin that onDraw and the value-to-y helpers rely on; until the
 * first layout those fields are zero, so every value maps to y 0. setDatas sets the scroll limit
 * lineWidth. Touch drags scroll within that limit and seek the player at 125 ms per pixel, while
 * setTime and scrollEnd move the view without seeking.
 */
package com.taltavel.tenmonthbaby.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.taltavel.babynet.R;
import com.taltavel.babynet.XLog;
import com.taltavel.tenmonthbaby.bean.Listener;

import java.math.BigDecimal;

public class EcgRecordView extends View {

    public EcgRecordView(Context context) {
        this(context, null);
    }

    public EcgRecordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both trace paints share one stroke width read from a dimension resource, and the two marker
     * bitmaps are decoded once here for reuse on every draw.
     */
    public EcgRecordView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        float width = context.getResources().getDimension(R.dimen.line_width);
        XLog.e("hxx", "width : " + width);

        mFhr1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFhr1Paint.setColor(context.getResources().getColor(R.color.line_purple));
        mFhr1Paint.setStrokeWidth(width);

        mTocoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTocoPaint.setColor(context.getResources().getColor(R.color.line_dark_green));
        mTocoPaint.setStrokeWidth(width);

        beatZdBmp = BitmapFactory.decodeResource(getResources(), R.drawable.beat_zd);
        tocoResetBmp = BitmapFactory.decodeResource(getResources(), R.drawable.toco_reset_mark);
    }
    private Paint mFhr1Paint;
    private Paint mTocoPaint;
    private Context mContext;
    /**
     * Largest jump between consecutive heart rates that is still joined by a line; a bigger jump
     * draws only the new point.
     */
    private final int breakValue = 30;
    private MediaPlayer mediaPlayer;
    private Bitmap beatZdBmp, tocoResetBmp;

    //最大值210bpm, 最小值50bpm;
    private final int fhrMax = 210;
    private final int fhrMin = 50;
    //最大值100, 最小值0.
    private final int tocoMax = 100;
    private final int tocoMin = 0;
    private final int wide = 4;
    //上下边框边界值.
    private float fhrTop;
    private float fhrBottom;
    //单位值
    private float fhrVer;

    private float tocoTop;
    private float tocoBottom;
    //单位值
    private float tocoVer;

    private float oneHeight, oneWidth;

    private Listener.TimeData[] datas;
    private int screenWidth, screenHeight;
    /**
     * Left margin of the trace, counted in column widths (oneWidth); onLayout resets it by
     * orientation.
     */
    private float START_X_NUM = 2f;
     private final float hNum = 17.6f;
    private int wNum = 9;
    private int maxSize;

    /**
     * lineWidth is the x extent of the trace and the scroll limit; 101 samples give 100 * 4 = 400
     * px. A null array keeps the old limit, and onDraw then draws nothing.
     */
    public void setDatas(Listener.TimeData[] datas) {
        this.datas = datas;
        if (datas != null) {
            lineWidth = (datas.length - 1) * 4;
        }
        invalidate();
    }

    /**
     * Takes the size from each spec whatever its mode, so the view fills whatever space its parent
     * offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpcMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpcMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            screenWidth = right - left;
            screenHeight = bottom - top;
            // The bands are fixed fractions of height out of 753, truncated by integer division.
            // At 753 px the heart-rate band is 45..515, giving 470 / 160 = 2.9375 px per bpm, and
            // toco is 536..731, giving 1.95 px per unit.
            fhrTop = (screenHeight * 45) / 753;
            fhrBottom = (screenHeight * 515) / 753;
            fhrVer = (float) (fhrBottom - fhrTop) / (fhrMax - fhrMin);

            tocoTop = (screenHeight * 536) / 753;
            tocoBottom = (screenHeight * 731) / 753;
            tocoVer = (float) (tocoBottom - tocoTop) / (tocoMax - tocoMin);

            oneHeight = screenHeight / hNum;
            Configuration configuration = mContext.getResources().getConfiguration();

            // Landscape uses 15 columns and a 4.72-column margin; portrait and any other
            // orientation use 9 columns and a 2-column margin.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                wNum = 15;
                START_X_NUM = 4.72f;
            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                wNum = 9;
                START_X_NUM = 2f;
            } else {
                wNum = 9;
                START_X_NUM = 2f;
            }
            oneWidth = (float) screenWidth / wNum;

            maxSize = (screenWidth) / 4;
        }
    }

    protected void onDraw(Canvas canvas) {
        if (datas == null) return;
        int length = datas.length;
        for (int i = 1; i < length; i++) {
            int lastRate = datas[i - 1].heartRate;
            int currRate = datas[i].heartRate;
            int lastToco = datas[i - 1].tocoWave;
            int currToco = datas[i].tocoWave;
            int status1 = datas[i].status1;
            // Segment i joins sample i-1 to i, 4 px apart after the margin; with oneWidth 100 and
            // margin 2, segment 1 runs from x 200 to 204.
            float startX = (i - 1) * 4 + oneWidth * START_X_NUM;
            float stopX = i * 4 + oneWidth * START_X_NUM;
            float fhrStartY = fhrToValue(lastRate);
            float fhrStopY = fhrToValue(currRate);
            float tocoStartY = tocoToValue(lastToco);
            float tocoStopY = tocoToValue(currToco);

            // For example 140 then 175 differ by 35, more than 30, so only the point at 175 is
            // drawn.
            boolean isContinuous = new BigDecimal(lastRate - currRate).abs().intValue() <= breakValue;
            // The heart-rate segment is skipped unless both ends lie within 50..210; the toco line
            // below has no range check.
            if (lastRate >= fhrMin && lastRate <= fhrMax && currRate >= fhrMin && currRate <= fhrMax) {
                if (isContinuous) {
                    canvas.drawLine(startX, fhrStartY, stopX, fhrStopY, mFhr1Paint);
                } else {
                    canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
                }
            }
            canvas.drawLine(startX, tocoStartY, stopX, tocoStopY, mTocoPaint);
            if (datas[i].beatBd == 1) {//画蓝色旗
                // The shared heart-rate paint is recoloured for the flag and set back to purple,
                // so later segments keep their colour.
                mFhr1Paint.setColor(getContext().getResources().getColor(R.color.flag_blue));
                canvas.drawRect(stopX - 2, fhrToValue(200), stopX + 2, fhrToValue(193), mFhr1Paint);
                mFhr1Paint.setColor(getContext().getResources().getColor(R.color.line_purple));
            }
            if (datas[i].beatZd == 1) {//画beatZd标记图
                canvas.drawBitmap(beatZdBmp, stopX - 2, fhrToValue(209), null);
            }
            // Bit 0x10 of status1 marks a toco reset; other bits are ignored here.
            if ((status1 & 0x10) != 0) {//画宫缩重置旗
                canvas.drawBitmap(tocoResetBmp, stopX - 2, fhrToValue(190), null);
            }
        }
    }

    /**
     * Inverts the scale so 210 sits at fhrTop and 50 at fhrBottom; at 753 px, 130 bpm maps to 45 +
     * 2.9375 * 80 = 280.
     */
    private float fhrToValue(int value) {
        return fhrTop + fhrVer * (fhrMax - value);
    }

    private float tocoToValue(int value) {
        return tocoTop + tocoVer * (tocoMax - value);
    }

    private int lineWidth;
    /**
     * X of the previous touch event, used to turn each move into a delta.
     */
    int last;

    /**
     * The drag delta is previous x minus current x, added to the current scroll and clamped to
     * 0..lineWidth, so moving the finger left advances the trace. ACTION_UP applies the final
     * delta as well, and returning true consumes every event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                last = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int scroll = getScrollX();
                int curx = (int) event.getX();
                int offx = last - curx;
                last = curx;
                offx = scroll + offx;
                if (offx < 0) {
                    offx = 0;
                } else if (offx > lineWidth) {
                    offx = lineWidth;
                }
                setPosition(offx);
                break;
        }
        return true;
    }

    /**
     * setMediaPlay must be called before any drag, because this seeks the player. At 4 px per 500
     * ms each pixel is 125 ms, so 40 px seeks to 5000 ms.
     */
    private void setPosition(int offx) {
        XLog.e("hxx", "setPosition : offX" + offx);
        scrollTo(offx, 0);
        int time = offx * 500 / 4;
        mediaPlayer.seekTo(time);
    }

    public void setTime(int time) {
        XLog.e("hxx", "setPosition : time" + time);
        // Inverse of setPosition: 1000 ms gives 8 px. Integer division truncates, so times under
        // 125 ms give 0.
        int offx = time * 4 / 500;
        scrollTo(offx, 0);
    }

    /**
     * Scrolls to the last sample's offset without seeking the player.
     */
    public void scrollEnd() {
        scrollTo(lineWidth, 0);
    }

    public void setMediaPlay(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }
}
