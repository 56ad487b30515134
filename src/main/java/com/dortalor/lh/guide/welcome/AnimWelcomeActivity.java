/*
 * Shows a welcome screen that plays a two-stage animation, then opens a guide screen when its
 * start button is pressed. onCreate first wires the views and sends a logged-in user to
 * MainActivity. It then asks PermissionUtils for permissions, falling back to a blocking dialog if
 * that throws, and starts the animation. A delayed runnable starts the size-out, and the shared
 * listener posts the cross-fade when it ends. animStep tells that listener which stage is calling
 * it.
 */
package com.dortalor.lh.guide.welcome;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.NewGuildActivity;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.wxapi.WeChatHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.ClickHandler;
import com.dortalor.util.PermissionUtils;

import io.fabric.sdk.android.Fabric;

public class AnimWelcomeActivity extends BasicActivity {

  private Context context;

  private RelativeLayout allViewLayout;
  private RelativeLayout welcomeViewLayout;
  private Button startAppButton;

  private Dialog permissionDialog;

  // Btn click listener;
  private ClickHandler startAppClickListener = new ClickHandler() {

    // WeChat installed leads to the WeChat guide, otherwise NewGuildActivity; finishing means back
    // does not return to this screen.
    @Override protected void onViewClick(View v) {
      int id = v.getId();
      switch (id) {
        case R.id.welcome_btn_start_app:
          Intent intent = new Intent();
          if (WeChatHelper.isWxInstalled(context)) {
            intent.setClass(context, WXGuideActivity.class);
          } else {
            intent.setClass(context, NewGuildActivity.class);
          }
          startActivity(intent);
          AnimWelcomeActivity.this.finish();
          break;
      }
    }
  };

  /**
   * 0 while the size-out runs, 1 from the moment it ends; it never returns to 0.
   */
  private int animStep = 0;

  private Handler handler = new Handler();
  private Runnable loginSizeOutRunnable = new Runnable() {

    @Override public void run() {
      Animation anim = AnimationUtils.loadAnimation(context, R.anim.login_logot_sizeout);

      /**
       * animationListener is shared by the animations here,
       * and animStep tells which step is running;
       */
      anim.setAnimationListener(animationListener);
      welcomeViewLayout.startAnimation(anim);
    }
  };

  private Runnable fadeInRunnable = new Runnable() {

    @Override public void run() {
      // Only the fade-out gets the listener. Its start shows allViewLayout and its end hides
      // welcomeViewLayout, so the fade-in needs no listener. Both start together, giving a
      // cross-fade.
      Animation fadeoutAnim = AnimationUtils.loadAnimation(context, R.anim.normal_fadeout);
      Animation fadeinAnim = AnimationUtils.loadAnimation(context, R.anim.login_bt_fadein);
      fadeoutAnim.setAnimationListener(animationListener);
      welcomeViewLayout.startAnimation(fadeoutAnim);
      allViewLayout.startAnimation(fadeinAnim);
    }
  };

  Animation.AnimationListener animationListener = new Animation.AnimationListener() {

    @Override public void onAnimationStart(Animation animation) {
      // Each layout becomes visible only when its own stage begins, so neither shows early.
      if (animStep == 0) {
        welcomeViewLayout.setVisibility(View.VISIBLE);
      } else if (animStep == 1) {
        allViewLayout.setVisibility(View.VISIBLE);
      }
    }

    @Override public void onAnimationRepeat(Animation animation) {

    }

    @Override public void onAnimationEnd(Animation animation) {
      if (animStep == 0) {
        // Timeline: the size-out starts 500 ms after onCreate, and the cross-fade starts 500 ms
        // after the size-out ends. animStep becomes 1 right after posting, and the runnable runs
        // later on the same thread, so the fade-out's callbacks see step 1.
        handler.postDelayed(fadeInRunnable, 500);
        animStep = 1;
      } else if (animStep == 1) {
        welcomeViewLayout.setVisibility(View.INVISIBLE);
      }
    }
  };

  private void initViews() {
    // Must be set first, because every later step and callback reads this field.
    context = this;
    allViewLayout = (RelativeLayout) findViewById(R.id.welcome_lay_all_view);
    welcomeViewLayout = (RelativeLayout) findViewById(R.id.welcome_lay_welcome_view);
    startAppButton = (Button) findViewById(R.id.welcome_btn_start_app);
  }

  private void gotoMainIfNeeded() {
    // A true stored login status skips the welcome flow and opens MainActivity.
    if (AppPrefs.getUserBasicLoginStatus(context, false)) {
      Intent intent = new Intent();
      intent.setClass(context, MainActivity.class);
      startActivity(intent);
      this.finish();
    }
  }

  private void bindStartButton() {
    startAppButton.setOnClickListener(startAppClickListener);
  }

  private void playWelcomeAnimation() {
    handler.postDelayed(loginSizeOutRunnable, 500);
  }

  private void showPermissionDialog() {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override public void onClick(View v) {

        switch (v.getId()) {
          // Opens this app's page in system settings, where the user can grant permissions by
          // hand.
          case R.id.custom_permission_dialog_text_yes:
            try {
              Intent intent = new Intent();
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              Uri uri = Uri.fromParts("package", context.getPackageName(), null);
              intent.setData(uri);
              startActivity(intent);
            } catch (Exception e) {
              // Do nothing here;
            } finally {
              // Runs whether or not the settings screen could be opened, so the dialog closes and
              // the activity ends either way.
              AnimWelcomeActivity.this.finish();
              permissionDialog.dismiss();
            }
            break;
          case R.id.custom_permission_dialog_text_no:
            permissionDialog.dismiss();
            AnimWelcomeActivity.this.finish();
            break;
          default:
            break;
        }
      }
    };
    permissionDialog = new Dialog(context);
    permissionDialog.setContentView(R.layout.custom_permission_dialog);
    // Not cancelable, so back or an outside touch cannot close it; only yes or no can.
    permissionDialog.setCancelable(false);
    TextView yes = (TextView) permissionDialog.findViewById(R.id.custom_permission_dialog_text_yes);
    TextView no = (TextView) permissionDialog.findViewById(R.id.custom_permission_dialog_text_no);
    yes.setOnClickListener(listener);
    no.setOnClickListener(listener);

    permissionDialog.show();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
    setContentView(R.layout.activity_anim_welcome);
    initViews();
    gotoMainIfNeeded();
    try {
      // Any exception from the request is treated as a permission failure and shows the dialog;
      // the rest of onCreate still runs.
      PermissionUtils.requestNeededPermissions(context);
    } catch (Exception e) {
      showPermissionDialog();
    }
    bindStartButton();
    playWelcomeAnimation();
  }

  /**
   * shouldShowRequestPermissionRationale needs API 23.
   */
  @TargetApi(Build.VERSION_CODES.M) @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    for (int i = 0; i < permissions.length; i++) {
      String permission = permissions[i];
      try {
        // A denial with no rationale to show usually means the system will not ask again, so
        // settings is the route left. Example: permissions {A, B} with results {GRANTED, DENIED},
        // B blocked. A passes the full arrays to PermissionUtils, and B opens the dialog.
        if (grantResults[i] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(
            permission)) {
          showPermissionDialog();
        } else {
          PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults,
              context);
        }
      } catch (Exception e) {
        showPermissionDialog();
      }
    }
  }

  @Override protected void onRestart() {
    super.onRestart();
    // Runs on return from the stopped state, for example after the settings page, and checks
    // permissions again.
    PermissionUtils.checkPermissions(context);
  }
}
