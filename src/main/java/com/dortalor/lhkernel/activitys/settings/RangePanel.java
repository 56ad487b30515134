/*
 * Binds twelve calibration text boxes: min and max for red, green, blue and screen, plus centre X
 * and Y with their deviations. Each box is paired with a calibration key. init resolves the views
 * by resource name and then calls load. load and save copy the values as plain strings in both
 * directions, without parsing or checks, so an empty box is stored as an empty string. The
 * index-to-key pairing in load and save must match the one in init; otherwise a value is shown in
 * one box and saved under another key.
 */
package com.dortalor.lhkernel.activitys.settings;

import android.app.Activity;
import android.app.Fragment;
import android.widget.EditText;

import com.dortalor.lhkernel.camera.KernelSettings;

public class RangePanel implements SettingsPage{

	Activity activity;
	Fragment fragment;
	/**
	 * Slot order: 0 to 5 hold red, green and blue min/max in pairs, 6 and 7 the screen range, 8 to
	 * 11 the centre X, X deviation, Y and Y deviation.
	 */
	private EditText[] boxes = new EditText[12];
	
	
	public RangePanel(Fragment fragment) {
		super();

		this.fragment = fragment;
		this.activity = fragment.getActivity();
	}

	@Override
	public void init() {
        // Requires the fragment's view to be inflated already, since getView() supplies the layout
        // being searched.
        boxes[0] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_r_min", "id", activity.getPackageName()));
        boxes[1] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_r_max", "id", activity.getPackageName()));
        boxes[2] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_g_min", "id", activity.getPackageName()));
        boxes[3] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_g_max", "id", activity.getPackageName()));
        boxes[4] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_b_min", "id", activity.getPackageName()));
        boxes[5] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_b_max", "id", activity.getPackageName()));
        boxes[6] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_screen_min", "id", activity.getPackageName()));
        boxes[7] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_screen_max", "id", activity.getPackageName()));
        boxes[8] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_center_x_c", "id", activity.getPackageName()));
        boxes[9] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_center_x_dev_c", "id", activity.getPackageName()));
        boxes[10] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_center_y_c", "id", activity.getPackageName()));
        boxes[11] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_center_y_dev_c", "id", activity.getPackageName()));
        
        // Loading at the end of init shows stored values as soon as the boxes are bound.
        load();
	}

	@Override
	public void load() {
		// The stored text is shown unchanged, with no numeric formatting.
		boxes[0].setText(KernelSettings.getCalibrationString("Rmin"));
		boxes[1].setText(KernelSettings.getCalibrationString("Rmax"));
		boxes[2].setText(KernelSettings.getCalibrationString("Gmin"));
		boxes[3].setText(KernelSettings.getCalibrationString("Gmax"));
		boxes[4].setText(KernelSettings.getCalibrationString("Bmin"));
		boxes[5].setText(KernelSettings.getCalibrationString("Bmax"));
		boxes[6].setText(KernelSettings.getCalibrationString("Screenmin"));
		boxes[7].setText(KernelSettings.getCalibrationString("Screenmax"));
		boxes[8].setText(KernelSettings.getCalibrationString("CenterX"));
		boxes[9].setText(KernelSettings.getCalibrationString("CenterXDev"));
		boxes[10].setText(KernelSettings.getCalibrationString("CenterY"));
		boxes[11].setText(KernelSettings.getCalibrationString("CenterYDev"));
	}

	@Override
	public void save() {
		// Every box is written back even if unchanged; no value is compared with the previous one
		// before the write.
		KernelSettings.setCalibrationString("Rmin", boxes[0].getText().toString());
		KernelSettings.setCalibrationString("Rmax", boxes[1].getText().toString());
		KernelSettings.setCalibrationString("Gmin", boxes[2].getText().toString());
		KernelSettings.setCalibrationString("Gmax", boxes[3].getText().toString());
		KernelSettings.setCalibrationString("Bmin", boxes[4].getText().toString());
		KernelSettings.setCalibrationString("Bmax", boxes[5].getText().toString());
		KernelSettings.setCalibrationString("Screenmin", boxes[6].getText().toString());
		KernelSettings.setCalibrationString("Screenmax", boxes[7].getText().toString());
		KernelSettings.setCalibrationString("CenterX", boxes[8].getText().toString());
		KernelSettings.setCalibrationString("CenterXDev", boxes[9].getText().toString());
		KernelSettings.setCalibrationString("CenterY", boxes[10].getText().toString());
		KernelSettings.setCalibrationString("CenterYDev", boxes[11].getText().toString());
	}
}
