/*
 * Shows today's course table in a pull-to-refresh list and opens the group chat of a tapped
 * course. The root view is inflated once and reused on later onCreateView calls. The list is first
 * filled from local data; a pull syncs with the server and then queries the local rows again. A
 * tap on a course with no IM group id first runs a background sync and reloads that course. The
 * course then reaches mHandler, which starts the conversation activity. Between onAttach and
 * onDetach the fragment also listens for chat events and raises new-message notifications when no
 * app screen is in front.
 */
package com.alnelin.acspider.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.controller.EaseUI;
import com.alnelin.acspider.R;
import com.alnelin.acspider.activity.BaseActivity;
import com.alnelin.acspider.adapter.CourseTableAdapter;
import com.alnelin.acspider.dao.Course;
import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.acspider.im.IMConversationActivity;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.CourseService;
import com.alnelin.acspider.util.Miscellaneous;
import com.alnelin.util.DateHelper;
import com.alnelin.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class CourseFragment extends Fragment implements EMEventListener {

	View mRootView;
	CourseTableAdapter mAdapter;
	SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Stores the tapped row's id in courseTableid before branching, because the handler reads that
	 * field later for the "course_id" extra.
	 */
	private AdapterView.OnItemClickListener mCourseOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            CourseTable courseTable = mAdapter.getItem(position);
            final Course course = courseTable.getCourse();
            courseTableid = courseTable.getId();
            // Only a course without a group id goes through the background sync; a course that has
            // one is sent straight to the handler at the else branch.
            if (course.getImGroupId() == null) {
                final BaseActivity activity = (BaseActivity) getActivity();
                // The progress dialog shown here is dismissed in onPostExecute once the sync
                // returns.
                activity.showProgressDialog(getString(R.string.course_loading));

                AsyncTask task = new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object... params) {
                        // Exceptions are logged and turned into false, but onPostExecute never
                        // reads that result. A failed sync therefore shows up only as the toast,
                        // when the reloaded course still has no group id.
                        try {
                            CourseService.getInstance().asyncCourseIMGroupId();
                        } catch (Exception e) {
                            Log.e("CourseFragment", "asyncCourseIMGroupId error", e);
                            return false;
                        }
                        return true;
                    }


                    @Override
                    protected void onPostExecute(Object o) {
                        // On API levels above 17 the dialog is dismissed only while the activity
                        // is not destroyed.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && (activity != null && !activity.isDestroyed())) {
                            activity.dismissDialog();
                        }

                        // On API 17 and below the only check is that the activity and its fragment
                        // manager are non-null.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity != null && activity.getFragmentManager() != null) {
                            activity.dismissDialog();
                        }


                        // Runs on the handler's thread 50 ms later. It does nothing unless
                        // Miscellaneous reports the activity as in the foreground, so leaving the
                        // screen suppresses both the toast and the navigation.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Miscellaneous.isActivityForeground(activity)) {
                                    // Reloads the course by id, since the sync may have stored a
                                    // group id that the captured course object does not have.
                                    Course newCourse = CourseService.getInstance().loadCourse(course.getId());
                                    if (newCourse != null && newCourse.getImGroupId() != null) {
                                        mHandler.obtainMessage(ACTION_OPEN_IM_CONVERSATION, newCourse).sendToTarget();
                                    } else {
                                        Toast.makeText(activity, R.string.course_imgroupid_load_faild, Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        }, 50);

                    }
                };
                task.execute();
            } else {

                mHandler.obtainMessage(ACTION_OPEN_IM_CONVERSATION, course).sendToTarget();
            }
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a reused root view is detached from its old
		// container first. Only the first call builds the list and loads data.
		if (mRootView != null) {
            if (mRootView.getParent() != null) {
                ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            }
		} else {
            mRootView = inflater.inflate(R.layout.fragment_course, container, false);

            mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.courseRefreshLayout);
            // Auto-load at the last item is turned off; onLastItemRefresh only stops the spinner.
            mSwipeRefreshLayout.setLastItemAutoLoad(false);
            mSwipeRefreshLayout.setOnCustomRefreshListener(new CourseOnCustomRefreshListener());

            ListView listview = (ListView) mRootView.findViewById(R.id.refreshableView);
            mAdapter = new CourseTableAdapter(inflater.getContext(), new ArrayList<CourseTable>());
            listview.setAdapter(mAdapter);

            View emptyView = mRootView.findViewById(R.id.emptyview);
            // The observer is given both the adapter and the empty view and is notified on each
            // notifyDataSetChanged.
            mAdapter.registerDataSetObserver(new CourseTableAdapter.CourseEmptyViewDataSetObserver(mAdapter, emptyView));
            listview.setOnItemClickListener(mCourseOnItemClickListener);

            setUpView();

            // The first fill reads local data only; the server is contacted only on a pull.
            reLoadData();
		}
		return mRootView;
	}

	private void setUpView() {
	}

	private String getTodayString() {

		// The yyyy-MM-dd string is the day key that queryCourseTable uses to select today's rows.
		return DateHelper.formatDate("yyyy-MM-dd", new Date());
	}
    /**
     * Shared between the click listener and the handler. If there are two quick taps, the handler
     * sends whichever id was written last.
     */
    long courseTableid;
    private final int ACTION_OPEN_IM_CONVERSATION = 0;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the fragment. It returns true for every message but acts only on
     * ACTION_OPEN_IM_CONVERSATION.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_OPEN_IM_CONVERSATION:
                    final Course course = (Course) msg.obj;
                    Intent intent = new Intent(getActivity(), IMConversationActivity.class);
                    // group chat for the course
                    intent.putExtra("chatType", 2);
                    intent.putExtra("acspider_converstation_type", 0);
                    // The course's group id travels under the "userId" key.
                    intent.putExtra("userId", course.getImGroupId());
                    intent.putExtra("course_id", courseTableid);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
            return true;
        }
    });
	/**
	 * Does nothing before onCreateView has created mAdapter. Clearing before adding replaces the
	 * list instead of appending to it.
	 */
	public void reLoadData() {
		String dateString = getTodayString();
		List<CourseTable> clist = CourseService.getInstance().queryCourseTable(dateString);
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter.addItems(clist);
			mAdapter.notifyDataSetChanged();
		}

	}

	class CourseOnCustomRefreshListener implements SwipeRefreshLayout.OnCustomRefreshListener {

		@Override
		public void onRefresh() {

			// On code 200 it queries today's rows again and replaces the adapter contents. Any
			// other code shows error 300 if the fragment is still attached. The spinner stops in
			// both cases.
			CourseService.getInstance().syncCourseTable(new AcspiderInter.Callback() {

				@Override
				public void Callback(int code, Object response) {
					if (code == 200) {
						String dateString = getTodayString();
						List<CourseTable> items = CourseService.getInstance().queryCourseTable(dateString);
						CourseTableAdapter adapter = (CourseTableAdapter) mSwipeRefreshLayout.getListView()
								.getAdapter();
						adapter.clear();
						adapter.addItems(items);
						adapter.notifyDataSetChanged();
					} else if (getActivity() != null) {
						((BaseActivity) getActivity()).showErrorMessge(300,
								getString(R.string.error_get_today_course_fail));
					}
					mSwipeRefreshLayout.setRefreshing(false);
				}
			});
		}

		@Override
		public void onLastItemRefresh() {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration here pairs with unregistration in onDetach, so the chat manager stops
		// calling this fragment once it is detached.
		EMChatManager.getInstance().registerEventListener(this);
	}


    @Override
    public void onDetach() {
        super.onDetach();
        EMChatManager.getInstance().unregisterEventListener(this);
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        // Only new-message events are handled, and the notifier is called only when EaseUI reports
        // no foreground activity.
        switch (event.getEvent()) {
            case EventNewMessage:
                // 应用在后台，不需要刷新UI,通知栏提示新消息
                EMMessage message = (EMMessage) event.getData();
                if (!EaseUI.getInstance().hasForegroundActivies()) {
                    EaseUI.getInstance().getNotifier().onNewMsg(message);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        Log.i("TAG", "==============奇迹");
        super.onResume();


    }
}
