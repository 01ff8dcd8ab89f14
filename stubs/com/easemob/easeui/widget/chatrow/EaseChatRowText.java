/* Stand-in for the EaseUI kit of the EaseMob SDK: the standard row of a message, showing its text. */
package com.easemob.easeui.widget.chatrow;

import android.content.Context;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.R;
import com.easemob.easeui.utils.EaseCommonUtils;

public class EaseChatRowText extends EaseChatRow {
    private TextView mContentView;

    public EaseChatRowText(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        TextView content = new TextView(context);
        content.setId(R.id.bubble);
        content.setPadding(24, 12, 24, 12);
        addView(content);
    }

    @Override
    protected void onFindViewById() {
        mContentView = (TextView) findViewById(R.id.bubble);
    }

    @Override
    protected void onSetUpView() {
        setGravity(message.direct == EMMessage.Direct.SEND ? Gravity.END : Gravity.START);
        String text = EaseCommonUtils.getMessageDigest(message, context);
        // A failed message gets a leading "! " in this stub, where EaseUI shows a resend icon
        // beside the bubble.
        mContentView.setText(message.status == EMMessage.Status.FAIL ? "! " + text : text);
    }

    @Override
    protected void onBubbleClick() {
    }
}
