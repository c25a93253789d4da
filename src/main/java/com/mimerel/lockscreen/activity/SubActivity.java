package com.mimerel.lockscreen.activity;

import android.app.Activity;

/**
 * Base of the tab activities. A tab is a child of TabParentActivity, and finishing a child
 * finishes its parent, so the back key must not finish a tab: that would unlock the phone.
 */
public class SubActivity extends Activity {

	@Override
	public void onBackPressed() {
		// disable pressing back button
	}
}
