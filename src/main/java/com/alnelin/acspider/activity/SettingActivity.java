/*
 * Settings screen with three items. Change password opens Update_Password_Activity, and rebind
 * only shows an error toast. Logout clears the user through UserService, finishes the activities
 * tracked by MyExit and then starts Main_Activity.
 */
package com.alnelin.acspider.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alnelin.acspider.R;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.widget.MPopupWindow;
import com.alnelin.ui.MyExit;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity {

    MPopupWindow menuWindow;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_setting);
        initView();
    }

    private void initView() {
        findViewById(R.id.setting_item_change_password).setOnClickListener(mItemClickListener);
        findViewById(R.id.setting_item_logout).setOnClickListener(mItemClickListener);
        findViewById(R.id.setting_item_rebind).setOnClickListener(mItemClickListener);
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case is wrapped in its own block and ends with break, so only one action runs
            // per click.
            switch (v.getId()) {
                case R.id.setting_item_change_password: {
                    startActivity(new Intent(SettingActivity.this, Update_Password_Activity.class));
                }
                break;
                case R.id.setting_item_rebind: {
                    showToast(R.string.error_perfect_data_fail, Toast.LENGTH_SHORT);
                }
                break;
                case R.id.setting_item_logout: {
                    // The steps run in order: logout first, then the tracked activities are
                    // finished, and Main_Activity is launched last from this activity's context.
                    UserService.getInstance().logout();
                    MyExit.getInstance().finshActivites();
                    startActivity(new Intent(SettingActivity.this, Main_Activity.class));
                }
                break;
            }
        }
    };
}
