/*
 * Lets the user tick notification targets in a multi-choice list and returns their ids to the
 * calling screen as a result. The incoming "notificationTargets_ids" long array sets the first
 * check marks. The rows come from NotificationService's stored targets. When the local store is
 * empty, or the user pulls to refresh, a platform sync reloads the adapter and the checks are
 * reapplied by id. Submit returns RESULT_OK with the checked ids under the same extra key, and
 * cancel returns RESULT_CANCELED with no ids.
 */
package com.alnelin.acspider.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.alnelin.acspider.R;
import com.alnelin.acspider.adapter.NotificationTargetAdapter;
import com.alnelin.acspider.dao.NotificationTarget;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.NotificationService;
import com.alnelin.acspider.util.Factory;
import com.alnelin.acspider.widget.Topbar;
import com.alnelin.widget.SwipeRefreshLayout;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationTargetActivity extends BaseActivity {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListview;
    private NotificationTargetAdapter mAdapter;

    private Topbar mTopbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_target);
        mTopbar = (Topbar) this.findViewById(R.id.topbar);
        mTopbar.setSubmitAction(mSubmitRunnable);
        mTopbar.setCancelAction(mCanncelRunnable);
        List<NotificationTarget> targets = NotificationService.getInstance().getNotificationTargets();
        mSwipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.refreshLayout);
        // Load-on-last-item is off, so onLastItemRefresh only has to stop the spinner.
        mSwipeRefreshLayout.setLastItemAutoLoad(false);
        mSwipeRefreshLayout.setOnCustomRefreshListener(new TargetOnCustomRefreshListener());
        mListview = (ListView) this.findViewById(R.id.notificationObjectList);
        // Multiple choice mode is what lets setItemChecked and getCheckedItemIds track several
        // rows at once.
        mListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new NotificationTargetAdapter(this, targets, mListview);
        mListview.setAdapter(mAdapter);

        // The array is null when the caller sent no ids; setTargetSelected(long[]) then returns
        // without changing any row.
        long[] checkedTargets = getIntent().getLongArrayExtra("notificationTargets_ids");
        setTargetSelected(checkedTargets);
        // Local Storage is empty, replace it from Acspider Platfrom
        if (Factory.getNotificationTargetDao().count() == 0) {
            // The dialog is dismissed in the sync callback on success and on failure alike.
            showDialog("正在加载...");
            loadNotificationTarget();
        }
    }

    /**
     * 取消调整, 不返回通知目标
     */
    Runnable mCanncelRunnable = new Runnable() {
        @Override
        public void run() {
            // The empty Intent means the caller gets no id list.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    };

    /**
     * 通知目标调整好后, 会传回去 一个通知目标的 id 列表
     */
    Runnable mSubmitRunnable = new Runnable() {
        @Override
        public void run() {
            // ListView only reports checked item ids when the adapter has stable ids, so this
            // result depends on NotificationTargetAdapter.
            long[] checkeds = mListview.getCheckedItemIds();
            System.out.println(checkeds);
            Intent intent = new Intent();
            intent.putExtra("notificationTargets_ids", checkeds);
            NotificationTargetActivity.this.setResult(RESULT_OK, intent);
            finish();
        }
    };

    void loadNotificationTarget() {
        mSwipeRefreshLayout.setRefreshing(true);
        NotificationService.getInstance().syncNotificationTarget(new AcspiderInter.Callback() {
            @Override
            public void Callback(int code, Object response) {
                switch (code){
                    case 200:
                        // The list is cleared before the fresh targets are added so rows are not
                        // doubled. Check state is kept by position, so it is reapplied after the
                        // data changes.
                        mAdapter.clear();
                        List<NotificationTarget> targets = NotificationService.getInstance().getNotificationTargets();
                        mAdapter.addItems(targets);
                        mAdapter.notifyDataSetChanged();
                        // This reapplies the ids the caller sent, not any ticks the user made
                        // before the first load finished.
                        setTargetSelected(getIntent().getLongArrayExtra("notificationTargets_ids"));
                        break;
                    default:
                        showErrorMessge(code, getString(R.string.error_notificationtarget_load_faild));
                }
                dismissDialog();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    class TargetOnCustomRefreshListener implements SwipeRefreshLayout.OnCustomRefreshListener {

        @Override
        public void onRefresh() {
            // The current checks are read before the sync starts and restored by id afterwards, so
            // they survive the rows being reordered.
            final long[] checkeds = mListview.getCheckedItemIds();
            NotificationService.getInstance().syncNotificationTarget(new AcspiderInter.Callback() {
                @Override
                public void Callback(int code, Object response) {
                    switch (code){
                        case 200:
                            mAdapter.clear();
                            List<NotificationTarget> targets = NotificationService.getInstance().getNotificationTargets();
                            mAdapter.addItems(targets);
                            mAdapter.notifyDataSetChanged();
                            setTargetSelected(checkeds);
                            break;
                        default:
                            showErrorMessge(code, getString(R.string.error_notificationtarget_load_faild));
                    }
                    // No dismissDialog here, because a pull-to-refresh never opens one.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        @Override
        public void onLastItemRefresh() {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The ids go into a set for contains lookups, and duplicates collapse; for example {5, 9, 5}
     * becomes {5, 9}.
     */
    void setTargetSelected(long[] checkedTargetids) {
        if (checkedTargetids == null) {
            return;
        }
        Set<Long> checkedTargetIdSet = new HashSet<>();
        for (int i = 0; i < checkedTargetids.length; i++) {
            checkedTargetIdSet.add(checkedTargetids[i]);
        }
        setTargetSelected(checkedTargetIdSet);
    }

    void setTargetSelected(Collection<Long> checkedTargetids) {
        // Every row is set, so rows whose id is missing are unchecked. With ids {5, 9} and rows
        // holding ids [3, 5, 9], positions 1 and 2 are checked and position 0 is cleared.
        if (checkedTargetids != null && mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                NotificationTarget target = mAdapter.getItem(i);
                mListview.setItemChecked(i, checkedTargetids.contains(target.getId()));
            }
        }
    }
}
