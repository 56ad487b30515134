/*
 * One page of the scroll welcome, built from a page id kept in its arguments. newInstance stores
 * the id and onCreate reads it back. onCreateView picks the layout from the id, and onViewCreated
 * wires page "2"'s start button to the host. The host is cast to PageActionListener on attach, and
 * a host without it fails with ClassCastException. The remaining callbacks only log the lifecycle
 * with the page id.
 */
package com.dortalor.lh.guide.welcome.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dortalor.lh.R;

public class WelcomePageFragment extends Fragment {

  public interface PageActionListener {
    void onStartClicked();
  }

  private final String logTag = WelcomePageFragment.class.getSimpleName();

  private PageActionListener listener;
  /**
   * Stays empty until onCreate reads the argument.
   */
  private String pageId = "";

  /**
   * The id goes into a one-entry Bundle under "PAGE", and onCreate reads it back.
   */
  public static WelcomePageFragment newInstance(String id) {
    WelcomePageFragment fragment = new WelcomePageFragment();

    Bundle args = new Bundle(1);
    args.putString("PAGE", id);
    fragment.setArguments(args);

    return fragment;
  }

  public WelcomePageFragment() {
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(logTag, pageId + " - onCreateView");
    // Any id other than "1" or "2" falls through to the page-one layout.
    switch (pageId) {
      case "1":
        return inflater.inflate(R.layout.fragment_scroll_welcome_one, container, false);
      case "2":
        return inflater.inflate(R.layout.fragment_scroll_welcome_two, container, false);
    }
    return inflater.inflate(R.layout.fragment_scroll_welcome_one, container, false);
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Below API 23 the host is also cast here; the Context overload casts it on every level.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      try {
        listener = (PageActionListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
            + " must implement OnHeadlineSelectedListener");
      }
    }
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      listener = (PageActionListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnHeadlineSelectedListener");
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Only the second page carries the start button
    if (pageId.equals("2")) {
      // getView() returns the view just built by onCreateView, so the lookup searches the page-two
      // layout.
      Button button = (Button) getView().findViewById(R.id.welcome_btn_start_app);
      button.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // listener was set in onAttach, which runs before this view exists.
          listener.onStartClicked();
        }
      });
    }
    Log.d(logTag, pageId + " - onViewCreated");
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    assert getArguments() != null;
    // newInstance always stores "PAGE". Without it, getString returns null and the string switch
    // in onCreateView would throw NullPointerException.
    pageId = getArguments().getString("PAGE");
    Log.d(logTag, pageId + " - onCreate");
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.d(logTag, pageId + " - onActivityCreated");
  }

  @Override public void onDestroyView() {
    Log.d(logTag, pageId + " - onDestroyView");
    super.onDestroyView();
  }

  @Override public void onDestroy() {
    Log.d(logTag, pageId + " - onDestroy");
    super.onDestroy();
  }
}
