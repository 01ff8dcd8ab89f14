/*
 * Runs phone sign-up as a sequence of states. A successful code request starts a 99-second
 * countdown that locks the send button, turns on the grey confirm button and freezes the phone
 * field. An SMS receiver, registered in onCreate, fills the code box with the first six-digit run
 * of each incoming message part. Confirm checks that no field is empty, then the phone format, the
 * password format and the code length, before it calls register. On success it opens
 * Perfect_data_Activity with the password. Receivers are tracked in mSmsReceivers for
 * unregistering, and the countdown is cancelled in onDestroy.
 */
package com.alnelin.acspider.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnelin.acspider.R;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.util.Factory;
import com.alnelin.acspider.util.Miscellaneous;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册界面<br>
 * 大致过程:填写手机号----->发送验证码----->输入验证码----->输入密码---->完善学校信息
 */

public class Register_Activity extends BaseActivity {

    EditText edit_phone; // 手机号码
    EditText edit_password; // 密码
    EditText edit_code; // 验证码
    TextView text_message; // 发送验证码信息提示
    Button but_send; // 发送验证码按钮
    Button but_confirm; // 确认注册
    Context context;
    TimeCount time;
    MyOnclick myOnclick;
    /**
     * The phone is captured when a code is sent, and confirm validates this stored value instead
     * of reading the field again.
     */
    String phone; // 手机号码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        context = Register_Activity.this;
        myOnclick = new MyOnclick();
        edit_phone = (EditText) this.findViewById(R.id.registerPhoneno);
        edit_password = (EditText) this.findViewById(R.id.registerPassword);
        edit_code = (EditText) this.findViewById(R.id.registerCode);
        text_message = (TextView) this.findViewById(R.id.registerMessage);
        text_message.setOnClickListener(myOnclick);
        but_send = (Button) this.findViewById(R.id.registerSend);
        but_send.setOnClickListener(myOnclick);
        but_confirm = (Button) this.findViewById(R.id.registerConfirm);
        but_confirm.setOnClickListener(myOnclick);
        findViewById(R.id.registerLogin).setOnClickListener(myOnclick);
        // 99000 ms in all, ticking every 1000 ms; each tick shows the whole seconds left on the
        // send button.
        time = new TimeCount(99000, 1000);
        // This comes after setOnClickListener, which itself makes the view clickable. Confirm
        // stays inert until a code request succeeds.
        but_confirm.setClickable(false);
        but_confirm.setBackgroundResource(R.drawable.shape_background_graya);
        // 注册短信监听
        InstanceBroadcast();
    }

    private BroadcastReceiver smsReceiver;
    private String strContent;
    /**
     * Matches exactly six digits with no digit just before or after. "code 123456, valid" yields
     * "123456", and "1234567" yields no match.
     */
    private String patternCoder = "(?<!\\d)\\d{6}(?!\\d)";
    /**
     * The receiver stores the code in strContent and sends an empty message. The handler then
     * copies that field into the code box, so the latest code wins.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            edit_code.setText(strContent);
        }
    };

    /**
     * 注册短信接收者
     */
    void InstanceBroadcast() {
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "pdus" extra holds the raw message parts. Each part is parsed on its own,
                // any sender with a non-empty address is accepted, and a later part with a code
                // overwrites strContent.
                Object[] objs = (Object[]) intent.getExtras().get("pdus");
                for (Object obj : objs) {
                    byte[] pdu = (byte[]) obj;
                    SmsMessage sms = SmsMessage.createFromPdu(pdu);
                    String message = sms.getMessageBody();
                    String from = sms.getOriginatingAddress();
                    if (!TextUtils.isEmpty(from)) {
                        String code = patternCode(message);
                        if (!TextUtils.isEmpty(code)) {
                            strContent=code;
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
            }
        };

        registerRegisterReceiver(smsReceiver);
    }

    /**
     * Compiles the pattern on each call. Returns null for an empty body or no match, otherwise the
     * first six-digit run.
     */
    private String patternCode(String patternContent) {
        if (TextUtils.isEmpty(patternContent)) {
            return null;
        }
        Pattern p = Pattern.compile(patternCoder);
        Matcher matcher = p.matcher(patternContent);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Rebuilt on every registerRegisterReceiver call.
     */
    private IntentFilter smsFilter;

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, sending is allowed again under the relaunch label and the
            // hint text is hidden.
            but_send.setText(getString(R.string.relaunch));
            but_send.setEnabled(true);
            but_send.setClickable(true);
            but_send.setBackgroundResource(R.drawable.shape_background_bulea);
            text_message.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            but_send.setClickable(false);
            but_send.setEnabled(false);
            but_send.setBackgroundResource(R.drawable.shape_background_graya);
            // Integer division drops the fraction, so 98500 ms left shows 98 followed by the
            // suffix string.
            but_send.setText(millisUntilFinished / 1000 + getString(R.string.after_relaunch));
        }
    }

    class MyOnclick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (Miscellaneous.isFastClick()) {
                switch (v.getId()) {
                    case R.id.registerSend :// 发送验证码
                        // The phone is read before the empty and format checks, so it is stored
                        // even when sending is then refused.
                        phone = edit_phone.getText().toString().trim();
                        List<EditText> lists = new ArrayList<>();
                        lists.add(edit_phone);
                        if (Factory.getMiscellaneous().foreahString(lists)) {// 判断是否有空
                            if (Factory.getMiscellaneous().isMobiPhoneNum(phone)) {// 判断手机号码是否正确
                                showProgressDialog(getString(R.string.sending));
                                Factory.getAcspiderService().getValidationCode(phone,
                                        1,
                                        new AcspiderInter.Callback<Object>() {

                                    @Override
                                    public void Callback(int status, Object response) {
                                        dismissDialog();
                                        switch (status) {
                                            case 200:
                                                // Only a 200 status starts the countdown, turns on
                                                // confirm and locks the phone field. Locking it
                                                // keeps the stored phone equal to the field.
                                                time.start();
                                                text_message.setVisibility(View.VISIBLE);
                                                but_confirm.setBackgroundResource(R.drawable.selector_blue_to_bluea);
                                                but_confirm.setClickable(true);
                                                edit_phone.setEnabled(false);
                                                break;
                                            default:
                                                showErrorMessge(status, 2);
                                                break;
                                        }

                                    }
                                });
                            } else {
                                showToast(R.string.phone_format_error, Toast.LENGTH_SHORT);
                            }
                        } else {
                            showToast(R.string.fill_in_information, Toast.LENGTH_SHORT);
                        }
                        break;

                    case R.id.registerConfirm :// 确认注册
                        final String password = edit_password.getText().toString().trim();
                        String code = edit_code.getText().toString().trim();
                        List<EditText> list = new ArrayList<>();
                        list.add(edit_password);
                        list.add(edit_phone);
                        list.add(edit_code);
                        if (Factory.getMiscellaneous().foreahString(list)) {// 判断是否有空
                            // The stored phone is checked again, together with a length above one.
                            if (Factory.getMiscellaneous().isMobiPhoneNum(phone) && phone.length() > 1) {
                                if (Factory.getMiscellaneous().ifPassword(password)) {
                                    // After trimming, the code must be exactly six characters, the
                                    // same length the SMS pattern extracts.
                                    if (code.length() == 6) {// 判断验证码是不是6位
                                        showProgressDialog(getString(R.string.registing));
                                        Factory.getAcspiderService().register(phone, password, code, new AcspiderInter.Callback<Object>() {
                                            // 跳转完善学校信息界面
                                            @Override
                                            public void Callback(int status, Object response) {
                                                dismissDialog();
                                                switch (status) {
                                                    case 200:
                                                        Intent intent = new Intent(context, Perfect_data_Activity.class);
                                                        // Perfect_data_Activity reads this extra as
                                                        // "password". This screen is not finished, so it
                                                        // stays on the back stack.
                                                        intent.putExtra("password", password);
                                                        startActivity(intent);
                                                        break;
                                                    default:
                                                        showErrorMessge(status, 4);
                                                        break;
                                                }
                                            }
                                        });
                                    } else {// 验证码可能是空或不够六位数
                                        showToast(R.string.enter_validation_code, Toast.LENGTH_SHORT);
                                    }
                                } else {// 密码格式不正确
                                    showToast(R.string.password_check_format, Toast.LENGTH_SHORT);
                                }
                            } else {
                                showToast(R.string.phone_format_error, Toast.LENGTH_SHORT);
                            }

                        } else {
                            showToast(R.string.fill_in_information, Toast.LENGTH_SHORT);
                        }
                        break;
                    case R.id.registerLogin :

                        // Opens the login screen without finishing this one.
                        startActivity(new Intent(Register_Activity.this, Login_Activity.class));

                        break;
                }
            }
        }

    }

    /**
     * Holds every receiver passed through registerRegisterReceiver, so each one can be
     * unregistered later.
     */
    private Set<BroadcastReceiver> mSmsReceivers = new HashSet<BroadcastReceiver>();

    @Override
    public void onDestroy() {
        // the countdown stops with the screen
        time.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        for (BroadcastReceiver r : mSmsReceivers) {
            unregisterRegisterReceiver(r);
        }
        super.onDetachedFromWindow();
    }

    private void registerRegisterReceiver(BroadcastReceiver receiver) {
        mSmsReceivers.add(receiver);

        smsFilter = new IntentFilter();
        smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Asks for the highest priority among receivers of the SMS-received broadcast.
        smsFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(receiver, smsFilter);
    }

    private void unregisterRegisterReceiver(BroadcastReceiver receiver) {
        // The receiver is removed from the tracking set before it is unregistered from the
        // context.
        mSmsReceivers.remove(receiver);
        unregisterReceiver(receiver);
    }

}
