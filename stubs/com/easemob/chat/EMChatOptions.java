/* Stand-in for the EaseMob chat SDK 2.x: chat options. */
package com.easemob.chat;

public class EMChatOptions {
    private boolean mUseRoster;

    public void setUseRoster(boolean useRoster) {
        mUseRoster = useRoster;
    }
}
