/*
 * Callback through which a TutorialPager reports a change of its current page or of its page
 * count.
 */
package com.galmetec.androidshadow.extend;

public interface OnPageChangeListener {
	public abstract void onPageChange(TutorialPager pager);
	public abstract void onPageCountChange(TutorialPager pager);
}
