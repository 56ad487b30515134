/*
 * Runs the measurement screen. onCreate copies the saved board position into KernelSettings
 * calibration, creates the shared camera controller and starts native library loading on another
 * thread. It then overlays the progress layout with an LhProgressStage processor, starts a
 * KernelManager session in measure mode, passes recent report status to GlucoseCalibrator and
 * prepares the camera. Cancel and back share one teardown guarded by cancelled. onDestroy repeats
 * it behind null checks and also removes the light board.
 */
package com.dortalor.lh.analysis;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.lh.R;
import com.dortalor.lhkernel.KernelManager;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.camera1.Camera1Controller;
import com.dortalor.lhkernel.camera2.Camera2Preview;
import com.dortalor.lhkernel.jni.GlucoseCalibrator;
import com.dortalor.lhkernel.jni.LHJni;
import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessActivity extends Activity {

    private static final String logTag = "ProcessActivity";

    KernelManager session;
    /**
     * Set by the first cancel or back press, so those paths stop the session and close the
     * controller only once.
     */
    private boolean cancelled = false;

    /*************************************************************************************************************
     * Events
     *************************************************************************************************************
     */


    public void processCancelClick(View view) {
        // Stops the session before closing the overlay and clearing the shared controller, then
        // finishes.
        if (!cancelled) {
            cancelled = true;
            if (session != null) {
                session.stop();
                session = null;
            }
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.closeOverlay();
                KernelSettings.cameraController = null;
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!cancelled) {
            cancelled = true;
            if (session != null) {
                session.stop();
                session = null;
            }
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.closeOverlay();
                KernelSettings.cameraController = null;
            }
            finish();
        }
    }

    /*************************************************************************************************************
     * Core
     *************************************************************************************************************
     */

    private void restoreCoordinates() {
        // Values are copied as strings. With empty or malformed prefs, the JSONException is
        // printed and calibration stays as it was.
        try {
            JSONObject deviceSupport = new JSONObject(AppPrefs.getDeviceSupportBoardJson(ProcessActivity.this, ""));
            KernelSettings.setCalibrationString("X", deviceSupport.getString("x"));
            KernelSettings.setCalibrationString("Y", deviceSupport.getString("y"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void uploadReport() {
        HashMap<String, String> reportMap = new HashMap<>();
        try {
            // Fills the status map from the newest stored report created before now.
            JSONArray report = JsonStorage.loadRecords("report");
            // With exactly one record the map stays empty. With none, the loop does not run and
            // all fields become "0".
            if (report.length() != 1) {
                long nowDate = System.currentTimeMillis();
                long lastCreateTime = 0;
                JSONObject item = null;
                // Scans from the last record down to index 1, stopping at the first whose
                // createTime is before now; index 0 is not examined.
                for (int i = report.length() - 1; i > 0; i--) {
                    JSONObject jsonItem = new JSONObject(report.get(i).toString());
                    if (jsonItem.getLong("createTime") < nowDate) {
                        lastCreateTime = jsonItem.getLong("createTime");
                        item = new JSONObject(report.get(i).toString());
                        break;
                    }
                }

                String realStatus = "0";
                // Six days is 518,400,000 ms, which fits in an int. A report two days old
                // (172,800,000 ms) has its fields copied. If no record matched, lastCreateTime
                // stays 0, the difference equals now, and every field is "0".
                if ((nowDate - lastCreateTime) < (24 * 60 * 60 * 1000 * 6)) { // within 6 days
                    reportMap.put("testCount", item.getString("testCount"));
                    reportMap.put("realStatus", item.getString("result"));
                    reportMap.put("modifyStatus", item.getString("modifyStatus"));
                    reportMap.put("firstHighCheck", item.getString("firstHighCheck"));
                    reportMap.put("firstHighTime", item.getString("firstHighTime"));
                    reportMap.put("firstPeakCheck", item.getString("firstPeakCheck"));
                    reportMap.put("firstPeakTime", item.getString("firstPeakTime"));
                } else {
                    reportMap.put("testCount", realStatus);
                    reportMap.put("realStatus", realStatus);
                    reportMap.put("modifyStatus", realStatus);
                    reportMap.put("firstHighCheck", realStatus);
                    reportMap.put("firstHighTime", realStatus);
                    reportMap.put("firstPeakCheck", realStatus);
                    reportMap.put("firstPeakTime", realStatus);
                }
            }
        } catch (Exception e) {
            // A missing field or bad JSON is printed, and any entries already put are still passed
            // on.
            e.printStackTrace();
        }

        // Reached on every path, so GlucoseCalibrator always gets a map, which may be empty.
        GlucoseCalibrator.setStatusMap(reportMap);
    }

    /*************************************************************************************************************
     * Lifecycle
     *************************************************************************************************************
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs before the controller and session exist, so calibration is set when they start.
        restoreCoordinates();

        // Camera API level 1 selects Camera1Controller and any other value selects Camera2Preview;
        // both get the "pixo_activity_camera" layout, looked up by name.
        KernelSettings.cameraController = ((KernelSettings.cameraApiLevel == 1) ? new Camera1Controller(this, getResources().getIdentifier("pixo_activity_camera", "layout", getPackageName()), true) : new Camera2Preview(this, getResources().getIdentifier("pixo_activity_camera", "layout", getPackageName()), true));


        final Thread libraryLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                LHJni.loadLibraries();
            }
        }, "task-parse-xml");
        libraryLoader.start();


        KernelSettings.cameraController.reset();
        View fingerProgress = KernelSettings.cameraController.inflateLayout(R.layout.activity_process);

        KernelSettings.cameraController.overlayLayout.addView(fingerProgress);
        KernelSettings.cameraController.overlayLayout.invalidate();
        // The progress stage is installed before the session is built on the same controller.
        KernelSettings.cameraController.frameProcessor = new LhProgressStage(KernelSettings.cameraController, fingerProgress);

        session = new KernelManager(ProcessActivity.this, KernelSettings.cameraController);
        // The session starts in the measure-app mode before the status map is set and before the
        // camera is prepared.
        session.start(KernelConstants.ApplicationMode.ApplicationMode_Measure_app);

        uploadReport();
        KernelSettings.cameraController.prepare();
    }

    @Override
    protected void onDestroy() {
        // Has no cancelled check; the null checks make it do nothing after a cancel or back press.
        // Unlike those paths, it removes the light board before closing the overlay.
        super.onDestroy();

        if (session != null) {
            session.stop();
            session = null;
        }
        if (KernelSettings.cameraController != null) {
            KernelSettings.cameraController.removeLightBoard();
            KernelSettings.cameraController.closeOverlay();
            KernelSettings.cameraController = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On every pause, the activity manager is asked to move this task back to the front, with
        // no flags.
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        am.moveTaskToFront(this.getTaskId(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(logTag, "~~resume~~");
    }

    @Override
    protected void onStop() {

        // While a session is live and the stage is neither "LH_Stage_Finish" nor "Ready", the
        // frame processor gets onPage with the current stage and a count of 0.
        if (!KernelHelper.ErrorState.state.equals("LH_Stage_Finish") && !KernelHelper.ErrorState.state.equals("Ready") && session != null) {
            final Bundle param = new Bundle();
            param.putInt("count", 0);
            KernelSettings.cameraController.frameProcessor.onPage(KernelHelper.ErrorState.state, param);
        }

        super.onStop();
        Log.v(logTag, "~~stop~~");


    }
}
