/*
 * Course group chat screen built on EaseUI's chat fragment. It adds two extend-menu items,
 * attendance and barrage, and custom rows for text messages whose msg_type attribute is 0 or 1. An
 * attendance message starts with msg_type 0 and no attendance_id, and sendMessage and
 * resendMessage intercept it. They request a location through a broadcast receiver, register the
 * attendance with the Acspider service, store the returned attendance_id and send the message
 * again, which now passes through to EaseUI. While barrage is on, typed text is also posted to
 * CourseService, and receivers still waiting for a location are kept in a set so onDetach can
 * unregister them.
 */
package com.alnelin.acspider.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.easemob.EMCallBack;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.ui.EaseChatFragment;
import com.easemob.easeui.widget.EaseChatExtendMenu;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.alnelin.acspider.BaiduLocation;
import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.AcspiderUser;
import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.AcspiderService;
import com.alnelin.acspider.service.CourseService;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.util.Factory;

import java.util.HashSet;
import java.util.Set;

public class IMCourseConversationFragment extends EaseChatFragment implements EaseChatFragment.EaseChatFragmentListener {

    /**
     * Course this chat belongs to. It is stamped on attendance messages, used to load the local
     * course table and passed to the attendance service.
     */
    private Long mCourseId;
    //获取发送考勤请求
    private final int ITEM_ATTENDANCE = 4;

    /**
     * Extend-menu item ids that mMenuItemClickListener switches on.
     */
    private final int ITEM_BARRAGE = 5;

    /**
     * Flipped by the barrage menu item; while true, sendTextMessage also posts the text to
     * CourseService.
     */
    private boolean mEnableBarrage = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // sendAttendanceMessage and the location receiver unbox this value, so they rely on it
        // having been read here first.
        mCourseId = fragmentArgs.getLong("course_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_chat, container, false);
    }

    public IMCourseConversationFragment() {

    }

    @Override
    protected void initView() {
        // set chat fragment listener
        setChatFragmentListener(this);
        super.initView();
        // Re-initialises the message list with this fragment's row provider so attendance and
        // course-test messages get their custom rows.
        messageList.init(toChatUsername, chatType, new CustomChatRowProvider());
        titleBar.setRightLayoutVisibility(View.GONE);
    }

    @Override
    protected void registerExtendMenuItem() {
        AcspiderUser user = UserService.getInstance().getCurrentUser();
        // Only a user whose role id is 2 gets the attendance item, while every user gets the
        // barrage item; a null role id skips the attendance item rather than unboxing null.
        if(null != user.getRoleId() && 2 == user.getRoleId().intValue()) {
        //老师端
        inputMenu.registerExtendMenuItem(R.string.launch_attendance, R.drawable.icon_attendance, ITEM_ATTENDANCE, mMenuItemClickListener);
        }
        //弹幕功能
        inputMenu.registerExtendMenuItem(R.string.barrage, R.drawable.selector_im_course_extend_menu_barrage, ITEM_BARRAGE, mMenuItemClickListener);
    }

    @Override
    public void onSetMessageAttributes(EMMessage message) {
    }

    @Override
    public void onEnterToChatDetails() {

    }

    @Override
    public void onAvatarClick(String username) {

    }

    @Override
    public boolean onMessageBubbleClick(EMMessage message) {
        return false;
    }

    @Override
    public void onMessageBubbleLongClick(EMMessage message) {

    }

    @Override
    public boolean onExtendMenuItemClick(int itemId, View view) {
        return false;
    }

    @Override
    public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
        // Gives EaseUI the same kind of provider that initView installs.
        return new CustomChatRowProvider();
    }

    @Override
    public void resendMessage(EMMessage message) {
        // An attendance message that never got an attendance_id is registered with the service
        // again instead of being resent. For example, msg_type 0 with no attendance_id goes to
        // addAttendanceToService with isResend true, while msg_type 0 with attendance_id 12 goes
        // to super.
        int msgType = message.getIntAttribute("msg_type", -1);
        if (0 == msgType &&
                -1 == message.getIntAttribute("attendance_id", -1)) {
            messageList.refresh();
            addAttendanceToService(message, true);
        } else {
            super.resendMessage(message);
        }
    }

    /**
     * 发送text消息到环信服务器
     */
    @Override
    protected void sendMessage(EMMessage message) {
        // The first pass of an attendance message only starts registration. The service callback
        // then sets attendance_id and calls back here, so the second pass reaches
        // super.sendMessage; without that attribute the message would run registration again.
        int msgType = message.getIntAttribute("msg_type", -1);
        if (0 == msgType &&
                -1 == message.getIntAttribute("attendance_id", -1)) {
            //考勤消息
            messageList.refreshSelectLast();
            addAttendanceToService(message, false);
        } else {
            //普通消息
            super.sendMessage(message);
        }
    }
    /**
     * 发送text消息到acspider服务器
     *
     * @param content
     */
    @Override
    protected void sendTextMessage(final String content) {
        //发送弹幕消息
        if(mEnableBarrage) {
            // The barrage post is asynchronous and its result is only logged. The IM send below
            // runs whether the flag is on or off and does not wait for it.
            CourseService.getInstance().sendBarrageMessage(content, new AcspiderInter.Callback() {
                @Override
                public void Callback(int code, Object data) {
                    switch (code) {
                        case 200:
                            Log.i("EaseChatFragment", "send barrage message to service success");
                            break;
                        default:
                            Log.w("EaseChatFragment", "send barrage message to service faild " + content);
                            break;
                    }
                }
            });
        }
        //发送im消息
        super.sendTextMessage(content);
    }

    /**
     * One listener shared by both items registered in registerExtendMenuItem.
     */
    private EaseChatExtendMenu.EaseChatExtendMenuItemClickListener mMenuItemClickListener = new EaseChatExtendMenu.EaseChatExtendMenuItemClickListener() {
        @Override
        public void onClick(int itemId, View view) {
            switch (itemId) {
                case ITEM_ATTENDANCE:
                    //考勤
                    sendAttendanceMessage(toChatUsername, getString(R.string.launch_attendance), null);
                    break;
                case ITEM_BARRAGE:
                    //开关弹幕
                    mEnableBarrage = !mEnableBarrage;
                    break;
            }
        }
    };

    /**
     * 发送考勤消息
     * @param username
     * @param content
     * @param callback
     */
    private void sendAttendanceMessage(String username, String content, EMCallBack callback) {
        // Built with msg_type 0 and course_id but no attendance_id, which is what makes
        // sendMessage send it to registration. It is added to the conversation before sending so
        // the list refresh already shows it.
        EMMessage attendanceMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
        TextMessageBody txtBody = new TextMessageBody(content);
        attendanceMessage.addBody(txtBody);
        attendanceMessage.setAttribute("msg_type", 0);
        // intValue narrows the Long course id to an int attribute.
        attendanceMessage.setAttribute("course_id", mCourseId.intValue());
        attendanceMessage.setReceipt(username);
        conversation.addMessage(attendanceMessage);
        sendMessage(attendanceMessage);
    }

    /**
     * 添加考勤到Acspider服务器上
     */
    private void addAttendanceToService(final EMMessage message, final boolean isResend) {
        Log.i("EaseChatFragment", "addAttendanceToService try to addAttendace to service....");
        // One-shot receiver: each attendance attempt registers its own and removes it on the first
        // location broadcast it gets.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistered first, so a later location broadcast cannot run this attempt twice
                // and the set no longer holds it.
                unregisterLocationReceiver(this);
                //获取定位
                String[] siteinfo = intent.getStringExtra("coordinate").split(",");
                if (siteinfo.length != 2) {
                    Log.w("EaseChatFragment", "get location faild!");
                    message.status = EMMessage.Status.FAIL;
                    messageList.refreshSelectLast();
                } else {
                    // If no course table is stored locally for mCourseId, the message is marked
                    // failed and no service call is made.
                    CourseTable courseTable = Factory.getCourseTableDao().load(mCourseId);
                    if(null == courseTable) {
                        message.status = EMMessage.Status.FAIL;
                        messageList.refreshSelectLast();
                    } else {
                        double latitude = Double.valueOf(siteinfo[0]);
                        double longitude = Double.valueOf(siteinfo[1]);
                        AcspiderInter.Callback<Integer> callback = new AcspiderInter.Callback<Integer>() {
                            @Override
                            public void Callback(final int code, final Integer attenanceId) {
                                // Success needs code 200 and an id other than -1. The id is stored
                                // so the next sendMessage or resendMessage pass goes to EaseUI
                                // instead of back here.
                                if(200 == code && attenanceId.intValue() != -1) {
                                    message.setAttribute("attendance_id", attenanceId.intValue());
                                    if(!isResend) {
                                        sendMessage(message);
                                    } else {
                                        resendMessage(message);
                                    }
                                } else if(306 == code){
                                    showChatroomToast(getString(R.string.sign_in_to_frequent_tercher));
                                    messageList.removeView();
                                    messageList.refreshSelectLast();
                                } else {
                                    Log.w("EaseChatFragment", "addAttendanceToService error :" + code);
                                    // Any other code marks the message failed; a first send
                                    // refreshes and selects the last row, a resend only refreshes.
                                    message.status = EMMessage.Status.FAIL;
                                    if(!isResend) {
                                        messageList.refreshSelectLast();
                                    } else {
                                        messageList.refresh();
                                    }
                                }
                            }
                        };
                        AcspiderService.getAcspiderServic().addAttendance(
                                latitude, longitude, mCourseId, callback);
                    }
                }
            }

        };
        // Registered before the location request so the broadcast that answers it is not missed.
        registerLocationReceiver(receiver);
        BaiduLocation.getBaiduApplication().requestLocationInfo();
    }

    /**
     * Receivers registered and not yet unregistered; each one leaves when its broadcast arrives or
     * when onDetach clears the set.
     */
    private Set<BroadcastReceiver> mLocationReceivers = new HashSet<>();


    @Override
    public void onDetach() {
        // iterate over a copy, unregistering removes from the set
        for (BroadcastReceiver r : new HashSet<>(mLocationReceivers)) {
            unregisterLocationReceiver(r);
        }
        // Runs after the loop so unregisterLocationReceiver can still reach the activity the
        // receivers were registered on.
        super.onDetach();
    }

    private void registerLocationReceiver(BroadcastReceiver r) {
        mLocationReceivers.add(r);
        // Listens for the Acspider_Location action, the broadcast that answers
        // requestLocationInfo.
        IntentFilter filter = new IntentFilter("Acspider_Location");
        getActivity().registerReceiver(r, filter);
    }

    private void unregisterLocationReceiver(BroadcastReceiver r) {
        mLocationReceivers.remove(r);
        getActivity().unregisterReceiver(r);
    }

    /**
     * Maps msg_type 0 to attendance rows and msg_type 1 to course-test rows, each split by message
     * direction.
     */
    private final class CustomChatRowProvider implements EaseCustomChatRowProvider {
        private static final int MESSAGE_TYPE_SENT_ATTENDANCE = 1;
        private static final int MESSAGE_TYPE_RECV_ATTENDANCE = 2;
        private static final int MESSAGE_TYPE_SENT_COURSETEST = 3;
        private static final int MESSAGE_TYPE_RECV_COURSETEST = 4;

        /**
         * Four custom types, numbered 1 to 4; a type of 0 from getCustomChatRowType means no
         * custom row.
         */
        @Override
        public int getCustomChatRowTypeCount() {
            // 考勤信息 接受、发送 2种
            // 课堂测试 接受、发送 2种
            return 1 + 1 + 1 + 1;
        }

        @Override
        public int getCustomChatRowType(EMMessage message) {
            // For example, a received text with msg_type 1 gives type 4 and a sent one with
            // msg_type 0 gives 1; other message types and msg_type values fall through to 0.
            if (message.getType() == EMMessage.Type.TXT) {
                // 考勤
                int msgType = message.getIntAttribute("msg_type", -1);
                switch (msgType) {
                    case 0:
                        return message.direct == EMMessage.Direct.RECEIVE ?
                                MESSAGE_TYPE_RECV_ATTENDANCE : MESSAGE_TYPE_SENT_ATTENDANCE;
                    case 1:
                        return message.direct == EMMessage.Direct.RECEIVE ?
                                MESSAGE_TYPE_RECV_COURSETEST : MESSAGE_TYPE_SENT_COURSETEST;
                }
            }
            return 0;
        }

        @Override
        public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
            // Builds the row for the type chosen above; for any other message it returns null.
            if (message.getType() == EMMessage.Type.TXT) {
                int msgType = message.getIntAttribute("msg_type", -1);
                switch (msgType) {
                    case 0:
                        return new IMChatRowAttendance(getActivity(), message, position, adapter);
                    case 1:
                        return new IMChatRowCourseTest(getActivity(), message, position, adapter);
                }
            } else if (message.getType() == EMMessage.Type.IMAGE) {
                // an image keeps EaseUI's own image row, as getCustomChatRowType gives it type 0
                return null;
            }

            return null;
        }
    }
}
