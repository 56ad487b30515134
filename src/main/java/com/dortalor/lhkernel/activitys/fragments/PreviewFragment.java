/*
 * Shows a text summary and an image read from the folder passed in the "path" argument.
 * onCreateView inflates the layout. onActivityCreated then looks up the two views and loads the
 * files into them; both steps need the view, so they run after onCreateView.
 */
package com.dortalor.lhkernel.activitys.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortalor.lhkernel.utils.AppUtils;

import java.io.File;

public class PreviewFragment extends Fragment {
    String path;
    TextView infoText;
    ImageView preview;


    private void readArguments(){
        Bundle bundle = getArguments();
        // The fragment must be created with arguments holding "path"; without arguments
        // getArguments returns null and this line throws.
        path = bundle.getString("path");

        infoText = (TextView) getView().findViewById(
                getActivity().getResources().getIdentifier("list_item_text_show", "id", getActivity().getPackageName()));
        preview = (ImageView) getView().findViewById(
                getActivity().getResources().getIdentifier("list_item_img", "id", getActivity().getPackageName()));
    }

    private void loadPreview(){
        try {
            String infoStr = "error!";
            // The text file is named after the device's Build.PRODUCT, so each device model reads
            // its own file; if that file is missing the text shows "error!".
            String infoPath =  path + "/" + Build.PRODUCT + ".txt";
            File infoFile = new File(infoPath);
            if(infoFile.exists()){
                infoStr = AppUtils.readFile(infoPath);
            }

            infoText.setText(infoStr);

            String imageString =  path + "/get_Value_number_three.jpg";
            File imageFile = new File(imageString);
            // A missing image leaves the ImageView unchanged. Any exception while reading is
            // printed and otherwise ignored.
            if(imageFile.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                preview.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        readArguments();
        loadPreview();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(
                getActivity().getResources().getIdentifier("pixo_fragment_list_item", "layout", getActivity().getPackageName()),
                container, false);
    }
}
