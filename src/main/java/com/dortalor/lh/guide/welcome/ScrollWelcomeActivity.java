/*
 * Shows a two-page swipeable welcome whose second page holds the start button. onCreate requests
 * permissions and registers the dot-updating page listener. It then fills the pager with two
 * WelcomePageFragment pages with ids "1" and "2". The fragment calls onStartClicked through the
 * PageActionListener it finds on its host, which opens the WeChat or plain guide and finishes. A
 * denied permission leads to a blocking dialog that either opens app settings or closes the
 * activity.
 */
package com.dortalor.lh.guide.welcome;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.NewGuildActivity;
import com.dortalor.lh.guide.welcome.pages.PageFragmentAdapter;
import com.dortalor.lh.guide.welcome.pages.WelcomePageFragment;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.wxapi.WeChatHelper;
import com.dortalor.util.PermissionUtils;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class ScrollWelcomeActivity extends BasicActivity
    implements WelcomePageFragment.PageActionListener {

  private ViewPager welcomePager;
  private ImageView dotOne;
  private ImageView dotTwo;

  private Dialog permissionDialog;

  /**
   * Only page selection is used; scroll progress and state changes are ignored.
   */
  ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageSelected(int position) {
      updateDots(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  };

  private void updateDots(int position) {
    // Position 1 selects the second dot; position 0, or any other value, selects the first.
    switch (position) {
      case 1:
        dotOne.setBackgroundResource(R.drawable.welcome_scroll_dot_unselect);
        dotTwo.setBackgroundResource(R.drawable.welcome_scroll_dot_select);
        break;
      default:
        dotOne.setBackgroundResource(R.drawable.welcome_scroll_dot_select);
        dotTwo.setBackgroundResource(R.drawable.welcome_scroll_dot_unselect);
        break;
    }
  }

  private void initViews() {
    welcomePager = (ViewPager) findViewById(R.id.welcome_viewpager);
    dotOne = (ImageView) findViewById(R.id.welcome_dot_one);
    dotTwo = (ImageView) findViewById(R.id.welcome_dot_two);
  }

  private void registerPageListener() {
    welcomePager.addOnPageChangeListener(pageChangeListener);
  }

  private void setupPager() {
    List<Fragment> pages = createPages();
    PageFragmentAdapter adapter = new PageFragmentAdapter(getSupportFragmentManager(), pages);
    welcomePager.setAdapter(adapter);
  }

  private List<Fragment> createPages() {
    List<Fragment> pages = new ArrayList<>();
    // These ids must match the cases in WelcomePageFragment.onCreateView; "2" is also the only
    // page that wires the start button.
    pages.add(WelcomePageFragment.newInstance("1"));
    pages.add(WelcomePageFragment.newInstance("2"));
    return pages;
  }

  private void showPermissionDialog() {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override public void onClick(View v) {
        switch (v.getId()) {
          case R.id.custom_permission_dialog_text_yes:
            try {
              Intent intent = new Intent();
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              Uri uri = Uri.fromParts("package", activityContext.getPackageName(), null);
              intent.setData(uri);
              startActivity(intent);
            } catch (Exception e) {
              // Do nothing here;
            } finally {
              // finish and dismiss run even when no settings screen can handle the intent.
              ScrollWelcomeActivity.this.finish();
              permissionDialog.dismiss();
            }
            break;
          case R.id.custom_permission_dialog_text_no:
            permissionDialog.dismiss();
            ScrollWelcomeActivity.this.finish();
            break;
          default:
            break;
        }
      }
    };
    // An open dialog is closed before a new one is built, so several denials in one result leave
    // only one dialog showing.
    if (permissionDialog != null && permissionDialog.isShowing()) {
      permissionDialog.dismiss();
    }
    permissionDialog = new Dialog(activityContext);
    permissionDialog.setContentView(R.layout.custom_permission_dialog);
    permissionDialog.setCancelable(false);
    TextView yes = (TextView) permissionDialog.findViewById(R.id.custom_permission_dialog_text_yes);
    TextView no = (TextView) permissionDialog.findViewById(R.id.custom_permission_dialog_text_no);
    yes.setOnClickListener(listener);
    no.setOnClickListener(listener);

    permissionDialog.show();
  }

  /**
   * Called by the start button on page "2"; finishing drops the welcome screen from the back
   * stack.
   */
  @Override public void onStartClicked() {
    Intent intent = new Intent();
    if (WeChatHelper.isWxInstalled(activityContext)) {
      intent.setClass(activityContext, WXGuideActivity.class);
    } else {
      intent.setClass(activityContext, NewGuildActivity.class);
    }
    startActivity(intent);
    finish();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
    setContentView(R.layout.activity_scroll_welcome);
    initViews();
    try {
      PermissionUtils.requestNeededPermissions(activityContext);
    } catch (Exception e) {
      showPermissionDialog();
    }
    registerPageListener();
    setupPager();
  }

  @TargetApi(Build.VERSION_CODES.M) @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    for (int i = 0; i < permissions.length; i++) {
      String permission = permissions[i];
      try {
        // For each permission, a denial with no rationale to show opens the dialog. Otherwise the
        // whole result arrays go to PermissionUtils, once per such permission. Any exception also
        // opens the dialog.
        if (grantResults[i] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(
            permission)) {
          showPermissionDialog();
        } else {
          PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults,
              activityContext);
        }
      } catch (Exception e) {
        showPermissionDialog();
      }
    }
  }

  @Override protected void onRestart() {
    super.onRestart();
    // Checks permissions again whenever the activity returns from stopped, such as after the
    // settings page.
    PermissionUtils.checkPermissions(activityContext);
  }
}
