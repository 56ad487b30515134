/*
 * Shows a horizontally scrollable daily chart of test results and basal body temperatures
 * converted to Fahrenheit. onActivityCreated looks up the views and starts a background thread
 * that runs loadChartData. That method fills the shared per-day lists and todayIndex, and posts
 * the scale labels through postHandler. When the thread finishes, chartHandler hands the lists to
 * the chart and then queues a scroll that centres today's bar. Scrolling the view feeds its offset
 * to the chart, the chart reports the day in view through onDayScrolled, and active, cleared in
 * onDestroy, stops the queued scroll once the fragment is gone.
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
import com.dortalor.custom.chart.NewBarViewWithLineF;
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

/**
 * 滚动报告图（华氏温度）
 */
public class ReportChartFragment2 extends Fragment implements NewBarViewWithLineF.OnScrollDayListener {
    private NewBarViewWithLineF barChart;
    private HorizontalScrollView scrollView;
    private RelativeLayout cancelButton;
    private DisplayMetrics metrics;

    private RelativeLayout footerArea;

    private TextView tempOneText, tempTwoText, tempThreeText, tempFourText,
            tempFiveText, tempSixText, tempSevenText, tempEightText, monthText;
    private JSONArray reportArray;
    /**
     * Builds labels as year, month text and day joined by '-'; Locale.CHINA decides how the month
     * is written.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-d", Locale.CHINA);

    /**
     * Read by the queued scroll in chartHandler, so a run that arrives after onDestroy leaves the
     * views alone.
     */
    private boolean active = true;
    /**
     * Number of chart days from the range start up to and including today, so it is 1-based;
     * loadChartData resets and counts it, and scrollToToday uses it.
     */
    private int todayIndex;
    /**
     * Last horizontal offset, written on every scroll change.
     */
    private int scrollX;

    /**
     * Handles the message sent by the loader thread once every per-day list is complete. It hides
     * the chart while the new data goes in and shows it only after the scroll, so the chart first
     * appears already positioned at today. Any exception is printed and the chart stays hidden.
     */
    private Handler chartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                barChart.setVisibility(View.INVISIBLE);
                barChart.setLabels(dateLabels, todayLabels);
                barChart.setLevelData(maxCounts, timestamps, 4);

                // The chart takes a list of series; only one series, the temperatures, is built
                // here.
                ArrayList<ArrayList<Integer>> temperatureArray = new ArrayList<>();
                temperatureArray.add(temperatureCodes);
                barChart.setSeriesData(temperatureArray, temperatureLabels);

                // With zero delay this queues the scroll and reveal behind the current message
                // instead of running them inline.
                postHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            scrollToToday();
                            barChart.setVisibility(View.VISIBLE);
                            footerArea.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs the queued scroll and the scale labels posted from the loader thread, both of which
     * touch views.
     */
    Handler postHandler = new Handler();

    /**
     * Shared by the cancel and today buttons: cancel pops the back stack, and today re-centres on
     * today's bar.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.report_chart_lay_btn_cancel:
                    getFragmentManager().popBackStack();
                    break;
                case R.id.report_chart_lay_btn_today:
                    scrollToToday();
                    break;
            }
        }
    };

    /**
     * Parallel per-day lists: index i in each one describes the i-th day from the range start.
     * maxCounts holds the highest result value found that day, or 0, and timestamps holds that
     * record's createTime, or 0.
     */
    ArrayList<Integer> maxCounts = new ArrayList<>();
    ArrayList<Long> timestamps = new ArrayList<>();

    /**
     * dateLabels gets one label per day, and todayLabels only the label of the day equal to
     * today's start, so it stays empty when today is outside the range.
     */
    ArrayList<String> dateLabels = new ArrayList<>();
    ArrayList<String> todayLabels = new ArrayList<>();

    /**
     * temperatureCodes holds the Fahrenheit reading times 100 minus the scale bottom, or 0 for no
     * reading; temperatureLabels holds the reading with two decimals, or an empty string.
     */
    ArrayList<Integer> temperatureCodes = new ArrayList<>();
    ArrayList<String> temperatureLabels = new ArrayList<>();

    /**
     * Must run after initViews, because it uses cancelButton, barChart and scrollView, which are
     * set there.
     */
    private void bindListeners() {
        cancelButton.setOnClickListener(buttonClickListener);
        getView().findViewById(R.id.report_chart_lay_btn_today).setOnClickListener(buttonClickListener);
        barChart.setScrollThisDayListener(this);
        // Pushes every scroll offset into the chart so its notion of position follows the view.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int i = scrollView.getScrollX();
                barChart.setXPosition(i);
                scrollX = i;
            }
        });
    }

    /**
     * getView() has to be non-null here, which holds from onActivityCreated on. The screen metrics
     * read below are used later by scrollToToday.
     */
    private void initViews() {
        tempOneText = (TextView) getView().findViewById(R.id.report_chart_text_temp_f_one);
        tempTwoText = (TextView) getView().findViewById(R.id.report_chart_text_temp_f_two);
        tempThreeText = (TextView) getView().findViewById(R.id.report_chart_text_temp_f_three);
        tempFourText = (TextView) getView().findViewById(R.id.report_chart_text_temp_f_four);
        tempFiveText = (TextView) getView().findViewById(R.id.report_chart_text_temp_f_five);
        tempSixText = (TextView) getView().findViewById(R.id.report_chart_text_temp_f_six);
        tempSevenText = (TextView) getView().findViewById(R.id.report_chart_text_temp_f_seven);
        tempEightText = (TextView) getView().findViewById(R.id.report_chart_text_temp_f_eight);
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        try {
            // A failure here is only printed; loadChartData loads its own copy into a local of the
            // same name.
            reportArray = JsonStorage.loadRecords("report");
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        cancelButton = (RelativeLayout) getView().findViewById(R.id.report_chart_lay_btn_cancel);
        barChart = (NewBarViewWithLineF) getView().findViewById(R.id.newbar_viewf);
        scrollView = (HorizontalScrollView) getView().findViewById(R.id.horizontalScrollView);
        monthText = (TextView) getView().findViewById(R.id.report_chart_month_text);
        footerArea = (RelativeLayout) getView().findViewById(R.id.report_chart_footer_area_f);
        // If loadChartData throws, the exception is printed and chartHandler gets no message, so
        // the chart is never filled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    loadChartData();
                    Log.d("TimeCount", "" + (System.currentTimeMillis() - start));
                    chartHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Example at 1 px per dp, todayIndex 5 and widthPixels 800: 22*5 + 65*4 - 400 + 65/2 (32) =
     * 2. HorizontalScrollView.scrollTo clamps a negative result to 0.
     */
    private void scrollToToday() {
        //第一个是今天柱子位置加一半本身宽度，减去一半屏幕宽度。
        //第二个是初始位置到本身的宽度与滚动居中对齐，所以要加上本身宽度的一半
        int xPosition = DensityUtil.dpToPx(getActivity(), 22.0F) * (todayIndex) + DensityUtil.dpToPx(getActivity(), 65.0F) * (todayIndex - 1)
                - metrics.widthPixels / 2 + DensityUtil.dpToPx(getActivity(), 65.0F) / 2;
        // scrollTo only reports a change when the offset actually moves. Setting the chart
        // position directly covers the case where the offset is already at xPosition or is clamped
        // to the same value.
        scrollView.scrollTo(xPosition, 0);
        barChart.setXPosition(xPosition);
    }

    /**
     * Clears the month text when the animation it is attached to ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            monthText.setText("");
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Clears every list and todayIndex first, so a repeated call starts fresh. It then picks the
     * date range, computes the Fahrenheit scale, posts the scale labels, and walks the range one
     * day at a time.
     */
    private void loadChartData() throws IOException, ParseException, JSONException {
        maxCounts.clear();
        timestamps.clear();
        dateLabels.clear();
        todayLabels.clear();
        temperatureCodes.clear();
        temperatureLabels.clear();
        todayIndex = 0;

        // Both stores are reloaded into locals, because the walk below removes matched entries
        // from these copies.
        JSONArray reportArray = JsonStorage.loadRecords("report");
        JSONArray dataNoteArray = JsonStorage.loadRecords("dataNote");
        JSONArray bbtArray = new JSONArray();

        String startDateStr;
        String endDateStr;

        // Collects the date of every note with a non-zero bbt, in stored order. Entry 0 and the
        // last entry are then treated as the earliest and latest reading.
        for (int i = 0; i < dataNoteArray.length(); i++) {
            if (dataNoteArray.getJSONObject(i).getDouble("bbt") != 0.0) {
                bbtArray.put(dataNoteArray.getJSONObject(i).getLong("date"));
            }
        }

        long today = AppHelper.startOfDay(System.currentTimeMillis());

        // Report entries are read from index 1 on in every branch, so a report array of length 1
        // counts as holding no reports. Any case not matched here, including an empty report
        // array, falls back to today alone.
        if (reportArray.length() > 1 && bbtArray.length() > 0) {//既有BBT，也有尿测记录，就是落到最早的日子
            // The earlier of the first report and the first reading becomes the start; the later
            // of the last ones becomes the end.
            if (new JSONObject(reportArray.get(1).toString()).getLong("createTime") > bbtArray.getLong(0)) {
                startDateStr = AppHelper.isoDate.format(new Date(bbtArray.getLong(0)));
            } else {
                startDateStr = AppHelper.isoDate.format(new Date(new JSONObject(reportArray.get(1).toString()).getLong("createTime")));
            }

            if (new JSONObject(reportArray.get(reportArray.length() - 1).toString()).getLong("createTime") < bbtArray.getLong(bbtArray.length() - 1)) {
                endDateStr = AppHelper.isoDate.format(new Date(bbtArray.getLong(bbtArray.length() - 1)));
            } else {
                endDateStr = AppHelper.isoDate.format(new Date(new JSONObject(reportArray.get(reportArray.length() - 1).toString()).getLong("createTime")));
            }
        } else if (reportArray.length() > 1 && bbtArray.length() == 0) {
            startDateStr = AppHelper.isoDate.format(new Date(new JSONObject(reportArray.get(1).toString()).getLong("createTime")));
            endDateStr = AppHelper.isoDate.format(new Date(new JSONObject(reportArray.get(reportArray.length() - 1).toString()).getLong("createTime")));
        } else if (reportArray.length() == 1 && bbtArray.length() > 0){
            startDateStr = AppHelper.isoDate.format(new Date(bbtArray.getLong(0)));
            endDateStr = AppHelper.isoDate.format(new Date(bbtArray.getLong(bbtArray.length() - 1)));
        } else {//既没BBT，也没尿测记录，从今天开始
            startDateStr = AppHelper.isoDate.format(new Date(System.currentTimeMillis()));
            endDateStr = AppHelper.isoDate.format(new Date(System.currentTimeMillis()));
        }

        // Four calendar days either side of the range.
        long timeStamp1 = AppHelper.addDays(AppHelper.isoDate.parse(startDateStr).getTime(), -4);
        long timeStamp2 = AppHelper.addDays(AppHelper.isoDate.parse(endDateStr).getTime(), 4);

        // Both bounds start at the same default, so a reading can only widen the range. Codes
        // outside 9590 to 10038 are ignored. Example: bbt 37.5 gives 99.5 °F, code 9950, which
        // raises maxCode; the continue skips the min test for that reading.
        int maxCode = 9680; //设个默认值
        int minCode = 9680;
        for (int i = 0; i < dataNoteArray.length(); i++) {
            double fahrenheit = new JSONObject(dataNoteArray.get(i).toString()).getDouble("bbt") * 9 / 5 + 32;
            int code = (int) (fahrenheit * 100);
            if (code >= 9590 && code < 10039) {//95.90-100.39之内才算有效，方便图表显示
                if (code > maxCode) {
                    maxCode = code;
                    continue;
                }
                if (code < minCode) {
                    minCode = code;
                    continue;
                }
            }
        }

        // Rounds the spread up to 200, 300, 400 or 500. Example: max 9950 and min 9680 give 270,
        // which becomes 300.
        int elevation = maxCode - minCode;

        if (elevation > 400) {
            elevation = 500;
        } else if (elevation > 300 && elevation <= 400) {
            elevation = 400;
        } else if (elevation > 200 && elevation <= 300) {
            elevation = 300;
        } else {
            elevation = 200;
        }

        final int vertUnit = 20;

        // Midpoint rounded to the nearest 10. Example: (9950 + 9680) / 2 = 9815, 981.5 rounds to
        // 982, giving 9820.
        final int centralTemp = Math.round(((maxCode + minCode) / 2.0f) / 10f) * 10;
        final int shownElevation = elevation;
        // Posted because this method runs on the loader thread and these calls touch views.
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                int elevation = shownElevation;
                // Example: an elevation of 300 passes 300 / 20 + 300 = 315.
                barChart.setVerticalUnm(elevation / vertUnit + elevation);

                // Each label is the centre plus or minus elevation / 2000 times a step count. With
                // centre 9820 and elevation 300 the step is 0.15, so this label reads 98.20 + 1.5
                // = 99.70. The second label of each pair keeps only the part after the point, e.g.
                // 98.20 + 1.2 gives ".40".
                tempOneText.setText(String.format(Locale.ROOT, "%.2f", (((double) centralTemp) / 100) + (elevation / 2000f) * 10f));
                tempTwoText.setText("." + String.format(Locale.ROOT, "%.2f", (((double) centralTemp) / 100) + (elevation / 2000f) * 8f).split("\\.")[1]);

                tempThreeText.setText(String.format(Locale.ROOT, "%.2f", (((double) centralTemp) / 100) + (elevation / 2000f) * 5f));
                tempFourText.setText("." + String.format(Locale.ROOT, "%.2f", (((double) centralTemp) / 100) + (elevation / 2000f) * 3f).split("\\.")[1]);

                tempFiveText.setText(String.format(Locale.ROOT, "%.2f", ((double) centralTemp) / 100));
                tempSixText.setText("." + String.format(Locale.ROOT, "%.2f", ((double) centralTemp) / 100 - (elevation / 2000f) * 2f).split("\\.")[1]);

                tempSevenText.setText(String.format(Locale.ROOT, "%.2f", ((double) centralTemp) / 100 - (elevation / 2000f) * 5f));
                tempEightText.setText("." + String.format(Locale.ROOT, "%.2f", ((double) centralTemp) / 100 - (elevation / 2000f) * 7f).split("\\.")[1]);
            }
        });

        // Bottom of the scale in the same Fahrenheit-times-100 units. Example: 9820 - 300 / 2 =
        // 9670.
        int baseCelsiusCode = centralTemp - elevation/2;

        long findTimeStamp = timeStamp1;

        // A third copy is loaded because matched reports are removed from it while the days are
        // walked.
        JSONArray findedReportArray = JsonStorage.loadRecords("report");

        // Inclusive walk; todayIndex counts every day that starts no later than today's start.
        while (findTimeStamp <= timeStamp2) {
            if (findTimeStamp <= today) {
                todayIndex++;
            }

            int max = 0;
            long findedTimeStamp = 0;

            // A report belongs to the day when its createTime falls in [day start, day start +
            // 86400000 ms). Only a report that raises max is removed, and j steps back so the next
            // entry is not skipped.
            for (int j = 0; j < findedReportArray.length(); j++) {
                JSONObject object = new JSONObject(findedReportArray.get(j).toString());
                if (findTimeStamp <= object.getLong("createTime") && 86400000 + findTimeStamp > object.getLong("createTime")) {
                    if (object.getInt(AppHelper.getResultField(getActivity())) > max) {
                        max = object.getInt(AppHelper.getResultField(getActivity()));
                        findedTimeStamp = object.getLong("createTime");
                        findedReportArray.remove(j);
                        j--;
                    }
                }
            }

            String findedBBTStr = "";
            int baseMountCode = 0;
            // A note matches only when its date equals the day start exactly. On a match the note
            // is removed and the loop stops, so each day takes at most one note. Notes with bbt 0
            // that are passed on the way are removed too, with k stepped back.
            for (int k = 0; k < dataNoteArray.length(); k++) {
                JSONObject object = new JSONObject(dataNoteArray.get(k).toString());

                if (object.getLong("date") == findTimeStamp) {
                    double fahrenheit = object.getDouble("bbt") * 9 / 5 + 32;
                    if (fahrenheit >= 95.90 && fahrenheit < 100.39) {
                        // Example: 99.5 °F with base 9670 gives 9950 - 9670 = 280. A result of 0
                        // is raised to 1, so a reading at the scale bottom is still told apart
                        // from "no reading".
                        baseMountCode = (int) (fahrenheit * 100) - baseCelsiusCode;
                        findedBBTStr = String.format("%.2f", fahrenheit);
                        if (baseMountCode == 0) {
                            baseMountCode = 1;
                        }
                    }
                    dataNoteArray.remove(k);
                    break;
                }
                else {
                    if (new JSONObject(dataNoteArray.get(k).toString()).getDouble("bbt") == 0.0) {
                        dataNoteArray.remove(k);
                        k--;
                    }
                }
            }

            maxCounts.add(max);
            timestamps.add(findedTimeStamp);
            temperatureCodes.add(baseMountCode);
            temperatureLabels.add(findedBBTStr);
            if (findTimeStamp == AppHelper.startOfDay(System.currentTimeMillis())) {
                todayLabels.add(dateFormat.format(new Date(findTimeStamp)));
            }
            dateLabels.add(dateFormat.format(new Date(findTimeStamp)));

            findTimeStamp = AppHelper.addDays(findTimeStamp, 1);
        }
    }

    /**
     * Shows part 1 and then part 0 of the '-'-split text. An argument without a '-' throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onDayScrolled(String timestamp) {
        String[] strings = timestamp.split("-");
        monthText.setText(strings[1] + ", " + strings[0]);
        Log.d("TESTLHTOSTR", timestamp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews has to come first, because bindListeners uses the views it looks up.
        initViews();
        bindListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_new_reprot_chart_f, container, false);
    }

    @Override
    public void onDestroy() {
        // Cleared before super so the queued scroll sees it as early as possible.
        active = false;
        super.onDestroy();
    }
}
