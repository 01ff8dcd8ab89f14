/*
 * Shows the conversation list by adding an IMConversationListFragment to the layout's
 * fragmentContainer when the activity is created. getInstanceFragment is public and not final, so
 * a subclass can supply a different fragment. If it returns null, the error is logged and nothing
 * is added.
 */
package com.alnelin.acspider.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.alnelin.acspider.R;
import com.alnelin.acspider.activity.IMBaseActivity;

public class IMConversationListActivity extends IMBaseActivity {

    private final String TAG = IMConversationListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imconversationlist);

        initFragment(getIntent());
    }

    private void initFragment(Intent intent) {
        Fragment fragment = getInstanceFragment();
        if (fragment == null) {
            Log.e(TAG, "MessageListFragment is null!");
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    public Fragment getInstanceFragment() {
        // A new fragment instance is created on each call.
        return new IMConversationListFragment();
    }
}
