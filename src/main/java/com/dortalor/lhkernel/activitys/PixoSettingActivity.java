/*
 * Hosts the main settings screen: on creation it loads KernelSettings, loads the native libraries,
 * requests permissions and prepares KernelHelper.params before it inflates the layout. It then
 * binds four check boxes to static KernelSettings flags. The hack switch also chooses which
 * fragment fills the kernel_settings container: SettingFragment when on, MeasurementFragment when
 * off. Values reported through ValueCallback decide which activity opens next, and the camera info
 * dialog reads its text from KernelSettings.cameraSettings.
 */
package com.dortalor.lhkernel.activitys;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dortalor.lhkernel.activitys.fragments.MeasurementFragment;
import com.dortalor.lhkernel.activitys.fragments.SettingFragment;
import com.dortalor.lhkernel.activitys.callbacks.ValueCallback;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.jni.LHJni;
import com.dortalor.lhkernel.objs.FileStorage;
import com.dortalor.lhkernel.utils.KernelHelper;
import com.dortalor.lhkernel.utils.PermissionUtils;

public class PixoSettingActivity extends Activity
		implements ValueCallback {

	/**
	 * Status text view, looked up by resource name in onCreate; nothing else in this class writes
	 * to it.
	 */
	TextView infoText;
	CheckBox hackSwitch,flipSwitch,passSwitch,filterSwitch;

	/**
	 * Stores the new hack state and persists it. It then replaces, rather than adds, the fragment
	 * in kernel_settings, so the container holds exactly one of the two fragments after each
	 * toggle.
	 */
	CompoundButton.OnCheckedChangeListener hackListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			FragmentTransaction fl;
			KernelSettings.hackEnabled = isChecked;
			KernelSettings.setControlFlag("Hack", KernelSettings.hackEnabled);
			KernelSettings.saveSettings();
			if (KernelSettings.hackEnabled) {
				fl =getFragmentManager().beginTransaction();
				fl.replace(getResources().getIdentifier("kernel_settings","id",getPackageName()),new SettingFragment()).commit();
			}  else {
				fl =getFragmentManager().beginTransaction();
				fl.replace(getResources().getIdentifier("kernel_settings","id",getPackageName()),new MeasurementFragment()).commit();
			}


		}
	};
	/**
	 * Stores and persists the flip flag in the same way as the hack switch, but changes no
	 * fragment.
	 */
	CompoundButton.OnCheckedChangeListener flipListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			KernelSettings.flipEnabled = isChecked;
			KernelSettings.setControlFlag("Flip", KernelSettings.flipEnabled);
			KernelSettings.saveSettings();
		}
	};

	/**
	 * Sets only the in-memory pausedFlag. Unlike the other switches it calls neither
	 * setControlFlag nor saveSettings, so the value is not written out here.
	 */
	CompoundButton.OnCheckedChangeListener filterListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			KernelSettings.pausedFlag = isChecked ;
		}
	};

	CompoundButton.OnCheckedChangeListener passListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			KernelSettings.passEnabled = isChecked;
			KernelSettings.setControlFlag("Pass", KernelSettings.passEnabled);
			KernelSettings.saveSettings();
		}
	};



	/**
	 * Chooses the next screen from the callback value. -2 opens PositionActivity, -4 opens
	 * LHValueInfo, and any other value, for example 3, opens CameraActivity with the extra
	 * "mode"=3.
	 */
	@Override
	public void onValueChanged (int newVal) {
		Intent intent = null;

		if (newVal==-2) {
			intent = new Intent(this, PositionActivity.class);
		} else {
			if (newVal == -4) {
				intent = new Intent(this, LHValueInfo.class);
			} else {
				intent = new Intent(this, CameraActivity.class);
				Bundle bundle = new Bundle();
				//傳遞mode
				bundle.putInt("mode", newVal);
				intent.putExtras(bundle);
			}
		}

		startActivity(intent);

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);




		Fabric.with(this, new Crashlytics());
		// Settings must be loaded before the switches below read hackEnabled, flipEnabled,
		// pausedFlag and passEnabled for their initial state.
		KernelSettings.loadSettings(this);

		LHJni.loadLibraries();
		PermissionUtils.requestAllPermissions(this);
		KernelHelper.params.initialize(this);
		// Runs after params.initialize, so the test path set here is applied after initialization.
		KernelHelper.params.testPath = FileStorage.getDocumentsFolder(this,"Test");

		setContentView(getResources().getIdentifier("pixo_activity_pixo_setting","layout",getPackageName()));


		infoText = findViewById(getResources().getIdentifier("txt_kernelinfo","id",getPackageName()));

		FragmentTransaction fl;
		hackSwitch = this.findViewById(getResources().getIdentifier("swit_hack_flag","id",getPackageName()));
		// The checked state is set before the listener is attached, so restoring it does not save
		// the settings or start a fragment transaction.
		hackSwitch.setChecked(KernelSettings.hackEnabled);
		hackSwitch.setOnCheckedChangeListener(hackListener);

		// A fragment is added only on a fresh start. After recreation the fragment manager
		// restores the existing fragment, and adding another would stack a second one in the
		// container.
		if (savedInstanceState == null && KernelSettings.hackEnabled) {
            fl =getFragmentManager().beginTransaction();
			fl.add(getResources().getIdentifier("kernel_settings","id",getPackageName()),new SettingFragment()).commit();
		}  else if (savedInstanceState == null) {
            fl =getFragmentManager().beginTransaction();
            fl.add(getResources().getIdentifier("kernel_settings","id",getPackageName()),new MeasurementFragment()).commit();
		}
		flipSwitch = this.findViewById(getResources().getIdentifier("swit_flip_flag","id",getPackageName()));
		flipSwitch.setChecked(KernelSettings.flipEnabled);
		flipSwitch.setOnCheckedChangeListener(flipListener);

		filterSwitch = this.findViewById(getResources().getIdentifier("swit_filter_flag","id",getPackageName()));
		filterSwitch.setChecked(KernelSettings.pausedFlag);
		filterSwitch.setOnCheckedChangeListener(filterListener);

		passSwitch = this.findViewById(getResources().getIdentifier("swit_pass_flag","id",getPackageName()));
		passSwitch.setChecked(KernelSettings.passEnabled);
		passSwitch.setOnCheckedChangeListener(passListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Hands the permission results to PermissionUtils together with this activity.
		PermissionUtils.handlePermissionResult(requestCode, permissions, grantResults, this);

	}

	/**
	 * Shows the camera settings report in a dialog titled "Camera Info" whose OK button only
	 * dismisses it. The View argument is not used.
	 */
	public void showCamInfo(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(KernelSettings.cameraSettings.report());
		builder.setTitle("Camera Info");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}



}
