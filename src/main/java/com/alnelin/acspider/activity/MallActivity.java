/*
 * Only inflates the mall layout and has no logic of its own.
 */
package com.alnelin.acspider.activity;

import android.os.Bundle;

import com.alnelin.acspider.R;

public class MallActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_mall);
	}
}
