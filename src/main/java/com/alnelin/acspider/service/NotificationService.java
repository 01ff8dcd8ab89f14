/*
 * Keeps the local notice data in step with the notice server and answers local queries about it.
 * Each network method fills a parameter map and hands it to a ResultHandler. Its handle method
 * receives the result code and parsed data, writes to the DAOs only on HTTP 200, and ends by
 * calling the caller's callback. Four tables are shared: notices, their senders as users, the
 * target classes, and the notice-to-target relation rows. Wherever a notice is deleted, its
 * relation rows are deleted first.
 */
package com.alnelin.acspider.service;

import android.util.Log;

import com.alnelin.acspider.dao.AcspiderUser;
import com.alnelin.acspider.dao.AcspiderUserDao;
import com.alnelin.acspider.dao.Notification;
import com.alnelin.acspider.dao.NotificationDao;
import com.alnelin.acspider.dao.NotificationTarget;
import com.alnelin.acspider.dao.NotificationTargetDao;
import com.alnelin.acspider.dao.NotificationTargetRelation;
import com.alnelin.acspider.dao.NotificationTargetRelationDao;
import com.alnelin.acspider.util.Factory;
import com.alnelin.util.DateHelper;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知服务类：通知目标、收到和发出的通知的同步，通知的发布、修改、删除和本地查询
 */
public class NotificationService extends ApiService {
    private final String TAG = NotificationService.class.getSimpleName();
    private static final String NOTICE_API = "http://www.classroom-service.example/api/notice/";

    /**
     * Created lazily by the first getInstance call; all callers share its DAOs.
     */
    private static NotificationService mInstance = null;

    private NotificationDao mNotificationDao;
    private NotificationTargetDao mTargetDao;
    private NotificationTargetRelationDao mRelationDao;
    private AcspiderUserDao mUserDao;

    public static NotificationService getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationService();
        }
        return mInstance;
    }

    private NotificationService() {
        super();
        mNotificationDao = Factory.getNotificationDao();
        mTargetDao = Factory.getNotificationTargetDao();
        mRelationDao = Factory.getNotificationTargetRelationDao();
        mUserDao = Factory.getAcspiderUserDao();
    }

    /**
     * 同步我的通知发送对象，替换本地的全部发送对象
     */
    public void syncNotificationTarget(final AcspiderInter.Callback callback) {
        Long userId = UserService.getInstance().getLoginUserId();
        // The login user id is part of the path, and no parameters are sent.
        new ResultHandler<JSONArray>(NOTICE_API + "target/" + userId, new HashMap<String, String>(), callback) {
            @Override
            public void handle(int resultCode, JSONArray dataJson, AcspiderInter.Callback callback) throws JSONException {
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    List<NotificationTarget> targets = new ArrayList<NotificationTarget>();
                    for (int i = 0; dataJson != null && i < dataJson.length(); i++) {
                        JSONObject targetJson = dataJson.getJSONObject(i);
                        targets.add(new NotificationTarget(targetJson.getLong("classId"), targetJson.getString("className")));
                    }
                    // Deleting all rows first makes the stored targets exactly the answer's list,
                    // so a class no longer returned disappears. A null array leaves the table
                    // empty. On any other result code the table is left as it is.
                    mTargetDao.deleteAll();
                    mTargetDao.insertOrReplaceInTx(targets);
                }
                // The callback gets no data in either case; callers read the targets back with
                // getNotificationTargets.
                callback.Callback(resultCode, null);
            }
        }.excute();
    }

    /**
     * @return a list of its own, that the caller may change
     */
    public List<NotificationTarget> getNotificationTargets() {
        return new ArrayList<NotificationTarget>(mTargetDao.loadAll());
    }

    public List<NotificationTarget> getNotificationTargets(Set<Long> ids) {
        // An empty set returns a new empty list without running an IN query.
        if (ids.isEmpty()) {
            return new ArrayList<NotificationTarget>();
        }
        return mTargetDao.queryBuilder().where(NotificationTargetDao.Properties.Id.in(ids)).list();
    }

    /**
     * 同步某天我收到的通知
     */
    public void syncNotification(Date date, AcspiderInter.Callback callback) {
        syncNotificationList(NOTICE_API + "info/user", date, false, callback);
    }

    /**
     * 同步某天我发出的通知
     */
    public void syncNotificationSendByMe(Date date, AcspiderInter.Callback callback) {
        syncNotificationList(NOTICE_API + "info/sender", date, true, callback);
    }

    /**
     * Stores the day's notices of the answer; a stored notice of that day and of the same kind
     * (sent by me or not) that the answer no longer lists is removed.
     */
    private void syncNotificationList(String url, Date date, final boolean sentByMe, AcspiderInter.Callback callback) {
        // The same day string is sent to the server and later used to find the stored notices of
        // that day, so both sides agree on which day is meant.
        final String day = DateHelper.formatDate("yyyy-MM-dd", date);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", String.valueOf(UserService.getInstance().getLoginUserId()));
        params.put("date", day);
        new ResultHandler<JSONArray>(url, params, callback) {
            @Override
            public void handle(int resultCode, JSONArray dataJson, AcspiderInter.Callback callback) throws JSONException {
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    // Collects the ids of every notice in the answer; each notice is saved or
                    // replaced locally as it is read.
                    Set<Long> listed = new HashSet<Long>();
                    for (int i = 0; dataJson != null && i < dataJson.length(); i++) {
                        listed.add(saveNotification(dataJson.getJSONObject(i)).getId());
                    }
                    Long userId = UserService.getInstance().getLoginUserId();
                    for (Notification stored : queryNotification(day)) {
                        // Example: with sentByMe true, a stored notice of that day from me whose
                        // id is missing from listed is removed along with its relation rows. A
                        // notice from another sender is kept for the received sync to judge. A
                        // null array leaves listed empty, so every stored notice of that kind for
                        // the day is removed.
                        if (userId.equals(stored.getSenderId()) == sentByMe && !listed.contains(stored.getId())) {
                            deleteTargetRelations(stored.getId());
                            mNotificationDao.delete(stored);
                        }
                    }
                }
                callback.Callback(resultCode, null);
            }
        }.excute();
    }

    /**
     * 从服务器取一条通知保存到本地
     */
    public void syncNotification(Long id, AcspiderInter.Callback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("noticeId", String.valueOf(id));
        new ResultHandler<JSONObject>(NOTICE_API + "info/get", params, callback) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) throws JSONException {
                // The stored Notification is saved and passed on only for a 200 answer with a
                // body; otherwise the callback gets null.
                if (HttpURLConnection.HTTP_OK == resultCode && dataJson != null) {
                    callback.Callback(resultCode, saveNotification(dataJson));
                } else {
                    callback.Callback(resultCode, null);
                }
            }
        }.excute();
    }

    /**
     * Upserts one notice from server JSON, adds its sender if needed, and replaces its target
     * relations. id, title, content, startDate, endDate and senderId are required, and getLong or
     * getString throw JSONException when one is absent. address and senderName fall back to an
     * empty string.
     */
    private Notification saveNotification(JSONObject json) throws JSONException {
        Long senderId = json.getLong("senderId");
        // A placeholder user is inserted only when the sender id is unknown. An existing user row,
        // name included, is left as it is.
        if (mUserDao.load(senderId) == null) {
            mUserDao.insert(new AcspiderUser(senderId, json.optString("senderName"), null, null, null, null));
        }
        Notification notification = new Notification(json.getLong("id"), json.getString("title"),
                json.optString("address"), json.getString("content"), json.getLong("startDate"),
                json.getLong("endDate"), senderId);
        // insertOrReplace lets a later sync of the same id overwrite the stored notice.
        mNotificationDao.insertOrReplace(notification);
        List<Long> targetIds = new ArrayList<Long>();
        // A missing targetIds array gives an empty list, which clears every relation of this
        // notice.
        JSONArray targetJson = json.optJSONArray("targetIds");
        for (int i = 0; targetJson != null && i < targetJson.length(); i++) {
            targetIds.add(targetJson.getLong(i));
        }
        saveTargetRelations(notification, targetIds);
        return notification;
    }

    private void deleteTargetRelations(Long notificationId) {
        mRelationDao.queryBuilder().where(NotificationTargetRelationDao.Properties.NotificationId.eq(notificationId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    private void saveTargetRelations(Notification notification, Collection<Long> targetIds) {
        // Clearing first makes the relation rows exactly targetIds, so calling this again with the
        // same ids adds no copies.
        deleteTargetRelations(notification.getId());
        for (Long targetId : targetIds) {
            mRelationDao.insert(new NotificationTargetRelation(notification.getId(), targetId));
        }
        // Drops the notice's cached relation list, so the next read reflects the rows just
        // written.
        notification.resetTargetRelation();
    }

    /**
     * 查询某天（yyyy-MM-dd）内进行的通知，按开始时间排序
     */
    public List<Notification> queryNotification(String dateString) {
        try {
            // dayStart is midnight of the parsed day, and dayEnd is 24 hours later.
            long dayStart = DateHelper.parseDate("yyyy-MM-dd", dateString).getTime();
            long dayEnd = dayStart + 86400000L;
            // A notice is included when it overlaps the day: it starts before dayEnd and ends at
            // or after dayStart. So a notice running from 23:00 the day before to 01:00 is listed,
            // and so is one ending exactly at dayStart. One starting exactly at dayEnd is not.
            return mNotificationDao.queryBuilder()
                    .where(NotificationDao.Properties.StartDate.lt(dayEnd), NotificationDao.Properties.EndDate.ge(dayStart))
                    .orderAsc(NotificationDao.Properties.StartDate).list();
        } catch (ParseException e) {
            // An unparsable date string is logged and gives an empty list instead of an exception.
            Log.e(TAG, "queryNotification", e);
            return new ArrayList<Notification>();
        }
    }

    /**
     * Reads only the local table and returns null when no notice with that id is stored.
     */
    public Notification loadNotification(long id) {
        return mNotificationDao.load(id);
    }

    /**
     * Builds the form shared by add and modify. targetIds are joined with commas in the set's
     * iteration order: {3, 7} gives 3,7 and an empty set gives an empty string. Times are sent as
     * epoch milliseconds.
     */
    private Map<String, String> buildNotificationParams(Set<Long> targetIds, Notification notification) {
        StringBuilder ids = new StringBuilder();
        for (Long id : targetIds) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", String.valueOf(UserService.getInstance().getLoginUserId()));
        params.put("title", notification.getTitle());
        params.put("address", notification.getAddress());
        params.put("content", notification.getContent());
        params.put("startDate", String.valueOf(notification.getStartDate()));
        params.put("endDate", String.valueOf(notification.getEndDate()));
        params.put("targetIds", ids.toString());
        return params;
    }

    /**
     * 发布通知，成功后以服务器给的id保存到本地，发送者为当前用户
     */
    public void addNotification(final Set<Long> targetIds, final Notification notification,
            final AcspiderInter.Callback<JSONObject> callback) {
        // Nothing is stored locally unless the server answers 200.
        new ResultHandler<JSONObject>(NOTICE_API + "info/add", buildNotificationParams(targetIds, notification), callback) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) throws JSONException {
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    // The server-issued noticeId becomes the local key, replacing whatever id the
                    // object had.
                    notification.setId(dataJson.getLong("noticeId"));
                    // Marking the sender as the login user lets syncNotificationSendByMe treat
                    // this notice as one of mine.
                    notification.setSenderId(UserService.getInstance().getLoginUserId());
                    mNotificationDao.insertOrReplace(notification);
                    saveTargetRelations(notification, targetIds);
                }
                callback.Callback(resultCode, dataJson);
            }
        }.excute();
    }

    public void modifyNotification(final Set<Long> targetIds, final Notification notification,
            final AcspiderInter.Callback<JSONObject> callback) {
        Map<String, String> params = buildNotificationParams(targetIds, notification);
        // The notification must already carry its server id; on success the local row is
        // overwritten under that same id.
        params.put("noticeId", String.valueOf(notification.getId()));
        new ResultHandler<JSONObject>(NOTICE_API + "info/modify", params, callback) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) {
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    mNotificationDao.insertOrReplace(notification);
                    saveTargetRelations(notification, targetIds);
                }
                callback.Callback(resultCode, dataJson);
            }
        }.excute();
    }

    public void deleteNotification(final long id, final AcspiderInter.Callback<JSONObject> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("noticeId", String.valueOf(id));
        params.put("userId", String.valueOf(UserService.getInstance().getLoginUserId()));
        new ResultHandler<JSONObject>(NOTICE_API + "info/delete", params, callback) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) {
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    // Runs only after the server confirms with 200, and removes the relation rows
                    // before the notice.
                    deleteTargetRelations(id);
                    mNotificationDao.deleteByKey(id);
                }
                callback.Callback(resultCode, dataJson);
            }
        }.excute();
    }

    /**
     * 清除本地的通知、通知关联和发送对象
     */
    public void clearNotification() {
        // Relations go first, then notices, then targets, so no relation row outlives the notice
        // or target it refers to.
        mRelationDao.deleteAll();
        mNotificationDao.deleteAll();
        mTargetDao.deleteAll();
    }
}
