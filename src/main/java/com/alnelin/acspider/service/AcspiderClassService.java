/*
 * Keeps a local table of teaching classes in step with the server and answers class lookups from
 * it. syncTeachClass fetches the list for the logged-in user through the inherited ResultHandler,
 * converts each entry to AcspiderClass and stores them all in one DAO transaction; getTeachClass,
 * getMyClass and load read only that local store.
 */
package com.alnelin.acspider.service;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.alnelin.acspider.dao.AcspiderClass;
import com.alnelin.acspider.dao.AcspiderClassDao;
import com.alnelin.acspider.util.Factory;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AcspiderClassService extends ApiService{
    private static AcspiderClassService mInstance;

    public static AcspiderClassService getInstance() {
        if (mInstance == null) {
            mInstance = new AcspiderClassService();
        }
        return mInstance;
    }

    private final String TAG = AcspiderClassService.class.getSimpleName();
    private AcspiderClassDao mClassDao = Factory.getAcspiderClassDao();

    public List<AcspiderClass> getTeachClass() {
        return mClassDao.loadAll();
    }

    /**
     * Returns null instead of throwing when the current user or its class id cannot be read; the
     * exception is only logged.
     */
    public AcspiderClass getMyClass (){
        AcspiderClass c = null;
        try {
            Long classid = UserService.getInstance().getCurrentUser().getClassId();
            c = load(classid);
        } catch (Exception e) {
            Log.e(TAG, "getMyClass", e);
        }
        return c;
    }

    public AcspiderClass load(Long id) {
        return mClassDao.load(id);
    }

    public void syncTeachClass(final AcspiderInter.Callback callback) {
        Long currentUserId = UserService.getInstance().getLoginUserId();
        Map<String, String> params = new HashMap<>();
        // The user id goes in the path, so params stay empty.
        String url = "http://www.classroom-service.example/api/notice/target/" + currentUserId;
        new ResultHandler<JSONArray>(url, params, callback) {
            @Override
            public void handle(int resultCode, JSONArray dataJson, AcspiderInter.Callback callback) throws JSONException {
                // resultCode is the envelope's state field, not the HTTP status. With no data in
                // the reply, dataJson is null, parsing throws inside handleResultJson and the
                // caller gets 300.
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    Collection<ClassJsonModel> cJsonlist = parseJsonArray(dataJson,new TypeToken<List<ClassJsonModel>>(){});
                    List<AcspiderClass> clist = new ArrayList<>();
                    //类型转换
                    for (ClassJsonModel jsonModel : cJsonlist) {
                        clist.add(ClassJsonModel2AcspiderClass(jsonModel));
                    }
                    // Rows with an existing class id are replaced rather than duplicated; classes
                    // absent from the reply stay stored.
                    mClassDao.insertOrReplaceInTx(clist);
                    callback.Callback(HttpURLConnection.HTTP_OK, null);
                } else {
                    callback.Callback(resultCode, null);
                }
            }
        }.excute();
    }

    protected AcspiderClass ClassJsonModel2AcspiderClass(ClassJsonModel jsonModel) {
        return new AcspiderClass(jsonModel.classId, jsonModel.className);
    }

    /**
     * Gson fills these fields by name from each array element's classId and className keys.
     */
    class ClassJsonModel {
        Long classId;
        String className;
    }
}
