/*
 * Shows the school list from SchoolService in a single-choice ListView and returns the choice to
 * the caller. The checked row is restored from SchoolAdapter.SCHOOLPOSITION, a static value that
 * outlives this screen, and written back on confirm. Pull-to-refresh fetches fresh data through
 * getSchoolData and replaces the adapter contents. The confirm and key exits both set result code
 * 1; the confirm exit attaches an intent with "schoolName" and "schoolId" only when a row is
 * checked.
 */
package com.alnelin.acspider.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alnelin.acspider.R;
import com.alnelin.acspider.adapter.SchoolAdapter;
import com.alnelin.acspider.dao.School;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.SchoolService;
import com.alnelin.acspider.util.Miscellaneous;
import com.alnelin.widget.SwipeRefreshLayout;

import java.util.List;

public class SchoolActivity extends BaseActivity  {
    private Context context;
    private ListView listview;
    private SchoolAdapter sAdapter;
    private MyOnclick myOnclick;
    private List<School> schoolli;
    /**
     * schoolId is held as a String built from the numeric id by concatenation.
     */
    private String schoolName,schoolId;
    private SwipeRefreshLayout schoolLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_choice);

        context = this;
        myOnclick = new MyOnclick();

        // 设置学校
        findViewById(R.id.schoolChoiceConfirm).setOnClickListener(myOnclick);


        schoolli = SchoolService.getInstance().getSchoolLi();
        listview = (ListView)findViewById(R.id.shoolChoiceList);
        // The adapter gets the ListView as well as the list, and its items are replaced in place
        // on refresh.
        sAdapter = new SchoolAdapter(context, schoolli, listview);
        listview.setAdapter(sAdapter);
        listview.setVerticalScrollBarEnabled(true);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 下拉刷新实现
        schoolLayout = (SwipeRefreshLayout)findViewById(R.id.schoolLayout);
        // Only pull-down refresh is used; onLastItemRefresh just stops the indicator.
        schoolLayout.setLastItemAutoLoad(false);
        schoolLayout.setOnCustomRefreshListener(new MyListViewRefresh());

        // Restores the previous selection from the static position.
        listview.setItemChecked(SchoolAdapter.SCHOOLPOSITION,true);
        // This reads the first school, so the list must be non-empty at this point. The value is
        // overwritten on confirm.
        schoolName = schoolli.get(0).getName();
    }

    class MyOnclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(Miscellaneous.isFastClick()){
                switch (v.getId()){
                    // 选择完毕 关闭当前界面
                    case R.id.schoolChoiceConfirm:
                        if (listview.getCheckedItemCount()>0){
                            // Storing the position statically lets the next opening pre-check the
                            // same row.
                            SchoolAdapter.SCHOOLPOSITION = listview.getCheckedItemPosition();
                            schoolName = (sAdapter.getMItem(listview.getCheckedItemPosition())).getName();
                            schoolId = ""+(sAdapter.getMItem(listview.getCheckedItemPosition())).getId();
                            Intent intent = new Intent() ;
                            intent.putExtra("schoolName",schoolName);
                            intent.putExtra("schoolId",schoolId);
                            // Result code 1 is used in both branches, so callers tell a choice
                            // from none by the null intent.
                            setResult(1,intent);
                        }else
                        {
                            setResult(1,null);
                        }
                        finish();

                        break;
                    default:
                        break;
                }
            }
        }
    }

    // listview下啦刷新
    class MyListViewRefresh implements SwipeRefreshLayout.OnCustomRefreshListener{
        @Override
        public void onRefresh() {
            SchoolService.getInstance().getSchoolData(new AcspiderInter.Callback<Object>() {
                @Override
                public void Callback(int code, Object response) {
                    switch (code) {
                        case 200:
                            // On success the list is re-read from the service and the adapter's
                            // items are replaced, not appended.
                            schoolli = SchoolService.getInstance().getSchoolLi();
                            sAdapter.clear();
                            sAdapter.addItems(schoolli);
                            sAdapter.notifyDataSetChanged();
                            break;
                        default:
                            // The error is shown through BaseActivity with the code and the number
                            // 3.
                            showErrorMessge(code, 3);
                            break;
                    }
                }
            });
            // The indicator is stopped right after the request is issued, not when the callback
            // arrives.
            schoolLayout.setRefreshing(false);
        }

        @Override
        public void onLastItemRefresh() {
            schoolLayout.setRefreshing(false);
        }
    }

    // 重载按键处理，任意按键都关闭当前界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        setResult(1,null);
        finish();
        return super.onKeyDown(keyCode, event);
    }
}
