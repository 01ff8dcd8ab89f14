/*
 * Camera preview widget that passes activity, camera id and layout mode straight to CameraPreview
 * and adds nothing.
 */
package com.alnelin.acspider.widget;

import android.app.Activity;

import com.alnelin.widget.CameraPreview;

public class FrCameraPreview extends CameraPreview {

    public FrCameraPreview(Activity activity, int cameraId, LayoutMode mode) {
        super(activity, cameraId, mode);

    }

}
