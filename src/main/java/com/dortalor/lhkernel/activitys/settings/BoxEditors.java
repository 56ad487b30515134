/*
 * Edits sixteen box settings held in KernelSettings through sixteen EditText fields. These cover a
 * screen-light box given as X, Y, W and H, two zones 0 and 1 with the same four values, and center
 * X and Y each with a deviation. init looks up the fields by resource name and then calls load,
 * which copies the stored strings into them; save writes the field text back. The array index ties
 * each field to its setting, and load and save use the same index order.
 */
package com.dortalor.lhkernel.activitys.settings;

import android.app.Activity;
import android.app.Fragment;
import android.widget.EditText;

import com.dortalor.lhkernel.camera.KernelSettings;

public class BoxEditors implements SettingsPage {
    Fragment fragment;
    /**
     * Taken from the fragment at construction, so the panel must be built while the fragment is
     * attached to its activity.
     */
    Activity activity;
    /**
     * Fixed at sixteen entries: 0-3 screen-light box, 4-7 zone 0, 8-11 zone 1, 12-15 center X, X
     * deviation, center Y, Y deviation.
     */
    private EditText[] inputs;

    public BoxEditors(Fragment fr) {
        inputs = new EditText[16];
        fragment = fr;
        activity = fr.getActivity();
    }

    @Override
    public void init() {
        // The fragment's view must already exist, so init can only run after onCreateView. A name
        // not found in the layout leaves a null entry, and load then throws.
        inputs[0] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_board_x", "id", activity.getPackageName()));
        inputs[1] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_board_y", "id", activity.getPackageName()));
        inputs[2] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_board_w", "id", activity.getPackageName()));
        inputs[3] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_board_h", "id", activity.getPackageName()));
        inputs[4] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_roi0_x", "id", activity.getPackageName()));
        inputs[5] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_roi0_y", "id", activity.getPackageName()));
        inputs[6] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_roi0_w", "id", activity.getPackageName()));
        inputs[7] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_roi0_h", "id", activity.getPackageName()));
        inputs[8] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_roi1_x", "id", activity.getPackageName()));
        inputs[9] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_roi1_y", "id", activity.getPackageName()));
        inputs[10] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_roi1_w", "id", activity.getPackageName()));
        inputs[11] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_roi1_h", "id", activity.getPackageName()));
        inputs[12] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_center_x", "id", activity.getPackageName()));
        inputs[13] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_center_x_dev", "id", activity.getPackageName()));
        inputs[14] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_center_y", "id", activity.getPackageName()));
        inputs[15] = (EditText) fragment.getView().findViewById(activity.getResources().getIdentifier("box_center_y_dev", "id", activity.getPackageName()));
        load();
    }

    @Override
    public void load() {
        // Screen-light values are keyed by string names, while the zone values below are keyed by
        // zone index and an axis character.
        inputs[0].setText(KernelSettings.getScreenLightString("X"));
        inputs[1].setText(KernelSettings.getScreenLightString("Y"));
        inputs[2].setText(KernelSettings.getScreenLightString("W"));
        inputs[3].setText(KernelSettings.getScreenLightString("H"));

        inputs[4].setText(KernelSettings.getZoneString(0, 'X'));
        inputs[5].setText(KernelSettings.getZoneString(0, 'Y'));
        inputs[6].setText(KernelSettings.getZoneString(0, 'W'));
        inputs[7].setText(KernelSettings.getZoneString(0, 'H'));

        inputs[8].setText(KernelSettings.getZoneString(1, 'X'));
        inputs[9].setText(KernelSettings.getZoneString(1, 'Y'));
        inputs[10].setText(KernelSettings.getZoneString(1, 'W'));
        inputs[11].setText(KernelSettings.getZoneString(1, 'H'));

        inputs[12].setText(KernelSettings.getScreenLightString("CenterX"));
        inputs[13].setText(KernelSettings.getScreenLightString("CenterXDev"));
        inputs[14].setText(KernelSettings.getScreenLightString("CenterY"));
        inputs[15].setText(KernelSettings.getScreenLightString("CenterYDev"));
    }

    @Override
    public void save() {
        // No parsing or range checks happen here; text goes to KernelSettings exactly as typed.
        KernelSettings.setScreenLightString("X", inputs[0].getText().toString());
        KernelSettings.setScreenLightString("Y", inputs[1].getText().toString());
        KernelSettings.setScreenLightString("W", inputs[2].getText().toString());
        KernelSettings.setScreenLightString("H", inputs[3].getText().toString());

        // Zone 0 fields 4 to 7 map to axes X, Y, W and H in that order, matching load; changing an
        // index in only one of the two methods would write a value to the wrong setting.
        KernelSettings.setZoneString(0, 'X', inputs[4].getText().toString());
        KernelSettings.setZoneString(0, 'Y', inputs[5].getText().toString());
        KernelSettings.setZoneString(0, 'W', inputs[6].getText().toString());
        KernelSettings.setZoneString(0, 'H', inputs[7].getText().toString());

        KernelSettings.setZoneString(1, 'X', inputs[8].getText().toString());
        KernelSettings.setZoneString(1, 'Y', inputs[9].getText().toString());
        KernelSettings.setZoneString(1, 'W', inputs[10].getText().toString());
        KernelSettings.setZoneString(1, 'H', inputs[11].getText().toString());

        // Each center value sits next to its deviation in the array, so indices 13 and 15 hold
        // deviations, not the Y coordinate.
        KernelSettings.setScreenLightString("CenterX", inputs[12].getText().toString());
        KernelSettings.setScreenLightString("CenterXDev", inputs[13].getText().toString());
        KernelSettings.setScreenLightString("CenterY", inputs[14].getText().toString());
        KernelSettings.setScreenLightString("CenterYDev", inputs[15].getText().toString());
    }
}
