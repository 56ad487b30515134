/*
 * Shows one page of the main-screen tutorial and, on the first page, passes a tap on a circle area
 * to the host activity. The page string comes in through the arguments bundle set by newInstance
 * and is read in onCreate, before the view is built. The host must implement
 * OnCircleClickListener: onAttach casts the host into the listener field, and the click handler
 * set up for page "1" calls it.
 */
package com.dortalor.lh.tutorial.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dortalor.lh.R;

public class MainTutorialFragment extends Fragment {
    private final String tag = MainTutorialFragment.class.getSimpleName();
    private String page = "";
    private RelativeLayout circleClickArea;
    /**
     * Set in onAttach from the host, so it is null until the fragment is attached.
     */
    OnCircleClickListener listener;

    /**
     * Implemented by the host activity to learn that the circle on the first tutorial page was
     * tapped.
     */
    public interface OnCircleClickListener {
        void onCircleClick();
    }

    public static MainTutorialFragment newInstance(String page) {
        Bundle bundle = new Bundle(1);

        bundle.putString("PAGE", page);
        MainTutorialFragment mainFragment = new MainTutorialFragment();
        mainFragment.setArguments(bundle);
        return mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        Log.d(tag, page + " - onCreateView");

        // Unknown page strings, such as "3", fall back to the first page's layout; a null page
        // would throw at this switch.
        switch (page) {
            case "1":
                view = inflater.inflate(R.layout.fragment_tutorial_main_one, container, false);
                break;

            case "2":
                view = inflater.inflate(R.layout.fragment_tutorial_main_two, container, false);
                break;

            default:
                view = inflater.inflate(R.layout.fragment_tutorial_main_one, container, false);
                break;
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This older overload casts only below level 23; from 23 on, the cast is left to
        // onAttach(Context).
        if (Build.VERSION.SDK_INT < 23) {
            try {
                listener = (MainTutorialFragment.OnCircleClickListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement the interface fails here with ClassCastException when the
        // fragment is attached, not later on the first tap.
        try {
            listener = (MainTutorialFragment.OnCircleClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the first page wires up the circle area; a tap calls the host through listener,
        // which onAttach has set by the time the view exists.
        if (page.equals("1")) {
            circleClickArea = (RelativeLayout) getView().findViewById(R.id.main_page_tutorial_circle_click_area);
            circleClickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCircleClick();
                }
            });
        }

        Log.d(tag, page + " - onViewCreated");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        page = getArguments().getString("PAGE");
        Log.d(tag, page + " - onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, page + " - onActivityCreated");
    }

    @Override
    public void onDestroyView() {
        Log.d(tag, page + " - onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(tag, page + " - onDestroy");
        super.onDestroy();
    }
}
