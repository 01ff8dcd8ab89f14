/*
 * Resets the account password using an SMS verification code. Sending a code requires a valid
 * mobile number; on a 200 reply the returned id is kept in uid, the countdown starts, confirm
 * becomes usable and the phone field is locked. A receiver registered in onCreate watches incoming
 * SMS, pulls the first standalone six-digit number and posts it through the handler into the code
 * field. Confirm checks the three inputs, the password format and equality, then calls
 * updatePassword with phone, password, code and uid, and opens MainsActivity on success.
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

public class Update_Password_Activity extends BaseActivity {
    private final String TAG = Update_Password_Activity.class.getSimpleName();
    EditText edit_phone;
    EditText edit_newPassword,edit_newPasswords;
    EditText edit_code;
    TextView text_message;
    Button but_send;
    Button but_confirm;
    MyOnclick myOnclick;
    Context context;
    String uid,phone;
    TimeCount time;
    private IntentFilter smsFilter;
    private BroadcastReceiver smsReceiver;
    private String strContent ;

    /**
     * Matches exactly six digits that do not touch other digits. "code 123456." yields 123456,
     * while "1234567" yields nothing.
     */
    private String patternCoder = "(?<!\\d)\\d{6}(?!\\d)";

    /**
     * The handler is created on the UI thread, so handleMessage writes strContent into the code
     * field there. The message's what value is not checked.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            edit_code.setText(strContent);
        }
    };

    /**
     * Tracks the registered receivers so onDetachedFromWindow can unregister them.
     */
    private Set<BroadcastReceiver> mSmsReceivers = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        context =  this;
        myOnclick = new MyOnclick();
        edit_phone = (EditText)findViewById(R.id.updatePasswordPhoneno);
        edit_newPassword = (EditText)findViewById(R.id.updatePasswordNewPassword);
        edit_newPasswords = (EditText)findViewById(R.id.updatePasswordNewPasswords);
        edit_code = (EditText)findViewById(R.id.updatePasswordCode);
        text_message = (TextView)findViewById(R.id.updatePasswordMessage);
        but_send = (Button)findViewById(R.id.updatePasswordSend);
        but_send.setOnClickListener(myOnclick);
        but_confirm = (Button)findViewById(R.id.updatePasswordConfirm);
        but_confirm.setOnClickListener(myOnclick);
        // Pre-fills the phone from the first stored login user, if there is one.
        if (Factory.getLoginUserDao().loadAll().size()>0){
            edit_phone.setText(Factory.getLoginUserDao().loadAll().get(0).getPhone());
        }
        // 99000 ms in total with 1000 ms ticks, so the send button counts down for about 99
        // seconds.
        time = new TimeCount(99000, 1000);
        // Confirm stays disabled and grey until a code has been sent successfully.
        but_confirm.setClickable(false);
        but_confirm.setBackgroundResource(R.drawable.shape_background_graya);
        InstanceBroadcast();
    }

    void InstanceBroadcast(){
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each entry of the "pdus" extra is one raw PDU decoded into an SmsMessage, so
                // multi-part messages are checked part by part.
                Object[] objs = (Object[]) intent.getExtras().get("pdus");

                for (Object obj : objs) {
                    byte[] pdu = (byte[]) obj;
                    SmsMessage sms = SmsMessage.createFromPdu(pdu);
                    String message = sms.getMessageBody();
                    String from = sms.getOriginatingAddress();
                    // Messages with no sender address are skipped. When several parts contain a
                    // code, the last one wins, because strContent is overwritten.
                    if (!TextUtils.isEmpty(from)) {
                        String code = patternCode(message);
                        if (!TextUtils.isEmpty(code)) {
                            strContent = code;
                            // The code is handed to the handler instead of the receiver touching
                            // the view itself.
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
            }
        };
        registerUpdatePasswordReceiver(smsReceiver);
    }

    private String patternCode(String patternContent) {
        String patternCode = null;
        // Null or empty input returns null, and only the first match is used.
        if (!TextUtils.isEmpty(patternContent)) {
            Pattern p = Pattern.compile(patternCoder);
            Matcher matcher = p.matcher(patternContent);
            if (matcher.find())
                patternCode = matcher.group();
        }
        return patternCode;
    }

    @Override
    public void onDestroy() {
        // the countdown stops with the screen
        time.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        for (BroadcastReceiver r : mSmsReceivers) {
            unregisterUpdatePasswordReceiver(r);
        }
        super.onDetachedFromWindow();
    }

    /**
     * 注册重置密码广播监听
     */
    private void registerUpdatePasswordReceiver(BroadcastReceiver receiver) {
        mSmsReceivers.add(receiver);
        // A new filter is built on each registration and kept in smsFilter.
        smsFilter = new IntentFilter();
        smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        smsFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(receiver, smsFilter);
    }

    private void unregisterUpdatePasswordReceiver(BroadcastReceiver receiver) {
        mSmsReceivers.remove(receiver);
        unregisterReceiver(receiver);
    }

    class MyOnclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(Miscellaneous.isFastClick()) {
                switch (v.getId()) {
                    case R.id.updatePasswordSend:
                        // The trimmed number is stored in phone and reused by the confirm step.
                        phone = edit_phone.getText().toString().trim();
                        // The length must exceed 1 and the Miscellaneous mobile-number check must
                        // pass; otherwise the format toast is shown and no request is made.
                        if (phone.length() > 1 && Factory.getMiscellaneous().isMobiPhoneNum(phone)) {
                            showProgressDialog(getString(R.string.sending));
                            Factory.getAcspiderService().getValidationCode(phone, 2, new AcspiderInter.Callback<Object>() {
                                @Override
                                public void Callback(int code, Object response) {
                                    dismissDialog();
                                    switch (code) {
                                        case 200:
                                            // The response's string form is kept as uid and sent
                                            // back with updatePassword.
                                            uid = response.toString();
                                            time.start();
                                            text_message.setVisibility(View.VISIBLE);
                                            but_confirm.setBackgroundResource(R.drawable.selector_blue_to_bluea);
                                            but_confirm.setClickable(true);
                                            // Locking the phone field keeps it equal to the number
                                            // the code was sent to.
                                            edit_phone.setEnabled(false);
                                            break;
                                        default:
                                            showErrorMessge(code, 2);
                                            break;
                                    }
                                }
                            });
                        } else {
                            showToast(R.string.phone_format_error, Toast.LENGTH_SHORT);
                        }
                        break;
                    case R.id.updatePasswordConfirm:
                        String password = edit_newPassword.getText().toString().trim();
                        String passwords = edit_newPasswords.getText().toString().trim();
                        String code = edit_code.getText().toString().trim();
                        List<EditText> list = new ArrayList<EditText>();
                        list.add(edit_newPassword);
                        list.add(edit_newPasswords);
                        list.add(edit_code);
                        // foreahString receives the three inputs, and a false result shows the
                        // fill-in prompt.
                        if (Factory.getMiscellaneous().foreahString(list)) {
                            // Both entries must pass ifPassword and be non-empty, and then they
                            // must match exactly after trimming.
                            if (Factory.getMiscellaneous().ifPassword(passwords) && Factory.getMiscellaneous().ifPassword(password) && password.length() > 0 && passwords.length() > 0) {
                                if (password.equals(passwords)) {
                                    showProgressDialog(getString(R.string.password_updating));
                                    Factory.getAcspiderService().updatePassword(phone, password, code, uid, new AcspiderInter.Callback<Object>() {
                                        @Override
                                        public void Callback(int code, Object response) {
                                            dismissDialog();
                                            switch (code) {
                                                case 200:
                                                    // Success opens MainsActivity and closes this
                                                    // screen; other codes show an error and keep the
                                                    // form.
                                                    startActivity(new Intent(context, MainsActivity.class));
                                                    finish();
                                                    break;
                                                default:
                                                    showErrorMessge(code, 6);
                                                    break;
                                            }
                                        }
                                    });
                                } else {
                                    showToast(R.string.passwords_inconsistent, Toast.LENGTH_SHORT);
                                }
                            } else {
                                showToast(R.string.password_format_error, Toast.LENGTH_SHORT);
                            }
                        } else {
                            showToast(R.string.fill_in_information, Toast.LENGTH_SHORT);
                        }
                        break;
                }
            }
        }
    }

    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // When the countdown ends, the send button becomes usable again with the relaunch
            // text, and the hint is hidden.
            but_send.setText(getString(R.string.relaunch));
            but_send.setClickable(true);
            but_send.setBackgroundResource(R.drawable.shape_background_bulea);
            text_message.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished){// 计时过程显示
            // Each tick keeps the button disabled and shows the whole seconds left; for example,
            // 42500 ms shows 42 before the suffix text.
            but_send.setClickable(false);
            but_send.setBackgroundResource(R.drawable.shape_background_graya);
            but_send.setText(millisUntilFinished / 1000 +getString(R.string.after_relaunch));

        }
    }
}
