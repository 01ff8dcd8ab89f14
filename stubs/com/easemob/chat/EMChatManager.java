/*
 * Stand-in for the EaseMob chat SDK 2.x: the chat manager, with the IM server kept in this process.
 * Sign-in is not rebuilt: login accepts any non-empty name and password. Accounts, conversations,
 * listeners and message status are kept in memory. deliverMessage and notifyDisconnected are the
 * server's side: what the SDK hears when a message arrives or the server drops the connection.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    public static final int ERROR_INVALID_USER = -1005;
    public static final int ERROR_NOT_LOGIN = -1001;
    public static final int ERROR_USER_EXISTS = 203;

    private static EMChatManager sInstance = new EMChatManager();

    private final EMChatOptions mOptions = new EMChatOptions();
    private final Map<String, String> mAccounts = new HashMap<String, String>();
    private final Map<String, EMConversation> mConversations = new LinkedHashMap<String, EMConversation>();
    private final List<EMEventListener> mEventListeners = new ArrayList<EMEventListener>();
    private final List<EMConnectionListener> mConnectionListeners = new ArrayList<EMConnectionListener>();
    private String mCurrentUser;

    public static EMChatManager getInstance() {
        return sInstance;
    }

    static void reset() {
        sInstance = new EMChatManager();
    }

    public EMChatOptions getChatOptions() {
        return mOptions;
    }

    public synchronized void addConnectionListener(EMConnectionListener listener) {
        mConnectionListeners.add(listener);
    }

    public synchronized void registerEventListener(EMEventListener listener) {
        if (!mEventListeners.contains(listener)) {
            mEventListeners.add(listener);
        }
    }

    public synchronized void unregisterEventListener(EMEventListener listener) {
        mEventListeners.remove(listener);
    }

    public void login(String username, String password, EMCallBack callback) {
        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            callback.onError(ERROR_INVALID_USER, "invalid user name or password");
            return;
        }
        mCurrentUser = username;
        callback.onSuccess();
        for (EMConnectionListener listener : connectionListeners()) {
            listener.onConnected();
        }
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        mCurrentUser = null;
        synchronized (this) {
            mConversations.clear();
        }
        callback.onSuccess();
    }

    public String getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void createAccountOnServer(String username, String password) throws EaseMobException {
        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            throw new EaseMobException(ERROR_INVALID_USER, "invalid user name or password");
        }
        if (mAccounts.containsKey(username)) {
            throw new EaseMobException(ERROR_USER_EXISTS, "user already exists");
        }
        mAccounts.put(username, password);
    }

    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = mConversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            mConversations.put(username, conversation);
        }
        return conversation;
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<String, EMConversation>(mConversations);
    }

    /**
     * Empty in this stub. The SDK loads the conversations kept in its local database into memory
     * here.
     */
    public void loadAllConversations() {
    }

    /**
     * Sends the message to the in-process server: it joins its conversation and succeeds when a user
     * is logged in. A single-chat message is acknowledged as delivered.
     */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        // This stub sends and calls back on the caller's thread. The SDK sends in the background
        // and calls back from another thread.
        if (mCurrentUser == null) {
            message.status = EMMessage.Status.FAIL;
            callback.onError(ERROR_NOT_LOGIN, "not logged in");
            return;
        }
        message.setFrom(mCurrentUser);
        getConversation(message.getTo()).addMessage(message);
        message.status = EMMessage.Status.SUCCESS;
        callback.onSuccess();
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            dispatch(new EMNotifierEvent(EMNotifierEvent.Event.EventDeliveryAck, message));
        }
    }

    public void acceptInvitation(String username) throws EaseMobException {
        EMContactManager.getInstance().addContact(username, null);
    }

    public void refuseInvitation(String username) throws EaseMobException {
        if (mCurrentUser == null) {
            throw new EaseMobException(ERROR_NOT_LOGIN, "not logged in");
        }
    }

    /**
     * Server side: a message reaches this user. It joins the conversation of its sender (single
     * chat) or of its group, and the listeners hear of it.
     */
    public void deliverMessage(EMMessage message) {
        message.direct = EMMessage.Direct.RECEIVE;
        message.status = EMMessage.Status.SUCCESS;
        String key = message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo();
        EMNotifierEvent.Event event = message.getType() == EMMessage.Type.CMD
                ? EMNotifierEvent.Event.EventNewCMDMessage : EMNotifierEvent.Event.EventNewMessage;
        if (event == EMNotifierEvent.Event.EventNewMessage) {
            getConversation(key).addMessage(message);
        }
        dispatch(new EMNotifierEvent(event, message));
    }

    /**
     * Server side: the server drops the connection with an error code (-1014 logged in elsewhere,
     * -1023 user removed).
     */
    public void notifyDisconnected(int error) {
        mCurrentUser = null;
        for (EMConnectionListener listener : connectionListeners()) {
            listener.onDisconnected(error);
        }
    }

    private synchronized List<EMConnectionListener> connectionListeners() {
        return new ArrayList<EMConnectionListener>(mConnectionListeners);
    }

    private void dispatch(EMNotifierEvent event) {
        List<EMEventListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<EMEventListener>(mEventListeners);
        }
        for (EMEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
