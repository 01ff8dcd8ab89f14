/*
 * Turns a ViewPager into an auto-advancing slideshow by posting itself as a Runnable every 2000
 * ms, starting from construction. Each run moves to the next page and wraps from the last page to
 * the first. It skips the move when there are fewer than two pages, when a finger is down, or when
 * a touch or an advance happened less than 2000 ms earlier. Touch handling resets that timer and
 * tracks whether the view is pressed.
 */
package com.alnelin.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlideViewPager extends ViewPager implements Runnable{
	
	private static final int POST_DELAYED_TIME = 2000;
	private long pageHandlerTime = 0;
	private boolean touching;

	public SlideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.postDelayed(this, POST_DELAYED_TIME);
	}

	@Override
	public void run() {
		final long currentTime = System.currentTimeMillis();
        if (getAdapter() != null && getAdapter().getCount() > 1 && !touching && currentTime - this.pageHandlerTime >= POST_DELAYED_TIME) {
            int current = getCurrentItem();
            int lastIndex = getAdapter().getCount() - 1;
            // With 3 pages, index 2 is the last, so next wraps to 0; otherwise it is current + 1.
            int next = current >= lastIndex ? 0 : current + 1;
            this.setCurrentItem(next, true);
            this.pageHandlerTime = System.currentTimeMillis();
        }
        // Reposts whether or not a page changed, so the timer loop never stops.
        this.postDelayed(this, POST_DELAYED_TIME);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event, moves included, restarts the 2000 ms wait.
		pageHandlerTime = System.currentTimeMillis();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if ((event.getAction() == MotionEvent.ACTION_UP) ||
                (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            touching = false;
        }
        return super.onTouchEvent(event);
	}
}
