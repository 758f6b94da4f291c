/*
 * Draws a live, left-scrolling heart-rate and toco trace from a shared LinkedList of samples, four
 * pixels per sample starting at x 0. addBeat appends each new sample, drops the oldest once the
 * list spans the width, and posts a redraw. addSelfBeat and addTocoReset flag the latest sample in
 * place, and the flag appears on the next redraw. setDataList must be called first, since addBeat,
 * clear and onDraw all lock on that list.
 */
package com.taltavel.tenmonthbaby.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.taltavel.babynet.R;
import com.taltavel.babynet.XLog;
import com.taltavel.tenmonthbaby.bean.Listener;

import java.math.BigDecimal;
import java.util.LinkedList;

public class EcgView extends View {

	public EcgView(Context context) {	
		this(context, null);
	}

	public EcgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Stroke width comes from a dimension resource, and the marker bitmaps are decoded once for
	 * reuse on every draw.
	 */
	public EcgView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		float width = context.getResources().getDimension(R.dimen.line_width);
		XLog.e("hxx", "width : " + width);

		mDebugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDebugTextPaint.setColor(context.getResources().getColor(R.color.line_dark_green));
		mDebugTextPaint.setTypeface(Typeface.DEFAULT);
		mDebugTextPaint.setTextSize(50);
		mFhr1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFhr1Paint.setColor(context.getResources().getColor(R.color.line_purple));
		mFhr1Paint.setStrokeWidth(width);

		mTocoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTocoPaint.setColor(context.getResources().getColor(R.color.line_dark_green));
		mTocoPaint.setStrokeWidth(width);
		
		beatZdBmp = BitmapFactory.decodeResource(getResources(), R.drawable.beat_zd);
		tocoResetBmp = BitmapFactory.decodeResource(getResources(), R.drawable.toco_reset_mark);
	}
	private Paint mFhr1Paint, mDebugTextPaint;
	private Paint mTocoPaint;
	private Bitmap beatZdBmp, tocoResetBmp;
	private LinkedList<Listener.TimeData> dataList;
	private Listener.TimeData currData;
	
	private final int num = 17;
	/**
	 * Largest jump between consecutive heart rates still joined by a line.
	 */
	private final int breakValue = 30;
	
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
	
	private int screenHeight;
	private int screenWidth;
	
	
	/**
	 * The list given here is the lock object for addBeat, clear and onDraw, so it must be set
	 * before any of them run.
	 */
	public void setDataList(LinkedList<Listener.TimeData> dataList) {
		this.dataList = dataList;
	}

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
			screenHeight = bottom - top;
			screenWidth = right - left;
			// One sample per 4 px, so a 1080 px wide view keeps 270 samples.
			maxSize = (screenWidth) / 4;

			// At 753 px the heart-rate band is 35..518, giving 483 / 160 = 3.01875 px per bpm, and
			// toco is 540..740, giving 2 px per unit.
			fhrTop = (screenHeight * 35) / 753;
			fhrBottom = (screenHeight * 518) / 753;
			fhrVer = (float) (fhrBottom - fhrTop) / (fhrMax - fhrMin);

			tocoTop = (screenHeight * 540) / 753;
			tocoBottom = (screenHeight * 740) / 753;
			tocoVer = (float) (tocoBottom - tocoTop) / (tocoMax - tocoMin);
		}
	}
	
private int maxSize;
	public void addBeat(Listener.TimeData data) {
		this.currData = data;
		// Keeps at most screenWidth/4 samples and drops the oldest, so the trace scrolls left.
		// Before the first layout maxSize is 0, so only the newest sample is kept.
		// The list is shared with onDraw on the UI thread.
		synchronized (dataList) {
			if (dataList.size() >= maxSize) {
				dataList.pollFirst();
			}
			dataList.add(data);
		}
		// postInvalidate schedules the redraw from any thread, so samples can arrive off the UI
		// thread.
		postInvalidate();
	}
	/**
	 * Changes the sample last passed to addBeat without requesting a redraw, so the mark shows on
	 * the next redraw.
	 */
	public void addSelfBeat() {
		if (currData != null) {
			currData.beatZd = 1;
		}
	}
	/**
	 * Sets the 0x10 bit that onDraw reads as a toco reset mark.
	 */
	public void addTocoReset() {
		if (currData != null) {
			currData.status1 |= 0x10;
		}
	}
	
	/**
	 * Uses invalidate rather than postInvalidate, so this is meant to be called on the UI thread.
	 */
	public void clear() {
		synchronized (dataList) {
			dataList.clear();
		}
		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Holding the lock for the whole loop keeps addBeat from changing the list mid-draw.
		synchronized (dataList) {
			int length = dataList.size();
			for (int i = 1; i < length; i++) {
				int lastRate = dataList.get(i - 1).heartRate;
				int currRate = dataList.get(i).heartRate;
				int lastToco = dataList.get(i - 1).tocoWave;
				int currToco = dataList.get(i).tocoWave;
				int status1 = dataList.get(i).status1;
				// The oldest kept sample sits at x 0 and the newest at the right edge.
				float startX = (i - 1) * 4;
				float stopX = i * 4;
				float fhrStartY = fhrToValue(lastRate);
				float fhrStopY = fhrToValue(currRate);
				float tocoStartY = tocoToValue(lastToco);
				float tocoStopY = tocoToValue(currToco);
				// For example 150 then 120 differ by exactly 30, so they are still joined.
				boolean isContinuous = new BigDecimal(lastRate - currRate).abs().intValue() <= breakValue;
				if (lastRate >= fhrMin && lastRate <= fhrMax && currRate >= fhrMin && currRate <= fhrMax) {
					if (isContinuous) {
						canvas.drawLine(startX, fhrStartY, stopX, fhrStopY, mFhr1Paint);
					} else {
						canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
					}
				}
				canvas.drawLine(startX, tocoStartY, stopX, tocoStopY, mTocoPaint);
				if (dataList.get(i).beatBd == 1) {//画蓝色旗
					mFhr1Paint.setColor(getContext().getResources().getColor(R.color.flag_blue));
					// The flag spans the y positions of 199 and 192 bpm, 4 px wide, centred on the
					// sample.
					canvas.drawRect(stopX - 2, fhrToValue(199), stopX + 2, fhrToValue(192), mFhr1Paint);
					mFhr1Paint.setColor(getContext().getResources().getColor(R.color.line_purple));
				}
				if (dataList.get(i).beatZd == 1) {//画beatZd标记图
					canvas.drawBitmap(beatZdBmp, stopX-2, fhrToValue(209), null);
				}
				if ((status1 & 0x10) != 0) {//画宫缩重置旗
					canvas.drawBitmap(tocoResetBmp, stopX - 2, fhrToValue(190), null);
				}
			}
		}
	}

	/**
	 * Maps 210 to fhrTop and 50 to fhrBottom; at 753 px, 130 bpm maps to 35 + 3.01875 * 80 =
	 * 276.5.
	 */
	private float fhrToValue(int value){
		return fhrTop + fhrVer * (fhrMax - value);
	}
	
	private float tocoToValue(int value){
		return tocoTop + tocoVer * (tocoMax - value);
	}
}
