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

/**
 * One page of the swipe welcome screen, selected by a page id. The host must implement
 * PageActionListener, or attaching throws ClassCastException.
 */
public class WelcomePageFragment extends Fragment {

  public interface PageActionListener {
    void onStartClicked();
  }

  private final String logTag = WelcomePageFragment.class.getSimpleName();

  private PageActionListener listener;
  private String pageId = "";

  /**
   * The id goes into a one-entry Bundle under "PAGE", and f reads it back from c().
   */
  public static WelcomePageFragment newInstance(String id) {
    WelcomePageFragment fragment = new WelcomePageFragment();

    Bundle args = new Bundle(1);
    args.putString("PAGE", id);
    fragment.b(args);

    return fragment;
  }

  public WelcomePageFragment() {
  }

  @Override public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(logTag, pageId + " - onCreateView");
    // "2" gets the second layout; any other id falls back to the first.
    switch (pageId) {
      case "1":
        return inflater.inflate(R.layout.fragment_scroll_welcome_one, container, false);
      case "2":
        return inflater.inflate(R.layout.fragment_scroll_welcome_two, container, false);
    }
    return inflater.inflate(R.layout.fragment_scroll_welcome_one, container, false);
  }

  @Override public void a(Activity activity) {
    super.a(activity);
    // The cast is done here only below API 23. The Context overload below does it on every
    // version.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      try {
        listener = (PageActionListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
            + " must implement OnHeadlineSelectedListener");
      }
    }
  }

  @Override public void a(Context context) {
    super.a(context);
    try {
      listener = (PageActionListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnHeadlineSelectedListener");
    }
  }

  @Override public void a(View view, Bundle savedInstanceState) {
    super.a(view, savedInstanceState);
    // Only the second page carries the start button
    if (pageId.equals("2")) {
      Button button = (Button) o().findViewById(R.id.welcome_btn_start_app);
      button.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          listener.onStartClicked();
        }
      });
    }
    Log.d(logTag, pageId + " - onViewCreated");
  }

  @Override public void f(Bundle savedInstanceState) {
    super.f(savedInstanceState);
    assert c() != null;
    // newInstance always stores "PAGE". Without it, getString returns null and the string switch
    // in a(LayoutInflater, ...) would throw NullPointerException.
    pageId = c().getString("PAGE");
    Log.d(logTag, pageId + " - onCreate");
  }

  @Override public void h(Bundle savedInstanceState) {
    super.h(savedInstanceState);
    Log.d(logTag, pageId + " - onActivityCreated");
  }

  @Override public void t() {
    Log.d(logTag, pageId + " - onDestroyView");
    super.t();
  }

  @Override public void u() {
    Log.d(logTag, pageId + " - onDestroy");
    super.u();
  }
}
