/* Stand-in for the EaseUI kit of the EaseMob SDK: supplies the rows of custom message types. */
package com.easemob.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

public interface EaseCustomChatRowProvider {
    int getCustomChatRowTypeCount();

    /**
     * @return a type from 1 to getCustomChatRowTypeCount() for a custom row, 0 for a standard one
     */
    int getCustomChatRowType(EMMessage message);

    EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
