package com.galmetec.androidshadow.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One mark per page of its TutorialPager, spread over the width it is given; the current page's
 * mark is white, the others gray.
 */
public class TutorialIndicator extends View implements OnPageChangeListener {

	private TutorialPager m_Pager;
	private int m_nWidth;
	private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TutorialIndicator(Context context) {
		super(context);
	}

	public TutorialIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * nWidth is used both as the measured width and as the span the marks spread over. This takes
	 * the pager's single listener slot, replacing any listener set before.
	 */
	public void setPager(TutorialPager pager, int nWidth) {
		m_Pager = pager;
		m_nWidth = nWidth;
		pager.setOnPageChangeListener(this);
	}

	public void onPageChange(TutorialPager pager) {
		invalidate();
	}

	public void onPageCountChange(TutorialPager pager) {
		invalidate();
	}

	int getMarkRadius() {
		// 6 dp in pixels; at density 2 this is 12 px.
		return (int) (6 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored. The height is four radii with the marks centred at two
		// radii: at a radius of 12 px the view is 48 px tall with centres at y = 24.
		setMeasuredDimension(m_nWidth, getMarkRadius() * 4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setPager has been called.
		if (m_Pager == null)
			return;
		int nCount = m_Pager.getPageCount();
		int nRadius = getMarkRadius();
		// With zero pages the loop never runs, so there is no division by zero. Integer maths:
		// width 300 and 3 pages put the centres at x = 50, 150 and 250.
		for (int i = 0; i < nCount; i++) {
			m_Paint.setColor(i == m_Pager.getCurrentPage() ? Color.WHITE : Color.GRAY);
			// the marks sit in the middle of equal slots of the width
			canvas.drawCircle(m_nWidth * (2 * i + 1) / (2 * nCount), nRadius * 2, nRadius, m_Paint);
		}
	}
}
