/*
 * Shows one notification's title, start and end times, address and content, and reloads them on
 * every resume. The id and a new-notice flag come from the launching intent. A new notice is first
 * synced from the server, and any other notice is read straight from local storage. When the
 * current user sent the notice, a menu view opens an edit popup whose buttons lead either to the
 * release screen or to a delete confirmation popup. The menu and both popups share one click
 * listener that dispatches by view id.
 */
package com.alnelin.acspider.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnelin.acspider.R;
import com.alnelin.acspider.adapter.NotificationDeletePopupWindow;
import com.alnelin.acspider.adapter.NotificationEditPopupWindow;
import com.alnelin.acspider.dao.AcspiderUser;
import com.alnelin.acspider.dao.Notification;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.NotificationService;
import com.alnelin.acspider.util.Factory;
import com.alnelin.util.DateHelper;

import java.util.Date;

import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {
	private final String TAG = NotificationActivity.class.getSimpleName();

	TextView mTitleView;

	TextView mStartDateView;

	TextView mEndDateView;

	TextView mAddressView;

	TextView mContentView;

	LinearLayout mthreepoint;

	/**
	 * Read from the intent in loadData, defaulting to -1 when the extra is missing, and reused by
	 * the edit and delete actions.
	 */
	private long mNotificationId;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_notification);
		mTitleView=(TextView)findViewById(R.id.title);
		mContentView=(TextView)findViewById(R.id.content);
		mAddressView=(TextView)findViewById(R.id.address);
		mthreepoint=(LinearLayout)findViewById(R.id.editNotification);
		mStartDateView=(TextView)findViewById(R.id.startdate);
		mEndDateView=(TextView)findViewById(R.id.enddate);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a successful edit, onActivityResult and this resume both trigger a load.
		loadData();
	}

	private void loadData() {
		mNotificationId = getIntent().getIntExtra("notification_id", -1);
		boolean isNewNotice = getIntent().getBooleanExtra(
				"notification_is_new", false);

		// The flag stays in the intent, so each resume of a new notice syncs it again.
		if (isNewNotice) {
			showProgressDialog(getString(R.string.notification_loading));
			NotificationService.getInstance().syncNotification(
					mNotificationId, new AcspiderInter.Callback<Object>() {
						@Override
						public void Callback(int resCode,
								Object notification) {
							dismissDialog();
							if (200 == resCode) {
								loadLocalData();
							} else {
								showErrorMessge(resCode,getString(R.string.notification_load_faild));
								// A failed sync shows the error and then closes the screen.
								finish();
							}
						}
					});
		} else {
			loadLocalData();
		}
	}
	private void loadLocalData() {
		Notification notification = NotificationService.getInstance()
				.loadNotification(mNotificationId);
		// A missing notice is only logged, and the views keep their layout content.
		if (notification == null) {
			Log.e(TAG, "can't found notification by id " + mNotificationId);
		} else {
			mTitleView.setText(notification.getTitle());
			// Each timestamp is wrapped in a Date and formatted as year, month, day, hour and
			// minute with Chinese unit characters.
			mStartDateView.setText(DateHelper.formatDate("yyyy年MM月dd日 HH:mm", new Date(notification.getStartDate())));
			mEndDateView.setText(DateHelper.formatDate("yyyy年MM月dd日 HH:mm", new Date(notification.getEndDate())));
			mAddressView.setText(notification.getAddress());
			mContentView.setText(notification.getContent());
			// Runs once the notice is stored, so for a new notice only after its sync has
			// finished. The current user must be stored.
			AcspiderUser currentUser = Factory
					.getAcspiderUserDao()
					.load(Factory.getLoginUserDao().loadAll().get(0)
							.getAcspideruserid());
			Factory
					.getAcspiderUserDao()
					.load(Factory.getLoginUserDao().loadAll().get(0)
							.getAcspideruserid()).getRoleId().intValue();
			// only the sender of the notification may edit or delete it
			if (currentUser.getId() == notification.getSender().getId()) {
				// The menu is wired and shown only on a match, and otherwise keeps its layout
				// visibility.
				mthreepoint.setOnClickListener(click);
				mthreepoint.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * onActivityResult reloads only for this request code together with RESULT_OK.
	 */
	private final int REQUEST_MODIFY = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MODIFY && resultCode == RESULT_OK) {
			loadData();
		}
	}

	NotificationEditPopupWindow popupNotification = null;
	NotificationDeletePopupWindow popupNotificationDialog = null;
	View.OnClickListener click = new View.OnClickListener() {

		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.editNotification: {
				// A new popup is built on each tap of the menu, and the field keeps only the
				// latest one.
				popupNotification = new NotificationEditPopupWindow(
						NotificationActivity.this, click);
				// 显示窗口
				popupNotification.showAtLocation(
						findViewById(R.id.editNotification),
						Gravity.TOP);
				break;
			}
			case R.id.popupwindowEditEdit: {
				Intent intent = new Intent(NotificationActivity.this,
						ReleaseNoticeActivity.class);
				intent.putExtra("notification_id", mNotificationId);
				// Started under REQUEST_MODIFY so that an OK result from the edit screen triggers
				// a reload.
				startActivityForResult(intent, REQUEST_MODIFY);
				if (popupNotification != null) {
					popupNotification.dismiss();
				}
				break;
			}
			// Confirm button of the delete popup. A successful delete finishes the activity, while
			// a failure shows an error and stays.
			case R.id.popupwindowDeleteConfirm: {
				showProgressDialog(getString(R.string.deleting));
				NotificationService.getInstance().deleteNotification(
						mNotificationId, new AcspiderInter.Callback<JSONObject>() {
							@Override
							public void Callback(int resCode, JSONObject resultMessge) {
								dismissDialog();
								if (200 == resCode) {
									finish();
								} else {
									showErrorMessge(resCode, getString(R.string.delete_failed));
								}

							}
						});
				break;
			}
			case R.id.popupwindowEditDelete: {
				// Closes the edit popup before opening the confirmation, so that only one popup is
				// on screen.
				if (popupNotification != null) {
					popupNotification.dismiss();
				}
				popupNotificationDialog = new NotificationDeletePopupWindow(
						NotificationActivity.this, click);
				// 显示窗口
				popupNotificationDialog.showAtLocation(
						findViewById(R.id.editNotification),
						Gravity.BOTTOM);
				break;
			}
			}
		}
	};
}
