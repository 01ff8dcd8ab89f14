/* Stand-in for the EaseUI kit of the EaseMob SDK: the short text shown for a message. */
package com.easemob.easeui.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class EaseCommonUtils {
    public static String getMessageDigest(EMMessage message, Context context) {
        if (message.getType() == EMMessage.Type.TXT && message.getBody() instanceof TextMessageBody) {
            return ((TextMessageBody) message.getBody()).getMessage();
        }
        // EaseUI gives localized labels here instead of the type name.
        return "[" + message.getType().name() + "]";
    }
}
