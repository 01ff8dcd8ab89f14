/*
 * Displays a live camera preview on this SurfaceView. The camera is opened in the constructor, the
 * preview starts once the surface exists and stops when the surface is destroyed. changeCamera
 * swaps between the front and back ids and restarts the preview. Only stop releases the camera, so
 * owners must call it to free the camera.
 */
package com.alnelin.widget;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 相机预览，打开指定的相机并把预览显示在自身上
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();

    public enum LayoutMode {
        FitToParent, NoBlank
    }

    protected Activity mActivity;
    protected LayoutMode mLayoutMode;
    private Camera mCamera;
    private int mCameraId;
    private SurfaceHolder mHolder;

    public CameraPreview(Activity activity, int cameraId, LayoutMode mode) {
        super(activity);
        mActivity = activity;
        mLayoutMode = mode;
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Opened before the surface exists; the preview itself only starts in surfaceCreated.
        open(cameraId);
    }

    private void open(int cameraId) {
        mCameraId = cameraId;
        try {
            // On failure mCamera stays null, so startPreview, stop and surfaceDestroyed do nothing
            // and getCamera returns null, while mCameraId still holds the requested id.
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "can't open camera " + cameraId, e);
            mCamera = null;
        }
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            // The display must be attached before startPreview; an IOException here is only
            // logged.
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * 在前后摄像头之间切换
     */
    public void changeCamera() {
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        stop();
        // The facing constants (back 0, front 1) are passed as ids: from id 1 it opens 0, and from
        // any other id it opens 1.
        open(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
                : Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Started directly because surfaceCreated does not fire again while the surface stays
        // alive.
        startPreview();
    }

    public void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Only stops the preview; the camera stays open until stop is called.
            mCamera.stopPreview();
        }
    }
}
