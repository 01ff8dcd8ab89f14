/*
 * Completes a new account after registration. The user picks a role, chooses a school in
 * SchoolActivity and types a number and a password. These are sent with the "password" extra that
 * the caller passed in. The school comes back through onActivityResult as string extras, and
 * schoolId stays -1 until then, which blocks submission. On success the screen opens the guide
 * screen or the main screen, chosen by the "isFirstEnter" preference, and then finishes.
 */
package com.alnelin.acspider.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.School;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.SchoolService;
import com.alnelin.acspider.util.Factory;
import com.alnelin.acspider.util.Miscellaneous;

import java.util.ArrayList;
import java.util.List;

public class Perfect_data_Activity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    EditText studentNumberView; // 学号(教师编号)
    EditText passwordView; // 密码
    TextView schoolNameView; // 学校
    TextView perfectDataTitle; // 角色

    MyOnclick myOnclick;
    Context context;
    /**
     * -1 means no school has been returned from SchoolActivity yet.
     */
    int schoolId = -1;
    String schoolName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_perfect_data);
        context = Perfect_data_Activity.this;
        myOnclick = new MyOnclick();
        studentNumberView = (EditText) this.findViewById(R.id.perfectDataStudentNumber);
        passwordView = (EditText) this.findViewById(R.id.perfctDataPassword);
        perfectDataTitle = (TextView) this.findViewById(R.id.perfectDataTitle);
        this.findViewById(R.id.perfectDataConfirm).setOnClickListener(myOnclick);
        schoolNameView = (TextView) this.findViewById(R.id.perfectDataSchoolName);
        schoolNameView.setOnClickListener(myOnclick);
        ((RadioGroup) findViewById(R.id.role)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.role_student)).setChecked(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-null result intent is taken as a school choice. The "schoolId" extra must be a
        // decimal integer string for parseInt to succeed.
        if (data != null) {
            schoolId = Integer.parseInt(data.getStringExtra("schoolId"));
            schoolName = data.getStringExtra("schoolName");
            schoolNameView.setText(schoolName);

        }
    }
    /**
     * These role codes are sent as the first argument of perfectData: 3 for student, 2 for
     * teacher.
     */
    private final int ROLE_STUDENT=3;
    private final int ROLE_TEACHER=2;
    private int mRole = ROLE_STUDENT;
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id leaves mRole and the labels as they were.
        switch (checkedId){
            case R.id.role_student:
                mRole = ROLE_STUDENT;
                perfectDataTitle.setText(R.string.role_studentcode);
                studentNumberView.setHint(R.string.enter_student_number);
                break;
            case R.id.role_teacher:
                mRole = ROLE_TEACHER;
                perfectDataTitle.setText(R.string.role_teachercode);
                studentNumberView.setHint(R.string.enter_tercher_number);
                break;
        }
    }

    class MyOnclick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The click is handled only when isFastClick returns true.
            if (!Miscellaneous.isFastClick()) {
                return;
            }
            switch (v.getId()) {
                case R.id.perfectDataSchoolName:
                    List<School> schoolli = SchoolService.getInstance().getSchoolLi();
                    // An empty school list is fetched first, and the picker opens only after a 200
                    // status. Otherwise the picker opens at once. Both paths use request code 1.
                    if (schoolli.size() <= 0) {
                        showDialog("获取学校数据中...");
                        SchoolService.getInstance().getSchoolData(new AcspiderInter.Callback() {

                            @Override
                            public void Callback(int status, Object response) {
                                switch (status) {
                                    case 200:
                                        // The picker is started before the dialog is dismissed. On
                                        // failure the dialog is dismissed and the error is shown
                                        // instead.
                                        startActivityForResult(new Intent(Perfect_data_Activity.this, SchoolActivity.class), 1);
                                        dismissDialog();
                                        break;
                                    default:
                                        dismissDialog();
                                        showErrorMessge(status, 5);
                                }
                            }
                        });
                    } else {
                        startActivityForResult(new Intent(Perfect_data_Activity.this, SchoolActivity.class), 1);
                    }
                    break;
                case R.id.perfectDataConfirm:
                    List<EditText> lists = new ArrayList<>();
                    lists.add(studentNumberView);
                    lists.add(passwordView);
                    final String studernNo = studentNumberView.getText().toString().trim();
                    String jwpassword = passwordView.getText().toString().trim();
                    // The school check runs before the empty-field check, so a missing school is
                    // reported first.
                    if (schoolId == -1) {
                        showToast(R.string.please_select_a_school, Toast.LENGTH_SHORT);
                        return;
                    }
                    // foreahString is given both EditTexts. The request is sent only when it
                    // returns true.
                    if (Factory.getMiscellaneous().foreahString(lists)) {// 判断是否有空
                        showProgressDialog(getString(R.string.loading));
                        // The arguments are the role code, the chosen school id, the trimmed
                        // number, the trimmed school password, and the "password" extra that
                        // Register_Activity puts in the intent before starting this screen.
                        Factory.getAcspiderService().perfectData(mRole, schoolId, studernNo, jwpassword, getIntent().getStringExtra("password"), new AcspiderInter.Callback<Object>() {
                            // completion the student info success, then jump to
                            // other activity
                            @Override
                            public void Callback(int status, Object response) {
                                // The progress dialog is dismissed first, whatever the status.
                                dismissDialog();
                                switch (status) {
                                    case 200:
                                        showToast(R.string.perfect_data_success, Toast.LENGTH_SHORT);
                                        SharedPreferences sp = getSharedPreferences("Acspider_sf", MODE_PRIVATE);
                                        // The default true means a missing key counts as a first
                                        // entry. This screen only reads the flag and does not
                                        // write it.
                                        boolean isFirstEnter = sp.getBoolean("isFirstEnter", true);
                                        if (isFirstEnter) {// 是第一次进入应用
                                            startActivity(new Intent(context, GuideActivity.class));
                                        } else {
                                            startActivity(new Intent(context, MainsActivity.class));
                                        }
                                        // Finishing removes this screen from the back stack once
                                        // the next screen starts.
                                        finish();
                                        break;
                                    default:
                                        showErrorMessge(status, 5);
                                }

                            }
                        });
                    } else {
                        showToast(R.string.fill_in_information, Toast.LENGTH_SHORT);
                    }
                    break;
            }
        }
    }

}
