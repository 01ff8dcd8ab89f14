/*
 * Renders course-test chat messages in the EaseUI chat list. It picks a received or sent layout by
 * message direction and shows the message digest in the name field. Tapping the bubble does
 * nothing.
 */
package com.alnelin.acspider.im;

import android.content.Context;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.alnelin.acspider.R;

/**
 * 课堂测试消息行
 */
public class IMChatRowCourseTest extends EaseChatRow {
    private TextView mNameView;

    public IMChatRowCourseTest(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        // Both layout resources must contain the coursetest_name view looked up in onFindViewById.
        inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.im_item_row_received_coursetest
                : R.layout.im_item_row_sent_coursetest, this);
    }

    @Override
    protected void onFindViewById() {
        mNameView = (TextView) findViewById(R.id.coursetest_name);
    }

    @Override
    protected void onSetUpView() {
        // Sent messages align to the end of the row and received ones to the start, as in the
        // attendance row.
        setGravity(message.direct == EMMessage.Direct.SEND ? Gravity.END : Gravity.START);
        mNameView.setText(EaseCommonUtils.getMessageDigest(message, context));
    }

    @Override
    protected void onBubbleClick() {
    }
}
