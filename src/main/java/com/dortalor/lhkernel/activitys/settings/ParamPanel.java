/*
 * Builds the camera-parameter page: three spinners for the autofocus, white-balance and
 * auto-exposure modes, plus text boxes and a checkbox for ISO, exposure, zoom, fps, compensation,
 * saturation, calibration zoom and the lock-screen size. Spinner labels have the form "name
 * @value". selectByValue and the selection listener read the mode back from the digits after '@'.
 * A spinner selection writes the mode into cameraSettings at once, apart from save. save checks
 * six numeric boxes before it writes anything. init must run before save, because the text-box
 * fields are assigned only inside load.
 */
package com.dortalor.lhkernel.activitys.settings;

import static android.hardware.camera2.CameraCharacteristics.*;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortalor.lhkernel.camera.KernelSettings;

@SuppressLint("NewApi")
public class ParamPanel implements SettingsPage{

	Activity activity;
	Fragment fragment;
	
	// spinner related
	private Spinner focusSpinner, whiteBalanceSpinner, exposureSpinner;
	
	// text related
    private EditText fpsBox, expBox, isoBox, zoomBox, satBox, ecvBox, caliZoomBox, lockWidthBox, lockHeightBox;
    
    private CheckBox lockFlagBox;
    
    /**
     * Log tag shared by the save warning and the spinner selection log.
     */
    private final String logTag = "3AAlog";
	
	public ParamPanel(Fragment fragment) {
		super();
		
		this.fragment = fragment;
		this.activity = fragment.getActivity();
	}
	
	/**
	 * Select a value (item) of a spinner according to the value of the intValueOfItem.
	 */
	private void selectByValue(Spinner spinner, int intValueOfItem){
		// Walks the items in order and parses the integer after the first '@'. For items ["Auto
		// @1", "Picture @4"], a value of 4 selects index 1, and a value of 3 falls through to
		// index 0.
		for (int idx = 0; idx < spinner.getCount(); idx ++){
			
			String item = spinner.getItemAtPosition(idx).toString();
			int atPos = item.indexOf('@');
			
			// An item without '@', such as the "???" placeholder from getAppendixes, ends the
			// search at once and selects nothing, not even the fallback.
			if (atPos < 0){
				return;
			}
			
			// Integer.valueOf throws NumberFormatException if the text after '@' is not a plain
			// integer, so labels must end in the bare mode number.
			int value = Integer.valueOf(item.substring(atPos + 1));
			if (intValueOfItem == value){
				spinner.setSelection(idx);
				
				return;
			}
		}
		
		/** fallback **/
		spinner.setSelection(0);
	}
	
    private void setupSpinner(Spinner spinner, CameraCharacteristics.Key<int[]> key){
        // Labels come from the camera's reported modes, so the spinner lists only modes this
        // device supports.
        String[] appendixes = getAppendixes(key);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(fragment.getActivity(), android.R.layout.simple_spinner_item, appendixes);
        spinner.setAdapter(spinnerAdapter);
        // A single listener serves all three spinners; it tells them apart by view id.
        spinner.setOnItemSelectedListener(itemListener); // assign listener
    }
    
    /**
     * display a fancy mode name followed by a delimiter and then the mode enum value.<br>
     * You can set the value easily by <code>selectByValue(spinner, yourValue)</code>.
     */
    private String[] getAppendixes(final CameraCharacteristics.Key<int[]> mKey){
        // Reads the supported-mode array for the key from the current camera characteristics.
        // cameraSettings.characteristics must already be set when init runs.
        int[] modes = KernelSettings.cameraSettings.characteristics.get(mKey);

    	if (modes == null){
    		// A single label with no '@' marks the list as unavailable; selectByValue and the
    		// listener both ignore it.
    		return new String[]{"???"};
    	}
    	
        // Labels line up index for index with modes; a mode value matched by none of the branches
        // below gets a generic "Mode @" label.
        String[] appendixes = new String[modes.length];

        // Keys are compared with equals to choose the label table. For any other key, every entry
        // falls through to the generic loop below.
        if (mKey.equals(CONTROL_AF_AVAILABLE_MODES)){

			for (int i = 0; i < modes.length; i++){
				// Example: AF modes [0, 1, 4] become "OFF @0", "Auto @1", "Picture @4", one label
				// per index of modes.
				if (modes[i] == CONTROL_AF_MODE_AUTO){
					appendixes[i] = "Auto @" + modes[i];
				}
				else if (modes[i] == CONTROL_AF_MODE_CONTINUOUS_PICTURE){
					appendixes[i] = "Picture @" + modes[i];
				}
				else if (modes[i] == CONTROL_AF_MODE_CONTINUOUS_VIDEO){
					appendixes[i] = "Video @" + modes[i];
				}
				else if (modes[i] == CONTROL_AF_MODE_EDOF){
					appendixes[i] = "Ex-DOF @" + modes[i];
				}
				else if (modes[i] == CONTROL_AF_MODE_MACRO){
					appendixes[i] = "Macro @" + modes[i];
				}
				else if (modes[i] == CONTROL_AF_MODE_OFF){
					appendixes[i] = "OFF @" + modes[i];
				}
			}
		}
        else if (mKey.equals(CONTROL_AWB_AVAILABLE_MODES)){

			for (int i = 0; i < modes.length; i++){
	        	if (modes[i] == CONTROL_AWB_MODE_AUTO){
	        		appendixes[i] = "Auto @" + modes[i];
	        	}
	        	else if (modes[i] == CONTROL_AWB_MODE_CLOUDY_DAYLIGHT){
	        		appendixes[i] = "Cloudy @" + modes[i];
	        	}
	        	else if (modes[i] == CONTROL_AWB_MODE_DAYLIGHT){
	        		appendixes[i] = "DayLight @" + modes[i];
	        	}
	        	else if (modes[i] == CONTROL_AWB_MODE_FLUORESCENT){
	        		appendixes[i] = "Fluore @" + modes[i];
	        	}
	        	else if (modes[i] == CONTROL_AWB_MODE_INCANDESCENT){
	        		appendixes[i] = "Incande @" + modes[i];
	        	}
	        	else if (modes[i] == CONTROL_AWB_MODE_OFF){
	        		appendixes[i] = "OFF @" + modes[i];
	        	}
	        	else if (modes[i] == CONTROL_AWB_MODE_SHADE){
	        		appendixes[i] = "Shade @" + modes[i];
	        	}
	        	else if (modes[i] == CONTROL_AWB_MODE_TWILIGHT){
	        		appendixes[i] = "Twilight @" + modes[i];
	        	}
	        	else if (modes[i] == CONTROL_AWB_MODE_WARM_FLUORESCENT){
	        		appendixes[i] = "WarmFluore @" + modes[i];
	        	}
			}
		}
        else if (mKey.equals(CONTROL_AE_AVAILABLE_MODES)){

			for (int i = 0; i < modes.length; i++){
				if (modes[i] == CONTROL_AE_MODE_OFF){
					appendixes[i] = "OFF @" + modes[i];
				}
				else if (modes[i] == CONTROL_AE_MODE_ON){
					appendixes[i] = "ON @" + modes[i];
				}
				else if (modes[i] == CONTROL_AE_MODE_ON_ALWAYS_FLASH){
					appendixes[i] = "FLASH @" + modes[i];
				}
				else if (modes[i] == CONTROL_AE_MODE_ON_AUTO_FLASH){
					appendixes[i] = "AutoFlash @" + modes[i];
				}
				else if (modes[i] == CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE){
					appendixes[i] = "AutoFlashRedEye @" + modes[i];
				}
			}
		}
    	
    	// Fills every slot no branch matched, so no label is ever null; an unknown AF value 7
    	// would become "Mode @7".
    	for (int i = 0; i < modes.length; i++){
    		if (appendixes[i] == null){
    			appendixes[i] = "Mode @" + modes[i];
    		}
    	}
    	
    	return appendixes;
    }

    
    @Override
    public void init() {
        focusSpinner = (Spinner) fragment.getView().findViewById(activity.getResources().getIdentifier("spin_mode_focus", "id", activity.getPackageName()));
        whiteBalanceSpinner = (Spinner) fragment.getView().findViewById(activity.getResources().getIdentifier("spin_mode_whiteb", "id", activity.getPackageName()));
        exposureSpinner = (Spinner) fragment.getView().findViewById(activity.getResources().getIdentifier("spin_mode_exposure", "id", activity.getPackageName()));
        
        // Spinners get mode lists only at Camera2 level 2; otherwise they keep whatever adapter
        // the layout gives them.
        if (KernelSettings.cameraApiLevel == 2){
            setupSpinner(focusSpinner, CONTROL_AF_AVAILABLE_MODES);
            setupSpinner(whiteBalanceSpinner, CONTROL_AWB_AVAILABLE_MODES);
            setupSpinner(exposureSpinner, CONTROL_AE_AVAILABLE_MODES);
		}
        
        /** select the current settings **/
        selectByValue(focusSpinner, KernelSettings.getCameraInt("MODE/AF"));
        selectByValue(whiteBalanceSpinner, KernelSettings.getCameraInt("MODE/AW"));
        selectByValue(exposureSpinner, KernelSettings.getCameraInt("MODE/AE"));
        
        // load also assigns the text-box fields that save reads, so it has to come after the views
        // exist and before any save.
        load(); // load the rest parameters
    }
    
    @Override
    public void load() {
        // Each field is looked up again on every load and filled with the stored string as-is,
        // with no numeric formatting.
        String iso = KernelSettings.getCameraString("ISO");
        isoBox = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_iso", "id", activity.getPackageName()));
        isoBox.setText(iso);

        String exp = KernelSettings.getCameraString("EXP");
        expBox = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_exp", "id", activity.getPackageName()));
        expBox.setText(exp);
        
        String zoom = KernelSettings.getCameraString("ZOOM");
        zoomBox = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_zoom", "id", activity.getPackageName()));
        zoomBox.setText(zoom);
        
        String fps = KernelSettings.getCameraString("FPS");
        fpsBox = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_fps", "id", activity.getPackageName()));
        fpsBox.setText(fps);
        
        String ecv = KernelSettings.getCameraString("ECV");
        ecvBox = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_ecv", "id", activity.getPackageName()));
        ecvBox.setText(ecv);
        
        String sat = KernelSettings.getCameraString("SAT");
        satBox = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_sat", "id", activity.getPackageName()));
        satBox.setText(sat);
        
        String caliZoom = KernelSettings.getCameraString("CALI_ZOOM");
        caliZoomBox = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_cali_zoom", "id", activity.getPackageName()));
        caliZoomBox.setText(caliZoom);
        
        String lockWidth = KernelSettings.getCameraString("LOCK/W");
        lockWidthBox = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_lock_screen_w", "id", activity.getPackageName()));
        lockWidthBox.setText(lockWidth);
        
        String lockHeight = KernelSettings.getCameraString("LOCK/H");
        lockHeightBox = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_lock_screen_h", "id", activity.getPackageName()));
        lockHeightBox.setText(lockHeight);
        
        // The lock flag uses the boolean accessor, while the width and height above are kept as
        // text.
        boolean lockFlag = KernelSettings.getCameraFlag("LOCK/FLAG");
        lockFlagBox = (CheckBox) fragment.getView().findViewById(activity.getResources().getIdentifier("box_val_lock_screen", "id", activity.getPackageName()));
        lockFlagBox.setChecked(lockFlag);
    }
    
    /**
     * Numeric fields are checked before storing; if any box is empty or non-numeric, save logs it
     * and writes nothing.
     */
    @Override
    public void save() {
        // Parse-only pass: the results are discarded, and any bad value aborts before anything is
        // written. Calibration zoom and the lock width and height are not checked here.
        try {
            Integer.valueOf(isoBox.getText().toString());
            // Exposure is the only checked value read as a float, so "33.3" passes here while
            // "33.3" in the ISO box would fail.
            Float.valueOf(expBox.getText().toString());
            Integer.valueOf(zoomBox.getText().toString());
            Integer.valueOf(fpsBox.getText().toString());
            Integer.valueOf(ecvBox.getText().toString());
            Integer.valueOf(satBox.getText().toString());
        } catch (NumberFormatException e) {
            Log.w(logTag, "Invalid number, settings not saved", e);
            return;
        }
        
        // Parsing again cannot fail now. Each value goes both into the live cameraSettings field
        // and into stored settings as its text, e.g. "100" sets isoValue to 100 and stores "100"
        // under ISO.
        String iso = isoBox.getText().toString();
        KernelSettings.cameraSettings.isoValue = Integer.valueOf(iso);
        KernelSettings.setCameraString("ISO",iso);
        
        String exp = expBox.getText().toString();
        KernelSettings.cameraSettings.exposureTimeMs = Float.valueOf(exp);
        KernelSettings.setCameraString("EXP",exp);
        
        String zoom = zoomBox.getText().toString();
        KernelSettings.cameraSettings.zoomStep = Integer.valueOf(zoom);
        KernelSettings.setCameraString("ZOOM",zoom);
        
        String fps = fpsBox.getText().toString();
        KernelSettings.cameraSettings.fps = Integer.valueOf(fps);
        KernelSettings.setCameraString("FPS",fps);
        
        String ecv = ecvBox.getText().toString();
        KernelSettings.cameraSettings.exposureCompensation = Integer.valueOf(ecv);
        KernelSettings.setCameraString("ECV",ecv);
        
        String sat = satBox.getText().toString();
        KernelSettings.cameraSettings.saturation = Integer.valueOf(sat);
        KernelSettings.setCameraString("SAT",sat);
        
        // Stored as typed with no numeric check, so an empty or non-numeric box is saved as it
        // stands.
        String caliZoom = caliZoomBox.getText().toString();
        KernelSettings.setCameraString("CALI_ZOOM",caliZoom);
        
        String lockWidth = lockWidthBox.getText().toString();
        KernelSettings.setCameraString("LOCK/W",lockWidth);
        
        String lockHeight = lockHeightBox.getText().toString();
        KernelSettings.setCameraString("LOCK/H",lockHeight);
        
        // The checkbox is written as a boolean flag, whatever the text boxes contain.
        KernelSettings.setCameraFlag("LOCK/FLAG", lockFlagBox.isChecked());
    }
    
    
    private final AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener(){
        
        @Override
        public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
            // The spinner is taken as the parent of the selected item view; its id decides which
            // mode field is updated.
            Spinner spinnerView = (Spinner) view.getParent();
            
            // retrieve the mode
            String text = ((TextView)view).getText().toString();
            // The mode number is parsed from the label text, so this relies on the "name @value"
            // form built by getAppendixes.
            int atPos = text.indexOf('@');
            
            if (atPos < 0){
            	// The "???" placeholder lands here and changes nothing.
            	return;
            }
            else{
            	// For "Picture @4", mode is 4 and modeName is "Picture " with the trailing space
            	// kept.
            	int mode = Integer.valueOf(text.substring(atPos + 1));
            	String modeName = text.substring(0, atPos);
        		String msg = "";
            	int spinnerID = spinnerView.getId();
            	
            	// The mode goes straight into cameraSettings on selection, without waiting for
            	// save and without a setCameraString call.
            	if (spinnerID == activity.getResources().getIdentifier("spin_mode_focus", "id", activity.getPackageName())){
            		msg = "AutoFocus=" + modeName + ", val=" + mode;
            		KernelSettings.cameraSettings.afMode = mode;
            	}
            	else if (spinnerID == activity.getResources().getIdentifier("spin_mode_whiteb", "id", activity.getPackageName())){
            		msg = "AutoWhiteBalance=" + modeName + ", val=" + mode;
            		KernelSettings.cameraSettings.awbMode = mode;
            	}
            	else if (spinnerID == activity.getResources().getIdentifier("spin_mode_exposure", "id", activity.getPackageName())){
            		msg = "AutoExposure=" + modeName + ", val=" + mode;
            		KernelSettings.cameraSettings.aeMode = mode;
            	}
            	
            	// msg stays empty when the id matches none of the three spinners, and an empty
            	// line is logged.
            	Log.v(logTag, msg);
            }
        }

        // No handler: when nothing is selected, the last chosen mode stays in cameraSettings.
        @Override
        public void onNothingSelected(AdapterView<?> view) {
        }

        
    };
}
