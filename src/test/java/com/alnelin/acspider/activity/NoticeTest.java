/*
 * Drives the notice screens end to end against the test backend: NotificationActivity for reading
 * and deleting, ReleaseNoticeActivity for publishing and editing, and NotificationTargetActivity
 * for choosing recipients. Each test signs a teacher up first, so the target classes exist before
 * any screen is built. Server state is checked by calling syncNotification and reading the code
 * from the first slot of the array that call returns. Toasts and popups are read straight after a
 * click, while waits on isFinishing or on a shown value cover the screens' asynchronous server
 * calls.
 */
package com.alnelin.acspider.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alnelin.acspider.AppTestBase;
import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.Notification;
import com.alnelin.acspider.service.NotificationService;
import com.alnelin.acspider.util.Factory;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NoticeTest extends AppTestBase {

    /**
     * Returns the shown text of a view as a String; the cast fails if the id names a view that
     * isn't a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void senderReadsTheNoticeAndDeletesItOnTheServer() {
        signUpTeacher();
        Notification notice = sendNotice("班会");
        // The notice id goes in as an int extra, narrowed from the stored Long id.
        Intent open = new Intent(app, NotificationActivity.class).putExtra("notification_id", notice.getId().intValue());
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        assertEquals("班会", text(activity, R.id.title));
        assertEquals("A101", text(activity, R.id.address));
        View menu = activity.findViewById(R.id.editNotification);
        // The edit menu is visible here because the viewer is the sender; the second test checks
        // it stays hidden for a student.
        assertEquals(View.VISIBLE, menu.getVisibility());

        // Deleting takes three clicks in order: the menu opens popupNotification, its delete item
        // opens popupNotificationDialog, and the confirm item sends the delete. Each popup field
        // is read only after the click that opens it.
        click(menu);
        PopupWindow edit = activity.popupNotification;
        click(edit.getContentView().findViewById(R.id.popupwindowEditDelete));
        PopupWindow confirm = activity.popupNotificationDialog;
        click(confirm.getContentView().findViewById(R.id.popupwindowDeleteConfirm));
        // Waiting for the screen to finish lets the asynchronous delete complete before the local
        // and server checks run.
        waitFor(activity::isFinishing);
        assertNull(Factory.getNotificationDao().load(notice.getId()));
        // A sync of the deleted id answering 300 shows the notice is gone on the server as well as
        // locally.
        assertEquals(300, call(cb -> NotificationService.getInstance().syncNotification(notice.getId(), cb))[0]);
    }

    @Test
    public void newNoticeIsFetchedFirstAndOnlyItsSenderGetsTheMenu() {
        signUpTeacher();
        long id = sendNotice("运动会").getId();
        // With the teacher logged out and the local table cleared, the student's screen can only
        // show the title by fetching the notice from the server.
        com.alnelin.acspider.service.UserService.getInstance().logout();
        signUpStudent();
        Factory.getNotificationDao().deleteAll();

        // notification_is_new is the same flag that the notice notification in ChatTest puts on
        // its launch intent.
        Intent open = new Intent(app, NotificationActivity.class).putExtra("notification_id", (int) id)
                .putExtra("notification_is_new", true);
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        // The title arrives asynchronously, so the test waits for it instead of asserting at once.
        waitFor(() -> "运动会".equals(text(activity, R.id.title)));
        assertEquals(View.GONE, activity.findViewById(R.id.editNotification).getVisibility());
    }

    @Test
    public void releaseChecksFieldsInOrderThenPublishes() {
        signUpTeacher();
        ReleaseNoticeActivity release = Robolectric.buildActivity(ReleaseNoticeActivity.class).setup().get();
        View submit = release.findViewById(R.id.topbar_submit);
        // Each submit stops at the first failing check and toasts it. The order shown here is
        // title, targets, start time, end time, start not later than end, and then content.
        click(submit);
        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        type(release, R.id.notification_title, "家长会");
        click(submit);
        assertEquals("请选择发送对象", ShadowToast.getTextOfLatestToast());

        click(release.findViewById(R.id.releaseNoticenotification));
        // The targets row starts NotificationTargetActivity for a result. Sending back ids 101 and
        // 102 fills the targets field with their class names, each followed by a space.
        Intent pick = shadowOf(release).getNextStartedActivityForResult().intent;
        assertEquals(NotificationTargetActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(release).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("notificationTargets_ids", new long[] { 101L, 102L }));
        assertEquals("计算机1班 计算机2班 ", text(release, R.id.notification_targets));
        click(submit);
        assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());

        // Both times use the day after today. A 15:00 start with a 14:00 end trips the order
        // check, and moving the end to 17:00 clears it.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        pickDate(release, R.id.releaseNoticeshartTime, day, 15);
        // The picked time appears at the end of the start-date field as hour:minute, with the
        // minute set to 0.
        assertTrue(text(release, R.id.notification_startdate).endsWith("15:00"));
        click(submit);
        assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());
        pickDate(release, R.id.releaseNoticeendTime, day, 14);
        click(submit);
        assertEquals("开始时间不能晚于结束时间", ShadowToast.getTextOfLatestToast());
        pickDate(release, R.id.releaseNoticeendTime, day, 17);
        click(submit);
        assertEquals("请填写通知内容", ShadowToast.getTextOfLatestToast());

        type(release, R.id.notification_content, "请准时参加");
        click(submit);
        waitFor(release::isFinishing);
        // Publishing returns RESULT_OK and stores the notice with one target relation per chosen
        // class, two here. The server now knows the id, so its sync answers 200.
        assertEquals(Activity.RESULT_OK, shadowOf(release).getResultCode());
        // The new notice is taken as the first row that loadAll returns.
        Notification stored = Factory.getNotificationDao().loadAll().get(0);
        assertEquals("家长会", stored.getTitle());
        assertEquals(2, stored.getTargetRelation().size());
        assertEquals(200, call(cb -> NotificationService.getInstance().syncNotification(stored.getId(), cb))[0]);
    }

    /**
     * Opens the date and time dialog behind a row, sets the given date, the given hour and minute
     * 0, and submits. The dialog must then be closed.
     */
    private void pickDate(Activity activity, int row, Calendar day, int hour) {
        click(activity.findViewById(row));
        // The dialog opened by the row click is the latest one. Calendar.MONTH and DatePicker both
        // count months from zero, so the month passes through unchanged.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setHour(hour);
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setMinute(0);
        click(dialog.findViewById(R.id.submit));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editingANoticeModifiesItOnTheServer() {
        signUpTeacher();
        Notification notice = sendNotice("旧标题");
        // Opening the release screen with a notice id prefills it from that notice: the stored
        // title and the single target class that the helper sent to.
        Intent edit = new Intent(app, ReleaseNoticeActivity.class).putExtra("notification_id", notice.getId());
        ReleaseNoticeActivity release = Robolectric.buildActivity(ReleaseNoticeActivity.class, edit).setup().get();
        assertEquals("旧标题", text(release, R.id.notification_title));
        assertEquals("计算机1班 ", text(release, R.id.notification_targets));
        type(release, R.id.notification_title, "新标题");
        click(release.findViewById(R.id.topbar_submit));
        waitFor(release::isFinishing);
        // Clearing the local table before syncing forces the title below to come from the server,
        // which shows the edit reached it.
        Factory.getNotificationDao().deleteAll();
        assertEquals(200, call(cb -> NotificationService.getInstance().syncNotification(notice.getId(), cb))[0]);
        assertEquals("新标题", Factory.getNotificationDao().load(notice.getId()).getTitle());
    }

    @Test
    public void targetPickerReturnsTheCheckedTargetsAndCancelReturnsNone() {
        signUpTeacher();
        // Target 101 is passed as preselected. Among the two classes from sign-up it is row 0, so
        // row 0 starts checked and row 1 does not.
        Intent in = new Intent(app, NotificationTargetActivity.class).putExtra("notificationTargets_ids", new long[] { 101L });
        NotificationTargetActivity picker = Robolectric.buildActivity(NotificationTargetActivity.class, in).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.notificationObjectList);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
        // Clicking row 1 adds it to the checked set. The returned ids are sorted before comparing,
        // so the check does not depend on the order the picker returns them in.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        click(picker.findViewById(R.id.topbar_submit));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        long[] chosen = shadowOf(picker).getResultIntent().getLongArrayExtra("notificationTargets_ids");
        Arrays.sort(chosen);
        assertArrayEquals(new long[] { 101L, 102L }, chosen);

        // Cancel still sets a result intent, only without the ids; the chained call below needs
        // that intent to exist.
        NotificationTargetActivity cancelled = Robolectric.buildActivity(NotificationTargetActivity.class, in).setup().get();
        click(cancelled.findViewById(R.id.topbar_cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent().getLongArrayExtra("notificationTargets_ids"));
    }

    @Test
    public void targetPickerSyncsWhenEmptyAndChecksThePreselected() {
        signUpTeacher();
        // With the local notice data cleared, the picker is expected to sync its targets. The wait
        // for two rows and the stored count of two confirm that sync.
        NotificationService.getInstance().clearNotification();
        Intent in = new Intent(app, NotificationTargetActivity.class).putExtra("notificationTargets_ids", new long[] { 102L });
        NotificationTargetActivity picker = Robolectric.buildActivity(NotificationTargetActivity.class, in).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.notificationObjectList);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, Factory.getNotificationTargetDao().count());
        // getCheckedItemIds only returns ids when the adapter has stable ids, so the item ids here
        // are the target ids, and only 102 is checked.
        assertArrayEquals(new long[] { 102L }, list.getCheckedItemIds());
    }
}
