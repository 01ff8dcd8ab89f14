/*
 * Hosts a single chat fragment chosen from the launching intent's extras. onCreate inflates the
 * layout, then builds the fragment and adds it to fragmentContainer. Conversation type 0 gives a
 * course conversation fragment, while any other or missing type gives a plain EaseChatFragment,
 * and the whole extras bundle becomes the fragment's arguments.
 */
package com.alnelin.acspider.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.easemob.easeui.ui.EaseChatFragment;
import com.alnelin.acspider.R;
import com.alnelin.acspider.activity.IMBaseActivity;

/**
 *
 * 聊天页面
 *
 */
public class IMConversationActivity extends IMBaseActivity{

    private final String TAG = IMConversationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imconversation);
        setAutoHideKeyboard(false);

        initFragment(getIntent());
    }

    private void initFragment(Intent intent) {
        // 根据会话类型创建不同的fragment
        Fragment fragment = getInstanceFragment(intent.getExtras());
        // A null fragment, which happens for a course conversation without course_id, leaves the
        // container empty and is only logged.
        if (fragment == null) {
            Log.e(TAG, "ConversationFragment is null!");
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    /**
     * The bundle must be non-null, since getInt is called on it directly.
     */
    public Fragment getInstanceFragment(Bundle bundle) {
        EaseChatFragment fragment;
        // -1 when the extra is absent, which falls through to the plain chat fragment.
        int conversationType = bundle.getInt("acspider_converstation_type", -1);
        switch (conversationType) {
            // 课程会话
            case 0:
                if (!bundle.containsKey("course_id")) {
                    Log.e(TAG,"can not found EXTRA_COURSE_ID !");
                    return null;
                }
                fragment = new IMCourseConversationFragment();
                break;
            default:
                fragment = new EaseChatFragment();
                break;
        }
        // The fragment receives the same extras, such as userId, chatType and course_id, that
        // launched the activity.
        fragment.setArguments(bundle);
        return fragment;
    }

}
