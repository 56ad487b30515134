/*
 * Shows the outcome of one test as a full-screen result page and lets the user share a screenshot
 * of it, retry, or open the record screen. onCreate builds a CycleCalculator with this activity as
 * its CycleListener, then initViews reads the "jsonObj" extra. initViews picks a status, fills the
 * texts and images, and for a new result stores it through JsonStorage and FileStorage. onStart
 * then asks the calculator to re-check the stored cycles, and the updateCycle and addCycle
 * callbacks write cycle changes back to JsonStorage. A single click listener handles every button
 * and dialog action by view id, and shares the dialog, sharing and timing fields with the delayed
 * runnables.
 */
package com.dortalor.lh.analysis;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dortalor.custom.IconFontTextView;
import com.dortalor.dialog.MonthOptions;
import com.dortalor.lh.CycleListener;
import com.dortalor.lh.R;
import com.dortalor.lh.presenter.CycleCalculator;
import com.dortalor.lh.record.MainRecordActivity;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.lhkernel.objs.FileStorage;
import com.dortalor.lhkernel.utils.KernelHelper;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends Activity implements CycleListener {

	/**
	 * Grabs the root view's drawing cache as a copy, then drops the bottom part of the image. The
	 * amount removed depends on hasNavigationBar: a third of the height with a navigation bar, a
	 * quarter without. On a 1080x1920 capture that keeps 1280 rows with a bar (1920 - 640) and
	 * 1440 rows without (1920 - 480).
	 */
	private Bitmap captureScreen(final View v) {
		final View rootView = v.getRootView();
		rootView.setDrawingCacheEnabled(true);
		// The cache bitmap belongs to the view and is released when caching is turned off on the
		// next line, so a copy is made first.
		Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
		rootView.setDrawingCacheEnabled(false);
		int h;
		int w;

		int softBarHeight = 0;
		if (hasNavigationBar(this.context)) {
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			softBarHeight = bitmap.getHeight() / 3;

		} else {
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			softBarHeight = bitmap.getHeight() / 4;

		}
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h - softBarHeight);
		return bitmap;
	}

	private File saveBitmap(final Bitmap bitmap, final String bitName) {
		// Files go to a "Screenshots" folder at the root of external storage, and the same name
		// overwrites the previous file each time.
		final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Screenshots";
		final File iconfile = new File(sdcardPath);
		if (!iconfile.exists()) {
			iconfile.mkdirs();
		}
		final String path = sdcardPath + "/" + bitName;
		final File file = new File(path);
		try {
			final FileOutputStream fileOutputStream = new FileOutputStream(file);
			if (null != fileOutputStream) {
				try {
					// PNG is lossless, so the quality value 85 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
					fileOutputStream.flush();
				} finally {
					fileOutputStream.close();
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	private void initViews() {

		this.context = this;

		this.iconView = (IconFontTextView) this.findViewById(R.id.result_icon_view_center);

		this.timeText = (TextView) this.findViewById(R.id.result_text_time);
		this.titleOneText = (TextView) this.findViewById(R.id.result_text_result_title_one);
		this.titleTwoText = (TextView) this.findViewById(R.id.result_text_result_title_two);
		this.contentText = (TextView) this.findViewById(R.id.result_text_result_content);

		this.videoView = (VideoView) this.findViewById(R.id.result_video_view);

		// 设置视频文件路径
		final String URIpath = "android.resource://" + this.context.getPackageName() + "/" + R.raw.peak_face;
		this.videoView.setVideoURI(Uri.parse(URIpath));

		this.videoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(final MediaPlayer mp) {
				mp.setLooping(true);
			}

		});

		this.bottomButtonArea = (LinearLayout) this.findViewById(R.id.result_lay_bottom_btn_area);
		this.outView = (LinearLayout) this.findViewById(R.id.result_lay_out_view);
		this.errorButtonArea = (RelativeLayout) this.findViewById(R.id.result_lay_bottom_btn_area_error);
		this.closeButton = (RelativeLayout) this.findViewById(R.id.result_lay_close_btn_normal);
		this.shareButton = (RelativeLayout) this.findViewById(R.id.result_lay_share_btn_normal);

		this.upContainer = (RelativeLayout) this.findViewById(R.id.result_up_contain);
		this.downContainer = (RelativeLayout) this.findViewById(R.id.result_down_contain);

		this.blurIcon = (ImageView) this.findViewById(R.id.result_img_icon_blur);
		this.blurIconBottom = (ImageView) this.findViewById(R.id.result_img_icon_blur_bottom);

		this.checkReportButton = (Button) this.findViewById(R.id.result_btn_check_report);
		this.retryButton = (Button) this.findViewById(R.id.result_btn_retry);

		// Slot 0 is the icon glyph, slot 1 the first title, slot 2 the second title and slot 3 the
		// body text. They start as the error texts and are only replaced when the switch below
		// matches a known status.
		this.resultTexts[0] = getString(R.string.ic_result_error);
		this.resultTexts[1] = getString(R.string.lh_result_error_title);
		this.resultTexts[2] = getString(R.string.lh_result_error_middle);
		this.resultTexts[3] = getString(R.string.lh_result_error_title);

		final Bundle data = this.getIntent().getExtras();

		// "oldPage" marks a stored result being reopened rather than a test that has just
		// finished; it decides whether anything is written and which JSON keys are read.
		if (this.getIntent().hasExtra("oldPage")) {
			this.oldPage = this.getIntent().getExtras().getBoolean("oldPage");
		}

		if (data != null) {

			if (AppHelper.isJson(data.getString("jsonObj"))) {

				try {
					final JSONObject json = new JSONObject(data.getString("jsonObj"));

					// A fresh result shows the adjusted status when the smart option is on (the
					// default when the preference is unset) and the raw status otherwise. The full
					// test details are saved as a new record either way.
					if (!this.oldPage) {

						// modify status
						if (AppPrefs.getLhValueSmartOpen(this.context, true)) {
							this.resultStatus = json.getInt("modifyStatus");

						} else {
							// real status
							this.resultStatus = json.getInt("realStatus");

						}

						JsonStorage.addTestResult(System.currentTimeMillis(), json.getInt("testCount"),
								json.getInt("realStatus"), json.getInt("modifyStatus"),
								json.getString("firstHighCheck"), json.getString("firstHighTime"),
								json.getString("firstPeakCheck"), json.getString("firstPeakTime"),
								json.getString("G_RATIO_V"), AppHelper.getOsVersion(), AppHelper.getAppVersion(),
								AppHelper.getDeviceModel(), this.context);

						// [ save the real status &
						// add record to file ]
						final JSONObject realStatusRecord = new JSONObject();
						// A small time and raw-status pair is also appended to the time file kept
						// under KernelHelper.ErrorState.timeFileDir.
						realStatusRecord.put("time", String.valueOf(System.currentTimeMillis()));
						realStatusRecord.put("real", json.getInt("realStatus"));
						FileStorage.writeTimeFile(realStatusRecord.toString(), KernelHelper.ErrorState.timeFileDir);

						this.timeString = AppHelper.formatDate(this.context, new Date(System.currentTimeMillis())) + " "
								+ AppHelper.formatTime(this.context, new Date(System.currentTimeMillis()));

					} else {

						// A reopened result carries its own status under "result" and its own
						// timestamp under "utctime", so nothing is saved again.
						this.resultStatus = json.getInt("result");
						this.timeString = AppHelper.formatDate(this.context,
								new Date(json.getLong("utctime"))) + " "
								+ AppHelper.formatTime(this.context, new Date(json.getLong("utctime")));

					}

					// Status 1, 2 and 3 select the low, high and peak images and texts. Only the
					// peak case starts the video, which loops because of the prepared listener set
					// above. Any other value hides both blur images and keeps the error texts.
					switch (this.resultStatus) {
					case 1:
						this.blurIcon.setBackgroundResource(R.drawable.result_icon_low_up);
						this.blurIconBottom.setBackgroundResource(R.drawable.result_icon_low_down);

						this.resultTexts[0] = getString(R.string.ic_result_low);
						this.resultTexts[1] = getString(R.string.lh_result_low_title);
						this.resultTexts[2] = getString(R.string.lh_result_low_middle);
						this.resultTexts[3] = getString(R.string.lh_result_low_contain);

						break;
					case 2:
						this.blurIcon.setBackgroundResource(R.drawable.result_icon_high_up);
						this.blurIconBottom.setBackgroundResource(R.drawable.result_icon_high_down);

						this.resultTexts[0] = getString(R.string.ic_result_high);
						this.resultTexts[1] = getString(R.string.lh_result_high_title);
						this.resultTexts[2] = getString(R.string.lh_result_high_middle);
						this.resultTexts[3] = getString(R.string.lh_result_high_contain);

						break;
					case 3:
						this.blurIcon.setBackgroundResource(R.drawable.result_icon_peak_up);
						this.blurIconBottom.setBackgroundResource(R.drawable.result_icon_peak_down);

						this.resultTexts[0] = getString(R.string.ic_result_peak);
						this.resultTexts[1] = getString(R.string.lh_result_peak_title);
						this.resultTexts[2] = getString(R.string.lh_result_peak_middle);
						this.resultTexts[3] = getString(R.string.lh_result_peak_contain);

						this.videoView.start();
						this.videoView.setVisibility(View.VISIBLE);

						break;
					default:
						this.blurIcon.setVisibility(View.INVISIBLE);
						this.blurIconBottom.setVisibility(View.INVISIBLE);
						break;
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}

		}

		this.timeText.setText(this.timeString);
		this.iconView.setText(this.resultTexts[0]);
		this.titleOneText.setText(this.resultTexts[1]);
		this.titleTwoText.setText(this.resultTexts[2]);
		this.contentText.setText(this.resultTexts[3]);

		// Status 0 shows only the retry and error-close area; any other status shows the
		// check-report button and the normal close and share bar.
		if (this.resultStatus == 0) {
			this.retryButton.setVisibility(View.VISIBLE);
			this.checkReportButton.setVisibility(View.GONE);
			this.errorButtonArea.setVisibility(View.VISIBLE);
			this.bottomButtonArea.setVisibility(View.GONE);
		} else {
			this.retryButton.setVisibility(View.GONE);
			this.checkReportButton.setVisibility(View.VISIBLE);
			this.errorButtonArea.setVisibility(View.GONE);
			this.bottomButtonArea.setVisibility(View.VISIBLE);
		}

		// The error path is chosen by comparing the title text, not the status. So any status
		// outside 1 to 3, and any parse failure before the switch, also lands here.
		if (this.resultTexts[1].equals(getString(R.string.lh_result_error_title))) {
			// hide icon if error result

			this.upContainer.setVisibility(View.INVISIBLE);
			this.downContainer.setVisibility(View.INVISIBLE);

			final String jsonStr = data != null ? data.getString("jsonObj") : null;

			// A strip-abnormal marker anywhere in the raw JSON sends the user to
			// ErrorExcludeActivity and closes this page. Every other error shows the oops dialog
			// on top of the hidden result.
			if (jsonStr != null && jsonStr.contains("LH_Error_Occur_Strip_Abnormal")) {

				AppPrefs.setErrorNeedToUpdate(this.context, true);

				final Intent intent = new Intent();
				intent.setClass(this, ErrorExcludeActivity.class);
				startActivity(intent);

				finish();

			} else {
				showOopsDialog(jsonStr);
			}

		} else {
			this.upContainer.setVisibility(View.VISIBLE);
			this.downContainer.setVisibility(View.VISIBLE);
		}

		// Board details are collected once: only for a non-error result on a device not yet marked
		// as supported. It also needs stored board JSON, no board update info saved yet, and a
		// known density. Saving the info makes the empty-string check fail on later runs.
		if (this.resultStatus != 0 && !AppPrefs.getDeviceSupport(this.context, false)
				&& !AppPrefs.getDeviceSupportBoardJson(this.context, "").equals("")
				&& AppPrefs.getBoardUpdateInfo(this.context, "").equals("")
				&& AppPrefs.getDeviceDensityDpi(this, 0) != 0) {

			try {

				final JSONObject json = new JSONObject(AppPrefs.getDeviceSupportBoardJson(this, ""));

				final JSONObject boardInfo = new JSONObject();
				boardInfo.put("device_name", MonthOptions.deviceInfo);
				// "x" and "y" must exist as strings in the stored board JSON; otherwise the
				// JSONException skips saving.
				boardInfo.put("board_x", json.getString("x"));
				boardInfo.put("board_y", json.getString("y"));
				boardInfo.put("camera_config", PeriodAlarms.buildCameraInfoJson());
				boardInfo.put("device_density", AppPrefs.getDeviceDensityDpi(this, 0));
				boardInfo.put("device_os", AppHelper.getOsVersion());

				AppPrefs.setBoardUpdateInfo(this.context, boardInfo.toString());

			} catch (final JSONException e) {
				e.printStackTrace();
			}

		}

		// For a new high result from a user with an email set, the alarm prompt is posted one
		// second later. The alarmRunning check keeps a run that is in progress from being queued
		// again.
		if (this.resultStatus == 2) {
			// High, need to check user want to set high alarm
			if (!AppPrefs.getMyInfoEmail(this.context, "").equals("") && !this.oldPage && !this.alarmRunning) {

				final Handler handler = new Handler();
				handler.postDelayed(this.alarmRunnable, 1 * 1000);
			}
		}

	}

	/**
	 * Sends the screenshot through the system chooser with a content URI from the app's
	 * FileProvider authority rather than a raw file path. If no app can take the intent, nothing
	 * happens.
	 */
	private void shareFile(final File file) {

		final Uri fileUri = FileProvider.getUriForFile(this, "com.dortalor.lh.provider", file);

		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");

		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, "");
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);

		try {
			startActivity(Intent.createChooser(intent, "Share Screenshot"));
		} catch (final ActivityNotFoundException e) {
		}

		// The sharing flag stays set for 1.5 seconds after the chooser opens, so further share
		// taps in that window are ignored.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				ResultActivity.this.sharing = false;

			}
		}, 1500);

	}

	/**
	 * The dialog is kept in the dialog field because its confirm button is handled by
	 * clickListener, which dismisses it from there.
	 */
	private void showOopsDialog(final String jsonStr) {
		this.dialog = new Dialog(this);
		this.dialog.setContentView(R.layout.custom_analysis_oops_dialog);
		this.dialog.setCanceledOnTouchOutside(false);

		final TextView dialogTitle = (TextView) this.dialog.findViewById(R.id.custom_analysis_oops_dialog_text_title);
		final TextView dialogContent = (TextView) this.dialog
				.findViewById(R.id.custom_analysis_oops_dialog_text_contain);

		final TextView dialogConfirm = (TextView) this.dialog
				.findViewById(R.id.custom_analysis_oops_dialog_text_confirm);

		dialogConfirm.setOnClickListener(this.clickListener);

		dialogTitle.setText(getString(R.string.ana_oops_title_move));
		dialogContent.setText(getString(R.string.ana_oops_contain_move));

		this.dialog.show();
	}

	/**
	 * Starts from the platform's config_showNavigationBar resource and keeps false when that
	 * resource is not found. A "1" or "0" in the qemu.hw.mainkeys system property then overrides
	 * it to false or true.
	 */
	public static boolean hasNavigationBar(final Context context) {
		final Resources res = context.getResources();
		final int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
		boolean hasNav = false;

		if (resourceId > 0) {

			hasNav = res.getBoolean(resourceId);
		}
		try {
			// SystemProperties is not public API, so it is reached by reflection. Any failure
			// there is ignored, and the resource value stands.
			final Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
			final Method m = systemPropertiesClass.getMethod("get", String.class);
			final String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
			if ("1".equals(navBarOverride)) {
				hasNav = false;
			} else if ("0".equals(navBarOverride)) {
				hasNav = true;
			}
		} catch (final Exception e) {
		}

		return hasNav;
	}

	/**
	 * Every button goes to the same clickListener, which tells them apart by view id and applies
	 * one shared double-tap guard.
	 */
	private void bindClickListeners() {
		// display
		this.closeButton.setOnClickListener(this.clickListener);
		this.shareButton.setOnClickListener(this.clickListener);
		this.errorButtonArea.setOnClickListener(this.clickListener);

		this.retryButton.setOnClickListener(this.clickListener);
		this.checkReportButton.setOnClickListener(this.clickListener);
	}

	/**
	 * Both choices are handled in clickListener; agree clears any previous high alarm, then
	 * schedules it.
	 */
	private void showHighAlarmDialog() {
		this.dialog = new Dialog(this);
		this.dialog.setContentView(R.layout.custom_high_alarm_dialog);
		this.dialog.setCanceledOnTouchOutside(false);

		final TextView agreeText = (TextView) this.dialog.findViewById(R.id.custom_high_alarm_dialog_text_agree);
		final TextView cancelText = (TextView) this.dialog.findViewById(R.id.custom_high_alarm_dialog_text_cancel);

		agreeText.setOnClickListener(this.clickListener);
		cancelText.setOnClickListener(this.clickListener);

		this.dialog.show();
	}

	@Override
	public void updateCycle(final long start, final long last, final long highOv, final long pkOv, final int cycle,
			final int period, final int smartOpenStatus, final boolean updatedMonthInfo) {

		// Passes the calculator's cycle update straight to JsonStorage, together with this
		// activity's context.
		JsonStorage.updatePeriodCycle(start, last, highOv, pkOv, cycle, period, this.context, smartOpenStatus,
				updatedMonthInfo);
	}

	@Override
	public void addCycle(final long start, final long last, final long highOv, final long pkOv, final int cycle, final int period, final boolean updatedMonthInfo, final boolean needHint) {

		final long today = AppHelper.startOfDay(System.currentTimeMillis());
		// The cycle day counts whole days from start to today, plus one, and is capped at the
		// cycle length. With start three days before today: 3 × 86,400,000 / 86,400,000 + 1 = 4,
		// so 4 is stored when cycle is 28. Thirty days back gives 31, which is capped to 28.
		final long cycleDay = (today - start) / (1000 * 60 * 60 * 24) + 1;

		int dbCycle = 0;
		if (cycleDay < cycle) {
			dbCycle = (int) cycleDay;
		} else {
			dbCycle = cycle;
		}

		JsonStorage.addCycleAndTrimPrevious(start, last, highOv, pkOv, dbCycle, period, this.context, updatedMonthInfo);
		AppPrefs.setMyCycleLastPeriodDate(this.context, start);

		// The hint flag is only ever set here, never cleared, so a later call without needHint
		// leaves an earlier hint in place.
		if (needHint) {
			AppPrefs.setHighAddCycleHint(this.context, true);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_result);

		// The presenter must exist before onStart, and initViews must run before
		// bindClickListeners because the listeners attach to the views it looks up.
		this.presenter = new CycleCalculator(new TextProvider(this), this);

		initViews();

		bindClickListeners();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// alarmRunnable reads this flag so the delayed high-alarm dialog is not shown on a
		// destroyed activity, whose window can no longer host it.
		this.destroyed = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only the peak result plays the video, so only that status restarts it when the activity
		// comes back after being stopped.
		if (this.resultStatus == 3) {
			this.videoView.start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start of a new result, including returns from other screens. The default
		// of 5 flow days and a 28-day cycle is used when the user set none. The two calls are
		// wrapped separately, so a failure in the first still lets the second run.
		if (!this.oldPage) {

			try {

				this.presenter.checkNewCycle(JsonStorage.loadRecords("periodCycle"),
					JsonStorage.loadRecords("report"), AppPrefs.getMyCycleFlowDay(this.context, 5),
					AppPrefs.getMyCycleCycleDuration(this.context, 28));

			} catch (final Exception e1) {
				e1.printStackTrace();
			}

			try {
				this.presenter.recalculateLastCycle(JsonStorage.loadRecords("periodCycle"), JsonStorage.loadRecords("report"), JsonStorage.loadRecords("dataNote"), AppPrefs.getMyCycleCycleDuration(this.context, 28));
			} catch (final Exception e) {
				e.printStackTrace();
			}

		}

	}

	private Dialog dialog;

	private TextView timeText;
	private TextView titleOneText;
	private TextView titleTwoText;
	private TextView contentText;
	private IconFontTextView iconView;

	private Context context;

	/**
	 * Filled by initViews and copied into the four text views; slot 1 also decides whether the
	 * page is treated as an error.
	 */
	private String[] resultTexts = new String[4];

	/**
	 * 0 means the error screen; 1, 2 and 3 select the low, high and peak resources in initViews.
	 */
	private int resultStatus = 0;

	/**
	 * Set on a share tap and cleared 1.5 seconds later by shareFile's runnable; it blocks
	 * overlapping captures.
	 */
	private boolean sharing = false;

	private boolean oldPage = false;

	private boolean destroyed = false;

	/**
	 * True only while alarmRunnable is running on the main thread; initViews checks it before
	 * posting another run.
	 */
	private boolean alarmRunning = false;

	private String timeString;

	private View contentView;

	private RelativeLayout closeButton;

	private RelativeLayout shareButton;

	private RelativeLayout errorButtonArea;

	private LinearLayout bottomButtonArea;

	private VideoView videoView;

	private Button checkReportButton;
	private Button retryButton;

	private LinearLayout outView;

	private RelativeLayout upContainer;
	private RelativeLayout downContainer;

	private ImageView blurIcon;
	private ImageView blurIconBottom;

	/**
	 * Posted one second after a high result. It shows the alarm dialog unless onDestroy has
	 * already run.
	 */
	private Runnable alarmRunnable = new Runnable() {

		@Override
		public void run() {

			ResultActivity.this.alarmRunning = true;

			if (!ResultActivity.this.destroyed) {
				showHighAlarmDialog();
			}

			ResultActivity.this.alarmRunning = false;

		}

	};

	private CycleCalculator presenter;

	/**
	 * Time of the last accepted tap, shared by every button routed through clickListener.
	 */
	private long lastClickTime = 0;

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {

			// Taps less than 500 ms apart are dropped. The absolute value also drops a tap when
			// the clock has moved back by less than that. A tap at 10,300 after one at 10,000 is
			// ignored; a tap at 10,600 is handled.
			if (Math.abs(System.currentTimeMillis() - ResultActivity.this.lastClickTime) < 500) {
				return;
			}

			ResultActivity.this.lastClickTime = System.currentTimeMillis();
			Intent intent = null;

			switch (v.getId()) {
			case R.id.result_lay_close_btn_normal:
				ResultActivity.this.finish();
				break;
			case R.id.result_lay_bottom_btn_area_error:
				ResultActivity.this.finish();
				break;
			case R.id.result_lay_share_btn_normal:

				if (!ResultActivity.this.sharing) {

					ResultActivity.this.sharing = true;

					// The outer layout gets a solid background only for the capture, so the
					// screenshot is not transparent behind the content. It is reset to 0 (fully
					// transparent) right after.
					ResultActivity.this.outView.setBackgroundColor(getResources()
							.getColor(R.color.lh_normal_background));

					ResultActivity.this.contentView = getWindow().getDecorView().findViewById(
							android.R.id.content);
					ResultActivity.this.shareFile(ResultActivity.this.saveBitmap(
							ResultActivity.this.captureScreen(ResultActivity.this.contentView), "result.png"));

					ResultActivity.this.outView.setBackgroundColor(0);

				}

				break;
			case R.id.result_btn_retry:

				// Retry opens the test process only in page mode 0. Other modes show a contact
				// hint and keep this page open.
				if (AppHelper.getPageMode() == 0) {
					intent = new Intent();
					intent.setClass(ResultActivity.this, ProcessActivity.class);
					ResultActivity.this.startActivity(intent);
					ResultActivity.this.finish();
				} else {
					Toast.makeText(ResultActivity.this.context,
							ResultActivity.this.getString(R.string.connect_us_hint), Toast.LENGTH_SHORT).show();
					return;
				}

				break;
			case R.id.result_btn_check_report:

				// A reopened result just closes, going back to whatever opened it. A new one opens
				// the record screen first.
				if (!ResultActivity.this.oldPage) {
					// result -> report
					intent = new Intent();
					intent.setClass(ResultActivity.this, MainRecordActivity.class);
					ResultActivity.this.startActivity(intent);
				}

				ResultActivity.this.finish();

				break;
			case R.id.custom_analysis_oops_dialog_text_confirm:

				// Confirming the oops dialog restarts the test flow, then dismisses the dialog
				// before finishing so it does not outlive the activity.
				final Intent intent2 = new Intent();
				intent2.setClass(ResultActivity.this, ProcessActivity.class);
				ResultActivity.this.startActivity(intent2);

				ResultActivity.this.dialog.dismiss();

				ResultActivity.this.finish();

				break;
			case R.id.custom_high_alarm_dialog_text_agree:

				PeriodAlarms.cancelHighAlarm(ResultActivity.this.context);
				PeriodAlarms.setHighAlarm(ResultActivity.this.context);

				ResultActivity.this.dialog.dismiss();

				break;
			case R.id.custom_high_alarm_dialog_text_cancel:

				ResultActivity.this.dialog.dismiss();

				break;
			default:
				break;
			}
		}

	};

}
