/*
 * Shows a sideways-scrolling day-by-day chart that pairs each day's highest report result with
 * that day's basal body temperature reading. onActivityCreated looks up the views, then starts a
 * background thread running loadData. loadData rebuilds the shared per-day lists and dayCount, and
 * posts the y-axis label update to the main thread. When loadData returns, an empty message makes
 * messageHandler give the lists to the chart, then scroll to today and show the chart, unless
 * onDestroy has cleared isActive. The fragment also registers as the chart's DayScrollListener,
 * and onDayScrolled turns each reported date into the month text.
 */
package com.dortalor.lh.record;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.custom.chart.DensityUtil;
import com.dortalor.custom.chart.NewBarViewWithLineC;
import com.dortalor.lh.R;
import com.dortalor.util.AppHelper;
import com.dortalor.util.JsonStorage;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportChartFragment extends Fragment implements NewBarViewWithLineC.DayScrollListener {

    private RelativeLayout cancelLayout;
    private HorizontalScrollView chartScroll;
    private NewBarViewWithLineC chartView;
    private JSONArray reportArray;
    /**
     * Number of chart days on or before today, set by loadData and used by scrollToToday; it stays
     * 0 until the first load finishes.
     */
    private int dayCount;
    private RelativeLayout footerArea;
    private TextView monthText;
    /**
     * Eight y-axis labels, filled by the runnable posted in loadData from the highest value (one)
     * to the lowest (eight); the even-numbered ones show only the fractional digits.
     */
    private TextView tempOneText;
    private TextView tempTwoText;
    private TextView tempThreeText;
    private TextView tempFourText;
    private TextView tempFiveText;
    private TextView tempSixText;
    private TextView tempSevenText;
    private TextView tempEightText;
    private int scrollX;

    /**
     * Formats every day label pushed to the chart; onDayScrolled splits strings of this shape on
     * '-'.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MMM-d",
            java.util.Locale.CHINA);

    /**
     * Cleared in onDestroy so the queued scroll runnable leaves the views alone after the fragment
     * is gone.
     */
    private boolean isActive = true;

    /**
     * Created without a Looper, so it runs messages on the thread that constructs the fragment;
     * the loader thread relies on this to get its results onto that thread.
     */
    private Handler messageHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            try {
                // The chart stays hidden from here until the queued runnable has scrolled it to
                // today.
                chartView.setVisibility(View.INVISIBLE);
                chartView.setLabels(dayLabels, todayLabels);
                chartView.setLevels(dayCounts, dayTimes, 4);
                // setValues takes a list of series; only one is supplied, the per-day temperature
                // offsets, matched by bbtStrings.
                ArrayList<ArrayList<Integer>> customList = new ArrayList<ArrayList<Integer>>();
                customList.add(chartOffsets);
                chartView.setValues(customList, bbtStrings);
                // A zero delay still queues the scroll behind messages already waiting, instead of
                // running it inside this message.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isActive){
                            scrollToToday();
                            chartView.setVisibility(View.VISIBLE);
                            footerArea.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };

    private DisplayMetrics displayMetrics;
    Handler delayHandler = new Handler();

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {

                // RelativeLayout
                case R.id.report_chart_lay_btn_cancel: {
                    getFragmentManager().popBackStack();
                    break;
                }
                case R.id.report_chart_lay_btn_today:{
                    scrollToToday();
                    break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_reprot_chart_c, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first because setListeners uses the fields it assigns.
        initViews();
        setListeners();
    }

    private void setListeners() {
        cancelLayout.setOnClickListener(buttonClickListener);
        getView().findViewById(R.id.report_chart_lay_btn_today).setOnClickListener(buttonClickListener);
        chartView.setScrollThisDayListener(this);
        // Every scroll of the container passes the new x to the chart and records it in scrollX.
        chartScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                int x = chartScroll.getScrollX();
                chartView.setXPosition(x);
                scrollX = x;
            }
        });
    }

    private void initViews() {
        tempOneText = (TextView) getView().findViewById(R.id.report_chart_text_temp_c_one);
        tempTwoText = (TextView) getView().findViewById(R.id.report_chart_text_temp_c_two);
        tempThreeText = (TextView) getView().findViewById(R.id.report_chart_text_temp_c_three);
        tempFourText = (TextView) getView().findViewById(R.id.report_chart_text_temp_c_four);
        tempFiveText = (TextView) getView().findViewById(R.id.report_chart_text_temp_c_five);
        tempSixText = (TextView) getView().findViewById(R.id.report_chart_text_temp_c_six);
        tempSevenText = (TextView) getView().findViewById(R.id.report_chart_text_temp_c_seven);
        tempEightText = (TextView) getView().findViewById(R.id.report_chart_text_temp_c_eight);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        try {
            // loadData does not use this field; it loads its own copy into a local of the same
            // name.
            reportArray = JsonStorage.loadRecords("report");
        } catch (Exception e) {
            e.printStackTrace();
        }

        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        cancelLayout = (RelativeLayout) getView().findViewById(R.id.report_chart_lay_btn_cancel);

        chartView = (NewBarViewWithLineC) getView().findViewById(R.id.newbar_view);
        chartScroll = (HorizontalScrollView) getView().findViewById(R.id.horizontalScrollView);
        monthText = (TextView) getView().findViewById(R.id.report_chart_month_text);
        footerArea = (RelativeLayout) getView().findViewById(R.id.report_chart_footer_area_c);

        // If loadData throws, for example on a record missing "bbt" or "date", the error is only
        // printed, no message is sent, and the chart never receives data.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    loadData();
                    Log.d("TimeCount", "" + (System.currentTimeMillis() - startTime));
                    messageHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Relies on dayCount, so it only centres on today after loadData has finished; before that,
     * dayCount 0 gives a negative offset.
     */
    private void scrollToToday() {
        // Offset of today's column from the bar and gap widths, minus half of
        // displayMetrics.widthPixels, plus half a gap. At 1 px per dp with dayCount 10: 220 + 585
        // + 32 = 837, minus half of widthPixels.
        int x = (DensityUtil.dip2px(getActivity(), 22.0f) * dayCount)
                + ((DensityUtil.dip2px(getActivity(), 65.0f) * (dayCount - 1))) - (displayMetrics.widthPixels / 2)
                + (DensityUtil.dip2px(getActivity(), 65.0f) / 2);
        chartScroll.scrollTo(x, 0);
        chartView.setXPosition(x);
    }

    ArrayList<Integer> dayCounts = new ArrayList<Integer>();
    ArrayList<Long> dayTimes = new ArrayList<Long>();
    ArrayList<String> dayLabels = new ArrayList<String>();
    ArrayList<String> todayLabels = new ArrayList<String>();
    ArrayList<Integer> chartOffsets = new ArrayList<Integer>();
    ArrayList<String> bbtStrings = new ArrayList<String>();

    private void loadData() throws IOException, ParseException,
            JSONException {

        // The lists are appended to below, so clearing them keeps a repeated load from adding a
        // second set of days.
        dayCounts.clear();
        dayTimes.clear();
        dayLabels.clear();
        todayLabels.clear();
        chartOffsets.clear();
        bbtStrings.clear();
        dayCount = 0;
        // This local shadows the field, so loadData never changes the field set in initViews.
        JSONArray reportArray = JsonStorage.loadRecords("report");
        JSONArray dataNoteArray = JsonStorage.loadRecords("dataNote");
        JSONArray temperatureArray = new JSONArray();

        // Holds the dates of notes with a non-zero bbt, in stored order.
        for (int i = 0; i < dataNoteArray.length(); i++) {
            if (dataNoteArray.getJSONObject(i).getDouble("bbt") != 0) {
                temperatureArray.put(dataNoteArray.getJSONObject(i).getLong("date"));
            }
        }

        long today = AppHelper.startOfDay(System.currentTimeMillis());

        String startDateStr = null;
        String endDateStr = null;

        // The range runs from the earlier to the later of the report and temperature ends; report
        // entries are read from index 1, and only the first and last entries are compared, so
        // records are expected in ascending time order.
        if (reportArray.length() > 1 && temperatureArray.length() > 0) {

            if (new JSONObject(reportArray.get(1).toString()).getLong("createTime") > temperatureArray
                    .getLong(0)) {
                startDateStr = AppHelper.isoDate.format(new Date(temperatureArray.getLong(0)));
            } else {
                startDateStr = AppHelper.isoDate.format(new Date(new JSONObject(reportArray.get(1)
                        .toString()).getLong("createTime")));
            }

            if (new JSONObject(reportArray.get(reportArray.length() - 1).toString())
                    .getLong("createTime") < temperatureArray.getLong(temperatureArray.length() - 1)) {
                endDateStr = AppHelper.isoDate.format(new Date(temperatureArray.getLong(temperatureArray
                        .length() - 1)));
            } else {
                endDateStr = AppHelper.isoDate.format(new Date(new JSONObject(reportArray
                        .get(reportArray.length() - 1).toString()).getLong("createTime")));
            }

        } else if (reportArray.length() > 1 && temperatureArray.length() == 0) {
            startDateStr = AppHelper.isoDate.format(new Date(new JSONObject(reportArray.get(1)
                    .toString()).getLong("createTime")));
            endDateStr = AppHelper.isoDate.format(new Date(new JSONObject(reportArray.get(reportArray
                    .length() - 1).toString()).getLong("createTime")));

        } else if (reportArray.length() == 1 && temperatureArray.length() > 0) {
            startDateStr = AppHelper.isoDate.format(new Date(temperatureArray.getLong(0)));
            endDateStr = AppHelper.isoDate.format(new Date(temperatureArray.getLong(temperatureArray
                    .length() - 1)));

        } else {
            // Every other combination, including no report entries at all or only one, spans just
            // today.
            startDateStr = AppHelper.isoDate.format(new Date(System.currentTimeMillis()));
            endDateStr = startDateStr;
        }

        // Four calendar days of padding on each side.
        long startDate = AppHelper.addDays(AppHelper.isoDate.parse(startDateStr).getTime(), -4);
        long endDate = AppHelper.addDays(AppHelper.isoDate.parse(endDateStr).getTime(), 4);

        final int DEFAULT_TEMP_100 = 3600;
        // Temperatures are in hundredths of a degree; seeding both ends with 3600 means the range
        // always includes 36.00.
        int maxTemp = DEFAULT_TEMP_100;
        int minTemp = DEFAULT_TEMP_100;

        int tempRange = 0;

        for (int i = 0; i < dataNoteArray.length(); i++) {
            JSONObject item = new JSONObject(dataNoteArray.get(i).toString());
            // Readings below 35.50 or at or above 38.00 are skipped; the int cast truncates, so
            // 37.999 becomes 3799 and is kept.
            if (((int) (item.getDouble("bbt") * 100) < 3550) || (((int) (item.getDouble("bbt") * 100) >= 3800))) {
                continue;
            }
            if ((int) (item.getDouble("bbt") * 100) > maxTemp) {
                maxTemp = (int) (item.getDouble("bbt") * 100);
            } else if ((int) (item.getDouble("bbt") * 100) < minTemp) {
                minTemp = (int) (item.getDouble("bbt") * 100);
            }
        }

        tempRange = maxTemp - minTemp;
        int bbtRange = 100;

        // A span up to 100 gives a scale of 100, 101 to 200 gives 200, and more gives 300; the
        // largest possible span is 3799 - 3550 = 249.
        if (tempRange > 200) {
            bbtRange = 300;

        } else if (tempRange > 100 && tempRange <= 200) {
            bbtRange = 200;

        }

        // Midpoint rounded to the nearest 10: max 3725 and min 3580 give 3652.5, then 365.25,
        // rounded to 365, so 3650.
        int halfTemp = Math.round(((maxTemp + minTemp) / 2.0f) / 10) * 10;
        // halfTemp is reassigned below, so the runnable needs these final copies, which keep the
        // midpoint rather than the scale bottom.
        final int labelBase = halfTemp;
        final int labelRange = bbtRange;
        // Queued on the main thread before the empty message sent after loadData, so the labels
        // are set before the chart gets its data.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                // A scale of 100 gives 105.
                chartView.setVerticalUnm(labelRange + (labelRange / 20));

                // Locale.ROOT keeps '.' as the decimal separator, which the split on "\\." needs.
                // With base 3640 and scale 100 the step is 0.05, so the labels read 36.90, .80,
                // 36.65, .55, 36.40, .30, 36.15, .05.
                tempOneText.setText(String.format(Locale.ROOT, "%.2f", labelBase / 100.0 + 10 * (labelRange / 2000.0f)));
                tempTwoText.setText("." + String.format(Locale.ROOT, "%.2f", labelBase / 100.0 + 8 * ((float) labelRange / 2000.0f)).split("\\.")[1]);
                tempThreeText.setText(String.format(Locale.ROOT, "%.2f", labelBase / 100.0 + 5 * (labelRange / 2000.0f)));
                tempFourText.setText("." + String.format(Locale.ROOT, "%.2f", labelBase / 100.0 + 3 * (labelRange / 2000.0f)).split("\\.")[1]);
                tempFiveText.setText(String.format(Locale.ROOT, "%.2f", labelBase / 100.0));
                tempSixText.setText("." + String.format(Locale.ROOT, "%.2f", labelBase / 100.0 - 2 * (labelRange / 2000.0f)).split("\\.")[1]);
                tempSevenText.setText(String.format(Locale.ROOT, "%.2f", labelBase / 100.0 - 5 * (labelRange / 2000.0f)));
                tempEightText.setText("." + String.format(Locale.ROOT, "%.2f", labelBase / 100.0 - 7 * (labelRange / 2000.0f)).split("\\.")[1]);
            }
        });
        // Moves halfTemp from the midpoint to the scale bottom: 3640 - 50 = 3590, so a 36.72
        // reading plots at offset 82.
        halfTemp -= (bbtRange / 2);

        reportArray = JsonStorage.loadRecords("report");

        // dayCount counts only days up to today, which is what scrollToToday positions on. Day
        // starts come from parsing isoDate and advance one calendar day at a time.
        while (startDate <= endDate) {
            if (startDate <= today) {
                dayCount++;
            }
            long createTime = 0;
            int desc = 0;

            // Keeps a running maximum of the result field among reports inside this day's 24-hour
            // window. Each entry that raises the maximum is removed, so later days scan fewer
            // entries; values of 0 or less never count, leaving desc and createTime at 0.
            for (int i = 0; i < reportArray.length(); i++) {
                JSONObject item = new JSONObject(reportArray.get(i).toString());
                if ((startDate <= item.getLong("createTime"))
                        && (startDate + (1000 * 60 * 60 * 24) > item.getLong("createTime"))
                        && (item.getInt(AppHelper.getResultField(getActivity())) > desc)) {

                    desc = item.getInt(AppHelper.getResultField(getActivity()));
                    createTime = item.getLong("createTime");
                    // Stepping i back after the removal keeps the next entry, which has shifted
                    // into slot i, from being skipped.
                    reportArray.remove(i);
                    i--;
                }
            }
            int chartOffset = 0;
            // String representing basal body temperature for this day.
            String bbtStringForDay = "";
            // A note matches only if its date equals this day's start exactly. Non-zero notes for
            // other dates are kept for later days, and zero notes are dropped as they are passed.
            for (int i = 0; i < dataNoteArray.length(); i++) {
                JSONObject item = new JSONObject(dataNoteArray.get(i).toString());
                if (item.getLong("date") == startDate) {
                    if ((item.getDouble("bbt") * 100) < 3550 || (item.getDouble("bbt") * 100) >= 3800) {
                        chartOffset = 0;
                        bbtStringForDay = "";
                    } else {
                        chartOffset = (int) (item.getDouble("bbt") * 100 - halfTemp);
                        bbtStringForDay = item.getString("bbt");
                        // 0 means "no reading", so a reading exactly at the scale bottom is moved
                        // up to 1 to stay visible.
                        if (chartOffset == 0) {
                            chartOffset = 1;
                        }
                    }
                    dataNoteArray.remove(i);
                    break;
                } else if (item.getDouble("bbt") != 0) {
                    continue;
                } else {
                    dataNoteArray.remove(i);
                    i--;
                }
            }

            // One entry per day goes into each list, so index i refers to the same day in all of
            // them and in dayLabels.
            dayCounts.add(desc);
            dayTimes.add(createTime);
            chartOffsets.add(chartOffset);
            bbtStrings.add(bbtStringForDay);

            // todayLabels gets at most one entry, and none when today falls outside the padded
            // range.
            if(startDate == AppHelper.startOfDay(System.currentTimeMillis())){
                todayLabels.add(dateFormat.format(new Date(startDate)));
            }

            dayLabels.add(dateFormat.format(new Date(startDate)));
            startDate = AppHelper.addDays(startDate, 1);
        }

    }

    @Override
    public void onDayScrolled(String date) {
        // Needs at least two '-' separated parts; it shows the second part, a comma, then the
        // first, which for a dateFormat string is month then year.
        String[] alpha = date.split("-");
        monthText.setText(alpha[1] + ", " + alpha[0]);
        Log.d("TESTLHTOSTR", date);
    }

    /**
     * Clears the month text when an animation it is attached to ends; the other callbacks do
     * nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            monthText.setText("");

        }
    };

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so a scroll runnable still in the queue finds it cleared.
        isActive = false;
        super.onDestroy();
    }

}
