/*
 * Displays one page of the sign-in guide. The page key is stored in the arguments bundle under
 * "PAGE" and read back in onCreate, before onCreateView uses it to choose the layout. The
 * lifecycle callbacks only log the key so each page's creation and teardown can be traced.
 */
package com.dortalor.lh.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortalor.lh.R;

public class GuidePageFragment extends Fragment {

    private final String TAG = GuidePageFragment.class.getSimpleName();
    private String page = "";


    /**
     * Putting the key in the arguments lets the system restore it along with the fragment when it
     * recreates the fragment.
     */
    public static final GuidePageFragment newInstance(String page) {
        GuidePageFragment fragment = new GuidePageFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("PAGE", page);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;
        Log.d(TAG, page + " - onCreateView");

        // "1", "2" and "3" map to the guide layouts two, three and four. Any other key falls back
        // to the layout for "1".
        switch (page) {
            case "1":
            view = inflater.inflate(R.layout.fragment_login_guild_two, container, false);
            break;

        case "2":

            view = inflater.inflate(R.layout.fragment_login_guild_three, container, false);
            break;

        case "3":

            view = inflater.inflate(R.layout.fragment_login_guild_four, container, false);
            break;
        default:
            view = inflater.inflate(R.layout.fragment_login_guild_two, container, false);
            break;
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, page + " - onViewCreated");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // onCreate runs before onCreateView, so the key is set by the time the layout is chosen.
        page = bundle.getString("PAGE");
        Log.d(TAG, page + " - onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, page + " - onActivityCreated");
    }

    @Override
    public void onDestroyView() {

        Log.d(TAG, page + " - onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, page + " - onDestroy");
        super.onDestroy();
    }
}
