/*
 * Runs the entry guide screen: a three-page swipeable intro with dot indicators, plus register and
 * login buttons. onCreate sets up crash reporting and binds views, then jumps to MainActivity if
 * the stored login flag is set. It then requests permissions, wires listeners, builds the pager
 * and initialises JSON storage. A denied permission that will not be asked again, or any exception
 * during the request, shows a non-cancelable dialog that either opens the app's settings or closes
 * the screen.
 */
package com.dortalor.lh.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PermissionUtils;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.login.LoginActivity;
import com.dortalor.lh.guide.register.RegisterActivity;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;

public class NewGuildActivity extends BasicActivity {


	/**
	 * Set in bindViews to the running instance, so other code can reach this activity through the
	 * class.
	 */
	public static Activity activity;
	private Context context;

	private RelativeLayout registerLayout;
	private LinearLayout loginLayout;
	private ViewPager viewPager;
	private ImageView dotOne;
	private ImageView dotTwo;
	private ImageView dotThree;
	private long lastBackPressMillis;
	private Dialog permissionDialog;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// position is the page at the left edge of the scroll. When swiping from page 0 to 1,
			// the first dot stays lit until page 1 has fully settled.
			updateDots(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
		}
	};

	/**
	 * Positions 1 and 2 light the second and third dots; every other position, including 0, lights
	 * the first.
	 */
	private void updateDots(int position) {

		switch (position) {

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

		default:
			dotOne.setBackgroundResource(R.drawable.login_scroll_dot_select);
			dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
			dotThree.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
			break;
		}

	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Both the register and login screens get "setting" set to false in their extras.
			bundle.putBoolean("setting", false);
			intent.putExtras(bundle);


			switch (v.getId()) {

			case R.id.guild_layout_btn_register:
				intent.setClass(context, RegisterActivity.class);
				startActivity(intent);
				break;

			case R.id.guild_layout_btn_login:
				intent.setClass(context, LoginActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	private void initSdk() {
		JsonStorage.initStorage(this);
	}

	private void openMainIfLoggedIn() {

		// The login flag defaults to false when nothing is stored. finish() only schedules
		// closing, so the rest of onCreate still runs afterwards.
		if (AppPrefs.getUserBasicLoginStatus(context, false)) {
			Intent intent = new Intent();
			intent.setClass(context, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void setupPager() {

		List<Fragment> pages = createPages();
		GuidePagerAdapter adapter = new GuidePagerAdapter(getSupportFragmentManager(), pages);
		viewPager.setAdapter(adapter);
	}

	private List<Fragment> createPages() {

		List<Fragment> pages = new ArrayList<Fragment>();
		pages.add(GuidePageFragment.newInstance("1"));
		pages.add(GuidePageFragment.newInstance("2"));
		pages.add(GuidePageFragment.newInstance("3"));

		return pages;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		setContentView(R.layout.activity_new_guide);

		bindViews();
		// Must follow bindViews, which sets the context this check reads.
		openMainIfLoggedIn();

		// request the needed permissions
		try {
			PermissionUtils.requestNeededPermissions(context);
		} catch (Exception e) {
			// Any exception from the request leads to the settings dialog instead of crashing
			// onCreate.
			showPermissionDialog();
		}

		bindListeners();
		setupPager();
		initSdk();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
											String permissions[], int[] grantResults) {

		int permissionLen = permissions.length;
		// Each result is checked on its own. Denied with no rationale to show means the system
		// will not ask again, so only settings can grant it. Otherwise the whole arrays go to
		// PermissionUtils, once for each such entry.
		for (int i = 0; i < permissionLen; ++i) {
			String permission = permissions[i];
			try {
				//check app shouldShowRequestPermissionRationale
				if (grantResults[i] == PackageManager.PERMISSION_DENIED &&
						!shouldShowRequestPermissionRationale(permission)) {
					showPermissionDialog();
				} else {
					PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, context);
				}
			} catch (Exception e) {
				showPermissionDialog();
			}
		}
	}

	private void showPermissionDialog() {

		// Not cancelable, so the user must pick yes or no. Both choices close the activity.
		permissionDialog = new Dialog(context);
		permissionDialog.setContentView(R.layout.custom_permission_dialog);
		permissionDialog.setCancelable(false);

		TextView dialogYesText = (TextView) permissionDialog.findViewById(R.id.custom_permission_dialog_text_yes);
		TextView dialogNoText = (TextView) permissionDialog.findViewById(R.id.custom_permission_dialog_text_no);

		View.OnClickListener dialogClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switch (v.getId()) {

					case R.id.custom_permission_dialog_text_yes:
						try {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", context.getPackageName(), null));
							startActivity(intent);
						}
						catch (Exception e) {
						}
						finally {
							// Runs in finally so the activity closes and the dialog goes away even
							// when the settings screen cannot be started.
							finish();
							permissionDialog.dismiss();
						}
						break;

					case R.id.custom_permission_dialog_text_no:
						permissionDialog.dismiss();
						finish();
						break;

					default:
						break;
				}
			}
		};

		dialogYesText.setOnClickListener(dialogClickListener);
		dialogNoText.setOnClickListener(dialogClickListener);
		permissionDialog.show();
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// Permissions are checked again when the user comes back, for example from the settings
		// screen.
		PermissionUtils.checkPermissions(context);
	}

	private void bindViews() {

		context = this;
		activity = this;
		registerLayout = (RelativeLayout) findViewById(R.id.guild_layout_btn_register);
		loginLayout = (LinearLayout) findViewById(R.id.guild_layout_btn_login);
		viewPager = (ViewPager) findViewById(R.id.guild_viewpager);
		dotOne = (ImageView) findViewById(R.id.login_image_dot_one);
		dotTwo = (ImageView) findViewById(R.id.login_image_dot_two);
		dotThree = (ImageView) findViewById(R.id.login_image_dot_three);

	}

	private void bindListeners() {

		registerLayout.setOnClickListener(buttonClickListener);
		loginLayout.setOnClickListener(buttonClickListener);
		viewPager.addOnPageChangeListener(pageChangeListener);
	}

	@Override
	public void onBackPressed() {
		// press back twice within two seconds to leave
		if (lastBackPressMillis + 2000 > System.currentTimeMillis()) {
			// The field starts at 0, so the first press always shows the hint. Example: a press at
			// t stores t, and a second press at t+1500 exits because 1500 is under 2000.
			super.onBackPressed();
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.leave_back_hint), Toast.LENGTH_SHORT).show();
			 lastBackPressMillis = System.currentTimeMillis();
		}
	}


}
