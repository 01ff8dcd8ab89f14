/* Stand-in for the EaseMob chat SDK 2.x: groups kept by the in-process IM server. */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EMGroupManager {
    private static EMGroupManager sInstance = new EMGroupManager();
    private final List<EMGroup> mGroups = new ArrayList<EMGroup>();

    public static EMGroupManager getInstance() {
        return sInstance;
    }

    static void reset() {
        sInstance = new EMGroupManager();
    }

    /**
     * Creates a group owned by the current user, with the given members.
     */
    public synchronized EMGroup createPublicGroup(String groupName, String desc, String[] members,
            boolean needApprovalRequired) throws EaseMobException {
        // The desc and needApprovalRequired arguments are ignored here, while the EaseMob SDK
        // keeps the description and the join-approval setting on the created group.
        String owner = EMChatManager.getInstance().getCurrentUser();
        if (owner == null) {
            throw new EaseMobException(EMChatManager.ERROR_NOT_LOGIN, "not logged in");
        }
        EMGroup group = new EMGroup(UUID.randomUUID().toString(), groupName);
        group.members.add(owner);
        for (String member : members) {
            group.members.add(member);
        }
        mGroups.add(group);
        return group;
    }

    /**
     * Empty in this stub, while the EaseMob SDK loads the stored groups into memory here.
     */
    public void loadAllGroups() {
    }

    /**
     * The groups the current user belongs to.
     */
    public synchronized List<EMGroup> getGroupsFromServer() throws EaseMobException {
        String user = EMChatManager.getInstance().getCurrentUser();
        if (user == null) {
            throw new EaseMobException(EMChatManager.ERROR_NOT_LOGIN, "not logged in");
        }
        List<EMGroup> groups = new ArrayList<EMGroup>();
        for (EMGroup group : mGroups) {
            if (group.members.contains(user)) {
                groups.add(group);
            }
        }
        return groups;
    }
}
