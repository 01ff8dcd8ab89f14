/*
 * Pins down service-level rules that the screens depend on: how error codes become toast text, the
 * input checks, how ResultHandler turns responses into codes, how syncs report success and
 * failure, cookie storage, and the day queries for timetable rows and notices. Most tests call the
 * services directly against the test backend. The day-query tests insert their own rows, so the
 * boundary cases are visible in the data.
 */
package com.alnelin.acspider.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alnelin.acspider.AppTestBase;
import com.alnelin.acspider.activity.BaseActivity;
import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.acspider.dao.Notification;
import com.alnelin.acspider.util.Factory;
import com.alnelin.acspider.util.Miscellaneous;
import com.alnelin.util.CookiesHelper;
import com.alnelin.util.DateHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppTestBase {

    @Test
    public void errorMessagesComeFromTheGroupThenTheTopLevelThenTheDefault() {
        // showErrorMessge tries the given group's messages first, then the top-level table, then a
        // given default or the bare code. Here 302 is found in group 1, 20020 only at the top
        // level, and 999 in neither. The overload that takes text shows that text for 300.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.showErrorMessge(302, 1);
        assertEquals("该用户已被屏蔽", ShadowToast.getTextOfLatestToast());
        activity.showErrorMessge(20020, 1);
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        activity.showErrorMessge(999, 8);
        assertEquals("999", ShadowToast.getTextOfLatestToast());
        activity.showErrorMessge(999, 8, "默认");
        assertEquals("默认", ShadowToast.getTextOfLatestToast());
        activity.showErrorMessge(300, "签到失败");
        assertEquals("签到失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inputChecksForPhonePasswordAndEmptyFields() {
        Miscellaneous checks = Factory.getMiscellaneous();
        // An 11-digit number with a 13 prefix passes, while a 12 prefix or 10 digits fail. A
        // 6-character password passes, but 5 characters, 17 characters or an inner space fail.
        assertTrue(checks.isMobiPhoneNum("13800000001"));
        assertFalse(checks.isMobiPhoneNum("12800000001"));
        assertFalse(checks.isMobiPhoneNum("1380000000"));
        assertTrue(checks.ifPassword("abc123"));
        assertFalse(checks.ifPassword("abc12"));
        assertFalse(checks.ifPassword("abc 123"));
        assertFalse(checks.ifPassword("abcdefghij1234567"));
        EditText filled = new EditText(app);
        filled.setText("x");
        EditText blank = new EditText(app);
        blank.setText("  ");
        // foreahString is true only when each field has text after trimming, so whitespace alone
        // counts as empty.
        assertTrue(checks.foreahString(Arrays.asList(filled)));
        assertFalse(checks.foreahString(Arrays.asList(filled, blank)));
        // isFastClick keeps static state: the first call returns true and an immediate second call
        // returns false.
        assertTrue(Miscellaneous.isFastClick());
        assertFalse(Miscellaneous.isFastClick());
    }

    /**
     * Probe subclasses ApiService to build ResultHandler directly, as either a JSONArray or a
     * JSONObject handler. Each handler passes the code and data straight on, so the array from
     * call holds them in slots 0 and 1.
     */
    private class Probe extends ApiService {
        Object[] fetch(String url, boolean asArray) {
            return call(cb -> {
                if (asArray) {
                    new ResultHandler<JSONArray>(url, new HashMap<String, String>(), cb) {
                        @Override
                        public void handle(int code, JSONArray data, AcspiderInter.Callback callback) {
                            callback.Callback(code, data);
                        }
                    }.excute();
                } else {
                    new ResultHandler<JSONObject>(url, new HashMap<String, String>(), cb) {
                        @Override
                        public void handle(int code, JSONObject data, AcspiderInter.Callback callback) {
                            callback.Callback(code, data);
                        }
                    }.excute();
                }
            });
        }
    }

    @Test
    public void resultHandlerReadsStateAndTypedDataAndMapsFailuresTo300() {
        // The school list answers with an array. Read as an array it gives 200 and two entries;
        // read as an object it gives 300, as does an unknown path.
        String schools = "http://www.schedule-api.example/api/common/getAllSchool";
        Object[] array = new Probe().fetch(schools, true);
        assertEquals(200, array[0]);
        assertEquals(2, ((JSONArray) array[1]).length());
        assertEquals(300, new Probe().fetch(schools, false)[0]);
        assertEquals(300, new Probe().fetch("http://www.classroom-service.example/api/none", false)[0]);
        // This failing call passes null data along with its 300.
        Object[] noData = new Probe().fetch("http://www.classroom-service.example/api/notice/info/get", false);
        assertEquals(300, noData[0]);
        assertEquals(null, noData[1]);
        // Login of a phone that was never registered gives 301, a code distinct from the handler's
        // 300.
        assertEquals(301, call(cb -> Factory.getAcspiderService().login(STUDENT_PHONE, PASSWORD, cb))[0]);
    }

    @Test
    public void scheduleSyncAnswersOnceWhenAllSucceedOrAtTheFirstFailure() throws Exception {
        signUpStudent();
        List<Integer> codes = new ArrayList<Integer>();
        // On success the schedule sync's callback fires exactly once, with 200.
        ScheduleService.getInstance().syncScheule(new java.util.Date(), (code, data) -> codes.add(code));
        waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(200), codes);

        // After server.reset the same sync fails with 301. The thirty no-op waits give any later
        // callback time to arrive, so a single entry shows the failure is reported only once.
        server.reset();
        List<Integer> failed = new ArrayList<Integer>();
        ScheduleService.getInstance().syncScheule(new java.util.Date(), (code, data) -> failed.add(code));
        waitFor(() -> !failed.isEmpty());
        for (int i = 0; i < 30; i++) {
            waitFor(() -> true);
        }
        assertEquals(Arrays.asList(301), failed);
    }

    @Test
    public void courseSyncNeedsALoginUserAndSkipsARowItCannotRead() throws Exception {
        // With nobody signed in, the course sync answers 301.
        assertEquals(301, call(cb -> CourseService.getInstance().syncCourseTable(cb))[0]);

        // The seed is copied with classRoom removed from its third timetable entry. backend.seed
        // points the backend at the copy while reset and sign-up run, and the finally clears the
        // property so later resets use the default seed.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        seed.getJSONArray("timetable").getJSONObject(2).remove("classRoom");
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.seed", file.toString());
        try {
            server.reset();
            signUpStudent();
        } finally {
            System.clearProperty("backend.seed");
        }
        // The sync still answers 200, skipping the unreadable entry instead of failing.
        assertEquals(200, call(cb -> CourseService.getInstance().syncCourseTable(cb))[0]);
        // one of the two readable courses on each of the 14 days served
        assertEquals(14, Factory.getCourseTableDao().count());
    }

    @Test
    public void storedCookiesAreKeptAfterARestart() {
        // Each CookiesHelper is a new instance, so values must come from storage. A second save
        // adds to the stored cookies rather than replacing them, and getCookies joins them as
        // name=value pairs with "; " in save order.
        new CookiesHelper(app).saveCookie(Collections.singletonMap("JSESSIONID", "s1"));
        CookiesHelper restarted = new CookiesHelper(app);
        assertEquals("s1", restarted.getCookie("JSESSIONID"));
        restarted.saveCookie(Collections.singletonMap("lang", "zh"));
        assertEquals("JSESSIONID=s1; lang=zh", new CookiesHelper(app).getCookies());
    }

    @Test
    public void courseTableQueryTakesTheRowsOfThatDayInLessonOrder() throws Exception {
        // Only rows timed on the queried day come back. The midnight row with lessons 1-2 comes
        // before the 20:00 row with lessons 9-10, while the rows an hour before midnight and 24
        // hours after it are left out.
        long day = DateHelper.parseDate("yyyy-MM-dd", "2026-03-05").getTime();
        Factory.getCourseTableDao().insertInTx(
                new CourseTable(1L, "晚课", "", "", 4, day + 20 * 3600000L, 1L, "", "9-10", 1L, "", 1L),
                new CourseTable(2L, "早课", "", "", 4, day, 1L, "", "1-2", 1L, "", 1L),
                new CourseTable(3L, "次日", "", "", 5, day + 86400000L, 1L, "", "1-2", 1L, "", 1L),
                new CourseTable(4L, "前日", "", "", 3, day - 3600000L, 1L, "", "1-2", 1L, "", 1L));
        List<CourseTable> rows = CourseService.getInstance().queryCourseTable("2026-03-05");
        assertEquals(2, rows.size());
        assertEquals("早课", rows.get(0).getCourseName());
        assertEquals("晚课", rows.get(1).getCourseName());
    }

    @Test
    public void noticeQueryTakesTheNoticesRunningThatDay() throws Exception {
        // A notice is returned when it overlaps the day. Here 22:00 the day before to 01:00
        // counts, and so does 09:00 to 10:00. A notice ending at 23:00 the day before does not
        // count, and neither does one starting exactly at the next midnight, so the day's end is
        // exclusive. The slash-formatted date matches nothing.
        long day = DateHelper.parseDate("yyyy-MM-dd", "2026-03-05").getTime();
        long hour = 3600000L;
        Factory.getNotificationDao().insertInTx(
                new Notification(1L, "跨天", "", "", day - 2 * hour, day + hour, 1L),
                new Notification(2L, "当天", "", "", day + 9 * hour, day + 10 * hour, 1L),
                new Notification(3L, "昨天结束", "", "", day - 5 * hour, day - hour, 1L),
                new Notification(4L, "明天开始", "", "", day + 24 * hour, day + 25 * hour, 1L));
        List<Notification> notices = NotificationService.getInstance().queryNotification("2026-03-05");
        assertEquals(2, notices.size());
        assertEquals("跨天", notices.get(0).getTitle());
        assertEquals("当天", notices.get(1).getTitle());
        assertEquals(0, NotificationService.getInstance().queryNotification("2026/03/05").size());
    }
}
