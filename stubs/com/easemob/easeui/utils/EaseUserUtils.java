/* Stand-in for the EaseUI kit of the EaseMob SDK: user info of the current user's contacts. */
package com.easemob.easeui.utils;

import com.easemob.chat.EMContactManager;
import com.easemob.easeui.domain.EaseUser;

public class EaseUserUtils {
    /**
     * @return the contact with this user name, or null for a user who is not a contact
     */
    public static EaseUser getUserInfo(String username) {
        try {
            // EaseUI asks its registered user provider instead.
            if (EMContactManager.getInstance().getContactUserNames().contains(username)) {
                return new EaseUser(username);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
