/* Stand-in for the EaseMob chat SDK 2.x: contacts and blacklist of the current user, in memory. */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EMContactManager {
    private static EMContactManager sInstance = new EMContactManager();
    private final Set<String> mContacts = new LinkedHashSet<String>();
    private final Set<String> mBlackList = new LinkedHashSet<String>();

    public static EMContactManager getInstance() {
        return sInstance;
    }

    static void reset() {
        sInstance = new EMContactManager();
    }

    private void checkUser(String username) throws EaseMobException {
        if (EMChatManager.getInstance().getCurrentUser() == null) {
            throw new EaseMobException(EMChatManager.ERROR_NOT_LOGIN, "not logged in");
        }
        if (username == null || username.length() == 0) {
            throw new EaseMobException(EMChatManager.ERROR_INVALID_USER, "invalid user name");
        }
    }

    /**
     * In this stub the name joins the contact list at once, while the EaseMob SDK's addContact
     * only sends a friend request, and the user becomes a contact after the other side accepts.
     */
    public synchronized void addContact(String username, String reason) throws EaseMobException {
        checkUser(username);
        mContacts.add(username);
    }

    public synchronized void deleteContact(String username) throws EaseMobException {
        checkUser(username);
        if (!mContacts.remove(username)) {
            throw new EaseMobException(EMChatManager.ERROR_INVALID_USER, "not a contact");
        }
    }

    public synchronized List<String> getContactUserNames() throws EaseMobException {
        return new ArrayList<String>(mContacts);
    }

    public synchronized List<String> getBlackListUsernames() {
        return new ArrayList<String>(mBlackList);
    }

    public synchronized void addUserToBlackList(String username, boolean both) throws EaseMobException {
        checkUser(username);
        mBlackList.add(username);
    }

    public synchronized void deleteUserFromBlackList(String username) throws EaseMobException {
        checkUser(username);
        mBlackList.remove(username);
    }
}
