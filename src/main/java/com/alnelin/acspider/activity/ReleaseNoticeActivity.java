/*
 * Lets the user create a new notification or edit an existing one, then submit it through
 * NotificationService. onCreate binds the views and calls loadNotification, which picks the mode
 * from the "notification_id" extra and, when editing, fills the form, the two Date fields and the
 * target id set. The date pickers and NotificationTargetActivity update mStartDate, mEndDate and
 * mNotificationTargetIds. The topbar submit action runs releaseNotification, which validates these
 * values, copies them into mNotification and calls addNotification or modifyNotification according
 * to isCreate. A 200 callback finishes the screen with RESULT_OK.
 */
package com.alnelin.acspider.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.Notification;
import com.alnelin.acspider.dao.NotificationTarget;
import com.alnelin.acspider.dao.NotificationTargetRelation;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.NotificationService;
import com.alnelin.acspider.util.Miscellaneous;
import com.alnelin.acspider.widget.Topbar;
import com.alnelin.ui.CustomDateTimePickerDialog;
import com.alnelin.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ReleaseNoticeActivity extends BaseActivity {

    Context context;

    private EditText mTitleView;
    private EditText mAddressView;
    private EditText mContentView;
    private TextView mStartDateView;
    private TextView mEndDateView;
    private TextView mNotificationTargetView;

    /**
     * The entity being edited: a fresh instance in create mode or the loaded one in edit mode, and
     * the object releaseNotification writes the form into.
     */
    private Notification mNotification;
    /**
     * True only when no "notification_id" extra was passed; on submit it chooses addNotification
     * over modifyNotification.
     */
    private boolean isCreate = false;
    /**
     * In create mode both dates stay null until picked, and releaseNotification rejects null as
     * well as a start that is after the end.
     */
    private Date mStartDate;
    private Date mEndDate;

    /**
     * The selected target ids. Because this is a set, duplicates from the picker or from existing
     * relations collapse. It is sent to and received from NotificationTargetActivity as a long[]
     * under "notificationTargets_ids".
     */
    private Set<Long> mNotificationTargetIds = new HashSet<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_notice);
        this.context = this;

        findViewById(R.id.releaseNoticenotification).setOnClickListener(mOnClickListener);
        findViewById(R.id.releaseNoticeendTime).setOnClickListener(mOnClickListener);
        findViewById(R.id.releaseNoticeshartTime).setOnClickListener(mOnClickListener);

        final Topbar topbar = (Topbar)findViewById(R.id.topbar);
        // The topbar submit action is the only path that reaches releaseNotification.
        topbar.setSubmitAction(new Runnable() {
            @Override
            public void run() {
                releaseNotification();
            }
        });

        mTitleView = (EditText)findViewById(R.id.notification_title);
        mAddressView = (EditText)findViewById(R.id.notification_address);
        mContentView = (EditText)findViewById(R.id.notification_content);
        mStartDateView = (TextView)findViewById(R.id.notification_startdate);
        mEndDateView = (TextView)findViewById(R.id.notification_enddate);
        mNotificationTargetView = (TextView)findViewById(R.id.notification_targets);

        // This must run after the views above are bound, because edit mode writes into them.
        loadNotification();
    }

    //选择开始日期
    private void selectStartDate(){
        // The picker is seeded with the current mStartDate, which is null in create mode before a
        // choice. Only a selection made through the listener updates the field and its label.
        final CustomDateTimePickerDialog dialog = new CustomDateTimePickerDialog(this, mStartDate);
        dialog.setOnSelectedListener(new CustomDateTimePickerDialog.OnSelectedListener() {
            @Override
            public void onSelected(Date date) {
                mStartDate = date;
                mStartDateView.setText(getDateString(mStartDate));
            }
        });
        dialog.show();
    }

    //选择结束日期
    private void selectEndDate(){
        // This mirrors selectStartDate for the end date. No ordering against the start is checked
        // here; that check happens on submit.
        final CustomDateTimePickerDialog dialog = new CustomDateTimePickerDialog(this, mEndDate);
        dialog.setOnSelectedListener(new CustomDateTimePickerDialog.OnSelectedListener() {
            @Override
            public void onSelected(Date date) {
                mEndDate = date;
                mEndDateView.setText(getDateString(mEndDate));
            }
        });
        dialog.show();
    }

    //获取时间字符串
    private String getDateString(Date date) {
        // The pattern gives a four-digit year, month and day with Chinese unit characters, then
        // 24-hour time such as 14:05. A new formatter is built on each call and uses the default
        // locale and time zone.
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(date);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are acted on only when Miscellaneous.isFastClick() returns true.
            if(Miscellaneous.isFastClick()) {
                Intent it = null;
                switch (v.getId()){
                    case R.id.releaseNoticenotification:
                        it = new Intent(ReleaseNoticeActivity.this, NotificationTargetActivity.class);
                        // The current set is copied into a long[] so the picker receives the
                        // existing selection. Set iteration order is unspecified, so the array
                        // order is arbitrary.
                        long[] idsArray = new long[mNotificationTargetIds.size()];
                        int i = 0;
                        Iterator<Long> iterator = mNotificationTargetIds.iterator();
                        while (iterator.hasNext()){
                            long id = iterator.next();
                            idsArray[i++] = id;
                        }
                        it.putExtra("notificationTargets_ids", idsArray);
                        startActivityForResult(it, REQUEST_SELECT_TARGET);
                        break;
                    case R.id.releaseNoticeshartTime:
                        selectStartDate();
                        break;
                    case R.id.releaseNoticeendTime:
                        selectEndDate();
                        break;
                }
            }
        }
    };

    private final int REQUEST_SELECT_TARGET = 0;
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Other request codes or results leave the selection untouched. A null array also keeps
        // it, while an empty array clears it.
        if (requestCode == REQUEST_SELECT_TARGET && RESULT_OK == resultCode) {
            long[] checkedids = data.getLongArrayExtra("notificationTargets_ids");
            if (checkedids != null) {
                mNotificationTargetIds.clear();
                for (long id : checkedids) {
                    mNotificationTargetIds.add(id);
                }
                // The label is rebuilt from the service so it matches the new ids.
                loadNoticationTargetsName();
            }
        }
    }

    //加载通知发送目标
    private void loadNoticationTargetsName(){
        String nameStr = new String();
        // Each name is followed by a space, so the label ends with one. For ids {3, 7} it reads as
        // the name of 3, a space, the name of 7 and a space, in the order the service returns
        // them.
        List<NotificationTarget> targets = NotificationService.getInstance().getNotificationTargets(mNotificationTargetIds);
        for (NotificationTarget target : targets){
            nameStr += target.getName() + " ";
        }
        mNotificationTargetView.setText(nameStr);
    }

    //发布通知
    private void releaseNotification(){
        // Checks run in this order and stop at the first failure, showing one toast: title,
        // targets, start date, end date, start after end, then content. Equal start and end pass
        // because after() is strict, and the address is never required.
        if (StringHelper.isEmpty(mTitleView.getText().toString())) {
            showToast(R.string.title_is_null, Toast.LENGTH_SHORT);
        } else if (mNotificationTargetIds.size() == 0){
            showToast(R.string.target_is_null, Toast.LENGTH_SHORT);
        } else if (mStartDate == null){
            showToast(R.string.startdate_is_null, Toast.LENGTH_SHORT);
        } else if (mEndDate == null){
            showToast(R.string.enddate_is_null, Toast.LENGTH_SHORT);
        } else if (mStartDate.after(mEndDate)) {
            showToast(R.string.startdate_after_endate, Toast.LENGTH_SHORT);
        } else if (StringHelper.isEmpty(mContentView.getText().toString())) {
            showToast(R.string.content_is_null, Toast.LENGTH_SHORT);
        } else {
            // Fields are copied into mNotification only after every check passes, and the dates
            // are stored as epoch milliseconds.
            mNotification.setTitle(mTitleView.getText().toString());
            mNotification.setAddress(mAddressView.getText().toString());
            mNotification.setContent(mContentView.getText().toString());
            mNotification.setStartDate(mStartDate.getTime());
            mNotification.setEndDate(mEndDate.getTime());
            showProgressDialog(getString(R.string.notification_sendding));

            // On 200 the result is RESULT_OK and the screen closes. Any other code keeps the form
            // as it is and shows an error built from the send-failed text.
            AcspiderInter.Callback<JSONObject> notificationCallback = new AcspiderInter.Callback<JSONObject>() {

                public void Callback(int code, JSONObject response) {
                    dismissDialog();
                    switch (code) {
                        case 200:
                            setResult(RESULT_OK);
                            finish();
                            break;
                        default:
                            showErrorMessge(code, getString(R.string.notification_send_faild));
                            break;
                    }
                }
            };

            // Both calls receive the full target id set together with the updated entity.
            if (isCreate) {
                NotificationService.getInstance().addNotification(mNotificationTargetIds, mNotification, notificationCallback);
            } else {
                NotificationService.getInstance().modifyNotification(mNotificationTargetIds, mNotification, notificationCallback);
            }
        }
    }

    //加载通知
    private void loadNotification(){
        // -1 is the sentinel for no id and selects create mode.
        long notificationId = getIntent().getLongExtra("notification_id", -1);
        if (notificationId == -1){
            isCreate = true;
            mNotification = new Notification();
        } else {
            isCreate = false;
            // Edit mode fills the form, the dates and the targets from the loaded entity, so
            // submitting without changes resends the same values.
            mNotification = NotificationService.getInstance().loadNotification(notificationId);
            mTitleView.setText(mNotification.getTitle());
            mAddressView.setText(mNotification.getAddress());
            mContentView.setText(mNotification.getContent());

            mStartDate = new Date(mNotification.getStartDate());
            mStartDateView.setText(getDateString(mStartDate));
            mEndDate = new Date(mNotification.getEndDate());
            mEndDateView.setText(getDateString(mEndDate));

            // Existing relations seed the target set before the label is built.
            List<NotificationTargetRelation> targetRelations = mNotification.getTargetRelation();
            for (NotificationTargetRelation relation : targetRelations){
                mNotificationTargetIds.add(relation.getNotificationTargetId());
            }
            loadNoticationTargetsName();
        }
    }
}
