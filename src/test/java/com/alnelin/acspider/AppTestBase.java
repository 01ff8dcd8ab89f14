package com.alnelin.acspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnelin.acspider.adapter.SchoolAdapter;
import com.alnelin.acspider.dao.Notification;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.AcspiderService;
import com.alnelin.acspider.service.NotificationService;
import com.alnelin.acspider.service.SchoolService;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.util.Factory;
import com.alnelin.acspider.util.Miscellaneous;
import com.alnelin.ui.MyExit;
import com.alnelin.util.CookiesHelper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Starts the back-end stand-in, gives each test fresh app singletons (the sandbox keeps statics
 * between tests) and offers the waits and gestures the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String STUDENT_PHONE = "13800000001";
    public static final String TEACHER_PHONE = "13900000002";
    public static final String PASSWORD = "abc123";

    protected BackendServer server;
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        server = BackendServer.start();
        server.reset();
        app = (Application) RuntimeEnvironment.getApplication();
        // Nulling these statics makes each getter build a new object for this test's application
        // instead of reusing the previous test's.
        setStatic(Factory.class, "daoSession", null);
        for (String name : new String[] { "UserService", "CourseService", "NotificationService",
                "AcspiderClassService", "ScheduleService" }) {
            setStatic(Class.forName("com.alnelin.acspider.service." + name), "mInstance", null);
        }
        setStatic(SchoolService.class, "schoolservice", null);
        // Runs after daoSession is cleared above, so the dao comes from the new session.
        setStatic(SchoolService.class, "schooldao", Factory.getSchoolDao());
        setStatic(Class.forName("com.alnelin.acspider.service.AcspiderService$AcspiderServices"), "acspiderservice",
                new AcspiderService());
        setStatic(Class.forName("com.alnelin.acspider.util.QcloudHelper"), "mInstance", null);
        setStatic(CookiesHelper.class, "mInstance", null);
        // Cleared first, so initialization binds the helper to this test's application.
        CookiesHelper.initCookiesHelper(app);
        setStatic(MyExit.class, "mInstance", new MyExit());
        // Puts the last click far in the past, so the first click of a test is not taken for a
        // repeat.
        setStatic(Miscellaneous.class, "lastClickTime", -1000000L);
        SchoolAdapter.SCHOOLPOSITION = 0;
    }

    /** Requests still running are dropped, so no answer reaches the next test. */
    @After
    public void stopRequests() {
        // The always-true filter cancels every request; stop() then ends the queue's threads.
        app.getRequestQueue().cancelAll(request -> true);
        app.getRequestQueue().stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the action with the back end out of reach: the proxy points at a closed port. */
    protected static void offline(Runnable action) {
        // http.proxyPort must already be set, since System.setProperty throws NullPointerException
        // on a null value in the finally block.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            action.run();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** Runs the main looper, letting time pass, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 s of real time. Each round advances the looper by 10 ms, then sleeps
        // 10 ms so network threads can answer.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /** Calls a service and waits for its callback; returns {code, data}. */
    protected static Object[] call(Consumer<AcspiderInter.Callback<Object>> action) {
        // Slot 0 stays null until the callback runs. A callback that passes a null code never ends
        // the wait and fails after 20 s.
        final Object[] result = new Object[2];
        action.accept((code, data) -> {
            result[0] = code;
            result[1] = data;
        });
        waitFor(() -> result[0] != null);
        return result;
    }

    /** A user's tap: time passes first, so the click is not taken for a repeat. */
    protected static void click(View view) {
        // Advances the clock by 1 s, so the click passes the repeat-click check.
        SystemClock.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The first view below root that shows this text. */
    protected static View findByText(View root, String text) {
        // contentEquals compares by content, so spanned or builder text also matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pulls the view down by 400 px, as a finger does to refresh a list. */
    protected static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then moves to 200 (past the touch slop) and 410, releasing at 410, which
        // makes a 400 px pull. That covers 64 dp up to density 6.25.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 410, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 410, 0));
    }

    /**
     * Registers the phone on the back end and binds the school account through the app's own
     * services, as the register and profile screens do; the user ends logged in with the first sync
     * done.
     */
    protected long signUp(String phone, int role, String account, String schoolPassword) {
        register(phone);
        assertEquals(200, call(cb -> Factory.getAcspiderService().perfectData(role, 1, account, schoolPassword,
                PASSWORD, cb))[0]);
        // Course rows appear only once the first sync has finished.
        waitFor(() -> Factory.getCourseTableDao().count() > 0);
        return UserService.getInstance().getLoginUserId();
    }

    /** Registers the phone with the SMS code, leaving the profile to complete. */
    protected void register(String phone) {
        assertEquals(200, call(cb -> Factory.getAcspiderService().getValidationCode(phone, 1, cb))[0]);
        // The code is read from the server rather than from an SMS.
        String code = server.lastCode(phone);
        assertEquals(200, call(cb -> Factory.getAcspiderService().register(phone, PASSWORD, code, cb))[0]);
    }

    protected long signUpStudent() {
        return signUp(STUDENT_PHONE, 3, "2016001", "jw123456");
    }

    protected long signUpTeacher() {
        return signUp(TEACHER_PHONE, 2, "T001", "jw654321");
    }

    /** The logged-in teacher sends a notice of the coming hour to class 101. */
    protected Notification sendNotice(String title) {
        Notification notice = new Notification();
        notice.setTitle(title);
        notice.setAddress("A101");
        notice.setContent("内容");
        long now = System.currentTimeMillis();
        notice.setStartDate(now);
        notice.setEndDate(now + 3600000L);
        Set<Long> targets = new HashSet<Long>(Arrays.asList(101L));
        assertEquals(200, call(cb -> NotificationService.getInstance().addNotification(targets, notice, (c, j) -> cb.Callback(c, j)))[0]);
        return notice;
    }

    /** The device's position fix. */
    protected void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Sets the stored fix only, which code reading getLastKnownLocation then sees.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Broadcasts an incoming SMS (GSM SMS-DELIVER PDU, UCS-2 text) as the phone's radio does. */
    protected void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte with the pair swapped, and an odd count is padded with F.
        // For example, "13800000001" becomes "13800000001F" and its first byte is 0x31.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        for (int b : new int[] { 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x23 }) {
            pdu.write(b);
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The byte count is written as a single byte, so the text must stay under 128 UTF-16
        // units.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
        // "3gpp" makes the platform parse the PDU as GSM rather than CDMA.
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // One looper round lets the broadcast reach its receivers before returning.
        waitFor(() -> true);
    }
}
