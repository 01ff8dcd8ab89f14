/* Stand-in for the EaseUI kit of the EaseMob SDK: a known chat user and the nickname shown for it. */
package com.easemob.easeui.domain;

public class EaseUser {
    private final String mNick;

    public EaseUser(String username) {
        mNick = username;
    }

    public String getNick() {
        return mNick;
    }
}
