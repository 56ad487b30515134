/*
 * Shows one page of the calendar tutorial, chosen by a page string passed in through the fragment
 * arguments. newInstance stores the string under "PAGE", and onCreate reads it back into the page
 * field before onCreateView picks the layout, so that order of callbacks is what makes the choice
 * work. The other lifecycle callbacks only log the page alongside each step.
 */
package com.dortalor.lh.tutorial.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortalor.lh.R;

public class CalendarTutorialFragment extends Fragment {
    private final String tag = CalendarTutorialFragment.class.getSimpleName();
    private String page = "";


    /**
     * Build the fragment through this factory and not the constructor: onCreate reads the page
     * from this arguments bundle, and the framework hands the same bundle back when it recreates
     * the fragment.
     */
    public static CalendarTutorialFragment newInstance(String page) {
        Bundle bundle = new Bundle(1);

        bundle.putString("PAGE", page);
        CalendarTutorialFragment mainFragment = new CalendarTutorialFragment();
        mainFragment.setArguments(bundle);
        return mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        Log.d(tag, page + " - onCreateView");

        // Only "1" and "2" are recognised; any other string, such as "7", falls to the default and
        // shows the first page's layout. The page must be non-null here, since switching on a null
        // String throws NullPointerException.
        switch (page) {
            case "1":
                view = inflater.inflate(R.layout.fragment_tutorial_calendar_one, container, false);
                break;

            case "2":
                view = inflater.inflate(R.layout.fragment_tutorial_calendar_two, container, false);
                break;

            default:
                view = inflater.inflate(R.layout.fragment_tutorial_calendar_one, container, false);
                break;
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(tag, page + " - onViewCreated");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so page holds the argument by the time the layout is chosen;
        // getArguments() has a value only when the fragment came from newInstance.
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
