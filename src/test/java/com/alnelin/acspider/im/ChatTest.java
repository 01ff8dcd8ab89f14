/*
 * Exercises the app's IM layer on top of the EaseMob client: group chats tied to today's course,
 * the conversation list, system notices, command messages, disconnects, contacts and the
 * blacklist. Incoming traffic is injected with deliverMessage, and its effects are read from
 * posted notifications, toasts and chat rows. Chat screens are built from the extras the app
 * itself puts on its intents. Rows are rendered through the list adapter, so the row view class
 * chosen for each message can be checked directly.
 */
package com.alnelin.acspider.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alnelin.acspider.AppTestBase;
import com.alnelin.acspider.R;
import com.alnelin.acspider.activity.FrHandleActivity;
import com.alnelin.acspider.activity.Main_Activity;
import com.alnelin.acspider.activity.NotificationActivity;
import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.acspider.service.AcspiderClassService;
import com.alnelin.acspider.service.CourseService;
import com.alnelin.acspider.service.UserService;
import com.alnelin.util.DateHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.CmdMessageBody;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTestBase {

    /**
     * Opens the chat screen for a course row's IM group and carries the timetable row id as
     * course_id.
     */
    private IMConversationActivity openCourseChat(CourseTable row) {
        Intent intent = new Intent(app, IMConversationActivity.class).putExtra("chatType", 2)
                .putExtra("acspider_converstation_type", 0).putExtra("userId", row.getCourse().getImGroupId())
                .putExtra("course_id", row.getId().longValue());
        return Robolectric.buildActivity(IMConversationActivity.class, intent).setup().get();
    }

    /**
     * Takes the first timetable row dated today; sign-up is expected to have synced one, otherwise
     * get(0) throws.
     */
    private CourseTable todaysCourse() {
        return CourseService.getInstance().queryCourseTable(DateHelper.formatDate("yyyy-MM-dd", new Date())).get(0);
    }

    /**
     * Types into the input menu's first EditText and clicks the view labelled with the send text,
     * as a user would.
     */
    private void send(IMConversationActivity chat, String text) {
        EditText input = findEditText(chat.findViewById(R.id.input_menu));
        input.setText(text);
        click(findByText(chat.findViewById(R.id.input_menu), "发送"));
    }

    /**
     * Searches depth-first, parent before children, and returns the first EditText under root,
     * root included, or null when there is none.
     */
    private static EditText findEditText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A message of the course group that reaches this user. */
    private static EMMessage groupMessage(CourseTable row, String text, int msgType) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(text));
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setFrom("acspider_other");
        message.setReceipt(row.getCourse().getImGroupId());
        // msg_type picks the row kind: 0 gives an attendance row and 1 a course-test row, as the
        // student test shows.
        message.setAttribute("msg_type", msgType);
        return message;
    }

    @Test
    public void teacherLaunchesAttendanceFromNotifiedChatThenChatsAndPostsBarrage() {
        signUpTeacher();
        CourseTable row = todaysCourse();
        EMMessage question = groupMessage(row, "老师好", 0);
        // With course_id set, the message produces a notification whose intent opens the chat for
        // that course.
        question.setAttribute("course_id", row.getId().intValue());
        EMChatManager.getInstance().deliverMessage(question);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification's PendingIntent holds the intent that a tap would start.
        Intent launch = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        IMConversationActivity notified = Robolectric.buildActivity(IMConversationActivity.class, launch).setup().get();
        EMConversation conversation = EMChatManager.getInstance().getConversation(row.getCourse().getImGroupId());

        setLocation(30.0, 120.0);
        // The label sits inside a clickable item, so the click goes to the label's parent.
        click((View) findByText(notified.findViewById(R.id.input_menu), "发起考勤").getParent());
        // The attendance message is the newest in the group conversation. It gains an
        // attendance_id attribute asynchronously, so the wait ends when that appears.
        EMMessage attendance = conversation.getLastMessage();
        waitFor(() -> attendance.getIntAttribute("attendance_id", -1) != -1);
        assertEquals(EMMessage.Status.SUCCESS, attendance.status);
        assertEquals(EMMessage.ChatType.GroupChat, attendance.getChatType());
        assertEquals(0, attendance.getIntAttribute("msg_type", -1));
        // The attendance carries msg_type 0 and the course row id, the same fields the
        // incoming-message path reads.
        assertEquals(row.getId().intValue(), attendance.getIntAttribute("course_id", -1));
        ListView list = ((com.easemob.easeui.widget.EaseChatMessageList) notified.findViewById(R.id.message_list)).getListView();
        // The two rows are the received question and the attendance, and row 1 is drawn as an
        // attendance row.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(list.getAdapter().getView(1, null, list) instanceof IMChatRowAttendance);

        // A second screen, opened directly rather than from the notification, sends ordinary group
        // text that is sent successfully.
        IMConversationActivity chat = openCourseChat(row);
        send(chat, "大家好");
        EMMessage hello = conversation.getLastMessage();
        assertEquals("大家好", ((TextMessageBody) hello.getBody()).getMessage());
        assertEquals(EMMessage.Status.SUCCESS, hello.status);
        assertEquals(EMMessage.ChatType.GroupChat, hello.getChatType());

        // After the barrage item is toggled, the next send is expected to reach the test server's
        // barrage list.
        click((View) findByText(chat.findViewById(R.id.input_menu), "弹幕").getParent());
        send(chat, "弹幕消息");
        waitFor(() -> server.barrages().contains("弹幕消息"));

        click((View) findByText(chat.findViewById(R.id.input_menu), "发起考勤").getParent());
        // A second attendance launched right after the first is refused with the too-frequent
        // toast.
        waitFor(() -> "考勤过于频繁，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, conversation.getAllMessages().size());
    }

    @Test
    public void studentTapOnAttendanceRowOpensFaceCheckIn() {
        signUpStudent();
        CourseTable row = todaysCourse();
        IMConversationActivity chat = openCourseChat(row);
        EMMessage received = groupMessage(row, "发起考勤", 0);
        // attendance_id 42 is the value the student's tap must forward.
        received.setAttribute("attendance_id", 42);
        EMChatManager.getInstance().deliverMessage(received);
        EMChatManager.getInstance().deliverMessage(groupMessage(row, "随堂测验", 1));

        ListView list = ((com.easemob.easeui.widget.EaseChatMessageList) chat.findViewById(R.id.message_list)).getListView();
        // No wait is needed here: the open screen lists both delivered messages immediately.
        assertEquals(2, list.getAdapter().getCount());
        View courseTestRow = list.getAdapter().getView(1, null, list);
        assertTrue(courseTestRow instanceof IMChatRowCourseTest);
        View attendanceRow = list.getAdapter().getView(0, null, list);
        // Tapping the attendance bubble starts FrHandleActivity with mode 1 and the attendance id
        // taken from the message.
        click(attendanceRow.findViewById(R.id.bubble));
        Intent fr = shadowOf(chat).getNextStartedActivity();
        assertEquals(FrHandleActivity.class.getName(), fr.getComponent().getClassName());
        assertEquals(1, fr.getIntExtra("mode", -1));
        assertEquals(42, fr.getIntExtra("attendance_id", -1));
    }

    @Test
    public void conversationListShowsConversationsAndOpensOne() {
        signUpStudent();
        // A direct text from another account creates one conversation, listed under that sender's
        // name.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody("你好"));
        message.setFrom("acspider_friend");
        message.setReceipt(EMChatManager.getInstance().getCurrentUser());
        EMChatManager.getInstance().deliverMessage(message);

        IMConversationListActivity activity = Robolectric.buildActivity(IMConversationListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(findByText(activity.getWindow().getDecorView(), "acspider_friend"));
        // Clicking the row opens the chat with the sender as userId, and that chat shows the
        // single delivered message.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("acspider_friend", open.getStringExtra("userId"));

        IMConversationActivity chat = Robolectric.buildActivity(IMConversationActivity.class, open).setup().get();
        ListView messages = ((com.easemob.easeui.widget.EaseChatMessageList) chat.findViewById(R.id.message_list)).getListView();
        assertEquals(1, messages.getAdapter().getCount());
    }

    @Test
    public void imServiceNotifiesNoticeMessagesAndHandlesConflict() {
        signUpStudent();
        // A message with msg_type 2 and a notice_id posts a notification reading "sender: text".
        // Its intent opens NotificationActivity with notification_id and notification_is_new set,
        // the path NoticeTest drives from the screen's side.
        EMMessage notice = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        notice.addBody(new TextMessageBody("新通知"));
        notice.setFrom("system");
        notice.setReceipt(EMChatManager.getInstance().getCurrentUser());
        notice.setAttribute("msg_type", 2);
        notice.setAttribute("notice_id", 9);
        EMChatManager.getInstance().deliverMessage(notice);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("system: 新通知", shadowOf(posted).getContentText().toString());
        Intent launch = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(9, launch.getIntExtra("notification_id", -1));
        assertTrue(launch.getBooleanExtra("notification_is_new", false));

        // A CMD message makes no chat row; its action is shown in a toast asynchronously, so the
        // test waits for it.
        EMMessage cmd = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
        cmd.addBody(new CmdMessageBody("refresh"));
        cmd.setFrom("system");
        EMChatManager.getInstance().deliverMessage(cmd);
        waitFor(() -> "收到透传消息：refresh".equals(ShadowToast.getTextOfLatestToast()));

        // After this disconnect call the app starts the start screen with account_conflict set and
        // clears the stored login user, which feeds the alert path in StartAndLoginTest.
        EMChatManager.getInstance().notifyDisconnected(-1014);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(Main_Activity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("account_conflict", false));
        assertNull(UserService.getInstance().getLoginUser());
    }

    @Test
    public void imServiceContactsAndBlacklist() {
        signUpStudent();
        IMService im = app.getIMService();
        assertNotEquals(null, im.getCurrentLoginUserName());
        // results[0] counts successes and results[1] counts errors; the waits cover callbacks that
        // arrive later.
        final int[] results = new int[2];
        IMCallback count = new IMCallback() {
            public void onSuccess() { results[0]++; }
            public void onProgress(int progress, Object status) { }
            public void onError(int code, Object message) { results[1]++; }
        };
        im.addContact("acspider_friend", "hi", count);
        im.addUserToBlackList("acspider_bad", count);
        waitFor(() -> results[0] == 2);
        // The added contact and the blacklisted user come back from the service's lists, and
        // deleting an unknown contact reports one error.
        assertEquals("acspider_friend", im.getContactUserNames().get(0));
        assertEquals("acspider_bad", im.getBlackListUsernames().get(0));
        im.delContact("nobody", count);
        waitFor(() -> results[1] == 1);

        // buildTextMessage returns the app's IMMessage wrapper; the cast to IMMessageImpl reaches
        // the EaseMob message to check its status and delivery flag.
        IMMessage text = im.buildTextMessage("acspider_friend", "在吗");
        im.sendMessage(text, count);
        EMMessage sent = ((IMMessageImpl) text).getEMMessage();
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
        assertTrue(sent.isDelivered());
        // Logging out through the service clears the current user name.
        im.logout(count);
        assertNull(im.getCurrentLoginUserName());
    }

    @Test
    public void teacherClassesSyncFromNoticeTargets() {
        signUpTeacher();
        // The teacher's classes sync to two, with 102 among them: the same ids 101 and 102 that
        // the notice target tests pick from.
        assertEquals(200, call(cb -> AcspiderClassService.getInstance().syncTeachClass(cb))[0]);
        assertEquals(2, AcspiderClassService.getInstance().getTeachClass().size());
        assertEquals("计算机2班", AcspiderClassService.getInstance().load(102L).getName());
    }
}
