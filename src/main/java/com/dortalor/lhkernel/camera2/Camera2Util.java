package com.dortalor.lhkernel.camera2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Size helpers for choosing camera outputs, and the dialog shown when the camera cannot be used.
 */
public class Camera2Util {

    /**
     * Orders sizes by pixel count; long arithmetic keeps large sensors from overflowing.
     */
    public static class AreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Picks the smallest choice with the aspect ratio of aspectRatio that covers the view (either
     * orientation), else the largest one with that ratio, else the first choice.
     */
    static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        List<Size> bigEnough = new ArrayList<>();
        List<Size> tooSmall = new ArrayList<>();
        for (Size option : choices) {
            if ((long) option.getWidth() * aspectRatio.getHeight() != (long) option.getHeight() * aspectRatio.getWidth()) {
                continue;
            }
            if (Math.max(option.getWidth(), option.getHeight()) >= longSide
                    && Math.min(option.getWidth(), option.getHeight()) >= shortSide) {
                bigEnough.add(option);
            } else {
                tooSmall.add(option);
            }
        }
        if (!bigEnough.isEmpty()) {
            return Collections.min(bigEnough, new AreaComparator());
        }
        if (!tooSmall.isEmpty()) {
            return Collections.max(tooSmall, new AreaComparator());
        }
        return choices[0];
    }

    /**
     * Tells the user the camera cannot be used and closes the activity on OK.
     */
    public static class CameraUnsupportedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage("This device's camera does not support the Camera2 API.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> getActivity().finish())
                    .create();
        }
    }
}
