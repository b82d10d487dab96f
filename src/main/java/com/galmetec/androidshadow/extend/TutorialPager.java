package com.galmetec.androidshadow.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal pager of screen-wide pages; a swipe settles on a whole page, and the
 * OnPageChangeListener hears of each page change and each page added.
 */
public class TutorialPager extends HorizontalScrollView {

	private LinearLayout m_Pages;
	private OnPageChangeListener m_Listener;
	private int m_nCurrentPage = 0;
	private float m_fDownX;

	public TutorialPager(Context context) {
		super(context);
		init(context);
	}

	public TutorialPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// A HorizontalScrollView takes only one child, so every page goes into this one
		// LinearLayout.
		setHorizontalScrollBarEnabled(false);
		m_Pages = new LinearLayout(context);
		m_Pages.setOrientation(LinearLayout.HORIZONTAL);
		addView(m_Pages);
	}

	/**
	 * There is only one listener; a new one replaces the old.
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		m_Listener = listener;
	}

	int getPageWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * A page is as wide as the screen, not as wide as this view, so page n starts at n * screen
	 * width.
	 */
	public void addPage(View page) {
		m_Pages.addView(page, new LinearLayout.LayoutParams(getPageWidth(),
				LinearLayout.LayoutParams.MATCH_PARENT));
		// The listener is called after the page is added, so getPageCount already counts it.
		if (m_Listener != null)
			m_Listener.onPageCountChange(this);
	}

	public int getPageCount() {
		return m_Pages.getChildCount();
	}

	public int getCurrentPage() {
		return m_nCurrentPage;
	}

	public void setCurrentPage(int nPage) {
		// Clamped to the pages that exist. With no pages, min gives -1 and max turns it into 0.
		nPage = Math.max(0, Math.min(nPage, getPageCount() - 1));
		smoothScrollTo(nPage * getPageWidth(), 0);
		// The scroll always happens, so a short swipe snaps back, but the listener hears only a
		// real change.
		if (nPage != m_nCurrentPage) {
			m_nCurrentPage = nPage;
			if (m_Listener != null)
				m_Listener.onPageChange(this);
		}
	}

	/**
	 * A swipe of more than a quarter page moves one page in its direction; a shorter one goes
	 * back to the page it started on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// super runs first so the view follows the finger during the drag; its result is not used.
		super.onTouchEvent(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_fDownX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A positive value means the finger moved left, which goes to the next page.
				float fDistance = m_fDownX - event.getX();
				int nPage = m_nCurrentPage;
				// Integer division: on a 1080 px screen the limit is 270, so 270 px snaps back and
				// 271 px turns the page. Only one page is moved, however long the swipe.
				if (Math.abs(fDistance) > getPageWidth() / 4)
					nPage += (fDistance > 0) ? 1 : -1;
				setCurrentPage(nPage);
				break;
		}
		// Always true, so the pager keeps receiving the rest of each gesture.
		return true;
	}
}
