/*
 * Runs the first screen before login: a three-page guide with dot indicators, a WeChat login
 * button, and terms and privacy links that slide in a TermsFragment over the screen. onCreate
 * binds the views and sends a user who is already logged in to MainActivity. It then requests
 * permissions and, if that throws, shows a dialog pointing to the app settings, before wiring
 * text, listeners, pager and storage. A back press first pops any open terms fragment; otherwise a
 * second press within two seconds is needed to leave. Permission results that come back denied
 * with no rationale reopen the settings dialog.
 */
package com.dortalor.lh.guide.wx;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.util.AppPrefs;
import com.dortalor.util.ClickHandler;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PermissionUtils;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.GuidePageFragment;
import com.dortalor.lh.guide.GuidePagerAdapter;
import com.dortalor.lh.setting.TermsFragment;
import com.dortalor.lh.wxapi.WeChatHelper;

import java.util.ArrayList;
import java.util.List;

public class WXGuideActivity extends BasicActivity {
    private RelativeLayout wxLoginLayout;
    private ViewPager guideViewPager;
    private ImageView dotOne;
    private ImageView dotTwo;
    private ImageView dotThree;
    private TextView termsText;
    private TextView privacyText;
    private long lastBackPressTime;
    private Dialog customPermissionDialog;
    /**
     * The dots follow onPageScrolled rather than onPageSelected. The position passed there is the
     * page at the left edge, so when dragging from page 0 toward page 1, dot one stays lit until
     * page 1 fills the screen.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            updatePageDots(position);
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
    /**
     * Handles the three views wired in bindListeners. Both text links open the same terms and
     * privacy fragment, differing only in the role they pass.
     */
    private ClickHandler clickListener = new ClickHandler() {
        @Override
        protected void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.wx_lay_btn_wx_login:
                    WeChatHelper.requestLogin(WXGuideActivity.this.context);
                    // Finishing right after the login request takes this guide off the back stack,
                    // so it is not returned to.
                    WXGuideActivity.this.finish();
                    return;

                case R.id.wx_txt_terms:
                    showTermsFragment("setting_fragment_terms_privacy", "terms");
                    return;

                case R.id.wx_txt_privacy:
                    showTermsFragment("setting_fragment_terms_privacy", "privacy");
                    return;
            }

        }

    };

    /**
     * Only the name "setting_fragment_terms_privacy" is handled, and any other name does nothing.
     * The role goes to the fragment as its "type" argument. The fragment is added over the
     * container rather than replacing it, and its back-stack entry and tag share that name, which
     * onBackPressed looks up to pop it.
     */
    private void showTermsFragment(String fragmentName, String fragmentRole) {
        Bundle bundle = new Bundle();
        switch (fragmentName) {
            case "setting_fragment_terms_privacy":
                TermsFragment termsFragment = new TermsFragment();
                bundle.putString("type", fragmentRole);
                termsFragment.setArguments(bundle);
                // The first pair of animations slides the fragment in from the right on entry; the
                // second pair slides it out to the right when the back stack pops it.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in, R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing, R.animator.fragment_anim_slide_right_out)
                        .add(R.id.wx_fragment_container, termsFragment, fragmentName)
                        .addToBackStack(fragmentName).commit();
                break;
        }
    }

    /**
     * Exactly one dot is lit for any position. Position 0, or any value other than 1 or 2, falls
     * to the default and lights the first dot; for example, position 5 lights dot one.
     */
    private void updatePageDots(int position) {
        switch (position) {
            default:
                dotOne.setBackgroundResource(R.drawable.login_scroll_dot_select);
                dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                dotThree.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                break;
            case 1:
                dotOne.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_select);
                dotThree.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                break;
            case 2:
                dotOne.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                dotThree.setBackgroundResource(R.drawable.login_scroll_dot_select);
                break;
        }

    }

    /**
     * The stored login flag defaults to false. When it is true, this opens MainActivity and
     * finishes, but onCreate still runs its remaining steps afterwards.
     */
    private void openMainIfLoggedIn() {
        Boolean isLogin = AppPrefs.getUserBasicLoginStatus(context, false);
        if (isLogin) {
            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void initTracking() {
        JsonStorage.initStorage(this);
    }

    private void setupPager() {
        // Three pages are built, which matches the three dots handled in updatePageDots.
        List<Fragment> fragments = buildGuidePages();
        GuidePagerAdapter adapter = new GuidePagerAdapter(getSupportFragmentManager(), fragments);
        guideViewPager.setAdapter(adapter);
    }

    private List<Fragment> buildGuidePages() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(GuidePageFragment.newInstance("1"));
        fragments.add(GuidePageFragment.newInstance("2"));
        fragments.add(GuidePageFragment.newInstance("3"));
        return fragments;
    }

    private void bindViews() {
        // The inherited context field is set here first, because openMainIfLoggedIn, the
        // permission calls and the dialog all read it.
        context = this;
        wxLoginLayout = (RelativeLayout) findViewById(R.id.wx_lay_btn_wx_login);
        guideViewPager = (ViewPager) findViewById(R.id.guild_viewpager);
        dotOne = (ImageView) findViewById(R.id.login_image_dot_one);
        dotTwo = (ImageView) findViewById(R.id.login_image_dot_two);
        dotThree = (ImageView) findViewById(R.id.login_image_dot_three);
        termsText = (TextView) findViewById(R.id.wx_txt_terms);
        privacyText = (TextView) findViewById(R.id.wx_txt_privacy);
    }

    /**
     * Builds two HTML snippets. The first is the terms label, underlined in pink and padded with
     * spaces. The second is the word "and" in white followed by the underlined pink privacy label.
     * Putting them in separate TextViews lets each link take its own click.
     */
    private void setupTermsText() {
        String termsPart = " <font color=#FFB0C0><u>" + getString(R.string.register_terms) + "</u></font> ";
        String andPart = "<font color=#ffffff>" + getString(R.string.register_and) + "</font>";
        String privacyPart = " <font color=#FFB0C0><u>" + getString(R.string.register_privacy) + "</u></font>";
        String andWithPrivacy = andPart + privacyPart;
        termsText.setText(Html.fromHtml(termsPart));
        privacyText.setText(Html.fromHtml(andWithPrivacy));
    }

    /**
     * This must run after bindViews, since every view set up here comes from there.
     */
    private void bindListeners() {
        wxLoginLayout.setOnClickListener(clickListener);
        termsText.setOnClickListener(clickListener);
        privacyText.setOnClickListener(clickListener);
        guideViewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Any earlier dialog is dismissed, so only one stays on screen. The dialog cannot be
     * cancelled, so the user has to tap yes or no, and both answers end up finishing this
     * activity.
     */
    private void showPermissionDialog() {
        if (customPermissionDialog != null) {
            customPermissionDialog.dismiss();
        }
        customPermissionDialog = new Dialog(context);
        customPermissionDialog.setContentView(R.layout.custom_permission_dialog);
        customPermissionDialog.setCancelable(false);
        TextView yesText = (TextView) customPermissionDialog.findViewById(R.id.custom_permission_dialog_text_yes);
        TextView noText = (TextView) customPermissionDialog.findViewById(R.id.custom_permission_dialog_text_no);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.custom_permission_dialog_text_yes:
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package" URI carrying this app's package name makes the settings
                            // action open this app's own details page.
                            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            startActivity(intent);
                        } catch (Exception e) {
                        } finally {
                            // The finally block finishes and dismisses even when starting the
                            // settings screen throws, because the exception itself is ignored.
                            finish();
                            customPermissionDialog.dismiss();
                        }
                        break;
                    case R.id.custom_permission_dialog_text_no:
                        customPermissionDialog.dismiss();
                        finish();
                        break;
                }
            }
        };
        yesText.setOnClickListener(listener);
        noText.setOnClickListener(listener);
        customPermissionDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Both lookups use the same tag, so a non-null result from either means a terms fragment
        // is showing, and popping the top back-stack entry closes it.
        android.app.Fragment registerFragment = getFragmentManager().findFragmentByTag("setting_fragment_terms_privacy");
        android.app.Fragment loginFragment = getFragmentManager().findFragmentByTag("setting_fragment_terms_privacy");
        if (registerFragment != null || loginFragment != null) {
            getFragmentManager().popBackStack();
            return;
        }

        // A second back press within two seconds leaves the screen.
        if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            showHint(getString(R.string.leave_back_hint), false);
            // Example: a first press at t=10000 ms stores 10000. A second press at 11500 passes
            // the check because 12000 > 11500. A press at 12500 instead shows the hint again and
            // restarts the window.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_guide);
        // Views are bound before anything else because the login check and the permission request
        // both need the context set in bindViews.
        bindViews();
        openMainIfLoggedIn();
        try {
            PermissionUtils.requestNeededPermissions(context);
        } catch (Exception e) {
            // Any exception while requesting permissions falls back to the dialog that sends the
            // user to the app settings.
            showPermissionDialog();
        }

        setupTermsText();
        bindListeners();
        setupPager();
        initTracking();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int length = permissions.length;
        for (int index = 0; index < length; index++) {
            String permissionCheck = permissions[index];
            try {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED
                        && !shouldShowRequestPermissionRationale(permissionCheck)) {
                    showPermissionDialog();
                } else {
                    PermissionUtils.onRequestPermissionsResult(requestCode, permissions,
                            grantResults, context);
                }
            } catch (Exception e2) {
                showPermissionDialog();
            }

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // This re-checks permissions when the activity comes back after being stopped, so changes
        // made on another screen are picked up.
        PermissionUtils.checkPermissions(context);
    }
}
