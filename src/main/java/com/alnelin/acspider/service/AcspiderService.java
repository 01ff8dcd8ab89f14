/*
 * Account and attendance calls against the classroom server, each sent through ResultHandler,
 * which hands its handle method the envelope's state code. Registration, login, password change
 * and profile completion keep a single LoginUser row in the DAO: register and login clear the
 * table before inserting, and the later steps read and update row 0. Login and profile completion
 * then fetch the full user through UserService.syncUserData and call onLogin before reporting, so
 * their callers hear back only after that sync. A per-instance random uid is sent with both the
 * verification code request and registration.
 */
package com.alnelin.acspider.service;

import android.util.Log;

import com.alnelin.acspider.dao.AcspiderUser;
import com.alnelin.acspider.dao.LoginUser;
import com.alnelin.acspider.dao.LoginUserDao;
import com.alnelin.acspider.util.Factory;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AcspiderService extends ApiService{

    private final String TAG = AcspiderService.class.getSimpleName();

    LoginUserDao userDao = Factory.getLoginUserDao();
    /**
     * Generated once per instance; since the holder keeps one instance, the same uid goes with
     * every verification-code and register request in a process run.
     */
    private String mUuid = UUID.randomUUID().toString();

    /**
     * Holder class: the JVM creates the instance the first time getAcspiderServic touches this
     * class, so lazy creation needs no explicit lock.
     */
    public static class AcspiderServices{
        private static AcspiderService acspiderservice = new AcspiderService();
    }

    public static AcspiderService getAcspiderServic(){
        return AcspiderServices.acspiderservice;
    }

    /**
     *  获取验证码
     *  @param tphone 手机号
     *  @param type 类型
     */
    public void getValidationCode(final String tphone, final int type,final AcspiderInter.Callback<Object> callback){
        Map<String, String> map = new HashMap<>();
        map.put("tphone", tphone);
        map.put("type", String.valueOf(type));
        map.put("uid", mUuid);
        new ResultHandler<JSONObject>("http://www.classroom-service.example/api/user/code", map, callback) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) {
                Log.i(TAG,resultCode +"--resultCode--getcode--dataJson--"+dataJson);
                // On state 200 the caller gets mUuid back as data, the same uid the server saw
                // with this code request; otherwise data is null.
                if (resultCode ==200){
                    callback.Callback(resultCode,mUuid);
                }else{
                    callback.Callback(resultCode,null);
                }
            }
        }.excute();
    }

    /**
     * 注册
     * @param phone 手机号 id
     * @param password 密码
     * @param code 验证码
     */
    public  void register(final String phone,final String password,String code,final AcspiderInter.Callback<Object> callback){
        Map<String ,String> map = new HashMap<>();
        map.put("tphone",phone);
        map.put("password",password);
        map.put("code",code);
        map.put("uid",mUuid);
        new ResultHandler<JSONObject>("https://www.classroom-service.example/api/user/register",map,callback) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) {
                Long userId=null;
                Log.i(TAG,resultCode +"--resultCode--register----"+dataJson);
                // A reply without userId is only logged, and the login row is stored with a null
                // id.
                if (resultCode==200){
                    try {
                        userId = dataJson.getLong("userId");
                    } catch (JSONException e) {
                        Log.e("Acspider", "JSON Analytical----" + e.toString());
                    }
                    // Clearing first leaves a single stored login, which updatePassword and
                    // perfectData read as row 0.
                    userDao.deleteAll();
                    userDao.insert(new LoginUser(null,phone,password,userId,false,null));
                }
                // Reported for every outcome with no data; only the server state tells success.
                callback.Callback(resultCode,null);
            }
        }.excute();

    }

    /**
     * 登录
     * @param phone 手机号 id
     * @param password 密码
     */
    public void login(final String phone,final String password,final AcspiderInter.Callback<Object> loginCallback){
        Map<String ,String> map = new HashMap<>();
        map.put("tphone",phone);
        map.put("password",password);
        new ResultHandler<JSONObject>("https://www.classroom-service.example/api/user/login",map,loginCallback) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) {
                Log.i(TAG,resultCode +"--resultCode--login----"+dataJson);
                Long userId = null;
                if (resultCode == 200){
                    // The stored row is replaced before syncUserData, so the nested callback below
                    // can load it as row 0.
                    userDao.deleteAll();
                    try {
                        // If userId is missing it stays null, and syncUserData receives the string
                        // "null".
                        userId = dataJson.getLong("userId");
                    } catch (JSONException e) {
                    }
                    userDao.insert(new LoginUser(null,phone,password,userId,false,null));
                    // Runs after the user data sync; the caller's callback fires only from here,
                    // so a successful login is reported once that sync has finished.
                    AcspiderInter.Callback<Object> syncUserDataCallback = new AcspiderInter.Callback<Object>() {
                        @Override
                        public void Callback(int code, Object response) {
                            AcspiderUser current = UserService.getInstance().getCurrentUser();
                            // 20000 reports that the sync ended without a current user, whatever
                            // code the sync itself returned.
                            if(current == null){
                                callback.Callback(20000, null);
                            }else{
                                Log.e("TAG", "getImUserName=======" + current.getImUserName());
                                // Copies the IM user name from the synced user onto the stored
                                // login, and onLogin runs before the caller is told.
                                LoginUser luser = userDao.loadAll().get(0);
                                luser.setImUserName(current.getImUserName());
                                userDao.update(luser);
                                UserService.getInstance().onLogin();
                                callback.Callback(code, null);
                            }
                        }
                    } ;
                    UserService.getInstance().syncUserData(String.valueOf(userId), syncUserDataCallback);
                }else {
                    callback.Callback(resultCode, null);
                }
            }
        }.excute();
    }

    /**
     * 修改密码
     * @param phone 手机号 id
     * @param password 密码
     * @param code 验证码
     * @param uid 唯一标识码
     */
    public  void updatePassword(final String phone, final String password, String code, final String uid, final AcspiderInter.Callback<Object> updatePassword){
        Map<String ,String> map = new HashMap<>();
        map.put("tphone",phone);
        map.put("password",password);
        map.put("code",code);
        map.put("uid",uid);
        new ResultHandler<JSONObject>("https://www.classroom-service.example/api/user/modifyPwd",map,updatePassword) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) {
                Log.i(TAG,resultCode +"--resultCode--updatepwd----"+dataJson);
                Long userId = null;
                if(resultCode==200){
                    try {
                        userId = dataJson.getLong("userId");
                    } catch (JSONException e) {
                    }
                    // With no stored login, the change is followed by a login with the new
                    // password; returning here leaves reporting to login, so the callback fires
                    // once.
                    if (userDao.count() == 0) {
                        login(phone, password, callback);
                        return;
                    }
                    LoginUser luser = userDao.loadAll().get(0);
                    luser.setPassword(password);
                    // A reply without userId sets the stored id to null.
                    luser.setAcspideruserid(userId);
                    userDao.update(luser);
                    // onLogin runs only when a stored row was updated; the callback below gets the
                    // state on failure too.
                    UserService.getInstance().onLogin();
                }
                callback.Callback(resultCode,null);
            }
        }.excute();
    }

    /**
     * 完善用户个人信息
     * @param rid 角色ID
     * @param schoolId 学校ID
     * @param account 学号
     * @param password 教务密码
     * @param loginpassword 用户登录密码
     */
    public  void perfectData(int rid, int schoolId, String account, String password, final String loginpassword, final AcspiderInter.Callback<Object> perfectData){
        // Requires a stored login row: with an empty table get(0) throws before any request is
        // sent. Both the user id and userPwd come from that row.
        Long userId = userDao.loadAll().get(0).getAcspideruserid();
        Map<String ,String> map = new HashMap<>();
        map.put("userId",String.valueOf(userId));
        map.put("rid",String.valueOf(rid));
        map.put("schoolId",String.valueOf(schoolId));
        map.put("account",account);
        map.put("password",password);
        map.put("userPwd",userDao.loadAll().get(0).getPassword());
        new ResultHandler<JSONObject>("https://www.classroom-service.example/api/user/fillInfo",map,perfectData) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) {
                Log.e("TAG",resultCode+"==resultCode===perfectData===dataJson=="+dataJson);
                if (resultCode==200){
                    Long userids=null;
                    String imUserName = "";
                    try {
                        // Both reads share one try, so if userId is read but imUserName is
                        // missing, the id is kept and the name stays an empty string; if userId is
                        // missing, both keep their defaults.
                        userids = dataJson.getLong("userId");
                        imUserName=dataJson.getString("imUserName");
                    } catch (JSONException e1) {
                        Log.e("TAG", "json " + e1.getMessage());
                    }
                    LoginUser luser = userDao.loadAll().get(0);
                    luser.setAcspideruserid(userids);
                    luser.setImUserName(imUserName);
                    userDao.update(luser);
                    // The first sync needs the stored user (course rows read its role), so it
                    // starts once the user data has arrived, as it does after login.
                    UserService.getInstance().syncUserData(String.valueOf(userids), new AcspiderInter.Callback<Object>() {
                        @Override
                        public void Callback(int code, Object response) {
                            UserService.getInstance().onLogin();
                            // Passes on the sync's own code and response, after onLogin.
                            callback.Callback(code, response);
                        }
                    });

                }else {
                    callback.Callback(resultCode,null);
                }
            }
        }.excute();
    }

    /**
     * 老师添加考勤信息
     */
    public void addAttendance(double latitude, double longitude, Long courseId, final AcspiderInter.Callback<Integer> attendanceCallback) {
        Long userid = UserService.getInstance().getLoginUserId();
        Map<String ,String> map = new HashMap<>();
        map.put("userId", String.valueOf(userid));
        map.put("latitude", String.valueOf(latitude));
        map.put("longitude", String.valueOf(longitude));
        map.put("courseId", String.valueOf(courseId));
        new ResultHandler<JSONObject>("http://www.classroom-service.example/api/attendance/teacher/location",map,attendanceCallback) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) {
                Log.i(TAG,resultCode +"--resultCode--addAttendance----"+dataJson);
                // -1 is the id reported whenever no usable one exists: a non-200 state or a reply
                // without attendanceId.
                int invalidAttendanceId = -1;
                if(resultCode == HttpURLConnection.HTTP_OK) {
                    try {
                        // On success the data is the new attendance id, the value passAttendance
                        // takes as attendanceId.
                        callback.Callback(resultCode,  dataJson.getInt("attendanceId"));
                    } catch (JSONException e) {
                        Log.e(TAG, "addAttendance", e);
                        callback.Callback(resultCode, invalidAttendanceId);
                    }
                } else {
                    callback.Callback(resultCode, invalidAttendanceId);
                }
            }
        }.excute();
    }

    /**
     * 学生考勤
     */
    public void passAttendance(double latitude, double longitude, int attendanceId, final AcspiderInter.Callback<Object> attendanceCallback) {
        Long userid = UserService.getInstance().getLoginUserId();
        Map<String ,String> map = new HashMap<>();
        map.put("userId", String.valueOf(userid));
        map.put("latitude", String.valueOf(latitude));
        map.put("longitude", String.valueOf(longitude));
        map.put("attendanceId", String.valueOf(attendanceId));
        new ResultHandler<JSONObject>("http://www.classroom-service.example/api/attendance/student/location", map,attendanceCallback) {
            @Override
            public void handle(int resultCode, JSONObject dataJson, AcspiderInter.Callback callback) {
                Log.i(TAG,resultCode +"--resultCode--passAttendance----"+dataJson);
                // Only the state is forwarded; any data in the reply is logged and dropped.
                callback.Callback(resultCode, null);
            }
        }.excute();
    }
}
