/*
 * On/off switch view that stretches an on or off bitmap to its bounds according to bEnable. When
 * tapped, it asks MainActivity to start or stop the service with the opposite of the shown state
 * and flips its own state at once. External updates arrive through UpdateEnableState. After each
 * tap, and after creation, the next two non-immediate updates are dropped before any is applied.
 * SetParent must be called before the first tap.
 */
package com.galmetec.androidshadow.extend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.androidshadow.MainActivity;
import com.galmetec.odm.androidshadow.R;

public class LaunchButton extends View {
	MainActivity mainActivity;
	private Bitmap bmpOn;
	private Bitmap bmpOff;
	public boolean bEnable = false;
	/**
	 * Count of non-immediate updates still to drop. It is reset to 2 on every tap.
	 */
	private int nMiss = 2;

	public LaunchButton(Context context) {
		super(context);
		init(context);
	}

	public LaunchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LaunchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void SetParent(MainActivity Parent) {
		mainActivity = Parent;
	}

	/**
	 * Trace after a tap: nMiss is 2. Call (x, false) leaves it at 1, the next (x, false) leaves it
	 * at 0, and the third call is applied. A call with bImmediately true is applied at once and
	 * does not decrement nMiss. A redraw is requested only when the state actually changes.
	 */
	public void UpdateEnableState(boolean bEnableState, boolean bImmediately) {
		if (nMiss > 0 && !bImmediately)
			nMiss -= 1;
		else {
			if (bEnable != bEnableState) {
				bEnable = bEnableState;
				// The Handler is bound to the Looper of the thread that created the view, so the
				// redraw runs there even when this method is called from another thread.
				MessageHandler.sendEmptyMessage(0);
			}
		}

	}

	Handler MessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	private void init(Context context) {
		bmpOn = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_switch_on);
		bmpOff = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_switch_off);

		setFocusable(true); // 與Click有關
		setClickable(true);
	}

	/**
	 * The natural size is taken from the off bitmap.
	 */
	int minWidth() {
		return bmpOff.getWidth();
	}

	int minHeight() {
		return bmpOff.getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * EXACTLY uses the parent's size. AT_MOST clamps the bitmap width, for example a 120 px bitmap
	 * with a 100 px limit gives 100. UNSPECIFIED uses the bitmap width.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(minWidth(), specSize);
		} else {
			result = minWidth();
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(minHeight(), specSize);
		} else {
			result = minHeight();
		}

		return result;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		final Paint paint = new Paint();
		Bitmap buttonBitmap;

		if (bEnable)
			buttonBitmap = bmpOn;
		else
			buttonBitmap = bmpOff;

		paint.setColor(Color.WHITE);
		paint.setTextSize(55);

		final int nWidth = canvas.getWidth();
		final int nHeight = canvas.getHeight();

		Rect rcSrc = new Rect(0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight());
		// The source bitmap is scaled to fill the whole canvas, whatever its own size.
		Rect rcDest = new Rect(0, 0, nWidth, nHeight);

		canvas.drawBitmap(buttonBitmap, rcSrc, rcDest, paint);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Only ACTION_UP acts. Returning true keeps the view receiving the rest of the gesture
		// after ACTION_DOWN.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				// The request is the opposite of the state shown before the tap.
				if (bEnable)
					mainActivity.LaunchService(false);
				else
					mainActivity.LaunchService(true);
				// Resets the drop count so the next two non-immediate updates cannot undo the new
				// state.
				nMiss = 2;
				bEnable = (bEnable) ? false : true;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
		}

		return true;
	}

}
