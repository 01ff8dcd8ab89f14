/*
 * Drives the account screens end to end under Robolectric against the test base's server: SMS-code
 * registration, profile completion with a school choice, the first-run guide, and password reset
 * from login. Each test builds an activity, types into fields and clicks. Server replies arrive
 * asynchronously, so steps that reach the server are followed by waitFor on a visible effect.
 * Results are checked through the next started intent, the latest toast, or the user held by
 * UserService. Several tests start from state set up by base helpers such as register,
 * signUpStudent and signUpTeacher.
 */
package com.alnelin.acspider.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnelin.acspider.AppTestBase;
import com.alnelin.acspider.R;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.util.Factory;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    @Test
    public void registerSendsCodeFillsItFromSmsAndOpensProfile() {
        Register_Activity register = Robolectric.buildActivity(Register_Activity.class).setup().get();
        type(register, R.id.registerPhoneno, STUDENT_PHONE);
        click(register.findViewById(R.id.registerSend));
        // Both conditions are needed: the server must have recorded a code for this phone, and the
        // code row must be shown. The disabled phone field checked next shows the screen locks the
        // number once a code is sent.
        waitFor(() -> server.lastCode(STUDENT_PHONE) != null
                && register.findViewById(R.id.registerMessage).getVisibility() == View.VISIBLE);
        assertFalse(register.findViewById(R.id.registerPhoneno).isEnabled());

        String code = server.lastCode(STUDENT_PHONE);
        // The message wraps the code in other text. The assertion shows the screen pulls the code
        // out of an incoming SMS and fills the code field without typing.
        receiveSms("10690000", "【课堂助手】您的验证码是" + code + "，请勿泄露。");
        assertEquals(code, ((EditText) register.findViewById(R.id.registerCode)).getText().toString());

        type(register, R.id.registerPassword, PASSWORD);
        click(register.findViewById(R.id.registerConfirm));
        // peek leaves the intent queued so getNextStartedActivity can pop it on the next line.
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(Perfect_data_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(PASSWORD, next.getStringExtra("password"));
        assertEquals(STUDENT_PHONE, UserService.getInstance().getLoginUser().getPhone());
    }

    @Test
    public void registerChecksPhoneCodeAndPassword() {
        Register_Activity register = Robolectric.buildActivity(Register_Activity.class).setup().get();
        type(register, R.id.registerPhoneno, "12345");
        click(register.findViewById(R.id.registerSend));
        // Checked without waiting, so a malformed phone number is rejected on the device before
        // any request.
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());

        type(register, R.id.registerPhoneno, STUDENT_PHONE);
        click(register.findViewById(R.id.registerSend));
        waitFor(() -> server.lastCode(STUDENT_PHONE) != null && !register.findViewById(R.id.registerPhoneno).isEnabled());
        type(register, R.id.registerCode, "12345");
        type(register, R.id.registerPassword, PASSWORD);
        click(register.findViewById(R.id.registerConfirm));
        // The code has only 5 digits, so the code-length rule fires even though the password is
        // valid.
        assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.registerPassword, "a b");
        type(register, R.id.registerCode, "123456");
        click(register.findViewById(R.id.registerConfirm));
        // With a 6-digit code and the password "a b", the password rule fires. So the code length
        // is checked before the password.
        assertEquals("密码为6到16位字母或数字", ShadowToast.getTextOfLatestToast());

        // Picks a six-digit code that surely differs from the issued one: 111111 if the server
        // issued 000000, otherwise 000000. Only this case reaches the server, hence the wait for
        // the expiry toast.
        String wrong = server.lastCode(STUDENT_PHONE).equals("000000") ? "111111" : "000000";
        type(register, R.id.registerPassword, PASSWORD);
        type(register, R.id.registerCode, wrong);
        click(register.findViewById(R.id.registerConfirm));
        waitFor(() -> "验证码已经失效".equals(ShadowToast.getTextOfLatestToast()));
        // Null shows no next screen was started after a failed confirm.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void profilePicksSchoolBindsAccountAndOpensGuideOnFirstEntry() {
        register(STUDENT_PHONE);

        // Supplies the password extra that the register screen passes on, as asserted in the
        // registration test.
        Intent start = new Intent(app, Perfect_data_Activity.class).putExtra("password", PASSWORD);
        Perfect_data_Activity profile = Robolectric.buildActivity(Perfect_data_Activity.class, start).setup().get();
        click(profile.findViewById(R.id.perfectDataConfirm));
        assertEquals("请选择学校", ShadowToast.getTextOfLatestToast());

        click(profile.findViewById(R.id.perfectDataSchoolName));
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        // The school picker is started for a result. The same intent is also checked as a plain
        // started activity, and that pops it from the queue.
        Intent schoolIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(schoolIntent, shadowOf(profile).getNextStartedActivity());
        // By the time the picker is started, the profile screen has already stored the server's
        // two schools in the local DAO.
        assertEquals(2, Factory.getSchoolDao().count());

        SchoolActivity schools = Robolectric.buildActivity(SchoolActivity.class, schoolIntent).setup().get();
        ListView list = (ListView) schools.findViewById(R.id.shoolChoiceList);
        assertEquals(2, list.getAdapter().getCount());
        Object before = list.getAdapter().getItem(0);
        pullDown(schools.findViewById(R.id.schoolLayout));
        // Compared by identity, so a refreshed list whose first item is a new object counts as
        // reloaded even if its content is the same. The 100 ms idle lets queued main-looper work
        // finish before the row is clicked.
        waitFor(() -> list.getAdapter().getItem(0) != before);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        click(schools.findViewById(R.id.schoolChoiceConfirm));
        assertTrue(schools.isFinishing());
        Intent chosen = shadowOf(schools).getResultIntent();
        assertEquals("东方大学", chosen.getStringExtra("schoolName"));
        // Hands the picker's result back under the original request code, with result code 1. The
        // profile screen then shows the chosen school name.
        shadowOf(profile).receiveResult(schoolIntent, 1, chosen);
        assertEquals("东方大学", ((TextView) profile.findViewById(R.id.perfectDataSchoolName)).getText().toString());

        type(profile, R.id.perfectDataStudentNumber, "2016001");
        type(profile, R.id.perfctDataPassword, "jw123456");
        click(profile.findViewById(R.id.perfectDataConfirm));
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        // On first entry a completed profile opens the guide and finishes the profile screen. The
        // current user then holds the name the school system returned.
        assertEquals(GuideActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
        assertEquals("张三", UserService.getInstance().getCurrentUser().getName());
    }

    @Test
    public void profileRejectsAnUnknownSchoolAccount() {
        register(TEACHER_PHONE);
        Intent start = new Intent(app, Perfect_data_Activity.class).putExtra("password", PASSWORD);
        Perfect_data_Activity profile = Robolectric.buildActivity(Perfect_data_Activity.class, start).setup().get();
        // Choosing the teacher role relabels the number field. The next lines inject the school
        // result through onActivityResult with request and result code 1, skipping the picker.
        click(profile.findViewById(R.id.role_teacher));
        assertEquals("工号", ((TextView) profile.findViewById(R.id.perfectDataTitle)).getText().toString());
        Intent chosen = new Intent().putExtra("schoolId", "1").putExtra("schoolName", "东方大学");
        profile.onActivityResult(1, 1, chosen);
        type(profile, R.id.perfectDataStudentNumber, "2016001");
        type(profile, R.id.perfctDataPassword, "jw123456");
        click(profile.findViewById(R.id.perfectDataConfirm));
        // The server finds no such staff number; the profile screen stays open.
        waitFor(() -> "校园系统中没有这个工号".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.isFinishing());
    }

    @Test
    public void guideLastPageButtonRecordsFirstEntryAndOpensMain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guideViewpager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        waitFor(() -> true);
        // The default is true, so this passes whether the flag is unset or explicitly true. It
        // only becomes false after the button tap below.
        assertTrue(guide.getSharedPreferences("Acspider_sf", Context.MODE_PRIVATE).getBoolean("isFirstEnter", true));
        View button = null;
        // Keeps the first child of the last page that has any children and treats it as the start
        // button. Pages with no children are skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            if (page.getChildCount() > 0) {
                button = page.getChildAt(0);
            }
        }
        click(button);
        assertEquals(MainsActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertFalse(guide.getSharedPreferences("Acspider_sf", Context.MODE_PRIVATE).getBoolean("isFirstEnter", true));
    }

    @Test
    public void forgotPasswordFromLoginResetsItAndLogsIn() {
        signUpStudent();
        // Logging out after sign-up leaves an existing account on the server, so login starts from
        // an empty session.
        UserService.getInstance().logout();
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        click(login.findViewById(R.id.forget_password));
        Intent forgot = shadowOf(login).getNextStartedActivity();
        Update_Password_Activity update = Robolectric.buildActivity(Update_Password_Activity.class, forgot).setup().get();
        type(update, R.id.updatePasswordPhoneno, STUDENT_PHONE);
        click(update.findViewById(R.id.updatePasswordSend));
        waitFor(() -> !update.findViewById(R.id.updatePasswordPhoneno).isEnabled());
        // This SMS is worded differently from the registration one, so code extraction is checked
        // against another message shape.
        receiveSms("10690000", "验证码 " + server.lastCode(STUDENT_PHONE));

        type(update, R.id.updatePasswordNewPassword, "newpass1");
        type(update, R.id.updatePasswordNewPasswords, "newpass2");
        click(update.findViewById(R.id.updatePasswordConfirm));
        // Mismatched new passwords are rejected on the device before any request is sent.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(update, R.id.updatePasswordNewPasswords, "newpass1");
        click(update.findViewById(R.id.updatePasswordConfirm));
        waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
        assertEquals(MainsActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        assertEquals("newpass1", UserService.getInstance().getLoginUser().getPassword());
        assertNotNull(UserService.getInstance().getCurrentUser());
        assertNotNull(EMChatManager.getInstance().getCurrentUser());
        // Logs in directly against the server with the new password. Element 0 of what call
        // returns is the callback's status code, and 200 means the reset was stored on the server.
        assertEquals(200, call(cb -> Factory.getAcspiderService().login(STUDENT_PHONE, "newpass1", cb))[0]);
    }
}
