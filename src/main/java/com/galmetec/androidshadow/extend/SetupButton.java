/*
 * Provides a touchable view that draws a stretched background image, an icon and a "Next" label,
 * and calls Setup on its VirtualActivity when a touch is released inside it. init decodes five
 * bitmaps and takes default sizes from the display of MainActivity.mainHandle. SetParent then
 * replaces those sizes and sets the activity, and it must be called before any ACTION_UP arrives,
 * because mainActivity starts out null. onMeasure and onDraw both derive the view's size from
 * m_nWidthPixels, m_nHeightPixels and m_bFull. onTouchEvent flips bLButtonDown, which chooses
 * between the pressed and released backgrounds.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.example.androidshadow.MainActivity;
import com.galmetec.odm.androidshadow.R;

//***************************************************************************
public class SetupButton extends View  {
	
	//***********************************************************************
	final private int		defaultImageRes = R.drawable.ic_common_setup;
	/**
	 * The short Up and Down backgrounds are drawn in half-width mode. The Long versions are drawn
	 * in full mode.
	 */
	final private int		backImageUp = R.drawable.backimageup;
	final private int		backImageDown = R.drawable.backimagedown;
	final private int		backImageUpLong = R.drawable.backimageuplong;
	final private int		backImageDownLong = R.drawable.backimagedownlong;
	
	private Bitmap 			buttonBitmap;
	private Bitmap 			bkImageUp;
	private Bitmap 			bkImageDown;
	private Bitmap 			bkImageUpLong;
	private Bitmap 			bkImageDownLong;
	
	/**
	 * This flag is set on ACTION_DOWN, cleared on UP or CANCEL, and read by onDraw.
	 */
	private boolean			bLButtonDown = false;
	
	//***********************************************************************
	VirtualActivity 		mainActivity;
	int						m_nWidthPixels;
	int						m_nHeightPixels;
	boolean					m_bFull;
	
	//***********************************************************************
	public SetupButton(Context context)
	{
		super(context);
        init(context);
	}
	
	//***********************************************************************
	public SetupButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	//***********************************************************************
	public SetupButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	//***********************************************************************
	public void SetParent( VirtualActivity parent, int nWidth, int nHeight, boolean bFull )
	{
		mainActivity = parent;
		m_nWidthPixels = nWidth;
		m_nHeightPixels = nHeight;
		m_bFull = bFull;
	}
	
	//***********************************************************************
	private void init(Context context)
	{
		buttonBitmap = BitmapFactory.decodeResource(context.getResources(), defaultImageRes);
		bkImageUp = BitmapFactory.decodeResource(context.getResources(), backImageUp);
		bkImageDown = BitmapFactory.decodeResource(context.getResources(), backImageDown);
		bkImageUpLong = BitmapFactory.decodeResource(context.getResources(), backImageUpLong);
		bkImageDownLong = BitmapFactory.decodeResource(context.getResources(), backImageDownLong);
		setFocusable(true);
		setClickable(true);
		
        DisplayMetrics dm = new DisplayMetrics();
        // MainActivity.mainHandle must already be set when any SetupButton is constructed, because
        // init reads its window manager here.
        MainActivity.mainHandle.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The default width is the display width less 60 pixels. For example, a display 1080
        // pixels wide gives 1020.
        m_nWidthPixels = dm.widthPixels - 60;
        m_nHeightPixels = dm.heightPixels;
        m_bFull = true;
	}
	
	//***********************************************************************
	int minWidth() {
		return buttonBitmap.getWidth();
	}
	
	//***********************************************************************
	int minHeight() {
		return buttonBitmap.getHeight();
	}
	
	//-----------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	// The measure specs are ignored. For example, sizes of 1020 by 1920 give 1020 x 134 in
    	// full mode (1920 × 0.07 = 134.4, truncated) and 510 x 134 in half mode.
    	if (m_bFull)
        	setMeasuredDimension(m_nWidthPixels, (int)(m_nHeightPixels * 0.07));
    	else
            setMeasuredDimension(m_nWidthPixels / 2, (int)(m_nHeightPixels * 0.07));		
    }
    
    //-----------------------------------------------------------------------
    private int measureWidth(int measureSpec) 
    {
        int result = 0;

        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) 
        {
            // We were told how big to be.
            result = specSize;
        } 
        else 
        {
            // Use the bitmap's width.
            result = minWidth();

            if (specMode == MeasureSpec.AT_MOST) 
            {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec.
                result = Math.min(result, specSize);
            }
        }

        return result;
    }
    
    //-----------------------------------------------------------------------
    private int measureHeight(int measureSpec)
    {
        int result = 0;

        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be.
            result = specSize;
        } 
        else 
        {
            // Use the bitmap's height.
            result = minHeight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec.
                result = Math.min(result, specSize);
            }
        }
        
        return result;
    }
    
    //-----------------------------------------------------------------------
	protected void onFocusChanged(boolean gainFocus, int direction,	Rect previouslyFocusedRect) 
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	//***********************************************************************
	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint paint = new Paint();
		Log.i("AcerEXTEND", "m_nWidthPixels: " + Integer.toString(m_nWidthPixels));
		paint.setColor(Color.YELLOW);
		// Widths of 540 pixels or less get the smaller 36-pixel text.
		if (m_nWidthPixels <= 540)
			paint.setTextSize(36);
		else
			paint.setTextSize(56);
		// nWidth is half the width, and full mode draws to nWidth * 2. An odd width therefore
		// loses a pixel: 1021 / 2 = 510, and 510 × 2 = 1020.
		int nWidth = m_nWidthPixels / 2;
		int nHeight = (int)(m_nHeightPixels * 0.07);
		
		if (bLButtonDown)
		{
			if (m_bFull)
			{
				Rect rcDest = new Rect(0, 0, nWidth * 2, nHeight);
				// The whole bitmap is used as the source, and it is scaled to fill the destination
				// rectangle.
				Rect rcSrc = new Rect(0, 0, bkImageDownLong.getWidth(), bkImageDownLong.getHeight());
				canvas.drawBitmap(bkImageDownLong, rcSrc, rcDest, paint);
			}
			else
			{
				Rect rcDest = new Rect(0, 0, nWidth, nHeight);
				Rect rcSrc = new Rect(0, 0, bkImageDown.getWidth(), bkImageDown.getHeight());
				canvas.drawBitmap(bkImageDown, rcSrc, rcDest, paint);
			}
		}
		else
		{
			if (m_bFull)
			{
				Rect rcDest = new Rect(0, 0, nWidth * 2, nHeight);
				Rect rcSrc = new Rect(0, 0, bkImageUpLong.getWidth(), bkImageUpLong.getHeight());
				canvas.drawBitmap(bkImageUpLong, rcSrc, rcDest, paint);
			}
			else
			{
				Rect rcDest = new Rect(0, 0, nWidth, nHeight);
				Rect rcSrc = new Rect(0, 0, bkImageUp.getWidth(), bkImageUp.getHeight());
				canvas.drawBitmap(bkImageUp, rcSrc, rcDest, paint);
			}
		}
		
		Rect rcSrc = new Rect(0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight());
		if (m_bFull)
		{
			// The icon is inset by nHeight / 7 at the top and bottom. For example, nHeight 134
			// gives an inset of 19, a top of 19 and a bottom of 115. With nWidth 510, 510 / 11 * 8
			// = 368 because of integer division. The icon then spans x 374 to 464, and the text
			// starts at x 464 on baseline 93.
			Rect rcDest = new Rect(nWidth / 11 * 8 + 6, nHeight / 7, nWidth / 11 * 8 + (nHeight - nHeight / 7 * 2), nHeight - nHeight / 7);
			canvas.drawBitmap(buttonBitmap, rcSrc, rcDest, paint);
			canvas.drawText(getResources().getString(R.string.Next), (nWidth / 11 * 8 + (nHeight - nHeight / 7 * 2)), (int)(nHeight * 0.7), paint);
		}
		else
		{
			// Half mode puts the icon at nWidth / 6 and the text at nWidth / 5, both plus the same
			// icon side length as in full mode.
			Rect rcDest = new Rect(nWidth / 6 + 6, nHeight / 7, nWidth / 6 + (nHeight - nHeight / 7 * 2), nHeight - nHeight / 7);
			canvas.drawBitmap(buttonBitmap, rcSrc, rcDest, paint);
			canvas.drawText(getResources().getString(R.string.Next), (nWidth / 5 + (nHeight - nHeight / 7 * 2)), (int)(nHeight * 0.7), paint);
		}
	}
	
	//***********************************************************************
	public boolean onTouchEvent(MotionEvent event) 
	{
		// getAction is compared raw, so pointer-index bits from multi-touch events will not match
		// these cases.
		int action = event.getAction();
		switch(action)
		{
		//DOWN
		case MotionEvent.ACTION_DOWN:
			{
				// invalidate makes onDraw repaint with the pressed background.
				bLButtonDown = true;
				invalidate();
			}
			break;
		//UP
		case MotionEvent.ACTION_UP:
			{
				bLButtonDown = false;		
				invalidate();
				// Setup fires only when the finger is released over the view.
				if (event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight())
					mainActivity.Setup();
			}
			break;
		//CANCEL
		case MotionEvent.ACTION_CANCEL:
			{
				// A cancelled gesture restores the released look without calling Setup.
				bLButtonDown = false;
				invalidate();
			}
			break;
		}
	
		// Every event is consumed, including ACTION_DOWN, so the view keeps receiving the rest of
		// each gesture up to its UP or CANCEL.
		return true;
	}
	
}
