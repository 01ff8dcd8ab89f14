/*
 * Downloads the full school list from the server, replaces the local school table with it and
 * hands the list to the caller; getSchoolLi reads the stored list back.
 */
package com.alnelin.acspider.service;

import android.util.Log;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.alnelin.acspider.dao.School;
import com.alnelin.acspider.dao.SchoolDao;
import com.alnelin.acspider.util.Factory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolService extends ApiService {
    private static SchoolService schoolservice;
    /**
     * Taken from Factory when the class initialises, so Factory must be ready before SchoolService
     * is first used.
     */
    private static SchoolDao schooldao = Factory.getSchoolDao();

    public static SchoolService getInstance() {
        if (schoolservice == null) {
            schoolservice = new SchoolService();
        }
        return schoolservice;
    }

    public void getSchoolData(final AcspiderInter.Callback callback) {
        AcspiderInter.Callback<Object> call = new AcspiderInter.Callback<Object>() {
            @Override
            public void Callback(int resultCode, Object data) {
                if (200 == resultCode) {
                    Log.i("Acspider", "response----" + data.toString());
                    JSONObject datajson = (JSONObject) data;
                    List<School> schoolli = null;
                    try {
                        schoolli = parseJsonArray(datajson.getJSONArray("data"), new TypeToken<List<School>>() {
                        });
                        // Old rows are deleted only after the data array was read and parsed, so a
                        // failure there leaves the stored list intact; a successful reply replaces
                        // the table rather than merging.
                        deleteAll();
                        updateDatabase(schoolli);
                    } catch (JSONException e) {
                        Log.e("Acspider", "addSchool", e);
                        // A malformed body and a non-200 reply both reach the caller as 20030.
                        callback.Callback(20030, null);
                        return;
                    }
                    callback.Callback(200, schoolli);
                } else {
                    callback.Callback(20030, null);
                }
            }
        };
        executApiByJsonObject(Request.Method.GET, "http://www.schedule-api.example/api/common/getAllSchool", null, call);
    }

    public void saveDatabase(List<School> schoolli) {
        for (School school : schoolli) {
            save(school);
        }

    }

    public void deleteAll() {
        schooldao.deleteAll();
    }

    /**
     * Each school is written in its own insert-or-replace transaction, replacing any row with the
     * same key.
     */
    public void save(School school) {
        schooldao.insertOrReplaceInTx(school);
    }

    public void updateDatabase(List<School> schoolli) {
        for (School school : schoolli) {
            save(school);
        }
    }

    public List<School> getSchoolLi() {
        return schooldao.loadAll();
    }

}
