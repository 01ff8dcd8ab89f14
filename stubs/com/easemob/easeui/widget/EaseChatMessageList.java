/* Stand-in for the EaseUI kit of the EaseMob SDK: the list of a conversation's messages. */
package com.easemob.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.easemob.easeui.widget.chatrow.EaseChatRowText;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.ArrayList;
import java.util.List;

public class EaseChatMessageList extends FrameLayout {

    public interface MessageListItemClickListener {
        /** @return true when the click was handled and the row does nothing more */
        boolean onBubbleClick(EMMessage message);
    }

    private final ListView mListView;
    private final MessageAdapter mAdapter = new MessageAdapter();
    private EMConversation mConversation;
    private EaseCustomChatRowProvider mProvider;
    private MessageListItemClickListener mItemClickListener;

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListView = new ListView(context);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void init(String toChatUsername, int chatType, EaseCustomChatRowProvider provider) {
        mConversation = EMChatManager.getInstance().getConversation(toChatUsername);
        mProvider = provider;
        mListView.setAdapter(mAdapter);
        refresh();
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        mItemClickListener = listener;
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * This refresh runs at once on the calling thread, so it must be called on the UI thread. The
     * EaseUI adapter instead posts its refresh through a Handler.
     */
    public void refresh() {
        mAdapter.messages = mConversation == null ? new ArrayList<EMMessage>() : mConversation.getAllMessages();
        mAdapter.notifyDataSetChanged();
    }

    public void refreshSelectLast() {
        refresh();
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    /**
     * Takes the last message, the one being sent, off the conversation and the list.
     */
    public void removeView() {
        EMMessage last = mConversation.getLastMessage();
        if (last != null) {
            mConversation.removeMessage(last.getMsgId());
        }
        refresh();
    }

    private class MessageAdapter extends BaseAdapter {
        List<EMMessage> messages = new ArrayList<EMMessage>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2 + (mProvider == null ? 0 : mProvider.getCustomChatRowTypeCount());
        }

        @Override
        public int getItemViewType(int position) {
            EMMessage message = getItem(position);
            if (mProvider != null && mProvider.getCustomChatRowType(message) > 0) {
                return mProvider.getCustomChatRowType(message) + 1;
            }
            return message.direct == EMMessage.Direct.SEND ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = getItem(position);
            if (convertView == null) {
                EaseChatRow row = getItemViewType(position) > 1 ? mProvider.getCustomChatRow(message, position, this) : null;
                convertView = row != null ? row : new EaseChatRowText(getContext(), message, position, this);
            }
            ((EaseChatRow) convertView).setUpView(message, position, mItemClickListener);
            return convertView;
        }
    }
}
