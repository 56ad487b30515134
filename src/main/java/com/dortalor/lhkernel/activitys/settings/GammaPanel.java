/*
 * Binds the post-gamma checkbox and nine text boxes, found by resource name in the fragment's
 * view, to values held in KernelSettings. init resolves the views and then calls load, so init has
 * to run before load or save. load formats the gamma and screen-light numbers with Locale.US, so
 * the decimal separator is always a dot. save stores the checkbox first and then parses the three
 * gamma boxes. A parse failure is logged, and the later gamma and screen-light writes are skipped.
 */
package com.dortalor.lhkernel.activitys.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dortalor.lhkernel.camera.KernelSettings;

import java.util.Locale;

/**
 * Edits the post-gamma flag, three gamma values and screen-light settings. Each box is addressed
 * by the index named for its setting (gammaR to isoLock).
 */
@SuppressLint("NewApi")
public class GammaPanel implements SettingsPage{

	Activity activity;
	private Fragment fragment;
	
	private CheckBox swuitchGammaBox;
	
	/**
	 * Slot numbers for the boxes array; init fills only slots 1 to 9, so any new slot must stay
	 * below the array length of 16 and get its own lookup in init.
	 */
	private final int gammaR =1;
	private final int gammaG =2;
	private final int gammaB =3;
	private final int lightR =4;
	private final int lightG =5;
	private final int lightB =6;
	private final int brightness =7;
	private final int dropLight =8;
	private final int isoLock =9;
	
	private EditText[] boxes = new EditText[16];
	
	public GammaPanel(Fragment fragment) {
		super();

		this.fragment = fragment;
		this.activity = fragment.getActivity();
	}

	@Override
	public void init() {
        // getView() must already return the inflated layout, so init only works once the
        // fragment's view exists; each id is resolved by name at runtime rather than through R
        // constants.
        swuitchGammaBox = (CheckBox) fragment.getView().findViewById(activity.getResources().getIdentifier("swit_gamma_flag", "id", activity.getPackageName()));
        
        boxes[gammaR] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_gamma_r", "id", activity.getPackageName()));
        boxes[gammaG] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_gamma_g", "id", activity.getPackageName()));
        boxes[gammaB] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_gamma_b", "id", activity.getPackageName()));
        
        boxes[lightR] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_light_r1", "id", activity.getPackageName()));
        boxes[lightG] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_light_g1", "id", activity.getPackageName()));
        boxes[lightB] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_light_b1", "id", activity.getPackageName()));
        boxes[brightness] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_light_val1", "id", activity.getPackageName()));
        boxes[dropLight] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_light_after", "id", activity.getPackageName()));
        boxes[isoLock] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_iso_limit", "id", activity.getPackageName()));
        
        // Loading at the end of init shows the stored values as soon as the views are bound.
        load();
	}

	@Override
	public void load() {
		swuitchGammaBox.setChecked(KernelSettings.postGammaEnabled);
		// Gamma is shown with one decimal, e.g. 2.25f becomes "2.3" (or "2.2" depending on float
		// rounding) and 1.8f becomes "1.8"; Locale.US keeps "1.8" from becoming "1,8" on
		// comma-decimal devices.
		boxes[gammaR].setText(String.format(Locale.US,"%.1f",KernelSettings.gammaValues[0]));
		boxes[gammaG].setText(String.format(Locale.US,"%.1f",KernelSettings.gammaValues[1]));
		boxes[gammaB].setText(String.format(Locale.US,"%.1f",KernelSettings.gammaValues[2]));
		
		// Light channels use three decimals (0.5 shows as "0.500"), while brightness and
		// drop-light below use two.
		boxes[lightR].setText(String.format(Locale.US,"%.3f",KernelSettings.getScreenLightFloat("SR")));
		boxes[lightG].setText(String.format(Locale.US,"%.3f",KernelSettings.getScreenLightFloat("SG")));
		boxes[lightB].setText(String.format(Locale.US,"%.3f",KernelSettings.getScreenLightFloat("SB")));
		boxes[brightness].setText(String.format(Locale.US,"%.2f",KernelSettings.getScreenLightFloat("Brightness")));
		boxes[dropLight].setText(String.format(Locale.US,"%.2f",KernelSettings.getScreenLightFloat("DropLight")));
		// IsoLock is shown exactly as stored, with no numeric formatting.
		boxes[isoLock].setText(KernelSettings.getScreenLightString("IsoLock"));
	}

	@Override
	public void save() {
		String[] val = {null, null, null, null};
		// The flag is stored before the try block, so it is saved even when a gamma box fails to
		// parse.
		KernelSettings.postGammaEnabled = swuitchGammaBox.isChecked();
		KernelSettings.setControlFlag("PostGamma", KernelSettings.postGammaEnabled);
		
		try{
        val[0] = boxes[gammaR].getText().toString();
        val[1] = boxes[gammaG].getText().toString();
        val[2] = boxes[gammaB].getText().toString();
        
        // A NumberFormatException on any of these three jumps to the catch. Entries already
        // assigned stay changed, but the "Gamma" string and every screen-light value are not
        // written.
        KernelSettings.gammaValues[0] = Float.parseFloat(val[0]);
        KernelSettings.gammaValues[1] = Float.parseFloat(val[1]);
        KernelSettings.gammaValues[2] = Float.parseFloat(val[2]);
        // The typed text is joined rather than the parsed floats, e.g. boxes "1.8", "2", "2.2"
        // store "1.8,2,2.2", so "2" is not rewritten as "2.0".
        KernelSettings.setControlString("Gamma", val[0] + "," + val[1] + "," + val[2]);
        
        val[0] = boxes[lightR].getText().toString();
        val[1] = boxes[lightG].getText().toString();
        val[2] = boxes[lightB].getText().toString();
        val[3] = boxes[brightness].getText().toString();
        // Screen-light values are written as typed, without parsing, so they never raise the
        // exception caught below.
        KernelSettings.setScreenLightString("SR", val[0]);
        KernelSettings.setScreenLightString("SG", val[1]);
        KernelSettings.setScreenLightString("SB", val[2]);
        KernelSettings.setScreenLightString("Brightness", val[3]);

        val[0] = boxes[dropLight].getText().toString();
        KernelSettings.setScreenLightString("DropLight", val[0]);
        
        val[0] = boxes[isoLock].getText().toString();
        KernelSettings.setScreenLightString("IsoLock", val[0]);
        }
		catch(NumberFormatException Ex){
        	// The failure is only logged and not rethrown; the panel keeps showing the rejected
        	// text.
        	Log.e("PixoSettingConfig",Ex.getMessage());
        }
	}
}
