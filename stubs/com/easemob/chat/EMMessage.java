/* Stand-in for the EaseMob chat SDK 2.x: a chat message with its body, attributes, direction and status. */
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    public Direct direct;
    public Status status = Status.CREATE;

    private final Type mType;
    private final String mMsgId = UUID.randomUUID().toString();
    private ChatType mChatType = ChatType.Chat;
    private String mFrom;
    private String mTo;
    private MessageBody mBody;
    private boolean mDelivered;
    private boolean mAcked;
    private final Map<String, Object> mAttributes = new HashMap<String, Object>();

    private EMMessage(Type type, Direct direct) {
        mType = type;
        this.direct = direct;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.mFrom = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type, Direct.RECEIVE);
    }

    public Type getType() {
        return mType;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public ChatType getChatType() {
        return mChatType;
    }

    public void setChatType(ChatType chatType) {
        mChatType = chatType;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getTo() {
        return mTo;
    }

    public void setReceipt(String to) {
        mTo = to;
    }

    public MessageBody getBody() {
        return mBody;
    }

    public void addBody(MessageBody body) {
        mBody = body;
    }

    /**
     * Only int attributes exist in this stub, while the EaseMob SDK's EMMessage also takes String,
     * boolean and JSON attribute values.
     */
    public void setAttribute(String key, int value) {
        mAttributes.put(key, value);
    }

    public int getIntAttribute(String key, int defaultValue) {
        Object value = mAttributes.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public boolean isDelivered() {
        return mDelivered;
    }

    public void setDelivered(boolean delivered) {
        mDelivered = delivered;
    }

    public void setAcked(boolean acked) {
        mAcked = acked;
    }
}
