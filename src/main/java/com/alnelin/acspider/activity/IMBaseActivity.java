/*
 * Registers each subclass activity with the EaseUI controller while it is resumed, and removes it
 * again once the activity stops.
 */
package com.alnelin.acspider.activity;

import com.easemob.easeui.controller.EaseUI;

public class IMBaseActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		EaseUI.getInstance().pushActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EaseUI.getInstance().popActivity(this);
	}
}
