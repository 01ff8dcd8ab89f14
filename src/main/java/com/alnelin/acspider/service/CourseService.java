/*
 * Keeps the local course and timetable tables in step with the schedule server and answers
 * single-day queries over them. syncCourseTable fetches the logged-in user's timetable,
 * parseCourseTable turns each JSON record into a CourseTable with its Course attached, and both
 * are written through the two DAOs taken from Factory in the constructor. queryCourseTable and
 * queryCourse read one day back from those tables. asyncCourseIMGroupId links stored courses to IM
 * groups by matching group names to course names, and sendBarrageMessage posts a chat line on
 * behalf of the logged-in user.
 */
package com.alnelin.acspider.service;

import android.util.Log;

import com.android.volley.Request;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.alnelin.acspider.dao.Course;
import com.alnelin.acspider.dao.CourseDao;
import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.acspider.dao.CourseTableDao;
import com.alnelin.acspider.dao.LoginUser;
import com.alnelin.acspider.util.Factory;
import com.alnelin.util.DateHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseService extends ApiService {
    private final String TAG = CourseService.class.getSimpleName();

    private CourseDao mCourseDao;
    private CourseTableDao mCourseTableDao;

    private static CourseService mInstance = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the public
     * constructor still allows separate instances with their own DAO references.
     */
    public static CourseService getInstance() {
        if (mInstance == null) {
            mInstance = new CourseService();
        }
        return mInstance;
    }

    public CourseService() {
        super();
        mCourseDao = Factory.getCourseDao();
        mCourseTableDao = Factory.getCourseTableDao();
    }

    /**
     * 根据日期查询课表
     *
     * @param dateString
     * @return
     */
    public List<CourseTable> queryCourseTable(String dateString) {
        // Stays empty when the date string does not parse, so callers get an empty list instead of
        // an exception.
        List<CourseTable> courseTables = new ArrayList<CourseTable>();
        try {
            Date qdate = DateHelper.parseDate("yyyy-MM-dd", dateString);
            // The range given to between runs from one millisecond before the day start to one
            // millisecond before the next day start. For a day start T, a stored date must lie in
            // T-1 to T+86399999, so a class dated exactly at the next midnight counts for the next
            // day.
            Date qtoday=new Date( qdate.getTime()+ 86400000L);
            courseTables = mCourseTableDao.queryBuilder().where(CourseTableDao.Properties.Date.between(qdate.getTime() - 1, qtoday.getTime() - 1)).orderAsc(CourseTableDao.Properties.Lessons).list();
        } catch (ParseException e) {
            Log.e(TAG, "queryCourse", e);
        }
        return courseTables;
    }

    public List<Course> queryCourse(String dateString) {
        List<Course> courses = new ArrayList<Course>();
        List<CourseTable> courseTables = queryCourseTable(dateString);
        // The set drops a course that appears in several timetable rows of the day, judged by
        // Course's equals and hashCode; the resulting list follows the set's iteration order, not
        // lesson order.
        Set<Course> cs = new HashSet<Course>();
        for (CourseTable ctable : courseTables) {
            cs.add(ctable.getCourse());
        }
        courses.addAll(cs);
        return courses;
    }

    public void syncCourseTable(final AcspiderInter.Callback callback) {
        Long userid = UserService.getInstance().getLoginUserId();
        Map<String, String> param = new HashMap<String, String>();
        param.put("userId", String.valueOf(userid));
        new ResultHandler<JSONArray>(
                "http://www.schedule-api.example/api/course/getCourseTable", param, callback, Request.Method.GET) {
            @Override
            public void handle(int resultCode, JSONArray dataJson, AcspiderInter.Callback callback) throws JSONException {
                // Only a 200 stores anything; a 200 with a null array, or one where every record
                // failed to parse, still reports success with no data.
                if (200 == resultCode) {
                    if (dataJson != null) {
                        for (int i = 0; i < dataJson.length(); i++) {
                            JSONObject courseTableJson = dataJson.getJSONObject(i);
                            CourseTable courseTable = parseCourseTable(courseTableJson);
                            // A record that parseCourseTable rejected is skipped so one bad entry
                            // does not stop the rest.
                            if (courseTable == null) {
                                continue;
                            }
                            Course course = courseTable.getCourse();
                            // The course row is written before its timetable row; both replace any
                            // existing row with the same key, so a repeated sync overwrites rather
                            // than duplicates.
                            mCourseDao.insertOrReplace(course);
                            mCourseTableDao.insertOrReplaceInTx(courseTable);
                        }
                    }
                    callback.Callback(200, null);
                } else {
                    callback.Callback(resultCode, null);
                }
            }
        }.excute();
    }

    /**
     * Returns null instead of throwing: a missing key, wrong type, unparsable date or failed user
     * lookup is logged and the record dropped.
     */
    private CourseTable parseCourseTable(JSONObject json) {
        try {
            Long id = json.getLong("id");
            Long courseId = json.getLong("courseId");
            String courseName = json.getString("courseName");
            String className = null;
            // Looks up the role of the first stored login user for every record; with no login row
            // or no matching profile the exception is caught and every record is dropped. Role 2
            // reads the class list from classNames, any other role reads className.
            int role = Factory.getAcspiderUserDao().load(Factory.getLoginUserDao().loadAll().get(0).getAcspideruserid()).getRoleId();
            if (role == 2) {
                className = json.getString("classNames");
            } else {
                className = json.getString("className");
            }

            String classRoom = json.getString("classRoom");
            Integer weekday = json.getInt("weekday");
            Long weekId = json.getLong("weekId");
            String duration = json.getString("duration");
            String lessons = json.getString("lessons");
            Long teacherId = json.getLong("teacherId");
            String teacherName = json.getString("teacherName");
            // classDate arrives as yyyyMMdd and is kept as epoch milliseconds, the value
            // queryCourseTable's range compares against.
            Date classDate = DateHelper.parseDate("yyyyMMdd", json.getString("classDate"));
            CourseTable courseTable = new CourseTable(id, courseName, className, classRoom, weekday, classDate.getTime(), weekId, duration, lessons,
                    teacherId, teacherName, courseId);
            String category = null;
            // isNull is true for an absent key as well as a JSON null; either way the category
            // stays null and getString is not called.
            if (json.isNull("courseCategory")) {
                category = null;
            } else {
                category = json.getString("courseCategory");
            }
            String imGroupId = json.getString("huanxinGroupId");
            // The Course reuses the timetable's id, name, class and teacher fields, and takes its
            // IM group id from huanxinGroupId.
            Course course = new Course(courseId, courseName, category, className, teacherId, teacherName, imGroupId);
            courseTable.setCourse(course);
            return courseTable;
        } catch (Exception e) {
            Log.e(TAG, "parseCourseTable", e);
        }
        return null;
    }

    /**
     * Logout calls this, so the next user starts with no courses or timetable rows.
     */
    public void clearCourse() {
        mCourseDao.deleteAll();
        mCourseTableDao.deleteAll();
    }

    public void saveCourse(final Course course) {
        mCourseDao.insertOrReplaceInTx(course);
    }

    public Course loadCourse(long id) {
        return mCourseDao.load(id);
    }

    public List<Course> getCourseByIMGourp(String imgroupid) {
        return mCourseDao.queryBuilder().where(CourseDao.Properties.ImGroupId.eq(imgroupid)).list();
    }

    /**
     * Fetches the group list from the IM server on the calling thread and may throw
     * EaseMobException. A name such as Math_A is split on underscores and Math is matched exactly
     * against course names; a name without an underscore is used whole. Each matching course gets
     * the group id and is saved, replacing its row.
     */
    public void asyncCourseIMGroupId() throws EaseMobException {
        List<EMGroup> grouplist = EMGroupManager.getInstance().getGroupsFromServer();

        for (EMGroup group : grouplist) {
            String[] info = group.getName().split("_");
            // split drops trailing empty parts, so only a name made entirely of underscores gives
            // zero parts here.
            if (info.length < 1) {
                Log.w(TAG, "asyncCourseIMGroupId parse gourp name error :" + group.getName());
            } else {
                String courseName = info[0];
                List<Course> courses = mCourseDao.queryBuilder().where(CourseDao.Properties.Name.eq(courseName)).build().list();
                for (Course course : courses) {
                    course.setImGroupId(group.getId());
                    saveCourse(course);
                }
            }

        }
    }

    public void sendBarrageMessage(String content, AcspiderInter.Callback<Object> barrageCallback) {
        sendBarrageMessagePrivate(content, barrageCallback);
    }

    /**
     * getLoginUser returns null unless exactly one login row exists; in that case the callback
     * gets 300 and nothing is posted.
     */
    private void sendBarrageMessagePrivate(String content, AcspiderInter.Callback<Object> barrageCallback) {
        Map<String, String> param = new HashMap<String, String>();
        LoginUser user = UserService.getInstance().getLoginUser();
        if (user == null) {
            barrageCallback.Callback(300, null);
            Log.e(TAG, "sendBarrageMessage can not found login user");
        } else {
            param.put("talk", content);
            // The text is sent twice: plain as talk and, with a String: prefix, as the first call
            // parameter.
            String sendContent = "String:" + content;
            param.put("callCount", "1");
            param.put("c0-scriptName", "AppBarragePush");
            param.put("c0-methodName", "sendBarrage");
            param.put("c0-id", "0");
            param.put("batchId", "0");
            param.put("c0-param0", sendContent);
            param.put("xml", "true");
            param.put("instanceId", "1");
            param.put("windowName", "DWR-227832436A0BF7ED560B97FBA2B829F4");
            param.put("httpSessionId", "YOUR_HTTP_SESSION_ID");
            param.put("scriptSessionId", "YOUR_SCRIPT_SESSION_ID");
            param.put("page", "/zxcourse/home");
            postApiByString("http://www.schedule-api.example/dwr/call/plaincall/AppBarragePush.sendBarrage.dwr", param, barrageCallback);
        }
    }

    /**
     * Writes num in base 64 with charmap as the digits, least significant digit first. For 65: 65
     * & 0x3f is 1, giving charmap[1] = '2'; 65 / 64 is 1, giving another '2', so the result is
     * "22". Zero or a negative number gives an empty string.
     */
    private String getPageId(long num) {
        StringBuffer tokenbuf = new StringBuffer();
        String charmap = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ*$";

        long remainder = num;
        // 以64进制逐位编码
        while (remainder > 0) {
            tokenbuf.append(charmap.charAt((int) remainder & 0x3f));
            remainder = (long) Math.floor(remainder / 64L);
        }
        return tokenbuf.toString();
    }

}
