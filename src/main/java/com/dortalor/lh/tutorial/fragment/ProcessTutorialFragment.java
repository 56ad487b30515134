/*
 * Shows one page of the process tutorial, chosen from three layouts by a page string passed in
 * through the fragment arguments. newInstance stores the string under "PAGE", onCreate reads it
 * into the page field, and onCreateView then inflates the matching layout. The other lifecycle
 * callbacks only log the page with each step.
 */
package com.dortalor.lh.tutorial.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortalor.lh.R;

public class ProcessTutorialFragment extends Fragment {
    private final String tag = ProcessTutorialFragment.class.getSimpleName();
    private String page = "";

    /**
     * Build the fragment here rather than with the constructor, because onCreate reads the page
     * from this arguments bundle, which the framework keeps across recreation.
     */
    public static ProcessTutorialFragment newInstance(String page) {
        Bundle bundle = new Bundle(1);

        bundle.putString("PAGE", page);
        ProcessTutorialFragment mainFragment = new ProcessTutorialFragment();
        mainFragment.setArguments(bundle);
        return mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        Log.d(tag, page + " - onCreateView");

        // Pages "1" to "3" each have a layout; any other string, such as "4", falls back to the
        // first one. The page must be non-null, as switching on a null String throws.
        switch (page) {
            case "1":
                view = inflater.inflate(R.layout.fragment_tutorial_process_one, container, false);
                break;

            case "2":
                view = inflater.inflate(R.layout.fragment_tutorial_process_two, container, false);
                break;

            case "3":
                view = inflater.inflate(R.layout.fragment_tutorial_process_three, container, false);
                break;

            default:
                view = inflater.inflate(R.layout.fragment_tutorial_process_one, container, false);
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

        // Must run before onCreateView so the layout switch sees the argument; getArguments() is
        // set only for fragments made by newInstance.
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
