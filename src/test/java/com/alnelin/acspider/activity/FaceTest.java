/*
 * Tests face registration and face-based attendance check-in on FrHandleActivity. In each test a
 * teacher launches an attendance for today's first course at point (30, 120), then a student
 * registers a face in mode 0 and checks in with it in mode 1. Pictures are generated JPEGs fed
 * straight into the activity's picture callback once the camera preview is up. Location and the
 * timing of the asynchronous face check are set per attempt, and each refusal must leave the
 * screen ready for another shot.
 */
package com.alnelin.acspider.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.alnelin.acspider.AppTestBase;
import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.acspider.service.AcspiderService;
import com.alnelin.acspider.service.CourseService;
import com.alnelin.acspider.service.UserService;
import com.alnelin.util.DateHelper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class FaceTest extends AppTestBase {

    @Before
    public void cameras() {
        // Before each test, registers cameras 0 and 1 with facing equal to the id, which covers
        // back and front facing, and orientation 270, so the activity can open one.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** A real JPEG picture of a face-sized patch in the given colour. */
    private static byte[] picture(Color color, int width, int height) throws Exception {
        // The oval covers x 200 to 440 and y 100 to 380, which fits both the 640 and 600 pixel
        // wide images, on a black background. Two pictures that differ only in oval colour act as
        // two different faces.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(200, 100, 240, 280);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private FrHandleActivity capture(Intent intent, byte[] jpeg) {
        FrHandleActivity fr = Robolectric.buildActivity(FrHandleActivity.class, intent).setup().get();
        android.view.ViewGroup previews = (android.view.ViewGroup) fr.findViewById(R.id.camera_preview_container);
        // A child in the preview container means the camera preview was attached; only then is
        // there a camera to pass to the callback.
        waitFor(() -> previews.getChildCount() > 0);
        return shoot(fr, jpeg);
    }

    private FrHandleActivity shoot(FrHandleActivity fr, byte[] jpeg) {
        android.view.ViewGroup previews = (android.view.ViewGroup) fr.findViewById(R.id.camera_preview_container);
        // Calls the activity's picture callback directly with the preview's camera instead of
        // taking a real picture. Then it waits for the handling controls to be shown.
        fr.mPictureCallback.onPictureTaken(jpeg, ((com.alnelin.widget.CameraPreview) previews.getChildAt(0)).getCamera());
        waitFor(() -> fr.findViewById(R.id.camera_hanle_container).getVisibility() == View.VISIBLE);
        return fr;
    }

    /** Taps save and waits for the refusal, the camera back for another try. */
    private void saveRefused(FrHandleActivity fr) {
        // Clears earlier toasts so an old refusal cannot satisfy the wait below.
        ShadowToast.reset();
        click(fr.findViewById(R.id.camera_handle_save));
        // A refusal must both show the failure toast and bring back the camera controls for a new
        // shot.
        waitFor(() -> "签到失败".equals(ShadowToast.getTextOfLatestToast())
                && fr.findViewById(R.id.camera_control_container).getVisibility() == View.VISIBLE);
        // Waits after each refusal so a late reply from this try cannot land in the next one.
        settle();
    }

    /** Lets a late answer of the try arrive. */
    private static void settle() {
        // Waits about 500 ms of wall time; the condition depends only on the clock.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void faceRegisteredFromMineThenVerifiedForAttendance() throws Exception {
        signUpTeacher();
        // Takes today's first course row, so the teacher's sign-up must have stored at least one
        // course for today.
        CourseTable row = CourseService.getInstance().queryCourseTable(DateHelper.formatDate("yyyy-MM-dd", new Date())).get(0);
        Object[] launched = call(cb -> AcspiderService.getAcspiderServic().addAttendance(30.0, 120.0, row.getId(),
                (code, id) -> cb.Callback(code, id)));
        // The callback's second value, the new attendance id, is at index 1.
        int attendanceId = (Integer) launched[1];
        UserService.getInstance().logout();
        long student = signUpStudent();
        byte[] face = picture(Color.PINK, 640, 480);

        FrHandleActivity register = capture(new Intent(app, FrHandleActivity.class).putExtra("mode", 0), face);
        assertEquals("保存", ((android.widget.Button) register.findViewById(R.id.camera_handle_save)).getText().toString());
        click(register.findViewById(R.id.camera_handle_save));
        waitFor(register::isFinishing);

        // About 0.0001 degrees from the attendance point, so close enough for the location check.
        setLocation(30.0001, 120.0001);
        Intent verify = new Intent(app, FrHandleActivity.class).putExtra("mode", 1).putExtra("attendance_id", attendanceId);
        FrHandleActivity checkIn = capture(verify, face);
        click(checkIn.findViewById(R.id.camera_handle_save));
        waitFor(checkIn::isFinishing);
        assertTrue(server.hasSigned(attendanceId, student));
        // The check-in needs the earlier face registration, which also marks the login user as
        // having a face record.
        assertTrue(UserService.getInstance().getLoginUser().getFrCreated());
    }

    @Test
    public void farAwayOrAnotherFaceIsRefusedAndEachRetryStartsAfresh() throws Exception {
        signUpTeacher();
        CourseTable row = CourseService.getInstance().queryCourseTable(DateHelper.formatDate("yyyy-MM-dd", new Date())).get(0);
        int attendanceId = (Integer) call(cb -> AcspiderService.getAcspiderServic().addAttendance(30.0, 120.0, row.getId(),
                (code, id) -> cb.Callback(code, id)))[1];
        UserService.getInstance().logout();
        long student = signUpStudent();
        // 600 px wide: the picture keeps its size, so the scaling step hands back the same bitmap
        byte[] face = picture(Color.PINK, 600, 480);
        FrHandleActivity register = capture(new Intent(app, FrHandleActivity.class).putExtra("mode", 0), face);
        click(register.findViewById(R.id.camera_handle_save));
        waitFor(register::isFinishing);

        // no location fix with the right face, then near with a stranger's face, then far away
        Intent verify = new Intent(app, FrHandleActivity.class).putExtra("mode", 1).putExtra("attendance_id", attendanceId);
        FrHandleActivity checkIn = capture(verify, face);
        saveRefused(checkIn);
        setLocation(30.0001, 120.0001);
        // the face check answers after the location fix
        ShadowPausedAsyncTask.overrideExecutor(CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
        saveRefused(shoot(checkIn, picture(Color.GREEN, 600, 480)));
        // One degree of latitude, roughly 111 km, from the attendance point, so the right face is
        // refused on distance.
        setLocation(31.0, 120.0);
        saveRefused(shoot(checkIn, face));
        // After three refusals the screen is still open and the server has no signature for this
        // student.
        assertTrue(!checkIn.isFinishing() && !server.hasSigned(attendanceId, student));

        setLocation(30.0001, 120.0001);
        // and here before it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shoot(checkIn, face);
        click(checkIn.findViewById(R.id.camera_handle_save));
        waitFor(checkIn::isFinishing);
        settle();
        assertTrue(server.hasSigned(attendanceId, student));
        // The settle wait above lets any late reply arrive, and the success toast is still the
        // last one shown.
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
    }
}
