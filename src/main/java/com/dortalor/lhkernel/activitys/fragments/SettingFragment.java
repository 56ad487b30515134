/*
 * Hosts the settings screen, made of five SettingsPage panels that each edit part of
 * KernelSettings. onActivityCreated builds the panels and calls init on each. onResume calls load
 * on each so the fields show current values, then rebinds the two buttons. The restore button
 * writes every panel back, calls KernelSettings.saveSettings and sends code 0 to the hosting
 * activity. The clear button removes the stored tags after a typed confirmation code.
 */
package com.dortalor.lhkernel.activitys.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortalor.lhkernel.activitys.callbacks.ValueCallback;
import com.dortalor.lhkernel.activitys.settings.BoxEditors;
import com.dortalor.lhkernel.activitys.settings.GammaPanel;
import com.dortalor.lhkernel.activitys.settings.ParamPanel;
import com.dortalor.lhkernel.activitys.settings.RangePanel;
import com.dortalor.lhkernel.activitys.settings.SettingsPage;
import com.dortalor.lhkernel.activitys.settings.VersionPanel;
import com.dortalor.lhkernel.camera.KernelSettings;

import java.util.ArrayList;

public class SettingFragment extends Fragment {
    private TextView titleView;
    /**
     * Created empty in the constructor and filled in onActivityCreated; init, load and save all
     * walk it in the same order.
     */
    private ArrayList<SettingsPage> sections;
    private ValueCallback callback;

    public SettingFragment() {
        sections = new ArrayList<SettingsPage>();
    }

    /**
     * update title
     * */
    private void showTitle(){
        String currentMode = getActivity().getString(getResources().getIdentifier("kernel_mode", "string",
                getActivity().getPackageName()));
        titleView = (TextView) getView().findViewById(
                getResources().getIdentifier("textview_eng_setting_title", "id", getActivity().getPackageName()));

        // If the kernel_mode string were "Eng", the title would read "Setting[Eng]".
        String tagTitle =  "Setting" + "[" + currentMode + "]";
        titleView.setText(tagTitle);
    }

    /**
     * Called from every onResume. setOnClickListener replaces any earlier listener, so each button
     * keeps one listener, and the tag count label is refreshed each time.
     */
    private void bindButtons(){
        Button clearButton = (Button) getView().findViewById(getActivity().getResources().getIdentifier("btn_clear","id", getActivity().getPackageName()));
        clearButton.setText("TAG:"+KernelSettings.tagCount);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint("如要清除 Tags 請 Key In:1234");
                // A view can have only one parent, so the input is detached before it is added to
                // the dialog's layout.
                if (input.getParent() != null) {
                    ((ViewGroup) input.getParent()).removeView(input);
                }
                layout.addView(input);
                new AlertDialog.Builder(getActivity())
                    .setMessage("")
                    .setView(layout)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only the exact text 1234 clears the tags; any other input
                                    // just closes the dialog. After clearing, the button label is
                                    // rebuilt from tagCount.
                                    if(input.getText().toString().equals("1234")) {
                                        KernelSettings.clearTags(getActivity());
                                        ((Button) view).setText("TAG:"+KernelSettings.tagCount);
                                    }
                                    dialog.dismiss();
                                }
                            })
                    .setNeutralButton("Cancel", null).show();
            }

    });

        Button restoreButton = (Button) getView().findViewById(getActivity().getResources().getIdentifier("btn_restore","id", getActivity().getPackageName()));
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each page copies its fields into KernelSettings before saveSettings runs, so the
                // loop must come first.
                for (SettingsPage section : sections) {
                    section.save();
                }
                KernelSettings.saveSettings();
                // The activity receives code 0 only after all pages have been saved.
                callback.onValueChanged(0);

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Panels are built here because, for example, BoxEditors takes the activity in its
        // constructor and reads the view in init, and both are available at this point.
        sections.add(new VersionPanel(this));
        sections.add(new GammaPanel(this));
        sections.add(new ParamPanel(this));
        sections.add(new BoxEditors(this));
        sections.add(new RangePanel(this));
        for (SettingsPage section : sections) {
            section.init();
        }
        showTitle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement ValueCallback, which the restore button uses.
            callback = (ValueCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(getActivity().getResources().getIdentifier("pixo_fragment_pixo_setting", "layout", getActivity().getPackageName()),
                container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume discards unsaved edits in the fields and shows the current
        // KernelSettings values.
        for (SettingsPage section : sections) {
            section.load();
        }
        bindButtons();
    }
}
