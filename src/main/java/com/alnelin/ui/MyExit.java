/*
 * Keeps a process-wide list of activities registered through addActivity so they can all be
 * finished at once.
 */
package com.alnelin.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的Activity，退出时全部关闭
 */
public class MyExit {

    private static MyExit mInstance = new MyExit();
    private List<Activity> mActivities = new ArrayList<Activity>();

    public static MyExit getInstance() {
        return mInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * 关闭所有记录的Activity
     */
    public void finshActivites() {
        // Loops over a copy so that removeActivity, if called while an activity finishes, cannot
        // change the list mid-iteration.
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            activity.finish();
        }
        // Cleared afterwards, so activities that never removed themselves are not kept.
        mActivities.clear();
    }

    /**
     * 退出程序
     */
    public void exit() {
        finshActivites();
    }
}
