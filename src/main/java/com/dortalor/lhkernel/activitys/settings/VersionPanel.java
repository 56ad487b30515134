/*
 * Shows version information in one text view. init resolves the view and builds the text once from
 * the app version label, five kernel version fields read by index 0 to 4, and strings from the
 * native LHJni library. load and save are empty, so the text is not refreshed after init, and the
 * page never writes any setting.
 */
package com.dortalor.lhkernel.activitys.settings;

import android.app.Activity;
import android.app.Fragment;
import android.widget.TextView;

import com.dortalor.lhkernel.jni.LHJni;
import com.dortalor.lhkernel.objs.KernelVersionReader;
import com.dortalor.lhkernel.utils.AppUtils;

/**
 * Display version information.
 *
 */
public class VersionPanel implements SettingsPage{

	Activity activity;
	Fragment fragment;
	
	private TextView versionView;
	
	public VersionPanel(Fragment fragment) {
		super();

		this.fragment = fragment;
		this.activity = fragment.getActivity();
	}
	
	
	@Override
	public void init() {
        versionView = (TextView) fragment.getView().findViewById(
        		activity.getResources().getIdentifier("textview_kernel_version_show", "id", activity.getPackageName()));
        
        // The template has twelve %s placeholders, filled strictly in argument order by the format
        // call below.
        String versionInfo = "App \u7248\u672c\uff1a%s\nkernel \u7248\u672c\uff1a%s\n\u5b9a\u4f4d\u6f14\u7b97\u6cd5\u7248\u672c\uff1a%s%s\n\u51fa\u503c\u6f14\u7b97\u6cd5\u7248\u672c\uff1a%s%s" +
        		"\n\u81ea\u52d5Crop\u7248\u672c\uff1a%s\nFingerCheck\u7248\u672c\uff1a%s%s\n\n" +
        		"\u5b9a\u4f4d\u8207\u51fa\u503c\u66f4\u65b0\u6642\u9593\uff1a%s\nFingerCheck\u66f4\u65b0\u6642\u9593\uff1a%s\n\u6f14\u7b97\u6cd5\u4f5c\u8005\uff1a%s\n";
        
        // Arguments are positional: kernel fields 1 and 2 are each followed by the same
        // "Version"/"Value" native string, and field 4 by "Version"/"Finger". Adding a field means
        // adding a placeholder at the matching position.
        versionInfo = String.format(
        		versionInfo,
        		AppUtils.getVersionLabel(activity),
        		KernelVersionReader.readKernelVersionField(activity, 0), // kernel version
        		KernelVersionReader.readKernelVersionField(activity, 1), LHJni.LHGetVersion("Version", "Value"),
        		KernelVersionReader.readKernelVersionField(activity, 2), LHJni.LHGetVersion("Version", "Value"),
        		KernelVersionReader.readKernelVersionField(activity, 3),
        		KernelVersionReader.readKernelVersionField(activity, 4), LHJni.LHGetVersion("Version", "Finger"),
        		LHJni.LHGetVersion("Date", "Value"), LHJni.LHGetVersion("Date", "Finger"), 
        		LHJni.LHGetVersion("Designer", "Value"));

        versionView.setText(versionInfo);
	}

	/**
	 * Nothing to reload; the text stays as built in init.
	 */
	@Override
	public void load() {
	}

	/**
	 * Nothing is editable on this page, so there is nothing to save.
	 */
	@Override
	public void save() {
	}
}
