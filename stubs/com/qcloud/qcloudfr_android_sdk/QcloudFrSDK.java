/*
 * Stand-in for the Tencent cloud face recognition SDK (not served by any registry here). Persons,
 * their groups and faces are kept in memory and each call answers the service's JSON (errorcode 0 on
 * success, -1303 person does not exist, -1302 person exists, -1309 too many faces).
 * Matching faces is beyond any package here, so this plain rule stands in for it: two face pictures
 * are the same face when their files hold the same bytes (same SHA-1).
 */
package com.qcloud.qcloudfr_android_sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QcloudFrSDK {
    public static final int MAX_FACES = 20;
    private static final int ERROR_PERSON_EXISTED = -1302;
    private static final int ERROR_PERSON_NOT_EXISTED = -1303;
    private static final int ERROR_FACE_NUM_EXCEED = -1309;

    private static class Person {
        List<String> groups = new ArrayList<String>();
        Map<String, String> faces = new LinkedHashMap<String, String>();
    }

    private final String mAppId;
    private final String mSign;
    private final Map<String, Person> mPersons = new LinkedHashMap<String, Person>();

    /**
     * The app id and signature are stored but never sent or checked. The Tencent SDK sends them
     * with each HTTP request to the cloud service.
     */
    public QcloudFrSDK(String appId, String sign) {
        mAppId = appId;
        mSign = sign;
    }

    private static String fingerprint(String imagePath) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            InputStream in = new FileInputStream(new File(imagePath));
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject result(int errorcode) throws JSONException {
        return new JSONObject().put("errorcode", errorcode).put("errormsg", errorcode == 0 ? "OK" : "ERROR");
    }

    private String addFace(Person person, String imagePath) throws IOException {
        String faceId = UUID.randomUUID().toString();
        person.faces.put(faceId, fingerprint(imagePath));
        return faceId;
    }

    public synchronized JSONObject NewPerson(String imagePath, String personId, List<String> groupIds)
            throws IOException, JSONException {
        if (mPersons.containsKey(personId)) {
            return result(ERROR_PERSON_EXISTED);
        }
        Person person = new Person();
        person.groups.addAll(groupIds);
        String faceId = addFace(person, imagePath);
        mPersons.put(personId, person);
        return result(0).put("person_id", personId).put("face_id", faceId)
                .put("group_ids", new JSONArray(groupIds));
    }

    public synchronized JSONObject AddFace(String personId, List<String> imagePaths) throws IOException, JSONException {
        Person person = mPersons.get(personId);
        if (person == null) {
            return result(ERROR_PERSON_NOT_EXISTED);
        }
        if (person.faces.size() + imagePaths.size() > MAX_FACES) {
            return result(ERROR_FACE_NUM_EXCEED);
        }
        JSONArray faceIds = new JSONArray();
        for (String path : imagePaths) {
            faceIds.put(addFace(person, path));
        }
        return result(0).put("added", faceIds.length()).put("face_ids", faceIds);
    }

    public synchronized JSONObject GetFaceIds(String personId) throws JSONException {
        Person person = mPersons.get(personId);
        if (person == null) {
            return result(ERROR_PERSON_NOT_EXISTED);
        }
        return result(0).put("face_ids", new JSONArray(person.faces.keySet()));
    }

    public synchronized JSONObject DelFace(String personId, List<String> faceIds) throws JSONException {
        Person person = mPersons.get(personId);
        if (person == null) {
            return result(ERROR_PERSON_NOT_EXISTED);
        }
        int deleted = 0;
        for (String faceId : faceIds) {
            if (person.faces.remove(faceId) != null) {
                deleted++;
            }
        }
        return result(0).put("deleted", deleted);
    }

    public synchronized JSONObject FaceVerify(String imagePath, String personId) throws IOException, JSONException {
        Person person = mPersons.get(personId);
        if (person == null) {
            return result(ERROR_PERSON_NOT_EXISTED);
        }
        boolean match = person.faces.containsValue(fingerprint(imagePath));
        // The confidence here is only 100 or 0, whereas the service returns a graded similarity
        // score.
        return result(0).put("ismatch", match).put("confidence", match ? 100 : 0);
    }

    public synchronized JSONObject GetInfo(String personId) throws JSONException {
        Person person = mPersons.get(personId);
        if (person == null) {
            return result(ERROR_PERSON_NOT_EXISTED);
        }
        return result(0).put("person_id", personId).put("group_ids", new JSONArray(person.groups))
                .put("face_ids", new JSONArray(person.faces.keySet()));
    }
}
