/*
 * Renders attendance chat messages in the EaseUI chat list, using separate layouts for received
 * and sent messages. A tap on a received message starts a face-verification check-in.
 */
package com.alnelin.acspider.im;

import android.content.Context;
import android.view.Gravity;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.alnelin.acspider.R;
import com.alnelin.acspider.activity.FrHandleActivity;
import com.alnelin.acspider.dao.AcspiderUser;
import com.alnelin.acspider.service.UserService;

/**
 * 考勤消息行，学生点击收到的考勤消息进入人脸签到
 */
public class IMChatRowAttendance extends EaseChatRow {
    private TextView mContentView;

    public IMChatRowAttendance(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.im_item_row_received_atendance
                : R.layout.im_item_row_sent_attendance, this);
    }

    @Override
    protected void onFindViewById() {
        mContentView = (TextView) findViewById(R.id.tv_chatcontent);
    }

    @Override
    protected void onSetUpView() {
        setGravity(message.direct == EMMessage.Direct.SEND ? Gravity.END : Gravity.START);
        // Shows the digest built by EaseCommonUtils rather than the raw message body.
        mContentView.setText(EaseCommonUtils.getMessageDigest(message, context));
    }

    @Override
    protected void onBubbleClick() {
        AcspiderUser user = UserService.getInstance().getCurrentUser();
        // The check-in opens only for a received message and only for a logged-in user whose role
        // id is missing or anything other than 2. Taps on sent messages, or by users with role 2,
        // do nothing.
        if (message.direct == EMMessage.Direct.RECEIVE && user != null
                && (user.getRoleId() == null || user.getRoleId().intValue() != 2)) {
            Intent intent = new Intent(context, FrHandleActivity.class);
            intent.putExtra("mode", FrHandleActivity.MODE_VERIFYFACE);
            // If the message has no attendance_id attribute, -1 is passed to FrHandleActivity.
            intent.putExtra("attendance_id", message.getIntAttribute("attendance_id", -1));
            context.startActivity(intent);
        }
    }
}
