/*
 * Shows the app, kernel and algorithm versions, plus four buttons whose clicks become integer
 * codes for the hosting activity. onAttach takes the activity as a ValueCallback and onCreateView
 * inflates the layout. onActivityCreated then fills the version text, finds the buttons, tags each
 * with its code and attaches one shared listener. That listener first requires 200 MB of free
 * space, then sends codes -4 and 1 straight to the callback. Codes -1 and -2 must pass
 * checkBattery and are then delivered on a new thread. onResume refreshes the title from
 * KernelConstants.logTag.
 */
package com.dortalor.lhkernel.activitys.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dortalor.lhkernel.activitys.callbacks.ValueCallback;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.jni.LHJni;
import com.dortalor.lhkernel.objs.KernelVersionReader;
import com.dortalor.lhkernel.utils.AppUtils;
import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;

public class MeasurementFragment extends Fragment {
    private ValueCallback callback;
    TextView versionText;
    TextView titleView;
    Button startLhButton;
    Button noSupportButton;
    Button lhValueInfoButton;
    Button boardSettingButton;

    /**
     * Builds the version text from fields 0 to 4 of KernelVersionReader and from strings returned
     * by LHJni.LHGetVersion; three of the fields get a native version string appended. It reads
     * views through getView, so it can only run after onCreateView has returned.
     */
    private void showVersion() {

        versionText = (TextView) getView().findViewById(
                getActivity().getResources().getIdentifier("textview_kernel_version_show", "id", getActivity().getPackageName()));

        String appVersion = AppUtils.getVersionLabel(getActivity());
        String kernelVersion = KernelVersionReader.readKernelVersionField(getActivity(), 0);
        String lhVersion = KernelVersionReader.readKernelVersionField(getActivity(), 1) + LHJni.LHGetVersion("Version", "Value");
        String outputVersion = KernelVersionReader.readKernelVersionField(getActivity(), 2) + LHJni.LHGetVersion("Version", "Value");
        String cropVersion = KernelVersionReader.readKernelVersionField(getActivity(), 3);
        String fingerCheck = KernelVersionReader.readKernelVersionField(getActivity(), 4) + LHJni.LHGetVersion("Version", "Finger");

        String lhDate = LHJni.LHGetVersion("Date", "Value");
        String fingerLhDate = LHJni.LHGetVersion("Date", "Finger");
        String lhDesigner = LHJni.LHGetVersion("Designer", "Value");

        // The format has twelve %s placeholders and the argument list supplies twelve values in
        // the same order, so a new line needs a placeholder and an argument at the matching
        // position.
        String versionContent = String.format("App 版本：%s\n" +
                                                "kernel 版本：%s\n" +
                                                "定位演算法版本：%s%s\n" +
                                                "出值演算法版本：%s%s\n" +
                                                "自動Crop版本：%s\n" +
                                                "FingerCheck版本：%s%s\n\n" +
                                                "定位與出值更新時間：%s\n" +
                                                "FingerCheck更新時間：%s\n" +
                                                "演算法作者：%s\n",
                                                appVersion, kernelVersion, lhVersion,"", outputVersion,"", cropVersion, fingerCheck,"", lhDate,
                                                fingerLhDate, lhDesigner);

        versionText.setText(versionContent);
    }

    /**
     * update title
     * */
    public void updateTitle(){
        titleView.setText(KernelConstants.logTag);
    }


    /**
     * One listener serves every button and reads the action code from the clicked view's integer
     * tag.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            // The free-space check comes before everything else, so no action starts with less
            // than 200 MB free, including those that skip the battery check.
            if( !AppUtils.hasFreeSpaceMb(200)){

                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage("容量不足，請檢查手機，並且維持大於200M的容量！")
                        .setCancelable(false).setTitle("Error")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        }).create();

                // From API 26 on, apps must use TYPE_APPLICATION_OVERLAY for overlay windows;
                // older releases use TYPE_SYSTEM_ALERT.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)//Build.VERSION_CODES.O 26
                {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
                else
                {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }

                dialog.show();
                return;
            }

            // With the tags set in onActivityCreated, codes -4 and 1 reach the callback here on
            // the UI thread, while -1 and -2 fall through to the battery check.
            if(((int)view.getTag() != -1 && (int)view.getTag() != -2 && (int)view.getTag() != -5)){
                callback.onValueChanged((int) view.getTag());
                return;
            }else if(!checkBattery()){
                return;
            }

            // For -1 and -2 the callback runs off the UI thread, so it must not touch views
            // directly.
            new Thread(){
                public void run(){
                    callback.onValueChanged((int) view.getTag());
                }
            }.start();
        }
    };

    /**
     * check battery status
     * */
    boolean checkBattery(){
        // Returns true at once when KernelSettings.passEnabled is set. Otherwise it refuses while
        // charging or below 30 percent and shows the reason in a dialog.
        if(KernelSettings.passEnabled){
            return true;
        }

        boolean pass = true;
        String message = "";
        // This must run first, because isCharging and batteryPercent are read from KernelHelper's
        // static fields right after it.
        KernelHelper.readBattery(getActivity());
        if(KernelHelper.isCharging){
            message = "Phone is charging."; pass = false;
        }
        // This test comes second, so its message wins when both fail: a phone charging at 20
        // percent shows "Low battery(< 30%).". A level of exactly 30 passes.
        if(KernelHelper.batteryPercent<30){
            message = "Low battery(< 30%)."; pass = false;
        }
        if(!pass) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setTitle("Status");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
        return pass;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because it needs getView, which is only set once
        // onCreateView returns.
        showVersion();

        /**
         * set title
         * **/
        titleView = (TextView) getView().findViewById(
                getActivity().getResources().getIdentifier("title", "id", getActivity().getPackageName()));

        /**
         * get all button resource
         * **/
        startLhButton = (Button) getView().findViewById(getActivity().getResources().getIdentifier("btn_start_lh","id", getActivity().getPackageName()));
        noSupportButton = (Button) getView().findViewById(getActivity().getResources().getIdentifier("btn_start_no_support","id", getActivity().getPackageName()));
        lhValueInfoButton = (Button) getView().findViewById(getActivity().getResources().getIdentifier("btn_lh_value_info","id", getActivity().getPackageName()));
        boardSettingButton = (Button) getView().findViewById(getActivity().getResources().getIdentifier("btn_start_board_setting","id", getActivity().getPackageName()));


        // These tags are the codes the listener forwards; changing one changes both the action
        // requested and whether the battery check applies.
        startLhButton.setTag(-1);
        noSupportButton.setTag(-2);
        lhValueInfoButton.setTag(-4);
        boardSettingButton.setTag(1);

        startLhButton.setOnClickListener(clickListener);
        noSupportButton.setOnClickListener(clickListener);
        lhValueInfoButton.setOnClickListener(clickListener);
        boardSettingButton.setOnClickListener(clickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement ValueCallback; otherwise attaching fails with a
        // ClassCastException naming the activity.
        try {
            callback = (ValueCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        KernelHelper.ErrorState.init(getActivity());

        // Layouts and ids in this fragment are looked up by name with getIdentifier at run time,
        // so a renamed resource is only caught when the lookup runs.
        return inflater.inflate(
                getActivity().getResources().getIdentifier("pixo_fragment_pixo_measurement", "layout", getActivity().getPackageName()), container,
                false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResume() {
        super.onResume();

        // titleView is found in onActivityCreated, which precedes onResume, so it is set by the
        // time this runs.
        updateTitle();
    }
}
