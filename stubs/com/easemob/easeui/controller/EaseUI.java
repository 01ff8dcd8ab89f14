/* Stand-in for the EaseUI kit of the EaseMob SDK: the activities on screen and the message notifier. */
package com.easemob.easeui.controller;

import android.app.Activity;
import android.content.Context;

import com.easemob.easeui.model.EaseNotifier;

import java.util.ArrayList;
import java.util.List;

public class EaseUI {
    private static final EaseUI INSTANCE = new EaseUI();
    private final List<Activity> mActivities = new ArrayList<Activity>();
    private EaseNotifier mNotifier;

    public static EaseUI getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        mActivities.clear();
        mNotifier = new EaseNotifier(context.getApplicationContext());
    }

    public EaseNotifier getNotifier() {
        return mNotifier;
    }

    public synchronized void pushActivity(Activity activity) {
        if (!mActivities.contains(activity)) {
            mActivities.add(0, activity);
        }
    }

    public synchronized void popActivity(Activity activity) {
        mActivities.remove(activity);
    }

    public synchronized boolean hasForegroundActivies() {
        return !mActivities.isEmpty();
    }
}
