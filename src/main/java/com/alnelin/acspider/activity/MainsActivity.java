/*
 * Main screen whose nav bar swaps three fragments in one container. The fragments are built once
 * and kept in a map keyed by page id. A nav click reads the page id from the tapped NavIconView
 * and calls changePage, which shows or places that fragment and marks its icon. While attached to
 * its window, the activity reloads the schedule and course fragments on date or time-zone changes.
 */
package com.alnelin.acspider.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.alnelin.acspider.R;
import com.alnelin.acspider.fragment.CourseFragment;
import com.alnelin.acspider.fragment.MineFragment;
import com.alnelin.acspider.fragment.ScheduleFragment;
import com.alnelin.acspider.widget.NavIconView;
import com.alnelin.acspider.widget.NavLayout;

import java.util.HashMap;
import java.util.Map;

public class MainsActivity extends IMBaseActivity {
	/**
	 * Page ids double as map keys, and FRAGMENT_IM gets no fragment in initFragments, so
	 * changePage with it would find null.
	 */
	public static final int FRAGMENT_IM = 0;
	public static final int FRAGMENT_JOURNEY = 1;
	public static final int FRAGMENT_COURSE = 2;
	public static final int FRAGMENT_SETUP = 3;
	private NavLayout mNavbar;

	private Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_mains);
		setWillDoubleClickExitApp(true);
		initView();
		initFragments();
	}
	
	private void initView() {
		mNavbar = (NavLayout) findViewById(R.id.navbar);
		mNavbar.setOnItemClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePage(((NavIconView) v).getPageId());
			}
		});
	}

	private void initFragments() {
		mFragmentMap.put(FRAGMENT_JOURNEY, new ScheduleFragment());
		mFragmentMap.put(FRAGMENT_COURSE, new CourseFragment());
		mFragmentMap.put(FRAGMENT_SETUP, new MineFragment());
		
		// Runs after the map is filled, because changePage reads from it.
		changePage(FRAGMENT_JOURNEY);
	}
	
	public void changePage(int pageId) {
		Fragment f = mFragmentMap.get(pageId);
		FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
		// replace removes the fragment already in the container. For example, with JOURNEY shown,
		// tapping COURSE replaces it, and tapping JOURNEY again finds it not added and replaces
		// once more, so show only runs when the current page is chosen again.
		if (f.isAdded()) {
			fts.show(f).commit();
		} else {
			fts.replace(R.id.fragmentContainer, f).commit();
		}
		mNavbar.setNavIconSelected(pageId);
	}
	



	private BroadcastReceiver mDateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The casts depend on initFragments storing these types under these keys.
			ScheduleFragment journeyFragment = (ScheduleFragment) mFragmentMap.get(FRAGMENT_JOURNEY);
			journeyFragment.reLoadData();
			CourseFragment courseFragment = (CourseFragment) mFragmentMap
					.get(FRAGMENT_COURSE);
			courseFragment.reLoadData();
		}
	};

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter intentF = new IntentFilter();
		intentF.addAction(Intent.ACTION_DATE_CHANGED);
		intentF.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		// Paired with the unregister in onDetachedFromWindow.
		super.registerReceiver(mDateChangeReceiver, intentF);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		super.unregisterReceiver(mDateChangeReceiver);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The inherited cancels runs on every pause and again on destroy.
		cancels();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancels();
	}
}
