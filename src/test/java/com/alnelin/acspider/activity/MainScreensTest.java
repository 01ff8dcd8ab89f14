/*
 * Exercises the main screen and its neighbours under Robolectric: nav bar switching and
 * double-back exit, the schedule pages with notices and courses, notice sync from an IM push, the
 * course page opening a course chat group, the mine page per role, logout from settings, the mall
 * and the date-change reload. Helpers reach the main activity's current fragment and nav icons.
 * Notices are prepared so the student sees one that has already reached the server, while the
 * local copy is cleared. Several tests finish by leaving the screen while a pull fails offline.
 */
package com.alnelin.acspider.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnelin.acspider.AppTestBase;
import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.Course;
import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.acspider.dao.Notification;
import com.alnelin.acspider.fragment.CourseFragment;
import com.alnelin.acspider.fragment.MineFragment;
import com.alnelin.acspider.fragment.ScheduleFragment;
import com.alnelin.acspider.im.IMConversationActivity;
import com.alnelin.acspider.service.CourseService;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.util.Factory;
import com.alnelin.acspider.widget.NavIconView;
import com.alnelin.acspider.widget.NavLayout;
import com.alnelin.util.DateHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreensTest extends AppTestBase {

    /** The teacher's notice reaches class 101; its student signs in and the stored copy is cleared. */
    private Notification noticeForStudent(String title) {
        // The wait shows the student's sign-in synced the teacher's notice into local storage.
        // Deleting it then makes any later local copy come from the screen under test.
        Notification notice = sendNotice(title);
        UserService.getInstance().logout();
        signUpStudent();
        waitFor(() -> Factory.getNotificationDao().count() == 1);
        Factory.getNotificationDao().deleteAll();
        return notice;
    }

    private MainsActivity openMain() {
        return Robolectric.buildActivity(MainsActivity.class).setup().get();
    }

    private Fragment shown(MainsActivity main) {
        // Returns whatever fragment currently fills the container, so callers check the page with
        // instanceof.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private NavIconView navIcon(MainsActivity main, int index) {
        // Nav icons are the nav layout's children in order; as the tests use them, 0 is the
        // schedule, 1 the course list and 2 the mine page.
        return (NavIconView) ((NavLayout) main.findViewById(R.id.navbar)).getChildAt(index);
    }

    @Test
    public void navBarSwitchesPagesAndDoubleBackExits() {
        signUpStudent();
        MainsActivity main = openMain();
        waitFor(() -> shown(main) instanceof ScheduleFragment);
        assertTrue(navIcon(main, 0).isSelected());
        click(navIcon(main, 1));
        waitFor(() -> shown(main) instanceof CourseFragment);
        assertTrue(navIcon(main, 1).isSelected());
        assertFalse(navIcon(main, 0).isSelected());
        click(navIcon(main, 2));
        waitFor(() -> shown(main) instanceof MineFragment);

        // The first back press only keeps the activity open. A second press right after finishes
        // it; no delay passes between the two.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void schedulePagesListTheDaysNoticesAndCoursesAndRefreshByPulling() throws Exception {
        long teacher = signUpTeacher();
        noticeForStudent("期中考试");

        ActivityController<MainsActivity> controller = Robolectric.buildActivity(MainsActivity.class).setup();
        MainsActivity main = controller.get();
        waitFor(() -> shown(main) instanceof ScheduleFragment && main.findViewById(R.id.journeyViewPager) != null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.journeyViewPager);
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.journeyIndicator);
        // Tab 0 is today and tab 2 is the day after tomorrow.
        assertEquals("今天", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("后天", ((TextView) tabs.getChildAt(2)).getText().toString());
        waitFor(() -> pager.getChildCount() > 0);
        View today = pager.getChildAt(0);
        ListView list = (ListView) today.findViewById(R.id.refreshableView);
        int courses = CourseService.getInstance().queryCourseTable(DateHelper.formatDate("yyyy-MM-dd", new Date())).size();
        assertTrue(courses > 0);
        // the first page refreshes itself on opening
        waitFor(() -> list.getAdapter().getCount() == courses + 1);
        Object first = list.getAdapter().getItem(0);
        assertTrue(first instanceof Notification);
        assertEquals("期中考试", ((Notification) first).getTitle());
        assertEquals("王老师", ((Notification) first).getSender().getName());

        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        // The intent's -1 default cannot match a stored notice id, so a missing extra fails the
        // check.
        assertEquals(((Notification) first).getId().intValue(), open.getIntExtra("notification_id", -1));

        // its sender deletes it on the server; the next pull takes it off the page
        HttpURLConnection delete = (HttpURLConnection) new URL("http://www.classroom-service.example/api/notice/info/delete").openConnection();
        delete.setDoOutput(true);
        delete.getOutputStream().write(("noticeId=" + ((Notification) first).getId() + "&userId=" + teacher).getBytes());
        assertTrue(new String(delete.getInputStream().readAllBytes()).contains("\"state\":200"));
        pullDown(today.findViewById(R.id.journeyRefreshLayout));
        // After the pull, the page drops back to the course rows and the local notice store is
        // empty. So a refresh also removes notices the server no longer has.
        waitFor(() -> list.getAdapter().getCount() == courses);
        assertEquals(0, Factory.getNotificationDao().count());

        leaveWhileAPullFails(controller, today.findViewById(R.id.journeyRefreshLayout));
    }

    /** A pull that fails after the screen was left tells nobody. */
    private void leaveWhileAPullFails(ActivityController<MainsActivity> controller, View refreshLayout) {
        // While the base helper keeps the network down, starts a pull and then takes the activity
        // through pause, stop and destroy. The 1 second wait lets the failed reply come back after
        // the screen is gone. Nothing is asserted; the test only needs nothing to fail.
        offline(() -> {
            pullDown(refreshLayout);
            controller.pause().stop().destroy();
            long settled = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > settled);
        });
    }

    @Test
    public void noticeMessageFromImSyncsTheNoticeIntoTheSchedule() {
        signUpTeacher();
        Notification notice = noticeForStudent("停课通知");

        MainsActivity main = openMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.journeyViewPager);
        waitFor(() -> pager.getChildCount() > 0 && Factory.getNotificationDao().count() == 1);
        Factory.getNotificationDao().deleteAll();
        // Builds an incoming IM text message shaped like a notice push: sender "system", msg_type
        // 2 and the notice's id. Delivering it should make the app fetch that notice and store it
        // again.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody("新通知"));
        message.setFrom("system");
        message.setReceipt(EMChatManager.getInstance().getCurrentUser());
        message.setAttribute("msg_type", 2);
        message.setAttribute("notice_id", notice.getId().intValue());
        EMChatManager.getInstance().deliverMessage(message);
        // Waits until the notice is stored again and today's page shows a notice as its first row.
        waitFor(() -> Factory.getNotificationDao().count() == 1 && pager.getChildCount() > 0
                && ((ListView) pager.getChildAt(0).findViewById(R.id.refreshableView)).getAdapter().getItem(0) instanceof Notification);
        assertEquals("停课通知", Factory.getNotificationDao().load(notice.getId()).getTitle());
    }

    @Test
    public void coursePageListsTodayAndOpensTheCourseGroupAfterFetchingItsId() {
        signUpStudent();
        ActivityController<MainsActivity> controller = Robolectric.buildActivity(MainsActivity.class).setup();
        MainsActivity main = controller.get();
        // the schedule's first refresh, which stores the courses again, is over
        View spinner = ((ViewGroup) main.findViewById(R.id.journeyRefreshLayout)).getChildAt(0);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitFor(() -> spinner.getVisibility() == View.GONE);
        String today = DateHelper.formatDate("yyyy-MM-dd", new Date());
        CourseTable row = CourseService.getInstance().queryCourseTable(today).get(0);
        Course course = row.getCourse();
        // Clearing the stored group id makes the course page fetch it. A public IM group named
        // after the course is created so the server has one to return. call hands back its id at
        // index 1.
        course.setImGroupId(null);
        CourseService.getInstance().saveCourse(course);
        String groupId = call(cb -> {
            try {
                cb.Callback(200, EMGroupManager.getInstance().createPublicGroup(course.getName() + "_2016", "", new String[0], false).getId());
            } catch (Exception e) {
                cb.Callback(300, null);
            }
        })[1].toString();

        click(navIcon(main, 1));
        waitFor(() -> shown(main) instanceof CourseFragment && main.findViewById(R.id.courseRefreshLayout) != null);
        ListView list = (ListView) main.findViewById(R.id.refreshableView);
        assertEquals(CourseService.getInstance().queryCourseTable(today).size(), list.getAdapter().getCount());
        // A non-empty list keeps the empty view hidden.
        assertEquals(View.GONE, main.findViewById(R.id.emptyview).getVisibility());

        // Clicking a course without a group id waits for the fetched id before starting the chat.
        // The id is passed as userId with the course row id and is saved to the local course.
        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(IMConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(groupId, chat.getStringExtra("userId"));
        assertEquals(row.getId().longValue(), chat.getLongExtra("course_id", -1));
        assertEquals(groupId, CourseService.getInstance().loadCourse(course.getId()).getImGroupId());
        leaveWhileAPullFails(controller, main.findViewById(R.id.courseRefreshLayout));
    }

    @Test
    public void minePageShowsTheUserAndHidesFaceEntryForTeachers() {
        signUpStudent();
        MainsActivity main = openMain();
        click(navIcon(main, 2));
        waitFor(() -> shown(main) instanceof MineFragment && main.findViewById(R.id.mine_name) != null);
        assertEquals("张三", ((TextView) main.findViewById(R.id.mine_name)).getText().toString());
        assertEquals("积分 0", ((TextView) main.findViewById(R.id.mine_credit)).getText().toString());
        click(main.findViewById(R.id.mine_item_fr));
        Intent fr = shadowOf(main).getNextStartedActivity();
        assertEquals(FrHandleActivity.class.getName(), fr.getComponent().getClassName());
        // Mode 0 opens the face screen for registration.
        assertEquals(0, fr.getIntExtra("mode", -1));
        click(main.findViewById(R.id.mine_item_notice));
        assertEquals(ReleaseNoticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        UserService.getInstance().logout();
        signUpTeacher();
        MainsActivity teacherMain = openMain();
        click(navIcon(teacherMain, 2));
        waitFor(() -> shown(teacherMain) instanceof MineFragment && teacherMain.findViewById(R.id.mine_item_fr) != null);
        // For a teacher the face entry and the credit line are gone.
        assertEquals(View.GONE, teacherMain.findViewById(R.id.mine_item_fr).getVisibility());
        assertEquals(View.GONE, teacherMain.findViewById(R.id.mine_credit).getVisibility());
    }

    @Test
    public void settingsLogoutClearsLocalDataAndReturnsToStart() {
        signUpStudent();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting.findViewById(R.id.setting_item_change_password));
        assertEquals(Update_Password_Activity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        click(setting.findViewById(R.id.setting_item_logout));
        // Logout returns to the start activity, finishes settings, and clears the login user, the
        // stored course table, the user DAO and the IM session.
        assertEquals(Main_Activity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setting.isFinishing());
        assertNull(UserService.getInstance().getLoginUser());
        assertEquals(0, Factory.getCourseTableDao().count());
        assertEquals(0, Factory.getAcspiderUserDao().count());
        assertNull(EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void mallShowsItsPage() {
        MallActivity mall = Robolectric.buildActivity(MallActivity.class).setup().get();
        // findByText searches the whole decor view for the page's title text.
        assertNotNull(findByText(mall.getWindow().getDecorView(), "积分商城"));
    }

    @Test
    public void dateChangeReloadsSchedulePages() {
        signUpStudent();
        ActivityController<MainsActivity> controller = Robolectric.buildActivity(MainsActivity.class).setup();
        MainsActivity main = controller.get();
        waitFor(() -> main.findViewById(R.id.journeyViewPager) != null && ((ViewPager) main.findViewById(R.id.journeyViewPager)).getChildCount() > 0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.journeyViewPager);
        View before = pager.getChildAt(0);
        // The date-change broadcast should rebuild the schedule pages. The old first page being
        // detached from its parent shows it was replaced.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        waitFor(() -> pager.getChildCount() > 0 && before.getParent() == null);
    }
}
