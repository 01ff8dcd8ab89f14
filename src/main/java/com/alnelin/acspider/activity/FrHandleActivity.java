/*
 * Runs a full-screen portrait camera screen that takes one front-camera photo, shrinks it to 600
 * px wide, rotates it upright and saves it as a JPEG in the cache directory, then sends it to the
 * face service when the user confirms. On confirm, the stored login flag or a person-info query
 * decides whether to add a face, verify a face or create a new person. Each case becomes a message
 * on mHandler, with the photo path in msg.obj. In verify mode, a face answer and a location
 * broadcast arrive separately: each sets its own flag and posts to mCheckHandler, and only when
 * both flags are true is the attendance request sent. startCamera and setCaptureResult switch the
 * screen between live preview and the captured result, and mCaptruePath holds the kept photo
 * between capture and confirm.
 */
package com.alnelin.acspider.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnelin.acspider.BaiduLocation;
import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.AcspiderUser;
import com.alnelin.acspider.dao.LoginUser;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.util.Factory;
import com.alnelin.acspider.util.QcloudHelper;
import com.alnelin.acspider.widget.FrCameraPreview;
import com.alnelin.util.DateHelper;
import com.alnelin.widget.CameraPreview;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Uses showToast, showProgressDialog, dismissDialog and showErrorMessge inherited from
 * BaseActivity; the progress dialog opened at the shutter or on confirm is closed on every result
 * path below.
 */
public class FrHandleActivity extends BaseActivity {
    public final String TAG = FrHandleActivity.class.getSimpleName();
    /**
     * These mode values are also sent as msg.what to mHandler, so they must stay distinct from
     * ACTION_NEWPERSON, which shares that switch.
     */
    public static final int MODE_ADDFACE = 0;
    public static final int MODE_VERIFYFACE = 1;

    /**
     * msg.what codes for mCheckHandler; a face or location failure sends HANDLER_FAILD, which ends
     * the attempt at once.
     */
    public static final int HANDLER_SUCCESS = 5;
    public static final int HANDLER_FAILD = 6;

    public static final int ACTION_NEWPERSON = 2;
    public static final int ACTION_FR_GETINFO = 3;

    /**
     * Degrees added to 45 in roundOrientation, so the snapped orientation only moves once the
     * device is 50 degrees away from it.
     */
    public static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * Ends with a slash so a file name can be appended directly.
     */
    private String mCacheDir;

    /**
     * Holds the current user's school name as the only group, passed when a new person is created.
     */
    private List<String> mGroups = new ArrayList<>();

    /**
     * JPEG quality (0 to 100) used when the scaled photo is compressed again.
     */
    private int mPictrueQuality = 70;
    private int mMode = MODE_ADDFACE;
    private String mPersonId;

    private Button mControlSaveBtn;
    private Button mControlRepickBtn;
    private View mCameraHandleContainer;
    private View mCameraControlContainer;
    private RelativeLayout mCameraPreviewContainer;
    private ImageView position;
    private ImageView shutter;

    private FrCameraPreview mCameraPreview;

    /**
     * Snapped to 0, 90, 180 or 270 by roundOrientation; while still unknown, getJpegRotation
     * returns 0.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int mJpegRotation = 0;
    /**
     * True while the captured photo and the save/repick buttons are shown; set by
     * setCaptureResult, cleared by startCamera.
     */
    private boolean mCaptrue = false;
    /**
     * Path of the processed JPEG waiting to be confirmed; cleared by startCamera and deleted from
     * disk in onDestroy.
     */
    private String mCaptruePath;

    private QcloudHelper mQcloudHelper;
    private MyOrientationEventListener mOrientationListener;

    /**
     * Both must be true at the same moment for mCheckHandler to send attendance; each verification
     * starts by clearing them.
     */
    private boolean mFacePassed;
    private boolean mLocationPassed;

    /**
     * Raw "coordinate" extra from the location broadcast, later split on a comma into latitude and
     * longitude.
     */
    private String location;
    private String course;
    private String courseName;
    private String courseTime;
    /**
     * Taken from the "attendance_id" extra, -1 when the intent carries none.
     */
    private int mAttendanceId;

    /**
     * Must run before setContentView, because requestWindowFeature is only accepted before content
     * is added.
     */
    private void initWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        int newUiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window setup comes before setContentView, and views are looked up before initCamera and
        // the listeners use them.
        initWindow();
        setContentView(R.layout.activity_fr);

        position = (ImageView) findViewById(R.id.camera_position);
        shutter = (ImageView) findViewById(R.id.camera_shutter);
        mControlSaveBtn = (Button) findViewById(R.id.camera_handle_save);
        mControlRepickBtn = (Button) findViewById(R.id.camera_handle_repick);
        mCameraPreviewContainer = (RelativeLayout) findViewById(R.id.camera_preview_container);
        mCameraHandleContainer = findViewById(R.id.camera_hanle_container);
        mCameraControlContainer = findViewById(R.id.camera_control_container);

        // The preview is added later, through a posted message, so mCameraPreview can still be
        // null when the first clicks or lifecycle calls arrive.
        initCamera();

        position.setOnClickListener(listener);
        shutter.setOnClickListener(listener);
        mControlSaveBtn.setOnClickListener(listener);
        mControlRepickBtn.setOnClickListener(listener);

        mQcloudHelper = QcloudHelper.getInstance();
        mOrientationListener = new MyOrientationEventListener(this);

        mCacheDir = getCacheDir().getPath() + "/camera/";
        File file = new File(mCacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The user id as a string is the person id in every face service call made here.
        AcspiderUser user = UserService.getInstance().getCurrentUser();
        mPersonId = String.valueOf(user.getId());
        String group = user.getSchoolName();
        mGroups.add(group);

        int mode = getIntent().getIntExtra("mode", MODE_ADDFACE);
        mAttendanceId = getIntent().getIntExtra("attendance_id", -1);
        // changeMode also sets the confirm button label, so it runs after the button is looked up.
        changeMode(mode);

        // Registered once per creation and unregistered in onDetachedFromWindow.
        registerBroadCastReceiver();
    }

    /**
     * Opens and releases the default camera as a test; only if that works is message 0 posted, and
     * the front-facing preview is built on a later turn of the main looper.
     */
    private void initCamera() {
        final Handler testCameraHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Index 0 puts the preview under the container's other children, so the
                        // controls stay drawn on top of it.
                        mCameraPreview = new FrCameraPreview(FrHandleActivity.this, Camera.CameraInfo.CAMERA_FACING_FRONT, CameraPreview.LayoutMode.FitToParent);
                        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mCameraPreviewContainer.addView(mCameraPreview, 0, previewLayoutParams);
                        break;
                }
                return true;
            }
        });

        Camera testCamera = null;
        try {
            // Camera.open() may return null, in which case release throws and the flow ends in the
            // same toast as an open failure.
            testCamera = Camera.open();
            testCamera.release();
            testCameraHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            if (testCamera != null) {
                testCamera.release();
            }
            showToast(R.string.cream_open_faild, Toast.LENGTH_SHORT);
            Log.e(TAG, " can open ceamra", e);
        }
    }

    /**
     * Any mode other than 0 or 1 keeps the current label, and mHandler's default branch then only
     * closes the dialog on confirm.
     */
    private void changeMode(int mode) {
        mMode = mode;
        if (mMode == MODE_ADDFACE) {
            mControlSaveBtn.setText(R.string.save);
        } else if(mMode == MODE_VERIFYFACE) {
            mControlSaveBtn.setText(R.string.fr_validation);
        }
    }

    /**
     * Posted Runnables run directly and skip mHandler's handleMessage switch, so they never clash
     * with its mode codes.
     */
    private void setCaptureResult() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCaptrue = true;
                mCameraHandleContainer.setVisibility(View.VISIBLE);
                mCameraControlContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * For a front camera mounted at 270 with the device at 90: (270 - 90 + 360) % 360 = 180; for a
     * back camera at 90 with the device at 90: (90 + 90) % 360 = 180.
     */
    public static int getJpegRotation(int cameraId, int orientation) {
        int rotation = 0;
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (info.orientation - orientation + 360) % 360;
            } else {  // back-facing camera
                rotation = (info.orientation + orientation) % 360;
            }
        }
        return rotation;
    }

    /**
     * Asks the application's location helper for a new fix; this activity only learns a result
     * through the Acspider_Location broadcast receiver.
     */
    private void baiduloaction(){
        BaiduLocation baiduLocation = BaiduLocation.getBaiduApplication();
        baiduLocation.requestLocationInfo();
    }

    /**
     * Enabled in onResume and disabled in onPause; unknown readings are dropped so the last
     * snapped value is kept.
     */
    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) return;
            mOrientation = roundOrientation(orientation, mOrientation);
        }
    }

    /**
     * With a history of 0, a reading of 40 stays 0 (distance 40 < 50), while 55 becomes (55 + 45)
     * / 90 * 90 = 90. A reading of 310 has distance min(310, 50) = 50 and becomes 355 / 90 * 90 =
     * 270. With an unknown history, 359 snaps at once to 360 % 360 = 0.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {

        boolean changeOrientation = false;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min( dist, 360 - dist );
            changeOrientation = ( dist >= 45 + ORIENTATION_HYSTERESIS );
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90)%360;
        }
        return orientationHistory;
    }

    /**
     * Main-thread dispatcher for the confirm step: msg.what is the mode or ACTION_NEWPERSON, and
     * msg.obj is the captured file path.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String facepath = (String) msg.obj;
            switch (msg.what) {
                case MODE_ADDFACE:
                    List<String> facePaths = new ArrayList<>();
                    facePaths.add(facepath);
                    // On success the screen closes with a message; on any other code the error is
                    // shown and the preview restarts for a new photo.
                    mQcloudHelper.addPersonFace(mPersonId, facePaths, new AcspiderInter.Callback<JSONObject>() {
                        @Override
                        public void Callback(int code, JSONObject response) {
                            dismissDialog();
                            switch (code) {
                                case 200:
                                    finish();
                                    showErrorMessge(code, getString(R.string.map_error_face_save_success));
                                    break;
                                default:
                                    showErrorMessge(code, getString(R.string.error_fr_add_faild));
                                    startCamera();
                                    break;
                            }
                        }
                    });
                    break;
                case MODE_VERIFYFACE:
                    // Clears both flags and then starts the location request and the face check
                    // side by side; whichever answers second decides in mCheckHandler.
                    mFacePassed = mLocationPassed = false;
                    baiduloaction();
                    mQcloudHelper.verifyPersonFace(mPersonId, facepath, new AcspiderInter.Callback<JSONObject>() {
                        @Override
                        public void Callback(int code, JSONObject response) {
                            switch (code) {
                                case 200:
                                    mFacePassed = true;
                                    mCheckHandler.obtainMessage(HANDLER_SUCCESS, null).sendToTarget();
                                    break;
                                default:
                                    mFacePassed = false;
                                    mCheckHandler.obtainMessage(HANDLER_FAILD, null).sendToTarget();
                                    break;
                            }
                        }
                    });
                    break;
                case ACTION_NEWPERSON:
                    // Registers the person together with this face and the group list; a failure
                    // restarts the preview without showing a message.
                    mQcloudHelper.newPerson(mPersonId, facepath, mGroups, new AcspiderInter.Callback<JSONObject>() {
                        @Override
                        public void Callback(int code, JSONObject response) {
                            dismissDialog();
                            switch (code){
                                case 200:
                                    FrHandleActivity.this.finish();
                                    break;
                                default:
                                    startCamera();
                                    break;
                            }
                        }
                    });
                    break;
                // Unknown codes, such as an unexpected mMode, only close the dialog.
                default:
                    dismissDialog();
                    break;
            }
            return true;
        }
    });
    /**
     * The first success of the pair finds one flag still false and does nothing; the second finds
     * both true and continues. The flags are reset before the network call, so a later extra
     * success message cannot send attendance twice.
     */
    Handler mCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case HANDLER_SUCCESS:
                    if (mLocationPassed&&mFacePassed) {
                        mFacePassed = mLocationPassed = false;
                        Log.i("Acspider", "定位、人脸认证-------成功------");
                        dismissDialog();
                        // Attendance is only sent when the login user table has at least one row;
                        // otherwise the dialog closes and the screen stays on the result.
                        if (Factory.getLoginUserDao().loadAll().size() > 0) {
                            // A value of "31.2,121.5" gives latitude 31.2 and longitude 121.5.
                            String[] locat = location.split(",");
                            Double latitude = Double.valueOf(locat[0]);
                            Double longitude = Double.valueOf(locat[1]);
                            Factory.getAcspiderService().passAttendance(latitude, longitude, mAttendanceId, new AcspiderInter.Callback<Object>() {
                                @Override
                                public void Callback(int code, Object result) {
                                    dismissDialog();
                                    if (code == 200) {
                                        FrHandleActivity.this.finish();
                                        showErrorMessge(code, getString(R.string.attendance_success));
                                    } else if (code == 305) {
                                        showErrorMessge(code, getString(R.string.sign_in_to_frequent_tercher));
                                    } else {
                                        showErrorMessge(code, getString(R.string.pass_attendance_faild));
                                        startCamera();
                                    }
                                }
                            });
                        }
                    }
                    break;
                // Any failure from either side closes the dialog, shows a failure with code 300
                // and returns to live preview.
                default:
                    dismissDialog();
                    showErrorMessge(300, getString(R.string.pass_attendance_faild));
                    startCamera();
                    break;

            }
            return true;
        }
    });

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.camera_shutter:
                    // Stays null if the camera test failed or the preview message has not been
                    // handled yet.
                    if (mCameraPreview == null) {
                        break;
                    }
                    Camera camera = mCameraPreview.getCamera();
                    int cameraId = mCameraPreview.getCameraId();
                    if (camera != null) {
                        // Format and rotation are set just before takePicture, so the JPEG
                        // reflects how the phone is held at that moment; the driver may write the
                        // rotation only as an EXIF tag, which onPictureTaken then applies.
                        Camera.Parameters cameraParameter = camera.getParameters();
                        cameraParameter.setPictureFormat(ImageFormat.JPEG);
                        mJpegRotation = getJpegRotation(cameraId, mOrientation);
                        cameraParameter.setRotation(mJpegRotation);
                        camera.setParameters(cameraParameter);
                        // The shutter callback opens the progress dialog; no raw callback is used,
                        // and the JPEG bytes go to mPictureCallback.
                        camera.takePicture(mShutterCallback, null, mPictureCallback);
                    }
                    break;
                case R.id.camera_position:
                    if (mCameraPreview != null)
                        mCameraPreview.changeCamera();
                    break;
                case R.id.camera_handle_save:
                    // If the login user is already marked as created, the mode is dispatched at
                    // once. Otherwise the person is looked up: 200 stores the flag and then
                    // dispatches, 20030 creates the person whatever the mode, and any other code
                    // restarts the preview.
                    showProgressDialog(getString(R.string.face_recognition_processing));

                    //注册
                    if (checkFrCreatedPerson()) {
                        mHandler.obtainMessage(mMode, mCaptruePath).sendToTarget();
                    } else {
                        mQcloudHelper.getPersonInfo(mPersonId, new AcspiderInter.Callback<JSONObject>() {
                            @Override
                            public void Callback(int code, JSONObject response) {
                                switch (code) {
                                    case 200:
                                        LoginUser loginUser = UserService.getInstance().getLoginUser();
                                        loginUser.setFrCreated(true);
                                        UserService.getInstance().saveLoginUser(loginUser);
                                        mHandler.obtainMessage(mMode, mCaptruePath).sendToTarget();
                                        break;
                                    case 20030:
                                        mHandler.obtainMessage(ACTION_NEWPERSON, mCaptruePath).sendToTarget();
                                        break;
                                    default:
                                        dismissDialog();
                                        showErrorMessge(300, getString(R.string.error_fr_data_faild));
                                        startCamera();
                                        break;
                                }
                            }
                        });
                    }
                    break;
                case R.id.camera_handle_repick:
                    // Only returns to preview when a camera is actually open.
                    if (mCameraPreview != null && mCameraPreview.getCamera() != null)
                        startCamera();
                    break;

            }
        }
    };

    /**
     * Resets the capture state, shows the shutter controls again and restarts the preview; posting
     * to mHandler keeps these view changes on the main looper whichever thread calls it.
     */
    private void startCamera() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCaptrue = false;
                mCaptruePath = null;
                mCameraHandleContainer.setVisibility(View.GONE);
                mCameraControlContainer.setVisibility(View.VISIBLE);
                if (mCameraPreview != null && mCameraPreview.getCamera() != null) {
                    mCameraPreview.getCamera().startPreview();
                }
            }
        });
    }

    /**
     * Returns false when there is no login user, which forces the person lookup on confirm.
     */
    private boolean checkFrCreatedPerson() {
        LoginUser loginUser = UserService.getInstance().getLoginUser();
        if (loginUser != null) {
            return loginUser.getFrCreated();
        } else {
            return false;
        }
    }

    /**
     * The dialog opened here is closed in onPostExecute once the photo has been processed.
     */
    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            showProgressDialog(getString(R.string.face_recognition_processing));
        }
    };

    /**
     * Off the main thread: stops the preview, writes the raw JPEG, decodes it, scales it to 600 px
     * wide, applies the EXIF orientation and overwrites the same file at mPictrueQuality. For
     * example, a 1920x1080 photo gets a scale of 600 / 1920 = 0.3125 and comes out about 600x338.
     */
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            AsyncTask task = new AsyncTask<Object, Object, String>() {
                @Override
                protected String doInBackground(Object... params) {
                    camera.stopPreview();
                    // Names are made of timestamps to the second, so two photos taken in the same
                    // second share a path.
                    String filename = "camera_" + DateHelper.formatDate("yyyyMMddhhmmss", new Date()) + ".jpg";
                    String filepath = mCacheDir + filename;
                    BufferedOutputStream bos = null;

                    try {
                        // The unmodified bytes are written first because ExifInterface here reads
                        // the orientation tag from a file path.
                        bos = new BufferedOutputStream(new FileOutputStream(new File(filepath)));
                        bos.write(data);
                        bos.flush();
                        bos.close();

                        Bitmap captrueCache = BitmapFactory.decodeByteArray(data, 0, data.length);
                        float width = 600f;
                        float scale = width / captrueCache.getWidth();
                        float height = scale * captrueCache.getHeight();
                        Matrix matrix = new Matrix();

                        matrix.postScale(scale, scale);

                        ExifInterface exifInterface = new ExifInterface(filepath);
                        int orientation = 0;

                        // A missing or non-numeric tag leaves 0, which is handled the same as
                        // ORIENTATION_NORMAL.
                        try {
                            orientation = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
                        } catch (Exception e) {
                        }
                        // The matrix already holds the scale, and each post call applies after it;
                        // transpose, for example, is a 90-degree turn followed by a horizontal
                        // mirror.
                        switch (orientation) {
                            case 0:
                            case ExifInterface.ORIENTATION_NORMAL:
                                break;
                            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                matrix.postScale(-1, 1);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                matrix.postScale(1, -1);
                                break;
                            case ExifInterface.ORIENTATION_TRANSPOSE:
                                matrix.postRotate(90);
                                matrix.postScale(-1, 1);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_TRANSVERSE:
                                matrix.postRotate(270);
                                matrix.postScale(-1, 1);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270);
                                break;
                        }

                        // filter=true smooths the downscale.
                        Bitmap bitmap = Bitmap.createBitmap(captrueCache, 0, 0, captrueCache.getWidth(), captrueCache.getHeight(), matrix, true);
                        // createBitmap hands back the source itself when the matrix changes nothing
                        if (bitmap != captrueCache) {
                            captrueCache.recycle();
                        }
                        // The original file is replaced; Bitmap.compress writes no EXIF
                        // orientation, which matches the pixels that have already been turned
                        // upright.
                        new File(filepath).delete();

                        bos = new BufferedOutputStream(new FileOutputStream(new File(filepath)));
                        bitmap.compress(Bitmap.CompressFormat.JPEG, mPictrueQuality, bos);

                        bos.flush();
                        bos.close();

                        return filepath;
                    } catch (Exception e) {
                        Log.e(TAG, "onPictureTaken", e);
                        try {
                            if (bos != null) {
                                bos.close();
                            }
                        } catch (IOException closeError) {
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    dismissDialog();
                    if (s == null) {
                        // no picture was kept: back to the camera for another shot
                        startCamera();
                        return;
                    }
                    setCaptureResult();
                    mCaptruePath = s;
                }
            };
            task.execute();
        }
    };

    @Override
    protected void onResume() {
        mOrientationListener.enable();
        startCamera();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mOrientationListener.disable();
        super.onPause();

        if (mCameraPreview != null && mCameraPreview.getCamera() != null) {
            mCameraPreview.getCamera().stopPreview();
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        if (mCameraPreview != null) {
            mCameraPreview.stop();
        }

        try {
            if (mCaptruePath != null && new File(mCaptruePath).exists()) {
                new File(mCaptruePath).delete();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Tracks every registered location receiver so that all of them can be unregistered together.
     */
    private Set<BroadcastReceiver> mLocationReceivers = new HashSet<>();

    @Override
    public void onDetachedFromWindow(){
        for (BroadcastReceiver r : mLocationReceivers) {
            unregisterLocationReceiver(r);
        }
        super.onDetachedFromWindow();
    }

    /**
     * From API 33 the receiver is registered as not exported, so only broadcasts from this app
     * reach it; older versions use the plain form.
     */
    private void registerLocationReceiver(BroadcastReceiver receiver) {
        mLocationReceivers.add(receiver);
        IntentFilter filter = new IntentFilter("Acspider_Location");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    private void unregisterLocationReceiver(BroadcastReceiver receiver){
        mLocationReceivers.remove(receiver);
        unregisterReceiver(receiver);
    }
    /**
     * Any coordinate other than the localized failure string counts as a fix and sets
     * mLocationPassed; the failure string sends HANDLER_FAILD. Broadcasts outside verify mode also
     * set the flag, but each verification clears it first.
     */
    private void registerBroadCastReceiver(){
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                location = intent.getStringExtra("coordinate");
                Log.i("Acspider", "location broadcastReceiver revceive ---------------" + location);
                if (!getString(R.string.baidu_location_faile).equals(location)) {
                    mLocationPassed = true;
                    mCheckHandler.obtainMessage(HANDLER_SUCCESS, null).sendToTarget();
                } else {
                    mLocationPassed = false;
                    mCheckHandler.obtainMessage(HANDLER_FAILD, null).sendToTarget();
                }
            }
        };
        registerLocationReceiver(broadcastReceiver);
    }
}
