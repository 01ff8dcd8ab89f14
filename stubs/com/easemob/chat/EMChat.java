/* Stand-in for the EaseMob chat SDK 2.x: SDK entry; init starts a fresh in-process IM session. */
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat INSTANCE = new EMChat();
    private boolean mAutoLogin;
    private boolean mDebugMode;

    public static EMChat getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a new session: the managers begin with no user, conversations, groups or listeners.
     */
    public void init(Context context) {
        EMChatManager.reset();
        EMGroupManager.reset();
        EMContactManager.reset();
    }

    public void setAutoLogin(boolean autoLogin) {
        mAutoLogin = autoLogin;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }
}
