/*
 * Wraps the Qcloud face-recognition SDK. A single lazily created instance signs the app
 * credentials once. Each request method runs its SDK call on a background AsyncTask and then
 * reports through an AcspiderInter.Callback, with 200 for success and 300 for failure by default.
 * Subclasses of the inner QcloudTask supply the SDK call, and some override onPostExecute to map
 * result fields to other codes. The methods that take image paths delete those files once the call
 * finishes, so paths from saveCacheImage are single-use.
 */
package com.alnelin.acspider.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.qcloud.qcloudfr_android_sdk.QcloudFrSDK;
import com.qcloud.qcloudfr_android_sdk.sign.QcloudFrSign;
import com.alnelin.acspider.Application;
import com.alnelin.acspider.service.AcspiderInter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this class help you use qcloud face recognition
 * not forget complete the APP_ID, SECRET_ID, SECRET_KEY for yours
 * use newPerson() or any other methods like this to do sth with qcloud
 */
public class QcloudHelper {
    /**
     * Signature lifetime in seconds: 30 days = 2,592,000. It is added to the current Unix time to
     * form the expiry passed to appSign.
     */
    protected static int EXPIRED_SECONDS = 30 * 24 * 60 * 60;// 防盗链过期时间
    private final String TAG = QcloudHelper.class.getSimpleName();
    //here are private info
    //do not use it in your application without account
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String SECRET_ID = "YOUR_SECRET_ID";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    /**
     * Created on the first getInstance call. Its mSDK carries the signature computed at that
     * moment.
     */
    private static QcloudHelper mInstance;
    private QcloudFrSDK mSDK;
    private Context mContext;

    /**
     * constructor class  will generate a valid Qcfrsdk object
     * init the APPID SID SKEY
     *
     * @param context any  activity working context
     */
    private QcloudHelper(Context context) {
        mContext = context;
        StringBuffer mySign = new StringBuffer("");
        // appSign writes the signature into mySign. The expiry is now-in-seconds plus
        // EXPIRED_SECONDS, so a current time of 1,000,000 gives 3,592,000.
        QcloudFrSign.appSign(
                APP_ID,
                SECRET_ID,
                SECRET_KEY,
                System.currentTimeMillis() / 1000 + EXPIRED_SECONDS,
                "",
                mySign
        );

        // The SDK keeps this one signature for the life of the instance, so it holds only until
        // the expiry computed above. Nothing here signs again.
        mSDK = new QcloudFrSDK(APP_ID, mySign.toString());
    }

    /**
     * Uses the Application context rather than a caller's context, so the cached instance does not
     * depend on any activity.
     */
    public static QcloudHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QcloudHelper(Application.getInstance());
        }
        return mInstance;
    }

    private QcloudFrSDK getQcloudFrSDK() {
        return mSDK;
    }

    /**
     * to NewPerson in your activity use this method
     *
     * @param personid the ID person used for person id
     * @param faceid   the local path of jpg file which send to the qcloudfr server
     * @param groups   list of groups
     * @param callback the callback rely result or error info from server
     */
    public void newPerson(String personid, String faceid, List<String> groups, final AcspiderInter.Callback<JSONObject> callback) {

        // doInBackground runs off the UI thread. The inherited onPostExecute then reports 200 if
        // errorcode is 0 and 300 otherwise.
        new QcloudTask(callback) {

            @Override
            protected JSONObject doInBackground(Void... voids) {
                QcloudFrSDK sdk = getQcloudFrSDK();
                try {
                    // If the SDK throws, requestResult stays the empty JSONObject from QcloudTask.
                    // onPostExecute's getInt("errorcode") then throws, which ends in a 300
                    // callback.
                    requestResult = sdk.NewPerson(faceid, personid, groups);
                } catch (Exception e) {
                    Log.e(TAG, "newPerson", e);
                } finally {
                    // The image file is deleted whether or not the request succeeded.
                    new File(faceid).delete();
                }
                return requestResult;
            }
        }.execute();
    }




    public void addPersonFace(final String personId, final List<String> facePaths, final AcspiderInter.Callback<JSONObject> callback) {

        new QcloudTask(callback) {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                QcloudFrSDK sdk = getQcloudFrSDK();
                try {
                    requestResult = sdk.AddFace(personId, facePaths);
                    int code = requestResult.getInt("errorcode");
                    // When the person already holds too many faces (-1309), up to 20 stored face
                    // ids are fetched and deleted. The new faces are not retried in this call, and
                    // requestResult still holds the -1309 response, so the callback receives 300.
                    if (CODE.ERROR_FACE_NUM_EXCEED == code) {
                        List<String> faceIds = new ArrayList<>();
                        JSONArray array = sdk.GetFaceIds(personId).getJSONArray("face_ids");
                        // The loop is bounded by both the array length and 20. A person with 7
                        // stored faces loses all 7, while one with 25 loses the first 20.
                        for (int j = 0; j < array.length() && j < 20; j++) {
                            faceIds.add(array.getString(j));
                        }
                        sdk.DelFace(personId, faceIds);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "addPersonFace", e);
                } finally {
                    // Every given path is deleted, including after the exceeded-limit branch and
                    // after exceptions.
                    for (String path : facePaths) {
                        new File(path).delete();
                    }
                }

                return requestResult;

            }
        }.execute();

    }


    public void verifyPersonFace(final String person_id, final String facePath, final AcspiderInter.Callback<JSONObject> callback) {

        new QcloudTask(callback) {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                QcloudFrSDK sdk = getQcloudFrSDK();
                try {
                    requestResult = sdk.FaceVerify(facePath, person_id);
                } catch (Exception e) {
                    Log.e(TAG, "verifyPersonFace", e);

                } finally {
                    new File(facePath).delete();
                }
                return requestResult;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    // A successful request maps to 200 only when ismatch is true. A clean no-match
                    // and a failed request both give 300, so the code alone does not tell them
                    // apart.
                    if (result.getInt("errorcode") == 0 && result.getBoolean("ismatch")) {
                        Log.i(TAG, "verifyPersonFace match");
                        mCallback.Callback(200, result);
                    } else {
                        Log.i(TAG, "verifyPersonFace not match");
                        mCallback.Callback(300, result);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "qcloud FR error", e);
                    Log.e(TAG, result.toString());
                    mCallback.Callback(300, result);
                }
            }
        }.execute();

    }

    public void getPersonInfo(final String person_id, final AcspiderInter.Callback<JSONObject> callback) {
        new QcloudTask(callback) {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                QcloudFrSDK sdk = getQcloudFrSDK();
                try {
                    requestResult = sdk.GetInfo(person_id);
                } catch (Exception e) {
                    Log.e(TAG, "verifyPersonFace", e);
                }
                return requestResult;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    // Errorcode 0 with a non-null person_id gives 200, and -1303 gives the
                    // distinct code 20030. Anything else is thrown into the catch and reported as
                    // 300, as is a response missing errorcode.
                    if (result.getInt("errorcode") == 0 && !result.isNull("person_id")) {
                        mCallback.Callback(200, result);
                    } else if (result.getInt("errorcode") == CODE.ERROR_PERSON_NOT_EXISTED) {
                        mCallback.Callback(20030, result);
                    } else {
                        throw new Exception("can 't find person info");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "qcloud FR error", e);
                    Log.e(TAG, result.toString());
                    mCallback.Callback(300, result);
                }
            }
        }.execute();
    }


    /* 保存图片到缓存目录 */
    public String saveCacheImage(Bitmap bitmap) {
        // 图片名字
        // 24-hour time down to the millisecond, so each save gets a file of its own.
        Calendar now = Calendar.getInstance(Locale.CHINA);
        // The millisecond part is not zero-padded, so 42 ms produces the suffix "_42.jpg" rather
        // than "_042.jpg".
        String localTempImgFileName = DateFormat.format("yyyyMMdd_HHmmss", now) + "_" + now.get(Calendar.MILLISECOND) + ".jpg";
        FileOutputStream fos = null;

        // The file goes into the app's cache directory. The request methods delete it after use.
        File file = mContext.getCacheDir();
        String path = file.getAbsolutePath() + "/" + localTempImgFileName;
        // 保存图片
        try {
            fos = new FileOutputStream(path);

            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Null is returned only when the output file cannot be opened. Every other path
            // reaches the final return of the path.
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return path;
    }


    /**
     * A non-static inner class, so each task can reach the enclosing helper's getQcloudFrSDK and
     * TAG.
     */
    public abstract class QcloudTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Starts as an empty object rather than null, so onPostExecute always has something to
         * read and log. A failed SDK call leaves it empty, which yields 300.
         */
        JSONObject requestResult = new JSONObject();
        protected AcspiderInter.Callback<JSONObject> mCallback;

        public QcloudTask(AcspiderInter.Callback<JSONObject> callback) {
            mCallback = callback;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // Default mapping: errorcode 0 gives 200. A non-zero or missing errorcode gives
                // 300, and the raw result is passed along unchanged.
                if (result.getInt("errorcode") == 0) {
                    mCallback.Callback(200, result);
                } else {
                    throw new Exception();
                }
            } catch (Exception e) {
                Log.e(TAG, "qcloud FR error", e);
                Log.e(TAG, result.toString());
                mCallback.Callback(300, result);
            }
        }
    }


    /**
     * Error codes compared against the response's errorcode in addPersonFace and getPersonInfo.
     */
    public static class CODE {
        public static final int ERROR_PERSON_NOT_EXISTED = -1303;
        public static final int ERROR_FACE_NUM_EXCEED = -1309;

    }


}
