/* Stand-in for the EaseMob chat SDK 2.x: a chat group with its members. */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    private final String mId;
    private final String mName;
    final List<String> members = new ArrayList<String>();

    EMGroup(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
