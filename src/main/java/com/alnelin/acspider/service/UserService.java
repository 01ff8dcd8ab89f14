/*
 * Manages the logged-in user: a LoginUser table whose single row marks who is logged in, a local
 * AcspiderUser profile table filled from the server, and the side effects of logging in and out.
 * getLoginUser is the check the other getters build on, and CourseService relies on it too.
 * onLogin starts the IM login and the first data syncs, while logout clears the user, course and
 * notification data and leaves the IM service.
 */
package com.alnelin.acspider.service;

import android.util.Log;

import com.android.volley.Request;
import com.alnelin.acspider.Application;
import com.alnelin.acspider.dao.AcspiderUser;
import com.alnelin.acspider.dao.AcspiderUserDao;
import com.alnelin.acspider.dao.LoginUser;
import com.alnelin.acspider.dao.LoginUserDao;
import com.alnelin.acspider.util.Factory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserService extends ApiService {
    private final String TAG = UserService.class.getSimpleName();

    private AcspiderUserDao mUserDao;
    private LoginUserDao mLoginUserDao;

    private static UserService mInstance = null;

    public static UserService getInstance() {
        if (mInstance == null) {
            mInstance = new UserService();
        }
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private UserService() {
        super();
        mUserDao = Factory.getAcspiderUserDao();
        mLoginUserDao = Factory.getLoginUserDao();
    }

    public LoginUser getLoginUser() {
        LoginUser currentUser = null;
        List<LoginUser> loginusers = mLoginUserDao.loadAll();
        Log.i("TAG", "--loginusers.size()--" + loginusers.size());
        // Exactly one row counts as logged in; none or several both give null and log an error.
        if (loginusers == null || loginusers.size() != 1) {
            Log.e(TAG, "getCurrentUser error");
        } else {
            currentUser = loginusers.get(0);
        }
        return currentUser;
    }

    public boolean isLogined() {
        boolean flag = false;
        if (getLoginUser() != null) {
            flag = true;
        }
        return flag;
    }

    public AcspiderUser getCurrentUser() {
        AcspiderUser acspiderUser = null;
        LoginUser loginUser = getLoginUser();
        // The null check also keeps a missing profile id from being unboxed into the long below.
        if (loginUser != null && loginUser.getAcspideruserid() != null) {
            long id = loginUser.getAcspideruserid();
            acspiderUser = getUser(id);
        }
        return acspiderUser;
    }

    public Long getLoginUserId() {
        LoginUser user = getLoginUser();
        return user == null ? null : user.getAcspideruserid();
    }

    /**
     * 根据id查询用户，改名为loadUser
     *
     * @return
     */
    @Deprecated
    public AcspiderUser getUser(Long id) {
        return loadUser(id);
    }

    public AcspiderUser loadUser(Long id) {
        return mUserDao.load(id);
    }

    public void saveLoginUser(LoginUser loginuser) {
        mLoginUserDao.insertOrReplace(loginuser);
    }

    /**
     * 同步服务器上用户信息数据
     *
     * @param userId
     * @param callback
     */
    public void syncUserData(final String userId, final AcspiderInter.Callback<Object> callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", userId);
        AcspiderInter.Callback<JSONObject> call = new AcspiderInter.Callback<JSONObject>() {
            @Override
            public void Callback(int resultCode, JSONObject data) {
                Log.e(TAG, resultCode + "--code----response--" + data);
                try {
                    // A missing or JSON-null data field is reported as 20010, the same code used
                    // for any exception below.
                    if (data.isNull("data")) {
                        callback.Callback(20010, null);
                    } else {
                        JSONObject datajson = data.getJSONObject("data");
                        AcspiderUser user = (AcspiderUser) parseJsonObject(datajson, AcspiderUser.class);
                        // The stored id comes from the userId argument, not from the response, so
                        // a non-numeric userId throws here and ends in 20010.
                        long id = Long.parseLong(userId);
                        user.setId(id);
                        mUserDao.insertOrReplace(user);
                        callback.Callback(200, user);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "syncUserData", e);
                    callback.Callback(20010, null);
                }
            }
        };
        executApiByJsonObject(Request.Method.GET, "http://www.schedule-api.example/api/user/getInfo", map, call);
    }


    /**
     * 退出操作：删除本地用户数据，清除对应课程和通知。
     */
    public void logout() {
        //1 删除用户数据
        mLoginUserDao.deleteAll();
        // Login rows are deleted first, so getLoginUser already reports nobody logged in while the
        // other tables are cleared.
        Factory.getAcspiderUserDao().deleteAll();
        //2 清除课程数据
        CourseService.getInstance().clearCourse();
        //3 清除通知数据
        NotificationService.getInstance().clearNotification();
        //4 退出环信
        Application.getInstance().getIMService().logout(null);
    }

    /**
     * 用户登录结束后的初始化动作，包括：
     * 1 登录环信
     * 2 同步课程数据
     * 3 同步我的发送对象
     * 4 同步当前日期通知
     */
    public void onLogin() {
        LoginUser loginUser = UserService.getInstance().getLoginUser();
        //1 登录环信
        if (loginUser != null) {
            // Without a login user the IM login is skipped, but the syncs below still start.
            Application.getInstance().getIMService().login(loginUser.getImUserName(), loginUser.getPassword(), null);
        }
        //2 同步我的发送对象
        NotificationService.getInstance().syncNotificationTarget(new AcspiderInter.Callback<Object>() {
            @Override
            public void Callback(int resultCode, Object data) {
                Log.i(TAG, "onLogin syncNotificationTarget complate! ");
                // Today's notifications are synced only after targets return, whatever their
                // result code; the course sync below does not wait for either.
                NotificationService.getInstance().syncNotification(new Date(), new AcspiderInter.Callback<Object>() {
                    @Override
                    public void Callback(int resultCode, Object data) {
                        Log.i(TAG, "onLogin syncNotification complate! ");
                    }
                });
            }
        });
        //3 同步课程数据
        CourseService.getInstance().syncCourseTable(new AcspiderInter.Callback<Object>() {
            @Override
            public void Callback(int resultCode, Object data) {
                // Results of these start-up syncs are only logged; nothing is retried or passed
                // on.
                Log.i(TAG, "onLogin syncCourseTable complate! ");
            }
        });

    }

}
