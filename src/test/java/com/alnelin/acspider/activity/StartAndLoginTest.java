/*
 * Covers the start screen's routing and the login screen against the test backend. Main_Activity
 * routes on the stored LoginUser. With none, it shows the login and register buttons. With one
 * that has no acspider user id, it goes to Perfect_data_Activity, and with one that has an id, it
 * goes to MainsActivity. An account_conflict extra shows an alert instead of routing. Login checks
 * its fields locally before calling the server, then routes the same way and, on success, records
 * the user id and signs in to the IM client.
 */
package com.alnelin.acspider.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.alnelin.acspider.AppTestBase;
import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.LoginUser;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.util.Factory;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartAndLoginTest extends AppTestBase {

    @Test
    public void startScreenOffersLoginAndRegisterAndSendsAStoredUserOn() {
        Main_Activity start = Robolectric.buildActivity(Main_Activity.class).setup().get();
        assertEquals("登录", ((android.widget.Button) start.findViewById(R.id.login)).getText().toString());
        click(start.findViewById(R.id.register));
        assertEquals(Register_Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // A stored login user carrying an acspider user id makes the next start screen forward to
        // the main screen and finish itself.
        Factory.getLoginUserDao().insert(new LoginUser(null, STUDENT_PHONE, PASSWORD, 7L, false, "im"));
        Main_Activity again = Robolectric.buildActivity(Main_Activity.class).setup().get();
        assertEquals(MainsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void startRoutesAnUnfinishedProfileAndShowsAccountAlerts() {
        // With a null acspider user id the start screen sends the user to profile completion and
        // hands on the phone as the tphone extra.
        Factory.getLoginUserDao().insert(new LoginUser(null, STUDENT_PHONE, PASSWORD, null, false, null));
        Main_Activity start = Robolectric.buildActivity(Main_Activity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Perfect_data_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(STUDENT_PHONE, next.getStringExtra("tphone"));

        // The login user from above is still stored, yet the conflict flag stops any routing and
        // shows the alert instead.
        Intent conflict = new Intent(app, Main_Activity.class).putExtra("account_conflict", true);
        Main_Activity alerted = Robolectric.buildActivity(Main_Activity.class, conflict).setup().get();
        assertNull(shadowOf(alerted).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您的账号在其他设备登录", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void loginWithStoredAccountReachesMainScreenAndLogsIntoIm() {
        long userId = signUpStudent();
        UserService.getInstance().logout();
        // The credentials are stored again with a null user id; the login screen prefills the
        // phone from them, and the click below works with nothing typed.
        Factory.getLoginUserDao().insert(new LoginUser(null, STUDENT_PHONE, PASSWORD, null, false, null));

        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        assertEquals(STUDENT_PHONE, ((android.widget.EditText) login.findViewById(R.id.phoneno)).getText().toString());
        click(login.findViewById(R.id.confirm));
        // Login is asynchronous; peek waits without consuming the started intent, so the assertion
        // below can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        LoginUser stored = UserService.getInstance().getLoginUser();
        assertEquals(Long.valueOf(userId), stored.getAcspideruserid());
        // The IM account name is the acspider user id with a prefix; for a user id of 7 it would
        // be acspider_7.
        assertEquals("acspider_" + userId, EMChatManager.getInstance().getCurrentUser());
        assertEquals("张三", UserService.getInstance().getCurrentUser().getName());
    }

    @Test
    public void loginChecksFieldsAndReportsServerErrors() {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        // The checks run in order: phone, then password, then password format. Each click stops at
        // the first failure, and "ab" fails the format rule.
        click(login.findViewById(R.id.confirm));
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.phoneno, STUDENT_PHONE);
        click(login.findViewById(R.id.confirm));
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.password, "ab");
        click(login.findViewById(R.id.confirm));
        assertEquals("格式不正确", ShadowToast.getTextOfLatestToast());

        // The student was never registered in this test, so the server rejects the credentials and
        // the screen neither moves on nor records a login.
        type(login, R.id.password, PASSWORD);
        click(login.findViewById(R.id.confirm));
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(UserService.getInstance().isLogined());
    }

    @Test
    public void loginOfAnAccountWithoutProfileGoesToProfile() {
        // register creates the account without a profile. Nothing is typed, so the click depends
        // on the screen prefilling the fields from what register stored.
        register(STUDENT_PHONE);

        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        click(login.findViewById(R.id.confirm));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(Perfect_data_Activity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(UserService.getInstance().getLoginUser());
    }
}
