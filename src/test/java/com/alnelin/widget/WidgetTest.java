/*
 * Runs Robolectric tests on three widgets: a progress dialog with a message and an animation, a
 * pager adapter whose page list can shrink, and a pager that turns its own pages on a timer. Each
 * test builds its own Activity and hosts the widget in it. Where the code schedules work, the test
 * drives the main looper with shadowOf, and the timed test also uses the pass helper to move real
 * time forward.
 */
package com.alnelin.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnelin.acspider.AppTestBase;
import com.alnelin.adapter.DynamicPagerAdapter;
import com.alnelin.ui.CustomProgressDialog;
import com.zhthink.libray.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetTest extends AppTestBase {

    @Test
    public void progressDialogShowsItsMessageAndRunsTheLoadingAnimation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomProgressDialog dialog = new CustomProgressDialog(activity, "正在加载…");
        dialog.show();
        TextView message = (TextView) dialog.findViewById(R.id.id_tv_loadingmsg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("正在加载…", message.getText().toString());
        // The test delivers the window focus change by hand, and checks that the animation is
        // running only after that call.
        dialog.onWindowFocusChanged(true);
        assertTrue(((AnimationDrawable) dialog.findViewById(R.id.loadingImageView).getBackground()).isRunning());

        dialog.setTitle(null);
        // A null title is expected to hide the message view, not to show it empty.
        assertEquals(View.GONE, message.getVisibility());

        // This dialog is built from a style id, and the test expects its message view to be found
        // without calling show.
        CustomProgressDialog themed = new CustomProgressDialog(activity, R.style.CustomDialog_CustomProgressDialog);
        themed.setTitle("请稍候");
        assertEquals("请稍候", ((TextView) themed.findViewById(R.id.id_tv_loadingmsg)).getText().toString());
    }

    @Test
    public void dynamicPagerTakesPagesSwipedForwardAndDropsARemovedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // Each page is a TextView holding its entity, so findByText can pick out a page by its
        // label.
        DynamicPagerAdapter<String> adapter = new DynamicPagerAdapter<String>(activity, Arrays.asList("一", "二", "三", "四", "五")) {
            @Override
            public View instantiateView(ViewGroup container, String entity) {
                TextView page = new TextView(container.getContext());
                page.setText(entity);
                return page;
            }
        };
        pager.setAdapter(adapter);
        activity.setContentView(pager);
        // Idling the main looper runs the layout passes that are queued, so the pager has its
        // first pages before the loop below moves it.
        shadowOf(Looper.getMainLooper()).idle();
        // Moving without smooth scrolling, one index at a time from 1 to 4, makes each page
        // current in turn; the pager ends on index 4, the page "五".
        for (int i = 1; i < 5; i++) {
            pager.setCurrentItem(i, false);
        }
        assertEquals(4, pager.getCurrentItem());
        assertNotNull(findByText(pager, "五"));

        adapter.removeEntity("四");
        // notifyDataSetChanged makes the pager check its pages again; without it, the removed page
        // could stay attached.
        adapter.notifyDataSetChanged();
        assertNull(findByText(pager, "四"));
        assertNotNull(findByText(pager, "五"));
    }

    /** The pager times its pages by the wall clock, so real time passes along with the looper's. */
    private static void pass(long millis) {
        try {
            // The thread sleeps first, then the looper is idled for the same time, so both clocks
            // have moved by millis before queued tasks run.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so the test fails and does not go on with too
            // little time passed.
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void slidePagerAdvancesEveryTwoSecondsWrapsAndPausesWhileTouched() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideViewPager pager = new SlideViewPager(activity, null);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        activity.setContentView(pager);
        // 2100 ms is just past one two-second step, so the index goes 0 to 1, then 2, then wraps
        // back to 0.
        pass(2100);
        assertEquals(1, pager.getCurrentItem());
        pass(2100);
        assertEquals(2, pager.getCurrentItem());
        pass(2100);
        assertEquals(0, pager.getCurrentItem());

        long t = SystemClock.uptimeMillis();
        // The same t serves as the down time of both events; while the pointer is down, the page
        // is expected to stay on index 0 through a full step.
        pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pass(2100);
        assertEquals(0, pager.getCurrentItem());
        // After the release the timer starts again, so one more step moves the page to index 1.
        pager.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        pass(2100);
        assertEquals(1, pager.getCurrentItem());
    }
}
