/*
 * Shows a swipeable guide of three full-screen background images in a ViewPager, using an inner
 * adapter that builds one RelativeLayout per drawable id. Only the page with the third drawable
 * gets an image button. Tapping it saves a first-entry flag as false in private preferences, opens
 * MainsActivity and finishes this activity.
 */
package com.alnelin.acspider.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnelin.acspider.R;
import com.alnelin.adapter.DynamicPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {
	ViewPager mViewPager;
	/**
	 * Built when the activity object is constructed, before onCreate, and attached to the pager
	 * only once the layout has been inflated.
	 */
	PagerAdapter mAdapter = new GuidePagerAdapter();
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_guide);

		mViewPager = (ViewPager) findViewById(R.id.guideViewpager);
		mViewPager.setAdapter(mAdapter);
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Returns false for every multiple-key event, so it reports none of them as handled here.
		return false;
	}
	
	class GuidePagerAdapter extends DynamicPagerAdapter<Integer>{
		
		/**
		 * Holds the drawable ids in page order, and getCount reads its size, so the pager shows
		 * one page per id added here.
		 */
		List<Integer> guideDrawableList = new ArrayList<Integer>();
		
		public GuidePagerAdapter() {
			super(GuideActivity.this);
			
			guideDrawableList.add(R.drawable.guide1);
			guideDrawableList.add(R.drawable.guide2);
			guideDrawableList.add(R.drawable.guide3);
			// Passes the same ids to the DynamicPagerAdapter base, while getCount below still
			// reads this local list.
			addEntitys(guideDrawableList);
		}

		@Override
		public int getCount() {
			return guideDrawableList.size();
		}

		@SuppressLint("NewApi")
		@Override
		public View instantiateView(ViewGroup container, Integer drawableId) {
			RelativeLayout layout = new RelativeLayout(getContext());
			layout.setBackgroundResource(drawableId);
			// The button follows the third drawable id, not a page position, so reordering the
			// list moves the button with that image.
			if (drawableId == R.drawable.guide3) {
				// the last page gets an "enter" button at the bottom centre
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(252, 72);
				// The 252 by 72 size and the 30 bottom margin are raw pixels, so the button's
				// physical size changes with screen density.
				layoutParams.setMargins(0, 0, 0, 30);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				ImageView btnEnter = new ImageView(getContext());
				btnEnter.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// commit writes synchronously, so the flag is stored before the next
						// activity starts.
						GuideActivity.this.getSharedPreferences("Acspider_sf", Activity.MODE_PRIVATE).edit().putBoolean("isFirstEnter", false).commit();
						GuideActivity.this.startActivity(new Intent(GuideActivity.this,MainsActivity.class));
						// Finishing takes the guide off the back stack, so Back from MainsActivity
						// does not return to it.
						GuideActivity.this.finish();
					}
				});
				btnEnter.setImageResource(R.drawable.experience);
				layout.addView(btnEnter, layoutParams);
			}
				
			return layout;
		}
	}
}
