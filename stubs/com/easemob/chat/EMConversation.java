/* Stand-in for the EaseMob chat SDK 2.x: the messages exchanged with one user or group, in order. */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final String mUserName;
    private final List<EMMessage> mMessages = new ArrayList<EMMessage>();

    EMConversation(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Adds the message once; a message already in the conversation is not added again.
     */
    public synchronized void addMessage(EMMessage message) {
        for (EMMessage m : mMessages) {
            if (m.getMsgId().equals(message.getMsgId())) {
                return;
            }
        }
        mMessages.add(message);
    }

    public synchronized void removeMessage(String msgId) {
        for (EMMessage m : mMessages) {
            if (m.getMsgId().equals(msgId)) {
                mMessages.remove(m);
                return;
            }
        }
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(mMessages);
    }

    public synchronized EMMessage getLastMessage() {
        return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
    }
}
