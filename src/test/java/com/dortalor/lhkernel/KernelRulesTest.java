package com.dortalor.lhkernel;

import static com.dortalor.lh.analysis.AnalysisFlowTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import com.dortalor.lhkernel.camera.camera1.Camera1Controller;
import com.dortalor.lhkernel.jni.GlucoseCalibrator;
import com.dortalor.lhkernel.jni.LhTaskRunner;
import com.dortalor.lhkernel.utils.CheckRegionOverlay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The kernel's rules on frames, through its task runner and the native library it loads: where
 * the strip is against the centring window, and the LH value read from five frames; and the old
 * camera's preview size.
 */
@RunWith(RobolectricTestRunner.class)
public class KernelRulesTest {
    private final List<Message> replies = new ArrayList<>();
    private final LhTaskRunner runner = new LhTaskRunner(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = new Message();
            copy.copyFrom(msg);
            replies.add(copy);
        }
    });

    @Test
    public void centringWindowHoldsOnlyAStraightStripInTheMiddle() throws Exception {
        Scalar board = new Scalar(40, 40, 40);
        JSONObject centred = center(picture(board, 0.7, 0));
        assertEquals(1, centred.getInt("Focus"));
        assertFalse(outOfRange(centred));
        assertTrue(outOfRange(center(picture(board, 0.7, 30))));
        Mat tilted = new Mat();
        Imgproc.warpAffine(picture(board, 0.7, 0), tilted,
                Imgproc.getRotationMatrix2D(new Point(640, 360), 10, 1), picture(board, -1, 0).size());
        assertTrue(outOfRange(center(tilted)));
        // No strip: the kernel's "none" code, which counts toward the stuck-strip error.
        assertEquals(-8, center(picture(board, -1, 0)).getDouble("X"), 0);
    }

    @Test
    public void lhValueIsLowHighOrPeakByTheTestLine() throws Exception {
        double[] ratios = {0.2, 0.7, 1.3};
        for (int status = 1; status <= 3; status++) {
            Mat strip = picture(new Scalar(40, 40, 40), ratios[status - 1], 0);
            // Every sixth call reads the five frames before it: the last reading is of this strip.
            for (int i = 0; i < 12; i++) {
                runner.requestLhValue(strip, GlucoseCalibrator.getStatusMap());
                shadowOf(Looper.getMainLooper()).idle();
            }
            JSONObject value = new JSONObject(last(8).getData().getString("LHValue"));
            assertEquals(status, value.getInt("realStatus"));
            assertEquals(ratios[status - 1], value.getDouble("G_RATIO_V"), 0.15);
        }
    }

    private JSONObject center(Mat frame) throws Exception {
        runner.requestLhCenter(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(last(7).getData().getString("PositionWithLH"));
    }

    private static boolean outOfRange(JSONObject center) throws Exception {
        return CheckRegionOverlay.isOutOfRange(center.getDouble("X"), center.getDouble("Y"), center.getDouble("Degree"));
    }

    private Message last(int what) {
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (replies.get(i).what == what) {
                return replies.get(i);
            }
        }
        throw new AssertionError("no reply " + what);
    }

    /** The old camera's preview without the wanted size: the listed size nearest its width, the smallest of those. */
    @Test
    public void previewSizeIsTheNearestWidth() {
        Size[] listed = {new Size(640, 480), new Size(1280, 960), new Size(1920, 1080)};
        assertEquals(new Size(1280, 960), ReflectionHelpers.callStaticMethod(Camera1Controller.class, "pickPreviewSize",
                ClassParameter.from(Size[].class, listed), ClassParameter.from(Size.class, new Size(1280, 720))));
    }
}
