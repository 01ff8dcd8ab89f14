/*
 * Shows a pager with one page per title in a string array. Each page lists one day's schedule
 * entries from local storage and syncs that day from the server on a pull. Pages are tracked by
 * position in mItems. reload destroys every live page so the pager rebuilds them with fresh data.
 * That happens on each resume and after a chat message of type 2 triggers a notice sync. Tapping a
 * list entry that is a Notification opens its detail screen.
 */
package com.alnelin.acspider.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.controller.EaseUI;
import com.alnelin.acspider.R;
import com.alnelin.acspider.activity.NotificationActivity;
import com.alnelin.acspider.adapter.CourseTableAdapter;
import com.alnelin.acspider.adapter.ScheduleAdapter;
import com.alnelin.acspider.dao.Notification;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.NotificationService;
import com.alnelin.acspider.service.ScheduleService;
import com.alnelin.adapter.DynamicListAdapter;
import com.alnelin.util.DateHelper;
import com.alnelin.widget.PageIndicator;
import com.alnelin.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleFragment extends Fragment implements EMEventListener {
	View mRootView;
	ViewPager mViewPager;
	SchedulePagerAdapter mPagerAdapter;

    /**
     * Entries that are not Notification objects are ignored on tap.
     */
    private AdapterView.OnItemClickListener mNoticeOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object entity = parent.getAdapter().getItem(position);

            if (entity instanceof Notification) {
                Notification notification = (Notification) entity;
                Intent intent = new Intent(getActivity(), NotificationActivity.class);
                // The id is narrowed to int before it goes into the intent.
                intent.putExtra("notification_id", notification.getId().intValue());
                startActivity(intent);
            }

        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mRootView != null) {
            if (mRootView.getParent() != null) {
                ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            }
		} else {
            mRootView = inflater.inflate(R.layout.fragment_journeys, container, false);

            mViewPager = (ViewPager) mRootView.findViewById(R.id.journeyViewPager);
            // The adapter must be built here, after attachment, because its field initialisers
            // call getActivity.
            mPagerAdapter = new SchedulePagerAdapter();
            mViewPager.setAdapter(mPagerAdapter);

            PageIndicator pageIndicator = (PageIndicator) mRootView.findViewById(R.id.journeyIndicator);
            pageIndicator.setViewPager(mViewPager);

            // 显示第一页就刷新加载, once the pager has laid out its first page
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    fristTimeRefreshData();
                }
            });
		}
		return mRootView;
	}

	/**
	 * Refreshes the current page if its view already exists in mItems. Otherwise nothing happens.
	 */
	private void fristTimeRefreshData() {

		// The current page's view is null if the pager has not created it yet. Otherwise the
		// spinner is shown and onRefresh is called directly, which is the same path as a user
		// pull.
		int curritem = mViewPager.getCurrentItem();

		View item = mPagerAdapter.getItem(curritem);

		if (item != null) {
			SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) item
					.findViewById(R.id.journeyRefreshLayout);
			swipeRefreshLayout.setRefreshing(true);
			new JourneyOnCustomRefreshListener(swipeRefreshLayout).onRefresh();
		}

	}

	/**
	 * Returns the service's list unchanged; the same call fills new pages and refreshed ones.
	 */
	private List getDataList(String dateString) {

		return ScheduleService.getInstance().getSchedules(dateString);
	}

	private String getTodayString() {
		return DateHelper.formatDate("yyyy-MM-dd", new Date());
	}

	/**
	 * Calendar.add normalises the date, so adding a day at the end of a month or year rolls over
	 * into the next one.
	 */
	private String getTomorrowString() {
		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		ca.add(Calendar.DATE, 1);
		return DateHelper.formatDate("yyyy-MM-dd", ca.getTime());
	}

	private String getAfterTomorrowString() {
		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		ca.add(Calendar.DATE, 2);
		return DateHelper.formatDate("yyyy-MM-dd", ca.getTime());
	}

	/*
	 * 重新加载数据
	 */
	public void reLoadData() {
		if (mPagerAdapter != null) {

			// Does nothing before onCreateView has created the adapter.
			mPagerAdapter.reload();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
        // Each resume destroys and rebuilds every live page from local data.
        reLoadData();

	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EMChatManager.getInstance().registerEventListener(this);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        EMChatManager.getInstance().unregisterEventListener(this);
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage:
                EMMessage message = (EMMessage) event.getData();
                // Every new message goes to the notifier, whatever the foreground state.
                EaseUI.getInstance().getNotifier().onNewMsg(message);

                // A missing attribute gives -1, so only messages tagged with type 2 start a notice
                // sync.
                int messageType = message.getIntAttribute("msg_type", -1);

                // a notice message: fetch the notice and refresh the pages
                if (2 == messageType) {
                    // A missing notice id becomes -1, which is widened to long and still passed to
                    // the sync.
                    int noticeId = message.getIntAttribute("notice_id", -1);
                    NotificationService.getInstance().syncNotification((long) noticeId, new AcspiderInter.Callback() {
                        @Override
                        public void Callback(int code, Object response) {
                            // The pages reload whatever code the sync returns.
                            reLoadData();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }


    /**
     * One instance per page, bound to that page's layout. It reads the day from the layout's plain
     * tag and the list from its keyed tag, both set in instantiateItem.
     */
    class JourneyOnCustomRefreshListener implements SwipeRefreshLayout.OnCustomRefreshListener {
		private SwipeRefreshLayout mSwipeRefreshLayout;

		private JourneyOnCustomRefreshListener(SwipeRefreshLayout swipeRefreshLayout) {
			this.mSwipeRefreshLayout = swipeRefreshLayout;
		}

		@Override
		public void onRefresh() {
			final String dateString = (String) mSwipeRefreshLayout.getTag();
			Date date = null;
			try {
				// If parsing fails, date stays null and is still passed to the sync.
				date = DateHelper.parseDate("yyyy-MM-dd", dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			ScheduleService.getInstance().syncScheule(date, new AcspiderInter.Callback<Object>() {

				@Override
				public void Callback(int code, Object response) {
					if (code == 200) {

						// The list comes from the keyed tag, not from a view lookup.
						ListView listview = (ListView) mSwipeRefreshLayout.getTag(R.id.refreshable_view);
						DynamicListAdapter adapter = (DynamicListAdapter) listview.getAdapter();
						List dataList = getDataList(dateString);
						adapter.clear();
						adapter.addItems(dataList);
						adapter.notifyDataSetChanged();
					} else if (getActivity() != null) {
						// Non-200 codes only show a toast, and only while the fragment is
						// attached.
						Toast.makeText(getActivity(), R.string.error_get_journey_fail, Toast.LENGTH_SHORT).show();
					}
					// Stops the spinner in both outcomes, including the first-time refresh started
					// in fristTimeRefreshData.
					mSwipeRefreshLayout.setRefreshing(false);
				}
			});
		}

		@Override
		public void onLastItemRefresh() {

			mSwipeRefreshLayout.setRefreshing(false);
		}

	}

	@SuppressLint("NewApi")
	private class SchedulePagerAdapter extends PagerAdapter {
		/**
		 * Field initialisers run in order. The titles must load before mItems, because getCount
		 * reads mPageTitles.length to size the array.
		 */
		private String[] mPageTitles = getActivity().getResources().getStringArray(R.array.journeyPageTitle);
		/**
		 * Holds one slot per page position; a slot is null while its page is not live.
		 */
		private View[] mItems = new View[getCount()];

		public SchedulePagerAdapter() {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			String dateString = getDateString(position);

			List dataList = getDataList(dateString);

			// Inflated without a parent; the view is attached to the pager container further down.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.page_journey, null);

			SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.journeyRefreshLayout);

			swipeRefreshLayout.setLastItemAutoLoad(false);
			swipeRefreshLayout.setOnCustomRefreshListener(new JourneyOnCustomRefreshListener(swipeRefreshLayout));

			ListView listView = (ListView) swipeRefreshLayout.findViewById(R.id.refreshableView);

			ScheduleAdapter adapter = new ScheduleAdapter(getActivity(), dataList);
			listView.setAdapter(adapter);
			View emptyView = view.findViewById(R.id.emptyview);
			adapter.registerDataSetObserver(new CourseTableAdapter.CourseEmptyViewDataSetObserver(adapter, emptyView));
			TextView dateView = (TextView) view.findViewById(R.id.date);
			dateView.setText(getDisplayDateString(position));

			// The day string goes in the plain tag and the list in the tag keyed by
			// refreshable_view. The list view points back to its layout.
			swipeRefreshLayout.setTag(dateString);// date记录到swipeRefreshLayout
			swipeRefreshLayout.setTag(R.id.refreshable_view, listView);
			listView.setTag(swipeRefreshLayout);
            listView.setOnItemClickListener(mNoticeOnItemClickListener);

			container.addView(view);
			// Recording the view lets getItem, reload and getItemPosition find the live page.
			mItems[position] = view;

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Clearing the slot marks the page as gone for getItem and getItemPosition.
			mItems[position] = null;
		}

		@Override
		public int getCount() {
			return mPageTitles.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		// 根据页面显示的位置来确定时间
		private String getDateString(int position) {
			String dateString = null;
			// Position 1 gives tomorrow's date and position 2 the day after. Any position above 2
			// falls back to today.
			switch (position) {
			case 0:
				dateString = getTodayString();
				break;
			case 1:
				dateString = getTomorrowString();
				break;
			case 2:
				dateString = getAfterTomorrowString();
				break;
			default:
				dateString = getTodayString();
				break;
			}
			return dateString;
		}

		// 获取显示时间
		private String getDisplayDateString(int position) {
			String dateString = getDateString(position);
			String displayString = dateString;

			// On any error the label falls back to the bare date. Otherwise it is the date, two
			// spaces and the weekday name.
			try {
				Date date = DateHelper.parseDate("yyyy-MM-dd", dateString);

				String dowString = DateHelper.getDayOfWeekString(getActivity(), date);

				displayString = dateString + "  " + dowString;

			} catch (Exception e) {
				Log.e("JourneysFragment Page", "getDisplayDateString", e);
			}

			return displayString;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mPageTitles[position];
		}

		public void reload() {

			// Removes every live page from its parent container and clears its slot.
			for (int i = 0; i < mItems.length; i++) {
				View view = mItems[i];
				if (view != null) {
					ViewGroup container = (ViewGroup) view.getParent();
					destroyItem(container, i, view);
				}
			}
			// This makes the pager query getItemPosition for each page object it holds.
			notifyDataSetChanged();

		}

		@Override
		public int getItemPosition(Object object) {

			// After reload every slot is null, so old page objects get POSITION_NONE. The pager
			// then recreates them through instantiateItem with fresh data. A view still in mItems
			// keeps its index.
			for (int i = 0; i < mItems.length; i++) {
				if (mItems[i] == object) {
					return i;
				}
			}

			return POSITION_NONE;
		}

		public View getItem(int pos) {
			// Returns null for a page that has not been created or was destroyed.
			return mItems[pos];
		}

	}

}
