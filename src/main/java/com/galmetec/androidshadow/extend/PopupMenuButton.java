/*
 * Square view that shows a pressed bitmap while touched and calls MainActivity.PopupMenu when
 * released. onMeasure and onDraw both size it from the screen height given to SetParent, so
 * SetParent must run before layout. Until then the height is 0 and the view measures 0 by 0. When
 * it gains focus its background turns gray, and it turns black when focus is lost.
 */
package com.galmetec.androidshadow.extend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.androidshadow.MainActivity;
import com.galmetec.odm.androidshadow.R;

public class PopupMenuButton extends View{
	MainActivity mainActivity;
	int m_nWidthPixels;
	int m_nHeightPixels;

	private Bitmap bmpUp;
	private Bitmap bmpDown;
	
	public PopupMenuButton(Context context) {
		super(context);
		init(context);
	}
	
	public PopupMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public PopupMenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void SetParent(MainActivity Parent, int nWidth, int nHeight){
		mainActivity = Parent;
		m_nWidthPixels = nWidth;
		m_nHeightPixels = nHeight;
	}
	
	private void init(Context context) {
		bmpUp = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_popup_menu_up);
		bmpDown = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_popup_menu_down);
  	
		setFocusable(true); //與Click有關
		setClickable(true); 
	}
	
	int minWidth() {
		return bmpDown.getWidth();
	}

	int minHeight() {
		return bmpDown.getHeight();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored. For example, a height of 1920 gives 1920 * 0.054
		// = 103.68, which is truncated to a 103 px square.
		setMeasuredDimension((int) (m_nHeightPixels * 0.054), (int) (m_nHeightPixels * 0.054));
	}
	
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
	 protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect){ 
	        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	        if(gainFocus){
	        	setBackgroundColor(Color.GRAY);
	        }else{ 
	        	setBackgroundColor(Color.BLACK); 
	        }
	 }

	@Override
	protected void onDraw(Canvas canvas) {

		final Paint paint = new Paint();
		Bitmap buttonBitmap;

		if (bLButtonDown)
			buttonBitmap = bmpDown;
		else
			buttonBitmap = bmpUp;

		// Uses the same size as onMeasure, so the bitmap fills the view exactly.
		final int nWidth = (int) (m_nHeightPixels * 0.054);
		final int nHeight = (int) (m_nHeightPixels * 0.054);

		Rect rcSrc = new Rect(0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight());
		Rect rcDest = new Rect(0, 0, nWidth, nHeight);

		canvas.drawBitmap(buttonBitmap, rcSrc, rcDest, paint);
	}

	/**
	 * True from ACTION_DOWN until ACTION_UP, and it selects bmpDown in onDraw.
	 */
	private boolean bLButtonDown = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	   	 int action = event.getAction();
	   	 switch(action){
	   	 	case MotionEvent.ACTION_DOWN:
	   	 		bLButtonDown = true;
	   	 		invalidate();
	   	 		break;
	   	 	// The pressed look is cleared before the menu is requested. The redraw happens on a
	   	 	// later frame.
	   	 	case MotionEvent.ACTION_UP:
	   	 		bLButtonDown = false;
	   	 		invalidate();
	   	 		mainActivity.PopupMenu();
	   	 		break;
	   	 	case MotionEvent.ACTION_MOVE:
	   	 		break;
	   	 }
	   	 
	   	 // Returning true is what lets the view receive ACTION_UP after ACTION_DOWN.
	   	 return true;
	}
}
