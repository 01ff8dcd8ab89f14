/*
 * Runs a two-stage sync of courses and notifications and merges the stored results for display.
 * syncScheule first syncs notification targets; when that returns, whatever its result code, it
 * starts the timetable, notification and sent-by-me syncs together. Each sync callback becomes a
 * Message on a SyncScheuleHandler, which handles them one at a time on a single thread and calls
 * the caller's callback once. getSchedules only reads local data and makes no network call.
 */
package com.alnelin.acspider.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.acspider.dao.Notification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 课表服务类
 */
public class ScheduleService {
    private final String TAG = ScheduleService.class.getSimpleName();

    private static ScheduleService mInstance = null;


    public static ScheduleService getInstance() {
        if (mInstance == null) {
            mInstance = new ScheduleService();
        }
        return mInstance;
    }
    public ScheduleService() {

    }


    /**
     * 根据日期同步课程和通知
     *
     * @param date
     * @param callback
     */
    public void syncScheule(final Date date, final AcspiderInter.Callback callback) {
        // The handler binds to the Looper of the thread calling syncScheule, so this must run on a
        // thread that has one, such as the main thread; all results pass through it, so its flags
        // are only touched on that thread.
        final SyncScheuleHandler handler = new SyncScheuleHandler(callback);
        // Each adapter only packs the result code into arg1 and the data into obj under its own
        // message type.
        final AcspiderInter.Callback syncCourseCallback = new AcspiderInter.Callback() {
            @Override
            public void Callback(int resultCode, Object data) {
                Message msg = handler.obtainMessage(SyncScheuleHandler.MESSAGE_SYNC_COURSE_COMPLATE);
                msg.arg1 = resultCode;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };
        final AcspiderInter.Callback syncNotificationCallback = new AcspiderInter.Callback() {
            @Override
            public void Callback(int resultCode, Object data) {
                Message msg = handler.obtainMessage(SyncScheuleHandler.MESSAGE_SYNC_NOTIFICATION_COMPLATE);
                msg.arg1 = resultCode;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };
        final AcspiderInter.Callback syncNotificationSendByMeCallback = new AcspiderInter.Callback() {
            @Override
            public void Callback(int resultCode, Object data) {
                Message msg = handler.obtainMessage(SyncScheuleHandler.MESSAGE_SYNC_NOTIFICATION_SENDBYME_COMPLATE);
                msg.arg1 = resultCode;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };
        final AcspiderInter.Callback syncNotificationTargetCallback = new AcspiderInter.Callback() {
            @Override
            public void Callback(int resultCode, Object data) {
                Message msg = handler.obtainMessage(SyncScheuleHandler.MESSAGE_SYNC_NOTIFICATION_TARGET_COMPLATE);
                msg.arg1 = resultCode;
                msg.obj = data;
                handler.sendMessage(msg);
                // The three remaining syncs start only after targets return and then run
                // concurrently. They start even when targets failed; the handler has then already
                // reported the failure and ignores their results, while the timetable sync still
                // stores what it receives.
                CourseService.getInstance().syncCourseTable(syncCourseCallback);
                NotificationService.getInstance().syncNotification(date, syncNotificationCallback);
                NotificationService.getInstance().syncNotificationSendByMe(date, syncNotificationSendByMeCallback);
            }
        };

        NotificationService.getInstance().syncNotificationTarget(syncNotificationTargetCallback);

    }


    /**
     * 获取所有日程
     *
     * @param dateString
     * @return
     */
    public List getSchedules(String dateString) {
        // Notifications come first and course tables after, with no sorting across the two; the
        // raw list mixes both types, so callers must check each element's class.
        List<CourseTable> courses = CourseService.getInstance().queryCourseTable(dateString);
        List<Notification> notifications = NotificationService.getInstance().queryNotification(dateString);
        List dataList = new ArrayList();
        dataList.addAll(notifications);
        dataList.addAll(courses);
        return dataList;
    }

    /**
     * 此handler用于监听调用scheudleservice的同步方法
     * MESSAGE_SYNC_COURSE_COMPLATE:同步课表结束
     * MESSAGE_SYNC_NOTIFICATION_COMPLATE:同步通知完成
     * MESSAGE_SYNC_NOTIFICATION_SENDBYME_COMPLATE:同步我发送的通知完成
     * MESSAGE_SYNC_NOTIFICATION_TARGET_COMPLATE:同步我的发送对象完成
     * 前三个消息都需要返回成功时才调用回调函数，任一消息失败时立即回调
     */
    private class SyncScheuleHandler extends Handler {
        private AcspiderInter.Callback mMyCallback;
        public static final int MESSAGE_SYNC_COURSE_COMPLATE = 0;
        public static final int MESSAGE_SYNC_NOTIFICATION_COMPLATE = 1;
        public static final int MESSAGE_SYNC_NOTIFICATION_SENDBYME_COMPLATE = 2;
        public static final int MESSAGE_SYNC_NOTIFICATION_TARGET_COMPLATE = 3;
        /**
         * One flag per sync that must succeed; target completion has no flag because its success
         * needs no tracking.
         */
        private boolean mIsSyncCourseComplate = false;
        private boolean mIsSyncNotificationComplate = false;
        private boolean mIsSyncNotificationSendBymeComplate = false;
        /**
         * Set once the caller's callback has fired, so it fires at most once per sync.
         */
        private boolean mIsComplate = false;

        public SyncScheuleHandler(AcspiderInter.Callback callback) {
            super();
            mMyCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            handle(msg);
            super.handleMessage(msg);
        }

        private void handle(Message msg) {
            //结束后就不再处理其他消息
            if (!mIsComplate) {
                int resultCode = msg.arg1;
                Object data = msg.obj;
                // A 200 sets the flag for its message type; the target message matches no case and
                // only re-checks the flags. Once all three flags are set the caller gets 200 with
                // the data of whichever message arrived last.
                switch (resultCode) {
                    case 200:
                        switch (msg.what) {
                            case SyncScheuleHandler.MESSAGE_SYNC_COURSE_COMPLATE:
                                mIsSyncCourseComplate = true;
                                break;
                            case SyncScheuleHandler.MESSAGE_SYNC_NOTIFICATION_COMPLATE:
                                mIsSyncNotificationComplate = true;
                                break;
                            case SyncScheuleHandler.MESSAGE_SYNC_NOTIFICATION_SENDBYME_COMPLATE:
                                mIsSyncNotificationSendBymeComplate = true;
                                break;
                        }
                        if (mIsSyncCourseComplate && mIsSyncNotificationComplate && mIsSyncNotificationSendBymeComplate) {
                            mMyCallback.Callback(resultCode, data);
                            mIsComplate = true;
                        }
                        break;
                    // Any other code, from any of the four syncs, ends the sync at once with that
                    // code and data, even while other syncs are still running.
                    default:
                        switch (msg.what) {
                            case SyncScheuleHandler.MESSAGE_SYNC_COURSE_COMPLATE:
                                Log.w(TAG, "erro MESSAGE_SYNC_COURSE_COMPLATE");
                                break;
                            case SyncScheuleHandler.MESSAGE_SYNC_NOTIFICATION_COMPLATE:
                                Log.w(TAG, "erro MESSAGE_SYNC_NOTIFICATION_COMPLATE");
                                break;
                            case SyncScheuleHandler.MESSAGE_SYNC_NOTIFICATION_SENDBYME_COMPLATE:
                                Log.w(TAG, "erro MESSAGE_SYNC_NOTIFICATION_SENDBYME_COMPLATE");
                                break;
                            case SyncScheuleHandler.MESSAGE_SYNC_NOTIFICATION_TARGET_COMPLATE:
                                Log.w(TAG, "erro MESSAGE_SYNC_NOTIFICATION_TARGET_COMPLATE");
                                break;
                        }

                        mMyCallback.Callback(resultCode, data);
                        mIsComplate = true;
                }
            }

        }
    }
}
